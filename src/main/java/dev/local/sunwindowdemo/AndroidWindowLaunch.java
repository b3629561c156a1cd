/*
 * Ties a WindowNavigation.Launch to the binder that sent it and to the Task it produced, and
 * decides whether a later event still belongs to this launch.
 */
package dev.local.sunwindowdemo;

import android.os.IBinder;

final class AndroidWindowLaunch {
    final WindowNavigation.Launch state;
    final IBinder sender;
    volatile Object task;
    WindowEngine.NativeForeground foreground;

    AndroidWindowLaunch(WindowNavigation.Launch state, IBinder sender) {
        this.state = state;
        this.sender = sender;
    }

    /**
     * A different generation is refused at once. Otherwise a matching sender counts first, and the
     * Task identity match is only offered when the sender differs.
     */
    boolean accepts(long generation, IBinder afterSender, Object afterTask) {
        if (state.generation != generation) return false;
        boolean sameSender = sender != null && sender.equals(afterSender);
        return state.accepts(
                generation,
                sameSender,
                !sameSender && task != null && task == afterTask);
    }

    boolean targetAllowed(String target, int user) {
        return state.targetAllowed(target, user, Wire.allowedPackage(target));
    }
}
