/*
 * Stateless gesture arithmetic that turns pinch and drag values into scales and into one of three
 * release targets: mini, normal or full. The thresholds depend on whether the app and display
 * orientations differ, and invalid numbers throw IllegalArgumentException.
 */
package dev.local.sunwindowdemo;

final class GestureMath {
    static String release(float visual_scale, float default_visual,
                          boolean app_landscape, boolean display_landscape) {
        if (!Float.isFinite(visual_scale) || default_visual <= 0f)
            throw new IllegalArgumentException("scale");
        float normal = 0.9f;
        if (app_landscape) {
            if (display_landscape) normal = 0.68f;
        } else {
            normal = display_landscape ? 0.9f : 0.75f;
        }
        // The visual scale is divided by default_visual and multiplied by an orientation-specific
        // normal. For example, a portrait app on a portrait display with visual equal to default
        // gives .75, which lies between .60 and .86 and returns normal.
        float scale = visual_scale / default_visual * normal;
        float minimum = app_landscape != display_landscape ? .66f : .60f;
        float full = app_landscape != display_landscape ? 1f : .86f;
        return scale <= minimum ? "mini" : scale > full ? "full" : "normal";
    }

    static float clampScale(float scale, float normal,
                            boolean app_landscape, boolean display_landscape) {
        if (!Float.isFinite(scale) || !Float.isFinite(normal) || normal <= 0)
            throw new IllegalArgumentException("scale");
        float default_visual = 0.9f;
        if (app_landscape) {
            if (display_landscape) default_visual = .68f;
        } else {
            default_visual = display_landscape ? 0.9f : 0.75f;
        }
        // The maximum is normal times 1.1 when orientations differ or .96 otherwise, divided by
        // default_visual. The minimum is .28 unless normal is smaller, and if the maximum falls
        // below the minimum, the minimum wins.
        float maximum = normal * (app_landscape != display_landscape ? 1.1f : .96f)
                / default_visual;
        float minimum = Math.min(.28f, normal);
        return Math.max(minimum, Math.min(Math.max(minimum, maximum), scale));
    }

    static float portraitPreview(float base, float origin) {
        return Math.max(base * .8f, Math.min(base * 1.15f, origin));
    }

    static String horizontalRelease(float delta, float threshold) {
        if (!Float.isFinite(delta) || !Float.isFinite(threshold) || threshold <= 0f)
            throw new IllegalArgumentException("distance");
        return delta >= threshold ? "full" : delta <= -threshold ? "mini" : "normal";
    }

    static float horizontalScale(float normal, float delta, float threshold, float mini) {
        if (!Float.isFinite(normal) || normal <= 0f || !Float.isFinite(mini) || mini <= 0f)
            throw new IllegalArgumentException("scale");
        // Called only for its argument checks; its result is ignored.
        horizontalRelease(delta, threshold);
        float progress = Math.max(-1f, Math.min(1f, delta / threshold));
        // Progress is clamped to -1..1, so the scale runs from .9 to 1.1 times normal before being
        // capped at max(normal, mini).
        return Math.min(Math.max(normal, mini), (.1f * progress + 1f) * normal);
    }

    static float dragScale(float current, float delta, int logical_width) {
        if (logical_width <= 0) throw new IllegalArgumentException("axis");
        // Adds the drag as a fraction of logical_width, with a floor of .28 and no ceiling.
        return Math.max(.28f, current + 1f * delta / logical_width);
    }
}
