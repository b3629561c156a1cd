/*
 * Replaces vibration effects requested inside an app with taps built by IDroidHaptics and scaled
 * by the configured gain. Module load decides eligibility, and the first package load installs
 * hooks on the two VibrationEffect vibrate overloads, vibrate(long) and
 * View.performHapticFeedback(int). Each hook rereads HapticConfig and lazily creates the shared
 * IDroidHaptics from the first Vibrator it sees. It then either swaps the effect argument or plays
 * its own vibration, and any error falls through to the original call.
 */
package dev.local.sunwindowdemo.features.idroidhaptic;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import dev.local.sunwindowdemo.core.ModuleIdentity;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public final class HapticModule extends XposedModule {

    static final String TAG = "AmadeusIDroidHaptic";
    static final String MODULE_PKG = ModuleIdentity.CURRENT.packageName();
    static final String FULL_PKG = "dev.nativecomplements.module";

    /**
     * Set once at module load; false in the system server, with no process name, and in the two
     * module packages.
     */
    private boolean eligible;
    /**
     * Makes hook installation one-shot per process; set before hooking so a failure is not retried
     * on later package loads.
     */
    private boolean attempted;
    private final HapticConfig conf = new HapticConfig();
    /**
     * Null until a hook receives a Vibrator, then reused, so the motor is probed only once per
     * process.
     */
    private IDroidHaptics haptics;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        String proc = param.getProcessName();
        eligible = !param.isSystemServer()
                && proc != null
                && !proc.equals(MODULE_PKG)
                && !proc.equals(FULL_PKG);
        note("MODULE_LOADED proc=" + proc + " eligible=" + eligible);
    }

    @Override
    public synchronized void onPackageLoaded(PackageLoadedParam param) {
        if (!eligible || attempted) return;
        final String pkg = param.getPackageName();
        if (pkg == null || pkg.equals(MODULE_PKG) || pkg.equals(FULL_PKG)) return;
        attempted = true;
        conf.reload();
        note("HOOK_BEGIN pkg=" + pkg + " enabled=" + conf.enabled + " gain=" + conf.gain);
        try {
            hookVibrateEffect(param);
            hookVibrateEffectAttrs(param);
            hookVibrateLegacy(param);
            hookHapticFeedback(param);
            note("HOOKS_INSTALLED pkg=" + pkg);
        } catch (Throwable t) {
            note("HOOK_FAILED " + t);
        }
    }

    // ---- hooks ----

    private void hookVibrateEffect(PackageLoadedParam param) {
        try {
            Method m = Vibrator.class.getDeclaredMethod("vibrate", VibrationEffect.class);
            hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // A copy of the arguments is edited and passed to proceed, so the original effect
                // is replaced only when reshape decoded it.
                Object[] args = chain.getArgs().toArray();
                try {
                    ensureHaptics(chain.getThisObject());
                    conf.reload();
                    if (conf.enabled && args[0] instanceof VibrationEffect) {
                        VibrationEffect parsed = reshape((VibrationEffect) args[0]);
                        if (parsed != null) args[0] = parsed;
                    }
                } catch (Throwable t) { if (conf.log) note("vibrate(err) " + t); }
                // Proceeds on every path, with the effect either unchanged or swapped.
                return chain.proceed(args);
            });
        } catch (Throwable t) { note("hook vibrate(Effect) failed: " + t); }
    }

    private void hookVibrateEffectAttrs(PackageLoadedParam param) {
        try {
            Method m = Vibrator.class.getDeclaredMethod("vibrate", VibrationEffect.class, AudioAttributes.class);
            hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object[] args = chain.getArgs().toArray();
                try {
                    // Same flow as the single-argument hook; the AudioAttributes argument is
                    // passed through untouched.
                    ensureHaptics(chain.getThisObject());
                    conf.reload();
                    if (conf.enabled && args[0] instanceof VibrationEffect) {
                        VibrationEffect parsed = reshape((VibrationEffect) args[0]);
                        if (parsed != null) args[0] = parsed;
                    }
                } catch (Throwable t) { if (conf.log) note("vibrateAttr(err) " + t); }
                return chain.proceed(args);
            });
        } catch (Throwable t) { note("hook vibrate(Effect,Attr) failed: " + t); }
    }

    private void hookVibrateLegacy(PackageLoadedParam param) {
        try {
            Method m = Vibrator.class.getDeclaredMethod("vibrate", long.class);
            hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object[] args = chain.getArgs().toArray();
                try {
                    ensureHaptics(chain.getThisObject());
                    conf.reload();
                    // Only durations from 1 to 200 ms are considered. Up to 40 ms the frequency
                    // falls by 7 Hz per ms from 300 Hz at 8 ms, so 20 ms gives 216 Hz and 40 ms
                    // gives 76 Hz; longer durations use 80 Hz.
                    if (conf.enabled && args[0] instanceof Long) {
                        long ms = (Long) args[0];
                        if (ms > 0 && ms <= 200) {
                            float hz = ms <= 40 ? 300f - (ms - 8) * 7f : 80f;
                            VibrationEffect eff = haptics.tap(0.7f, hz, conf.gain);
                            VibrationEffect[] repl = callVibrateEffect(chain.getThisObject(), eff);
                            // The tap has played in place of the app's duration, so the original
                            // call is skipped (vibrate(long) returns nothing).
                            if (repl != null) return repl[0];
                        }
                    }
                } catch (Throwable t) { if (conf.log) note("vibrateLong(err) " + t); }
                return chain.proceed(args);
            });
        } catch (Throwable t) { note("hook vibrate(long) failed: " + t); }
    }

    private void hookHapticFeedback(PackageLoadedParam param) {
        try {
            Method m = View.class.getDeclaredMethod("performHapticFeedback", int.class);
            hook(m).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                try {
                    // the hooked object is a View, so the vibrator comes from its context
                    Vibrator v = extractVibrator(chain.getThisObject());
                    // ensureHaptics only accepts a Vibrator, so a null from extractVibrator leaves
                    // haptics as it was.
                    ensureHaptics(v);
                    conf.reload();
                    // With the config disabled, haptic feedback is left entirely to the framework.
                    if (!conf.enabled) return chain.proceed();
                    // A fixed light, sharp tap: strength 0.45 at 260 Hz, before gain.
                    VibrationEffect eff = haptics.tap(0.45f, 260f, conf.gain);
                    if (v != null) {
                        callVibrateEffect(v, eff);
                        // Returning true reports the feedback as performed and skips the original
                        // method, so the framework's own feedback does not also play.
                        return true;
                    }
                } catch (Throwable t) { if (conf.log) note("hapticFeedback(err) " + t); }
                // Reached when no Vibrator was found or anything above threw, including when
                // haptics has not been created yet.
                return chain.proceed();
            });
        } catch (Throwable t) { note("hook performHapticFeedback failed: " + t); }
    }

    // ---- helpers ----

    private void ensureHaptics(Object vibratorObj) {
        // The first Vibrator wins; later ones reuse the same capability probe.
        if (haptics != null) return;
        if (vibratorObj instanceof Vibrator) {
            haptics = new IDroidHaptics(((Vibrator) vibratorObj));
            note("MOTOR " + haptics.describe());
        }
    }

    private Vibrator extractVibrator(Object viewObj) {
        try {
            if (!(viewObj instanceof View)) return null;
            Context c = ((View) viewObj).getContext();
            if (c == null) return null;
            // Any failure, including a missing context, yields null, and the caller then falls
            // back to the original feedback.
            return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable t) { return null; }
    }

    private VibrationEffect[] callVibrateEffect(Object vibratorObj, VibrationEffect eff) {
        // The VibrationAttributes overload is not hooked, so the tap plays as built, without being
        // reshaped again by the VibrationEffect hooks.
        ((Vibrator) vibratorObj).vibrate(eff, new VibrationAttributes.Builder().build());
        return new VibrationEffect[] { eff };
    }

    private VibrationEffect reshape(VibrationEffect effect) {
        IDroidHaptics.Parsed p = IDroidHaptics.parse(effect);
        // Null means parse could not read a strength and frequency, and the caller keeps the
        // original effect.
        if (p == null) return null;
        // The decoded strength and frequency are rebuilt through the motor-specific tap with the
        // configured gain applied.
        VibrationEffect eff = haptics.tap(p.strength, p.hz, conf.gain);
        if (conf.log)
            note("RESHAPE s=" + String.format("%.2f", p.strength)
                    + " hz=" + String.format("%.0f", p.hz) + " -> " + effectDescription(eff));
        return eff;
    }

    private static String effectDescription(VibrationEffect e) {
        if (e == null) return "null";
        // Used only for log output.
        return e.getClass().getSimpleName() + ":" + e.toString();
    }

    private void note(String line) {
        // Each sink is guarded separately so one failing does not stop the other.
        try { log(Log.INFO, TAG, line); } catch (Throwable ignore) { }
        try { Log.i(TAG, line); } catch (Throwable ignore) { }
    }
}
