/*
 * Pure static rules for a floating window that can be normal, mini, full or closed. route() turns
 * an action string and a Facts snapshot into a Route. form(), slot() and previous() decide the
 * target form and what happens to the window's slot and to a replaced window. The remaining
 * methods compute Geometry.Placement results for resizing, dragging into mini, moving and docking,
 * and hiding at a screen edge. There is no shared state: every method builds new records from its
 * arguments. On screen a placement is width*scale by height*scale.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

final class WindowControl {
    /**
     * Returned by route(); IGNORE means the action is dropped, and GENERAL covers every action not
     * matched earlier, null included.
     */
    enum Route {
        IGNORE, MUTE, RESTORE_MINI, MINI_SIZE, EDGE, MINI_DRAG, GENERAL
    }

    enum SlotChange {
        KEEP, EXPAND_PINNED, MINIMIZE_ACTIVE
    }

    enum Previous {
        KEEP, RETAIN_MINI, MINIMIZE, FINISH
    }

    /**
     * State snapshot read only by route(); the window counts as mini only when form equals "mini".
     */
    record Facts(String form, boolean closing, boolean fullTransition, boolean transitioning, boolean entering, boolean edgeHidden) {
        /**
         * Folds the five Facts flags, then form, into one int hash with multiply-by-31-and-add; a
         * null form adds 0 and overflow wraps.
         */
        public static int hash(boolean closing, boolean fullTransition, boolean transitioning, boolean entering, boolean edgeHidden, Object form) {
            return (((((((((Boolean.hashCode(closing) * 31) + Boolean.hashCode(fullTransition)) * 31) + Boolean.hashCode(transitioning)) * 31) + Boolean.hashCode(entering)) * 31) + Boolean.hashCode(edgeHidden)) * 31) + Objects.hashCode(form);
        }
    }

    /**
     * Edge-hide state: placement is the off-screen position and mini the visible edge position.
     * side is -1 for left or 1 for right when built by edgeBarDock, and barX and barY hold the
     * bar's position.
     */
    record Edge(
            Geometry.Placement placement,
            Geometry.Placement mini,
            int side,
            boolean hidden,
            boolean barDragging,
            float barX,
            float barY
    ) {
        /**
         * Combines the seven Edge values into a single int hash by repeated multiply-by-31-and-add;
         * a null placement or mini adds 0.
         */
        public static int hash(boolean hidden, boolean barDragging, int side, float barX, float barY, Object placement, Object mini) {
            return (((((((((((Boolean.hashCode(hidden) * 31) + Boolean.hashCode(barDragging)) * 31) + side) * 31) + Float.hashCode(barX)) * 31) + Float.hashCode(barY)) * 31) + Objects.hashCode(placement)) * 31) + Objects.hashCode(mini);
        }
    }

    /**
     * The second component always holds the clamped scale from GestureMath.clampScale, not the raw
     * request, while placement may carry a different preview scale.
     */
    record Resize(Geometry.Placement placement, float requestedScale) {
    }

    record Drag(Geometry.Placement placement, float opacity) {
    }

    /**
     * hiddenSide 0 means the placement was clamped or snapped; a nonzero value comes from
     * Geometry.hideSide, and the placement is then left unclamped.
     */
    record Dock(Geometry.Placement placement, int hiddenSide) {
    }

    /**
     * Integer bounds of the usable area; margin is the inset used when snapping or hiding against
     * its sides.
     */
    record Safe(
            int left,
            int top,
            int right,
            int bottom,
            float margin
    ) {
    }

    static boolean entryRequest(String action) {
        if (action == null) {
            return false;
        }
        // The null check above is needed because a switch on a null String throws
        // NullPointerException.
        return switch (action) {
            case "RESIZE", "END_RESIZE", "RELEASE", "NORMAL", "MINI", "FULL", "CLOSE" -> true;
            default -> false;
        };
    }

    static boolean cancelsLaunch(String action) {
        // Calling equals on the constants keeps this null-safe and returns false for null.
        return "CLOSE".equals(action) || "FULL".equals(action);
    }

    static Route route(String action, Facts facts) {
        // Since && binds tighter than ||, closing blocks every action, while fullTransition blocks
        // everything except CLOSE. Example: fullTransition, action "CLOSE", form "normal" skips
        // all mini checks and returns GENERAL.
        if (facts.closing || facts.fullTransition && !"CLOSE".equals(action)) {
            return Route.IGNORE;
        }
        boolean active = "mini".equals(facts.form);
        if ("MUTE".equals(action)) {
            return !active || facts.transitioning || facts.entering ? Route.IGNORE : Route.MUTE;
        }
        if ("RESTORE_MINI".equals(action)) {
            return active && facts.edgeHidden && !facts.transitioning ? Route.RESTORE_MINI : Route.IGNORE;
        }
        if ("MINI_SIZE".equals(action)) {
            return active && !facts.edgeHidden && !facts.transitioning && !facts.entering ? Route.MINI_SIZE : Route.IGNORE;
        }
        // Any action with the EDGE_ prefix is accepted; the null check must come before
        // startsWith.
        if (action != null && action.startsWith("EDGE_")) {
            return active && facts.edgeHidden && !facts.entering && !facts.transitioning ? Route.EDGE : Route.IGNORE;
        }
        // Unlike the other mini actions, a drag is not blocked by transitioning, only by entering
        // or an edge-hidden window.
        if ("MINI_DRAG".equals(action) || "MINI_DRAG_CANCEL".equals(action)) {
            return active && !facts.edgeHidden && !facts.entering ? Route.MINI_DRAG : Route.IGNORE;
        }
        return Route.GENERAL;
    }

    static String form(String action) {
        if (action == null) {
            return null;
        }
        // Only the four form actions map to a lowercase form name; RESIZE, MINI_SIZE and the
        // others give null.
        return switch (action) {
            case "NORMAL" -> "normal";
            case "MINI" -> "mini";
            case "FULL" -> "full";
            case "CLOSE" -> "closed";
            default -> null;
        };
    }

    static SlotChange slot(String target, boolean sourceSlot, boolean fixedSlot) {
        // This check runs first, so EXPAND_PINNED wins when both flags are set and the target is
        // "normal".
        if ("normal".equals(target) && fixedSlot) {
            return SlotChange.EXPAND_PINNED;
        }
        if ("mini".equals(target) && sourceSlot) {
            return SlotChange.MINIMIZE_ACTIVE;
        }
        return SlotChange.KEEP;
    }

    static Previous previous(
            boolean existing,
            boolean currentReplacesExisting,
            boolean launchReplacesExisting,
            String existingForm,
            boolean restoreExisting,
            boolean miniEligible
    ) {
        // Past this guard, currentReplacesExisting is always true and launchReplacesExisting
        // always false when passed to autoMini below.
        if (!existing || !currentReplacesExisting || launchReplacesExisting) {
            return Previous.KEEP;
        }
        // An existing mini is always kept as mini, and autoMini is not consulted.
        if ("mini".equals(existingForm)) {
            return Previous.RETAIN_MINI;
        }
        return WindowPolicy.autoMini(
                restoreExisting,
                currentReplacesExisting,
                launchReplacesExisting,
                existingForm,
                miniEligible
        ) ? Previous.MINIMIZE : Previous.FINISH;
    }

    static Resize resize(
            Geometry.Placement current,
            float requestedScale,
            float fullScale,
            boolean landscape,
            boolean nativeScale,
            Geometry.Placement placementFullScale
    ) {
        float nextScale = GestureMath.clampScale(
                requestedScale, fullScale, landscape, nativeScale
        );
        // When the scale is native or there is no full-scale placement, the preview uses the
        // clamped scale itself.
        float previewScale = nativeScale || placementFullScale == null
                ? nextScale
                : GestureMath.portraitPreview(placementFullScale.scale(), nextScale);
        // Recentres on the current visual centre. Example: width 100, scale 1, x 0 gives centre
        // 50; preview scale 0.5 gives x = 50 - 25 = 25.
        return new Resize(
                centered(current, previewScale, centerX(current), centerY(current)),
                nextScale
        );
    }

    static Resize resizeAt(
            Geometry.Placement current,
            float requestedScale,
            float fullScale,
            boolean landscape,
            boolean nativeScale,
            Geometry.Placement placementFullScale,
            float focalX,
            float focalY,
            boolean right,
            boolean bottom,
            boolean finalGesture
    ) {
        float nextScale = GestureMath.clampScale(
                requestedScale, fullScale, landscape, nativeScale
        );
        // The final gesture always uses the clamped scale, so the last frame matches the scale
        // that is reported back.
        float previewScale = finalGesture || nativeScale || placementFullScale == null
                ? nextScale
                : GestureMath.portraitPreview(placementFullScale.scale(), nextScale);
        Geometry.Placement next;
        // Without a usable focal point, this falls back to the same centred resize as resize().
        if (!Float.isFinite(focalX) || !Float.isFinite(focalY)) {
            next = centered(current, previewScale, centerX(current), centerY(current));
        } else {
            float scaledWidth = current.width() * previewScale;
            float scaledHeight = current.height() * previewScale;
            // The flags pick which corner stays at the focal point. Example: width 200, preview
            // 0.5, right true, focalX 300 gives left = 300 - 100 = 200.
            float left = right ? focalX - scaledWidth : focalX;
            float top = bottom ? focalY - scaledHeight : focalY;
            next = new Geometry.Placement(current.width(), current.height(), previewScale, left, top);
        }
        return new Resize(next, nextScale);
    }

    private static float centerX(Geometry.Placement placement) {
        // Uses the scaled width, so this is the on-screen centre, not the centre of the unscaled
        // box.
        return placement.x() + placement.width() * placement.scale() / 2f;
    }

    private static float centerY(Geometry.Placement placement) {
        return placement.y() + placement.height() * placement.scale() / 2f;
    }

    /**
     * Keeps the unscaled width and height and shifts x and y so the scaled box is centred on (x,
     * y).
     */
    private static Geometry.Placement centered(Geometry.Placement placement, float scale, float x, float y) {
        return new Geometry.Placement(
                placement.width(),
                placement.height(),
                scale,
                x - placement.width() * scale / 2f,
                y - placement.height() * scale / 2f
        );
    }

    static Drag drag(Geometry.Placement normal, float normalOpacity, float progress, float focalX, float focalY) {
        // Any non-finite input returns null instead of a Drag.
        if (!Float.isFinite(progress) || !Float.isFinite(focalX) || !Float.isFinite(focalY)) {
            return null;
        }
        // Shrinks by MiniMagnet.scaleFactor(progress) around the finger and fades opacity by
        // alphaFactor; both factors are applied to the normal values, not the previous frame.
        return new Drag(
                centered(
                        normal,
                        normal.scale() * MiniMagnet.scaleFactor(progress),
                        focalX,
                        focalY
                ),
                normalOpacity * MiniMagnet.alphaFactor(progress)
        );
    }

    static Geometry.Placement endDrag(Geometry.Placement target, Geometry.Placement current, boolean cancelled) {
        // A cancelled drag returns the target placement unchanged.
        if (cancelled) {
            return target;
        }
        // Otherwise the target keeps its own size and scale but is centred where the dragged
        // preview's centre was.
        return centered(
                target,
                target.scale(),
                centerX(current),
                centerY(current)
        );
    }

    static Dock move(
            Geometry.Placement current,
            float targetX,
            float targetY,
            Safe safe,
            boolean dock,
            int fullWidth
    ) {
        if (!Float.isFinite(targetX) || !Float.isFinite(targetY)) {
            throw new IllegalArgumentException("position");
        }
        // When hideSide reports a side, the current placement is returned unmoved with that side;
        // otherwise x snaps to the nearer margin before clamping.
        if (dock) {
            int side = Geometry.hideSide(current, targetX, fullWidth);
            if (side != 0) {
                return new Dock(current, side);
            }
            targetX = dockX(current, targetX, safe);
        }
        return new Dock(new Geometry.Placement(
                current.width(),
                current.height(),
                current.scale(),
                Math.max(
                        safe.left(),
                        Math.min(targetX, safe.right() - current.width() * current.scale())
                ),
                Math.max(
                        safe.top(),
                        Math.min(targetY, safe.bottom() - current.height() * current.scale())
                )
        ), 0);
    }

    static Geometry.Placement hiddenMini(Geometry.Placement current, int side, float targetY, Safe safe) {
        // Keeps the whole scaled height inside the margins; if it cannot fit, the top bound wins.
        float y = Math.max(
                safe.top() + safe.margin(),
                Math.min(
                        targetY,
                        safe.bottom() - safe.margin() - current.height() * current.scale()
                )
        );
        // Any side that is not negative, including 0, places the box against the right margin.
        float x = side < 0
                ? safe.left() + safe.margin()
                : safe.right() - safe.margin() - current.width() * current.scale();
        return new Geometry.Placement(
                current.width(), current.height(), current.scale(), x, y
        );
    }

    static Edge cancelEdge(Edge current, Edge retained) {
        // Geometry comes from retained when there is one, while the hidden flag and bar position
        // always come from current; dragging is cleared.
        Edge base = retained == null ? current : retained;
        return new Edge(base.placement, base.mini, base.side, current.hidden, false, current.barX, current.barY);
    }

    static Edge edgeBarDock(
            Geometry.Placement mini,
            float barX,
            float barY,
            Safe safe,
            int fullWidth
    ) {
        // A bar exactly at half the full width counts as the right side.
        int side = barX < fullWidth / 2f ? -1 : 1;
        Geometry.Placement hidden = hiddenMini(
                mini,
                side,
                barY - mini.height() * mini.scale() / 2f,
                safe
        );
        return new Edge(Geometry.offscreen(hidden, side, 0, fullWidth, safe.margin()), hidden, side, true, false, barX, barY);
    }

    static Dock edgeMove(
            Geometry.Placement current,
            float targetX,
            float targetY,
            Safe safe,
            boolean dock,
            int fullWidth
    ) {
        // Unlike move(), only y is clamped here; x stays raw unless it is snapped while docking.
        float y = Math.max(
                safe.top(),
                Math.min(targetY, safe.bottom() - current.height() * current.scale())
        );
        Geometry.Placement next = new Geometry.Placement(
                current.width(),
                current.height(),
                current.scale(),
                targetX,
                y
        );
        if (dock) {
            // hideSide sees the clamped y, and a hidden result keeps the raw x.
            int side = Geometry.hideSide(next, targetX, fullWidth);
            if (side != 0) {
                return new Dock(next, side);
            }
            next = new Geometry.Placement(
                    current.width(),
                    current.height(),
                    current.scale(),
                    dockX(current, targetX, safe),
                    y
            );
        }
        return new Dock(next, 0);
    }

    private static float dockX(Geometry.Placement placement, float rawX, Safe safe) {
        float center = rawX + placement.width() * placement.scale() / 2f;
        // Shift binds tighter than <, so the centre is compared with the integer midpoint, where
        // >> 1 rounds down. Example: left 0, right 1000 gives 500, and a centre of 499.5 snaps
        // left.
        return center < (safe.left() + safe.right()) >> 1
                ? safe.left() + safe.margin()
                : safe.right() - safe.margin() - placement.width() * placement.scale();
    }

    static Geometry.Placement miniTarget(
            Geometry.Placement source,
            Geometry.Placement existingMini,
            float normalScale,
            Safe safe,
            boolean firstDisplayedFrame
    ) {
        // With no existing mini, a new one is placed top-right; otherwise the existing mini is
        // resized within the same bounds.
        return existingMini == null
                ? Geometry.miniTopRight(
                source,
                normalScale,
                safe.left(),
                safe.top(),
                safe.right(),
                safe.bottom(),
                safe.margin(),
                firstDisplayedFrame
        )
                : Geometry.resizeMini(
                existingMini,
                normalScale,
                safe.left(),
                safe.top(),
                safe.right(),
                safe.bottom(),
                safe.margin(),
                firstDisplayedFrame
        );
    }
}
