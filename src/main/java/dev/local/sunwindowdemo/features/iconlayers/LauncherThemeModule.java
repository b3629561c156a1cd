/*
 * Xposed entry point that installs a LauncherThemeReporter once inside an eligible launcher
 * process and logs whether installation succeeded.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.util.Log;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class LauncherThemeModule extends XposedModule {
    private boolean eligible;
    private boolean attempted;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Computed once per process; system_server and non-launcher processes never install
        // anything.
        eligible = !param.isSystemServer()
                && LauncherTargets.isLauncherProcess(param.getProcessName());
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        if (!eligible || attempted
                || !LauncherTargets.isLauncher(param.getPackageName())) return;
        // Set before installing, so a failed attempt is not retried on later package loads.
        attempted = true;
        // With a no-op listener, only the reporter's provider calls carry the result.
        LauncherThemeReporter reporter = new LauncherThemeReporter(ignored -> { });
        try {
            reporter.install(this, param.getDefaultClassLoader());
            log(Log.INFO, "LauncherTheme", "READY");
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Undoes any hooks placed before the failure.
            reporter.close();
            log(Log.INFO, "LauncherTheme",
                    "UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }
}
