/*
 * Builds an adaptive icon from bitmaps for the background, the foreground and an optional
 * monochrome layer, keeping the bitmaps so that the drawable can be recreated through its
 * ConstantState.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public final class ImportedIcon extends AdaptiveIconDrawable {
    private final Resources resources;
    private final Bitmap background;
    private final Bitmap foreground;
    private final Bitmap monochrome;

    /**
     * Two-layer form with no monochrome layer.
     */
    public ImportedIcon(Resources resources, Bitmap background, Bitmap foreground) {
        this(resources, background, foreground, null);
    }

    public ImportedIcon(Resources resources, Bitmap background, Bitmap foreground, Bitmap monochrome) {
        // A null monochrome is passed on as null, so the icon has no monochrome layer rather than
        // an empty one.
        super(layer(resources, background), layer(resources, foreground),
                monochrome == null ? null : layer(resources, monochrome));
        this.resources = resources;
        this.background = background;
        this.foreground = foreground;
        this.monochrome = monochrome;
    }

    /**
     * Each bitmap is stretched to fill the layer bounds and drawn with filtering, so scaled layers
     * are smoothed.
     */
    private static Drawable layer(Resources resources, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setGravity(Gravity.FILL);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    @Override
    public ConstantState getConstantState() {
        // Every copy wraps the same Bitmap objects in new layer drawables; only the Resources can
        // differ, taken from the argument of newDrawable(Resources).
        return new ConstantState() {
            @Override public Drawable newDrawable() {
                return new ImportedIcon(resources, background, foreground, monochrome);
            }

            @Override public Drawable newDrawable(Resources source) {
                return new ImportedIcon(source, background, foreground, monochrome);
            }

            // Reports no configuration changes that would make a cached copy stale.
            @Override public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
