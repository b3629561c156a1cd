/*
 * Serves BackgroundStore.URI through call() only, for this app and uid 1000 (BackgroundHost in
 * system_server): "read" returns BackgroundStore.read, "process" records the process name in extras
 * "name" for the package in arg, "launch_events" appends the rows in arg to BackgroundLaunchLog and
 * answers saved, and "read_launch_events" returns the stored rows as events. query, insert, update
 * and delete throw, and getType returns null.
 */
package dev.local.sunwindowdemo.features.background;

import android.os.Binder;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.CallOnlyProvider;

public final class BackgroundProvider extends CallOnlyProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        if (caller != getContext().getApplicationInfo().uid && caller != android.os.Process.SYSTEM_UID) {
            throw new SecurityException("background reader");
        }
        if ("read".equals(method)) return BackgroundStore.read(getContext());
        if ("process".equals(method)) {
            BackgroundStore.recordProcess(getContext(), arg, extras == null ? null : extras.getString("name"));
            return Bundle.EMPTY;
        }
        Bundle result = new Bundle();
        if (BackgroundLaunchLog.REPORT.equals(method)) {
            result.putBoolean("saved", BackgroundLaunchLog.append(getContext(), arg));
            return result;
        }
        if (!BackgroundLaunchLog.READ.equals(method)) throw new IllegalArgumentException("method");
        result.putString(BackgroundLaunchLog.EVENTS, BackgroundLaunchLog.snapshot(getContext()));
        return result;
    }
}
