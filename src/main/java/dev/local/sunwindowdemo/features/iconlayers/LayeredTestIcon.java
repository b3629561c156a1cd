/*
 * Test adaptive icon whose mode picks between two background colors and two foreground drawables,
 * always reusing the unshifted foreground as the monochrome layer; its ConstantState rebuilds it
 * from the same resources and mode.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import dev.local.sunwindowdemo.R;

public final class LayeredTestIcon extends AdaptiveIconDrawable {
    private final Resources resources;
    private final int mode;

    public LayeredTestIcon(Resources resources, int mode) {
        // Mode 2 selects the alternate background color and the shifted foreground; every other
        // mode gives the default pair.
        super(
                new ColorDrawable(mode == 2 ? 0xff9ee9d9 : 0xfffce4ec),
                resources.getDrawable(mode == 2
                                ? R.drawable.icon_lab_foreground_shifted
                                : R.drawable.icon_lab_foreground, null).mutate(),
                resources.getDrawable(R.drawable.icon_lab_foreground, null).mutate());
        this.resources = resources;
        this.mode = mode;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                return new LayeredTestIcon(resources, mode);
            }

            // Ignores the supplied Resources and always rebuilds from the ones given at
            // construction.
            @Override
            public Drawable newDrawable(Resources ignored) {
                return newDrawable();
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
