/*
 * Serves MotionStore.URI through call() only, for this app and uid 1000 (MotionAccess in
 * system_server): "read" returns MotionStore.read, and "backend" records the version in arg and
 * extras "error" through MotionStore.backend. query, insert, update and delete throw, and getType
 * returns null.
 */
package dev.local.sunwindowdemo.features.motion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class MotionProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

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
