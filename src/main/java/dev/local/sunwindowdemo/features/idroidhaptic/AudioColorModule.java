/*
 * Attaches a DynamicsProcessing chain to the audio session of every AudioTrack an app creates. The
 * chain has a pre-EQ, a multiband compressor and a limiter, shaped by a preset and by bass, treble
 * and compression values from a config file. Module load decides whether the process is eligible,
 * and the first package load hooks AudioTrack.Builder.build and every AudioTrack constructor. Each
 * hook rereads the config after the track exists and calls applyOnSession, and all hooks share one
 * set of handled session ids so each session is processed once.
 */
package dev.local.sunwindowdemo.features.idroidhaptic;

import android.media.AudioTrack;
import android.media.audiofx.DynamicsProcessing;
import android.util.Log;

import dev.local.sunwindowdemo.core.ModuleIdentity;
import io.github.libxposed.api.XposedModule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AudioColorModule extends XposedModule {

    static final String TAG = "AmadeusIDroidAudio";
    static final String MODULE_PKG = ModuleIdentity.CURRENT.packageName();
    static final String FULL_PKG = "dev.nativecomplements.module";
    static final String CONF = "/data/local/tmp/idroid_audio.conf";

    private static final int EQ_BANDS = 8;
    private static final int MBC_BANDS = 2;

    /**
     * Set once in onModuleLoaded; false for the system server, a null process name and the two
     * module packages, so those processes never install hooks.
     */
    private boolean eligible;
    /**
     * Guarded by the synchronized onPackageLoaded and set before hooking, so hooks are installed
     * at most once per process even if installation throws.
     */
    private boolean attempted;
    private final AudioConf conf = new AudioConf();
    /**
     * Concurrent because hooks run on whichever app threads create tracks.
     */
    private final Set<Integer> hookedSessions = ConcurrentHashMap.newKeySet();
    /**
     * Holds each attached effect so it stays reachable and is not finalized while in use.
     */
    private final Map<Integer, DynamicsProcessing> effects = new ConcurrentHashMap<>();

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        String proc = param.getProcessName();
        eligible = !param.isSystemServer() && proc != null
                && !proc.equals(MODULE_PKG) && !proc.equals(FULL_PKG);
        note("MODULE_LOADED proc=" + proc + " eligible=" + eligible);
    }

    @Override
    public synchronized void onPackageLoaded(PackageLoadedParam param) {
        if (!eligible || attempted) return;
        final String pkg = param.getPackageName();
        if (pkg == null || pkg.equals(MODULE_PKG) || pkg.equals(FULL_PKG)) return;
        attempted = true;
        // Read here only to report the state; the hooks reread it per track, so edits to the file
        // apply to later tracks without restarting the app.
        conf.reload();
        try {
            hookAudioTrackBuilder(param);
            hookAudioTrackCtor(param);
            note("HOOKS_INSTALLED pkg=" + pkg + " enabled=" + conf.enabled + " preset=" + conf.preset);
        } catch (Throwable t) {
            note("HOOK_FAILED " + t);
        }
    }

    // ---- hooks ----

    private void hookAudioTrackBuilder(PackageLoadedParam param) {
        try {
            Class<?> builder = Class.forName("android.media.AudioTrack$Builder");
            Method build = builder.getDeclaredMethod("build");
            hook(build).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The original build runs first because the session id exists only on the finished
                // track; errors after that are logged and the track is still returned unchanged.
                Object track = chain.proceed();
                try {
                    conf.reload();
                    if (conf.enabled && track instanceof AudioTrack) {
                        applyOnSession(((AudioTrack) track).getAudioSessionId(), "builder");
                    }
                } catch (Throwable t) { if (conf.log) note("builder(err) " + t); }
                return track;
            });
        } catch (Throwable t) { note("hook Builder.build failed: " + t); }
    }

    private void hookAudioTrackCtor(PackageLoadedParam param) {
        // Every declared constructor is hooked; a track that reaches both this and the builder
        // hook is handled once, because the session set turns the second call into a no-op.
        for (Constructor<?> ctor : AudioTrack.class.getDeclaredConstructors()) {
            try {
                hook(ctor).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    // A constructor returns nothing; the new track is the this-object of the call.
                    Object result = chain.proceed();
                    Object track = chain.getThisObject();
                    try {
                        conf.reload();
                        if (conf.enabled && track instanceof AudioTrack) {
                            applyOnSession(((AudioTrack) track).getAudioSessionId(), "ctor");
                        }
                    } catch (Throwable t) { if (conf.log) note("ctor(err) " + t); }
                    return result;
                });
            } catch (Throwable ignore) { /* some ctors not hookable; fine */ }
        }
    }

    private void applyOnSession(int session, String from) {
        // Session 0 and negative ids are skipped; add returns false for an id already seen, which
        // is what prevents attaching twice.
        if (session <= 0 || !hookedSessions.add(session)) return; // already applied to this session
        DynamicsProcessing dp = null;
        try {
            DynamicsProcessing.Eq eq = buildEq();
            DynamicsProcessing.Mbc mbc = buildMbc();
            DynamicsProcessing.Limiter lim = buildLimiter();
            // The band counts here must equal EQ_BANDS and MBC_BANDS, because the stages set on
            // all channels afterwards are built with those counts; one channel, post-EQ in use
            // with zero bands, limiter in use.
            DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 1, true, EQ_BANDS,
                    true, MBC_BANDS, true, 0, true)
                    .setPreEqAllChannelsTo(eq)
                    .setMbcAllChannelsTo(mbc)
                    .setLimiterAllChannelsTo(lim)
                    .build();
            dp = new DynamicsProcessing(0, session, cfg);
            dp.setEnabled(true);
            effects.put(session, dp);
            note("ATTACH session=" + session + " preset=" + conf.preset + " via=" + from);
        } catch (Throwable t) {
            // The id is removed on failure so a later track on the same session can try again, and
            // a partly created effect is released.
            hookedSessions.remove(session);
            if (dp != null) { try { dp.release(); } catch (Throwable ignore) { } }
            if (conf.log) note("attach(err) session=" + session + " " + t);
        }
    }

    // ---- DSP preset ----

    private DynamicsProcessing.Eq buildEq() {
        // Presets adjust the configured bass and treble and set a mid value m, while "flat"
        // ignores the config; with the default "ios", bass 1 and treble 2 give b 1, m -1, t 2.
        float b = conf.bass, t = conf.treble, m;
        switch (conf.preset) {
            case "warm": b += 2f; m = -0.5f; t -= 0.5f; break;
            case "bright": b -= 0.5f; m = -0.5f; t += 2f; break;
            case "flat": b = 0f; m = 0f; t = 0f; break;
            case "ios": default: m = -1f; break;
        }
        // Gains pair position for position with the centre frequencies below, so both arrays must
        // keep EQ_BANDS entries; the "ios" example gives 1, 0.6, -1, -1, -0.6, 1.2, 2, 2.4.
        float[] g = {b, b * 0.6f, m, m, m * 0.6f, t * 0.6f, t, t * 1.2f};
        float[] f = {60f, 170f, 450f, 1000f, 2500f, 5000f, 9000f, 14000f};
        DynamicsProcessing.Eq eq = new DynamicsProcessing.Eq(true, true, EQ_BANDS);
        for (int i = 0; i < EQ_BANDS; i++) eq.setBand(i, new DynamicsProcessing.EqBand(true, f[i], g[i]));
        return eq;
    }

    private DynamicsProcessing.Mbc buildMbc() {
        // With the default 0.15 the low band's threshold and ratio become -23.1 dB and 1.45, and
        // the high band's become -17.1 dB and 1.3. The bands split at the framework's default
        // two-band crossover (220 Hz, top 20 kHz), and the noise gate (-90 dB) and expander (1:1)
        // stay at its defaults. An amount of 0 leaves the compressor and both bands out of use.
        float amt = Math.max(0f, Math.min(1f, conf.compress));
        DynamicsProcessing.Mbc mbc = new DynamicsProcessing.Mbc(amt > 0f, amt > 0f, MBC_BANDS);
        DynamicsProcessing.MbcBand low = new DynamicsProcessing.MbcBand(amt > 0f, 220f, 30f, 200f,
                1f + amt * 3f, -24f + amt * 6f, 6f, -90f, 1f, 0f, 0f);
        DynamicsProcessing.MbcBand high = new DynamicsProcessing.MbcBand(amt > 0f, 20000f, 20f, 150f,
                1f + amt * 2f, -18f + amt * 6f, 6f, -90f, 1f, 0f, 0f);
        mbc.setBand(0, low);
        mbc.setBand(1, high);
        return mbc;
    }

    private DynamicsProcessing.Limiter buildLimiter() {
        // Fixed values, independent of the config: 1 ms attack, 60 ms release, the framework's
        // default 10:1 ratio, a -1.5 dB threshold and no post gain.
        return new DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, -1.5f, 0f);
    }

    private void note(String line) {
        // Both sinks are tried separately so a failure in the framework log does not suppress the
        // logcat line.
        try { log(Log.INFO, TAG, line); } catch (Throwable ignore) { }
        try { Log.i(TAG, line); } catch (Throwable ignore) { }
    }

    private static final class AudioConf {
        boolean enabled = false;
        boolean log = true;
        String preset = "ios";
        float treble = 2f, bass = 1f, compress = 0.15f;

        /**
         * Starts from defaults on every call, so a key removed from the file reverts and a missing
         * or unreadable file leaves the module disabled. Lines are key=value; blank lines, # lines
         * and lines without '=' are skipped, and a later duplicate key wins. A value that fails to
         * parse keeps whatever was read so far for that key.
         */
        void reload() {
            boolean e = false, l = true;
            String pr = "ios";
            float tb = 2f, bs = 1f, cp = 0.15f;
            try (BufferedReader r = new BufferedReader(new FileReader(CONF))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    ln = ln.trim();
                    if (ln.isEmpty() || ln.startsWith("#")) continue;
                    int eq = ln.indexOf('=');
                    if (eq < 0) continue;
                    String k = ln.substring(0, eq).trim(), v = ln.substring(eq + 1).trim();
                    try {
                        if (k.equals("enabled")) { e = Boolean.parseBoolean(v); }
                        else if (k.equals("preset")) { pr = v; }
                        else if (k.equals("treble")) { tb = Float.parseFloat(v); }
                        else if (k.equals("bass")) { bs = Float.parseFloat(v); }
                        else if (k.equals("compress")) { cp = Float.parseFloat(v); }
                        else if (k.equals("log")) { l = Boolean.parseBoolean(v); }
                    } catch (Throwable ignore) { }
                }
            } catch (Throwable ignore) { }
            // Fields are written only after the whole file is read; numbers are clamped, e.g.
            // bass=15 becomes 10 and compress=-1 becomes 0.
            enabled = e; log = l; preset = pr;
            treble = Math.max(-10f, Math.min(10f, tb));
            bass = Math.max(-10f, Math.min(10f, bs));
            compress = Math.max(0f, Math.min(1f, cp));
        }
    }
}
