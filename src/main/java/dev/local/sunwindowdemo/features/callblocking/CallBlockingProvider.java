/*
 * The call-only bridge that CallBlockingModule in the system server uses, built like
 * SmsBlockingProvider: this app or the system uid may read the config and store blocked-call
 * records; only the system uid may pull the contacts snapshot and report backend status. All
 * row-based provider operations throw.
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.CallOnlyProvider;
import dev.local.sunwindowdemo.features.smsblocking.SmsBlockingProvider;

public final class CallBlockingProvider extends CallOnlyProvider {
    public static final String AUTHORITY = "dev.nativecomplements.module.callblocking";
    public static final Uri CONFIG = Uri.parse("content://" + AUTHORITY + "/config");
    private static final int SYSTEM_UID = 1000;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        int uid = Binder.getCallingUid();
        if (uid != getContext().getApplicationInfo().uid && uid != SYSTEM_UID) {
            throw new SecurityException("call blocking bridge");
        }
        switch (method) {
            case "read":
                return CallBlockingStore.readConfig(getContext());
            case "record":
                if (extras == null) {
                    throw new IllegalArgumentException("record");
                }
                Bundle result = new Bundle();
                result.putBoolean("stored", CallBlockingStore.recordBlocked(getContext(), extras));
                return result;
            case "contacts":
                if (uid != SYSTEM_UID) {
                    throw new SecurityException("system contacts snapshot");
                }
                return SmsBlockingProvider.contacts(getContext());
            case "backend":
                if (uid != SYSTEM_UID) {
                    throw new SecurityException("system backend");
                }
                CallBlockingStore.updateBackend(
                        getContext(),
                        arg,
                        extras != null ? extras.getString("error", "") : ""
                );
                return Bundle.EMPTY;
            default:
                throw new IllegalArgumentException("method");
        }
    }
}
