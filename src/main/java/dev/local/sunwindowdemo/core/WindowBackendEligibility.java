/*
 * Uses this receiver's own enabled state in the package manager as a persisted on/off marker that
 * mirrors the "enabled" flag in the "corner" preferences, so other code can read it through
 * readSystem with only a class loader. Boot, package replacement and refreshAsync all run
 * projectOwn on one shared worker thread. saveEnabled changes the marker first and the preference
 * second, rolling the marker back if either step fails. Every write goes through saveOwn, which
 * acts only for the package of ModuleIdentity.CURRENT in user 0 and confirms the result by reading
 * it back.
 */
package dev.local.sunwindowdemo.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.util.Log;

import dev.local.sunwindowdemo.Config;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Host-owned eligibility marker for the privileged window backend. */
public final class WindowBackendEligibility extends BroadcastReceiver {
    private static final String CLASS = WindowBackendEligibility.class.getName();
    /**
     * A single thread, so queued projections run one after another in submission order.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) &&
                !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // goAsync keeps the broadcast alive until finish runs in the finally block, letting the
        // worker call the package manager after onReceive returns.
        PendingResult result = goAsync();
        WORKER.execute(() -> {
            try { projectOwn(context); }
            catch (Exception failure) { Log.e("NativeComplements",
                    "WINDOW_ELIGIBILITY_MIGRATION_FAILED", failure); }
            finally { result.finish(); }
        });
    }

    public static void refreshAsync(Context context) {
        // The worker holds the application context, not the caller's.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try { projectOwn(app); }
            catch (Exception failure) { Log.e("NativeComplements",
                    "WINDOW_ELIGIBILITY_SAVE_FAILED", failure); }
        });
    }

    /**
     * Being static synchronized, this shares the class lock with saveEnabled, so a projection
     * cannot interleave with a user change.
     */
    public static synchronized void projectOwn(Context context) {
        if (!ModuleIdentity.CURRENT.packageName().equals(context.getPackageName())) {
            throw new SecurityException("Own eligibility only");
        }
        // Android assigns uids in blocks of 100000 per user, so this passes only in user 0; other
        // users leave the marker untouched.
        if (android.os.Process.myUid() / 100000 != 0) return;
        if (!context.getSystemService(UserManager.class).isUserUnlocked()) return;
        new Config(context);
        // A missing preference projects as disabled.
        saveOwn(context, context.getSharedPreferences("corner",
                 Context.MODE_PRIVATE).getBoolean("enabled", false));
    }

    /** Applies the marker first and rolls it back if the preference cannot be saved. */
    public static synchronized void saveEnabled(Context context, boolean enabled) {
        // The previous value is captured before any change, so both failure paths can restore it.
        boolean previous = context.getSharedPreferences("corner",
                Context.MODE_PRIVATE).getBoolean("enabled", false);
        try {
            saveOwn(context, enabled);
        } catch (RuntimeException projectionFailure) {
            // A failed rollback is attached as suppressed, and the original failure is still
            // thrown.
            try { saveOwn(context, previous); }
            catch (RuntimeException rollback) { projectionFailure.addSuppressed(rollback); }
            throw projectionFailure;
        }
        // commit returns false when the preference was not written; the marker is then reverted,
        // and if that revert throws, its exception is the one that propagates.
        if (!context.getSharedPreferences("corner", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).commit()) {
            saveOwn(context, previous);
            throw new IllegalStateException("Enabled preference not persisted");
        }
    }

    private static void saveOwn(Context context, boolean enabled) {
        if (!ModuleIdentity.CURRENT.packageName().equals(context.getPackageName())) {
            throw new SecurityException("Own eligibility only");
        }
        if (android.os.Process.myUid() / 100000 != 0) return;
        ComponentName marker = new ComponentName(context.getPackageName(), CLASS);
        int target = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        // The write is skipped when the marker already has the target state.
        if (pm.getComponentEnabledSetting(marker) != target) {
            // DONT_KILL_APP keeps the running process alive; SYNCHRONOUS asks the platform to
            // persist the setting before returning.
            pm.setComponentEnabledSetting(marker, target,
                    PackageManager.DONT_KILL_APP | PackageManager.SYNCHRONOUS);
        }
        // The read-back catches a write that was silently not applied.
        if (pm.getComponentEnabledSetting(marker) != target) {
            throw new IllegalStateException("Eligibility projection not persisted");
        }
    }

    /**
     * Reads the marker state through the system package manager:
     * 1 enabled, 0 disabled, -1 default or missing.
     */
    public static int readSystem(ClassLoader classLoader, String expectedPackage)
            throws ReflectiveOperationException {
        // forPackage throws for an unknown package before any reflection; the hidden package
        // manager interface is reached through the given class loader and queried for user 0.
        ModuleIdentity identity = ModuleIdentity.forPackage(expectedPackage);
        Object packageManager = Class.forName("android.app.ActivityThread", false, classLoader)
                .getDeclaredMethod("getPackageManager").invoke(null);
        Class<?> iface = Class.forName("android.content.pm.IPackageManager", false, classLoader);
        ComponentName marker = new ComponentName(identity.packageName(), CLASS);
        // Disabled components are included, so a switched-off marker is still found and reported
        // as 0; null info means the package or receiver is absent.
        long flags = PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_DIRECT_BOOT_AWARE
                | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        Object info = iface.getMethod("getReceiverInfo", ComponentName.class, long.class, int.class)
                .invoke(packageManager, marker, flags, 0);
        if (info == null) return -1;
        // A receiver that is exported or has a different package or class is thrown as an error
        // rather than read as a state.
        if (!(info instanceof ActivityInfo receiver) || receiver.exported ||
                !identity.packageName().equals(receiver.packageName) ||
                !CLASS.equals(receiver.name)) {
            throw new IllegalStateException("Unexpected eligibility marker");
        }
        int setting = (int) iface.getMethod("getComponentEnabledSetting",
                ComponentName.class, int.class).invoke(packageManager, marker, 0);
        return switch (setting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> -1;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> 1;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> 0;
            default -> throw new IllegalStateException("Unknown eligibility state");
        };
    }
}
