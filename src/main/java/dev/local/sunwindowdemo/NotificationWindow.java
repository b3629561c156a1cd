/*
 * Routes taps on eligible notifications into a floating window and leaves all other taps on the
 * normal SystemUI path. install first tries a two-phase hook: the hook on run records the tapped
 * notification in the thread-local current while the original method runs, and the hook on start,
 * called on that same thread during that time, checks the request again and calls
 * host.openNotification in place of the original launch. If any part of that setup throws, the
 * hooks already added are removed and installLineage hooks a single send method instead. Both
 * paths use the same eligible checks.
 */
package dev.local.sunwindowdemo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 把符合条件的通知点击转交给悬浮窗口打开；不符合条件时仍走 SystemUI 原路径。
 */
final class NotificationWindow {
    /**
     * Pairs the tapped notification with its PendingIntent so the start hook can confirm it is
     * handling the same click that the run hook approved.
     */
    private record Click(StatusBarNotification notice, PendingIntent pending) {}

    private final Method run;
    private final Method start;
    private final Field runEntry;
    private final Field runPending;
    private final Field runAnimate;
    private final Field startEntry;
    private final Field startPending;
    private final Field startFill;
    private final Field startDisplay;
    private final Field sbn;
    /**
     * Set only while the hooked run call is proceeding, so start sees a Click only when it is
     * called on that thread inside that call.
     */
    private final ThreadLocal<Click> current = new ThreadLocal<>();

    /**
     * Resolves every reflective member up front; if any lookup throws, install falls back to
     * installLineage.
     */
    private NotificationWindow(ClassLoader classLoader, Consumer<String> log)
            throws Exception {
        SystemUiWindowTargets.NotificationClick api =
                SystemUiWindowTargets.notificationClick(classLoader);
        run = api.run();
        start = api.start();
        runEntry = api.runEntry();
        runPending = api.runPending();
        runAnimate = api.runAnimate();
        startEntry = api.startEntry();
        startPending = api.startPending();
        startFill = api.startFill();
        startDisplay = api.startDisplay();
        sbn = api.sbn();
    }

    /** 只认打开 Activity 的普通 contentIntent；分组摘要、全屏、来电与闹钟通知除外。 */
    static boolean contentLaunch(Notification notification, PendingIntent pending) {
        // Equality with contentIntent means any other PendingIntent from the same notification
        // fails this check; a group summary or a notification with a fullScreenIntent fails
        // whatever intent is clicked.
        return notification != null
                && pending != null
                && pending.isActivity()
                && pending.equals(notification.contentIntent)
                && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                && notification.fullScreenIntent == null
                && !Notification.CATEGORY_CALL.equals(notification.category)
                && !Notification.CATEGORY_ALARM.equals(notification.category);
    }

    /** 通知来源应用已在前台时不接管。 */
    static boolean backgroundTarget(String notificationPackage, String foregroundPackage) {
        // A null on either side means no takeover; for example ("a.b", "c.d") gives true, while
        // ("a.b", "a.b") gives false because that app is already in front.
        return notificationPackage != null && foregroundPackage != null
                && !notificationPackage.equals(foregroundPackage);
    }

    private Click eligible(Object entry, PendingIntent pending) throws Exception {
        // Reads the StatusBarNotification out of the entry through the sbn field; a null entry is
        // never eligible.
        return entry == null ? null : eligible((StatusBarNotification) sbn.get(entry), pending);
    }

    private static Click eligible(
            StatusBarNotification notice,
            PendingIntent pending
    ) {
        SystemUiHost host = SystemUiHost.live;
        // Every later check depends on a live host that reports ready; without one the click is
        // left to SystemUI.
        if (host == null || !host.notificationWindowReady() || notice == null) {
            return null;
        }
        Notification value = notice.getNotification();
        if (!contentLaunch(value, pending)
                // 只接管当前用户的通知与当前用户创建的 PendingIntent。
                || !android.os.Process.myUserHandle().equals(notice.getUser())
                || !backgroundTarget(
                notice.getPackageName(), host.notificationForegroundPackage())
                || !android.os.Process.myUserHandle()
                .equals(pending.getCreatorUserHandle())
                // 本模块、SystemUI 与系统自身的通知不接管。
                || Wire.PKG.equals(notice.getPackageName())
                || "com.android.systemui".equals(notice.getPackageName())
                || "android".equals(notice.getPackageName())) {
            return null;
        }
        return new Click(notice, pending);
    }

    static void install(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        // Tracks the hooks added so far so that a failure partway through can remove them before
        // the fallback runs.
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            NotificationWindow owner = new NotificationWindow(classLoader, log);
            // 第一阶段记录被点击的通知，并在本次调用期间关闭启动动画。
            installed.add(module.hook(owner.run)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object receiver = chain.getThisObject();
                        // Saves the outer value so a nested run call on the same thread does not
                        // erase it when it finishes.
                        Click previous = owner.current.get();
                        Click target = null;
                        boolean animate = false;
                        try {
                            target = owner.eligible(owner.runEntry.get(receiver),
                                    (PendingIntent) owner.runPending.get(receiver));
                            // Only an eligible click touches the animate field or the
                            // thread-local; every other click runs unchanged.
                            if (target != null) {
                                animate = owner.runAnimate.getBoolean(receiver);
                                owner.runAnimate.setBoolean(receiver, false);
                                owner.current.set(target);
                            }
                        } catch (Exception e) {
                            // A reflection failure is only logged, and the original run still
                            // proceeds below.
                            log.accept("NOTIFICATION_WINDOW_NATIVE "
                                    + e.getClass().getSimpleName());
                        }
                        try {
                            return chain.proceed();
                        } finally {
                            // Restores the animate flag and the thread-local even if proceed
                            // throws, so no stale Click reaches a later start call.
                            if (target != null) {
                                try {
                                    owner.runAnimate.setBoolean(receiver, animate);
                                } catch (Exception e) {
                                    log.accept("NOTIFICATION_WINDOW_RESTORE "
                                            + e.getClass().getSimpleName());
                                } finally {
                                    if (previous == null) owner.current.remove();
                                    else owner.current.set(previous);
                                }
                            }
                        }
                    }));
            installed.add(module.hook(owner.start)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Null unless this call is nested inside an eligible run call on this
                        // thread.
                        Click target = owner.current.get();
                        SystemUiHost host = SystemUiHost.live;
                        Intent fill = null;
                        boolean handoff = false;
                        try {
                            Object receiver = chain.getThisObject();
                            // Checks again at launch time, because the foreground app or host
                            // state may have changed; display 0 is required, and pending and entry
                            // must match the recorded Click exactly.
                            if (target != null && host != null && host.notificationWindowReady()
                                    && owner.startDisplay.getInt(receiver) == 0
                                    && backgroundTarget(target.notice.getPackageName(),
                                    host.notificationForegroundPackage())
                                    && target.pending.equals(owner.startPending.get(receiver))
                                    && target.notice.equals(owner.sbn.get(
                                    owner.startEntry.get(receiver)))) {
                                fill = (Intent) owner.startFill.get(receiver);
                                handoff = true;
                            }
                        } catch (Exception e) {
                            log.accept("NOTIFICATION_WINDOW_NATIVE "
                                    + e.getClass().getSimpleName());
                        }
                        // Any failed check, including a reflection error, lets the original start
                        // run.
                        if (!handoff) {
                            return chain.proceed();
                        }
                        try {
                            // If opening the window throws, the failure is logged and the original
                            // start is still skipped.
                            host.openNotification(target.notice, target.pending, fill);
                        } catch (Exception e) {
                            log.accept("NOTIFICATION_WINDOW_HANDOFF_FAILED "
                                    + e.getClass().getSimpleName());
                        }
                        log.accept("NOTIFICATION_WINDOW_REQUEST package="
                                + target.notice.getPackageName());
                        // Returns 0 as the result in place of running the original method.
                        return 0;
                    }));
            // 防止内联绕过上面的 Hook。
            module.deoptimize(owner.run);
            log.accept("NOTIFICATION_WINDOW_READY hooks=" + installed.size());
        } catch (Throwable throwable) {
            // Removes the partly installed hooks first, so the fallback never runs alongside half
            // of the two-phase path.
            for (XposedInterface.HookHandle hook : installed) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            // 原生路径安装失败时改用备用 Hook。
            installLineage(module, classLoader, log);
        }
    }

    private static void installLineage(
            XposedModule module,
            ClassLoader classLoader,
            Consumer<String> log
    ) {
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            // Loads the classes without initializing them; a missing class throws and leads to the
            // unavailable log below.
            Class<?> starter = Class.forName(
                    "com.android.systemui.statusbar.phone"
                            + ".StatusBarNotificationActivityStarter", false, classLoader);
            Class<?> entry = Class.forName(
                    "com.android.systemui.statusbar.notification.collection"
                            + ".NotificationEntry", false, classLoader);
            SystemUiWindowTargets.NotificationSend api =
                    SystemUiWindowTargets.notificationSend(starter, entry);
            installed.add(module.hook(api.send())
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Click target = null;
                        SystemUiHost host = null;
                        Intent fill = null;
                        try {
                            // Argument positions as this hook reads them: 0 is the PendingIntent,
                            // 1 the fill-in Intent, 2 the options Bundle and 3 the entry.
                            Bundle options = (Bundle) chain.getArg(2);
                            // Only launches whose options resolve to display 0 are considered.
                            if (api.display(options) == 0) {
                                target = eligible(
                                        (StatusBarNotification) api.sbn().invoke(
                                                chain.getArg(3)),
                                        (PendingIntent) chain.getArg(0));
                                host = SystemUiHost.live;
                                fill = (Intent) chain.getArg(1);
                                // eligible already checks the host, but it reads SystemUiHost.live
                                // separately, so the host used for the handoff is checked again
                                // here.
                                if (host == null || !host.notificationWindowReady()) {
                                    target = null;
                                }
                            }
                        } catch (Exception e) {
                            target = null;
                            log.accept("NOTIFICATION_WINDOW_NATIVE "
                                    + e.getClass().getSimpleName());
                        }
                        // A null target, from any failed check or caught exception, leaves the
                        // call to the original method.
                        if (target == null) return chain.proceed();
                        try {
                            host.openNotification(target.notice, target.pending, fill);
                        } catch (Exception e) {
                            log.accept("NOTIFICATION_WINDOW_HANDOFF_FAILED "
                                    + e.getClass().getSimpleName());
                        }
                        log.accept("NOTIFICATION_WINDOW_REQUEST package="
                                + target.notice.getPackageName());
                        // As in the start hook, returns 0 and skips the original send even when
                        // the handoff threw.
                        return 0;
                    }));
            log.accept("NOTIFICATION_WINDOW_READY lineage hooks=" + installed.size());
        } catch (Throwable error) {
            for (XposedInterface.HookHandle hook : installed) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            // Reached only after both paths have failed; notification taps then stay entirely with
            // SystemUI.
            log.accept("NOTIFICATION_WINDOW_UNAVAILABLE "
                    + error.getClass().getSimpleName());
        }
    }

}
