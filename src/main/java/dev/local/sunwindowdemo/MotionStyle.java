/*
 * Pure math for a window's open and close animation: fade amounts for the handle and dim layer, a
 * shrink-and-fade placement centered on the open placement, bar sizes scaled by density, a corner
 * radius that shrinks with scale, and straight-line interpolation between placements. Every method
 * rejects non-finite input and clamps progress to 0..1, so callers may pass progress that
 * overshoots.
 */
package dev.local.sunwindowdemo;

final class MotionStyle {
    static final int VISIBILITY_MS = 240;
    static final float HIDDEN_SCALE = 0.94f;
    record Decoration(float handle, float dim) {}
    static Decoration entryDecoration(float progress, boolean opening) {
        if (!Float.isFinite(progress)) throw new IllegalArgumentException("decoration progress");
        // When opening, the handle eases in over progress .25 to .75 and the dim finishes by .625;
        // when closing, the handle runs .65 to 1 and the dim spans the whole range. For example,
        // opening at .5 gives a handle input of (.5-.25)/.5 = .5, which smooths to .5.
        float shellStart = opening ? .25f : .65f;
        float shellSpan = opening ? .50f : .35f;
        float dimEnd = opening ? .625f : 1f;
        return new Decoration(smooth((progress - shellStart) / shellSpan),
                smooth(progress / dimEnd));
    }
    private static float smooth(float progress) {
        float value = Math.max(0f, Math.min(1f, progress));
        // Smoothstep 3v²−2v³ has zero slope at both ends; v=.25 gives .0625*2.5 = .15625.
        return value * value * (3f - 2f * value);
    }
    record Visibility(Geometry.Placement placement, float alpha) {}
    static Visibility visibility(Geometry.Placement open, float progress) {
        if (open == null || !Float.isFinite(progress))
            throw new IllegalArgumentException("visibility");
        float eased = Math.max(0f, Math.min(1f, progress));
        // Scale grows from .94 to 1 times the open scale, and the x/y shift of
        // size*(openScale-finalScale)/2 keeps the smaller window centered; at progress 0 with open
        // scale 1 and width 1000, x moves right by 30.
        float presentedScale = HIDDEN_SCALE + (1f - HIDDEN_SCALE) * eased;
        float finalScale = open.scale() * presentedScale;
        return new Visibility(new Geometry.Placement(open.width(), open.height(), finalScale,
                open.x() + open.width() * (open.scale() - finalScale) / 2f,
                open.y() + open.height() * (open.scale() - finalScale) / 2f), eased);
    }
    record Bar(float length, float thickness, float margin) {}
    static Bar bar(float density) {
        if (!Float.isFinite(density) || density <= 0f) throw new IllegalArgumentException("scale");
        return new Bar(114f * density, 4.8f * density, 16f * density);
    }
    static float radius(float current, float normal) {
        if (!Float.isFinite(current) || !Float.isFinite(normal) || current <= 0f || normal <= 0f)
            throw new IllegalArgumentException("scale");
        // The radius stays 24 at or above normal scale and shrinks in proportion below it, so a
        // current scale half of normal gives 12.
        return 24f * Math.min(1f, current / normal);
    }
    static Geometry.Placement interpolate(Geometry.Placement left, Geometry.Placement right,
                                          float progress) {
        if (!Float.isFinite(progress))
            throw new IllegalArgumentException("progress");
        float t = Math.max(0f, Math.min(1f, progress));
        float scale = left.scale() + (right.scale() - left.scale()) * t;
        // Width and height come from the right placement alone; only scale and position are
        // interpolated.
        return new Geometry.Placement(right.width(), right.height(), scale,
                left.x() + (right.x() - left.x()) * t, left.y() + (right.y() - left.y()) * t);
    }
}
