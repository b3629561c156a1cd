/*
 * Stores the choice between two window backends as the enabled state of an inert receiver
 * component, so the choice lives in the package manager and not in app data. `read` and `selected`
 * turn that state into a backend package name, with the default state giving an empty string for
 * "nothing chosen". `save` writes the state and then reads it back to confirm it. `readSystem`
 * does the same lookup reflectively through hidden framework classes, using a given class loader
 * and user 0.
 */
package dev.local.sunwindowdemo.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.lang.reflect.Method;

public final class WindowBackendSelection extends BroadcastReceiver {
    public static final ComponentName MARKER = new ComponentName(
            "dev.nativecomplements.module",
            WindowBackendSelection.class.getName());

    /**
     * The component's enabled state is the only data, so delivery does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {}

    public static String read(Context context) {
        return selected(context.getPackageManager()
                .getComponentEnabledSetting(MARKER));
    }

    /**
     * Only three states are accepted; any other value, such as a user-disabled state, throws
     * rather than guessing a backend. Example: state ENABLED returns the external backend's
     * package.
     */
    public static String selected(int setting) {
        switch (setting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return "";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return "io.github.sampledev.amadeus";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return "dev.nativecomplements.module";
            default:
                throw new IllegalStateException("Unknown window backend choice");
        }
    }

    public static void save(Context context, String selection) {
        // Dividing the uid by 100_000 gives the Android user id, so only the app's own package
        // under user 0 may write the choice.
        if (!"dev.nativecomplements.module".equals(context.getPackageName())
                || Process.myUid() / 100_000 != 0)
            throw new SecurityException(
                    "Only the main user's full app selects the window backend");
        ModuleIdentity.forPackage(selection);
        // Every selection other than the external backend maps to DISABLED, so `save` never writes
        // the default state back.
        int setting = "io.github.sampledev.amadeus".equals(selection)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // SYNCHRONOUS makes the change persist before the call returns, which lets the read-back
        // below see it.
        context.getPackageManager().setComponentEnabledSetting(
                MARKER,
                setting,
                PackageManager.DONT_KILL_APP | PackageManager.SYNCHRONOUS);
        // The read-back catches selections that map to a state meaning something else; for
        // example, any non-external package is stored as DISABLED and reads back as the module's
        // own package, so a different string throws.
        if (!selection.equals(read(context)))
            throw new IllegalStateException("Window backend choice not persisted");
    }

    public static String readSystem(ClassLoader service) throws ReflectiveOperationException {
        Class<?> activityThread = Class.forName("android.app.ActivityThread", false, service);
        Object packageManager = activityThread.getDeclaredMethod("getPackageManager").invoke(null);
        Class<?> packageManagerClass = Class.forName("android.content.pm.IPackageManager", false, service);

        // Queries the component for user 0 through the binder interface, disabled components and
        // both direct-boot kinds included.
        Object receiver = packageManagerClass
                .getMethod("getReceiverInfo", ComponentName.class, long.class, int.class)
                .invoke(packageManager, MARKER, PackageManager.MATCH_DISABLED_COMPONENTS
                        | PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE, 0);
        // A missing component counts the same as no choice made.
        if (receiver == null) return "";
        if (!(receiver instanceof ActivityInfo)) throw new IllegalStateException("Unexpected backend marker");
        ActivityInfo info = (ActivityInfo) receiver;
        // Only the exact marker class in the marker package, and not exported, is accepted;
        // anything else throws rather than being read.
        if (!MARKER.getPackageName().equals(info.packageName)
                || !MARKER.getClassName().equals(info.name)
                || info.exported)
            throw new IllegalStateException("Unexpected backend marker");

        Method setting = packageManagerClass
                .getMethod("getComponentEnabledSetting", ComponentName.class, int.class);
        // Uses the same state mapping as `read`, for user 0.
        return selected((Integer) setting.invoke(packageManager, MARKER, 0));
    }
}
