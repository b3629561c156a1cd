/*
 * Exposes the game-mode settings at GameModeStore.AUTHORITY only through call(); query, insert,
 * update and delete throw, and getType returns null. "read" answers this app and SystemUI
 * (GameModeHost) with GameModeStore.read, built fresh on each call.
 */
package dev.local.sunwindowdemo.features.gamemode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class GameModeProvider extends ContentProvider {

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
                throw new SecurityException("game mode reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return GameModeStore.read(getContext());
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
