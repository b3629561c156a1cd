/*
 * Runs in two processes to let SystemUI borrow the launcher's back-animation surface. In the
 * launcher, install hooks applyTransform to record the latest Pose (task, bounds, scaled radius,
 * time, leash), and publish broadcasts the endpoint binder to SystemUI. SystemUI keeps that binder
 * via receive, then calls pose(task) to read bounds and radius, or claim(task) to have the
 * launcher hide the leash. A claim makes later transforms keep the leash hidden for 2500 ms, and
 * the onCancelFinished hook ends the claim and may restore launcher depth. publish must precede
 * receive, and receive must precede pose or claim.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceControl;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Cross-process read/claim channel for the launcher back-animation leash. */
final class BackVisual {
    /**
     * Broadcast action carrying the endpoint; receive ignores intents with any other action.
     */
    static final String STATE = Wire.PKG + ".BACK_VISUAL";
    /**
     * Interface token written by pose and claim and enforced by endpoint, so both sides must use
     * the same string.
     */
    static final String CHANNEL = STATE + ".v1";
    /**
     * Endpoint binder held on the SystemUI side; while null, pose returns null and claim does
     * nothing.
     */
    private static volatile IBinder remote;
    /**
     * Task id hidden by a successful claim, or -1 when none; both hooks compare it with the
     * current back target's task.
     */
    private static volatile int claimed = -1;
    private static volatile long claimedAt;
    private static volatile Pose current;
    /**
     * Stays -1 until publish resolves SystemUI's uid, and while negative the endpoint refuses
     * every read and claim.
     */
    private static volatile int systemUiUid = -1;

    private static final Binder endpoint = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 reads the pose and code 2 claims it; any other code gets the default Binder
            // handling.
            if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
            // Returning false without writing a reply makes the caller's transact return false,
            // which pose turns into null.
            if (systemUiUid < 0 || getCallingUid() != systemUiUid || reply == null) return false;
            data.enforceInterface(CHANNEL);
            int task = data.readInt();
            data.enforceNoDataAvail();
            Pose pose = current;
            // A read needs a pose under 600 ms old: recorded at 1000 and queried at 1500, the age
            // is 500 and passes, but at 1700 it fails. A claim skips the age check, but still
            // needs the same task and a valid leash.
            boolean ok = pose != null && pose.task == task && (code == 2 || SystemClock.elapsedRealtime() - pose.time < 600)
                    && pose.leash.isValid();

            // Hides the leash at once and stamps claimedAt, which opens the 2500 ms window both
            // hooks check.
            if (ok && code == 2) {
                claimed = task;
                claimedAt = SystemClock.elapsedRealtime();
                try (android.view.SurfaceControl.Transaction tx = new android.view.SurfaceControl.Transaction()) {
                    tx.setAlpha(pose.leash, 0f).apply();
                } catch (RuntimeException cleanupUnavailable) {
                    // If the transaction throws, the claim is undone and the reply reports false.
                    ok = false;
                    claimed = -1;
                }
            }

            // The reply is an exception header, a boolean, then, for reads only, bounds and
            // radius; pose reads them in that order.
            reply.writeNoException();
            reply.writeBoolean(ok);
            if (ok && code == 1) {
                reply.writeTypedObject(pose.bounds, 0);
                reply.writeFloat(pose.radius);
            }
            return true;
        }
    };

    /**
     * On the SystemUI side leash is null and time is the local receive time, since only bounds and
     * radius cross the binder.
     */
    record Pose(int task, RectF bounds, float radius, long time, android.view.SurfaceControl leash) {}

    /**
     * All fields and methods are resolved before hooking, and any failure unhooks what was already
     * installed, so either both hooks stay or none.
     */
    static void install(XposedModule module, ClassLoader loader) {
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Class<?> controller = Class.forName("com.android.quickstep.LauncherBackAnimationController", false, loader);
            Field target = field(controller, "mBackTarget"), launcher = field(controller, "mLauncher");
            Field startField = field(controller, "mStartRect");
            Class<?> targetType = target.getType();
            Field id = field(targetType, "taskId"), leash = field(targetType, "leash");

            Method transform = controller.getDeclaredMethod("applyTransform", RectF.class, float.class);
            transform.setAccessible(true);
            Method finish = controller.getDeclaredMethod("onCancelFinished");
            finish.setAccessible(true);
            hooks.add(module.hook(transform).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object t = target.get(chain.getThisObject());
                    if (t != null) {
                        int task = id.getInt(t);
                        android.view.SurfaceControl taskLeash = (android.view.SurfaceControl) leash.get(t);
                        // Copying keeps the stored pose unchanged if the caller later mutates the
                        // same RectF.
                        RectF bounds = new RectF((RectF) chain.getArg(0));
                        if (taskLeash != null && taskLeash.isValid() && !bounds.isEmpty()) {
                            Rect start = (Rect) startField.get(chain.getThisObject());
                            // Corner radius scaled from the start rect to the current bounds.
                            float rawRadius = (Float) chain.getArg(1) * bounds.width() / Math.max(1, start.width());
                            // With a radius argument of 40, bounds 540 wide and a start rect 1080
                            // wide, rawRadius is 40 × 540 / 1080 = 20; Math.max keeps a zero-width
                            // start from dividing by zero.
                            current = new Pose(task, bounds, rawRadius, SystemClock.elapsedRealtime(), taskLeash);
                            // Within 2500 ms of the last claim, every transform of the claimed
                            // task hides the leash again.
                            boolean claimActive = SystemClock.elapsedRealtime() - claimedAt < 2500;
                            if (claimed == task && claimActive) try (android.view.SurfaceControl.Transaction tx = new android.view.SurfaceControl.Transaction()) {
                                tx.setAlpha(taskLeash, 0f).apply();
                            }
                        }
                    }
                } catch (Throwable ignored) { }
                return result;
            }));

            hooks.add(module.hook(finish).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Ownership is decided from the back target as it stands before the original
                // method runs.
                Object t = target.get(chain.getThisObject());
                boolean owned = t != null && claimed == id.getInt(t) && SystemClock.elapsedRealtime() - claimedAt < 2500;
                Object result = chain.proceed();
                // Clearing both makes later reads and claims fail until a new transform records a
                // pose.
                if (owned) {
                    claimed = -1;
                    current = null;
                    try {
                        Object activity = launcher.get(chain.getThisObject());

                        Class<?> stateType = Class.forName("com.android.launcher3.LauncherState", false, loader);

                        Object normal = stateType.getField("NORMAL").get(null);

                        boolean normalState = false;

                        // Finds isInState by name and by a parameter type that accepts NORMAL;
                        // with no match, normalState stays false and depth is left alone.
                        for (Method predicate : activity.getClass().getMethods()) if (predicate.getName().equals("isInState") && predicate.getParameterCount() == 1

                                && predicate.getParameterTypes()[0].isInstance(normal)) {

                            normalState = (Boolean) predicate.invoke(activity, normal); break;

                        }

                        Object workspace = field(activity.getClass(), "mWorkspace").get(activity);
                        if (normalState && !field(workspace.getClass(), "mOverlayShown").getBoolean(workspace)) {

                            Object depth = field(activity.getClass(), "mDepthController").get(activity);

                            Method set = null;

                            // Picks a setState overload that accepts NORMAL, and prefers the one
                            // whose parameter is exactly LauncherState over a broader supertype.
                            for (Method overload : depth.getClass().getMethods()) if (overload.getName().equals("setState") && overload.getParameterCount() == 1

                                    && overload.getParameterTypes()[0].isInstance(normal) && (set == null || overload.getParameterTypes()[0] == stateType)) set = overload;

                            if (set != null) set.invoke(depth, normal);

                        }

                    } catch (Throwable absent) {

                        // The claim is already cleared here, so a failed depth restore only logs
                        // the exception's class.
                        Log.w("NativeComplements", "BACK_DEPTH_RESTORE_SKIPPED " + absent.getClass().getSimpleName());

                    }
                }
                return result;
            }));
        } catch (Throwable unavailable) {
            for (XposedInterface.HookHandle hook : hooks) try { hook.unhook(); } catch (Throwable ignored) { }
            Log.w("NativeComplements", "BACK_VISUAL_UNAVAILABLE");
        }
    }

    /**
     * Records SystemUI's uid for the endpoint's caller check, then sends the binder only to the
     * SystemUI package, with the sender identity shared so the receiver gets the sending uid. If
     * the lookup throws, the uid stays -1.
     */
    static void publish(Context c) {
        try {
            ApplicationInfo sui = c.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            systemUiUid = sui.uid;
            Bundle b = new Bundle(); b.putBinder("channel", endpoint);
            c.sendBroadcast(new Intent(STATE).setPackage("com.android.systemui").putExtras(b),
                    null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        } catch (Exception ignored) { }
    }
    /**
     * Accepts only the STATE action from a uid that LauncherTargets.isLauncherUid approves; a
     * matching intent without extras clears remote, and a later broadcast replaces it.
     */
    static void receive(Context c, Intent i, int uid) {
        try { if (STATE.equals(i.getAction()) && LauncherTargets.isLauncherUid(c, uid))
            remote = i.getExtras() == null ? null : i.getExtras().getBinder("channel"); }
        catch (Exception ignored) { }
    }
    /**
     * Returns null when there is no remote, when transact returns false, on a false verdict, on
     * null bounds or on any exception; both parcels are always recycled.
     */
    static Pose pose(int task) {
        IBinder r = remote; if (r == null) return null;
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeInterfaceToken(CHANNEL); in.writeInt(task);
            if (!r.transact(1, in, out, 0)) return null;
            out.readException(); if (!out.readBoolean()) return null;
            RectF bounds = out.readTypedObject(RectF.CREATOR); float radius = out.readFloat();
            return bounds == null ? null : new Pose(task, bounds, radius, SystemClock.elapsedRealtime(), null);
        } catch (Exception ignored) { return null; } finally { in.recycle(); out.recycle(); }
    }
    /**
     * The verdict is read and dropped, so the caller never learns whether the claim succeeded.
     */
    static void claim(int task) {
        IBinder r = remote; if (r == null) return;
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeInterfaceToken(CHANNEL); in.writeInt(task);
            if (r.transact(2, in, out, 0)) { out.readException(); out.readBoolean(); }
        } catch (Exception ignored) { } finally { in.recycle(); out.recycle(); }
    }
    /**
     * Walks up the superclass chain, so inherited private fields are found, and throws
     * NoSuchFieldException when no class declares the name.
     */
    private static Field field(Class<?> c, String n) throws Exception {
        while (c != null) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(n);
    }
}
