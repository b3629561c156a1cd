package dev.local.sunwindowdemo;

import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job X1: SunWindowModule loaded into system_server through the stand-in joins the edge input filter
 * (InputManagerService) and motion access (ActivityRecord.setState); android-all holds both classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesTest {
    @Test
    public void systemServerStartHooksTheEdgeInputFilterAndMotionAccess() {
        Hooks.reset();
        SunWindowModule module = new SunWindowModule();
        ModuleLoader.startSystemServer(List.of(module), getClass().getClassLoader());
        String log = String.join("\n", module.logLines());
        assertTrue(log, log.contains("EDGE_INPUT_READY") && log.contains("MOTION_FOREGROUND_HOOK_READY"));
        String hooks = String.join("\n", Hooks.installed());
        assertTrue(hooks, hooks.contains("InputManagerService.filterInputEvent(")
                && hooks.contains("InputManagerService.setInputFilter(")
                && hooks.contains("ActivityRecord.setState("));
    }
}
