/*
 * Draws and drives the on-screen controls for one floating app window: a mini view, four scrims, a
 * resize bar, a contact-input pass-through, a move handle and two corner resizers. update(Intent)
 * is the only entry point for state from outside, and build() creates the views once per token or
 * task. layout() then places them according to the current frame ("mini" or "normal"). The views
 * live either as children of one full-screen root window, whose touchable region is computed
 * through a reflected internal-insets listener, or as separate overlay windows when that root
 * cannot be built. Touch listeners turn gestures into operations reported through Wire. Drag and
 * resize updates are coalesced to one report per Choreographer frame through scheduleMotion and
 * flushMotion. Every visible change ends in changed(), which relays out the root and notifies a
 * SystemUiHost host.
 */
package dev.local.sunwindowdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class WindowControls {
    // Edge gesture states: none, dragging the hidden window, dragging the edge bar.
    private static final int NO_EDGE = 0, EDGE_DRAG = 1, EDGE_BAR_DRAG = 2;

    /**
     * host is the context passed in and is only checked for being a SystemUiHost; c is the overlay
     * window context used for every view, resource lookup and WindowManager call.
     */
    private final Context host, c;
    /**
     * moduleContext is created on first use in showMenu and supplies the menu drawables;
     * MiniAction expects it to be set before it is constructed.
     */
    private Context moduleContext;
    private final WindowManager wm;
    /**
     * When companion is true, the bar view draws nothing and layout() keeps it GONE.
     */
    private final boolean companion;
    /**
     * views, params and unclippedBounds are parallel lists indexed by build order: 0 mini, 1-4
     * scrims, 5 bar, 6 contact input, 7 handle, 8 left corner, 9 right corner. layout() and the
     * getters use these fixed indices.
     */
    private final List<View> views = new ArrayList<>();
    private final List<WindowManager.LayoutParams> params = new ArrayList<>();
    /**
     * normalOcclusion is the region, set from outside, that blocks the mini window; mini touches
     * that start inside it are rejected, and the mini bounds are clipped against it.
     */
    private final Region normalOcclusion = new Region();
    private final List<Rect> unclippedBounds = new ArrayList<>();
    /**
     * controlsRoot is non-null only while the combined full-screen root window exists; many
     * branches use its nullness to choose between child layout params and separate windows.
     */
    private FrameLayout controlsRoot;
    /**
     * dragging marks a local gesture that owns x/y/w/h; normalDrag marks a handle or corner drag
     * in the normal frame, during which layout() still runs; separateWindows, once set, stops
     * build() from trying the root again.
     */
    private boolean nativeSwipe, muted, dragging, normalDrag,
            inputPending, systemBlocked, separateWindows;
    private boolean fullTransition, transitioning, nativeHandle, landscape, miniLarge;
    private boolean edgeHidden, edgeBarDragging;
    private float edgeBarCenterX, edgeBarCenterY;
    private boolean handleLeft, appLandscape;
    private float handleOffset;
    private Runnable edgeHoldCallback;
    private View edgeHoldView;
    /**
     * miniDragBase is the placement captured at the start of a mini drag, and its non-null value
     * is the marker that a mini drag is in progress.
     */
    private Geometry.Placement miniDragBase;
    /**
     * hideHapticSide holds the last side returned by Geometry.hideSide; 0 means none, so a tick is
     * played only when a side is first reached.
     */
    private int edgeGesture, hideHapticSide;
    /**
     * miniFrameTime is a System.nanoTime timestamp; Choreographer frame times share that clock, so
     * motionFrame can subtract the two.
     */
    private long miniFrameTime;
    /**
     * scaleZone holds the last release zone name, so a haptic tick fires only when the zone
     * changes.
     */
    private String scaleZone = "normal";
    private String frame = "";
    /**
     * A negative edgeSide means the left edge and anything else the right edge, as used in drawing
     * and layout; a taskId of -1 means no task.
     */
    private int barColor = 0xfff0f2f2, edgeSide = 1, displayW, displayH, logicalW, logicalH,
            taskId = -1;
    /**
     * imeTop caps the bottom of every rect in putRect; Integer.MAX_VALUE leaves the cap inactive.
     */
    private int imeTop = Integer.MAX_VALUE;
    /**
     * dismissBounds is the screen rect of the dismiss target while it is shown and empty
     * otherwise.
     */
    private final Rect dismissBounds = new Rect();
    private View dismiss;
    private boolean dismissEntered;
    private View menu;
    private LinearLayout menuActions;
    /**
     * x, y, w and h are the window rect in display pixels, and w/h always equal logicalW/logicalH
     * times scale after local resizes.
     */
    private float x, y, w, edgeCenterY, scale, normalScale = .75F, miniDragX, miniDragY;
    /**
     * motionX, motionY and motionScale, together with motionOp, are the pending coalesced report,
     * and flushMotion consumes them.
     */
    private float motionX, motionY, motionScale;
    /**
     * sequence is the last accepted update number; resizeGesture is the downTime of the active bar
     * resize stream, or 0 when none is active.
     */
    private long sequence = -1, resizeGesture;
    private float barAlpha = 1, h;
    /**
     * Choreographer.getInstance is per thread and requires a Looper, so this object must be
     * created and used on a looper thread.
     */
    private final Choreographer frames = Choreographer.getInstance();
    /**
     * Keeping one callback instance lets removeFrameCallback in clearMotion find and remove it.
     */
    private final Choreographer.FrameCallback motionFrame = this::motionFrame;
    private final MiniMagnet miniMagnet = new MiniMagnet();
    private MiniAction sizeAction, muteAction;
    private boolean miniTouchActive;

    WindowControls(Context context, boolean companion) {
        this.companion = companion;
        host = context;
        // The window context is created for TYPE_APPLICATION_OVERLAY so that wm can add windows of
        // that type.
        c = context.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        wm = c.getSystemService(WindowManager.class);
    }
    WindowControls(Context context) { this(context, false); }

    /**
     * Converts dp to pixels with rounding; for example, dp(2.6f) at density 2.75 gives 7.15, which
     * rounds to 7.
     */
    private int dp(float n) {
        return Math.round(c.getResources().getDisplayMetrics().density * n);
    }

    /**
     * Applies one state message in this order: reject stale input, validate it, cancel gestures
     * invalidated by the new state, store the new state, rebuild if identity changed, then hide or
     * lay out.
     */
    void update(Intent intent) {
        // Messages with any other protocol value are ignored entirely.
        if (intent.getIntExtra("protocol", 0) != Wire.PROTOCOL) return;
        long seq = intent.getLongExtra("sequence", 0);
        // Older or repeated sequence numbers are dropped; the number is recorded before the
        // validation below, so a message that fails later checks still uses up its sequence.
        if (seq <= sequence) return;
        sequence = seq;
        // Any state other than "active" removes all controls.
        if (!"active".equals(intent.getStringExtra("state"))) { hide(); return; }
        inputPending = intent.getBooleanExtra("inputPending", false);
        // An active message that is neither presented nor awaiting input is treated like an
        // inactive one.
        if (!intent.getBooleanExtra("presented", false) && !inputPending) { hide(); return; }
        nativeHandle = intent.getBooleanExtra("nativeHandle", false);
        float offset = intent.getFloatExtra("handleOffset", 0);
        // A NaN or infinite handle offset becomes 0 so that later layout arithmetic stays finite.
        handleOffset = Float.isFinite(offset) ? offset : 0;
        handleLeft = intent.getBooleanExtra("handleLeft", false);
        barColor = intent.getIntExtra("barColor", 0xfff0f2f2);
        String nextFrame = intent.getStringExtra("frame");
        String nextToken = intent.getStringExtra("token");
        // An invalid token stops processing here, but the fields set above keep their new values.
        if (!Wire.validToken(nextToken)) return;
        float newX = intent.getFloatExtra("x", 0), newY = intent.getFloatExtra("y", 0);
        float width = intent.getFloatExtra("width", 0), height = intent.getFloatExtra("height", 0);
        // Position and size must be finite and the size strictly positive; otherwise the message
        // is ignored without hiding anything.
        if (!Float.isFinite(newX) || !Float.isFinite(newY)
                || !Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0)
            return;
        transitioning = intent.getBooleanExtra("transitioning", false);
        fullTransition = intent.getBooleanExtra("fullTransition", false);
        barAlpha = intent.getFloatExtra("barAlpha", 1);
        // A transition that carries the handle is laid out as the normal frame.
        if (transitioning && intent.getBooleanExtra("transitionHandle", false))
            nextFrame = "normal";
        // A new token, a different task or an empty view list means the views must be rebuilt.
        boolean changed = !Objects.equals(token, nextToken)
                || taskId != intent.getIntExtra("taskId", -1) || views.isEmpty();
        // hide() sets token to null, so the new token is assigned after it.
        if (changed) { hide(); token = nextToken; }
        taskId = intent.getIntExtra("taskId", -1);
        // The current overlay bounds are compared with the stored displayW/displayH below to
        // detect a display size change.
        Rect bounds = wm.getCurrentWindowMetrics().getBounds();
        nativeSwipe = intent.getBooleanExtra("nativeSwipe", false);
        // An active bar resize is cancelled when a native swipe starts, the frame leaves "normal"
        // or the display size changes.
        if (resizeGesture != 0 && (nativeSwipe || !"normal".equals(nextFrame)
                || bounds.width() != displayW || bounds.height() != displayH))
            endResize("CANCEL_RESIZE", 0);
        // A mini drag is cancelled whenever its captured placement no longer matches: a different
        // frame, an edge hide, a transition, a block, a new display size or a new logical size.
        if (miniDragBase != null && (!"mini".equals(nextFrame)
                || intent.getBooleanExtra("edgeHidden", false) || transitioning
                || systemBlocked || bounds.width() != displayW || bounds.height() != displayH
                || intent.getIntExtra("logicalW", 1200) != miniDragBase.width()
                || intent.getIntExtra("logicalH", 2133) != miniDragBase.height()))
            cancelMiniDrag();
        // An edge gesture is only valid while the frame is mini and edge-hidden with unchanged
        // display and logical sizes.
        if (edgeGesture != NO_EDGE && (!"mini".equals(nextFrame)
                || !intent.getBooleanExtra("edgeHidden", false)
                || transitioning || systemBlocked
                || bounds.width() != displayW || bounds.height() != displayH
                || intent.getIntExtra("logicalW", 1200) != logicalW
                || intent.getIntExtra("logicalH", 2133) != logicalH)) cancelEdgeDrag();
        // The display size is stored only after both cancellation checks have compared against the
        // previous value.
        displayW = bounds.width();
        displayH = bounds.height();
        frame = nextFrame;
        miniLarge = intent.getBooleanExtra("miniLarge", false);
        muted = intent.getBooleanExtra("muted", false);
        edgeHidden = intent.getBooleanExtra("edgeHidden", false);
        edgeSide = intent.getIntExtra("edgeSide", 1);
        // When edgeCenterY is missing, it defaults to the vertical center of the incoming rect;
        // for example, y=100 and height=400 give 300.
        edgeCenterY = intent.getFloatExtra("edgeCenterY", newY + height / 2);
        edgeBarDragging = intent.getBooleanExtra("edgeBarDragging", false);
        edgeBarCenterX = intent.getFloatExtra("edgeBarCenterX", 0);
        edgeBarCenterY = intent.getFloatExtra("edgeBarCenterY", edgeCenterY);
        // The long-press menu is only allowed in a plain, unblocked mini frame.
        if (!"mini".equals(frame) || edgeHidden || transitioning || systemBlocked)
            hideMenu();
        normalScale = intent.getFloatExtra("normalScale", .75F);
        appLandscape = intent.getBooleanExtra("appLandscape", false);
        // Because && binds tighter, this reads !dragging || (transitioning && !inputPending): a
        // local drag keeps its own geometry unless a transition without pending input overrides
        // it.
        if (!dragging || transitioning && !inputPending) {
            x = newX; y = newY; w = width; h = height;
            scale = intent.getFloatExtra("scale", 1F);
        }
        logicalW = intent.getIntExtra("logicalW", 1200);
        logicalH = intent.getIntExtra("logicalH", 2133);
        // Orientation follows the overlay bounds, not the app; appLandscape is tracked separately.
        landscape = bounds.width() > bounds.height();
        // build() runs after all fields are set, because the view constructors and first draws
        // read them.
        if (changed) build();
        // This reads (transitioning && !inputPending) || systemBlocked: in those states every view
        // is hidden; otherwise layout runs unless a mini or edge drag owns the position, while
        // normal and edge-bar drags still relay out.
        if (transitioning && !inputPending || systemBlocked) {
            for (View view : views) view.setVisibility(View.GONE);
            changed();
        } else if (!dragging || normalDrag || edgeGesture == EDGE_BAR_DRAG) layout();
    }

    /**
     * Creates the ten views in the fixed index order that layout() and the other getters assume,
     * adding each through add().
     */
    @SuppressLint({"ClickableViewAccessibility", "ResourceType"})
    private void build() {
        // The combined root is tried on every rebuild until one attempt fails and sets
        // separateWindows.
        if (!separateWindows) buildControlsRoot();
        // Every listener compares this captured token with the live one, so callbacks from views
        // of an earlier build do nothing after the token changes.
        String currentToken = token;
        View mini = new ClearView() {
            final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The edge bar is drawn only while the window is edge-hidden, and not during
                // EDGE_DRAG, when the view follows the finger.
                if (!edgeHidden || edgeGesture == EDGE_DRAG) return;
                edgePaint.setColor(WindowPresentation.handleColor(
                        (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES));
                // The 4dp bar is centered during a bar drag; otherwise it sits 12dp inside the
                // left or right edge. With density 2 and a 96px view on the right, the left edge
                // is 96-32=64, so the bar spans 64 to 72.
                float left = edgeBarDragging ? (getWidth() - dp(4)) / 2f
                        : edgeSide < 0 ? dp(12) : getWidth() - dp(16);
                // The bar is 48dp tall and centered vertically.
                float top = (getHeight() - dp(48)) / 2f;
                canvas.drawRoundRect(left, top, left + dp(4), top + dp(48), dp(2), dp(2),
                        edgePaint);
            }
        };
        mini.setContentDescription("迷你窗：单击还原，双击全屏，长按调整大小或静音，"
                + "拖出侧边隐藏；侧边白条点击或向内拖动还原");
        GestureDetector detector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // The else belongs to the inner if: a single tap closes an open menu and otherwise
                // reports NORMAL.
                if (Objects.equals(currentToken, token) && "mini".equals(frame))
                    if (menu != null) hideMenu();
                    else send("NORMAL", 0, 0, 0);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (Objects.equals(currentToken, token) && "mini".equals(frame)) {
                    hideMenu(); send("FULL", 0, 0, 0);
                }
                return true;
            }
            // A long press toggles the menu, but only when no drag, transition or block is active.
            @Override public void onLongPress(MotionEvent event) {
                if (Objects.equals(currentToken, token) && "mini".equals(frame) && !dragging
                        && !transitioning && !systemBlocked) {
                    mini.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (menu == null) showMenu(); else hideMenu();
                }
            }
        });
        mini.setOnTouchListener(new View.OnTouchListener() {
            boolean moving, edgeTouch, edgeMoving, edgePressed;
            View edgeView; float downX, downY, baseX, baseY, endX, endY, barBaseX, barBaseY;
            // touchDown is the downTime of the accepted stream; -1 means no stream is accepted.
            long touchDown = -1;
            Geometry.Placement basePlacement;
            // Runs after the long-press timeout on the hidden edge bar and turns the press into a
            // bar drag starting from the bar's recorded center, provided the press is still held,
            // has not moved and is still valid.
            final Runnable edgeHold = () -> {
                clearEdgeHold();
                if (!edgePressed || edgeMoving || !edgeHidden || transitioning
                        || systemBlocked || !Objects.equals(currentToken, token)) return;
                edgeMoving = true;
                edgeGesture = EDGE_BAR_DRAG;
                dragging = true;
                hideMenu();
                edgeView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                scheduleMotion("EDGE_BAR_DRAG", 0, barBaseX, barBaseY);
            };
            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                // Events arriving while stale or outside a plain mini frame are swallowed, and the
                // stream and any pending hold are reset.
                if (!Objects.equals(currentToken, token) || !"mini".equals(frame)
                        || transitioning || systemBlocked) {
                    touchDown = -1;
                    clearEdgeHold(); edgePressed = false; return true;
                }
                // Only events with the accepted down's downTime pass; ACTION_OUTSIDE is exempt so
                // that an outside tap can still close the menu.
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDown = event.getDownTime();
                } else {
                    if (action != MotionEvent.ACTION_OUTSIDE
                            && touchDown != event.getDownTime()) {
                        return true;
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    touchDown = -1;
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    clearEdgeHold();
                    // Whether the stream is an edge gesture is decided once, at the down, from
                    // edgeHidden at that time.
                    edgeTouch = edgeHidden;
                    edgePressed = edgeTouch;
                    edgeMoving = false;
                    edgeView = view;
                    if (edgeTouch) {
                        downX = event.getRawX(); downY = event.getRawY();
                        baseX = endX = x;
                        baseY = endY = y;
                        basePlacement = new Geometry.Placement(logicalW, logicalH, scale, x, y);
                        WindowManager.LayoutParams p = params.get(0);
                        // barBaseX is the bar's center on screen: the bar spans 12 to 16dp on the
                        // left, or width-16 to width-12dp on the right, so the center is 14dp in
                        // from that edge.
                        barBaseX = p.x + (edgeSide < 0 ? dp(14) : p.width - dp(14));
                        barBaseY = p.y + p.height / 2f;
                        edgeHoldView = view;
                        edgeHoldCallback = edgeHold;
                        // edgeHoldView and edgeHoldCallback are recorded so that clearEdgeHold can
                        // remove this exact posting.
                        view.postDelayed(edgeHold, ViewConfiguration.getLongPressTimeout());
                        return true;
                    }
                }
                if (edgeTouch) {
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    float slop = ViewConfiguration.get(c).getScaledTouchSlop();
                    // If the gesture was started and then reset from outside (for example by
                    // cancelEdgeDrag in update), the rest of the stream is ignored.
                    if (edgeMoving && edgeGesture == NO_EDGE) {
                        clearEdgeHold(); edgePressed = false; return true;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        // Any movement beyond touch slop cancels the pending long-press bar drag.
                        if (Math.hypot(dx, dy) > slop) clearEdgeHold();
                        // A window drag starts only when the finger pulls inward past slop:
                        // rightward for the left edge, leftward for the right; with slop 16, dx=20
                        // on the left edge starts it.
                        if (!edgeMoving && (edgeSide < 0 ? dx : -dx) > slop) {
                            edgeMoving = true;
                            edgeGesture = EDGE_DRAG; dragging = true; hideMenu();
                            view.invalidate();
                            // The starting hide side is recorded so that hideFeedback does not
                            // tick for a side the window is already on.
                            hideHapticSide = Geometry.hideSide(basePlacement, baseX, displayW);
                        }
                        if (edgeMoving) {
                            // A bar drag moves the bar center by the finger delta, while an edge
                            // drag moves the window origin.
                            if (edgeGesture == EDGE_BAR_DRAG) {
                                scheduleMotion("EDGE_BAR_DRAG", 0,
                                        barBaseX + dx, barBaseY + dy);
                            } else {
                                endX = baseX + dx; endY = baseY + dy;
                                hideFeedback(view, basePlacement, endX);
                                scheduleMotion("EDGE_DRAG", 0, endX, endY);
                            }
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // On release, a moved gesture reports a dock or a cancel with its final
                        // position; an unmoved release within slop reports RESTORE_MINI.
                        clearEdgeHold();
                        edgePressed = false;
                        if (edgeMoving) {
                            boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                            boolean bar = edgeGesture == EDGE_BAR_DRAG;
                            // The final position is computed from the same base and delta as the
                            // live updates, so the dock point matches the last frame.
                            float finalX = (bar ? barBaseX : baseX) + dx;
                            float finalY = (bar ? barBaseY : baseY) + dy;
                            // stopEdgeDrag clears the pending motion first, so send's flushMotion
                            // cannot report a stale EDGE_DRAG after the dock.
                            stopEdgeDrag();
                            send(up ? (bar ? "EDGE_BAR_DOCK" : "EDGE_DOCK") : "EDGE_DRAG_CANCEL", 0,
                                    finalX, finalY);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && Math.hypot(dx, dy) < slop) send("RESTORE_MINI", 0, 0, 0);
                    }
                    return true;
                }
                // An outside touch on the mini window only closes the menu.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) { hideMenu(); return true; }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Each ordinary down resets the drag state and captures the current placement
                    // as the drag base.
                    moving = false; dragging = false; downX = event.getRawX(); downY = event.getRawY();
                    baseX = x; baseY = y; endX = x; endY = y;
                    basePlacement = new Geometry.Placement(logicalW, logicalH, scale, x, y);
                    detector.onTouchEvent(event); return true;
                }
                // When a moving drag has been cancelled from outside (miniDragBase cleared), the
                // rest of the stream is ignored.
                if (moving && miniDragBase == null) return true;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Crossing slop starts the drag; a synthetic CANCEL is fed to the detector so
                    // that no tap or long press fires for this stream.
                    if (!moving && Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                            > ViewConfiguration.get(c).getScaledTouchSlop()) {
                        moving = true; dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        detector.onTouchEvent(cancel); cancel.recycle();
                        hideMenu(); showDismiss();
                        // The placement from the down becomes the drag base checked by update()
                        // and used by prepareMiniMotion.
                        miniDragBase = basePlacement;
                        miniMagnet.reset();
                        miniFrameTime = System.nanoTime();
                        hideHapticSide = 0;
                    }
                    if (moving) {
                        endX = baseX + event.getRawX() - downX;
                        endY = baseY + event.getRawY() - downY;
                        updateMiniDrag(view, event.getRawX(), event.getRawY(), endX, endY);
                    } else detector.onTouchEvent(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (moving) {
                        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                        // On UP the final position is recomputed from the release coordinates; on
                        // CANCEL the last move's position stays.
                        if (up) {
                            endX = baseX + event.getRawX() - downX;
                            endY = baseY + event.getRawY() - downY;
                            updateMiniDrag(view, event.getRawX(), event.getRawY(), endX, endY);
                        }
                        // Only a release while the magnet is latched onto the dismiss target
                        // closes the window.
                        boolean hit = up && miniMagnet.latched();
                        // On a close, the final MINI_DRAG toward the target is built and flushed
                        // before stopMiniDrag clears the motion state.
                        if (hit) { prepareMiniMotion(); flushMotion(); }
                        stopMiniDrag();
                        send(hit ? "CLOSE" : up ? "DOCK" : "MINI_DRAG_CANCEL",
                                0, endX, endY);
                    } else detector.onTouchEvent(event);
                }
                return true;
            }
        });
        add(mini);
        // Indices 1 to 4 are the scrims around the window in the normal frame.
        for (int index = 0; index < 4; index++) {
            View scrim = new ClearView();
            GestureDetector scrimDetector = new GestureDetector(c,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override public boolean onDown(MotionEvent event) { return true; }
                        @Override public boolean onSingleTapUp(MotionEvent event) {
                            if (!new Config(c).doubleClose()) send("CLOSE", 0, 0, 0);
                            return true;
                        }
                        @Override public boolean onDoubleTap(MotionEvent event) {
                            if (new Config(c).doubleClose()) send("CLOSE", 0, 0, 0);
                            return true;
                        }
                    });
            // At each down, the scrim decides whether the stream started inside the host's
            // contact-input bounds; if so, every event of that stream is forwarded to the host.
            // The scrim always consumes the event.
            scrim.setOnTouchListener(new View.OnTouchListener() {
                private boolean contactStream;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        contactStream = host instanceof SystemUiHost uiHost
                                && uiHost.contactInputBounds(taskId, token)
                                .contains((int) event.getRawX(), (int) event.getRawY());
                    }
                    if (contactStream && host instanceof SystemUiHost uiHost) {
                        uiHost.dispatchContactTouch(event);
                    } else {
                        scrimDetector.onTouchEvent(event);
                    }
                    return true;
                }
            });
            add(scrim);
        }
        // Index 5 is the resize bar; its view is larger than the visible pill, which is drawn
        // inside it.
        View bar = new ClearView() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (companion) return;
                p.setColor(barColor);
                // barAlpha is clamped to 0..1 before scaling; for example, 1.3 gives 255, -0.2
                // gives 0 and 0.5 gives 128.
                p.setAlpha(Math.round(Math.max(0, Math.min(1, barAlpha)) * 255));
                if (nativeHandle) return;
                MotionStyle.Bar style = MotionStyle.bar(scale);
                float length = dp(style.length()), thickness = dp(style.thickness());
                float offset = dp(style.margin()), radius = thickness / 2;
                // In landscape the pill is vertical beside the window; gestureEdge is in screen
                // pixels and becomes view-local by subtracting view 5's window x.
                if (landscape) {
                    float gestureEdge = handleLeft
                            ? x - offset - handleOffset - thickness
                            : x + w + offset + handleOffset;
                    float left = gestureEdge - params.get(5).x;
                    canvas.drawRoundRect(left, (getHeight() - length) / 2, left + thickness,
                            (getHeight() + length) / 2, radius, radius, p);
                } else {
                    // In portrait the pill is horizontal, centered, and placed margin pixels from
                    // the top of the view.
                    canvas.drawRoundRect((getWidth() - length) / 2, offset,
                            (getWidth() + length) / 2, offset + thickness, radius, radius, p);
                }
            }
        };
        bar.setContentDescription("小窗缩放白条：向内推缩小，向外拉全屏");
        // Drives the bar resize as one stream keyed by resizeGesture (the down's downTime) and a
        // single tracked pointer.
        bar.setOnTouchListener(new View.OnTouchListener() {
            int direction, pointer;
            float start, startScale;
            int axis;
            boolean barMoved;
            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                // A cancel, or lifting the tracked pointer, cancels the resize only when the
                // stream owns the current resizeGesture.
                if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_POINTER_UP
                        && event.getPointerId(event.getActionIndex()) == pointer) {
                    if (resizeGesture == event.getDownTime()) {
                        view.setAlpha(1f); endResize("CANCEL_RESIZE", 0);
                    }
                    return true;
                }
                // Native swipes, full transitions and transitions without pending input ignore bar
                // touches.
                if (nativeSwipe || fullTransition || transitioning && !inputPending) return true;
                if (action == MotionEvent.ACTION_DOWN) {
                    resizeGesture = event.getDownTime();
                    pointer = event.getPointerId(0);
                    barMoved = false;
                    dragging = true;
                    start = landscape ? event.getRawX() : event.getRawY();
                    startScale = scale;
                    // direction makes progress positive when moving away from the window: down in
                    // portrait, right for a right-side handle and left for a left-side handle in
                    // landscape.
                    direction = landscape && handleLeft ? -1 : 1;
                    // Landscape always starts in the "normal" zone; portrait starts from the zone
                    // of the current scale.
                    scaleZone = landscape ? "normal" : GestureMath.release(scale,
                            normalScale, appLandscape, landscape);
                    // axis is the logical length along the drag direction that
                    // GestureMath.dragScale scales against.
                    axis = landscape ? logicalW : logicalH;
                    return true;
                }
                int pointerIndex = event.findPointerIndex(pointer);
                // Moves from other streams, or after endResize zeroed resizeGesture, are ignored,
                // as are events missing the tracked pointer.
                if (resizeGesture == 0 || resizeGesture != event.getDownTime() || pointerIndex < 0)
                    return true;
                float current = landscape ? event.getRawX(pointerIndex) : event.getRawY(pointerIndex);
                float progress = (current - start) * direction;
                if (landscape) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // Landscape zones come from signed progress with a 48dp threshold;
                        // entering a non-normal zone ticks, and the bar dims to 0.65 while outside
                        // "normal".
                        String zone = GestureMath.horizontalRelease(progress, dp(48));
                        if (!zone.equals(scaleZone)) {
                            scaleZone = zone;
                            if (!"normal".equals(zone))
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                        view.setAlpha("normal".equals(zone) ? 1 : .65F);
                        // The scale is capped so the window fits the display less 8dp; at density
                        // 2 with a 1080x2400 display and 1200x2133 logical size, this gives
                        // min(1064/1200, 2384/2133) ≈ 0.887.
                        float max = Math.min((displayW - dp(8)) / (float) logicalW,
                                (displayH - dp(8)) / (float) logicalH);
                        float next = GestureMath.horizontalScale(startScale, progress, dp(48), max);
                        sendMoveScale(next, next);
                    } else if (action == MotionEvent.ACTION_UP) {
                        view.setAlpha(1f);
                        String zone = GestureMath.horizontalRelease(progress, dp(48));
                        endResize("full".equals(zone) ? "FULL"
                                : "mini".equals(zone) ? "MINI" : "NORMAL", 0);
                    }
                } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                    // A portrait release closes the window if the bar moved past slop at some
                    // point and ended more than 48dp upward.
                    boolean swipeClose = barMoved && progress < -dp(48);
                    if (action == MotionEvent.ACTION_UP && swipeClose) {
                        view.setAlpha(1f);
                        endResize("CLOSE", 0);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_MOVE && Math.abs(progress)
                            > ViewConfiguration.get(c).getScaledTouchSlop()) {
                        barMoved = true;
                    }
                    // The requested scale is clamped by GestureMath.clampScale, and the preview
                    // scale shown during the move can differ from it.
                    float requested = GestureMath.clampScale(GestureMath.dragScale(
                            startScale, progress, axis), normalScale, appLandscape, false);
                    if (action == MotionEvent.ACTION_MOVE) {
                        sendMoveScale(requested, GestureMath.portraitPreview(
                                startScale, requested));
                    } else {
                        view.setAlpha(1f);
                        endResize("END_RESIZE", requested);
                    }
                }
                return true;
            }
        });
        add(bar);
        // Index 6 forwards every event it receives to a SystemUiHost host and always consumes it.
        View contactInput = new ClearView();
        contactInput.setOnTouchListener((view, event) -> {
            if (host instanceof SystemUiHost uiHost) {
                uiHost.dispatchContactTouch(event);
            }
            return true;
        });
        add(contactInput);

        // Index 7 is the move handle, drawn as three dots 8dp apart unless the native handle is
        // used or a transition runs.
        View handle = new ClearView() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            { p.setColor(0xffcdcfd5); p.setAlpha(200); }
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (nativeHandle || transitioning) return;
                float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = dp(2.6f), step = dp(8);
                canvas.drawCircle(cx - step, cy, radius, p);
                canvas.drawCircle(cx, cy, radius, p);
                canvas.drawCircle(cx + step, cy, radius, p);
            }
        };
        handle.setContentDescription("小窗顶部把手：拖动移动小窗位置");
        // One-element arrays hold the lambda's mutable state, because captured locals must be
        // effectively final.
        float[] handleStart = new float[2], handleBase = new float[2];
        boolean[] handleMoving = {false};
        handle.setOnTouchListener((view, event) -> {
            // The handle only works in a settled normal frame without pending input or a native
            // handle.
            if (!"normal".equals(frame) || transitioning || systemBlocked
                    || inputPending || nativeHandle) {
                int ended = event.getActionMasked();
                if (handleMoving[0] && (ended == MotionEvent.ACTION_UP
                        || ended == MotionEvent.ACTION_CANCEL)) {
                    handleMoving[0] = false; dragging = false; normalDrag = false;
                }
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                handleStart[0] = event.getRawX(); handleStart[1] = event.getRawY();
                handleBase[0] = x; handleBase[1] = y; handleMoving[0] = false; return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - handleStart[0], dy = event.getRawY() - handleStart[1];
                if (!handleMoving[0] && Math.hypot(dx, dy)
                        > ViewConfiguration.get(c).getScaledTouchSlop()) {
                    handleMoving[0] = true; dragging = true; normalDrag = true;
                }
                if (handleMoving[0]) {
                    // The local rect moves immediately and layout() follows it, while the MOVE
                    // report is coalesced to one per frame.
                    x = handleBase[0] + dx; y = handleBase[1] + dy;
                    scheduleMotion("MOVE", 0, x, y);
                    layout();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (handleMoving[0]) {
                    // The final MOVE goes through send, which first flushes any pending coalesced
                    // MOVE so that the reports stay in order.
                    send("MOVE", 0, x, y);
                    handleMoving[0] = false; dragging = false; normalDrag = false; layout();
                }
            }
            return true;
        });
        add(handle);
        add(cornerResize(false));
        add(cornerResize(true));
    }

    /**
     * Builds one bottom-corner resizer; right selects index 9, anchored at the top-left, and
     * otherwise index 8, anchored at the top-right.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View cornerResize(boolean right) {
        View view = new ClearView();
        view.setContentDescription(right ? "右下角：拖动放大，缩小到最小切 mini"
                : "左下角：拖动放大，缩小到最小切 mini");
        // base holds the scale, x, y, width and height captured at the down.
        float[] start = {0, 0}, base = {1, 0, 0, 0, 0}; // scale,x,y,width,height
        boolean[] active = {false};
        view.setOnTouchListener((v, event) -> {
            if (!"normal".equals(frame) || transitioning || systemBlocked
                    || inputPending || nativeHandle) {
                int ended = event.getActionMasked();
                if (active[0] && (ended == MotionEvent.ACTION_UP
                        || ended == MotionEvent.ACTION_CANCEL)) {
                    active[0] = false; dragging = false; normalDrag = false;
                }
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                start[0] = event.getRawX(); start[1] = event.getRawY();
                base[0] = scale; base[1] = x; base[2] = y; base[3] = w; base[4] = h;
                active[0] = true; return true;
            }
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL) return true;
            // Events without an accepted down are ignored.
            if (!active[0]) return true;
            float dx = event.getRawX() - start[0], dy = event.getRawY() - start[1];
            // Growth is measured along the corner's outward diagonal; for the right corner, dx=30
            // and dy=20 give 50, passed on as 37.5 after the 0.75 damping.
            float drag = right ? dx + dy : -dx + dy;
            float nextScale = GestureMath.clampScale(GestureMath.dragScale(
                    base[0], drag * 0.75f, logicalH), normalScale, appLandscape, false);
            if (action == MotionEvent.ACTION_MOVE) {
                // The corner opposite the dragged one stays fixed: the top-left for the right
                // corner and the top-right for the left corner.
                float anchorX = right ? base[1] : base[1] + base[3];
                float anchorY = base[2];
                w = logicalW * nextScale; h = logicalH * nextScale;
                x = right ? anchorX : anchorX - w;
                y = anchorY;
                dragging = true; normalDrag = true;
                // Corner RESIZE reports go out on every move directly through Wire.resizeAt and
                // are not coalesced.
                if (token != null)
                    Wire.resizeAt(c, "RESIZE", token, nextScale,
                            anchorX, anchorY, !right, false, 0);
                layout();
            } else {
                float anchorX = right ? base[1] : base[1] + base[3];
                float anchorY = base[2];
                // small is the clamped minimum scale; releasing within 0.03 of it switches to mini
                // instead of ending the resize.
                float small = GestureMath.clampScale(0, normalScale, appLandscape, false);
                boolean close = nextScale <= small + 0.03f;
                if (close && action == MotionEvent.ACTION_UP) {
                    if (token != null) Wire.mini(c, token, right ? 1 : -1);
                } else if (token != null) {
                    Wire.resizeAt(c, "END_RESIZE", token, nextScale,
                            anchorX, anchorY, !right, false, 0);
                }
                // Any end, including a cancel, clears the drag flags and relays out from the final
                // local rect.
                active[0] = false; dragging = false; normalDrag = false; layout();
            }
            return true;
        });
        return view;
    }

    /**
     * motionPosted stops more than one frame callback from being queued at a time.
     */
    private boolean motionPosted;
    /**
     * token identifies the current window session; it is null when nothing is shown, and all Wire
     * calls check for that.
     */
    private String motionOp, token;
    private void postMotion() {
        if (motionPosted) return;
        motionPosted = true;
        frames.postFrameCallback(motionFrame);
    }

    /**
     * Each frame steps the dismiss magnet by the elapsed nanoseconds, rebuilds the mini-drag
     * report, flushes it, and keeps posting while the magnet still animates without new touches.
     */
    private void motionFrame(long time) {
        motionPosted = false;
        if (miniDragBase != null) {
            miniMagnet.advance(time - miniFrameTime);
            miniFrameTime = time;
            prepareMiniMotion();
        }
        flushMotion();
        if (miniDragBase != null && miniMagnet.animating()) postMotion();
    }

    /**
     * Only the latest operation survives until the next frame; earlier pending values are
     * overwritten.
     */
    private void scheduleMotion(String operation, float value, float px, float py) {
        motionOp = operation; motionScale = value; motionX = px; motionY = py;
        postMotion();
    }

    /**
     * Records the window origin, aims the magnet at the dismiss bounds using the finger position,
     * and updates the highlight and hide feedback.
     */
    private void updateMiniDrag(View view, float fingerX, float fingerY,
            float windowX, float windowY) {
        miniDragX = windowX;
        miniDragY = windowY;
        miniMagnet.target(dismissBounds.left, dismissBounds.top,
                dismissBounds.right, dismissBounds.bottom, fingerX, fingerY);
        highlight(miniMagnet.latched());
        // While latched onto the dismiss target, side-hide feedback is reset so that it ticks
        // again after leaving the target.
        if (miniMagnet.latched()) hideHapticSide = 0;
        else hideFeedback(view, miniDragBase, windowX);
        postMotion();
    }

    /**
     * Ticks only on the change from no side to a side; staying on a side or changing sides does
     * not tick again.
     */
    private void hideFeedback(View view, Geometry.Placement start, float windowX) {
        int side = Geometry.hideSide(start, windowX, displayW);
        if (side != 0 && hideHapticSide == 0)
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        hideHapticSide = side;
    }

    /**
     * Reports the window center interpolated toward the dismiss center by magnet progress; a
     * center of (500,1000), a target of (540,2100) and progress 0.5 give (520,1550).
     */
    private void prepareMiniMotion() {
        if (miniDragBase == null) return;
        float progress = miniMagnet.progress();
        float centerX = miniDragX + miniDragBase.width() * miniDragBase.scale() / 2f;
        float centerY = miniDragY + miniDragBase.height() * miniDragBase.scale() / 2f;
        motionOp = "MINI_DRAG";
        motionScale = progress;
        motionX = centerX + (dismissBounds.exactCenterX() - centerX) * progress;
        motionY = centerY + (dismissBounds.exactCenterY() - centerY) * progress;
    }

    /**
     * Drops both the queued frame callback and the pending operation, so nothing stale is reported
     * later.
     */
    private void clearMotion() {
        frames.removeFrameCallback(motionFrame);
        motionPosted = false; motionOp = null;
    }

    /**
     * Ends the bar resize once; a second call finds resizeGesture at 0 and does nothing. The
     * gesture's downTime goes along with the operation.
     */
    private void endResize(String operation, float value) {
        long gesture = resizeGesture;
        if (gesture == 0) return;
        // clearMotion runs before the report, so a pending RESIZE cannot arrive after the end
        // operation.
        resizeGesture = 0; dragging = false; clearMotion();
        if (token != null) Wire.control(c, operation, token, taskId, value, 0, 0, gesture);
    }

    /**
     * Tears down the local mini-drag state and the dismiss target without reporting anything.
     */
    private void stopMiniDrag() {
        clearMotion();
        miniDragBase = null;
        miniMagnet.reset();
        miniFrameTime = 0;
        hideHapticSide = 0;
        dragging = false;
        hideDismiss();
    }

    /**
     * Reports MINI_DRAG_CANCEL only if a mini drag was actually active.
     */
    private void cancelMiniDrag() {
        if (miniDragBase == null) return;
        stopMiniDrag();
        if (token != null) Wire.control(c, "MINI_DRAG_CANCEL", token, taskId, 0, 0, 0);
    }

    /**
     * Removes only the exact hold posting recorded at the down, then forgets it.
     */
    private void clearEdgeHold() {
        if (edgeHoldView != null && edgeHoldCallback != null)
            edgeHoldView.removeCallbacks(edgeHoldCallback);
        edgeHoldView = null;
        edgeHoldCallback = null;
    }

    private void stopEdgeDrag() {
        clearEdgeHold(); clearMotion();
        // edgeBarDragging is cleared locally as well, so the next draw does not center the bar.
        edgeGesture = NO_EDGE; hideHapticSide = 0; dragging = false; edgeBarDragging = false;
    }

    /**
     * Any pending hold is removed even when no edge gesture has started; the cancel is reported
     * only for a started gesture.
     */
    private void cancelEdgeDrag() {
        clearEdgeHold();
        if (edgeGesture == NO_EDGE) return;
        stopEdgeDrag();
        if (token != null) Wire.control(c, "EDGE_DRAG_CANCEL", token, taskId, 0, 0, 0);
    }

    /**
     * Sends and clears the pending operation; only RESIZE reports carry the resize stream's
     * downTime.
     */
    private void flushMotion() {
        if (motionOp == null) return;
        String operation = motionOp; motionOp = null;
        if (token != null) Wire.control(c, operation, token, taskId, motionScale, motionX, motionY,
                "RESIZE".equals(operation) ? resizeGesture : 0);
    }

    private void sendMove(String operation, float mx, float my) {
        scheduleMotion(operation, 0, mx, my);
    }

    /**
     * Resizes about the current center; for example, x=100 and w=600 (center 400) at a new scale
     * of 0.4 with logicalW 1200 give w=480 and x=160.
     */
    private void sendMoveScale(float value, float visualScale) {
        float centerX = x + w / 2f, centerY = y + h / 2f;
        scale = visualScale; w = logicalW * scale; h = logicalH * scale;
        x = centerX - w / 2f; y = centerY - h / 2f;
        String zone = GestureMath.release(value, normalScale, appLandscape, landscape);
        // In portrait, entering a non-normal zone ticks on the bar view; landscape zone ticks are
        // handled in the bar listener.
        if (!landscape && !zone.equals(scaleZone)) {
            scaleZone = zone;
            if (!"normal".equals(zone) && views.size() > 5)
                views.get(5).performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        barAlpha = 1;
        scheduleMotion("RESIZE", value, 0, 0);
    }

    /**
     * Reports one operation immediately, after flushing any coalesced one so that the order is
     * preserved. For CLOSE, the calling methods from this package are logged first.
     */
    private void send(String operation, float value, float sx, float sy) {
        if ("CLOSE".equals(operation)) {
            StringBuilder stack = new StringBuilder("UI_CLOSE_STACK frame=" + frame + " ");
            for (StackTraceElement one : new Throwable().getStackTrace()) {
                if (one.getClassName().contains("sunwindowdemo")) {
                    stack.append(one.getMethodName()).append("<-");
                }
            }
            android.util.Log.i("NativeComplements", stack.toString());
        }
        flushMotion();
        if (token != null) Wire.control(c, operation, token, taskId, value, sx, sy);
    }

    /**
     * Converts a float rect into pixel bounds clipped to the display, the chosen insets and the
     * IME top, stores it as the unclipped bounds, and applies it.
     */
    private void putRect(int index, float left, float top, float width, float height) {
        if (index >= views.size()) return;
        // layout() caches the metrics for one pass; before the first layout the current metrics
        // are fetched.
        WindowMetrics metrics = layoutMetrics == null
                ? wm.getCurrentWindowMetrics() : layoutMetrics;
        // The mini window may overlap the cutout; everything but the landscape
        // mini window and bar also keeps clear of the system bars.
        int avoid = index == 0 && "mini".equals(frame) ? 0 : WindowInsets.Type.displayCutout();
        // This reads !landscape || (index != 0 && index != 5): in landscape, the window view and
        // the bar may extend under the system bars.
        if (!landscape || index != 0 && index != 5) avoid |= WindowInsets.Type.systemBars();
        Insets bars = avoid == 0 ? Insets.NONE
                : metrics.getWindowInsets().getInsetsIgnoringVisibility(avoid);
        float right = Math.min(left + width, metrics.getBounds().width() - bars.right);
        float bottom = Math.min(top + height,
                Math.min(imeTop, metrics.getBounds().height() - bars.bottom));
        float clippedLeft = Math.max(left, bars.left);
        float clippedTop = Math.max(top, bars.top);
        // Width and height never go negative; for example, left=-20 and width=100 with a left
        // inset of 0 give a rect from 0 to 80.
        Rect bounds = new Rect(Math.round(clippedLeft), Math.round(clippedTop),
                Math.round(clippedLeft + Math.max(0, right - clippedLeft)),
                Math.round(clippedTop + Math.max(0, bottom - clippedTop)));
        // The stored rect is the inset-clipped one before occlusion clipping, so clipSeparateMini
        // can reapply it later.
        unclippedBounds.get(index).set(bounds);
        applyRect(index, bounds);
    }

    /**
     * True for a mini-frame down that lands inside the occlusion region; floor keeps fractional
     * coordinates in the correct pixel.
     */
    private boolean blockedMiniDown(MotionEvent event) {
        return "mini".equals(frame)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && normalOcclusion.contains((int) Math.floor(event.getRawX()),
                (int) Math.floor(event.getRawY()));
    }

    /**
     * Re-applies the stored mini rect so that occlusion clipping takes effect after a touch stream
     * ends; it does nothing with the combined root or while a touch is active.
     */
    private void clipSeparateMini() {
        if (controlsRoot != null || !"mini".equals(frame) || miniTouchActive
                || systemBlocked || transitioning && !inputPending || views.isEmpty()
                || unclippedBounds.isEmpty()) return;
        applyRect(0, unclippedBounds.get(0));
    }

    @SuppressLint({"ResourceType", "ClassVerificationFailure"})
    private void applyRect(int index, Rect bounds) {
        WindowManager.LayoutParams p = params.get(index);
        View view = views.get(index);
        // With separate windows, the mini window's geometry is left unchanged while a touch on it
        // is active; clipSeparateMini reapplies it afterwards.
        if (controlsRoot == null && "mini".equals(frame) && miniTouchActive) return;
        Rect clipped = bounds;
        // With separate windows in mini, the window shrinks to the largest part of its rect not
        // covered by the occlusion.
        if (controlsRoot == null && "mini".equals(frame) && !miniTouchActive)
            clipped = largestUncovered(bounds, normalOcclusion);
        int left, top, width, height;
        left = clipped.left; top = clipped.top;
        // Sizes never drop below 1; an empty rect instead makes the window untouchable and its
        // view GONE.
        width = Math.max(1, clipped.width()); height = Math.max(1, clipped.height());
        int oldFlags = p.flags; if (clipped.isEmpty()) p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        view.setVisibility(clipped.isEmpty() ? View.GONE : View.VISIBLE);
        // The flags are compared as well, because a touchability change alone still needs a window
        // update.
        if (p.x == left && p.y == top && p.width == width
                && p.height == height && oldFlags == p.flags) return;
        p.x = left; p.y = top; p.width = width; p.height = height;
        if (controlsRoot == null) {
            wm.updateViewLayout(view, p);
        } else {
            FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(width, height,
                    Gravity.TOP | Gravity.LEFT);
            child.leftMargin = left;
            child.topMargin = top;
            view.setLayoutParams(child);
        }
    }

    /**
     * Creates a 1x1 placeholder window or root child; putRect later gives it real bounds.
     */
    private void add(View view) {
        WindowManager.LayoutParams p =
                new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.setFitInsetsTypes(0);
        p.setTitle("NativeComplements-controls");
        p.dimAmount = 0;
        p.windowAnimations = 0;
        // Only the first view (the mini view) watches outside touches and may extend into the
        // cutout.
        if (views.isEmpty()) {
            p.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            p.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        SystemUiHost.trust(p);
        if (controlsRoot == null) {
            wm.addView(view, p);
        } else {
            // Root children start GONE, so fillTouchRegion ignores them until applyRect shows
            // them.
            view.setVisibility(View.GONE);
            controlsRoot.addView(view, new FrameLayout.LayoutParams(
                    1, 1, Gravity.TOP | Gravity.LEFT));
        }
        // The list order is the view index used everywhere else.
        views.add(view);
        params.add(p);
        unclippedBounds.add(new Rect());
    }

    /**
     * Builds the full-screen root whose touchable region is supplied by fillTouchRegion through
     * ViewTreeObserver's non-public internal-insets listener, reached by reflection. Any
     * reflective or runtime failure falls back to separate windows for all later builds.
     */
    private void buildControlsRoot() {
        try {
            Class<?> listenerClass = Class.forName(
                    "android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            Class<?> infoClass = Class.forName(
                    "android.view.ViewTreeObserver$InternalInsetsInfo");
            java.lang.reflect.Method setTouchable = infoClass.getMethod(
                    "setTouchableInsets", int.class);
            java.lang.reflect.Field touchableRegion =
                    infoClass.getField("touchableRegion");
            int touchableRegionType =
                    infoClass.getField("TOUCHABLE_INSETS_REGION").getInt(null);
            FrameLayout root = new ClearView() {
                // Outside touches reaching the root only close the menu.
                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                        hideMenu(); return true;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            // The proxy fills the region on onComputeInternalInsets, uses identity for hashCode
            // and equals so that the listener can be found in the observer's list, returns a label
            // string for every other method, and returns null for the void callback.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass }, (proxy, method, args) -> {
                if (method.getName().equals("onComputeInternalInsets")) {
                    setTouchable.invoke(args[0], touchableRegionType);
                    fillTouchRegion((Region) touchableRegion.get(args[0]));
                } else if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("equals")) {
                    return proxy == args[0];
                } else return "NativeComplements controls insets";
                return null;
            });
            ViewTreeObserver.class.getMethod("addOnComputeInternalInsetsListener",
                    listenerClass).invoke(root.getViewTreeObserver(), listener);
            // The root covers the whole display; touches outside the computed region are not taken
            // by it.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.setFitInsetsTypes(0);
            p.setTitle("NativeComplements-controls");
            p.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            p.windowAnimations = 0;
            SystemUiHost.trust(p);
            wm.addView(root, p);
            controlsRoot = root;
            android.util.Log.i("NativeComplements", "CONTROLS_ROOT_READY windows=1");
        } catch (ReflectiveOperationException | RuntimeException error) {
            separateWindows = true;
            android.util.Log.w("NativeComplements",
                    "Combined controls unavailable; using separate windows", error);
        }
    }

    /**
     * Builds the touchable region as the union of the visible children's bounds, which are in
     * display coordinates because the root sits at 0,0 full screen. In the normal frame the scrims
     * are left out; in an idle mini frame the occlusion is subtracted.
     */
    void fillTouchRegion(Region region) {
        region.setEmpty();
        if (systemBlocked || transitioning && !inputPending) return;
        for (int index = 0; index < views.size(); index++) {
            if ("normal".equals(frame) && index >= 1 && index <= 4) continue;
            View view = views.get(index);
            if (view.getVisibility() == View.VISIBLE)
                region.op(view.getLeft(), view.getTop(), view.getRight(),
                        view.getBottom(), Region.Op.UNION);
        }
        if ("mini".equals(frame) && !miniTouchActive)
            region.op(normalOcclusion, Region.Op.DIFFERENCE);
        // Only the first 20 region computations are logged.
        if (regionLogGate++ < 20)
            android.util.Log.i("NativeComplements", "TOUCHREGION frame=" + frame + " inputPending="
                    + inputPending + " bounds=" + region.getBounds()
                    + " cover=" + (views.isEmpty() ? "none" : views.get(0).getVisibility()));
    }

    private WindowMetrics layoutMetrics;
    private int regionLogGate;
    /**
     * Places every view for the current frame from x/y/w/h and the cached metrics, then calls
     * changed().
     */
    private void layout() {
        if (systemBlocked) {
            for (View view : views) view.setVisibility(View.GONE);
            changed();
            return;
        }
        layoutMetrics = wm.getCurrentWindowMetrics();
        Rect display = layoutMetrics.getBounds();
        // Mini frame: only view 0 stays; it is either a small edge tab or the full mini rect with
        // the menu.
        if ("mini".equals(frame)) {
            if (views.size() > 7) views.get(7).setVisibility(View.GONE);
            for (int index = 1; index < views.size(); index++)
                views.get(index).setVisibility(View.GONE);
            if (edgeHidden) {
                // The edge tab ignores the system bars in landscape and avoids them in portrait.
                Insets bars = landscape ? Insets.NONE : layoutMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                int width = dp(48), height = dp(104);
                if (edgeBarDragging) {
                    putRect(0, edgeBarCenterX - width / 2f,
                            edgeBarCenterY - height / 2f, width, height);
                } else {
                    // The tab is pinned to the chosen edge and its top is clamped between the
                    // bars; with display height 2400, top 100, bottom 50, height 208 and
                    // edgeCenterY 2350, the top becomes 2142.
                    int left = edgeSide < 0 ? bars.left : display.width() - bars.right - width;
                    float top = Math.max(bars.top, Math.min(edgeCenterY - height / 2,
                            display.height() - bars.bottom - height));
                    putRect(0, left, top, width, height);
                }
                // The tab's area is excluded from system gestures so that edge swipes reach it.
                views.get(0).setSystemGestureExclusionRects(List.of(
                        new Rect(0, 0, width, height)));
                views.get(0).invalidate();
            } else {
                views.get(0).setSystemGestureExclusionRects(List.of());
                putRect(0, x, y, w, h); views.get(0).invalidate();
                layoutMenu();
            }
            changed();
            return;
        }
        if ("mini".equals(frame)) {
            views.get(0).setSystemGestureExclusionRects(List.of());
            putRect(0, x, y, w, h); views.get(0).invalidate();
        } else if (!views.isEmpty()) {
            views.get(0).setVisibility(View.GONE);
        }
        // Scrim descriptions follow the double-close setting.
        String scrimHint = new Config(c).doubleClose() ? "双击空白处关闭小窗"
                : "单击空白处关闭小窗";
        for (int index = 1; index <= 4; index++) {
            views.get(index).setContentDescription(scrimHint);
        }
        // The scrims tile the display around the window: with a 1080x2400 display and a window at
        // (100,300) sized 600x1000, the top is 1080x300, the left 100x1000 at (0,300), the right
        // 380x1000 at (700,300) and the bottom 1080x1100 at (0,1300).
        putRect(1, 0, 0, display.width(), Math.max(0, y));
        putRect(2, 0, y, Math.max(0, x), h);
        putRect(3, x + w, y, Math.max(0, display.width() - x - w), h);
        putRect(4, 0, y + h, display.width(), Math.max(0, display.height() - y - h));
        views.get(5).setContentDescription(landscape ? handleLeft
                ? "小窗白条：右滑迷你，左滑全屏" : "小窗白条：左滑迷你，右滑全屏"
                : "小窗白条：上滑迷你，下滑全屏");
        if (companion) {
            views.get(5).setVisibility(View.GONE);
        } else {
            MotionStyle.Bar style = MotionStyle.bar(scale);
            float length = dp(style.length()), thickness = dp(style.thickness());
            float offset = dp(style.margin());
            // The bar's touch area is at least 120dp long, or 64dp more than the pill, and 72dp
            // deep.
            float target = Math.max(dp(120), dp(64) + length), depth = dp(72);
            if (landscape) {
                // In landscape the touch area sits beside the window on the handle's side, shifted
                // by handleOffset less 12dp, but never overlapping the window.
                putRect(5, handleLeft ? Math.min(x, x - handleOffset + dp(12)) - depth
                                : Math.max(x + w, x + w + handleOffset - dp(12)),
                        y + h / 2f - target / 2f, depth, target);
            } else {
                // In portrait the touch area starts 24dp above the window's bottom edge plus
                // handleOffset.
                putRect(5, x + w / 2f - target / 2f, y + h + handleOffset - dp(24),
                        target, depth);
            }
        }
        layoutContactInput();
        // The handle is centered on the window's top edge, half above and half below.
        if (views.size() > 7) {
            float handleHeight = dp(34), handleWidth = dp(120);
            putRect(7, x + w / 2f - handleWidth / 2f, y - handleHeight / 2f,
                    handleWidth, handleHeight);
            views.get(7).invalidate();
        }
        // Corner resizers reach heat dp inside the window and 24dp outside; while input is pending
        // both are hidden.
        if (views.size() > 9) {
            if (inputPending) {
                views.get(8).setVisibility(View.GONE);
                views.get(9).setVisibility(View.GONE);
            } else {
                float inside = dp(new Config(c).heat());
                float outside = dp(24);
                float size = inside + outside;
                // At density 2 with a heat of 16, inside=32 and size=80, so the left corner spans
                // x-32 to x+48 horizontally.
                putRect(8, x - inside, y + h - inside, size, size);
                putRect(9, x + w - inside, y + h - inside, size, size);
                views.get(8).invalidate(); views.get(9).invalidate();
            }
        }
        if (!nativeHandle && views.size() > 5) views.get(5).invalidate();
        changed();
    }

    /**
     * Contact input gets the host's bounds only in a settled normal frame; otherwise an empty
     * rect, which applyRect hides.
     */
    private void layoutContactInput() {
        Rect input = !systemBlocked && !transitioning
                && "normal".equals(frame) && host instanceof SystemUiHost uiHost
                ? uiHost.contactInputBounds(taskId, token) : new Rect();
        putRect(6, input.left, input.top, input.width(), input.height());
    }

    /**
     * Refreshes only the contact-input view; it does nothing before build() has created index 6.
     */
    void updateContactInput() {
        if (views.size() <= 6) return;
        layoutContactInput();
        changed();
    }

    /**
     * Returns {left, top, right, bottom} or an empty array; in the mini frame the rect shrinks to
     * its largest part not covered by the occlusion, and becomes empty if fully covered.
     */
    int[] protectedRects() {
        int[] bounds = unoccludedProtectedRects();
        if (bounds.length == 4 && "mini".equals(frame)) {
            Rect visible = largestUncovered(new Rect(bounds[0], bounds[1], bounds[2], bounds[3]),
                    normalOcclusion);
            return visible.isEmpty() ? new int[0]
                    : new int[] { visible.left, visible.top, visible.right, visible.bottom };
        }
        return bounds;
    }

    /**
     * The choice goes in priority order: the visible edge tab, then the centered menu block, then
     * the visible bar.
     */
    private int[] unoccludedProtectedRects() {
        if (systemBlocked || transitioning && !inputPending) return new int[0];
        if (edgeHidden && !params.isEmpty() && views.get(0).getVisibility() == View.VISIBLE) {
            WindowManager.LayoutParams p = params.get(0);
            return new int[] { p.x, p.y, p.x + p.width, p.y + p.height };
        }
        if (menuActions != null && !params.isEmpty()) {
            WindowManager.LayoutParams p = params.get(0);
            int width = menuActions.getLayoutParams().width;
            int height = menuActions.getLayoutParams().height;
            // The menu block is centered in the mini window's current params.
            int left = p.x + (p.width - width) / 2;
            int top = p.y + (p.height - height) / 2;
            return new int[] { left, top, left + width, top + height };
        }
        WindowManager.LayoutParams p = views.size() > 5
                && views.get(5).getVisibility() == View.VISIBLE ? params.get(5) : null;
        return p == null ? new int[0] : new int[] { p.x, p.y, p.x + p.width, p.y + p.height };
    }

    /**
     * Sizes the two menu buttons to the mini window: row or column by aspect, with spacing and
     * button size scaled by scale/0.28 within 1 to 1.55. At density 2, scale 0.35 and a 400x700
     * window on a 1080x2400 display, spacing is 50 and the size is min(105, min(384, 325)) = 105.
     */
    private void layoutMenu() {
        if (menu == null || menuActions == null || params.isEmpty()) return;
        WindowManager.LayoutParams p = params.get(0);
        boolean laterallyDocked = p.width > p.height;
        Rect display = wm.getCurrentWindowMetrics().getBounds();
        float visualScale = Math.min(1.55F, Math.max(1F, scale / 0.28F));
        int spacing = Math.round(dp(20) * visualScale);
        int major = Math.min(laterallyDocked ? p.width : p.height,
                (laterallyDocked ? display.width() : display.height()) / 2);
        int minor = Math.min(laterallyDocked ? p.height : p.width,
                (laterallyDocked ? display.height() : display.width()) / 2);
        int available = major - spacing;
        int internalSize = Math.round(dp(42) * visualScale);
        int size = Math.max(1, Math.min(internalSize,
                Math.min(minor - dp(8), available / 2)));
        menuActions.setOrientation(laterallyDocked
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int index = 0; index < 2; index++) {
            LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(size, size);
            if (index == 0) {
                if (laterallyDocked) action.rightMargin = spacing;
                else action.bottomMargin = spacing;
            }
            View child = menuActions.getChildAt(index);
            child.setLayoutParams(action);
            // Padding keeps the 12:42 ratio of the base size; 105 gives 30.
            int padding = Math.round(size * 12F / 42F);
            child.setPadding(padding, padding, padding, padding);
        }
        menuActions.setLayoutParams(new FrameLayout.LayoutParams(
                laterallyDocked ? size * 2 + spacing : size,
                laterallyDocked ? size : size * 2 + spacing,
                Gravity.CENTER));
        sizeAction.refresh();
        muteAction.refresh();
    }

    /**
     * Opens the mini menu once per mini session if resources are available; a missing package
     * context is logged and the menu is not shown.
     */
    private void showMenu() {
        if (token == null || !"mini".equals(frame) || transitioning || systemBlocked
                || menu != null || views.isEmpty()) return;
        try {
            if (moduleContext == null)
                moduleContext = c.createPackageContext(Wire.PKG, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException error) {
            android.util.Log.e("NativeComplements", "MINI_MENU_RESOURCES_UNAVAILABLE", error);
            return;
        }
        final String currentToken = token;
        FrameLayout layer = new FrameLayout(c);
        // The layer clips its children to the outline of its background drawable.
        layer.setBackground(moduleContext.getDrawable(R.drawable.nc_pinned_window_menu_shape));
        layer.setClipToOutline(true);
        // A tap on the layer outside the buttons closes the menu.
        layer.setOnClickListener(view -> hideMenu());
        menuActions = new LinearLayout(c); menuActions.setGravity(Gravity.CENTER);
        sizeAction = new MiniAction(false); muteAction = new MiniAction(true);
        // The mute button comes first and the size button second, which layoutMenu's index-0
        // spacing relies on.
        menuActions.addView(muteAction); menuActions.addView(sizeAction);
        layer.addView(menuActions, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
        sizeAction.setOnClickListener(view -> {
            if (Objects.equals(currentToken, token)) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                hideMenu(); send("MINI_SIZE", 0, 0, 0);
            }
        });
        muteAction.setOnClickListener(view -> {
            if (Objects.equals(currentToken, token)) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                hideMenu(); send("MUTE", 0, 0, 0);
            }
        });
        menu = layer;
        ((FrameLayout) views.get(0)).addView(layer, new FrameLayout.LayoutParams(-1, -1));
        layoutMenu(); changed();
    }

    private void hideMenu() {
        if (menu == null) return;
        View old = menu;
        // References are cleared before removal, so re-entrant calls see no menu.
        menu = null; menuActions = null; sizeAction = null; muteAction = null;
        ViewParent parent = old.getParent();
        if (parent instanceof ViewGroup group) group.removeView(old);
        changed();
    }

    /**
     * Transparent FrameLayout base for every control view; it also gates mini-frame touch streams
     * against the occlusion region.
     */
    private class ClearView extends FrameLayout {
        private boolean rejectedStream;

        ClearView() {
            super(c);
            setBackgroundColor(Color.TRANSPARENT);
            setWillNotDraw(false);
        }

        /**
         * Clears its pixels each draw, so only what subclasses draw afterward shows.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        /**
         * A mini down inside the occlusion rejects the whole stream: it is consumed without
         * dispatch. An accepted mini down sets miniTouchActive until UP or CANCEL.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                rejectedStream = blockedMiniDown(event);
                if (!rejectedStream && "mini".equals(frame)) {
                    miniTouchActive = true;
                }
            }
            boolean handled = rejectedStream || super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                miniTouchActive = false;
                rejectedStream = false;
                // Re-clipping is posted so that it runs after the current dispatch finishes.
                post(() -> { if (!views.isEmpty()) { clipSeparateMini(); changed(); } });
            }
            return handled;
        }
    }

    private class MiniAction extends ImageButton {
        final boolean sound;

        MiniAction(boolean isSound) {
            super(c); sound = isSound; setPadding(0, 0, 0, 0);
            setMinimumWidth(0); setMinimumHeight(0);
            setScaleType(ImageView.ScaleType.FIT_CENTER); setImageTintList(null);
            // moduleContext must already be set; showMenu creates it before constructing these
            // buttons.
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x1f06080a),
                    moduleContext.getDrawable(R.drawable.nc_pinned_window_button_shape), null));
            refresh();
        }

        /**
         * The icon shows the action a tap would take: the unmute icon when muted, and the
         * small-scale icon when the mini window is large.
         */
        void refresh() {
            boolean selected = sound ? muted : miniLarge;
            int icon = sound ? selected ? R.drawable.nc_pinned_window_unmute
                    : R.drawable.nc_pinned_window_mute : selected
                    ? R.drawable.nc_pinned_window_scale_small
                    : R.drawable.nc_pinned_window_scale_large;
            setImageDrawable(moduleContext.getDrawable(icon));
            setContentDescription(sound ? selected ? "取消静音" : "静音" : selected
                    ? "缩小迷你窗" : "放大迷你窗");
        }
    }

    /**
     * Requests a root relayout, which triggers a new touchable-region computation, and notifies a
     * SystemUiHost host.
     */
    private void changed() {
        if (controlsRoot != null) controlsRoot.requestLayout();
        if (host instanceof SystemUiHost service) service.controlsChanged();
    }

    /**
     * Blocking cancels the one active gesture, closes the menu and dismiss target, and hides all
     * views. Unblocking relays out unless a transition without pending input is running.
     */
    void systemOverlay(boolean blocked) {
        if (systemBlocked == blocked) return;
        systemBlocked = blocked;
        if (blocked) {
            clearEdgeHold(); clearMotion();
            if (edgeGesture != NO_EDGE) cancelEdgeDrag();
            else if (miniDragBase != null) cancelMiniDrag();
            else endResize("CANCEL_RESIZE", 0);
            dragging = false; hideMenu(); hideDismiss();
            for (View view : views) view.setVisibility(View.GONE);
            changed();
        } else if (!views.isEmpty() && (!transitioning || inputPending)) layout();
    }

    /**
     * Delegates to MiniMagnet.contains with a final argument of 1.
     */
    static boolean dismissContains(int left, int top, int right, int bottom,
            float x, float y) {
        return MiniMagnet.contains(left, top, right, bottom, x, y, 1);
    }

    /**
     * Looks up a dimension by name in the system UI package and falls back to the given dp value
     * when it is missing.
     */
    private int dismissDimension(String name, float fallbackDp) {
        int id = c.getResources().getIdentifier(name, "dimen", "com.android.systemui");
        if (id != 0) try { return c.getResources().getDimensionPixelSize(id); }
        catch (Resources.NotFoundException ignored) { }
        return dp(fallbackDp);
    }

    private Drawable dismissDrawable(String name) {
        int id = c.getResources().getIdentifier(name, "drawable", "com.android.systemui");
        try {
            // mutate() gives this view its own drawable state, so setting bounds does not affect
            // other users of the shared resource.
            return id == 0 ? null : c.getResources().getDrawable(id, c.getTheme()).mutate();
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }

    /**
     * Adds the dismiss target window, horizontally centered and placed the margin above the
     * navigation bar. It stays untouchable, because the mini drag tests the finger against its
     * bounds instead.
     */
    @SuppressLint({"ResourceType", "ClickableViewAccessibility"})
    private void showDismiss() {
        if (dismiss != null) return;
        int size = dismissDimension("floating_dismiss_background_size", 96F);
        int iconSize = dismissDimension("floating_dismiss_icon_size", 32F);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Insets bars = metrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
        int margin = dismissDimension("floating_dismiss_bottom_margin", 50F);
        // For example, with width 1080, size 192, height 2400, nav bar 48 and margin 100, left is
        // 444 and top is 2060.
        int left = (metrics.getBounds().width() - size) / 2;
        int top = metrics.getBounds().height() - bars.bottom - margin - size;
        dismissBounds.set(left, top, left + size, top + size);
        dismissEntered = false;
        Drawable background = dismissDrawable("floating_dismiss_background");
        Drawable icon = dismissDrawable("floating_dismiss_ic_close");
        dismiss = new View(c) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                // The system drawables are used when found; otherwise a dark circle with a drawn X
                // stands in for them.
                if (background != null) {
                    background.setBounds(0, 0, getWidth(), getHeight());
                    background.draw(canvas);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xee34303a);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
                if (dismissEntered) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x338b3d46);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
                if (icon != null) {
                    int l = (getWidth() - iconSize) / 2, t = (getHeight() - iconSize) / 2;
                    icon.setBounds(l, t, l + iconSize, t + iconSize);
                    icon.draw(canvas);
                } else {
                    float arm = iconSize * 7f / 24f;
                    paint.setColor(0xffffffff);
                    paint.setStrokeWidth(iconSize * 2f / 24f);
                    canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
                    canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
                }
            }
        };
        dismiss.setContentDescription("松手关闭小窗");
        // Bounds are refreshed from the laid-out view's screen position, replacing the computed
        // estimate.
        dismiss.addOnLayoutChangeListener((view, a, b, c1, d1, o, p, q, r) -> {
            if (view != dismiss) return;
            int[] where = new int[2];
            view.getLocationOnScreen(where);
            dismissBounds.set(where[0], where[1], where[0] + view.getWidth(),
                    where[1] + view.getHeight());
        });
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.x = left;
        p.y = top;
        p.setFitInsetsTypes(0);
        p.setTitle("NativeComplements-dismiss");
        p.windowAnimations = 0;
        try {
            SystemUiHost.trust(p);
            wm.addView(dismiss, p);
        } catch (RuntimeException error) {
            // If the window cannot be added, the target is dropped and its bounds are emptied.
            dismiss = null; dismissBounds.setEmpty();
        }
    }

    /**
     * Haptics fire only on entry; the view is redrawn only when the entered state changes.
     */
    private void highlight(boolean entered) {
        if (dismiss == null) return;
        if (entered && !dismissEntered)
            dismiss.performHapticFeedback(23);
        if (entered != dismissEntered) { dismissEntered = entered; dismiss.invalidate(); }
    }

    private void hideDismiss() {
        // dismiss is cleared before removal, so later highlight calls do nothing even if removal
        // throws.
        View old = dismiss; dismiss = null;
        if (old != null) try { wm.removeViewImmediate(old); }
        catch (RuntimeException ignored) { }
        dismissEntered = false;
        dismissBounds.setEmpty();
    }

    /**
     * Removes the root or each separate window, ignoring removal errors, then empties the parallel
     * lists together.
     */
    private void hideViews() {
        hideMenu();
        if (controlsRoot != null) {
            try { wm.removeViewImmediate(controlsRoot); }
            catch (RuntimeException ignored) { }
            controlsRoot = null;
        } else for (View view : views) {
            try { wm.removeViewImmediate(view); }
            catch (RuntimeException ignored) { }
        }
        views.clear(); params.clear(); unclippedBounds.clear();
        miniTouchActive = false;
        hideDismiss();
    }
    /**
     * Gestures are cancelled while token is still set, so their cancel reports go out before the
     * token is cleared.
     */
    void hide() {
        cancelEdgeDrag();
        cancelMiniDrag();
        endResize("CANCEL_RESIZE", 0);
        clearMotion();
        hideViews(); frame = ""; token = null; dragging = false; changed();
    }

    /**
     * Reports CLOSE for the current token, then tears everything down.
     */
    void close() {
        send("CLOSE", 0, 0, 0); hide();
    }

    /**
     * A new IME top relays out right away unless a transition or drag owns the geometry.
     */
    void imeTop(int top) {
        if (imeTop == top) return;
        imeTop = top;
        if (!views.isEmpty() && !transitioning && !dragging) layout();
    }

    /**
     * A changed occlusion re-clips an idle mini window and recomputes the touch region.
     */
    void normalOcclusion(Region occlusion) {
        if (normalOcclusion.equals(occlusion)) return;
        normalOcclusion.set(occlusion);
        if (!miniTouchActive) clipSeparateMini();
        changed();
    }

    /**
     * Returns the largest rectangle of the region's decomposition left after removing the
     * occlusion; areas are long to avoid int overflow, ties keep the first found, and the result
     * is empty when bounds are fully covered.
     */
    static Rect largestUncovered(Rect bounds, Region occlusion) {
        Region remaining = new Region(bounds);
        remaining.op(occlusion, Region.Op.DIFFERENCE);
        RegionIterator iterator = new RegionIterator(remaining);
        Rect part = new Rect();
        Rect largest = new Rect();
        long area = 0;
        while (iterator.next(part)) {
            long next = (long) part.width() * part.height();
            if (next > area) {
                area = next;
                largest.set(part);
            }
        }
        return largest;
    }

    /**
     * Returns the area the normal-frame controls cover: the window rect rounded outward, plus the
     * visible bar and contact-input windows. The result is empty when not in a settled normal
     * frame.
     */
    Region contentOcclusion() {
        Region result = new Region();
        if (token == null || systemBlocked || !"normal".equals(frame)
                || views.isEmpty()) return result;
        result.set(new Rect((int) Math.floor(x), (int) Math.floor(y),
                (int) Math.ceil(x + w), (int) Math.ceil(y + h)));
        if (views.size() > 5 && views.get(5).getVisibility() == View.VISIBLE) {
            WindowManager.LayoutParams p = params.get(5);
            result.op(p.x, p.y, p.x + p.width, p.y + p.height, Region.Op.UNION);
        }
        if (views.size() > 6 && views.get(6).getVisibility() == View.VISIBLE) {
            WindowManager.LayoutParams p = params.get(6);
            result.op(p.x, p.y, p.x + p.width, p.y + p.height, Region.Op.UNION);
        }
        return result;
    }
}
