/*
 * Exposes the barrage settings at BarrageStore.AUTHORITY only through call(); query, insert,
 * update and delete throw, and getType returns null. For this app and SystemUI (BarrageHost),
 * "read" answers BarrageStore.read, built fresh on each call, and "history" adds the message in
 * its extras to BarrageStore's history and answers {stored}.
 */
package dev.local.sunwindowdemo.features.barrage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class BarrageProvider extends ContentProvider {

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
                throw new SecurityException("barrage reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        if ("read".equals(method)) return BarrageStore.read(getContext());
        if ("history".equals(method) && extras != null) {
            Bundle out = new Bundle();
            out.putBoolean("stored", BarrageStore.addHistory(getContext(), extras));
            return out;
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
