/*
 * Folds the five Facts flags, then form, into one int hash with multiply-by-31-and-add; a null
 * form adds 0 and overflow wraps.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

public final class WindowControl$Facts$$ExternalSyntheticRecord0 {
    public static int m(boolean closing, boolean fullTransition, boolean transitioning, boolean entering, boolean edgeHidden, Object form) {
        return (((((((((Boolean.hashCode(closing) * 31) + Boolean.hashCode(fullTransition)) * 31) + Boolean.hashCode(transitioning)) * 31) + Boolean.hashCode(entering)) * 31) + Boolean.hashCode(edgeHidden)) * 31) + Objects.hashCode(form);
    }
}
