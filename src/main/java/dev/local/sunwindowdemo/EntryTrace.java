/*
 * Logs a short, bounded burst of window-manager events for one package. arm sets the package,
 * request id, a 20-second deadline and a 100-event budget, and stop ends the window early.
 * transaction, state and resumed do nothing until attach supplies the lock object. Each then holds
 * that lock while it looks up the activity record, checks it with matches and writes ENTRY_LAYOUT_
 * lines tagged with the request id. The arming fields are guarded by this object's monitor, which
 * is taken inside the outer lock.
 */
package dev.local.sunwindowdemo;

import android.content.res.Configuration;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.function.Consumer;

final class EntryTrace {
    private static final long WINDOW_MS = 20_000;
    private static final int MAX_EVENTS = 100;

    private final FrameworkAccess framework;
    private final Consumer<String> log;
    /**
     * volatile so that the hook methods see the lock set by attach without synchronizing on this
     * object.
     */
    private volatile Object wmLock;
    private long request;
    private String pkg;
    private long until;
    private int remaining;

    EntryTrace(FrameworkAccess framework, Consumer<String> log) {
        this.framework = framework;
        this.log = log;
    }

    void attach(Object lock) {
        wmLock = lock;
    }

    /**
     * Re-arming replaces the package and resets both limits; for example, arming at
     * elapsedRealtime 5000 gives until = 25000 and 100 events.
     */
    synchronized void arm(String packageName, long requestId) {
        pkg = packageName;
        request = requestId;
        until = SystemClock.elapsedRealtime() + WINDOW_MS;
        remaining = MAX_EVENTS;
        log.accept("ENTRY_LAYOUT_TRACE_ARM request=" + request + " package=" + pkg
                + " budget=" + MAX_EVENTS + " windowMs=" + WINDOW_MS);
    }

    synchronized void stop() {
        // With until at 0 the time test in matches always fails, while pkg and the remaining
        // budget stay as they were.
        until = 0;
    }

    // Only records of the armed package owned by user 0 are traced.
    private synchronized boolean matches(Object r) throws Exception {
        // The user id is uid / 100000: uid 10123 gives 0 and passes, uid 1010123 gives 10 and is
        // rejected.
        return r != null && remaining > 0 && SystemClock.elapsedRealtime() < until
                && pkg != null && pkg.equals(framework.field(r, "packageName"))
                && framework.integer(r, "getUid") / 100_000 == 0;
    }

    private synchronized void emit(String event) {
        // Post-decrement: a budget of 1 emits and drops to 0, and later calls keep counting below
        // zero but never log.
        if (remaining-- <= 0) {
            return;
        }
        log.accept("ENTRY_LAYOUT_" + event + " request=" + request);
    }

    private Object record(IBinder token) throws Exception {
        // forTokenLocked is invoked statically with a null receiver and is reached only while
        // wmLock is held; a null token gives null, which matches rejects.
        return token != null ? framework.method(framework.activity,
                "forTokenLocked", IBinder.class).invoke(null, token) : null;
    }

    private String identity(Object r) throws Exception {
        Object task = framework.call(r, "getTask");
        // A record without a task reports task=-1.
        Object id = task == null ? Integer.valueOf(-1) : framework.field(task, "mTaskId");
        return " task=" + id + " package=" + framework.field(r, "packageName")
                + " record=" + Integer.toHexString(System.identityHashCode(r))
                + " state=" + framework.call(r, "getState")
                + " relaunching=" + framework.bool(r, "isRelaunching");
    }

    private String config(Configuration c) throws Exception {
        if (c == null) {
            return "null";
        }
        Object wc = framework.field(c, "windowConfiguration");
        return "{mode=" + framework.integer(wc, "getWindowingMode")
                + ",bounds=" + framework.call(wc, "getBounds")
                + ",appBounds=" + framework.call(wc, "getAppBounds")
                + ",maxBounds=" + framework.call(wc, "getMaxBounds")
                + ",orientation=" + c.orientation
                + ",rotation=" + framework.integer(wc, "getRotation")
                + ",displayRotation=" + framework.integer(wc, "getDisplayRotation")
                + ",density=" + c.densityDpi
                + ",dp=" + c.screenWidthDp + "x" + c.screenHeightDp
                + ",smallest=" + c.smallestScreenWidthDp + "}";
    }

    /**
     * Only Configuration or MergedConfiguration values are logged. The latter is matched by class
     * name, and after is assumed to be the same type as before.
     */
    void transaction(IBinder token, String item, int index, Object before, Object after, boolean owned) {
        if (wmLock == null) {
            return;
        }
        try {
            synchronized (wmLock) {
                Object r = record(token);
                if (!matches(r)) {
                    return;
                }
                if (before instanceof Configuration) {
                    emit("TX_CONFIG item=" + item + " arg=" + index + " owned=" + owned
                            + identity(r) + " before=" + config((Configuration) before)
                            + " outgoing=" + config((Configuration) after));
                } else if (before != null && before.getClass().getName().equals(
                        "android.util.MergedConfiguration")) {
                    emit("TX_CONFIG item=" + item + " arg=" + index + " owned=" + owned
                            + identity(r) + " before=" + config((Configuration) framework.call(
                            before, "getMergedConfiguration"))
                            + " outgoing=" + config((Configuration) framework.call(
                            after, "getMergedConfiguration")));
                }
            }
        } catch (Exception e) {
            // Errors bypass matches, so while budget remains they are logged even after stop or
            // for other packages.
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }

    void state(String event, Object r) {
        if (wmLock == null) {
            return;
        }
        try {
            synchronized (wmLock) {
                if (matches(r)) {
                    // The record's configuration from framework.config(r, false) is printed as the
                    // effective value.
                    emit(event + identity(r) + " effective=" + config(
                            framework.config(r, false)));
                }
            }
        } catch (Exception e) {
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }

    void resumed(IBinder token) {
        if (wmLock == null) {
            return;
        }
        try {
            synchronized (wmLock) {
                // Java monitors are reentrant, so state taking wmLock again does not block, and
                // the lookup and the check run under one hold.
                state("SERVER_RESUMED", record(token));
            }
        } catch (Exception e) {
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }
}
