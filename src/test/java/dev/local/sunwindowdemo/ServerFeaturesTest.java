package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Display;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.iconlayers.IconLayerStore;
import dev.local.sunwindowdemo.features.iconlayers.IconPolicy;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;
import io.github.libxposed.api.XposedModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * SunWindowModule loaded into system_server through the stand-in joins the edge input filter
 * (InputManagerService), motion access (ActivityRecord.setState) and the keep-awake offer (PowerGroup);
 * android-all holds those classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesTest {
    private final SunWindowModule module = new SunWindowModule();

    @Before
    public void start() {
        Hooks.reset();
        ModuleLoader.startSystemServer(List.of(module), getClass().getClassLoader());
    }

    @After
    public void reset() {
        ShadowBinder.reset();
    }

    @Test
    public void systemServerStartHooksTheEdgeInputFilterAndMotionAccess() {
        String log = String.join("\n", module.logLines());
        assertTrue(log, log.contains("EDGE_INPUT_READY") && log.contains("MOTION_FOREGROUND_HOOK_READY"));
        String hooks = String.join("\n", Hooks.installed());
        assertTrue(hooks, hooks.contains("InputManagerService.filterInputEvent(")
                && hooks.contains("InputManagerService.setInputFilter(")
                && hooks.contains("ActivityRecord.setState("));
    }

    @Test
    public void dimmingForWantOfActivityOffersSystemUiTheKeepAwake() throws Throwable {
        Class<?> group = Class.forName("com.android.server.power.PowerGroup");
        assertTrue(Hooks.deoptimized().contains(Class.forName("com.android.server.power.PowerManagerService")
                .getDeclaredMethod("updateUserActivitySummaryLocked", long.class, int.class)));
        Object display = allocate(group);
        Hooks.invoke(group.getDeclaredMethod("setUserActivitySummaryLocked", int.class), display,
                /* USER_ACTIVITY_SCREEN_DIM */ 2);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents();
        Intent offer = sent.get(sent.size() - 1);
        assertEquals("dev.nativecomplements.module.SUGGESTION_AWAKE", offer.getAction());
        assertEquals("com.android.systemui", offer.getPackage());
        assertTrue(SystemClock.uptimeMillis() - offer.getLongExtra("time", -1) < 2_000);
    }

    @Test
    public void launchOfAnAlgorithmicAppGeneratesItsLayers() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        String pkg = "com.ex.app";
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        installed.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        IconLayerStore.enabled(app, true);
        IconPolicy policy = IconPolicy.read(app, pkg);
        policy.color = IconPolicy.ALGORITHM;
        IconPolicy.save(app, pkg, policy);

        Class<?> record = Class.forName("com.android.server.wm.ActivityRecord");
        Object activity = allocate(record);
        Field packageName = record.getDeclaredField("packageName");
        packageName.setAccessible(true);
        packageName.set(activity, pkg);
        Class<?> state = Class.forName(record.getName() + "$State");
        Method setState = record.getDeclaredMethod("setState", state, String.class);
        // Stands in for the window manager's own state change, which needs a whole activity.
        new XposedModule() {}.hook(setState).setPriority(0).intercept(chain -> null);
        // The launch observer is system_server, which alone may send "started".
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Hooks.invoke(setState, activity, Enum.valueOf(state.asSubclass(Enum.class), "RESUMED"), "launch");
        String generated = "";
        for (int wait = 0; wait < 500 && generated.isEmpty(); wait++) {
            Thread.sleep(10);
            generated = IconPolicy.parse(app.getContentResolver().call(IconLayerStore.URI, "read", null, null)
                    .getString("policies")).get(pkg).generatedForeground;
        }
        assertFalse(generated.isEmpty());
    }

    /** An instance made without its constructor, as the framework's own objects can't be built here. */
    public static <T> T allocate(Class<T> type) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object allocator = unsafe.get(null);
        return type.cast(allocator.getClass().getMethod("allocateInstance", Class.class).invoke(allocator, type));
    }
}
