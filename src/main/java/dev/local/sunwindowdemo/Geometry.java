/*
 * Pure placement math for a scaled window; each Placement holds the unscaled size, a scale and the
 * top-left position, so its on-screen extent is width*scale by height*scale. place computes the
 * normal layout, and miniTopRight computes the small top-right layout. resizeMini and remapMini
 * reuse miniTopRight for scale and right-edge x. The remaining helpers shift or classify an
 * existing placement for the keyboard, edge hiding and portrait offset, and invalid input throws
 * IllegalArgumentException instead of returning a fallback.
 */
package dev.local.sunwindowdemo;

final class Geometry {
    record Placement(int width, int height, float scale, float x, float y) {}

    static Placement miniTopRight(Placement base, float normal,
                                  int areaLeft, int areaTop, int areaRight, int areaBottom,
                                  float padding) {
        return miniTopRight(base, normal, areaLeft, areaTop, areaRight, areaBottom, padding, false);
    }

    /**
     * The default scale is min(.25, normal). largeIcon raises it toward min(normal*.95, cap) but
     * never below that default, while the horizontalChat case fills the padded area width instead.
     * The chosen scale is then capped so the scaled box fits the padded area, and the box is
     * anchored padding away from the top-right corner. Example: base 400x800, area 0,0,1000,2000,
     * padding 20 and normal .9 give scale .25, x = 1000-20-100 = 880 and y = 20.
     */
    static Placement miniTopRight(Placement base, float normal,
                                  int areaLeft, int areaTop, int areaRight, int areaBottom,
                                  float padding, boolean largeIcon) {
        if (base == null || base.width() <= 0 || base.height() <= 0
                || !Float.isFinite(normal) || normal <= 0f || !Float.isFinite(padding)
                || areaRight <= areaLeft || areaBottom <= areaTop || padding < 0f) {
            throw new IllegalArgumentException("safe area");
        }
        float small = Math.min(.25f, normal);
        boolean landscapeBase = base.width() > base.height();
        boolean portraitDisplay = areaBottom - areaTop > areaRight - areaLeft;
        boolean horizontalChat = largeIcon && landscapeBase && portraitDisplay;
        float scale;
        if (horizontalChat) {
            scale = (areaRight - areaLeft - padding * 2f) / base.width();
        } else if (largeIcon) {
            float largeCap = base.width() > base.height() ? .60f : .50f;
            scale = Math.max(small, Math.min(normal * .95f, largeCap));
        } else {
            scale = small;
        }
        scale = Math.min(scale, Math.min((areaRight - areaLeft - padding * 2f) / base.width(),
                (areaBottom - areaTop - padding * 2f) / base.height()));
        // This is reached when twice the padding is at least the area width or height, because the
        // fit ratio then drops to zero or below.
        if (scale <= 0f) throw new IllegalArgumentException("mini fit");
        return new Placement(base.width(), base.height(), scale,
                areaRight - padding - base.width() * scale, areaTop + padding);
    }

    /**
     * Switches to the mini scale while keeping the side and the relative vertical position. The
     * fraction of free vertical travel is measured at the current scale and reapplied to the
     * travel left at the new scale. Example: area height 1000, padding 0, height 400 at scale 1
     * and y 300 give fraction 300/600 = .5; at scale .25 the travel is 900, so y = 450.
     */
    static Placement resizeMini(Placement current, float normal,
                                int areaLeft, int areaTop, int areaRight, int areaBottom,
                                float padding, boolean largeIcon) {
        Placement zone = miniTopRight(current, normal, areaLeft, areaTop, areaRight, areaBottom,
                padding, largeIcon);
        float available = areaBottom - areaTop - padding * 2f - current.height() * current.scale();
        float verticalFraction = available <= 0f ? 0f
                : Math.max(0f, Math.min(1f, (current.y() - areaTop - padding) / available));
        // The side comes from the scaled box's horizontal center compared with the area center.
        // Left placements hug the left padding, and right ones reuse the top-right x.
        boolean leftSide = current.x() + current.width() * current.scale() / 2f
                < (areaLeft + areaRight) / 2f;
        float x = leftSide ? areaLeft + padding : zone.x();
        float usable = Math.max(0f, areaBottom - areaTop - padding * 2f
                - current.height() * zone.scale());
        float y = areaTop + padding + usable * verticalFraction;
        return new Placement(current.width(), current.height(), zone.scale(), x, y);
    }

    /**
     * Uses the same fraction-and-side preservation as resizeMini, but measures both against the
     * old area and padding and reapplies them to the new area. Size and scale are taken from the
     * baseline's mini layout.
     */
    static Placement remapMini(Placement current, Placement baseline, float normal,
                               int oldLeft, int oldTop, int oldRight, int oldBottom,
                               float oldPadding,
                               int left, int top, int right, int bottom, float padding,
                               boolean largeIcon) {
        Placement zone = miniTopRight(baseline, normal, left, top, right, bottom, padding, largeIcon);
        float oldAvailable = oldBottom - oldTop - oldPadding * 2f - current.height() * current.scale();
        // A window with no vertical travel in the old area lands in the middle of the new travel
        // rather than at the top.
        float verticalFraction = oldAvailable <= 0f ? .5f
                : clamp((current.y() - oldTop - oldPadding) / oldAvailable, 0f, 1f);
        boolean leftSide = current.x() + current.width() * current.scale() / 2f
                < (oldLeft + oldRight) / 2f;
        float usable = Math.max(0f, bottom - top - padding * 2f - zone.height() * zone.scale());
        float y = top + padding + usable * verticalFraction;
        float x = leftSide ? left + padding : zone.x();
        return new Placement(zone.width(), zone.height(), zone.scale(), x, y);
    }

    /**
     * Acts only when the display is not wider than tall and the keyboard inset is positive. y is
     * pulled up so the scaled bottom sits at or above heightPx - imeBottomPx, clamped to 0 at the
     * top, and the same instance is returned when y is unchanged.
     */
    static Placement avoidIme(Placement placement, int widthPx, int heightPx,
                              int imeBottomPx) {
        if (widthPx > heightPx || imeBottomPx <= 0) return placement;
        float y = placement.y();
        float bottomLimit = heightPx - imeBottomPx;
        float scaledHeight = placement.height() * placement.scale();
        y = Math.max(0f, Math.min(y, bottomLimit - scaledHeight));
        return y == placement.y() ? placement
                : new Placement(placement.width(), placement.height(),
                placement.scale(), placement.x(), y);
    }

    static int hideSide(Placement placement, float x, int displayWidth) {
        if (!Float.isFinite(x) || displayWidth <= 0) {
            throw new IllegalArgumentException("position");
        }
        float width = placement.width() * placement.scale();
        // Reports -1 or 1 once at least a third of the scaled width lies past the left or right
        // display edge; for example, width 300 at x -100 returns -1.
        if (x <= -width / 3f) return -1;
        if (x + width >= displayWidth + width / 3f) return 1;
        return 0;
    }

    static int hideSide(Placement placement, float x,
                        int left, int right, float padding) {
        if (!Float.isFinite(x)) throw new IllegalArgumentException("position");
        // This overload tests the box center instead, so hiding starts when the center reaches the
        // padded area edge.
        float center = x + placement.width() * placement.scale() / 2f;
        if (center <= left + padding) return -1;
        if (center >= right - padding) return 1;
        return 0;
    }

    /**
     * Parks the box entirely outside the chosen edge with an extra margin and keeps y; side must
     * be exactly -1 or 1.
     */
    static Placement offscreen(Placement placement, int side,
                               int left, int right, float margin) {
        if (side != -1 && side != 1) throw new IllegalArgumentException("edge");
        float x = side < 0 ? left - placement.width() * placement.scale() - margin
                : right + margin;
        return new Placement(placement.width(), placement.height(), placement.scale(),
                x, placement.y());
    }

    private static float clamp(float value, float min, float max) {
        // The upper bound is max(min, max), so an inverted range collapses to min instead of
        // letting max win.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    static Placement portraitNormalOffset(Placement normal, int width, int height,
                                          int topInset, int offsetPx) {
        // Only strictly taller displays are shifted; y moves up by offsetPx but stops at topInset.
        if (height <= width) return normal;
        float y = Math.max(topInset, normal.y() - offsetPx);
        return y == normal.y() ? normal
                : new Placement(normal.width(), normal.height(), normal.scale(),
                normal.x(), y);
    }

    static Placement place(int logicalSize, boolean appLandscape,
                           int left, int top, int right, int bottom, int padding) {
        if (logicalSize <= 0 || right <= left || bottom <= top || padding < 0) {
            throw new IllegalArgumentException("geometry");
        }
        // The long side is logicalSize*1.7777778 rounded, for example 360 gives 640, and
        // appLandscape decides which side becomes the width.
        int long_ = Math.round(logicalSize * 1.7777778f);
        int width = appLandscape ? long_ : logicalSize;
        int height = appLandscape ? logicalSize : long_;
        boolean portraitDisplay = bottom - top >= right - left;
        float scale = appLandscape ? (portraitDisplay ? .9f : .75f)
                : (portraitDisplay ? .7f : 1.0f);
        // When the app and display orientations disagree, the base scale shrinks by
        // logicalSize/long_, for example 360/640 = .5625.
        if (appLandscape == portraitDisplay) scale *= logicalSize / (float) long_;
        int available_width = right - left - padding * 2;
        int available_height = bottom - top - padding * 2;
        if (available_width <= 0 || available_height <= 0) {
            throw new IllegalArgumentException("safe area");
        }
        float fit = Math.min((float) available_width / width,
                (float) available_height / height);
        // On portrait displays (height >= width) the base scale is only capped by the fit, and the
        // frame is centered horizontally. On landscape displays the fit is used outright, reduced
        // by another .9 for a landscape app, and the frame is pinned to the left padding. y is
        // centered in the full area, not the padded one.
        scale = portraitDisplay ? Math.min(scale, fit) : fit;
        if (!portraitDisplay && appLandscape) {
            scale *= .9f;
        }
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("scale");
        }
        float x = portraitDisplay
                ? left + (right - left - width * scale) / 2f
                : left + padding;
        float y = top + (bottom - top - height * scale) / 2f;
        return new Placement(width, height, scale, x, y);
    }
}
