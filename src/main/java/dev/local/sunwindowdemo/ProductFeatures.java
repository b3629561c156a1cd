/*
 * Joins the optional feature installers to the module entry points that call them: installServer
 * (SunWindowModule) installs motion access, background management and the edge input filter;
 * installSystemUi and connectSystemUi (BackBridge) install and connect the shade and status-bar features.
 * installNotifications, installLauncher and connectLauncher join nothing yet. createInput returns
 * null. hostExtras returns a new
 * WindowHostExtras on each call, which owns its own EdgeTouchHost: edge-touch queries, the
 * environment and protected rects go to that host, close closes it, and the other callbacks do
 * nothing and report false.
 */
package dev.local.sunwindowdemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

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

import io.github.libxposed.api.XposedModule;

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
    }

    static void installSystemUi(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        LandscapeShade.install(module, classLoader, log);
        StatusBarOffset.install(module, classLoader, log);
        SignalDisplay.install(module, classLoader, log);
        WifiSignalVisibility.install(module, classLoader, log);
        LockscreenFingerprintLayers.install(module, classLoader, log);
        NativeQsSliders.install(module, classLoader);
        NativeQsGridHost.install(module, classLoader, log);
    }

    static void installNotifications(
            XposedModule module, ClassLoader classLoader, Consumer<String> log
    ) {
    }

    static void connectSystemUi(Application application, Consumer<String> log) {
        LandscapeShade.connect(application);
        // The sliders connect before StatusBarOffset's first settings read is passed on to them,
        // otherwise the media slider stays off.
        NativeQsSliders.connect(application);
        StatusBarOffset.connect(application);
        SignalDisplay.connect(application);
    }

    static void installLauncher(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
    }

    static void connectLauncher(Context hostContext) {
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
        // A new instance with its own edge-touch host is returned on each call, so closing one has
        // no effect on another.
        return new WindowHostExtras(accessContext);
    }

    private static final class WindowHostExtras implements HostExtras {
        private final EdgeTouchHost edge;

        WindowHostExtras(Context context) {
            edge = new EdgeTouchHost(context);
        }

        @Override
        public void startCompanions() {
        }

        @Override
        public void startBarrage() {
        }

        @Override
        public void notification(
                NotificationListenerService service, StatusBarNotification notification
        ) {
        }

        @Override
        public void notificationRemoved(StatusBarNotification notification) {
        }

        @Override
        public boolean rotationSuggestion(Runnable confirm, Runnable dismiss) {
            // Returns false without running confirm or dismiss.
            return false;
        }

        @Override
        public void publishRotationSettings() {
        }

        @Override
        public boolean blocksEdgeTouch(float rawX, float rawY) {
            return edge.blocks(rawX, rawY);
        }

        @Override
        public void environment(
                String packageName,
                boolean fullscreen,
                boolean imeStarted,
                String imeTitle,
                boolean imeFocused,
                boolean immersiveActive,
                boolean quickPanelVisible,
                boolean openIntercepted,
                int fullscreenWarmupUntil,
                String suppressedPackage
        ) {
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
        }

        @Override
        public void close() {
            edge.close();
        }
    }
}
