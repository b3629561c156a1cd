/*
 * Decides, inside the activity manager, whether a service start or bind into another app may go
 * ahead. The bindServiceLocked and startServiceLocked hooks store the caller's identity in a
 * thread-local Bind. The nested retrieveServiceLocked hook reads that Bind, inspects the resolved
 * service record and the target's process and uid state under the manager's locks, and returns
 * null from the lookup to deny. Sync dispatch and account manager hooks run earlier on the same
 * thread and leave scopes that refine the route label. Every scope is saved and restored in
 * finally blocks, so nested hooked calls unwind to the outer value.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds reflective handles to activity manager internals plus per-thread request scopes. Instances
 * are created only through install, so every handle is resolved before any hook can read it.
 */
final class BackgroundBindAccess {
    /**
     * Matched against the bind intent's action, both to classify a route as ACCOUNT and to
     * recognise authenticator binds made by an account session.
     */
    private static final String ACCOUNT_ACTION = "android.accounts.AccountAuthenticator";
    /**
     * Tested against ServiceInfo.flags in blocks; if any of these bits is set, the service is
     * never blocked.
     */
    private static final int SPECIAL_SERVICE = 14;
    /**
     * Compared with the result of getUidProcessStateInnerLOSP; equality is one of the conditions
     * for calling the target cold.
     */
    private static final int NONEXISTENT = 20;
    /**
     * Bind flags that may be set while a request still counts as ordinary. For example, flags 0x1
     * gives 0x1 & ~0x125 == 0 and is ordinary, while 0x2 leaves a bit outside the mask and is not.
     */
    private static final long ORDINARY_FLAGS = 0x125L;
    /**
     * The exact bind flags systemColdBind requires before it treats a JOB route as a cold system
     * bind.
     */
    private static final long REGULAR_JOB_FLAGS = 0x8105L;
    /**
     * The exact bind flags systemColdBind requires for the SYNC_PERIODIC route.
     */
    private static final long SYNC_FLAGS = 0x15L;
    private static final long NOT_APP_COMPONENT_USAGE = 0x8000;
    private final BackgroundHost host;
    private final Method bind;
    private final Method lookup;
    private final Field am, globalLock, procLock, processes, record;
    private final Field targetApp, targetUser, targetProcess, serviceInfo;
    private final Field sharedIsolation, nativeIsolation, sandboxService;
    private final Field callerApp, callerUid;
    private final Method findCaller, pid, callerState, uidRecord, uidState, findProcess;
    private final Method serviceUid, serviceHost, isolationHost, idleAllowlisted;
    private final Method windowProcess, visibleActivities;
    /**
     * Bind captured by the outer bind or start hook and read by the lookup hook on the same
     * thread. It is cleared while an ineligible outer call runs.
     */
    private final ThreadLocal<Bind> current = new ThreadLocal<>();
    /**
     * Sync scope set around sync dispatch and the unsyncable-account probe; blocks reads it to
     * tell SYNC_PERIODIC and SYNC_PROBE apart from plain SYNC.
     */
    private final ThreadLocal<SyncRequest> sync = new ThreadLocal<>();
    /**
     * Outermost account manager entry on this thread, kept so nested entries inherit its uid and
     * its UI expectation.
     */
    private final ThreadLocal<AccountCall> accountCall = new ThreadLocal<>();
    /**
     * Authenticator bind scope; accountRequest consumes it only when its intent is the very object
     * being looked up.
     */
    private final ThreadLocal<AccountBind> accountBind = new ThreadLocal<>();
    /**
     * Sample budgets passed to BackgroundBootAccess.takeBootSample by note, kept separate for
     * denied, system and other app launches.
     */
    private final java.util.concurrent.atomic.AtomicInteger blocked =
            new java.util.concurrent.atomic.AtomicInteger(32);
    private final java.util.concurrent.atomic.AtomicInteger observed =
            new java.util.concurrent.atomic.AtomicInteger(32);
    private final java.util.concurrent.atomic.AtomicInteger system =
            new java.util.concurrent.atomic.AtomicInteger(24);

    /**
     * Resolves every class, method and field up front. A missing member throws
     * ReflectiveOperationException, which makes install fail before any hook is placed.
     */
    private BackgroundBindAccess(ClassLoader loader, BackgroundHost host) throws ReflectiveOperationException {
        this.host = host;
        Class<?> services = BackgroundHost.target(loader, "am.ActiveServices");
        Class<?> manager = BackgroundHost.target(loader, "am.ActivityManagerService");
        Class<?> lock = BackgroundHost.target(loader, "am.ActivityManagerGlobalLock");
        Class<?> process = BackgroundHost.target(loader, "am.ProcessRecord");
        Class<?> processState = BackgroundHost.target(loader, "am.psc.ProcessRecordInternal");
        Class<?> uid = BackgroundHost.target(loader, "am.UidRecord");
        Class<?> processList = BackgroundHost.target(loader, "am.ProcessList");
        Class<?> service = BackgroundHost.target(loader, "am.ServiceRecord");
        Class<?> result = BackgroundHost.target(loader, "am.ActiveServices$ServiceLookupResult");
        Class<?> thread = BackgroundHost.type(loader, "android.app.IApplicationThread");
        Class<?> connection = BackgroundHost.type(loader, "android.app.IServiceConnection");

        // Parameter list of the thirteen-argument bindServiceLocked. The two-int extension is
        // tried first and the base form is the fallback; install later tells the two apart by a
        // parameter count of 15.
        Class<?>[] base = {thread, IBinder.class, Intent.class, String.class, connection, long.class,
                String.class, boolean.class, int.class, String.class, thread, String.class, int.class};
        Class<?>[] extended = Arrays.copyOf(base, base.length + 2);
        Method entry;
        extended[base.length] = int.class;
        extended[base.length + 1] = int.class;
        try {
            entry = BackgroundHost.method(services, "bindServiceLocked", int.class, extended);
        } catch (NoSuchMethodException ignored) {
            entry = BackgroundHost.method(services, "bindServiceLocked", int.class, base);
        }
        bind = entry;
        lookup = BackgroundHost.method(services, "retrieveServiceLocked", result, Intent.class, String.class,
                boolean.class, int.class, String.class, String.class, String.class, int.class, int.class,
                int.class, boolean.class, boolean.class, boolean.class, boolean.class,
                BackgroundHost.type(loader, "android.app.ForegroundServiceDelegationOptions"),
                boolean.class, boolean.class, boolean.class);
        // callerUid and callerState are read from ProcessRecordInternal but applied to
        // ProcessRecord objects, so the subtype relation must hold.
        if (!processState.isAssignableFrom(process)) throw new NoSuchMethodException("process / UID state controller");

        am = BackgroundHost.field(services, "mAm", manager);
        globalLock = BackgroundHost.field(manager, "mGlobalLock", lock);
        procLock = BackgroundHost.field(manager, "mProcLock", lock);
        processes = BackgroundHost.field(manager, "mProcessList", processList);
        record = BackgroundHost.field(result, "record", service);
        targetApp = BackgroundHost.field(service, "appInfo", ApplicationInfo.class);
        targetUser = BackgroundHost.field(service, "userId", int.class);
        targetProcess = BackgroundHost.field(service, "processName", String.class);
        serviceInfo = BackgroundHost.field(service, "serviceInfo", ServiceInfo.class);
        sharedIsolation = BackgroundHost.field(service, "inSharedIsolatedProcess", boolean.class);
        nativeIsolation = BackgroundHost.field(service, "mIsNativeIsolated", boolean.class);
        // sandboxService is declared on ServiceRecordInternal but read from ServiceRecord objects,
        // so the same subtype check is made for services.
        Class<?> serviceState = BackgroundHost.target(loader, "am.psc.ServiceRecordInternal");
        if (!serviceState.isAssignableFrom(service)) {
            throw new NoSuchFieldException("service state controller");
        }
        sandboxService = BackgroundHost.field(serviceState, "isSdkSandbox", boolean.class);
        callerApp = BackgroundHost.field(process, "info", ApplicationInfo.class);
        callerUid = BackgroundHost.field(processState, "uid", int.class);
        // Maps a caller's application thread to its process record. appDecision uses it to check
        // that the recorded uid and pid really belong to that thread.
        findCaller = BackgroundHost.method(manager, "getRecordForAppLOSP", process, thread);
        pid = BackgroundHost.method(process, "getPid", int.class);
        callerState = BackgroundHost.method(processState, "getCurProcState", int.class);
        uidRecord = BackgroundHost.method(processList, "getUidRecordLOSP", uid, int.class);
        uidState = BackgroundHost.method(manager, "getUidProcessStateInnerLOSP", int.class, int.class);
        findProcess = BackgroundHost.method(manager, "getProcessRecordLocked",
                process, String.class, int.class);
        serviceUid = BackgroundHost.method(service, "getServiceUid", int.class);
        serviceHost = BackgroundHost.method(service, "getHostProcess", process);
        isolationHost = BackgroundHost.method(service, "getIsolationHostProcess", process);
        // Called as (uid, false) to test whether a uid is on the device-idle allowlist. An
        // allowlisted uid always gets ALLOWED_NATIVE or, for system binds, skips BLOCKED_OFF.
        idleAllowlisted = BackgroundHost.method(manager, "isOnDeviceIdleAllowlistLOSP",
                boolean.class, int.class, boolean.class);
        Class<?> window = BackgroundHost.target(loader, "wm.WindowProcessController");
        windowProcess = BackgroundHost.method(process, "getWindowProcessController", window);
        visibleActivities = BackgroundHost.method(window, "hasVisibleActivities", boolean.class);
    }

    /**
     * Installs the bind hook, then the lookup hook, undoing the first if the second fails. It
     * emits READY, then adds four optional hook groups; each may fail on its own and is reported
     * through host.unavailable without removing the core hooks.
     */
    static void install(XposedModule module, ClassLoader loader, BackgroundHost host)
            throws ReflectiveOperationException {
        BackgroundBindAccess access = new BackgroundBindAccess(loader, host);
        // Only the fifteen-parameter form carries the trailing uid and pid that the eligibility
        // test compares with the binder caller.
        boolean explicit = access.bind.getParameterCount() == 15;
        XposedInterface.HookHandle outer = BackgroundHost.hook(module, access.bind, chain -> {
            // Read inside the hook, so these are the identity of the IPC caller for this bind. The
            // lookup hook later requires the same values.
            int uid = Binder.getCallingUid();
            int pid = Binder.getCallingPid();
            Object intent = chain.getArg(2);
            long flags = (Long) chain.getArg(5);
            // A bind is tracked only when the policy is ready, BIND_AUTO_CREATE is set, argument 7
            // is false, argument 9 is null and argument 12 is zero. With the extended signature,
            // arguments 13 and 14 must also equal the binder uid and pid.
            boolean eligible = host.coldPolicyReady() && (flags & Context.BIND_AUTO_CREATE) != 0
                    && !(Boolean) chain.getArg(7) && chain.getArg(9) == null
                    && (Integer) chain.getArg(12) == 0
                    && (!explicit || ((Integer) chain.getArg(13)) == uid
                    && ((Integer) chain.getArg(14)) == pid);
            // noActivityToken is true when argument 1 is null, and start is false because this is
            // a bind.
            Bind request = eligible ? new Bind(chain.getThisObject(), chain.getArg(0), intent,
                    uid, pid, (String) chain.getArg(11), chain.getArg(1) == null, flags,
                    false) : null;
            // An ineligible bind passes null, which clears any outer Bind so that lookups made
            // during this call are never judged against another request.
            return access.inRequest(chain, request);
        });
        try {
            BackgroundHost.hook(module, access.lookup, chain -> {
            Bind bind = access.current.get();
            // Only the first lookup that matches the stored Bind is judged. Service instance,
            // package, pid, uid, the int and boolean flags and a null argument 14 must all match.
            // The intent must be the identical object unless the caller uid is 1000.
            if (bind == null || bind.services != chain.getThisObject() || bind.lookedUp
                    || bind.uid != android.os.Process.SYSTEM_UID && chain.getArg(0) != bind.intent
                    || !java.util.Objects.equals(chain.getArg(6), bind.pkg)
                    || ((Integer) chain.getArg(7)) != bind.pid || ((Integer) chain.getArg(8)) != bind.uid
                    || ((Integer) chain.getArg(9)) != 0 || !(Boolean) chain.getArg(10)
                    || chain.getArg(14) != null) return chain.proceed();
            // Set before proceeding, so any further matching lookup on this Bind passes through
            // unjudged.
            bind.lookedUp = true;
            Object result = chain.proceed();
            // A null result from the real lookup is passed on as is; nothing is blocked when no
            // service was found.
            if (result == null) return null;
            boolean denied;
            try {
                denied = access.blocks(bind, result);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return result;
            }
            // Denial is expressed by returning null from the lookup in place of the resolved
            // service.
            return denied ? null : result;
            });
        } catch (RuntimeException failure) {
            // Removes the bind hook so a failed install leaves neither hook active before the
            // error is rethrown.
            outer.unhook();
            throw failure;
        }
        host.launchEvent("READY");
        try {
            access.installServiceStopDiagnostics(module, loader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("SERVICE_STOP_DIAGNOSTICS", failure);
        }
        try {
            access.installStartService(module, loader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_START_SERVICE", failure);
        }
        try {
            access.installSyncScopes(module, loader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_SYNC", failure);
        }
        try {
            access.installAccountPolicy(module, loader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_ACCOUNT_DIAGNOSTICS", failure);
        }
    }

    /**
     * Observes bringDownServiceLocked and posts a sampled event for bound, auto-created services
     * of apps that have a rule. The original call always proceeds, and errors while sampling are
     * swallowed.
     */
    private void installServiceStopDiagnostics(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> service = BackgroundHost.target(loader, "am.ServiceRecord");
        Method stop = BackgroundHost.method(bind.getDeclaringClass(), "bringDownServiceLocked",
                void.class, service, boolean.class, int.class);
        Method bound = BackgroundHost.method(service, "hasAutoCreateConnections", boolean.class);
        java.util.concurrent.atomic.AtomicInteger samples =
                new java.util.concurrent.atomic.AtomicInteger(32);
        BackgroundHost.hook(module, stop, chain -> {
            try {
                Object record = chain.getArg(0);
                ApplicationInfo target = (ApplicationInfo) targetApp.get(record);
                Object app = serviceHost.invoke(record);
                // Reports only when the host is enabled, the target has a rule and a hosting
                // process, the record has auto-create connections, and takeBootSample grants a
                // sample from this hook's own budget.
                if (host.enabled() && target != null && host.rule(target) != null && app != null
                        && (Boolean) bound.invoke(record) && BackgroundBootAccess.takeBootSample(samples)) {
                    int owner = target.uid;
                    int process = (Integer) pid.invoke(app);
                    int caller = Binder.getCallingUid();
                    boolean force = (Boolean) chain.getArg(1);
                    int reason = (Integer) chain.getArg(2);
                    // The stack is captured on the stopping thread before posting, because the
                    // worker's own stack would not show which path brought the service down.
                    String route = serviceStopRoute(Thread.currentThread().getStackTrace());
                    host.worker.post(() -> host.launchEvent("BOUND_SERVICE_STOP uid=" + owner
                            + " pid=" + process + " callerUid=" + caller + " force=" + force
                            + " reason=" + reason + " route=" + route));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return chain.proceed();
        });
        host.launchEvent("SERVICE_STOP_DIAGNOSTICS_READY");
    }

    /**
     * Scans frames from innermost outward and returns the label of the first ActiveServices frame
     * with a listed method name; other frames and other method names are skipped. For example, a
     * stack with stopServiceLocked inside killServicesLocked returns "stop_service". It returns
     * "other" when nothing matches.
     */
    static String serviceStopRoute(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (!frame.getClassName().equals("com.android.server.am.ActiveServices")) continue;
            String method = frame.getMethodName();
            if (method.equals("killServicesLocked")) return "process_death";
            if (method.equals("stopInBackgroundLocked")) return "uid_idle";
            if (method.equals("stopServiceTokenLocked")) return "stop_self";
            if (method.equals("stopServiceLocked")) return "stop_service";
            if (method.equals("bringDownDisabledPackageServicesLocked")) return "package_stop";
        }
        return "other";
    }

    /**
     * Wraps six account manager entry points so an account scope is active while they run. It also
     * wraps ContextImpl.bindServiceAsUser so that an authenticator bind from a session records
     * which call caused it. If any hook fails, the ones already installed are removed.
     */
    private void installAccountPolicy(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> manager = BackgroundHost.target(loader, "accounts.AccountManagerService");
        Class<?> session = BackgroundHost.target(loader, "accounts.AccountManagerService$Session");
        Field expectedUi = BackgroundHost.field(session, "mExpectActivityLaunch", boolean.class);
        Class<?> response = BackgroundHost.type(loader,
                "android.accounts.IAccountManagerResponse");
        Class<?> account = BackgroundHost.type(loader, "android.accounts.Account");
        Method token = BackgroundHost.method(manager, "getAuthToken", void.class, response,
                account, String.class, boolean.class, boolean.class, Bundle.class);
        Method features = BackgroundHost.method(manager, "hasFeatures", void.class,
                response, account, String[].class, int.class, String.class);
        Method accounts = BackgroundHost.method(manager, "getAccountsByFeatures", void.class,
                response, String.class, String[].class, String.class);
        Method add = BackgroundHost.method(manager, "addAccount", void.class, response,
                String.class, String.class, String[].class, boolean.class, Bundle.class);
        Method addAsUser = BackgroundHost.method(manager, "addAccountAsUser", void.class,
                response, String.class, String.class, String[].class, boolean.class, Bundle.class,
                int.class);
        Method addSession = BackgroundHost.method(manager, "startAddAccountSession", void.class,
                response, String.class, String.class, String[].class, boolean.class, Bundle.class);
        Method contextBind = BackgroundHost.method(
                BackgroundHost.type(loader, "android.app.ContextImpl"), "bindServiceAsUser",
                boolean.class, Intent.class, ServiceConnection.class,
                Context.BindServiceFlags.class, UserHandle.class);
        java.util.ArrayList<XposedInterface.HookHandle> hooks = new java.util.ArrayList<>();
        try {
            for (Method entry : new Method[]{token, features, accounts, add, addAsUser, addSession}) {
                hooks.add(BackgroundHost.hook(module, entry, chain -> {
                    AccountCall previous = accountCall.get();
                    // A nested entry keeps the outer call's uid, so the recorded origin is always
                    // the first account entry on the thread.
                    int uid = previous == null ? Binder.getCallingUid() : previous.uid;
                    boolean adding = entry == add || entry == addAsUser || entry == addSession;
                    // For the three add methods argument 4 decides. For getAuthToken, argument 3
                    // or 4 decides. The feature queries are never interactive.
                    boolean interactive = adding
                            ? (Boolean) chain.getArg(4)
                            : entry == token
                                    && ((Boolean) chain.getArg(3) || (Boolean) chain.getArg(4));
                    // A UI expectation is sticky: once an outer call expects UI, every nested call
                    // does too.
                    boolean expects = interactive | (previous != null && previous.expectsUi);
                    String route = adding ? "ACCOUNT_ADD"
                            : entry == token ? "ACCOUNT_TOKEN" : "ACCOUNT_FEATURES";
                    accountCall.set(new AccountCall(route, uid, expects));
                    try {
                        return chain.proceed();
                    } finally {
                        // Restores the outer scope, or clears it when this was the outermost call,
                        // so that no account scope outlives its call on a pooled binder thread.
                        if (previous == null) accountCall.remove(); else accountCall.set(previous);
                    }
                }));
            }
            hooks.add(BackgroundHost.hook(module, contextBind, chain -> {
                Object connection = chain.getArg(1);
                // Only authenticator binds made by an account session are scoped.
                if (chain.getArg(0) instanceof Intent intent && session.isInstance(connection)
                        && ACCOUNT_ACTION.equals(intent.getAction()) && intent.getComponent() != null) {
                    AccountBind previous = accountBind.get();
                    try {
                        AccountCall call = accountCall.get();
                        // expectsUi is true when either the session's mExpectActivityLaunch field
                        // or the enclosing account call asks for UI.
                        boolean requested = call != null && call.expectsUi;
                        accountBind.set(new AccountBind(intent, call,
                                expectedUi.getBoolean(connection) || requested));
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // If the session field cannot be read, this bind runs with no account
                        // scope and is then judged as ALLOWED_UNKNOWN.
                        accountBind.remove();
                    }
                    try {
                        return chain.proceed();
                    } finally {
                        if (previous == null) accountBind.remove(); else accountBind.set(previous);
                    }
                }
                return chain.proceed();
            }));
        } catch (RuntimeException failure) {
            for (XposedInterface.HookHandle handle : hooks) handle.unhook();
            throw failure;
        }
        host.launchEvent("ACCOUNT_POLICY_READY");
    }

    /**
     * Hooks SyncManager's dispatch to label each sync operation PERIODIC or OTHER with its owner.
     * It also hooks sendOnUnsyncableAccount to label PROBE, so the bind lookups triggered beneath
     * them can refine the SYNC route.
     */
    private void installSyncScopes(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> handler = BackgroundHost.target(loader, "content.SyncManager$SyncHandler");
        Class<?> operation = BackgroundHost.target(loader, "content.SyncOperation");
        Method dispatch = BackgroundHost.method(handler, "dispatchSyncOperation", boolean.class,
                operation);
        Field reason = BackgroundHost.field(operation, "reason", int.class);
        Field source = BackgroundHost.field(operation, "syncSource", int.class);
        Field periodic = BackgroundHost.field(operation, "isPeriodic", boolean.class);
        Field parent = BackgroundHost.field(operation, "sourcePeriodicId", int.class);
        Field retries = BackgroundHost.field(operation, "retries", int.class);
        Field exemption = BackgroundHost.field(operation, "syncExemptionFlag", int.class);
        Field expediteFallback = BackgroundHost.field(operation, "scheduleEjAsRegularJob",
                boolean.class);
        Field owningUid = BackgroundHost.field(operation, "owningUid", int.class);
        Field owningPkg = BackgroundHost.field(operation, "owningPackage", String.class);
        Class<?> endpointType = BackgroundHost.target(loader,
                "content.SyncStorageEngine$EndPoint");
        Field endpoint = BackgroundHost.field(operation, "target", endpointType);
        Field user = BackgroundHost.field(endpointType, "userId", int.class);
        Method extras = BackgroundHost.method(operation, "getClonedExtras", android.os.Bundle.class);
        Method expedited = BackgroundHost.method(operation, "isExpedited", boolean.class);
        Method expeditedJob = BackgroundHost.method(operation, "isScheduledAsExpeditedJob", boolean.class);
        Method init = BackgroundHost.method(operation, "isInitialization", boolean.class);
        Method probe = BackgroundHost.method(BackgroundHost.target(loader, "content.SyncManager"),
                "sendOnUnsyncableAccount", void.class,
                android.content.Context.class,
                BackgroundHost.type(loader, "android.content.pm.RegisteredServicesCache$ServiceInfo"),
                int.class, BackgroundHost.target(loader, "content.SyncManager$OnReadyCallback"));
        XposedInterface.HookHandle dispatchHook = BackgroundHost.hook(module, dispatch, chain -> {
            Object op = chain.getArg(0);
            SyncRequest request = null;
            try {
                boolean schedule = false;
                // Only operations whose endpoint is user 0 are classified. Others, or any case
                // before the policy is ready, stay OTHER.
                if (host.coldPolicyReady() && user.getInt(endpoint.get(op)) == 0) {
                    boolean periodicSync = periodic.getBoolean(op);
                    int operationReason = reason.getInt(op);
                    int syncSource = source.getInt(op);
                    int periodicParent = parent.getInt(op);
                    int failureCount = retries.getInt(op);
                    int syncExemption = exemption.getInt(op);
                    // Any expedited, expedited-job, fallback or initialization marker counts as an
                    // explicit transport, and that rules out the periodic label.
                    boolean explicitTransport = expediteFallback.getBoolean(op)
                            || (Boolean) expedited.invoke(op)
                            || (Boolean) expeditedJob.invoke(op)
                            || (Boolean) init.invoke(op);
                    schedule = periodicSync(periodicSync, operationReason, syncSource,
                            periodicParent, failureCount, syncExemption, explicitTransport,
                            (android.os.Bundle) extras.invoke(op));
                }
                // The scope is created even for OTHER, with the owning uid and package. If
                // reflection fails, request stays null and inSync clears the scope for this
                // dispatch.
                request = new SyncRequest(schedule ? SyncRoute.PERIODIC : SyncRoute.OTHER,
                        owningUid.getInt(op), (String) owningPkg.get(op));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return inSync(chain, request);
        });
        try {
            BackgroundHost.hook(module, probe,
                    chain -> inSync(chain, new SyncRequest(SyncRoute.PROBE, -1, null)));
        } catch (RuntimeException failure) {
            dispatchHook.unhook();
            throw failure;
        }
        host.launchEvent("SYNC_READY");
    }

    /**
     * Installs the sync scope for the duration of the hooked call, then restores the previous one.
     * Passing null hides any outer scope while the call runs.
     */
    private Object inSync(XposedInterface.Chain chain, SyncRequest request) throws Throwable {
        SyncRequest previous = sync.get();
        sync.set(request);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) sync.remove(); else sync.set(previous);
        }
    }

    /**
     * True only for a periodic sync with reason -4, source 4, parent -1, zero retries and zero
     * exemption, with no explicit transport and non-null extras that set none of force,
     * ignore_settings, ignore_backoff or upload. For example, the same operation with retries 1
     * returns false.
     */
    static boolean periodicSync(boolean isPeriodic, int reason, int source, int parent,
            int retries, int exemption, boolean explicitTransport, android.os.Bundle extras) {
        return isPeriodic
                && reason == -4
                && source == 4
                && parent == -1 && retries == 0 && exemption == 0
                && !explicitTransport && extras != null
                && !extras.getBoolean("force")
                && !extras.getBoolean("ignore_settings")
                && !extras.getBoolean("ignore_backoff")
                && !extras.getBoolean("upload");
    }

    /**
     * Hooks startServiceLocked so that service starts are judged by the same lookup hook as binds,
     * using a Bind marked start with flags 0.
     */
    private void installStartService(XposedModule module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> thread = BackgroundHost.type(loader, "android.app.IApplicationThread");
        Class<?> privileges = BackgroundHost.type(loader, "android.app.BackgroundStartPrivileges");
        // The NONE constant is fetched once, and argument 9 is compared with it by identity.
        Object noPrivileges = BackgroundHost.field(privileges, "NONE", privileges).get(null);
        Method start = BackgroundHost.method(bind.getDeclaringClass(), "startServiceLocked",
                ComponentName.class, thread, Intent.class, String.class, int.class, int.class,
                boolean.class, String.class, String.class, int.class, privileges, boolean.class,
                int.class, String.class, String.class);
        BackgroundHost.hook(module, start, chain -> {
            Object caller = chain.getArg(0);
            int uid = (Integer) chain.getArg(4);
            int pid = (Integer) chain.getArg(3);
            // Ordinary means either a caller thread with a uid from 10000 up to 99999, or the
            // system server itself, meaning uid 1000 with its own pid and package "android".
            boolean ordinary = (caller != null && uid >= 10000 && uid < 100000)
                    || (uid == android.os.Process.SYSTEM_UID
                    && pid == android.os.Process.myPid()
                    && "android".equals(chain.getArg(6)));
            boolean eligible = host.coldPolicyReady() && ordinary && !(Boolean) chain.getArg(5)
                    && (Integer) chain.getArg(8) == 0 && chain.getArg(9) == noPrivileges
                    && !(Boolean) chain.getArg(10);
            // The Bind records noActivityToken true and flags 0, so its ordinary field is always
            // true for starts.
            Bind request = eligible ? new Bind(chain.getThisObject(), caller, chain.getArg(1),
                    uid, pid, (String) chain.getArg(6), true, 0, true) : null;
            return inRequest(chain, request);
        });
    }

    /**
     * Installs request as the current Bind, or clears it for null, for the duration of the call,
     * then restores the outer Bind so nested starts and binds each see their own.
     */
    private Object inRequest(XposedInterface.Chain chain, Bind request) throws Throwable {
        Bind previous = current.get();
        if (request == null) current.remove(); else current.set(request);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) current.remove(); else current.set(previous);
        }
    }

    /**
     * Returns true to deny. It first applies cheap exclusions, then takes the process lock and
     * computes coldness, then picks the route and reason, records the launch, and samples a note.
     * Every exclusion returns false, which allows the launch.
     */
    private boolean blocks(Bind bind, Object result) throws ReflectiveOperationException {
        Object service = record.get(result);
        // Only services that run for user 0 are judged.
        if (service == null || targetUser.getInt(service) != 0) return false;
        ApplicationInfo target = (ApplicationInfo) targetApp.get(service);
        // Self-binds are skipped, as are targets without a rule and services whose uid differs
        // from the app uid.
        if (target == null || !host.coldPolicyReady() || host.rule(target) == null
                || target.uid == bind.uid || (Integer) serviceUid.invoke(service) != target.uid) return false;
        ServiceInfo detail = (ServiceInfo) serviceInfo.get(service);
        String name = (String) targetProcess.get(service);
        Object manager = am.get(bind.services);
        // Special, shared-isolated, native-isolated and SDK sandbox services are skipped. Judging
        // also requires that the manager is the host's and that this thread already holds the
        // manager's global lock.
        if (detail == null || name == null || !target.packageName.equals(detail.packageName)
                || (detail.flags & SPECIAL_SERVICE) != 0 || sharedIsolation.getBoolean(service)
                || nativeIsolation.getBoolean(service) || sandboxService.getBoolean(service)
                || manager != host.manager() || !Thread.holdsLock(globalLock.get(manager))) return false;
        // The LOSP lookups below are made while holding the manager's process lock, which is
        // nested inside the global lock checked above.
        synchronized (procLock.get(manager)) {
            Object list = processes.get(manager);
            // Cold means there is no uid record, the uid state equals NONEXISTENT, the service has
            // no host or isolation host, and no process record exists for the service's process
            // name and uid.
            boolean cold = uidRecord.invoke(list, target.uid) == null
                    && (Integer) uidState.invoke(manager, target.uid) == NONEXISTENT
                    && serviceHost.invoke(service) == null
                    && isolationHost.invoke(service) == null
                    && findProcess.invoke(manager, name, target.uid) == null;
            if (detail.name == null || !(bind.intent instanceof Intent request)) return false;
            ComponentName component = new ComponentName(detail.packageName, detail.name);
            String route = serviceRoute(bind.start, detail.permission, request.getAction());
            // System server authenticator binds whose explicit component matches the resolved
            // service go to accountRequest, which applies the account policy.
            if ("ACCOUNT".equals(route) && !bind.start
                    && bind.uid == android.os.Process.SYSTEM_UID
                    && bind.pid == android.os.Process.myPid() && "android".equals(bind.pkg)
                    && component.equals(request.getComponent())
                    && ACCOUNT_ACTION.equals(request.getAction())) {
                return accountRequest(request, target, component, name, cold);
            }
            // Warm targets bound by uid 1000 are allowed without recording anything.
            if (!cold && bind.uid == android.os.Process.SYSTEM_UID) return false;
            SyncRequest operation = sync.get();
            // A SYNC route becomes SYNC_PROBE under a probe scope. It becomes SYNC_PERIODIC only
            // when the periodic scope's owner uid and package match the target.
            if ("SYNC".equals(route) && operation != null) {
                if (operation.route == SyncRoute.PROBE) route = "SYNC_PROBE";
                else if (operation.route == SyncRoute.PERIODIC && operation.uid == target.uid
                        && target.packageName.equals(operation.pkg)) route = "SYNC_PERIODIC";
            }
            // Binds from uid 1000 use systemDecision. App binds to a service that requires no
            // permission use appDecision. Permission-guarded services are always allowed as
            // ALLOWED_ROLE.
            String reason = bind.uid == android.os.Process.SYSTEM_UID
                    ? systemDecision(bind, request, component, route, detail, target, manager)
                    : detail.permission == null
                    ? appDecision(bind, target, manager, list, cold)
                    : "ALLOWED_ROLE";
            // A failure while recording is ignored, so logging never changes the decision.
            try {
                host.recordLaunch(route, reason, bind.uid, target, component.flattenToShortString(),
                        name, -1);
            } catch (RuntimeException ignored) {
            }
            // Only these three reasons deny; every other reason allows the launch.
            boolean deny = "BLOCKED_OFF".equals(reason) || "BLOCKED_COLD".equals(reason)
                    || "BLOCKED_BACKGROUND".equals(reason);
            // Denials draw on the blocked budget, uid 1000 allowances on the system budget, and
            // other allowances on the observed budget.
            note(deny ? blocked : bind.uid == android.os.Process.SYSTEM_UID ? system : observed,
                    bind.uid, target.uid,
                    bind.start ? "START_SERVICE" : "BIND", reason.toLowerCase(java.util.Locale.ROOT));
            return deny;
        }
    }

    /**
     * Judges an authenticator bind by the account call that caused it, if an AccountBind scope
     * holds this exact intent object. The scope is consumed so a later lookup cannot reuse it.
     * Without a scope the bind is allowed and recorded as ACCOUNT_UNKNOWN or ACCOUNT_WARM,
     * depending on coldness.
     */
    private boolean accountRequest(Intent request, ApplicationInfo target, ComponentName component,
            String process, boolean cold) {
        AccountBind scope = accountBind.get();
        if (scope != null && scope.intent != request) scope = null;
        if (scope != null) accountBind.remove();
        AccountCall origin = scope == null ? null : scope.call;
        String reason = origin == null ? "ALLOWED_UNKNOWN"
                : host.accountDecision(origin.uid, target, origin.route, scope.expectsUi);
        try {
            host.recordLaunch(origin == null ? cold ? "ACCOUNT_UNKNOWN" : "ACCOUNT_WARM"
                            : origin.route, reason, origin == null ? -1 : origin.uid,
                    target, component.flattenToShortString(), process, -1);
        } catch (RuntimeException ignored) {
        }
        // Only these two reasons deny an account bind.
        return "BLOCKED_OFF".equals(reason) || "BLOCKED_ACCOUNT_RATE".equals(reason);
    }

    /**
     * Decides for binds made by uid 1000. A bind not from the system server's own pid and package,
     * or one whose explicit component differs, is ALLOWED_UNKNOWN. One that is not a cold system
     * bind is ALLOWED_ROLE. Otherwise the rule and host checks pick ALLOWED_NATIVE,
     * ALLOWED_UNKNOWN, ALLOWED_ON, or BLOCKED_OFF as the last resort.
     */
    private String systemDecision(Bind bind, Intent request, ComponentName component, String route,
            ServiceInfo info, ApplicationInfo target, Object manager)
            throws ReflectiveOperationException {
        if (bind.pid != android.os.Process.myPid() || !"android".equals(bind.pkg)
                || !component.equals(request.getComponent())) return "ALLOWED_UNKNOWN";
        if (!systemColdBind(route, info.permission, bind.noActivityToken, bind.flags,
                request.getFlags())) {
            return "ALLOWED_ROLE";
        }
        if (!host.systemAutostartReady()) return "ALLOWED_NATIVE";
        BackgroundPolicy.AppRule rule = host.rule(target);
        if (rule == null) return "ALLOWED_UNKNOWN";
        if (rule.autostart()) return "ALLOWED_ON";
        // Targets the host protects, or uids on the idle allowlist, are let through even when
        // their rule turns autostart off.
        if (host.protectsColdTarget(target.uid)
                || (Boolean) idleAllowlisted.invoke(manager, target.uid, false)) {
            return "ALLOWED_NATIVE";
        }
        return "BLOCKED_OFF";
    }

    /**
     * Decides for app callers. Non-ordinary requests are ALLOWED_ROLE. A caller record that does
     * not match the stored uid, pid and package is ALLOWED_UNKNOWN. Any sign that the caller is in
     * the foreground or allowlisted gives ALLOWED_NATIVE. Only then does the host's cold-start
     * rule block, as BLOCKED_COLD or BLOCKED_BACKGROUND.
     */
    private String appDecision(Bind bind, ApplicationInfo target, Object manager, Object list,
            boolean cold) throws ReflectiveOperationException {
        if (!bind.ordinary || bind.caller == null || bind.pid <= 0 || bind.pkg == null
                || bind.uid < 10_000 || bind.uid >= 100_000) return "ALLOWED_ROLE";
        Object caller = findCaller.invoke(manager, bind.caller);
        if (caller == null || callerUid.getInt(caller) != bind.uid
                || (Integer) pid.invoke(caller) != bind.pid) return "ALLOWED_UNKNOWN";
        ApplicationInfo source = (ApplicationInfo) callerApp.get(caller);
        if (source == null || source.uid != bind.uid || !bind.pkg.equals(source.packageName)) {
            return "ALLOWED_UNKNOWN";
        }
        Object window = windowProcess.invoke(caller);
        // The caller must have a uid record and a window controller, no visible activities, and
        // both process and uid state in the cached range. Neither side may be on the idle
        // allowlist.
        if (uidRecord.invoke(list, bind.uid) == null || window == null
                || (Boolean) visibleActivities.invoke(window)
                || !cached((Integer) callerState.invoke(caller))
                || !cached((Integer) uidState.invoke(manager, bind.uid))
                || (Boolean) idleAllowlisted.invoke(manager, target.uid, false)
                || (Boolean) idleAllowlisted.invoke(manager, bind.uid, false)) {
            return "ALLOWED_NATIVE";
        }
        if (host.blocksColdStart(source, target)) return cold ? "BLOCKED_COLD" : "BLOCKED_BACKGROUND";
        return "ALLOWED_NATIVE";
    }

    private enum SyncRoute { PERIODIC, OTHER, PROBE }
    private record SyncRequest(SyncRoute route, int uid, String pkg) {}
    private record AccountCall(String route, int uid, boolean expectsUi) {}
    private record AccountBind(Intent intent, AccountCall call, boolean expectsUi) {}

    /**
     * Snapshot of one start or bind request. lookedUp is its only mutable field, and the lookup
     * hook sets it on first use.
     */
    private static final class Bind {
        final Object services, caller, intent;
        final int uid, pid;
        final String pkg;
        final boolean noActivityToken, start;
        final long flags;
        final boolean ordinary;
        boolean lookedUp;

        Bind(Object services, Object caller, Object intent, int uid, int pid, String pkg,
                boolean noActivityToken, long flags, boolean start) {
            this.services = services;
            this.caller = caller;
            this.intent = intent;
            this.uid = uid;
            this.pid = pid;
            this.pkg = pkg;
            this.noActivityToken = noActivityToken;
            this.flags = flags;
            // Ordinary means there is no activity token and no flag outside ORDINARY_FLAGS. For
            // example, flags 0x21 with a null token is ordinary.
            this.ordinary = noActivityToken
                    && (flags & ~ORDINARY_FLAGS) == 0;
            this.start = start;
        }
    }

    /**
     * JOB is checked first, so a job-permission service with the authenticator action is still
     * JOB. ACCOUNT is then chosen over SYNC. For example, start false with no permission and
     * action "android.content.SyncAdapter" returns "SYNC".
     */
    static String serviceRoute(boolean start, String permission, String action) {
        if ("android.permission.BIND_JOB_SERVICE".equals(permission)) return "JOB";
        if (ACCOUNT_ACTION.equals(action)
                || "android.permission.BIND_ACCOUNT_AUTHENTICATOR".equals(permission))
            return "ACCOUNT";
        if ("android.content.SyncAdapter".equals(action)
                || "android.permission.BIND_SYNC_ADAPTER".equals(permission)) return "SYNC";
        return start ? "STARTED_SERVICE" : "BOUND_SERVICE";
    }

    /**
     * Requires no activity token. SYNC_PERIODIC is tested before the FLAG_FROM_BACKGROUND
     * requirement, so it needs only exact SYNC_FLAGS and no permission or the sync adapter
     * permission. Other routes need FLAG_FROM_BACKGROUND plus exact per-route flags. For example,
     * a BOUND_SERVICE with flags 0x1, no permission and the background flag returns true.
     */
    static boolean systemColdBind(String route, String permission, boolean noActivityToken,
            long flags, int intentFlags) {
        if (!noActivityToken) return false;
        if ("SYNC_PERIODIC".equals(route)) {
            return flags == SYNC_FLAGS
                    && (permission == null || "android.permission.BIND_SYNC_ADAPTER".equals(permission));
        }
        if ((intentFlags & android.content.Intent.FLAG_FROM_BACKGROUND) == 0) return false;
        if ("JOB".equals(route)) return flags == REGULAR_JOB_FLAGS;
        if ("STARTED_SERVICE".equals(route)) return permission == null && flags == 0;
        return "BOUND_SERVICE".equals(route) && permission == null
                && (flags & Context.BIND_AUTO_CREATE) != 0
                && (flags & ~ORDINARY_FLAGS) == 0;
    }

    /**
     * Inclusive range check: 16 and 19 return true, 15 and 20 return false.
     */
    static boolean cached(int state) {
        return state >= 16 && state <= 19;
    }

    /**
     * Posts a one-line launch event to the worker, but only when takeBootSample grants a sample
     * from the given budget.
     */
    private void note(AtomicInteger samples, int caller, int target, String route, String result) {
        if (!BackgroundBootAccess.takeBootSample(samples)) return;
        host.worker.post(() -> host.launchEvent(route + " callerUid=" + caller
                + " targetUid=" + target + " result=" + result));
    }
}
