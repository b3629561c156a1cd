/*
 * Serves EdgeTouchStore.AUTHORITY through call() only, for this app and SystemUI (EdgeTouchHost):
 * "read" returns EdgeTouchStore.read, built fresh on each call. query, insert, update and delete
 * throw, and getType returns null.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.os.Bundle;

import dev.local.sunwindowdemo.core.SystemUiSettingsProvider;

public final class EdgeTouchProvider extends SystemUiSettingsProvider {

    @Override
    protected Bundle answer(String method, Bundle extras) {
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return EdgeTouchStore.read(getContext());
    }
}
