/*
 * Turns a package's stored integer modes into a render Plan: which source supplies the colored
 * layers, how the monochrome and notification layers are obtained, and whether any resolution work
 * is needed at all.
 */
package dev.local.sunwindowdemo.features.iconlayers;

final class IconRenderPolicy {
    static final int FOLLOW = 0, MANUAL = 1, ALGORITHM = 2, ORIGINAL = 3;
    static final int UNCHANGED = 2, UPLOAD = 1, AUTO = 0;

    enum ColorSource { NATIVE, MANUAL, LIBRARY, GENERATED }
    enum MaskSource { KEEP, UPLOAD, FOLLOW }

    record Plan(ColorSource color, MaskSource monochrome, MaskSource notification, boolean resolve) {}

    /**
     * Color FOLLOW and ALGORITHM fall back to NATIVE when library or generated art is missing.
     * Example: color FOLLOW with no library, monochrome FOLLOW and notification UNCHANGED give
     * NATIVE and resolve false, because only an UPLOAD monochrome or a changed notification forces
     * resolution.
     */
    static Plan plan(int color, int monochrome, int notification, boolean library, boolean generated) {
        ColorSource source = color == MANUAL ? ColorSource.MANUAL
                : color == FOLLOW && library ? ColorSource.LIBRARY
                : color == ALGORITHM && generated ? ColorSource.GENERATED : ColorSource.NATIVE;
        // No resolution is needed when every layer is left as the app ships it.
        boolean resolve = (color != ORIGINAL || monochrome != UNCHANGED || notification != UNCHANGED)
                && (source != ColorSource.NATIVE || monochrome == UPLOAD || notification != UNCHANGED);
        return new Plan(source, mask(monochrome), mask(notification), resolve);
    }

    static boolean themed(boolean preference, boolean system) {
        return preference && system;
    }

    /**
     * UPLOAD maps to UPLOAD and 0 to FOLLOW; UNCHANGED and any other value map to KEEP.
     */
    private static MaskSource mask(int mode) {
        return mode == UPLOAD ? MaskSource.UPLOAD : mode == FOLLOW ? MaskSource.FOLLOW : MaskSource.KEEP;
    }
}
