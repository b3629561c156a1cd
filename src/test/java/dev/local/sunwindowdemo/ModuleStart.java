/*
 * The module side's start, run under Robolectric: what the Xposed framework does when it loads this
 * module into one process, through the stand-in (io.github.libxposed.api.ModuleLoader). It reads
 * META-INF/xposed/java_init.list, makes each listed module by its no-arg constructor, calls
 * onModuleLoaded, then onSystemServerStarting (process system_server) or onPackageLoaded (any other
 * process) with the running class loader, and prints each module's log lines and the hooks
 * installed. Not named *Test, so only an explicit run starts it:
 *   mvn -o -q test -Dtest=ModuleStart -Dprocess=com.android.systemui -Dpackage=com.android.systemui
 * process defaults to system_server and package to the process name. A listed class that this
 * build leaves out (build/left-out.txt) is reported and skipped.
 */
package dev.local.sunwindowdemo;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test
    public void start() throws Exception {
        String process = System.getProperty("process", ModuleLoader.SYSTEM_SERVER_PROCESS);
        String packageName = System.getProperty("package", process);
        ClassLoader loader = ModuleStart.class.getClassLoader();
        Hooks.reset();
        List<XposedModule> modules = new ArrayList<>();
        for (String name : ModuleLoader.entryClasses(loader)) {
            try {
                modules.add(Class.forName(name, true, loader).asSubclass(XposedModule.class)
                        .getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException leftOut) {
                System.out.println("module " + name + ": not in this build");
            }
        }
        if (ModuleLoader.SYSTEM_SERVER_PROCESS.equals(process)) {
            ModuleLoader.startSystemServer(modules, loader);
            System.out.println("process " + process);
        } else {
            ModuleLoader.startApp(modules, process, packageName, loader);
            System.out.println("process " + process + ", package " + packageName);
        }
        for (XposedModule module : modules) {
            System.out.println("module " + module.getClass().getName());
            for (String line : module.logLines()) System.out.println("  " + line);
        }
        System.out.println("hooks installed: " + Hooks.installed().size());
        for (String hook : Hooks.installed()) System.out.println("  " + hook);
    }
}
