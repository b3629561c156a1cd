/*
 * Admits an Android Task into a windowing session by running a fixed series of WindowAdmission
 * checks and then recording the Task's state. Each check returns a Rejection or null, and require
 * turns a non-null one into an exception, so the first failing check ends admission. snapshot
 * reads identity, crop and surface data and then calls validate for the capability, hierarchy,
 * display and resize checks. It then decides whether the Task is inherited and fills a
 * WindowEngine.Session with copies of its configuration and bounds. During the resize checks,
 * validate publishes the Task through the shared thread-local resize candidate.
 */
package dev.local.sunwindowdemo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;

final class AndroidWindowAdmission {
    private final FrameworkAccess a;
    private final Object atm;
    private final ThreadLocal<Object> resizeCandidate;

    AndroidWindowAdmission(
            FrameworkAccess access, Object activityTaskManager, ThreadLocal<Object> candidate) {
        a = access;
        atm = activityTaskManager;
        resizeCandidate = candidate;
    }

    /**
     * A null rejection means the check passed. WAIT becomes WindowEngine.EntryNotReady and every
     * other rejection becomes an IllegalStateException carrying its message, so the two outcomes
     * reach callers as different exception types.
     */
    static void require(WindowAdmission.Rejection rejection) {
        if (rejection != null) {
            if (rejection == WindowAdmission.Rejection.WAIT) {
                throw new WindowEngine.EntryNotReady();
            }
            throw new IllegalStateException(rejection.message);
        }
    }

    /**
     * Runs the admission checks in a fixed order and throws at the first rejection, so it returns
     * normally only when every check admits the Task. preserveInterim is only passed on to
     * entryBusy.
     */
    void validate(Object task, boolean preserveInterim) throws Exception {
        require(WindowAdmission.opaque(a.bool(task, "isForceOpaque")));
        boolean supportsMultiWindow =
                (Boolean) a.field(atm, "mSupportsMultiWindow");
        // Freeform support is only read when multi-window is supported, so capability sees false
        // for both when multi-window is off.
        boolean supportsFreeform =
                supportsMultiWindow
                        && (Boolean) a.field(atm, "mSupportsFreeformWindowManagement");
        require(WindowAdmission.capability(supportsMultiWindow, supportsFreeform));
        // Each hierarchy flag is only queried when the previous one holds. A non-root Task
        // therefore reports false for leaf, attached and the parent test without those calls being
        // made.
        boolean rootTask = a.bool(task, "isRootTask");
        boolean leafTask = rootTask && a.bool(task, "isLeafTask");
        boolean attached = leafTask && a.bool(task, "isAttached");
        require(WindowAdmission.hierarchy(
                new WindowAdmission.Hierarchy(
                        rootTask,
                        leafTask,
                        attached,
                        attached && a.tda.isInstance(a.call(task, "getParent")))));
        Object display = a.call(task, "getDisplayContent");
        // Without a display content the id is -1. The user id is only read on display 0 and is -1
        // otherwise; for example, a Task on display 2 reaches displayUser with userId -1.
        int displayId = display == null ? -1 : (Integer) a.field(display, "mDisplayId");
        int userId = display != null && displayId == 0 ? (Integer) a.field(task, "mUserId") : -1;
        require(WindowAdmission.displayUser(display != null, displayId, userId));
        require(WindowAdmission.activityType(a.integer(task, "getActivityType")));
        require(WindowAdmission.busy(a.entryBusy(task, preserveInterim)));
        // The Task is published as the resize candidate while the resize checks run; the previous
        // candidate is restored afterwards, also when a check throws.
        boolean displayFreeform = false;
        boolean resizableMode = false;
        Object area = a.call(task, "getDisplayArea");
        // The earlier candidate is saved so that a nested or repeated validation on the same
        // thread gets it back.
        Object previousCandidate = resizeCandidate.get();
        resizeCandidate.set(task);
        Throwable failure = null;
        try {
            displayFreeform =
                    (Boolean)
                            a.call(
                                    task,
                                    "supportsFreeformInDisplayArea",
                                    new Class<?>[] {a.tda},
                                    area);
            // isValidWindowingMode is only asked, with mode 5, a null activity and this Task, when
            // the display area supports freeform. Each later flag likewise requires the one before
            // it.
            resizableMode =
                    displayFreeform
                            && (Boolean)
                                    a.call(
                                            area,
                                            "isValidWindowingMode",
                                            new Class<?>[] {
                                                    int.class,
                                                    a.activity,
                                                    a.task
                                            },
                                            5,
                                            null,
                                            task);
            boolean overrideBounds =
                    resizableMode && a.bool(task, "isOverrideBoundsAllowed");
            boolean overrideMode =
                    overrideBounds && a.bool(task, "isOverrideWindowingModeAllowed");
            require(
                    WindowAdmission.resize(
                            new WindowAdmission.Resize(
                                    displayFreeform,
                                    resizableMode,
                                    overrideBounds,
                                    overrideMode)));
        } catch (Throwable error) {
            // Any failure, including a rejection thrown by require, is held until the finally
            // block has restored the candidate.
            failure = error;
        } finally {
            // When there was no earlier candidate the entry is removed rather than set to null, so
            // the thread-local is left with no entry.
            if (previousCandidate == null) {
                resizeCandidate.remove();
            } else {
                resizeCandidate.set(previousCandidate);
            }
        }
        if (failure != null) {
            // sneakyThrow rethrows the original throwable unchanged, checked or not, instead of
            // wrapping it.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Builds a session for task after the identity, diagnostic, crop and admission checks; any
     * rejection aborts before a session is returned. handoff, when given, supplies the original
     * translucency in place of the Task's current value.
     */
    WindowEngine.Session snapshot(
            Object task,
            String pkg,
            String primary,
            boolean preserveInterim,
            TaskVisibilityGuard handoff)
            throws Exception {
        // A null task is rejected as MISSING before any field is read.
        if (task == null) require(WindowAdmission.Rejection.MISSING);
        WindowEngine.Session session = new WindowEngine.Session();
        session.task = task;
        session.taskId = (Integer) a.field(task, "mTaskId");
        session.userId = (Integer) a.field(task, "mUserId");
        session.pkg = pkg;
        session.token = primary;
        ComponentName real = (ComponentName) a.field(task, "realActivity");
        // The package of realActivity must match pkg before the component name is flattened on the
        // next line.
        require(WindowAdmission.identity(pkg, real == null ? null : real.getPackageName()));
        session.component = real.flattenToString();
        Object top = a.call(task, "topRunningActivity");
        if (top != null) session.uid = a.integer(top, "getUid");
        Intent baseIntent = (Intent) a.call(task, "getBaseIntent");
        session.baseId = baseIntent == null ? null : baseIntent.getIdentifier();
        require(
                WindowAdmission.diagnostic(
                        Wire.PKG.equals(pkg), primary, session.baseId));
        Point cached = (Point) a.field(task, "mLastSurfaceSize");
        // mLastSurfaceSize is copied into a new Point so later changes to the Task's cached value
        // do not alter the session.
        session.crop = new Point(cached.x, cached.y);
        require(WindowAdmission.crop(session.crop.x, session.crop.y));

        // validate runs only after the identity, diagnostic and crop checks have passed.
        validate(task, preserveInterim);
        boolean inherited = false;
        // With preserveInterim, inherited decides whether the Task is taken over as it is.
        // isAlwaysOnTop is only queried when the mode is 5.
        if (preserveInterim) {
            int currentMode = a.integer(task, "getWindowingMode");
            inherited =
                    WindowAdmission.inherited(
                            true,
                            currentMode,
                            currentMode == 5 && a.bool(task, "isAlwaysOnTop"));
        }
        // A Task that is not inherited must pass ownership. Always-on-top is only queried in mode
        // 1, and focusability only in mode 1 when the Task is not always on top.
        if (!inherited) {
            int currentMode = a.integer(task, "getWindowingMode");
            boolean alwaysOnTop = currentMode == 1 && a.bool(task, "isAlwaysOnTop");
            require(
                    WindowAdmission.ownership(
                            false,
                            currentMode,
                            alwaysOnTop,
                            currentMode == 1
                                    && !alwaysOnTop
                                    && a.bool(task, "isFocusable")));
        }

        Object wc = a.windowConfig(task, true);
        // The configuration and bounds are copied so later changes to the Task leave the recorded
        // originals intact.
        session.originalConfig = new Configuration(a.config(task, true));
        session.mode = a.integer(wc, "getWindowingMode");
        session.topState = (Integer) a.field(wc, "mAlwaysOnTop");
        session.bounds = new Rect((Rect) a.call(wc, "getBounds"));
        Rect last = (Rect) a.field(task, "mLastNonFullscreenBounds");
        session.lastNonFullscreenBounds = last == null ? null : new Rect(last);
        session.restoreNonFullscreenBounds = true;
        if (inherited) {
            // An inherited Task is recorded with a plain baseline configuration (activity type 1,
            // windowing mode 1, always-on-top state 2) and no bounds.
            session.lastNonFullscreenBounds = null;
            session.originalConfig = new Configuration();
            Object base = a.field(session.originalConfig, "windowConfiguration");
            a.call(
                    base,
                    "setActivityType",
                    new Class<?>[] {int.class},
                    1);
            a.call(
                    base,
                    "setWindowingMode",
                    new Class<?>[] {int.class},
                    1);
            a.call(
                    base,
                    "setAlwaysOnTop",
                    new Class<?>[] {int.class},
                    2);
            session.mode = 1;
            session.topState = 2;
            session.bounds.setEmpty();
        }
        // Reject modes, bounds and always-on-top states that must not be overridden.
        require(
                WindowAdmission.override(
                        session.mode, session.bounds.isEmpty(), session.topState));
        // The session's alwaysOnTop starts false whatever topState was recorded.
        session.alwaysOnTop = false;

        session.parent = a.call(task, "getParent");
        session.forceTranslucent =
                handoff != null
                        ? handoff.originalTranslucent()
                        : a.bool(task, "isForceTranslucent");
        session.restoreTranslucent = true;
        Rect displayBounds =
                (Rect) a.call(a.call(task, "getDisplayContent"), "getBounds");
        // logicalShort is the shorter display side, for example 1080 for a 1080 by 2400 display.
        session.logicalShort =
                Math.min(displayBounds.width(), displayBounds.height());
        // top may be null when the Task has no running activity, in which case uid was not set
        // above either.
        session.orientationActivity = top;
        return session;
    }

    /**
     * An unchecked generic cast lets a checked throwable pass without being declared. The
     * RuntimeException return type lets callers write throw sneakyThrow(t), although the method
     * never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
