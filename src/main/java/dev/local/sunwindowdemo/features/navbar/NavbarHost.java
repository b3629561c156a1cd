/*
 * SystemUI side of the immersive navigation handle, the counterpart of NavbarTaskbarHost. install
 * hooks application creation to connect, then installs the navigation bar hooks, NavbarShadeVisibility
 * and NavbarTransientBars, each of which logs and skips itself on failure. The bar hook on
 * NavigationBar.getBarLayoutParamsForRotation records every bar weakly and, while a bar is
 * immersive, gives its navigation-bar inset provider the immersive insets and keeps its window
 * non-slippery. connect starts a reader thread that calls the provider's "system" method, observes
 * its URI and retries after 5000 ms on failure; results are applied on the main thread, where a
 * change of enabled lays every bar out again, refreshes its handle and re-syncs the shade, and any
 * other change redraws the handles. The static helpers are shared with the IME and taskbar hosts.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class NavbarHost {
    private static final String TAG = "NativeNavbar";
    // WindowManagerPolicyConstants.NAV_BAR_MODE_GESTURAL.
    static final int GESTURAL = 2;
    private final XposedModule module;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Navigation bars seen by the layout-params hook, on the main thread only. The keys are weak,
     * so a destroyed bar drops out without being removed explicitly.
     */
    private final Set<Object> bars = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private final Runnable reload = this::readSettings;
    private Field barView;
    private Method barParams;
    private Field providedInsets;
    private Method providerType;
    private Method setInsetsSize;
    private int navigationModeResource;
    private NavbarHandleHost handleHost;
    private NavbarShadeVisibility shadeVisibility;
    /**
     * Set by connect on the main thread and read by NavbarTransientBars at event time.
     */
    private volatile Context systemUi;
    private Handler reader;
    private boolean observing;
    /**
     * Stays false until the first applySettings, so no bar is immersive before settings load.
     */
    private boolean enabled;
    private boolean bottomStyle;
    private NavbarStore.HandleSize handleSize = NavbarStore.DEFAULT_SIZE;
    private NavbarStore.HandleOpacity handleOpacity = NavbarStore.DEFAULT_OPACITY;

    private NavbarHost(XposedModule module) {
        this.module = module;
    }

    /**
     * Without the connect hook nothing else is installed; the other parts are optional and each
     * logs its own failure.
     */
    static void install(XposedModule module, ClassLoader loader) {
        NavbarHost host = new NavbarHost(module);
        try {
            module.hook(Instrumentation.class.getDeclaredMethod(
                            "callApplicationOnCreate", Application.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        host.connect((Application) chain.getArg(0));
                        return result;
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            log(module, "IMMERSIVE_NAVBAR_UNAVAILABLE", failure);
            return;
        }
        host.installBars(loader);
        host.shadeVisibility = NavbarShadeVisibility.install(module, loader, host, new ArrayList<>());
        NavbarTransientBars.install(module, loader, () -> host.systemUi);
    }

    /**
     * Resolves the bar's view, its layout-params builders and the inset provider members, then
     * hooks the per-rotation builder (its caller getBarLayoutParams is deoptimized first) and
     * installs the handle host for the same bar type.
     */
    private void installBars(ClassLoader loader) {
        try {
            Class<?> bar = Class.forName(
                    "com.android.systemui.navigationbar.views.NavigationBar", false, loader);
            navigationModeResource = Resources.getSystem().getIdentifier(
                    "config_navBarInteractionMode", "integer", "android");
            if (navigationModeResource == 0) {
                throw new Resources.NotFoundException("config_navBarInteractionMode");
            }
            barView = ReflectiveAccess.field(bar, "mView");
            barParams = ReflectiveAccess.method(bar, "getBarLayoutParams", int.class);
            Method rotationParams = ReflectiveAccess.method(bar,
                    "getBarLayoutParamsForRotation", int.class);
            providedInsets = WindowManager.LayoutParams.class.getField("providedInsets");
            Class<?> provider = providedInsets.getType().getComponentType();
            providerType = provider.getMethod("getType");
            setInsetsSize = provider.getMethod("setInsetsSize", Insets.class);
            if (barParams.getReturnType() != WindowManager.LayoutParams.class
                    || rotationParams.getReturnType() != WindowManager.LayoutParams.class
                    || !module.deoptimize(barParams)) {
                throw new NoSuchMethodException("Navigation bar layout params");
            }
            module.hook(rotationParams)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        WindowManager.LayoutParams params =
                                (WindowManager.LayoutParams) chain.proceed();
                        if (params != null && Looper.myLooper() == Looper.getMainLooper()) {
                            onBarParams(chain.getThisObject(), params, (Integer) chain.getArg(0));
                        }
                        return params;
                    });
            handleHost = NavbarHandleHost.install(module, loader, bar, this);
            log(module, "IMMERSIVE_NAVBAR_READY", null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            log(module, "IMMERSIVE_NAVBAR_BARS_UNAVAILABLE", failure);
        }
    }

    /**
     * Records the bar; for an immersive bar the navigationBars provider gets the immersive insets
     * for the rotation being built, and the window is kept non-slippery.
     */
    private void onBarParams(Object bar, WindowManager.LayoutParams params, int rotation)
            throws ReflectiveOperationException {
        bars.add(bar);
        if (!immersive(bar)) return;
        Object[] providers = (Object[]) providedInsets.get(params);
        if (providers != null) {
            Display display = ((View) barView.get(bar)).getContext().getDisplay();
            for (Object provider : providers) {
                if ((Integer) providerType.invoke(provider) == WindowInsets.Type.navigationBars()) {
                    setInsetsSize.invoke(provider,
                            immersiveNavigationInsets(display, rotation, params.gravity));
                }
            }
        }
        if (handleHost != null) handleHost.keepGestureInNavigationWindow(bar, params);
    }

    /**
     * The bar itself reserves no space; only a display cutout on the bar's side, rotated to the
     * given rotation, stays inset. Example: a bottom bar on a display without a cutout gives
     * Insets.NONE.
     */
    static Insets immersiveNavigationInsets(Display display, int rotation, int gravity) {
        DisplayCutout cutout = display == null ? null : display.getCutout();
        if (cutout == null) return Insets.NONE;
        Point size = new Point();
        display.getRealSize(size);
        DisplayCutout rotated = cutout.getRotated(size.x, size.y, display.getRotation(), rotation);
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            return Insets.of(0, 0, 0, rotated.getSafeInsetBottom());
        }
        boolean left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        return Insets.of(left ? rotated.getSafeInsetLeft() : 0, 0,
                left ? 0 : rotated.getSafeInsetRight(), 0);
    }

    /**
     * The feature applies only when enabled, on the default display, in gesture navigation.
     */
    static boolean eligible(boolean enabled, Display display, int mode) {
        return enabled && display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY
                && mode == GESTURAL;
    }

    /**
     * Because enabled comes first, a disabled host never reaches the reflective reads. The mode is
     * read through the bar view's own resources, as NavbarShadeVisibility does for the shade.
     */
    boolean immersive(Object bar) throws ReflectiveOperationException {
        if (!enabled) return false;
        View view = (View) barView.get(bar);
        return view != null && eligible(true, view.getContext().getDisplay(),
                view.getResources().getInteger(navigationModeResource));
    }

    /**
     * True only when the feature is enabled and the bottom style setting is on.
     */
    boolean bottomStyle() {
        return enabled && bottomStyle;
    }

    NavbarStore.HandleSize handleSize() {
        return handleSize;
    }

    NavbarStore.HandleOpacity handleOpacity() {
        return handleOpacity;
    }

    /**
     * Returns the recorded bar whose navigation view is this view, or null.
     */
    Object ownerOf(View navigation, NavbarHandleHost handle) throws IllegalAccessException {
        for (Object bar : bars) {
            if (bar != null && handle.navigationView(bar) == navigation) return bar;
        }
        return null;
    }

    /**
     * Returns the immersive bar whose primary (or, with secondary, orientation) handle is this
     * view, or null.
     */
    Object handleOwner(View view, NavbarHandleHost handle, boolean secondary)
            throws ReflectiveOperationException {
        for (Object bar : bars) {
            if (bar != null && immersive(bar) && handle.ownsHandle(bar, view, secondary)) return bar;
        }
        return null;
    }

    /**
     * Called after an inset animation of the navigation bars; only while enabled.
     */
    void syncShadeVisibility(WindowInsetsController controller)
            throws ReflectiveOperationException {
        if (enabled && shadeVisibility != null) shadeVisibility.sync(controller);
    }

    /**
     * Only SystemUI's own application connects, once, on the main thread. The reader thread must
     * exist before the first reload is posted.
     */
    private void connect(Application app) {
        if (!"com.android.systemui".equals(app.getPackageName())) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> connect(app));
            return;
        }
        if (systemUi != null) return;
        systemUi = app;
        watchWakeAndUnlock(app, main, this::redrawBars, module);
        HandlerThread thread = new HandlerThread("NativeNavbarConfig");
        thread.start();
        reader = new Handler(thread.getLooper());
        log(module, "IMMERSIVE_NAVBAR_CONNECTED", null);
        reader.post(reload);
    }

    /**
     * Runs on the reader thread. The observer is registered once and collapses bursts of changes
     * into one read. On any failure the defaults, with the feature disabled, are still applied and
     * a retry follows in 5000 ms.
     */
    private void readSettings() {
        reader.removeCallbacks(reload);
        boolean next = false;
        boolean nextBottomStyle = false;
        NavbarStore.HandleSize nextSize = NavbarStore.DEFAULT_SIZE;
        NavbarStore.HandleOpacity nextOpacity = NavbarStore.DEFAULT_OPACITY;
        try {
            if (!observing) {
                systemUi.getContentResolver().registerContentObserver(
                        NavbarProvider.URI, false, new ContentObserver(reader) {
                            @Override
                            public void onChange(boolean selfChange) {
                                reader.removeCallbacks(reload);
                                reader.post(reload);
                            }
                        });
                observing = true;
            }
            Bundle settings = systemUi.getContentResolver()
                    .call(NavbarProvider.URI, "system", null, null);
            if (settings == null) throw new IllegalStateException("No navbar settings");
            next = settings.getBoolean("enabled", false);
            nextBottomStyle = settings.getBoolean(NavbarStore.BOTTOM_STYLE, false);
            nextSize = NavbarStore.handleSize(settings);
            nextOpacity = NavbarStore.handleOpacity(settings);
            log(module, "IMMERSIVE_NAVBAR_CONFIG enabled=" + next, null);
        } catch (RuntimeException failure) {
            log(module, "IMMERSIVE_NAVBAR_CONFIG_UNAVAILABLE", failure);
            reader.postDelayed(reload, 5000L);
        }
        boolean desired = next;
        boolean style = nextBottomStyle;
        NavbarStore.HandleSize size = nextSize;
        NavbarStore.HandleOpacity opacity = nextOpacity;
        main.post(() -> applySettings(desired, style, size, opacity));
    }

    /**
     * Runs on the main thread and does nothing when every value is unchanged. Turning the feature
     * on or off changes the bars' insets, so they are laid out again; other changes only repaint.
     */
    private void applySettings(boolean desired, boolean style, NavbarStore.HandleSize size,
            NavbarStore.HandleOpacity opacity) {
        if (enabled == desired && bottomStyle == style && handleSize.equals(size)
                && handleOpacity.equals(opacity)) return;
        boolean layoutChanged = enabled != desired;
        enabled = desired;
        bottomStyle = style;
        handleSize = size;
        handleOpacity = opacity;
        if (layoutChanged) refreshBars();
        else redrawBars();
    }

    /**
     * Re-applies each attached bar's layout params, which runs the params hook with the new state,
     * refreshes its handle, and then re-syncs every shade window. A failure for one bar is logged
     * and the others are still updated.
     */
    private void refreshBars() {
        for (Object bar : new ArrayList<>(bars)) {
            if (bar == null) continue;
            try {
                View view = (View) barView.get(bar);
                if (view != null && view.isAttachedToWindow()) {
                    View frame = view.getRootView();
                    frame.getContext().getSystemService(WindowManager.class).updateViewLayout(frame,
                            (WindowManager.LayoutParams) barParams.invoke(bar,
                                    view.getDisplay().getRotation()));
                }
                if (handleHost != null) handleHost.refresh(bar);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                log(module, "IMMERSIVE_NAVBAR_UPDATE_UNAVAILABLE", failure);
            }
        }
        try {
            if (shadeVisibility != null) shadeVisibility.sync(null);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            log(module, "IMMERSIVE_SHADE_SYNC_UNAVAILABLE", failure);
        }
    }

    /**
     * Repaints the handles of the immersive bars; also run after wake and unlock.
     */
    private void redrawBars() {
        if (handleHost == null) return;
        for (Object bar : new ArrayList<>(bars)) {
            if (bar == null) continue;
            try {
                if (immersive(bar)) handleHost.redraw(bar);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                log(module, "IMMERSIVE_NAVBAR_REDRAW_UNAVAILABLE", failure);
            }
        }
    }

    /**
     * Runs the action on the handler when the screen turns on and when the user unlocks. A failure
     * to register is logged.
     */
    static void watchWakeAndUnlock(Context context, Handler handler, Runnable action,
            XposedModule module) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiver, Intent intent) {
                    action.run();
                }
            }, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } catch (RuntimeException failure) {
            log(module, "IMMERSIVE_WAKE_UNAVAILABLE", failure);
        }
    }

    /**
     * Wraps module.log; logging errors are swallowed so they never escape into hook code.
     */
    static void log(XposedModule module, String message, Throwable failure) {
        try {
            if (failure == null) module.log(Log.INFO, TAG, message);
            else module.log(Log.WARN, TAG, message, failure);
        } catch (Throwable ignored) {
        }
    }
}
