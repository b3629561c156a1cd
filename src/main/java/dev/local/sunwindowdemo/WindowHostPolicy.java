/*
 * Stateless predicates that combine caller-supplied flags and phase strings into yes/no decisions
 * about corner, slot, notification and target setup.
 */
package dev.local.sunwindowdemo;

final class WindowHostPolicy {
    private WindowHostPolicy() {}

    static boolean cornerConfigured(boolean enabled, boolean mountConnected,
            boolean restoringRecents, boolean screenshot, boolean runningOnSystem) {
        return enabled && mountConnected && !restoringRecents && !screenshot
                && !runningOnSystem;
    }

    static boolean defaultSlot(String phase, boolean separatedNormalExists) {
        // Each comparison is called on the string constant, so a null phase gives false. "active"
        // counts only when no separated normal exists.
        return "idle".equals(phase) || "recovery".equals(phase)
                || ("active".equals(phase) && !separatedNormalExists);
    }

    static boolean slotConfigured(boolean enabled, boolean mountConnected, boolean slotCurrent) {
        return enabled && mountConnected && slotCurrent;
    }

    static boolean notificationConfigured(boolean cornerConfigured, boolean hasNotification,
            boolean canPost, String notificationPhase) {
        // A null notificationPhase is not "recovery", so it does not block this check.
        return cornerConfigured && hasNotification && canPost
                && !"recovery".equals(notificationPhase);
    }

    static boolean currentTarget(int displayId, boolean running, boolean selfRoot,
            boolean systemPackage, boolean allowed) {
        // Only display 0 qualifies, and the target must not already be running.
        return displayId == 0 && !running && !selfRoot && !systemPackage && allowed;
    }

}
