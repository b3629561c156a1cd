/*
 * The window backend inside system_server. SunWindowModule creates one engine and forwards every
 * hooked window-manager call to it. The engine keeps up to two windows, each a Session around one
 * Task: the active window in the default slot (normal or mini) and a pinned mini window beside it.
 * A window is a freeform Task whose bounds are its logical size; its surface is scaled, moved,
 * cropped and decorated on every prepareSurfaces through AndroidWindowPresentation, while
 * ServerViewport keeps the app seeing a fullscreen display of that size. Requests arrive as
 * Wire.COMMAND broadcasts from the manager app and SystemUI or over the control channel binder,
 * and every change goes back as a Wire.RESULT frame: broadcast for events and STATUS, over
 * SystemUI's frame channel for live geometry. All session state is guarded by the window manager's
 * global lock once attach has run, and broadcasts are sent from the main handler outside it.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.DisplayCutout;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.SurfaceControl;
import android.view.WindowManager;

import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class WindowEngine {
    /**
     * HISTORY carries {protocol 16, int[] hiddenTaskIds} to the launcher; HISTORY_QUERY asks for it.
     */
    static final String HISTORY = Wire.PKG + ".WINDOW_HISTORY";
    static final String HISTORY_QUERY = Wire.PKG + ".WINDOW_HISTORY_QUERY";
    private static final String SYSTEM_UI = "com.android.systemui";

    final FrameworkAccess a;
    final EntryTrace trace;
    final CornerBars cornerBars = new CornerBars();
    /**
     * Per-thread start state that ShareWindow sets around each activity start and restores after.
     */
    final ThreadLocal<LaunchAttempt> launchAttempt = new ThreadLocal<>();
    final ThreadLocal<ShareLaunch> shareLaunch = new ThreadLocal<>();
    final ThreadLocal<NativeForeground> launchForeground = new ThreadLocal<>();

    private final Consumer<String> log;
    private final WindowHistory history = new WindowHistory();
    private final AndroidWindowPresentation presentation = new AndroidWindowPresentation(this);
    /**
     * Holds the task whose resize checks AndroidWindowAdmission is running, so the resize hooks
     * answer true for it.
     */
    private final ThreadLocal<Object> resizeCandidate = new ThreadLocal<>();
    private final List<Session> sessions = new ArrayList<>();
    /**
     * Sessions whose restore failed; they keep the backend in the "recovery" state until the
     * recovery policy completes, restores or drops them.
     */
    private final List<Session> recovery = new ArrayList<>();
    private final WindowRecoveryPolicy.Retry retry = new WindowRecoveryPolicy.Retry();
    private final Map<Object, Object> shareTargets = new WeakHashMap<>();
    private final Set<String> ended = new HashSet<>();
    private Session active, pinned;
    private TaskCleanupGuard cleanup;
    private WindowAudioContinuation audioBridge;
    private WindowAudio audio;
    private WindowContinuation continuation;
    private WindowOrientation orientation;
    private AndroidWindowAdmission admission;
    /**
     * The one open request waiting for its task, with its reply, its PendingIntent and the start
     * record it was matched to.
     */
    private AndroidWindowLaunch launch;
    private ResultReceiver launchReply;
    private PendingIntent launchPending;
    private Object launchRecord;
    private BackPreparation back;
    private long generation, sequence, touchGuardStart, touchGuardRelease;
    private volatile boolean preflight, visibleResume, launchRouting, audioWindows, continuationHooks,
            passiveHidden, screenOff, historyPending, ticking, stepping, granted;
    private Object parkedBy;
    private Context context;
    private Handler handler;
    private Object wms, root, atm, lock = this;
    private int managerUid = -1, systemUiUid = -1;
    private IBinder frameChannel, hostLease;
    private Set<String> excluded = Set.of();
    private boolean hideRecents, hostReady, endOnClose, keepEdgeAwake, landscapeShareWindow, autoMinimizeOnOpen = true,
            otpRunning;
    private int windowDim = 20;
    private String lastTouch;

    /**
     * Codes follow Wire: MESSAGE carries a request Intent, the back and swipe codes answer
     * synchronously, and CORNER_BAR_CLAIM confirms a corner-bar stream. Only the manager app and
     * SystemUI may call.
     */
    private final Binder control = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code < Wire.MESSAGE || code > Wire.CORNER_BAR_CLAIM) return super.onTransact(code, data, reply, flags);
            int uid = Binder.getCallingUid();
            if (uid != managerUid && uid != systemUiUid) return false;
            data.enforceInterface(Wire.CHANNEL);
            switch (code) {
                case Wire.MESSAGE -> {
                    Intent request = Intent.CREATOR.createFromParcel(data);
                    handler.post(() -> command(request, uid));
                }
                case Wire.PREPARE_BACK, Wire.PREPARE_SWIPE -> {
                    int taskId = data.readInt();
                    String pkg = data.readString(), token = data.readString();
                    RectF bounds = data.readTypedObject(RectF.CREATOR);
                    data.readFloat();
                    SurfaceControl leash = code == Wire.PREPARE_BACK
                            ? data.readTypedObject(SurfaceControl.CREATOR) : null;
                    boolean prepared = prepare(code == Wire.PREPARE_SWIPE, taskId, pkg, token, bounds, leash);
                    reply.writeNoException();
                    reply.writeBoolean(prepared);
                }
                case Wire.CANCEL_BACK -> {
                    String token = data.readString();
                    synchronized (lock) { if (back != null && back.token().equals(token)) back = null; }
                }
                case Wire.FINISH_BACK -> {
                    SurfaceControl.Transaction finish = finishBack(data.readString());
                    reply.writeNoException();
                    reply.writeTypedObject(finish, 0);
                }
                default -> {
                    data.readStrongBinder();
                    cornerBars.confirm(data.readInt(), data.readLong());
                }
            }
            return true;
        }
    };

    WindowEngine(FrameworkAccess access, Consumer<String> log) {
        a = access;
        this.log = log;
        trace = new EntryTrace(access, log);
    }

    // ---- nested types -------------------------------------------------------------------------

    /** Thrown by admission while the task is still in a transition; the caller may retry. */
    static final class EntryNotReady extends RuntimeException {
        EntryNotReady() { super(WindowAdmission.Rejection.WAIT.message); }
    }

    /**
     * One activity start as ShareWindow sees it. ticket is set when the engine owns the start, and
     * consumed once the start result has used it.
     */
    static final class LaunchAttempt {
        final Object request, source;
        final int realCallingUid, intentFlags;
        Object ticket;
        boolean consumed;

        LaunchAttempt(Object request, Object source, int realCallingUid, int intentFlags) {
            this.request = request; this.source = source;
            this.realCallingUid = realCallingUid; this.intentFlags = intentFlags;
        }
    }

    /** A share or installer start from a window that proceeds with options of the engine. */
    record ShareLaunch(Object request, Object sourceTask, ActivityOptions options, Session source,
                       String pkg, boolean installer) {
    }

    /** The focused leaf task as it was when a start began. */
    record NativeForeground(boolean visible, int userId, int mode, Object task, String pkg,
                            Object display, Session owner) {
    }

    /** The root activity of the active window, whose back closes the window instead. */
    record BackRoot(int taskId, int uid, Object window, Object display, Object activity) {
    }

    /** A back or swipe-to-mini gesture that SystemUI prepared on a task before committing it. */
    private record BackPreparation(boolean mini, int taskId, String pkg, String token, RectF bounds,
                                   SurfaceControl leash, Object task) {
    }

    /**
     * Keeps a launched window's surface hidden behind a mask until its content has stayed drawn for
     * LaunchCoverFlow's quiet time, then releases the mask at the owner's alpha.
     */
    static final class Cover {
        final TaskVisibilityGuard mask;
        private final LaunchCoverFlow flow;
        private float alpha = 1f, density;
        private Geometry.Placement prepared;

        Cover(TaskVisibilityGuard mask) {
            this.mask = mask;
            flow = new LaunchCoverFlow(SystemClock.uptimeMillis());
        }

        void ownerAlpha(float value) { alpha = value; }

        void step(boolean drawn, boolean shown) throws Exception {
            long now = SystemClock.uptimeMillis();
            flow.visibility(shown, now);
            if (flow.active() && (flow.ready(drawn, now) || flow.timedOut(now))) {
                flow.finish();
                mask.release(alpha);
            }
        }

        boolean reusesPresentation(Geometry.Placement placement) {
            return flow.active() && placement.equals(prepared);
        }

        float preparedDensity() { return density; }

        void prepared(Geometry.Placement placement, float value) { prepared = placement; density = value; }
    }

    /**
     * One window. The first group is filled by AndroidWindowAdmission.snapshot and restored when
     * the window ends; the second is read and written by AndroidWindowPresentation; the rest is the
     * engine's own window state.
     */
    static class Session {
        Object task, parent, orientationActivity;
        int taskId, userId, uid, mode, topState, logicalShort;
        String pkg, token, component, baseId;
        Point crop;
        Configuration originalConfig;
        Rect bounds, lastNonFullscreenBounds;
        boolean restoreNonFullscreenBounds, alwaysOnTop, forceTranslucent, restoreTranslucent;

        Geometry.Placement placement;
        String frame;
        boolean priorityHideTask, entering, closing, fullTransition, presented, backRequested, resizing,
                coverFollowing, transitioning, surfaceHidden;
        float defaultScale, radiusFactor = 1f, visibleCornerRadius;
        TaskDecoration decoration;
        TaskVisibilityGuard startMask, rotationMask;
        Cover cover;

        Geometry.Placement normal, mini, from, to;
        WindowControl.Edge edge, edgeRetained;
        boolean landscape, muted, miniLarge, prioritySuspended, parked, nativeSwipe, restoring;
        int priority;
        float opacity = 1f, opacityFrom, opacityTo;
        long animationStart;
        Runnable animationEnd;
        Rect clientCrop;
        SurfaceControl contactSurface;
        boolean contactShown;
    }

    // ---- setup and readiness -----------------------------------------------------------------

    void installCleanupGuard(XposedModule module, ClassLoader loader) {
        TaskCleanupGuard guard = new TaskCleanupGuard(log);
        if (guard.install(module, loader)) cleanup = guard;
    }

    void audioContinuation(WindowAudioContinuation bridge) { audioBridge = bridge; }

    void preflightReady() { preflight = true; }
    void visibleResumeReady() { visibleResume = true; }
    void launchRoutingReady() { launchRouting = true; }
    void audioWindowHooksReady() { audioWindows = true; }
    void continuationReady() { continuationHooks = true; }
    void passiveHiddenReady() { passiveHidden = true; }

    /**
     * Runs after WindowManagerService.systemReady: takes the service's context, lock, root and task
     * manager, registers the command, history and native-swipe receivers and creates the helpers
     * that need a context. A helper that cannot be created is logged and left out.
     */
    void attach(Object windowManager) throws Exception {
        wms = windowManager;
        context = (Context) a.field(windowManager, "mContext");
        lock = a.field(windowManager, "mGlobalLock");
        root = a.field(windowManager, "mRoot");
        atm = a.field(windowManager, "mAtmService");
        handler = new Handler(Looper.getMainLooper());
        admission = new AndroidWindowAdmission(a, atm, resizeCandidate);
        trace.attach(lock);
        managerUid = uid(Wire.PKG);
        systemUiUid = uid(SYSTEM_UI);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent request) {
                int sender = getSentFromUid();
                if (sender == managerUid || sender == systemUiUid) command(request, sender);
            }
        }, new IntentFilter(Wire.COMMAND), null, handler, Context.RECEIVER_EXPORTED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent request) {
                if (!LauncherTargets.isLauncher(getSentFromPackage())) return;
                if (HISTORY_QUERY.equals(request.getAction())) publishHistory(getSentFromPackage());
                else nativeSwipe(request);
            }
        }, filter(HISTORY_QUERY, NativeSwipe.ACTION), null, handler, Context.RECEIVER_EXPORTED);
        audio = WindowAudio.create(context, handler, log);
        try {
            continuation = new WindowContinuation(context, log);
        } catch (Exception | LinkageError error) {
            log.accept("EDGE_CONTINUATION_POWER_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
        if (audioBridge != null) audioBridge.attach(context);
        try {
            File file = ModuleIdentity.CURRENT.systemFile("window-orientation.json");
            file.getParentFile().mkdirs();
            orientation = new WindowOrientation(file);
            orientation.load();
        } catch (Exception error) {
            log.accept("ORIENTATION_MEMORY_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
        if (cleanup != null) cleanup.connect(context, handler, this::windowed);
        log.accept("WINDOW_ENGINE_ATTACHED manager=" + managerUid + " systemUi=" + systemUiUid);
    }

    private int uid(String pkg) {
        try {
            return context.getPackageManager().getPackageUid(pkg, 0);
        } catch (Exception error) {
            return -1;
        }
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    /** TaskCleanupGuard's visibility query: the tracked packages that still have a window. */
    private Set<TaskCleanupGuard.Key> windowed(Set<TaskCleanupGuard.Key> keys) {
        Set<TaskCleanupGuard.Key> found = new HashSet<>();
        synchronized (lock) {
            for (Session s : sessions) {
                TaskCleanupGuard.Key key = new TaskCleanupGuard.Key(s.pkg, s.userId);
                if (keys.contains(key)) found.add(key);
            }
        }
        return found;
    }

    // ---- commands -----------------------------------------------------------------------------

    /** Runs on the handler for broadcasts and MESSAGE transactions alike. */
    private void command(Intent request, int uid) {
        if (request.getIntExtra("protocol", 0) != Wire.PROTOCOL) return;
        String op = request.getStringExtra("op");
        remember(request, uid);
        try {
            // OPEN starts activities, which must not happen under the window manager's lock.
            if ("OPEN".equals(op)) open(request);
            else synchronized (lock) {
                switch (op == null ? "" : op) {
                    case "STATUS" -> publish("STATUS", request.getStringExtra("requestId"), null);
                    case "GESTURE" -> gesture(request);
                    case "CANCEL_OPEN" -> cancelOpen(request);
                    case "RESTORE" -> restoreAll();
                    case "START" -> start(request);
                    case "CANVAS" -> canvas(request);
                    case "OTP_INPUT" -> otp(request);
                    case "CONTACT_SURFACE" -> contactSurface(request);
                    default -> control(request, op);
                }
            }
        } catch (Exception failure) {
            log.accept("WINDOW_COMMAND_FAILED op=" + op + " " + FrameworkAccess.reason(failure));
            synchronized (lock) { publish(op + "_FAILED", null, FrameworkAccess.reason(failure)); }
        }
    }

    /**
     * Keeps the settings every request carries; SystemUI requests also carry the host state, its
     * lease and corner-bar area.
     */
    private void remember(Intent request, int uid) {
        Bundle extras = request.getExtras();
        if (request.hasExtra("hideRecents") && hideRecents != request.getBooleanExtra("hideRecents", false)) {
            hideRecents = !hideRecents;
            historyPending = hideRecents;
            publishHistory(null);
        }
        ArrayList<String> exclusions = request.getStringArrayListExtra("windowExcludedPackages");
        if (exclusions != null) excluded = new HashSet<>(exclusions);
        if (uid != systemUiUid || extras == null) return;
        if (extras.getBinder("frameChannel") != null) frameChannel = extras.getBinder("frameChannel");
        if (extras.getBinder("lease") != null) hostLease = extras.getBinder("lease");
        if (!request.hasExtra("hostReady")) return;
        hostReady = request.getBooleanExtra("hostReady", false);
        lastTouch = request.getStringExtra("lastTouch");
        endOnClose = request.getBooleanExtra("endOnClose", false);
        keepEdgeAwake = request.getBooleanExtra("keepEdgeAwake", false);
        landscapeShareWindow = request.getBooleanExtra("landscapeShareWindow", false);
        autoMinimizeOnOpen = request.getBooleanExtra("autoMinimizeOnOpen", true);
        windowDim = request.getIntExtra("windowDim", windowDim);
        cornerBars.update(request.getIntExtra("cornerBarWidth", 0), request.getIntExtra("cornerBarHeight", 0),
                request.getIntExtra("cornerBarHeat", 0));
    }

    /**
     * Opens pkg in a window: a running window is woken, a running task is taken over, and
     * otherwise the app's launcher activity or the given PendingIntent is started at the window's
     * bounds and becomes the window when its start result arrives. The start itself runs outside
     * the lock.
     */
    private void open(Intent request) throws Exception {
        String pkg = request.getStringExtra("package"), token = request.getStringExtra("token");
        ResultReceiver reply = request.getParcelableExtra("openReply", ResultReceiver.class);
        PendingIntent pending = request.getParcelableExtra("shortcutLaunch", PendingIntent.class);
        if (!Wire.allowedPackage(pkg) || !Wire.validToken(token)) {
            reply(reply, 0, null);
            throw new IllegalArgumentException("open request");
        }
        if (excluded.contains(pkg)) {
            reply(reply, 0, null);
            synchronized (lock) { publish("BLOCKED", null, "此应用已设为不使用小窗"); }
            return;
        }
        String contactToken = request.getStringExtra("contactToken");
        if (contactToken != null) {
            contact(request, pending, reply, contactToken);
            return;
        }
        UserHandle user = pending != null ? request.getParcelableExtra("shortcutUser", UserHandle.class) : null;
        if (user == null) user = UserHandle.of(ActivityManager.getCurrentUser());
        AndroidWindowLaunch next;
        Bundle options;
        synchronized (lock) {
            Session current = session(pkg, user.getIdentifier());
            if (current != null && pending == null) {
                wake(current, request.getBooleanExtra("wakeStep", false));
                reply(reply, 1, null);
                publish("ACTIVE", null, null);
                return;
            }
            if (pending == null) {
                Object task = findTask(pkg, user.getIdentifier());
                if (task != null && !owns(task)) {
                    takeover(task, pkg, token, false, "normal", null, false);
                    reply(reply, 1, bundle("taskId", (Integer) a.field(task, "mTaskId")));
                    return;
                }
            }
            if (launch != null) reply(launchReply, 0, bundle("superseded", true));
            NativeForeground foreground = nativeForeground();
            WindowNavigation.Launch state = new WindowNavigation.Launch(++generation, token, pkg,
                    user.getIdentifier(), SystemClock.uptimeMillis(), foreground == null ? null : foreground.pkg());
            state.explicitWindow = request.getBooleanExtra("explicitWindow", false);
            next = new AndroidWindowLaunch(state, lease(request));
            launch = next; launchReply = reply; launchPending = pending; launchRecord = null;
            trace.arm(pkg, state.generation);
            options = ShareWindow.launchOptions(null, windowBounds(place(pkg, null))).toBundle();
        }
        try {
            if (pending != null) {
                pending.send(context, 0, request.getParcelableExtra("launchFillIn", Intent.class),
                        null, null, null, options);
            } else {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent == null) throw new IllegalStateException("no launcher activity " + pkg);
                context.startActivityAsUser(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options, user);
            }
        } catch (Exception failure) {
            synchronized (lock) { if (launch == next) launch = null; }
            reply(reply, 0, null);
            throw failure;
        }
        next.state.dispatched(next.state.generation);
        handler.postDelayed(() -> {
            synchronized (lock) {
                if (launch != next) return;
                launch = null;
                reply(launchReply, 0, null);
                publish("OPEN_FAILED", null, "应用未能在小窗中启动");
            }
        }, 13_000L);
        synchronized (lock) { if (launch == next) publish(null, null, null); }
    }

    /**
     * Opens a chat's activity inside the window it belongs to. A refused PendingIntent answers 0
     * with the retry delay echoed, so the contact bar can fall back to the shortcut.
     */
    private void contact(Intent request, PendingIntent pending, ResultReceiver reply, String token)
            throws Exception {
        Session s;
        synchronized (lock) { s = session(token); }
        if (s == null || pending == null || s.taskId != request.getIntExtra("contactTask", -1)) {
            reply(reply, 0, bundle("superseded", true));
            return;
        }
        ActivityOptions options = ActivityOptions.makeBasic();
        a.call(options, "setLaunchTaskId", new Class<?>[] {int.class}, s.taskId);
        try {
            pending.send(context, 0, null, null, null, null, options.toBundle());
            reply(reply, 1, bundle("taskId", s.taskId));
        } catch (PendingIntent.CanceledException canceled) {
            Bundle data = new Bundle();
            if (request.hasExtra("contactRetryAfter"))
                data.putLong("contactRetryAfter", request.getLongExtra("contactRetryAfter", -1));
            reply(reply, 0, data);
        }
    }

    /**
     * A start from the same sender that opened the pending request cancels it.
     */
    private void cancelOpen(Intent request) {
        AndroidWindowLaunch current = launch;
        if (current == null || !request.getStringExtra("package").equals(current.state.expectedPackage)
                || !current.state.currentRequest(current.state.generation, request.getStringExtra("token"),
                current.state.userId)
                || !current.accepts(current.state.generation, lease(request), null)) return;
        launch = null;
        reply(launchReply, 0, null);
        publish("OPEN_CANCELLED", null, null);
    }

    /**
     * SystemUI's corner gesture floats the running task; a prepared back or swipe lands it from the
     * card bounds, in mini form when the landing extra says so.
     */
    private void gesture(Intent request) throws Exception {
        String pkg = request.getStringExtra("package"), token = request.getStringExtra("token");
        int taskId = request.getIntExtra("taskId", -1);
        BackPreparation prepared = back != null && back.token().equals(token) && back.taskId() == taskId ? back : null;
        back = null;
        Object task = prepared != null ? prepared.task() : task(taskId);
        if (task == null || owns(task) || !Wire.validToken(token)) throw new IllegalStateException("gesture task");
        takeover(task, pkg, token, false, "mini".equals(request.getStringExtra("landing")) ? "mini" : "normal",
                prepared == null ? null : prepared.bounds(), false);
    }

    /** DiagnosticActivity floats its own task; admission checks the token against its intent id. */
    private void start(Intent request) throws Exception {
        Object task = task(request.getIntExtra("taskId", -1));
        if (task == null || owns(task) || !Wire.validToken(request.getStringExtra("token")))
            throw new IllegalStateException("diagnostic task");
        takeover(task, Wire.PKG, request.getStringExtra("token"), false, "normal", null, false);
    }

    /** Switches the diagnostic window's logical canvas between portrait and landscape. */
    private void canvas(Intent request) throws Exception {
        Session s = session(request.getStringExtra("token"));
        if (s == null) return;
        s.landscape = request.getBooleanExtra("landscape", false);
        replace(s);
    }

    /**
     * Types the digits into the focused window one key at a time, delay milliseconds apart, and
     * answers 1 when all were injected.
     */
    private void otp(Intent request) {
        String digits = request.getStringExtra("digits");
        ResultReceiver reply = request.getParcelableExtra("inputReply", ResultReceiver.class);
        if (digits == null || !digits.matches("[0-9]{1,12}") || otpRunning) { reply(reply, 0, null); return; }
        long delay = Rules.clamp(request.getIntExtra("delay", 0), 0, 1000);
        InputManager input = context.getSystemService(InputManager.class);
        otpRunning = true;
        for (int index = 0; index <= digits.length(); index++) {
            int at = index;
            handler.postDelayed(() -> {
                boolean last = at == digits.length();
                try {
                    if (!last) for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        long now = SystemClock.uptimeMillis();
                        a.call(input, "injectInputEvent", new Class<?>[] {InputEvent.class, int.class},
                                new KeyEvent(now, now, action, KeyEvent.KEYCODE_0 + digits.charAt(at) - '0', 0), 0);
                    }
                    if (last) { otpRunning = false; reply(reply, 1, null); }
                } catch (Exception failure) {
                    otpRunning = false;
                    reply(reply, 0, null);
                    log.accept("OTP_INPUT_FAILED " + FrameworkAccess.reason(failure));
                }
            }, delay * index);
        }
    }

    /** The contact bar's surface follows its window's visibility in the window's own transaction. */
    private void contactSurface(Intent request) {
        Session s = session(request.getStringExtra("token"));
        if (s == null || s.taskId != request.getIntExtra("taskId", -1)) return;
        SurfaceControl surface = request.getParcelableExtra("contactSurface", SurfaceControl.class);
        s.contactSurface = surface;
        s.contactShown = surface != null && request.getBooleanExtra("contactShown", false);
        frame();
    }

    /**
     * The WindowControls operations, routed by WindowControl against the window the token names.
     */
    private void control(Intent request, String op) throws Exception {
        Session s = session(request.getStringExtra("token"));
        if (s == null) return;
        float x = request.getFloatExtra("x", Float.NaN), y = request.getFloatExtra("y", Float.NaN);
        float value = request.getFloatExtra("scale", 0f);
        boolean edgeHidden = s.edge != null && s.edge.hidden();
        WindowControl.Route route = WindowControl.route(op, new WindowControl.Facts(s.frame, s.closing,
                s.fullTransition, s.transitioning, s.entering, edgeHidden));
        WindowControl.Safe safe = safe();
        int width = display().width();
        switch (route) {
            case IGNORE -> { }
            case MUTE -> {
                if (audio != null && audio.setMuted(s.uid, !s.muted)) s.muted = !s.muted;
            }
            case RESTORE_MINI -> { Geometry.Placement mini = s.edge.mini(); s.edge = null; animate(s, mini, 1f, null); }
            case MINI_SIZE -> {
                s.miniLarge = !s.miniLarge;
                s.mini = Geometry.resizeMini(s.mini, s.defaultScale, safe.left(), safe.top(), safe.right(),
                        safe.bottom(), safe.margin(), s.miniLarge);
                animate(s, s.mini, 1f, null);
            }
            case EDGE -> edge(s, op, x, y, safe, width);
            case MINI_DRAG -> {
                WindowControl.Drag drag = "MINI_DRAG".equals(op) ? WindowControl.drag(s.mini, 1f, value, x, y) : null;
                s.placement = drag == null ? s.mini : drag.placement();
                s.opacity = drag == null ? 1f : drag.opacity();
            }
            case GENERAL -> general(s, op, request, x, y, value, safe, width);
        }
        frame();
        traversal();
    }

    private void edge(Session s, String op, float x, float y, WindowControl.Safe safe, int width) throws Exception {
        if (s.edgeRetained == null) s.edgeRetained = s.edge;
        switch (op) {
            case "EDGE_DRAG" -> s.placement = WindowControl.edgeMove(s.edge.mini(), x, y, safe, false, width).placement();
            case "EDGE_BAR_DRAG" -> s.edge = new WindowControl.Edge(s.edge.placement(), s.edge.mini(), s.edge.side(),
                    true, true, x, y);
            case "EDGE_DOCK" -> {
                WindowControl.Dock dock = WindowControl.edgeMove(s.edge.mini(), x, y, safe, true, width);
                s.edgeRetained = null;
                if (dock.hiddenSide() != 0) hide(s, dock.hiddenSide(), dock.placement().y(), safe, width);
                else { s.edge = null; s.mini = dock.placement(); animate(s, s.mini, 1f, null); }
            }
            case "EDGE_BAR_DOCK" -> {
                s.edgeRetained = null;
                s.edge = WindowControl.edgeBarDock(s.edge.mini(), x, y, safe, width);
                animate(s, s.edge.placement(), 1f, null);
            }
            default -> {
                s.edge = WindowControl.cancelEdge(s.edge, s.edgeRetained);
                s.edgeRetained = null;
                s.placement = s.edge.placement();
            }
        }
    }

    private void general(Session s, String op, Intent request, float x, float y, float value,
                         WindowControl.Safe safe, int width) throws Exception {
        // A form or size request during the entry animation ends the entry at once.
        if (s.entering && WindowControl.entryRequest(op)) { s.entering = false; s.presented = true; s.opacity = 1f; }
        String form = WindowControl.form(op);
        if ("mini".equals(form)) { mini(s, request.getIntExtra("dockSide", 1)); return; }
        if ("normal".equals(form)) { normal(s); return; }
        if (form != null) { finish(s, form); return; }
        switch (op == null ? "" : op) {
            case "MOVE" -> {
                s.normal = WindowControl.move(s.normal, x, y, safe, false, width).placement();
                s.placement = s.normal;
            }
            case "DOCK" -> {
                WindowControl.Dock dock = WindowControl.move(s.mini, x, y, safe, true, width);
                if (dock.hiddenSide() != 0) hide(s, dock.hiddenSide(), y, safe, width);
                else { s.mini = dock.placement(); animate(s, s.mini, 1f, null); }
            }
            case "RESIZE", "END_RESIZE" -> {
                boolean end = "END_RESIZE".equals(op);
                boolean landscapeDisplay = width > display().height();
                WindowControl.Resize resize = request.getBooleanExtra("directScale", false)
                        ? WindowControl.resizeAt(s.normal, value, s.defaultScale, s.landscape, false, null,
                        request.getFloatExtra("anchorX", Float.NaN), request.getFloatExtra("anchorY", Float.NaN),
                        request.getBooleanExtra("anchorRight", false), request.getBooleanExtra("anchorBottom", false), end)
                        : WindowControl.resize(s.normal, value, s.defaultScale, s.landscape, false, null);
                s.resizing = !end;
                s.placement = resize.placement();
                if (end) s.normal = new Geometry.Placement(s.normal.width(), s.normal.height(),
                        resize.requestedScale(), resize.placement().x(), resize.placement().y());
            }
            case "CANCEL_RESIZE" -> { s.resizing = false; s.placement = s.normal; }
            default -> { }
        }
    }

    /** Parks a mini window past the given screen edge, keeping its visible position for the bar. */
    private void hide(Session s, int side, float y, WindowControl.Safe safe, int width) {
        Geometry.Placement visible = WindowControl.hiddenMini(s.mini, side, y, safe);
        s.edge = new WindowControl.Edge(Geometry.offscreen(visible, side, 0, width, safe.margin()), visible, side,
                true, false, side < 0 ? 0 : width, visible.y() + visible.height() * visible.scale() / 2f);
        animate(s, s.edge.placement(), 1f, null);
    }

    // ---- window forms ------------------------------------------------------------------------

    /**
     * Takes a task into a window: admission snapshot, freeform mode at the logical bounds, slot
     * assignment and the entry animation from the given start bounds or a slightly shrunk normal.
     */
    private Session takeover(Object task, String pkg, String token, boolean launched, String landing,
                             RectF start, boolean cover) throws Exception {
        Session s = admission.snapshot(task, pkg, token, launched, null);
        s.landscape = landscape(s);
        s.normal = place(s.pkg, s);
        s.defaultScale = s.normal.scale();
        s.frame = "normal";
        s.decoration = new TaskDecoration(a);
        s.decoration.dimAmount(windowDim);
        if (cover) s.cover = new Cover(new TaskVisibilityGuard(a, task));
        else s.startMask = new TaskVisibilityGuard(a, task);
        try {
            a.call(task, "setWindowingMode", new Class<?>[] {int.class}, 5);
            a.call(task, "setBounds", new Class<?>[] {Rect.class}, windowBounds(s.normal));
            a.call(task, "setForceTranslucent", new Class<?>[] {boolean.class}, true);
            a.call(task, "setAlwaysOnTop", new Class<?>[] {boolean.class}, true);
            s.alwaysOnTop = true;
            a.call(task, "moveToFront", new Class<?>[] {String.class}, "sunwindow-open");
            admit(s);
        } catch (Exception failure) {
            // A task left half configured is kept for the recovery policy, which RESTORE runs.
            sessions.remove(s);
            if (active == s) active = null;
            recovery.add(s);
            throw failure;
        }
        if (hideRecents) {
            history.windowed(new WindowHistory.Entry(s.taskId, s.userId, s.pkg, s.component, s.baseId));
            historyPending = true;
            publishHistory(null);
        }
        if (cleanup != null) cleanup.acquired(s.pkg, s.userId, s.uid);
        WindowControl.Safe safe = safe();
        Geometry.Placement target = s.normal;
        if ("mini".equals(landing)) {
            s.frame = "mini";
            target = s.mini = WindowControl.miniTarget(s.normal, null, s.defaultScale, safe, s.miniLarge);
            if (active == s) slot(s, "mini");
        }
        s.entering = true;
        s.opacity = 0f;
        s.placement = start == null ? MotionStyle.visibility(target, 0f).placement()
                : new Geometry.Placement(target.width(), target.height(), start.width() / target.width(),
                start.left, start.top);
        animate(s, target, 1f, () -> { s.entering = false; s.presented = true; trace.stop(); });
        resume();
        publish("ACTIVE", null, null);
        log.accept("WINDOW_ACTIVE task=" + s.taskId + " package=" + s.pkg + " form=" + s.frame);
        return s;
    }

    /**
     * Places a new window in the default slot. The window it replaces is kept, minimized or closed
     * as WindowControl.previous decides; a mini kept there moves to the pinned slot.
     */
    private void admit(Session s) throws Exception {
        sessions.add(s);
        Session old = active;
        active = s;
        if (old == null) return;
        switch (WindowControl.previous(true, true, old.task == s.task, old.frame, autoMinimizeOnOpen, pinned != null)) {
            case RETAIN_MINI -> { if (pinned != null) release(pinned, "closed"); pinned = old; }
            case MINIMIZE -> { if (pinned != null) release(pinned, "closed"); pinned = old; mini(old, 1); }
            case FINISH -> finish(old, "closed");
            case KEEP -> { }
        }
    }

    /** Moves a window between the slots as WindowControl.slot decides for its target form. */
    private void slot(Session s, String target) throws Exception {
        switch (WindowControl.slot(target, s == active, s == pinned)) {
            case EXPAND_PINNED -> {
                Session old = active;
                active = s; pinned = null;
                if (old != null && old != s) { pinned = old; if (!"mini".equals(old.frame)) mini(old, 1); }
            }
            case MINIMIZE_ACTIVE -> {
                Session old = pinned;
                pinned = s; active = null;
                if (old != null && old != s) finish(old, "closed");
            }
            case KEEP -> { }
        }
    }

    /** dockSide -1 docks at the left edge, any other side at the right. */
    private void mini(Session s, int side) throws Exception {
        WindowControl.Safe safe = safe();
        Geometry.Placement target = WindowControl.miniTarget(s.placement, s.mini, s.defaultScale, safe, s.miniLarge);
        if (side < 0) target = new Geometry.Placement(target.width(), target.height(), target.scale(),
                safe.left() + safe.margin(), target.y());
        s.mini = target; s.edge = null; s.frame = "mini"; s.resizing = false;
        slot(s, "mini");
        animate(s, target, 1f, null);
    }

    private void normal(Session s) throws Exception {
        s.frame = "normal"; s.edge = null;
        slot(s, "normal");
        animate(s, s.normal, 1f, null);
    }

    /**
     * A start inside a mini window wakes it: an edge-hidden mini comes back as mini, any other mini
     * opens to normal.
     */
    private void wake(Session s, boolean prepared) throws Exception {
        if (!"mini".equals(s.frame)) return;
        String form = WindowNavigation.wakeForm(s.frame, s.edge != null && s.edge.hidden(), prepared);
        if ("restore-mini".equals(form)) { Geometry.Placement mini = s.edge.mini(); s.edge = null; animate(s, mini, 1f, null); }
        else normal(s);
    }

    /** Animates the window out, then hands the task back fullscreen ("full") or behind ("closed"). */
    private void finish(Session s, String form) throws Exception {
        if (s.closing) return;
        s.closing = true;
        Geometry.Placement target = "full".equals(form)
                ? new Geometry.Placement(s.normal.width(), s.normal.height(),
                (float) display().width() / s.normal.width(), 0, 0)
                : MotionStyle.visibility(s.placement, 0f).placement();
        animate(s, target, "closed".equals(form) ? 0f : 1f, () -> {
            try { release(s, form); } catch (Exception failure) { log.accept("WINDOW_RELEASE_FAILED " + FrameworkAccess.reason(failure)); }
        });
    }

    /**
     * Restores the task's recorded configuration and surface without animation. A failed restore
     * keeps the session for the recovery policy.
     */
    private void release(Session s, String form) throws Exception {
        sessions.remove(s);
        if (active == s) active = null;
        if (pinned == s) pinned = null;
        s.restoring = true;
        try {
            restore(s);
            // "back" is a task the framework already moved to back.
            if ("closed".equals(form)) a.call(s.task, "moveTaskToBack", new Class<?>[] {a.task}, s.task);
            if ("full".equals(form)) a.call(s.task, "moveToFront", new Class<?>[] {String.class}, "sunwindow-full");
            else if (endOnClose) { ended.add(s.pkg + ":" + s.userId); handler.post(this::endClosedApplications); }
            resume();
        } catch (Exception failure) {
            recovery.add(s);
            log.accept("WINDOW_RESTORE_FAILED task=" + s.taskId + " " + FrameworkAccess.reason(failure));
        }
        if (s.muted && audio != null) audio.setMuted(s.uid, false);
        Intent done = frame("full".equals(form) ? "FULL" : "CLOSED").putExtra("endedTaskId", s.taskId);
        deliver(done, true);
    }

    private void restore(Session s) throws Exception {
        Object task = s.task;
        a.call(task, "onRequestedOverrideConfigurationChanged", new Class<?>[] {Configuration.class},
                new Configuration(s.originalConfig));
        if (s.restoreNonFullscreenBounds)
            a.field(a.task, "mLastNonFullscreenBounds").set(task, s.lastNonFullscreenBounds);
        if (s.restoreTranslucent)
            a.call(task, "setForceTranslucent", new Class<?>[] {boolean.class}, s.forceTranslucent);
        a.call(task, "setFocusable", new Class<?>[] {boolean.class}, true);
        for (TaskVisibilityGuard mask : new TaskVisibilityGuard[] {s.startMask, s.rotationMask,
                s.cover == null ? null : s.cover.mask})
            if (mask != null) mask.release();
        if (s.decoration != null) s.decoration.remove(task);
        Point position = new Point();
        a.call(task, "getRelativePosition", new Class<?>[] {Point.class}, position);
        a.transform(task, 1f, position.x, position.y);
        a.style(task, (Rect) null, 0f);
        a.call(task, "updateSurfaceSize", new Class<?>[] {SurfaceControl.Transaction.class}, a.transaction(task));
        a.opacity(task, 1f);
        presentation.visible(s, true);
    }

    /** Hands every window back fullscreen at once, then runs the recovery policy over failures. */
    private void restoreAll() throws Exception {
        for (Session s : new ArrayList<>(sessions)) release(s, "full");
        retry.begin();
        recover(true);
        publish("RESTORED", null, null);
    }

    /**
     * A wanted recovery (RESTORE) restores every recorded task that still exists where it was;
     * otherwise a task is restored once it is ready. Waiting tasks are retried 100 ms apart for up
     * to 100 waits, then once more after a readiness recheck.
     */
    private void recover(boolean wanted) {
        boolean waiting = false;
        for (Session r : new ArrayList<>(recovery)) {
            try {
                Object task = task(r.taskId);
                boolean exists = task == r.task;
                boolean sameParent = exists && a.call(task, "getParent") == r.parent;
                boolean ready = exists && !a.entryBusy(task, true);
                switch (WindowRecoveryPolicy.eligibility(ready, wanted, exists, sameParent,
                        exists && a.integer(task, "getWindowingMode") == 5, active == null)) {
                    case WAIT -> waiting = true;
                    case RESTORE -> { restore(r); recovery.remove(r); }
                    case COMPLETE, RELEASE_STALE -> recovery.remove(r);
                    case REJECT -> { recovery.remove(r); log.accept("WINDOW_RECOVERY_REJECTED task=" + r.taskId); }
                }
            } catch (Exception failure) {
                waiting = true;
                log.accept("WINDOW_RECOVERY_FAILED task=" + r.taskId + " " + FrameworkAccess.reason(failure));
            }
        }
        if (waiting && (retry.failed() || retry.becameReady()))
            handler.postDelayed(() -> { synchronized (lock) { recover(false); publish(null, null, null); } }, 100L);
    }

    /**
     * Force-stops the applications whose windows were closed with endOnClose. TaskCleanupGuard
     * lets calls made from this method through.
     */
    private void endClosedApplications() {
        List<String> closed;
        synchronized (lock) { closed = new ArrayList<>(ended); ended.clear(); }
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        for (String key : closed) {
            int split = key.lastIndexOf(':');
            try {
                manager.forceStopPackageAsUser(key.substring(0, split), Integer.parseInt(key.substring(split + 1)));
            } catch (RuntimeException failure) {
                log.accept("END_ON_CLOSE_FAILED " + FrameworkAccess.reason(failure));
            }
        }
    }

    /** Lays the window out again after its logical orientation changed. */
    private void replace(Session s) throws Exception {
        s.normal = place(s.pkg, s);
        s.defaultScale = s.normal.scale();
        a.call(s.task, "setBounds", new Class<?>[] {Rect.class}, windowBounds(s.normal));
        if ("normal".equals(s.frame)) animate(s, s.normal, 1f, null);
        else mini(s, s.mini != null && s.mini.x() < display().width() / 2f ? -1 : 1);
    }

    /**
     * Steps every animating window toward its target, 16 ms apart, over MotionStyle.VISIBILITY_MS;
     * each step is presented on the next traversal and reported as a frame.
     */
    private void animate(Session s, Geometry.Placement target, float opacity, Runnable end) {
        s.from = s.placement == null ? target : s.placement;
        s.to = target;
        s.opacityFrom = s.opacity;
        s.opacityTo = opacity;
        s.animationStart = SystemClock.uptimeMillis();
        s.animationEnd = end;
        s.transitioning = true;
        if (!stepping) { stepping = true; handler.post(this::step); }
    }

    private void step() {
        synchronized (lock) {
            boolean more = false;
            long now = SystemClock.uptimeMillis();
            for (Session s : new ArrayList<>(sessions)) {
                if (s.to == null) continue;
                float t = Math.min(1f, (now - s.animationStart) / (float) MotionStyle.VISIBILITY_MS);
                s.placement = MotionStyle.interpolate(s.from, s.to, t);
                s.opacity = s.opacityFrom + (s.opacityTo - s.opacityFrom) * t;
                if (t < 1f) { more = true; continue; }
                s.to = null;
                s.transitioning = false;
                touchGuardRelease = now + 150L;
                Runnable end = s.animationEnd;
                s.animationEnd = null;
                if (end != null) end.run();
            }
            stepping = more;
            traversal();
            frame();
            if (more) handler.postDelayed(this::step, 16L);
            tick();
        }
    }

    // ---- periodic upkeep ---------------------------------------------------------------------

    /**
     * While windows exist: refreshes the screen state, renews continuation and audio grants for
     * edge-hidden minis and repeats the frame, so SystemUI's 1.5 s frame expiry never hides live
     * controls.
     */
    private void tick() {
        if (ticking) return;
        ticking = true;
        handler.post(new Runnable() {
            @Override public void run() {
                Map<Integer, String> keep = new HashMap<>();
                Map<Integer, WindowAudioContinuation.Grant> grants = new HashMap<>();
                WindowLifecycle.Tick tick;
                boolean priority = false;
                screenOff = !context.getSystemService(PowerManager.class).isInteractive();
                synchronized (lock) {
                    boolean visible = false;
                    for (Session s : sessions) {
                        visible |= s.presented && !s.parked;
                        priority |= s.prioritySuspended;
                        if (s.cover != null && s.cover.flow.timedOut(SystemClock.uptimeMillis())) {
                            try { s.cover.step(true, true); } catch (Exception ignored) { }
                        }
                        if (!continued(s)) continue;
                        keep.put(s.uid, s.pkg);
                        if (hostLease != null) grants.put(s.uid, new WindowAudioContinuation.Grant(s.pkg, hostLease));
                    }
                    tick = WindowLifecycle.tick(!sessions.isEmpty() || !recovery.isEmpty(), false, false, visible);
                    if (tick == WindowLifecycle.Tick.VISIBLE) frame();
                }
                if (continuation != null) continuation.update(keep);
                if (audioBridge != null && (granted || !grants.isEmpty())) {
                    if (grants.isEmpty()) audioBridge.clear(); else audioBridge.update(audioBridge.epoch(), grants);
                    granted = !grants.isEmpty();
                }
                if (tick == WindowLifecycle.Tick.STOP) { ticking = false; return; }
                handler.postDelayed(this, WindowLifecycle.pause(priority, screenOff).delay);
            }
        });
    }

    private boolean continued(Session s) {
        return WindowLifecycle.continuation(new WindowLifecycle.Continuation(continuationHooks,
                continuation != null, keepEdgeAwake, s.presented, s.restoring, s.closing, s.parked, false,
                s.prioritySuspended, s.edge != null && s.edge.hidden(), s.frame, s.uid));
    }

    // ---- frames -------------------------------------------------------------------------------

    private String state() {
        return !sessions.isEmpty() ? "active" : !recovery.isEmpty() ? "recovery" : "idle";
    }

    /**
     * The frame every reply carries: backend state and status report, the active window's geometry
     * and controls state, the pinned window as pinnedFrame, the open wait and the foreground facts.
     */
    private Intent frame(String event) {
        Intent frame = new Intent(Wire.RESULT).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra("protocol", Wire.PROTOCOL).putExtra("sequence", ++sequence)
                .putExtra("state", state()).putExtra("event", event)
                .putExtra("normalOccupied", active != null && "normal".equals(active.frame))
                .putExtra("blockUpNavigation", active != null && "normal".equals(active.frame) && active.presented)
                .putExtra("waitingOpen", launch != null);
        if (launch != null) frame.putExtra("waitingToken", launch.state.hint)
                .putExtra("waitingPackage", launch.state.expectedPackage);
        if (active != null) window(active, frame);
        if (pinned != null) frame.putExtra("pinnedFrame", window(pinned, new Intent(Wire.RESULT)
                .putExtra("protocol", Wire.PROTOCOL).putExtra("sequence", sequence).putExtra("state", "active")));
        environment(frame);
        boolean multiWindow = false, freeform = false, known = true;
        try {
            multiWindow = (Boolean) a.field(atm, "mSupportsMultiWindow");
            freeform = (Boolean) a.field(atm, "mSupportsFreeformWindowManagement");
        } catch (Exception failure) {
            known = false;
        }
        Session recovered = recovery.isEmpty() ? null : recovery.get(0);
        frame.putExtra("backendOwner", Wire.PKG).putExtra("ownershipConflict", false)
                .putExtra("delegatedToStandalone", false)
                .putExtra("capabilitiesKnown", known).putExtra("preflightReady", preflight)
                .putExtra("supportsMultiWindow", multiWindow).putExtra("supportsFreeform", freeform)
                .putExtra("hostConnected", hostReady && hostLease != null && hostLease.isBinderAlive())
                .putExtra("hasJournal", recovered != null)
                .putExtra("lastTouch", lastTouch)
                .putExtra("report", report(multiWindow, freeform));
        if (recovered != null) frame.putExtra("recoverPackage", recovered.pkg)
                .putExtra("recoverToken", recovered.token).putExtra("recoverComponent", recovered.component);
        return frame;
    }

    private Intent window(Session s, Intent out) {
        Geometry.Placement p = s.placement;
        WindowControl.Edge edge = s.edge;
        boolean transitioning = s.transitioning || s.entering || s.closing;
        return out.putExtra("taskId", s.taskId).putExtra("token", s.token).putExtra("package", s.pkg)
                .putExtra("frame", s.frame).putExtra("presented", s.presented && !s.parked && !s.prioritySuspended)
                .putExtra("x", p.x()).putExtra("y", p.y()).putExtra("scale", p.scale())
                .putExtra("width", p.width() * p.scale()).putExtra("height", p.height() * p.scale())
                .putExtra("logicalW", p.width()).putExtra("logicalH", p.height())
                .putExtra("normalScale", s.defaultScale).putExtra("appLandscape", s.landscape)
                .putExtra("transitioning", transitioning).putExtra("fullTransition", s.fullTransition)
                .putExtra("transitionHandle", transitioning && "normal".equals(s.frame))
                .putExtra("inputPending", otpRunning && s == active)
                .putExtra("nativeHandle", false).putExtra("handleOffset", 0f).putExtra("handleLeft", false)
                .putExtra("barColor", s.decoration == null ? WindowPresentation.handleColor(true) : s.decoration.color())
                .putExtra("barAlpha", s.opacity).putExtra("nativeSwipe", s.nativeSwipe)
                .putExtra("edgeHidden", edge != null && edge.hidden())
                .putExtra("edgeSide", edge == null ? 1 : edge.side())
                .putExtra("edgeCenterY", edge == null ? p.y() + p.height() * p.scale() / 2f
                        : edge.mini().y() + edge.mini().height() * edge.mini().scale() / 2f)
                .putExtra("edgeBarDragging", edge != null && edge.barDragging())
                .putExtra("edgeBarCenterX", edge == null ? 0f : edge.barX())
                .putExtra("edgeBarCenterY", edge == null ? 0f : edge.barY())
                .putExtra("miniLarge", s.miniLarge).putExtra("muted", s.muted)
                .putExtra("companionVisible", s.contactShown)
                .putExtra("contactsProgress", s.entering ? 0f : 1f);
    }

    /**
     * Foreground facts for SystemUI's suggestions and overlays; a failure is reported as
     * environmentError instead.
     */
    private void environment(Intent frame) {
        try {
            Object focused = a.call(root, "getTopDisplayFocusedLeafTask");
            ComponentName top = focused == null ? null : (ComponentName) a.field(focused, "realActivity");
            Object display = a.call(root, "getDefaultDisplay");
            Object ime = a.call(display, "getImeWindow");
            boolean imeVisible = ime != null && a.bool(ime, "isVisible");
            Object focus = a.field(display, "mCurrentFocus");
            boolean system = focus != null && (Integer) a.call(focus, "getOwningUid") < Process.FIRST_APPLICATION_UID;
            boolean fullscreen = focused != null && session(focused) == null && a.integer(focused, "getWindowingMode") == 1;
            frame.putExtra("foreground", top == null ? "" : top.getPackageName())
                    .putExtra("fullscreenApp", fullscreen && top != null ? top.getPackageName() : "")
                    .putExtra("imeVisible", imeVisible)
                    .putExtra("imeTop", imeVisible ? ((Rect) a.call(ime, "getFrame")).top : Integer.MAX_VALUE)
                    .putExtra("contactsIme", imeVisible)
                    .putExtra("systemOverlay", system)
                    .putExtra("systemOverlayTitle", system ? String.valueOf(
                            ((WindowManager.LayoutParams) a.field(focus, "mAttrs")).getTitle()) : null)
                    .putExtra("safeBottom", stable().bottom)
                    .putExtra("environmentAt", SystemClock.elapsedRealtime());
        } catch (Exception failure) {
            frame.putExtra("environmentError", FrameworkAccess.reason(failure));
        }
    }

    /** A live frame for SystemUI's frame channel, falling back to the broadcast. */
    private void frame() {
        if (context != null) deliver(frame(null), false);
    }

    /**
     * A broadcast RESULT with the control channel; an error replaces the report, and STATUS replies
     * echo a request id of 1 to 128 characters.
     */
    private void publish(String event, String requestId, String error) {
        if (context == null) return;
        Intent result = frame(event);
        if (error != null) result.putExtra("report", error);
        if (requestId != null && !requestId.isEmpty() && requestId.length() <= 128)
            result.putExtra("requestId", requestId);
        deliver(result, true);
    }

    private String report(boolean multiWindow, boolean freeform) {
        String phase = !preflight ? "小窗后端预检未完成"
                : !multiWindow || !freeform ? WindowAdmission.Rejection.CAPABILITY.message
                : sessions.isEmpty() ? "小窗后端已就绪" : "小窗运行中：" + sessions.size() + " 个窗口";
        return phase + "；恢复记录 " + recovery.size() + "；可见续显=" + visibleResume + " 启动接管=" + launchRouting
                + " 优先窗口=" + audioWindows + " 后台续航=" + continuationHooks + "/" + passiveHidden;
    }

    /**
     * Broadcasts go to the manager (Wire.PERMISSION) and SystemUI with the control channel; live
     * frames try SystemUI's frame channel first. Always sent from the handler, outside the lock.
     */
    private void deliver(Intent frame, boolean broadcast) {
        handler.post(() -> {
            if (!broadcast && Wire.transmit(frameChannel, frame)) return;
            Bundle binders = new Bundle();
            binders.putBinder("controlChannel", control);
            frame.putExtras(binders);
            Bundle options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle();
            context.sendBroadcast(new Intent(frame).setPackage(Wire.PKG), Wire.PERMISSION, options);
            context.sendBroadcast(new Intent(frame).setPackage(SYSTEM_UI), null, options);
        });
    }

    /** The hidden task ids, to one launcher on query or to every registered receiver on change. */
    private void publishHistory(String pkg) {
        if (context == null) return;
        Intent result = new Intent(HISTORY).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra("protocol", Wire.PROTOCOL)
                .putExtra("hiddenTaskIds", hideRecents ? history.ids() : new int[0]);
        if (pkg != null) result.setPackage(pkg);
        Bundle options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle();
        handler.post(() -> context.sendBroadcast(result, null, options));
    }

    private static void reply(ResultReceiver reply, int code, Bundle data) {
        if (reply != null) reply.send(code, data);
    }

    private static Bundle bundle(String key, Object value) {
        Bundle data = new Bundle();
        if (value instanceof Boolean flag) data.putBoolean(key, flag);
        else data.putInt(key, (Integer) value);
        return data;
    }

    private static IBinder lease(Intent request) {
        Bundle extras = request.getExtras();
        return extras == null ? null : extras.getBinder("lease");
    }

    // ---- lookups and geometry ----------------------------------------------------------------

    private Session session(Object task) {
        if (task == null) return null;
        for (Session s : sessions) if (s.task == task) return s;
        return null;
    }

    private Session session(String token) {
        for (Session s : sessions) if (s.token.equals(token)) return s;
        return null;
    }

    private Session session(int taskId) {
        for (Session s : sessions) if (s.taskId == taskId) return s;
        return null;
    }

    private Session session(String pkg, int user) {
        for (Session s : sessions) if (s.pkg.equals(pkg) && s.userId == user) return s;
        return null;
    }

    /** The task of a task, task fragment, activity record or window state. */
    private Object taskOf(Object container) throws Exception {
        return container == null || a.task.isInstance(container) ? container : a.call(container, "getTask");
    }

    private Object task(int taskId) throws Exception {
        return taskId < 0 ? null : a.call(root, "anyTaskForId", new Class<?>[] {int.class, int.class}, taskId, 0);
    }

    /** The newest leaf task whose root activity belongs to pkg for that user. */
    private Object findTask(String pkg, int user) throws Exception {
        Object[] found = new Object[1];
        Consumer<Object> match = task -> {
            try {
                ComponentName real = (ComponentName) a.field(task, "realActivity");
                if (found[0] == null && real != null && pkg.equals(real.getPackageName())
                        && (Integer) a.field(task, "mUserId") == user && a.bool(task, "isLeafTask")) found[0] = task;
            } catch (Exception ignored) { }
        };
        a.call(root, "forAllTasks", new Class<?>[] {Consumer.class}, match);
        return found[0];
    }

    private Rect display() throws Exception {
        return (Rect) a.call(a.call(root, "getDefaultDisplay"), "getBounds");
    }

    private Rect stable() throws Exception {
        Rect stable = new Rect();
        a.call(a.call(root, "getDefaultDisplay"), "getStableRect", new Class<?>[] {Rect.class}, stable);
        return stable;
    }

    private float density() throws Exception {
        return a.config(a.call(root, "getDefaultDisplay"), false).densityDpi / 160f;
    }

    private WindowControl.Safe safe() throws Exception {
        Rect stable = stable();
        return new WindowControl.Safe(stable.left, stable.top, stable.right, stable.bottom, 16f * density());
    }

    /**
     * The normal placement of a window: the display's short side as logical size, in the app's
     * remembered or requested orientation, inside the stable area.
     */
    private Geometry.Placement place(String pkg, Session s) throws Exception {
        Rect stable = stable(), display = display();
        int logical = s != null ? s.logicalShort : Math.min(display.width(), display.height());
        return Geometry.place(logical, s != null && s.landscape, stable.left, stable.top, stable.right,
                stable.bottom, Math.round(16f * density()));
    }

    private static Rect windowBounds(Geometry.Placement placement) {
        return new Rect(0, 0, placement.width(), placement.height());
    }

    private boolean landscape(Session s) throws Exception {
        ComponentName component = ComponentName.unflattenFromString(s.component);
        Boolean remembered = orientation == null || component == null ? null
                : orientation.get(s.userId, s.pkg, component.getClassName());
        if (remembered != null) return remembered;
        int requested = s.orientationActivity == null ? -1 : a.integer(s.orientationActivity, "getRequestedOrientation");
        return WindowPolicy.initialLandscape(requested, requested);
    }

    private void traversal() {
        try { if (wms != null) a.call(wms, "requestTraversal"); } catch (Exception ignored) { }
    }

    private void resume() throws Exception {
        a.call(root, "ensureActivitiesVisible");
        a.call(root, "resumeFocusedTasksTopActivities");
        traversal();
    }

    // ---- task and window hooks ---------------------------------------------------------------

    /**
     * After Task.prepareSurfaces: presents an owned task on its route; for a task still hidden from
     * recents, watches for it to stay fullscreen, focused and drawn so it can be shown again.
     */
    void prepared(Object task) throws Exception {
        Session s = session(task);
        if (s == null) {
            if (historyPending) fullscreen(task);
            return;
        }
        WindowPresentation.Route route = WindowPresentation.gate(new WindowPresentation.Facts(true,
                a.bool(task, "isAttached"), s.restoring, s.placement != null, s.prioritySuspended,
                s.priorityHideTask, s.parked, screenOff, s.startMask != null && s.startMask.holding(),
                s.rotationMask != null && s.rotationMask.holding()));
        switch (route) {
            case UNMANAGED, RESTORING, NO_PLACEMENT -> { }
            default -> presentation.apply(s, route);
        }
        if (s.contactSurface != null && s.contactSurface.isValid())
            ((SurfaceControl.Transaction) a.transaction(task)).setAlpha(s.contactSurface,
                    s.contactShown ? presentationAlpha(s) : 0f);
    }

    private void fullscreen(Object task) throws Exception {
        int taskId = (Integer) a.field(task, "mTaskId");
        if (history.get(taskId) == null) return;
        boolean focused = task == a.call(root, "getTopDisplayFocusedLeafTask");
        Object top = a.call(task, "getTopVisibleAppMainWindow");
        boolean drawn = top != null && a.bool(top, "isDrawn");
        boolean fullscreen = a.integer(task, "getWindowingMode") == 1;
        boolean animating = a.animating(task);
        if (history.observeFullscreen(taskId, focused && drawn && fullscreen && !animating, SystemClock.uptimeMillis())
                && history.fullscreenReady(taskId, false, focused, drawn, fullscreen, animating)) {
            history.clearFullscreen(taskId);
            historyPending = !history.entries().isEmpty();
            publishHistory(null);
        }
    }

    /** A windowing-mode change the engine did not make ends the window without restoring it. */
    void configurationChanged(Object task) throws Exception {
        Session s = session(task);
        if (s == null || s.closing || s.restoring) return;
        if (a.integer(task, "getWindowingMode") != 5) {
            sessions.remove(s);
            if (active == s) active = null;
            if (pinned == s) pinned = null;
            if (s.decoration != null) s.decoration.remove(task);
            if (s.muted && audio != null) audio.setMuted(s.uid, false);
            log.accept("WINDOW_LOST task=" + s.taskId);
            publish("LOST", null, null);
            return;
        }
        if (s.rotationMask != null && s.rotationMask.holding()) {
            s.normal = place(s.pkg, s);
            if ("mini".equals(s.frame)) {
                s.edge = null;
                s.mini = WindowControl.miniTarget(s.normal, null, s.defaultScale, safe(), s.miniLarge);
            }
            s.placement = "normal".equals(s.frame) ? s.normal : s.mini;
            s.rotationMask.release(presentationAlpha(s));
            s.rotationMask = null;
            frame();
        }
    }

    boolean owns(Object task) {
        return task != null && session(task) != null;
    }

    /** Replaces computeFreeformBounds, so the logical bounds of the window are kept as they are. */
    void bounds(Object task, Rect out) {
        Session s = session(task);
        if (s != null) out.set(windowBounds(s.normal));
    }

    boolean hideRecent(Object task) throws Exception {
        return hideRecents && task != null && (owns(task) || history.get((Integer) a.field(task, "mTaskId")) != null);
    }

    /** A window of a floating task keeps the bars hidden instead of requesting them. */
    boolean preserveImmersive(Object insetsPolicy, Object win) throws Exception {
        return win != null && owns(a.call(win, "getTask"));
    }

    /** An owned task moved to back is closed by the engine, with its own animation. */
    boolean backToClose(Object task) throws Exception {
        Session s = session(task);
        if (s == null) return false;
        finish(s, "closed");
        return true;
    }

    /** The overlay-hiding windows changed: each window gets its overlap level and focusability. */
    void priorityWindowsChanged() throws Exception {
        if (sessions.isEmpty() || a.overlayHidingWindows == null) return;
        List<?> hiding = (List<?>) a.overlayHidingWindows.get(wms);
        for (Session s : sessions) {
            int level = 0;
            Object display = a.call(s.task, "getDisplayContent");
            for (Object window : hiding) {
                level = Math.max(level, WindowLifecycle.priority(a.call(window, "getDisplayContent") == display,
                        a.call(window, "getTask") == s.task, s.uid, (Integer) a.call(window, "getOwningUid"),
                        a.bool(window, "isVisible")));
            }
            WindowLifecycle.Priority priority = WindowLifecycle.priority(level);
            if (!priority.changed(s.prioritySuspended, s.priorityHideTask) && s.priority == level) continue;
            boolean focusable = priority.focusable(a.bool(s.task, "isFocusable"), s.parked, s.frame);
            s.priority = level;
            s.prioritySuspended = priority.blocked();
            s.priorityHideTask = priority.hide();
            a.call(s.task, "setFocusable", new Class<?>[] {boolean.class}, focusable);
        }
        traversal();
        frame();
    }

    /** While a cover or start mask holds, the first drawn content stays hidden in its transaction. */
    void drawingTransaction(Object ws, SurfaceControl.Transaction t, int seqId) throws Exception {
        Session s = session(a.call(ws, "getTask"));
        if (s == null || t == null) return;
        if (s.cover != null && s.cover.mask.holding()) s.cover.mask.inTransaction(t, null);
        else if (s.startMask != null && s.startMask.holding()) s.startMask.inTransaction(t, null);
    }

    /** The window finished drawing: the cover steps and a start mask is released. */
    void drawingFinished(Object ws, int seqId) throws Exception {
        Session s = session(a.call(ws, "getTask"));
        if (s == null) return;
        if (s.cover != null) {
            s.cover.flow.target(ws, SystemClock.uptimeMillis());
            s.cover.ownerAlpha(s.opacity);
            s.cover.step(true, true);
        }
        if (s.startMask != null && s.startMask.holding()) s.startMask.release(s.opacity);
    }

    /** ws is a WindowState or an ActivityRecord. */
    boolean blockContentTouch(Object ws) throws Exception {
        Session s = ws == null ? null : session(taskOf(ws));
        if (s == null) return false;
        return switch (WindowLifecycle.input(true, s.priority)) {
            case ALLOW -> false;
            case BLOCK -> true;
            case STATE -> WindowLifecycle.blocksContent(new WindowLifecycle.Content(s.parked, s.restoring,
                    s.prioritySuspended, screenOff, s.rotationMask != null && s.rotationMask.holding(), s.closing,
                    s.frame, s.startMask != null && s.startMask.holding()));
        };
    }

    /**
     * Windows outside the floating ones take no touch while a window animates, and for 150 ms after.
     */
    boolean blockBackgroundTouch(Object ws) throws Exception {
        if (sessions.isEmpty() || owns(a.call(ws, "getTask"))) return false;
        boolean animating = false, visible = false;
        for (Session s : sessions) { animating |= s.transitioning; visible |= s.presented || s.entering; }
        long now = SystemClock.uptimeMillis();
        if (WindowPolicy.startsTouchGuard(touchGuardStart > touchGuardRelease, animating, touchGuardStart != 0))
            touchGuardStart = now;
        return WindowPolicy.backgroundTouchGuard(visible, animating, touchGuardStart != 0, touchGuardStart,
                touchGuardRelease, now, MotionStyle.VISIBILITY_MS * 2L);
    }

    boolean idle() {
        return sessions.isEmpty();
    }

    /** canBeResumed: a visible window's activity may be resumed beside the focused app. */
    boolean keepVisibleResumed(Object taskFragment, Object activity) throws Exception {
        Session s = visibleResume ? session(taskOf(activity)) : null;
        return s != null && WindowLifecycle.resumeCandidate(new WindowLifecycle.Resume(s.presented || s.entering,
                s.restoring, s.closing, false, s.parked, s.prioritySuspended));
    }

    boolean shouldResumeMiniActivity(Object r, Object active) throws Exception {
        Session s = session(taskOf(r));
        return s != null && WindowLifecycle.resumeMini(visibleResume, s.presented, s.frame, s.transitioning,
                s.backRequested, s.startMask != null && s.startMask.holding());
    }

    /** shouldPauseActivity: the top of a window stays resumed while it is visible and attached. */
    boolean retainMiniActivity(Object r, Object active) throws Exception {
        Session s = session(taskOf(r));
        if (s == null || !keepVisibleResumed(null, r)) return false;
        Object fragment = a.call(r, "getTaskFragment");
        return WindowLifecycle.retainTop(new WindowLifecycle.Top(true, (Boolean) a.field(r, "finishing"),
                a.bool(r, "isVisibleRequested"), a.bool(r, "attachedToProcess"),
                (Integer) a.call(fragment, "getVisibility", new Class<?>[] {a.activity}, r)));
    }

    /** The resize hooks are consulted only during an admission check or while windows exist. */
    boolean mayAllowResize() {
        return resizeCandidate.get() != null || !sessions.isEmpty();
    }

    boolean allowResize(Object task) {
        return task != null && (task == resizeCandidate.get() || owns(task));
    }

    /** A display rotation starts: every window is masked until its task has the new layout. */
    void displayConfigurationChanging(Object dc, Configuration config) throws Exception {
        if (sessions.isEmpty() || config.orientation == Configuration.ORIENTATION_UNDEFINED
                || config.orientation == a.config(dc, false).orientation) return;
        for (Session s : sessions) {
            if (s.rotationMask != null || a.call(s.task, "getDisplayContent") != dc) continue;
            s.rotationMask = new TaskVisibilityGuard(a, s.task);
        }
    }

    /**
     * Remembers the orientation an app's root activity asks for, and lays its window out again when
     * that changes the window's logical orientation.
     */
    void orientationRequested(Object r, int requested) throws Exception {
        Session s = session(taskOf(r));
        Intent intent = (Intent) a.field(r, "intent");
        ComponentName component = intent == null ? null : intent.getComponent();
        if (s == null || r != s.orientationActivity || component == null) return;
        boolean landscape = WindowPolicy.landscape(requested, s.landscape);
        if (orientation != null && orientation.remember(s.userId, s.pkg, component.getClassName(), landscape))
            handler.post(() -> { try { orientation.flush(); } catch (Exception ignored) { } });
        if (landscape == s.landscape) return;
        s.landscape = landscape;
        replace(s);
    }

    /** A resumed window app refreshes its cleanup presence; another app unparks the windows. */
    void appResumed(IBinder token) throws Exception {
        Object r = a.method(a.activity, "forTokenLocked", IBinder.class).invoke(null, token);
        Object task = taskOf(r);
        Session s = session(task);
        if (s != null && cleanup != null) cleanup.resumed(s.pkg, s.userId, s.uid);
        if (parkedBy != null && task != parkedBy && s == null) {
            parkedBy = null;
            for (Session parked : sessions) parked.parked = false;
            traversal();
            frame();
        }
    }

    /** Sleep hooks: an edge-hidden mini with continuation keeps its task awake. */
    boolean continueHiddenTask(Object taskOrFragment) throws Exception {
        Session s = sessions.isEmpty() ? null : session(taskOf(taskOrFragment));
        return s != null && continued(s);
    }

    boolean parkHiddenActivity(Object r) throws Exception {
        Session s = sessions.isEmpty() ? null : session(taskOf(r));
        return s != null && s.parked;
    }

    boolean continueHiddenActivity(Object r) throws Exception {
        Session s = sessions.isEmpty() ? null : session(taskOf(r));
        return s != null && continued(s);
    }

    // ---- transitions and back ----------------------------------------------------------------

    /** The start transaction keeps an owned task at its window geometry. */
    void transitionReady(Object t) throws Exception {
        if (sessions.isEmpty()) return;
        Map<?, ?> changes = (Map<?, ?>) a.field(t, "mChanges");
        SurfaceControl.Transaction start = (SurfaceControl.Transaction) a.field(t, "mStartTransaction");
        for (Session s : sessions) {
            s.fullTransition = false;
            if (changes.containsKey(s.task) && start != null) present(s, start);
        }
    }

    /**
     * The shell is told not to animate owned tasks, and the finish transaction keeps their window
     * geometry instead of the native one.
     */
    void transitionBuilt(Object t, Object info, SurfaceControl.Transaction finish) throws Exception {
        if (sessions.isEmpty()) return;
        List<?> targets = (List<?>) a.field(t, "mTargets");
        List<?> changes = (List<?>) a.call(info, "getChanges");
        for (int i = 0; i < Math.min(targets.size(), changes.size()); i++) {
            Session s = session(a.field(targets.get(i), "mContainer"));
            if (s == null) continue;
            Object change = changes.get(i);
            a.call(change, "setFlags", new Class<?>[] {int.class}, a.integer(change, "getFlags") | a.noAnimationFlag);
            present(s, finish);
        }
    }

    private void present(Session s, SurfaceControl.Transaction t) throws Exception {
        Geometry.Placement p = s.placement;
        a.presentation(s.task, t, p, (Rect) a.call(s.parent, "getBounds"),
                s.clientCrop == null ? windowBounds(p) : s.clientCrop,
                s.visibleCornerRadius / p.scale(), presentationAlpha(s));
    }

    /** A display-level transition blocks window operations until it is ready. */
    void displayTransitionCollecting(Object t, Object wc) {
        if (!a.dc.isInstance(wc) || sessions.isEmpty()) return;
        for (Session s : sessions) s.fullTransition = true;
        frame();
    }

    void collected(Object t, Object wc) throws Exception {
        if (owns(wc)) a.call(t, "setNoAnimation", new Class<?>[] {a.wc}, wc);
    }

    /** A native move to back of an owned task hides it and ends the window afterwards. */
    void beforeBackInner(Object task, Object t) throws Exception {
        Session s = session(task);
        if (s == null) return;
        s.closing = true;
        if (t != null) a.call(t, "addFlag", new Class<?>[] {int.class}, a.invisibleFlag);
    }

    void afterBackInner(Object task) throws Exception {
        Session s = session(task);
        if (s != null) release(s, "back");
    }

    /** Transitions requested for a hidden window are marked invisible. */
    void requesting(Object transition, Object task) throws Exception {
        Session s = session(task);
        if (s != null && transition != null && (s.parked || s.closing || s.prioritySuspended))
            a.call(transition, "addFlag", new Class<?>[] {int.class}, a.invisibleFlag);
    }

    boolean suppressLinkedBackPreview() throws Exception {
        return linkedBackRoot() != null;
    }

    /** The active normal window whose top activity is its root: its back closes the window. */
    BackRoot linkedBackRoot() throws Exception {
        synchronized (lock) {
            Session s = active;
            if (s == null || !"normal".equals(s.frame) || !s.presented || s.closing) return null;
            Object top = a.call(s.task, "topRunningActivity");
            if (top == null || top != a.call(s.task, "getRootActivity")) return null;
            Object window = a.call(top, "findMainWindow", new Class<?>[] {boolean.class}, false);
            return window == null ? null
                    : new BackRoot(s.taskId, s.uid, window, a.call(s.task, "getDisplayContent"), top);
        }
    }

    /** Back callbacks are invoked by SystemUI or the system. */
    boolean backCaller(int uid) {
        return uid == systemUiUid || uid == Process.SYSTEM_UID;
    }

    boolean sameBackRoot(BackRoot root) {
        try {
            BackRoot current = linkedBackRoot();
            return current != null && current.taskId() == root.taskId() && current.activity() == root.activity();
        } catch (Exception failure) {
            return false;
        }
    }

    boolean isBackRootToken(BackRoot root, IBinder token) {
        try {
            return token != null && a.method(a.activity, "forTokenLocked", IBinder.class).invoke(null, token)
                    == root.activity();
        } catch (Exception failure) {
            return false;
        }
    }

    /** source is "root-back", "root-finish" or "system-callback". */
    boolean returnLinkedBack(BackRoot root, IBinder token, String source) {
        synchronized (lock) {
            Session s = session(root.taskId());
            if (s == null || s.closing || s != active) return false;
            try {
                finish(s, "closed");
                log.accept("LINKED_BACK_CLOSE task=" + s.taskId + " source=" + source);
                return true;
            } catch (Exception failure) {
                log.accept("LINKED_BACK_FAILED " + FrameworkAccess.reason(failure));
                return false;
            }
        }
    }

    /**
     * PREPARE_BACK and PREPARE_SWIPE: the task must exist, belong to pkg, not be a window yet and
     * pass admission; the gesture then commits through GESTURE or FINISH_BACK.
     */
    private boolean prepare(boolean mini, int taskId, String pkg, String token, RectF bounds, SurfaceControl leash) {
        synchronized (lock) {
            try {
                Object task = task(taskId);
                ComponentName real = task == null ? null : (ComponentName) a.field(task, "realActivity");
                if (!Wire.allowedPackage(pkg) || !Wire.validToken(token) || real == null
                        || !pkg.equals(real.getPackageName()) || owns(task)) return false;
                admission.validate(task, false);
                back = new BackPreparation(mini, taskId, pkg, token, bounds, leash, task);
                return true;
            } catch (Exception failure) {
                log.accept("BACK_PREPARE_REFUSED " + FrameworkAccess.reason(failure));
                return false;
            }
        }
    }

    private SurfaceControl.Transaction finishBack(String token) {
        synchronized (lock) {
            BackPreparation prepared = back;
            if (prepared == null || !prepared.token().equals(token)) return null;
            try {
                back = null;
                takeover(prepared.task(), prepared.pkg(), token, false, prepared.mini() ? "mini" : "normal",
                        prepared.bounds(), false);
                SurfaceControl.Transaction finish = new SurfaceControl.Transaction();
                if (prepared.leash() != null && prepared.leash().isValid()) finish.setAlpha(prepared.leash(), 0f);
                return finish;
            } catch (Exception failure) {
                log.accept("BACK_FINISH_FAILED " + FrameworkAccess.reason(failure));
                return null;
            }
        }
    }

    /** The launcher's swipe on a window task hides its controls until the swipe ends. */
    private void nativeSwipe(Intent swipeEvent) {
        if (swipeEvent.getIntExtra("protocol", 0) != Wire.PROTOCOL) return;
        synchronized (lock) {
            int taskId = swipeEvent.getIntExtra("taskId", -1), phase = swipeEvent.getIntExtra("phase", 0);
            Session s = session(taskId);
            if (s == null) return;
            s.nativeSwipe = phase == NativeSwipe.START;
            frame();
        }
    }

    // ---- launches ----------------------------------------------------------------------------

    /**
     * The PendingIntent of the pending open, recognised by its sender target once
     * launchRoutingReady has confirmed PendingIntent.getTarget.
     */
    Object shortcutLaunchTicket(Object originatingPendingIntent, Object sourceRecord) throws Exception {
        AndroidWindowLaunch current = launch;
        if (!launchRouting || current == null || launchPending == null || originatingPendingIntent == null)
            return null;
        return Objects.equals(a.call(originatingPendingIntent, "getTarget"), a.call(launchPending, "getTarget"))
                ? current : null;
    }

    /**
     * A start of the pending open's app by the same user is its ticket, unless the app is already
     * the native foreground and the open did not ask for an explicit window.
     */
    Object activityStarting(Object source, Object r, Object lastStarted, int intentFlags, int realUid)
            throws Exception {
        AndroidWindowLaunch current = launch;
        if (current == null || r == null || !matches(current, r)) return null;
        launchRecord = r;
        return current;
    }

    private boolean matches(AndroidWindowLaunch current, Object r) throws Exception {
        String pkg = (String) a.field(r, "packageName");
        if (!current.targetAllowed(pkg, UserHandle.getUserId(a.integer(r, "getUid")))) return false;
        NativeForeground foreground = launchForeground.get();
        current.foreground = foreground;
        current.state.nativeTarget = foreground != null && WindowPolicy.nativeForeground(foreground.visible(),
                foreground.pkg(), pkg, foreground.userId(), current.state.userId,
                foreground.display() == a.call(root, "getDefaultDisplay"), foreground.mode(),
                foreground.owner() != null);
        return true;
    }

    /** The screenshot editor started by SystemUI parks the windows until another app resumes. */
    void screenshotEditorStarted(Object r, Object lastStarted, Object result, int realUid) throws Exception {
        if (sessions.isEmpty()) return;
        Intent intent = (Intent) a.field(r, "intent");
        if (intent == null) return;
        Uri data = intent.getData();
        String authority = data == null ? null : data.getAuthority();
        if (!WindowLifecycle.screenshotCaller(systemUiUid, realUid, (Integer) a.field(r, "launchedFromUid"),
                SYSTEM_UI.equals(a.field(r, "launchedFromPackage")))
                || !WindowLifecycle.screenshotIntent(intent.getAction(), intent.getType(),
                data == null ? null : data.getScheme(),
                authority == null ? null : authority.substring(authority.lastIndexOf('.') + 1))) return;
        parkedBy = taskOf(r);
        for (Session s : sessions) s.parked = true;
        traversal();
        frame();
    }

    void shortcutActivityStarted(Object ticket, Object targetActivity) throws Exception {
        if (ticket instanceof AndroidWindowLaunch current && targetActivity != null)
            launched(current, taskOf(targetActivity));
    }

    /** The owned start finished; a started task becomes the window once the start has returned. */
    void activityStartResult(Object ticket, boolean started) throws Exception {
        if (!(ticket instanceof AndroidWindowLaunch current)) return;
        Object r = launchRecord;
        launched(current, started && r != null ? taskOf(r) : null);
    }

    private void launched(AndroidWindowLaunch current, Object task) {
        handler.post(() -> {
            synchronized (lock) {
                if (launch != current) return;
                launch = null;
                try {
                    if (task == null) throw new IllegalStateException("not started");
                    int taskId = (Integer) a.field(task, "mTaskId");
                    current.task = task;
                    current.state.bind(taskId, current.state.expectedPackage);
                    if (current.state.keepNativeForeground()) {
                        Bundle data = bundle("dispatched", true);
                        data.putInt("taskId", taskId);
                        reply(launchReply, 0, data);
                        publish(null, null, null);
                    } else {
                        if (!owns(task)) takeover(task, current.state.expectedPackage, current.state.hint, true,
                                "normal", null, true);
                        reply(launchReply, 1, bundle("taskId", taskId));
                    }
                } catch (Exception failure) {
                    reply(launchReply, 0, null);
                    publish("OPEN_FAILED", null, FrameworkAccess.reason(failure));
                }
            }
        });
    }

    boolean launcherTaskStarted(Object task, int uid) throws Exception {
        synchronized (lock) {
            Session s = session(task);
            if (s == null) return false;
            finish(s, "full");
            return true;
        }
    }

    Object launcherTaskCandidate(int taskId) {
        synchronized (lock) {
            Session s = session(taskId);
            return s == null ? null : s.task;
        }
    }

    /**
     * Inheritance check: a task started from a window by another app keeps native fullscreen; the
     * window's own app (the real caller) may inherit the window mode.
     */
    boolean keepNativeFullscreen(Object r, Object source, Object task, ActivityOptions options, int callerUid)
            throws Exception {
        Session s = session(taskOf(source));
        if (s == null || owns(task) || ShareWindow.explicitTask(options)) return false;
        return !WindowPolicy.sameWindowCaller(callerUid, -1, s.uid, (String) a.field(r, "packageName"), s.pkg);
    }

    /** A new activity placed into a mini window wakes it. */
    void beforeNativeResume(Object r) throws Exception {
        Session s = session(taskOf(r));
        if (s != null && s.presented && !s.closing) wake(s, true);
    }

    void shareTarget(Object r, Object task) {
        ShareLaunch share = shareLaunch.get();
        if (share != null && share.request() == r && task != null) shareTargets.put(r, task);
    }

    /**
     * computeLaunchParams: the pending open's start is created directly as a window at its logical
     * bounds, and its attempt carries the ticket to the start result.
     */
    ActivityOptions ownedLaunchOptions(Object r, Object source, Object task, ActivityOptions current)
            throws Exception {
        LaunchAttempt attempt = launchAttempt.get();
        AndroidWindowLaunch pending = launch;
        if (attempt == null || attempt.request != r || pending == null || !matches(pending, r)
                || pending.state.keepNativeForeground()) return null;
        attempt.ticket = pending;
        launchRecord = r;
        return ShareWindow.launchOptions(current, windowBounds(place(pending.state.expectedPackage, null)));
    }

    NativeForeground nativeForeground() throws Exception {
        if (root == null) return null;
        Object task = a.call(root, "getTopDisplayFocusedLeafTask");
        if (task == null) return null;
        ComponentName real = (ComponentName) a.field(task, "realActivity");
        return new NativeForeground(a.bool(task, "isVisibleRequested"), (Integer) a.field(task, "mUserId"),
                a.integer(task, "getWindowingMode"), task, real == null ? null : real.getPackageName(),
                a.call(task, "getDisplayContent"), session(task));
    }

    /** An installer started from a window opens fullscreen in its own task. */
    ShareLaunch prepareInstaller(Object r, Object source, ActivityOptions options, int startFlags) throws Exception {
        Session s = session(taskOf(source));
        Intent intent = (Intent) a.field(r, "intent");
        if (s == null || !ShareWindow.installerIntent(intent)) return null;
        return new ShareLaunch(r, s.task, ShareWindow.installerOptions(options), s, (String) a.field(r, "packageName"), true);
    }

    /**
     * A share chooser started from a window opens as a window of its own; on a landscape display
     * only when landscapeShareWindow is set.
     */
    ShareLaunch prepareShare(Object r, Object source, ActivityOptions options, int startFlags) throws Exception {
        Session s = session(taskOf(source));
        Intent intent = (Intent) a.field(r, "intent");
        Rect display = s == null ? null : display();
        if (s == null || !ShareWindow.shareChooserIntent(intent) || ShareWindow.explicitTask(options)
                || display.width() > display.height() && !landscapeShareWindow) return null;
        return new ShareLaunch(r, s.task, ShareWindow.launchOptions(options, windowBounds(s.normal)), s,
                (String) a.field(r, "packageName"), false);
    }

    /** The started share becomes a window once the start has returned. */
    void shareFinished(ShareLaunch launch, Object starter) throws Exception {
        Object task = shareTargets.remove(launch.request());
        if (task == null) task = taskOf(launch.request());
        if (launch.installer() || task == null || task == launch.sourceTask()) return;
        Object started = task;
        handler.post(() -> {
            synchronized (lock) {
                try {
                    if (!owns(started)) takeover(started, launch.pkg(), Wire.token(), true, "normal", null, true);
                } catch (Exception failure) {
                    log.accept("SHARE_WINDOW_FAILED " + FrameworkAccess.reason(failure));
                }
            }
        });
    }

    // ---- client view -------------------------------------------------------------------------

    /** The window owning an IWindow client, looked up in the service's window map. */
    Object clientOwner(Object iWindow) throws Exception {
        if (sessions.isEmpty() || !(iWindow instanceof android.os.IInterface client)) return null;
        synchronized (lock) {
            Object window = ((Map<?, ?>) a.field(wms, "mWindowMap")).get(client.asBinder());
            return window == null ? null : session(a.call(window, "getTask"));
        }
    }

    boolean ownsActivityToken(IBinder token) throws Exception {
        if (sessions.isEmpty() || token == null) return false;
        synchronized (lock) {
            return owns(taskOf(a.method(a.activity, "forTokenLocked", IBinder.class).invoke(null, token)));
        }
    }

    int clientMode(Object owner) {
        return WindowPolicy.clientMode(owner instanceof Session s ? s.pkg : null);
    }

    int clientMode(Object token, boolean launch) throws Exception {
        synchronized (lock) {
            return clientMode(session(taskOf(a.method(a.activity, "forTokenLocked", IBinder.class)
                    .invoke(null, token))));
        }
    }

    int activityClientMode(Object r) throws Exception {
        return clientMode(session(taskOf(r)));
    }

    /**
     * The client sees its task bounds as the display: no cutout and no visible system insets, since
     * the engine moves the window out of the keyboard's way itself.
     */
    Object ownerInsets(Object owner, Object insetsState) throws Exception {
        if (!(owner instanceof Session s) || insetsState == null) return insetsState;
        Object copy = insetsState.getClass().getDeclaredConstructor(insetsState.getClass(), boolean.class)
                .newInstance(insetsState, true);
        a.call(copy, "setDisplayFrame", new Class<?>[] {Rect.class}, windowBounds(s.normal));
        a.call(copy, "setDisplayCutout", new Class<?>[] {DisplayCutout.class},
                a.field(DisplayCutout.class, "NO_CUTOUT").get(null));
        for (int i = 0, n = a.integer(copy, "sourceSize"); i < n; i++)
            a.call(a.call(copy, "sourceAt", new Class<?>[] {int.class}, i), "setVisible",
                    new Class<?>[] {boolean.class}, false);
        return copy;
    }

    Object clientInsets(Object token, Object insetsState) throws Exception {
        Object owner;
        synchronized (lock) {
            owner = session(taskOf(a.method(a.activity, "forTokenLocked", IBinder.class).invoke(null, token)));
        }
        return ownerInsets(owner, insetsState);
    }

    /**
     * Windows that hide non-system overlays change the windows' priority after add or relayout.
     */
    boolean audioWindowAttributesChanging(WindowManager.LayoutParams attributes) {
        return audioWindows && attributes != null && (attributes.privateFlags & 0x80000) != 0;
    }

    void audioWindowAttributesChanged(boolean security) throws Exception {
        if (security) synchronized (lock) { priorityWindowsChanged(); }
    }

    // ---- presentation callbacks --------------------------------------------------------------

    void rotationFailure(Session s, Throwable failure) {
        log.accept("ROTATION_MASK_FAILED task=" + s.taskId + " " + FrameworkAccess.reason(failure));
        s.rotationMask = null;
    }

    /**
     * Backing, handle and dim follow the placement; the decoration's entry progress follows the
     * window's opacity. orderDirty reorders layers and samples drawing.
     */
    void updateDecoration(Session s, Geometry.Placement placement, float density, boolean orderDirty)
            throws Exception {
        if (s.decoration == null) return;
        s.decoration.dark((a.config(s.task, false).uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        s.decoration.updateBacking(s.task, placement.width(), placement.height(),
                WindowPresentation.backing(s.prioritySuspended, s.parked, screenOff));
        MotionStyle.Decoration entry = MotionStyle.entryDecoration(s.opacity, !s.closing);
        s.decoration.update(s.task, s.parent, placement, placement.scale(), "normal".equals(s.frame),
                entry.handle(), "normal".equals(s.frame) ? entry.dim() : 0f, orderDirty, a.transaction(s.task));
    }

    /** The normal window lifted above a visible keyboard, or null when it already clears it. */
    Geometry.Placement normalForIme(Session s) throws Exception {
        Object ime = a.call(a.call(root, "getDefaultDisplay"), "getImeWindow");
        if (ime == null || !a.bool(ime, "isVisible")) return s.normal;
        Rect display = display();
        Geometry.Placement lifted = Geometry.avoidIme(s.normal, display.width(), display.height(),
                display.bottom - ((Rect) a.call(ime, "getFrame")).top);
        return lifted == s.normal ? null : lifted;
    }

    void imePlacementChanged(Session s) {
        frame();
    }

    void presentationCropChanged(Session s, Rect crop, Object mainWindow) {
        if (crop.equals(s.clientCrop)) return;
        s.clientCrop = crop;
        frame();
    }

    float presentationAlpha(Session s) {
        return WindowPresentation.alpha(new WindowPresentation.Alpha(s.prioritySuspended, s.priorityHideTask,
                s.parked, screenOff, s.restoring, false, s.startMask != null && s.startMask.holding(),
                s.rotationMask != null && s.rotationMask.holding(),
                s.cover != null && s.cover.flow.active(), s.closing, s.opacity, 1f));
    }
}
