package dev.local.sunwindowdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine attached to a stand-in WindowManagerService answers the Wire protocol the app,
 * SystemUI and the launcher speak. FrameworkAccess's constructor needs system_server classes, so the
 * engine gets an instance made without it; the commands below only use its reflective lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowEngineTest {
    private static final int SYSTEM_UI_UID = 10077;
    private static final String LAUNCHER = "com.google.android.apps.nexuslauncher";

    /** The WindowManagerService fields attach reads. */
    static final class Service {
        Context mContext;
        final Object mGlobalLock = new Object();
        final Root mRoot = new Root();
        final TaskManager mAtmService = new TaskManager();
    }

    static final class TaskManager {
        boolean mSupportsMultiWindow = true, mSupportsFreeformWindowManagement = true;
    }

    static final class Root {
        final Task task = new Task();
        Object anyTaskForId(int id, int match) { return id == task.mTaskId ? task : null; }
    }

    /** A diagnostic task whose intent carries its own window token. */
    static final class Task {
        int mTaskId = 7, mUserId = 0;
        ComponentName realActivity = new ComponentName(Wire.PKG, Wire.PKG + ".DiagnosticActivity");
        Intent base = new Intent().setIdentifier(Wire.token());
        Object topRunningActivity() { return null; }
        Intent getBaseIntent() { return base; }
        int getWindowingMode() { return 1; }
    }

    private Application context;
    private Service service;
    private WindowEngine engine;
    private BroadcastReceiver commands, launcher;

    @Before
    public void attach() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = "com.android.systemui";
        systemUi.applicationInfo = new ApplicationInfo();
        systemUi.applicationInfo.packageName = systemUi.packageName;
        systemUi.applicationInfo.uid = SYSTEM_UI_UID;
        shadowOf(context.getPackageManager()).installPackage(systemUi);
        service = new Service();
        service.mContext = context;
        engine = new WindowEngine(access(), message -> { });
        engine.attach(service);
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(Wire.COMMAND)) commands = wrapper.broadcastReceiver;
            if (wrapper.intentFilter.hasAction(WindowEngine.HISTORY_QUERY)) launcher = wrapper.broadcastReceiver;
        }
    }

    @After
    public void reset() {
        ShadowBinder.reset();
    }

    @Test
    public void statusRequestIsAnsweredAsTheSettingsAppExpects() throws Exception {
        send(commands, Wire.COMMAND, "STATUS", context.getPackageManager().getPackageUid(Wire.PKG, 0), Wire.PKG,
                new Intent().putExtra("requestId", "check-1"));
        Intent result = result(Wire.PKG);
        assertEquals("idle", result.getStringExtra("state"));
        assertTrue(FreeformEnablePolicy.matchesStatus(1000, result.getIntExtra("protocol", 0),
                result.getStringExtra("event"), "check-1", result.getStringExtra("requestId"), 0, 0, 2000));
        assertTrue(result.getBooleanExtra("supportsFreeform", false));
        assertFalse(result.getBooleanExtra("hasJournal", true));
        assertNotNull(result.getExtras().getBinder("controlChannel"));
        assertEquals("idle", result("com.android.systemui").getStringExtra("state"));
    }

    @Test
    public void commandFromAnotherAppIsIgnored() {
        send(commands, Wire.COMMAND, "STATUS", 12345, "com.example.other", new Intent());
        assertTrue(results(Wire.PKG).isEmpty());
    }

    @Test
    public void controlChannelServesSystemUi() throws Exception {
        send(commands, Wire.COMMAND, "STATUS", SYSTEM_UI_UID, "com.android.systemui", new Intent());
        IBinder channel = result("com.android.systemui").getExtras().getBinder("controlChannel");
        shadowOf(context).clearBroadcastIntents();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(Wire.CHANNEL);
        new Intent(Wire.COMMAND).putExtra("protocol", Wire.PROTOCOL).putExtra("op", "STATUS")
                .putExtra("requestId", "binder").writeToParcel(data, 0);
        ShadowBinder.setCallingUid(SYSTEM_UI_UID);
        assertTrue(channel.transact(Wire.MESSAGE, data, null, IBinder.FLAG_ONEWAY));
        data.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("binder", result("com.android.systemui").getStringExtra("requestId"));
    }

    @Test
    public void excludedPackageIsBlocked() {
        int[] code = {-1};
        ArrayList<String> excluded = new ArrayList<>(List.of("com.example.app"));
        send(commands, Wire.COMMAND, "OPEN", SYSTEM_UI_UID, "com.android.systemui", new Intent()
                .putExtra("package", "com.example.app").putExtra("token", Wire.token())
                .putStringArrayListExtra("windowExcludedPackages", excluded)
                .putExtra("openReply", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override protected void onReceiveResult(int resultCode, Bundle data) { code[0] = resultCode; }
                }));
        assertEquals(0, code[0]);
        assertEquals("BLOCKED", result("com.android.systemui").getStringExtra("event"));
    }

    @Test
    public void diagnosticStartWithAnotherTokenIsRefused() throws Exception {
        send(commands, Wire.COMMAND, "START", context.getPackageManager().getApplicationInfo(Wire.PKG, 0).uid,
                Wire.PKG, new Intent().putExtra("taskId", service.mRoot.task.mTaskId).putExtra("token", Wire.token()));
        Intent result = result(Wire.PKG);
        assertEquals("START_FAILED", result.getStringExtra("event"));
        assertEquals("idle", result.getStringExtra("state"));
        assertTrue(result.getStringExtra("report").contains(WindowAdmission.Rejection.DIAGNOSTIC_ID.message));
    }

    @Test
    public void historyQueryIsAnsweredToTheLauncher() {
        send(launcher, WindowEngine.HISTORY_QUERY, null, 10099, LAUNCHER, new Intent());
        Intent history = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(WindowEngine.HISTORY, history.getAction());
        assertEquals(LAUNCHER, history.getPackage());
        assertEquals(16, history.getIntExtra("protocol", 0));
        assertArrayEquals(new int[0], history.getIntArrayExtra("hiddenTaskIds"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void windowLostToAnotherModeUnmutesItsApp() throws Exception {
        WindowAudio audio = (WindowAudio) engineField("audio");
        assertTrue(audio.setMuted(10123, true));
        WindowEngine.Session session = new WindowEngine.Session();
        session.task = service.mRoot.task;
        session.uid = 10123;
        session.muted = true;
        ((List<WindowEngine.Session>) engineField("sessions")).add(session);
        engine.configurationChanged(service.mRoot.task);
        assertFalse(audio.isMuted(10123));
    }

    private Object engineField(String name) throws Exception {
        Field field = WindowEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    private void send(BroadcastReceiver receiver, String action, String op, int uid, String pkg, Intent extras) {
        Intent request = new Intent(action).putExtras(extras).putExtra("protocol", Wire.PROTOCOL);
        if (op != null) request.putExtra("op", op);
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, false, null, 0, 0, uid, pkg));
        receiver.onReceive(context, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> results(String pkg) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents())
            if (Wire.RESULT.equals(intent.getAction()) && pkg.equals(intent.getPackage())) found.add(intent);
        return found;
    }

    private Intent result(String pkg) {
        List<Intent> found = results(pkg);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** A FrameworkAccess made without its constructor, holding only its two lookup caches. */
    private static FrameworkAccess access() throws Exception {
        FrameworkAccess access = ServerFeaturesTest.allocate(FrameworkAccess.class);
        for (String cache : new String[] {"methods", "fields"}) {
            Field field = FrameworkAccess.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(access, new ConcurrentHashMap<>());
        }
        return access;
    }
}
