/*
 * Exposes the game-mode settings at GameModeStore.AUTHORITY only through call(); query, insert,
 * update and delete throw, and getType returns null. "read" answers this app and SystemUI
 * (GameModeHost) with GameModeStore.read, built fresh on each call.
 */
package dev.local.sunwindowdemo.features.gamemode;

import android.os.Bundle;

import dev.local.sunwindowdemo.core.SystemUiSettingsProvider;

public final class GameModeProvider extends SystemUiSettingsProvider {

    @Override
    protected Bundle answer(String method, Bundle extras) {
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return GameModeStore.read(getContext());
    }
}
