package dev.local.sunwindowdemo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.test.core.app.ApplicationProvider;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SystemUI's app start, through BackBridge's hook, starts SystemUiHost, which shows a window's controls. */
@RunWith(RobolectricTestRunner.class)
public class BackBridgeTest {
    /** SystemUI's Application as the hook sees it: its package is com.android.systemui. */
    static final class SystemUiApplication extends Application {
        SystemUiApplication(Context base) {
            attachBaseContext(base);
        }

        @Override
        public String getPackageName() {
            return BackBridge.PACKAGE;
        }
    }

    /** Starts SystemUI's side as its app start does: BackBridge loaded, then SystemUI's Application created. */
    static BackBridge startSystemUi(Application app) throws Throwable {
        BackBridge bridge = new BackBridge();
        ModuleLoader.startApp(List.of(bridge), BackBridge.PACKAGE, BackBridge.PACKAGE,
                BackBridgeTest.class.getClassLoader());
        Hooks.invoke(Instrumentation.class.getDeclaredMethod(
                        "callApplicationOnCreate", Application.class),
                new Instrumentation(), new SystemUiApplication(app));
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    /** Hands intent to the receivers registered for its action as sent by uid; Robolectric fills in no sender uid. */
    static void deliver(Application app, Intent intent, int uid) {
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (!wrapper.intentFilter.hasAction(intent.getAction())) continue;
            BroadcastReceiver receiver = wrapper.broadcastReceiver;
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                    BroadcastReceiver.PendingResult.TYPE_REGISTERED, false, false, true, null, 0, 0, uid,
                    app.getPackageName()));
            receiver.onReceive(app, intent);
        }
    }

    /** The host's statics outlive the test in this JVM; other tests run as the app, not as SystemUI. */
    @After
    public void tearDown() {
        resetSystemUi();
    }

    static void resetSystemUi() {
        ShadowBinder.reset();
        Hooks.reset();
        Wire.listen(null);
        SystemUiHost.live = null;
        Config.hostPreferences = null;
    }

    @Test
    public void systemUiStartRunsHostThatShowsWindowControls() throws Throwable {
        String[] windows = showWindow(ApplicationProvider.getApplicationContext());
        assertTrue(Arrays.toString(windows),
                Arrays.stream(windows).anyMatch(name -> name.startsWith("NativeComplements-controls")));
    }

    @Test
    public void tapOnTheScrimBesideTheWindowClosesIt() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        // The controls' root holds its views in the order they were added: the mini view, then the
        // four scrims around the window.
        String controls = Arrays.stream(showWindow(app))
                .filter(name -> name.startsWith("NativeComplements-controls")).findFirst().orElseThrow();
        View scrim = ((ViewGroup) WindowManagerGlobal.getInstance().getRootView(controls)).getChildAt(1);
        long down = SystemClock.uptimeMillis();
        scrim.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        scrim.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "CLOSE".equals(sent.getStringExtra("op"))));
    }

    /** Starts SystemUI's side and has the backend present a window in the normal frame; returns the window names. */
    private static String[] showWindow(Application app) throws Throwable {
        app.getSharedPreferences("corner", 0).edit().putBoolean("enabled", true).commit();
        BackBridge bridge = startSystemUi(app);
        assertNotNull(SystemUiHost.live);
        assertTrue(bridge.logLines().toString(), bridge.logLines().contains("I/BackLong: BACK_CONNECTED"));

        // The host asked the backend for STATUS and offered its frame channel; the backend answers
        // as system_server with a frame of an active, presented window.
        IBinder frames = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Wire.COMMAND.equals(sent.getAction()) && sent.getExtras().getBinder("frameChannel") != null) {
                frames = sent.getExtras().getBinder("frameChannel");
            }
        }
        assertNotNull(frames);
        Intent frame = new Intent(Wire.RESULT).putExtra("protocol", 16).putExtra("sequence", 1L)
                .putExtra("state", "active").putExtra("presented", true).putExtra("frame", "normal")
                .putExtra("token", Wire.token()).putExtra("taskId", 42)
                .putExtra("x", 100f).putExtra("y", 300f).putExtra("width", 600f).putExtra("height", 900f);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(Wire.CHANNEL);
        frame.writeToParcel(data, 0);
        data.setDataPosition(0);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertTrue(frames.transact(Wire.MESSAGE, data, null, IBinder.FLAG_ONEWAY));
        data.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return WindowManagerGlobal.getInstance().getViewRootNames();
    }
}
