/*
 * Stores the quick-suggestion settings in device-protected shared preferences "suggestions" (the
 * group name SettingsBackup exports and restores). Each setter clamps its value to the range the
 * page and the backup schema allow, writes it, then broadcasts SUGGESTIONS_CHANGED to SystemUI with
 * the sender's identity shared, so SuggestionHost reads the settings again. read returns every
 * setting, clamped, in one Bundle; SuggestionProvider serves it to SystemUI. SmsReceiver passes
 * each received SMS on to SystemUI the same way.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public final class SuggestionStore {
    public static final String CHANGED = "dev.nativecomplements.module.SUGGESTIONS_CHANGED";
    static final String SMS = "dev.nativecomplements.module.SUGGESTION_SMS";
    /**
     * Every switch is off until the user turns it on.
     */
    private static final String[] SWITCHES = {
            "enabled", "torch", "awake", "bluetooth", "headset_volume", "otp", "hide_sms",
            "links", "maps", "rotate", "window", "right"
    };

    private SuggestionStore() {}

    public static SharedPreferences preferences(Context ctx) {
        return ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("suggestions", Context.MODE_PRIVATE);
    }

    public static Bundle read(Context ctx) {
        SharedPreferences p = preferences(ctx);
        Bundle b = new Bundle();
        for (String key : SWITCHES) b.putBoolean(key, p.getBoolean(key, false));
        b.putString("bluetooth_app", p.getString("bluetooth_app", ""));
        // Defaults match SuggestionHost's: 10% headset volume, 100 ms between digits, 60 s on
        // screen and 48 dp buttons.
        b.putInt("headset_volume_percent", Math.clamp(p.getInt("headset_volume_percent", 10), 1, 100));
        // The absolute volume limit has no page; it is passed on only when a restored backup set it.
        if (p.contains("headset_volume_limit"))
            b.putInt("headset_volume_limit", Math.clamp(p.getInt("headset_volume_limit", 1), 1, 150));
        b.putInt("delay", Math.clamp(p.getInt("delay", 100), 50, 500));
        b.putInt("duration", Math.clamp(p.getInt("duration", 60), 5, 300));
        b.putInt("size", Math.clamp(p.getInt("size", 48), 32, 80));
        return b;
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        preferences(ctx).edit().putBoolean(key, value).apply();
        changed(ctx);
    }

    public static void setHeadsetVolumePercent(Context ctx, int value) {
        setInt(ctx, "headset_volume_percent", Math.clamp(value, 1, 100));
    }

    public static void setDelay(Context ctx, int value) {
        setInt(ctx, "delay", Math.clamp(value, 50, 500));
    }

    public static void setDuration(Context ctx, int value) {
        setInt(ctx, "duration", Math.clamp(value, 5, 300));
    }

    public static void setSize(Context ctx, int value) {
        setInt(ctx, "size", Math.clamp(value, 32, 80));
    }

    private static void setInt(Context ctx, String key, int value) {
        preferences(ctx).edit().putInt(key, value).apply();
        changed(ctx);
    }

    private static void changed(Context ctx) {
        toSystemUi(ctx, new Intent(CHANGED));
    }

    private static void toSystemUi(Context ctx, Intent intent) {
        ctx.sendBroadcast(
                intent.setPackage("com.android.systemui"),
                null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }

    /**
     * Receives each incoming SMS and hands its body (the parts joined) to SystemUI's
     * SuggestionHost as SMS, which offers the code it holds.
     */
    public static final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) body.append(part.getMessageBody());
            toSystemUi(context, new Intent(SMS).putExtra("body", body.toString()));
        }
    }
}
