/*
 * Hooks the process-launch paths of the Android system server through Xposed and reflection. It
 * refuses "cold" starts, meaning starts of an app that has no process and no uid record, when a
 * cached, non-visible caller triggers them and the host's rules call for a block. It also journals
 * process starts that a rule covers. install wires the hooks in order: process journal, activity
 * gate, broadcast gate, provider scope, and finally the startProcessLocked hook. Outer hooks put
 * per-call context into ThreadLocals; inner hooks read it on the same thread and restore the
 * earlier value on exit. Every decision that reads process tables requires the framework's global
 * lock to be held already, and takes the proc lock itself.
 */
package dev.local.sunwindowdemo.features.background;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds reflective handles that are resolved once in the constructor; install creates the only
 * instance and hooks members through it.
 */
final class BackgroundStartAccess {

    // Process state reported for a uid without any running process.
    private static final int NONEXISTENT = 20;

    /**
     * Supplies rules, readiness flags, the active service object, launch recording and diagnostic
     * events for every hook here.
     */
    private final BackgroundHost host;
    /**
     * ProcessList.startProcessLocked. The install hook reads its argument 0 as the process name, 1
     * as the target ApplicationInfo, 4 as the hosting record and 7 as the isolated flag.
     */
    private final Method start;
    private final Field owner;
    private final Field globalLock;
    private final Field procLock;
    private final Field processList;
    private final Field appInfo;
    private final Field uid;
    private final Method uidState;
    private final Method uidRecord;
    private final Method findProcess;
    private final Method procState;
    private final Method getThread;
    private final Method getPid;
    private final Method allowlisted;
    private final Method getType;
    private final Method getTrigger;
    private final Method getCallerUid;
    private final Method getCallerName;
    private final Method getHostingName;
    private final Method isPcc;
    /**
     * Read in blocks: when a hosting record has this flag set, its start is never refused.
     */
    private final Field nativeService;
    /**
     * Set only for the duration of a getContentProviderImpl call and read by blocks on the same
     * thread, so a process start made inside that call can be tied to the app that asked for the
     * provider.
     */
    private final ThreadLocal<ProviderCaller> directProvider = new ThreadLocal<>();
    /**
     * Holds the broadcast queue for which scheduleReceiverColdLocked is running on this thread;
     * the shouldSkipReceiver hook acts only when its queue argument is this same object.
     */
    private final ThreadLocal<Object> coldBroadcast = new ThreadLocal<>();
    /**
     * Budgets handed to BackgroundBootAccess.takeBootSample by note, one for allowed starts and
     * one for blocked starts, so each kind has its own count starting at 32. They are atomic
     * because hooks run on many binder threads.
     */
    private final AtomicInteger allowedSamples = new AtomicInteger(32);
    private final AtomicInteger blockedSamples = new AtomicInteger(32);

    /**
     * Resolves every class, field and method up front, so a missing member throws before any hook
     * that depends on it is installed.
     */
    private BackgroundStartAccess(ClassLoader loader, BackgroundHost host) throws ReflectiveOperationException {
        this.host = host;
        Class<?> am = BackgroundHost.target(loader, "am.ActivityManagerService");
        Class<?> list = BackgroundHost.target(loader, "am.ProcessList");
        Class<?> process = BackgroundHost.target(loader, "am.ProcessRecord");
        Class<?> state = BackgroundHost.target(loader, "am.psc.ProcessRecordInternal");
        Class<?> hosting = BackgroundHost.target(loader, "am.HostingRecord");
        Class<?> lock = BackgroundHost.target(loader, "am.ActivityManagerGlobalLock");
        // uid, processName and getCurProcState are declared on the state class but read from
        // ProcessRecord instances, so ProcessRecord must be a subtype of it.
        if (!state.isAssignableFrom(process)) throw new NoSuchFieldException("process state controller");
        start = BackgroundHost.method(list, "startProcessLocked", process, String.class,
                ApplicationInfo.class, boolean.class, int.class, hosting, int.class, boolean.class,
                boolean.class, int.class, boolean.class, int.class, String.class, String.class,
                String.class, String[].class, Runnable.class);
        owner = BackgroundHost.field(list, "mService", am);
        globalLock = BackgroundHost.field(am, "mGlobalLock", lock);
        procLock = BackgroundHost.field(am, "mProcLock", lock);
        processList = BackgroundHost.field(am, "mProcessList", list);
        appInfo = BackgroundHost.field(process, "info", ApplicationInfo.class);
        uid = BackgroundHost.field(state, "uid", int.class);
        uidState = BackgroundHost.method(am, "getUidProcessStateInnerLOSP", int.class, int.class);
        uidRecord = BackgroundHost.method(list, "getUidRecordLOSP", BackgroundHost.target(loader, "am.UidRecord"), int.class);
        findProcess = BackgroundHost.method(am, "getProcessRecordLocked", process, String.class, int.class);
        procState = BackgroundHost.method(state, "getCurProcState", int.class);
        getThread = BackgroundHost.method(process, "getThread", BackgroundHost.type(loader, "android.app.IApplicationThread"));
        getPid = BackgroundHost.method(process, "getPid", int.class);
        allowlisted = BackgroundHost.method(am, "isOnDeviceIdleAllowlistLOSP", boolean.class, int.class, boolean.class);
        getType = BackgroundHost.method(hosting, "getType", String.class);
        getTrigger = BackgroundHost.method(hosting, "getTriggerType", String.class);
        getCallerUid = BackgroundHost.method(hosting, "getCallerUid", int.class);
        getCallerName = BackgroundHost.method(hosting, "getCallerProcessName", String.class);
        getHostingName = BackgroundHost.method(hosting, "getName", String.class);
        isPcc = BackgroundHost.method(hosting, "isPcc", boolean.class);
        nativeService = BackgroundHost.field(hosting, "mIsNativeService", boolean.class);
    }

    /**
     * The journal, activity gate and broadcast gate each report failure through host.unavailable
     * and let installation continue. The constructor, installProviderScope and the final hook
     * throw out of install instead, and any hooks already installed stay in place.
     */
    static void install(XposedModule module, ClassLoader loader, BackgroundHost host) throws ReflectiveOperationException {
        try {
            installProcessJournal(module, loader, host);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_JOURNAL", failure);
        }
        try {
            installActivityGate(module, loader, host);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_ACTIVITY", failure);
        }
        BackgroundStartAccess access = new BackgroundStartAccess(loader, host);
        try {
            access.installBroadcastGate(module, loader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("LAUNCH_BROADCAST", failure);
        }
        // Installed before the start hook because blocks only refuses a start when directProvider
        // names the caller; without this scope, blocks always returns false.
        XposedInterface.HookHandle provider = access.installProviderScope(module, loader);
        try {
            BackgroundHost.hook(module, access.start, chain -> {
                // Until the host reports the cold policy ready, every start proceeds untouched.
                // Any reflection or runtime failure while deciding also falls through to proceed,
                // so errors never refuse a start.
                if (host.coldPolicyReady()) try {
                    // Returning null instead of calling proceed means startProcessLocked yields no
                    // process record, and the start does not happen.
                    if (access.blocks(chain.getThisObject(), (String) chain.getArg(0),
                            (ApplicationInfo) chain.getArg(1), chain.getArg(4), (Boolean) chain.getArg(7)))
                        return null;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
                return chain.proceed();
            });
        } catch (RuntimeException failure) {
            // Removes the provider scope if the start hook cannot be installed, so no ThreadLocal
            // bookkeeping runs without a consumer.
            provider.unhook();
            throw failure;
        }
        // Sent only after every throwing step above has succeeded.
        host.launchEvent("AUTOSTART_READY");
    }

    private XposedInterface.HookHandle installProviderScope(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> helper = BackgroundHost.target(loader, "am.ContentProviderHelper");
        Class<?> thread = BackgroundHost.type(loader, "android.app.IApplicationThread");
        Class<?> holder = BackgroundHost.type(loader, "android.app.ContentProviderHolder");
        Method acquire;
        try {
            // Two parameter layouts are accepted; the second has an extra int after the first int.
            acquire = BackgroundHost.method(helper, "getContentProviderImpl", holder, thread,
                    String.class, IBinder.class, int.class, String.class, String.class,
                    boolean.class, int.class);
        } catch (NoSuchMethodException ignored) {
            acquire = BackgroundHost.method(helper, "getContentProviderImpl", holder, thread,
                    String.class, IBinder.class, int.class, int.class, String.class, String.class,
                    boolean.class, int.class);
        }
        // The calling-package String is always the fourth parameter from the end. The 8-parameter
        // form gives index 4 (the String right after the int), and the 9-parameter form gives
        // index 5 (the first String after the two ints).
        final int pkgIndex = acquire.getParameterCount() - 4;
        return BackgroundHost.hook(module, acquire, chain -> {
            // Saved so a nested provider acquisition on the same thread gets its outer scope back
            // when it returns.
            ProviderCaller previous = directProvider.get();
            int callingUid = Binder.getCallingUid();
            int callingPid = Binder.getCallingPid();
            Object caller = chain.getArg(0);
            // Records a caller only when the policy is ready, an application thread is present,
            // the IBinder argument is null, and the binder caller is a real app in user 0 (uids
            // 10000 to 99999) with a pid above 1. Every other call clears the scope, so blocks
            // sees null.
            directProvider.set(host.coldPolicyReady() && caller != null && chain.getArg(2) == null
                    && callingUid >= 10000 && callingUid < 100000
                    && callingPid > 1
                    ? new ProviderCaller(caller, callingUid, callingPid, (String) chain.getArg(pkgIndex))
                    : null);
            try {
                return chain.proceed();
            } finally {
                // Removing rather than storing null when there was no outer value avoids leaving
                // an entry on pooled binder threads.
                if (previous == null) directProvider.remove(); else directProvider.set(previous);
            }
        });
    }

    private static void installActivityGate(
            XposedModule module,
            ClassLoader loader,
            BackgroundHost host
    ) throws ReflectiveOperationException {
        Class<?> starter = BackgroundHost.target(loader, "wm.ActivityStarter");
        Class<?> request = BackgroundHost.target(loader, "wm.ActivityStarter$Request");
        Class<?> atm = BackgroundHost.target(loader, "wm.ActivityTaskManagerService");
        Class<?> wp = BackgroundHost.target(loader, "wm.WindowProcessController");
        Class<?> mirror = BackgroundHost.target(loader, "wm.MirrorActiveUids");
        Class<?> firewall = BackgroundHost.target(loader, "firewall.IntentFirewall");
        Class<?> thread = BackgroundHost.type(loader, "android.app.IApplicationThread");
        // executeRequest wraps the whole start request. checkStartActivity is called inside it
        // with the intent, calling uid, calling pid, package and target ApplicationInfo as
        // arguments 0 to 4.
        Method execute = BackgroundHost.method(starter, "executeRequest", int.class, request);
        Method check = BackgroundHost.method(firewall, "checkStartActivity", boolean.class,
                Intent.class, int.class, int.class, String.class, ApplicationInfo.class);
        Field manager = BackgroundHost.field(starter, "mService", atm);
        Field lock = BackgroundHost.field(atm, "mGlobalLock", BackgroundHost.target(loader, "wm.WindowManagerGlobalLock"));
        Field ownedFirewall = BackgroundHost.field(atm, "mIntentFirewall", firewall);
        Field caller = BackgroundHost.field(request, "caller", thread);
        Field realUid = BackgroundHost.field(request, "realCallingUid", int.class);
        Field realPid = BackgroundHost.field(request, "realCallingPid", int.class);
        Field callerPackage = BackgroundHost.field(request, "callingPackage", String.class);
        Field pendingIntent = BackgroundHost.field(request, "originatingPendingIntent", BackgroundHost.target(loader, "am.PendingIntentRecord"));
        Field aInfo = BackgroundHost.field(request, "activityInfo", ActivityInfo.class);
        Field activeUids = BackgroundHost.field(atm, "mActiveUids", mirror);
        Method uidState = BackgroundHost.method(mirror, "getUidState", int.class, int.class);
        Method findByThread = BackgroundHost.method(atm, "getProcessController", wp, thread);
        Method findByName = BackgroundHost.method(atm, "getProcessController", wp, String.class, int.class);
        Method visible = BackgroundHost.method(wp, "hasVisibleActivities", boolean.class);
        Method procState = BackgroundHost.method(wp, "getCurrentProcState", int.class);
        Method procPid = BackgroundHost.method(wp, "getPid", int.class);
        Field procInfo = BackgroundHost.field(wp, "mInfo", ApplicationInfo.class);
        // Carries the current ActivityStarter and its request from executeRequest down to the
        // firewall check on the same thread; it is null when the policy was not ready at entry.
        ThreadLocal<ActivityRequest> scope = new ThreadLocal<>();
        XposedInterface.HookHandle execution = BackgroundHost.hook(module, execute, chain -> {
            ActivityRequest previous = scope.get();
            // The starter is kept with the request because its mService field is the service whose
            // firewall and lock are checked later.
            scope.set(host.coldPolicyReady()
                    ? new ActivityRequest(chain.getThisObject(), chain.getArg(0))
                    : null);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) scope.remove();
                else scope.set(previous);
            }
        });
        try {
            BackgroundHost.hook(module, check,
                    chain -> {
                        // The firewall runs first; this hook can only turn a permitted start into
                        // a refused one.
                        Object result = chain.proceed();
                        ActivityRequest current = scope.get();
                        // Results other than true, and checks made outside an executeRequest
                        // scope, pass through untouched.
                        if (!Boolean.TRUE.equals(result) || current == null) return result;
                        try {
                            int uid = (Integer) chain.getArg(1), pid = (Integer) chain.getArg(2);
                            ApplicationInfo targetApp = (ApplicationInfo) chain.getArg(4);
                            Object req = current.request;
                            Object service = manager.get(current.starter);
                            // Bails out unless the caller is a user-0 app that matches the
                            // request's real uid and pid, the target has a rule, and no
                            // PendingIntent originated the start. It also requires that this
                            // firewall belongs to the starter's service and that the thread
                            // already holds that service's global lock.
                            if (uid < 10000
                                    || uid >= 100000 || pid <= 1
                                    || host.rule(targetApp) == null
                                    || pid != realPid.getInt(req) || uid != realUid.getInt(req)
                                    || pendingIntent.get(req) != null
                                    || chain.getThisObject() != ownedFirewall.get(service)
                                    || !Thread.holdsLock(lock.get(service))) return result;
                            ActivityInfo activity = (ActivityInfo) aInfo.get(req);
                            // The activity must point at the very same ApplicationInfo object
                            // passed to the firewall and belong to the same package, so the record
                            // checked is the one being started.
                            if (activity == null || activity.applicationInfo != targetApp
                                    || activity.processName == null || activity.name == null
                                    || !targetApp.packageName.equals(activity.packageName)) return result;
                            Object callerThread = caller.get(req);
                            Object states = activeUids.get(service);
                            // With no caller thread, no process can be matched and the start is
                            // left alone.
                            Object process = callerThread == null ? null : findByThread.invoke(service, callerThread);
                            // The caller process must match the pid, have no visible activities,
                            // and both it and its uid must be in a cached state. The target uid
                            // must report NONEXISTENT, and no process may exist under the
                            // activity's process name for the target uid; otherwise the target is
                            // already warm.
                            if (process == null || !procPid.invoke(process).equals(pid)
                                    || (Boolean) visible.invoke(process)
                                    || !BackgroundBindAccess.cached((Integer) procState.invoke(process))
                                    || !BackgroundBindAccess.cached((Integer) uidState.invoke(states, uid))
                                    || (Integer) uidState.invoke(states, targetApp.uid) != NONEXISTENT
                                    || findByName.invoke(service, activity.processName, targetApp.uid) != null) return result;
                            ApplicationInfo source = (ApplicationInfo) procInfo.get(process);
                            // The caller's own app info must agree with the uid and calling
                            // package before the host decides whether this source may cold-start
                            // this target.
                            if (source == null || source.uid != uid
                                    || !source.packageName.equals(callerPackage.get(req))
                                    || !host.blocksColdStart(source, targetApp)) return result;
                            // A failure while recording is swallowed so it cannot undo the
                            // decision to block.
                            try {
                                host.recordLaunch("ACTIVITY", "BLOCKED_COLD", uid, targetApp,
                                        new ComponentName(activity.packageName, activity.name).flattenToShortString(),
                                        activity.processName, -1);
                            } catch (RuntimeException ignored) {}
                            // Returning false makes the firewall report the activity start as
                            // disallowed.
                            return false;
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            return result;
                        }
                    });
        } catch (RuntimeException failure) {
            // Unhooks executeRequest if the firewall hook fails, so the scope is never set without
            // a reader.
            execution.unhook();
            throw failure;
        }
        host.launchEvent("ACTIVITY_READY");
    }

    private static void installProcessJournal(
            XposedModule module,
            ClassLoader loader,
            BackgroundHost host
    ) throws ReflectiveOperationException {
        Class<?> list = BackgroundHost.target(loader, "am.ProcessList");
        Class<?> process = BackgroundHost.target(loader, "am.ProcessRecord");
        Class<?> hosting = BackgroundHost.target(loader, "am.HostingRecord");
        // Hooks the point where a forked process is confirmed; argument 0 is the ProcessRecord and
        // argument 1 its pid.
        Method started = BackgroundHost.method(list, "handleProcessStartedLocked", boolean.class,
                process, int.class, boolean.class, long.class, boolean.class);
        Method pending = BackgroundHost.method(process, "isPendingStart", boolean.class);
        Method getPid = BackgroundHost.method(process, "getPid", int.class);
        Method getHosting = BackgroundHost.method(process, "getHostingRecord", hosting);
        Method getType = BackgroundHost.method(hosting, "getType", String.class);
        Method getTrigger = BackgroundHost.method(hosting, "getTriggerType", String.class);
        Method getName = BackgroundHost.method(hosting, "getName", String.class);
        Method getCaller = BackgroundHost.method(hosting, "getCallerUid", int.class);
        Field app = BackgroundHost.field(process, "info", ApplicationInfo.class);
        Field name = BackgroundHost.field(BackgroundHost.target(loader, "am.psc.ProcessRecordInternal"), "processName", String.class);
        BackgroundHost.hook(module, started, chain -> {
            Object proc = chain.getArg(0);
            ApplicationInfo targetApp = null;
            try {
                // The pending-start flag and rule match are read before proceed, so they reflect
                // the record as it was on entry. Failures here only skip journaling.
                if (host.enabled() && proc != null && Boolean.TRUE.equals(pending.invoke(proc))) {
                    ApplicationInfo info = (ApplicationInfo) app.get(proc);
                    if (host.rule(info) != null) targetApp = info;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            Object result = chain.proceed();
            // Only starts for a matched app that the original code reports as successful are
            // journaled.
            if (targetApp == null || !Boolean.TRUE.equals(result)) return result;
            try {
                int pid = (Integer) chain.getArg(1);
                // The record must already carry the same positive pid, which ties the entry to
                // this exact start.
                if (pid <= 0 || !getPid.invoke(proc).equals(pid)) return result;
                Object record = getHosting.invoke(proc);
                String type = record == null ? null : (String) getType.invoke(record);
                String trigger = record == null ? null : (String) getTrigger.invoke(record);
                String component = record == null ? null : componentName((String) getName.invoke(record));
                int caller = record == null ? -1 : (Integer) getCaller.invoke(record);
                // A "job" trigger is logged as JOB regardless of hosting type. Otherwise the
                // hosting type picks the route; for example, "started-service" becomes
                // STARTED_SERVICE, and a missing record gives OTHER with caller -1 and no
                // component.
                host.recordLaunch("job".equals(trigger) ? "JOB" : Route.of(type).name(), "PROCESS_STARTED", caller,
                        targetApp, component, (String) name.get(proc), pid);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            return result;
        });
        host.launchEvent("JOURNAL_READY");
    }

    /**
     * Turns a hosting name into short component form; null, names over 512 characters and text
     * that does not parse all yield null. For example, "{pkg.a/pkg.a.Main}" loses its braces and
     * returns "pkg.a/.Main".
     */
    static String componentName(String name) {
        if (name == null || name.length() > 512) return null;
        if (name.startsWith("{") && name.endsWith("}")) name = name.substring(1, name.length() - 1);
        ComponentName component = ComponentName.unflattenFromString(name);
        return component == null ? null : component.flattenToShortString();
    }

    private void installBroadcastGate(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> queue = BackgroundHost.target(loader, "am.BroadcastProcessQueue");
        Class<?> record = BackgroundHost.target(loader, "am.BroadcastRecord");
        Class<?> ownerClass = BackgroundHost.target(loader, "am.BroadcastQueueImpl");
        Method getActive = BackgroundHost.method(queue, "getActive", record);
        Method getIndex = BackgroundHost.method(queue, "getActiveIndex", int.class);
        Field receivers = BackgroundHost.field(record, "receivers", List.class);
        Field intent = BackgroundHost.field(record, "intent", Intent.class);
        Field calling = BackgroundHost.field(record, "callingUid", int.class);
        Field real = BackgroundHost.field(record, "realCallingUid", int.class);
        Field interactive = BackgroundHost.field(record, "interactive", boolean.class);
        Field ordered = BackgroundHost.field(record, "ordered", boolean.class);
        Field sticky = BackgroundHost.field(record, "sticky", boolean.class);
        Field resultTo = BackgroundHost.field(record, "resultTo",
                BackgroundHost.type(loader, "android.content.IIntentReceiver"));
        Field pid = BackgroundHost.field(record, "callingPid", int.class);
        Field callerApp = BackgroundHost.field(record, "callerApp", BackgroundHost.target(loader, "am.ProcessRecord"));
        Field callerPackage = BackgroundHost.field(record, "callerPackage", String.class);
        Class<?> optionType = BackgroundHost.type(loader, "android.app.BroadcastOptions");
        Field options = BackgroundHost.field(record, "options", optionType);
        Method duration = BackgroundHost.method(optionType, "getTemporaryAppAllowlistDuration", long.class);
        Field user = BackgroundHost.field(record, "userId", int.class);
        Class<?> privilegeType = BackgroundHost.type(loader, "android.app.BackgroundStartPrivileges");
        Field privileges = BackgroundHost.field(record, "mBackgroundStartPrivileges", privilegeType);
        // The shared NONE instance, compared by identity later to detect broadcasts that carry
        // background-start privileges.
        Object none = BackgroundHost.field(privilegeType, "NONE", privilegeType).get(null);
        Method schedule = BackgroundHost.method(ownerClass, "scheduleReceiverColdLocked", boolean.class, queue);
        Method skip = BackgroundHost.method(ownerClass, "shouldSkipReceiver", String.class,
                queue, record, int.class, Intent.class);
        // Marks which queue is being scheduled cold on this thread, so the skip check below knows
        // that the receiver would need a new process.
        XposedInterface.HookHandle scope = BackgroundHost.hook(module, schedule, chain -> {
            Object previous = coldBroadcast.get();
            coldBroadcast.set(chain.getArg(0));
            try {
                return chain.proceed();
            } finally {
                if (previous == null) coldBroadcast.remove(); else coldBroadcast.set(previous);
            }
        });
        try {
            BackgroundHost.hook(module, skip, chain -> {
            // The native decision runs first; a non-null String result means the receiver is
            // skipped for that reason.
            Object result = chain.proceed();
            Object q = chain.getArg(0);
            Object active = chain.getArg(1);
            int index = (Integer) chain.getArg(2);
            // Acts only when the native code would deliver, the call happens inside a cold
            // schedule of this same queue, and the policy is ready.
            if (result != null || coldBroadcast.get() != q || !host.coldPolicyReady()) return result;
            String reason = null;
            try {
                // The record and index must be the queue's current active receiver, so the
                // receiver looked up below is the one being scheduled.
                if (active != getActive.invoke(q) || index != (Integer) getIndex.invoke(q)) return result;
                // Only manifest receivers (ResolveInfo entries) can need a process start;
                // registered receivers fall through.
                Object receiver = ((List<?>) receivers.get(active)).get(index);
                if (!(receiver instanceof ResolveInfo)) return result;
                ActivityInfo info = ((ResolveInfo) receiver).activityInfo;
                if (info == null) return result;
                ApplicationInfo targetApp = info.applicationInfo;
                BackgroundPolicy.AppRule rule = host.rule(targetApp);
                // The target needs a host rule, a receiver class name, and a package that matches
                // its app info.
                if (rule == null || info.name == null || !targetApp.packageName.equals(info.packageName)) return result;
                Object am = host.manager();
                // Decisions require the active service's global lock to be held already by this
                // thread; the proc lock is then taken below.
                if (am == null || !Thread.holdsLock(globalLock.get(am))) return result;
                int senderUid = calling.getInt(active);
                int senderPid = pid.getInt(active);
                int userId = user.getInt(active);
                String senderPackage = (String) callerPackage.get(active);
                Intent original = (Intent) intent.get(active);
                String action = original == null ? null : original.getAction();
                Object opt = options.get(active);
                // The default when the target is cold but no special case applies; it is still
                // recorded and never blocks.
                reason = "ALLOWED_NATIVE";
                Object procMonitor = procLock.get(am);
                // The proc lock guards the uid and process tables that isCold and the cached-state
                // checks read, so they see one consistent view.
                synchronized (procMonitor) {
                    Object listOwner = processList.get(am);
                    // A target that already has a uid record, a process state or a process is not
                    // cold; nothing is recorded and native behaviour stands.
                    if (!isCold(am, listOwner, info.processName, targetApp.uid)) return result;
                    // Senders whose real uid differs, interactive broadcasts, broadcasts with
                    // start privileges or a temporary allowlist duration, and self-sends are
                    // recorded as ALLOWED_ROLE and never blocked.
                    if (senderUid != real.getInt(active) || interactive.getBoolean(active)
                            || privileges.get(active) != none || (opt != null && (Long) duration.invoke(opt) > 0L)
                            || senderUid == targetApp.uid) {
                        reason = "ALLOWED_ROLE";
                    } else if (senderUid == Process.SYSTEM_UID && senderPid == Process.myPid()
                            && (senderPackage == null || "android".equals(senderPackage))
                            && (userId == 0 || userId == -1)) {
                        // Broadcasts sent by the system server itself for the system or all users.
                        if (host.systemAutostartReady()
                                && !ordered.getBoolean(active) && !sticky.getBoolean(active)
                                && resultTo.get(active) == null && systemBackgroundBroadcast(action)
                                && !host.protectsColdTarget(targetApp.uid)) {
                            // Only unordered, non-sticky broadcasts without a result receiver,
                            // whose action is a time or state action, and whose target the host
                            // does not protect, are ruled on here; the app's autostart setting
                            // decides between ALLOWED_ON and BLOCKED_OFF. Anything else from the
                            // system stays ALLOWED_NATIVE.
                            reason = rule.autostart() ? "ALLOWED_ON" : "BLOCKED_OFF";
                        }
                    } else if (userId == 0 && opt == null) {
                        // App senders in user 0 without options are blocked only when the sender's
                        // record matches the uid and pid, has a live thread, and both process and
                        // uid are cached.
                        Object sender = callerApp.get(active);
                        if (sender != null && uid.getInt(sender) == senderUid && getPid.invoke(sender).equals(senderPid)
                                && getThread.invoke(sender) != null
                                && BackgroundBindAccess.cached((Integer) procState.invoke(sender))
                                && BackgroundBindAccess.cached((Integer) uidState.invoke(am, senderUid))) {
                            // The sender's app info must match its uid and package before the
                            // host's source-to-target rule is asked.
                            ApplicationInfo source = (ApplicationInfo) appInfo.get(sender);
                            if (source != null && source.uid == senderUid && source.packageName.equals(senderPackage)
                                    && host.blocksColdStart(source, targetApp)) reason = "BLOCKED_COLD";
                        }
                    }
                }
                // The route comes from the action alone; for example, ACTION_POWER_CONNECTED
                // records as BROADCAST_STATE.
                String route = broadcastRoute(action);
                try {
                    host.recordLaunch(route, reason, senderUid, targetApp,
                            new ComponentName(info.packageName, info.name).flattenToShortString(),
                            info.processName, -1);
                } catch (RuntimeException ignored) {}
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Any failure clears the reason, so a broken lookup always falls back to the
                // native result.
                reason = null;
            }
            // Both BLOCKED_OFF and BLOCKED_COLD make the receiver skipped by returning a non-null
            // reason string; all ALLOWED_ reasons keep the native result.
            return reason != null && reason.startsWith("BLOCKED_")
                    ? "NativeComplements: background cold broadcast"
                    : result;
            });
        } catch (RuntimeException failure) {
            // Removes the cold-schedule scope if the skip hook cannot be installed.
            scope.unhook();
            throw failure;
        }
        host.launchEvent("BROADCAST_READY");
    }

    /**
     * Groups broadcast actions for journaling. For example, ACTION_DATE_CHANGED gives
     * BROADCAST_TIME, ACTION_MY_PACKAGE_REPLACED gives BROADCAST_PACKAGE, and null or unlisted
     * actions give BROADCAST.
     */
    static String broadcastRoute(String action) {
        if (action == null) return "BROADCAST";
        switch (action) {
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_DATE_CHANGED:
                return "BROADCAST_TIME";
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
            case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
            case AppWidgetManager.ACTION_APPWIDGET_RESTORED:
                return "BROADCAST_WIDGET";
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_REPLACED:
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE:
                return "BROADCAST_PACKAGE";
            case Intent.ACTION_BATTERY_OKAY:
            case Intent.ACTION_BATTERY_LOW:
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
            case ConnectivityManager.CONNECTIVITY_ACTION:
                return "BROADCAST_STATE";
            default:
                return "BROADCAST";
        }
    }

    /**
     * True only for time and state actions. For example, ACTION_BATTERY_LOW qualifies, while
     * ACTION_PACKAGE_ADDED and widget updates do not, so those system broadcasts stay
     * ALLOWED_NATIVE.
     */
    static boolean systemBackgroundBroadcast(String action) {
        String route = broadcastRoute(action);
        return "BROADCAST_TIME".equals(route)
                || "BROADCAST_STATE".equals(route);
    }

    /**
     * Cold means all four hold: a process name is given, the process list has no uid record, the
     * service reports NONEXISTENT for the uid, and no process with that name exists for the uid.
     * The caller must hold the proc lock.
     */
    private boolean isCold(Object am, Object list, String name, int targetUid) throws ReflectiveOperationException {
        return name != null && uidRecord.invoke(list, targetUid) == null
                && (Integer) uidState.invoke(am, targetUid) == NONEXISTENT
                && findProcess.invoke(am, name, targetUid) == null;
    }

    /**
     * Decides whether startProcessLocked should refuse a start; only provider-triggered cold
     * starts tied to the directProvider caller can return true.
     */
    private boolean blocks(Object list, String name, ApplicationInfo targetApp, Object hosting, boolean isolated)
            throws ReflectiveOperationException {
        // Isolated processes, starts without a hosting record or name, targets without a rule, and
        // records flagged isPcc or native service are always allowed.
        if (isolated || hosting == null || name == null || host.rule(targetApp) == null
                || (Boolean) isPcc.invoke(hosting) || nativeService.getBoolean(hosting)) return false;
        boolean result = false;
        Route route = Route.of((String) getType.invoke(hosting));
        int sourceUid = (Integer) getCallerUid.invoke(hosting);
        int targetUid = targetApp.uid;
        Object am = owner.get(list);
        // The process list's owner must be the very service the host tracks, and its global lock
        // must already be held by this thread.
        if (am != host.manager() || am == null || !Thread.holdsLock(globalLock.get(am))) return false;
        Object procMonitor = procLock.get(am);
        synchronized (procMonitor) {
            // Warm targets return early, before note, so they are neither sampled nor logged.
            if (!isCold(am, list, name, targetUid)) return false;
            ProviderCaller request = directProvider.get();
            // Requires the recorded provider caller to be the hosting record's caller uid, a
            // different uid from the target, a restrictable route, a cached caller uid, and
            // neither uid on the device-idle allowlist.
            if (request != null && request.uid() == sourceUid && sourceUid != targetUid
                    && route.restrictable((String) getTrigger.invoke(hosting))
                    && BackgroundBindAccess.cached((Integer) uidState.invoke(am, sourceUid))
                    && !(Boolean) allowlisted.invoke(am, sourceUid, true)
                    && !(Boolean) allowlisted.invoke(am, targetUid, true)) {
                String caller = (String) getCallerName.invoke(hosting);
                Object process = caller == null ? null : findProcess.invoke(am, caller, sourceUid);
                // The caller process found by name must match the recorded pid, uid and
                // application thread, be cached, and carry app info whose package equals the
                // recorded package. Only then does the host's rule decide.
                result = process != null && (Integer) getPid.invoke(process) == request.pid()
                        && uid.getInt(process) == sourceUid && request.thread() instanceof IInterface requested
                        && getThread.invoke(process) instanceof IInterface live
                        && requested.asBinder() == live.asBinder()
                        && BackgroundBindAccess.cached((Integer) procState.invoke(process))
                        && appInfo.get(process) instanceof ApplicationInfo source
                        && source.packageName.equals(request.pkg()) && host.blocksColdStart(source, targetApp);
            }
            if (result) {
                try {
                    host.recordLaunch(route.name(), "BLOCKED_COLD", sourceUid, targetApp,
                            componentName((String) getHostingName.invoke(hosting)), name, -1);
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
            // Every cold decision, blocked or not, is offered for sampling.
            note(route, sourceUid, targetUid, result);
        }
        return result;
    }

    /**
     * Emits a diagnostic line only while takeBootSample grants one from the matching budget. The
     * line is posted to host.worker, so formatting and logging run after this method returns
     * instead of under the locks held by blocks.
     */
    private void note(Route route, int source, int target, boolean blocked) {
        if (!BackgroundBootAccess.takeBootSample(blocked ? blockedSamples : allowedSamples)) return;
        host.worker.post(() -> host.launchEvent("AUTOSTART route=" + route + " sourceUid=" + source
                + " targetUid=" + target + " result=" + (blocked ? "blocked_cold" : "native")));
    }

    /**
     * Pairs the ActivityStarter with the request it is executing, for the firewall check.
     */
    private record ActivityRequest(Object starter, Object request) {}
    /**
     * The application thread, uid, pid and calling package captured on entry to
     * getContentProviderImpl.
     */
    private record ProviderCaller(Object thread, int uid, int pid, String pkg) {}

    enum Route {
        BROADCAST,
        STARTED_SERVICE,
        BOUND_SERVICE,
        PROVIDER,
        ACTIVITY,
        OTHER;

        /**
         * Maps hosting-record type strings; "service" and "bound-service" both give BOUND_SERVICE,
         * all activity variants give ACTIVITY, and null or unknown strings give OTHER.
         */
        static Route of(String type) {
            if (type == null) return OTHER;
            return switch (type) {
                case "broadcast" -> BROADCAST;
                case "started-service" -> STARTED_SERVICE;
                case "service", "bound-service" -> BOUND_SERVICE;
                case "content provider" -> PROVIDER;
                case "activity", "top-activity", "next-top-activity", "next-activity",
                        "pre-top-activity", "pre-activity", "prestart-top-activity" -> ACTIVITY;
                default -> OTHER;
            };
        }

        /**
         * Every other route returns false, so blocks never refuses broadcast, service or activity
         * starts through this path.
         */
        boolean restrictable(String trigger) {
            // Only provider starts with an "unknown" trigger are subject to the cold-start rule.
            return this == PROVIDER && "unknown".equals(trigger);
        }
    }
}
