/*
 * Hooks the system server's IME navigation button flag computation so that, while hiding is on,
 * the two low flag bits are cleared for user 0 on the default display. The first hooked call
 * records the service and user objects as a Session and posts connect to the main thread. connect
 * starts a reader thread and registers observers for the module's provider, the navigation_mode
 * secure setting, default display events and configuration broadcasts. readSettings runs on the
 * reader thread and hands its results to the main thread, where refresh recomputes hide from the
 * enabled flag, the mode and the display's logical size. When hide changes, publish asks the
 * service to resend its flags under its lock, which runs the hooked method again with the new
 * value.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class NavbarImeHost {
    private final XposedModule module;
    /**
     * Class object used as the service's monitor: the hook filters only when the current thread
     * holds it, and publish synchronizes on it.
     */
    private final Class<?> lock;
    private final Field context;
    private final Method displayInfo;
    private final Constructor<?> newDisplayInfo;
    private final Field logicalWidth;
    private final Field logicalHeight;
    private final Field currentUser;
    private final Field userId;
    private final Field binding;
    private final Method displayId;
    private final Method flags;
    private final Method notifyFlags;
    /**
     * connect, refresh, publish and the settings hand-off all run here, so connected, enabled,
     * navigationMode, lastState and app are written on this thread only.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context app;
    private Handler reader;
    /**
     * Written by the hook on system server threads and read on the main thread, hence volatile.
     */
    private volatile Session session;
    private boolean connected;
    private boolean enabled;
    /**
     * Stays -1 until the first read, and shouldHide is false for -1.
     */
    private int navigationMode = -1;
    /**
     * Written on the main thread in refresh and read by the hook on whichever thread computes
     * flags.
     */
    private volatile boolean hide;
    private String lastState;
    /**
     * Both Runnables are single instances, so removeCallbacks can find and drop an already pending
     * post.
     */
    private final Runnable read = this::readSettings;
    private final Runnable retry = this::publish;

    /**
     * Resolves and type-checks every reflected member up front, so a mismatch throws here and
     * install hooks nothing.
     */
    NavbarImeHost(XposedModule module, Class<?> service, Class<?> user, Class<?> imf)
            throws ReflectiveOperationException {
        this.module = module;
        lock = imf;
        context = field(service, "mContext", Context.class);
        Class<?> info = Class.forName("android.view.DisplayInfo");
        newDisplayInfo = info.getDeclaredConstructor();
        newDisplayInfo.setAccessible(true);
        displayInfo = Display.class.getDeclaredMethod("getDisplayInfo", info);
        displayInfo.setAccessible(true);
        // displaySize compares the result with Boolean.TRUE, so a boolean return is required.
        if (displayInfo.getReturnType() != boolean.class) throw new NoSuchMethodException("Display info");
        logicalWidth = field(info, "logicalWidth", int.class);
        logicalHeight = field(info, "logicalHeight", int.class);
        currentUser = field(service, "mCurrentImeUserId", int.class);
        userId = field(user, "mUserId", int.class);
        // The field's type is not checked because its declared type is what getCurDisplayId is
        // looked up on.
        binding = user.getDeclaredField("mBindingController");
        binding.setAccessible(true);
        displayId = binding.getType().getDeclaredMethod("getCurDisplayId");
        displayId.setAccessible(true);
        if (displayId.getReturnType() != int.class) throw new NoSuchMethodException("IME display");
        flags = service.getDeclaredMethod("getInputMethodNavButtonFlagsLocked", user);
        flags.setAccessible(true);
        notifyFlags = service.getDeclaredMethod("sendOnNavButtonFlagsChangedLocked", user);
        notifyFlags.setAccessible(true);
        if (flags.getReturnType() != int.class || notifyFlags.getReturnType() != void.class)
            throw new NoSuchMethodException("IME navigation flags");
    }

    static void install(XposedModule module, ClassLoader loader) {
        try {
            Class<?> service = Class.forName("com.android.server.inputmethod.InputMethodManagerService", false, loader);
            Class<?> user = Class.forName("com.android.server.inputmethod.UserData", false, loader);
            NavbarImeHost host = new NavbarImeHost(module, service, user,
                    Class.forName("com.android.server.inputmethod.ImfLock", false, loader));
            Method attach = service.getDeclaredMethod("attachNewInputLocked", int.class, boolean.class, int.class);
            Method initialize = service.getDeclaredMethod("initializeImeLocked",
                    Class.forName("com.android.server.inputmethod.IInputMethodInvoker", false, loader), IBinder.class,
                    int.class);
            // Deoptimizes the methods that call the flag method, so they reach the hook instead of
            // a compiled copy; any failure aborts installation.
            for (Method caller : new Method[]{attach, initialize, host.notifyFlags})
                if (!module.deoptimize(caller)) throw new IllegalStateException("IME caller deoptimize");
            // proceed always runs first, so the hook can only mask the flags the service computed
            // and never replaces them.
            module.hook(host.flags).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                int nativeFlags = (int) chain.proceed();
                try {
                    Object owner = chain.getThisObject();
                    Object data = chain.getArg(0);
                    // Filters only under the lock and only when both the data's user and the
                    // service's current IME user are 0; otherwise the flags pass through
                    // unchanged.
                    if (!Thread.holdsLock(host.lock) || host.userId.getInt(data) != 0
                            || host.currentUser.getInt(owner) != 0) return nativeFlags;
                    Session previous = host.session;
                    // Compared by identity. A new pair posts connect again, which returns at once
                    // after a successful connect, so later sessions only change what publish
                    // targets.
                    if (previous == null || previous.service != owner || previous.user != data) {
                        host.session = new Session(owner, data);
                        host.main.post(host::connect);
                    }
                    // Example: native 7 with hide true, user 0 and display 0 yields 7 & ~3 = 4.
                    return filteredFlags(nativeFlags, host.hide, host.userId.getInt(data),
                            (int) host.displayId.invoke(host.binding.get(data)));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    return nativeFlags;
                }
            });
            NavbarHost.log(module, "IME_NAV_READY", null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            NavbarHost.log(module, "IME_NAV_UNAVAILABLE", ex);
        }
    }

    // Clears the two low navigation button flags for user 0 on the default display.
    static int filteredFlags(int nativeFlags, boolean hide, int user, int display) {
        return hide && user == 0 && display == Display.DEFAULT_DISPLAY
                ? nativeFlags & ~3 : nativeFlags;
    }

    /**
     * Example: mode 2, enabled, 2400x1080 gives true, while 1080x2400 gives false. A 0x0 size from
     * a failed lookup fails the height > 0 test.
     */
    static boolean shouldHide(boolean enabled, int navigationMode, int width, int height) {
        return enabled && navigationMode == NavbarHost.GESTURAL && height > 0 && width > height;
    }

    /**
     * Runs on the main thread. If DisplayManager is null, connected stays false and a later new
     * session can retry.
     */
    private void connect() {
        if (connected) return;
        try {
            app = (Context) context.get(session.service);
            DisplayManager displays = app.getSystemService(DisplayManager.class);
            if (displays == null) return;
            HandlerThread thread = new HandlerThread("NativeImeNavbarConfig");
            thread.start();
            reader = new Handler(thread.getLooper());
            ContentObserver observer = new ContentObserver(reader) {
                @Override
                public void onChange(boolean selfChange) {
                    // Dropping a pending read before posting collapses a burst of changes into one
                    // read.
                    reader.removeCallbacks(read);
                    reader.post(read);
                }
            };
            // Descendant notifications are on, so changes under any child URI of the provider also
            // trigger a read.
            app.getContentResolver().registerContentObserver(NavbarProvider.URI, true, observer);
            app.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("navigation_mode"), false, observer);
            displays.registerDisplayListener(new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int id) {
                    if (id == Display.DEFAULT_DISPLAY) refresh();
                }

                @Override
                public void onDisplayRemoved(int id) {
                    if (id == Display.DEFAULT_DISPLAY) refresh();
                }

                @Override
                public void onDisplayChanged(int id) {
                    if (id == Display.DEFAULT_DISPLAY) refresh();
                }
            }, main);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            }, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), null, main);
            // Set only after every registration succeeded; the first read follows so state is
            // known without waiting for a change.
            connected = true;
            reader.post(read);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // On failure hiding is turned off. A later hooked call will still return filtered
            // flags only if hide was already true.
            hide = false;
            NavbarHost.log(module, "IME_NAV_CONNECT_UNAVAILABLE", ex);
        }
    }

    /**
     * Runs on the reader thread. On failure the defaults false and -1 are still handed on, which
     * forces hide off, and another read is scheduled after 10 seconds.
     */
    private void readSettings() {
        boolean value = false;
        int mode = -1;
        try {
            mode = readNavigationMode(app);
            Bundle result = app.getContentResolver().call(NavbarProvider.URI, "system", null, null);
            // A null bundle or a missing key reads as disabled.
            value = result != null && result.getBoolean("enabled");
        } catch (RuntimeException ex) {
            NavbarHost.log(module, "IME_NAV_CONFIG_UNAVAILABLE", ex);
            reader.removeCallbacks(read);
            reader.postDelayed(read, 10_000);
        }
        boolean next = value;
        int nextMode = mode;
        // Copies into effectively final locals so the lambda can apply them on the main thread.
        main.post(() -> {
            if (enabled != next)
                NavbarHost.log(module, "IME_NAV_CONFIG enabled=" + next, null);
            enabled = next;
            navigationMode = nextMode;
            refresh();
        });
    }

    static int readNavigationMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", -1);
    }

    /**
     * A null display or a false result from getDisplayInfo yields 0x0.
     */
    Point displaySize(Display display) throws ReflectiveOperationException {
        if (display == null) return new Point();
        Object info = newDisplayInfo.newInstance();
        return Boolean.TRUE.equals(displayInfo.invoke(display, info))
                ? new Point(logicalWidth.getInt(info), logicalHeight.getInt(info)) : new Point();
    }

    private void refresh() {
        boolean next;
        try {
            // A null DisplayManager throws NullPointerException, which the catch below turns into
            // not hiding.
            Point size = displaySize(app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
            next = shouldHide(enabled, navigationMode, size.x, size.y);
            String state = "enabled=" + enabled + " mode=" + navigationMode + " size=" + size.x + "x" + size.y;
            // Logs only when the description differs from the last one logged.
            if (!state.equals(lastState)) {
                lastState = state;
                NavbarHost.log(module, "IME_NAV_STATE " + state, null);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            next = false;
            NavbarHost.log(module, "IME_NAV_GEOMETRY_UNAVAILABLE", ex);
        }
        // Publishing only on a change avoids asking the service to resend identical flags.
        if (hide == next) return;
        hide = next;
        publish();
    }

    /**
     * Cancels any pending retry first, so at most one retry is queued.
     */
    private void publish() {
        main.removeCallbacks(retry);
        Session current = session;
        try {
            synchronized (lock) {
                // Resends only while the session's IME user and current user are both 0, matching
                // the hook's own condition. With no session nothing is sent, but the new state is
                // still logged.
                if (current != null && currentUser.getInt(current.service) == 0 && userId.getInt(current.user) == 0)
                    notifyFlags.invoke(current.service, current.user);
            }
            NavbarHost.log(module, "IME_NAV_LANDSCAPE hidden=" + hide, null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            NavbarHost.log(module, "IME_NAV_REFRESH_UNAVAILABLE", ex);
            // Retries through the same Runnable after 5 seconds, which sends with whatever session
            // and hide hold then.
            main.postDelayed(retry, 5_000);
        }
    }

    /**
     * Requires the exact declared type, so a field whose type changed throws NoSuchFieldException.
     */
    private static Field field(Class<?> owner, String name, Class<?> type) throws ReflectiveOperationException {
        Field result = owner.getDeclaredField(name);
        result.setAccessible(true);
        if (result.getType() != type) throw new NoSuchFieldException(name);
        return result;
    }

    /**
     * Pairs the service and user-data objects seen by the hook, so publish can call the service
     * with that same pair.
     */
    private record Session(Object service, Object user) {
    }
}
