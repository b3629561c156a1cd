/*
 * Serves the quick-suggestion settings to SystemUI through call() only; query, insert, update and
 * delete throw, and getType returns null. Only this app and the SystemUI package may call. "read"
 * returns SuggestionStore.read, which SuggestionHost applies; "rotation_status" takes the status
 * strings RotationDiagnostics sends from SystemUI and writes them to the log, where a diagnostics
 * recording picks them up.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class SuggestionProvider extends ContentProvider {
    public static final String AUTHORITY = "dev.nativecomplements.module.suggestions";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        try {
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager().getApplicationInfo(
                            "com.android.systemui", 0).uid) {
                throw new SecurityException("suggestions reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        if ("read".equals(method)) return SuggestionStore.read(getContext());
        if ("rotation_status".equals(method) && extras != null) {
            StringBuilder status = new StringBuilder("SUGGESTIONS_ROTATION_STATUS");
            for (String key : new TreeSet<>(extras.keySet()))
                status.append(' ').append(key).append('=').append(extras.getString(key));
            Log.i("NativeComplements", status.toString());
            return null;
        }
        throw new IllegalArgumentException("method");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
