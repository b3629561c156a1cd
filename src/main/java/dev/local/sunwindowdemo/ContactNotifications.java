/*
 * Hooks the SystemUI notification pipeline by reflection so that notification entries reach the
 * live SystemUiHost as StatusBarNotification objects. install() resolves the pipeline, listener
 * and entry types, then hooks the pipeline's constructors, getAllNotifs and addCollectionListener
 * so that any pipeline instance in use is captured as a candidate. capture() hops to the main
 * looper, where attach() registers a dynamic proxy listener, retrying at most three times with
 * growing delays. After a successful attach, seedCurrent() replays the current notifications in
 * post-time order, and the proxy then forwards each added or updated entry through dispatch().
 * attach, snapshot, seeding and dispatch run only on the main looper.
 */
package dev.local.sunwindowdemo;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

final class ContactNotifications {

    /**
     * The one adapter for this process; it is set only after every hook is placed, install()
     * returns early once it exists, and seed() goes through it.
     */
    private static ContactNotifications active;

    private final Class<?> listenerType;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Method add;
    private final Method all;
    private final Field sbn;
    /**
     * Retries the current candidate after a failed attach, but only while a host exists with the
     * contact switch configured; attach() still enforces the attempt cap and back-off.
     */
    private final Runnable retryAttach = () -> {
        SystemUiHost host = SystemUiHost.live;
        if (host != null && host.contactSwitchConfigured()) attach(this.candidate);
    };

    /**
     * Volatile because capture() compares against it on whatever thread ran the hooked call,
     * before posting to main; the proxy also checks it, so an older proxy stops forwarding once
     * another pipeline is attached.
     */
    private volatile Object pipeline;
    /**
     * True only while addCollectionListener runs inside attach(); that method is itself hooked, so
     * capture() uses this flag to ignore the call the attach makes.
     */
    private volatile boolean attaching;
    private Object candidate;
    private Object listener;
    /**
     * Reset together with nextAttachAt whenever the candidate changes, so each new pipeline gets a
     * fresh three attempts.
     */
    private int attachAttempts;

    private long nextAttachAt;
    /**
     * Guards against re-entering seedCurrent() while a replay is running.
     */
    private boolean seeding;
    /**
     * Makes a failed snapshot log only once until a snapshot succeeds again.
     */
    private boolean failedSnapshot;
    /**
     * Set by seedCurrent() around its own attach() so that attach() does not start a second seed.
     */
    private boolean attachingForSeed;
    /**
     * Cleared when install() rolls back, so any hook that still fires does nothing.
     */
    private boolean enabled = true;

    /**
     * Resolves the reflective handles and checks their shapes; any mismatch surfaces as a
     * ReflectiveOperationException, which makes install() roll back.
     */
    ContactNotifications(Class<?> pipelineType, Class<?> listenerType, Class<?> entryType)
            throws ReflectiveOperationException {
        this.listenerType = listenerType;
        add = pipelineType.getDeclaredMethod("addCollectionListener", listenerType);
        all = pipelineType.getDeclaredMethod("getAllNotifs");
        sbn = entryType.getDeclaredField("mSbn");
        sbn.setAccessible(true);
        if (!listenerType.isInterface() || add.getReturnType() != void.class
                || !Collection.class.isAssignableFrom(all.getReturnType())
                || sbn.getType() != StatusBarNotification.class) {
            throw new NoSuchMethodException("notification collection");
        }
        // These lookups only check that both callbacks exist; they throw NoSuchMethodException
        // otherwise.
        listenerType.getDeclaredMethod("onEntryAdded", entryType);
        listenerType.getDeclaredMethod("onEntryUpdated", entryType);
    }

    static void install(XposedInterface module, ClassLoader systemUiClassLoader, Consumer<String> note) {
        Log.i("NcContacts", "pipeline version=9 stage=1");
        if (active != null) return;
        // Collects every placed hook so the catch block can unhook them all; slot lets it disable
        // an adapter that was already built.
        ArrayList<XposedInterface.HookHandle> installed = new ArrayList<>();
        ContactNotifications[] slot = new ContactNotifications[1];
        try {
            String prefix = "com.android.systemui.statusbar.notification.collection.";
            Class<?> pipeline = systemUiClassLoader.loadClass(prefix + "NotifPipeline");
            ContactNotifications adapter = new ContactNotifications(pipeline, systemUiClassLoader.loadClass(prefix
                    + "notifcollection.NotifCollectionListener"), systemUiClassLoader.loadClass(prefix
                    + "NotificationEntry"));
            slot[0] = adapter;
            // Any newly built pipeline, or one used through its getters, becomes an attach candidate.
            for (Constructor<?> ctor : pipeline.getDeclaredConstructors()) {
                // Captures after proceed() so the pipeline object is fully constructed; source 1
                // marks the constructor path.
                installed.add(module.hook(ctor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            adapter.capture(chain.getThisObject(), 1);
                            return result;
                        }));
            }
            List<Method> observers = List.of(adapter.all, adapter.add);
            for (Method method : observers) {
                installed.add(module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            // Source 2 is getAllNotifs and 3 is addCollectionListener; the capture
                            // happens before the real call proceeds.
                            adapter.capture(chain.getThisObject(), method == adapter.all ? 2 : 3);
                            return chain.proceed();
                        }));
            }
            active = adapter;
            Log.i("NcContacts", "pipeline ready=1");
            try {
                // The callback's exceptions are swallowed here so that a failing note cannot fall
                // into the outer catch and undo hooks that succeeded.
                note.accept("CONTACT_PIPELINE_READY");
            } catch (RuntimeException ignored) {
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Roll back any hooks already placed.
            if (slot[0] != null) slot[0].enabled = false;
            for (XposedInterface.HookHandle handle : installed) {
                if (handle == null) continue;
                try {
                    handle.unhook();
                } catch (RuntimeException ignored) {
                }
            }
            Log.i("NcContacts", "pipeline ready=0");
            try {
                note.accept("CONTACT_PIPELINE_UNAVAILABLE " + failure.getClass().getSimpleName());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The early return runs on the hooked thread and skips posting for the pipeline already
     * attached, or the one whose addCollectionListener call is in progress. The posted block
     * checks again on main because state may have changed. Example: the constructor hook (source
     * 1) and then getAllNotifs (source 2) on the same object post twice; the second run finds
     * candidate unchanged, so counters are not reset and attach() applies its back-off.
     */
    void capture(Object capturedPipeline, int source) {
        if (!enabled || capturedPipeline == null || pipeline == capturedPipeline || attaching
                && candidate == capturedPipeline) return;
        main.post(() -> {
            if (!enabled || pipeline == capturedPipeline) return;
            if (candidate != capturedPipeline) {
                candidate = capturedPipeline;
                attachAttempts = 0;
                nextAttachAt = 0L;
                Log.i("NcContacts", "pipeline capture=" + source);
            }
            attach(capturedPipeline);
        });
    }

    /**
     * Must run on the main looper. Back-off example: attempt 1 sets nextAttachAt to now + 250 ms,
     * attempt 2 to now + 500, attempt 3 to now + 750; a fourth call returns at once, and only a
     * new candidate resets the count.
     */
    void attach(Object capturedPipeline) {
        if (Looper.myLooper() != main.getLooper()) throw new IllegalStateException("notification main thread");
        if (!enabled || capturedPipeline == null || pipeline == capturedPipeline) return;
        if (candidate != capturedPipeline) {
            candidate = capturedPipeline;
            attachAttempts = 0;
            nextAttachAt = 0L;
        }
        // At most three attempts, each backing off by a further 250 ms.
        if (attachAttempts >= 3 || SystemClock.elapsedRealtime() < nextAttachAt) return;
        attachAttempts++;
        nextAttachAt = SystemClock.elapsedRealtime() + attachAttempts * 250L;
        try {
            // hashCode, equals and toString are answered by identity, so the pipeline can store
            // and compare the proxy; any other listener callback returns the zero value for its
            // return type.
            Object proxy = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
                    (p, method, args) -> {
                        switch (method.getName()) {
                            case "hashCode":
                                return System.identityHashCode(p);
                            case "equals":
                                return p == args[0];
                            case "toString":
                                return "NcContactCollection";
                            case "onEntryAdded":
                            case "onEntryUpdated":
                                if (args != null && args.length > 0 && pipeline == capturedPipeline) dispatch(args[0]);
                                break;
                        }
                        return primitiveDefault(method.getReturnType());
                    });

            // Lets capture() ignore the hooked addCollectionListener call that follows.
            attaching = true;
            try {
                add.invoke(capturedPipeline, proxy);
            } finally {
                attaching = false;
            }
            // State is committed only after registration succeeds, so a failed attempt leaves
            // pipeline unchanged.
            pipeline = capturedPipeline;
            listener = proxy;
            main.removeCallbacks(retryAttach);
            Log.i("NcContacts", "pipeline attach=1 attempt=" + attachAttempts);
            if (!attachingForSeed) seedCurrent();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            listener = null;
            Log.i("NcContacts", "pipeline attach=0 attempt=" + attachAttempts + " error="
                    + failure.getClass().getSimpleName());
            SystemUiHost host = SystemUiHost.live;
            if (attachAttempts < 3 && host != null && host.contactSwitchConfigured()) {
                main.removeCallbacks(retryAttach);
                // The retry delay matches nextAttachAt, so retryAttach reaches attach() once the
                // back-off has passed.
                main.postDelayed(retryAttach, attachAttempts * 250L);
            }
        }
    }

    /**
     * A proxy handler must return a boxed value for primitive return types, because a null there
     * would throw on unboxing; references and void get null.
     */
    static Object primitiveDefault(Class<?> returnType) {
        if (returnType == boolean.class) return false;
        if (returnType == byte.class) return (byte) 0;
        if (returnType == short.class) return (short) 0;
        if (returnType == int.class) return 0;
        if (returnType == long.class) return 0L;
        if (returnType == float.class) return 0f;
        if (returnType == double.class) return 0d;
        if (returnType == char.class) return '\0';
        return null;
    }

    /**
     * Returns false when no adapter is installed or seeding could not run.
     */
    static boolean seed() {
        return active != null && active.seedCurrent();
    }

    /**
     * Returns true when the snapshot was replayed or a replay is already running; false off the
     * main looper, without an attached pipeline, without a configured host, or when the snapshot
     * throws.
     */
    private boolean seedCurrent() {
        if (Looper.myLooper() != main.getLooper()) return false;
        // Attach without letting attach() seed again.
        if (pipeline == null && candidate != null) {
            attachingForSeed = true;
            try {
                attach(candidate);
            } finally {
                attachingForSeed = false;
            }
        }
        if (pipeline == null) return false;
        SystemUiHost host = SystemUiHost.live;
        if (host == null || !host.contactSwitchConfigured()) return false;
        if (seeding) return true;
        seeding = true;
        try {
            List<StatusBarNotification> pending = snapshot();
            failedSnapshot = false;
            // These counts only feed the log line; the replay below passes every notification to
            // the host, not only wanted ones.
            int wanted = 0;
            int eligible = 0;
            for (StatusBarNotification notification : pending) {
                if (!ContactSwitchBar.wanted(notification.getPackageName())) continue;
                wanted++;
                if (ContactSwitchBar.eligible(notification)) eligible++;
            }
            Log.i("NcContacts", "snapshot source=1 total=" + pending.size() + " relevant=" + wanted + " accepted="
                    + eligible + " rejected=" + (wanted - eligible));
            for (StatusBarNotification notification : pending)
                if (host == SystemUiHost.live) host.contactNotification(notification);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (!failedSnapshot) Log.i("NcContacts", "snapshot source=1 failed=1");
            failedSnapshot = true;
            return false;
        } finally {
            seeding = false;
        }
    }

    /**
     * Needs an attached pipeline. Entries that are not NotificationEntry instances or that hold a
     * null mSbn are dropped, and the rest are sorted oldest first; post times 300, 100, 200 come
     * out as 100, 200, 300.
     */
    List<StatusBarNotification> snapshot() throws ReflectiveOperationException {
        if (Looper.myLooper() != main.getLooper()) throw new IllegalStateException("notification main thread");
        ArrayList<StatusBarNotification> result = new ArrayList<>();
        for (Object entry : (Collection<?>) all.invoke(pipeline)) {
            StatusBarNotification notification = read(entry);
            if (notification != null) result.add(notification);
        }
        result.sort(Comparator.comparingLong(StatusBarNotification::getPostTime));
        return result;
    }

    /**
     * Returns null for null or foreign-typed entries instead of letting Field.get throw.
     */
    private StatusBarNotification read(Object entry) throws IllegalAccessException {
        return entry != null && sbn.getDeclaringClass().isInstance(entry) ? (StatusBarNotification) sbn.get(entry)
                : null;
    }

    /**
     * Unlike seeding, this forwards only notifications whose package is wanted; exceptions are
     * swallowed so a listener callback never throws back into the pipeline.
     */
    private void dispatch(Object entry) {
        if (Looper.myLooper() != main.getLooper()) return;
        SystemUiHost host = SystemUiHost.live;
        if (host == null || !host.contactSwitchConfigured()) return;
        try {
            StatusBarNotification notification = read(entry);
            if (notification != null && ContactSwitchBar.wanted(notification.getPackageName()))
                host.contactNotification(notification);
        } catch (IllegalAccessException | RuntimeException ignored) {
        }
    }
}
