/*
 * Exposes shade settings only through call(); query, insert, update and delete throw, and getType
 * returns null. Each method name has its own check on the binder caller uid before any value is
 * read. Two methods need uid 1000 with this provider running in that uid's user, "drawer" admits
 * this app or a launcher uid, and every other method needs this app or the system UI package uid
 * and must then be "read". Replies are built fresh from ShadeStore on each call.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;

import dev.local.sunwindowdemo.core.LauncherTargets;

public final class ShadeProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up; all values are read from ShadeStore preferences on each call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uid is captured once at entry and used by every branch below.
        final int caller = Binder.getCallingUid();
        if ("outdoorRefresh".equals(method)) {
            // Both the caller uid and the provider's own user must match, so an instance running
            // in a different user from uid 1000 rejects the call even for the right uid.
            if (caller != android.os.Process.SYSTEM_UID
                    || !android.os.Process.myUserHandle().equals(
                            UserHandle.getUserHandleForUid(android.os.Process.SYSTEM_UID))) {
                throw new SecurityException("outdoor refresh reader");
            }
            return OutdoorRefreshSettings.snapshot(getContext());
        }
        if (ShadeStore.CALL_REFRESH_READ.equals(method)) {
            if (caller != android.os.Process.SYSTEM_UID
                    || !android.os.Process.myUserHandle().equals(
                            UserHandle.getUserHandleForUid(android.os.Process.SYSTEM_UID))) {
                throw new SecurityException("floating call refresh reader");
            }
            final Bundle reply = new Bundle();
            reply.putBoolean("enabled", ShadeStore.floatingCallRefresh(getContext()));
            return reply;
        }
        if ("drawer".equals(method)) {
            // Launchers may read the drawer setting as well as this app.
            if (caller != getContext().getApplicationInfo().uid
                    && !LauncherTargets.isLauncherUid(getContext(), caller)) {
                throw new SecurityException("drawer reader");
            }
            final Bundle reply = new Bundle();
            reply.putBoolean("drawerMonet", ShadeStore.drawerMonet(getContext()));
            return reply;
        }
        // The fallback check covers every method not matched above, including unknown names.
        try {
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager().getApplicationInfo(
                            ShadeStore.SYSTEM_UI, 0).uid) {
                throw new SecurityException("shade reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            // If the system UI package is not installed its uid cannot be looked up, and the call
            // fails with a SecurityException instead of admitting the caller.
            throw new SecurityException(error);
        }
        // The caller check comes first, so an unknown method from an unauthorized caller reports
        // SecurityException, not IllegalArgumentException.
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return ShadeStore.read(getContext());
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
