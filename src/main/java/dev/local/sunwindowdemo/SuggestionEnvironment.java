/*
 * The companion's screen facts for SystemUiHost when this build is not the standalone window
 * package: the standalone package's backend (system_server, protocol 16) sends them on its RESULT
 * broadcast with the frame keys SystemUiHost reads (fullscreenApp, systemOverlay, imeVisible,
 * imeTop, foreground, ...), the elapsed time they were taken at ("environmentAt") and the user they
 * describe ("userId"). fresh accepts a copy for at most 2500 ms and only for this process's user.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;

import dev.local.sunwindowdemo.core.ModuleIdentity;

final class SuggestionEnvironment {
    static final String RESULT = ModuleIdentity.WINDOW_PACKAGE + ".RESULT";

    private SuggestionEnvironment() {}

    /**
     * Taken at 10 000 ms, a copy is fresh through 12 500 ms and stale from 12 501 ms; a time
     * ahead of now is not fresh.
     */
    static boolean fresh(Intent values, long nowElapsed, int userId) {
        if (values == null || !values.hasExtra("environmentAt")) return false;
        long age = nowElapsed - values.getLongExtra("environmentAt", 0);
        return age >= 0 && age <= 2500 && values.getIntExtra("userId", -1) == userId;
    }

    static int userId() {
        return android.os.Process.myUserHandle().getIdentifier();
    }
}
