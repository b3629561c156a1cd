/*
 * Module entry of the long-press pick, for every app process: the process name comes with the
 * module load, and a loaded package hands its class loader to HookMainModern.install, which runs
 * once per process (so the process's first package is the one whose loader it keeps).
 */
package dev.local.sunwindowdemo.pick;

import io.github.libxposed.api.XposedModule;

public final class PickModule extends XposedModule {
    private String processName;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        HookMainModern.install(this, param.getDefaultClassLoader(), processName);
    }
}
