package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import com.android.server.input.InputManagerService;
import com.android.server.policy.WindowManagerPolicy;
import com.android.server.wm.ActivityTaskManagerService;
import com.android.server.wm.WindowManagerService;

import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.core.WindowBackendEligibility;
import dev.local.sunwindowdemo.core.WindowBackendOwnership;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;
import io.github.libxposed.api.XposedModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * SunWindowModule, loaded into system_server through the stand-in, selects the window
 * backend when WindowManagerService.main runs: with the window switch on it owns the backend and
 * answers no commands as a conflict; after another module image's claim it installs
 * WindowBackendConflict, which answers
 * SystemUI's STATUS with that owner once the window manager is ready. The window manager's own
 * main and systemReady are stood in; main returns a service made without its constructor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowBackendSelectionTest.ServerPackageManager.class)
public class WindowBackendSelectionTest {
    private static final String OWNER = "dev.nativecomplements.window.backend.owner.v1";
    private static final String ELIGIBILITY = "dev.nativecomplements.window.backend.eligibility.v2." + Wire.PKG;
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final int SYSTEM_UI_UID = 10_050;

    private final Application context = ApplicationProvider.getApplicationContext();
    private final SunWindowModule module = new SunWindowModule();

    /** The claims live in the JVM's system properties, as in system_server's. */
    @Before
    @After
    public void clearClaims() {
        Hooks.reset();
        System.clearProperty(OWNER);
        System.clearProperty(ELIGIBILITY);
    }

    @Test
    public void switchedOnModuleOwnsTheBackend() throws Throwable {
        startWindowManager();
        assertEquals(Wire.PKG, WindowBackendOwnership.owner());
        String log = String.join("\n", module.logLines());
        assertTrue(log, log.contains("WINDOW_BACKEND_SELECTED eligibility=1 owner=" + Wire.PKG));
        assertNull(commandReceiver());
    }

    @Test
    public void anotherOwnersClaimIsReportedToSystemUi() throws Throwable {
        System.setProperty(OWNER, ModuleIdentity.FULL_PACKAGE);
        startWindowManager();
        // SystemUI's request, delivered with its shared identity (Robolectric passes no sender).
        BroadcastReceiver conflict = commandReceiver();
        conflict.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, false, null, 0, 0, SYSTEM_UI_UID,
                SYSTEM_UI));
        conflict.onReceive(context, new Intent(Wire.COMMAND).putExtra("protocol", 16).putExtra("op", "STATUS"));
        Intent status = shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> Wire.RESULT.equals(i.getAction()) && SYSTEM_UI.equals(i.getPackage())).findFirst().orElseThrow();
        assertEquals(ModuleIdentity.FULL_PACKAGE, status.getStringExtra("backendOwner"));
        assertTrue(status.getBooleanExtra("ownershipConflict", false));
    }

    /**
     * The window switch on, then system_server's start through WindowManagerService.main up to the
     * service's systemReady, with SystemUI installed.
     */
    private void startWindowManager() throws Throwable {
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = SYSTEM_UI;
        systemUi.applicationInfo = new ApplicationInfo();
        systemUi.applicationInfo.packageName = SYSTEM_UI;
        systemUi.applicationInfo.uid = SYSTEM_UI_UID;
        shadowOf(context.getPackageManager()).installPackage(systemUi);
        WindowBackendEligibility.saveEnabled(context, true);
        ModuleLoader.startSystemServer(List.of(module), getClass().getClassLoader());
        Method main = WindowManagerService.class.getDeclaredMethod("main", Context.class,
                InputManagerService.class, boolean.class, WindowManagerPolicy.class, ActivityTaskManagerService.class);
        Method ready = WindowManagerService.class.getDeclaredMethod("systemReady");
        WindowManagerService service = ServerFeaturesTest.allocate(WindowManagerService.class);
        Field serviceContext = WindowManagerService.class.getDeclaredField("mContext");
        serviceContext.setAccessible(true);
        serviceContext.set(service, context);
        XposedModule windowManager = new XposedModule() {};
        windowManager.hook(main).setPriority(0).intercept(chain -> service);
        windowManager.hook(ready).setPriority(0).intercept(chain -> null);
        assertSame(service, Hooks.invoke(main, null, context, null, false, null, null));
        Hooks.invoke(ready, service);
    }

    /** The receiver that answers the manager's and SystemUI's commands, if one was registered. */
    private BroadcastReceiver commandReceiver() {
        return shadowOf(context).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(Wire.COMMAND))
                .findFirst().map(r -> r.broadcastReceiver).orElse(null);
    }

    /**
     * system_server's package manager binder: Robolectric's answers neither call that the
     * eligibility marker's read makes, so those two go to the app's package manager.
     */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class ServerPackageManager extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object robolectric = ShadowActivityThread.getPackageManager();
            return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[] {IPackageManager.class},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "getReceiverInfo" -> packages().getReceiverInfo((ComponentName) args[0],
                                PackageManager.ComponentInfoFlags.of((Long) args[1]));
                        case "getComponentEnabledSetting" -> packages().getComponentEnabledSetting((ComponentName) args[0]);
                        default -> method.invoke(robolectric, args);
                    });
        }

        private static PackageManager packages() {
            return ApplicationProvider.getApplicationContext().getPackageManager();
        }
    }
}
