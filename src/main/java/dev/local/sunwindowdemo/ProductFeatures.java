/*
 * Provides the optional feature entry points as empty stubs, so callers can use them without any
 * feature code behind them. Every install and connect method returns at once without hooking or
 * registering anything. createInput returns null, and hostExtras returns a new WindowHostExtras on
 * each call, whose callbacks do nothing and whose boolean queries report false.
 */
package dev.local.sunwindowdemo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedModule;

import java.util.function.Consumer;

/**
 * Optional product features; this build provides only no-op implementations.
 */
final class ProductFeatures {
    private ProductFeatures() {
    }

    static void installServer(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
    }

    static void installSystemUi(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
    }

    static void installNotifications(
            XposedModule module, ClassLoader classLoader, Consumer<String> log
    ) {
    }

    static void connectSystemUi(Application application, Consumer<String> log) {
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
        // A new stateless instance is returned on each call, so holding or closing one has no
        // effect on another.
        return new WindowHostExtras();
    }

    private static final class WindowHostExtras implements HostExtras {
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
            // Always false for any coordinates.
            return false;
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
        public void edgeEnvironment(boolean windowed, boolean fullscreenAllowed) {
        }

        @Override
        public void protectedRects(int[] rects) {
        }

        @Override
        public void closeBarrage() {
        }

        @Override
        public void close() {
        }
    }
}
