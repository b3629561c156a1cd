/*
 * Exposes the dark AOD settings only through call(); query, insert, update and delete throw, and
 * getType returns null. "system" answers this app and SystemUI (DarkAodHost) with
 * DarkAodStore.systemSnapshot, built fresh on each call.
 */
package dev.local.sunwindowdemo.features.darkaod;

import android.os.Bundle;

import dev.local.sunwindowdemo.core.SystemUiSettingsProvider;

public final class DarkAodProvider extends SystemUiSettingsProvider {

    @Override
    protected Bundle answer(String method, Bundle extras) {
        if (!"system".equals(method)) throw new IllegalArgumentException("method");
        return DarkAodStore.systemSnapshot(getContext());
    }
}
