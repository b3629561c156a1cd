/*
 * Records in the process-wide system properties which module package owns the window backend for
 * the life of the process. The first claim wins, and every later claim returns that first owner.
 * claimEligible also pins each package's eligibility on its first call, and a package pinned at 0
 * never claims. Because System properties are shared by all class loaders in the process,
 * separately loaded module images see one owner.
 */
package dev.local.sunwindowdemo.core;

import java.util.Properties;

/** System-run-lifetime owner selected by the first cohabiting module image. */
public final class WindowBackendOwnership {
    private static final String KEY = "dev.nativecomplements.window.backend.owner.v1";
    private static final String ELIGIBILITY =
            "dev.nativecomplements.window.backend.eligibility.v2.";

    private WindowBackendOwnership() {}

    public static String claim(String identityPackage) {
        return claim(System.getProperties(), identityPackage);
    }

    public static String claimEligible(String identityPackage, int persistedEligibility) {
        return claimEligible(System.getProperties(), identityPackage, persistedEligibility);
    }

    static String claimEligible(Properties properties, String identityPackage, int eligibility) {
        // An unknown package throws before any property is written.
        ModuleIdentity.forPackage(identityPackage);
        if (eligibility < -1 || eligibility > 1) {
            throw new IllegalArgumentException("Eligibility");
        }
        // Serialize read-then-write against claim(); do not replace this with
        // an unsynchronized getProperty/setProperty sequence.
        synchronized (properties) {
            String key = ELIGIBILITY + identityPackage;
            // Only the first call's eligibility is stored and later arguments are ignored; if a
            // package first passes 1 and later 0, it still claims.
            String stored = properties.getProperty(key);
            if (stored == null) {
                stored = Integer.toString(eligibility);
                properties.setProperty(key, stored);
            }
            // An ineligible package only learns the current owner, or an empty string if there is
            // none.
            if ("0".equals(stored)) return properties.getProperty(KEY, "");
            // Both -1 and 1 claim; the nested synchronized block re-enters the same monitor.
            return claim(properties, identityPackage);
        }
    }

    /** Current owner, or an empty string if none has been claimed. */
    public static String owner() {
        // Uses the same monitor as the claim paths, so it never observes a half-finished claim.
        synchronized (System.getProperties()) {
            return System.getProperties().getProperty(KEY, "");
        }
    }

    static String claim(Properties properties, String identityPackage) {
        ModuleIdentity.forPackage(identityPackage); // validates before mutation
        synchronized (properties) {
            String owner = properties.getProperty(KEY);
            // The owner key is written once and never cleared here.
            if (owner == null) {
                properties.setProperty(KEY, identityPackage);
                return identityPackage;
            }
            return owner;
        }
    }
}
