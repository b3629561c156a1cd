/*
 * Manages extra SurfaceControl layers around one task: a white backing layer at the bottom of the
 * task's own surface and a black dim layer placed just under the task inside its parent. Every
 * change is made through reflective calls on a transaction obtained from FrameworkAccess, and
 * preflight looks up the members used by name beforehand. update is the per-frame path: when
 * asked, it reorders layers, samples whether the top window is drawn, and then shows, fades or
 * hides the dim. transferDimTo moves the dim layer to another TaskDecoration, and remove or
 * dispose release every layer this object still owns.
 */
package dev.local.sunwindowdemo;

import android.graphics.Rect;
import android.view.SurfaceControl;

final class TaskDecoration {

    private static final boolean SHOW_NATIVE_HANDLE = false;

    private final FrameworkAccess access;
    private SurfaceControl backing;
    /**
     * Remembers which task surface the backing was built under, so a replaced surface forces a
     * rebuild; the width and height cache the last crop sent.
     */
    private SurfaceControl backingParent;
    private int backingWidth;
    private int backingHeight;
    private SurfaceControl bar;
    private SurfaceControl dim;
    private int color;
    /**
     * Becomes true after the first frame in which the task is seen drawn and stays true, so the
     * dim appears only after that.
     */
    private boolean dimReady;
    private boolean drawn;
    private int handleColor = WindowPresentation.handleColor(true);
    private boolean backingShown;
    /**
     * Fraction in 0..1; dimAmount(percent) clamps first, so 35 becomes 0.35 and 150 becomes 1.0.
     */
    private float dimAmount = .2f;
    private boolean dimEnabled = true;
    private float handleOffset;
    private boolean handleLeft;
    /**
     * Snapshot of the parent's bounds. It is null until the first update, which forces ordering
     * and drawn sampling on that call.
     */
    private Rect parentBounds;

    TaskDecoration(FrameworkAccess access) {
        this.access = access;
    }

    void dark(boolean dark) {
        handleColor = WindowPresentation.handleColor(dark);
    }

    void dimAmount(int percent) {
        dimAmount = Rules.clamp(percent, 0, 100) / 100f;
    }

    void enableDim() {
        dimEnabled = true;
    }

    /**
     * With no dim here, next just gets dimming enabled. Otherwise any different dim that next owns
     * is removed and released, this dim is reparented to the task's parent and shown just under
     * the task at the current alpha, and this object stops dimming until enableDim is called.
     */
    void transferDimTo(TaskDecoration next, Object task) throws Exception {
        if (dim == null) {
            next.enableDim();
            return;
        }
        if (next.dim != null && next.dim != dim) {
            tx(access.transaction(task), "remove", new Class<?>[]{SurfaceControl.class}, next.dim);
            next.dim.release();
        }
        next.dim = dim;
        next.dimReady = dimReady;
        next.dimEnabled = true;
        if (dim != null) {
            Object t = access.transaction(task);
            tx(t, "reparent", new Class<?>[]{SurfaceControl.class, SurfaceControl.class},
                    dim, (SurfaceControl) access.field(access.call(task, "getParent"), "mSurfaceControl"));
            tx(t, "setRelativeLayer", new Class<?>[]{SurfaceControl.class, SurfaceControl.class, int.class},
                    dim, (SurfaceControl) access.field(task, "mSurfaceControl"), -1);
            tx(t, "setAlpha", new Class<?>[]{SurfaceControl.class, float.class}, dim, dimAmount);
            tx(t, "show", new Class<?>[]{SurfaceControl.class}, dim);
        }
        // Ownership has moved to next; clearing it here keeps this object from later removing or
        // releasing the layer.
        dim = null;
        dimReady = false;
        dimEnabled = false;
    }

    int color() {
        return handleColor;
    }

    /**
     * Looks up, ahead of use, each builder, transaction, transition-controller and WindowState
     * member that the later code calls by name.
     */
    static void preflight(FrameworkAccess access) throws Exception {
        Class<?> builder = Class.forName("android.view.SurfaceControl$Builder");
        builder.getDeclaredConstructor();
        access.method(builder, "setName", String.class);
        access.method(builder, "setParent", SurfaceControl.class);
        access.method(builder, "setColorLayer");
        access.method(builder, "setHidden", boolean.class);
        access.method(builder, "build");
        Class<?> transaction = SurfaceControl.Transaction.class;
        access.method(transaction, "setRelativeLayer", SurfaceControl.class, SurfaceControl.class, int.class);
        access.method(transaction, "setLayer", SurfaceControl.class, int.class);
        access.method(transaction, "setColor", SurfaceControl.class, float[].class);
        access.method(transaction, "setAlpha", SurfaceControl.class, float.class);
        access.method(transaction, "show", SurfaceControl.class);
        access.method(transaction, "hide", SurfaceControl.class);
        access.method(transaction, "remove", SurfaceControl.class);
        access.method(transaction, "reparent", SurfaceControl.class, SurfaceControl.class);
        // The controller class is taken from the declared type of the mTransitionController field
        // on access.wc.
        Class<?> controller = access.field(access.wc, "mTransitionController").getType();
        access.method(controller, "isPlaying");
        access.method(controller, "isCollecting");
        access.field(controller, "mBuildingTransitionLayers");
        access.method(access.task, "getTopVisibleAppMainWindow");
        Class<?> windowState = Class.forName("com.android.server.wm.WindowState",
                false, access.task.getClassLoader());
        access.method(windowState, "isDrawn");
        access.method(windowState, "isVisible");
    }

    private void tx(Object t, String name, Class<?>[] types, Object... args) throws Exception {
        access.call(t, name, types, args);
    }

    /**
     * Builds a hidden colour layer named name under parent's mSurfaceControl; callers set its
     * colour, layer and visibility on a transaction.
     */
    private SurfaceControl layer(Object parent, String name) throws Exception {
        Object builder = Class.forName("android.view.SurfaceControl$Builder").getDeclaredConstructor().newInstance();
        access.call(builder, "setName", new Class<?>[]{String.class}, name);
        access.call(builder, "setParent", new Class<?>[]{SurfaceControl.class}, access.field(parent, "mSurfaceControl"));
        access.call(builder, "setColorLayer");
        access.call(builder, "setHidden", new Class<?>[]{boolean.class}, true);
        return (SurfaceControl) access.call(builder, "build");
    }

    /**
     * Keeps a white backing layer under the task surface, cropped to width x height. When
     * disabled, it is only hidden and kept for reuse. An invalid surface or a non-positive size
     * removes it, and a changed parent surface or an invalid backing forces a rebuild. Crop and
     * show are sent only when they change.
     */
    void updateBacking(Object task, int width, int height, boolean enabled) throws Exception {
        if (!enabled) {
            if (backing != null && backingShown) {
                tx(access.transaction(task), "hide", new Class<?>[]{SurfaceControl.class}, backing);
                backingShown = false;
            }
            return;
        }
        SurfaceControl surface = (SurfaceControl) access.field(task, "mSurfaceControl");
        if (surface == null || !surface.isValid() || width <= 0 || height <= 0) {
            removeBacking(access.transaction(task));
            return;
        }
        Object t = access.transaction(task);
        if (backing != null && (backingParent != surface || !backing.isValid())) {
            removeBacking(t);
        }
        if (backing == null) {
            backing = layer(task, "NativeComplements-task-backing");
            backingParent = surface;
            // Integer.MIN_VALUE puts the backing beneath every other child of the task surface.
            tx(t, "setLayer", new Class<?>[]{SurfaceControl.class, int.class}, backing, Integer.MIN_VALUE);
            tx(t, "setColor", new Class<?>[]{SurfaceControl.class, float[].class}, backing, new float[]{1f, 1f, 1f});
        }
        if (backingWidth != width || backingHeight != height) {
            tx(t, "setWindowCrop", new Class<?>[]{SurfaceControl.class, int.class, int.class}, backing, width, height);
            backingWidth = width;
            backingHeight = height;
        }
        if (!backingShown) {
            tx(t, "show", new Class<?>[]{SurfaceControl.class}, backing);
            backingShown = true;
        }
    }

    /**
     * Crops the backing to the caret rectangle, inset when corners are rounded. The inset is
     * ceil(2/caretScale), capped at half of (shorter side minus one). The radius loses the inset
     * and is capped at half the clipped shorter side. For example, caret 100x60, radius 20, scale
     * 0.5 gives inset min(4, 29)=4, clip 92x52, radius min(16, 26)=16. The caller applies t.
     */
    void clipBacking(Object t, Rect caret, float baseRadius, float caretScale) throws Exception {
        if (backing == null || !backing.isValid() || caret == null || caret.isEmpty()
                || !Float.isFinite(baseRadius) || !Float.isFinite(caretScale) || caretScale <= 0f) {
            return;
        }
        Rect clip = new Rect(caret);
        int inset = baseRadius > 0f
                ? Math.min((int) Math.ceil(2f / caretScale),
                Math.max(0, (Math.min(clip.width(), clip.height()) - 1) / 2))
                : 0;
        clip.inset(inset, inset);
        float radius = Math.max(0f, Math.min(baseRadius - inset,
                Math.min(clip.width(), clip.height()) / 2f));
        tx(t, "setCrop", new Class<?>[]{SurfaceControl.class, Rect.class}, backing, clip);
        tx(t, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class}, backing, radius);
    }

    /**
     * Resets all cached backing state, so the next updateBacking rebuilds from scratch.
     */
    private void removeBacking(Object t) throws Exception {
        if (backing != null) {
            tx(t, "remove", new Class<?>[]{SurfaceControl.class}, backing);
            backing.release();
        }
        backing = null;
        backingParent = null;
        backingWidth = backingHeight = 0;
        backingShown = false;
    }

    /**
     * Skips reordering while the transition controller is playing, collecting or building its
     * layers; otherwise access.finishLayers runs with parent and t.
     */
    void order(Object task, Object parent, Object t) throws Exception {
        Object controller = access.field(task, "mTransitionController");
        if (access.bool(controller, "isPlaying")
                || access.bool(controller, "isCollecting")
                || (Boolean) access.field(controller, "mBuildingTransitionLayers")) {
            return;
        }
        access.finishLayers.invoke(null, parent, t);
    }

    /**
     * Non-finite offsets are stored as 0.
     */
    void handlePosition(float offset, boolean left) {
        handleOffset = Float.isFinite(offset) ? offset : 0f;
        handleLeft = left;
    }

    boolean update(Object task, Object parent, Geometry.Placement placed, float scale,
                   boolean drawHandle, float anim, boolean orderDirty) throws Exception {
        // Uses one anim value for both the handle and the dim, on the task's own transaction.
        return update(task, parent, placed, scale, drawHandle,
                anim, anim, orderDirty, access.transaction(task));
    }

    /**
     * Returns whether the top window was drawn and visible at the last sample. The sample and the
     * parent bounds refresh only when orderDirty is set or on the first call, so the result can be
     * stale in between. The dim shows only if it is enabled and ready and both dimAnim and
     * dimAmount are positive. Its alpha is dimAmount times dimAnim clamped to 0..1, e.g. 0.2 × 0.5
     * = 0.1.
     */
    boolean update(Object task, Object parent, Geometry.Placement placed, float scale,
                   boolean drawHandle, float handleAnim, float dimAnim,
                   boolean orderDirty, Object t) throws Exception {
        if (orderDirty || parentBounds == null) {
            order(task, parent, t);
            Object topWindow = access.call(task, "getTopVisibleAppMainWindow");
            drawn = topWindow != null
                    && access.bool(topWindow, "isDrawn") && access.bool(topWindow, "isVisible");
            parentBounds = new Rect((Rect) access.call(parent, "getBounds"));
        }
        dimReady |= drawn;
        if (bar != null) {
            tx(t, "hide", new Class<?>[]{SurfaceControl.class}, bar);
        }
        if (dim != null && (!dimEnabled || !dimReady || dimAnim <= 0f || dimAmount <= 0f)) {
            tx(t, "hide", new Class<?>[]{SurfaceControl.class}, dim);
        }
        // When nothing is drawn and there is no dim to show, this returns before the task surface
        // is even read.
        if (!drawn && (!dimEnabled || !dimReady || dimAnim <= 0f || dimAmount <= 0f)) {
            return false;
        }

        SurfaceControl surface = (SurfaceControl) access.field(task, "mSurfaceControl");
        if (!dimEnabled || !dimReady || dimAnim <= 0f || dimAmount <= 0f) {
            return drawn;
        }
        if (dim == null) {
            dim = layer(parent, "NativeComplements-dimmer");
            tx(t, "setColor", new Class<?>[]{SurfaceControl.class, float[].class}, dim, new float[]{0f, 0f, 0f});
        }
        tx(t, "setRelativeLayer", new Class<?>[]{SurfaceControl.class, SurfaceControl.class, int.class}, dim, surface, -1);
        // The dim sits at the parent's origin and is cropped to the parent's size, so it covers
        // the whole parent area below the task.
        tx(t, "setPosition", new Class<?>[]{SurfaceControl.class, float.class, float.class}, dim, 0f, 0f);
        tx(t, "setWindowCrop", new Class<?>[]{SurfaceControl.class, int.class, int.class}, dim, parentBounds.width(), parentBounds.height());
        tx(t, "setAlpha", new Class<?>[]{SurfaceControl.class, float.class}, dim, dimAmount * Math.max(0f, Math.min(1f, dimAnim)));
        tx(t, "show", new Class<?>[]{SurfaceControl.class}, dim);
        return drawn;
    }

    void hideHandle(Object task) throws Exception {
        if (bar != null) {
            tx(access.transaction(task), "hide", new Class<?>[]{SurfaceControl.class}, bar);
        }
    }

    /**
     * Only hides, keeping the layers for a later update to show again.
     */
    void hide(Object task) throws Exception {
        Object t = access.transaction(task);
        if (bar != null) {
            tx(t, "hide", new Class<?>[]{SurfaceControl.class}, bar);
        }
        if (dim != null) {
            tx(t, "hide", new Class<?>[]{SurfaceControl.class}, dim);
        }
    }

    /**
     * Each layer is removed on a transaction and then released, and its field is nulled, so
     * repeated calls do nothing.
     */
    void remove(Object task) throws Exception {
        removeBacking(access.transaction(task));
        if (bar != null) {
            tx(access.transaction(task), "remove", new Class<?>[]{SurfaceControl.class}, bar);
            bar.release();
            bar = null;
            color = 0;
        }
        if (dim != null) {
            tx(access.transaction(task), "remove", new Class<?>[]{SurfaceControl.class}, dim);
            dim.release();
            dim = null;
        }
    }

    /**
     * Needs no task: removes every layer on a fresh transaction that it applies itself, then
     * releases and clears everything in the finally.
     */
    void dispose() {
        if (bar == null && dim == null && backing == null) {
            return;
        }
        try (SurfaceControl.Transaction t = new SurfaceControl.Transaction()) {
            if (backing != null) tx(t, "remove", new Class<?>[]{SurfaceControl.class}, backing);
            if (bar != null) tx(t, "remove", new Class<?>[]{SurfaceControl.class}, bar);
            if (dim != null) tx(t, "remove", new Class<?>[]{SurfaceControl.class}, dim);
            t.apply();
        } catch (Exception ignored) {
            // Surfaces are still released below when removal fails.
        } finally {
            if (backing != null) { backing.release(); backing = null; }
            backingParent = null;
            backingWidth = backingHeight = 0;
            backingShown = false;
            if (bar != null) { bar.release(); bar = null; color = 0; }
            if (dim != null) { dim.release(); dim = null; }
        }
    }

    /**
     * Reruns order against the task's current parent on the task's transaction.
     */
    void restoreLayer(Object task) throws Exception {
        order(task, access.call(task, "getParent"), access.transaction(task));
    }
}
