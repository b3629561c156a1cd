/*
 * Entry point that routes each process to one navbar feature. onModuleLoaded records whether the
 * process is the system server, SystemUI or a launcher. The system server installs the IME host
 * when it starts. SystemUI installs NavbarHost and DarkAodHost, and a launcher installs
 * NavbarTaskbarHost. The shared installed flag and synchronized callbacks ensure at most one
 * install per process.
 */
package dev.local.sunwindowdemo.features.navbar;

import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.features.darkaod.DarkAodHost;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class NavbarModule extends XposedModule {
    private boolean server;
    private boolean systemUi;
    private boolean launcher;
    private boolean installed;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        server = param.isSystemServer();
        systemUi = !param.isSystemServer() && "com.android.systemui".equals(param.getProcessName());
        launcher = !param.isSystemServer() && LauncherTargets.isLauncherProcess(param.getProcessName());
        if (systemUi || launcher)
            NavbarHost.log(this, "IMMERSIVE_MODULE_LOADED version=1.2fix", null);
    }

    @Override
    public synchronized void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // Both callbacks set the same flag, so whichever install path runs first blocks the other.
        if (!server || installed) return;
        installed = true;
        NavbarImeHost.install(this, param.getClassLoader());
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        boolean target = (systemUi && "com.android.systemui".equals(param.getPackageName()))
                || (launcher && LauncherTargets.isLauncher(param.getPackageName()));
        // Only the first matching package installs, and later loads in the same process are
        // ignored.
        if (!target || installed) return;
        installed = true;
        NavbarHost.log(this, "IMMERSIVE_PACKAGE_LOADED first=" + param.isFirstPackage(), null);
        // The launcher branch is checked first, so it wins if a process was classed as both.
        if (launcher) NavbarTaskbarHost.install(this, param.getDefaultClassLoader());
        else {
            NavbarHost.install(this, param.getDefaultClassLoader());
            DarkAodHost.install(this, param.getDefaultClassLoader());
        }
    }
}
