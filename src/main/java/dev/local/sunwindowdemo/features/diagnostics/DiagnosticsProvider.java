/*
 * Serves diagnostics to other processes only through call; the query, insert, delete and update
 * methods all throw. Each call first maps the Binder caller's uid to a source label and throws
 * SecurityException for unrecognized callers. Recognized callers are the app itself, or, on the
 * same user, the android package, the phone package, system UI or a launcher. The state method
 * records the caller as seen and returns the store's state. The events method passes arg to
 * DiagnosticsBuffer.batch for that source and adds each returned entry to the store.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;

import dev.local.sunwindowdemo.core.LauncherTargets;

public final class DiagnosticsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Connects the store when the provider is created, so it is ready before any call is
        // served.
        DiagnosticsStore.connect(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * True only if the package is installed and its uid equals uid; a missing package gives false.
     */
    private boolean packageUid(int uid, String packageName) {
        try {
            return getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0).uid == uid;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    private boolean phoneUid(int uid) {
        try {
            ApplicationInfo app = getContext().getPackageManager()
                    .getApplicationInfo("com.android.phone", 0);
            // Needs both the uid match and at least one of the masked flag bits.
            return app.uid == uid && (app.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * The app's own uid is accepted on any user; the others only on this process's user, checked
     * in this order.
     */
    private String source(int uid) {
        if (uid == getContext().getApplicationInfo().uid) return "app";
        if (UserHandle.getUserHandleForUid(uid).equals(android.os.Process.myUserHandle())) {
            if (packageUid(uid, "android")) return "system";
            if (phoneUid(uid)) return "phone";
            if (packageUid(uid, "com.android.systemui")) {
                return "systemui";
            }
            if (LauncherTargets.isLauncherUid(getContext(), uid)) return "launcher";
        }
        // Callers outside the app, system, phone, system UI and launcher are rejected.
        throw new SecurityException("diagnostics caller");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Identify the caller before reading any store or log fields.
        String source = source(Binder.getCallingUid());
        // Checked after the caller is identified, so an unknown caller gets SecurityException
        // first.
        if (extras != null) throw new IllegalArgumentException("extras unsupported");
        // state takes no arg; with a non-null arg it falls through and is rejected as an unknown
        // method.
        if ("state".equals(method) && arg == null) {
            DiagnosticsStore.seen(source);
            return DiagnosticsStore.state();
        }
        if (!"events".equals(method)) {
            throw new IllegalArgumentException("method");
        }
        // Elements 0 to 2 of each batch entry go to the store in that order.
        for (String[] event : DiagnosticsBuffer.batch(source, arg)) {
            DiagnosticsStore.add(event[0], event[1], event[2]);
        }
        // events returns an empty bundle.
        return Bundle.EMPTY;
    }
}
