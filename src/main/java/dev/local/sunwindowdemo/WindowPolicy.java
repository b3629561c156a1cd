/*
 * Static checks and small conversions that turn facts supplied by the caller into
 * window-management decisions. They cover foreground and touch-guard timing, caller and launch
 * ownership, layout refresh, orientation classification and the mapping of raw touch coordinates.
 * There is no state, so each result depends only on its arguments.
 */
package dev.local.sunwindowdemo;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Process;
import android.view.Surface;

final class WindowPolicy {

    static boolean nativeForeground(
            boolean viewerActive,
            String viewerPackage, String targetPackage,
            int viewerUserId, int targetUserId,
            boolean sameDisplay, int windowingMode, boolean sameOwner
    ) {
        return viewerActive
                && viewerPackage != null
                && viewerPackage.equals(targetPackage)
                && viewerUserId == targetUserId
                && sameDisplay && windowingMode == 1 && !sameOwner;
    }

    static boolean coveredFullscreen(boolean viewerCovered, boolean sameDisplay) {
        return viewerCovered && sameDisplay;
    }

    static boolean startsTouchGuard(boolean sameAnimation, boolean animating, boolean hasCaptured) {
        // A guard starts whenever an animation runs, unless one has already been captured for this
        // same animation.
        return animating && (!hasCaptured || !sameAnimation);
    }

    static boolean backgroundTouchGuard(
            boolean visible, boolean animating, boolean hasCaptured,
            long animationStart, long releaseAt, long now, long maxTransition
    ) {
        if (!visible) return false;
        if (animating) {
            // With no captured start, elapsed time is zero, so the guard holds whenever
            // maxTransition is positive. With start 1000, now 1200 and max 300, elapsed is 200,
            // which is below 300, so the window stays guarded.
            long start = hasCaptured ? animationStart : now;
            return now - start < maxTransition;
        }
        // Once the animation ends, the guard holds until releaseAt.
        return now < releaseAt;
    }

    static boolean autoMini(
            boolean fullscreenRequired, boolean workspaceChanged, boolean sameToken,
            String previousForm, boolean existingMiniFreeform
    ) {
        return fullscreenRequired
                && workspaceChanged
                && !sameToken
                && "normal".equals(previousForm)
                && !existingMiniFreeform;
    }

    static boolean entryBusy(boolean animating, int seamlessRotation) {
        // A seamless rotation toward any angle other than ROTATION_0 counts as busy even when
        // nothing is animating.
        return animating || seamlessRotation != Surface.ROTATION_0;
    }

    static boolean morphEntry(boolean busy, boolean resumed, boolean visible, int layer) {
        return !busy && resumed && visible && layer == 1;
    }

    static String failureMessage(String error) {
        // Only the first line of the error is matched. A null error becomes an empty head and
        // falls through to the generic message.
        String head = error == null ? "" : error.split("\n", 2)[0];
        // Each known phrase maps to a shorter message for the user, and the order of the checks
        // decides the result when several phrases appear.
        if (head.contains("等待当前任务转场") || head.contains("桌面转场尚未结束")) {
            return "系统转场尚未结束，请稍后重试";
        }
        if (head.contains("默认窗已被占用")) return "请先关闭当前默认小窗";
        if (head.contains("先解锁")) return "请先解锁屏幕";
        return "小窗操作未完成，请稍后重试";
    }

    static boolean mayRestoreNormalFocus(int backgroundRestores, boolean dismissal, int layer) {
        // Restoring is allowed only for counts from 1 to 99, so a count of 0 or of 100 and above
        // refuses.
        return backgroundRestores > 0
                && backgroundRestores <= 99
                && !dismissal
                && layer == 1;
    }

    static boolean steadyMiniTransition(
            boolean miniTarget, boolean busy, int shellCode,
            boolean samePlacement, boolean sameRotation,
            boolean childrenOrBackgroundChanged, boolean orientationSnapshot
    ) {
        return miniTarget
                && !busy
                && shellCode == 6
                && samePlacement
                && sameRotation
                && !childrenOrBackgroundChanged
                && !orientationSnapshot;
    }

    static boolean ownedLaunch(
            int targetUid, int appUid, int requestUser, int appUser,
            boolean targetDisplayExists, boolean safeDisplay
    ) {
        // Uids below 10,000, Android's first application uid, are refused. The target must have
        // the same uid and user as the app, its display must exist, and safeDisplay must hold.
        return appUid >= Process.FIRST_APPLICATION_UID
                && targetUid == appUid
                && requestUser == appUser
                && targetDisplayExists
                && safeDisplay;
    }

    static boolean sameWindowCaller(
            int binderUid,
            int systemCallerUid,
            int appUid,
            String requestPackage,
            String appPackage
    ) {
        return appUid >= Process.FIRST_APPLICATION_UID
                && binderUid == appUid
                && (systemCallerUid < 0 || systemCallerUid == appUid)
                && appPackage != null
                && !appPackage.isEmpty()
                && appPackage.equals(requestPackage);
    }

    static boolean refreshRootLayout(
            boolean currentActivity, boolean currentRoot, boolean relaunching,
            boolean finishing, boolean recentsInteractive, String lifecycle
    ) {
        return currentActivity
                && currentRoot
                && !relaunching
                && !finishing
                && !recentsInteractive
                && ("RESUMED".equals(lifecycle) || "PAUSED".equals(lifecycle) || "STOPPED".equals(lifecycle));
    }

    static boolean initialLandscape(int resolved, int requested) {
        // Both orientations must be explicit landscape values; unspecified or full-sensor values
        // count as not landscape here because the fallback is false.
        return landscape(resolved, false) && landscape(requested, false);
    }

    static boolean initialLandscape(
            int resolved, int requested, int sensorOrientation, Boolean sensorLandscape
    ) {
        if (initialLandscape(resolved, requested)) return true;
        // The sensor path applies only when sensorLandscape is known. An explicit
        // sensorOrientation decides on its own, and otherwise the sensor's flag is returned.
        return sensorLandscape != null
                && landscape(sensorOrientation, sensorLandscape);
    }

    static boolean currentLandscape(
            int configured, int runtimeResolved, boolean fallbackLandscape
            ) {
        // Because && binds tighter than ||, a landscape config gives true and a portrait config
        // gives false. Any other value, such as ORIENTATION_UNDEFINED, falls back to the runtime
        // orientation with the fallback flag.
        return configured == Configuration.ORIENTATION_LANDSCAPE
                || configured != Configuration.ORIENTATION_PORTRAIT
                && landscape(runtimeResolved, fallbackLandscape);
    }

    static int clientMode(String packageName) {
        // One fixed package gets mode 5, and every other package, null included, gets 1.
        return "com.tencent.mm".equals(packageName)
                ? 5
                : 1;
    }

    static boolean landscape(int orientation, boolean fallbackLandscape) {
        return switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                 ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> true;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                 ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> false;
            // Orientations outside both groups, such as unspecified or full sensor, return the
            // caller's fallback.
            default -> fallbackLandscape;
        };
    }

    static float logicalRaw(float raw, float devicePixelOrigin, float scale) {
        // A scale that is non-finite or not positive, or an origin that is not finite, returns raw
        // unchanged instead of dividing by zero or passing on NaN.
        if (!Float.isFinite(scale) || scale <= 0f || !Float.isFinite(devicePixelOrigin)) {
            return raw;
        }
        // For example, raw 300 with origin 100 and scale 2 gives 100.
        return (raw - devicePixelOrigin) / scale;
    }

    static boolean sameLiveTask(
            boolean taskPresent, int taskRootUid, int appUid,
            int taskUserId, int appUserId
    ) {
        return taskPresent && taskRootUid == appUid && taskUserId == appUserId;
    }
}
