/*
 * Stateless decision helpers turn snapshots of window, task and caller state into lifecycle
 * verdicts. They decide whether a tick loop stops or runs hidden or visible and how long it waits,
 * whether a mini window may resume, how an overlapping window affects focus and input, and which
 * screenshot and background cases apply. Results are meant to be chained: priority(...) yields an
 * overlap level of 0, 1 or 2, continuationPriority may lower a 2 to 0 for a keyguard shell, and
 * that level then feeds priority(int) and input(...). No method keeps state.
 */
package dev.local.sunwindowdemo;

import android.os.Process;

final class WindowLifecycle {
    enum Tick {STOP, HIDDEN, VISIBLE}

    /**
     * STOP wins over every other input, so a dead, hidden or foreground window stops whatever
     * visible says; alive, not hidden, not foreground and visible false gives HIDDEN.
     */
    static Tick tick(boolean alive, boolean hidden, boolean foreground, boolean visible) {
        return !alive || hidden || foreground ? Tick.STOP : visible ? Tick.VISIBLE : Tick.HIDDEN;
    }

    enum Pause {
        /**
         * pause() never returns HIDDEN; it only chooses among the other three from its two flags.
         */
        HIDDEN(1000), PRIORITY(250), SCREEN(500), LIVE(250);

        final long delay;

        Pause(long delay) {
            this.delay = delay;
        }
    }

    /**
     * priority outranks screen, so both true gives PRIORITY (250), screen alone SCREEN (500) and
     * neither LIVE (250).
     */
    static Pause pause(boolean priority, boolean screen) {
        return priority ? Pause.PRIORITY : screen ? Pause.SCREEN : Pause.LIVE;
    }

    record Continuation(
            boolean installed,
            boolean available,
            boolean enabled,
            boolean visible,
            boolean restoring,
            boolean closing,
            boolean parked,
            boolean fullscreen,
            boolean priority,
            boolean edgeHidden,
            String form,
            int uid
    ) {
    }

    /**
     * All conditions must hold together: the window must be edge-hidden and in "mini" form, and
     * any restore, close, park, fullscreen or priority state vetoes it; a null form fails because
     * equals is called on the literal.
     */
    static boolean continuation(Continuation state) {
        // Only application uids (10000 and above) qualify.
        return state.installed
                && state.available
                && state.enabled
                && state.visible
                && !state.restoring
                && !state.closing
                && !state.parked
                && !state.fullscreen
                && !state.priority
                && state.edgeHidden
                && "mini".equals(state.form)
                && state.uid >= Process.FIRST_APPLICATION_UID;
    }

    /**
     * Returns an overlap level: 0 means no effect, 1 a window from the same task, 2 one from
     * another task; e.g. uid 10050, windowUid 10070, visible, same display, other task gives 2,
     * while equal uids give 0.
     */
    static int priority(boolean sameDisplay, boolean sameTask,
                        int uid, int windowUid, boolean visible) {
        if (!visible || !sameDisplay || uid < 0 || windowUid < 0
                || windowUid == uid) {
            return 0;
        }
        return sameTask ? 1 : 2;
    }

    /**
     * changed lets callers skip work when neither flag differs from the stored pair.
     */
    record Priority(boolean blocked, boolean hide) {
        boolean changed(boolean blocked, boolean hide) {
            return this.blocked != blocked || this.hide != hide;
        }

        /**
         * When blocked, only hide decides, so a level-1 overlap stays focusable and a level-2 one
         * does not; otherwise earlier focusability survives only for an unparked window in
         * "normal" form.
         */
        boolean focusable(boolean previousFocusable, boolean parked, String form) {
            if (blocked) return !hide;
            return previousFocusable && !parked && "normal".equals(form);
        }
    }

    /**
     * Level 0 gives (false, false), 1 gives (true, false), 2 gives (true, true); any other nonzero
     * value counts as blocked but not hidden.
     */
    static Priority priority(int level) {
        return new Priority(level != 0, level == 2);
    }

    enum Input {ALLOW, BLOCK, STATE}

    /**
     * Unmanaged windows and same-task overlaps are always allowed; any other nonzero level blocks,
     * and level 0 leaves the choice to STATE.
     */
    static Input input(boolean managed, int priority) {
        if (!managed || priority == 1) return Input.ALLOW;
        return priority != 0 ? Input.BLOCK : Input.STATE;
    }

    record KeyguardShell(
            boolean locked,
            boolean sameDisplay,
            int userId,
            int currentUserId,
            int systemUiUid,
            int ownerUid,
            boolean hasTask,
            boolean policyHost,
            boolean hidesOverlays,
            int type,
            int flags,
            int privateFlags,
            int inputFeatures
    ) {
    }

    /**
     * The null check comes first so no field is read from a missing shell; privateFlags must also
     * carry bit 0x80000.
     */
    static boolean keyguardShell(KeyguardShell shell) {
        // Owned by system UI of the current user (uid / 100000 is the user id), window type 2040,
        // not marked secure (0x2000), and no input features other than 2.
        return shell != null
                && shell.locked
                && shell.sameDisplay
                && shell.userId >= 0
                && shell.userId == shell.currentUserId
                && shell.systemUiUid >= 0
                && shell.ownerUid == shell.systemUiUid
                && shell.ownerUid / 100000 == shell.userId
                && !shell.hasTask
                && shell.policyHost
                && shell.hidesOverlays
                && shell.type == 2040
                && (shell.privateFlags & 0x80000) != 0
                && (shell.flags & 0x2000) == 0
                && (shell.inputFeatures & ~2) == 0;
    }

    /**
     * Only a cross-task level 2 from a qualifying keyguard shell drops to 0; levels 0 and 1, and a
     * 2 from any other window, pass through unchanged.
     */
    static int continuationPriority(int priority, KeyguardShell shell) {
        return priority == 2 && keyguardShell(shell) ? 0 : priority;
    }

    record Resume(
            boolean visible,
            boolean restoring,
            boolean closing,
            boolean fullscreen,
            boolean parked,
            boolean priority
    ) {
    }

    /**
     * Applies the same vetoes as continuation but without its install, form, edge or uid
     * requirements.
     */
    static boolean resumeCandidate(Resume resume) {
        return resume.visible && !resume.restoring && !resume.closing
                && !resume.fullscreen && !resume.parked && !resume.priority;
    }

    record Content(
            boolean parked,
            boolean restoring,
            boolean priority,
            boolean screen,
            boolean rotation,
            boolean closing,
            String form,
            boolean startMask
    ) {
    }

    /**
     * Any single flag blocks content, and a "mini" form blocks it even when every flag is false.
     */
    static boolean blocksContent(Content content) {
        return content.parked || content.restoring || content.priority || content.screen || content.rotation
                || content.closing || "mini".equals(content.form) || content.startMask;
    }

    /**
     * Requires an edit or view action, PNG type and exact target and package strings; null
     * arguments yield false because equals is called on the literals.
     */
    static boolean screenshotIntent(String action, String mime, String target, String packageName) {
        return ("android.intent.action.EDIT".equals(action) || "android.intent.action.VIEW".equals(action))
                && "image/png".equals(mime)
                && "content".equals(target)
                && "screenshot".equals(packageName);
    }

    /**
     * A negative systemUiUid fails at once, so an unknown system UI uid never matches a caller.
     */
    static boolean screenshotCaller(int systemUiUid, int realUid, int launchedFromUid, boolean systemUiPackage) {
        // The real caller may be system UI itself or the system uid (1000).
        return systemUiUid >= 0 && launchedFromUid == systemUiUid && systemUiPackage
                && (realUid == systemUiUid || realUid == Process.SYSTEM_UID);
    }

    /**
     * True only when a normal window exists and the mini window sits above it; normal 2 with mini
     * 5 gives true, normal -1 gives false.
     */
    static boolean raiseNormal(int normalIndex, int miniIndex) {
        return normalIndex >= 0 && miniIndex > normalIndex;
    }

    record Top(
            boolean present,
            boolean finishing,
            boolean visible,
            boolean attached,
            int visibility
    ) {
    }

    /**
     * visibility must be exactly 0; any other value fails the check even when every flag passes.
     */
    static boolean retainTop(Top top) {
        return top.present
                && !top.finishing
                && top.visible
                && top.attached
                && top.visibility == 0;
    }

    /**
     * Every gate must pass; a transition, back request or pending start defers the resume.
     */
    static boolean resumeMini(boolean installed, boolean visible, String form, boolean transitioning,
                              boolean backRequested, boolean pendingStart) {
        return installed && visible && "mini".equals(form) && !transitioning && !backRequested && !pendingStart;
    }

    /**
     * While restoring, only restoreForeground decides; otherwise a passively hidden window loses
     * protection, and parked windows or forms other than normal and mini never get it.
     */
    static boolean protectsFromBackground(String form, boolean parked, boolean restoring,
                                          boolean restoreForeground, boolean passiveHidden) {
        return ("normal".equals(form) || "mini".equals(form)) && !parked
                && (restoring ? restoreForeground : !passiveHidden);
    }

    static boolean backgroundSettled(String state) {
        return "PAUSED".equals(state) || "STOPPED".equals(state);
    }

    /**
     * STARTED and STOPPING count as resumable but not as settled in backgroundSettled.
     */
    static boolean resumableState(String state) {
        return "PAUSED".equals(state) || "STARTED".equals(state)
                || "STOPPED".equals(state) || "STOPPING".equals(state);
    }
}
