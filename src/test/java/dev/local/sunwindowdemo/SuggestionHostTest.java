package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.test.core.app.ApplicationProvider;

import dev.local.sunwindowdemo.features.suggestions.SuggestionStore;

import io.github.libxposed.api.Hooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * SystemUI's SuggestionHost, reached through BackBridge and ProductFeatures.hostExtras: an SMS
 * reaches it from the app's SMS receiver, and its notification through SystemUI's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionHostTest {
    private static final String SMS = "dev.nativecomplements.module.SUGGESTION_SMS";
    private static final String BODY = "【银行】您的验证码是482913，5分钟内有效";

    public static final class Listener extends NotificationListenerService {}

    @After
    public void tearDown() {
        BackBridgeTest.resetSystemUi();
    }

    @Test
    public void smsCodeIsOfferedAndItsNotificationHidden() throws Throwable {
        Application app = ApplicationProvider.getApplicationContext();
        for (String key : new String[] {"enabled", "otp", "hide_sms"}) SuggestionStore.setBoolean(app, key, true);
        BackBridge bridge = BackBridgeTest.startSystemUi(app);

        // An SMS arrives at the module app, which hands its body to SystemUI; Robolectric fills in
        // no sender uid, so the app's uid is set on that delivery here. Until the host has read its
        // settings, it is dropped.
        View button = null;
        for (int tries = 0; button == null && tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[] {deliverPdu(BODY)}).putExtra("format", "3gpp"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent sms = null;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) if (SMS.equals(sent.getAction())) sms = sent;
            assertEquals("com.android.systemui", sms.getPackage());
            BackBridgeTest.deliver(app, sms, Process.myUid());
            shadowOf(Looper.getMainLooper()).idle();
            button = codeButton();
            if (button == null) Thread.sleep(10);
        }
        assertNotNull("code button offered", button);
        // Robolectric draws no frames: the window's first frame is dispatched here.
        button.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();

        // The SMS app's notification for that message arrives through SystemUI's listener (its
        // class stands in for SystemUI's, which is missing here) and is hidden, since its code is
        // on screen.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        ProductFeatures.listenNotifications(bridge, Listener.class);
        Listener listener = Robolectric.setupService(Listener.class);
        Notification notification = new Notification.Builder(app, "sms")
                .setContentText(BODY).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        StatusBarNotification posted = new StatusBarNotification("com.example.sms", "com.example.sms", 7, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0L);
        shadowOf(listener).addActiveNotification(posted);
        Hooks.invoke(NotificationListenerService.class.getMethod("onNotificationPosted",
                StatusBarNotification.class, NotificationListenerService.RankingMap.class), listener, posted, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    /** A GSM SMS-DELIVER PDU from 10086 whose text is in UCS-2. */
    private static byte[] deliverPdu(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 0x04, 5, (byte) 0x81, 0x01, 0x68, (byte) 0xF0, 0, 0x08, 0x62, 0x21, 0x11, 0x11, 0x11, 0x11, 0,
                (byte) body.length};
        byte[] pdu = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return pdu;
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
