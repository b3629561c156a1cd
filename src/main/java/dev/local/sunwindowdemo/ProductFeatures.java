/*
 * Joins the optional feature installers to the module entry points that call them: installServer
 * (SunWindowModule) installs motion access, background management, the edge input filter and the
 * keep-awake offer;
 * installSystemUi and connectSystemUi (BackBridge) install and connect the shade and status-bar features,
 * the rotation suggestion and the desktop-sleep host; installLauncher and connectLauncher
 * (LauncherGuard) install the launcher's rotation proposal and desktop double tap.
 * installNotifications (BackBridge) hands SystemUI's notifications to the contact switch
 * (ContactNotifications), installs the barrage heads-up hook (BarrageHeadsUp) and hands what
 * SystemUI's notification listener posts and removes to the live SystemUiHost. createInput
 * returns null. hostExtras returns a new WindowHostExtras on each call, which owns its own
 * EdgeTouchHost, SuggestionHost, GameModeHost and BarrageHost: edge-touch queries, the edge
 * environment and protected rects go to the edge host; notifications, rotation suggestions and the
 * environment's overlay and keyboard facts go to the suggestion host; the game host starts with
 * the companions and takes the fullscreen app and the game-handle input; the barrage host starts
 * and closes with startBarrage and closeBarrage and takes notifications, heads-up suppression and
 * the facts that suspend it; close closes the edge, suggestion and game hosts.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityThread;
import android.app.Application;
import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.MotionEvent;

import dev.local.sunwindowdemo.features.background.BackgroundHost;
import dev.local.sunwindowdemo.features.edgetouch.EdgeInputFilter;
import dev.local.sunwindowdemo.features.edgetouch.EdgeTouchHost;
import dev.local.sunwindowdemo.features.motion.MotionAccess;
import dev.local.sunwindowdemo.features.shade.LandscapeShade;
import dev.local.sunwindowdemo.features.shade.LockscreenFingerprintLayers;
import dev.local.sunwindowdemo.features.shade.NativeQsGridHost;
import dev.local.sunwindowdemo.features.shade.NativeQsSliders;
import dev.local.sunwindowdemo.features.shade.SignalDisplay;
import dev.local.sunwindowdemo.features.shade.StatusBarOffset;
import dev.local.sunwindowdemo.features.shade.WifiSignalVisibility;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Optional product features, joined to the module entry points.
 */
final class ProductFeatures {
    private ProductFeatures() {
    }

    static void installServer(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        MotionAccess.install(module, classLoader, log);
        BackgroundHost.install(module, classLoader, log);
        EdgeInputFilter.install(module, classLoader, log);
        installAwakeOffer(module, classLoader, log);
    }

    /**
     * Offers SystemUI's keep-awake suggestion: when the default display group's screen dims for
     * want of user activity, SuggestionHost gets SUGGESTION_AWAKE with the uptime it dimmed at. The
     * broadcast leaves the power manager's lock through the main looper.
     */
    static void installAwakeOffer(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        try {
            Class<?> group = Class.forName("com.android.server.power.PowerGroup", false, classLoader);
            Class<?> power = Class.forName("com.android.server.power.PowerManagerService", false, classLoader);
            Field dimField = power.getDeclaredField("USER_ACTIVITY_SCREEN_DIM");
            dimField.setAccessible(true);
            int dim = dimField.getInt(null);
            Method summary = group.getDeclaredMethod("getUserActivitySummaryLocked");
            Method groupId = group.getDeclaredMethod("getGroupId");
            groupId.setAccessible(true);
            Method caller = power.getDeclaredMethod("updateUserActivitySummaryLocked", long.class, int.class);
            Handler main = new Handler(Looper.getMainLooper());
            module.hook(group.getDeclaredMethod("setUserActivitySummaryLocked", int.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        int before = (Integer) summary.invoke(chain.getThisObject());
                        Object result = chain.proceed();
                        if ((before & dim) == 0 && ((Integer) chain.getArg(0) & dim) != 0
                                && (Integer) groupId.invoke(chain.getThisObject()) == Display.DEFAULT_DISPLAY_GROUP) {
                            Intent offer = new Intent("dev.nativecomplements.module.SUGGESTION_AWAKE")
                                    .setPackage("com.android.systemui").putExtra("time", SystemClock.uptimeMillis());
                            main.post(() -> ActivityThread.currentApplication().sendBroadcast(offer, null,
                                    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()));
                        }
                        return result;
                    });
            // The setter's only caller is deoptimized so the hook is not bypassed by inlining.
            module.deoptimize(caller);
            log.accept("AWAKE_OFFER_READY");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            log.accept("AWAKE_OFFER_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    static void installSystemUi(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        LandscapeShade.install(module, classLoader, log);
        StatusBarOffset.install(module, classLoader, log);
        SignalDisplay.install(module, classLoader, log);
        WifiSignalVisibility.install(module, classLoader, log);
        LockscreenFingerprintLayers.install(module, classLoader, log);
        NativeQsSliders.install(module, classLoader);
        NativeQsGridHost.install(module, classLoader, log);
        RotationSuggestion.install(module, classLoader, log);
    }

    static void installNotifications(
            XposedModule module, ClassLoader classLoader, Consumer<String> log
    ) {
        ContactNotifications.install(module, classLoader, log);
        BarrageHeadsUp.install(module, classLoader, log);
        try {
            listenNotifications(module, Class.forName(
                    "com.android.systemui.statusbar.NotificationListener", false, classLoader));
            log.accept("NOTIFICATION_LISTENER_READY");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            log.accept("NOTIFICATION_LISTENER_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    /**
     * After SystemUI's own notification listener has handled a posted or removed notification,
     * the live host gets it too, with the listener that can cancel it.
     */
    static void listenNotifications(XposedModule module, Class<?> listener) throws NoSuchMethodException {
        module.hook(listener.getMethod("onNotificationPosted", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class)).intercept(chain -> {
            Object result = chain.proceed();
            SystemUiHost host = SystemUiHost.live;
            if (host != null) host.suggestionNotification(
                    (NotificationListenerService) chain.getThisObject(), (StatusBarNotification) chain.getArg(0));
            return result;
        });
        module.hook(listener.getMethod("onNotificationRemoved", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class, int.class)).intercept(chain -> {
            Object result = chain.proceed();
            SystemUiHost host = SystemUiHost.live;
            if (host != null) host.suggestionNotificationRemoved((StatusBarNotification) chain.getArg(0));
            return result;
        });
    }

    static void connectSystemUi(Application application, Consumer<String> log) {
        LandscapeShade.connect(application);
        // The sliders connect before StatusBarOffset's first settings read is passed on to them,
        // otherwise the media slider stays off.
        NativeQsSliders.connect(application);
        StatusBarOffset.connect(application);
        SignalDisplay.connect(application);
        RotationSuggestion.connect(application);
        DesktopSleepHost.connect(application, log);
    }

    static void installLauncher(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        LauncherRotationSuggestion.install(module, classLoader, log);
        // DesktopDoubleTap connects itself on the first hooked touch.
        DesktopDoubleTap.install(module, classLoader, log);
    }

    static void connectLauncher(Context hostContext) {
        LauncherRotationSuggestion.connect(hostContext);
    }

    /**
     * Always returns null and ignores all of its arguments, so no input consumer is created.
     */
    static Consumer<Intent> createInput(
            FrameworkAccess access,
            Context controlContext,
            Object quickPanelView,
            Object startedGate,
            Handler mainThread,
            Consumer<String> log
    ) {
        return null;
    }

    static HostExtras hostExtras(Context accessContext) {
        // A new instance with its own edge-touch and suggestion hosts is returned on each call, so
        // closing one has no effect on another.
        return new WindowHostExtras(accessContext);
    }

    private static final class WindowHostExtras implements HostExtras {
        private final EdgeTouchHost edge;
        private final SuggestionHost suggestions;
        private final GameModeHost game;
        private final BarrageHost barrage;

        WindowHostExtras(Context context) {
            edge = new EdgeTouchHost(context);
            suggestions = new SuggestionHost(context);
            game = new GameModeHost(context);
            barrage = new BarrageHost(context, game);
        }

        @Override
        public void startCompanions() {
            game.start();
        }

        @Override
        public void startBarrage() {
            barrage.start();
        }

        @Override
        public void notification(
                NotificationListenerService service, StatusBarNotification notification
        ) {
            suggestions.notification(service, notification);
            barrage.notification(notification);
        }

        @Override
        public boolean suppressBarrageHeadsUp(StatusBarNotification notification) {
            return barrage.suppress(notification);
        }

        @Override
        public int gameHandleInput(MotionEvent event, Runnable claim) {
            return game.input(event, claim);
        }

        @Override
        public void notificationRemoved(StatusBarNotification notification) {
            suggestions.notificationRemoved(notification.getKey());
        }

        @Override
        public boolean rotationSuggestion(Runnable confirm, Runnable dismiss) {
            return suggestions.rotationSuggestion(confirm, dismiss);
        }

        @Override
        public void publishRotationSettings() {
            suggestions.publishRotationSettings();
        }

        @Override
        public boolean blocksEdgeTouch(float rawX, float rawY) {
            return edge.blocks(rawX, rawY);
        }

        @Override
        public void environment(
                String packageName,
                boolean fullscreen,
                boolean systemOverlay,
                String imeTitle,
                boolean imeFocused,
                boolean immersiveActive,
                boolean quickPanelVisible,
                boolean openIntercepted,
                int imeTop,
                String suppressedPackage
        ) {
            suggestions.environment(systemOverlay, imeTop);
            game.environment(packageName, fullscreen);
            barrage.environment(systemOverlay, imeTitle, imeFocused, quickPanelVisible, openIntercepted);
        }

        @Override
        public void edgeEnvironment(boolean systemOverlay, boolean keyboardVisible) {
            edge.setEnvironment(systemOverlay, keyboardVisible);
        }

        @Override
        public void protectedRects(int[] rects) {
            edge.setProtectedRects(rects);
        }

        @Override
        public void closeBarrage() {
            barrage.close();
        }

        @Override
        public void close() {
            edge.close();
            suggestions.close();
            game.close();
        }
    }
}
