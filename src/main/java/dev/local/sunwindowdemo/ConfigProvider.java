/*
 * Exposes the module's settings through ContentProvider.call, only to its own uid and SystemUI.
 * "read" seeds defaults via Config, starts a backend eligibility refresh and returns every stored
 * preference in a Bundle. "targets" validates and saves shortcut keys and labels, then broadcasts
 * CHANGED to SystemUI. copy writes such a Bundle into another SharedPreferences, replacing its
 * contents, and the cursor-style operations all throw.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.WindowBackendEligibility;

import java.util.ArrayList;

/**
 * Settings access limited to this app's own uid and SystemUI.
 */
public final class ConfigProvider extends ContentProvider {
    static final String AUTHORITY = Wire.PKG + ".settings";
    static final String CHANGED = Wire.PKG + ".SETTINGS_CHANGED";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int caller = Binder.getCallingUid();
        try {
            // The uid check runs before any method is dispatched, so every method is guarded. If
            // the SystemUI package is missing, the call becomes a SecurityException rather than
            // being allowed.
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager()
                    .getApplicationInfo("com.android.systemui", 0).uid)
                throw new SecurityException("settings reader");
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        switch (method == null ? "" : method) {
            case "read" -> {
                // Constructing Config here runs its one-time seeding, so the snapshot includes
                // enabled and longBackWindow.
                new Config(getContext());
                WindowBackendEligibility.refreshAsync(getContext());
                Bundle out = new Bundle();
                for (var entry : getContext()
                        .getSharedPreferences("corner", 0).getAll().entrySet()) {
                    final var value = entry.getValue();
                    final var key = entry.getKey();
                    if (value instanceof Boolean)
                        out.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) out.putInt(key, (Integer) value);
                    else if (value instanceof String) out.putString(key, (String) value);
                    else if (value instanceof java.util.Set) {
                        var strings = new ArrayList<String>();
                        for (var item : (java.util.Set<?>) value)
                            if (item instanceof String) strings.add((String) item);
                        out.putStringArrayList(key, strings);
                    }
                }
                return out;
            }
            case "targets" -> {
                var targets = extras == null ? null
                        : extras.getStringArrayList("targets");
                // Missing extras pass nulls, which validation rejects with
                // IllegalArgumentException before anything is written.
                new Config(getContext()).targets(targets, extras == null ? null
                        : extras.getStringArrayList("labels"));
                changed(getContext());
                Bundle saved = new Bundle();
                saved.putBoolean("saved", true);
                return saved;
            }
            default -> throw new IllegalArgumentException("method");
        }
    }

    /**
     * Limited to the SystemUI package, with the sender identity shared so the receiver can check
     * who sent it.
     */
    static void changed(Context context) {
        context.sendBroadcast(new Intent(CHANGED).setPackage("com.android.systemui"),
                null, BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true).toBundle());
    }

    static void copy(Bundle source, SharedPreferences destination) {
        // clear() comes first so the destination becomes an exact mirror of the Bundle, and keys
        // missing from the source are deleted. A failed commit throws.
        final var editor = destination.edit().clear();
        for (final var key : source.keySet()) {
            final var value = source.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof java.util.ArrayList<?>)
                editor.putStringSet(key,
                        new java.util.HashSet<>(source.getStringArrayList(key)));
        }
        if (!editor.commit()) throw new IllegalStateException("settings snapshot write failed");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        throw new UnsupportedOperationException();
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
