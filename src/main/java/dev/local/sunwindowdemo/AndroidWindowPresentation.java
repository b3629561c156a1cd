/*
 * Carries out a chosen WindowPresentation route on a Session's Task surface: showing or hiding it,
 * and setting its opacity, transform, crop and corner radius while hiding or updating decorations.
 * apply dispatches on the route; the priority routes and live both place the Task through
 * transformTask relative to its parent's bounds. live is the full path: it also settles the IME
 * placement, crops to the main window and reports crop and decoration changes back to the owning
 * WindowEngine. visible records surfaceHidden so later calls know whether a show is needed.
 */
package dev.local.sunwindowdemo;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.SurfaceControl;

final class AndroidWindowPresentation {
    private final WindowEngine owner;

    AndroidWindowPresentation(WindowEngine owner) {
        this.owner = owner;
    }

    void apply(WindowEngine.Session s, WindowPresentation.Route route) throws Exception {
        FrameworkAccess a = owner.a;
        switch (route) {
            // Both priority routes first set the cover's owner alpha and hide decorations. The
            // alpha is 0 when the Task is hidden for priority and 1 otherwise. Only
            // PRIORITY_SAME_TASK then shows and positions the Task.
            case PRIORITY_HIDDEN, PRIORITY_SAME_TASK -> {
                if (s.cover != null) {
                    s.cover.ownerAlpha(s.priorityHideTask ? 0f : 1f);
                    s.cover.step(false, false);
                }
                if (s.decoration != null) s.decoration.hide(s.task);
                if (route == WindowPresentation.Route.PRIORITY_HIDDEN) {
                    // Opacity drops to 0 before the surface is hidden.
                    a.opacity(s.task, 0f);
                    visible(s, false);
                    return;
                }
                visible(s, true);
                a.opacity(s.task, 1f);
                Rect parent = (Rect) a.call(s.parent, "getBounds");
                transformTask(s, s.placement, parent);
            }
            case SUSPENDED -> {
                visible(s, false);
                a.opacity(s.task, 0f);
                if (s.decoration != null) s.decoration.hide(s.task);
            }
            case START_MASK -> {
                visible(s, true);
                s.startMask.hold();
                if (s.decoration != null) s.decoration.hide(s.task);
            }
            case ROTATION_MASK -> {
                visible(s, true);
                // A failing rotation mask hold is handed to owner.rotationFailure and does not
                // stop the decoration from being hidden.
                try {
                    if (s.rotationMask != null) s.rotationMask.hold();
                } catch (Throwable t) {
                    owner.rotationFailure(s, t);
                }
                if (s.decoration != null) s.decoration.hide(s.task);
            }
            case PROBE_NATIVE -> {
                visible(s, true);
                boolean nativeLeash = a.presentationLeashed(s.task);
                // Cover reuse is only considered when there is no native leash. presentation then
                // picks one of three routes from the two flags.
                boolean coverReuse =
                        !nativeLeash
                                && s.cover != null
                                && s.cover.reusesPresentation(s.placement);
                switch (WindowPresentation.presentation(nativeLeash, coverReuse)) {
                    case NATIVE_LEASH -> {
                        if (s.entering || s.closing) a.opacity(s.task, 0f);
                        if (s.cover == null && s.decoration != null) {
                            if (WindowPresentation.hideOnlyHandle(
                                    "normal".equals(s.frame), s.entering, s.closing,
                                    s.fullTransition)) {
                                s.decoration.hideHandle(s.task);
                            } else {
                                s.decoration.hide(s.task);
                            }
                        }
                    }
                    case COVER_REUSE -> {
                        s.cover.mask.hold();
                        // The last argument is true only when none of s.presented, inFrame or
                        // s.backRequested holds.
                        owner.updateDecoration(
                                s,
                                s.placement,
                                s.cover.preparedDensity(),
                                s.presented || a.inFrame() || s.backRequested ? false : true);
                    }
                    case LIVE -> live(s);
                    default -> throw new IllegalStateException("unexpected native presentation route");
                }
            }
            // Any route not listed above is rejected here.
            default -> throw new IllegalArgumentException(
                    "non-executable presentation route: " + route);
        }
    }

    /**
     * Turns a placement into a scale and a translation relative to parentBounds. For a normal
     * frame the content is inset by 12 dp on each side, but only when the displayed size exceeds
     * four insets in both directions. For example, at 320 dpi the inset is 24, and a 1000 by 800
     * placement at scale 0.5 shows as 500 by 400. The scale then becomes (500 - 48) * 0.5 / 500 =
     * 0.452, and the offset moves by 24 on both axes.
     */
    private void transformTask(WindowEngine.Session s, Geometry.Placement p, Rect parentBounds)
            throws Exception {
        FrameworkAccess a = owner.a;
        float scale = p.scale();
        float dx = p.x() - parentBounds.left;
        float dy = p.y() - parentBounds.top;
        boolean frame = "normal".equals(s.frame);
        if (frame) {
            Configuration cfg = a.config(s.task, false);
            float density = cfg.densityDpi / 160f;
            float inset = 12f * density;
            float displayedWidth = p.width() * scale;
            float displayedHeight = p.height() * scale;
            if (displayedWidth > inset * 4f && displayedHeight > inset * 4f) {
                float contentScale = (displayedWidth - inset * 2f) * scale / displayedWidth;
                dx += inset;
                dy += inset;
                scale = contentScale;
            }
        }
        a.transform(s.task, scale, dx, dy);
    }

    void visible(WindowEngine.Session s, boolean value) throws Exception {
        FrameworkAccess a = owner.a;
        // A hide is always issued, while a show is only issued when the surface was recorded as
        // hidden, so repeated visible(s, true) calls send nothing.
        if (!value || s.surfaceHidden) {
            Object t = a.transaction(s.task);
            a.call(t, value ? "show" : "hide", new Class<?>[] {SurfaceControl.class},
                    a.field(s.task, "mSurfaceControl"));
            s.surfaceHidden = !value;
        }
    }

    private void live(WindowEngine.Session s) throws Exception {
        FrameworkAccess a = owner.a;
        // When the IME adjustment applies and yields a different placement, the session takes it
        // and the owner is told before the transform below uses it.
        if (WindowPresentation.adjustForIme(
                "normal".equals(s.frame), s.resizing, s.coverFollowing, s.transitioning,
                s.entering, s.fullTransition)) {
            Geometry.Placement settled = owner.normalForIme(s);
            if (settled != null && !settled.equals(s.placement)) {
                s.placement = settled;
                owner.imePlacementChanged(s);
            }
        }
        Rect parent = (Rect) a.call(s.parent, "getBounds");
        Geometry.Placement placement = s.placement;
        transformTask(s, placement, parent);
        Configuration cfg = a.config(s.task, false);
        float density = cfg.densityDpi / 160f;

        Object mainWindow = a.call(s.task, "getTopVisibleAppMainWindow");
        WindowPresentation.Crop client;
        // With no visible main window the crop comes from the placement size alone. Otherwise the
        // window frame and the Task bounds are passed so the crop can follow the client area.
        if (mainWindow == null) {
            client = WindowPresentation.crop(placement.width(), placement.height(),
                    false, 0, 0, 0, 0, 0, 0, 0, 0);
        } else {
            Rect window = (Rect) a.call(mainWindow, "getFrame");
            Rect bounds = (Rect) a.call(s.task, "getBounds");
            client = WindowPresentation.crop(placement.width(), placement.height(),
                    true, window.left, window.top, window.right, window.bottom,
                    bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        Rect crop = new Rect(client.left(), client.top(), client.right(), client.bottom());

        float radius = WindowPresentation.radius(
                placement, density, s.defaultScale, s.radiusFactor, client.height());

        a.style(s.task, crop, radius);
        // The visible radius is multiplied by the placement's scale, because the surface itself is
        // drawn scaled.
        s.visibleCornerRadius = placement.scale() * radius;
        if (s.decoration != null) {
            s.decoration.clipBacking(a.transaction(s.task), crop, radius, placement.scale());
        }
        owner.presentationCropChanged(s, crop, mainWindow);

        a.opacity(s.task, owner.presentationAlpha(s));
        if (s.cover != null) s.cover.prepared(placement, density);
        // Decoration updates get true only outside a frame and without a pending back request.
        owner.updateDecoration(
                s, placement, density,
                !a.inFrame() && !s.backRequested);
    }

}
