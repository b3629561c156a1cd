/*
 * Lets SuggestionHost's buttons be dragged away to dismiss them. A touch that stays within the
 * touch slop is left to the button, so a tap still clicks; once it moves further the button's own
 * press is cancelled and the button follows the finger. Released at least 56 dp from where it
 * started, it runs the dismiss action; released nearer, it snaps back. At most one button drags
 * at a time, and cancel puts it back in place (SuggestionHost calls it before removing the window).
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

final class SuggestionDrag {
    private final int slop;
    private final float away;
    private View dragging;

    /**
     * The window manager is the overlay's own; the distances come from the window context.
     */
    SuggestionDrag(Context context, WindowManager wm) {
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        away = context.getResources().getDisplayMetrics().density * 56;
    }

    void attach(View view, Runnable onDragAway) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY;

            @Override public boolean onTouch(View touched, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startX = event.getRawX();
                    startY = event.getRawY();
                    return false;
                }
                float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                double distance = Math.hypot(dx, dy);
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging != touched
                        && distance > slop) {
                    cancel();
                    dragging = touched;
                    MotionEvent pressCancel = MotionEvent.obtain(event);
                    pressCancel.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(pressCancel);
                    pressCancel.recycle();
                }
                if (dragging != touched) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    touched.setTranslationX(dx);
                    touched.setTranslationY(dy);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    cancel();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= away)
                        onDragAway.run();
                }
                return true;
            }
        });
    }

    void cancel() {
        if (dragging == null) return;
        dragging.setTranslationX(0);
        dragging.setTranslationY(0);
        dragging = null;
    }
}
