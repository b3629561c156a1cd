package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.suggestions.SuggestionStore;

import io.github.libxposed.api.Hooks;
import io.github.libxposed.api.ModuleLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/** Job X2: SystemUI's SuggestionHost, reached through BackBridge and ProductFeatures.hostExtras. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionHostTest {
    private static final String SMS = "dev.nativecomplements.module.SUGGESTION_SMS";
    private static final String BODY = "【银行】您的验证码是482913，5分钟内有效";

    public static final class Listener extends NotificationListenerService {}

    @After
    public void tearDown() {
        ShadowBinder.reset();
        Hooks.reset();
        Wire.listen(null);
        SystemUiHost.live = null;
        Config.hostPreferences = null;
    }

    @Test
    public void smsCodeIsOfferedAndItsNotificationHidden() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        for (String key : new String[] {"enabled", "otp", "hide_sms"}) SuggestionStore.setBoolean(app, key, true);
        ModuleLoader.startApp(List.of(new BackBridge()), BackBridge.PACKAGE, BackBridge.PACKAGE,
                getClass().getClassLoader());
        Hooks.invoke(Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), new BackBridgeTest.SystemUiApplication(app));

        // The module app hands SystemUI an SMS body; Robolectric fills in no sender uid, so the
        // app's uid is set on the delivery here. Until the host has read its settings, it is dropped.
        View button = null;
        for (int tries = 0; button == null && tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
                if (!wrapper.intentFilter.hasAction(SMS)) continue;
                BroadcastReceiver receiver = wrapper.broadcastReceiver;
                receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 1, false, false,
                        true, null, 0, 0, Process.myUid(), app.getPackageName()));
                receiver.onReceive(app, new Intent(SMS).putExtra("body", BODY));
            }
            shadowOf(Looper.getMainLooper()).idle();
            button = codeButton();
            if (button == null) Thread.sleep(10);
        }
        assertNotNull("code button offered", button);
        // Robolectric draws no frames: the window's first frame is dispatched here.
        button.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();

        // The SMS app's notification for that message arrives through SystemUI's listener and is
        // hidden, since its code is on screen.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Listener listener = Robolectric.setupService(Listener.class);
        Notification notification = new Notification.Builder(app, "sms")
                .setContentText(BODY).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        StatusBarNotification posted = new StatusBarNotification("com.example.sms", "com.example.sms", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0L);
        shadowOf(listener).addActiveNotification(posted);
        SystemUiHost.live.suggestionNotification(listener, posted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    private static View codeButton() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (!name.startsWith("NativeComplements-suggestions")) continue;
            ArrayList<View> found = new ArrayList<>();
            WindowManagerGlobal.getInstance().getRootView(name).findViewsWithText(found, "逐位填入验证码",
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }
}
