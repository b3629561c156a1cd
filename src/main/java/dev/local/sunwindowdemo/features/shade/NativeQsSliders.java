/*
 * Sets up the Quick Settings volume sliders in two steps on API level 37: install hooks the class
 * loader once, and connect initializes against SystemUI when the stock ABI is supported or the
 * build is PixelOS. update applies new settings only when the sliders are available and the
 * preference load returns true.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import io.github.libxposed.api.XposedInterface;

/** Quick Settings volume sliders for SystemUI on API level 37; PixelOS builds use the legacy ABI. */
public final class NativeQsSliders {
    private static final QsSliderPreferences PREFERENCES = new QsSliderPreferences();
    private static NativeQsVolumeSlider sliders;

    private NativeQsSliders() {
    }

    public static void install(XposedInterface module, ClassLoader loader) {
        // The static sliders field makes repeat calls no-ops.
        if (sliders != null || Build.VERSION.SDK_INT != 37) return;
        PREFERENCES.load(null);
        sliders = new NativeQsVolumeSlider(module, PREFERENCES);
        sliders.install(loader);
    }

    public static void connect(Application app) {
        if (sliders == null || !"com.android.systemui".equals(app.getPackageName())) return;
        // The false argument is passed in both cases, whether the stock ABI or PixelOS detection
        // allowed the call.
        if (sliders.supportsStockAbi() || PixelOsShade.supports(app)) sliders.initialize(app, false);
    }

    static void update(Bundle settings) {
        // Settings are applied only when load returns true; otherwise the current slider state is
        // kept.
        if (sliders == null || !sliders.available() || !PREFERENCES.load(settings)) return;
        sliders.setEnabled(PREFERENCES.get(QsSliderPreferences.Option.MEDIA_SLIDER)
                != 0);
        sliders.configurationChanged();
    }
}
