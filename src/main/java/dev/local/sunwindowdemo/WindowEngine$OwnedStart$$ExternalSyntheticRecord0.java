/*
 * Declares a public final class with no fields or methods.
 */
package dev.local.sunwindowdemo;

public final class WindowEngine$OwnedStart$$ExternalSyntheticRecord0 {
}
