/*
 * Replaces the launcher's rotation suggestion button with a proposal offered to SystemUI. When the
 * controller is asked to show the button, the hook keeps the native button hidden and broadcasts a
 * Proposal binder; SystemUI answers through it to accept, apply or restore. The static state is
 * shared by the hooks, the config receiver and the proposals, and all of it changes on the main
 * looper, with at most one active proposal. A proposal not accepted within a second, or one whose
 * host lease dies, falls back to the native button.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

final class LauncherRotationSuggestion {
    /**
     * CHANNEL is the interface token that send writes and Proposal enforces.
     */
    static final String ACTION = Wire.PKG + ".LAUNCHER_ROTATION", CONFIG = ACTION + ".CONFIG", CHANNEL = ACTION + ".v1";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * connected makes the config receiver register once; remoteReady and hostLease come from
     * SystemUI; restoring lets the setter hook pass its own restore call through.
     */
    private static Context application; private static IBinder hostLease; private static boolean connected, remoteReady, restoring;
    private static Proposal active; private static String hookStatus = "尚未安装";

    /**
     * Can be called repeatedly: the receiver registers only once, but the hook status is broadcast
     * on every call.
     */
    static void connect(Context context) {
        application = context.getApplicationContext();
        Diagnostics.initialize(application, "launcher");
        if (!connected) {
            connected = true;
            application.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    try {
                        if (getSentFromUid() != c.getPackageManager().getApplicationInfo("com.android.systemui", 0).uid) return;
                        remoteReady = i.getBooleanExtra("enabled", false);
                        // A new lease object is adopted and watched for death. The death callback
                        // runs on main and acts only if that lease is still current, so an older
                        // lease dying later changes nothing.
                        IBinder next = i.getExtras() == null ? null : i.getExtras().getBinder("lease");
                        // A dead host lease withdraws any pending proposal.
                        if (next != hostLease) { hostLease = next; if (next != null) next.linkToDeath(() -> main.post(() -> { if (hostLease == next) { remoteReady = false; hostLease = null; if (active != null) active.restore(); } }), 0); }
                        // Turning remote support off sends the active proposal back to the native
                        // button.
                        if (!remoteReady && active != null) active.restore();
                    } catch (Exception ignored) {}
                }
            }, new IntentFilter(CONFIG), null, main, Context.RECEIVER_EXPORTED);
        }
        application.sendBroadcast(new Intent(ACTION).setPackage("com.android.systemui").putExtra("hook", hookStatus), null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Sends a one-way call that carries only the interface token; returns the transact result, or
     * false on RemoteException.
     */
    static boolean send(IBinder binder, int code) {
        Parcel p = Parcel.obtain();
        try { p.writeInterfaceToken(CHANNEL); return binder.transact(code, p, null, IBinder.FLAG_ONEWAY); }
        catch (RemoteException ignored) { return false; }
        finally { p.recycle(); }
    }

    static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        try {
            Class<?> type = Class.forName("com.android.systemui.shared.rotation.RotationButtonController", false, loader);
            Field rotationButton = type.getDeclaredField("mRotationButton"), context = type.getDeclaredField("mContext"), last = type.getDeclaredField("mLastRotationSuggestion");
            Method set = type.getDeclaredMethod("setRotateSuggestionButtonState", boolean.class, boolean.class); Method view = rotationButton.getType().getMethod("getCurrentView"); Method hide = rotationButton.getType().getMethod("hide");
            Field pending = type.getDeclaredField("mPendingRotationSuggestion"); Field ui = type.getDeclaredField("mUiHandler"); Field cancel = type.getDeclaredField("mCancelPendingRotationProposal");
            pending.setAccessible(true); ui.setAccessible(true); cancel.setAccessible(true);
            rotationButton.setAccessible(true); context.setAccessible(true); last.setAccessible(true); set.setAccessible(true);
            // While SystemUI holds a live lease, the suggestion is offered remotely and the native button stays hidden.
            module.hook(set).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                // Calls made during restore or off the main looper run unchanged, because proposal
                // state is kept on main only.
                if (restoring || Looper.myLooper() != Looper.getMainLooper()) return c.proceed();
                Object owner = c.getThisObject(); boolean visible = (Boolean) c.getArg(0);
                // A hide request withdraws this controller's proposal before the original runs.
                if (!visible) { if (active != null && active.owner == owner) { Proposal p = active; active = null; p.publish(false); } return c.proceed(); }
                Context appContext = (Context) context.get(owner); if (!connected) connect(appContext);
                if (!remoteReady || hostLease == null || !hostLease.isBinderAlive()) return c.proceed();
                Object button = rotationButton.get(owner); View v = button == null ? null : (View) view.invoke(button);
                // A click listener is required because applying the rotation is done by clicking
                // the view.
                if (v == null || !v.hasOnClickListeners()) return c.proceed();
                // A newer suggestion replaces the older proposal, which is withdrawn first.
                if (active != null) active.publish(false);
                // The constructor records the controller's current last suggestion so code 2 can
                // tell whether it has since changed.
                Proposal proposal = new Proposal(appContext, owner, button, v, hide, set, last); active = proposal;
                // The controller's pending flag is cleared and its scheduled cancel callback
                // removed while the proposal is handled remotely.
                pending.setBoolean(owner, false); ((Handler) ui.get(owner)).removeCallbacks((Runnable) cancel.get(owner));
                // The original runs with first argument false, so the native button is not shown.
                Object result = c.proceed(new Object[]{false, true});
                try { proposal.publish(true); } catch (RuntimeException e) { proposal.restore(); return result; }
                // Fall back to the native button if SystemUI does not accept in time.
                main.postDelayed(() -> { if (active == proposal && !proposal.accepted) proposal.restore(); }, 1000);
                return result;
            });
            // Destroying the controller withdraws its proposal.
            Method destroy = type.getDeclaredMethod("onDestroy");
            module.hook(destroy).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                if (active != null && active.owner == c.getThisObject()) { Proposal p = active; active = null; p.publish(false); }
                return c.proceed();
            });
            // Every other method is deoptimized so that calls to the setter from inside the
            // controller pass through the hook instead of an inlined copy.
            for (Method method : type.getDeclaredMethods()) if (!method.equals(set)) module.deoptimize(method);
            // A missing nested class is logged and skipped and does not stop the install.
            for (String suffix : new String[]{"$TaskStackListenerImpl", "$$ExternalSyntheticLambda0", "$TaskStackListenerImpl$$ExternalSyntheticLambda0"})
                try { for (Method method : Class.forName(type.getName() + suffix, false, loader).getDeclaredMethods()) module.deoptimize(method); }
                catch (Throwable unavailable) { log.accept("LAUNCHER_ROTATION_DEOPT_UNAVAILABLE " + suffix + " " + unavailable); }
            // The status string reaches SystemUI on the next connect.
            hookStatus = "Launcher旋转Hook已安装"; log.accept("LAUNCHER_ROTATION_READY");
        } catch (Throwable t) {
            hookStatus = "Launcher安装失败: " + t.getClass().getSimpleName(); log.accept("LAUNCHER_ROTATION_UNAVAILABLE " + t);
        }
    }

    /**
     * Its binder identity is the proposal handle SystemUI calls back on.
     */
    private static final class Proposal extends Binder {
        final Context context; final Object owner, button; final View view; final Method hide, state; final Field target; final int rotation, systemUiUid; boolean accepted;
        Proposal(Context context, Object owner, Object button, View view, Method hide, Method state, Field target) throws Exception {
            this.context = context; this.owner = owner; this.button = button; this.view = view; this.hide = hide; this.state = state; this.target = target; rotation = target.getInt(owner); systemUiUid = context.getPackageManager().getApplicationInfo("com.android.systemui", 0).uid;
        }
        // Codes from SystemUI: 1 accept, 2 apply the rotation, 3 restore the native button.
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Callers other than SystemUI, and codes outside 1 to 3, are refused.
            if (Binder.getCallingUid() != systemUiUid || code < 1 || code > 3) return false;
            // The token must match and no payload may follow. Work is posted to main and skipped
            // once this proposal is no longer active.
            data.enforceInterface(CHANNEL); data.enforceNoDataAvail(); main.post(() -> {
                if (active != this) return;
                // Code 1 hides the native button. Code 2 clicks only if the suggestion still
                // equals the snapshot: a snapshot of 1 with a current value of 3 clicks nothing
                // but still ends the proposal.
                try { if (code == 1) { accepted = true; hide.invoke(button); } else if (code == 2) { active = null; if (target.getInt(owner) == rotation) view.performClick(); } else restore(); }
                catch (Exception e) { active = null; }
            });
            return true;
        }
        void restore() {
            // restoring makes the setter hook let this call through, so it shows the native button
            // and does not propose again.
            if (active != this) return; active = null; restoring = true;
            try { state.invoke(owner, true, false); } catch (Exception ignored) {} finally { restoring = false; }
            publish(false);
        }
        /**
         * The broadcast carries this binder and a shown flag; false withdraws the offer.
         */
        void publish(boolean available) { Bundle b = new Bundle(); b.putBinder("proposal", this); context.sendBroadcast(new Intent(ACTION).setPackage("com.android.systemui").putExtras(b).putExtra("shown", available), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()); }
    }
}
