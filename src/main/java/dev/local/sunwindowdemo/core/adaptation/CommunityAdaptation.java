/*
 * Recognises one supported community system build from two system properties and supplies its
 * credits and feedback link. `current` reads both properties through the hidden SystemProperties
 * class and passes them to `match`. Any reflective or linkage failure, or an unmatched build,
 * yields null.
 */
package dev.local.sunwindowdemo.core.adaptation;

import java.lang.reflect.Method;

public record CommunityAdaptation(String id, String systemName, String maintainer,
                                  String authorUrl, String maintainerFeedbackUrl) {
    public static final String PROJECT_URL =
            "https://repo.example/maker/NativeComplements";
    public static final String PROJECT_ISSUES =
            PROJECT_URL + "/issues";

    private static final CommunityAdaptation LINEAGE_24 = new CommunityAdaptation(
            "lineageos-24", "LineageOS 24.0", "SampleMaintainer",
            "https://maintainer.example", null);

    /**
     * A null maintainer link falls back to the project's issue tracker.
     */
    public String feedbackUrl() {
        return maintainerFeedbackUrl == null ? PROJECT_ISSUES : maintainerFeedbackUrl;
    }

    /**
     * Per-adaptation key, "seen." plus the id, so each adaptation is tracked separately.
     */
    public String seenKey() {
        return "seen." + id;
    }

    public static CommunityAdaptation current() {
        try {
            Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            return match((String) get.invoke(null, "ro.lineage.build.version"),
                    (String) get.invoke(null, "ro.lineage.version"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Both properties must agree: build version exactly "24.0", and a version of "24.0-" followed
     * by an alphanumeric and then alphanumerics, dots, underscores or dashes. Example: "24.0-abc"
     * matches, while "24.0-" or build "24.1" returns null.
     */
    public static CommunityAdaptation match(String buildVersion, String version) {
        return "24.0".equals(buildVersion)
                && version != null
                && version.matches("24\\.0-[A-Za-z0-9][A-Za-z0-9._-]*")
                ? LINEAGE_24 : null;
    }
}
