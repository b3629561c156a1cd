/*
 * Draws an optional edge hotspot showing the outcome of the last gesture. mark sets a state that
 * picks one of three colors, and states 0 and 2 revert to 0 after 700 ms through a reset runnable
 * posted on the view. Pending resets are removed on every mark and on detach, so a stale reset
 * cannot overwrite a newer state.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class HotspotView extends View {
    private final boolean right;
    private final boolean visible;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * State 1 persists until the next mark; any value other than 1 or 2 draws like 0.
     */
    private int state;
    private final Runnable reset = () -> { state = 0; invalidate(); };

    HotspotView(Context context, boolean right, boolean visible) {
        super(context);
        this.right = right;
        this.visible = visible;
    }

    void mark(int result) {
        removeCallbacks(reset);
        state = result;
        invalidate();
        if (result == 0 || result == 2) postDelayed(reset, 700L);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!visible) return;
        int color = state == 1 ? 0xff58e5a1 : state == 2 ? 0xffffa447 : 0xff69b9ff;
        float d = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        // The fill keeps the state color's RGB but replaces its alpha with 0x66. A stroke inset by
        // one density unit then outlines the view.
        paint.setColor(0x66000000 | (color & 0xffffff));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * d);
        paint.setColor(color);
        canvas.drawRect(new RectF(d, d, getWidth() - d, getHeight() - d), paint);
        // The arrow runs from the lower outer quarter to the upper inner quarter, mirrored by
        // right. Two strokes of 18% of the view width leave the tip, one horizontally back toward
        // the starting side and one downward.
        float tox = right ? .25f : .75f;
        float fromx = right ? .75f : .25f;
        float fromY = .75f;
        float toY = .25f;
        float x0 = getWidth() * fromx;
        float x1 = getWidth() * tox;
        float y0px = getHeight() * fromY, y1px = getHeight() * toY;
        canvas.drawLine(x0, y0px, x1, y1px, paint);
        float headLength = getWidth() * .18f;
        canvas.drawLine(x1, y1px, x1 + (right ? headLength : -headLength), y1px, paint);
        canvas.drawLine(x1, y1px, x1, y1px + headLength, paint);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(reset);
        super.onDetachedFromWindow();
    }
}
