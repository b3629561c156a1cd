/*
 * Decides, by reflection over ActivityManagerService internals, whether an app process that only
 * hosts idle, settled, unconnected started services may be frozen, and keeps track of the
 * processes it has let through. The constructor resolves every class, field and method handle up
 * front. It then hooks enqueueUidChangeLocked so that idle or active changes for app uids ask the
 * host to recompute later. allows runs the full eligibility check on a process record. remember
 * and wasExtended share a weak set of processes, and holdsLock reports whether the current thread
 * owns the manager's process lock.
 */
package dev.local.sunwindowdemo.features.background;

import android.os.SystemClock;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class BackgroundIdleFreezeAccess {
    /**
     * Process state that both the uid record and the process record must report; it is compared by
     * equality, never as a range.
     */
    private static final int SERVICE_STATE = 10;
    private static final int IMPLICIT_CPU_TIME = 1 << 8;
    /**
     * Capability bits 7 and 8, value 384, with bit 8 alone (256) as the implicit CPU time bit.
     * hasNativeCpuProtection accepts either bit, but settledService requires exactly the implicit
     * one, so a capability of 256 passes there while 384 or 128 fails.
     */
    private static final int CPU_TIME_MASK = (1 << 7) | IMPLICIT_CPU_TIME;
    /** Idle and active bits of the uid change mask passed to enqueueUidChangeLocked. */
    private static final int UID_IDLE_OR_ACTIVE = 6;
    /**
     * Implicit CPU time reasons must equal this single bit exactly; any other reason bit alongside
     * it disqualifies the process.
     */
    private static final int INTRINSIC_REASON = 1 << 0;
    private final BackgroundHost host;
    private final Field lock, constants, settle;
    private final Method getUidRecord, uidNumber, uidState, uidIdle, uidAllowed, uidFgs,
            lastBackground, getState, getAdj, getCapability, direct, implicit, started, killed,
            thread, pid, services, executing, serviceCount, serviceAt, serviceConnections,
            providers, providerCount, providerAt, providerConnections, externalHandles,
            receivers, receivingBroadcast, foregroundService;
    /**
     * Processes passed to remember, backed by a WeakHashMap, so entries do not keep a process
     * object alive and disappear once it is otherwise unreachable.
     */
    private final Set<Object> extended =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set on the first remember call, so SMART_IDLE_ELIGIBLE is posted at most once per instance.
     */
    private boolean reported;

    BackgroundIdleFreezeAccess(XposedModule module, ClassLoader loader, BackgroundHost host)
            throws ReflectiveOperationException {
        this.host = host;
        Class<?> am = BackgroundHost.target(loader, "am.ActivityManagerService"),
                constants = BackgroundHost.target(loader, "am.ActivityManagerConstants"),
                process = BackgroundHost.target(loader, "am.ProcessRecord"),
                record = BackgroundHost.target(loader, "am.psc.ProcessRecordInternal"),
                uid = BackgroundHost.target(loader, "am.psc.UidRecordInternal"),
                services = BackgroundHost.target(loader, "am.psc.ProcessServiceRecordInternal"),
                service = BackgroundHost.target(loader, "am.psc.ServiceRecordInternal"),
                providers = BackgroundHost.target(loader, "am.psc.ProcessProviderRecordInternal"),
                provider = BackgroundHost.target(loader, "am.psc.ContentProviderRecordInternal");
        this.lock = BackgroundHost.field(am, "mProcLock", BackgroundHost.target(loader, "am.ActivityManagerGlobalLock"));
        this.constants = BackgroundHost.field(am, "mConstants", constants);
        settle = BackgroundHost.field(constants, "BACKGROUND_SETTLE_TIME", long.class);
        getUidRecord = BackgroundHost.method(record, "getUidRecord", uid);
        uidNumber = BackgroundHost.method(uid, "getUid", int.class);
        uidState = BackgroundHost.method(uid, "getCurProcState", int.class);
        uidIdle = BackgroundHost.method(uid, "isIdle", boolean.class);
        uidAllowed = BackgroundHost.method(uid, "isCurAllowListed", boolean.class);
        uidFgs = BackgroundHost.method(uid, "getHasForegroundServices", boolean.class);
        lastBackground = BackgroundHost.method(uid, "getLastBackgroundTime", long.class);
        getState = BackgroundHost.method(record, "getCurProcState", int.class);
        getAdj = BackgroundHost.method(record, "getCurAdj", int.class);
        getCapability = BackgroundHost.method(record, "getCurCapability", int.class);
        direct = BackgroundHost.method(record, "getCurCpuTimeReasons", int.class);
        implicit = BackgroundHost.method(record, "getCurImplicitCpuTimeReasons", int.class);
        started = BackgroundHost.method(record, "getHasStartedServices", boolean.class);
        killed = BackgroundHost.method(record, "isKilled", boolean.class);
        thread = BackgroundHost.method(process, "getThread", BackgroundHost.type(loader, "android.app.IApplicationThread"));
        pid = BackgroundHost.method(process, "getPid", int.class);
        this.services = BackgroundHost.method(record, "getServices", services);
        executing = BackgroundHost.method(services, "hasExecutingServices", boolean.class);
        serviceCount = BackgroundHost.method(services, "numberOfRunningServices", int.class);
        serviceAt = BackgroundHost.method(services, "getRunningServiceInternalAt", service, int.class);
        serviceConnections = BackgroundHost.method(service, "getConnectionsSize", int.class);
        this.providers = BackgroundHost.method(record, "getProviders", providers);
        providerCount = BackgroundHost.method(providers, "numberOfProviders", int.class);
        providerAt = BackgroundHost.method(providers, "getProviderInternalAt", provider, int.class);
        providerConnections = BackgroundHost.method(provider, "numberOfConnections", int.class);
        externalHandles = BackgroundHost.method(provider, "getHasExternalProcessHandles", boolean.class);
        Class<?> receivers = BackgroundHost.target(loader, "am.psc.ProcessReceiverRecordInternal");
        this.receivers = BackgroundHost.method(record, "getReceivers", receivers);
        receivingBroadcast = BackgroundHost.method(receivers, "isReceivingBroadcast", boolean.class);
        foregroundService = BackgroundHost.method(services, "hasForegroundServices", boolean.class);
        Method uidChange = BackgroundHost.method(am, "enqueueUidChangeLocked", void.class,
                BackgroundHost.target(loader, "am.UidRecord"), int.class, int.class);
        // Installed last, after every lookup has succeeded; a lookup that throws aborts
        // construction before any hook exists.
        BackgroundHost.hook(module, uidChange, chain -> {
            // The original call runs first and its result is returned unchanged; the hook only
            // observes the arguments afterwards.
            Object proceeded = chain.proceed();
            Object state = chain.getArg(0);
            int change = (Integer) chain.getArg(2);
            // Argument 2 is the change mask. A mask of 2 or 4 intersects UID_IDLE_OR_ACTIVE and
            // qualifies, while 1 or 8 gives 0 and is ignored; a null record or a disabled host
            // also skips the recompute.
            if (state != null && (change & UID_IDLE_OR_ACTIVE) != 0 && host.enabled()) {
                int owner = (Integer) uidNumber.invoke(state);
                // Application uids of the primary user only.
                if (owner >= 10000 && owner < 100000) {
                    host.recomputeLater();
                }
            }
            return proceeded;
        });
    }

    /**
     * True only when the manager instance exists and the calling thread currently owns the monitor
     * of its mProcLock object; with no manager it returns false.
     */
    boolean holdsLock() throws IllegalAccessException {
        Object service = host.manager();
        return service != null && Thread.holdsLock(lock.get(service));
    }

    /**
     * True when the current capability has either mask bit set, for example 128, 256 or 384.
     */
    boolean hasNativeCpuProtection(Object record) throws ReflectiveOperationException {
        return ((int) getCapability.invoke(record) & CPU_TIME_MASK) != 0;
    }

    boolean wasExtended(Object process) { return extended.contains(process); }

    void remember(Object process) {
        extended.add(process);
        if (!reported) {
            reported = true;
            host.worker.post(() -> host.freezerEvent("SMART_IDLE_ELIGIBLE"));
        }
    }

    /**
     * Works only on values already read, with no reflection. The adj argument receives the
     * record's current adj from allows and must be exactly 500 or 800. The background timestamp
     * must be positive and not in the future, and the elapsed time must reach settle. With
     * lastBackground 1000 and settle 5000, now 6000 passes and now 5999 fails.
     */
    static boolean settledService(int state, int adj, int cpuTime, int implicitCpuTime, int capability,
                                  long lastBackground, long now, long settle) {
        return state == SERVICE_STATE
                && (adj == 500 || adj == 800)
                && cpuTime == 0
                && implicitCpuTime == INTRINSIC_REASON
                && (capability & CPU_TIME_MASK) == IMPLICIT_CPU_TIME
                && lastBackground > 0 && now >= lastBackground && settle > 0
                && now - lastBackground >= settle;
    }

    /**
     * Cheap host and uid checks run first and the per-service and per-provider loops run last,
     * returning false at the first failing condition. Reflection errors are not caught here and
     * propagate to the caller.
     */
    boolean allows(Object record, int recordUid) throws ReflectiveOperationException {
        Object service = host.manager();
        if (service == null || !host.canLimitWakeLock(recordUid)) return false;
        Object uidRecord = getUidRecord.invoke(record);
        // The uid record must belong to recordUid, and the uid as a whole must be in
        // SERVICE_STATE, idle, not on the allow list and without foreground services.
        if (uidRecord == null || (int) uidNumber.invoke(uidRecord) != recordUid
                || (int) uidState.invoke(uidRecord) != SERVICE_STATE || !(boolean) uidIdle.invoke(uidRecord)
                || (boolean) uidAllowed.invoke(uidRecord) || (boolean) uidFgs.invoke(uidRecord)) return false;
        // lastBackground comes from the uid record and is measured against
        // SystemClock.elapsedRealtime. The settle window is read from the manager's constants on
        // every call. A pid of 0 or 1, a missing application thread or no started services also
        // disqualify the record.
        if (!settledService((int) getState.invoke(record), (int) getAdj.invoke(record),
                (int) direct.invoke(record), (int) implicit.invoke(record),
                (int) getCapability.invoke(record), (long) lastBackground.invoke(uidRecord),
                SystemClock.elapsedRealtime(), settle.getLong(constants.get(service)))
                || (boolean) killed.invoke(record) || (int) pid.invoke(record) <= 1
                || thread.invoke(record) == null || !(boolean) started.invoke(record)) return false;
        // A service that is currently executing, a foreground service or an in-progress broadcast
        // receive rules the process out.
        Object serviceRecords = services.invoke(record);
        if ((boolean) executing.invoke(serviceRecords)
                || (boolean) foregroundService.invoke(serviceRecords)
                || (boolean) receivingBroadcast.invoke(receivers.invoke(record))) return false;
        int serviceCount = (int) this.serviceCount.invoke(serviceRecords);
        // A process with no running services is refused even if every other check passed.
        if (serviceCount == 0) return false;
        // Each running service must have zero connections; the first bound client ends the scan
        // with false.
        for (int i = 0; i < serviceCount; i++) if ((int) serviceConnections.invoke(serviceAt.invoke(serviceRecords, i)) != 0) return false;
        Object providerRecords = providers.invoke(record);
        int providerCount = (int) this.providerCount.invoke(providerRecords);
        // There may be no providers at all, but each one present must have no connections and no
        // external process handles.
        for (int i = 0; i < providerCount; i++) {
            Object provider = providerAt.invoke(providerRecords, i);
            if ((int) providerConnections.invoke(provider) != 0 || (boolean) externalHandles.invoke(provider)) return false;
        }
        return true;
    }
}
