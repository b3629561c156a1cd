/*
 * Serves EdgeTouchStore.AUTHORITY through call() only, for this app and SystemUI (EdgeTouchHost):
 * "read" returns EdgeTouchStore.read, built fresh on each call. query, insert, update and delete
 * throw, and getType returns null.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class EdgeTouchProvider extends ContentProvider {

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
                            EdgeTouchStore.SYSTEM_UI, 0).uid) {
                throw new SecurityException("edge touch reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return EdgeTouchStore.read(getContext());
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
