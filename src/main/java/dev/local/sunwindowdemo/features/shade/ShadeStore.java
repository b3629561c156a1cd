/*
 * Keeps every shade setting in one device-protected SharedPreferences file named landscape_shade
 * and tells readers when values change. Getters supply defaults and clamp on read. Setters write
 * with apply() and then notify in one of several ways. Most send CHANGED to the system UI package
 * with the sender identity shared. The drawer toggle sends it to each launcher target. Bluetooth,
 * app volume and floating call refresh use notifyChange on content URIs, and cover Monet refreshes
 * icon layers. read() collects the values into the bundle ShadeProvider returns to the system UI.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public final class ShadeStore {

    /**
     * Only the app volume URI is built from this constant; BLUETOOTH_URI and CALL_REFRESH_URI
     * repeat the authority as literals, so all three must change together.
     */
    public static final String AUTHORITY = "dev.nativecomplements.module.shade";
    /**
     * Used both as the preference key and the read() bundle key; most other settings use a
     * different bundle key, e.g. status_bar_offset is stored but sent as statusBarOffset.
     */
    private static final String ENABLED = "enabled";
    public static final String CHANGED = "dev.nativecomplements.module.SHADE_CHANGED";
    private static final String OFFSET = "status_bar_offset";
    private static final String NOTIFICATION_ICON_SCALE = "notification_icon_scale";
    private static final String SYSTEM_ICON_SCALE = "system_icon_scale";
    private static final String SIGNAL_DISPLAY = "signal_display";
    private static final String MERGE_SIGNAL_ICONS = "merge_signal_icons";
    private static final String DRAWER_MONET = "drawer_monet";
    private static final String APP_VOLUME = "app_volume";
    private static final String APP_VOLUME_PERCENTAGE = "app_volume_percentage";
    private static final String CALL_REFRESH_KEY = "floating_call_refresh";
    /** Provider method that reads the floating call refresh setting. */
    public static final String CALL_REFRESH_READ = "floatingCallRefresh";
    /** Bluetooth toggles; both default off. */
    public static final String BLUETOOTH_CENTER = "bluetooth_center";
    public static final String BLUETOOTH_POPUP = "bluetooth_headset_popup";
    /** Change notification URI for the Bluetooth toggles. */
    public static final Uri BLUETOOTH_URI =
            Uri.parse("content://dev.nativecomplements.module.shade/bluetooth");
    private static final String LOCKSCREEN_DOUBLE_TAP_SLEEP = "lockscreen_double_tap_sleep";
    private static final String DESKTOP_DOUBLE_TAP_SLEEP = "desktop_double_tap_sleep";
    private static final String COVER_MONET = "cover_monet";
    public static final Uri CALL_REFRESH_URI =
            Uri.parse("content://dev.nativecomplements.module.shade/floating-call-refresh");
    public static final String SYSTEM_UI = "com.android.systemui";

    private ShadeStore() {
    }

    /**
     * Device-protected storage keeps the file readable before the user first unlocks. Every getter
     * and setter goes through here, so they all share this one file.
     */
    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("landscape_shade", Context.MODE_PRIVATE);
    }

    /**
     * QsGridPreferences and QsSliderPreferences add their own entries to the same bundle, so their
     * keys must not collide with the ones set here. Values are already clamped, so receivers get
     * in-range numbers.
     */
    public static Bundle read(Context context) {
        final Bundle reply = new Bundle();
        reply.putBoolean(ENABLED, preferences(context).getBoolean(ENABLED, false));
        reply.putInt("statusBarOffset", offset(context));
        reply.putInt("notificationIconScale", iconScale(context, true));
        reply.putInt("systemIconScale", iconScale(context, false));
        QsGridPreferences.writeTo(context, reply);
        reply.putBoolean("signalDisplay", preferences(context).getBoolean(SIGNAL_DISPLAY, false));
        reply.putBoolean("mergeSignalIcons", mergeSignalIcons(context));
        reply.putBoolean("drawerMonet", drawerMonet(context));
        reply.putBoolean("appVolume", preferences(context).getBoolean(APP_VOLUME, false));
        reply.putBoolean("appVolumePercentage", appVolumePercentage(context));
        QsSliderPreferences.writeTo(context, reply);
        reply.putBoolean("desktopDoubleTapSleep", desktopDoubleTapSleep(context));
        reply.putBoolean("lockscreenDoubleTapSleep", lockscreenDoubleTapSleep(context));
        reply.putBoolean("hideUdfpsBackground", hideUdfpsBackground(context));
        reply.putBoolean("hideUdfpsForeground", hideUdfpsForeground(context));
        reply.putInt("udfpsSize", udfpsSize(context));
        // The Bluetooth entries use the preference key names themselves as bundle keys.
        reply.putBoolean(BLUETOOTH_CENTER, bluetoothOption(context, BLUETOOTH_CENTER));
        reply.putBoolean(BLUETOOTH_POPUP, bluetoothOption(context, BLUETOOTH_POPUP));
        return reply;
    }

    /**
     * Callers pass BLUETOOTH_CENTER or BLUETOOTH_POPUP; an unset key reads as false.
     */
    public static boolean bluetoothOption(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    /** Stores one Bluetooth toggle and notifies observers of {@link #BLUETOOTH_URI}. */
    public static void setBluetoothOption(Context context, String key, boolean enabled) {
        // apply() updates the in-memory value at once and writes to disk later, so an observer
        // woken by notifyChange in this process already reads the new value.
        preferences(context).edit().putBoolean(key, enabled).apply();
        context.getContentResolver().notifyChange(BLUETOOTH_URI, null);
    }

    /**
     * The only toggle here that defaults to true.
     */
    public static boolean appVolumePercentage(Context context) {
        return preferences(context).getBoolean(APP_VOLUME_PERCENTAGE, true);
    }

    public static void setAppVolumePercentage(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(APP_VOLUME_PERCENTAGE, enabled).apply();
        // This setter and setAppVolume notify the same app_volume URI, so observers cannot tell
        // which value changed and must reread both.
        context.getContentResolver().notifyChange(
                Uri.parse("content://" + AUTHORITY + "/app_volume"), null);
    }

    public static void setAppVolume(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(APP_VOLUME, enabled).apply();
        context.getContentResolver().notifyChange(
                Uri.parse("content://" + AUTHORITY + "/app_volume"), null);
    }

    /** Lockscreen double-tap sleep toggle; default off. */
    public static boolean lockscreenDoubleTapSleep(Context context) {
        return preferences(context).getBoolean(LOCKSCREEN_DOUBLE_TAP_SLEEP, false);
    }

    public static boolean hideUdfpsBackground(Context context) {
        return preferences(context).getBoolean("hide_udfps_background", false);
    }

    public static boolean hideUdfpsForeground(Context context) {
        return preferences(context).getBoolean("hide_udfps_foreground", false);
    }

    /**
     * Clamped on read as well as write, so a stored value outside 50..200 still comes back in
     * range; an unset value reads as 100.
     */
    public static int udfpsSize(Context context) {
        return Math.clamp(
                preferences(context).getInt("udfps_size", LockscreenFingerprintLayers.DEFAULT_SIZE),
                LockscreenFingerprintLayers.MIN_SIZE, LockscreenFingerprintLayers.MAX_SIZE);
    }

    public static void setUdfpsHidden(Context context, boolean stationary, boolean hidden) {
        // stationary true writes the foreground key, false the background key.
        preferences(context).edit()
                .putBoolean(stationary ? "hide_udfps_foreground" : "hide_udfps_background", hidden)
                .apply();
        notifySystemUi(context);
    }

    public static void setUdfpsSize(Context context, int percent) {
        preferences(context).edit()
                .putInt("udfps_size", Math.clamp(percent,
                        LockscreenFingerprintLayers.MIN_SIZE, LockscreenFingerprintLayers.MAX_SIZE))
                .apply();
        notifySystemUi(context);
    }

    /**
     * setPackage limits delivery to the system UI package, and shared identity lets the receiver
     * see which app sent it. Several setters below repeat this same broadcast inline.
     */
    private static void notifySystemUi(Context context) {
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static void setLockscreenDoubleTapSleep(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(LOCKSCREEN_DOUBLE_TAP_SLEEP, enabled).apply();
        notifySystemUi(context);
    }

    /** Desktop double-tap sleep toggle; default off. */
    public static boolean desktopDoubleTapSleep(Context context) {
        return preferences(context).getBoolean(DESKTOP_DOUBLE_TAP_SLEEP, false);
    }

    /** Floating call refresh toggle; default off. */
    public static boolean floatingCallRefresh(Context context) {
        return preferences(context).getBoolean(CALL_REFRESH_KEY, false);
    }

    public static void setFloatingCallRefresh(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(CALL_REFRESH_KEY, enabled).apply();
        // Notifies by URI instead of broadcast; readers fetch the value through the provider's
        // floatingCallRefresh method.
        context.getContentResolver().notifyChange(CALL_REFRESH_URI, null);
    }

    public static void setDesktopDoubleTapSleep(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(DESKTOP_DOUBLE_TAP_SLEEP, enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static void setSignalDisplay(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(SIGNAL_DISPLAY, enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static boolean mergeSignalIcons(Context context) {
        return preferences(context).getBoolean(MERGE_SIGNAL_ICONS, false);
    }

    public static void setMergeSignalIcons(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(MERGE_SIGNAL_ICONS, enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /** Cover Monet tint toggle; default off. */
    public static boolean coverMonet(Context context) {
        return preferences(context).getBoolean(COVER_MONET, false);
    }

    public static boolean windowMonet(Context context) {
        return false;
    }

    public static void setCoverMonet(Context context, boolean enabled) {
        // No broadcast is sent; the change reaches readers only through IconLayerStore.refresh.
        preferences(context).edit().putBoolean(COVER_MONET, enabled).apply();
        // Refresh icon layers so they pick up the new setting.
        dev.local.sunwindowdemo.features.iconlayers.IconLayerStore.refresh(context);
    }

    public static void setWindowMonet(Context context, boolean enabled) {}

    public static boolean drawerMonet(Context context) {
        return preferences(context).getBoolean(DRAWER_MONET, false);
    }

    /** Stores the drawer Monet toggle and notifies every launcher target. */
    public static void setDrawerMonet(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(DRAWER_MONET, enabled).apply();
        // The options bundle is built once and reused for every target; with no launcher targets
        // the value is saved but nobody is notified.
        final android.os.Bundle options = android.app.BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle();
        for (String pkg : dev.local.sunwindowdemo.core.LauncherTargets.targets(context)) {
            context.sendBroadcast(new Intent(CHANGED).setPackage(pkg), null, options);
        }
    }

    /**
     * Example: a stored 150 reads as 120, and an unset value reads as 100.
     */
    public static int iconScale(Context context, boolean notification) {
        return ShadePolicy.iconScale(preferences(context).getInt(
                notification ? NOTIFICATION_ICON_SCALE : SYSTEM_ICON_SCALE, 100));
    }

    public static void setIconScale(Context context, boolean notification, int value) {
        // Clamped before storing, so a request of 60 is saved as 80 and later reads match what was
        // stored.
        preferences(context).edit().putInt(
                notification ? NOTIFICATION_ICON_SCALE : SYSTEM_ICON_SCALE,
                ShadePolicy.iconScale(value)).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static int offset(Context context) {
        // Unset reads as 0; a stored 40 comes back as 32.
        return ShadePolicy.offset(preferences(context).getInt(OFFSET, 0));
    }

    public static void setOffset(Context context, int value) {
        preferences(context).edit().putInt(OFFSET, ShadePolicy.offset(value)).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static void setEnabled(Context context, boolean enabled) {
        // The master switch sent as the enabled entry in read(); it defaults to false.
        preferences(context).edit().putBoolean(ENABLED, enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                android.app.BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }
}
