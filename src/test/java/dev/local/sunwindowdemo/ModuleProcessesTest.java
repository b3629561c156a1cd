package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each module whose targets live only in system_server, SystemUI, a launcher or the phone app is
 * listed in java_init.list and, loaded through the stand-in, looks its target classes up in its
 * own processes and in no other (there it installs no hook).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModuleProcessesTest {
    private static final String SERVER = ModuleLoader.SYSTEM_SERVER_PROCESS;
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String PIXEL = "com.google.android.apps.nexuslauncher";
    private static final String LINEAGE = "com.android.launcher3";
    private static final String PHONE = "com.android.phone";
    private static final List<String> PROCESSES =
            List.of(SERVER, SYSTEM_UI, PIXEL, LINEAGE, PHONE, "com.example.app");

    @Parameters(name = "{0}")
    public static List<Object[]> modules() {
        return List.of(
                row("SunWindowModule", SERVER),
                row("features.callblocking.CallBlockingModule", SERVER),
                row("features.navbar.NavbarModule", SERVER, SYSTEM_UI, PIXEL, LINEAGE),
                row("BackBridge", SYSTEM_UI),
                row("features.lockscreen.LockScreenModule", SYSTEM_UI),
                row("LauncherGuard", PIXEL, LINEAGE),
                row("features.iconlayers.IconLayerModule", PIXEL, LINEAGE),
                row("features.iconlayers.LauncherThemeModule", PIXEL, LINEAGE),
                row("features.drawer.DrawerModule", PIXEL, LINEAGE),
                row("features.drawer.MultiSelectModule", PIXEL, LINEAGE),
                row("features.drawer.WorkspaceFillModule", PIXEL, LINEAGE),
                row("features.dock.DockModule", PIXEL),
                row("features.recents.RecentsModule", PIXEL),
                row("features.smsblocking.SmsBlockingModule", PHONE));
    }

    private static Object[] row(String name, String... processes) {
        return new Object[] {"dev.local.sunwindowdemo." + name, Arrays.asList(processes)};
    }

    private final String module;
    private final List<String> processes;

    public ModuleProcessesTest(String module, List<String> processes) {
        this.module = module;
        this.processes = processes;
    }

    @Test
    public void loadsForItsProcessesOnly() throws Exception {
        ClassLoader running = getClass().getClassLoader();
        assertTrue(ModuleLoader.entryClasses(running).contains(module));
        Class<? extends XposedModule> type = Class.forName(module, true, running).asSubclass(XposedModule.class);
        for (String process : PROCESSES) {
            Hooks.reset();
            RecordingLoader loader = new RecordingLoader(running);
            List<XposedModule> loaded = List.of(type.getDeclaredConstructor().newInstance());
            if (SERVER.equals(process)) ModuleLoader.startSystemServer(loaded, loader);
            else ModuleLoader.startApp(loaded, process, process, loader);
            boolean own = processes.contains(process);
            assertEquals(process + " " + loader.requested, own, !loader.requested.isEmpty());
            if (!own) assertEquals(process, List.of(), Hooks.installed());
        }
    }

    /** The process's class loader; records every class the module asks it for. */
    private static final class RecordingLoader extends ClassLoader {
        final List<String> requested = new ArrayList<>();

        RecordingLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            requested.add(name);
            return super.loadClass(name, resolve);
        }
    }
}
