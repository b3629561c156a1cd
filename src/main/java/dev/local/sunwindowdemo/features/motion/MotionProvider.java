/*
 * Serves MotionStore.URI through call() only, for this app and uid 1000 (MotionAccess in
 * system_server): "read" returns MotionStore.read, and "backend" records the version in arg and
 * extras "error" through MotionStore.backend. query, insert, update and delete throw, and getType
 * returns null.
 */
package dev.local.sunwindowdemo.features.motion;

import android.os.Binder;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.CallOnlyProvider;

public final class MotionProvider extends CallOnlyProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        if (caller != getContext().getApplicationInfo().uid && caller != android.os.Process.SYSTEM_UID) {
            throw new SecurityException("motion reader");
        }
        if ("read".equals(method)) return MotionStore.read(getContext());
        if (!"backend".equals(method)) throw new IllegalArgumentException("method");
        MotionStore.backend(getContext(), arg, extras == null ? "" : extras.getString("error", ""));
        return Bundle.EMPTY;
    }
}
