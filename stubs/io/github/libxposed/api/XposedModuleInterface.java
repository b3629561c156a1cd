/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed.api), not the real one:
 * the lifecycle callbacks a module overrides and the parameters the framework hands to them.
 * ModuleLoader builds the parameters and calls the callbacks.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    /** The process a module was loaded into. */
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    /** A package whose code was loaded into the process. */
    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();

        /** True for the process's own (first) package. */
        boolean isFirstPackage();
    }

    /** system_server is about to start its services. */
    interface SystemServerStartingParam {
        /** The loader of the system server's classes. */
        ClassLoader getClassLoader();
    }

    /** Called once, right after the module was created. */
    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    /** Called in app processes for each package loaded. */
    default void onPackageLoaded(PackageLoadedParam param) {
    }

    /** Called in system_server before the services start. */
    default void onSystemServerStarting(SystemServerStartingParam param) {
    }
}
