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

    void edgeEnvironment(boolean running, boolean edge_mode);

    default int gameHandleInput(MotionEvent event, Runnable post_dispatch) { return 0; }

    void publishRotationSettings();

    boolean rotationSuggestion(Runnable accept, Runnable decline);

    void environment(String text, boolean freeform_mode, boolean maximized,
                     String reason, boolean mini_mode, boolean long_hold,
                     boolean bar_running, boolean swipe_running,
                     int swipe_layer, String log_text);

    void startBarrage();

    void closeBarrage();

    default boolean suppressBarrageHeadsUp(StatusBarNotification notification) { return false; }

    void notification(NotificationListenerService service, StatusBarNotification notification);

    void notificationRemoved(StatusBarNotification notification);

    @Override
    void close();
}
