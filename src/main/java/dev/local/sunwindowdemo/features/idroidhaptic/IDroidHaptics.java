/*
 * Turns a requested strength and frequency into a VibrationEffect suited to the motor, and decodes
 * existing effects back into strength and frequency. The constructor probes the Vibrator once for
 * amplitude control and for click and tick primitives. Only when primitives are missing does it
 * also check support for the three predefined tap effects. tap picks composition primitives, an
 * amplitude one-shot or a predefined effect from those results, while parse reads private fields
 * of an effect by reflection.
 */
package dev.local.sunwindowdemo.features.idroidhaptic;

import android.os.VibrationEffect;
import android.os.Vibrator;

import java.lang.reflect.Field;

final class IDroidHaptics {
    static final String TAG = "AmadeusIDroidHaptic";

    /**
     * Frequencies at or above this count as sharp, which selects TICK for light primitive taps and
     * an 8 ms instead of 12 ms one-shot.
     */
    private static final float SHARP_HZ = 180f;
    /**
     * Order matters: indices 0 to 2 are the strength tiers used by tap, and tapSupport entries
     * follow the same order.
     */
    private static final int[] TAP_EFFECTS = {
            VibrationEffect.EFFECT_TICK,
            VibrationEffect.EFFECT_CLICK,
            VibrationEffect.EFFECT_HEAVY_CLICK
    };

    final boolean primitives;
    final boolean amplitude;
    /**
     * Null when primitives are supported, when amplitude control is missing, or when the query
     * failed.
     */
    final int[] tapSupport;
    final Vibrator vibrator;

    IDroidHaptics(Vibrator v) {
        this.vibrator = v;
        boolean amp = false;
        boolean prim = false;
        int[] support = null;
        try { amp = v.hasAmplitudeControl(); } catch (Throwable ignore) { }
        try {
            prim = v.areAllPrimitivesSupported(
                    VibrationEffect.Composition.PRIMITIVE_CLICK,
                    VibrationEffect.Composition.PRIMITIVE_TICK);
        } catch (Throwable ignore) { }
        // Effect support matters only when tap must choose between predefined effects and
        // amplitude one-shots.
        if (!prim && amp) {
            try { support = v.areEffectsSupported(TAP_EFFECTS); } catch (Throwable ignore) { }
        }
        this.amplitude = amp;
        this.primitives = prim;
        this.tapSupport = support;
    }

    String describe() {
        String sup = tapSupport == null
                ? "n/a" : tapSupport[0] + "," + tapSupport[1] + "," + tapSupport[2];
        return "amplitude=" + amplitude + " primitives=" + primitives + " tapSupport=" + sup;
    }

    /** Perceptually even strength -> felt mapping. sqrt compresses the steep loudness
     *  curve of haptic amplitude so increments feel even. */
    static float felt(float strength) {
        float s = Math.max(0f, Math.min(1f, strength));
        // Output ranges from 0.3 to 1.0, e.g. 0 gives 0.3, 0.25 gives 0.65 and 1 gives 1.0.
        return 0.3f + 0.7f * (float) Math.sqrt(s);
    }

    private static int amplitude255(float strength) {
        // Strength 0.25 gives 0.65 * 255 = 165.75, rounded to 166; the lower bound 1 keeps the
        // amplitude above zero.
        return Math.max(1, Math.min(255, Math.round(felt(strength) * 255f)));
    }

    /** Build a feedback effect for the given strength (0..1) and frequency (Hz).
     *  gain scales the emitted strength. */
    VibrationEffect tap(float strength, float hz, float gain) {
        // Gain applies before clamping, e.g. 0.7 with gain 1.5 is 1.05 and becomes 1.
        float s = Math.max(0f, Math.min(1f, strength * gain));
        boolean sharp = hz >= SHARP_HZ;
        if (primitives) {
            // Primitives follow the same felt curve so "even" steps are even.
            // Sharp, light taps use TICK; everything else uses CLICK.
            int prim = (sharp && s < 0.5f)
                    ? VibrationEffect.Composition.PRIMITIVE_TICK
                    : VibrationEffect.Composition.PRIMITIVE_CLICK;
            return VibrationEffect.startComposition()
                    .addPrimitive(prim, felt(s))
                    .compose();
        }
        // Predefined tier by strength: < .45 -> tick(0), .45-.85 -> click(1), >=.85 -> heavy(2).
        int idx = s < 0.45f ? 0 : (s < 0.85f ? 1 : 2);
        // With amplitude control, a tier not reported as supported, or missing support data,
        // becomes a short one-shot at the felt amplitude. Without amplitude control the predefined
        // effect is used whatever its support. Example: s 0.5 at 90 Hz gives 12 ms at amplitude
        // 203.
        if (amplitude && (tapSupport == null || tapSupport[idx] != Vibrator.VIBRATION_EFFECT_SUPPORT_YES)) {
            if (amplitude) {
                long dur = sharp ? 8L : 12L;
                return VibrationEffect.createOneShot(dur, amplitude255(s));
            }
            long duration = Math.round(8f + s * 14f);
            return VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
        }
        return VibrationEffect.createPredefined(TAP_EFFECTS[idx]);
    }

    // ---- parsing incoming effects into (strength, hz) ----

    static final class Parsed {
        final float strength;
        final float hz;
        Parsed(float strength, float hz) { this.strength = strength; this.hz = hz; }
    }

    static Parsed parse(VibrationEffect e) {
        if (e == null) return null;
        // Since Android 12 an effect keeps these fields in the segments of a
        // VibrationEffect.Composed, so a one-segment effect is read from its segment (a step keeps
        // its amplitude as 0 to 1, or -1 for the default); longer compositions stay untouched.
        Object src = e;
        if (get(e, "mSegments") instanceof java.util.List<?> segments) {
            if (segments.size() != 1) return null;
            src = segments.get(0);
        }
        // One-shot style effects expose a positive duration; the frequency uses the same mapping
        // as the vibrate(long) hook.
        Integer dur = getInt(src, "mDuration");
        if (dur != null && dur > 0) {
            Integer amp = get(src, "mAmplitude") instanceof Float f
                    ? (f < 0f ? VibrationEffect.DEFAULT_AMPLITUDE : Math.round(f * 255f))
                    : getInt(src, "mAmplitude");
            int a = amp == null ? VibrationEffect.DEFAULT_AMPLITUDE : amp;
            // -1 is VibrationEffect.DEFAULT_AMPLITUDE and is read as 0.7; otherwise 0 to 255 maps
            // to 0 to 1, e.g. 128 gives about 0.50.
            float strength = (a == VibrationEffect.DEFAULT_AMPLITUDE) ? 0.7f : (a / 255f);
            float hz = dur <= 40 ? 300f - (dur - 8) * 7f : 80f;
            return new Parsed(strength, hz);
        }
        Integer effId = getInt(src, "mEffectId");
        if (effId != null) {
            float s = predefinedStrength(effId);
            if (s >= 0f) {
                // A tick is sharp at 260 Hz; click and heavy click stay below SHARP_HZ at 90 Hz.
                float hz = effId == VibrationEffect.EFFECT_TICK ? 260f : 90f;
                return new Parsed(s, hz);
            }
        }
        return null; // leave unknown effects untouched
    }

    private static float predefinedStrength(int id) {
        if (id == VibrationEffect.EFFECT_TICK) return 0.25f;
        if (id == VibrationEffect.EFFECT_CLICK) return 0.65f;
        if (id == VibrationEffect.EFFECT_HEAVY_CLICK) return 0.95f;
        // -1 marks any other predefined id, which parse turns into null.
        return -1f;
    }

    private static Integer getInt(Object o, String field) {
        Object v = get(o, field);
        // Null for a missing field, a non-Integer value or any reflection failure.
        return v instanceof Integer ? (Integer) v : null;
    }

    private static Object get(Object o, String field) {
        try {
            Field f = findField(o.getClass(), field);
            if (f == null) return null;
            f.setAccessible(true);
            return f.get(o);
        } catch (Throwable t) { return null; }
    }

    private static Field findField(Class<?> c, String name) {
        while (c != null) {
            // Walks up the superclasses because the field may be declared in a parent class.
            try { return c.getDeclaredField(name); }
            catch (Throwable ignore) { c = c.getSuperclass(); }
        }
        return null;
    }
}
