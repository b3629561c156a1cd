/*
 * Paints a translucent rounded dock panel behind the launcher Hotseat's icons by intercepting its
 * dispatchDraw, rereading its settings from a key=value file on every draw. When blur is on and
 * the view's ViewRootImpl yields a background-blur drawable, a separate DockGlassView is inserted
 * into the Hotseat's parent, placed over the dock rectangle on each draw, and kept in step with
 * the Hotseat's visibility and alpha by a frame callback. Otherwise the fill and glass effects are
 * painted straight onto the Hotseat canvas before its children draw. The config fields,
 * realtimeView, hotseatRef and the flags are shared by the draw hook and the frame callback.
 */
package dev.local.sunwindowdemo.features.dock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Amadeus DOCK module — translucent bottom dock (Hotseat) fill, optional live blur and glass.
 *
 * Hooks Hotseat.dispatchDraw (intercept). Keys from /data/local/tmp/dock.conf:
 * dockEnable(bool) dockColor(hex) dockRadius(dp) dockTopRatio dockHeightRatio
 * dockBlur(bool) dockBlurRadius(dp) dockGlass(bool)
 */
public final class DockModule extends XposedModule {
    private static final String TAG = "AmadeusDock";
    static final String CONF = "/data/local/tmp/dock.conf";

    /**
     * Set once in onModuleLoaded and checked by onPackageLoaded; true only outside the system
     * server and in the one launcher process named there.
     */
    private boolean eligible;
    /**
     * Set before any lookup, so hook installation is tried at most once per process, even when it
     * fails.
     */
    private boolean attempted;

    // dockEnable/dockBlur/dockGlass are reset on every conf read; the other values keep the
    // last value read when a key is missing or fails to parse.
    private boolean dockEnable = false;
    /**
     * ARGB colour, alpha included; parsed as bare hex through a long, so "FF000000" also fits
     * after the int cast, while a "0x" prefix fails to parse and keeps the last value.
     */
    private int dockColor = 0x33000000;
    /**
     * In dp; multiplied by display density wherever it is used.
     */
    private float dockRadius = 40f;
    /**
     * Fractions of the Hotseat height: with h = 300 px the dock runs from 300*0.030 = 9 px down to
     * 300*(0.030+0.340) = 111 px.
     */
    private float dockTopRatio = 0.030f;
    private float dockHeightRatio = 0.340f;
    private boolean dockBlur = true;        // real background blur (createBackgroundBlurDrawable)
    /**
     * In dp; rounded to whole pixels before it reaches DockGlassView.configure.
     */
    private float dockBlurRadius = 18f;
    private boolean dockGlass = true;

    /**
     * Null until the first sync; replaced only when missing or when the Hotseat's parent has
     * changed.
     */
    private DockGlassView realtimeView = null;
    /**
     * Result of the last configure call; picks between positioning the blur view and painting on
     * the canvas.
     */
    private boolean realtimeBlurEnabled = false;
    /**
     * Hash of the settings string from the last sync; the initial 0 does not matter because a null
     * realtimeView forces the first sync.
     */
    private int realtimeCfgKey = 0;
    /**
     * Read by the frame callback to mirror the Hotseat's visibility and alpha.
     */
    private View hotseatRef = null;
    /**
     * Keeps at most one frame-callback chain alive.
     */
    private boolean visSyncRunning = false;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        eligible = !param.isSystemServer()
                && "com.google.android.apps.nexuslauncher".equals(param.getProcessName());
        note("MODULE_LOADED " + param.getProcessName() + " eligible=" + eligible);
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // Once attempted is set, later package loads return here, including a retry after a failed
        // hook.
        if (!eligible || attempted) return;
        if (!"com.google.android.apps.nexuslauncher".equals(param.getPackageName())) return;
        attempted = true;
        loadConf();
        ClassLoader cl = param.getDefaultClassLoader();
        try {
            // initialize=false loads the class without running its static initializers at this
            // point.
            Class<?> hotseat = Class.forName("com.android.launcher3.Hotseat", false, cl);

            Method dispatchDraw = null;
            // Declared methods are searched from Hotseat up through its superclasses, since
            // dispatchDraw is protected; the first one named dispatchDraw taking a single Canvas is used.
            for (Class<?> k = hotseat; k != null && dispatchDraw == null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods()) {
                if ("dispatchDraw".equals(m.getName()) && m.getParameterCount() == 1) {
                    if (!m.getParameterTypes()[0].getName().equals("android.graphics.Canvas")) continue;
                    dispatchDraw = m;
                    break;
                }
            }
            if (dispatchDraw == null) { note("NO dispatchDraw"); return; }
            dispatchDraw.setAccessible(true);

            hook(dispatchDraw).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Hot reload: re-read dock.conf every draw so edits apply live.
                loadConf();
                Object self = chain.getThisObject();
                // The hooked method may be shared with other views; only the Hotseat gets a dock.
                // The dock is drawn before the original dispatchDraw so it stays under the icons.
                boolean isHotseat = "com.android.launcher3.Hotseat".equals(self.getClass().getName());
                if (!dockCallerDumped) { note("dispatchDraw caller=" + self.getClass().getName() + " isHotseat=" + isHotseat); dockCallerDumped = true; }
                // Also requires dockEnable, so a missing conf file turns the dock off at the next
                // draw.
                if (dockEnable && isHotseat && !dockCapturing) {
                    // Recreate the live blur view whenever the dock config changed
                    // (blur radius / glass / colour / geometry) so edits apply without relaunch.
                    String cfg = dockBlur + "|" + dockBlurRadius + "|" + dockGlass + "|"
                            + dockColor + "|" + dockRadius + "|" + dockTopRatio + "|"
                            + dockHeightRatio;
                    // Any change in the string changes the key: dockBlurRadius going from 18 to 24
                    // turns "true|18.0|..." into "true|24.0|..." and triggers a resync.
                    int cfgKey = cfg.hashCode();
                    if (realtimeView == null || realtimeCfgKey != cfgKey || hotseatRef != self) {
                        realtimeCfgKey = cfgKey;
                        syncRealtimeView((View) self);
                    }
                    // With live blur the separate view handles the visuals, so nothing is painted
                    // on the Hotseat canvas.
                    if (realtimeBlurEnabled) {
                        placeRealtimeView((View) self);
                    } else {
                        drawDockBackground(self, chain.getArg(0));
                    }
                }
                // Always runs the original dispatchDraw after the dock, so the icons draw on top
                // and its result is returned.
                return chain.proceed();
            });
            note("READY dock hook=true");
        } catch (Throwable t) {
            note("HOOK_FAILED " + t);
        }
    }

    // --- REALTIME: a native live-blur view (createBackgroundBlurDrawable via its ViewRootImpl)
    // is placed over the dock area of the Hotseat's parent and tracks the dock. ---
    // Re-reads /data/local/tmp/dock.conf into the dock fields.
    private void loadConf() {
        // The boolean switches start from their defaults on each pass; other keys keep their
        // previous value when missing or unparsable.
        dockEnable = false;
        // Defaults restored on every pass, so these switches must be present in the file on each
        // read to stay off.
        dockBlur = true;
        dockGlass = true;
        try {
            // When the file is missing or unreadable the outer catch swallows it, leaving
            // dockEnable false and other fields unchanged.
            BufferedReader r = new BufferedReader(new FileReader(CONF));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Splits at the first '=', so values may contain '=' and lines without one are
                // skipped.
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                try {
                    // Boolean.parseBoolean yields true only for "true" in any case; any other text
                    // gives false. The inner catch limits a bad number to its own line.
                    if (k.equals("dockEnable")) dockEnable = Boolean.parseBoolean(v);
                    else if (k.equals("dockColor")) dockColor = (int) Long.parseLong(v, 16);
                    else if (k.equals("dockRadius")) dockRadius = Float.parseFloat(v);
                    else if (k.equals("dockTopRatio")) dockTopRatio = Float.parseFloat(v);
                    else if (k.equals("dockHeightRatio")) dockHeightRatio = Float.parseFloat(v);
                    else if (k.equals("dockBlur")) dockBlur = Boolean.parseBoolean(v);
                    else if (k.equals("dockBlurRadius")) dockBlurRadius = Float.parseFloat(v);
                    else if (k.equals("dockGlass")) dockGlass = Boolean.parseBoolean(v);
                } catch (Throwable ignored) {}
            }
            // Reached only when reading finishes without an exception.
            r.close();
        } catch (Throwable ignored) {}
    }

    private void syncRealtimeView(View hotseat) {
        try {
            // A parent that is not a ViewGroup throws here and is caught below, disabling live
            // blur.
            ViewGroup parent = (ViewGroup) hotseat.getParent();
            if (parent == null) { note("RT no parent"); return; }
            float dens = hotseat.getResources().getDisplayMetrics().density;
            // dockColor is used directly as the fill (alpha is in the hex); dockGlass toggles glass.
            int radiusPx = Math.round(dockBlurRadius * dens);
            int cornerPx = Math.round(dockRadius * dens);
            // Builds a new view only when none exists or the Hotseat has moved to another parent;
            // the old view is detached from its own parent first.
            if (realtimeView == null || realtimeView.getParent() != parent) {
                if (realtimeView != null && realtimeView.getParent() instanceof ViewGroup)
                    ((ViewGroup) realtimeView.getParent()).removeView(realtimeView);
                realtimeView = new DockGlassView(hotseat.getContext());
                RectF r = dockRect(hotseat);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        Math.round(r.width()), Math.round(r.height()));
                // Inserting at the Hotseat's index places the blur view before it in drawing
                // order, so it draws under the icons; -1 falls back to the front.
                int idx = parent.indexOfChild(hotseat);
                if (idx < 0) idx = 0;
                parent.addView(realtimeView, idx, lp);
                note("RT added to " + parent.getClass().getSimpleName() + " idx=" + idx);
            }
            hotseatRef = hotseat;
            // Blur can only be set up when the view's ViewRootImpl is reachable; a false result
            // makes the hook fall back to canvas drawing.
            realtimeBlurEnabled = realtimeView.configure(TAG, dockColor, cornerPx, dockGlass,
                    radiusPx, dockBlur);
            placeRealtimeView(hotseat);
            startVisibilitySync();
        } catch (Throwable t) {
            note("RT sync ERR " + t);
            // Any failure sends later draws down the canvas fallback until the next config change.
            realtimeBlurEnabled = false;
        }
    }

    private void placeRealtimeView(View hotseat) {
        if (realtimeView == null) return;
        try {
            RectF r = dockRect(hotseat);
            // Maps the dock rect from Hotseat coordinates to the parent's by adding the Hotseat's
            // layout offset, e.g. left 0 + 44 px inset gives x 44.
            int l = hotseat.getLeft() + Math.round(r.left);
            int t = hotseat.getTop() + Math.round(r.top);
            int w = Math.round(r.width());
            int h = Math.round(r.height());
            // Layout params are changed only on a size change, so ordinary draws do not request a
            // new layout.
            if (realtimeView.getWidth() != w || realtimeView.getHeight() != h) {
                ViewGroup.LayoutParams lp = realtimeView.getLayoutParams();
                if (lp != null) { lp.width = w; lp.height = h; realtimeView.setLayoutParams(lp); }
            }
            // setX and setY work through translation, so the view lands on the dock wherever
            // layout put it.
            realtimeView.setX(l);
            realtimeView.setY(t);
        } catch (Throwable t) {
            note("RT place ERR " + t);
        }
    }

    // Keep the dock blur view in step with the Hotseat's visibility and alpha every frame, while
    // the view stays attached. Alpha is only set when it actually changes.
    private void startVisibilitySync() {
        if (visSyncRunning) return;
        visSyncRunning = true;
        try {
            Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                @Override public void doFrame(long frameTimeNanos) {
                    try {
                        if (realtimeView == null || hotseatRef == null) return;
                        float a = hotseatRef.getAlpha();
                        // Alpha at or below 0.01 counts as hidden, giving GONE rather than an
                        // almost invisible view.
                        // The view is also hidden while the dock is off or live blur is not in use.
                        boolean show = dockEnable && realtimeBlurEnabled
                                && hotseatRef.getVisibility() == View.VISIBLE && a > 0.01f;
                        int want = show ? View.VISIBLE : View.GONE;
                        if (realtimeView.getVisibility() != want) realtimeView.setVisibility(want);
                        // The 0.01 threshold skips redundant alpha sets during steady frames.
                        if (show && Math.abs(realtimeView.getAlpha() - a) > 0.01f)
                            realtimeView.setAlpha(a);
                    } catch (Throwable ignored) {}
                    // Reschedules only while the view is still attached; otherwise the flag is
                    // cleared so a later sync can start a fresh chain.
                    if (realtimeView != null && realtimeView.getParent() != null)
                        Choreographer.getInstance().postFrameCallback(this);
                    else
                        visSyncRunning = false;
                }
            });
            note("RT vis-sync started");
        } catch (Throwable t) {
            note("RT vis-sync ERR " + t);
            visSyncRunning = false;
        }
    }

    /**
     * 16 dp side insets plus the height ratios: w = 1080 and density 2.75 give left 44 and right
     * 1036, with top and bottom as in the dockTopRatio example. drawDockBackground computes the
     * same geometry.
     */
    private RectF dockRect(View hotseat) {
        float dens = hotseat.getResources().getDisplayMetrics().density;
        int w = hotseat.getWidth();
        int h = hotseat.getHeight();
        return new RectF(
                16f * dens,
                h * dockTopRatio,
                w - 16f * dens,
                h * (dockTopRatio + dockHeightRatio));
    }

    private boolean dockCapturing = false;
    /**
     * Lets the caller's class name be logged on the first draw only.
     */
    private boolean dockCallerDumped = false;

    // --- Fallback dock fill drawn straight onto the Hotseat canvas when live blur is unavailable:
    // tinted rounded rect, plus a top highlight band and a rim when dockGlass is on. ---
    private void drawDockBackground(Object obj, Object canvasObj) {
        try {
            ViewGroup v = (ViewGroup) obj;
            Canvas c = (Canvas) canvasObj;
            int w = v.getWidth();
            int h = v.getHeight();
            // Before layout the Hotseat is 0x0, so nothing is drawn.
            if (w <= 0 || h <= 0) return;

            float dens = v.getResources().getDisplayMetrics().density;
            float left = 16f * dens;
            float right = w - 16f * dens;
            float top = h * dockTopRatio;
            float bottom = top + h * dockHeightRatio;
            float r = dockRadius * dens;
            RectF rect = new RectF(left, top, right, bottom);

            // 1) fill — the accent colour used directly (its alpha is in the hex)
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(dockColor);
            p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(rect, r, r, p);

            if (dockGlass) {
                // clip to the dock shape for the highlight
                Path clip = new Path();
                clip.addRoundRect(rect, r, r, Path.Direction.CW);
                // save/restore scopes the clip to the highlight, so the icons drawn by proceed are
                // not clipped.
                c.save();
                c.clipPath(clip);

                // 2) interior highlight: bright top -> fading
                LinearGradient hi = new LinearGradient(rect.left, rect.top, rect.left,
                        rect.top + rect.height() * 0.55f,
                        new int[]{0x45FFFFFF, 0x05FFFFFF, 0x00000000},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
                Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
                gp.setShader(hi);
                c.drawRoundRect(rect, r, r, gp);

                c.restore();

                // 3) light rim stroke just inside the dock edge
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(Paint.Style.STROKE);
                // At least 1 px, even on low-density screens.
                stroke.setStrokeWidth(Math.max(1f, 1.2f * dens));
                stroke.setColor(0x59FFFFFF);
                // Inset by 1 px with the radius cut by 1, never below 0, so the rim sits just
                // inside the fill edge.
                c.drawRoundRect(new RectF(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1),
                        Math.max(0f, r - 1f), Math.max(0f, r - 1f), stroke);
            }
        } catch (Throwable t) {
            note("dock draw ERR " + t);
        }
    }

    private void note(String msg) {
        // Logging failures are swallowed so note can be called from any hook or catch block.
        try { log(Log.INFO, TAG, msg); } catch (Throwable ignored) {}
    }

    /**
     * Native live-blur dock view: blurs the content behind it via a BackgroundBlurDrawable
     * obtained from its ViewRootImpl, with the dock fill layered on top and optional glass
     * gradients and rim drawn in onDraw.
     */
    public static class DockGlassView extends View {
        /**
         * Used by onDraw for the clip and rim; configure sets it in pixels.
         */
        private float cornerPx = 0f;
        private boolean glass = false;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public DockGlassView(Context ctx) { super(ctx); }

        /**
         * Reads hidden View and AttachInfo fields; returns null when the view is not attached or
         * reflection fails.
         */
        private Object attachedViewRootImpl() {
            try {
                Field af = View.class.getDeclaredField("mAttachInfo");
                af.setAccessible(true);
                Object ai = af.get(this);
                if (ai == null) return null;
                Field vf = ai.getClass().getDeclaredField("mViewRootImpl");
                vf.setAccessible(true);
                return vf.get(ai);
            } catch (Throwable t) { return null; }
        }

        /**
         * Sets the background to the native BackgroundBlurDrawable (blur radius and corner radius
         * applied by reflection) with the tinted rounded rect on top. Falls back to the plain fill
         * when the ViewRootImpl or the blur drawable is unavailable, or blur is off.
         * Returns whether the blur background was applied.
         */
        public boolean configure(String tag, int col, float cPx, boolean glass, int blurPx,
                                 boolean enableBlur) {
            cornerPx = cPx;
            this.glass = glass;
            android.graphics.drawable.GradientDrawable fill = new android.graphics.drawable.GradientDrawable();
            fill.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            fill.setColor(col);
            fill.setCornerRadius(cPx);
            boolean blur = false;
            // A blur radius that rounds to 0 px, e.g. 0.1 dp at density 2.75, skips blur and uses
            // the plain fill.
            if (enableBlur && blurPx > 0) {
                try {
                    Object vri = attachedViewRootImpl();
                    if (vri != null) {
                        java.lang.reflect.Method create = vri.getClass()
                                .getDeclaredMethod("createBackgroundBlurDrawable");
                        create.setAccessible(true);
                        Object bd = create.invoke(vri);
                        if (bd != null) {
                            // Each setter has its own try, so a missing one keeps the blur with
                            // its default radius or corners.
                            try {
                                java.lang.reflect.Method sr = bd.getClass()
                                        .getMethod("setBlurRadius", float.class);
                                sr.invoke(bd, (float) blurPx);
                            } catch (Throwable ignored) {}
                            try {
                                java.lang.reflect.Method sc = bd.getClass()
                                        .getMethod("setCornerRadius", float.class);
                                sc.invoke(bd, cPx);
                            } catch (Throwable ignored) {}
                            // Blur goes in the lower layer and the tint on top, so the colour
                            // washes over the blurred content.
                            android.graphics.drawable.LayerDrawable ld =
                                    new android.graphics.drawable.LayerDrawable(
                                            new android.graphics.drawable.Drawable[]{
                                                    (android.graphics.drawable.Drawable) bd, fill });
                            setBackground(ld);
                            blur = true;
                            Log.i(tag, "BG_BLUR ok r=" + blurPx);
                        }
                    }
                } catch (Throwable t) {
                    Log.i(tag, "BG_BLUR fail " + t);
                }
            }
            if (!blur) setBackground(fill);
            // Requests a redraw so onDraw picks up the new glass and corner values.
            invalidate();
            return blur;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The background, blur layers included, is already drawn before onDraw, so the glass
            // effects land on top.
            super.onDraw(canvas);
            if (!glass) return;
            int w = getWidth(); int h = getHeight();
            if (w <= 0 || h <= 0) return;
            RectF r = new RectF(0, 0, w, h);

            // The gradients are clipped to the rounded rect; the rim is stroked afterwards.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(r, cornerPx, cornerPx, Path.Direction.CW);
            canvas.clipPath(clip);

            // 1) bright top band
            LinearGradient hi = new LinearGradient(0, 0, 0, h * 0.55f,
                    new int[]{0x45FFFFFF, 0x05FFFFFF, 0x00000000},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            paint.setShader(hi);
            canvas.drawRect(r, paint);

            // 2) soft bottom shadow over the lower third
            LinearGradient sh = new LinearGradient(0, h * 0.65f, 0, h,
                    new int[]{0x00000000, 0x2A000000},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
            paint.setShader(sh);
            canvas.drawRect(r, paint);

            // Restored before the rim, so the stroke is not clipped.
            canvas.restore();
            // Clears the shader so the rim uses the solid colour.
            paint.setShader(null);

            // 3) light rim stroke just inside the edge
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * 1.2f));
            paint.setColor(0x59FFFFFF);
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1),
                    Math.max(0f, cornerPx - 1f), Math.max(0f, cornerPx - 1f), paint);
            // The Paint is reused across frames, so FILL is restored for the gradient rectangles
            // on the next draw.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
