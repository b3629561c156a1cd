/*
 * Builds control requests for a backend receiver in the "android" package and receives frames back
 * from it. A request travels in one of two ways: as a broadcast intent, or as a binder transaction
 * on an endpoint that acceptBackend stores from a backend result. Resize, minimise and drag calls
 * try the binder first and fall back to the broadcast. Back, swipe, corner-bar and contact-surface
 * calls use the binder only and do nothing without an endpoint. The static endpoint and listener
 * are shared by every method: listen(null) clears both, and a failed transmit clears the endpoint.
 * Incoming frames are coalesced so that only the newest one reaches the listener on the main
 * thread.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Host/module control contract. */
final class Wire {
    /**
     * Every action and channel name below is built from this package name, so each module identity
     * gets its own COMMAND, RESULT and CHANNEL strings.
     */
    static final String PKG = ModuleIdentity.CURRENT.packageName();
    static final String COMMAND = PKG + ".COMMAND";
    static final String RESULT = PKG + ".RESULT";
    static final String PERMISSION = PKG + ".CONTROL";
    /** Identifies this sender to the receiving side. */
    static final Binder LEASE = new Binder();
    /** Control channel handed back by the backend; null when unbound. */
    private static volatile IBinder endpoint;
    /** Receives frames delivered over the frame channel. */
    private static Consumer<Intent> listener;

    /**
     * The interface token written first in every binder parcel. FRAMES enforces it on incoming
     * data, so both sides must use the same string or the transaction is rejected.
     */
    static final String CHANNEL = PKG + ".frames.v16";
    /**
     * Every intent carries this value as the "protocol" extra. FRAMES drops any frame whose extra
     * differs, and a frame without the extra reads as 0, so it is dropped too.
     */
    static final int PROTOCOL = 16;
    /**
     * Transaction codes. MESSAGE carries a whole Intent in both directions (transmit and FRAMES);
     * the other codes are used by the back, swipe and corner-bar calls below.
     */
    static final int MESSAGE = 1;
    static final int PREPARE_BACK = 2;
    static final int CANCEL_BACK = 3;
    static final int FINISH_BACK = 4;
    static final int PREPARE_SWIPE = 5;
    static final int CORNER_BAR_CLAIM = 6;

    /** Latest-only frame delivery: a render burst must not flood the looper. */
    private static final android.os.Handler main =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Both fields are guarded by Wire.class. pendingFrame holds the newest frame not yet
     * delivered, and framePosted is true while a deliverFrame runnable waits on the main looper.
     */
    private static Intent pendingFrame;
    private static boolean framePosted;
    /** Controller-side receiver of module frames; accepts only system callers. */
    private static final android.os.Binder FRAMES = new android.os.Binder() {
        @Override
        protected boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Codes other than MESSAGE go to the default Binder handling, which also answers
            // standard transactions such as the interface query.
            if (code != MESSAGE) return super.onTransact(code, data, reply, flags);
            // Only the system UID may push frames. Returning false reports the transaction as
            // unhandled without reading the parcel.
            if (android.os.Binder.getCallingUid() != android.os.Process.SYSTEM_UID) return false;
            // enforceInterface throws SecurityException when the token is not CHANNEL.
            // enforceNoDataAvail then rejects a parcel that has extra bytes after the Intent.
            data.enforceInterface(CHANNEL);
            Intent frame = Intent.CREATOR.createFromParcel(data);
            data.enforceNoDataAvail();
            // A frame with a different protocol is refused before it can replace the pending one.
            if (frame.getIntExtra("protocol", 0) != PROTOCOL) return false;
            // Example: three frames arrive before the main looper runs. The first frame posts
            // deliverFrame. The second and third only overwrite pendingFrame, so the listener
            // receives only the third.
            synchronized (Wire.class) {
                pendingFrame = frame;
                if (!framePosted) {
                    framePosted = true;
                    main.post(Wire::deliverFrame);
                }
            }
            return true;
        }
    };

    /**
     * Runs on the main thread. It takes and clears the pending frame under the lock and resets
     * framePosted, so the next incoming frame posts again. It calls the listener outside the lock,
     * so a slow listener does not hold up binder threads.
     */
    private static void deliverFrame() {
        Intent frame;
        synchronized (Wire.class) {
            frame = pendingFrame;
            pendingFrame = null;
            framePosted = false;
        }
        // The frame can be null when listen(null) cleared it after the post. A frame that arrives
        // while no listener is set is dropped here.
        if (listener != null && frame != null) listener.accept(frame);
    }

    /** Sets the frame listener; clearing it also drops the endpoint and any pending frame. */
    static void listen(Consumer<Intent> sink) {
        // framePosted is not reset here. A runnable that is already queued still runs, finds
        // nothing and resets the flag.
        listener = sink;
        if (sink == null) {
            // With the endpoint cleared, every binder-only call returns early until acceptBackend
            // runs again.
            endpoint = null;
            synchronized (Wire.class) { pendingFrame = null; }
        }
    }

    /** Stores the control channel binder carried by a backend result. */
    static void acceptBackend(Intent result) {
        // If the extras lack "controlChannel", getBinder returns null and the endpoint is cleared.
        // If the result has no extras at all, the old endpoint is kept.
        Bundle extras = result.getExtras();
        if (extras != null) endpoint = extras.getBinder("controlChannel");
    }

    /** One-way delivery to the remote endpoint; false when absent or dead. */
    static boolean transmit(IBinder remote, Intent frame) {
        // With FLAG_ONEWAY there is no reply, so true only means the transaction was handed off.
        // It does not mean the backend acted on it.
        if (remote == null) return false;
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            // The whole Intent is flattened, including binder and PendingIntent extras, after the
            // token that the reader checks first.
            frame.writeToParcel(data, 0);
            return remote.transact(MESSAGE, data, null, android.os.IBinder.FLAG_ONEWAY);
        } catch (android.os.RemoteException dead) {
            // Stale endpoint; callers fall back to the broadcast.
            return false;
        } finally {
            // Runs on every path, including an early return or an exception, so the pooled parcel
            // is always given back.
            data.recycle();
        }
    }

    /**
     * Returns a random UUID behind a fixed prefix. UUID.toString yields lowercase hex in
     * 8-4-4-4-12 groups, which is exactly the shape that TOKEN accepts in validToken.
     */
    static String token() {
        return "sunwindow5:" + UUID.randomUUID();
    }

    static boolean validToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /** Dotted package-name syntax check. */
    static boolean allowedPackage(String pkg) {
        // Example: "com.example.app" passes. "app" fails because at least one dot is required, and
        // "1app.x" fails because the first character must be a letter. Segments after a dot may
        // start with a digit or an underscore.
        return pkg != null && PACKAGE.matcher(pkg).matches();
    }

    private static final Pattern TOKEN = Pattern.compile(
            "sunwindow5:[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final Pattern PACKAGE = Pattern.compile(
            "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");

    /**
     * Broadcasts a fixed-field command. The token may be null, as in send(context, op), and
     * hideRecents is read from a new Config on each call.
     */
    static void send(Context context, String op, String pkg, int taskId,
                     String token, boolean landscape) {
        // setPackage("android") limits delivery to receivers in the system package.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", op)
                .putExtra("package", pkg)
                .putExtra("taskId", taskId)
                .putExtra("token", token)
                .putExtra("landscape", landscape)
                .putExtra("hideRecents", new Config(context).hideRecents());
        sendRequest(context, payload);
    }

    /** Wraps an intent aimed at the given package in a one-shot PendingIntent and asks to open it. */
    static void openIntent(Context context, String packageName, Intent suggestion,
                           ResultReceiver reply) {
        // The suggestion must name packageName explicitly. An intent with no package fails because
        // equals(null) is false. The exception is thrown before anything is sent.
        if (!allowedPackage(packageName) || suggestion == null
                || !packageName.equals(suggestion.getPackage())) {
            throw new IllegalArgumentException("suggestion target");
        }
        // The flag is added to a copy, so the caller's intent is left unchanged.
        Intent launch = new Intent(suggestion).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        android.app.ActivityOptions options = android.app.ActivityOptions.makeBasic();
        // Background activity start mode 3.
        options.setPendingIntentCreatorBackgroundActivityStartMode(3);
        // A request code drawn from a random UUID hash almost always differs, so an earlier
        // PendingIntent with an equal intent is not reused. ONE_SHOT lets it be sent once, and
        // IMMUTABLE stops the receiver from filling it in.
        PendingIntent pending = PendingIntent.getActivity(context,
                UUID.randomUUID().hashCode(), launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT,
                options.toBundle());
        // Unlike the explicit-shortcut path, this payload sets no "explicitWindow" flag.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "OPEN")
                .putExtra("package", packageName)
                .putExtra("taskId", -1)
                .putExtra("token", token())
                .putExtra("hideRecents", new Config(context).hideRecents())
                .putExtra("shortcutLaunch", pending)
                .putExtra("shortcutUser", android.os.Process.myUserHandle());
        // reply may be null. In that case the extra is stored as null.
        payload.putExtra("openReply", reply);
        sendRequest(context, payload);
    }

    /** Opens a shortcut's activity PendingIntent in an explicit window. */
    static void openShortcut(Context context, String packageName,
                             PendingIntent pending, ResultReceiver reply, boolean mainEntry) {
        // Public form with no contact token, so the contact extras are skipped and retryAfter is
        // unused.
        openShortcut(context, packageName, pending, reply, null, -1, mainEntry, -1L);
    }

    /** Reopens a contact entry without a retry delay. */
    static void openContact(Context context, String packageName, PendingIntent pending,
                            String contactToken, int contactTask, ResultReceiver reply) {
        openContact(context, packageName, pending, contactToken, contactTask, reply, -1L);
    }

    /** Reopens a contact entry; a negative retryAfter is not sent. */
    static void openContact(Context context, String packageName, PendingIntent pending,
                            String contactToken, int contactTask, ResultReceiver reply,
                            long retryAfter) {
        // Contact opens never request a return to the main entry.
        openShortcut(context, packageName, pending, reply, contactToken, contactTask,
                false, retryAfter);
    }

    private static void openShortcut(Context context, String packageName,
                                     PendingIntent pending, ResultReceiver reply,
                                     String contactToken, int contactTask,
                                     boolean mainEntry, long retryAfter) {
        // isActivity() accepts only PendingIntents made for an activity. Broadcast and service
        // ones are refused before anything is sent.
        if (!allowedPackage(packageName) || pending == null || !pending.isActivity()) {
            throw new IllegalArgumentException("shortcut activity");
        }
        // shortcutUser is the calling process's user, unlike openNotification, which uses the
        // PendingIntent creator's user.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "OPEN")
                .putExtra("package", packageName)
                .putExtra("taskId", -1)
                .putExtra("token", token())
                .putExtra("hideRecents", new Config(context).hideRecents())
                .putExtra("shortcutLaunch", pending)
                .putExtra("shortcutUser", android.os.Process.myUserHandle())
                .putExtra("openReply", reply)
                .putExtra("explicitWindow", true);
        // contactTask and the retry delay are sent only with a contact token. Example: retryAfter
        // 0 is sent, while -1 is left out.
        if (contactToken != null) {
            payload.putExtra("contactToken", contactToken)
                    .putExtra("contactTask", contactTask);
            if (retryAfter >= 0) payload.putExtra("contactRetryAfter", retryAfter);
        }
        if (mainEntry) payload.putExtra("shortcutReturnMain", true);
        sendRequest(context, payload);
    }

    /** Asks the backend to open the package in a window. */
    static void openApp(Context context, String packageName, boolean wakeStep) {
        // Unlike the other open paths, packageName is not checked here, and no reply receiver is
        // attached.
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "OPEN")
                .putExtra("package", packageName)
                .putExtra("taskId", -1)
                .putExtra("token", token())
                .putExtra("wakeStep", wakeStep)
                .putExtra("hideRecents", new Config(context).hideRecents()));
    }

    /** Launches a notification's activity PendingIntent with an optional fill-in intent. */
    static void openNotification(Context context, String packageName,
                                 PendingIntent pending, Intent fillIn,
                                 ResultReceiver reply) {
        // Same checks as the shortcut path: the package syntax must be valid and the PendingIntent
        // must be for an activity.
        if (!allowedPackage(packageName) || pending == null || !pending.isActivity()) {
            throw new IllegalArgumentException("notification activity");
        }
        // shortcutUser comes from the PendingIntent's creator rather than from this process.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "OPEN")
                .putExtra("package", packageName)
                .putExtra("taskId", -1)
                .putExtra("token", token())
                .putExtra("hideRecents", new Config(context).hideRecents())
                .putExtra("shortcutLaunch", pending)
                .putExtra("shortcutUser", pending.getCreatorUserHandle())
                .putExtra("openReply", reply)
                .putExtra("notificationLaunch", true);
        // A copy of fillIn is stored, so the caller can reuse its own intent.
        if (fillIn != null) payload.putExtra("launchFillIn", new Intent(fillIn));
        sendRequest(context, payload);
    }

    /** Asks the backend to input the digits with the given delay. */
    static void inputDigits(Context context, String digits, int intervalMilliseconds,
                            ResultReceiver reply) {
        // The digits are not checked here. The interval travels as "delay", and the OTP request
        // carries no package or taskId.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "OTP_INPUT")
                .putExtra("token", token())
                .putExtra("digits", digits)
                .putExtra("delay", intervalMilliseconds)
                .putExtra("inputReply", reply);
        sendRequest(context, payload);
    }

    /**
     * Common tail of every broadcast request. It adds the exclusion list, adds host state when
     * running in SystemUI, attaches the lease and the optional frame channel, then broadcasts with
     * the sender identity shared.
     */
    private static void sendRequest(Context context, Intent payload) {
        Config config = new Config(context);
        // putStringArrayListExtra needs an ArrayList, so the configured collection is copied into
        // one.
        payload.putStringArrayListExtra("windowExcludedPackages",
                new java.util.ArrayList<>(config.windowExcludedPackages()));
        // Inside SystemUI, host state and settings ride along with the request.
        if ("com.android.systemui".equals(context.getPackageName())) {
            // When no host is live, hostReady is false and contactPackages is 0. Enabled-dependent
            // settings are sent as false while the config is disabled.
            payload.putExtra("hostReady", SystemUiHost.live != null
                    && SystemUiHost.live.ready())
                    .putExtra("lastTouch", SystemUiHost.lastTouch)
                    .putExtra("contactPackages",
                            SystemUiHost.live == null ? 0 : SystemUiHost.live.contactPackages())
                    .putExtra("landscapeShareWindow", config.enabled()
                            && config.landscapeShareWindow())
                    .putExtra("endOnClose", config.endOnClose())
                    .putExtra("keepEdgeAwake",
                            config.enabled() && config.keepEdgeAwake())
                    .putExtra("windowDim", config.windowDim())
                    .putExtra("autoMinimizeOnOpen", config.autoMinimizeOnOpen());
            // Corner-bar dimensions are added only when a host exists and reports an area.
            // Otherwise the extras are absent.
            SystemUiHost host = SystemUiHost.live;
            CornerGesture.Area area = host == null ? null : host.cornerBarArea();
            if (area != null) {
                payload.putExtra("cornerBarWidth", area.width())
                        .putExtra("cornerBarHeight", area.height())
                        .putExtra("cornerBarHeat", area.heat());
            }
        }
        // Intent has no binder extra setter, so the binders go into a Bundle that is merged in
        // with putExtras.
        Bundle extras = new Bundle();
        extras.putBinder("lease", LEASE);
        // The frame channel is offered only while a listener is set, so the backend gets no way to
        // send frames back when nothing consumes them.
        if (listener != null) extras.putBinder("frameChannel", FRAMES);
        payload.putExtras(extras);
        // With no receiver permission, any matching receiver in the "android" package gets the
        // broadcast. Sharing identity lets it see this sender's uid and package.
        context.sendBroadcast(payload, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    /** Sends a bare op for this package. */
    static void send(Context context, String op) {
        // Uses this module's own package, task -1, no token and portrait.
        send(context, op, PKG, -1, null, false);
    }

    /**
     * Tells the bound engine over the binder endpoint that a corner-bar gesture
     * was armed. Does nothing when no endpoint is bound.
     */
    static void cornerBarClaim(int device, long downTime) {
        // The endpoint is read once into a local, so a concurrent clear cannot turn it null
        // partway through the call.
        IBinder remote = endpoint;
        if (remote == null) return;
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            // The reader must take the fields in this order: token, lease binder, device int,
            // downTime long.
            data.writeStrongBinder(LEASE);
            data.writeInt(device);
            data.writeLong(downTime);
            // RuntimeException is caught as well, so a failed claim never reaches the gesture code
            // that calls this.
            remote.transact(CORNER_BAR_CLAIM, data, null, android.os.IBinder.FLAG_ONEWAY);
        } catch (android.os.RemoteException | RuntimeException dead) {
            // Best effort: failures are ignored.
        } finally {
            data.recycle();
        }
    }

    /** Asks the backend to publish its status for the given request id. */
    static void requestStatus(Context context, String request) {
        // The request id must be 1 to 128 characters. The STATUS request carries no token or
        // hideRecents.
        if (request == null || request.isEmpty() || request.length() > 128) {
            throw new IllegalArgumentException("status request id");
        }
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "STATUS")
                .putExtra("package", PKG)
                .putExtra("requestId", request));
    }

    /**
     * Prepares predictive back for the task with the given pose and leash.
     * Returns false when the endpoint is gone or the call fails.
     */
    static boolean prepareBack(
            int taskId, String pkg, String token, BackVisual.Pose pose,
            android.view.SurfaceControl dockLeash) {
        // Synchronous (flags 0): the thread blocks until the engine replies.
        IBinder remote = endpoint;
        if (remote == null) return false;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(taskId);
            data.writeString(pkg);
            data.writeString(token);
            // A null pose writes null bounds and radius 0. writeTypedObject records a presence
            // marker, so the reader can tell a null apart.
            data.writeTypedObject(pose == null ? null : pose.bounds(), 0);
            data.writeFloat(pose == null ? 0 : pose.radius());
            data.writeTypedObject(dockLeash, 0);
            // false means the remote did not handle PREPARE_BACK.
            if (!remote.transact(PREPARE_BACK, data, reply, 0)) return false;
            // readException rethrows an error that the remote recorded. The catch turns it into
            // false, and the boolean is read only after a clean reply.
            reply.readException();
            return reply.readBoolean();
        } catch (Exception dead) {
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Prepares a corner swipe with the card bounds and corner radius. */
    static boolean prepareSwipe(int taskId, String pkg, String token,
                                android.graphics.RectF bounds, float radius) {
        // Same layout as prepareBack, with plain bounds and a radius instead of a pose and a dock
        // leash.
        IBinder remote = endpoint;
        if (remote == null) return false;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(taskId);
            data.writeString(pkg);
            data.writeString(token);
            data.writeTypedObject(bounds, 0);
            data.writeFloat(radius);
            if (!remote.transact(PREPARE_SWIPE, data, reply, 0)) return false;
            reply.readException();
            return reply.readBoolean();
        } catch (Exception dead) {
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Sends the swipe gesture that lands the task in the mini window. */
    static void swipeMini(Context context, String packageName, int taskId, String token) {
        // Broadcast rather than binder. The "landing" extra is what sets it apart from back().
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "GESTURE")
                .putExtra("package", packageName)
                .putExtra("taskId", taskId)
                .putExtra("token", token)
                .putExtra("predictiveEntry", true)
                .putExtra("landing", "mini")
                .putExtra("hideRecents", new Config(context).hideRecents()));
    }

    /**
     * One-way and best effort. Only the token is sent, and a missing endpoint or any error is
     * ignored.
     */
    static void cancelBack(String token) {
        IBinder remote = endpoint;
        if (remote == null) return;
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeString(token);
            remote.transact(CANCEL_BACK, data, null, android.os.IBinder.FLAG_ONEWAY);
        } catch (Exception dead) {
            // Best effort: failures are ignored.
        } finally {
            data.recycle();
        }
    }

    /**
     * Synchronous. Returns null when there is no endpoint, the code is unhandled, any step throws,
     * or the reply holds a null transaction.
     */
    static android.view.SurfaceControl.Transaction finishBack(String token) {
        IBinder remote = endpoint;
        if (remote == null) return null;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeString(token);
            if (!remote.transact(FINISH_BACK, data, reply, 0)) return null;
            reply.readException();
            return reply.readTypedObject(
                    android.view.SurfaceControl.Transaction.CREATOR);
        } catch (Exception dead) {
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Sends the predictive back gesture for the task. */
    static void back(Context context, String packageName, int taskId, String token) {
        // Same as swipeMini but without a "landing" extra.
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "GESTURE")
                .putExtra("package", packageName)
                .putExtra("taskId", taskId)
                .putExtra("token", token)
                .putExtra("predictiveEntry", true)
                .putExtra("hideRecents", new Config(context).hideRecents()));
    }

    /**
     * Anchored resize step. Goes over the binder endpoint when bound; otherwise
     * the endpoint is cleared and the request is broadcast.
     */
    static void resizeAt(Context context, String op, String token, float scale, float anchorX, float anchorY,
            boolean rightAnchor, boolean bottomAnchor, long resizeGesture) {
        // Built here instead of through sendRequest, so the broadcast fallback carries no
        // exclusion list, lease or host state.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", op)
                .putExtra("token", token)
                .putExtra("taskId", -1)
                .putExtra("scale", scale)
                .putExtra("anchorX", anchorX)
                .putExtra("anchorY", anchorY)
                .putExtra("anchorRight", rightAnchor)
                .putExtra("anchorBottom", bottomAnchor)
                .putExtra("directScale", true);
        // 0 means no gesture, so the extra is left out. Example: resizeGesture 0 sends no
        // "resizeGesture" key.
        if (resizeGesture != 0) payload.putExtra("resizeGesture", resizeGesture);
        if (transmit(endpoint, payload)) return;
        // Once the endpoint is cleared, later calls go straight to the broadcast until
        // acceptBackend stores a new one.
        endpoint = null; // dead or absent endpoint: fall back to the broadcast
        context.sendBroadcast(payload, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    /** Minimises the window to the given dock side: -1 left, 1 right, as WindowControl.Edge. */
    static void mini(Context context, String token, int edge) {
        // The dock side is passed as an int edge and is not checked here.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL)
                .putExtra("op", "MINI")
                .putExtra("token", token)
                .putExtra("taskId", -1)
                .putExtra("dockSide", edge);
        // Same binder-first, broadcast-fallback path as resizeAt.
        if (transmit(endpoint, payload)) return;
        endpoint = null; // dead or absent endpoint: fall back to the broadcast
        context.sendBroadcast(payload, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Continuous drag control. Goes over the binder endpoint when bound; a dead
     * endpoint is cleared and the request is broadcast instead.
     */
    static void control(Context context, String op, String token, float scale, float x, float y) {
        // Uses taskId -1 and no resize gesture.
        control(context, op, token, -1, scale, x, y);
    }

    /** Drag control for a specific task. */
    static void control(Context context, String op, String token, int taskId, float scale,
                        float x, float y) {
        control(context, op, token, taskId, scale, x, y, 0);
    }

    /** Drag control stamped with the resize gesture it belongs to; 0 means none. */
    static void control(Context context, String op, String token, int taskId, float scale,
                        float x, float y, long resizeGesture) {
        // This payload carries no hideRecents, lease or frame channel on either path.
        Intent payload = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", op).putExtra("token", token)
                .putExtra("taskId", taskId)
                .putExtra("scale", scale).putExtra("x", x).putExtra("y", y);
        if (resizeGesture != 0) payload.putExtra("resizeGesture", resizeGesture);
        if (transmit(endpoint, payload)) return;
        endpoint = null; // dead or absent endpoint: fall back to the broadcast
        context.sendBroadcast(payload, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Hands a contact surface to the bound engine over the binder endpoint only;
     * returns false when there is no endpoint or delivery fails.
     */
    static boolean contactSurface(String token, int taskId,
                                  android.view.SurfaceControl surface,
                                  int width, int height, boolean visible) {
        // There is no setPackage because this payload is never broadcast. The lease is added so
        // the engine sees the sender. A failure here leaves the endpoint in place, unlike the
        // fallback paths.
        Intent payload = new Intent(COMMAND)
                .putExtra("protocol", PROTOCOL).putExtra("op", "CONTACT_SURFACE")
                .putExtra("token", token).putExtra("taskId", taskId)
                .putExtra("contactSurface", surface)
                .putExtra("contactWidth", width).putExtra("contactHeight", height)
                .putExtra("contactShown", visible);
        Bundle extras = new Bundle();
        extras.putBinder("lease", LEASE);
        payload.putExtras(extras);
        return transmit(endpoint, payload);
    }

    /** Removes the legacy notification and its channel. */
    static void clearLegacyNotification(Context context) {
        android.app.NotificationManager notifications =
                context.getSystemService(android.app.NotificationManager.class);
        // Cancels notification id 5 posted without a tag, then deletes the "test" channel. Both
        // calls leave nothing behind if that notification or channel does not exist.
        notifications.cancel(5);
        notifications.deleteNotificationChannel("test");
    }
}
