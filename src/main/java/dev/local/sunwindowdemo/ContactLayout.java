/*
 * Works out how a scaled panel placement must shrink or move so a contact row and its handle bar
 * fit either below it or beside it. window and sideWindow reject non-finite or out-of-range input,
 * return the same placement when nothing needs to change, and otherwise reduce the scale so the
 * panel, gap and handle fit the available extent. They then recenter the panel along the other
 * axis. The offset helpers give the handle's distance from the panel as the reveal fraction grows.
 */
package dev.local.sunwindowdemo;

final class ContactLayout {
    static final int ROW_DP = 64, SIDE_GAP_DP = 10, PORTRAIT_GAP_DP = 10;
    static final int SPACE_DP = 80, ENTRY_WAIT_MS = 120;
    private static final int PORTRAIT_HANDLE_GAP_DP = 12;
    /**
     * Splits width evenly, capped at max(spacing, width / 4) and at least 1, so count must be
     * positive. Width 1000, count 2 and spacing 80 give min(500, 250) = 250.
     */
    static int portraitCellWidth(int width, int count, int spacing) {
        return Math.max(1, Math.min(width / count, Math.max(spacing, width / 4)));
    }

    static Geometry.Placement window(Geometry.Placement placement, float space, float progress,
                                   float availableBottom, float density) {
        if (placement == null || !Float.isFinite(space) || !Float.isFinite(progress)
                || !Float.isFinite(availableBottom) || !Float.isFinite(density)
                || space < 0 || density <= 0) {
            throw new IllegalArgumentException("contact layout");
        }
        if (progress <= 0 || space == 0) return placement;

        MotionStyle.Bar handle = MotionStyle.bar(placement.scale());
        float reveal = Math.min(1, progress);
        // The row space and the handle's own offset are both scaled by the reveal, and the larger
        // of the two is reserved.
        float offset = Math.max(space * reveal,
                portraitHandleOffset(reveal, placement.scale(), density));
        int handleSize = Math.max(1, Math.round(handle.thickness() * density));
        float bottomMargin = handle.margin() * density;
        float contentHeight = placement.height() * placement.scale() + bottomMargin + offset;

        // The room runs from the panel's top to availableBottom, minus the handle thickness, and
        // is at least 1.
        float availableHeight = Math.max(1, availableBottom - placement.y() - handleSize);
        if (contentHeight <= availableHeight) return placement;

        // Shrinks the panel alone so it, the margin and the offset fit the room, leaving the panel
        // at least 1 high. x moves by half the lost width so the panel stays centered, and y
        // stays fixed.
        float panelRoom = Math.max(1, availableHeight - bottomMargin - offset);
        float scale = placement.scale()
                * Math.min(1, panelRoom / (placement.height() * placement.scale()));
        float x = placement.x()
                + placement.width() * (placement.scale() - scale) / 2f;
        return new Geometry.Placement(placement.width(), placement.height(), scale, x, placement.y());
    }

    static boolean handleOnLeft(Geometry.Placement placement, float left, float right) {
        // True when there is more free room left of the panel than right of it.
        return placement.x() - left > right - placement.x() - placement.width() * placement.scale();
    }

    static Geometry.Placement sideWindow(Geometry.Placement placement, float space, float left, float right,
                                       float density, boolean leftHandle) {
        if (placement == null || !Float.isFinite(space) || !Float.isFinite(left)
                || !Float.isFinite(right) || !Float.isFinite(density)
                || right <= left || density <= 0) {
            throw new IllegalArgumentException("side contact layout");
        }
        if (space <= 0) return placement;
        float reveal = Math.min(1, space);
        MotionStyle.Bar handle = MotionStyle.bar(placement.scale());
        float gap = (Math.round(ROW_DP * density) + SIDE_GAP_DP * density) * reveal;
        float handleSpace = handle.margin() * density
                + sideHandleOffset(reveal, placement.scale(), density);
        int handleSize = Math.max(1, Math.round(handle.thickness() * density));
        float availableWidth = Math.max(1, right - left - handleSize);
        float panelWidth = placement.width() * placement.scale();
        // Capped at 1, so the panel only ever shrinks.
        float scale = Math.min(1, availableWidth / (panelWidth + gap + handleSpace));
        float scaledGap = gap * scale;
        float scaledHandle = handleSpace * scale;
        // The handle side reserves the handle space plus its thickness, and the other side
        // reserves the row gap.
        float minimumX = left + (leftHandle ? scaledHandle + handleSize : scaledGap);
        float maximumX = right - panelWidth * scale
                - (leftHandle ? scaledGap : scaledHandle + handleSize);
        float x = Math.max(minimumX, Math.min(placement.x(), maximumX));
        if (x == placement.x() && scale == 1f) return placement;
        // Recenters vertically by half the height lost to the extra scale.
        float y = placement.y()
                + placement.height() * (placement.scale() - placement.scale() * scale) / 2f;
        return new Geometry.Placement(placement.width(), placement.height(), placement.scale() * scale, x, y);
    }

    static float sideHandleOffset(float space, float panelScale, float density) {
        return (SIDE_GAP_DP - MotionStyle.bar(panelScale).margin()) * density * space;
    }

    static float portraitHandleOffset(float space, float panelScale, float density) {
        return (Math.round(ROW_DP * density)
                + (22f - MotionStyle.bar(panelScale).margin()) * density)
                * space;
    }

    static float handleOffset(float space, float startingWidth, float availableWidth) {
        // Scales space by the width ratio, and returns 0 for a non-positive starting width to
        // avoid dividing by it.
        return startingWidth <= 0 ? 0 : space * availableWidth / startingWidth;
    }
}
