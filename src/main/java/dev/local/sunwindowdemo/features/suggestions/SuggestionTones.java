/*
 * Colours of SuggestionHost's buttons: each feature has a deeper tone for the light theme and a
 * lighter one for night, and its circle is that tone mixed at 16% into the window surface, the
 * same 16% the settings page uses for its icon badges.
 */
package dev.local.sunwindowdemo.features.suggestions;

public final class SuggestionTones {
    private SuggestionTones() {}

    public static int tone(boolean night, int day, int nightColor) {
        return night ? nightColor : day;
    }

    /**
     * Opaque mix of 16% content over surface, channel by channel.
     */
    public static int container(int surface, int content) {
        int value = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int base = surface >> shift & 0xff;
            int tint = content >> shift & 0xff;
            value |= Math.round(base + (tint - base) * 0.16f) << shift;
        }
        return value;
    }
}
