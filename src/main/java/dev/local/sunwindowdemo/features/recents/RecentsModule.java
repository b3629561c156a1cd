/*
 * Runs inside the launcher process named in the code and, once that package loads, hooks the
 * recents Clear-all button's onLayout so that its first layout captures the button and starts a
 * never-ending frame loop. Each frame, the loop rereads a key=value file under /data/local/tmp. It
 * then hands the native button back untouched, leaves it visible, or hides it, and keeps a
 * self-drawn TextView attached to the window root. That floating view shows only while the
 * overview actions row is visible and nearly opaque, and sits a fixed dp distance above the screen
 * bottom. It forwards clicks to the captured native button and has a rounded, optionally blurred
 * background that is rebuilt only when style settings change. All state lives in instance fields
 * shared by the hook and the frame callback, both running on the thread that lays out the button.
 */
package dev.local.sunwindowdemo.features.recents;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class RecentsModule extends XposedModule {
    private static final String TAG    = "AmadeusRecents";
    /**
     * Polled every frame; the file's lastModified time decides whether it is parsed again.
     */
    static final String CONF = "/data/local/tmp/recents.conf";

    /**
     * eligible is fixed once in onModuleLoaded; attempted makes the hook install at most once per
     * process, even when several packages load.
     */
    private boolean eligible = false, attempted = false;
    private boolean moduleEnabled = true;   // 模块总开关：关掉则不做任何自绘接管
    private boolean keepNative    = false;  // 开启=保留系统 Clear-all 按钮
    /**
     * These defaults match the ones in loadConf; an accepted parse overwrites every field at once,
     * so a key missing from the file reverts to its default rather than keeping an earlier value.
     */
    private boolean clearBottom = true, alwaysShow = true, centerX = true, buttonBlur = true;
    private float bottomMarginDp = 150f, buttonWidthDp = 0f /*0=wrap*/, buttonHeightDp = 36f, buttonBlurRadius = 20f;
    private String buttonText = "全部清除";
    private int buttonColor = 0x66FFFFFF; // 半透明白

    /** 原生 ClearAllButton；替身被点击时转发给它。 */
    private View cabRef = null;
    /** OverviewActionsView：我们不改它的可见性，只读它判断"是否在最近任务"。 */
    private View actionsRef = null;
    /** 自绘悬浮替身（独立 view，加在根上）。 */
    private TextView proxy = null;
    /**
     * Guards startSync so that repeated onLayout calls post only one self-reposting frame
     * callback; it is reset only when posting fails.
     */
    private boolean syncRunning = false;
    /** 上一帧的 keepNative，用来检测配置热切换。 */
    private boolean lastKeepNative = false;
    /**
     * Held as Object because it is created reflectively from the view root; all three caches are
     * dropped whenever a new proxy is built.
     */
    private Object cachedBlur = null;
    private GradientDrawable cachedColor = null;
    private LayerDrawable cachedLayer = null;
    /**
     * Sentinel so that the first style check normally applies the background.
     */
    private int appliedKey = Integer.MIN_VALUE;

    /**
     * Timestamp of the last accepted config; -1 differs from any lastModified result (a missing
     * file reports 0), so the first call always tries to read.
     */
    private long confModified = -1;

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        // Only the launcher process outside system_server qualifies; everywhere else
        // onPackageLoaded returns immediately.
        eligible = !p.isSystemServer() && "com.google.android.apps.nexuslauncher".equals(p.getProcessName());
        note("MODULE_LOADED eligible=" + eligible);
    }

    @Override public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam p) {
        if (!eligible || attempted) return;
        if (!"com.google.android.apps.nexuslauncher".equals(p.getPackageName())) return;
        // Set before hooking, so a failed lookup is not retried.
        attempted = true;
        // Read before hooking so the READY log shows the file's keepNative value.
        loadConf();
        ClassLoader cl = p.getDefaultClassLoader();
        try {
            Class<?> cab = Class.forName("com.android.quickstep.views.ClearAllButton", false, cl);
            // findMethod walks up the superclasses, so the hooked onLayout may be one that
            // ClearAllButton inherits.
            Method onLayout = findMethod(cab, "onLayout");
            if (onLayout == null) { note("NO onLayout"); return; }
            onLayout.setAccessible(true);
            hook(onLayout).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The original layout runs first, so the button is fully laid out before it is
                // captured; its result is passed through unchanged.
                Object r = chain.proceed();
                try {
                    Object self = chain.getThisObject();
                    // An inherited onLayout can fire for other classes too, so only the exact
                    // ClearAllButton class is captured.
                    if (!"com.android.quickstep.views.ClearAllButton".equals(self.getClass().getName())) return r;
                    cabRef = (View) self;
                    // Cheap on every layout because startSync returns early once running.
                    startSync();
                } catch (Throwable t) { note("hook ERR " + t); }
                return r;
            });
            note("READY recents hook=true keepNative=" + keepNative);
        } catch (Throwable t) { note("FAILED " + t); }
    }

    /** 每帧：重读配置，按模式处理原生按钮，并同步底部替身的显隐/样式/定位。 */
    private void startSync() {
        if (syncRunning) return;
        syncRunning = true;
        try {
            // Seeded with the current mode so that the first frame does not log a mode switch.
            lastKeepNative = keepNative;
            Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                @Override public void doFrame(long nanos) {
                    try {
                        loadConf();
                        if (!moduleEnabled) {
                            // 整体停用：不隐藏 cab，不做替身，完全交还原生行为
                            if (proxy != null && proxy.getVisibility() != View.GONE) proxy.setVisibility(View.GONE);
                            if (cabRef != null && cabRef.isAttachedToWindow()
                                    && (cabRef.getAlpha() != 1f || cabRef.getVisibility() != View.VISIBLE)) {
                                cabRef.setAlpha(1f); cabRef.setVisibility(View.VISIBLE);
                            }
                            // Marks the native state as restored: re-enabling with
                            // keepNative=false then counts as a switch and runs restoreCabState,
                            // while keepNative=true needs nothing.
                            lastKeepNative = true;
                            // 继续轮询，以便重新启用时恢复
                            Choreographer.getInstance().postFrameCallback(this);
                            return;
                        }
                        // 配置热切换：keepNative 翻转 -> 立刻把 cab 摆回对应状态
                        if (keepNative != lastKeepNative) {
                            note("MODE_SWITCH " + (lastKeepNative ? "keepNative" : "hideNative") + " -> " + (keepNative ? "keepNative" : "hideNative"));
                            // 先把 cab 复位（清掉位移），再按新模式显隐
                            restoreCabState();
                            lastKeepNative = keepNative;
                        }
                        // A detached button (for example, after the launcher rebuilds its views)
                        // only hides the proxy; cabRef is replaced the next time the hook fires.
                        if (cabRef != null && cabRef.isAttachedToWindow()) {
                            // Looked up again from the root only when missing or detached, which
                            // avoids a tree walk every frame.
                            if (actionsRef == null || !actionsRef.isAttachedToWindow()) actionsRef = findActionsView(cabRef.getRootView());

                            if (!keepNative) {
                                // 模式B：隐藏原生，用替身。
                                if (cabRef.getAlpha() != 0f) cabRef.setAlpha(0f);
                                // INVISIBLE rather than GONE keeps the button's layout slot, so
                                // the surrounding recents layout does not shift.
                                if (cabRef.getVisibility() != View.INVISIBLE) cabRef.setVisibility(View.INVISIBLE);
                            }

                            ensureProxy();
                            syncProxyFrame();
                        } else if (proxy != null && proxy.getVisibility() != View.GONE) {
                            proxy.setVisibility(View.GONE);
                        }
                    } catch (Throwable t) { /* 单帧吞异常 */ }
                    // The loop has no exit; it runs every frame for the life of the process.
                    Choreographer.getInstance().postFrameCallback(this); // 持续，无上限
                }
            });
            note("sync started keepNative=" + keepNative);
        } catch (Throwable t) { note("sync ERR " + t); syncRunning = false; }
    }

    /** 模式切换时清掉 cab 的位置/平移，并按当前模式设置显隐。 */
    private void restoreCabState() {
        if (cabRef == null) return;
        try {
            // setX(0) writes a translation of minus the left edge, which setTranslationX(0) then
            // overrides, so the net result is zero translation on both axes.
            cabRef.setX(0f); cabRef.setY(0f);
            cabRef.setTranslationX(0f); cabRef.setTranslationY(0f);
            if (keepNative) { cabRef.setAlpha(1f); cabRef.setVisibility(View.VISIBLE); }
            else { cabRef.setAlpha(0f); cabRef.setVisibility(View.INVISIBLE); } // 同步切到 B：先藏，替身下帧接管
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search by class-name substring; the first match in child order wins, and
     * subclasses with the name also match.
     */
    private View findActionsView(View root) {
        if (root == null) return null;
        if (root.getClass().getName().contains("OverviewActionsView")) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) { View f = findActionsView(g.getChildAt(i)); if (f != null) return f; }
        }
        return null;
    }

    // ---------- 自绘替身（独立悬浮 view，加在根上） ----------
    private void ensureProxy() {
        // A proxy under the button's current root is kept; otherwise it is rebuilt from scratch on
        // the current root.
        if (proxy != null && proxy.getParent() != null && proxy.getRootView() == cabRef.getRootView()) return;
        // 从旧父摘除（如有）
        if (proxy != null && proxy.getParent() instanceof ViewGroup) ((ViewGroup) proxy.getParent()).removeView(proxy);
        // Added to the button's root rather than its parent, so it floats over the whole window
        // and is placed by setX/setY.
        View root = cabRef.getRootView();
        if (!(root instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) root;
        TextView tv = new TextView(cabRef.getContext());
        tv.setText(buttonText);
        tv.setTextColor(Color.rgb(28, 28, 30));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setGravity(Gravity.CENTER);
        // Example: at density 2.75, the padding is 44px, the corner radius 55px and the minimum
        // width 220px.
        float d = cabRef.getResources().getDisplayMetrics().density;
        int hPad = Math.round(16 * d);
        tv.setPadding(hPad, 0, hPad, 0);
        // 圆角背景
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        int cr = Math.round(20 * d);
        bg.setCornerRadius(cr);
        bg.setColor(buttonColor);
        tv.setBackground(bg);
        tv.setClickable(true);
        // Starts hidden; syncProxyFrame decides visibility each frame.
        tv.setVisibility(View.GONE);
        // Forwards to the native button's performClick, so the launcher's own clear-all handling
        // runs.
        tv.setOnClickListener(v -> { try { if (cabRef != null) cabRef.performClick(); } catch (Throwable e) { note("proxy click ERR " + e); } });
        // LayoutParams：宽按配置（0=wrap），高固定；位置由 setX/Y 决定
        int minW = Math.round(80 * d);
        tv.setMinWidth(minW);
        // A configured width of 0 means WRAP_CONTENT, still bounded below by the 80dp minimum
        // width.
        int wpx = buttonWidthDp > 0 ? Math.round(buttonWidthDp * d) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int hpx = Math.round(buttonHeightDp * d);
        host.addView(tv, new ViewGroup.LayoutParams(wpx, hpx));
        proxy = tv;
        // 新创建：清样式缓存（下次 applyBackground 重新建带圆角/颜色/模糊的正确背景）
        cachedBlur = null; cachedColor = null; cachedLayer = null; appliedKey = Integer.MIN_VALUE;
        note("proxy added");
    }

    // ---------- 替身显隐与定位：底部居中，不移动 cab ----------

    /** 是否在最近任务中：actionsRef 已 attach 且可见，且至少一个子 View 可见（不读 alpha）。 */
    private boolean inRecentsByVisibility() {
        // Alpha is ignored here: false when the row or its window is not visible or every child is
        // hidden, and true for a non-group row that is visible.
        if (actionsRef == null || !actionsRef.isAttachedToWindow()) return false;
        if (actionsRef.getVisibility() != View.VISIBLE || actionsRef.getWindowVisibility() != View.VISIBLE) return false;
        if (actionsRef instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) actionsRef;
            for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == View.VISIBLE) return true;
            return false;
        }
        return true;
    }

    /** 取我们用于跟随动画的 alpha：actionsRef 自身与其可见子的 alpha 取最小（原生动画驱动的是这里）。 */
    private float actionsAlpha() {
        // Example: a row alpha of 1.0 with visible children at 0.95 and 0.6 yields 0.6, which is
        // below the 0.9 threshold, so the proxy stays hidden during the fade.
        if (actionsRef == null || !actionsRef.isAttachedToWindow()) return 0f;
        float a = actionsRef.getAlpha();
        if (actionsRef instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) actionsRef;
            boolean anyVisible = false; float minChild = 1f;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == View.VISIBLE) { anyVisible = true; minChild = Math.min(minChild, c.getAlpha()); }
            }
            if (!anyVisible) return 0f;
            a = Math.min(a, minChild);
        }
        return a;
    }

    private void syncProxyFrame() {
        if (proxy == null || proxy.getParent() == null) return;
        // 显示条件：clearBottom 开启、在最近任务中、且 actions 的 alpha 已到 0.9 以上；否则隐藏
        boolean inRecents = inRecentsByVisibility();
        boolean show = clearBottom && inRecents && actionsAlpha() >= 0.9f;
        if (!show) { if (proxy.getVisibility() != View.GONE) proxy.setVisibility(View.GONE); return; }
        if (proxy.getVisibility() == View.GONE) proxy.setVisibility(View.VISIBLE);
        // Shown at full opacity instead of fading with the actions row.
        if (proxy.getAlpha() < 1f) proxy.setAlpha(1f);
        // Text changes apply here because the style key below does not cover text.
        if (!buttonText.equals(proxy.getText().toString())) proxy.setText(buttonText);
        refreshBackgroundIfNeeded(); // 配置变化时重建背景（模糊/颜色/尺寸）

        float d = proxy.getResources().getDisplayMetrics().density;
        int sw = proxy.getResources().getDisplayMetrics().widthPixels;
        int sh = proxy.getResources().getDisplayMetrics().heightPixels;
        int[] loc = new int[2];
        ((View) proxy.getParent()).getRootView().getLocationOnScreen(loc);
        // Both are 0 before the first measure, so the first visible frame may be off; the next
        // frame corrects it.
        int w = proxy.getWidth(), h = proxy.getHeight();
        float screenLeft = centerX ? (sw - w) / 2f : 0f;
        // Example: with sh=2400, a 150dp margin, density 2.75 and h=99, top = 2400 - 412.5 - 99 =
        // 1888.5; with sw=1080 and w=300, left = 390.
        float screenTop  = sh - bottomMarginDp * d - h; // 按【屏幕】底部 - margin，确定性
        float targetX = screenLeft - loc[0];
        float targetY = screenTop  - loc[1];
        // The 1px tolerance avoids moving the view every frame for sub-pixel drift.
        if (Math.abs(proxy.getX() - targetX) > 1f) proxy.setX(targetX);
        if (Math.abs(proxy.getY() - targetY) > 1f) proxy.setY(targetY);
    }

    /** 给 proxy 套圆角背景；开启模糊则在下方垫 BackgroundBlurDrawable（只创建一次并复用）。 */
    private void applyBackground() {
        if (proxy == null) return;
        float d = proxy.getResources().getDisplayMetrics().density;
        int cr = Math.round(20 * d);
        // One color drawable is reused; only its radius and color are updated.
        if (cachedColor == null) { cachedColor = new GradientDrawable(); cachedColor.setShape(GradientDrawable.RECTANGLE); }
        cachedColor.setCornerRadius(cr);
        cachedColor.setColor(buttonColor);
        Drawable layer = cachedColor;
        if (buttonBlur && buttonBlurRadius > 0) {
            if (cachedBlur == null) {
                try {
                    // mAttachInfo is null before attach, which leaves cachedBlur null; creation is
                    // retried only on the next style change.
                    Object vri = getViewRootImpl(proxy); // 须在 attach 后
                    if (vri != null) {
                        Method m = vri.getClass().getDeclaredMethod("createBackgroundBlurDrawable");
                        m.setAccessible(true);
                        cachedBlur = m.invoke(vri);
                        note("BLUR created once");
                    }
                } catch (Throwable e) { note("BLUR create fail " + e); }
            }
            if (cachedBlur != null) {
                // The radius is converted from dp to px; each reflective setter fails
                // independently without affecting the other.
                try { cachedBlur.getClass().getMethod("setBlurRadius", float.class).invoke(cachedBlur, buttonBlurRadius * d); } catch (Throwable ignored) {}
                try { cachedBlur.getClass().getMethod("setCornerRadius", float.class).invoke(cachedBlur, (float) cr); } catch (Throwable ignored) {}
                // Built once, with blur beneath color; it always holds two layers, so in practice
                // it is rebuilt only when null.
                if (cachedLayer == null || cachedLayer.getNumberOfLayers() != 2) {
                    cachedLayer = new LayerDrawable(new Drawable[]{ (Drawable) cachedBlur, cachedColor });
                }
                layer = cachedLayer;
            }
        }
        // Falls back to the plain rounded color when blur is off or could not be created.
        proxy.setBackground(layer);
    }

    /** 仅在模糊开关/半径、颜色或尺寸变化时重新应用背景并更新 layoutParams，避免逐帧 requestLayout()。 */
    private void refreshBackgroundIfNeeded() {
        if (proxy == null) return;
        // XOR of the five style inputs; changing any of them normally changes the key. Margin and
        // centering are left out because they only move the view.
        int key = (buttonBlur ? 1 : 0)
                ^ Float.floatToIntBits(buttonBlurRadius)
                ^ buttonColor
                ^ Float.floatToIntBits(buttonWidthDp) ^ Float.floatToIntBits(buttonHeightDp);
        if (key == appliedKey) return;
        appliedKey = key;
        applyBackground();
        float d = proxy.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = proxy.getLayoutParams();
        if (lp != null) {
            lp.height = Math.round(buttonHeightDp * d);
            lp.width = buttonWidthDp > 0f ? Math.round(buttonWidthDp * d) : ViewGroup.LayoutParams.WRAP_CONTENT;
            // Setting layout params triggers a relayout, which is why this runs only when the key
            // changes.
            proxy.setLayoutParams(lp);
        }
    }

    /** 取 view 的 ViewRootImpl（BackgroundBlurDrawable 需要它）。反射拿 hidden 的 mAttachInfo.mViewRootImpl。 */
    private Object getViewRootImpl(View v) {
        try {
            // Hidden fields reached by reflection; any failure below returns null, which simply
            // means no blur.
            Field fAi = View.class.getDeclaredField("mAttachInfo");
            fAi.setAccessible(true);
            Object ai = fAi.get(v);
            if (ai == null) return null;
            Field fVri = ai.getClass().getDeclaredField("mViewRootImpl");
            fVri.setAccessible(true);
            return fVri.get(ai);
        } catch (Throwable t) { return null; }
    }

    // ---------- 配置 ----------
    private void loadConf() {
        try {
            File f = new File(CONF);
            long mt = f.lastModified();
            // An unchanged timestamp skips parsing entirely; a missing file throws on open and is
            // retried every frame.
            if (mt == confModified) return;
            // Parsed into locals so that a rejected file leaves the live fields untouched.
            boolean c_enabled = true, c_keep = false, c_clear = true, c_always = true, c_center = true, c_blur = true;
            float c_margin = 150f, c_w = 0f, c_h = 36f, c_r = 20f;
            int c_color = 0x66FFFFFF;
            String c_text = "全部清除";
            int lines = 0;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines without '=' or starting with # are skipped; empty values are skipped and
                // not counted.
                line = line.trim(); int eq = line.indexOf('='); if (eq < 0 || line.startsWith("#")) continue;
                // Split at the first '=', so a value may itself contain '='.
                String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim(); if (v.isEmpty()) continue;
                try {
                    // useNative and keepNative set the same flag; whichever appears later wins.
                    if (k.equals("enabled")) { c_enabled = Boolean.parseBoolean(v); }
                    else if (k.equals("useNative") || k.equals("keepNative")) { c_keep = Boolean.parseBoolean(v); }
                    else if (k.equals("clearBottom")) { c_clear = Boolean.parseBoolean(v); }
                    else if (k.equals("bottomMargin")) { c_margin = Float.parseFloat(v); }
                    else if (k.equals("alwaysShow")) { c_always = Boolean.parseBoolean(v); }
                    else if (k.equals("centerX")) { c_center = Boolean.parseBoolean(v); }
                    else if (k.equals("buttonText")) { c_text = v; }
                    else if (k.equals("buttonWidth")) { c_w = Float.parseFloat(v); }
                    else if (k.equals("buttonHeight")) { c_h = Float.parseFloat(v); }
                    else if (k.equals("buttonBlur")) { c_blur = Boolean.parseBoolean(v); }
                    else if (k.equals("buttonBlurRadius")) { c_r = Float.parseFloat(v); }
                    else if (k.equals("buttonColor")) { c_color = (int) Long.parseLong(v, 16); }
                } catch (Throwable ignored) {}
                // Counts every non-empty key=value line, including unknown keys and values that
                // failed to parse.
                lines++;
            }
            br.close();
            // With fewer than four counted lines nothing is applied and the timestamp is not
            // recorded, so the file is parsed again next frame.
            if (lines >= 4) {
                confModified = mt; moduleEnabled = c_enabled; keepNative = c_keep; clearBottom = c_clear;
                alwaysShow = c_always; centerX = c_center; buttonBlur = c_blur;
                bottomMarginDp = c_margin; buttonText = c_text;
                buttonWidthDp = c_w; buttonHeightDp = c_h; buttonBlurRadius = c_r; buttonColor = c_color;
            }
        } catch (Throwable ignored) {}
    }

    // ---------- util ----------
    private static Method findMethod(Class<?> c, String name) {
        // Returns the first declared method with that name walking up the superclasses; overloads
        // are not told apart.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) for (Method m : k.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        return null;
    }
    /**
     * Writes to both the Xposed log and logcat, ignoring failures in either.
     */
    private void note(String s) { try { log(Log.INFO, TAG, s); } catch (Throwable ignored) {} try { Log.i(TAG, s); } catch (Throwable ignored) {} }
}
