/*
 * Exposes the navigation handle settings only through call(); query, insert, update and delete
 * throw, and getType returns null. "system" answers this app, uid 1000 running in this provider's
 * user (the IME host in system_server), SystemUI (NavbarHost) and the current launcher
 * (NavbarTaskbarHost) with NavbarStore.systemSnapshot, built fresh on each call. Observers register
 * on URI, which NavbarStore notifies after each write.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;

import dev.local.sunwindowdemo.core.CallOnlyProvider;
import dev.local.sunwindowdemo.core.LauncherTargets;

public final class NavbarProvider extends CallOnlyProvider {
    public static final Uri URI = Uri.parse("content://" + NavbarStore.AUTHORITY);

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        if (caller != getContext().getApplicationInfo().uid
                && !(caller == android.os.Process.SYSTEM_UID
                        && android.os.Process.myUserHandle().equals(
                                UserHandle.getUserHandleForUid(android.os.Process.SYSTEM_UID)))
                && !LauncherTargets.isLauncherUid(getContext(), caller)
                && caller != systemUiUid()) {
            throw new SecurityException("navbar reader");
        }
        // The caller check comes first, so an unknown method from an unauthorized caller reports
        // SecurityException, not IllegalArgumentException.
        if (!"system".equals(method)) throw new IllegalArgumentException("method");
        return NavbarStore.systemSnapshot(getContext());
    }

    /**
     * -1 when SystemUI is not installed, which matches no caller.
     */
    private int systemUiUid() {
        try {
            return getContext().getPackageManager().getApplicationInfo("com.android.systemui", 0).uid;
        } catch (PackageManager.NameNotFoundException absent) {
            return -1;
        }
    }
}
