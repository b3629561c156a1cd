/*
 * Scales and mutes AAudio players by intercepting the framework's per-player volume writes. The
 * constructor resolves and validates reflective accessors on AudioPlaybackConfiguration and its
 * player proxy. install() then hooks three points: the configuration constructor, which registers
 * each AAudio player under its interface id; the proxy's setVolume, which records the externally
 * requested volume and forwards it multiplied by the app gain; and the monitor's releasePlayer,
 * which drops entries. appGain and mute reuse the stored baseline and write through the same
 * setVolume, flagging the thread so the hook lets those calls through. A player born before
 * install() was never registered, so both setters reject it.
 */
package dev.local.sunwindowdemo;

import android.media.AudioPlaybackConfiguration;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Tracks AAudio players and applies an app gain and mute on top of their observed volume. */
final class WindowAudioGain {

    /**
     * Published only after every hook is in place, and volatile so other threads see it. While it
     * is set, install() returns an empty list without hooking again.
     */
    private static volatile WindowAudioGain installed;

    /**
     * Value of PLAYER_TYPE_AAUDIO read reflectively; the constructor refuses any value but 13.
     */
    private final int aaudioType;
    /**
     * All accessors are made accessible and checked to be non-static with the expected return type
     * before any hook uses them.
     */
    private final Method uid;
    private final Method id;
    private final Method type;
    private final Method proxy;
    private final Method setVolume;
    /**
     * Keyed by interface id; each entry also keeps the uid seen at birth, so an id reported with a
     * different uid does not match. The birth, volume and release hooks and the public setters all
     * share this map, which may be used from different threads.
     */
    private final Map<Integer, Player> players = new ConcurrentHashMap<>();
    /**
     * True only while write() is inside setVolume, so the setVolume hook passes that call through
     * instead of applying gain a second time.
     */
    private final ThreadLocal<Boolean> ownCall =
            ThreadLocal.withInitial(() -> false);
    /**
     * Optional callbacks run after each AAudio player is registered. Each is read once into a
     * local before running, so clearing it concurrently cannot cause a null call.
     */
    volatile Runnable onBorn;
    volatile Runnable onAppBorn;

    private WindowAudioGain() throws Exception {
        uid = member(AudioPlaybackConfiguration.class, "getClientUid");
        id = member(AudioPlaybackConfiguration.class, "getPlayerInterfaceId");
        type = member(
                AudioPlaybackConfiguration.class, "getPlayerType"
        );
        proxy = member(
                AudioPlaybackConfiguration.class, "getPlayerProxy"
        );
        // setVolume is looked up on the declared return type of getPlayerProxy, so it resolves
        // against whatever class that method declares.
        setVolume = member(
                proxy.getReturnType(), "setVolume", float.class
        );
        Field aaudio = AudioPlaybackConfiguration.class
                .getDeclaredField("PLAYER_TYPE_AAUDIO");
        // The field counts as the constant only if it is a static final int, which is also why
        // getInt(null) below is valid.
        if (aaudio.getType() != int.class
                || !Modifier.isStatic(aaudio.getModifiers())
                || !Modifier.isFinal(aaudio.getModifiers())) {
            throw new NoSuchFieldException("PLAYER_TYPE_AAUDIO");
        }
        aaudioType = aaudio.getInt(null);
        if (aaudioType != 13) {
            throw new NoSuchFieldException("PLAYER_TYPE_AAUDIO value");
        }
        // uid, id and type must return int so the (Integer) casts on their invoke results hold
        // everywhere else.
        for (Method member : new Method[]{uid, id, type}) {
            check(member, int.class);
        }
        check(proxy, Class.forName("android.media.PlayerProxy"));
        check(setVolume, void.class);
    }

    /**
     * Finds a method declared directly on owner, not an inherited one, and opens it for reflective
     * calls; it throws if no such method exists.
     */
    private static Method member(
            Class<?> owner, String name, Class<?>... args
    ) throws Exception {
        Method value = owner.getDeclaredMethod(name, args);
        value.setAccessible(true);
        return value;
    }

    /**
     * Rejects a method whose return type differs from result or which is static, since every
     * accessor is invoked on an instance.
     */
    private static void check(Method value, Class<?> result)
            throws NoSuchMethodException {
        if (value.getReturnType() != result
                || Modifier.isStatic(value.getModifiers())) {
            throw new NoSuchMethodException(value.toString());
        }
    }

    static WindowAudioGain installed() {
        return installed;
    }

    /**
     * Unboxing the invoke result is valid because the constructor checked that getPlayerType
     * returns int.
     */
    boolean isAAudio(AudioPlaybackConfiguration config) throws Exception {
        return ((Integer) type.invoke(config)) == aaudioType;
    }

    /**
     * Matches on both interface id and client uid. For example, id 42 stored for uid 10123 yields
     * null for a configuration reporting id 42 with uid 10200.
     */
    private Player player(AudioPlaybackConfiguration config)
            throws Exception {
        Player value = players.get((Integer) id.invoke(config));
        return value != null
                && value.uid == (Integer) uid.invoke(config) ? value : null;
    }

    boolean known(AudioPlaybackConfiguration config) throws Exception {
        return player(config) != null;
    }

    /**
     * Accepts only finite values from 0 to 1, so NaN and infinity are rejected. The player must
     * have been seen at birth and still have a proxy. For example, with base 0.8, a gain of 0.5
     * writes 0.4, or 0 while muted.
     */
    void appGain(AudioPlaybackConfiguration config, float value)
            throws Throwable {
        if (!Float.isFinite(value) || value < 0f || value > 1f) {
            throw new IllegalArgumentException("AAudio app gain");
        }
        Player player = player(config);
        if (player == null) {
            throw new IllegalStateException("AAudio gain baseline not observed");
        }
        Object target = proxy.invoke(config);
        if (target == null) {
            throw new IllegalStateException("AAudio player released");
        }
        player.gain(value, volume -> write(target, volume));
    }

    /**
     * Saves and restores the previous flag, so a nested call leaves it set and only the outermost
     * call clears the thread-local.
     */
    private Object write(Object target, float volume) throws Exception {
        boolean previous = ownCall.get();
        ownCall.set(true);
        try {
            return setVolume.invoke(target, volume);
        } finally {
            if (previous) ownCall.set(true);
            else ownCall.remove();
        }
    }

    /**
     * Needs the same preconditions as appGain. The actual write and the no-op cases are handled by
     * Player.mute.
     */
    void mute(AudioPlaybackConfiguration config, boolean value)
            throws Throwable {
        Player target = player(config);
        if (target == null) {
            throw new IllegalStateException("AAudio gain baseline not observed");
        }
        Object proxyTarget = proxy.invoke(config);
        if (proxyTarget == null) {
            throw new IllegalStateException("AAudio player released");
        }
        target.mute(value, volume -> write(proxyTarget, volume));
    }

    /**
     * Every class, member and field is resolved and shape-checked, and the callers are
     * deoptimized, before any hook is added. Any Throwable unhooks whatever was added and returns
     * an empty list with installed still null, so a partial install never becomes visible.
     */
    @SuppressWarnings("unchecked")
    static List<XposedInterface.HookHandle> install(
            XposedInterface module,
            ClassLoader loader,
            Consumer<String> log
    ) {
        if (installed != null) return List.of();
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            WindowAudioGain gain = new WindowAudioGain();
            Class<AudioPlaybackConfiguration> configuration = AudioPlaybackConfiguration.class;
            Class<?> idCard = Class.forName(
                    "android.media.PlayerBase$PlayerIdCard", false, loader
            );
            Constructor<?> birth = configuration.getDeclaredConstructor(
                    idCard, int.class, int.class, int.class
            );
            Class<?> monitor = Class.forName(
                    "com.android.server.audio.PlaybackActivityMonitor", false, loader
            );
            Method release = member(monitor, "releasePlayer", int.class, int.class);
            Field nativePlayers = monitor.getDeclaredField("mPlayers");
            Field nativeLock = monitor.getDeclaredField("mPlayerLock");
            nativePlayers.setAccessible(true);
            nativeLock.setAccessible(true);
            // The proxy's mConf field links an intercepted setVolume call back to its
            // configuration, and through that to the tracked Player.
            Field conf = gain.proxy.getReturnType().getDeclaredField("mConf");
            conf.setAccessible(true);
            if (conf.getType() != AudioPlaybackConfiguration.class
                    || Modifier.isStatic(conf.getModifiers())
                    || !Map.class.isAssignableFrom(nativePlayers.getType())
                    || Modifier.isStatic(nativePlayers.getModifiers())
                    || nativeLock.getType() != Object.class
                    || Modifier.isStatic(nativeLock.getModifiers())) {
                throw new NoSuchFieldException("AAudio monitor fields");
            }
            Method track = member(monitor, "trackPlayer", idCard);
            Method muteCall = member(monitor, "mutePlayersForCall", int[].class);
            Method unmuteCall = member(monitor, "unmutePlayersForCall");
            check(release, void.class);
            check(track, int.class);
            check(muteCall, void.class);
            check(unmuteCall, void.class);
            Method death = member(monitor, "playerDeath", int.class);
            Method serviceRelease = member(
                    Class.forName("com.android.server.audio.AudioService", false, loader),
                    "releasePlayer", int.class
            );
            check(death, void.class);
            check(serviceRelease, void.class);
            // These framework callers must all be deoptimized, otherwise gain tracking is not installed.
            if (!module.deoptimize(track)
                    || !module.deoptimize(muteCall)
                    || !module.deoptimize(unmuteCall)
                    || !module.deoptimize(death)
                    || !module.deoptimize(serviceRelease)) {
                throw new IllegalStateException("AAudio gain caller deoptimize");
            }
            // The constructor runs first because type, id and uid are read from the finished
            // object. A second birth with the same id replaces the entry with a fresh player at
            // gain 1, base 1 and unmuted. A failure here is only logged, and the constructed
            // object is still returned.
            handles.add(module.hook(birth)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                Object result = chain.proceed();
                try {
                    AudioPlaybackConfiguration value =
                            (AudioPlaybackConfiguration) chain.getThisObject();
                    if (gain.isAAudio(value)) {
                        gain.players.put(
                                (Integer) gain.id.invoke(value),
                                new Player((Integer) gain.uid.invoke(value))
                        );
                        Runnable notify = gain.onBorn;
                        if (notify != null) notify.run();
                        Runnable appNotify = gain.onAppBorn;
                        if (appNotify != null) appNotify.run();
                    }
                } catch (Exception e) {
                    log.accept("WINDOW_AUDIO_GAIN_BIRTH_FAILED " + FrameworkAccess.reason(e));
                }
                return result;
            }));
            // A call that does not come from write() is treated as the framework's own volume.
            // Unknown proxies and lookup failures proceed with the original argument unchanged.
            handles.add(module.hook(gain.setVolume)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                if (gain.ownCall.get()) return chain.proceed();
                Player target;
                try {
                    target = gain.player(
                            (AudioPlaybackConfiguration) conf.get(chain.getThisObject())
                    );
                } catch (Exception e) {
                    log.accept("WINDOW_AUDIO_GAIN_OBSERVE_FAILED " + FrameworkAccess.reason(e));
                    return chain.proceed();
                }
                if (target == null) return chain.proceed();
                // For example, with gain 0.5 a framework volume of 0.6 reaches the native player
                // as 0.3, and 0.6 becomes the stored base.
                return target.external(
                        (float) chain.getArg(0),
                        volume -> chain.proceed(new Object[]{volume})
                );
            }));
            handles.add(module.hook(release)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                Object result = chain.proceed();
                try {
                    // The membership check and the removal run while holding the monitor's
                    // mPlayerLock object, and only after the real releasePlayer has run.
                    int piid = (Integer) chain.getArg(0);
                    Player value = null;
                    // Drop our entry only once the monitor no longer tracks this id.
                    synchronized (nativeLock.get(chain.getThisObject())) {
                        if (!((Map<?, ?>) nativePlayers.get(chain.getThisObject()))
                                .containsKey(piid)) {
                            value = gain.players.remove(piid);
                        }
                    }
                    // Called outside the lock. Afterwards mute and gain do nothing for this
                    // player, while external still forwards volumes.
                    if (value != null) {
                        value.release();
                    }
                } catch (Exception e) {
                    log.accept("WINDOW_AUDIO_GAIN_RELEASE_FAILED " + FrameworkAccess.reason(e));
                }
                return result;
            }));
            // Assigned last, so installed() reports a value only when all three hooks exist.
            installed = gain;
            log.accept("WINDOW_AUDIO_GAIN_READY observed AAudio native multiplier");
            return handles;
        } catch (Throwable e) {
            for (XposedInterface.HookHandle handle : handles) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept("WINDOW_AUDIO_GAIN_UNAVAILABLE " + FrameworkAccess.reason(e));
            return List.of();
        }
    }

    /**
     * Performs the actual volume write, which keeps Player free of reflection and hook-chain
     * types.
     */
    @FunctionalInterface
    interface VolumeCall {
        Object run(float volume) throws Throwable;
    }

    /**
     * Each instance is guarded by its own monitor. gain is the app multiplier and base the last
     * externally requested volume, both starting at 1. Every setter writes first and updates its
     * field afterwards, so a write that throws leaves the state unchanged.
     */
    static final class Player {
        final int uid;
        private float gain = 1f;
        private float base = 1f;
        private boolean muted;
        private boolean released;

        Player(int uid) {
            this.uid = uid;
        }

        /**
         * Always forwards, even after release. base is updated only once the write has succeeded.
         */
        synchronized Object external(
                float value, VolumeCall call
        ) throws Throwable {
            Object result = call.run(muted ? 0f : gain * value);
            base = value;
            return result;
        }

        /**
         * Does nothing when released or when the state is unchanged. Unmuting restores base times
         * gain; for example, base 0.8 and gain 0.5 give 0.4.
         */
        synchronized void mute(boolean value, VolumeCall call) throws Throwable {
            if (released || value == muted) return;
            call.run(value ? 0f : base * gain);
            muted = value;
        }

        /**
         * An equal value skips the write. While muted, a new gain is stored but the write stays 0.
         */
        synchronized void gain(float value, VolumeCall call) throws Throwable {
            if (released || value == gain) return;
            call.run(muted ? 0f : base * value);
            gain = value;
        }

        synchronized void release() {
            released = true;
        }
    }
}
