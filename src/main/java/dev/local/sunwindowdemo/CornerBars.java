/*
 * Holds back the system's transient-bar reveal when a single-finger landscape stream starts in a
 * bottom corner, so another recogniser can claim the stream first. The pointer-event hook checks
 * each event and, while a tracked MOVE is being dispatched, exposes it through a thread-local. The
 * bar-request hook, called from inside that dispatch, sees it, swallows the request and replays it
 * WAIT_MS later unless confirm has recorded the same stream by then. Nothing is tracked until
 * update supplies a valid area, and neither hook stays unless install completes.
 */
package dev.local.sunwindowdemo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class CornerBars {
    static final int WAIT_MS = 160;

    /**
     * Written by update and read on the input thread, hence volatile; null means the last update
     * was rejected, and each area admits new streams only until 2250 ms after its update.
     */
    private volatile Area area;
    /**
     * Per-thread stream whose DOWN passed every check in observe; cleared by the next DOWN, by UP
     * or CANCEL, or when a second pointer appears.
     */
    private final ThreadLocal<Touch> tracking = new ThreadLocal<>();
    /**
     * Set only while one pointer event is being dispatched, so the bar-request hook can tell it
     * was reached synchronously from a tracked MOVE.
     */
    private final ThreadLocal<Touch> dispatching = new ThreadLocal<>();
    /**
     * Distinct recently confirmed streams, at most four with the oldest evicted first; guarded by
     * this object's monitor.
     */
    private final ArrayDeque<Stream> confirmed = new ArrayDeque<>();

    void update(int width, int height, int heat) {
        // Only landscape sizes whose band is no deeper than a quarter of the height are kept;
        // 2400x1080 allows heat up to 270, while 1080x2400 or heat 0 clears the area.
        boolean valid = width > height && height > 0 && heat > 0 && heat <= height / 4;
        area = valid ? new Area(width, height, heat, SystemClock.uptimeMillis() + 2250L) : null;
    }

    synchronized void confirm(int deviceId, long downTime) {
        long age = SystemClock.uptimeMillis() - downTime;
        // Down times that are unset, in the future or more than 750 ms old are ignored, as are
        // duplicates.
        if (downTime <= 0 || age < 0 || age > 750) return;
        Stream stream = new Stream(deviceId, downTime);
        if (confirmed.contains(stream)) return;
        if (confirmed.size() == 4) confirmed.removeFirst();
        confirmed.addLast(stream);
    }

    private synchronized boolean confirmed(Stream stream) {
        return confirmed.contains(stream);
    }

    // Holds a bar request back for WAIT_MS and replays it only if the stream was not confirmed meanwhile.
    boolean defer(Handler handler, Stream stream, Runnable replay) {
        // An already confirmed stream returns true without posting, so the caller still swallows
        // the request; false means the handler refused the post.
        if (confirmed(stream)) return true;
        return handler.postDelayed(() -> {
            if (!confirmed(stream)) replay.run();
        }, WAIT_MS);
    }

    @SuppressLint("DiscouragedPrivateApi,PrivateApi")
    void install(
        XposedModule module,
        ClassLoader loader,
        List<XposedInterface.HookHandle> keep,
        Consumer<String> log
    ) {
        // Hooks are gathered here so a later failure can undo them; keep receives them only after
        // every lookup, hook and deoptimization succeeded.
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            String wm = "com.android.server.wm.";
            Class<?> listener = Class.forName(
                wm + "SystemGesturesPointerEventListener", false, loader
            );
            Class<?> policy = Class.forName(wm + "DisplayPolicy", false, loader);
            Class<?> window = Class.forName(wm + "WindowState", false, loader);
            Class<?> callbackImplementation = Class.forName(wm + "DisplayPolicy$1", false, loader);
            Class<?> callbacks = Class.forName(listener.getName() + "$Callbacks", false, loader);
            // If the implementation does not implement the listener's callbacks interface, the
            // install is abandoned through the catch below.
            if (!callbacks.isAssignableFrom(callbackImplementation)) {
                throw new NoSuchMethodException("display swipe callbacks");
            }

            Method onPointer = member(listener, "onPointerEvent", void.class, MotionEvent.class);
            Method request = member(
                policy, "requestTransientBars", void.class, window, boolean.class
            );
            Method displayId = member(MotionEvent.class, "getDisplayId", int.class);
            Field systemGestures = field(policy, "mSystemGestures", listener);
            Field gestureWidth = field(listener, "screenWidth", int.class);
            Field gestureHeight = field(listener, "screenHeight", int.class);
            Field handlerField = field(policy, "mHandler", Handler.class);
            Field lockField = field(policy, "mLock", Object.class);
            Field focusField = field(policy, "mFocusedWindow", window);
            installed.add(module.hook(onPointer).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    Object pointerListener = chain.getThisObject();
                    Touch touch = observe(pointerListener, event, displayId);
                    if (touch == null) return chain.proceed();
                    // Setting the thread-local around proceed and removing it in finally limits
                    // the touch to bar requests made during this very dispatch, even if the
                    // original throws.
                    dispatching.set(touch);
                    try {
                        return chain.proceed();
                    } finally {
                        dispatching.remove();
                    }
                }));

            installed.add(module.hook(request).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    Touch touch = dispatching.get();
                    Object policyInstance = chain.getThisObject();
                    Object requestedWindow = chain.getArg(0);
                    // Requests outside a tracked dispatch, or made after the policy's gesture
                    // listener was replaced or its screen size changed from the captured area, are
                    // left untouched.
                    if (touch == null || requestedWindow == null
                        || systemGestures.get(policyInstance) != touch.listener()
                        || gestureWidth.getInt(touch.listener()) != touch.area().width()
                        || gestureHeight.getInt(touch.listener()) != touch.area().height()) {
                        return chain.proceed();
                    }
                    // Focus and lock are captured now so the replay can check that focus has not
                    // moved during the wait.
                    Object focusedWindow = focusField.get(policyInstance);
                    Object systemLock = lockField.get(policyInstance);
                    if (focusedWindow == null) return chain.proceed();
                    boolean alreadyVisible = (boolean) chain.getArg(1);
                    Handler policyHandler = (Handler) handlerField.get(policyInstance);
                    // A true result from defer means the request is held or already confirmed, and
                    // the null return suppresses the original; if posting failed the request
                    // proceeds at once.
                    if (!defer(policyHandler, touch.stream(), () -> {
                            // The replay runs on the policy handler under the policy lock and
                            // rechecks confirmation, focus and screen size, since any may have
                            // changed in the meantime.
                            synchronized (systemLock) {
                                if (confirmed(touch.stream())) return;
                                try {
                                    if (focusField.get(policyInstance) != focusedWindow
                                        || gestureWidth.getInt(touch.listener()) != touch.area().width()
                                        || gestureHeight.getInt(touch.listener()) != touch.area().height()) return;
                                    // If this call re-enters the request hook, no dispatching
                                    // touch is set on the handler thread then, so the hook
                                    // proceeds instead of deferring again.
                                    request.invoke(policyInstance, requestedWindow, alreadyVisible);
                                } catch (ReflectiveOperationException | RuntimeException error) {
                                    log.accept(
                                        "CORNER_BARS_REPLAY_FAILED "
                                            + error.getClass().getSimpleName()
                                    );
                                }
                            }
                        })) return chain.proceed();
                    return null;
                }));

            String[] targets = {
                "onSwipeFromBottom", "onSwipeFromLeft", "onSwipeFromRight"
            };
            for (String name : targets) {
                // Each swipe callback must deoptimize successfully, otherwise the install fails
                // and the hooks already made are removed.
                if (!module.deoptimize(member(callbackImplementation, name, void.class))) {
                    throw new IllegalStateException(name);
                }
            }
            keep.addAll(installed);
            log.accept("CORNER_BARS_READY");
        } catch (Throwable unavailable) {
            for (XposedInterface.HookHandle handle : installed) {
                try { handle.unhook(); } catch (Throwable ignored) {}
            }
            log.accept("CORNER_BARS_UNAVAILABLE " + unavailable.getClass().getSimpleName());
        }
    }

    private Touch observe(Object listener, MotionEvent event, Method displayId)
        throws ReflectiveOperationException {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tracking.remove();
            Area current = area;
            // A DOWN qualifies only while an unexpired area exists and it is one finger on a
            // touchscreen, starting in a corner band on the default display.
            if (current == null || SystemClock.uptimeMillis() > current.until()
                || event.getPointerCount() != 1 || !event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                || event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) return null;
            if (!CornerGesture.startsInCorner(
                event.getX(), event.getY(), current.width(), current.height(), current.heat()
            ) || (int) displayId.invoke(event) != Display.DEFAULT_DISPLAY) return null;
            tracking.set(new Touch(
                listener, new Stream(event.getDeviceId(), event.getDownTime()), current
            ));
            // The DOWN itself is never returned as a touch; only the MOVE events after it are.
            return null;
        }

        Touch touch = tracking.get();
        // Later events must come from the listener that saw the DOWN and carry the same device id
        // and down time.
        if (touch == null || touch.listener() != listener
            || touch.stream().device() != event.getDeviceId()
            || touch.stream().down() != event.getDownTime()) return null;
        if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL) {
            tracking.remove();
            return null;
        }
        return action == MotionEvent.ACTION_MOVE ? touch : null;
    }

    private static Method member(Class<?> owner, String name, Class<?> result, Class<?>... types)
        throws ReflectiveOperationException {
        Method value = owner.getDeclaredMethod(name, types);
        // An exact return type and an instance method are required, so a same-named method of
        // another shape fails the install instead of being hooked; field applies the same rule to
        // field types.
        if (value.getReturnType() != result || Modifier.isStatic(value.getModifiers())) {
            throw new NoSuchMethodException(name);
        }
        value.setAccessible(true);
        return value;
    }

    private static Field field(Class<?> owner, String name, Class<?> type)
        throws ReflectiveOperationException {
        Field value = owner.getDeclaredField(name);
        if (value.getType() != type || Modifier.isStatic(value.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        value.setAccessible(true);
        return value;
    }

    /**
     * Record equality lets the confirmed queue match streams by device id and down time.
     */
    record Stream(int device, long down) {}

    private record Area(int width, int height, int heat, long until) {}

    /**
     * Keeps the area in force at DOWN so later checks compare against that snapshot, not the
     * current area.
     */
    private record Touch(Object listener, Stream stream, Area area) {}
}
