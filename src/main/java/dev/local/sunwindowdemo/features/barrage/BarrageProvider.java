/*
 * Exposes the barrage settings at BarrageStore.AUTHORITY only through call(); query, insert,
 * update and delete throw, and getType returns null. For this app and SystemUI (BarrageHost),
 * "read" answers BarrageStore.read, built fresh on each call, and "history" adds the message in
 * its extras to BarrageStore's history and answers {stored}.
 */
package dev.local.sunwindowdemo.features.barrage;

import android.os.Bundle;

import dev.local.sunwindowdemo.core.SystemUiSettingsProvider;

public final class BarrageProvider extends SystemUiSettingsProvider {

    @Override
    protected Bundle answer(String method, Bundle extras) {
        if ("read".equals(method)) return BarrageStore.read(getContext());
        if ("history".equals(method) && extras != null) {
            Bundle out = new Bundle();
            out.putBoolean("stored", BarrageStore.addHistory(getContext(), extras));
            return out;
        }
        throw new IllegalArgumentException("method");
    }
}
