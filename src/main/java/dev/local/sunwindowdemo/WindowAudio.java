/*
 * Mutes and unmutes every active audio player of chosen app UIDs, using a silent volume shaper for
 * ordinary players and a gain change through WindowAudioGain for AAudio players. setMuted edits
 * the muted UID set and calls sync, which compares the active playback configurations with the
 * shaped and gained maps: it mutes newly seen players of muted UIDs and restores players whose UID
 * was unmuted or that have gone. A playback callback, registered on the first mute and dropped
 * once nothing is muted or applied, reruns sync on the handler whenever players change. UIDs that
 * fail are rolled back out of the muted set, and failed restores are retried every second.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.VolumeShaper;
import android.os.Handler;
import android.os.Process;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Mutes a package UID by muting each active player belonging to it (volume shaper, or gain for AAudio). */
final class WindowAudio {
    /**
     * Both the mute config and the reference config carry this id, so the terminate operation sent
     * with reference addresses the shaper that mute installed.
     */
    private static final int SHAPER_ID = 21335;

    private final AudioManager audio;
    private final Handler handler;
    private final Consumer<String> log;
    private final WindowAudioGain gain;
    private final Method uid;
    private final Method id;
    private final Method proxy;
    private final Method type;
    private final Method apply;
    private final VolumeShaper.Configuration mute;
    private final VolumeShaper.Configuration reference;
    private final VolumeShaper.Operation terminate;
    /**
     * UIDs that should be silent; a concurrent set, while shaped and gained are plain maps touched
     * only inside sync.
     */
    private final Set<Integer> muted = ConcurrentHashMap.newKeySet();
    /**
     * Player interface id to config for non-AAudio players that currently carry the mute shaper;
     * an entry stops sync from applying it twice.
     */
    private final Map<Integer, AudioPlaybackConfiguration> shaped = new HashMap<>();
    /**
     * Same as shaped, but for AAudio players muted through gain.
     */
    private final Map<Integer, AudioPlaybackConfiguration> gained = new HashMap<>();
    /**
     * UIDs whose restore failed while their player was still active; rebuilt on every sync,
     * counted by isMuted, and it keeps the one-second retry alive.
     */
    private final Set<Integer> restorePending = ConcurrentHashMap.newKeySet();
    private final Runnable retryRestore;
    private final AudioManager.AudioPlaybackCallback callback = new AudioManager.AudioPlaybackCallback() {
        @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) { updated(configs); }
    };
    private boolean registered;

    /**
     * Looks up non-public AudioPlaybackConfiguration accessors and the proxy's applyVolumeShaper
     * by reflection, then builds the mute config, reference config and terminate operation once;
     * any missing member throws, and create turns that into null.
     */
    private WindowAudio(Context context, Handler worker, Consumer<String> logger) throws Exception {
        this.retryRestore = this::retryRestore;
        audio = context.getSystemService(AudioManager.class);
        handler = worker;
        log = logger;
        gain = WindowAudioGain.installed();
        if (audio == null) throw new IllegalStateException("AudioManager missing");
        uid = AudioPlaybackConfiguration.class.getDeclaredMethod("getClientUid");
        id = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerInterfaceId");
        proxy = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerProxy");
        type = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerType");
        for (var method : new Method[]{uid, id, proxy, type}) method.setAccessible(true);
        apply = proxy.getReturnType().getDeclaredMethod("applyVolumeShaper",
                VolumeShaper.Configuration.class, VolumeShaper.Operation.class);
        apply.setAccessible(true);
        // Volume stays at 0 across the whole curve with a 1 ms duration, so the shaper holds
        // silence almost at once.
        var builder = new VolumeShaper.Configuration.Builder()
                .setDuration(1).setCurve(new float[]{0, 1}, new float[]{0, 0});
        var setId = builder.getClass().getDeclaredMethod("setId", int.class);
        setId.setAccessible(true);
        setId.invoke(builder, SHAPER_ID);
        mute = builder.build();
        var constructor = VolumeShaper.Configuration.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        reference = constructor.newInstance(SHAPER_ID);
        var operationBuilder = Class.forName("android.media.VolumeShaper$Operation$Builder");
        var createOperation = operationBuilder.getDeclaredConstructor();
        createOperation.setAccessible(true);
        var operationBuilderInstance = createOperation.newInstance();
        var end = operationBuilder.getDeclaredMethod("terminate");
        var build = operationBuilder.getDeclaredMethod("build");
        end.setAccessible(true);
        build.setAccessible(true);
        end.invoke(operationBuilderInstance);
        terminate = (VolumeShaper.Operation) build.invoke(operationBuilderInstance);
        // When gain reports a new AAudio player, a resync is posted to the handler, and it is
        // skipped if no UID is muted.
        if (gain != null) gain.onBorn = () -> handler.post(() -> {
            if (muted.isEmpty()) return;
            try { updated(audio.getActivePlaybackConfigurations()); }
            catch (RuntimeException e) { log.accept("WINDOW_AUDIO_SYNC_FAILED " + FrameworkAccess.reason(e)); }
        });
    }

    /**
     * A failure here reschedules itself, so retries go on every second until a sync succeeds.
     */
    private void retryRestore() {
        try { updated(audio.getActivePlaybackConfigurations()); }
        catch (RuntimeException e) { log.accept("WINDOW_AUDIO_RETRY_FAILED " + FrameworkAccess.reason(e)); scheduleRestore(); }
    }

    /**
     * Removing first keeps at most one retry queued: two failed restores in a row still leave a
     * single retry 1000 ms out.
     */
    private void scheduleRestore() {
        handler.removeCallbacks(retryRestore);
        if (!restorePending.isEmpty()) handler.postDelayed(retryRestore, 1_000);
    }

    static List<XposedInterface.HookHandle> install(XposedInterface module, ClassLoader loader, Consumer<String> log) {
        return WindowAudioGain.install(module, loader, log);
    }

    /**
     * Never throws; returns null when AudioManager or any reflective member is missing, so callers
     * must check for null.
     */
    static WindowAudio create(Context context, Handler handler, Consumer<String> log) {
        try {
            var audio = new WindowAudio(context, handler, log);
            log.accept("WINDOW_AUDIO_READY native per-UID volume shaper");
            return audio;
        } catch (Exception | LinkageError e) {
            log.accept("WINDOW_AUDIO_UNAVAILABLE " + FrameworkAccess.reason(e));
            return null;
        }
    }

    /**
     * A UID whose restore is still pending counts as muted, since its players may still be silent.
     */
    boolean isMuted(int clientUid) {
        return muted.contains(clientUid) || restorePending.contains(clientUid);
    }

    /**
     * UIDs below FIRST_APPLICATION_UID are refused. If sync fails for some UIDs, they leave muted
     * and sync runs again so that their partly applied mutes are undone. Example: muting 10123
     * when one of its two players throws removes 10123, the second sync restores the other player,
     * and the result is false.
     */
    boolean setMuted(int clientUid, boolean value) {
        if (clientUid < Process.FIRST_APPLICATION_UID) return false;
        List<AudioPlaybackConfiguration> configs = null;
        try {
            configs = audio.getActivePlaybackConfigurations();
            if (value) {
                // Registered before the UID is added, so players that start later are caught by
                // the callback.
                if (!registered) { audio.registerAudioPlaybackCallback(callback, handler); registered = true; }
                muted.add(clientUid);
            } else {
                muted.remove(clientUid);
            }
            var failed = sync(configs);
            if (!failed.isEmpty()) {
                muted.removeAll(failed);
                sync(configs);
                if (failed.contains(clientUid)) {
                    log.accept("WINDOW_AUDIO_FAILED uid=" + clientUid + " player mute/restore incomplete");
                    return false;
                }
            }
            log.accept("WINDOW_AUDIO uid=" + clientUid + " muted=" + value);
            return true;
        } catch (RuntimeException e) {
            // If the snapshot call threw, configs is still null, so sync skips muting and treats
            // every applied player as present, restoring only those of unmuted UIDs.
            muted.remove(clientUid);
            sync(configs);
            log.accept("WINDOW_AUDIO_FAILED " + FrameworkAccess.reason(e));
            return false;
        }
    }

    /**
     * Callback path, with the same rollback as setMuted but no single UID to report.
     */
    private void updated(List<AudioPlaybackConfiguration> configs) {
        var failed = sync(configs);
        if (!failed.isEmpty()) {
            muted.removeAll(failed);
            sync(configs);
            log.accept("WINDOW_AUDIO_FAILED player update rolled back uids=" + failed);
        }
    }

    /**
     * A null proxy means the player was released; throwing makes sync count it as a failure.
     */
    private void shape(AudioPlaybackConfiguration config, boolean value) throws Exception {
        var player = proxy.invoke(config);
        if (player == null) throw new IllegalStateException("AudioTrack player released");
        apply.invoke(player, value ? mute : reference, value ? VolumeShaper.Operation.PLAY : terminate);
    }

    /**
     * Returns the UIDs whose mute or restore failed; the first pass applies mutes, the second
     * undoes mutes no longer wanted.
     */
    private Set<Integer> sync(List<AudioPlaybackConfiguration> configs) {
        var failed = new HashSet<Integer>();
        var live = new HashMap<Integer, AudioPlaybackConfiguration>();
        try {
            if (configs != null) for (var config : configs) {
                int player = (int) id.invoke(config);
                int client = (int) uid.invoke(config);
                // Every active player goes into live, muted or not, for the presence test in the
                // restore pass.
                live.put(player, config);
                if (!muted.contains(client)) continue;
                // 13 is the hidden PLAYER_TYPE_AAUDIO player type
                boolean aaudio = ((int) type.invoke(config)) == 13;
                var applied = aaudio ? gained : shaped;
                if (applied.containsKey(player)) continue;
                try {
                    if (aaudio) {
                        // An AAudio player without a gain baseline counts as a failure instead of
                        // being muted.
                        if (gain == null || !gain.known(config)) throw new IllegalStateException("AAudio gain baseline unavailable");
                        gain.mute(config, true);
                    } else {
                        shape(config, true);
                    }
                    // Recorded only after success, so a failed player is tried again on the next
                    // sync.
                    applied.put(player, config);
                } catch (Throwable e) {
                    failed.add(client);
                    log.accept("WINDOW_AUDIO_PLAYER_FAILED player=" + player + " " + FrameworkAccess.reason(e));
                }
            }
            restorePending.clear();
            for (var applied : List.of(shaped, gained)) {
                var restore = applied.entrySet().iterator();
                while (restore.hasNext()) {
                    var entry = restore.next();
                    int client = (int) uid.invoke(entry.getValue());
                    // With no snapshot, entries are assumed present rather than forgotten.
                    boolean present = configs == null || live.containsKey(entry.getKey());
                    if (present && muted.contains(client)) continue;
                    try {
                        if (applied == gained) {
                            // When the gain baseline is gone, the entry is still removed without a
                            // restore.
                            if (gain.known(entry.getValue())) gain.mute(entry.getValue(), false);
                        } else {
                            shape(entry.getValue(), false);
                        }
                        restore.remove();
                    } catch (Throwable e) {
                        // A player that has gone is dropped, since nothing is left to restore; a
                        // live one stays recorded and its UID becomes pending and failed.
                        if (!present) restore.remove();
                        else { restorePending.add(client); failed.add(client); }
                        log.accept("WINDOW_AUDIO_RESTORE_FAILED player=" + entry.getKey() + " " + FrameworkAccess.reason(e));
                    }
                }
            }
        } catch (Exception e) {
            // A reflective failure partway marks every muted UID failed, so callers roll them all
            // back.
            failed.addAll(muted);
            log.accept("WINDOW_AUDIO_SYNC_FAILED " + FrameworkAccess.reason(e));
        }
        if (muted.isEmpty() && shaped.isEmpty() && gained.isEmpty() && registered) {
            try { audio.unregisterAudioPlaybackCallback(callback); registered = false; }
            catch (RuntimeException e) { log.accept("WINDOW_AUDIO_UNREGISTER_FAILED " + FrameworkAccess.reason(e)); }
        }
        // Queues a retry if a restore is pending; otherwise only cancels a queued one.
        scheduleRestore();
        return failed;
    }
}
