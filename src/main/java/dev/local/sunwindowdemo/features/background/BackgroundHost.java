/*
 * Hooks the system server to follow which app uids are foreground, visible, playing media or using
 * GPS, and combines these signals with a policy snapshot read from a content provider to decide
 * background restrictions. install builds the single live host and wires the hooks, and a hook
 * that fails only logs that it is unavailable. Config loading waits until the activity manager's
 * systemReady hook posts connect to the worker thread. Config reloads, package changes and signal
 * changes publish a new immutable Snapshot, stamp per-uid change times, nudge the wake lock,
 * playback and freezer helpers and schedule an oom-adjust recompute on the worker.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class BackgroundHost {
  /**
   * Both flags are off and there are no rules, so EMPTY reports enabled() as false.
   * bootPolicyConfigured compares against EMPTY by identity, so any published payload counts as
   * configured.
   */
  private static final BackgroundPolicy.Settings DISABLED = new BackgroundPolicy.Settings(
      false, false, Map.of());
  private static final Snapshot EMPTY = new Snapshot(DISABLED, Map.of(), Map.of());
  /**
   * Bounds launchQueue; when it is full, the oldest event is dropped to make room.
   */
  private static final int MAX_PENDING_LAUNCHES = 256;
  private final Consumer<String> log;
  /**
   * Replaced whole, never mutated; decision methods copy it into a local so that one decision
   * reads one consistent snapshot.
   */
  private volatile Snapshot state = EMPTY;
  /**
   * These signal sets are swapped for immutable copies on change, so readers on other threads
   * never see a partial update.
   */
  private volatile Set<Integer> visibleWindows = Set.of();
  private volatile Set<Integer> playback = Set.of();
  private volatile Set<Integer> gps = Set.of();
  /**
   * Last process state per tracked uid. A key being present means the uid is currently active,
   * which wakeLockRule requires.
   */
  private final Map<Integer, Integer> uidStates = new ConcurrentHashMap<>();
  /**
   * Keyed by process controller object, so a uid counts as visible while any of its processes is
   * still in the map.
   */
  private final Map<Object, Integer> nativeVisible = new ConcurrentHashMap<>();
  /**
   * Uptime stamps of the last change for each managed uid. Entries are dropped in publish once a
   * uid stops being managed.
   */
  private final Map<Integer, WorkChange> foregroundChanges = new ConcurrentHashMap<>();
  /**
   * Set only when the matching hooks installed completely. Restrictive decisions refuse to act
   * while any required flag is false.
   */
  private volatile boolean uidStateReady;
  private volatile boolean visibilityReady;
  private volatile boolean playbackReady;
  private volatile boolean gpsReady;
  /**
   * Process names already sent to the provider, per package, capped at 64 names each.
   */
  private final Map<String, Set<String>> reportedProcesses = new ConcurrentHashMap<>();
  /**
   * Stored once so that removeCallbacks and hasCallbacks match the same Runnable instance that was
   * posted.
   */
  private final Runnable recalculate = this::recalculate;
  private final Runnable reload = this::reload;
  private final ArrayDeque<Bundle> launchQueue = new ArrayDeque<>();
  private final BackgroundAccountPolicy accountPolicy = new BackgroundAccountPolicy();
  /**
   * Guarded by the launchQueue monitor. launchFlushFailures counts consecutive failed flushes on
   * the worker.
   */
  private boolean launchFlushScheduled;
  private int launchFlushFailures;
  private volatile BackgroundWakeLockAccess wakeLockAccess;
  private BackgroundFreezerAccess freezerAccess;
  private volatile BackgroundPlaybackAccess playbackAccess;
  /**
   * Single background thread that serializes connect, reload, recalculate, launch flushing and
   * provider calls.
   */
  final Handler worker;
  private volatile boolean configLive;
  private HostSnapshot config;
  private volatile Object manager;
  private Context context;
  private Method recompute;
  /**
   * Most recently installed host; the static entry points read it once into a local and return
   * quietly while it is null.
   */
  private static volatile BackgroundHost live;

  private BackgroundHost(Consumer<String> log) {
    this.log = log;
    HandlerThread thread = new HandlerThread("NativeComplements-Background",
        android.os.Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  public static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
    BackgroundHost host = new BackgroundHost(log);
    // Published before any hook is installed, so hooks that fire straight away already find the
    // host.
    live = host;
    host.installUidState(module, loader);
    host.installVisibleActivities(module, loader);
    try {
      host.wakeLockAccess = BackgroundWakeLockAccess.install(module, loader, host);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      host.unavailable("WAKE_LOCK", failure);
    }
    try {
      BackgroundBootAccess.install(module, loader, host);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      host.unavailable("AUTOSTART_BOOT", failure);
    }
    try {
      BackgroundStartAccess.install(module, loader, host);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      host.unavailable("AUTOSTART_PROCESS", failure);
    }
    try {
      BackgroundBindAccess.install(module, loader, host);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      host.unavailable("LAUNCH", failure);
    }
    host.installConnection(module, loader);
    BackgroundProcessAccess.install(module, loader, host, log);
    try {
      BackgroundProviderAccess.install(module, loader, host);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      host.unavailable("PROVIDER_RECOVERY", failure);
    }
    BackgroundGpsAccess.install(module, loader, host, log);
  }

  /**
   * Replaces the visible set and stamps every uid that entered or left it. Example: current
   * {10050, 10060}, owners (10060, 10070, 1000) gives next {10060, 10070}; 10050 and 10070 are
   * stamped and 1000 is ignored.
   */
  public static void visibleWindows(int... owners) {
    BackgroundHost host = live;
    if (host == null) return;
    Set<Integer> next = new HashSet<>();
    // Only application uids of the first user range are tracked.
    for (int uid : owners) if (uid >= 10000
        && uid < 100000) next.add(uid);
    Set<Integer> current = host.visibleWindows;
    // An unchanged set returns early, so repeated reports do not bump change stamps.
    if (current.equals(next)) return;
    host.visibleWindows = Set.copyOf(next);
    for (int uid : current) if (!host.visibleWindows.contains(uid)) host.recordForegroundChange(uid);
    for (int uid : host.visibleWindows) if (!current.contains(uid)) host.recordForegroundChange(uid);
    if (host.enabled()) host.protectionChanged();
  }

  /**
   * Parking a hidden window needs every signal ready, a managed uid and no playback or GPS. Any
   * signal that is not ready yields false.
   */
  public static boolean canParkHiddenWindow(int uid) {
    BackgroundHost host = live;
    return host != null && host.strictSignalsReady() && host.playbackReady
        && host.gpsReady && host.enabled() && host.state.apps.containsKey(uid)
        && !host.playback.contains(uid) && !host.gps.contains(uid);
  }

  /**
   * Foreground, GPS and playback protect even while the policy is disabled. A keepActive rule
   * counts only when enabled and the uid maps to a package.
   */
  public static boolean protectsFromCleanup(int uid) {
    BackgroundHost host = live;
    if (host == null) return false;
    String pkg = host.state.apps.get(uid);
    return host.foreground(uid) || host.gps.contains(uid) || host.playback.contains(uid)
        || (host.enabled() && pkg != null && host.state.settings.rule(pkg).keepActive());
  }

  /**
   * Captures the activity manager instance and its mContext when systemReady runs, and resolves
   * updateOomAdjLocked(int) for recalculate. If this fails, manager stays null and recalculate
   * does nothing.
   */
  private void installConnection(XposedModule module, ClassLoader loader) {
    try {
      Class<?> meta = target(loader, "am.ActivityManagerService");
      Method ready = method(meta, "systemReady", void.class, Runnable.class, type(loader,
          "com.android.server.utils.TimingsTraceAndSlog"));
      Field contextField = field(meta, "mContext", Context.class);
      recompute = method(meta, "updateOomAdjLocked", void.class, int.class);
      hook(module, ready, chain -> {
        Object instance = chain.getThisObject();
        Context system = (Context) contextField.get(instance);
        // connect runs on the worker, outside the systemReady call, and the original method always
        // proceeds.
        worker.post(() -> connect(instance, system));
        return chain.proceed();
      });
    } catch (ReflectiveOperationException | RuntimeException failure) {
      unavailable("CONFIG", failure);
    }
  }

  private void installUidState(XposedModule module, ClassLoader loader) {
    try {
      Class<?> meta = target(loader, "wm.MirrorActiveUids");
      Method active = method(meta, "onUidActive", void.class, int.class, int.class);
      Method change = method(meta, "onUidProcStateChanged", void.class, int.class, int.class);
      Method inactive = method(meta, "onUidInactive", void.class, int.class);
      // Process states up to 2 count as foreground.
      XposedInterface.Hooker update = chain -> {
        // The original method runs first, and the hook only observes its arguments.
        Object result = chain.proceed();
        int uid = (int) chain.getArg(0);
        if (uid >= 10000 && uid < 100000) {
          int state = (int) chain.getArg(1);
          // A change is stamped only when the state crosses the foreground threshold. Example:
          // previous 5 and new 2 gives false != true, so it is stamped; previous 1 and new 2 is
          // not stamped.
          Integer previous = uidStates.put(uid, state);
          if ((previous != null && previous <= 2)
              != (state <= 2)
              && recordForegroundChange(uid)) protectionChanged();
          // A null previous means the uid just became active, which can make wakeLockRule return a
          // rule, so wake locks are refreshed.
          if (previous == null) refreshWakeLocks(uid);
        }
        return result;
      };
      hook(module, active, update);
      hook(module, change, update);
      hook(module, inactive, chain -> {
        Object result = chain.proceed();
        int uid = (int) chain.getArg(0);
        // No uid range check here; remove simply returns null for uids that were never tracked.
        Integer previous = uidStates.remove(uid);
        if (previous != null && previous <= 2
            && recordForegroundChange(uid)) protectionChanged();
        refreshWakeLocks(uid);
        return result;
      });
      // Reached only after all three hooks installed, so a partial failure leaves uid state not
      // ready.
      uidStateReady = true;
    } catch (ReflectiveOperationException | RuntimeException failure) {
      unavailable("UID_STATE", failure);
    }
  }

  private void installVisibleActivities(XposedModule module, ClassLoader loader) {
    try {
      Class<?> meta = target(loader, "wm.VisibleActivityProcessTracker");
      Class<?> process = target(loader, "wm.WindowProcessController");
      Class<?> record = target(loader, "wm.VisibleActivityProcessTracker$CpuTimeRecord");
      Method visible = method(meta, "onAnyActivityVisible", void.class, process);
      Method hidden = method(meta, "onAllActivitiesInvisible", void.class, process);
      // removeProcess returns a CpuTimeRecord, so the expected return type is that nested class.
      Method removed = method(meta, "removeProcess", record, process);
      Field ownerField = field(process, "mUid", int.class);
      hook(module, visible, chain -> {
        Object result = chain.proceed();
        Object wpc = chain.getArg(0);
        int uid = ownerField.getInt(wpc);
        if (uid >= 10000 && uid < 100000
            && nativeVisible.put(wpc, uid) == null && recordForegroundChange(uid)) protectionChanged();
        return result;
      });
      XposedInterface.Hooker release = chain -> {
        Object result = chain.proceed();
        Integer uid = nativeVisible.remove(chain.getArg(0));
        // Each hidden or removed process that was being tracked stamps its uid, even if another
        // process of the same uid is still visible.
        if (uid != null && recordForegroundChange(uid)) protectionChanged();
        return result;
      };
      hook(module, hidden, release);
      hook(module, removed, release);
      visibilityReady = true;
    } catch (ReflectiveOperationException | RuntimeException failure) {
      unavailable("VISIBILITY", failure);
    }
  }

  private void connect(Object instance, Context system) {
    // Runs only on the worker. Once context is set, any later or retried call returns at once.
    if (context != null) return;
    ContentObserver observer = new ContentObserver(worker) {
      @Override
      public void onChange(boolean selfChange) { reload() ; }
    };
    try {
      config = HostSnapshot.open(system, "background_management");
      system.getContentResolver().registerContentObserver(BackgroundStore.URI, false, observer);
      IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
      filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
      filter.addDataScheme("package");
      system.registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignored, Intent intent) { reload() ; }
      }, filter, null, worker, Context.RECEIVER_NOT_EXPORTED);
    } catch (RuntimeException failure) {
      // On failure the observer is unregistered again, context stays null and connect retries
      // after 5 seconds with the same arguments.
      try { system.getContentResolver().unregisterContentObserver(observer); }
      catch (RuntimeException ignored) { }
      unavailable("CONNECT", failure);
      worker.postDelayed(() -> connect(instance, system), 5_000);
      return;
    }
    // manager and context are set only after both registrations succeeded, so recalculate and
    // moduleInstalled never see a half-connected host.
    manager = instance;
    context = system;
    try {
      // A cached payload is applied before the provider answers, but only while the module package
      // is still installed.
      Bundle cached = config.cached();
      if (cached != null && moduleInstalled()) publish(cached);
    } catch (RuntimeException failure) {
      unavailable("AUTOSTART_BOOT_CACHE", failure);
    }
    reload();
    // freezerAccess is supplied later through freezerAccess(...) and may still be null here.
    if (freezerAccess != null) freezerAccess.recoverLegacySignals(HostSnapshot.directory(system));
    BackgroundCpuQuotaRecovery.restore(this, system, HostSnapshot.directory(system));
    if (wakeLockAccess != null) wakeLockAccess.connect(system);
    try {
      playbackAccess = new BackgroundPlaybackAccess(this);
      playbackAccess.connect(system);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      unavailable("PLAYBACK", failure);
    }
  }

  private void reload() {
    // Drops any queued retry so that a provider change and a timed retry cannot run reload twice.
    worker.removeCallbacks(reload);
    try {
      HostSnapshot.Result result = config.read(() -> {
        return context.getContentResolver().call(
            BackgroundStore.URI, "read", null, new Bundle());
      });
      if (result.report()) log.accept("BACKGROUND_CONFIG " + result.summary());
      // When the result is not live, configLive is cleared before publishing so that consumers see
      // a non-live policy. When it is live, configLive is set only after the new state is
      // published.
      if (!result.live()) configLive = false;
      // With no live config and the module package gone, publish(null) resets the state to EMPTY.
      if (!result.live() && !moduleInstalled()) { publish(null); return; }
      publish(result.config());
      configLive = result.live();
      // A non-live result is still published and then retried after the delay from
      // config.retryDelay, which gets 3000 ms as its argument.
      if (!result.live()) worker.postDelayed(reload, config.retryDelay(3_000L));
    } catch (RuntimeException failure) {
      // A failed read skips publish and its package scan: it drops to EMPTY, clears the change
      // stamps, nudges the helpers, queues a delayed recompute and retries after 10 seconds.
      configLive = false;
      state = EMPTY;
      refreshWakeLocks();
      foregroundChanges.clear();
      refreshPlayback();
      if (freezerAccess != null) freezerAccess.reconcile();
      recomputeLater();
      unavailable("CONFIG_READ", failure);
      worker.postDelayed(reload, 10_000L);
    }
  }

  private boolean moduleInstalled() {
    try {
      // Only NameNotFoundException means not installed; any other exception reaches the caller.
      context.getPackageManager().getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  private void publish(Bundle payload) {
    // A null payload still builds the settings, but the state becomes EMPTY below.
    BackgroundPolicy.Settings settings = BackgroundStore.settings(payload);
    BackgroundStore.WakeLockSettings wakeLocks = BackgroundStore.wakeLockSettings(payload);
    Map<Integer, String> apps = new HashMap<>();
    Set<Integer> shared = new HashSet<>();
    // The installed-package scan runs only when background or wake lock management is enabled;
    // otherwise apps stays empty.
    if (settings.enabled() || wakeLocks.enabled()) {
      Set<Integer> seen = new HashSet<>();
      for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(
          PackageManager.MATCH_DIRECT_BOOT_UNAWARE | PackageManager.MATCH_DIRECT_BOOT_AWARE)) {
        // A uid shared by several packages is dropped entirely, eligible or not. Example: two
        // packages with uid 10123 make the second seen.add fail, so 10123 is removed from apps.
        if (!seen.add(app.uid)) shared.add(app.uid);
        if (BackgroundStore.eligible(app)) apps.put(app.uid, app.packageName);
      }
      shared.forEach(apps::remove);
    }
    // Captured before state is replaced, so the freezer and recompute steps below know whether the
    // old policy was active.
    boolean old = enabled();
    Map<Integer, BackgroundStore.WakeLockRule> targets = new HashMap<>();
    if (wakeLocks.enabled()) apps.forEach((uid, pkg) -> {
      BackgroundStore.WakeLockRule rule = wakeLocks.rule(pkg);
      if (rule != null) targets.put(uid, rule);
    });
    Snapshot previous = state;
    state = payload == null ? EMPTY : new Snapshot(
        settings, Map.copyOf(apps), Map.copyOf(targets));
    // Runs after state is replaced, so recordForegroundChange checks the new apps map. It stamps
    // uids whose enablement, package mapping or rule changed, which restarts their grace windows.
    apps.forEach((uid, pkg) -> {
      if (previous.settings.enabled() != settings.enabled() || !pkg.equals(previous.apps.get(uid))
          || !previous.settings.rule(pkg).equals(settings.rule(pkg))) recordForegroundChange(uid);
    });
    refreshWakeLocks();
    // Stamps and reported processes of uids or packages that are no longer managed are discarded.
    foregroundChanges.keySet().retainAll(apps.keySet());
    refreshPlayback();
    reportedProcesses.keySet().retainAll(Set.copyOf(apps.values()));
    // The freezer is reconciled only when the old policy was enabled.
    if (freezerAccess != null && old) freezerAccess.reconcile();
    // A recompute is needed if protection was on before or is on now.
    if (old || settings.enabled()) protectionChanged();
  }

  void playback(Set<Integer> active) {
    if (playback.equals(active)) return;
    Set<Integer> previous = playback;
    playback = Set.copyOf(active);
    // Playback changes pass false, so they keep the existing playbackReview stamp; GPS changes
    // pass true and move it.
    workChanged(previous, playback, false);
    refreshWakeLocks();
    if (enabled()) protectionChanged();
  }

  void playbackReady(boolean ready) {
    if (playbackReady == ready) return;
    playbackReady = ready;
    refreshWakeLocks();
    // Becoming ready triggers a playback refresh; losing readiness only refreshes wake locks.
    if (ready) refreshPlayback();
  }

  void gpsReady() { gpsReady = true; refreshWakeLocks(); }

  void gps(Set<Integer> active) {
    if (gps.equals(active)) return;
    Set<Integer> previous = gps;
    gps = Set.copyOf(active);
    workChanged(previous, gps, true);
    refreshWakeLocks();
    if (enabled()) protectionChanged();
  }

  /**
   * Stamps the symmetric difference of the two sets, that is, only the uids whose work state
   * flipped.
   */
  private void workChanged(Set<Integer> previous, Set<Integer> next, boolean reviewPlayback) {
    for (int uid : previous) if (!next.contains(uid)) recordWorkChange(uid, reviewPlayback);
    for (int uid : next) if (!previous.contains(uid)) recordWorkChange(uid, reviewPlayback);
  }

  /**
   * Wake lock targets are always reviewable once the signals are ready. Other apps need the policy
   * enabled, playback protection and some freeze action, or no batch and a mode other than ALLOW.
   */
  boolean canReviewPlayback(int uid) {
    Snapshot current = state;
    String pkg = current.apps.get(uid);
    if (pkg == null || !playbackReady || !strictSignalsReady() || foreground(uid)) return false;
    if (current.wakeLocks.containsKey(uid)) return true;
    if (!current.settings.enabled()) return false;
    BackgroundPolicy.AppRule rule = current.settings.rule(pkg);
    return rule.playbackProtected() && (rule.batch() == BackgroundPolicy.Action.FREEZE
        || rule.actions().containsValue(BackgroundPolicy.Action.FREEZE)
        || (rule.batch() == null && rule.mode() != BackgroundPolicy.Mode.ALLOW));
  }

  private boolean recordForegroundChange(int uid) { return recordWorkChange(uid, true); }

  /**
   * Returns false for unmanaged uids, and callers use that to skip protectionChanged. Stamps only
   * increase: max(now, previous + 1). Example: previous 5000 and now 5000 gives 5001.
   * playbackReview moves only when requested, otherwise it is kept, or 0 when there is no previous
   * stamp.
   */
  private boolean recordWorkChange(int uid, boolean playbackReview) {
    if (!state.apps.containsKey(uid)) return false;
    foregroundChanges.compute(uid, (ignored, previous) -> {
      long next = Math.max(SystemClock.uptimeMillis(),
          previous == null ? 1L : previous.wakeLock + 1L);
      return new WorkChange(next, playbackReview ? next
          : previous == null ? 0L : previous.playbackReview);
    });
    refreshWakeLocks(uid);
    if (playbackReview) refreshPlayback();
    return true;
  }

  private void refreshPlayback() {
    BackgroundPlaybackAccess access = playbackAccess;
    if (access != null) access.refreshLater();
  }

  /**
   * 0 means no change was recorded for this uid.
   */
  long foregroundChange(int uid) {
    WorkChange change = foregroundChanges.get(uid);
    return change == null ? 0 : change.wakeLock;
  }

  long playbackReviewChange(int uid) {
    WorkChange change = foregroundChanges.get(uid);
    return change == null ? 0 : change.playbackReview;
  }

  boolean strictSignalsReady() { return uidStateReady && visibilityReady; }

  /**
   * A uid with no recorded state defaults to Integer.MAX_VALUE, so it is never foreground through
   * uidStates.
   */
  boolean foreground(int uid) {
    return visibleWindows.contains(uid) || nativeVisible.containsValue(uid)
        || uidStates.getOrDefault(uid, Integer.MAX_VALUE)
            <= 2;
  }

  boolean visibleWindow(int uid) { return visibleWindows.contains(uid); }

  boolean working(int uid, BackgroundPolicy.AppRule rule) {
    return gps.contains(uid) || (rule.playbackProtected() && playback.contains(uid));
  }

  /**
   * Limiting needs every signal ready and the uid neither foreground nor doing GPS or playback
   * work.
   */
  boolean canLimitWakeLock(int uid) {
    return strictSignalsReady() && playbackReady && gpsReady
        && !foreground(uid) && !gps.contains(uid) && !playback.contains(uid);
  }

  boolean enabled() { return state.settings.enabled(); }

  boolean wakeLocksConfigured() { return !state.wakeLocks.isEmpty(); }

  Set<Integer> activeUids() { return uidStates.keySet(); }

  /**
   * A null pkg skips the package check. A rule is returned only for an active uid that can
   * currently be limited.
   */
  BackgroundStore.WakeLockRule wakeLockRule(int uid, String pkg) {
    Snapshot current = state;
    BackgroundStore.WakeLockRule rule = current.wakeLocks.get(uid);
    return rule != null && (pkg == null || pkg.equals(current.apps.get(uid)))
        && uidStates.containsKey(uid) && canLimitWakeLock(uid) ? rule : null;
  }

  /**
   * Skips the refresh for uids that have no wake lock rule.
   */
  private void refreshWakeLocks(int uid) {
    if (state.wakeLocks.containsKey(uid)) refreshWakeLocks();
  }

  private void refreshWakeLocks() {
    BackgroundWakeLockAccess access = wakeLockAccess;
    if (access != null) access.requestRefresh();
  }

  void freezerAccess(BackgroundFreezerAccess access) { freezerAccess = access; }

  Object manager() { return manager; }

  Context context() { return context; }

  BackgroundPolicy.AppRule rule(ApplicationInfo app) {
    Snapshot current = state;
    return managed(current, app) ? current.settings.rule(app.packageName) : null;
  }

  boolean bootPolicyConfigured() { return state != EMPTY; }

  boolean coldPolicyReady() { return configLive && enabled(); }

  /**
   * The checks run in order: a UI request always passes, then the call is left native unless
   * config and signals are fully ready and both sides are managed. Next come allow rules and work,
   * then 10-second grace windows after foreground changes, and finally the account rate limit.
   * Example: now 50000 and a target stamp of 45000 gives 5000 < 10000, so the result is
   * ALLOWED_NATIVE.
   */
  String accountDecision(int caller, ApplicationInfo app, String operation, boolean uiRequested) {
    Snapshot current = state;
    String callerPackage = current.apps.get(caller);
    if (uiRequested) return "ALLOWED_ACCOUNT_UI";
    if (!configLive || !current.settings.managesAutostart() || !strictSignalsReady()
        || !playbackReady || !gpsReady || callerPackage == null || !managed(current, app)) {
      return "ALLOWED_NATIVE";
    }
    BackgroundPolicy.AppRule target = current.settings.rule(app.packageName);
    BackgroundPolicy.AppRule source = current.settings.rule(callerPackage);
    if (target.autostart() || target.keepActive()
        || target.mode() == BackgroundPolicy.Mode.ALLOW
        || source.keepActive()
        || source.mode() == BackgroundPolicy.Mode.ALLOW
        || foreground(app.uid) || working(app.uid, target) || working(caller, source)) {
      return "ALLOWED_NATIVE";
    }
    long now = SystemClock.uptimeMillis();
    long targetForegroundChange = foregroundChange(app.uid);
    // A stamp above now is possible because recordWorkChange adds 1 to the previous stamp, and it
    // counts as recent.
    if (targetForegroundChange > now || (targetForegroundChange != 0
        && now - targetForegroundChange < 10_000)) return "ALLOWED_NATIVE";
    boolean callerForeground = foreground(caller);
    boolean self = caller == app.uid;
    // A foreground caller may add accounts before the restrictable check applies.
    if ("ACCOUNT_ADD".equals(operation) && callerForeground) {
      return "ALLOWED_ACCOUNT_VISIBLE";
    }
    if (!BackgroundAccountPolicy.restrictable(
        operation, uiRequested, callerForeground, self)) return "ALLOWED_NATIVE";
    // Feature queries across apps are blocked outright, with no rate limit.
    if (!self && "ACCOUNT_FEATURES".equals(operation)) {
      return "BLOCKED_OFF";
    }
    long callerForegroundChange = foregroundChange(caller);
    if (callerForegroundChange > now || (callerForegroundChange != 0
        && now - callerForegroundChange < 10_000)) return "ALLOWED_NATIVE";
    if ("ACCOUNT_ADD".equals(operation)) return "BLOCKED_OFF";
    // The rate window is measured from the later of the two foreground stamps.
    return accountPolicy.exhausted(caller, app.uid, operation,
        Math.max(callerForegroundChange, targetForegroundChange), now)
        ? "BLOCKED_ACCOUNT_RATE" : "ALLOWED_NATIVE";
  }

  boolean systemAutostartReady() {
    return configLive && state.settings.managesAutostart();
  }

  boolean protectsColdTarget(int uid) { return !strictSignalsReady() || foreground(uid); }

  BackgroundPolicy.AppRule bootAutostartRule(ApplicationInfo app) {
    Snapshot current = state;
    return current.settings.managesAutostart() && managed(current, app)
        ? current.settings.rule(app.packageName) : null;
  }

  /**
   * True only for two distinct managed uids where neither side is foreground, playing or using
   * GPS, neither rule allows, and the caller left its last foreground change at least 10 seconds
   * ago.
   */
  private boolean backgroundAssociation(Snapshot current, ApplicationInfo caller,
      ApplicationInfo target) {
    if (!configLive || !strictSignalsReady() || !managed(current, caller)
        || !managed(current, target) || caller.uid == target.uid || foreground(caller.uid)
        || foreground(target.uid) || playback.contains(caller.uid) || gps.contains(caller.uid)
        || playback.contains(target.uid) || gps.contains(target.uid)) return false;
    BackgroundPolicy.AppRule callerRule = current.settings.rule(caller.packageName);
    BackgroundPolicy.AppRule targetRule = current.settings.rule(target.packageName);
    if (callerRule.keepActive() || targetRule.keepActive()
        || callerRule.mode() == BackgroundPolicy.Mode.ALLOW
        || targetRule.mode() == BackgroundPolicy.Mode.ALLOW) return false;
    long callerForegroundChange = foregroundChange(caller.uid);
    return callerForegroundChange == 0
        || SystemClock.uptimeMillis() - callerForegroundChange >= 10_000;
  }

  boolean blocksColdStart(ApplicationInfo caller, ApplicationInfo target) {
    return playbackReady && gpsReady && backgroundAssociation(state, caller, target);
  }

  void observeProcess(String pkg, String process) {
    // The name is added before the provider call and removed if the call fails, so a failed report
    // is retried the next time the process is observed.
    Set<String> names = reportedProcesses.computeIfAbsent(
        pkg, ignored -> ConcurrentHashMap.newKeySet());
    if (names.size() >= BackgroundStore.MAX_OBSERVED_PROCESSES || !names.add(process)) return;
    worker.post(() -> {
      Bundle request = new Bundle();
      request.putString("name", process);
      try {
        context.getContentResolver().call(
            BackgroundStore.URI, "process", pkg, request);
      } catch (RuntimeException failure) {
        names.remove(process);
      }
    });
  }

  /**
   * The uid must still map to this package, which excludes shared uids and stale package mappings.
   */
  private static boolean managed(Snapshot current, ApplicationInfo app) {
    return current.settings.enabled() && BackgroundStore.eligible(app)
        && app.packageName.equals(current.apps.get(app.uid));
  }

  /**
   * Coalesces requests: at most one delayed recompute 350 ms out; later calls add nothing while
   * one is pending.
   */
  void recomputeLater() {
    if (!worker.hasCallbacks(recalculate)) worker.postDelayed(recalculate, 350);
  }

  /**
   * Replaces any delayed recompute with an immediate one at the head of the worker queue.
   */
  private void protectionChanged() {
    worker.removeCallbacks(recalculate);
    worker.postAtFrontOfQueue(recalculate);
  }

  private void recalculate() {
    // manager is null until connect succeeds, so recomputes before then do nothing.
    if (manager == null) return;
    try {
      if (freezerAccess != null) freezerAccess.reconcile();
      // The freezer is reconciled first, outside the lock; the oom recompute then runs while
      // holding the manager object's monitor.
      synchronized (manager) { recompute.invoke(manager, 0); }
    } catch (ReflectiveOperationException | RuntimeException failure) {
      unavailable("RECALCULATE", failure);
    }
  }

  void unavailable(String feature, Throwable failure) {
    log.accept("BACKGROUND_" + feature + "_UNAVAILABLE "
        + failure.getClass().getSimpleName());
  }

  void freezerEvent(String event) { log.accept("BACKGROUND_FREEZER_" + event); }

  void launchEvent(String event) { log.accept("BACKGROUND_LAUNCH_" + event); }

  /**
   * Events are queued under the lock and the oldest is dropped when the queue is full. Only one
   * flush is scheduled at a time, a second after the first event, so events are batched.
   */
  void recordLaunch(String operation, String decision, int caller, ApplicationInfo target,
      String component, String processName, int pid) {
    Bundle event = BackgroundLaunchLog.event(operation, decision, caller, target.packageName,
        target.uid, component, processName, pid, System.currentTimeMillis());
    synchronized (launchQueue) {
      if (launchQueue.size() == MAX_PENDING_LAUNCHES) launchQueue.removeFirst();
      launchQueue.addLast(event);
      if (launchFlushScheduled) return;
      launchFlushScheduled = true;
    }
    worker.postDelayed(this::flushLaunches, 1_000L);
  }

  /**
   * Sends up to 32 events per flush. Example: 70 queued events go out as 32, 32 and 6, with zero
   * delay between successful flushes.
   */
  private void flushLaunches() {
    ArrayList<Bundle> batch = new ArrayList<>(32);
    synchronized (launchQueue) {
      while (!launchQueue.isEmpty() && batch.size() < 32) {
        batch.add(launchQueue.removeFirst());
      }
    }
    // An empty batch counts as delivered; a null context before connect counts as a failure.
    boolean delivered = batch.isEmpty() || (context != null
        && BackgroundLaunchLog.report(context, batch));
    launchFlushFailures = delivered ? 0 : launchFlushFailures + 1;
    synchronized (launchQueue) {
      if (!delivered) {
        // Failed events go back to the front in their original order, as far as capacity allows,
        // ahead of events queued meanwhile.
        for (int index = batch.size() - 1; index >= 0
            && launchQueue.size() < MAX_PENDING_LAUNCHES; index--) {
          launchQueue.addFirst(batch.get(index));
        }
      }
      // After six failures in a row, flushing stops and the counter resets; the queued events wait
      // for the next recordLaunch to schedule a flush.
      launchFlushScheduled = !launchQueue.isEmpty() && launchFlushFailures < 6;
      if (launchFlushScheduled) worker.postDelayed(this::flushLaunches, delivered ? 0L : 5_000L);
      else launchFlushFailures = 0;
    }
  }

  static Class<?> target(ClassLoader loader, String suffix) throws ClassNotFoundException {
    return type(loader, "com.android.server." + suffix);
  }

  static Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
    // Loads the class without initializing it.
    return Class.forName(name, false, loader);
  }

  static Method method(Class<?> type, String name, Class<?> returnType, Class<?>... arguments)
      throws NoSuchMethodException {
    // The exact return type is checked, so a changed signature fails install instead of hooking a
    // different method.
    Method found = type.getDeclaredMethod(name, arguments);
    if (found.getReturnType() != returnType) {
      throw new NoSuchMethodException(type.getName() + "." + name);
    }
    found.setAccessible(true);
    return found;
  }

  static Field field(Class<?> type, String name, Class<?> returnType)
      throws NoSuchFieldException {
    Field found = type.getDeclaredField(name);
    if (found.getType() != returnType) {
      throw new NoSuchFieldException(type.getName() + "." + name);
    }
    found.setAccessible(true);
    return found;
  }

  static XposedInterface.HookHandle hook(XposedModule module, Method method,
      XposedInterface.Hooker hooker) {
    // Every hook uses the PROTECTIVE exception mode.
    return module.hook(method)
        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
        .intercept(hooker);
  }

  /**
   * apps maps each eligible, unshared uid to its package; wakeLocks holds the subset of those uids
   * that have a wake lock rule.
   */
  private record Snapshot(
      BackgroundPolicy.Settings settings,
      Map<Integer, String> apps,
      Map<Integer, BackgroundStore.WakeLockRule> wakeLocks) {
  }

  /**
   * Two uptime stamps per uid: one for wake lock and grace timing, one for playback review.
   */
  private record WorkChange(long wakeLock, long playbackReview) { }
}
