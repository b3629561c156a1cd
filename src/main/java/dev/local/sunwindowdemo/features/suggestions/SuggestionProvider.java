/*
 * Serves the quick-suggestion settings to SystemUI through call() only; query, insert, update and
 * delete throw, and getType returns null. Only this app and the SystemUI package may call. "read"
 * returns SuggestionStore.read, which SuggestionHost applies; "rotation_status" takes the status
 * strings RotationDiagnostics sends from SystemUI and writes them to the log, where a diagnostics
 * recording picks them up.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.os.Bundle;
import android.util.Log;

import dev.local.sunwindowdemo.core.SystemUiSettingsProvider;

import java.util.TreeSet;

public final class SuggestionProvider extends SystemUiSettingsProvider {
    public static final String AUTHORITY = "dev.nativecomplements.module.suggestions";

    @Override
    protected Bundle answer(String method, Bundle extras) {
        if ("read".equals(method)) return SuggestionStore.read(getContext());
        if ("rotation_status".equals(method) && extras != null) {
            StringBuilder status = new StringBuilder("SUGGESTIONS_ROTATION_STATUS");
            for (String key : new TreeSet<>(extras.keySet()))
                status.append(' ').append(key).append('=').append(extras.getString(key));
            Log.i("NativeComplements", status.toString());
            return null;
        }
        throw new IllegalArgumentException("method");
    }
}
