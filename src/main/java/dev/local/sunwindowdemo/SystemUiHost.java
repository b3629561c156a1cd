/*
 * Runs a set of overlay windows on the default display from one shared instance: two corner hot
 * zones, a fan menu that follows a corner swipe, a full app panel, an "opening" wait card and
 * several window-control bars. Backend status frames arrive through a broadcast receiver and
 * `Wire.listen`, and `receiveFrame` turns them into state fields. `publish` then broadcasts that
 * state, with Binder channels for callbacks, to each launcher target and to SystemUI. `start`
 * creates the `live` instance, `initialize` registers every receiver and begins polling, and
 * `cleanup` undoes all of it. Overlay state is changed on the `main` handler; binder callbacks,
 * the settings worker and the catalog thread post their results back to it.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a themed window context, so `getSystemService(WindowManager.class)` returns a manager
 * whose added views belong to that context's overlay type. It registers itself on the application
 * context as a `ComponentCallbacks` so configuration changes reach `onConfigurationChanged`.
 */
public final class SystemUiHost extends ContextWrapper implements ComponentCallbacks {
    /**
     * Key of a JVM system property that carries a JSON environment snapshot between host instances
     * in the same process. `shareCompanionEnvironment` writes it in standalone mode and
     * `updateCompanionEnvironment` reads it when delegated; both sides reject text longer than
     * 8192 characters.
     */
    private static final String COMPANION_ENVIRONMENT = "dev.nativecomplements.window.companion.environment.v1";
    /**
     * How long an up-navigation block lasts once a newer frame asks for one; the swipe channel and
     * `publish` compare the current clock against the deadline derived from it.
     */
    private static final long NAV_STATE_MS = 2500L;
    /**
     * The single started host. `start` returns early while it is set, and `cleanup` clears it only
     * when it still points at the instance being cleaned.
     */
    static volatile SystemUiHost live;
    /**
     * Set in `initialize` and cleared by `cleanup` or a failed start; catalog results from
     * `loadApps` are dropped while it is false.
     */
    static volatile boolean connected;
    /**
     * Holds the latest message passed to `touchLog`, even after that method stops writing to
     * logcat.
     */
    static volatile String lastTouch = "尚未收到角落触摸";

    /**
     * Calls the hidden `setTrustedOverlay` through reflection. Any failure becomes an
     * `IllegalStateException`, which lets `start` probe once on a throwaway params object before
     * creating any window.
     */
    static void trust(WindowManager.LayoutParams p) {
        try {
            WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay").invoke(p);
        } catch (Exception e) { throw new IllegalStateException("trusted overlay preflight", e); }
    }
    /**
     * True once settings have been read at least once, from the provider or from cached prefs, and
     * until `cleanup` runs.
     */
    boolean ready() { return settingsReady && !cleaned; }
    /**
     * Window type shared by `overlayContext` and every `params` call; a window context is tied to
     * one type, so the two values must stay equal.
     */
    static final int OVERLAY_TYPE = 2017;

    /**
     * A single thread serializes provider reads and target saves, so a save and its read-back
     * never overlap a `loadSettings` call. `cleanup` shuts it down with `shutdownNow`.
     */
    private final ExecutorService settingsWorker = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Reloads only when the sender's shared uid matches the installed uid of `Wire.PKG`. A
            // missing package or an unavailable sender uid throws, and the exception drops the
            // broadcast.
            try { if (getSentFromUid() == getPackageManager().getApplicationInfo(Wire.PKG, 0).uid) loadSettings(); }
            catch (Exception ignored) {}
        }
    };
    private final BroadcastReceiver queryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // A launcher or this app itself can ask for a forced publish, so the asker receives
            // the full current state even when nothing has changed since the last broadcast.
            try { int uid = getSentFromUid();
                if (LauncherTargets.isLauncherUid(SystemUiHost.this, uid) || uid == getApplicationInfo().uid) publish(true);
            } catch (Exception ignored) {}
        }
    };
    /**
     * Asks the backend for `STATUS` every 750 ms while the screen is interactive. When the host is
     * cleaned or the screen is off, the loop clears `polling` and ends, so `resumePoll` can start
     * it again later. While delegated it also re-reads the owner environment on each tick, because
     * that snapshot counts as stale after 2500 ms.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (cleaned || !getSystemService(PowerManager.class).isInteractive()) { polling = false; return; }
        if (delegatedToStandalone) updateCompanionEnvironment();
        Wire.send(SystemUiHost.this, "STATUS"); main.postDelayed(this, 750L);
    }};
    /**
     * Kept as one instance so `prefListener` can remove a pending reload before posting it again,
     * which merges a burst of pref changes into one `reloadSettings`.
     */
    private final Runnable reload = this::reloadSettings;
    /**
     * The same Binder object goes into every state broadcast under the "lease" key.
     */
    private final Binder lease = new Binder();
    private String systemOverlayTitle = "";
    /**
     * Back callbacks are registered when the panel or the open-wait window attaches and
     * unregistered when it detaches; they mirror the `KEYCODE_BACK` handling in each root view.
     */
    private final android.window.OnBackInvokedCallback panelBack = this::backPanel;
    private final android.window.OnBackInvokedCallback openWaitBack = this::cancelOpenWait;
    private OnBackInvokedDispatcher panelDispatcher, openWaitDispatcher;

    /**
     * Gesture state machine fed by `cornerInput`. `removeHot` abandons it, and so does a failed
     * pilfer.
     */
    private final CornerGesture cornerGesture = new CornerGesture();
    /**
     * Volatile because `publish` writes it on the main thread while `cornerInput` reads it on the
     * input path. Null means corner gestures are off.
     */
    private volatile CornerGesture.Area cornerArea;
    /**
     * Down time of the gesture currently driving the fan; `cornerUi` ignores posted events from
     * any other gesture.
     */
    private long cornerUiDown;
    /**
     * Task ids are -1 when there is no such window. `publishedHidden` starts at -2 so that it
     * differs from the -1 "nothing hidden" value.
     */
    private int activeTask = -1, pinnedTask = -1, publishedHidden = -2;
    /**
     * Last backend state string. Code compares it with "active", "recovery" and "conflict", and
     * `dropAvailable` also reads it.
     */
    private volatile String backendState = "";
    /**
     * Channel handed to SystemUI in each state broadcast. `onTransact` runs on a binder thread, so
     * the state change it carries is posted to `main`.
     */
    private final Binder dropChannel = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1..4 fall through to the default Binder handling, such as interface
            // queries.
            if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
            int caller;
            try {
                caller = Binder.getCallingUid();
                // Rejects any caller whose uid is not SystemUI's; a failed package lookup also
                // rejects.
                if (caller != getPackageManager().getApplicationInfo("com.android.systemui", 0).uid) return false;
            } catch (Exception e) { return false; }
            // Checks the interface token that `BackBridge.CHANNEL` writers put first. A mismatch
            // throws instead of reading any field.
            data.enforceInterface(BackBridge.CHANNEL);
            // Only code 4 is handled: SystemUI reports whether its screenshot UI is showing.
            if (code != 4) return false;
            boolean shown = data.readBoolean();
            data.enforceNoDataAvail();
            // Hiding the fan and hot zones while a screenshot shows keeps them off the capture;
            // `refresh` restores them when it goes away.
            main.post(() -> { screenshotVisible = shown; updateOverlayPriority();
                if (shown) { hideFan(); removeHot(); } else refresh(); });
            return true;
        }
    };
    /**
     * Channel handed to launchers. Only callers whose uid `LauncherTargets` recognises as a
     * launcher, and that pass a reply parcel, get an answer.
     */
    private final Binder swipeChannel = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 requests a swipe-to-mini for a task, code 2 asks whether up navigation is blocked.
            if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
            if (reply == null || !LauncherTargets.isLauncherUid(SystemUiHost.this, Binder.getCallingUid())) return false;
            data.enforceInterface(SwipeMini.CHANNEL);
            if (code == 2) {
                data.enforceNoDataAvail();
                // Example: a frame at t=10 000 ms sets the deadline to 12 500, so a query at 11
                // 000 on an unlocked, lit screen answers true, while one at 13 000 answers false.
                boolean blocked = SystemClock.elapsedRealtime() < navigationBlockUntil
                    && getSystemService(PowerManager.class).isInteractive()
                    && !getSystemService(KeyguardManager.class).isKeyguardLocked();
                reply.writeNoException();
                reply.writeBoolean(blocked);
                return true;
            }
            // Fields are read in the order the launcher writes them: task id, card rectangle,
            // corner radius. Extra trailing data makes `enforceNoDataAvail` throw.
            int task = data.readInt();
            RectF card = data.readTypedObject(RectF.CREATOR);
            float radius = data.readFloat();
            data.enforceNoDataAvail();
            // Clears the launcher's identity so the task queries and broadcasts in `swipeMini` run
            // as this process; the `finally` block restores it even when `swipeMini` throws.
            long ident = Binder.clearCallingIdentity();
            boolean accepted;
            try { accepted = swipeMini(task, card, radius); }
            finally { Binder.restoreCallingIdentity(ident); }
            reply.writeNoException();
            reply.writeBoolean(accepted);
            return true;
        }
    };

    /**
     * Every overlay view and most state fields are changed only through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Config config;
    private WindowManager wm;
    /**
     * `left` and `right` are the hot zones, `panel` is the app panel's root, and `menuContent` is
     * the `AppList` view inside it; each is null while that window is absent.
     */
    private View left, right, panel, menuContent, openWait;
    private ImageView openWaitIcon;
    private FanView fan;
    /**
     * Snapshot of the last broadcast values. `publish(false)` compares against it and skips
     * broadcasts when nothing changed.
     */
    private int[] published, publishedHandles;
    private int publishedWidth, publishedHeight;
    private boolean publishedSwipeHint;
    private boolean immersive, cleaned, publishedEnabled, publishedImmersive, publishedBlockUp;
    private boolean publishedDrop, publishedSwipe;
    private boolean settingsReady, keyboard, systemFocus, screenshotVisible, polling, normalOccupied;
    private boolean delegatedToStandalone;
    /**
     * Tracks the token and package of the current open request and decides whether a frame keeps,
     * hides or rebuilds the wait card.
     */
    private final OpenWaitState openWaitState = new OpenWaitState();
    /**
     * Volatile because the swipe channel reads and writes them on binder threads.
     */
    private volatile long lastSwipe, navigationBlockUntil;
    /**
     * `lastOpen` gives `launch` a 500 ms debounce. `navigationSequence` is the highest frame
     * sequence applied so far, so older frames cannot reset the navigation block.
     */
    private long lastOpen, navigationSequence;
    /**
     * `lastSelection` is -1 when no fan item is selected. `settingsFailures` counts consecutive
     * read failures for the backoff, and `touchLogs` limits logcat output to 50 lines.
     */
    private int lastSelection = -1, settingsFailures, touchLogs;
    private WindowControls controls, miniControls;
    /**
     * One instance, so `contactSwitchChanged` can drop a queued copy before posting a fresh one.
     */
    private final Runnable publishContacts = () -> { if (controls != null) controls.updateContactInput(); publish(false); };
    private ContactSwitchBar contacts;
    /**
     * Copy of the last companion broadcast; `updateCompanionEnvironment` uses it only while
     * `SuggestionEnvironment.fresh` accepts it.
     */
    private Intent companionFacts;
    /**
     * Elapsed time of the last ready standalone frame that carried foreground facts. Zero stops
     * `shareCompanionEnvironment` from publishing.
     */
    private long ownerEnvironmentAt;
    /**
     * `Integer.MAX_VALUE` means the frame reported no keyboard top.
     */
    private int suggestionImeTop = Integer.MAX_VALUE;
    private final Runnable expireCompanionFacts = this::updateCompanionEnvironment;
    private final BroadcastReceiver companionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Drops anything whose sender uid is not 1000 or whose protocol extra is not 16.
            if (getSentFromUid() != Process.SYSTEM_UID
                    || intent.getIntExtra("protocol", 0) != Wire.PROTOCOL) return;
            receiveCompanionEnvironment(intent);
        }
    };
    private final BroadcastReceiver backendReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (getSentFromUid() != Process.SYSTEM_UID
                    || intent.getIntExtra("protocol", 0) != Wire.PROTOCOL) return;
            // `Wire.acceptBackend` receives the frame before `receiveFrame` applies it to the
            // overlays.
            Wire.acceptBackend(intent);
            receiveFrame(intent);
        }
    };
    /**
     * App catalog, replaced as a whole by the newest `loadApps` result; `showPanel` refuses to
     * open while it is empty.
     */
    private List<AppCatalog.App> all = List.of();
    /**
     * `foreground` is matched against the blocked list in `allowed`. Both values are reset to
     * empty when the backend is not ready.
     */
    private String foreground = "", fullscreenApp = "";
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (p, k) -> { main.removeCallbacks(reload); main.post(reload); };
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Screen-on only restarts polling. Screen-off and user-present close all transient UI
            // and clear the navigation block.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) { resumePoll(); return; }
            navigationBlockUntil = 0; cancelOpenWait(); hideFan(); hidePanel(); removeHot();
            if (controls != null) hideControls();
            refresh(); Wire.send(SystemUiHost.this, "STATUS");
            // Screen-off also cancels the queued poll; `polling` must be cleared with it, or
            // `resumePoll` would never start the loop again.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) { main.removeCallbacks(poll); polling = false; }
            else resumePoll();
        }
    };
    /**
     * The `polling` flag keeps two poll loops from running at once when screen-on, user-present
     * and start overlap.
     */
    private void resumePoll() {
        if (!cleaned && !polling) { polling = true; main.post(poll); }
    }
    /**
     * Requires loaded settings and a passing `WindowHostPolicy` check: enabled, backend ready, not
     * cleaned, no screenshot, no system focus. The screen must be on, and `Rules.blocked` must
     * pass for keyguard, landscape, keyboard and foreground. A missing keyguard manager counts as
     * locked.
     */
    private boolean allowed() {
        if (config == null || !settingsReady || !WindowHostPolicy.cornerConfigured(config.enabled(), backendReady, cleaned,
                screenshotVisible, systemFocus) || !getSystemService(PowerManager.class).isInteractive()) return false;
        KeyguardManager kg = getSystemService(KeyguardManager.class);
        return !Rules.blocked(kg == null || kg.isKeyguardLocked(), getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE, config.landscapeOff(), keyboard,
                config.keyboardOff(), config.blocked().contains(foreground));
    }
    /**
     * Rounds to the nearest pixel; for example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    private int dp(float v) { return (int) (getResources().getDisplayMetrics().density * v + .5f); }
    /**
     * In landscape it uses the navigation-bar inset as currently shown, which is 0 when the bar is
     * hidden. In portrait it uses the inset even when hidden, so the fan keeps clear of the bar
     * area.
     */
    private int bottom() { WindowMetrics m = wm.getCurrentWindowMetrics(); var insets = m.getWindowInsets();
        return m.getBounds().width() > m.getBounds().height() ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                : insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom; }
    /**
     * Every overlay window shares this type, a translucent format, no inset fitting, a common
     * title and the trusted-overlay flag. `trust` throws if the flag cannot be set.
     */
    private WindowManager.LayoutParams params(int w, int h, int flags) {
        var p = new WindowManager.LayoutParams(w, h, OVERLAY_TYPE, flags, PixelFormat.TRANSLUCENT);
        p.setFitInsetsTypes(0); p.setTitle("NativeComplements-window-menu"); trust(p); return p;
    }
    void refresh() {
        // When corners are not allowed, the panel stays open only during a screenshot or system
        // focus; `updateOverlayPriority` makes it non-focusable and non-touchable until then.
        if (!allowed()) { hideFan(); if (panel != null && !screenshotVisible && !systemFocus) hidePanel(); removeHot(); return; }
        // Hot zones exist only in non-standalone mode and once `BackBridge` reports the corner
        // ready; otherwise any present ones are removed.
        if (!ModuleIdentity.CURRENT.standalone() && BackBridge.cornerReady) {
            if (left == null) addHot(false);
            if (right == null) addHot(true);
        } else removeHot();
        publish(false);
    }
    /**
     * A hot zone is a non-touchable marker `heat` dp square in a bottom corner; touches reach the
     * host through `cornerInput` instead. If adding fails, the field stays null, so the next
     * `refresh` tries again.
     */
    private void addHot(boolean r) {
        var hot = new HotspotView(this, r, config.showHeat());
        hot.setContentDescription(r ? "右侧角落启动热区" : "左侧角落启动热区");
        hot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        var p = params(dp(config.heat()), dp(config.heat()),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        p.gravity = (r ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM; p.y = 0;
        p.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // The rectangles that `publish` sends are read from the view's on-screen position, so each
        // layout change publishes again.
        hot.addOnLayoutChangeListener((v, l, t, rr, b, ol, ot, or, ob) -> publish(false));
        try { wm.addView(hot, p); if (r) right = hot; else left = hot; }
        catch (RuntimeException ignored) { android.util.Log.w("CornerLauncher", "hot-zone-add-failed"); }
    }
    private void showFan(boolean r, View hot) {
        if (panel != null || openWait != null || !allowed()) return;
        // Shows at most `fanCount` targets, in the configured order; keys that no longer resolve
        // were already dropped by `selectedTargets`.
        var selected = selectedTargets(); var buttons = selected.subList(0, Math.min(config.fanCount(), selected.size()));
        Diagnostics.event(this, "systemui", "fan_shown");
        fan = new FanView(this, buttons, r, dp(config.icon()), dp(config.radius()), bottom(), config.selectionDistance()); lastSelection = -1;
        var p = params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 280);
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        p.windowAnimations = 0;
        // The haptic runs only after the window is added. On failure, `fan` is reset so later
        // events do not treat a missing window as shown.
        try { wm.addView(fan, p); hot.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); }
        catch (RuntimeException e) { fan = null; touchLog("菜单窗口创建失败：" + e.getClass().getSimpleName()); }
    }
    private void hideFan() { if (fan != null) { remove(fan); fan = null; } lastSelection = -1; }
    /**
     * Removal errors, such as a view already gone, are swallowed so the hide paths can run in any
     * order.
     */
    private void remove(View v) { try { if (wm != null) wm.removeViewImmediate(v); } catch (RuntimeException ignored) {} }
    /**
     * Clearing `cornerArea` and abandoning the gesture stops `cornerInput` from acting on zones
     * that no longer exist.
     */
    private void removeHot() { cornerArea = null; cornerGesture.abandon();
        if (left != null) { remove(left); left = null; } if (right != null) { remove(right); right = null; } publish(false); }
    /**
     * Collects up to two hot-zone rectangles as left, top, right, bottom screen coordinates, left
     * zone first. It adds the protected handle rectangles of the control bars and broadcasts the
     * state to each launcher target and to SystemUI. Without `force`, the broadcast is skipped
     * when every value equals the last one sent.
     */
    void publish(boolean force) {
        int[] values = new int[8]; int count = 0;
        boolean enabled = !ModuleIdentity.CURRENT.standalone() && allowed()
                && panel == null && openWait == null;
        boolean drop = false;
        if (enabled) for (View v : new View[] { left, right }) if (v != null && v.isAttachedToWindow() && v.isLaidOut()) {
            int[] xy = new int[2]; v.getLocationOnScreen(xy);
            values[count++] = xy[0]; values[count++] = xy[1];
            values[count++] = xy[0] + v.getWidth(); values[count++] = xy[1] + v.getHeight();
        }
        Rect area = wm == null ? new Rect() : wm.getCurrentWindowMetrics().getBounds();
        // The gesture area is created only when both zones are laid out (8 values); with a single
        // zone, corner gestures stay off.
        cornerArea = enabled && count == values.length && BackBridge.cornerReady
                ? new CornerGesture.Area(area.width(), area.height(), dp(config.heat()),
                    dp(config.distance()), ViewConfiguration.getLongPressTimeout()) : null;
        // Handles are appended in a fixed order: normal controls, then mini controls, then
        // contacts. For example, 4 ints from controls, 0 from mini and 4 from contacts give an
        // 8-int array.
        int[] cornerHandles = controls == null ? new int[0] : controls.protectedRects();
        int[] miniHandles = miniControls == null ? new int[0] : miniControls.protectedRects();
        int[] contactHandles = contacts == null ? new int[0] : contacts.protectedRects();
        int[] allHandles = Arrays.copyOf(miniHandles, miniHandles.length + contactHandles.length);
        System.arraycopy(contactHandles, 0, allHandles, miniHandles.length, contactHandles.length);
        cornerHandles = Arrays.copyOf(cornerHandles, cornerHandles.length + allHandles.length);
        System.arraycopy(allHandles, 0, cornerHandles, cornerHandles.length - allHandles.length, allHandles.length);
        // Trims unused slots; with one zone laid out, `values` becomes 4 ints.
        values = Arrays.copyOf(values, count);
        if (extras != null) {
            int[] barrageAreas = Arrays.copyOf(values, values.length + cornerHandles.length);
            System.arraycopy(cornerHandles, 0, barrageAreas, values.length, cornerHandles.length);
            // When delegated, the extras receive the owner's rectangles from
            // `updateCompanionEnvironment` instead of these local ones.
            if (!delegatedToStandalone) extras.protectedRects(barrageAreas);
            shareCompanionEnvironment(barrageAreas);
            if (delegatedToStandalone) updateCompanionEnvironment();
        }
        // The state counts as enabled when hot zones are shown or any control handle exists. For
        // example, with corners blocked but a 4-int control handle present, it is still true.
        enabled = (enabled && count > 0) || cornerHandles.length > 0;
        Rect realDisplay = wm == null ? new Rect() : wm.getCurrentWindowMetrics().getBounds();
        // Launchers are told to hide the active window's task only when `hideRecents` is set;
        // otherwise -1.
        int hidden = config != null && config.hideRecents() ? activeTask : -1;
        boolean swipe = config != null && config.enabled() && config.swipeMini();
        // The swipe hint defaults to shown before any config exists.
        boolean tip = config == null || config.swipeMiniHint();
        boolean blockUp = SystemClock.elapsedRealtime() < navigationBlockUntil;
        if (!force && publishedBlockUp == blockUp && publishedSwipe == swipe && publishedSwipeHint == tip
                && publishedImmersive == immersive && publishedHidden == hidden
                && publishedDrop == drop && publishedEnabled == enabled
                && publishedWidth == realDisplay.width() && publishedHeight == realDisplay.height()
                && Arrays.equals(published, values) && Arrays.equals(publishedHandles, cornerHandles)) return;
        publishedBlockUp = blockUp; publishedDrop = drop; publishedHidden = hidden; publishedImmersive = immersive; publishedSwipe = swipe; publishedSwipeHint = tip; publishedEnabled = enabled;
        publishedWidth = realDisplay.width(); publishedHeight = realDisplay.height();
        published = values.clone();
        publishedHandles = cornerHandles.clone();
        // All values travel as extras of one intent, and the three Binder channels ride in a
        // bundle alongside them.
        var intent = new Intent(LauncherGuard.STATE).putExtra("enabled", enabled)
                .putExtra("width", realDisplay.width()).putExtra("height", realDisplay.height())
                .putExtra("rects", values);
        intent.putExtra("swipeMini", swipe).putExtra("swipeMiniHint", tip);
        intent.putExtra("handleRects", cornerHandles)
                .putExtra("immersive", immersive).putExtra("hiddenTask", hidden).putExtra("dropEnabled", drop).putExtra("blockUpNavigation", blockUp)
                .putExtra("density", getResources().getDisplayMetrics().density);
        var channel = new Bundle(); channel.putBinder("lease", lease); channel.putBinder("dropChannel", dropChannel);
        channel.putBinder("swipeChannel", swipeChannel);
        intent.putExtras(channel);
        // Shares this sender's identity so receivers can check it through `getSentFromUid`. Each
        // package receives its own intent copy with the package set explicitly.
        var options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle();
        for (String packageName : LauncherTargets.targets(this)) sendBroadcast(new Intent(intent).setPackage(packageName), null, options);
        sendBroadcast(new Intent(intent).setPackage("com.android.systemui"), null, options);
    }

    private List<ShortcutTarget> selectedTargets() {
        var list = new ArrayList<ShortcutTarget>();
        // Keys that no longer resolve against the catalog are skipped, and the configured order is
        // kept.
        for (String key : config.targets()) { var target = ShortcutTarget.fromKey(this, key, all); if (target != null) list.add(target); }
        return list;
    }
    /**
     * Labels are cut to 200 characters before validation. On the worker thread, the keys are
     * validated, sent to the provider's "targets" call, read back and copied into the local prefs.
     * Any failure reports false.
     */
    private void saveTargets(List<ShortcutTarget> targets, Consumer<Boolean> done) {
        var keys = new ArrayList<String>(); var labels = new ArrayList<String>();
        for (ShortcutTarget target : targets) { keys.add(target.key());
            labels.add(target.label.length() > 200 ? target.label.substring(0, 200) : target.label); }
        View owner = panel; settingsWorker.execute(() -> {
            boolean saved = false;
            try { Config.validateTargets(keys, labels);
                var request = new Bundle(); request.putStringArrayList("targets", keys); request.putStringArrayList("labels", labels);
                var response = getContentResolver().call(Uri.parse("content://" + ConfigProvider.AUTHORITY), "targets", null, request);
                if (response == null || !response.getBoolean("saved")) throw new IllegalStateException("settings save");
                var snapshot = getContentResolver().call(Uri.parse("content://" + ConfigProvider.AUTHORITY), "read", null, null);
                if (snapshot == null) throw new IllegalStateException("settings read after save");
                ConfigProvider.copy(snapshot, config.prefs); saved = true;
            } catch (Exception Ignored) {}
            boolean result = saved;
            // The result reaches the caller only if the same panel instance is still open. A panel
            // closed or reopened meanwhile does not receive another panel's result.
            main.post(() -> { if (!cleaned && panel == owner) done.accept(result); });
        });
    }

    /**
     * Opens only with no fan, no panel and no wait card, while corners are allowed and the catalog
     * is loaded. A tap on the transparent root closes it; taps on the content are swallowed by an
     * empty listener.
     */
    private void showPanel() {
        if (panel != null || openWait != null || !allowed()) return;
        if (all.isEmpty()) { Toast.makeText(this,
            "应用列表正在加载，请稍后重试", Toast.LENGTH_SHORT).show(); return; }
        var root = new FrameLayout(this) {
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                // Back is taken on key up only, and both key actions are consumed so the down
                // event does not reach other windows.
                if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_UP) backPanel(); return true; }
                return super.dispatchKeyEvent(e);
            }
        };
        root.setBackgroundColor(0);
        root.setOnClickListener(v -> hidePanel());
        View windowContent = AppList.create(this, all, selectedTargets(), target -> {
            hidePanel(); launch(target.key(), false);
        }, this::saveTargets, quick == null ? List.of() : quick.entries(), this::quickAction);
        menuContent = windowContent; AppList.blur(windowContent, config.menuBlur());
        windowContent.setOnClickListener(v -> {});
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Rect realDisplay = metrics.getBounds();
        Geometry.Placement placement = AppList.placement(this, metrics);
        // Placement is in display coordinates and the scale applies to the size. For example, x =
        // 120 on a display whose left is 0 gives a left margin of 120.
        FrameLayout.LayoutParams content = new FrameLayout.LayoutParams(
            Math.round(placement.width() * placement.scale()),
            Math.round(placement.height() * placement.scale()), Gravity.LEFT | Gravity.TOP);
        content.leftMargin = Math.round(placement.x() - realDisplay.left);
        content.topMargin = Math.round(placement.y() - realDisplay.top);
        root.addView(windowContent, content);
        var p = params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 256);
        p.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        p.windowAnimations = 0;
        // `panel` is set before `addView` so the attach callback and `publish` see it; the catch
        // block clears it again if adding fails.
        panel = root; root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                panelDispatcher = view.findOnBackInvokedDispatcher();
                if (panelDispatcher != null) panelDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, panelBack);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (panelDispatcher != null) { panelDispatcher.unregisterOnBackInvokedCallback(panelBack); panelDispatcher = null; }
            }
        });
        root.setAlpha(0f);
        // `updateOverlayPriority` and `publish` run after the add, so an open panel switches
        // corners off for the launchers.
        try { wm.addView(root, p); root.animate().alpha(1f).setDuration(150).start(); updateOverlayPriority(); publish(false); }
        catch (RuntimeException e) { panel = null; menuContent = null; Toast.makeText(this, "应用面板打开失败", Toast.LENGTH_SHORT).show(); }
    }
    /**
     * `AppList.back` returns true when the content handled back by itself; only otherwise does the
     * panel close.
     */
    private void backPanel() { if (menuContent == null || !AppList.back(menuContent)) hidePanel(); }
    private void hidePanel() {
        // The keyboard is hidden with the panel's window token, before removal makes that token
        // invalid.
        if (panel != null) { var imm = getSystemService(android.view.inputmethod.InputMethodManager.class); if (imm != null) imm.hideSoftInputFromWindow(panel.getWindowToken(), 0); remove(panel); panel = null; menuContent = null; updateOverlayPriority(); publish(false); }
    }
    void quickAction(String action) { if (quick != null) quick.action(action); }
    private IntentFilter settingsFilter() {
        return new IntentFilter(ConfigProvider.CHANGED);
    }

    /**
     * Acts only on frames that carry "waitingOpen". `OpenWaitState.update` returns KEEP when the
     * same wait is still current, HIDE to remove it, and anything else to rebuild the card.
     */
    private void updateOpenWait(Intent intent) {
        if (!intent.hasExtra("waitingOpen")) return; String token = intent.getStringExtra("waitingToken");
        String pkg = intent.getStringExtra("waitingPackage");
        boolean active = intent.getBooleanExtra("waitingOpen", false);
        boolean idValid = Wire.validToken(token) && Wire.allowedPackage(pkg);
        // The card shows only for a valid token and package, with the feature enabled and the
        // screen on and unlocked.
        boolean visible = active && idValid && ready() && config.enabled()
            && getSystemService(PowerManager.class).isInteractive()
            && !getSystemService(KeyguardManager.class).isKeyguardLocked();
        var change = openWaitState.update(true, active, idValid, visible, token, pkg);
        if (change == OpenWaitState.Change.KEEP) return;
        removeOpenWait();
        if (change == OpenWaitState.Change.HIDE) return;
        var root = new FrameLayout(this) { @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) cancelOpenWait(); return true; }
            return super.dispatchKeyEvent(event);
        }};
        root.setOnClickListener(v -> cancelOpenWait());
        var card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
        card.setPadding(dp(32), dp(28), dp(32), dp(28));
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        var background = new GradientDrawable(); background.setColor(dark ? 0xff171717 : 0xfff0f0f0);
        background.setCornerRadius(dp(24)); card.setBackground(background); card.setOnClickListener(v -> {});
        var icon = new ImageView(this); openWaitIcon = icon; String label = "";
        // Icon and label come from the catalog if the package is in it; `loadApps` fills the icon
        // in later through `openWaitIcon`.
        for (var app : all) if (pkg.equals(app.pkg)) { icon.setImageDrawable(app.icon); label = app.label; break; }
        icon.setContentDescription(label); card.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
        var progress = new ProgressBar(this);
        var progressParams = new LinearLayout.LayoutParams(dp(28), dp(28)); progressParams.topMargin = dp(20);
        card.addView(progress, progressParams);
        var text = new TextView(this); text.setText("正在打开…"); text.setTextSize(14f);
        text.setTextColor(dark ? 0xffffffff : 0xff000000);
        var textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12); card.addView(text, textParams);
        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                openWaitDispatcher = view.findOnBackInvokedDispatcher();
                if (openWaitDispatcher != null) openWaitDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, openWaitBack);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (openWaitDispatcher != null) { openWaitDispatcher.unregisterOnBackInvokedCallback(openWaitBack); openWaitDispatcher = null; }
            }
        });
        var p = params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 256);
        p.setTitle("NativeComplements-opening"); p.windowAnimations = 0; openWait = root;
        // If adding fails, `hideOpenWait` resets the state so no active wait is left without a
        // window.
        try { wm.addView(root, p); updateOverlayPriority(); }
        catch (RuntimeException ignored) { hideOpenWait(); }
        // After 13 s the request is cancelled, but only if the token is still the current one; a
        // newer wait is left alone.
        main.postDelayed(() -> { if (openWaitState.timeoutMatches(token)) cancelOpenWait(); }, 13_000L);
    }

    private void removeOpenWait() {
        if (openWait != null) { remove(openWait); openWait = null; }
        openWaitIcon = null; updateOverlayPriority();
    }
    private void hideOpenWait() { openWaitState.hide(); removeOpenWait(); }
    private void cancelOpenWait() {
        // `cancel` returns the pending request, if any, so the backend can be told to cancel that
        // package and token.
        var request = openWaitState.cancel(); removeOpenWait();
        if (request != null) Wire.send(this, "CANCEL_OPEN", request.pkg(), -1, request.token(), false);
    }
    /**
     * Needs loaded settings, a `WindowHostPolicy` check on the notification-window setting,
     * backend readiness and state, and a lit, unlocked screen.
     */
    boolean notificationWindowReady() { return ready() && WindowHostPolicy.notificationConfigured(config.enabled(),
        config.notificationWindow(), backendReady, backendState) && getSystemService(PowerManager.class).isInteractive()
        && !getSystemService(KeyguardManager.class).isKeyguardLocked(); }
    String notificationForegroundPackage() { try {
        // Returns the package at the top of the newest of up to three tasks, skipping the active
        // and pinned window tasks. Returns null when none remain or the query throws.
        var tasks = getSystemService(ActivityManager.class).getRunningTasks(3); if (tasks.isEmpty()) return null;
        for (ActivityManager.RunningTaskInfo task : tasks) { if (task.topActivity == null
            || task.taskId > 0 && (task.taskId == activeTask || task.taskId == pinnedTask)) continue;
            return task.topActivity.getPackageName(); } return null;
    } catch (RuntimeException ignored) { return null; } }
    void openNotification(android.service.notification.StatusBarNotification notification,
        PendingIntent pending, Intent fill) {
        // Hops to the main thread, because the result receiver and the overlay teardown both use
        // `main`.
        if (Looper.myLooper() != main.getLooper()) { main.post(() -> openNotification(notification, pending, fill)); return; }
        cancelOpenWait(); hideFan(); hidePanel();
        // The `completed` flag makes the receiver act once, even if both the backend and the
        // fallback below send a result.
        var callback = new ResultReceiver(main) { private boolean completed;
            @Override protected void onReceiveResult(int code, Bundle data) {
                if (completed) return; completed = true;
                // Result code 1 or a superseded flag means the backend handled or replaced this request.
                if (code == 1 || data != null
                    && data.getBoolean("superseded")) return;
                try { if (data != null && data.getBoolean("dispatched")) {
                    int task = data.getInt("taskId", -1);
                    // A dispatched result without a valid task id, or without reorder permission,
                    // counts as a failure and shows the error toast.
                    if (task < 0 || checkSelfPermission("android.permission.REORDER_TASKS") != PackageManager.PERMISSION_GRANTED)
                        throw new IllegalStateException("notification target unavailable after dispatch");
                    getSystemService(ActivityManager.class).moveTaskToFront(task, 0);
                } else { var options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(3);
                pending.send(SystemUiHost.this, 0, fill, null, null, null, options.toBundle()); }
                } catch (Exception e) { android.util.Log.w("NativeComplements", "NOTIFICATION_WINDOW_FAILED "
                    + e.getClass().getSimpleName()); Toast.makeText(SystemUiHost.this,
                    "通知页面打开失败，请从应用内查看", Toast.LENGTH_LONG).show(); }
            }
        };
        try { Wire.openNotification(this, notification.getPackageName(), pending, fill, callback); }
        catch (RuntimeException fatal) { callback.send(0, null); }
    }
    /**
     * When this app is still on top, it retries every 32 ms, up to 20 times (about 640 ms), so the
     * task behind it can come forward. `fromPanel` silences the guidance toasts.
     */
    private void floatCurrent(int attempt, boolean fromPanel) {
        if (!ready() || !WindowHostPolicy.slotConfigured(config.enabled(), backendReady, dropAvailable())
                || getSystemService(KeyguardManager.class).isKeyguardLocked()) { Toast.makeText(this, "请先启用小窗控制，并留出默认小窗位置", Toast.LENGTH_SHORT).show(); return; }
        try { var tasks = getSystemService(ActivityManager.class).getRunningTasks(1);
            if (tasks.isEmpty() || tasks.get(0).topActivity == null) return;
            var task = tasks.get(0); String pkg = task.topActivity.getPackageName();
            if (Wire.PKG.equals(pkg) && attempt < 20) { main.postDelayed(() -> floatCurrent(attempt + 1,
                fromPanel), 32L); return; }
            // The task's display id is read through reflection, and
            // `WindowHostPolicy.currentTarget` decides whether this task can become a window.
            boolean allowed = WindowHostPolicy.currentTarget(ActivityManager.RunningTaskInfo.class.getField("displayId").getInt(task),
                Wire.PKG.equals(pkg),
                "com.android.systemui".equals(pkg) || "com.android.systemui".equals(pkg),
                LauncherTargets.isLauncher(pkg), Wire.allowedPackage(pkg));
            if (!allowed) { if (!fromPanel) Toast.makeText(this, "请先打开要转换的小窗应用", Toast.LENGTH_SHORT).show(); return; }
            if (config.windowExcludedPackages().contains(pkg)) { if (!fromPanel) Toast.makeText(this, "此应用已设为不以小窗打开", Toast.LENGTH_SHORT).show(); return; }
            if (activeTask > 0 && task.taskId == activeTask) { if (!fromPanel) Toast.makeText(this,
                "当前应用已经是小窗", Toast.LENGTH_SHORT).show(); return; }
            // Any pending open wait is cancelled before the backend is asked to turn the task into
            // a window under a new token.
            cancelOpenWait(); Wire.send(this, "GESTURE", pkg, task.taskId, Wire.token(), false);
        } catch (Exception e) { Toast.makeText(this, "当前应用转换失败，请稍后重试", Toast.LENGTH_SHORT).show(); }
    }

    private void launch(String key, boolean longPressStep) {
        if (!allowed()) return;
        long now = SystemClock.elapsedRealtime();
        // Example: a second launch 300 ms after the first returns here. The timestamp updates
        // before the key is resolved, so an unresolved key still starts the 500 ms wait.
        if (now - lastOpen < 500) return; lastOpen = now;
        var target = ShortcutTarget.fromKey(this, key, all); if (target == null) return;
        // Quick targets run their action at once and skip both the delay and the backend check.
        if (target.quick) { hidePanel(); quickAction(target.action); return; }
        cancelOpenWait();
        // Opening waits 180 ms and re-checks `allowed`, so a fan or panel removed just before does
        // not cover the new app. If the backend is not ready, it asks for status instead.
        main.postDelayed(() -> {
            if (!allowed()) return;
            if (!backendReady) { Wire.send(this, "STATUS");
                Toast.makeText(this, "后端尚未就绪，请先在模块内预检", Toast.LENGTH_LONG).show(); return; }
            Wire.openApp(this, target.pkg, longPressStep);
        }, 180L);
    }
    /**
     * Size or orientation may have changed, so all transient windows are closed and the hot zones
     * rebuilt with new bounds.
     */
    @Override public void onConfigurationChanged(Configuration c) { cancelOpenWait(); hideFan(); hidePanel(); removeHot(); refresh(); Wire.send(this, "STATUS"); }
    @Override public void onLowMemory() {}
    /**
     * Only the first 50 messages reach logcat; later ones update `lastTouch` alone.
     */
    private void touchLog(String message) { lastTouch = message; if (touchLogs++ < 50) android.util.Log.i("CornerLauncher", message); }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Only a real removal, not an update that replaces the package, drops it from
            // contacts. Every package event invalidates the launcher cache and reloads the
            // catalog.
            if (contacts != null && Intent.ACTION_PACKAGE_REMOVED.equals(i.getAction())
                    && !i.getBooleanExtra(Intent.EXTRA_REPLACING, false) && i.getData() != null)
                contacts.packageRemoved(i.getData().getSchemeSpecificPart());
            LauncherTargets.invalidate();
            loadApps();
        }
    };
    /**
     * Volatile because `swipeMini` reads it on binder threads.
     */
    private volatile boolean backendReady;
    /**
     * Runs only once, guarded by `cleaned`. Each receiver is unregistered in its own try, since a
     * failed `initialize` may not have registered all of them. `cleaned` is set before the final
     * hides, so the forced `publish` reports a disabled state to every receiver.
     */
    private void cleanup() {
        if (cleaned) return;
        IconAssets.removeOnReload(iconsReloaded);
        cancelOpenWait();
        if (extras != null) extras.closeBarrage();
        if (quick != null) { quick.close(); quick = null; }
        if (extras != null) extras.close(); settingsWorker.shutdownNow(); try { getApplicationContext().unregisterComponentCallbacks(this); } catch (RuntimeException ignored) {} for (var receiver : new BroadcastReceiver[] { settingsReceiver, queryReceiver, backendReceiver, companionReceiver, screenReceiver, packageReceiver }) try { unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
        if (contacts != null) contacts.close();
        if (controls != null) controls.close(); if (miniControls != null) miniControls.close();
        Wire.listen(null); navigationBlockUntil = 0; cleaned = true; connected = false;
        // Drops every queued poll, reload and timeout so none runs against a torn-down host.
        if (live == this) live = null; main.removeCallbacksAndMessages(null);
        hideFan(); hidePanel(); removeHot(); publish(true);
        if (config != null) config.prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    private static Context overlayContext(Context display) {
        // Binds the context to `OVERLAY_TYPE`, which every window added through it must then use.
        return display.createWindowContext(OVERLAY_TYPE, null);
    }

    /**
     * Returns early while a host is live. It probes trusted-overlay support, then builds a
     * day/night-themed overlay window context on the default display.
     */
    static void start(Context context) {
        if (live != null) return;
        trust(new WindowManager.LayoutParams());
        Context display = context.createDisplayContext(
                context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
        Context window = overlayContext(display);
        Context themed = new ContextThemeWrapper(window, android.R.style.Theme_DeviceDefault_DayNight);
        SystemUiHost host = new SystemUiHost(themed);
        // `live` is set before `initialize`, so code reached during start sees this instance. On
        // failure, cleanup runs with its errors attached as suppressed, `live` and `connected` are
        // cleared, and the failure is logged rather than rethrown.
        live = host;
        try { host.initialize(); }
        catch (Throwable failure) { try { host.cleanup(); } catch (Throwable cleanupFailure)
            { failure.addSuppressed(cleanupFailure); } finally { if (live == host) live = null; connected = false; }
            Log.e("NativeComplements", "HOST_START_FAILED", failure); }
    }

    /**
     * Private: instances come only from `start`, which supplies the overlay window context.
     */
    private SystemUiHost(Context base) {
        super(base);
    }

    /**
     * Order matters: prefs and `config` come before anything that reads them, `wm` before any
     * window, controls before frames can arrive, and extras before the companion receiver. Catalog
     * load, settings load and polling start last, once every receiver is in place.
     */
    private void initialize() {
        cleaned = false;
        connected = true;
        live = this;
        Config.hostPreferences = getSharedPreferences(Config.HOST_PREFERENCES, MODE_PRIVATE);
        config = new Config(this);
        wm = getSystemService(WindowManager.class);
        controls = new WindowControls(this);
        miniControls = new WindowControls(this, true);
        // Contact switching is optional; if it cannot start, `contacts` stays null and every
        // contact path checks for that.
        try { contacts = new ContactSwitchBar(this); }
        catch (RuntimeException unavailable) { Log.i("NativeComplements", "CONTACT_SWITCH_UNAVAILABLE "
            + unavailable.getClass().getSimpleName()); }
        extras = ProductFeatures.hostExtras(this);
        extras.startCompanions();
        updateCompanionEnvironment(); registerReceiver(companionReceiver,
            new IntentFilter(SuggestionEnvironment.RESULT), null, main, Context.RECEIVER_EXPORTED);
        quick = new WindowQuickHost(this, () -> { hidePanel(); hideFan(); }, () -> {
            hidePanel(); hideFan(); floatCurrent(0, true);
        });
        extras.startBarrage(); updateCompanionEnvironment(); Wire.listen(this::receiveFrame);
        // Backend frames must come from a holder of `Wire.PERMISSION`, and a `STATUS` request
        // follows at once so the first frame arrives soon.
        registerReceiver(backendReceiver, new IntentFilter(Wire.RESULT), Wire.PERMISSION, main,
            Context.RECEIVER_EXPORTED); Wire.send(this, "STATUS");
        config.prefs.registerOnSharedPreferenceChangeListener(prefListener);
        var screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT); screen.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screen, RECEIVER_NOT_EXPORTED);
        var packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED); packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED); packages.addDataScheme("package");
        registerReceiver(packageReceiver, packages, RECEIVER_NOT_EXPORTED);
        registerReceiver(settingsReceiver, settingsFilter(), null, main, Context.RECEIVER_EXPORTED);
        registerReceiver(queryReceiver, new IntentFilter(LauncherGuard.QUERY), null, main, RECEIVER_EXPORTED);
        getApplicationContext().registerComponentCallbacks(this); IconAssets.onReload(iconsReloaded);
        IconAssets.connect(getApplicationContext()); loadApps(); loadSettings(); resumePoll();
    }
    /**
     * Reads settings through the provider on the worker and copies them into the local prefs, then
     * marks settings ready on the main thread. `settingsFailures` is touched only on the worker.
     */
    private void loadSettings() { settingsWorker.execute(() -> {
        try {
            var response = getContentResolver().call(Uri.parse("content://" +
                ConfigProvider.AUTHORITY), "read", null, null);
            if (response == null) throw new IllegalStateException("empty settings");
            ConfigProvider.copy(response, config.prefs); if (settingsFailures > 0)
                android.util.Log.i("NativeComplements", "SETTINGS_READ_RECOVERED");
            settingsFailures = 0;
            main.post(() -> { settingsReady = true; reloadSettings(); });
        } catch (Exception e) { boolean ready = false; try { ready = !config.prefs.getAll().isEmpty(); }
            catch (RuntimeException Ignored) {} if (settingsFailures++ == 0)
            android.util.Log.w("NativeComplements", "SETTINGS_READ_FAILED cached="
                + ready, e); if (ready) { main.post(() -> { if (!cleaned && !settingsReady)
                { settingsReady = true; reloadSettings(); } }); }
            // Retry with exponential backoff, capped at one minute.
            long delay = Math.min(60_000L, 3_000L << Math.min(settingsFailures - 1, 5));
            main.postDelayed(() -> { if (!cleaned) loadSettings(); }, delay); }
    }); }

    /**
     * Rebuilds hot zones with the new sizes. When the feature is turned off, it also clears the
     * navigation block, cancels the wait, closes the panel, and restores a window the backend
     * still reports as active or recovering.
     */
    private void reloadSettings() {
        if (cleaned) return; if (contacts != null) contacts.refresh();
        hideFan(); removeHot(); if (!config.enabled()) { navigationBlockUntil = 0; cancelOpenWait(); hidePanel(); }
        // An open panel is kept, but its content gets the new blur setting.
        if (panel instanceof FrameLayout panelRoot && panelRoot.getChildCount() > 0)
            AppList.blur(panelRoot.getChildAt(0), config.menuBlur());
        if (!config.enabled() && controls != null) {
            if ("active".equals(backendState) || "recovery".equals(backendState)) Wire.send(this, "RESTORE");
            hideControls();
        } refresh(); Wire.send(this, "STATUS");
    }

    /**
     * Mini controls receive the normal controls' current occlusion so the two bars can avoid each
     * other.
     */
    private void syncControlsOcclusion() {
        if (controls != null && miniControls != null)
            miniControls.normalOcclusion(controls.contentOcclusion());
    }
    /**
     * Deferred to the main thread, where occlusion and `publish` read view state.
     */
    void controlsChanged() { main.post(() -> { syncControlsOcclusion(); publish(false); }); }
    /**
     * Returns the corner area only in landscape (width greater than height); otherwise null.
     */
    CornerGesture.Area cornerBarArea() {
        var area = cornerArea;
        return area != null && area.width() > area.height() ? area : null;
    }
    boolean cornerInput(android.view.MotionEvent motion, Runnable pilfer) {
        var area = cornerArea;
        // Stages: -1 not handled, 0 consumed silently, 1 down, 2 claim, 3 move, 4 pick, 5 and 6 end without a pick.
        int effect = cornerGesture.event(motion.getActionMasked(), motion.getX(), motion.getY(),
            motion.isFromSource(android.view.InputDevice.SOURCE_TOUCHSCREEN)
                && motion.getToolType(0) == android.view.MotionEvent.TOOL_TYPE_FINGER,
            motion.getPointerCount(), 0, motion.getDeviceId(), motion.getDownTime(),
            motion.getEventTime(), area);
        if (effect == -1) return false;
        // Stage 2 takes the pointer away from other windows. If that throws, the gesture is
        // abandoned and the fan hidden before the error is rethrown.
        if (effect == 2) try { pilfer.run(); }
            catch (RuntimeException fatal) { cornerGesture.abandon(); main.post(this::hideFan); throw fatal; };
        // In landscape, a claim is also reported to `Wire` with the device and down time.
        if (effect == 2 && area != null && area.width() > area.height()) {
            Wire.cornerBarClaim(motion.getDeviceId(), motion.getDownTime());
        }
        if (effect != 0) {
            // Coordinates and the side are copied now, because the UI work runs later on the main
            // thread and must not depend on the event object.
            boolean right = cornerGesture.right();
            float x = motion.getX(), y = motion.getY(); long down = motion.getDownTime();
            main.post(() -> cornerUi(effect, right, x, y, down, area));
        } return true;
    }

    /**
     * Runs on the main thread for each posted gesture stage. A down (1) resets the fan; a claim
     * (2) opens it; moves (3) and the claim update the selection; stages 4 to 6 close it.
     */
    private void cornerUi(int event, boolean right, float x, float y, long down,
            CornerGesture.Area area) {
        if (event == 1) { cornerUiDown = down; hideFan(); }
        if (cornerUiDown != down) return;
        var hot = right ? this.right : left;
        // The area captured at input time must still equal the current one. After a rotation or
        // hot-zone rebuild it differs, and the gesture is dropped.
        if (cleaned || area == null || !area.equals(cornerArea) || !allowed()) {
            hideFan(); if (hot instanceof HotspotView view) view.mark(0); return;
        }
        if (event == 1 && hot instanceof HotspotView hint) hint.mark(1);
        if (event == 2 && hot != null && fan == null) {
            touchLog("斜向滑动达标，接管输入"); showFan(right, hot);
        }
        if (fan != null && (event == 2 || event == 3
                || event == 4)) {
            int selection = fan.pointer(x, y);
            // The tick plays only when the selection changes to a real item, not on every move.
            if (selection != lastSelection) { lastSelection = selection;
                if (selection >= 0) fan.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK); }
        }
        if (event == 4 || event == 5
                || event == 6) {
            String selected = event == 4 && fan != null ? fan.picked() : null;
            hideFan(); if (hot instanceof HotspotView hint) hint.mark(0);
            // An empty pick opens the full panel; any other key launches that target with the
            // long-press step.
            if (selected != null) { if (selected.isEmpty()) showPanel(); else launch(selected, true); }
        }
    }
    /**
     * Posted because it may be called off the main thread.
     */
    void cancelCornerInput() { main.post(() -> { hideFan(); removeHot(); }); }

    /**
     * Runs on a binder thread under this process's identity. It accepts a task only if it is
     * enabled, not already a window, outside the exclusion and block lists, and allowed by
     * `WindowHostPolicy`, and no accepted swipe happened in the last 800 ms.
     */
    private boolean swipeMini(int task, RectF card, float radius) {
        var current = config;
        if (current == null || !current.enabled() || !current.swipeMini() || !ready()
                || !backendReady || task <= 0
                || task == activeTask || task == pinnedTask)
            return false;
        if (card == null || !Float.isFinite(radius)
                || getSystemService(KeyguardManager.class).isKeyguardLocked()) return false;
        long now = SystemClock.elapsedRealtime(); if (now - lastSwipe < 800) return false;

        try { ActivityManager.RunningTaskInfo taskInfo = null;
            // Looks for the task among the eight most recent; a task further back is rejected.
            for (var candidate : getSystemService(ActivityManager.class)
                    .getRunningTasks(8)) {
                if (candidate.taskId == task) { taskInfo = candidate; break; }
            }
            if (taskInfo == null) return false;
            // Uses the base intent's component, or the base activity when the intent has none.
            ComponentName source = taskInfo.baseIntent == null ? null : taskInfo.baseIntent.getComponent();
            if (source == null) source = taskInfo.baseActivity;
            if (source == null || current.windowExcludedPackages().contains(source.getPackageName())
                    || current.blocked().contains(source.getPackageName())) return false;
            if (!WindowHostPolicy.currentTarget(ActivityManager.RunningTaskInfo.class.getField("displayId").getInt(taskInfo),
                    Wire.PKG.equals(source.getPackageName()), "com.android.systemui".equals(source.getPackageName())
                            || "com.android.systemui".equals(source.getPackageName()),
                    LauncherTargets.isLauncher(source.getPackageName()),
                    Wire.allowedPackage(source.getPackageName()))) return false;
            String token = Wire.token();
            // `Wire.prepareSwipe` must accept the card geometry under the new token before the
            // request is sent. `lastSwipe` changes only for accepted swipes.
            if (!Wire.prepareSwipe(task, source.getPackageName(), token, card, radius)) return false;
            lastSwipe = now; main.post(this::cancelOpenWait);
            Wire.swipeMini(this, source.getPackageName(), task, token); return true;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Drops a queued update before posting one, so bursts give one `publish`.
     */
    void contactSwitchChanged() { main.removeCallbacks(publishContacts);
        if (!cleaned) main.post(publishContacts); }
    void contactNotification(android.service.notification.StatusBarNotification notification) {
        if (contacts != null) contacts.notification(notification); }
    // Each bit names one reason contact switching is currently blocked.
    int contactSwitchBlockMask() { return (ready() ? 0 : 1)
        | (config != null && config.enabled() ? 0 : 2)
        | (cleaned ? 4 : 0)
        | (delegatedToStandalone ? 8 : 0)
        | (getSystemService(PowerManager.class).isInteractive() ? 0 : 1024)
        | (getSystemService(KeyguardManager.class).isKeyguardLocked() ? 2048 : 0); }
    boolean contactSwitchConfigured() { return config != null && config.contactSwitch(); }
    boolean contactSettingsReady() { return settingsReady; }
    int contactPackages() { return contacts == null ? 0 : contacts.cachedPackages(); }
    boolean contactSwitchAllowed() { return contactSwitchConfigured() && contactSwitchBlockMask() == 0; }
    /**
     * Beyond being allowed, touches are taken only when the keyboard is hidden or the screen is
     * landscape, and with no screenshot, system focus, panel, fan or wait card.
     */
    boolean contactSwitchInteractive() { return contactSwitchAllowed()
        && (!keyboard || getSystemService(WindowManager.class).getCurrentWindowMetrics()
            .getBounds().width() > getSystemService(WindowManager.class).getCurrentWindowMetrics()
            .getBounds().height()) && !screenshotVisible && !systemFocus && panel == null
        && fan == null && openWait == null; }
    Rect contactInputBounds(int task, String session) { return contacts == null
        ? new Rect() : contacts.inputBounds(task, session); }
    void dispatchContactTouch(android.view.MotionEvent motion) {
        if (contacts != null) contacts.dispatchTouch(motion); }
    private void hideControls() {
        if (contacts != null) contacts.hide();
        if (controls != null) controls.hide();
        if (miniControls != null) miniControls.hide();
    }
    /**
     * A default window slot counts as free according to the backend state and whether a normal
     * window occupies it.
     */
    private boolean dropAvailable() { return WindowHostPolicy.defaultSlot(backendState, normalOccupied); }

    /**
     * Applies one backend frame: readiness, navigation block, delegation, open wait, foreground
     * facts, window task ids and control bars, then a publish. Frames before `initialize` creates
     * the controls, or after cleanup, are ignored.
     */
    private void receiveFrame(Intent intent) {
        if (cleaned || controls == null) return;
        backendState = intent.getStringExtra("state");
        // Not ready means a "conflict" state or an ownership conflict flag. A missing
        // `normalOccupied` counts as occupied, so drops stay off.
        backendReady = !"conflict".equals(backendState) && !intent.getBooleanExtra("ownershipConflict", false);
        normalOccupied = intent.getBooleanExtra("normalOccupied", true);
        long sequence = intent.getLongExtra("sequence", 0);
        if (!backendReady) navigationBlockUntil = 0;
        // Only a frame newer than any applied before can set or clear the block. For example,
        // after sequence 5, a late frame 4 leaves the deadline alone.
        if (sequence > navigationSequence) {
            navigationSequence = sequence;
            navigationBlockUntil = backendReady && ready() && config != null && config.enabled()
                    && intent.getBooleanExtra("blockUpNavigation", false)
                    ? SystemClock.elapsedRealtime() + NAV_STATE_MS : 0;
        }
        // Delegation applies only outside standalone mode, and only when the backend is not ready,
        // delegation is flagged, and the reported owner matches.
        if (!ModuleIdentity.CURRENT.standalone()) delegatedToStandalone = !backendReady
            && intent.getBooleanExtra("delegatedToStandalone", false)
            && ModuleIdentity.WINDOW_PACKAGE.equals(intent.getStringExtra("backendOwner"));
        if (ModuleIdentity.CURRENT.standalone()) {
            if (backendReady && !intent.hasExtra("environmentError")) {
                if (intent.hasExtra("foreground")) ownerEnvironmentAt = SystemClock.elapsedRealtime();
            }
            else ownerEnvironmentAt = 0;
        }
        // When not ready, everything is closed, and system focus and keyboard are marked true so
        // every policy treats the screen as blocked until a good frame arrives.
        if (!backendReady) {
            cancelOpenWait(); hideFan(); hidePanel(); hideControls(); removeHot();
            foreground = ""; fullscreenApp = ""; systemFocus = true; keyboard = true;
            updateOverlayPriority(); publish(false); return;
        }
        updateOpenWait(intent);
        // Foreground facts change only when the frame carries them; an environment error clears
        // the fullscreen app and counts as system focus.
        if (intent.hasExtra("foreground")) { foreground = intent.getStringExtra("foreground");
            fullscreenApp = intent.getStringExtra("fullscreenApp");
            if (fullscreenApp == null || intent.hasExtra("environmentError")) fullscreenApp = "";
            keyboard = intent.getBooleanExtra("imeVisible", false);
            systemFocus = intent.hasExtra("environmentError")
                || intent.getBooleanExtra("systemOverlay", false);
            systemOverlayTitle = intent.getStringExtra("systemOverlayTitle");
            suggestionImeTop = intent.getIntExtra("imeTop", Integer.MAX_VALUE);
            updateOverlayPriority(); controls.imeTop(suggestionImeTop);
            miniControls.imeTop(suggestionImeTop); refresh(); }
        if (intent.hasExtra("immersive")) immersive = intent.getBooleanExtra("immersive", false);
        // Active and pinned task ids count only in the "active" state; otherwise both become -1.
        activeTask = "active".equals(backendState)
            ? intent.getIntExtra("taskId", -1) : -1;
        var mini = "active".equals(backendState) ? intent.getParcelableExtra("pinnedFrame",
            Intent.class) : null;
        pinnedTask = mini == null ? -1 : mini.getIntExtra("taskId", -1);
        publish(false);
        try {
            if (!config.enabled() || !getSystemService(PowerManager.class).isInteractive()
                    || getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                hideControls();
            } else { controls.update(intent);
                if (contacts != null) contacts.update(intent);
                // Read again without the "active" condition, so the mini controls follow whatever
                // pinned frame the intent holds.
                mini = intent.getParcelableExtra("pinnedFrame", Intent.class);
                syncControlsOcclusion();
                if (mini == null) miniControls.hide(); else miniControls.update(mini);
                syncControlsOcclusion(); }
        } catch (RuntimeException e) { hideControls(); android.util.Log.e("NativeComplements",
            "overlay controls failed", e); }
        // Any event ending in FAILED, or exactly BLOCKED, shows a short message built from the
        // frame's report.
        if (intent.getStringExtra("event") != null && (intent.getStringExtra("event").endsWith("FAILED")
                || "BLOCKED".equals(intent.getStringExtra("event"))))
            Toast.makeText(this, WindowPolicy.failureMessage(intent.getStringExtra("report")), Toast.LENGTH_SHORT).show();
    }
    void suggestionNotification(NotificationListenerService listener,
            android.service.notification.StatusBarNotification notification) {
        // Notification events are passed to the extras on the main thread, and only while extras
        // exist.
        main.post(() -> { if (extras != null) extras.notification(listener, notification); });
    }
    void suggestionNotificationRemoved(android.service.notification.StatusBarNotification notification) {
        main.post(() -> {
            if (contacts != null) contacts.removed(notification);
            if (extras != null) extras.notificationRemoved(notification);
        });
    }
    boolean suppressBarrageHeadsUp(android.service.notification.StatusBarNotification notification) {
        return extras != null && extras.suppressBarrageHeadsUp(notification);
    }
    boolean rotationSuggestion(Runnable click, Runnable restore) {
        return extras != null && extras.rotationSuggestion(click, restore);
    }
    void publishRotationSettings() { if (extras != null) extras.publishRotationSettings(); }
    boolean suggestionWindowReady() { return ready() && config != null && config.enabled()
        && backendReady; }
    boolean blocksEdgeTouch(float x, float y) { return extras != null && extras.blocksEdgeTouch(x, y); }
    int gameHandleInput(android.view.MotionEvent motion, Runnable claim) {
        return extras == null ? 0 : extras.gameHandleInput(motion, claim);
    }
    /**
     * Stores a copy of the companion facts and re-applies them at once; an older expiry is
     * cancelled first.
     */
    private void receiveCompanionEnvironment(Intent values) {
        if (cleaned) return; companionFacts = new Intent(values);
        main.removeCallbacks(expireCompanionFacts);
        // Example: facts captured at 10 000 ms and received at 10 400 give a delay of 10 000 +
        // 2501 − 10 400 = 2101 ms, landing just past the 2500 ms window.
        long capturedAt = values.getLongExtra("environmentAt", -1);
        // Re-evaluate just after the facts become stale.
        if (SuggestionEnvironment.fresh(values, SystemClock.elapsedRealtime(),
                SuggestionEnvironment.userId())) main.postDelayed(expireCompanionFacts,
                Math.max(1, capturedAt + 2500L + 1
                    - SystemClock.elapsedRealtime()));
        updateCompanionEnvironment();
    }

    /**
     * Feeds the extras a view of the screen. Outside standalone mode, companion facts are used
     * only while the screen is lit, unlocked and fresh; otherwise system focus and keyboard
     * default to true. In standalone mode the host's own frame fields are used.
     */
    private void updateCompanionEnvironment() {
        if (extras == null) return;
        if (!ModuleIdentity.CURRENT.standalone()) {
            boolean interactive = getSystemService(PowerManager.class).isInteractive();
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            boolean screenAllowed = interactive && keyguard != null && !keyguard.isKeyguardLocked();
            boolean fresh = screenAllowed && SuggestionEnvironment.fresh(companionFacts,
                    SystemClock.elapsedRealtime(), SuggestionEnvironment.userId());
            Intent values = fresh ? companionFacts : new Intent();
            String game = values.getStringExtra("fullscreenApp");
            if (game == null) game = "";
            // With no fresh facts, both system focus and keyboard count as present, which keeps
            // edge features closed.
            boolean system = !fresh || values.getBooleanExtra("systemOverlay", true);
            boolean fallbackKeyboard = !fresh || values.getBooleanExtra("imeVisible", true);
            extras.environment(game, !game.isEmpty(), system,
                values.getStringExtra("systemOverlayTitle"), fallbackKeyboard, screenshotVisible, panel != null,
                openWait != null, values.getIntExtra("imeTop", Integer.MAX_VALUE),
                values.getStringExtra("foreground"));
            extras.edgeEnvironment(system || screenshotVisible || panel != null || openWait != null, fallbackKeyboard);
            if (!delegatedToStandalone) return;
            try {
                if (!getSystemService(PowerManager.class).isInteractive()
                        || getSystemService(KeyguardManager.class).isKeyguardLocked())
                    throw new IllegalStateException("screen blocked");
                // The owner's snapshot must be at most 8192 characters, between 0 and 2500 ms old,
                // and hold a whole number of rectangles, at most 256 ints (64 rectangles). Each
                // rectangle must be non-empty and inside the current display bounds.
                String raw = System.getProperty(COMPANION_ENVIRONMENT, "");
                if (raw.length() > 8192)
                    throw new IllegalArgumentException("environment size");
                JSONObject state = new JSONObject(raw);
                long age = SystemClock.elapsedRealtime() - state.getLong("at");
                if (age < 0 || age > 2500L)
                    throw new IllegalStateException("stale owner environment");
                JSONArray coordinates = state.getJSONArray("rects");
                if (coordinates.length() > 256
                        || coordinates.length() % 4 != 0)
                    throw new IllegalArgumentException("protected rectangles");
                Rect displayBounds = wm.getCurrentWindowMetrics().getBounds();
                int[] trusted = new int[coordinates.length()];
                for (int index = 0; index < coordinates.length(); index += 4) {
                    var candidate = new Rect(coordinates.getInt(index), coordinates.getInt(index + 1),
                        coordinates.getInt(index + 2), coordinates.getInt(index + 3));
                    if (candidate.isEmpty() || !displayBounds.contains(candidate))
                        throw new IllegalArgumentException("protected rectangle bounds");
                    trusted[index] = candidate.left; trusted[index + 1] = candidate.top;
                    trusted[index + 2] = candidate.right; trusted[index + 3] = candidate.bottom;
                }
                // A screenshot, panel or wait card on the owner's side forces a closed
                // environment, even though the rectangles below still apply.
                if (state.getBoolean("screenshot") || state.getBoolean("panel") || state.getBoolean("waiting")) {
                    extras.environment("", false, true, "", true, true, false, false,
                        Integer.MAX_VALUE, "");
                    extras.edgeEnvironment(true, true);
                }
                extras.protectedRects(trusted);
            } catch (Exception ignored) { extras.edgeEnvironment(true, true); extras.protectedRects(new int[0]); }
            return;
        }
        extras.environment(fullscreenApp, !fullscreenApp.isEmpty(), systemFocus,
            systemOverlayTitle, keyboard, screenshotVisible, panel != null,
            openWait != null, suggestionImeTop, foreground);
        extras.edgeEnvironment(screenshotVisible || systemFocus, keyboard);
    }
    /**
     * Standalone only. It writes the snapshot while this host is ready, has recent foreground
     * facts and the screen is lit; otherwise it clears the property.
     */
    private void shareCompanionEnvironment(int[] rectangles) {
        if (!ModuleIdentity.CURRENT.standalone()) return;
        try {
            if (cleaned || !backendReady || ownerEnvironmentAt == 0
                    || !getSystemService(PowerManager.class).isInteractive()) {
                System.clearProperty(COMPANION_ENVIRONMENT); return;
            }
            Rect displayBounds = wm.getCurrentWindowMetrics().getBounds(); JSONArray clipped = new JSONArray();
            // Each rectangle is clipped to the display, and one outside it is skipped. Up to 256
            // numbers are kept; for example, at 252 one more rectangle is added and the loop stops
            // at 256.
            for (int index = 0; index + 3 < rectangles.length
                    && clipped.length() < 256; index += 4) {
                var rectangle = new Rect(rectangles[index], rectangles[index + 1],
                    rectangles[index + 2], rectangles[index + 3]); if (!rectangle.intersect(displayBounds)) continue;
                clipped.put(rectangle.left).put(rectangle.top).put(rectangle.right).put(rectangle.bottom);
            }
            // The timestamp is `ownerEnvironmentAt`, not the write time, so the reader's 2500 ms
            // check measures from the last frame with foreground facts.
            var state = new JSONObject().put("at", ownerEnvironmentAt)
                .put("foreground", foreground == null ? "" : foreground)
                .put("fullscreenApp", fullscreenApp == null ? "" : fullscreenApp)
                .put("system", systemFocus).put("title", systemOverlayTitle == null ? "" : systemOverlayTitle)
                .put("keyboard", keyboard).put("screenshot", screenshotVisible).put("panel", panel != null)
                .put("waiting", openWait != null).put("imeTop", suggestionImeTop).put("rects", clipped);
            String raw = state.toString();
            // A snapshot that grows past the reader's 8192-character limit clears the property
            // instead.
            if (raw.length() <= 8192)
                System.setProperty(COMPANION_ENVIRONMENT, raw);
            else System.clearProperty(COMPANION_ENVIRONMENT);
        } catch (Exception ignored) { System.clearProperty(COMPANION_ENVIRONMENT); }
    }
    /**
     * Also refreshes contacts first and, afterward, passes the new state to the companion
     * environment and both control bars.
     */
    private void updateOverlayPriority() {
        if (contacts != null) contacts.refresh(); int mask = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // While system UI has focus, the panel and open-wait overlays stop taking focus and touches.
        for (View overlay : new View[] { panel, openWait }) {
            if (overlay == null) continue;
            var params = overlay.getLayoutParams();
            if (!(params instanceof WindowManager.LayoutParams layout)) continue;
            int desired = (screenshotVisible || systemFocus) ? layout.flags | mask : layout.flags & ~mask;
            // The window layout is updated only when the flags actually change, which avoids
            // needless relayouts on repeated frames.
            if (desired == layout.flags) continue; layout.flags = desired;
            try { wm.updateViewLayout(overlay, layout); } catch (RuntimeException ignored) {}
        }
        updateCompanionEnvironment();
        if (controls != null) controls.systemOverlay(screenshotVisible || systemFocus);
        if (miniControls != null) miniControls.systemOverlay(screenshotVisible || systemFocus);
    }
    /**
     * Volatile because notification and input callbacks read it from other threads.
     */
    private volatile HostExtras extras;
    private int catalogGeneration;
    private WindowQuickHost quick;
    /**
     * Icon reloads may arrive off the main thread, so the catalog reload is posted and skipped
     * after cleanup.
     */
    private final Runnable iconsReloaded = () -> main.post(() -> { if (!cleaned) loadApps(); });

    /**
     * Loads the catalog and payment icons on a new thread. Each call takes a new generation
     * number, and only the newest result is applied: if load 3 finishes after load 4, it is
     * dropped.
     */
    private void loadApps() {
        int generation = ++catalogGeneration;
        new Thread(() -> {
            List<AppCatalog.App> loaded = AppCatalog.load(this);
            PaymentShortcuts.loadIcons(this);
            main.post(() -> {
                // Guarded on the main thread, where `catalogGeneration` is incremented, so the
                // check and the increment never race.
                if (!connected || cleaned || generation != catalogGeneration) return; all = loaded;
                if (menuContent != null) { AppList.updateApps(menuContent, loaded);
                if (quick != null) AppList.refreshQuick(menuContent, quick.entries()); }
                if (fan != null) fan.updateApps(loaded);
                // A wait card opened before the catalog loaded gets its app icon now, matched by
                // the waiting package.
                if (openWaitIcon != null) { AppCatalog.App packageApp = null;
                    for (var candidate : loaded) if (candidate.pkg.equals(openWaitState.packageName())) { packageApp = candidate; break; }
                    if (packageApp != null) openWaitIcon.setImageDrawable(packageApp.icon); }
                refresh();
            });
        }, "window-app-catalog").start();
    }
}
