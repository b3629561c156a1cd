package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.barrage.BarrageStore;
import dev.local.sunwindowdemo.features.gamemode.GameModeStore;

import io.github.libxposed.api.Hooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Barrage: in SystemUI a chat notification that SystemUI's listener receives while a listed
 * game is played fullscreen runs across the screen and is added to the app's barrage history.
 */
@RunWith(RobolectricTestRunner.class)
public class BarrageHostTest {
    @After
    public void tearDown() {
        BackBridgeTest.resetSystemUi();
    }

    @Test
    public void chatNotificationFromSystemUisListenerRunsAsBarrageDuringAListedGame() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        GameModeStore.enabled(app, true);
        GameModeStore.select(app, "com.example.game", true);
        BarrageStore.enabled(app, true);
        BackBridge bridge = BackBridgeTest.startSystemUi(app);
        // SystemUI's listener class is missing here; a listener of the test's stands in for it.
        ProductFeatures.listenNotifications(bridge, SuggestionHostTest.Listener.class);
        Notification message = new Notification.Builder(app, "chat")
                .setContentTitle("Ann").setContentText("hello").build();
        StatusBarNotification chat = new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                10_123, 0, message, Process.myUserHandle(), null, System.currentTimeMillis());
        // The backend's frame: the game is fullscreen with nothing above it.
        BackBridgeTest.deliver(app, new Intent(Wire.RESULT).putExtra("protocol", 16).putExtra("sequence", 1L)
                .putExtra("state", "idle").putExtra("foreground", "com.example.game")
                .putExtra("fullscreenApp", "com.example.game"), Process.SYSTEM_UID);
        // Both settings are read through the app's providers on worker threads.
        for (int wait = 0; wait < 300 && !SystemUiHost.live.suppressBarrageHeadsUp(chat); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Hooks.invoke(NotificationListenerService.class.getMethod("onNotificationPosted", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class), Robolectric.setupService(SuggestionHostTest.Listener.class),
                chat, null);
        // Once the line has crossed it is saved to the history through the app's provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        for (int wait = 0; wait < 300 && BarrageStore.historyCount(app) == 0; wait++) Thread.sleep(10);
        assertEquals("hello", BarrageStore.readHistory(app).get(0).getString("text"));
    }
}
