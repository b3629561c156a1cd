/*
 * Pure decision helpers for the landscape shade with no Android state: whether split mode is
 * forced, which boolean resources get overridden, clamping of stored offsets and icon scales,
 * which status bar slots count as system icons, and how far an icon may grow. ShadeStore uses the
 * two clamps on both read and write.
 */
package dev.local.sunwindowdemo.features.shade;

final class ShadePolicy {

    private ShadePolicy() {
    }

    /**
     * All three conditions must hold; a width of exactly 600 qualifies, 599 does not.
     */
    static boolean forceSplit(boolean userEnabled, boolean landscape, int availableWidthDp) {
        return userEnabled && landscape && availableWidthDp >= 600;
    }

    /**
     * A null result means leave the resource alone. Only in the system UI process with split
     * forced does the split resource become true and the full-width resource false; any other id
     * stays null.
     */
    static Boolean resourceOverride(
            int resourceId,
            boolean systemUiProcess,
            boolean forceSplit,
            int splitResourceId,
            int fullWidthResourceId
    ) {
        if (!systemUiProcess || !forceSplit) {
            return null;
        }
        if (resourceId == splitResourceId) {
            return true;
        }
        return resourceId == fullWidthResourceId ? false : null;
    }

    /**
     * Clamps to [-32, 32], so 50 becomes 32 and -40 becomes -32.
     */
    static int offset(int value) {
        return Math.max(-32, Math.min(32, value));
    }

    static int iconScale(int value) {
        return Math.max(80, Math.min(120, value));
    }

    static boolean systemSlot(String slot) {
        if (slot == null) {
            return false;
        }
        return switch (slot) {
            case "alarm_clock", "cast", "headset", "hotspot", "managed_profile", "nfc", "rotate",
                    "tty", "volume", "vpn", "location", "zen", "bluetooth", "data_saver", "sensors_off" -> true;
            default -> false;
        };
    }

    /**
     * Shrinking returns the requested factor as is, while growth is capped by what fits the slot
     * and never drops below 1. Example: percent 120, icon 20x20, slot 22x24 gives requested 1.2,
     * fit min(1.1, 1.2) = 1.1, result 1.1. Bad sizes fall back to 1.
     */
    static float multiplier(int percent, float iconWidth, float iconHeight, int slotWidth, int slotHeight) {
        final float requested = iconScale(percent) / 100f;
        if (requested <= 1f) {
            return requested;
        }
        if (!Float.isFinite(iconWidth) || !Float.isFinite(iconHeight)
                || iconWidth <= 0f || iconHeight <= 0f
                || slotWidth <= 0 || slotHeight <= 0) {
            return 1f;
        }
        final float fitInsideSlot = Math.min(slotWidth / iconWidth, slotHeight / iconHeight);
        return Math.min(requested, Math.max(1f, fitInsideSlot));
    }
}
