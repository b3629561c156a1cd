/*
 * Base of the settings providers that SystemUI reads: call() alone serves them, and only to this app
 * and the SystemUI package; query, insert, update and delete throw, and getType returns null. The uid
 * check runs before any method is answered, and a missing SystemUI package refuses the call.
 */
package dev.local.sunwindowdemo.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public abstract class SystemUiSettingsProvider extends ContentProvider {

    /** Answers an admitted caller; an unknown method throws IllegalArgumentException. */
    protected abstract Bundle answer(String method, Bundle extras);

    @Override
    public boolean onCreate() {
        return true;
    }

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
