/*
 * Delays force-stops of tracked packages that the system issues on its own, until the package has
 * been off screen for a grace period. install hooks the service's forceStopPackage so every call
 * passes through delay. acquired and resumed start or refresh per-package State, and connect
 * supplies the handler and visibility query that drive a check once per second. When a deferred
 * package has been absent for GRACE_MS, check hands it to retry, which repeats the original call
 * with the request stored in replay so that delay lets that call through. All shared state lives
 * in the states map and is touched only while holding its monitor.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

final class TaskCleanupGuard {

    /**
     * Five minutes: a package must stay absent this long before a deferred stop is let through.
     */
    static final long GRACE_MS = 5L * 60L * 1000L;

    private final Map<Key, State> states = new HashMap<>();
    /**
     * Holds the request that retry is re-invoking on this thread, so the hook can tell a replay
     * from a fresh call; retry's finally clears it.
     */
    private final ThreadLocal<Request> replay = new ThreadLocal<>();
    private final Consumer<String> log;
    /**
     * One shared Runnable, so the handler always posts the same object.
     */
    private final Runnable check = this::check;

    private Context context;
    private Handler handler;
    private Function<Set<Key>, Set<Key>> visible;
    /**
     * True while a check is posted; guarded by states so at most one check is pending.
     */
    private boolean queued;

    TaskCleanupGuard(Consumer<String> log) {
        this.log = log;
    }

    boolean install(XposedModule module, ClassLoader loader) {
        try {
            // The class is loaded without initialising it. Any reflective or linkage failure falls
            // to the catch, and install then returns false instead of throwing.
            Class<?> owner = Class.forName("com.android.server.am.ActivityManagerService", false, loader);
            Method method = owner.getDeclaredMethod("forceStopPackage", String.class, int.class);
            // The hook returns null when it swallows a call, which fits only a void method, so any
            // other return type aborts installation.
            if (method.getReturnType() != void.class) {
                throw new NoSuchMethodException("forceStopPackage");
            }
            method.setAccessible(true);
            // Highest priority and protective exception mode: this interceptor runs ahead of
            // others, and its own errors are kept out of the service.
            module.hook(method)
                    .setPriority(Integer.MAX_VALUE)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        String packageName = (String) chain.getArg(0);
                        int user = (int) chain.getArg(1);
                        Key key = new Key(packageName, user);
                        boolean automatic = automatic(
                                Binder.getCallingUid(),
                                Binder.getCallingPid(),
                                android.os.Process.myPid(),
                                Thread.currentThread().getStackTrace());
                        // Captures the receiver, the arguments and the Method so that retry can
                        // repeat exactly this call later.
                        Request request = new Request(chain.getThisObject(), new Object[]{key.pkg, key.user}, method);
                        // Returning null swallows the stop; otherwise the original method runs.
                        if (delay(key, request, automatic, SystemClock.elapsedRealtime(), replay.get())) {
                            return null;
                        }
                        return chain.proceed();
                    });
            log.accept("CLEANUP_GUARD_READY graceMs=" + GRACE_MS);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            log.accept("CLEANUP_GUARD_UNAVAILABLE " + FrameworkAccess.reason(error));
            return false;
        }
    }

    /**
     * A replayed call goes through only if it is still the pending request for its key and the
     * grace period has run out; the key is then dropped. Manual calls and negative users clear
     * matching keys and proceed. An automatic call proceeds if the package is untracked or past
     * its grace period; otherwise it becomes the pending request, the latest one winning, and is
     * swallowed.
     */
    boolean delay(Key key, Request request, boolean automatic, long now, Request replayed) {
        synchronized (states) {
            State state = states.get(key);
            if (replayed != null) {
                // A stale replay, whether superseded, already dropped or for a package that came
                // back, is swallowed instead of stopping anything.
                if (state == null || state.pending != replayed || state.protectedAt(now)) {
                    return true;
                }
                states.remove(key);
                log.accept("CLEANUP_GRACE_EXPIRED package=" + key.pkg + " user=" + key.user);
                return false;
            }

            // For example, key (p, -1) removes (p, 0) and (p, 10), while key (p, 10) removes only
            // (p, 10).
            if (!automatic || key.user < 0) {
                states.keySet().removeIf(existing -> Objects.equals(existing.pkg, key.pkg)
                        && (key.user < 0 || existing.user == key.user));
                return false;
            }
            if (state == null || !state.protectedAt(now)) {
                states.remove(key);
                return false;
            }
            // Logs only the first deferral; later calls just replace the pending request.
            boolean first = state.pending == null;
            state.pending = request;
            scheduleLocked();
            if (first) {
                log.accept("CLEANUP_DEFERRED package=" + key.pkg + " user=" + key.user);
            }
            return true;
        }
    }

    /**
     * A call counts as automatic only when it comes from uid 1000 inside this same process and no
     * stack frame is onTransact or WindowEngine.endClosedApplications. Any of those makes it
     * non-automatic, so delay never defers it.
     */
    static boolean automatic(int uid, int pid, int self, StackTraceElement[] stack) {
        if (uid != Process.SYSTEM_UID || pid != self) {
            return false;
        }
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().equals("onTransact")) {
                return false;
            }
            if (frame.getClassName().equals(WindowEngine.class.getName())
                    && frame.getMethodName().equals("endClosedApplications")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Until this runs, handler is null and scheduleLocked posts nothing, so states acquired
     * earlier wait here for their first check.
     */
    void connect(Context context, Handler handler, Function<Set<Key>, Set<Key>> visible) {
        synchronized (states) {
            this.context = context;
            this.handler = handler;
            this.visible = visible;
            scheduleLocked();
        }
    }

    /**
     * Tracks only uids of 10000 and above whose package Wire allows. A different uid under the
     * same key replaces the State, which discards any pending request.
     */
    void acquired(String packageName, int user, int uid) {
        if (uid < Process.FIRST_APPLICATION_UID || !Wire.allowedPackage(packageName)) {
            return;
        }
        synchronized (states) {
            Key key = new Key(packageName, user);
            State state = states.get(key);
            if (state == null || state.uid != uid) {
                states.put(key, state = new State(uid));
            }
            state.observe(true, 0L);
            scheduleLocked();
        }
    }

    /**
     * Refreshes presence only for an existing state with a matching uid; it never creates one.
     */
    void resumed(String packageName, int user, int uid) {
        synchronized (states) {
            State state = states.get(new Key(packageName, user));
            if (state != null && state.uid == uid) {
                state.observe(true, 0L);
                scheduleLocked();
            }
        }
    }

    /**
     * The caller must hold states. A check is posted one second out if none is queued and
     * something is tracked, so an empty map ends the loop.
     */
    private void scheduleLocked() {
        if (handler != null && !queued && !states.isEmpty()) {
            queued = true;
            handler.postDelayed(check, 1_000L);
        }
    }

    /**
     * Runs on the handler. Keys are copied under the lock, and visible is called outside it. Each
     * key absent for GRACE_MS is either dropped, when nothing is pending, or collected for retry,
     * which also runs outside the lock. The finally reschedules even after a failure.
     */
    private void check() {
        Set<Key> tracked;
        synchronized (states) {
            queued = false;
            tracked = Set.copyOf(states.keySet());
        }

        try {
            Set<Key> present = visible.apply(tracked);
            List<Map.Entry<Key, State>> due = new ArrayList<>();
            synchronized (states) {
                long now = SystemClock.elapsedRealtime();
                for (Key key : tracked) {
                    State state = states.get(key);
                    // The key was removed by delay or retry after the snapshot was taken.
                    if (state == null) {
                        continue;
                    }
                    // now is read once, so all keys share one timestamp; the first absence starts
                    // that key's clock.
                    state.observe(present.contains(key), now);
                    if (state.protectedAt(now)) {
                        continue;
                    }
                    if (state.pending == null) {
                        states.remove(key);
                    } else {
                        due.add(Map.entry(key, state));
                    }
                }
            }
            for (Map.Entry<Key, State> item : due) {
                retry(item.getKey(), item.getValue());
            }
        } catch (RuntimeException error) {
            log.accept("CLEANUP_VISIBILITY_PENDING " + FrameworkAccess.reason(error));
        } finally {
            synchronized (states) {
                scheduleLocked();
            }
        }
    }

    /**
     * Reads pending under the lock, then compares the package's current uid with the tracked one.
     * On a mismatch, the state is removed (only if it is still mapped to this key) and no stop
     * runs. Otherwise the hooked method is invoked with replay set, so delay recognises the
     * request.
     */
    private void retry(Key key, State state) {
        Request request;
        synchronized (states) {
            request = state.pending;
        }
        try {
            Object manager = context.getPackageManager();
            int uid = (int) manager.getClass()
                    .getMethod("getPackageUidAsUser", String.class, int.class)
                    .invoke(manager, key.pkg, key.user);
            if (uid != state.uid) {
                synchronized (states) {
                    states.remove(key, state);
                }
                return;
            }
            replay.set(request);
            request.method.invoke(request.owner, request.args);
        } catch (Exception error) {
            synchronized (states) {
                // Clears pending only if it was not replaced meanwhile; the next check then drops
                // the now idle state.
                if (states.get(key) == state && state.pending == request) {
                    state.pending = null;
                }
            }
            log.accept("CLEANUP_RETRY_FAILED package=" + key.pkg
                    + " " + FrameworkAccess.reason(error));
        } finally {
            replay.remove();
        }
    }

    record Key(String pkg, int user) {
    }

    record Request(Object owner, Object[] args, Method method) {
    }

    /**
     * Per-key record: the uid seen at acquisition, when the package was first seen absent (-1
     * while present), and the newest deferred request.
     */
    static final class State {
        final int uid;
        long absentSince = -1L;
        Request pending;

        State(int uid) {
            this.uid = uid;
        }

        void observe(boolean present, long now) {
            if (present) {
                absentSince = -1L;
            } else if (absentSince < 0L) {
                absentSince = now;
            }
        }

        /**
         * Protected while present, while now is before absentSince, or for GRACE_MS after absence
         * began. For example, with absentSince=1000, now=300999 is protected and now=301000 is
         * not.
         */
        boolean protectedAt(long now) {
            return absentSince < 0L || now < absentSince || now - absentSince < GRACE_MS;
        }
    }
}
