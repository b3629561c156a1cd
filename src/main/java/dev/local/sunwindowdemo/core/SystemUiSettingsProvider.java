/*
 * Base of the settings providers that SystemUI reads: call() alone serves them, and only to this app
 * and the SystemUI package; query, insert, update and delete throw, and getType returns null. The uid
 * check runs before any method is answered, and a missing SystemUI package refuses the call.
 */
package dev.local.sunwindowdemo.core;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

public abstract class SystemUiSettingsProvider extends CallOnlyProvider {

    /** Answers an admitted caller; an unknown method throws IllegalArgumentException. */
    protected abstract Bundle answer(String method, Bundle extras);

    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        try {
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager().getApplicationInfo(
                            "com.android.systemui", 0).uid) {
                throw new SecurityException("settings reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        return answer(method, extras);
    }
}
