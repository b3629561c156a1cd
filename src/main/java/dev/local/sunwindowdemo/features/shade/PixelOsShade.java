/*
 * Reports whether SystemUI is running on a PixelOS build at API level 37. It first checks two
 * system properties read through reflection. If they do not settle it, it requires a system
 * package net.pixelos.ota signed with the platform's signature.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/** Detects PixelOS builds on API level 37 by system properties or the signed system updater package. */
public final class PixelOsShade {
    private PixelOsShade() {
    }

    public static boolean supports(Context context) {
        if (Build.VERSION.SDK_INT != 37) return false;
        try {
            // SystemProperties is reached by reflection; any failure is ignored so the package
            // check below still runs.
            Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            String custom = (String) get.invoke(null, "ro.custom.version");
            String branch = (String) get.invoke(null, "net.pixelos.version");
            // Both properties must agree: the custom version needs the PixelOS_ prefix and the
            // branch property must be non-blank.
            if (custom != null && custom.startsWith("PixelOS_")
                    && branch != null && !branch.isBlank()) return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            PackageManager packages = context.getPackageManager();
            ApplicationInfo updater = packages.getApplicationInfo("net.pixelos.ota", 0);
            // The updater must be a system app whose signature matches the android package; a
            // missing package or any runtime failure yields false.
            return (updater.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && packages.checkSignatures("android", updater.packageName)
                    == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return false;
        }
    }
}
