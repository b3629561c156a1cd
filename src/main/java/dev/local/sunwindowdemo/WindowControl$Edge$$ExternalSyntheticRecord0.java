/*
 * Combines the seven Edge values into a single int hash by repeated multiply-by-31-and-add; a null
 * placement or mini adds 0.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowControl$Edge$$ExternalSyntheticRecord0 {
    public static int m(boolean hidden, boolean barDragging, int side, float barX, float barY, Object placement, Object mini) {
        return (((((((((((Boolean.hashCode(hidden) * 31) + Boolean.hashCode(barDragging)) * 31) + side) * 31) + Float.hashCode(barX)) * 31) + Float.hashCode(barY)) * 31) + Objects.hashCode(placement)) * 31) + Objects.hashCode(mini);
    }
}
