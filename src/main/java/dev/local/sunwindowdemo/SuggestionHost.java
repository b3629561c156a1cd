/*
 * Shows a floating group of suggestion buttons (torch, keep-awake, Bluetooth app, headset volume,
 * code entry, link, map, rotation) in an application-overlay window on the default display.
 * Broadcasts, clipboard, torch, audio-device and notification callbacks only update fields and
 * elapsed-realtime deadlines, then call render. render prunes expired state, reschedules the
 * expire runnable, removes the old window and builds a new one from scratch. Settings are read on
 * a worker thread through a content provider call and applied on the main handler. Nothing shows
 * until initialize, posted by the constructor, has set wm; close unregisters everything and makes
 * every pending callback return early.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.suggestions.SuggestionRules;
import dev.local.sunwindowdemo.features.suggestions.SuggestionTones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows suggestion buttons in an overlay window and tracks the state behind them. */
final class SuggestionHost implements ComponentCallbacks, AutoCloseable {
    /**
     * Always the application context, unwrapped in the constructor; system services, receiver
     * registration, broadcasts and toasts all go through it.
     */
    private final Context context;
    /**
     * Package context of Wire.PKG, used only by glyph to look drawables up by name.
     */
    private Context moduleContext;
    /**
     * Themed context for the overlay window type on the default display. Every view, dp conversion
     * and theme color is resolved against it, so nothing that uses it may run before initialize
     * sets it.
     */
    private Context windowContext;
    /**
     * Handler on the main looper. Receivers, torch and audio callbacks and result receivers are
     * all bound to it, and it carries the expire, retry and timeout posts that close drops
     * together.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread used only for settings reads, so queued reads run one after another and never
     * at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Settings from the provider. Missing keys read as false or as the given defaults, so an empty
     * bundle turns every feature off.
     */
    private Bundle settings = new Bundle();
    /**
     * Set only after registerReceiver succeeds, so close unregisters only what was registered.
     */
    private boolean registered;
    private boolean closed;
    /**
     * Starts true, so render shows nothing until environment stores a false value; it is also
     * passed to rotationRefusal.
     */
    private boolean systemOverlay = true;
    /**
     * Keyboard top y, compared with the bottom of the window bounds; Integer.MAX_VALUE means no
     * keyboard and gives no keyboard lift in renderContent.
     */
    private int imeTop = Integer.MAX_VALUE;
    private WindowManager wm;
    private View view;
    private SuggestionDrag drag;
    private SuggestionRules.Link link;
    private String mapText;
    private String code;
    private String smsBody;
    /**
     * The deadlines below are elapsed-realtime milliseconds. A value at or before now, including
     * 0, means that offer is not showing.
     */
    private long codeUntil;
    private long contentUntil;
    /**
     * Timestamp and text hash of the last handled clip, so a repeat notification for the same clip
     * is ignored.
     */
    private long clipboardTimestamp;
    private int clipboardHash;
    /**
     * Set when a lit torch button is dragged away; the next torch state change clears it.
     */
    private boolean torchDismissed;
    private long torchUntil;
    private long bluetoothUntil;
    private long awakeUntil;
    private boolean audioConnected;
    /**
     * True once the Bluetooth app was opened or dismissed. It is reset on every connect or
     * disconnect and when settings renew the offer.
     */
    private boolean bluetoothUsed;
    private BluetoothHeadsetVolume headsetVolume;
    private long headsetVolumeUntil;
    private BluetoothHeadsetVolume.Hint headsetVolumeHint;
    private PowerManager.WakeLock awakeLock;
    private String lastTorchCamera;
    /**
     * Camera ids whose torch is currently reported on; non-empty means the button shows the
     * turn-off glyph.
     */
    private final java.util.Set<String> litCameras = new HashSet<>();
    /**
     * While true and mapText is set, render draws the list of map apps instead of the buttons.
     */
    private boolean chooser;
    /**
     * Recomputed by every render that has mapText; the chooser list and the single-app button both
     * read it.
     */
    private List<String> maps = List.of();
    /**
     * The two attempts guard an app launch and a code entry. begin hands out a generation, and
     * complete or timeout with that generation decide whether a late result still counts.
     */
    private final SuggestionRules.Attempt opening = new SuggestionRules.Attempt();
    private final SuggestionRules.Attempt inputAttempt = new SuggestionRules.Attempt();
    /**
     * One binder sent with every rotation config broadcast, so receivers see the same object for
     * the host's whole life.
     */
    private final Binder rotationLease = new Binder();
    /**
     * Runnables handed in by rotationSuggestion; a non-null rotationClick is what makes render
     * show the rotate button.
     */
    private Runnable rotationClick;
    private Runnable rotationRestore;
    /**
     * True only while restoreRotation runs the restore, and passed to rotationRefusal.
     */
    private boolean rotationRestoring;
    /**
     * Bumped by every removeView, so a draw callback from an earlier window can tell it is stale.
     */
    private int renderGeneration;
    private ClipboardManager clipboard;
    private CameraManager cameras;
    private AudioManager audio;

    /**
     * Posts initialize instead of running it, so setup happens on the main thread after
     * construction; a close in between makes it return at once.
     */
    SuggestionHost(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        main.post(this::initialize);
    }

    /**
     * Sends each launcher target a CONFIG broadcast carrying the lease binder and whether the
     * rotate button can be offered. That flag is true only when not closed, initialized and rotate
     * enabled. Identity sharing lets the receiver see the sender.
     */
    void publishRotationSettings() {
        var extras = new Bundle();
        extras.putBinder("lease", rotationLease);
        var options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true);
        for (String launcher : LauncherTargets.targets(context)) {
            context.sendBroadcast(new Intent(LauncherRotationSuggestion.CONFIG)
                    .setPackage(launcher)
                    .putExtras(extras)
                    .putExtra("enabled", !closed && wm != null && enabled("rotate")), null,
                    options.toBundle());
        }
    }

    /**
     * Nulls both runnables before running the restore so it cannot run twice. The finally block
     * resets rotationRestoring even if the restore throws.
     */
    private void restoreRotation() {
        var restore = rotationRestore;
        rotationClick = null;
        rotationRestore = null;
        if (restore == null) return;
        rotationRestoring = true;
        try { restore.run(); }
        finally { rotationRestoring = false; }
    }

    /**
     * Builds the window context, window manager and drag helper, then takes system services,
     * registers every listener and starts the first settings read. Any exception goes to the
     * catch, which logs it and removes the view.
     */
    private void initialize() {
        if (closed) return;
        try {
            // Window context for TYPE_APPLICATION_OVERLAY on the default display, themed with the
            // DayNight device theme so color lookups follow night mode.
            Context display = context.createDisplayContext(
                    context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
            windowContext = new ContextThemeWrapper(display.createWindowContext(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null),
                    android.R.style.Theme_DeviceDefault_DayNight);
            moduleContext = context.createPackageContext(Wire.PKG, 0);
            // renderContent returns while wm is null, so nothing can show before this point.
            wm = windowContext.getSystemService(WindowManager.class);
            drag = new SuggestionDrag(windowContext, wm);
            var params = new WindowManager.LayoutParams();
            SystemUiHost.trust(params);
            clipboard = context.getSystemService(ClipboardManager.class);
            cameras = context.getSystemService(CameraManager.class);
            audio = context.getSystemService(AudioManager.class);
            awakeLock = context.getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NativeComplements:SuggestionAwake");
            // Not reference counted, so one release undoes any number of acquire calls from
            // repeated taps.
            awakeLock.setReferenceCounted(false);
            var filter = new IntentFilter("dev.nativecomplements.module.SUGGESTIONS_CHANGED");
            filter.addAction("dev.nativecomplements.module.SUGGESTION_SMS");
            filter.addAction("dev.nativecomplements.module.SUGGESTION_AWAKE");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Exported so other packages can deliver these actions, and the receiver checks the
            // sender uid itself. Delivery happens on the main handler.
            context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED);
            registered = true;
            context.registerComponentCallbacks(this);
            clipboard.addPrimaryClipChangedListener(clipListener);
            // Torch and audio failures are caught separately, so a missing service does not stop
            // settings from loading.
            try {
                cameras.registerTorchCallback(torchCallback, main);
            } catch (RuntimeException error) { status("TORCH_UNAVAILABLE"); }
            try {
                audio.registerAudioDeviceCallback(audioCallback, main);
                // Takes the current output state at once rather than waiting for a callback.
                updateAudio();
            } catch (RuntimeException error) { status("AUDIO_UNAVAILABLE"); }
            loadSettings();
        } catch (Exception error) {
            RotationDiagnostics.update("host", "初始化失败: " + error.getClass().getSimpleName());
            status("INIT_UNAVAILABLE");
            removeView();
        }
    }

    /**
     * Logs every state with the SUGGESTIONS_ prefix. States ending in FAILED or UNAVAILABLE also
     * count as an operation_failed event, while SETTINGS summaries are only logged.
     */
    private void status(String state) {
        if (state.endsWith("FAILED") || state.endsWith("UNAVAILABLE"))
            Diagnostics.event(context, "systemui", "operation_failed");
        Log.i("NativeComplements", "SUGGESTIONS_" + state);
    }

    /**
     * A feature is on only when both the master enabled key and its own key are true.
     */
    private boolean enabled(String key) {
        return settings.getBoolean("enabled") && settings.getBoolean(key);
    }

    /**
     * Cancels a pending retry first so at most one retry chain runs, then reads the snapshot on
     * the worker and applies it on the main handler.
     */
    private void loadSettings() {
        if (closed) return;
        main.removeCallbacks(retry);
        worker.execute(() -> {
            try {
                HostSnapshot snapshot = HostSnapshot.open(context, "suggestions");
                HostSnapshot.Result read = snapshot.read(() -> context.getContentResolver().call(
                        Uri.parse("content://dev.nativecomplements.module.suggestions"),
                        "read", null, null));
                if (read.report())
                    status("SETTINGS " + read.summary());
                // A config that is not live is still applied below, but another read is scheduled
                // after the snapshot's retry delay.
                if (!read.live() && read.config() != null) {
                    main.postDelayed(retry, snapshot.retryDelay(3_000L));
                }
                Bundle next = read.config();
                // No config at all goes to the failure path.
                if (next == null) throw new IllegalStateException();
                main.post(() -> {
                    // close may have run while the worker was reading.
                    if (closed) return;
                    // Duration is in seconds. Going from 60 to 90 gives a delta of 30000 ms, which
                    // adjustUntil applies to every running deadline.
                    long delta = (next.getInt("duration", 60) - settings.getInt("duration", 60)) * 1_000L;
                    long now = now();
                    codeUntil = SuggestionRules.adjustUntil(codeUntil, now, delta);
                    contentUntil = SuggestionRules.adjustUntil(contentUntil, now, delta);
                    torchUntil = SuggestionRules.adjustUntil(torchUntil, now, delta);
                    bluetoothUntil = SuggestionRules.adjustUntil(bluetoothUntil, now, delta);
                    awakeUntil = SuggestionRules.adjustUntil(awakeUntil, now, delta);
                    headsetVolumeUntil = SuggestionRules.adjustUntil(headsetVolumeUntil, now, delta);
                    // Computed against the old settings before they are replaced. The Bluetooth
                    // offer is renewed only when the feature turns on or the target app changes.
                    boolean showBluetooth = next.getBoolean("enabled")
                            && next.getBoolean("bluetooth")
                            && (!enabled("bluetooth")
                            || !java.util.Objects.equals(settings.getString("bluetooth_app"),
                            next.getString("bluetooth_app")));
                    settings = next;
                    configureHeadsetVolume();
                    RotationDiagnostics.update("settings", "已读取: enabled="
                            + settings.getBoolean("enabled") + ", rotate="
                            + settings.getBoolean("rotate"));
                    // Only while a device is already connected; otherwise updateAudio makes the
                    // offer on connect.
                    if (showBluetooth && audioConnected) {
                        bluetoothUsed = false;
                        bluetoothUntil = offerUntil();
                    }
                    // Turning code suggestions off drops the code, both stored bodies and any
                    // pending SMS notices.
                    if (!enabled("otp")) {
                        code = null;
                        smsBody = null;
                        displayedSmsBody = null;
                        notices.clear();
                    }
                    if (!enabled("awake")) {
                        awakeUntil = 0;
                        releaseAwake();
                    }
                    // Rotation is restored before the broadcast, so launchers hear that it is
                    // disabled only after the old suggestion is undone.
                    if (!enabled("rotate")) restoreRotation();
                    publishRotationSettings();
                    // With the master switch off, clipboard results are dropped and the stored
                    // timestamp is reset, so the same clip is handled again once the switch is
                    // back on.
                    if (!settings.getBoolean("enabled")) {
                        link = null;
                        mapText = null;
                        clipboardTimestamp = 0;
                    }
                    if (!enabled("links")) link = null;
                    if (!enabled("maps")) mapText = null;
                    render();
                });
            } catch (Exception error) {
                // On failure everything falls back to an empty bundle, so all features are off.
                // The awake lock and window go, rotation is restored, and a retry is posted with
                // the snapshot's delay.
                main.post(() -> {
                    if (!closed) {
                        RotationDiagnostics.update("settings", "读取失败: " + error.getClass().getSimpleName());
                        settings = new Bundle();
                        configureHeadsetVolume();
                        awakeUntil = 0;
                        releaseAwake();
                        removeView();
                        restoreRotation();
                        publishRotationSettings();
                        main.postDelayed(retry, HostSnapshot.open(context, "suggestions").retryDelay(3_000L));
                    }
                });
            }
        });
    }

    /**
     * Stores the first argument in systemOverlay and the keyboard top in imeTop. It renders only
     * when one of them changed, since each render rebuilds the window.
     */
    void environment(boolean systemOverlay, int keyboardTop) {
        if (closed) return;
        if (this.systemOverlay == systemOverlay && imeTop == keyboardTop) return;
        this.systemOverlay = systemOverlay;
        imeTop = keyboardTop;
        render();
    }

    /**
     * Connected means at least one output is a Bluetooth A2DP, SCO, BLE headset, BLE speaker or
     * hearing aid device; a failed query counts as not connected.
     */
    private void updateAudio() {
        boolean connected = false;
        try {
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                        || type == AudioDeviceInfo.TYPE_HEARING_AID) {
                    connected = true;
                }
            }
        } catch (RuntimeException ignored) { }
        // Only a real change resets the offer: connecting opens a new Bluetooth offer for one
        // duration, and disconnecting ends it.
        if (connected != audioConnected) {
            audioConnected = connected;
            bluetoothUsed = false;
            bluetoothUntil = connected ? offerUntil() : 0;
        }
        render();
    }

    /**
     * When disabled, the hint is cleared and an existing helper is configured with zeros instead
     * of being closed.
     */
    private void configureHeadsetVolume() {
        if (!enabled("headset_volume")) {
            clearHeadsetVolume();
            if (headsetVolume != null)
                headsetVolume.configure(0, 0);
            return;
        }
        try {
            // Created lazily on first enabled use, and only once audio exists; percent defaults to
            // 10 and limit to 0.
            if (headsetVolume == null && audio != null)
                headsetVolume = new BluetoothHeadsetVolume(context, audio, main,
                        this::offerHeadsetVolume);
            if (headsetVolume != null)
                headsetVolume.configure(settings.getInt("headset_volume_percent", 10),
                        settings.getInt("headset_volume_limit", 0));
        } catch (RuntimeException failure) {
            status("HEADSET_VOLUME_UNAVAILABLE");
        }
    }

    /**
     * Callback from BluetoothHeadsetVolume. A hint is offered for one duration; a null hint or a
     * locked device clears a shown hint, and when none is shown nothing is rerendered.
     */
    private void offerHeadsetVolume(BluetoothHeadsetVolume.Hint hint) {
        if (closed || !enabled("headset_volume")) return;
        if (hint == null || locked()) {
            if (headsetVolumeHint == null) return;
            clearHeadsetVolume();
        } else {
            headsetVolumeHint = hint;
            headsetVolumeUntil = offerUntil();
        }
        render();
    }

    private void clearHeadsetVolume() {
        headsetVolumeHint = null;
        headsetVolumeUntil = 0;
    }

    /**
     * Reads a single-item clip's text, or its URI as a string, bounded by SuggestionRules.
     * Multi-item and empty clips are ignored, as is everything while locked or with the master
     * switch off.
     */
    private void clipboardChanged() {
        if (closed || !settings.getBoolean("enabled") || locked()) return;
        try {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) return;
            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item.getText();
            String value = SuggestionRules.bounded(text != null ? text.toString()
                    : item.getUri() != null ? item.getUri().toString() : "");
            long timestamp = clip.getDescription().getTimestamp();
            // The same description timestamp and the same hash as the last handled clip mean the
            // same clip, so nothing changes.
            if (value.isEmpty() || (timestamp == clipboardTimestamp && value.hashCode() == clipboardHash))
                return;
            clipboardTimestamp = timestamp;
            clipboardHash = value.hashCode();
            // A code from the clipboard replaces any code, and a different code drops smsBody so
            // notice matching no longer uses the old message. Without a code, the current code is
            // cleared only when it did not come from an SMS.
            String plainCode = enabled("otp") ? SuggestionRules.otp(value, true) : null;
            if (plainCode != null) {
                if (!plainCode.equals(code)) smsBody = null;
                code = plainCode;
                codeUntil = offerUntil();
            } else if (smsBody == null) {
                code = null;
                codeUntil = 0;
            }
            // A link or a code suppresses the map address. Every new clip restarts the content
            // deadline and closes the chooser.
            link = enabled("links") ? SuggestionRules.link(value) : null;
            mapText = enabled("maps") && link == null && plainCode == null
                    ? SuggestionRules.address(value) : null;
            contentUntil = offerUntil();
            chooser = false;
            render();
        } catch (RuntimeException ignored) { status("CLIPBOARD_UNAVAILABLE"); }
    }

    /**
     * Elapsed realtime, so deadlines are unaffected by wall-clock changes.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Deadline one duration from now, with duration in seconds and 60 as the default.
     */
    private long offerUntil() {
        return SuggestionRules.offerUntil(now(), settings.getInt("duration", 60));
    }

    /**
     * Locked means the screen is not interactive or the keyguard is locked; offers are dropped or
     * refused while this holds.
     */
    private boolean locked() {
        return !context.getSystemService(PowerManager.class).isInteractive()
                || context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * Handles an SMS body from the module. The digits become the code, and the body is kept so the
     * matching notification can be hidden once the code is shown.
     */
    private void sms(String body) {
        if (!enabled("otp")) return;
        String value = SuggestionRules.bounded(body);
        String digits = SuggestionRules.otp(value, false);
        if (digits == null) return;
        code = digits;
        smsBody = value;
        codeUntil = offerUntil();
        render();
    }

    /**
     * A pending SMS notification: the listener that posted it (needed to cancel it), its key, its
     * bounded text and the elapsed time it arrived.
     */
    private record Notice(NotificationListenerService source, String key, String body, long received) { }

    /**
     * Keyed by notification key in insertion order and capped at 12 entries, oldest dropped first;
     * entries older than 60 s are pruned.
     */
    private final Map<String, Notice> notices = new LinkedHashMap<>();
    /**
     * The body whose code is actually on screen, and until when; only this body is matched against
     * notices.
     */
    private String displayedSmsBody;
    private long displayedSmsUntil;
    /**
     * Shared runnable posted for every deadline. It prunes and rerenders, and renderContent
     * removes all its posts before posting fresh ones.
     */
    private final Runnable expire = () -> {
        prune();
        render();
    };

    /**
     * Keeps an SMS notification for later hiding only when code suggestions and hide_sms are on.
     * It must belong to this user, come from the default SMS app, not be a group summary, and have
     * text that contains a code.
     */
    void notification(NotificationListenerService source, StatusBarNotification notification) {
        if (closed || !enabled("otp") || !enabled("hide_sms") || notification == null) return;
        try {
            if (!notification.getUser().equals(android.os.Process.myUserHandle())
                    || !Objects.equals(notification.getPackageName(),
                    Telephony.Sms.getDefaultSmsPackage(context)))
                return;
            Notification value = notification.getNotification();
            if ((value.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
            CharSequence body;
            // A messaging-style notification counts only with exactly one message bundle, and one
            // with text lines is rejected; otherwise big text is preferred over plain text.
            Parcelable[] messages = value.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                if (messages.length != 1 || !(messages[0] instanceof Bundle)) return;
                body = ((Bundle) messages[0]).getCharSequence("text");
            } else {
                if (value.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) return;
                body = value.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                if (body == null)
                    body = value.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            String message = SuggestionRules.bounded(body == null ? null : body.toString());
            if (SuggestionRules.otp(message, false) == null) return;
            // Putting an existing key replaces the value but keeps its place in LinkedHashMap
            // order, so the cap evicts by first arrival: a 13th key removes the first one put.
            notices.put(notification.getKey(), new Notice(source, notification.getKey(),
                    message, now()));
            while (notices.size() > 12)
                notices.remove(notices.keySet().iterator().next());
            hideMatchedNotice();
            // Schedules a prune at the 60-second age limit.
            main.postDelayed(expire, 60_000);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Drops a notice once its notification is gone.
     */
    void notificationRemoved(String key) { notices.remove(key); }

    /**
     * Cancels stored notifications whose body matches the displayed SMS body, only while that
     * display is current. A copy is iterated because entries are removed along the way.
     */
    private void hideMatchedNotice() {
        if (!enabled("hide_sms") || displayedSmsBody == null || displayedSmsUntil <= now()) return;
        for (Notice notice : new java.util.ArrayList<>(notices.values())) {
            // Notices older than 60 s are dropped instead of matched.
            if (now() - notice.received > 60_000) {
                notices.remove(notice.key);
                continue;
            }
            if (SuggestionRules.matchesSms(displayedSmsBody, notice.body)) {
                try {
                    // Cancelled through the listener that received it. The entry is removed only
                    // when the cancel does not throw, so a failed one is tried again later.
                    notice.source.cancelNotification(notice.key);
                    notices.remove(notice.key);
                } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Clears each group whose deadline has passed. Content expiry also closes the chooser, and
     * code expiry drops the SMS body with the code.
     */
    private void prune() {
        if (headsetVolumeUntil <= now()) clearHeadsetVolume();
        if (codeUntil <= now()) {
            code = null;
            smsBody = null;
        }
        if (displayedSmsUntil <= now()) displayedSmsBody = null;
        if (contentUntil <= now()) {
            link = null;
            mapText = null;
            chooser = false;
        }
        notices.values().removeIf(notice -> now() - notice.received > 60_000);
    }

    /**
     * Kept as fields so close can remove the same listener instance and loadSettings can cancel
     * the same retry runnable; removal matches by identity.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::clipboardChanged;
    private final Runnable retry = this::loadSettings;

    /**
     * Module broadcasts are accepted only when the sending uid equals the installed uid of
     * Wire.PKG, and any lookup failure drops them. Screen-on and user-present only rerender, so
     * the locked check can hide or show the window.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if ("dev.nativecomplements.module.SUGGESTIONS_CHANGED".equals(action)
                    || "dev.nativecomplements.module.SUGGESTION_SMS".equals(action)) {
                int uid;
                try {
                    uid = getSentFromUid();
                    if (uid != context.getPackageManager()
                            .getApplicationInfo(Wire.PKG, 0).uid) return;
                } catch (Exception ignored) { return; }
                if ("dev.nativecomplements.module.SUGGESTIONS_CHANGED".equals(action)) loadSettings();
                else sms(intent.getStringExtra("body"));
            } else if ("dev.nativecomplements.module.SUGGESTION_AWAKE".equals(action)) {
                // Awake is offered only from uid 1000, with the feature on, the device unlocked
                // and the lock not already held. The time stamp must be at most 2 s old on the
                // uptime clock: time 5000 passes at uptime 6500 but not at 7100, and a future time
                // fails the first check.
                long timestamp = intent.getLongExtra("time", 0);
                if (getSentFromUid() == Process.SYSTEM_UID && enabled("awake") && !locked()
                        && SystemClock.uptimeMillis() - timestamp >= 0
                        && SystemClock.uptimeMillis() - timestamp < 2_000
                        && (awakeLock == null || !awakeLock.isHeld())) {
                    awakeUntil = offerUntil();
                    render();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                rotationClick = null;
                rotationRestore = null;
                awakeUntil = 0;
                clearHeadsetVolume();
                releaseAwake();
                removeView();
                chooser = false;
            }
            else render();
        }
    };

    /**
     * changed is taken before the set is updated. Turning on records the camera so the button can
     * turn it back on later.
     */
    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override public void onTorchModeChanged(String id, boolean enabled) {
            boolean changed = litCameras.contains(id) != enabled;
            if (enabled) { litCameras.add(id); lastTorchCamera = id; } else litCameras.remove(id);
            // A callback reporting the requested mode for the requested camera ends the pending
            // request early.
            if (id.equals(requestedTorchCamera) && requestedTorchMode != null
                    && requestedTorchMode == enabled) {
                requestedTorchCamera = null;
                requestedTorchMode = null;
            }
            // On a real change the dismissal is reset. A lit torch shows the turn-off button until
            // dismissed, while turning off offers turn-on for one duration.
            if (changed) {
                torchDismissed = false;
                torchUntil = enabled ? 0 : offerUntil();
            }
            render();
        }
        // An unavailable camera no longer counts as lit.
        @Override public void onTorchModeUnavailable(String id) { litCameras.remove(id); render(); }
    };

    private final AudioDeviceCallback audioCallback = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { updateAudio(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { updateAudio(); }
    };

    /**
     * Rounds dp to pixels; at density 2.75, 48 dp gives 132 px.
     */
    private int dp(float value) {
        return Math.round(windowContext.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Resolves a theme attribute. A resource reference is looked up as a color, an inline value is
     * used as is, and anything else gives the fallback.
     */
    private int color(int role, int fallback) {
        TypedValue value = new TypedValue();
        try {
            if (windowContext.getTheme().resolveAttribute(role, value, true)) {
                return value.resourceId != 0
                        ? windowContext.getColor(value.resourceId)
                        : value.data;
            }
        } catch (RuntimeException ignored) { }
        return fallback;
    }

    private Drawable circle(int color) {
        var value = new GradientDrawable();
        value.setShape(GradientDrawable.OVAL);
        value.setColor(color);
        return value;
    }

    private int surface() {
        return color(android.R.attr.colorBackground, 0xfff6f3fa);
    }

    private boolean night() {
        Configuration value = windowContext.getResources().getConfiguration();
        return (value.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * setBackground adopts the drawable's own padding, and an InsetDrawable reports its inset as
     * padding, so the old padding is read first and put back.
     */
    private void paint(ImageView button, int content) {
        int padding = button.getPaddingLeft();
        button.setBackground(buttonBackground(circle(SuggestionTones.container(surface(), content))));
        button.setPadding(padding, padding, padding, padding);
        button.setImageTintList(ColorStateList.valueOf(content));
    }

    private Drawable background() {
        var value = new GradientDrawable();
        value.setColor(surface());
        value.setCornerRadius(dp(28));
        return value;
    }

    /**
     * App icon passed through AppCatalog.normalized; null on any failure, which leaves the image
     * empty.
     */
    private Drawable icon(String name) {
        try {
            return AppCatalog.normalized(windowContext, context.getPackageManager()
                    .getApplicationIcon(name));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Looks the drawable up by name in the module package and mutates it so the tint does not
     * reach other users of the same drawable. A missing name throws and falls back to a system
     * icon.
     */
    private Drawable glyph(String name) {
        try {
            int id = moduleContext.getResources().getIdentifier(name, "drawable", Wire.PKG);
            var value = moduleContext.getDrawable(id).mutate();
            value.setTint(switch (name) {
                case "ic_suggestion_torch", "ic_suggestion_awake" -> 0xff302600;
                case "ic_suggestion_torch_off", "ic_suggestion_otp" -> 0xffffffff;
                default -> color(android.R.attr.colorAccent, 0xff6750a4);
            });
            return value;
        } catch (RuntimeException ignored) {
            return context.getDrawable(android.R.drawable.ic_menu_compass);
        }
    }

    /**
     * An app counts as installed only if it has a launch intent.
     */
    private boolean installed(String name) {
        try {
            return context.getPackageManager().getLaunchIntentForPackage(name) != null;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Known map packages come first in fixed order. Then come all other launchable packages with
     * an activity that handles a geo query, each listed once; the result is immutable.
     */
    private List<String> mapApps() {
        ArrayList<String> value = new ArrayList<>();
        for (String known : new String[] {
                "com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map",
                "com.google.android.apps.maps"
        }) {
            if (installed(known)) value.add(known);
        }
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=place"));
        for (ResolveInfo resolved : context.getPackageManager().queryIntentActivities(geo, 0)) {
            String name = resolved.activityInfo.packageName;
            if (!value.contains(name) && installed(name)) value.add(name);
        }
        return List.copyOf(value);
    }

    /**
     * Size in dp, clamped to 32..80 with 48 as default: 100 becomes 80, and 20 becomes 32.
     */
    private int buttonSize() {
        return Math.max(32, Math.min(80, settings.getInt("size", 48)));
    }

    /**
     * The touch box is at least 48 dp and the glyph takes size times ratio; padding is half the
     * rest. At density 1, size 32 and ratio 0.625 give (48 - 20) / 2 = 14 px.
     */
    private int buttonPadding(float glyphRatio) {
        int size = buttonSize();
        int touch = dp(Math.max(48, size));
        return Math.round((touch - dp(size * glyphRatio)) / 2f);
    }

    /**
     * Insets the circle so it shows at buttonSize inside the 48-dp minimum touch box. Size 32
     * gives an 8 dp inset, and sizes of 48 and above give none.
     */
    private Drawable buttonBackground(Drawable value) {
        int inset = dp((Math.max(48, buttonSize()) - buttonSize()) / 2f);
        return inset == 0 ? value : new InsetDrawable(value, inset);
    }

    /**
     * Builds one circular, non-focusable button and appends it to the last row, opening a new row
     * when that one is full; the call order in renderContent sets the layout order. Dragging a
     * button away runs remove and rerenders.
     */
    private ImageView addButton(LinearLayout parent, Drawable value,
            String description, Runnable action, Runnable remove) {
        var button = new ImageView(windowContext);
        button.setImageDrawable(value);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(buttonBackground(circle(surface())));
        int padding = buttonPadding(0.625f);
        button.setPadding(padding, padding, padding, padding);
        button.setElevation(dp(4));
        button.setContentDescription(description);
        button.setFocusable(false);
        button.setClickable(true);
        button.setOnClickListener(clicked -> {
            clicked.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
            action.run();
        });
        if (drag != null) drag.attach(button, () -> {
            remove.run();
            render();
        });
        int touch = dp(Math.max(48, buttonSize()));
        var metrics = wm.getCurrentWindowMetrics();
        var screenInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout());
        int usableWidth = metrics.getBounds().width() - screenInsets.left
                - screenInsets.right;
        // Columns fit the usable width minus 30 dp, each cell being the touch size plus 10 dp of
        // margins. At density 1, 400 usable with 48 buttons gives (400 - 30) / 58 = 6 columns, and
        // never fewer than one.
        int columns = Math.max(1, (usableWidth - dp(30)) / (touch + dp(10)));
        LinearLayout row = parent.getChildCount() == 0 ? null
                : (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
        if (row == null || row.getChildCount() >= columns) {
            row = new LinearLayout(windowContext);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            parent.addView(row);
        }
        var buttonParams = new LinearLayout.LayoutParams(touch, touch);
        buttonParams.setMargins(dp(5), dp(5), dp(5), dp(5));
        row.addView(button, buttonParams);
        return button;
    }

    /**
     * Same as addButton, but with no circle or elevation and with the icon filling the whole
     * visible size.
     */
    private ImageView addAppButton(LinearLayout parent, Drawable value,
            String description, Runnable action, Runnable remove) {
        var button = addButton(parent, value, description, action, remove);
        button.setBackground(null);
        button.setElevation(0);
        int padding = buttonPadding(1f);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    /**
     * Returns true when the host takes the rotation suggestion: either the button is shown, or the
     * device is locked and the suggestion is swallowed with nothing shown. A null click withdraws
     * the button and returns false. Any refusal, or a render that adds no window, also returns
     * false.
     */
    boolean rotationSuggestion(Runnable click, Runnable restore) {
        if (click == null) {
            rotationClick = null;
            rotationRestore = null;
            render();
            return false;
        }
        if (!closed && wm != null && enabled("rotate") && locked()) {
            rotationClick = null;
            rotationRestore = null;
            removeView();
            return true;
        }
        String refusal = SuggestionRules.rotationRefusal(rotationRestoring, closed, wm != null,
                enabled("rotate"), systemOverlay, chooser);
        if (refusal == null && locked())
            refusal = "锁屏或息屏";
        if (refusal != null) {
            RotationDiagnostics.update("host", refusal);
            return false;
        }
        RotationDiagnostics.update("host", "正在接管SystemUI旋转建议");
        Diagnostics.event(context, "systemui", "rotation_proposed");
        rotationClick = click;
        rotationRestore = restore;
        render();
        // render leaves view non-null only when the window was added.
        if (view != null) {
            Diagnostics.event(context, "systemui", "rotation_shown");
            return true;
        }
        Diagnostics.event(context, "systemui", "operation_failed");
        rotationClick = null;
        rotationRestore = null;
        return false;
    }

    /**
     * Both runnables are cleared before the click runs, so the suggestion is used once and its
     * restore never runs afterwards.
     */
    private void rotateScreen() {
        var rotate = rotationClick;
        rotationClick = null;
        rotationRestore = null;
        if (rotate != null && enabled("rotate") && !locked()) {
            Diagnostics.event(context, "systemui", "rotation_clicked");
            try { rotate.run(); } catch (RuntimeException ignored) { status("ROTATE_FAILED"); }
        }
        render();
    }

    /**
     * Any runtime failure removes the window instead of leaving a half-built one.
     */
    private void render() {
        try { renderContent(); }
        catch (RuntimeException error) {
            removeView();
            status("RENDER_UNAVAILABLE");
        }
    }

    /**
     * Rebuilds the window from current state every time; the blocks below add buttons in the order
     * they appear on screen.
     */
    private void renderContent() {
        if (closed || wm == null) return;
        // All expire posts are removed and one is posted per live deadline, so each deadline
        // triggers a prune and rerender. The 1 ms floor makes a deadline that is already due still
        // fire.
        prune();
        main.removeCallbacks(expire);
        if (code != null) main.postDelayed(expire, Math.max(1, codeUntil - now()));
        if (link != null || mapText != null) main.postDelayed(expire, Math.max(1, contentUntil - now()));
        if (displayedSmsUntil > now()) main.postDelayed(expire, displayedSmsUntil - now());
        for (Notice notice : notices.values())
            main.postDelayed(expire, Math.max(1, notice.received + 60_000 - now()));
        if (torchUntil > now()) main.postDelayed(expire, torchUntil - now());
        if (bluetoothUntil > now()) main.postDelayed(expire, bluetoothUntil - now());
        if (awakeUntil > now()) main.postDelayed(expire, awakeUntil - now());
        if (headsetVolumeUntil > now()) main.postDelayed(expire, headsetVolumeUntil - now());
        // The old window is always removed first, which also bumps renderGeneration.
        removeView();
        // While locked nothing is shown, and the rotation, the awake offer and the awake lock are
        // all dropped.
        if (locked()) {
            rotationClick = null;
            rotationRestore = null;
            awakeUntil = 0;
            releaseAwake();
            return;
        }
        // With the master switch off, or systemOverlay still true, no window is built.
        if (!settings.getBoolean("enabled") || systemOverlay) return;

        var parent = new LinearLayout(windowContext);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setGravity(settings.getBoolean("right") ? Gravity.RIGHT : Gravity.LEFT);
        parent.setClipChildren(false);
        parent.setClipToPadding(false);
        parent.setPadding(dp(9), dp(9), dp(9), dp(9));
        // Chooser mode is a list of 228 by 50 dp rows with icon and app label. The label falls
        // back to the package name when the lookup fails.
        if (chooser && mapText != null) {
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setBackground(background());
            for (String app : maps) {
                var item = new LinearLayout(windowContext);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dp(14), dp(10), dp(14), dp(10));
                var image = new ImageView(windowContext);
                image.setImageDrawable(icon(app));
                item.addView(image, new LinearLayout.LayoutParams(dp(30), dp(30)));
                var label = new TextView(windowContext);
                try {
                    label.setText(context.getPackageManager().getApplicationLabel(
                            context.getPackageManager().getApplicationInfo(app, 0)));
                } catch (Exception ignored) { label.setText(app); }
                label.setTextColor(color(android.R.attr.textColorPrimary, 0xff000000));
                label.setTextSize(14);
                label.setPadding(dp(12), 0, 0, 0);
                item.addView(label);
                item.setOnClickListener(clicked -> {
                    clicked.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                    openMap(app);
                });
                parent.addView(item, new LinearLayout.LayoutParams(dp(228), dp(50)));
            }
        } else {
            // A lit torch shows until dismissed, and an unlit one only while torchUntil is ahead.
            // The button is greyed and inactive while a toggle request waits for confirmation.
            boolean torchOn = !litCameras.isEmpty();
            if (enabled("torch") && (torchOn ? !torchDismissed : torchUntil > now())) {
                var torch = addButton(parent, glyph(torchOn ? "ic_suggestion_torch"
                                : "ic_suggestion_torch_off"), torchOn ? "关闭手电筒" : "打开手电筒",
                        this::toggleTorch, () -> {
                            torchDismissed = true;
                            torchUntil = 0;
                        });
                paint(torch, SuggestionTones.tone(night(), 0xffb26a00, 0xffffb74d));
                torch.setEnabled(requestedTorchMode == null);
                torch.setAlpha(requestedTorchMode == null ? 1f : 0.5f);
            }
            // Tapping acquires the screen-bright lock and ends the offer. The lock stays held
            // until releaseAwake runs on screen off, lock or disable.
            if (enabled("awake") && awakeUntil > now()) {
                var awake = addButton(parent, glyph("ic_suggestion_awake"), "本次保持屏幕常亮",
                        () -> {
                            if (locked()) return;
                            try {
                                awakeLock.acquire();
                                awakeUntil = 0;
                                render();
                            } catch (RuntimeException ignored) {
                                Toast.makeText(context, "常亮暂不可用", Toast.LENGTH_SHORT).show();
                            }
                        }, () -> awakeUntil = 0);
                paint(awake, SuggestionTones.tone(night(), 0xffc58a00, 0xffffd54f));
            }
            // Needs a launchable target. After a successful open or a dismissal, the offer stays
            // hidden until reconnection or a settings change renews it.
            String bluetoothTarget = settings.getString("bluetooth_app", "");
            if (enabled("bluetooth") && audioConnected && !bluetoothUsed && bluetoothUntil > now()
                    && installed(bluetoothTarget)) {
                addAppButton(parent, icon(bluetoothTarget), "打开蓝牙目标应用",
                        () -> {
                            Intent intent = context.getPackageManager()
                                    .getLaunchIntentForPackage(bluetoothTarget);
                            open(intent, bluetoothTarget, () -> {
                                bluetoothUsed = true;
                                render();
                            });
                        }, () -> bluetoothUsed = true);
            }
            // Tapping or dismissing only clears the hint.
            if (enabled("headset_volume") && headsetVolumeHint != null) {
                var headphones = addButton(parent, glyph(headsetVolumeHint.reduced()
                                ? "ic_suggestion_headphones_down"
                                : "ic_suggestion_headphones"), headsetVolumeHint.description(),
                        () -> {
                            clearHeadsetVolume();
                            render();
                        }, this::clearHeadsetVolume);
                paint(headphones, SuggestionTones.tone(night(), 0xff1a73e8, 0xff8ab4f8));
            }
            if (enabled("otp") && code != null && !inputAttempt.running()) {
                var otp = addButton(parent, glyph("ic_suggestion_otp"),
                        inputAttempt.running() ? "正在逐位填入验证码" : "逐位填入验证码", this::input, () -> {
                            code = null;
                            smsBody = null;
                            displayedSmsBody = null;
                            displayedSmsUntil = 0;
                        });
                paint(otp, SuggestionTones.tone(night(), 0xff00897b, 0xff4db6ac));
                otp.setEnabled(!inputAttempt.running());
                otp.setAlpha(inputAttempt.running() ? 0.5f : 1f);
                // The SMS body counts as displayed only once this render's window has drawn and
                // the button is shown; only then are matching notifications hidden.
                int generation = renderGeneration;
                parent.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                    private boolean scheduled;
                    @Override public void onDraw() {
                        if (scheduled) return;
                        scheduled = true;
                        // The listener cannot be removed from inside onDraw, so removal and the
                        // work are posted. A newer render or a removed window makes the post
                        // return.
                        main.post(() -> {
                            if (parent.getViewTreeObserver().isAlive())
                                parent.getViewTreeObserver().removeOnDrawListener(this);
                            if (generation != renderGeneration || view != parent
                                    || !otp.isShown()) return;
                            if (smsBody != null) {
                                displayedSmsBody = smsBody;
                                // Displayed for at most 60 s or until the code expires, whichever
                                // comes first.
                                displayedSmsUntil = Math.min(codeUntil, now() + 60_000);
                                main.postDelayed(expire, Math.max(1, displayedSmsUntil - now()));
                            }
                            hideMatchedNotice();
                        });
                    }
                });
            }
            // A token link opens the app's launch intent; otherwise the URL is viewed in that
            // package. On success the link is cleared only if a newer clip did not replace it.
            if (enabled("links") && link != null && installed(link.packageName())) {
                var target = link;
                addAppButton(parent, icon(target.packageName()),
                        target.token() ? "打开应用识别分享口令" : "打开分享链接",
                        () -> {
                            Intent intent = target.token()
                                    ? context.getPackageManager()
                                    .getLaunchIntentForPackage(target.packageName())
                                    : new Intent(Intent.ACTION_VIEW, Uri.parse(target.value()))
                                    .setPackage(target.packageName());
                            open(intent, target.packageName(), () -> {
                                if (java.util.Objects.equals(link, target))
                                    link = null;
                                render();
                            });
                        }, () -> link = null);
            }
            // One map app gets a direct app button; several get a navigation button that switches
            // on the chooser.
            if (enabled("maps") && mapText != null) {
                maps = mapApps();
                if (!maps.isEmpty()) {
                    if (maps.size() == 1)
                        addAppButton(parent, icon(maps.get(0)), "用地图搜索地点",
                                () -> openMap(maps.get(0)), () -> {
                                    mapText = null;
                                    chooser = false;
                                });
                    else {
                        var navigation = addButton(parent, glyph("ic_suggestion_navigation"), "用地图搜索地点",
                                () -> {
                                    chooser = true;
                                    render();
                                }, () -> {
                                    mapText = null;
                                    chooser = false;
                                });
                        paint(navigation, SuggestionTones.tone(night(), 0xff2e7d32, 0xff81c784));
                    }
                }
            }
            if (enabled("rotate") && rotationClick != null) {
                var rotate = addButton(parent, glyph("ic_suggestion_rotate"), "旋转屏幕",
                        this::rotateScreen, () -> {
                            rotationClick = null;
                            rotationRestore = null;
                        });
                paint(rotate, SuggestionTones.tone(night(), 0xff00639b, 0xff8ecdf8));
            }
        }
        // No buttons means no window, and view stays null from removeView.
        if (parent.getChildCount() == 0) return;
        // ACTION_OUTSIDE comes from FLAG_WATCH_OUTSIDE_TOUCH, so a touch outside closes the
        // chooser. Returning false leaves clicks to the children.
        parent.setOnTouchListener((ignoredView, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && chooser) {
                chooser = false;
                render();
            }
            return false;
        });

        // Not focusable keeps input with the focused app and keyboard. Not touch modal lets
        // touches outside the window reach what lies below.
        var params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Anchored at the bottom corner on the chosen side, so x and y are offsets from that
        // corner.
        params.gravity = (settings.getBoolean("right") ? Gravity.RIGHT : Gravity.LEFT)
                | Gravity.BOTTOM;
        params.setFitInsetsTypes(0);
        params.windowAnimations = 0;
        params.setTitle("NativeComplements-suggestions");
        SystemUiHost.trust(params);
        var metrics = wm.getCurrentWindowMetrics();
        var bounds = metrics.getBounds();
        var screenInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout());
        params.x = (settings.getBoolean("right") ? screenInsets.right : screenInsets.left)
                + dp(6);
        // The window sits above the higher of the navigation inset and the keyboard. Bounds bottom
        // 2400 and imeTop 1500 give 900, which beats a 60 px inset, so y is 900 plus 48 dp.
        int keyboardOffset = imeTop == Integer.MAX_VALUE ? 0
                : Math.max(0, bounds.bottom - imeTop);
        params.y = Math.max(screenInsets.bottom, keyboardOffset) + dp(48);
        try {
            view = parent;
            wm.addView(parent, params);
            if (rotationClick != null) {
                RotationDiagnostics.update("window", "模块旋转按钮窗口已添加");
            }
        } catch (RuntimeException error) {
            // Reset so later removes do not touch a window that was never added.
            view = null;
            RotationDiagnostics.update("window", "窗口添加失败: " + error.getClass().getSimpleName());
            status("OVERLAY_UNAVAILABLE");
        }
    }

    /**
     * Starts packageName with NEW_TASK, needed outside an activity. It is refused while locked,
     * without an intent, or while another launch is pending; an intent that resolves to nothing
     * shows a toast.
     */
    private void open(Intent intent, String packageName, Runnable success) {
        if (intent == null || locked() || opening.running()) return;
        try {
            Intent launch = new Intent(intent).setPackage(packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (launch.resolveActivity(context.getPackageManager()) == null)
                throw new IllegalStateException();
            // In window mode the launch goes through Wire.openIntent and waits for a result. Code
            // 1 is success; anything else, or 15 s of silence, shows a toast, and a stale
            // generation makes the result ignored.
            if (settings.getBoolean("window")) {
                SystemUiHost host = SystemUiHost.live;
                if (host == null || !host.suggestionWindowReady()) {
                    Toast.makeText(context, "请开启小窗控制，或关闭建议中的小窗打开",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                int generation = opening.begin();
                var result = new ResultReceiver(main) {
                    @Override protected void onReceiveResult(int code, Bundle bundle) {
                        if (!opening.complete(closed, generation)) return;
                        if (code == 1) {
                            chooser = false;
                            success.run();
                        } else {
                            Toast.makeText(context, "打开未完成，请重试", Toast.LENGTH_SHORT).show();
                            render();
                        }
                    }
                };
                Wire.openIntent(context, packageName, launch, result);
                main.postDelayed(() -> {
                    if (opening.timeout(closed, generation)) {
                        Toast.makeText(context, "打开超时，请重试", Toast.LENGTH_SHORT).show();
                        render();
                    }
                }, 15_000);
            } else {
                // Without window mode the start is direct and counts as success at once.
                context.startActivity(launch);
                chooser = false;
                success.run();
            }
        } catch (Exception ignored) {
            // Any failure, including a missing activity, cancels the attempt and shows a toast
            // instead of finishing the launch.
            opening.cancel();
            Toast.makeText(context, "目标应用暂不支持此入口", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Snapshots mapText. A recognized share URL opens in the chosen app, refused only when that
     * app is not the URL's owner and cannot handle it; other text becomes an encoded geo query.
     * Success clears mapText only if it is still the same text.
     */
    private void openMap(String packageName) {
        if (mapText == null) return;
        String expected = mapText;
        String owner = SuggestionRules.mapOwner(expected);
        String web = SuggestionRules.firstUrl(expected);
        Intent intent;
        if (web != null && owner != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web)).setPackage(packageName);
            if (!owner.equals(packageName) && intent.resolveActivity(
                    context.getPackageManager()) == null) {
                Toast.makeText(context, "请使用分享链接对应的地图应用",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + Uri.encode(expected))).setPackage(packageName);
        }
        open(intent, packageName, () -> {
            if (Objects.equals(mapText, expected)) mapText = null;
            chooser = false;
            render();
        });
    }

    /**
     * Sends the code for digit-by-digit input with the delay setting, default 100. render runs
     * right after begin, so the code button disappears while the attempt runs.
     */
    private void input() {
        if (inputAttempt.running() || code == null || codeUntil <= now() || locked()) return;
        String digits = code;
        int generation = inputAttempt.begin();
        render();
        var result = new ResultReceiver(main) {
            @Override protected void onReceiveResult(int status, Bundle bundle) {
                if (!inputAttempt.complete(closed, generation)) return;
                // Success clears the code only if no new code arrived meanwhile; failure shows a
                // toast and keeps the code.
                if (status == 1 && Objects.equals(code, digits)) {
                    code = null;
                    smsBody = null;
                } else if (status != 1) {
                    Toast.makeText(context, "输入已停止，请确认目标输入框与键盘",
                            Toast.LENGTH_SHORT).show();
                }
                render();
            }
        };
        Wire.inputDigits(context, digits, settings.getInt("delay", 100), result);
        // After 12 s without an answer the attempt times out and the button returns.
        main.postDelayed(() -> {
            if (inputAttempt.timeout(closed, generation)) {
                render();
                Toast.makeText(context, "输入服务未响应，请检查模块后端",
                        Toast.LENGTH_SHORT).show();
            }
        }, 12_000);
    }

    /**
     * The pending toggle: which camera and which mode, where a null mode means none. It ends on
     * the matching torch callback or after 1.5 s.
     */
    private String requestedTorchCamera;
    private Boolean requestedTorchMode;

    /**
     * Turns on the last camera seen lit when none is lit, or turns off any lit one; with no known
     * camera it does nothing. Only one request is pending at a time.
     */
    private void toggleTorch() {
        if (requestedTorchMode != null) return;
        boolean enable = litCameras.isEmpty();
        String id = enable ? lastTorchCamera : litCameras.iterator().next();
        if (id == null) return;
        try {
            requestedTorchCamera = id;
            requestedTorchMode = enable;
            torchDismissed = false;
            cameras.setTorchMode(id, enable);
            render();
            main.postDelayed(() -> {
                // The timeout clears only a request still pending for the same camera.
                if (id.equals(requestedTorchCamera)) {
                    requestedTorchCamera = null;
                    requestedTorchMode = null;
                    render();
                }
            }, 1_500);
        } catch (Exception ignored) {
            requestedTorchCamera = null;
            requestedTorchMode = null;
            Toast.makeText(context, "手电筒暂不可操作", Toast.LENGTH_SHORT).show();
            render();
        }
    }

    /**
     * Releases only a held lock and ignores release failures.
     */
    private void releaseAwake() {
        if (awakeLock != null && awakeLock.isHeld()) {
            try { awakeLock.release(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Cancels any drag and bumps renderGeneration even when no window exists; removeViewImmediate
     * takes the window down synchronously.
     */
    private void removeView() {
        if (drag != null) drag.cancel();
        ++renderGeneration;
        if (view != null) {
            try { wm.removeViewImmediate(view); } catch (RuntimeException ignored) { }
            view = null;
        }
    }

    /**
     * Any configuration change rebuilds the window, so night mode, density and size changes reach
     * it.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { render(); }
    @Override public void onLowMemory() { }

    /**
     * closed is set first so posted and async callbacks return early, and the broadcast after the
     * restore sends enabled false. Pending posts are dropped and the worker is told to stop before
     * receivers, callbacks and listeners are unregistered and held codes and messages cleared.
     */
    @Override public void close() {
        closed = true;
        restoreRotation();
        publishRotationSettings();
        releaseAwake();
        removeView();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (headsetVolume != null)
            headsetVolume.close();
        if (registered) {
            context.unregisterReceiver(receiver);
            context.unregisterComponentCallbacks(this);
        }
        if (clipboard != null) clipboard.removePrimaryClipChangedListener(clipListener);
        if (cameras != null) cameras.unregisterTorchCallback(torchCallback);
        if (audio != null) audio.unregisterAudioDeviceCallback(audioCallback);
        code = null;
        smsBody = null;
        displayedSmsBody = null;
        link = null;
        mapText = null;
        notices.clear();
    }
}
