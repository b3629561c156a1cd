/*
 * Takes over the system server's cached-app freeze for processes the eligibility check accepts,
 * writing straight to that process's own cgroup v2 freeze file instead of letting
 * Freezer.setProcessFrozen run. The freezeProcess hook stores a thread-local Target, and apply
 * reads it when the nested setProcessFrozen call arrives on the same thread. Each freeze applied
 * this way goes into the owned map, keyed by pid. thawOwned, retire and reconcile use that map and
 * prune it by comparing /proc start time and uid. Separately, recoverLegacySignals replays journal
 * markers to resume stopped processes after recovering their binder state.
 */
package dev.local.sunwindowdemo.features.background;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BackgroundFreezerAccess {
    /**
     * Predicate over a framework process record. It picks which freezes are taken over, and when
     * passed to install as blockFreeze it vetoes freezing entirely.
     */
    interface Eligibility {
        boolean shouldFreeze(Object process) throws ReflectiveOperationException;
    }

    /**
     * start is the starttime field of /proc/<pid>/stat; stopped is true when the state letter is T
     * or t.
     */
    record Identity(long start, boolean stopped) {
        Identity(long start, boolean stopped) {
            this.start = start;
            this.stopped = stopped;
        }
    }

    /**
     * Snapshot taken when freezeProcess is entered, letting apply confirm that a later
     * setProcessFrozen call refers to the same process incarnation.
     */
    private record Target(Object optimizer, Object process, int pid, long sequence) {
        private Target(Object optimizer, Object process, int pid, long sequence) {
            this.optimizer = optimizer;
            this.process = process;
            this.pid = pid;
            this.sequence = sequence;
        }
    }

    /**
     * A freeze this class applied itself, with the uid and start time needed to detect later pid
     * reuse.
     */
    private record Owned(Target target, int uid, long start) {
        private Owned(Target target, int uid, long start) {
            this.target = target;
            this.uid = uid;
            this.start = start;
        }
    }

    private final BackgroundHost host;
    private final Eligibility eligibility;
    private final Field optimizerOwner;
    private final Field procLock;
    private final Method pid;
    private final Method sequence;
    private final Method processUid;
    private final Method uidForPid;
    private final Method thaw;
    private final Method getFreezer;
    private final Method binder;
    /**
     * Set only for the duration of a freezeProcess call on the current thread.
     */
    private final ThreadLocal<Target> target = new ThreadLocal<>();
    /**
     * Keyed by pid. forget uses remove(key, value), so a newer entry stored for a reused pid is
     * never dropped by an older one.
     */
    private final ConcurrentHashMap<Integer, Owned> owned = new ConcurrentHashMap<>();
    /**
     * Event keys already reported, so each key reaches host.freezerEvent once per instance.
     */
    private final Set<String> logged = ConcurrentHashMap.newKeySet();

    /**
     * Every reflective handle is resolved here, so a missing member fails install before any hook
     * is registered.
     */
    private BackgroundFreezerAccess(ClassLoader loader, BackgroundHost host, Eligibility eligibility)
            throws ReflectiveOperationException {
        this.host = host;
        this.eligibility = eligibility;
        Class<?> am = BackgroundHost.target(loader, "am.ActivityManagerService");
        Class<?> app = BackgroundHost.target(loader, "am.ProcessRecord");
        Class<?> lock = BackgroundHost.target(loader, "am.ActivityManagerGlobalLock");
        Class<?> opt = BackgroundHost.target(loader, "am.CachedAppOptimizer");
        Class<?> freezer = BackgroundHost.target(loader, "am.Freezer");
        optimizerOwner = BackgroundHost.field(BackgroundHost.target(loader, "am.CachedAppOptimizer$FreezeHandler"),
                "this$0", opt);
        procLock = BackgroundHost.field(am, "mProcLock", lock);
        pid = BackgroundHost.method(app, "getPid", int.class);
        sequence = BackgroundHost.method(app, "getStartSeq", long.class);
        processUid = BackgroundHost.method(app, "getApplicationUid", int.class);
        uidForPid = BackgroundHost.method(android.os.Process.class, "getUidForPid", int.class, int.class);
        thaw = BackgroundHost.method(opt, "unfreezeAppLSP", void.class, app, int.class);
        getFreezer = BackgroundHost.method(am, "getFreezer", freezer);
        binder = binderMethod(freezer);
    }

    static Method binderMethod(Class<?> freezer) throws NoSuchMethodException {
        return BackgroundHost.method(freezer, "freezeBinder", int.class, int.class, boolean.class, int.class);
    }

    /**
     * Calls freezeBinder(pid, false, 0). Any nonzero result becomes an IOException, which keeps
     * the caller's marker on disk for a retry.
     */
    static void recoverBinder(Method binder, Object freezer, int pid)
            throws ReflectiveOperationException, IOException {
        if ((int) binder.invoke(freezer, pid, false, 0) != 0) {
            throw new IOException("Binder recovery failed");
        }
    }

    static BackgroundFreezerAccess install(XposedModule module, ClassLoader loader, BackgroundHost host,
            Eligibility eligibility, Eligibility blockFreeze) throws ReflectiveOperationException {
        var access = new BackgroundFreezerAccess(loader, host, eligibility);
        Class<?> app = BackgroundHost.target(loader, "am.ProcessRecord");
        Method freeze = BackgroundHost.method(BackgroundHost.target(loader, "am.CachedAppOptimizer$FreezeHandler"),
                "freezeProcess", void.class, app);
        Method setProcessFrozen = BackgroundHost.method(BackgroundHost.target(loader, "am.Freezer"),
                "setProcessFrozen", void.class, int.class, int.class, boolean.class);
        Method cleanup = BackgroundHost.method(BackgroundHost.target(loader, "am.CachedAppOptimizer"),
                "onCleanupApplicationRecordLocked", void.class, app);
        // The veto runs under mProcLock and only when the manager is available. A vetoed process
        // is unfrozen through the optimizer, and the framework freeze is skipped.
        XposedInterface.HookHandle freezeHook = BackgroundHost.hook(module, freeze, chain -> {
            var process = chain.getArg(0);
            var manager = host.manager();
            if (manager != null) {
                synchronized (access.procLock.get(manager)) {
                    if (blockFreeze.shouldFreeze(process)) {
                        access.thaw.invoke(access.optimizerOwner.get(chain.getThisObject()), process, 0);
                        return null;
                    }
                }
            }
            if (!host.enabled() || !eligibility.shouldFreeze(process)) {
                return chain.proceed();
            }
            // The outer Target is saved and restored in finally, so nested calls work and no stale
            // Target is left to match an unrelated later setProcessFrozen.
            var previous = access.target.get();
            access.target.set(new Target(access.optimizerOwner.get(chain.getThisObject()), process,
                    (int) access.pid.invoke(process), (long) access.sequence.invoke(process)));
            try {
                return chain.proceed();
            } finally {
                if (previous == null) {
                    access.target.remove();
                } else {
                    access.target.set(previous);
                }
            }
        });
        // Held outside the try so that, if a later registration throws, the hooks already
        // installed are removed again.
        XposedInterface.HookHandle setFrozenHook = null;
        try {
            setFrozenHook = module.hook(setProcessFrozen)
                    .setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                    .intercept(access::apply);
            // After the framework cleans up a record, each owned entry for that record is passed
            // to retire 500 ms later. retire drops the entry only if its pid no longer matches the
            // stored identity.
            BackgroundHost.hook(module, cleanup, chain -> {
                var result = chain.proceed();
                for (var entry : access.owned.values()) {
                    if (entry.target.process == chain.getArg(0)) {
                        host.worker.postDelayed(() -> access.retire(entry), 500);
                    }
                }
                return result;
            });
        } catch (RuntimeException failure) {
            freezeHook.unhook();
            if (setFrozenHook != null) {
                setFrozenHook.unhook();
            }
            throw failure;
        }
        // Reported only after all three hooks are in place.
        host.freezerEvent("V2_READY");
        return access;
    }

    /**
     * setProcessFrozen(pid, uid, frozen): a thaw goes to thawOwned. A freeze is taken over only
     * when this thread's Target matches the pid, has a positive sequence, and the process still
     * shows the same sequence, eligibility and uid. In every other case the framework call runs.
     */
    private Object apply(XposedInterface.Chain chain) throws Throwable {
        var processId = (int) chain.getArg(0);
        var applicationUid = (int) chain.getArg(1);
        if (!(boolean) chain.getArg(2)) {
            return thawOwned(chain, processId);
        }
        var entry = target.get();
        if (entry == null || entry.pid != processId || entry.sequence <= 0 || !host.enabled()) {
            return chain.proceed();
        }
        try {
            if ((long) sequence.invoke(entry.process) != entry.sequence
                    || !eligibility.shouldFreeze(entry.process)
                    || (int) processUid.invoke(entry.process) != applicationUid) {
                return chain.proceed();
            }
            // Read before the write so the stored start time describes the process actually
            // frozen. It throws for pid <= 1 or uid outside 10000..99999, which falls back to the
            // framework.
            var identity = identity(processId, applicationUid);
            // The write comes before the put, so a failed write records nothing and the framework
            // freeze runs instead.
            setV2(processId, applicationUid, true);
            owned.put(processId, new Owned(entry, applicationUid, identity.start));
            logOnce("V2_APPLIED");
            // Returning without proceeding suppresses the framework's own freeze.
            return null;
        } catch (IOException | ErrnoException | ReflectiveOperationException | RuntimeException failure) {
            logOnce("V2_FALLBACK_API_" + failure.getClass().getSimpleName());
            return chain.proceed();
        }
    }

    /**
     * Only pids in owned are handled here. An entry whose pid is gone or reused is forgotten, and
     * the framework thaw runs.
     */
    private Object thawOwned(XposedInterface.Chain chain, int processId) throws Throwable {
        var previous = owned.get(processId);
        if (previous == null) {
            return chain.proceed();
        }
        if (!sameProcess(previous)) {
            forget(previous);
            return chain.proceed();
        }
        try {
            setV2(processId, previous.uid, false);
        } catch (IOException | ErrnoException failure) {
            logOnce("V2_THAW_FALLBACK_API");
            chain.proceed();
        }
        forget(previous);
        logOnce("V2_THAWED");
        return null;
    }

    /**
     * NoSuchFileException, raised for a missing /proc entry or a changed uid, means the process is
     * gone. Other IOExceptions, such as an unmanaged pid or uid, propagate.
     */
    private boolean sameProcess(Owned previous) throws IOException, ReflectiveOperationException {
        try {
            return identity(previous.target.pid, previous.uid).start == previous.start;
        } catch (NoSuchFileException gone) {
            return false;
        }
    }

    private void forget(Owned previous) {
        owned.remove(previous.target.pid, previous);
    }

    private void retire(Owned previous) {
        try {
            if (!sameProcess(previous)) {
                forget(previous);
            }
        } catch (IOException | ReflectiveOperationException failure) {
            logOnce("CLEANUP_" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Takes the manager monitor and then mProcLock. For each owned entry whose process is still
     * alive and whose record keeps the same pid and sequence but is no longer eligible, it asks
     * the optimizer to unfreeze the process. The first failure ends the pass.
     */
    void reconcile() {
        var manager = host.manager();
        if (manager == null || owned.isEmpty()) {
            return;
        }
        try {
            synchronized (manager) {
                synchronized (procLock.get(manager)) {
                    for (var previous : owned.values()) {
                        var entry = previous.target;
                        if (!sameProcess(previous)) {
                            forget(previous);
                            continue;
                        }
                        // Skips a record that now has a different pid or start sequence, and skips
                        // any process that is still eligible.
                        if ((int) pid.invoke(entry.process) != entry.pid
                                || (long) sequence.invoke(entry.process) != entry.sequence
                                || eligibility.shouldFreeze(entry.process)) {
                            continue;
                        }
                        thaw.invoke(entry.optimizer, entry.process, 0);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            logOnce("RECONCILE_" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Journal files are named <pid>-<n>, where pid is 1 to 9 digits with no leading zero.
     */
    void recoverLegacySignals(File base) {
        try {
            var directory = new File(base, "background-signals");
            if (!directory.isDirectory()) {
                return;
            }
            // Binds markers to the current boot. Markers written under another boot fail the check
            // in recoverMarker and are deleted without action.
            var boot = Files.readString(Path.of("/proc/sys/kernel/random/boot_id")).trim();
            if (boot.isEmpty()) {
                throw new IOException("missing boot identity");
            }
            var entries = directory
                    .listFiles((File ignored, String name) -> name.matches("[1-9][0-9]{0,8}-[0-9]+"));
            if (entries == null) {
                throw new IOException("signal journal entries");
            }
            // The Freezer is fetched only when there is at least one marker to process.
            var freezer = entries.length == 0 ? null : getFreezer.invoke(host.manager());
            var incomplete = false;
            for (var entry : entries) {
                try {
                    recoverMarker(entry, freezer, boot);
                } catch (IOException | ErrnoException | ReflectiveOperationException | RuntimeException failure) {
                    incomplete = true;
                    logOnce("KILL19_RECOVERY_" + failure.getClass().getSimpleName());
                }
            }
            // A marker that failed stays on disk, and the whole scan repeats after 5 s until every
            // marker succeeds.
            if (incomplete) {
                host.worker.postDelayed(() -> recoverLegacySignals(base), 5_000);
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            logOnce("KILL19_JOURNAL_" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Marker content is "<boot> <pid> <uid> <start>". For file 1234-7 holding "<boot> 1234 10123
     * 98765", the process is resumed only if pid 1234 still has uid 10123, start time 98765, and a
     * stopped state.
     */
    private void recoverMarker(File entry, Object freezer, String boot)
            throws IOException, ErrnoException, ReflectiveOperationException {
        var marker = new AtomicFile(entry);
        var values = new String(marker.readFully(), StandardCharsets.UTF_8).split(" ");
        var process = Integer.parseInt(entry.getName().split("-", 2)[0]);
        // Content that does not have four fields, has another boot value, or names a different pid
        // is deleted untouched. A non-numeric pid or uid throws, which keeps the marker.
        if (values.length == 4 && boot.equals(values[0]) && process == Integer.parseInt(values[1])) {
            var application = Integer.parseInt(values[2]);
            try {
                var identity = identity(process, application);
                if (identity.start == Long.parseLong(values[3]) && identity.stopped) {
                    // Binder state is recovered before SIGCONT, so the process does not resume
                    // with its binder still frozen.
                    recoverBinder(binder, freezer, process);
                    Os.kill(process, OsConstants.SIGCONT);
                    host.freezerEvent("KILL19_RECOVERED");
                }
            } catch (NoSuchFileException ignored) {
                // The process is gone or its pid now belongs to another UID.
            } catch (ErrnoException failure) {
                // ESRCH means the process has already exited, so the marker is treated as done.
                if (failure.errno != OsConstants.ESRCH) {
                    throw failure;
                }
            }
        }
        // Reached on success, on a content mismatch, and when the process is gone.
        marker.delete();
    }

    private Identity identity(int processId, int applicationUid)
            throws IOException, ReflectiveOperationException {
        // Only app uids from 10000 to 99999 with a pid above 1 are accepted. Anything else is
        // reported as unmanaged.
        if (processId <= 1 || applicationUid < 10_000 || applicationUid >= 100_000) {
            throw new IOException("unmanaged process");
        }
        var stat = Files.readString(Path.of(
                "/proc", Integer.toString(processId), "stat"));
        // The uid is checked after stat is read. A mismatch means the pid now belongs to another
        // app, and callers treat it like a vanished process.
        if ((int) uidForPid.invoke(null, processId) != applicationUid) {
            throw new NoSuchFileException("changed UID");
        }
        return parseStat(stat);
    }

    /**
     * The last ')' is used because the command name may contain spaces or parentheses. For "1234
     * (a) b) S 1 ...", the text after ") " starts with the state S, and index 19 is the starttime
     * field, so at least 20 fields are required.
     */
    static Identity parseStat(String stat) throws IOException {
        var close = stat.lastIndexOf(')');
        if (close < 0 || close + 2 >= stat.length()) {
            throw new IOException("invalid process stat");
        }
        var fields = stat.substring(close + 2).split(" ");
        if (fields.length < 20) {
            throw new IOException("missing process start time");
        }
        try {
            return new Identity(Long.parseLong(fields[19]), "T".equals(fields[0]) || "t".equals(fields[0]));
        } catch (NumberFormatException invalid) {
            throw new IOException("invalid process start time", invalid);
        }
    }

    private static void setV2(int processId, int applicationUid, boolean frozen)
            throws IOException, ErrnoException {
        // For pid 4321 and uid 10123, the expected cgroup is /uid_10123/pid_4321, either directly
        // or under /apps.
        var processCgroup = "/uid_" + applicationUid + "/pid_" + processId;
        var cgroup = Path.of("/proc", Integer.toString(processId), "cgroup");
        var cgroups = Files.readAllLines(cgroup);
        var relative = cgroups.contains("0::/apps" + processCgroup) ? "/apps" + processCgroup
                : cgroups.contains("0::" + processCgroup) ? processCgroup : null;
        if (relative == null) {
            throw new IOException("per-process cgroup missing");
        }
        var processDirectory = Path.of("/sys/fs/cgroup" + relative);
        // cgroup.procs must hold exactly this pid, so the freeze can never also stop another
        // process.
        if (!Files.readString(processDirectory.resolve("cgroup.procs")).trim().equals(Integer.toString(processId))) {
            throw new IOException("cgroup membership is not exclusive");
        }
        // O_NOFOLLOW refuses a symlink as the final path component. The file receives a single
        // byte, '1' to freeze or '0' to thaw.
        var freeze = Os.open(processDirectory.resolve("cgroup.freeze").toString(),
                OsConstants.O_WRONLY | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW, 0);
        try {
            var bytes = new byte[] {(byte) (frozen ? '1' : '0')};
            if (Os.write(freeze, bytes, 0, bytes.length) != bytes.length) {
                throw new IOException("cgroup write incomplete");
            }
        } finally {
            Os.close(freeze);
        }
    }

    private void logOnce(String key) {
        if (logged.add(key)) {
            host.freezerEvent(key);
        }
    }
}
