/*
 * Blocks incoming SMS inside the phone process by hooking its inbound message pipeline, so that
 * the platform drops the message itself. For each message part, processMessagePart runs the user's
 * rules once (evaluate) and stores the decision in a thread-local Pending. The later hooks on the
 * same thread read that Pending in order: getBlockStatus reports the sender as blocked, filterSms
 * captures the full text and notes that the platform consumed the message, deleteFromRawTable
 * marks the matching deletion, and ContentResolver.delete records the block once rows were really
 * removed. Configuration and the contacts set are reloaded on a background worker and published
 * through volatile fields that the SMS threads read.
 */
package dev.local.sunwindowdemo.features.smsblocking;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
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
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class SmsBlockingModule extends XposedModule {
    private static final String PHONE = "com.android.phone";
    /**
     * Returned from getBlockStatus in place of a native status of 0 when the current message was
     * judged blocked.
     */
    private static final int STATUS_BLOCKED_IN_LIST = 1;

    /**
     * Replaced as a whole by the worker thread and read by SMS threads; Bundle.EMPTY reads enabled
     * as false, so nothing is blocked until a configuration loads.
     */
    private volatile Bundle config = Bundle.EMPTY;
    /**
     * eligible is set once per process in onModuleLoaded; attempted makes install run at most once
     * even if the package loads again.
     */
    private boolean eligible, attempted;
    private Field handlerContext, handlerResolver, permanentDeleteUri;
    private Method trackerAddress, trackerPdu, trackerFormat, trackerCount, trackerSubId, trackerDeleteWhere, trackerDeleteArgs;
    private Handler worker;
    private Context context;
    private HostSnapshot snapshot;
    /**
     * The values null, 0 and -1 each fail the readiness test in evaluate, so this placeholder
     * means that no contact list is usable yet.
     */
    private volatile Contacts contacts = new Contacts(null, 0, -1);
    /**
     * Zero means no error has been logged yet, so the first failure is always written.
     */
    private long lastFailure;
    /**
     * pending holds the part now inside processMessagePart on this thread; deleting holds it only
     * while a matching deleteFromRawTable call is running, so that only the resolver delete nested
     * inside it can record the block.
     */
    private final ThreadLocal<Pending> pending = new ThreadLocal<>(), deleting = new ThreadLocal<>();

    /**
     * Per-part state for one message on one thread. The flags advance in order: consulted when the
     * block status was overridden, nativeConsumed when filterSms returned false, and recorded once
     * the deletion is confirmed. text is the assembled body, or null if it could not be built.
     */
    private static final class Pending {
        final Object handler, tracker;
        final Blocked decision;
        boolean consulted, recorded, nativeConsumed;
        String text;
        Pending(Object handler, Object tracker, Blocked decision) {
            this.handler = handler;
            this.tracker = tracker;
            this.decision = decision;
        }
    }

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        String name = param.getProcessName();
        // Hooks are only wanted in the phone process, never in system_server.
        eligible = !param.isSystemServer() && PHONE.equals(name);
    }

    @Override public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        if (!eligible || attempted || !PHONE.equals(param.getPackageName())) return;
        attempted = true;
        install(param.getDefaultClassLoader());
    }

    /**
     * Resolves and checks every reflective target before any hook is placed, so a missing or
     * changed signature aborts the setup cleanly. If a hook fails later, the catch removes every
     * hook already placed, so the module works either with its full set of hooks or with none.
     */
    private void install(ClassLoader loader) {
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            Class<?> handler = Class.forName("com.android.internal.telephony.InboundSmsHandler", false, loader);
            Class<?> tracker = Class.forName("com.android.internal.telephony.InboundSmsTracker", false, loader);
            Class<?> checker = Class.forName("com.android.internal.telephony.BlockChecker", false, loader);
            handlerContext = handler.getDeclaredField("mContext");
            handlerContext.setAccessible(true);
            // The field must be exactly Context, because it is later compared by identity with the
            // Context argument of getBlockStatus.
            if (handlerContext.getType() != Context.class) throw new NoSuchFieldException("InboundSmsHandler.mContext");
            Method part = handler.getDeclaredMethod("processMessagePart", tracker);
            part.setAccessible(true);
            Method status = checker.getDeclaredMethod("getBlockStatus", Context.class, String.class, Bundle.class);
            status.setAccessible(true);
            if (part.getReturnType() != boolean.class || status.getReturnType() != int.class)
                throw new NoSuchMethodException("InboundSmsHandler/BlockChecker signatures");
            trackerAddress = method(tracker, "getDisplayAddress", String.class);
            trackerPdu = method(tracker, "getPdu", byte[].class);
            trackerFormat = method(tracker, "getFormat", String.class);
            trackerSubId = method(tracker, "getSubId", int.class);
            trackerCount = method(tracker, "getMessageCount", int.class);
            trackerDeleteWhere = method(tracker, "getDeleteWhere", String.class);
            trackerDeleteArgs = method(tracker, "getDeleteWhereArgs", String[].class);
            handlerResolver = handler.getDeclaredField("mResolver");
            permanentDeleteUri = handler.getDeclaredField("sRawUriPermanentDelete");
            handlerResolver.setAccessible(true);
            permanentDeleteUri.setAccessible(true);
            if (handlerResolver.getType() != ContentResolver.class || permanentDeleteUri.getType() != Uri.class
                    || !Modifier.isStatic(permanentDeleteUri.getModifiers()))
                throw new NoSuchFieldException("native SMS deletion fields");
            Class<?> receiver = Class.forName(handler.getName() + "$SmsBroadcastReceiver", false, loader);
            Method filter = handler.getDeclaredMethod("filterSms", byte[][].class, int.class, tracker,
                    receiver, boolean.class, boolean.class);
            if (filter.getReturnType() != boolean.class)
                throw new NoSuchMethodException("native SMS filter signature");
            Method delete = handler.getDeclaredMethod("deleteFromRawTable", String.class,
                    String[].class, int.class);
            delete.setAccessible(true);
            Method resolverDelete = ContentResolver.class.getDeclaredMethod("delete",
                    Uri.class, String.class, String[].class);
            if (delete.getReturnType() != void.class || resolverDelete.getReturnType() != int.class)
                throw new NoSuchMethodException("native SMS deletion signatures");
            Method blocked = checker.getDeclaredMethod("isBlocked", Context.class, String.class, Bundle.class);
            Class<?> delivering = Class.forName(handler.getName() + "$DeliveringState", false, loader);
            Method process = delivering.getDeclaredMethod("processMessage", Message.class);
            // The callers are deoptimized so that their calls into the hooked methods are not
            // inlined past the hooks. If any call fails, blocking is disabled and the decision is
            // not left half applied.
            if (blocked.getReturnType() != boolean.class || process.getReturnType() != boolean.class
                    || !deoptimize(process) || !deoptimize(part) || !deoptimize(blocked) || !deoptimize(delete))
                throw new IllegalStateException("SMS native callers deoptimize");
            // A bridge method of this name, if the handler declares one, also calls
            // processMessagePart, so it is deoptimized for the same reason.
            for (Method caller : handler.getDeclaredMethods()) {
                if (caller.getName().equals("-$$Nest$mprocessMessagePart") && !deoptimize(caller))
                    throw new IllegalStateException("SMS native bridge deoptimize");
            }

            // Once each handler is built, its mContext is passed to connect so the worker starts
            // before the first SMS. A constructor that cannot be hooked is skipped, because
            // evaluate also connects lazily.
            for (Constructor<?> constructor : handler.getDeclaredConstructors()) {
                try {
                    installed.add(hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object out = chain.proceed();
                        try {
                            Object value = handlerContext.get(chain.getThisObject());
                            if (value instanceof Context) connect((Context) value);
                        } catch (Throwable t) { failure(t); }
                        return out;
                    }));
                } catch (Throwable ignored) { }
            }
            // Decide once per message part; the decision travels with the thread through the native path.
            installed.add(hook(part).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The earlier Pending is saved and put back in the finally block, so a nested call
                // cannot leave the outer part's state replaced or cleared.
                Pending previous = pending.get();
                Blocked decision = null;
                // If evaluate throws, decision stays null, and every later hook then leaves the
                // message alone.
                try { decision = evaluate(chain.getThisObject(), chain.getArg(0)); }
                catch (Throwable t) { failure(t); }
                pending.set(new Pending(chain.getThisObject(), chain.getArg(0), decision));
                try { return chain.proceed(); }
                finally {
                    if (previous == null) pending.remove();
                    else pending.set(previous);
                }
            }));
            // Report the sender as blocked so the platform drops the message itself.
            installed.add(hook(status).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Pending current = pending.get();
                Object nativeStatus = chain.proceed();
                // The result is only overridden when the platform itself reports status 0 and a
                // block decision exists; any other native status passes through unchanged.
                if (current == null || current.decision == null || !Integer.valueOf(0).equals(nativeStatus))
                    return nativeStatus;
                try {
                    // Both the sender and the Context must match the tracker in flight, so that
                    // unrelated block checks made on this thread keep their native result.
                    if (Objects.equals(trackerAddress.invoke(current.tracker), chain.getArg(1))
                            && handlerContext.get(current.handler) == chain.getArg(0)) {
                        current.consulted = true;
                        return STATUS_BLOCKED_IN_LIST;
                    }
                } catch (Throwable t) {
                    failure(t);
                }
                return nativeStatus;
            }));
            installed.add(hook(filter).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Pending current = pending.get();
                // Runs only after the block status was overridden, for this handler and tracker,
                // with both flag arguments true. Text is built only if the PDU count equals the
                // tracker's part count: a three-part message with three PDUs is joined, but with
                // two PDUs text stays null.
                if (current != null && current.decision != null && current.consulted
                        && current.handler == chain.getThisObject()
                        && current.tracker == chain.getArg(2)
                        && Boolean.TRUE.equals(chain.getArg(4))
                        && Boolean.TRUE.equals(chain.getArg(5))) {
                    try {
                        byte[][] pdus = (byte[][]) chain.getArg(0);
                        current.text = pdus != null
                                && pdus.length == (Integer) trackerCount.invoke(current.tracker)
                                ? assembled(pdus, (Integer) chain.getArg(1),
                                (String) trackerFormat.invoke(current.tracker))
                                : null;
                    } catch (Throwable t) {
                        current.text = null;
                        failure(t);
                    }
                }
                // The platform's own filter logic always runs; the hook only watches its arguments
                // and result.
                Object out = chain.proceed();
                // A false result under the same conditions is taken to mean that the platform
                // consumed the message. This is a precondition for the deletion hooks.
                if (current != null && current.decision != null && current.consulted
                        && current.handler == chain.getThisObject()
                        && current.tracker == chain.getArg(2)
                        && Boolean.TRUE.equals(chain.getArg(4))
                        && Boolean.TRUE.equals(chain.getArg(5))
                        && Boolean.FALSE.equals(out))
                    current.nativeConsumed = true;
                return out;
            }));

            // Mark the raw-table deletion that belongs to the blocked message.
            installed.add(hook(delete).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Pending previous = deleting.get(), current = pending.get();
                boolean matches = false;
                try {
                    // The deletion must come from the same handler after the message was consumed,
                    // must pass 1 as its third argument, and must use exactly the tracker's where
                    // clause and arguments (compared element by element) before it counts as this
                    // message's deletion.
                    matches = current != null && current.decision != null && current.consulted
                            && current.nativeConsumed && !current.recorded
                            && current.handler == chain.getThisObject()
                            && Integer.valueOf(1).equals(chain.getArg(2))
                            && Objects.equals(trackerDeleteWhere.invoke(current.tracker), chain.getArg(0))
                            && Arrays.equals((String[]) trackerDeleteArgs.invoke(current.tracker),
                                    (String[]) chain.getArg(1));
                } catch (Throwable t) { failure(t); }
                // A non-matching call clears deleting, so an outer match cannot leak into an
                // unrelated inner deletion.
                if (matches) deleting.set(current);
                else deleting.remove();
                try { return chain.proceed(); }
                finally {
                    if (previous == null) deleting.remove();
                    else deleting.set(previous);
                }
            }));
            // Record the block only once the platform has actually removed the message.
            installed.add(hook(resolverDelete).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Pending current = deleting.get();
                Object out = chain.proceed();
                try {
                    // Records only when the call removed at least one row, went through the
                    // handler's own resolver, and targeted the static permanent-delete Uri with
                    // the tracker's selection.
                    if (current != null && !current.recorded && out instanceof Integer
                            && (Integer) out > 0
                            && chain.getThisObject() == handlerResolver.get(current.handler)
                            && Objects.equals(permanentDeleteUri.get(null), chain.getArg(0))
                            && Objects.equals(trackerDeleteWhere.invoke(current.tracker), chain.getArg(1))
                            && Arrays.equals((String[]) trackerDeleteArgs.invoke(current.tracker),
                                    (String[]) chain.getArg(2))) {
                        // Set before any other work, so a second matching delete for the same part
                        // cannot record the block twice.
                        current.recorded = true;
                        Bundle entry = current.decision.entry;
                        // The body is added only when filterSms assembled the full text; evaluate
                        // itself never stores one.
                        if (current.text != null) entry.putString("body", current.text);
                        // Sends the entry to the provider on the worker thread, so the slower
                        // provider call stays off the SMS path.
                        worker.post(() -> record(entry));
                        Diagnostics.event(context, "phone", "sms_blocked");
                        // The slot is logged counting from one, so slot index 0 appears as sim=1.
                        note("SMS_BLOCKED sim=" + (entry.getInt("slot_index") + 1) + " reason=" + entry.getString("reason"));
                    }
                } catch (Throwable t) { failure(t); }
                return out;
            }));
            note("SMS_BLOCKING_HOOK_READY hooks=" + installed.size() + " version=1.2fix");
        } catch (Throwable t) {
            for (XposedInterface.HookHandle hook : installed) {
                try { hook.unhook(); } catch (Throwable ignored) { }
            }
            note("SMS_BLOCKING_DISABLED " + t.getClass().getSimpleName());
        }
    }

    /**
     * Returns null to let the message through, or a Blocked holding the log entry. It connects on
     * demand if the constructor hook did not. It returns null when the configuration is disabled,
     * when the tracker has no parts, when the SIM lookup fails or when the slot is not 0 or 1.
     */
    private Blocked evaluate(Object handler, Object tracker) throws Exception {
        Context host = context;
        if (host == null) {
            Object value = handlerContext.get(handler);
            if (!(value instanceof Context)) return null;
            connect((Context) value);
            host = context;
        }
        Handler workerHandler = worker;
        if (host == null || workerHandler == null) return null;
        Bundle state = config;
        if (!state.getBoolean("enabled")) return null;
        int count = (Integer) trackerCount.invoke(tracker);
        String address = (String) trackerAddress.invoke(tracker);
        if (count < 1) return null;

        // The phone process's own identity is used for the subscription lookup and permission
        // check; it is restored in finally on every return path.
        long identity = Binder.clearCallingIdentity();
        try {
            int sub = (Integer) trackerSubId.invoke(tracker);
            SubscriptionManager manager = host.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info;
            if (manager == null) {
                info = null;
            } else {
                try { info = manager.getActiveSubscriptionInfo(sub); }
                catch (SecurityException x) {
                    note("SIM_LOOKUP_UNAVAILABLE");
                    return null;
                }
            }
            if (info == null) return null;
            int slot = info.getSimSlotIndex();
            // Only two slots are supported; for example, slot index 2 returns null and the message
            // is delivered.
            if (slot < 0 || slot > 1) return null;
            // Only a single-part message has its body decoded here; for multi-part messages the
            // rules receive a null body.
            String body = count == 1 ? body(tracker) : null;
            // SIM 2 uses the SIM 1 stranger settings when sim2_follow_sim1 is set, so the prefix
            // below picks sim1_ for slot 0 or for a following slot 1.
            boolean simOne = slot == 0 || state.getBoolean("sim2_follow_sim1");
            SmsBlockingRules.Decision decision = SmsBlockingRules.decide(true, slot,
                    state.getBoolean("sim1_reject_all"), state.getStringArray("sim1_patterns"), state.getStringArray("sim1_keywords"),
                    state.getBoolean("sim2_follow_sim1"),
                    state.getBoolean("sim2_reject_all"), state.getStringArray("sim2_patterns"), state.getStringArray("sim2_keywords"),
                    address, body);
            String prefix = simOne ? "sim1_" : "sim2_";
            if (!decision.blocked && state.getBoolean(prefix + "reject_strangers")) {
                Contacts book = contacts;
                // The cached contact set is used only if it is loaded, not yet expired, came with
                // a uid, and that uid currently holds READ_CONTACTS; otherwise ready is false and
                // stranger handling is left to SmsBlockingRules.stranger.
                boolean ready = book.numbers != null && SystemClock.elapsedRealtime() < book.expires
                        && book.uid >= 0
                        && host.checkPermission(Manifest.permission.READ_CONTACTS,
                                -1, book.uid) == PackageManager.PERMISSION_GRANTED;
                decision = SmsBlockingRules.stranger(decision, true,
                        ready, ready && book.numbers.contains(SmsBlockingRules.normalizeSender(address)),
                        state.getBoolean(prefix + "allow_verification"),
                        SmsBlockingRules.looksLikeVerification(body), body != null, address);
            }
            String reason = decision.blocked ? decision.reason : null;
            String pattern = decision.matchedPattern;
            if (reason == null) return null;
            Bundle entry = new Bundle();
            entry.putLong("time", System.currentTimeMillis());
            entry.putString("sender", address == null ? "" : address);
            entry.putInt("slot_index", slot);
            entry.putInt("subscription_id", sub);
            entry.putString("sim_label", String.valueOf(info.getDisplayName()));
            entry.putString("reason", reason);
            entry.putString("matched_pattern", pattern);
            return new Blocked(entry);
        } finally { Binder.restoreCallingIdentity(identity); }
    }

    /**
     * Decodes only the first PDU; a missing PDU or any failure gives null rather than an
     * exception.
     */
    private String body(Object tracker) {
        try {
            byte[] pdu = (byte[]) trackerPdu.invoke(tracker);
            String format = (String) trackerFormat.invoke(tracker);
            if (pdu == null) return null;
            SmsMessage message = SmsMessage.createFromPdu(pdu, format);
            return message == null ? null : message.getMessageBody();
        } catch (Throwable t) { return null; }
    }

    // Joins the text of all parts of a plain (non-port) message, capped at a little over 700 characters.
    static String assembled(byte[][] pdus, int destPort, String format) {
        if (pdus == null || pdus.length == 0 || destPort != -1
                || !("3gpp".equals(format) || "3gpp2".equals(format))) return null;
        StringBuilder text = new StringBuilder();
        try {
            for (byte[] pdu : pdus) {
                // One empty or undecodable part drops the whole text, so a partial body is never
                // recorded.
                if (pdu == null || pdu.length == 0) return null;
                SmsMessage message = SmsMessage.createFromPdu(pdu, format);
                String part = message == null ? null : message.getMessageBody();
                if (part == null) return null;
                // The cap works through remaining: with 690 characters already joined, a
                // 20-character part adds only 11, which gives 701, and the loop stops.
                int remaining = SmsBlockingStore.BODY_LIMIT + 1 - text.length();
                text.append(part, 0, Math.min(part.length(), remaining));
                if (text.length() > SmsBlockingStore.BODY_LIMIT) break;
            }
            return text.toString();
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Synchronized and guarded by the worker check, so only the first Context starts the thread;
     * later calls do nothing. The observers and the first poll are set up on the worker itself.
     */
    private synchronized void connect(Context c) {
        if (worker != null) return;
        context = c;
        HandlerThread thread = new HandlerThread("NativeComplements-Sms", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        Diagnostics.initialize(context, "phone");
        worker.post(() -> {
            try {
                context.getContentResolver().registerContentObserver(SmsBlockingProvider.CONFIG,
                        true, new ContentObserver(worker) {
                            @Override public void onChange(boolean selfChange) { reload(); }
                        });
            } catch (Throwable t) { failure(t); }
            try {
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        true, new ContentObserver(worker) {
                            @Override public void onChange(boolean selfChange) {
                                // The cache is reset before the reload, so old contacts are not
                                // used while the new set is fetched.
                                contacts = new Contacts(null, 0, -1);
                                reloadContacts();
                            }
                        });
            } catch (Throwable t) { failure(t); }
            poll();
        });
    }

    /**
     * Reloads at once and then every 60 seconds for the life of the process, on top of the reloads
     * triggered by the change observer.
     */
    private void poll() {
        reload();
        worker.postDelayed(this::poll, 60_000);
    }

    /**
     * Runs on the worker. A missing configuration sets config back to Bundle.EMPTY, which turns
     * blocking off. The contact set is refreshed only when the read came live from the provider,
     * not from the snapshot cache.
     */
    private void reload() {
        long identity = Binder.clearCallingIdentity();
        try {
            if (snapshot == null) snapshot = HostSnapshot.open(context, "smsblocking",
                    "backend_seen_at", "backend_version", "backend_error");
            HostSnapshot.Result result = snapshot.read(() -> context.getContentResolver()
                    .call(SmsBlockingProvider.CONFIG, "read", null, null));
            if (result.report()) {
                note((result.live() ? "SMS_BLOCKING_CONFIG_RESTORED " : "SMS_BLOCKING_CONFIG_CACHED ")
                        + "cached=" + (result.config() != null) + " version=1.2fix"
                        + " elapsed=" + SystemClock.elapsedRealtime());
            }
            Bundle out = result.config();
            if (out == null) { config = Bundle.EMPTY; return; }
            Bundle previous = config;
            // A copy is published, so later changes to the returned Bundle cannot reach the config
            // that SMS threads read.
            config = new Bundle(out);
            if (result.live()) reloadContacts();
            // Logs on first load, or when the update stamp or the enabled flag changes, so that
            // polls with no change stay quiet.
            if (previous == Bundle.EMPTY || previous.getLong("updated_at") != out.getLong("updated_at")
                    || previous.getBoolean("enabled") != out.getBoolean("enabled"))
                note("SMS_BLOCKING_CONFIG version=1.2fix enabled=" + out.getBoolean("enabled")
                        + " updatedAt=" + out.getLong("updated_at")
                        + " sim1RejectAll=" + out.getBoolean("sim1_reject_all")
                        + " sim2RejectAll=" + out.getBoolean("sim2_reject_all")
                        + " sim2Follow=" + out.getBoolean("sim2_follow_sim1")
                        + " sim1Rules=" + ruleCount(out, "sim1_patterns")
                        + " sim2Rules=" + ruleCount(out, "sim2_patterns")
                        + " sim1Keywords=" + ruleCount(out, "sim1_keywords")
                        + " sim2Keywords=" + ruleCount(out, "sim2_keywords")
                        + " wall=" + System.currentTimeMillis()
                        + " elapsed=" + SystemClock.elapsedRealtime()
                        + " thread=" + Thread.currentThread().getName()
                        + " live=" + result.live());
            // After a live read, reports an empty error string and the version to the provider's
            // backend method.
            if (result.live()) {
                Bundle status = new Bundle();
            status.putString("error", "");
                context.getContentResolver().call(SmsBlockingProvider.CONFIG, "backend",
                        "1.2fix", status);
            }
        } catch (Throwable t) { failure(t); }
        finally { Binder.restoreCallingIdentity(identity); }
    }

    /**
     * Skips the fetch and clears the cache when blocking is off or no SIM rejects strangers. For
     * example, with SIM 1 off, SIM 2 on and follow off, the set is fetched. The 65-second expiry
     * is a little longer than the 60-second poll, so each live poll renews the set before it runs
     * out.
     */
    private void reloadContacts() {
        Bundle state = config;
        if (!state.getBoolean("enabled") || (!state.getBoolean("sim1_reject_strangers")
                && (state.getBoolean("sim2_follow_sim1") || !state.getBoolean("sim2_reject_strangers")))) {
            contacts = new Contacts(null, 0, -1);
            return;
        }
        try {
            Bundle value = context.getContentResolver().call(SmsBlockingProvider.CONFIG,
                    "contacts", null, null);
            String[] numbers = value == null ? null : value.getStringArray("numbers");
            // A reply without numbers still stores a Contacts whose numbers are null, and evaluate
            // treats that as not ready.
            if (numbers == null) Diagnostics.event(context, "phone", "contacts_unavailable");
            contacts = new Contacts(numbers == null ? null
                    : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(numbers))),
                    SystemClock.elapsedRealtime() + 65_000,
                    value == null ? -1 : value.getInt("permission_uid", -1));
        } catch (Throwable t) {
            contacts = new Contacts(null, 0, -1);
            failure(t);
        }
    }

    private static int ruleCount(Bundle state, String key) {
        String[] rules = state.getStringArray(key);
        return rules == null ? 0 : rules.length;
    }

    /**
     * The provider must reply with stored true; any other reply goes to failure as an error.
     */
    private void record(Bundle entry) {
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle result = context.getContentResolver().call(SmsBlockingProvider.CONFIG,
                    "record", null, entry);
            if (result == null || !result.getBoolean("stored")) throw new IllegalStateException("record not stored");
        } catch (Throwable t) { failure(t); }
        finally { Binder.restoreCallingIdentity(identity); }
    }

    /**
     * Looks up a no-argument method and requires its exact return type, so a changed signature
     * fails the install instead of a later cast.
     */
    private static Method method(Class<?> type, String name, Class<?> result) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        if (method.getReturnType() != result) throw new NoSuchMethodException(type.getSimpleName() + "." + name);
        return method;
    }

    // Logs at most one error per minute.
    private synchronized void failure(Throwable t) {
        long now = SystemClock.elapsedRealtime();
        if (lastFailure != 0 && now - lastFailure < 60_000) return;
        lastFailure = now;
        Throwable cause = t;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
        StackTraceElement[] trace = cause.getStackTrace();
        String where = trace.length == 0 ? "unknown" : trace[0].getClassName() + "."
                + trace[0].getMethodName() + ":" + trace[0].getLineNumber();
        note("SMS_BLOCKING_ERROR type=" + t.getClass().getSimpleName()
                + " cause=" + cause.getClass().getSimpleName()
                + " at=" + where
                + " elapsed=" + now
                + " thread=" + Thread.currentThread().getName());
    }
    /**
     * Logging errors are swallowed so that a diagnostic call can never break SMS processing.
     */
    private void note(String message) { try { log(Log.INFO, "NativeComplements", message); } catch (Throwable ignored) { } }

    /**
     * Carries the log entry from evaluate through to the recording hook; the entry is changed in
     * place when the body is added.
     */
    private record Blocked(Bundle entry) { }
    /**
     * numbers are normalized senders, expires is an elapsedRealtime deadline, and uid is the one
     * whose READ_CONTACTS permission is checked before use.
     */
    private record Contacts(Set<String> numbers, long expires, int uid) { }
}
