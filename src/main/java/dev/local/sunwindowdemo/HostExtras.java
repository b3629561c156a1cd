/*
 * Host-side extension points for edge touches, protected rects, rotation suggestions, barrage and
 * notification handling, and environment reporting. Only gameHandleInput and
 * suppressBarrageHeadsUp have defaults, 0 and false. close narrows AutoCloseable.close, so it
 * declares no checked exception.
 */
package dev.local.sunwindowdemo;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;

interface HostExtras extends AutoCloseable {
    boolean blocksEdgeTouch(float x, float y);

    /**
     * Fills a caller-supplied array instead of returning a new one.
     */
    void protectedRects(int[] out);

    void startCompanions();

    void edgeEnvironment(boolean systemOverlay, boolean keyboardVisible);

    default int gameHandleInput(MotionEvent event, Runnable claim) { return GameHandleSwipe.PASS; }

    void publishRotationSettings();

    boolean rotationSuggestion(Runnable accept, Runnable decline);

    void environment(String packageName, boolean fullscreen, boolean systemOverlay,
                     String imeTitle, boolean imeFocused, boolean screenshotVisible,
                     boolean quickPanelVisible, boolean openWaiting,
                     int imeTop, String foregroundPackage);

    void startBarrage();

    void closeBarrage();

    default boolean suppressBarrageHeadsUp(StatusBarNotification notification) { return false; }

    void notification(NotificationListenerService service, StatusBarNotification notification);

    void notificationRemoved(StatusBarNotification notification);

    @Override
    void close();
}
