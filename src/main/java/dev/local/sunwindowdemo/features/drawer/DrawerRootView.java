/*
 * A full-screen view that draws the app list as pages of a columns-by-rows grid and launches the
 * app under a tap. DrawerModule drives it: setConfig reshapes the grid, show reloads the apps and
 * fades in, hide fades out, and onDrawerTouch gets the launcher's touches while open. The cell
 * geometry set by computeGeometry is shared by onDraw and hitApp, so drawing and hit-testing map
 * the same cells. page picks which slice of apps is visible.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.Collections;
import java.util.List;

/** Full-screen page-based app grid hosted in the launcher's DragLayer. */
public final class DrawerRootView extends View {

    private final Paint iconBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private final Rect dst = new Rect();

    private DrawerConfig cfg;
    /**
     * reload replaces the whole list; it starts empty so size() is valid before the first load.
     */
    private List<AppLoader.App> apps = Collections.emptyList();

    private boolean open = false;
    /**
     * page is zero-based and kept below totalPages, which is at least 1 even with no apps.
     */
    private int page = 0, totalPages = 1;
    private int cellW, cellH, gridTop, gridBottom;
    private float lastX, downX, downY;
    private boolean dragging = false;
    private float density = 1f;
    /**
     * Movement in raw pixels, not dp, beyond which a touch counts as a drag rather than a tap.
     */
    private static final float SLOP = 30f;

    public DrawerRootView(Context c) {
        super(c);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
        reload();
    }

    void setConfig(DrawerConfig c) {
        // Only a change of grid shape sends the view back to page 0 and recomputes the cells; a
        // change of enabled alone just redraws.
        boolean changed = (cfg == null) || cfg.columns != c.columns
                || cfg.rows != c.rows;
        cfg = c;
        if (changed) { page = 0; computeGeometry(); }
        invalidate();
    }

    void reload() {
        apps = AppLoader.load(getContext());
        // Ceiling division: 21 apps at 4x5 (20 per page) gives (21+19)/20 = 2 pages. page is
        // clamped if the list shrank.
        totalPages = Math.max(1, (apps.size() + perPage() - 1) / perPage());
        if (page >= totalPages) page = totalPages - 1;
        invalidate();
    }

    /**
     * Apps are reloaded on every opening, so the grid matches the current package list.
     * bringToFront lifts the view above DragLayer children added after it.
     */
    void show() { if (!open) {
        open = true;
        reload();
        // Translucent scrim behind the grid.
        setBackgroundColor(0x660A1428);
        setClickable(true);
        bringToFront();
        setAlpha(0f);
        animate().alpha(1f).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
        invalidate();
        postInvalidate();
    } }

    /**
     * The scrim is removed and alpha restored only when the fade ends. From the start of the fade,
     * onDraw stops drawing the grid because open is already false.
     */
    void hide() { if (open) {
        open = false;
        setClickable(false);
        animate().alpha(0f).setDuration(180)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() { public void run() {
                    setBackground(null); setAlpha(1f); invalidate(); } }).start();
    } }

    boolean isActive() { return open; }
    int getAppCount() { return apps.size(); }
    private int perPage() { return (cfg == null ? 4 : cfg.columns)
                * (cfg == null ? 5 : cfg.rows); }

    @Override
    protected void onSizeChanged(int w, int h, int a, int b) {
        super.onSizeChanged(w, h, a, b); computeGeometry(); }

    private void computeGeometry() {
        // Does nothing until the view has a size; onSizeChanged calls it again then. At density 2
        // and 1080x2000, the grid spans 192 to 1904 px, and 4x5 cells are 270 by 342 px.
        // gridBottom stays at least one pixel below gridTop.
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        density = getResources().getDisplayMetrics().density;
        int cols = cfg == null ? 4 : cfg.columns;
        int rows = cfg == null ? 5 : cfg.rows;
        int top = Math.round(96f * density);          // ~96dp top inset
        int bottom = Math.round(48f * density);
        gridTop = top;
        gridBottom = Math.max(gridTop + 1, h - bottom);
        cellW = w / cols;
        cellH = (gridBottom - gridTop) / rows;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!open) return;
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        int per = perPage();
        int cols = cfg.columns, rows = cfg.rows;

        // The icon is 52% of the shorter cell side, and the text is at least 12dp. For 270x342
        // cells at density 2 that gives a 140 px icon and text of about 32 px.
        float iconSize = Math.min(cellW, cellH) * 0.52f;
        float textSize = Math.max(12f * density, Math.min(cellW, cellH) * 0.12f);
        textPaint.setTextSize(textSize);

        // Only the current page's slice is drawn, row by row: slot 5 on a 4-column page lands in
        // column 1 of row 1.
        int startIx = page * per;
        int endIx = Math.min(apps.size(), startIx + per);
        for (int i = startIx; i < endIx; i++) {
            int idx = i - startIx;
            int col = idx % cols, row = idx / cols;
            float cx = cellW * col + cellW / 2f;
            // cy is the top of the icon plate, placed so the plate is centered vertically in its
            // cell; the label baseline sits below the plate.
            float cy = gridTop + cellH * row + cellH / 2f - iconSize / 2f;

            // rounded plate behind the icon
            rectF.set(cx - iconSize / 2f, cy, cx + iconSize / 2f, cy + iconSize);
            float r = iconSize * 0.28f;
            iconBg.setColor(0x26FFFFFF);
            c.drawRoundRect(rectF, r, r, iconBg);

            Bitmap ic = apps.get(i).icon;
            // Without a usable bitmap only the plate shows; the bitmap is inset by 8% of the plate
            // on each side.
            if (ic != null && !ic.isRecycled()) {
                float pad = iconSize * 0.08f;
                dst.set(Math.round(cx - iconSize / 2f + pad),
                        Math.round(cy + pad),
                        Math.round(cx + iconSize / 2f - pad),
                        Math.round(cy + iconSize - pad));
                c.drawBitmap(ic, null, dst, null);
            }
            float ty = cy + iconSize + textSize * 1.15f + 6f * density;
            c.drawText(ellipsize(apps.get(i).label, cellW * 0.9f), cx, ty, textPaint);
        }
    }

    /**
     * Drops one character at a time until the text plus the ellipsis fits, keeping at least one
     * character, so a very narrow cell still shows "C…".
     */
    private String ellipsize(String s, float maxW) {
        if (s == null) return "";
        float w = textPaint.measureText(s);
        if (w <= maxW) return s;
        String t = s;
        while (t.length() > 1 && textPaint.measureText(t + "…") > maxW)
            t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    /**
     * Returns true to take the event. While open, every event is taken except an UP tap that hits
     * no app and unlisted actions such as extra pointers.
     */
    public boolean onDrawerTouch(MotionEvent e) {
        if (!open) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x; downX = x; downY = y; dragging = false; return true;
            case MotionEvent.ACTION_MOVE:
                lastX = x;
                if (!dragging && (Math.abs(x - downX) > SLOP
                        || Math.abs(y - downY) > SLOP)) dragging = true;
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = x - downX;
                // A release without a drag is a tap. A drag of more than 60 px horizontally turns
                // one page, forward for a left swipe and back for a right one, stopping at both
                // ends.
                if (!dragging) return hitApp(x, y);
                if (Math.abs(dx) > 60) {
                    if (dx < 0 && page < totalPages - 1) page++;
                    else if (dx > 0 && page > 0) page--;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false; return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) { return onDrawerTouch(e); }

    private boolean hitApp(float x, float y) {
        // Reverses the onDraw layout. With 270x342 cells starting at 192, a tap at (300, 600) hits
        // column 1, row 1, which is slot 5 of the current page.
        if (y < gridTop || y > gridBottom) return false;
        int col = (int) (x / cellW);
        int row = (int) ((y - gridTop) / cellH);
        int cols = cfg.columns, rows = cfg.rows;
        if (col < 0 || col >= cols || row < 0 || row >= rows) return false;
        int idx = page * perPage() + row * cols + col;
        if (idx < 0 || idx >= apps.size()) return false;
        try {
            Intent it = AppLoader.launchIntent(getContext(), apps.get(idx));
            // startActivity failures are swallowed, but the tap still counts as handled.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
        } catch (Throwable ignored) {}
        return true;
    }
}
