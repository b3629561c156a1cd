/*
 * Hooks SystemUI's TaskbarDelegate showTransient and abortTransient. After the original runs, and
 * only on the main thread for navigation-bar changes on the default display, it reads the
 * delegate's transient-showing flag and broadcasts it to the home launcher package. Installation
 * is all-or-nothing: a failure removes any hook already added. publish applies the keyguard check
 * and sends the broadcast.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.WindowInsets;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.Supplier;

final class NavbarTransientBars {
    /**
     * Receivers must match this action and the SHOWING boolean extra key.
     */
    static final String ACTION = "dev.nativecomplements.module.navbar.TRANSIENT_BARS";
    static final String SHOWING = "showing";

    private NavbarTransientBars() { }

    /**
     * The context supplier is read at event time; if it returns null, nothing is published.
     */
    static void install(XposedModule module, ClassLoader loader, Supplier<Context> systemUi) {
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Class<?> delegate = Class.forName(
                    "com.android.systemui.navigationbar.TaskbarDelegate", false, loader);
            Field transientShowing = delegate.getDeclaredField("mTaskbarTransientShowing");
            Field display = delegate.getDeclaredField("mDefaultDisplayId");
            // Field types are checked so that the getBoolean and getInt reads below cannot meet a
            // different shape.
            if (transientShowing.getType() != boolean.class || display.getType() != int.class) {
                throw new NoSuchFieldException("Taskbar transient state");
            }
            transientShowing.setAccessible(true);
            display.setAccessible(true);
            Method show = delegate.getDeclaredMethod("showTransient", int.class, int.class, boolean.class);
            Method hide = delegate.getDeclaredMethod("abortTransient", int.class, int.class);
            for (Method event : new Method[]{show, hide}) {
                if (event.getReturnType() != void.class) {
                    throw new NoSuchMethodException(event.getName());
                }
                hooks.add(module.hook(event)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            // The original runs first, so the flag read afterwards reflects the
                            // state after the call.
                            Object result = chain.proceed();
                            // The first argument is treated as a display id and the second as an
                            // insets-type mask; for example, a mask with only status bars ANDs to
                            // zero against navigationBars and is skipped.
                            if (Looper.myLooper() != Looper.getMainLooper()
                                    || (int) chain.getArg(0) != Display.DEFAULT_DISPLAY
                                    || ((int) chain.getArg(1) & WindowInsets.Type.navigationBars()) == 0) {
                                return result;
                            }
                            Object owner = chain.getThisObject();
                            // The delegate's own default display must also be the default display.
                            if (display.getInt(owner) != Display.DEFAULT_DISPLAY) {
                                return result;
                            }
                            Context app = systemUi.get();
                            if (app != null) {
                                // Publish failures are logged, and the original call's result is
                                // still returned.
                                try {
                                    publish(app, transientShowing.getBoolean(owner));
                                } catch (RuntimeException e) {
                                    NavbarHost.log(module,
                                            "IMMERSIVE_TRANSIENT_PUBLISH_UNAVAILABLE", e);
                                }
                            }
                            return result;
                        }));
            }
            NavbarHost.log(module, "IMMERSIVE_TRANSIENT_BARS_READY", null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // If hooking the second method throws, the first hook is removed again; unhook errors
            // are ignored so that every remaining hook is still attempted.
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignored) { }
            }
            NavbarHost.log(module, "IMMERSIVE_TRANSIENT_BARS_UNAVAILABLE", e);
        }
    }

    private static void publish(Context app, boolean showing) {
        String target = LauncherTargets.home(app);
        // Nothing is sent when no home target is found.
        if (target == null) {
            return;
        }
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Reports true only when showing and the keyguard exists and is unlocked; a locked
        // keyguard always reports false.
        boolean visible = showing && keyguard != null && !keyguard.isKeyguardLocked();
        // The explicit package limits delivery to the launcher, and the foreground flag gives the
        // receiver foreground priority.
        Intent state = new Intent(ACTION)
                .setPackage(target)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra(SHOWING, visible);
        // No receiver permission is required, and sharing identity lets the receiver learn who
        // sent the broadcast.
        app.sendBroadcast(state, null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }
}
