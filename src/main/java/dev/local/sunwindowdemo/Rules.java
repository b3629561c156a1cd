/*
 * Pure helpers for a quarter-circle fan menu of one to six items opened by a drag from a screen
 * edge: when it is blocked, where items sit, when a drag opens it and which item a point selects,
 * plus a package-name check.
 */
package dev.local.sunwindowdemo;

public final class Rules {
    public static boolean blocked(boolean locked, boolean landscape, boolean hideLandscape, boolean keyboard, boolean hideKeyboard, boolean excluded) {
        // Any one reason blocks; landscape and keyboard count only when their hide option is on.
        return locked || (landscape && hideLandscape) || (keyboard && hideKeyboard) || excluded;
    }

    public static int clamp(int requested, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, requested));
    }

    public static double angle(int index, int count) {
        if (count < 1 || count > 6 || index < 0 || index >= count) throw new IllegalArgumentException();
        // Centres the item within equal slices of 90 degrees; index 1 of 3 gives 90 * 1.5 / 3 =
        // 45.
        return 90D * (index + .5) / count;
    }

    public static double radius(double requested, double diameter, int count) {
        if (count < 1 || count > 6) throw new IllegalArgumentException();
        // Neighbouring centres are 90/count degrees apart, so their chord is 2r·sin(π/(4·count));
        // r grows until that chord fits the diameter plus 8, and a single item keeps the requested
        // radius.
        return count == 1 ? requested : Math.max(requested, (8D + diameter) / (Math.sin(Math.PI / (count * 4)) * 2D));
    }

    public static boolean triggered(float x, float y, boolean rightEdge, float limit) {
        // x is negated at the right edge so inward motion is positive on both edges; the drag
        // needs a length of at least limit, with its inward and upward parts each at least 35% of
        // limit.
        float inward = rightEdge ? -x : x;
        return inward >= .35f * limit && -y >= .35f * limit && Math.hypot(x, y) >= limit;
    }

    /**
     * Returns the slice for a point in the positive quarter plane, or -1 outside the ring from
     * threshold percent of the safe radius to safe plus outer radius; with 3 items, 50 degrees
     * gives (int)(50 / 90 * 3) = 1, and min maps exactly 90 degrees to the last index.
     */
    public static int fanSelection(float x, float y, float centreSafeRadius, float outerRadius, int fanCount, int thresholdPercent) {
        if (fanCount < 1 || fanCount > 6
                || thresholdPercent < 50 || thresholdPercent > 100) {
            throw new IllegalArgumentException("selection settings");
        }
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(centreSafeRadius)
                || !Float.isFinite(outerRadius) || x < 0 || y < 0
                || centreSafeRadius <= 0 || outerRadius <= 0) {
            return -1;
        }
        double distance = Math.hypot(x, y);
        if (distance < centreSafeRadius * (thresholdPercent / 100d) || distance > centreSafeRadius + outerRadius) {
            return -1;
        }
        double degrees = Math.toDegrees(Math.atan2(y, x));
        return Math.min(fanCount - 1, (int) (degrees / 90d * fanCount));
    }

    public static boolean validPackage(String value) {
        // Requires a letter first and at least two dot-separated segments, up to 240 characters.
        return value != null && value.length() <= 240
            && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }
}
