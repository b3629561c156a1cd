/*
 * Draws a multi-select overlay and turns its taps into actions. Outside multi mode it draws
 * nothing and passes touches through. enterMulti clears selections and sets up the blur. onDraw
 * outlines each Icon box and lays out a bottom bar with four buttons. onTouchEvent acts on
 * ACTION_UP: it toggles icons or, for delete and uninstall, hands the selected itemInfo or pkg
 * list to the Callback and then leaves multi mode. The button rects are computed only in onDraw,
 * so hit-testing them needs a draw after entering multi mode.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 多选覆盖层: 勾选格子 + 多选操作条 ("全选/移出桌面/卸载/取消"), 用 BackgroundBlurDrawable
 * 做毛玻璃. 调用方通过 Callback 自行解释 itemInfo. */
public final class MultiSelectView extends View {

    /** 操作回调 —— 多选条按钮触发时调用. */
    interface Callback {
        /** "移出桌面" 点了. 按钮被禁用时不会调用. */
        void onDelete(List<Object> itemInfos);

        /** "卸载" 点了. pkgs 中可能含重复 pkg. */
        void onUninstall(List<String> pkgs);

        /** 需要刷新底层界面. */
        void onRefreshIcons();

        /** 调试输出. */
        void onDebug(String message);
    }

    /**
     * One selectable cell: box is both the outline drawn and the hit area, in this view's
     * coordinates; itemInfo is returned untouched through onDelete; pkg feeds onUninstall and may
     * be null.
     */
    static final class Icon {
        final android.graphics.RectF box = new android.graphics.RectF();
        final Object itemInfo;
        final String pkg;
        final CharSequence label;
        boolean selected = false;

        Icon(android.graphics.RectF b, Object info, String p, CharSequence l) {
            // RectF.set copies the coordinates, so the caller can reuse its RectF later without
            // moving this icon.
            box.set(b); itemInfo = info; pkg = p; label = l;
        }
    }

    private final Callback callback;
    private final android.graphics.Paint boxPaint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint checkPaint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint textPaint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint barTint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint btnPaint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Paint btnActive = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);

    /**
     * Every size in dp is multiplied by this, read once in the constructor.
     */
    private float density = 1f;
    /**
     * setIcons stores the caller's list itself without copying, so selection flags live on the
     * caller's Icon objects.
     */
    private List<Icon> icons = new ArrayList<>();
    private boolean multi = false;
    private boolean deleteEnabled = true;
    /**
     * Held as Object because it is obtained by reflection; onDraw casts it to Drawable. While it
     * is null the bar gets only the translucent tint.
     */
    private Object blurDrawable = null;

    /**
     * These rects are written in onDraw and read in onTouchEvent; before the first multi-mode draw
     * they are empty and contain no point.
     */
    private final android.graphics.RectF barRect = new android.graphics.RectF();
    private final android.graphics.RectF btnAll = new android.graphics.RectF();
    private final android.graphics.RectF btnDelete = new android.graphics.RectF();
    private final android.graphics.RectF btnUninstall = new android.graphics.RectF();
    private final android.graphics.RectF btnCancel = new android.graphics.RectF();

    public MultiSelectView(Context c, Callback cb) {
        super(c);
        callback = cb;
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        boxPaint.setStyle(android.graphics.Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2.5f * density);
        boxPaint.setColor(0xFFFFFFFF);
        checkPaint.setStyle(android.graphics.Paint.Style.FILL);
        checkPaint.setColor(0xFF448AFF);
        textPaint.setColor(0xFFFFFFFF);
        barTint.setColor(0x33000000);
        btnPaint.setColor(0x33FFFFFF);
        btnActive.setColor(0x66448AFF);
    }

    void setIcons(List<Icon> list) { icons = list; invalidate(); }

    /**
     * Returns true when the point lies in no icon box, including when the list is empty.
     */
    public boolean isEmptyArea(float x, float y) {
        for (Icon ic : icons) if (ic.box.contains(x, y)) return false;
        return true;
    }

    public boolean isMulti() { return multi; }

    /**
     * Clears any old selection so each session starts with nothing ticked; clickable makes the
     * view take touches.
     */
    public void enterMulti() {
        multi = true;
        setClickable(true);
        for (Icon ic : icons) ic.selected = false;
        setupBlur();
        invalidate();
    }

    /**
     * blurDrawable is kept here, so the next enterMulti reuses it.
     */
    private void exitMulti() {
        multi = false;
        setClickable(false);
        for (Icon ic : icons) ic.selected = false;
        invalidate();
    }

    private int selectedCount() {
        int n = 0;
        for (Icon ic : icons) if (ic.selected) n++;
        return n;
    }

    /** 在本 View 上创建 BackgroundBlurDrawable. root 未就绪则
     * post 重试; 拿不到就退化成半透明底. */
    private void setupBlur() {
        // Once a drawable is stored, later calls return at once and never create a second one.
        if (blurDrawable != null) return;
        try {
            Object vri = findViewRootImpl();
            // The root is null while the view is unattached, so the method re-posts itself and
            // repeats until a root appears.
            if (vri == null) {
                post(this::setupBlur);
                return;
            }
            java.lang.reflect.Method m = vri.getClass()
                    .getDeclaredMethod("createBackgroundBlurDrawable");
            m.setAccessible(true);
            Object bbd = m.invoke(vri);
            // A null result ends the attempt with no retry, leaving the tint-only fallback.
            if (bbd == null) return;
            // Each setter has its own try, so a missing method drops only that setting and not the
            // drawable. The 28dp corner matches the bar radius used in onDraw.
            try { bbd.getClass().getMethod("setBlurRadius", float.class).invoke(bbd, 60f * density); } catch (Throwable ignore) {}
            try { bbd.getClass().getMethod("setCornerRadius", float.class).invoke(bbd, 28f * density); } catch (Throwable ignore) {}
            blurDrawable = bbd;
        } catch (Throwable ignore) {}
    }

    /**
     * Reads View.mAttachInfo and then its mViewRootImpl. It returns null when the view is detached
     * or either field can't be read.
     */
    private Object findViewRootImpl() {
        try {
            java.lang.reflect.Field f = View.class.getDeclaredField("mAttachInfo");
            f.setAccessible(true);
            Object ai = f.get(this);
            if (ai == null) return null;
            java.lang.reflect.Field g = ai.getClass().getDeclaredField("mViewRootImpl");
            g.setAccessible(true);
            return g.get(ai);
        } catch (Throwable t) { return null; }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!multi) return;
        int w = getWidth(), h = getHeight();
        // 格子勾选框
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        for (Icon ic : icons) {
            android.graphics.RectF b = ic.box;
            // Selected cells get a translucent blue fill plus a light blue stroke; unselected ones
            // get only a white stroke.
            if (ic.selected) {
                checkPaint.setColor(0x66448AFF);
                canvas.drawRoundRect(b, 14 * density, 14 * density, checkPaint);
                boxPaint.setColor(0xFF82B1FF);
            } else {
                boxPaint.setColor(0xCCFFFFFF);
            }
            canvas.drawRoundRect(b, 14 * density, 14 * density, boxPaint);
            if (ic.selected) {
                // The check badge is centred 8dp in from the top-right corner with a 12dp radius,
                // so it spills 4dp past the box edge.
                float cx = b.right - 8 * density;
                float cy = b.top + 8 * density;
                checkPaint.setColor(0xFF448AFF);
                canvas.drawCircle(cx, cy, 12 * density, checkPaint);
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTextSize(15 * density);
                canvas.drawText("✓", cx, cy + 5 * density, textPaint);
            }
        }
        // 多选操作条
        float margin = 20 * density;
        float barH = 84 * density;
        // The bar is 84dp tall and sits 20dp from the left, right and bottom edges. At density 2
        // on a 1080x2000 view: top = 2000-168-40 = 1792, so the bar is (40,1792,1040,1960).
        float top = h - barH - margin;
        barRect.set(margin, top, w - margin, h - margin);
        float radius = 28 * density;
        if (blurDrawable != null) {
            try {
                android.graphics.drawable.Drawable d =
                        (android.graphics.drawable.Drawable) blurDrawable;
                // Blur bounds are truncated to ints to match the bar.
                d.setBounds((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);
                d.draw(canvas);
            } catch (Throwable ignore) {}
        }
        // The tint is always drawn over the blur, and it alone forms the background when there is
        // no blur.
        canvas.drawRoundRect(barRect, radius, radius, barTint);
        // 4 个按钮: 全选 / 移出桌面 / 卸载 / 取消
        float pad = 10 * density;
        float gap = 8 * density;
        // Four equal widths: the bar width minus 10dp padding on each side and three 8dp gaps. At
        // density 2: (1000-40-48)/4 = 228px each. A 14dp inset top and bottom leaves buttons 56dp
        // tall.
        float bw = (barRect.width() - pad * 2 - gap * 3) / 4f;
        btnAll.set(barRect.left + pad, barRect.top + 14 * density,
                barRect.left + pad + bw, barRect.bottom - 14 * density);
        btnDelete.set(btnAll.right + gap, btnAll.top, btnAll.right + gap + bw, btnAll.bottom);
        btnUninstall.set(btnDelete.right + gap, btnAll.top, btnDelete.right + gap + bw, btnAll.bottom);
        btnCancel.set(btnUninstall.right + gap, btnAll.top, btnUninstall.right + gap + bw, btnAll.bottom);
        int sel = selectedCount();
        // This button is highlighted only when every icon is selected and the list is not empty.
        drawBtn(canvas, btnAll, "全选", sel == icons.size() && icons.size() > 0);
        drawBtnDisabled(canvas, btnDelete, "移出桌面", deleteEnabled);
        drawBtn(canvas, btnUninstall, "卸载", false);
        drawBtn(canvas, btnCancel, "取消", false);
    }

    private void drawBtn(Canvas canvas, android.graphics.RectF r, String label, boolean active) {
        canvas.drawRoundRect(r, 16 * density, 16 * density, active ? btnActive : btnPaint);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(14 * density);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting half of (ascent+descent) puts the text's visual centre on centerY, because
        // ascent is negative.
        canvas.drawText(label, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
    }

    private void drawBtnDisabled(Canvas canvas, android.graphics.RectF r, String label, boolean enabled) {
        // Works on a copy, so the dimmed colour never changes the shared btnPaint.
        android.graphics.Paint p = new android.graphics.Paint(btnPaint);
        if (!enabled) p.setColor(0x14FFFFFF);
        canvas.drawRoundRect(r, 16 * density, 16 * density, p);
        textPaint.setColor(enabled ? 0xFFFFFFFF : 0x66FFFFFF);
        textPaint.setTextSize(14 * density);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(label, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
    }

    /** 启用或禁用"移出桌面"按钮. */
    public void setDeleteEnabled(boolean v) { deleteEnabled = v; invalidate(); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns false outside multi mode so touches reach whatever lies beneath.
        if (!multi) return false;
        int[] loc = new int[2]; getLocationOnScreen(loc);
        // Uses screen coordinates minus this view's screen position, so events forwarded through
        // onDeskTouch from another view still hit-test correctly here.
        float x = e.getRawX() - loc[0], y = e.getRawY() - loc[1];
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN must be consumed so the matching UP is delivered. There is no movement or
                // slop check.
                return true;
            case MotionEvent.ACTION_UP: {
                if (btnAll.contains(x, y)) {
                    // Selects all unless all are already selected, then clears all. With 3 of 5
                    // selected all 5 become selected; with 5 of 5 none stay. An empty list gives
                    // none.
                    boolean all = selectedCount() != icons.size();
                    for (Icon ic : icons) ic.selected = all;
                    invalidate();
                    return true;
                }
                if (btnCancel.contains(x, y)) { exitMulti(); return true; }
                int n = selectedCount();
                if (btnDelete.contains(x, y)) {
                    // A disabled delete shows a toast and stays in multi mode.
                    if (!deleteEnabled) {
                        Toast.makeText(getContext(), "移出桌面仅在抽屉模式下可用", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (n == 0) { Toast.makeText(getContext(), "先勾选 app", Toast.LENGTH_SHORT).show(); return true; }
                    List<Object> infos = new ArrayList<>();
                    // Selected infos are collected in icon order before exitMulti clears the
                    // flags.
                    for (Icon ic : icons) if (ic.selected) infos.add(ic.itemInfo);
                    callback.onDelete(infos);
                    exitMulti();
                    return true;
                }
                if (btnUninstall.contains(x, y)) {
                    if (n == 0) { Toast.makeText(getContext(), "先勾选 app", Toast.LENGTH_SHORT).show(); return true; }
                    List<String> pkgs = new ArrayList<>();
                    // Null pkgs are dropped, so the list can be shorter than n, or even empty.
                    for (Icon ic : icons) if (ic.selected && ic.pkg != null) pkgs.add(ic.pkg);
                    callback.onUninstall(pkgs);
                    exitMulti();
                    return true;
                }
                // Buttons are tested first, so an icon box under the bar can't be toggled there.
                // Otherwise the first box containing the point is flipped.
                for (Icon ic : icons) {
                    if (ic.box.contains(x, y)) {
                        ic.selected = !ic.selected;
                        invalidate();
                        return true;
                    }
                }
                // Taps on empty space are still consumed.
                return true;
            }
        }
        // MOVE, CANCEL and other actions are consumed without effect.
        return true;
    }

    /** 外部触摸事件转发到这里, 交给本 View 处理. */
    public boolean onDeskTouch(MotionEvent e) {
        // Runs the same path as a direct touch, so it does nothing and returns false outside multi
        // mode.
        return onTouchEvent(e);
    }
}
