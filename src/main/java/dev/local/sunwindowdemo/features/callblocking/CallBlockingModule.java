/*
 * Hooks Telecom in the system server so that incoming SIM calls which Telecom's own filters would
 * allow can still be rejected by user rules read from a content provider. Hooks on the
 * CallsManager constructors capture its Context and start a worker thread. That thread registers
 * observers, reloads the config every minute and caches contact numbers. The filtering-complete
 * hook asks decide; when decide returns a Decision, the hook rebuilds the filtering result as a
 * rejection and posts one record per call to the worker. config and contacts are volatile
 * snapshots that are replaced whole and read by the hook without a lock. If any reflective lookup
 * fails during setup, every hook already installed is removed.
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class CallBlockingModule extends XposedModule {
    /**
     * Set from onModuleLoaded, so hooks are only ever installed in the system server process.
     */
    private boolean eligible;
    /**
     * Ensures onSystemServerStarting installs hooks at most once.
     */
    private boolean attempted;
    /**
     * Always replaced, never mutated, so the hook thread reads a consistent snapshot. Bundle.EMPTY
     * has "enabled" false, which turns blocking off.
     */
    private volatile Bundle config = Bundle.EMPTY;
    private HostSnapshot snapshot;
    /**
     * context and worker are set once in connect under the object lock. decide treats null as not
     * ready yet.
     */
    private Context context;
    private Handler worker;
    private final CallBlockingRules.Repeats repeats = new CallBlockingRules.Repeats();
    /**
     * Stores the repeat verdict per Call, so re-filtering the same call does not count it twice in
     * repeats. Weak keys let an entry go once the Call is no longer referenced.
     */
    private final Map<Object, Boolean> repeatCalls = new WeakHashMap<>();
    /**
     * Calls whose block has already been posted for recording, so a call filtered more than once
     * is logged once.
     */
    private final Set<Object> recorded =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null numbers, expiry 0 and uid -1 mean not ready, which fails every readiness test in
     * decide.
     */
    private volatile Contacts contacts = new Contacts(null, 0L, -1);
    /**
     * Elapsed time of the last reported failure, where 0 means none yet. failure uses it to
     * rate-limit.
     */
    private long lastFailure;
    /**
     * Reflective handles are resolved once in onSystemServerStarting and used afterwards from the
     * hooks without further checks.
     */
    private Method emergencySms;
    private Method managerContext;
    private Method registrar;
    private Method account;
    private Method subscription;
    private Method incoming;
    private Method selfManaged;
    private Method emergency;
    private Method ecbm;
    private Method hasProperty;
    private Method target;
    private Method presentation;
    private Method handle;
    private Method state;
    private Method user;
    private Method builderFrom;
    private Method build;
    private Method allow;
    private Method reject;
    private Method addLog;
    private Method notification;
    private Method audio;
    private Method silence;
    private Method blockReason;
    private Method appName;
    private Method component;
    private Method response;
    private Field nativeAllows;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // isSystemServer decides eligibility for the whole process.
        eligible = param.isSystemServer();
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // Classes are loaded with initialize false, so the lookups run no static initializers in
        // Telecom.
        if (!eligible || attempted) return;
        attempted = true;
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            ClassLoader loader = param.getClassLoader();
            Class<?> manager = Class.forName("com.android.server.telecom.CallsManager", false, loader);
            Class<?> call = Class.forName("com.android.server.telecom.Call", false, loader);
            Class<?> result = Class.forName("com.android.server.telecom.callfiltering.CallFilteringResult", false, loader);
            Class<?> builder = Class.forName(result.getName() + "$Builder", false, loader);
            nativeAllows = result.getDeclaredField("shouldAllowCall");
            nativeAllows.setAccessible(true);
            // getBoolean is used on this field later, so a non-boolean type is treated as a
            // missing field.
            if (nativeAllows.getType() != Boolean.TYPE) {
                throw new NoSuchFieldException("CallFilteringResult.shouldAllowCall boolean");
            }
            Class<?> accounts = Class.forName("com.android.server.telecom.PhoneAccountRegistrar", false, loader);
            emergencySms = method(TelephonyManager.class, "isInEmergencySmsMode");
            managerContext = method(manager, "getContext");
            registrar = method(manager, "getPhoneAccountRegistrar");
            account = method(accounts, "getPhoneAccountUnchecked", PhoneAccountHandle.class);
            subscription = method(accounts, "getSubscriptionIdForPhoneAccount", PhoneAccountHandle.class);
            incoming = method(call, "isIncoming");
            selfManaged = method(call, "isSelfManaged");
            emergency = method(call, "isEmergencyCall");
            ecbm = method(call, "isInECBM");
            hasProperty = method(call, "hasProperty", int.class);
            target = method(call, "getTargetPhoneAccount");
            presentation = method(call, "getHandlePresentation");
            handle = method(call, "getHandle");
            state = method(call, "getState");
            user = method(call, "getAssociatedUser");
            builderFrom = method(builder, "from", result);
            build = method(builder, "build");
            allow = method(builder, "setShouldAllowCall", boolean.class);
            reject = method(builder, "setShouldReject", boolean.class);
            addLog = method(builder, "setShouldAddToCallLog", boolean.class);
            notification = method(builder, "setShouldShowNotification", boolean.class);
            audio = method(builder, "setShouldScreenViaAudio", boolean.class);
            silence = method(builder, "setShouldSilence", boolean.class);
            blockReason = method(builder, "setCallBlockReason", int.class);
            appName = method(builder, "setCallScreeningAppName", CharSequence.class);
            component = method(builder, "setCallScreeningComponentName", String.class);
            response = method(builder, "setCallScreeningResponse",
                    Class.forName("android.telecom.ParcelableCallResponse", false, loader),
                    boolean.class);
            Method filtering = method(manager, "onCallFilteringComplete",
                    call, result, boolean.class);
            // The hook casts the subscription id to Integer and feeds the built object back as the
            // result argument, so any other return types abort setup.
            if (filtering.getReturnType() != Void.TYPE ||
                    subscription.getReturnType() != Integer.TYPE ||
                    build.getReturnType() != result) {
                throw new NoSuchMethodException("Telecom filter signatures");
            }
            // Every constructor is hooked; connect returns early after the first call, so hooking
            // several is harmless.
            for (Constructor<?> constructor : manager.getDeclaredConstructors()) {
                hooks.add(hook(constructor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    // Proceeds first, so the manager is fully constructed before getContext is
                    // invoked on it.
                    Object out = chain.proceed();
                    try {
                        connect((Context) managerContext.invoke(chain.getThisObject()));
                    } catch (Throwable error) {
                        failure(error);
                    }
                    return out;
                }));
            }
            hooks.add(hook(filtering)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object replacement = null;
                Bundle entry = null;
                try {
                    // Only calls that Telecom's own filters would let through are rewritten.
                    Object original = chain.getArg(1);
                    // When the original result is null or disallows the call, d stays null and the
                    // call passes through unchanged.
                    Decision d = original != null && nativeAllows.getBoolean(original)
                            ? decide(chain.getThisObject(), chain.getArg(0)) : null;
                    if (d != null) {
                        // from copies the original result into a builder. The setters then
                        // override only the allow, reject, logging, notification, audio, silence,
                        // reason and screening fields.
                        Object b = builderFrom.invoke(null, chain.getArg(1));
                        allow.invoke(b, false);
                        reject.invoke(b, true);
                        addLog.invoke(b, true);
                        notification.invoke(b, false);
                        audio.invoke(b, false);
                        silence.invoke(b, false);
                        blockReason.invoke(b, 1);
                        appName.invoke(b, "类原生补全");
                        // Wrapped in Object[] so a single null argument is passed instead of a
                        // null varargs array.
                        component.invoke(b, new Object[]{null});
                        response.invoke(b, null, false);
                        replacement = build.invoke(b);
                        entry = d.entry;
                    }
                } catch (Throwable error) {
                    failure(error);
                }
                // proceed always runs. If deciding threw, replacement is null and Telecom's own
                // result stands; only argument 1 is swapped.
                Object out = replacement == null ? chain.proceed()
                        : chain.proceed(new Object[]{chain.getArg(0), replacement, chain.getArg(2)});
                if (entry != null) {
                    boolean first;
                    // The WeakHashMap-backed set is not thread-safe, so it is guarded. add returns
                    // false for a call that was already recorded.
                    synchronized (recorded) {
                        first = recorded.add(chain.getArg(0));
                    }
                    if (first) {
                        Bundle saved = entry;
                        // record makes a cross-process provider call, so it is posted to the
                        // worker instead of running on the Telecom thread.
                        worker.post(() -> record(saved));
                    }
                }
                return out;
            }));
            note("CALL_BLOCKING_HOOK_READY hooks=" + hooks.size() + " version=" + "1.2fix");
        } catch (Throwable error) {
            // Hook-removal errors are ignored so that every handle still gets an unhook attempt.
            for (XposedInterface.HookHandle hook : hooks) {
                try { hook.unhook(); } catch (Throwable ignored) {}
            }
            note("CALL_BLOCKING_DISABLED " + error.getClass().getSimpleName());
        }
    }

    /**
     * Synchronized and idempotent: the first manager's Context wins. Observer callbacks run on the
     * worker because each ContentObserver is given that Handler.
     */
    private synchronized void connect(Context value) {
        if (worker != null) return;
        context = value;
        HandlerThread thread = new HandlerThread("NativeComplements-Calls",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        Diagnostics.initialize(context, "system");
        worker.post(() -> {
            try {
                context.getContentResolver().registerContentObserver(CallBlockingProvider.CONFIG,
                        true, new ContentObserver(worker) {
                            @Override public void onChange(boolean selfChange) { reload(); }
                        });
            } catch (Throwable error) {
                failure(error);
            }
            try {
                context.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true,
                        new ContentObserver(worker) {
                            @Override public void onChange(boolean selfChange) {
                                // Marks the cache not ready at once, so calls arriving before the
                                // reload finishes do not use the old contact list.
                                contacts = new Contacts(null, 0L, -1);
                                reloadContacts();
                            }
                        });
            } catch (Throwable error) {
                failure(error);
            }
            // Starts the 60-second reload loop, which then runs for the life of the process.
            poll();
        });
    }

    private void poll() {
        reload();
        // Reschedules itself after each reload, including one that failed, because reload catches
        // its own errors.
        worker.postDelayed(this::poll, 60_000L);
    }

    private void reload() {
        // Provider calls are made under the system server's own identity. The finally block
        // restores the caller identity even on failure.
        long identity = Binder.clearCallingIdentity();
        try {
            if (snapshot == null) {
                snapshot = HostSnapshot.open(context, "callblocking",
                        "backend_seen_at", "backend_version", "backend_error");
            }
            // The snapshot wraps the provider "read" call. Its result tells whether the config
            // came from the provider (live) and whether this read should be logged.
            HostSnapshot.Result read = snapshot.read(() ->
                    context.getContentResolver().call(CallBlockingProvider.CONFIG,
                            "read", null, null));
            if (read.report()) {
                note((read.live() ? "CALL_BLOCKING_CONFIG_RESTORED " :
                        "CALL_BLOCKING_CONFIG_CACHED ") + "cached=" +
                        (read.config() != null) + " version=" + "1.2fix" +
                        " elapsed=" + SystemClock.elapsedRealtime());
            }
            Bundle value = read.config();
            if (value == null) {
                // With no config at all, blocking is turned off.
                config = Bundle.EMPTY;
                return;
            }
            Bundle previous = config;
            config = new Bundle(value);
            // Runs after config is assigned, so reloadContacts sees the new flags.
            if (read.live()) reloadContacts();
            // Logs only for the first config or when updated_at or enabled changes, so the minute
            // poll stays quiet otherwise.
            if (previous == Bundle.EMPTY || previous.getLong("updated_at") != value.getLong("updated_at") ||
                    previous.getBoolean("enabled") != value.getBoolean("enabled")) {
                note("CALL_BLOCKING_CONFIG version=" + "1.2fix" +
                        " enabled=" + value.getBoolean("enabled") +
                        " updatedAt=" + value.getLong("updated_at") +
                        " sim1RejectAll=" + value.getBoolean("sim1_reject_all") +
                        " sim2RejectAll=" + value.getBoolean("sim2_reject_all") +
                        " sim2Follow=" + value.getBoolean("sim2_follow_sim1") +
                        " sim1Rules=" + ruleCount(value, "sim1_patterns") +
                        " sim2Rules=" + ruleCount(value, "sim2_patterns") +
                        " wall=" + System.currentTimeMillis() +
                        " elapsed=" + SystemClock.elapsedRealtime() +
                        " thread=" + Thread.currentThread().getName() +
                        " live=" + read.live());
            }
            if (read.live()) {
                // Reports success to the provider with an empty error string, only after a live
                // read.
                Bundle status = new Bundle();
                status.putString("error", "");
                context.getContentResolver().call(CallBlockingProvider.CONFIG,
                        "backend", "1.2fix", status);
            }
        } catch (Throwable error) {
            failure(error);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Queries contacts only when some stranger rule is active. Example: enabled,
     * sim1_reject_strangers false, sim2_follow_sim1 true means slot 1 uses the sim1 flags, so the
     * cache is cleared. With follow false and sim2_reject_strangers true, the contacts are
     * fetched.
     */
    private void reloadContacts() {
        Bundle snapshot = config;
        if (!snapshot.getBoolean("enabled") ||
                (!snapshot.getBoolean("sim1_reject_strangers") &&
                        (snapshot.getBoolean("sim2_follow_sim1") ||
                                !snapshot.getBoolean("sim2_reject_strangers")))) {
            contacts = new Contacts(null, 0L, -1);
            return;
        }
        try {
            Bundle out = context.getContentResolver().call(CallBlockingProvider.CONFIG,
                    "contacts", null, null);
            String[] numbers = out == null ? null : out.getStringArray("numbers");
            if (numbers == null) {
                // A reply without numbers still replaces the cache, leaving it not ready, and logs
                // a diagnostic event.
                Diagnostics.event(context, "system", "contacts_unavailable");
            }
            // The 65-second expiry is just longer than the 60-second poll, so a live poll normally
            // refreshes the list before it lapses. permission_uid defaults to -1, which decide
            // treats as not ready.
            contacts = new Contacts(numbers == null ? null :
                    Collections.unmodifiableSet(new HashSet<>(Arrays.asList(numbers))),
                    SystemClock.elapsedRealtime() + 65_000L,
                    out == null ? -1 : out.getInt("permission_uid", -1));
        } catch (Throwable error) {
            // On any error the cache becomes not ready rather than keeping old numbers.
            contacts = new Contacts(null, 0L, -1);
            failure(error);
        }
    }

    private static int ruleCount(Bundle value, String key) {
        String[] rules = value.getStringArray(key);
        return rules == null ? 0 : rules.length;
    }

    /**
     * Returns null to leave the call alone, or a Decision carrying the log entry to block it.
     * Reflective failures propagate to the hook, which reports them and keeps the original result.
     */
    private Decision decide(Object manager, Object call) throws Exception {
        Bundle snapshot = config;
        // Skips calls that are not incoming, are self-managed, are emergency calls, are in ECBM,
        // or have property flag 1 or 1024.
        if (!snapshot.getBoolean("enabled") || context == null || worker == null ||
                !(Boolean) incoming.invoke(call) ||
                (Boolean) selfManaged.invoke(call) ||
                (Boolean) emergency.invoke(call) ||
                (Boolean) ecbm.invoke(call) ||
                (Boolean) hasProperty.invoke(call, 1) ||
                (Boolean) hasProperty.invoke(call, 1024)) return null;
        int current = (Integer) state.invoke(call);
        // Calls in state 7 or 9 are never touched.
        if (current == 7 || current == 9) return null;
        UserHandle owner = (UserHandle) user.invoke(call);
        // Only calls associated with the same user as this process are considered.
        if (owner == null || !owner.equals(Process.myUserHandle())) return null;
        long identity = Binder.clearCallingIdentity();
        try {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            if (tm == null) return null;
            // An UnsupportedOperationException from isInEmergencySmsMode counts as not in that
            // mode; any other failure propagates.
            try {
                if ((Boolean) emergencySms.invoke(tm)) return null;
            } catch (InvocationTargetException error) {
                if (!(error.getCause() instanceof UnsupportedOperationException)) throw error;
            }
            PhoneAccountHandle pah = (PhoneAccountHandle) target.invoke(call);
            if (pah == null) return null;
            Object registry = registrar.invoke(manager);
            PhoneAccount pa = (PhoneAccount) account.invoke(registry, pah);
            // Only phone accounts with the SIM subscription capability are filtered.
            if (pa == null || !pa.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                return null;
            }
            int sub = (Integer) subscription.invoke(registry, pah);
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info;
            try {
                // A SecurityException skips the call after a log line, rather than failing the
                // hook.
                info = sm == null ? null : sm.getActiveSubscriptionInfo(sub);
            } catch (SecurityException error) {
                note("SIM_LOOKUP_UNAVAILABLE");
                return null;
            }
            if (info == null) return null;
            int slot = info.getSimSlotIndex();
            // Only slots 0 and 1 exist for the rules, as sim1 and sim2.
            if (slot < 0) return null;
            if (slot > 1) return null;
            Uri numberUri = (Uri) handle.invoke(call);
            // Without a handle the rules receive an empty number.
            String number = numberUri == null ? "" : numberUri.getSchemeSpecificPart();
            CallBlockingRules.Decision d = CallBlockingRules.decide(true, slot,
                    snapshot.getBoolean("sim1_reject_all"),
                    snapshot.getStringArray("sim1_patterns"),
                    snapshot.getBoolean("sim2_follow_sim1"),
                    snapshot.getBoolean("sim2_reject_all"),
                    snapshot.getStringArray("sim2_patterns"),
                    number);
            // Stranger and repeat checks run only when the pattern rules did not already block.
            if (!d.blocked) {
                // Only a tel: URI with presentation 1 yields a normalized number. Otherwise
                // recognized is empty, and contact and repeat checks work on "".
                boolean identifiable = numberUri != null && "tel".equals(numberUri.getScheme()) &&
                        ((Integer) presentation.invoke(call)) == 1;
                String recognized = identifiable ? CallBlockingRules.normalizeNumber(number) : "";
                boolean repeated = repeat(call, sub, recognized, SystemClock.elapsedRealtime());
                // Example: slot 1 with sim2_follow_sim1 true reads the sim1_ stranger and repeat
                // flags.
                String prefix = slot == 0 || snapshot.getBoolean("sim2_follow_sim1") ?
                        "sim1_" : "sim2_";
                Contacts book = contacts;
                // The contact list is trusted only while fresh and while its provider still holds the permission.
                boolean ready = book.numbers != null &&
                        SystemClock.elapsedRealtime() < book.expires &&
                        book.uid >= 0 &&
                        context.checkPermission(Manifest.permission.READ_CONTACTS,
                                -1, book.uid) == PackageManager.PERMISSION_GRANTED;
                d = CallBlockingRules.stranger(d,
                        snapshot.getBoolean(prefix + "reject_strangers"),
                        ready, ready && book.numbers.contains(recognized),
                        snapshot.getBoolean(prefix + "allow_repeat"), repeated, recognized);
            }
            // Logged for every call that reaches rule evaluation, whether blocked or not.
            Diagnostics.event(context, "system", d.blocked ? "call_blocked" : "call_allowed");
            if (!d.blocked) return null;
            // Fields of the log entry that record sends to the provider's "record" method.
            Bundle entry = new Bundle();
            entry.putLong("time", System.currentTimeMillis());
            entry.putString("number", number);
            entry.putInt("slot_index", slot);
            entry.putInt("subscription_id", sub);
            entry.putString("sim_label", String.valueOf(info.getDisplayName()));
            entry.putString("reason", d.reason);
            entry.putString("matched_pattern", d.matchedPattern);
            note("CALL_BLOCKED sim=" + (slot + 1) + " reason=" + d.reason);
            return new Decision(entry);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }
    /**
     * Memoized per Call, so repeats.observe runs once per call and later filtering of the same
     * call gets the same verdict.
     */
    private boolean repeat(Object call, int subscriptionId, String number, long now) {
        synchronized (repeatCalls) {
            Boolean previous = repeatCalls.get(call);
            if (previous != null) return previous;
            boolean repeated = repeats.observe(subscriptionId, number, now);
            repeatCalls.put(call, repeated);
            return repeated;
        }
    }

    private void record(Bundle entry) {
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle out = context.getContentResolver().call(CallBlockingProvider.CONFIG,
                    "record", null, entry);
            // A missing reply or stored=false is turned into an exception so failure reports it.
            if (out == null || !out.getBoolean("stored")) {
                throw new IllegalStateException("record not stored");
            }
        } catch (Throwable error) {
            failure(error);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the given type itself, not inherited ones.
     * Each method is made accessible once here.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameters)
            throws Exception {
        Method value = type.getDeclaredMethod(name, parameters);
        value.setAccessible(true);
        return value;
    }

    /**
     * Reports at most one error per 60 seconds. Example: errors at 10_000 and 50_000 ms give one
     * report; the next one at 70_000 ms is reported. Reflection wrappers are unwrapped to show
     * where the real cause arose.
     */
    private synchronized void failure(Throwable error) {
        long now = SystemClock.elapsedRealtime();
        if (lastFailure != 0 && now - lastFailure < 60_000) return;
        lastFailure = now;
        Throwable root = error;
        while (root instanceof InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        StackTraceElement[] trace = root.getStackTrace();
        String where = trace.length == 0 ? "unknown"
                : trace[0].getClassName() + "." + trace[0].getMethodName() + ":" +
                trace[0].getLineNumber();
        note("CALL_BLOCKING_ERROR type=" + error.getClass().getSimpleName() +
                " cause=" + root.getClass().getSimpleName() +
                " at=" + where + " elapsed=" + now +
                " thread=" + Thread.currentThread().getName());
    }

    private void note(String text) {
        // Logging errors are swallowed, so a diagnostic line never throws into Telecom code.
        try { log(Log.INFO, "NativeComplements", text); } catch (Throwable ignored) {}
    }

    /**
     * Non-null only when a call is to be blocked; entry is the Bundle later passed to record.
     */
    private record Decision(Bundle entry) {}
    /**
     * numbers is immutable once built; expires is an elapsedRealtime deadline; uid is the
     * provider's process uid, checked for READ_CONTACTS.
     */
    private record Contacts(Set<String> numbers, long expires, int uid) {}
}
