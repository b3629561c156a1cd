/*
 * Bridges rotation-suggestion requests from two sources, a hooked SystemUI rotation controller and
 * broadcasts from a launcher process, into one host UI reached through SystemUiHost.live. The two
 * static fields record which source currently owns the suggestion the host shows: owner holds the
 * controller instance and pending holds the launcher's proposal binder, and each path clears the
 * other's claim when it takes over. install hooks setRotateSuggestionButtonState inside SystemUI,
 * while connect registers the launcher receiver. The receiver, the binder death callback and the
 * hook's owning branch all run on the main looper, so those reads and writes of the shared fields
 * happen on one thread.
 */
package dev.local.sunwindowdemo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;

final class RotationSuggestion {
    /**
     * Controller instance whose native suggestion the host is showing, or null; it is compared by
     * identity so only that controller's hide request clears the host.
     */
    private static Object owner;
    /**
     * Binder of the launcher proposal the host is showing, or null; every callback compares it
     * with the binder it captured, so a callback left over from an earlier proposal does nothing.
     */
    private static IBinder pending;
    /** Death recipient linked to pending, or null. */
    private static IBinder.DeathRecipient death;

    private RotationSuggestion() {}

    /** Unlinks the death recipient of pending and clears both fields. */
    private static void release() {
        if (pending != null && death != null) {
            try {
                pending.unlinkToDeath(death, 0);
            } catch (NoSuchElementException ignored) {
                // The link is already gone once the binder has died.
            }
        }
        pending = null;
        death = null;
    }

    static void connect(Application application) {
        RotationDiagnostics.connect(application);
        Diagnostics.initialize(application, "systemui");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    // The receiver is exported, so broadcasts from any sender other than the
                    // launcher are dropped here.
                    if (!LauncherTargets.isLauncherUid(application, getSentFromUid())) return;

                    // A "hook" extra is a status report rather than a proposal: it is recorded and
                    // the host re-publishes its rotation settings without changing the shown
                    // suggestion.
                    if (intent.hasExtra("hook")) {
                        RotationDiagnostics.update("launcher_hook", intent.getStringExtra("hook"));
                        if (SystemUiHost.live != null) SystemUiHost.live.publishRotationSettings();
                        return;
                    }

                    IBinder proposal = intent.getExtras() == null
                        ? null : intent.getExtras().getBinder("proposal");
                    if (proposal == null) return;

                    boolean request = intent.getBooleanExtra("shown", false);
                    SystemUiHost host = SystemUiHost.live;
                    RotationDiagnostics.update("request",
                        request ? "Launcher显示请求已命中" : "Launcher撤销请求已命中");
                    if (host == null) {
                        RotationDiagnostics.update("host", "SystemUI宿主未启动");
                        return;
                    }

                    // A withdrawal clears the host only when it names the proposal currently
                    // shown; withdrawing an older binder is a no-op.
                    if (!request) {
                        if (pending == proposal) {
                            release();
                            host.rotationSuggestion(null, null);
                        }
                        return;
                    }

                    // rotate sends code 2 and restore sends code 3 back over the binder, and
                    // together they send at most once, because the first to run clears pending and
                    // the other then fails the identity check.
                    Runnable rotate = () -> {
                        if (pending == proposal) {
                            release();
                            LauncherRotationSuggestion.send(proposal, 2);
                        }
                    };
                    Runnable restore = () -> {
                        if (pending == proposal) {
                            release();
                            LauncherRotationSuggestion.send(proposal, 3);
                        }
                    };
                    // If the launcher process dies, the notification is moved onto the main looper
                    // and hides the host suggestion only while this proposal is still pending.
                    IBinder.DeathRecipient recipient = () -> new Handler(Looper.getMainLooper()).post(() -> {
                        if (pending == proposal) {
                            release();
                            if (SystemUiHost.live != null) SystemUiHost.live.rotationSuggestion(null, null);
                        }
                    });
                    proposal.linkToDeath(recipient, 0);
                    // pending is set once linkToDeath succeeds and before the host is asked; the
                    // death callback is posted to the main looper, so it still matches it.
                    release();
                    pending = proposal;
                    death = recipient;

                    // When the host accepts, the launcher proposal replaces any native one, so
                    // owner is dropped; code 1 acknowledges the display, and if that send fails
                    // the suggestion is withdrawn again. When the host declines, pending is
                    // cleared so the runnables stay inert.
                    if (host.rotationSuggestion(rotate, restore)) {
                        owner = null;
                        if (!LauncherRotationSuggestion.send(proposal, 1)) {
                            release();
                            host.rotationSuggestion(null, null);
                        }
                    } else {
                        release();
                    }
                } catch (Exception exception) {
                    RotationDiagnostics.update("host", "Launcher桥接失败: " + exception.getClass().getSimpleName());
                }
            }
        };
        // RECEIVER_EXPORTED lets the launcher process deliver the broadcast, and the main-looper
        // handler keeps onReceive on the same thread as the hook.
        application.registerReceiver(receiver, new IntentFilter(LauncherRotationSuggestion.ACTION), null,
            new Handler(Looper.getMainLooper()), Context.RECEIVER_EXPORTED);
    }

    /**
     * Resolves a public, non-static getCurrentView on the button's type and rejects it unless it
     * returns a View, so install's catch reports the hook as unavailable.
     */
    static Method currentView(Class<?> buttonType) throws NoSuchMethodException {
        Method method = buttonType.getMethod("getCurrentView");
        if (!View.class.isAssignableFrom(method.getReturnType()) || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException("RotationButton.getCurrentView");
        }
        method.setAccessible(true);
        return method;
    }

    static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        // Every controller member is looked up before hooking, so a missing field or method aborts
        // before any hook is placed.
        try {
            Class<?> controllerType = Class.forName(
                "com.android.systemui.shared.rotation.RotationButtonController", false, loader);
            Method setSuggestion = controllerType.getDeclaredMethod(
                "setRotateSuggestionButtonState", boolean.class, boolean.class);
            Field rotationButton = controllerType.getDeclaredField("mRotationButton");
            Method getCurrentView = currentView(rotationButton.getType());
            Field lastRotation = controllerType.getDeclaredField("mLastRotationSuggestion");
            Field pendingSuggestion = controllerType.getDeclaredField("mPendingRotationSuggestion");
            Field uiHandler = controllerType.getDeclaredField("mUiHandler");
            Field cancelPending = controllerType.getDeclaredField("mCancelPendingRotationProposal");

            setSuggestion.setAccessible(true);
            rotationButton.setAccessible(true);
            getCurrentView.setAccessible(true);
            lastRotation.setAccessible(true);
            pendingSuggestion.setAccessible(true);
            uiHandler.setAccessible(true);
            cancelPending.setAccessible(true);

            module.hook(setSuggestion).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                SystemUiHost host = SystemUiHost.live;
                RotationDiagnostics.update("request",
                    (Boolean) chain.getArg(0) ? "显示请求已命中" : "原生撤销请求已命中");
                // Without a host, or off the main thread, the native button behaves as usual and
                // ownership is left untouched.
                if (host == null || Looper.myLooper() != Looper.getMainLooper()) {
                    RotationDiagnostics.update("host", host == null ? "SystemUI宿主未启动" : "请求不在主线程");
                    return chain.proceed();
                }
                // A hide request clears the host only when this controller owns it, and the native
                // method still runs.
                if (!(Boolean) chain.getArg(0)) {
                    if (owner == chain.getThisObject()) {
                        owner = null;
                        host.rotationSuggestion(null, null);
                    }
                    return chain.proceed();
                }

                Object self = chain.getThisObject();
                Object button = rotationButton.get(self);
                View view = button == null ? null : (View) getCurrentView.invoke(button);
                // Without a view that already has a click listener there is nothing for the host
                // to trigger, so the native button is shown instead.
                if (view == null || !view.hasOnClickListeners()) {
                    RotationDiagnostics.update("host", view == null ? "原生按钮为空" : "原生按钮尚无点击监听");
                    return chain.proceed();
                }
                // The suggestion is captured so a later click fires only if
                // mLastRotationSuggestion is unchanged; if 1 was captured and the controller now
                // holds 3, the click is dropped.
                int proposal = lastRotation.getInt(self);
                Runnable click = () -> {
                    try {
                        if (lastRotation.getInt(self) == proposal) {
                            RotationDiagnostics.update("click", "已调用原生建议动作");
                            view.performClick();
                        }
                    } catch (Exception exception) {
                        log.accept("ROTATION_CLICK_FAILED " + exception);
                    }
                };
                // restore calls the hooked method again with (true, false), which re-enters this
                // hook and either hands the suggestion back to the host or lets the native button
                // show.
                Runnable restore = () -> {
                    try {
                        setSuggestion.invoke(self, true, false);
                    } catch (Exception exception) {
                        log.accept("ROTATION_RESTORE_FAILED " + exception);
                    }
                };
                if (!host.rotationSuggestion(click, restore)) return chain.proceed();
                // This controller takes ownership and any launcher proposal loses it; clearing the
                // pending flag and removing the queued cancel runnable keeps the controller from
                // withdrawing the suggestion behind the host.
                owner = self;
                release();
                pendingSuggestion.setBoolean(self, false);
                ((Handler) uiHandler.get(self)).removeCallbacks((Runnable) cancelPending.get(self));
                // Hide the native button while the suggestion is shown by the host instead.
                return chain.proceed(new Object[] {false, true});
            });

            // Methods on these classes whose names are in the set are deoptimized so their calls
            // reach the hooked method; each class is tried separately, so a missing one is only
            // logged.
            for (String name : new String[] {
                "com.android.systemui.navigationbar.views.NavigationBar",
                "com.android.systemui.navigationbar.views.NavigationBar$3",
                "com.android.systemui.shared.rotation.RotationButtonController",
                "com.android.systemui.shared.rotation.RotationButtonController$$ExternalSyntheticLambda0",
                "com.android.systemui.shared.rotation.RotationButtonController$TaskStackListenerImpl$$ExternalSyntheticLambda0",
            }) {
                try {
                    for (Method method : Class.forName(name, false, loader).getDeclaredMethods()) {
                        if (!Set.of("onHomeRotationEnabled", "disable", "onRecentsAnimationStateChanged",
                            "onRotationProposal", "onViewAttached", "run", "onRotationWatcherChanged",
                            "showAndLogRotationSuggestion").contains(method.getName())) continue;
                        log.accept("ROTATION_DEOPT method=" + name + "#" + method.getName()
                            + " result=" + module.deoptimize(method));
                    }
                } catch (Throwable throwable) {
                    log.accept("ROTATION_DEOPT_UNAVAILABLE " + name + " " + throwable);
                }
            }
            RotationDiagnostics.update("hook", "SystemUI旋转Hook已安装");
            log.accept("ROTATION_SUGGESTION_READY");
        } catch (Throwable throwable) {
            RotationDiagnostics.update("hook", "安装失败: " + throwable.getClass().getSimpleName());
            log.accept("ROTATION_SUGGESTION_UNAVAILABLE " + throwable);
        }
    }
}
