package dev.local.sunwindowdemo.features.navbar;

import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in loads NavbarModule into SystemUI, which looks up the navigation bar. */
@RunWith(RobolectricTestRunner.class)
public class NavbarModuleTest {
    @After
    public void removeHooks() {
        Hooks.reset();
    }

    @Test
    public void systemUiLoadReachesTheNavigationBarLookup() {
        ClassLoader loader = getClass().getClassLoader();
        assertTrue(ModuleLoader.entryClasses(loader).contains(NavbarModule.class.getName()));
        NavbarModule module = new NavbarModule();
        ModuleLoader.startApp(List.of(module), "com.android.systemui", "com.android.systemui", loader);
        List<String> log = module.logLines();
        assertTrue(log.toString(), log.contains("I/NativeNavbar: IMMERSIVE_PACKAGE_LOADED first=true"));
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith(
                "W/NativeNavbar: IMMERSIVE_NAVBAR_BARS_UNAVAILABLE | java.lang.ClassNotFoundException")));
    }
}
