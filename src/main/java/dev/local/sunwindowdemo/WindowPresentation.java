/*
 * Decides how a managed window's surface is shown. admission and gate rank the state facts into a
 * single Route, and presentation picks native leash, reused cover or live content once the gate
 * reaches PROBE_NATIVE. The alpha, crop and radius helpers turn state and geometry into surface
 * values, all computed statically from arguments or immutable records.
 */
package dev.local.sunwindowdemo;

final class WindowPresentation {

    /**
     * gate returns UNMANAGED through ROTATION_MASK, or PROBE_NATIVE when nothing blocks;
     * NATIVE_LEASH, COVER_REUSE and LIVE come only from presentation.
     */
    enum Route {
        UNMANAGED,
        RESTORING,
        NO_PLACEMENT,
        PRIORITY_HIDDEN,
        PRIORITY_SAME_TASK,
        SUSPENDED,
        START_MASK,
        ROTATION_MASK,
        PROBE_NATIVE,
        NATIVE_LEASH,
        COVER_REUSE,
        LIVE
    }

    record Facts(
            boolean managed, boolean attached, boolean restoring, boolean placement,
            boolean prioritySuspended, boolean priorityHideTask,
            boolean parked, boolean screenSuspended,
            boolean startMasked, boolean rotationHidden
    ) {}

    record Alpha(
            boolean prioritySuspended, boolean priorityHideTask,
            boolean parked, boolean screenSuspended,
            boolean restoring, boolean restoreForeground,
            boolean startMasked, boolean rotationMasked, boolean coverMasked,
            boolean coverExiting, float opacity, float rotationAlpha
    ) {}

    record Crop(int left, int top, int right, int bottom) {

        int height() {
            return bottom - top;
        }
    }

    static int handleColor(boolean darkWindow) {
        // These are opaque ARGB colors: a light handle on dark windows and a dark one on light
        // windows.
        return darkWindow ? 0xFFF0F2F2 : 0xFF34363B;
    }

    static boolean edgeContentHidden(
            boolean edgeHidden, boolean transitioning,
            boolean dragging, boolean barDragging
    ) {
        // During a drag, edge content stays hidden only when the bar is the thing being dragged,
        // and any transition shows it.
        return edgeHidden && !transitioning && (!dragging || barDragging);
    }

    static Route admission(
            boolean managed, boolean attached, boolean restoring, boolean placement
    ) {
        if (!managed || !attached) return Route.UNMANAGED;
        if (restoring) return Route.RESTORING;
        if (!placement) return Route.NO_PLACEMENT;
        return Route.PROBE_NATIVE;
    }

    static Route gate(Facts facts) {
        Route admission = admission(
                facts.managed, facts.attached, facts.restoring, facts.placement);
        // Any admission result other than PROBE_NATIVE wins, so a window that is unmanaged,
        // detached, restoring or unplaced never reaches the suspension checks.
        if (admission != Route.PROBE_NATIVE) return admission;
        if (facts.prioritySuspended) {
            // Priority suspension outranks parking and screen suspension; combined with either,
            // the result is PRIORITY_HIDDEN rather than SUSPENDED.
            return facts.priorityHideTask || facts.parked || facts.screenSuspended
                    ? Route.PRIORITY_HIDDEN
                    : Route.PRIORITY_SAME_TASK;
        }
        if (facts.parked || facts.screenSuspended) return Route.SUSPENDED;
        // Start masking is checked before rotation hiding, so a window with both reports
        // START_MASK.
        if (facts.startMasked) return Route.START_MASK;
        if (facts.rotationHidden) return Route.ROTATION_MASK;
        return Route.PROBE_NATIVE;
    }

    static Route presentation(boolean nativeReady, boolean coverAcquired) {
        return nativeReady ? Route.NATIVE_LEASH
                : coverAcquired ? Route.COVER_REUSE : Route.LIVE;
    }

    static boolean backing(
            boolean prioritySuspended, boolean parked, boolean screenSuspended
    ) {
        return !prioritySuspended && !parked && !screenSuspended;
    }

    static boolean hideOnlyHandle(
            boolean mini, boolean starting, boolean stopping, boolean maximizing
    ) {
        return mini && !starting && !stopping && !maximizing;
    }

    static boolean adjustForIme(
            boolean keyboardVisible, boolean minimizing, boolean restoring,
            boolean suppressed, boolean resizing, boolean mini
    ) {
        return keyboardVisible && !minimizing && !restoring
                && !suppressed && !resizing && !mini;
    }

    static float alpha(Alpha state) {
        if (state.prioritySuspended) {
            // Under priority suspension the usual masks are ignored, and the surface is either
            // fully hidden or fully opaque.
            if (state.priorityHideTask || state.screenSuspended || state.parked) {
                return 0f;
            }
            return 1f;
        }
        // Otherwise any listed mask gives 0, and the rest give opacity times rotationAlpha; for
        // example, 0.5 and 0.8 give 0.4. rotationMasked is not read here.
        return state.parked || state.restoring || state.priorityHideTask
                || state.screenSuspended || state.startMasked || state.coverMasked
                ? 0f : state.opacity * state.rotationAlpha;
    }

    static float coverReleaseAlpha(Alpha state) {
        if (state.prioritySuspended) {
            if (state.priorityHideTask || state.screenSuspended || state.parked) {
                return 0f;
            }
            return 1f;
        }
        if (state.coverExiting || state.parked
                || state.priorityHideTask || state.screenSuspended) {
            return 0f;
        }
        // While restoring, only a foreground restore is shown, and it is shown fully opaque rather
        // than at the animated value.
        if (state.restoring) return state.restoreForeground ? 1f : 0f;
        return state.startMasked || state.rotationMasked ? 0f
                : state.opacity * state.rotationAlpha;
    }

    static Crop crop(
            int width, int height, boolean defaultEligible,
            int mainLeft, int mainTop, int mainRight, int mainBottom,
            int taskLeft, int taskTop, int taskRight, int taskBottom
    ) {
        // The top is cropped only when the main rect spans the task horizontally, reaches its
        // bottom and starts strictly inside it. With a task top of 100 and a main top of 180, the
        // top is 80, so height() is height minus 80.
        int top = defaultEligible
                && mainLeft <= taskLeft
                && mainRight >= taskRight
                && mainBottom >= taskBottom
                && mainTop > taskTop
                && mainTop < taskBottom
                ? mainTop - taskTop : 0;
        return new Crop(0, top, width, height);
    }

    static float radius(
            Geometry.Placement geometry, float density,
            float full, float mini, int cropHeight
    ) {
        // The scaled corner radius is capped at half the shorter scaled side. It is then divided
        // by scale to return to unscaled units and capped at half the crop height.
        float innerRadius = Math.min(
                MotionStyle.radius(geometry.scale(), full) * density * mini,
                Math.min(geometry.width(), geometry.height()) * geometry.scale() / 2f);
        return Math.min(innerRadius / geometry.scale(), cropHeight / 2f);
    }
}
