package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.gamemode.GameModeStore;

import io.github.libxposed.api.Hooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Game overlay: in SystemUI, SystemUiHost's extras show the game handle while the backend
 * reports a listed game in fullscreen; an inward swipe beside the handle is claimed and opens the
 * quick panel. For any other fullscreen app there is no handle, the swipe passes and no panel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GameModeHostTest {
    private static long sequence;

    @After
    public void tearDown() {
        ShadowBinder.reset();
        Hooks.reset();
        Wire.listen(null);
        SystemUiHost.live = null;
        Config.hostPreferences = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root view of the window whose name starts with title, or null. */
    private static View window(String title) {
        return Arrays.stream(WindowManagerGlobal.getInstance().getViewRootNames())
                .filter(name -> name.startsWith(title)).findFirst()
                .map(WindowManagerGlobal.getInstance()::getRootView).orElse(null);
    }

    private static void frame(IBinder frames, String fullscreenApp) throws Exception {
        Intent frame = new Intent(Wire.RESULT).putExtra("protocol", 16).putExtra("sequence", ++sequence)
                .putExtra("state", "idle").putExtra("token", Wire.token())
                .putExtra("foreground", fullscreenApp).putExtra("fullscreenApp", fullscreenApp)
                .putExtra("systemOverlay", false).putExtra("imeVisible", false);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(Wire.CHANNEL);
        frame.writeToParcel(data, 0);
        data.setDataPosition(0);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertTrue(frames.transact(Wire.MESSAGE, data, null, IBinder.FLAG_ONEWAY));
        data.recycle();
        ShadowBinder.reset();
        idle();
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        return MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_DOWN ? 0 : 50), action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Down just above the handle (portrait default: x 0-28, y 191-279 on the 320x470 display), then 40 px inward. */
    private static int swipe(SystemUiHost host, Runnable claim) {
        long down = android.os.SystemClock.uptimeMillis();
        host.gameHandleInput(touch(down, MotionEvent.ACTION_DOWN, 5, 180), claim);
        return host.gameHandleInput(touch(down, MotionEvent.ACTION_MOVE, 45, 182), claim);
    }

    private static boolean holds(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) if (holds(group.getChildAt(i), type)) return true;
        }
        return false;
    }

    @Test
    public void listedGameGetsHandleAndQuickPanelOtherAppDoesNot() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        GameModeStore.enabled(app, true);
        GameModeStore.select(app, "com.example.game", true);
        SystemUiHost.start(app);
        idle();
        SystemUiHost host = SystemUiHost.live;
        assertNotNull(host);
        IBinder frames = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Wire.COMMAND.equals(sent.getAction()) && sent.getExtras().getBinder("frameChannel") != null) {
                frames = sent.getExtras().getBinder("frameChannel");
            }
        }
        assertNotNull(frames);

        frame(frames, "com.example.game");
        // The game settings are read through the provider on the host's worker thread.
        for (int wait = 0; wait < 300 && window("NativeComplements-game-handle") == null; wait++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(window("NativeComplements-game-handle"));
        AtomicInteger claims = new AtomicInteger();
        assertEquals(GameHandleSwipe.CLAIM, swipe(host, claims::incrementAndGet));
        assertEquals(1, claims.get());
        idle();
        View panel = window("NativeComplements-game-panel");
        assertNotNull(panel);
        assertTrue(holds(panel, GameQuickView.class));

        frame(frames, "com.example.other");
        assertNull(window("NativeComplements-game-handle"));
        assertNull(window("NativeComplements-game-panel"));
        assertEquals(GameHandleSwipe.PASS, swipe(host, claims::incrementAndGet));
        assertEquals(1, claims.get());
    }
}
