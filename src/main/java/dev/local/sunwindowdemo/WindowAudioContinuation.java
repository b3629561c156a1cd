/*
 * Keeps three foreground-only audio app-ops allowed for chosen uids while each uid holds a live
 * binder lease, by hooking the system's AppOps mode evaluation. install checks the op codes and
 * their default modes, hooks the tracker's evaluator and deoptimizes two other evaluators. attach
 * then captures the service, its handler and its watcher-notify method. update commits a snapshot
 * of checked grants that evaluate reads without locking and that lasts VALID_MS unless refreshed.
 * clear, lease death, expiry and disable each swap in an empty snapshot, bump epoch and post
 * watcher notifications for the affected uids.
 */
package dev.local.sunwindowdemo;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class WindowAudioContinuation {
	/**
	 * Op codes that install checks against OP_TAKE_AUDIO_FOCUS, OP_CONTROL_AUDIO and
	 * OP_CONTROL_AUDIO_PARTIAL; notifications go out for all three per uid.
	 */
	private static final int[] OPS = {32, 154, 155};
	/**
	 * Lifetime of a committed snapshot; grants lapse unless update commits again within this
	 * window.
	 */
	static final long VALID_MS = 1_000L;
	private final FrameworkAccess access;
	private final Consumer<String> log;
	/**
	 * Guards epoch, timerQueued, nextRefreshLog and snapshot swaps; disabled is also set under it.
	 */
	private final Object gate = new Object();
	private volatile Context context;
	private volatile Object service;
	private Method notify;
	private volatile Handler handler;
	private volatile boolean disabled;
	/**
	 * Bumped by every reset, so an update that started with an older value cannot commit.
	 */
	private long epoch;
	/**
	 * Replaced whole, never mutated, so evaluate can read it without the lock; until 0 means
	 * nothing is granted.
	 */
	private volatile Snapshot snapshot = new Snapshot(Map.of(), 0L);
	/**
	 * True while an expiry runnable is pending, so at most one is queued.
	 */
	private boolean timerQueued;
	private long nextRefreshLog;
	private final Runnable expiry = this::expire;

	WindowAudioContinuation(FrameworkAccess access, Consumer<String> log) {
		this.access = access;
		this.log = log;
	}

	/**
	 * Returns null, with disabled set and a log line, when any reflective check fails or hooking
	 * fails.
	 */
	static WindowAudioContinuation install(XposedModule module, FrameworkAccess access,
	                                       List<XposedInterface.HookHandle> handles,
	                                       Consumer<String> log) {
		var continuation = new WindowAudioContinuation(access, log);
		try {
			var appOps = AppOpsManager.class;
			if (access.field(appOps, "OP_TAKE_AUDIO_FOCUS").getInt(null) != 32
					|| access.field(appOps, "OP_CONTROL_AUDIO").getInt(null) != 154
					|| access.field(appOps, "OP_CONTROL_AUDIO_PARTIAL").getInt(null) != 155)
				throw new NoSuchFieldException("audio operation identity");
			var defaultMode = access.method(appOps, "opToDefaultMode", int.class);
			if (defaultMode.getReturnType() != int.class
					|| !Modifier.isStatic(defaultMode.getModifiers()))
				throw new NoSuchMethodException("audio default mode");
			// Only ops whose default is MODE_FOREGROUND are ever lifted, so a platform where any
			// of the three differs is rejected.
			if ((int) defaultMode.invoke(null, 32) != AppOpsManager.MODE_FOREGROUND
					|| (int) defaultMode.invoke(null, 154) != AppOpsManager.MODE_FOREGROUND
					|| (int) defaultMode.invoke(null, 155) != AppOpsManager.MODE_FOREGROUND)
				throw new IllegalStateException("audio foreground defaults");
			var loader = access.task.getClassLoader();
			var tracker = access.method(Class.forName(
							"com.android.server.appop.AppOpsUidStateTrackerImpl", false, loader),
					"evalMode", int.class, int.class, int.class);
			var uidState = access.method(Class.forName(
							"com.android.server.appop.AppOpsService$UidState", false, loader),
					"evalMode", int.class, int.class);
			var mediaFallback = access.method(Class.forName(
							"com.android.server.appop.AppOpsService", false, loader),
					"evaluateForegroundMode", int.class, int.class, int.class);
			// All three evaluators must be instance methods returning int; only the tracker is
			// hooked, the other two are deoptimized.
			for (var target : List.of(tracker, uidState, mediaFallback))
				if (target.getReturnType() != int.class
						|| Modifier.isStatic(target.getModifiers()))
					throw new NoSuchMethodException("audio foreground evaluation");
			return continuation.installEvaluation(module, tracker,
					List.of(uidState, mediaFallback), handles) ? continuation : null;
		} catch (Throwable error) {
			continuation.disabled = true;
			try {
				log.accept("EDGE_AUDIO_UNAVAILABLE " + error.getClass().getSimpleName());
			} catch (Throwable ignored) {
			}
			return null;
		}
	}

	/**
	 * Deoptimizes first, then hooks; on failure it unhooks what it added, takes those handles back
	 * out of handles, logs and returns false with disabled set.
	 */
	boolean installEvaluation(XposedModule module, Method method, List<Method> deoptimized,
	                          List<XposedInterface.HookHandle> handles) {
		var installed = new ArrayList<XposedInterface.HookHandle>();
		try {
			for (var target : deoptimized)
				if (!module.deoptimize(target))
					throw new IllegalStateException("audio evaluation deopt");
			installed.add(module.hook(method)
					.setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
					.intercept(chain -> {
						// The native mode is always computed first; arguments go to evaluate as
						// uid, op and default mode.
						var original = chain.proceed();
						try {
							var nativeMode = (int) original;
							var effective = evaluate((int) chain.getArg(0), (int) chain.getArg(1),
									(int) chain.getArg(2), nativeMode);
							// Unchanged results keep the original boxed value, and any error in
							// evaluate falls back to it.
							return effective == nativeMode ? original : effective;
						} catch (Throwable ignored) {
							return original;
						}
					}));
			handles.addAll(installed);
			return true;
		} catch (Throwable error) {
			disabled = true;
			try {
				handles.removeAll(installed);
			} catch (Throwable ignored) {
			}
			for (var hook : installed) try {
				hook.unhook();
			} catch (Throwable ignored) {
			}
			try {
				log.accept("EDGE_AUDIO_UNAVAILABLE " + error.getClass().getSimpleName());
			} catch (Throwable ignored) {
			}
			return false;
		}
	}

	/**
	 * Requires the manager's mService to be the in-process AppOpsService; any failure disables the
	 * feature.
	 */
	void attach(Context targetContext) {
		try {
			var appOps = targetContext.getSystemService(AppOpsManager.class);
			var real = access.field(appOps, "mService");
			if (!Class.forName("com.android.server.appop.AppOpsService", false,
					access.task.getClassLoader()).isInstance(real))
				throw new IllegalStateException("local AppOps service");
			attach(targetContext, real);
		} catch (Exception | LinkageError error) {
			disable(Set.of(), error);
		}
	}

	void attach(Context targetContext, Object targetService) {
		try {
			// update and expiry post work on this handler, and notifications call
			// notifyWatchersOnDefaultDevice(op, uid).
			var targetHandler = (Handler) access.field(targetService, "mHandler");
			var watchers = access.method(targetService.getClass(),
					"notifyWatchersOnDefaultDevice", int.class, int.class);
			if (targetHandler == null
					|| watchers.getReturnType() != void.class)
				throw new NoSuchMethodException("audio mode notification");
			synchronized (gate) {
				// If close or disable ran first, the fields stay null and update keeps returning
				// early.
				if (disabled) return;
				context = targetContext;
				service = targetService;
				notify = watchers;
				handler = targetHandler;
			}
			log.accept("EDGE_AUDIO_READY ops=32,154,155");
		} catch (Exception | LinkageError error) {
			disable(Set.of(), error);
		}
	}

	void close() {
		synchronized (gate) {
			disabled = true;
		}
		clear();
	}

	/**
	 * Callers pass this back to update; any reset in between makes that update discard its result.
	 */
	long epoch() {
		synchronized (gate) {
			return epoch;
		}
	}

	// Lifts foreground-only audio ops to allowed for uids holding a live, unexpired lease.
	int evaluate(int uid, int operation, int codeDefaultMode, int computedMode) {
		// Only a native MODE_IGNORED for one of the three ops is lifted. Example: uid 10123 asks
		// op 32 while backgrounded, has an entry, the deadline is ahead and its lease is alive, so
		// MODE_ALLOWED.
		if (disabled || codeDefaultMode != AppOpsManager.MODE_FOREGROUND
				|| computedMode != AppOpsManager.MODE_IGNORED
				|| (operation != 32 && operation != 154 && operation != 155))
			return computedMode;
		var current = snapshot;
		var entry = current.entries.get(uid);
		return entry != null && SystemClock.elapsedRealtime() < current.until
				&& entry.grant.lease.isBinderAlive() ? AppOpsManager.MODE_ALLOWED : computedMode;
	}

	/**
	 * Skips grants that fail the checks, links death recipients for new ones, makes sure an expiry
	 * runnable is pending, then commits if queuedEpoch still matches. An exception while checking
	 * disables everything.
	 */
	void update(long queuedEpoch, Map<Integer, Grant> desired) {
		var targetContext = context;
		var targetHandler = handler;
		if (disabled || targetContext == null || targetHandler == null) return;
		var next = new HashMap<Integer, Entry>();
		var current = snapshot;
		try {
			var packageManager = targetContext.getPackageManager();
			for (var value : desired.entrySet()) {
				var uid = value.getKey();
				var grant = value.getValue();
				if (uid < Process.FIRST_APPLICATION_UID || grant == null || grant.pkg == null
						|| grant.lease == null || !grant.lease.isBinderAlive())
					continue;
				var packages = packageManager.getPackagesForUid(uid);
				// The uid must map to exactly this package with no shared user id.
				if (packages == null || packages.length != 1
						|| !grant.pkg.equals(packages[0])
						|| packageManager.getApplicationInfo(grant.pkg, 0).uid != uid
						|| packageManager.getPackageInfo(grant.pkg, 0).sharedUserId != null)
					continue;
				var existing = current.entries.get(uid);
				// An equal grant reuses its Entry and recipient; a new one links a fresh
				// recipient.
				if (existing == null || !existing.grant.equals(grant)) {
					IBinder.DeathRecipient death = () -> leaseDied(uid, grant.lease);
					grant.lease.linkToDeath(death, 0);
					existing = new Entry(grant, death);
				}
				next.put(uid, existing);
			}
		} catch (Exception | LinkageError error) {
			// Only recipients created here are unlinked; reused entries still belong to the live
			// snapshot.
			unlinkNew(next, current.entries);
			disable(Set.of(), error);
			return;
		}
		boolean post = false;
		synchronized (gate) {
			// The timer is reserved under the lock but posted outside it; an empty result needs
			// none.
			if (!disabled && epoch == queuedEpoch && !next.isEmpty() && !timerQueued) {
				timerQueued = true;
				post = true;
			}
		}
		// A rejected post revokes current grants too, so their uids are passed for notification.
		if (post && !targetHandler.postDelayed(expiry, VALID_MS)) {
			unlinkNew(next, current.entries);
			disable(current.entries.keySet(), new IllegalStateException("audio expiry rejected"));
			return;
		}
		Snapshot committed = null;
		synchronized (gate) {
			// A non-empty snapshot commits only with a pending timer; a changed epoch means a
			// reset ran meanwhile.
			if (!disabled && epoch == queuedEpoch && (next.isEmpty() || timerQueued)) {
				committed = new Snapshot(Map.copyOf(next),
						SystemClock.elapsedRealtime() + VALID_MS);
				snapshot = committed;
			}
		}
		if (committed == null) {
			unlinkNew(next, current.entries);
			refreshLog(desired.size(), queuedEpoch, current);
			return;
		}
		// Unlinks recipients of old entries that were not carried into the committed map.
		unlinkNew(current.entries, committed.entries);
		var changed = new HashSet<>(current.entries.keySet());
		changed.addAll(committed.entries.keySet());
		// If the old snapshot was still valid, uids in both maps kept access throughout and need
		// no notification.
		if (current.until > SystemClock.elapsedRealtime()) {
			var retained = committed;
			changed.removeIf(uid -> current.entries.containsKey(uid)
					&& retained.entries.containsKey(uid));
		}
		postNotifications(changed);
		// A lease dying before commit finds no entry in leaseDied, so this check drops the grants
		// instead.
		if (committed.entries.values().stream()
				.anyMatch(entry -> !entry.grant.lease.isBinderAlive())) clear();
		refreshLog(desired.size(), queuedEpoch, current);
	}

	/**
	 * Skips idle calls and logs at most once per 30 seconds, reading state under the lock for a
	 * consistent line.
	 */
	private void refreshLog(int desired, long queuedEpoch, Snapshot previous) {
		if (desired == 0 && previous.entries.isEmpty()) return;
		String message;
		synchronized (gate) {
			var now = SystemClock.elapsedRealtime();
			if (now < nextRefreshLog) return;
			nextRefreshLog = now + 30_000L;
			var current = snapshot;
			message = "EDGE_AUDIO_REFRESH desired=" + desired + " granted="
					+ current.entries.size() + " epochValid=" + (epoch == queuedEpoch)
					+ " ttlMillis=" + Math.max(0L, current.until - now)
					+ " disabled=" + disabled;
		}
		try {
			log.accept(message);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Bumping epoch also stops any update already running from committing.
	 */
	void clear() {
		Snapshot removed;
		synchronized (gate) {
			epoch++;
			removed = snapshot;
			snapshot = new Snapshot(Map.of(), 0L);
		}
		unlinkNew(removed.entries, Map.of());
		postNotifications(removed.entries.keySet());
	}

	/**
	 * Ignores a lease no longer current for that uid; otherwise drops all grants, not only this
	 * uid's.
	 */
	private void leaseDied(int uid, IBinder lease) {
		Snapshot removed;
		synchronized (gate) {
			var entry = snapshot.entries.get(uid);
			if (entry == null || entry.grant.lease != lease) return;
			epoch++;
			removed = snapshot;
			snapshot = new Snapshot(Map.of(), 0L);
		}
		unlinkNew(removed.entries, Map.of());
		postNotifications(removed.entries.keySet());
	}

	/**
	 * Runs on the service handler. A refreshed snapshot is re-armed for the remaining time: until
	 * 5000 at now 4300 reposts with delay 700.
	 */
	private void expire() {
		Snapshot removed = null;
		long delay = 0L;
		synchronized (gate) {
			timerQueued = false;
			// timerQueued stays false here, so the next non-empty update posts a timer.
			if (snapshot.entries.isEmpty()) return;
			delay = snapshot.until - SystemClock.elapsedRealtime();
			if (delay <= 0L) {
				epoch++;
				removed = snapshot;
				snapshot = new Snapshot(Map.of(), 0L);
			} else timerQueued = true;
		}
		if (removed != null) {
			unlinkNew(removed.entries, Map.of());
			postNotifications(removed.entries.keySet());
		}
		if (delay > 0L && !handler.postDelayed(expiry, delay))
			disable(Set.of(), new IllegalStateException("audio expiry rejected"));
	}

	/**
	 * The posted task gets its own copy of the uids; a rejected post or failed notification
	 * disables the feature.
	 */
	private void postNotifications(Set<Integer> uids) {
		if (uids.isEmpty()) return;
		var targetHandler = handler;
		if (targetHandler == null) return;
		var copied = Set.copyOf(uids);
		if (!targetHandler.post(() -> {
			try {
				notifyNative(copied);
			} catch (Exception | LinkageError error) {
				disable(copied, error);
			}
		})) disable(copied, new IllegalStateException("audio notification rejected"));
	}

	private void notifyNative(Set<Integer> uids) throws Exception {
		for (var uid : uids) for (var operation : OPS) notify.invoke(service, operation, uid);
	}

	/**
	 * Permanent. Only the first call logs and notifies the removed uids plus extra, swallowing
	 * notification errors instead of re-entering.
	 */
	private void disable(Set<Integer> extra, Throwable error) {
		boolean first;
		Snapshot removed;
		synchronized (gate) {
			first = !disabled;
			disabled = true;
			epoch++;
			removed = snapshot;
			snapshot = new Snapshot(Map.of(), 0L);
		}
		unlinkNew(removed.entries, Map.of());
		var revoke = new HashSet<>(removed.entries.keySet());
		revoke.addAll(extra);
		if (first) {
			log.accept("EDGE_AUDIO_UNAVAILABLE " + FrameworkAccess.reason(error));
			var targetHandler = handler;
			if (targetHandler != null && !revoke.isEmpty()) targetHandler.post(() -> {
				for (var uid : revoke) for (var operation : OPS) try {
					notify.invoke(service, operation, uid);
				} catch (Exception | LinkageError ignored) {
				}
			});
		}
	}

	/**
	 * Unlinks each removed entry unless retained holds that same Entry instance for its uid; with
	 * an empty retained map every one is unlinked.
	 */
	private static void unlinkNew(Map<Integer, Entry> removed, Map<Integer, Entry> retained) {
		for (var value : removed.entrySet())
			if (retained.get(value.getKey()) != value.getValue()) try {
				value.getValue().grant.lease.unlinkToDeath(value.getValue().death, 0);
			} catch (RuntimeException ignored) {
			}
	}

	/**
	 * The package expected to own the uid, and the binder whose life bounds the grant.
	 */
	record Grant(String pkg, IBinder lease) {
	}

	/**
	 * Keeps the recipient so it can be unlinked from the lease later.
	 */
	private record Entry(Grant grant, IBinder.DeathRecipient death) {
	}

	/**
	 * Grants by uid, plus the elapsedRealtime deadline after which evaluate ignores them.
	 */
	private record Snapshot(Map<Integer, Entry> entries, long until) {
	}
}
