/*
 * Stateless predicates that combine caller-supplied flags and phase strings into yes/no decisions
 * about corner, slot, notification and target setup.
 */
package dev.local.sunwindowdemo;

final class WindowHostPolicy {
    private WindowHostPolicy() {}

    static boolean cornerConfigured(boolean enabled, boolean backendReady,
            boolean cleaned, boolean screenshot, boolean systemFocus) {
        return enabled && backendReady && !cleaned && !screenshot
                && !systemFocus;
    }

    static boolean defaultSlot(String backendState, boolean normalOccupied) {
        // Each comparison is called on the string constant, so a null backendState gives false.
        // "active" counts only when normalOccupied is false.
        return "idle".equals(backendState) || "recovery".equals(backendState)
                || ("active".equals(backendState) && !normalOccupied);
    }

    static boolean slotConfigured(boolean enabled, boolean backendReady, boolean slotAvailable) {
        return enabled && backendReady && slotAvailable;
    }

    static boolean notificationConfigured(boolean enabled, boolean notificationWindow,
            boolean backendReady, String backendState) {
        // A null backendState is not "recovery", so it does not block this check.
        return enabled && notificationWindow && backendReady
                && !"recovery".equals(backendState);
    }

    static boolean currentTarget(int displayId, boolean ownPackage, boolean systemUi,
            boolean launcher, boolean allowed) {
        // Only display 0 qualifies, and the target must not be this app's own package, system UI
        // or a launcher.
        return displayId == 0 && !ownPackage && !systemUi && !launcher && allowed;
    }

}
