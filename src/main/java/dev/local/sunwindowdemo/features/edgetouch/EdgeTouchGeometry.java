/*
 * Computes the edge areas where touches should be blocked, returned as flat int arrays of left,
 * top, right, bottom quadruples in screen pixels. build sizes one vertical strip from the safe
 * band between the top and bottom insets and places it on each enabled side. buildSuppression
 * starts from that result and, depending on rotation, adds full-width bands at the top and bottom
 * of the safe band plus square corner patches. Every rectangle passes through append, which cuts
 * out the vertical ranges taken by horizontally overlapping protected rectangles, so protected
 * areas never end up covered. An empty array means nothing to block, including for rejected input.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.view.Surface;

import java.util.ArrayList;

public final class EdgeTouchGeometry {
    private EdgeTouchGeometry() {
    }

    /**
     * Worked example: height 2000, insets 100 and 100 give a safe band of 100..1900 (1800 px).
     * heightPercent 80 makes the strip 1440 px tall, leaving 360 px of travel, and positionPercent
     * 50 puts the strip at 280..1720. With density 2.75, a width of 8 dp rounds to 22 px.
     */
    public static int[] build(
            int screenWidth,
            int screenHeight,
            int topInset,
            int bottomInset,
            float density,
            boolean leftEnabled,
            boolean rightEnabled,
            int leftWidthDp,
            int rightWidthDp,
            int heightPercent,
            int positionPercent,
            int[] protectedRects
    ) {
        // screenWidth of at least 5 keeps screenWidth / 5 at 1 or more, so the width clamp range
        // is never inverted. At most 64 values means no more than 16 protected rectangles, and a
        // length that isn't a multiple of 4 can't be read as quadruples.
        if (screenWidth < 5 || screenHeight < 2 || !Float.isFinite(density) || density <= 0f
                || protectedRects == null || protectedRects.length % 4 != 0 || protectedRects.length > 64) {
            return new int[0];
        }

        var safeTop = clamp(topInset, 0, screenHeight - 1);
        // The lower bound of safeTop + 1 keeps safeHeight at 1 or more, even when the insets
        // overlap or cover the whole screen.
        var safeBottom = clamp(screenHeight - Math.max(0, bottomInset), safeTop + 1, screenHeight);
        var safeHeight = safeBottom - safeTop;
        // heightPercent is held to 20..100, and the strip is at least 1 px tall even for a very
        // small safe band.
        var stripHeight = Math.max(1, Math.round(safeHeight * clamp(heightPercent, 20, 100) / 100f));
        var travel = safeHeight - stripHeight;
        // At 0 the strip starts at safeTop, and at 100 it ends exactly at safeBottom, because
        // travel is the slack left after the strip.
        var top = safeTop + Math.round(travel * clamp(positionPercent, 0, 100) / 100f);
        var rectangles = new ArrayList<Integer>();

        if (leftEnabled) {
            // The dp value is held to 1..48 before scaling, and the pixel result is capped at one
            // fifth of the screen width (216 px on a 1080 px screen).
            var width = clamp(Math.round(clamp(leftWidthDp, 1, 48) * density), 1, screenWidth / 5);
            append(rectangles, 0, width, top, top + stripHeight, protectedRects);
        }
        if (rightEnabled) {
            var width = clamp(Math.round(clamp(rightWidthDp, 1, 48) * density), 1, screenWidth / 5);
            // The right strip mirrors the left one, measured inward from the right edge with its
            // own width.
            append(rectangles, screenWidth - width, screenWidth, top, top + stripHeight, protectedRects);
        }

        // Unboxes the list into the flat quadruple array that callers index in steps of 4.
        var result = new int[rectangles.size()];
        for (var index = 0; index < result.length; index++) {
            result[index] = rectangles.get(index);
        }
        return result;
    }

    /**
     * Returns build's strips followed by the rotation bands and corner patches. When build yields
     * nothing (invalid input, or no side enabled), the result stays empty and the extra shapes are
     * skipped.
     */
    public static int[] buildSuppression(
            int screenWidth,
            int screenHeight,
            int topInset,
            int bottomInset,
            float density,
            boolean leftEnabled,
            boolean rightEnabled,
            int leftWidthDp,
            int rightWidthDp,
            int heightPercent,
            int positionPercent,
            int[] protectedRects,
            int rotation,
            int cornerDp
    ) {
        var result = new ArrayList<Integer>();
        for (var value : build(screenWidth, screenHeight, topInset, bottomInset, density,
                leftEnabled, rightEnabled, leftWidthDp, rightWidthDp, heightPercent,
                positionPercent, protectedRects)) {
            result.add(value);
        }
        if (result.isEmpty()) {
            return new int[0];
        }
        // Recomputes the same safe band as build, so the bands and corners line up with the
        // strips.
        var safeTop = clamp(topInset, 0, screenHeight - 1);
        var safeBottom = clamp(screenHeight - Math.max(0, bottomInset), safeTop + 1, screenHeight);
        // For ROTATION_90 and ROTATION_270, adds bands across the full width at the top and bottom
        // of the safe band. Their thickness is the smaller width setting times density, capped at
        // one fifth of the safe height. Example: 8 dp at 2.75 gives 22 px, so the bands are
        // 100..122 and 1878..1900.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            var cap = clamp(Math.round(Math.min(leftWidthDp, rightWidthDp) * density), 1,
                    Math.max(1, (safeBottom - safeTop) / 5));
            append(result, 0, screenWidth, safeTop, Math.min(safeBottom, safeTop + cap), protectedRects);
            append(result, 0, screenWidth, Math.max(safeTop, safeBottom - cap), safeBottom, protectedRects);
        }

        // The corner size is cornerDp held to 0..64 times density, capped at a quarter of the
        // smaller of the width and the safe height. For example, 24 dp at 2.75 gives 66 px. A size
        // of 0 makes append drop every corner, because left equals right.
        var cornerSize = clamp(Math.round(clamp(cornerDp, 0, 64) * density), 0,
                Math.min(screenWidth, safeBottom - safeTop) / 4);
        // topCorners selects the top corners and bottomCorners the bottom corners. Combined with
        // the side checks: ROTATION_0 gives bottom corners on both sides, ROTATION_180 top corners
        // on both sides, ROTATION_90 both corners on the left only, and ROTATION_270 both corners
        // on the right only.
        var topCorners = rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        var bottomCorners = rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if (leftEnabled && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_180)) {
            if (topCorners) {
                append(result, 0, cornerSize, safeTop, safeTop + cornerSize, protectedRects);
            }
            if (bottomCorners) {
                append(result, 0, cornerSize, safeBottom - cornerSize, safeBottom, protectedRects);
            }
        }
        if (rightEnabled && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
                || rotation == Surface.ROTATION_270)) {
            if (topCorners) {
                append(result, screenWidth - cornerSize, screenWidth, safeTop,
                        safeTop + cornerSize, protectedRects);
            }
            if (bottomCorners) {
                append(result, screenWidth - cornerSize, screenWidth,
                        safeBottom - cornerSize, safeBottom, protectedRects);
            }
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * When minimum exceeds maximum the result is minimum. The callers keep their ranges ordered,
     * so this never happens there.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Splits the vertical span [top, bottom) into disjoint segments that avoid every protected
     * rectangle overlapping [left, right), then emits one quadruple per segment with the same left
     * and right. Example: a strip at 280..1720 with a protected area at 800..1000 becomes 280..800
     * and 1000..1720.
     */
    private static void append(
            ArrayList<Integer> output,
            int left,
            int right,
            int top,
            int bottom,
            int[] protectedRects
    ) {
        // Zero-size or inverted input emits nothing. This is how a corner size of 0 and a cap past
        // the band are dropped.
        if (left >= right || top >= bottom) {
            return;
        }
        var segments = new ArrayList<int[]>();
        segments.add(new int[] {top, bottom});
        for (var index = 0; index < protectedRects.length; index += 4) {
            var protectedLeft = protectedRects[index];
            var protectedTop = protectedRects[index + 1];
            var protectedRight = protectedRects[index + 2];
            var protectedBottom = protectedRects[index + 3];
            // Skips protected rectangles that are degenerate or don't overlap horizontally.
            // Vertical overlap is tested per segment below.
            if (protectedLeft >= right || protectedRight <= left
                    || protectedLeft >= protectedRight || protectedTop >= protectedBottom) {
                continue;
            }
            var next = new ArrayList<int[]>();
            for (var segment : segments) {
                var overlapTop = Math.max(segment[0], protectedTop);
                var overlapBottom = Math.min(segment[1], protectedBottom);
                // A segment untouched by this protected rectangle is kept whole.
                if (overlapTop >= overlapBottom) {
                    next.add(segment);
                    continue;
                }
                // Keeps the part above the overlap and the part below it. A protected rectangle
                // that covers the whole segment removes it entirely.
                if (segment[0] < overlapTop) {
                    next.add(new int[] {segment[0], overlapTop});
                }
                if (overlapBottom < segment[1]) {
                    next.add(new int[] {overlapBottom, segment[1]});
                }
            }
            segments = next;
        }
        // Writes in left, top, right, bottom order, the layout that EdgeTouchHost.blocks and
        // rebuild read.
        for (var segment : segments) {
            output.add(left);
            output.add(segment[0]);
            output.add(right);
            output.add(segment[1]);
        }
    }
}
