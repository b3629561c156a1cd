/*
 * The pick config provider, called by the hooked processes: "get_config" returns the pick settings
 * PickPrefs keeps (prefs "settings"), under the same keys; "heartbeat" is a process reporting its
 * hooks live; "trigger_select" {x, y, pkg} starts the system select for pkg, "restore_rotation"
 * undoes its rotation lock and "get_return_pkg" hands out, once, the package to go back to when the
 * select closes (see SystemSelect). The callers are any app, so call() checks no uid; the
 * cursor-style operations all throw.
 */
package dev.local.sunwindowdemo.pick;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import dev.local.sunwindowdemo.core.CallOnlyProvider;
import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.core.ui.PickConfig;
import dev.local.sunwindowdemo.core.ui.PickPrefs;

import java.util.ArrayList;

public final class ConfigProvider extends CallOnlyProvider {
    public static final Uri URI = Uri.parse("content://" + ModuleIdentity.CURRENT.authority("pickconfig") + "/config");


    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method == null ? "" : method) {
            case "get_config" -> {
                PickConfig c = new PickPrefs(getContext()).read();
                Bundle out = new Bundle();
                out.putBoolean("pick_enabled", c.getEnabled());
                out.putInt("hold_ms", c.getHoldMs());
                out.putBoolean("sys_select", c.getSysSelect());
                out.putBoolean("suppress", c.getSuppress());
                out.putBoolean("suggest_mode", c.getSuggestMode());
                out.putBoolean("haptic_off", c.getHapticOff());
                out.putBoolean("freeform_gesture", c.getFreeformGesture());
                out.putInt("sensitivity", c.getSensitivity());
                out.putStringArrayList("excluded_pkgs", new ArrayList<>(c.getExcluded()));
                return out;
            }
            case "heartbeat" -> {
                Log.i("FlymeImgPick", "[HB] " + getCallingPackage());
                return null;
            }
            case "trigger_select" -> {
                SystemSelect.trigger(getContext(), extras == null ? null : extras.getString("pkg"));
                return null;
            }
            case "restore_rotation" -> {
                SystemSelect.restoreRotation(getContext());
                return null;
            }
            case "get_return_pkg" -> {
                Bundle out = new Bundle();
                out.putString("pkg", SystemSelect.takeReturnPkg());
                return out;
            }
            default -> throw new IllegalArgumentException("method");
        }
    }
}
