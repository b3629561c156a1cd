/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed.api), not the real one:
 * what the framework does when it loads a module into a process, kept small for harnesses and
 * tests. It reads the entry classes listed in META-INF/xposed/java_init.list (one class name a
 * line; blank lines and # comments skipped), makes each by its no-arg constructor, calls
 * onModuleLoaded, then onSystemServerStarting (system_server) or onPackageLoaded (app process).
 * A module's exception reaches the caller.
 */
package io.github.libxposed.api;

import io.github.libxposed.api.XposedModuleInterface.ModuleLoadedParam;
import io.github.libxposed.api.XposedModuleInterface.PackageLoadedParam;
import io.github.libxposed.api.XposedModuleInterface.SystemServerStartingParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class ModuleLoader {
    public static final String INIT_LIST = "META-INF/xposed/java_init.list";
    public static final String SYSTEM_SERVER_PROCESS = "system_server";

    private ModuleLoader() {
    }

    /**
     * The class names in every INIT_LIST resource that {@code moduleLoader} sees, in order; each
     * resource is read once (Robolectric's sandbox loader reports its parent's copy of a file too).
     */
    public static List<String> entryClasses(ClassLoader moduleLoader) {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : new LinkedHashSet<>(Collections.list(moduleLoader.getResources(INIT_LIST)))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) names.add(line);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** Makes one instance of each entry class (must extend XposedModule) by its no-arg constructor. */
    public static List<XposedModule> instantiate(ClassLoader moduleLoader) {
        List<XposedModule> modules = new ArrayList<>();
        for (String name : entryClasses(moduleLoader)) {
            try {
                Class<? extends XposedModule> type = Class.forName(name, true, moduleLoader).asSubclass(XposedModule.class);
                modules.add(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create module " + name, e);
            }
        }
        return modules;
    }

    /** Loads the listed modules into system_server: onModuleLoaded, then onSystemServerStarting. */
    public static List<XposedModule> loadSystemServer(ClassLoader moduleLoader, ClassLoader serverLoader) {
        List<XposedModule> modules = instantiate(moduleLoader);
        startSystemServer(modules, serverLoader);
        return modules;
    }

    /** Loads the listed modules into an app process: onModuleLoaded, then onPackageLoaded (first package). */
    public static List<XposedModule> loadApp(ClassLoader moduleLoader, String processName, String packageName, ClassLoader appLoader) {
        List<XposedModule> modules = instantiate(moduleLoader);
        startApp(modules, processName, packageName, appLoader);
        return modules;
    }

    public static void startSystemServer(List<? extends XposedModule> modules, ClassLoader serverLoader) {
        for (XposedModule m : modules) m.onModuleLoaded(moduleLoaded(SYSTEM_SERVER_PROCESS, true));
        for (XposedModule m : modules) m.onSystemServerStarting(systemServerStarting(serverLoader));
    }

    public static void startApp(List<? extends XposedModule> modules, String processName, String packageName, ClassLoader appLoader) {
        for (XposedModule m : modules) m.onModuleLoaded(moduleLoaded(processName, false));
        loadPackage(modules, packageName, appLoader, true);
    }

    /** A package loaded into an app process that already started (first=false for a later one). */
    public static void loadPackage(List<? extends XposedModule> modules, String packageName, ClassLoader appLoader, boolean first) {
        for (XposedModule m : modules) m.onPackageLoaded(packageLoaded(packageName, appLoader, first));
    }

    public static ModuleLoadedParam moduleLoaded(String processName, boolean systemServer) {
        return new ModuleLoadedParam() {
            @Override public boolean isSystemServer() { return systemServer; }
            @Override public String getProcessName() { return processName; }
        };
    }

    public static PackageLoadedParam packageLoaded(String packageName, ClassLoader loader, boolean first) {
        return new PackageLoadedParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getDefaultClassLoader() { return loader; }
            @Override public boolean isFirstPackage() { return first; }
        };
    }

    public static SystemServerStartingParam systemServerStarting(ClassLoader loader) {
        return () -> loader;
    }
}
