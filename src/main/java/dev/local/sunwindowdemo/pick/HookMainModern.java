/*
 * Installs hooks in each process that turn a still, single-finger long press into a pick action at
 * the press point. Activity-level and View-level touch dispatch both feed one shared state machine
 * on the main thread. DOWN records the point and schedules firePending after the hold time, while
 * a far move or a second pointer cancels it. While a press keeps its busy window open, the
 * long-click, dialog, popup and haptic hooks hold back the app's own responses. In the resolver
 * and launcher processes, close hooks relaunch the package that the config provider reports.
 */
package dev.local.sunwindowdemo.pick;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedInterface.ExceptionMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HookMainModern {

    private HookMainModern() {}

    private static final String TAG = "FlymeImgPick";

    /**
     * Created lazily on the main looper, so scheduled long presses run on the thread that
     * dispatches touches.
     */
    private static Handler sHandler;
    /**
     * Target activity of the pending press, captured at DOWN together with sDownX and sDownY.
     * firePending and cancelPending clear it.
     */
    private static Activity sActivity;
    private static float sDownX, sDownY;
    /**
     * Movement radius in pixels for the current gesture. It is compared squared against the
     * distance from the DOWN point.
     */
    private static int sSlop;
    /**
     * Non-null only while a long press is scheduled. MOVE handling and the early fire on UP act
     * only while it is set.
     */
    private static Runnable sPending;
    private static boolean sInstalled;

    /**
     * Last resumed activity. It is the fallback target for views whose context chain has no
     * Activity.
     */
    private static volatile Activity sTopActivity;
    /**
     * Wall-clock millis until which native menus, long clicks and haptics may be held back. The
     * value 0 means no window is open.
     */
    private static volatile long sSysBusyUntil = 0L;
    /**
     * Set when a press fires in suggest mode, so that exactly one following UP is swallowed.
     */
    private static volatile boolean sConsumeNextUp = false;
    private static long sDownWall = 0L;
    private static boolean sMovedBeyondSlop = false;
    /**
     * Reset in Application.onCreate, so each process sends one heartbeat.
     */
    private static boolean sHeartbeatSent = false;

    private static Handler handler() {
        if (sHandler == null) sHandler = new Handler(Looper.getMainLooper());
        return sHandler;
    }

    /**
     * Logging errors are swallowed, so a log call can never break a hooked method.
     */
    private static void log(String s) {
        try { Log.i(TAG, s); } catch (Throwable ignored) {}
    }

    private static boolean suppressNative() {
        return Config.enabled() && Config.suppress();
    }

    private static boolean systemSelectMode() {
        return Config.sysSelect();
    }

    /**
     * True while this process's own busy window is open or while SystemSelect reports busy.
     */
    private static boolean sysBusy() {
        return System.currentTimeMillis() < sSysBusyUntil || SystemSelect.isBusy();
    }

    /**
     * Runs once per process. sInstalled is set before any hook is placed, so a partial failure is
     * not retried. Each hook helper catches its own lookup failure, so a missing method skips only
     * that hook.
     */
    public static void install(XposedInterface api, ClassLoader loader, String currentProcessName) {
        if (sInstalled) return;
        if (api == null) return;

        sInstalled = true;
        log("[INIT] modern hooks installed into " + currentProcessName);

        hookAppStart(api);
        hookActivityResume(api);
        hookTouch(api);
        hookViewTouch(api);
        hookLongClickConsume(api);
        hookMenuSuppress(api);
        hookHaptic(api);

        // Close handling is needed only in the resolver and launcher processes.
        if ("com.android.intentresolver".equals(currentProcessName)
                || "com.google.android.apps.nexuslauncher".equals(currentProcessName)) {
            hookResolverClose(api, loader, currentProcessName);
        }
    }

    /**
     * The heartbeat goes out before the app's own onCreate. The flag is cleared first, so a new
     * Application in this process still reports.
     */
    private static void hookAppStart(XposedInterface api) {
        try {
            Method m = Application.class.getDeclaredMethod("onCreate");
            api.hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                try {
                    Application app = (Application) chain.getThisObject();
                    sHeartbeatSent = false;
                    sendHeartbeat(app);
                } catch (Throwable t) { log("[HB] " + t); }
                return chain.proceed();
            });
        } catch (Throwable t) { log("hook Application.onCreate failed: " + t); }
    }

    private static void hookActivityResume(XposedInterface api) {
        try {
            Method m = Activity.class.getDeclaredMethod("onResume");
            api.hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Stored on every resume, so it always points at the most recently resumed
                // activity.
                sTopActivity = (Activity) chain.getThisObject();
                return chain.proceed();
            });
        } catch (Throwable t) { log("hook onResume failed: " + t); }
    }

    private static void hookTouch(XposedInterface api) {
        try {
            Method m = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            // The state machine runs before the activity dispatches the event. Returning true
            // swallows an UP flagged by sConsumeNextUp, so the app never receives it.
            api.hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                MotionEvent ev = (MotionEvent) chain.getArg(0);
                handleTouch((Activity) chain.getThisObject(), ev, null);
                if (shouldConsumeUp(ev)) return true;
                return chain.proceed();
            });
        } catch (Throwable t) { log("hook Activity.dispatchTouchEvent failed: " + t); }
    }

    private static void hookViewTouch(XposedInterface api) {
        try {
            Method m = View.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            // One event can reach handleTouch from the activity and from several views. A repeated
            // DOWN just cancels and reschedules, and coords maps every source into the same decor
            // space.
            api.hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                View v = (View) chain.getThisObject();
                MotionEvent ev = (MotionEvent) chain.getArg(0);
                if (v == null) return chain.proceed();
                Activity act = findActivity(v.getContext());
                if (act == null) act = sTopActivity;
                if (act != null) handleTouch(act, ev, v);
                if (shouldConsumeUp(ev)) return true;
                return chain.proceed();
            });
        } catch (Throwable t) { log("hook View.dispatchTouchEvent failed: " + t); }
    }

    /**
     * Hooks the internal performLongClickInternal(float,float) when it exists. The public
     * performLongClick() is hooked only if that lookup or hook throws, so the two are never hooked
     * together.
     */
    private static void hookLongClickConsume(XposedInterface api) {
        boolean internalInterceptorOk = false;
        try {
            Method internal = View.class.getDeclaredMethod("performLongClickInternal", float.class, float.class);
            internal.setAccessible(true);
            api.hook(internal).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (!suppressNative()) return chain.proceed();
                if (sysBusy() || ImagePicker.isShowing()) {
                    // Reports the long click as handled, so the view's own long-press action does
                    // not run.
                    return true;
                }
                return chain.proceed();
            });
            internalInterceptorOk = true;
        } catch (Throwable ignored) {}

        if (internalInterceptorOk) {
            return;
        }

        try {
            Method extra = View.class.getDeclaredMethod("performLongClick");
            api.hook(extra).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (suppressNative() && (sysBusy() || ImagePicker.isShowing())) return true;
                return chain.proceed();
            });
        } catch (Throwable t) { log("hook performLongClick failed: " + t); }
    }

    private static void hookMenuSuppress(XposedInterface api) {
        try {
            Method show = Dialog.class.getDeclaredMethod("show");
            api.hook(show).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Returning null skips show entirely while suppression is on and a busy window is
                // open.
                if (suppressNative() && sysBusy()) {
                    log("[MENU] suppressed Dialog " + chain.getThisObject().getClass().getName());
                    return null;
                }
                return chain.proceed();
            });
        } catch (Throwable t) {
            log("[MENU] Dialog.show hook failed: " + t);
        }
        // Covers the common PopupWindow show overloads. Any overload missing on this platform is
        // silently skipped.
        hookPopup(api, "showAtLocation", View.class, int.class, int.class, int.class);
        hookPopup(api, "showAsDropDown", View.class, int.class, int.class, int.class);
        hookPopup(api, "showAsDropDown", View.class, int.class, int.class);
        hookPopup(api, "showAsDropDown", View.class);
    }

    private static void hookPopup(XposedInterface api, String name, Class<?>... args) {
        try {
            Method m = PopupWindow.class.getDeclaredMethod(name, args);
            api.hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (suppressNative() && sysBusy()) {
                    log("[MENU] suppressed PopupWindow." + name);
                    return null;
                }
                return chain.proceed();
            });
        } catch (Throwable ignored) {}
    }

    private static void hookHaptic(XposedInterface api) {
        try {
            Method fb = View.class.getDeclaredMethod("performHapticFeedback", int.class);
            api.hook(fb).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Returning false tells the caller that no feedback was performed. Both overloads
                // are hooked so that neither path vibrates.
                if (sysBusy() && Config.hapticOff()) {
                    return false;
                }
                return chain.proceed();
            });
        } catch (Throwable ignored) {}
        try {
            Method fb2 = View.class.getDeclaredMethod("performHapticFeedback", int.class, int.class);
            api.hook(fb2).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (sysBusy() && Config.hapticOff()) {
                    return false;
                }
                return chain.proceed();
            });
        } catch (Throwable ignored) {}
    }

    private static void hookResolverClose(XposedInterface api, ClassLoader loader, String pkg) {
        if ("com.google.android.apps.nexuslauncher".equals(pkg)) {
            try {
                // Launcher overlay class: field "u" tells whether it is showing, field "a" holds its Context
                final Class<?> overlayClass = Class.forName("com.google.android.apps.miphone.aiai.matchmaker.overview.ui.e1", false, loader);
                Method closeMethod = overlayClass.getDeclaredMethod("a");
                closeMethod.setAccessible(true);
                // Proceeds untouched when the overlay is not showing. Otherwise it relaunches the
                // return app before the original close runs.
                api.hook(closeMethod).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    try {
                        final Object thiz = chain.getThisObject();
                        boolean showing = getBoolean(thiz, "u");
                        if (!showing) return chain.proceed();
                        Object ctxObj = getObject(thiz, "a");
                        if (ctxObj instanceof Context) {
                            returnToApp((Context) ctxObj);
                        }
                    } catch (Throwable ignored) {}
                    return chain.proceed();
                });
                log("[CLOSE] launcher hook installed");
            } catch (Throwable t) { log("[CLOSE] launcher hook failed " + t); }
        } else {
            try {
                Method onDestroy = Activity.class.getDeclaredMethod("onDestroy");
                // In the resolver process, every activity destruction triggers the return. This
                // happens only after the original onDestroy has finished.
                api.hook(onDestroy).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    Object r = chain.proceed();
                    Activity act = (Activity) chain.getThisObject();
                    log("[CLOSE] resolver " + act.getClass().getName());
                    returnToApp(act);
                    return r;
                });
            } catch (Throwable t) { log("[CLOSE] resolver hook failed " + t); }
        }
    }

    /**
     * getDeclaredField sees only one class, so the loop walks up the superclasses. It returns
     * false when no class declares the field, and any error other than a missing field propagates
     * to the caller.
     */
    private static boolean getBoolean(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getBoolean(o);
            } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        return false;
    }

    /**
     * Same superclass walk as getBoolean. It returns null when the field is not found.
     */
    private static Object getObject(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        return null;
    }

    private static boolean shouldConsumeUp(MotionEvent ev) {
        if (ev == null || ev.getActionMasked() != MotionEvent.ACTION_UP) return false;
        if (!sConsumeNextUp) return false;
        // The flag is cleared before returning, so only one UP is swallowed and later gestures
        // pass through.
        sConsumeNextUp = false;
        log("[TOUCH] consume UP");
        return true;
    }

    /**
     * Unwraps ContextWrapper layers, at most 12, until it reaches an Activity. A non-wrapper base
     * such as an application context yields null.
     */
    private static Activity findActivity(Context c) {
        int guard = 0;
        while (c != null && guard++ < 12) {
            if (c instanceof Activity) return (Activity) c;
            if (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            else break;
        }
        return null;
    }

    private static void sendHeartbeat(Context ctx) {
        if (sHeartbeatSent) return;
        // The flag is set before the call, so a failing provider call is not retried on every
        // touch.
        sHeartbeatSent = true;
        try {
            ctx.getContentResolver().call(ConfigProvider.URI, "heartbeat", null, null);
        } catch (Throwable ignored) {}
    }

    private static void handleTouch(Activity activity, MotionEvent ev, View source) {
        if (activity == null || ev == null) return;
        // Config is refreshed on every event, so toggles take effect on the next touch.
        Config.refresh(activity);

        if (!Config.enabled()) {
            cancelPending();
            return;
        }
        sendHeartbeat(activity);

        int action = ev.getActionMasked();
        // Excluded apps are checked only on DOWN. Because no press is then scheduled, their MOVE
        // events do nothing.
        if (skip(activity) && action == MotionEvent.ACTION_DOWN) return;

        // A second finger ends any pending press. Pinches and multi-touch gestures never trigger a
        // pick.
        if (ev.getPointerCount() != 1) {
            cancelPending();
            return;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            cancelPending();
            if (inNavigationGestureZone(activity, ev)) return;

            sActivity = activity;
            sConsumeNextUp = false;
            sDownWall = System.currentTimeMillis();
            sMovedBeyondSlop = false;
            float[] p = coords(ev, source, activity);
            sDownX = p[0];
            sDownY = p[1];
            // Sensitivity, clamped to 0..3, picks the slop multiplier. For example, a system touch
            // slop of 24 px at sensitivity 1 gives round(24 × 2.5) = 60 px.
            float[] mul = {1.5f, 2.5f, 4.0f, 6.0f};
            int sen = Config.sensitivity();
            if (sen < 0) sen = 0;
            if (sen > 3) sen = 3;
            sSlop = Math.round(ViewConfiguration.get(activity).getScaledTouchSlop() * mul[sen]);
            int holdMs = Config.holdMs();
            // The busy window opens at DOWN and covers the hold time plus a margin. With holdMs
            // 500 in suggest mode it lasts 9000 ms.
            if (Config.suggestMode()) {
                sSysBusyUntil = System.currentTimeMillis() + holdMs + 8500L;
            } else if (systemSelectMode() && suppressNative()) {
                sSysBusyUntil = System.currentTimeMillis() + holdMs + 2500L;
            }
            sPending = HookMainModern::firePending;
            handler().postDelayed(sPending, holdMs);

        } else if (action == MotionEvent.ACTION_MOVE && sPending != null) {
            // At the highest sensitivity, movement never cancels. Only extra pointers, an early UP
            // or a non-ignored end can stop the press.
            if (Config.sensitivity() >= 3) return;
            float[] p = coords(ev, source, activity);
            float dx = p[0] - sDownX;
            float dy = p[1] - sDownY;
            // Squared compare with no square root. With slop 60 the limit is 3600, so dx 50, dy 40
            // gives 4100 and cancels.
            if (dx * dx + dy * dy > sSlop * sSlop) {
                sMovedBeyondSlop = true;
                cancelPending();
            }

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Hold time comes from event timestamps. An UP after the full hold fires the press at
            // once, in case the posted callback has not run yet, while an earlier UP cancels it.
            long held = ev.getEventTime() - ev.getDownTime();
            if (sPending != null && action == MotionEvent.ACTION_UP
                    && !sMovedBeyondSlop && held >= Config.holdMs()) {
                firePending();
            } else if (action == MotionEvent.ACTION_CANCEL && sPending != null && !sMovedBeyondSlop) {
                log("[TOUCH] CANCEL \u5ffd\u7565");
            } else {
                cancelPending();
            }
        }
    }

    private static boolean inNavigationGestureZone(Activity activity, MotionEvent ev) {
        try {
            Point real = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(real);
            int h = real.y, w = real.x;
            float rawY = ev.getRawY(), rawX = ev.getRawX();
            // Ignores downs in the bottom 10% and the outer 4% at each side of the real display.
            // On a 1080×2400 display that means y > 2160, x < 43.2 or x > 1036.8. If any lookup
            // fails, the down is not ignored.
            boolean bottom = rawY > h - h * 0.10f;
            boolean left = rawX < w * 0.04f;
            boolean right = rawX > w - w * 0.04f;
            if (bottom || left || right) {
                log("[TOUCH] DOWN \u5728\u5bfc\u822a\u624b\u52bf\u533a\uff0c\u5ffd\u7565 (raw=" + rawX + "," + rawY + ")");
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static float[] coords(MotionEvent ev, View source, Activity activity) {
        // Activity-level events are already window-relative.
        if (source == null) return new float[]{ev.getX(), ev.getY()};
        try {
            int[] sl = new int[2];
            // View-local points are converted to screen coordinates, then shifted by the decor
            // view's screen origin. For example, a view at (100,300) with event (20,30) and decor
            // at (0,80) gives (120,250).
            source.getLocationOnScreen(sl);
            float sx = sl[0] + ev.getX(), sy = sl[1] + ev.getY();
            View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (decor != null) {
                int[] dl = new int[2];
                decor.getLocationOnScreen(dl);
                return new float[]{sx - dl[0], sy - dl[1]};
            }
            return new float[]{sx, sy};
        } catch (Throwable t) {
            return new float[]{ev.getX(), ev.getY()};
        }
    }

    private static void firePending() {
        // State is snapshotted and cleared before anything else, so the timer and an early UP
        // cannot both fire the same press. removeCallbacks drops the timer when UP fires it first.
        Runnable r = sPending;
        Activity act = sActivity;
        float x = sDownX, y = sDownY;
        sPending = null;
        sActivity = null;
        if (r != null) handler().removeCallbacks(r);
        // The press is dropped if its activity has gone away since DOWN.
        if (act == null || act.isFinishing() || act.isDestroyed()) return;

        if (Config.suggestMode()) sConsumeNextUp = true;

        try {
            if (Config.suggestMode()) {
                sSysBusyUntil = System.currentTimeMillis() + 8500L;
            }
            if (systemSelectMode()) {
                // Outside suggest mode the busy window is reset to 3500 ms from now. The point and
                // the package are then handed to the provider's trigger_select call.
                if (!Config.suggestMode()) sSysBusyUntil = System.currentTimeMillis() + 3500L;
                Bundle b = new Bundle();
                b.putFloat("x", x);
                b.putFloat("y", y);
                b.putString("pkg", act.getPackageName());
                act.getContentResolver().call(ConfigProvider.URI, "trigger_select", null, b);
            } else {
                if (!Config.suggestMode()) sSysBusyUntil = System.currentTimeMillis() + 2500L;
                // The slop is captured into a final because the static may change before a
                // deferred suggestion button runs doPick.
                final int fslop = sSlop;
                Runnable doPick = () -> ImagePicker.onLongPress(act, x, y, fslop);
                if (Config.suggestMode()) {
                    SuggestionButton.showOnActivity(act, doPick);
                } else {
                    doPick.run();
                }
            }
        } catch (Throwable t) {
            log("long press failed: " + t);
        }
    }

    private static void cancelPending() {
        // Removes the timer, closes the busy window of a pending press and forgets the target
        // activity. It is safe to call when nothing is pending.
        if (sPending != null) {
            handler().removeCallbacks(sPending);
            sSysBusyUntil = 0L;
        }
        sPending = null;
        sActivity = null;
    }

    /**
     * Skips a null package, a fixed list of packages, excluded packages, and any touch while the
     * picker is showing.
     */
    private static boolean skip(Activity activity) {
        String pkg = activity.getPackageName();
        if (pkg == null) return true;
        if (pkg.equals(ModuleIdentity.CURRENT.packageName())) return true;
        if (Config.isExcluded(pkg)) return true;
        if (pkg.equals("com.android.systemui")) return true;
        if (pkg.equals("com.android.launcher3")) return true;
        if (pkg.equals("com.google.android.apps.nexuslauncher")) return true;
        if (pkg.equals("com.android.intentresolver")) return true;
        return ImagePicker.isShowing();
    }

    private static void returnToApp(Context ctx) {
        try {
            // An absent bundle or an empty package means nothing is launched. Rotation restore is
            // still attempted, and its failure is ignored.
            Bundle b = ctx.getContentResolver().call(ConfigProvider.URI, "get_return_pkg", null, null);
            String pkg = b == null ? "" : b.getString("pkg", "");
            try {
                ctx.getContentResolver().call(ConfigProvider.URI, "restore_rotation", null, null);
            } catch (Throwable ignored) {}
            if (pkg != null && pkg.length() > 0) {
                Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                if (i != null) {
                    // NEW_TASK is needed because ctx may be a non-activity context, such as the
                    // launcher overlay's.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(i);
                    log("[RETURN] -> " + pkg);
                }
            }
        } catch (Throwable t) { log("[RETURN] " + t); }
    }
}
