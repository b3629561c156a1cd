package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.barrage.BarrageStore;
import dev.local.sunwindowdemo.features.gamemode.GameModeStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job X2, barrage: in SystemUI the host extras take a chat notification's heads-up away while a
 * listed game is played, run it across the screen instead and add it to the app's barrage history;
 * outside the game the heads-up stays.
 */
@RunWith(RobolectricTestRunner.class)
public class BarrageHostTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void environment(HostExtras extras, String fullscreenApp) {
        extras.environment(fullscreenApp, true, false, "", false, false, false, false, Integer.MAX_VALUE, fullscreenApp);
        idle();
    }

    @Test
    public void chatNotificationRunsAsBarrageDuringAListedGameOnly() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        GameModeStore.enabled(app, true);
        GameModeStore.select(app, "com.example.game", true);
        BarrageStore.enabled(app, true);
        Notification message = new Notification.Builder(app, "chat")
                .setContentTitle("Ann").setContentText("hello").build();
        StatusBarNotification chat = new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                10_123, 0, message, Process.myUserHandle(), null, System.currentTimeMillis());
        HostExtras extras = ProductFeatures.hostExtras(app);
        extras.startCompanions();
        extras.startBarrage();
        environment(extras, "com.example.game");
        // Both settings are read through the app's providers on worker threads.
        for (int wait = 0; wait < 300 && !extras.suppressBarrageHeadsUp(chat); wait++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(extras.suppressBarrageHeadsUp(chat));

        // Once the line has crossed it is saved to the history through the app's provider.
        extras.notification(null, chat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        for (int wait = 0; wait < 300 && BarrageStore.historyCount(app) == 0; wait++) Thread.sleep(10);
        assertEquals("hello", BarrageStore.readHistory(app).get(0).getString("text"));

        environment(extras, "com.example.other");
        assertFalse(extras.suppressBarrageHeadsUp(chat));
        extras.closeBarrage();
        extras.close();
        idle();
    }
}
