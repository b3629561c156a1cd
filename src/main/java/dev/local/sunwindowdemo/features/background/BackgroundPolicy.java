/*
 * The per-app background rules as BackgroundStore parses them, and the static decisions the
 * system-server hooks take from them: which action a process gets, whether it keeps running, and
 * how far a retained process is lifted out of the cached band. A package without a stored row gets
 * the rule an empty row parses to: SMART, no batch or process overrides, autostart off.
 */
package dev.local.sunwindowdemo.features.background;

import java.util.Map;
import java.util.Set;

public final class BackgroundPolicy {
    /** A retained process in the cached band (900 and up) is moved to 850, just below it. */
    private static final int CACHED_MIN_ADJ = 900, RETAINED_ADJ = 850;

    private BackgroundPolicy() {
    }

    /** ALLOW leaves the app to the system; SMART freezes its background processes. */
    public enum Mode { ALLOW, SMART }

    /** The stored legacy names RECLAIM and TRIM are not constants. */
    public enum Action { ALLOW, FREEZE }

    public record Settings(boolean enabled, boolean managesAutostart, Map<String, AppRule> rules) {
        /** Never null: a package without a row gets the default rule. */
        public AppRule rule(String pkg) {
            AppRule rule = rules.get(pkg);
            return rule != null ? rule : new AppRule(Mode.SMART, null, Map.of(),
                    !supportsPlaybackOverride(pkg) || defaultPlaybackProtection(pkg),
                    false, false, false, Set.of());
        }
    }

    /**
     * batch is null when no package-wide action is set; actions holds per-process overrides;
     * protectBackground is the legacy "retain the main process" flag, read only while no
     * retainedProcesses list has been saved.
     */
    public record AppRule(Mode mode, Action batch, Map<String, Action> actions,
                          boolean playbackProtected, boolean keepActive, boolean protectBackground,
                          boolean autostart, Set<String> retainedProcesses) {
    }

    /** The Mode of that exact name, or null for anything else. */
    public static Mode storedMode(String name) {
        for (Mode mode : Mode.values()) if (mode.name().equals(name)) return mode;
        return null;
    }

    /** Every package may turn its playback protection off. */
    public static boolean supportsPlaybackOverride(String pkg) {
        return true;
    }

    /** Playback is protected until the user turns it off. */
    public static boolean defaultPlaybackProtection(String pkg) {
        return true;
    }

    /** The package's ":push" child process carries its messages. */
    public static boolean messageProcess(String pkg, String process, String mainProcess) {
        return process.equals(pkg + ":push") && !process.equals(mainProcess);
    }

    /**
     * In order: the process's own override, the package-wide batch, ALLOW for a process kept
     * running, null (nothing to act on) in ALLOW mode, and in SMART mode ALLOW for message
     * processes and idle-allowlisted (exempt) apps, FREEZE for everything else.
     */
    public static Action action(AppRule rule, String pkg, String process, String mainProcess,
                                boolean exempt) {
        Action override = rule.actions().get(process);
        if (override != null) return override;
        if (rule.batch() != null) return rule.batch();
        if (keepRunning(rule, pkg, process, mainProcess)) return Action.ALLOW;
        if (rule.mode() == Mode.ALLOW) return null;
        return exempt || messageProcess(pkg, process, mainProcess) ? Action.ALLOW : Action.FREEZE;
    }

    /** True when the process's action comes from SMART mode, not from a batch or an override. */
    public static boolean inheritsSmart(AppRule rule, String process) {
        return rule.mode() == Mode.SMART && rule.batch() == null
                && !rule.actions().containsKey(process);
    }

    /** keepActive covers the main process and the message process. */
    public static boolean keepRunning(AppRule rule, String pkg, String process, String mainProcess) {
        return rule.keepActive()
                && (process.equals(mainProcess) || messageProcess(pkg, process, mainProcess));
    }

    /**
     * A retained process (listed, or the main process under the legacy flag) in the cached band
     * gets 850; any other adj is returned unchanged.
     */
    public static int backgroundAdj(AppRule rule, String process, String mainProcess, int adj) {
        boolean retained = rule.retainedProcesses().contains(process)
                || (rule.protectBackground() && process.equals(mainProcess));
        return retained && adj >= CACHED_MIN_ADJ ? RETAINED_ADJ : adj;
    }
}
