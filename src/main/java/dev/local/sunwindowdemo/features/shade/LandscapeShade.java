/*
 * Forces SystemUI's notification shade into its split layout when the user setting is on, by
 * hooking whichever shade implementation the host has. install picks a path once: the legacy
 * split-shade controller hook, the compose shade layout, or both, and undoes every hook if any
 * step throws. connect then, on the main thread, creates a worker that reads the setting over a
 * content provider call and listens for a change broadcast. Each read posts its result back to the
 * main thread, which toggles enabled and calls refresh so the remembered panels and the compose
 * layout re-evaluate.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class LandscapeShade {
    /**
     * Main-thread handler; panels, enabled changes, retries and refreshes all run through it, so
     * panels needs no locking.
     */
    private static Handler main;
    /**
     * Single-thread executor created in connect; load must not run before it exists.
     */
    private static ExecutorService worker;
    private static Method updateResources;
    /**
     * Set once in connect; a non-null value marks the process as already connected.
     */
    private static Context context;
    /**
     * Weak references so panel controllers can still be collected; remember adds to it and refresh
     * prunes it.
     */
    private static final List<WeakReference<Object>> panels = new ArrayList<>();
    /**
     * Every hook installed so far, kept so a failing install can unhook all of them.
     */
    private static final List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    /**
     * Makes install a one-shot even if it fails.
     */
    private static boolean attempted;
    /**
     * ready gates every forced decision and every load, enabled is the last user setting read, and
     * configLogged limits the live config line to one.
     */
    private static volatile boolean enabled, ready, configLogged;
    private static Consumer<String> logger = ignored -> {
    };
    /**
     * Last logged decision string, so the shouldUse hook logs only when its inputs or result
     * change.
     */
    private static String lastDecision = "";
    /**
     * Pairs of class suffix under com.android.systemui and method name that deoptimizeCallers
     * deoptimizes; the first two entries are required, the rest are optional.
     */
    static final String[][] CALLERS = {
        {"shade.QuickSettingsControllerImpl", "updateResources"},
        {"shade.NotificationsQSContainerController", "updateResources"},
        {"media.controls.ui.controller.KeyguardMediaController", "updateResources$5"},
        {"media.controls.ui.controller.MediaHierarchyManager", "updateConfiguration$3"},
        {"shade.transition.LargeScreenShadeInterpolatorImpl$2", "onConfigChanged"},
        {"statusbar.AbstractLockscreenShadeTransitionController$1", "onConfigChanged"},
        {"statusbar.LockscreenShadeTransitionController", "updateResources$6"},
        {"statusbar.notification.stack.NotificationStackScrollLayout", "updateSplitNotificationShade"},
        {"statusbar.notification.stack.domain.interactor.SharedNotificationContainerInteractor$special$$inlined$map$1$2", "emit"},
        {"statusbar.notification.stack.ui.viewbinder.SharedNotificationContainerBinder$$ExternalSyntheticLambda0", "invoke"},
        {"statusbar.policy.RemoteInputQuickSettingsDisabler", "onConfigChanged"},
    };
    /**
     * Classes whose constructors are all deoptimized on a best-effort basis.
     */
    static final String[] CONSTRUCTORS = {
        "shade.NotificationPanelViewController",
        "shade.QuickSettingsControllerImpl",
        "shade.transition.LargeScreenShadeInterpolatorImpl",
        "statusbar.AbstractLockscreenShadeTransitionController",
        "statusbar.policy.RemoteInputQuickSettingsDisabler",
    };
    /**
     * One shared instance so removeCallbacks in load can cancel a pending retry before scheduling
     * the next.
     */
    private static final Runnable retryLoad = LandscapeShade::load;

    private LandscapeShade() { }

    /**
     * Synchronized with attempted so concurrent or repeated calls install at most once; log
     * becomes the sink for note.
     */
    public static synchronized void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        if (attempted) return;
        attempted = true;
        logger = log;
        try {
            Class<?> controller;
            final Method shouldUse;
            Boolean scene;
            try {
                controller = Class.forName("com.android.systemui.statusbar.policy.SplitShadeStateControllerImpl", false, loader);
                shouldUse = controller.getDeclaredMethod("shouldUseSplitNotificationShade", Resources.class);
                scene = null;
            } catch (ClassNotFoundException | NoSuchMethodException missingLegacy) {
                main = new Handler(Looper.getMainLooper());
                ComposeShadeLayout.install(module, loader, hooks,
                    resources -> ready && forceSplit(enabled, new Configuration(resources.getConfiguration())));
                ready = true;
                note("SHADE_READY hydrated repository");
                return;
            }
            try { // Absence is capability evidence; signature drift fails closed.
                Method flag = Class.forName("com.android.systemui.scene.shared.flag.SceneContainerFlag",
                    false, loader).getDeclaredMethod("isEnabled");
                // Requires a static method returning boolean, so the reflective call with a null
                // receiver and the Boolean cast are valid; any other shape aborts the whole
                // install.
                if (flag.getReturnType() != boolean.class || !Modifier.isStatic(flag.getModifiers()))
                    throw new IllegalStateException("scene flag signature");
                flag.setAccessible(true);
                scene = (Boolean) flag.invoke(null);
                if (scene != null) note("SHADE_SCENE_FLAG " + scene);
            } catch (ClassNotFoundException | NoSuchMethodException missingFlag) {
                note("SHADE_SCENE_FLAG_UNAVAILABLE " + missingFlag.getClass().getSimpleName());
            }
            main = new Handler(Looper.getMainLooper());
            // Scene container on: only the compose layout applies, and failing to install it
            // aborts with a rollback.
            if (Boolean.TRUE.equals(scene)) {
                if (!installCompose(module, loader))
                    throw new IllegalStateException("Scene shade repository unavailable");
                ready = true;
                note("SHADE_READY scene repository");
                return;
            }
            // Legacy path: the controller hooks are required, while installCompose only logs its
            // own failure and returns false.
            installLegacy(module, loader, controller, shouldUse);
            if (!Boolean.TRUE.equals(scene)) installCompose(module, loader);
            ready = true;
            note("SHADE_READY legacy controller");
        } catch (Throwable failure) {
            ready = false; enabled = false;
            for (XposedInterface.HookHandle hook : hooks)
                try { hook.unhook(); } catch (Throwable ignored) { }
            hooks.clear();
            note("SHADE_UNAVAILABLE " + failure);
        }
    }
    /**
     * Collects hooks in a local list so a partial install can be unwound without touching hooks
     * installed earlier.
     */
    private static boolean installCompose(XposedModule module, ClassLoader loader) {
        List<XposedInterface.HookHandle> composeHooks = new ArrayList<>();
        try {
            ComposeShadeLayout.install(module, loader, composeHooks,
                resources -> ready && forceSplit(enabled, new Configuration(resources.getConfiguration())));
            // Published only after the whole install succeeded.
            hooks.addAll(composeHooks);
            return true;
        } catch (Throwable unavailable) {
            for (XposedInterface.HookHandle hook : composeHooks)
                try { hook.unhook(); } catch (Throwable ignored) { }
            note("SHADE_COMPOSE_UNAVAILABLE " + unavailable.getClass().getSimpleName());
            return false;
        }
    }
    private static void installLegacy(XposedModule module, ClassLoader loader, Class<?> controller,
        Method shouldUse) throws Exception {
        Class<?> panel = Class.forName("com.android.systemui.shade.NotificationPanelViewController",
            false, loader);
        updateResources = panel.getDeclaredMethod("updateResources");
        Field splitController = panel.getDeclaredField("mSplitShadeStateController");
        Field resources = panel.getDeclaredField("mResources");
        // The panel's controller field must share a type hierarchy with the hooked controller
        // class in either direction.
        boolean compatible = splitController.getType() == controller
            || splitController.getType().isAssignableFrom(controller)
            || controller.isAssignableFrom(splitController.getType());
        if (shouldUse.getReturnType() != boolean.class || Modifier.isStatic(shouldUse.getModifiers())
            || updateResources.getReturnType() != void.class
            || Modifier.isStatic(updateResources.getModifiers())
            || !compatible || resources.getType() != Resources.class)
            throw new NoSuchMethodException("legacy shade signatures");
        updateResources.setAccessible(true);

        // Every real resource update records its panel so refresh can call updateResources on it
        // later.
        hooks.add(module.hook(updateResources).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> { Object result = chain.proceed(); remember(chain.getThisObject()); return result; }));

        for (Constructor<?> constructor : panel.getDeclaredConstructors())
            hooks.add(module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed(); Object instance = chain.getThisObject();
                    // Posted to the main thread because constructors can run elsewhere; a panel
                    // created while enabled is refreshed at once.
                    main.post(() -> { remember(instance); if (enabled) refresh(); });
                    return result;
                }));
        hooks.add(module.hook(shouldUse).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
                Object original = chain.proceed();
                boolean force = false;
                // Reads the configuration of the Resources argument, so the decision follows the
                // orientation and width the host is asking about.
                Configuration configuration = ((Resources) chain.getArg(0)).getConfiguration();
                if (ready && forceSplit(enabled, configuration)) force = true;
                // For example enabled true, landscape (orientation 2) and width 900 give
                // "true/2/900/true" when ShadePolicy allows forcing.
                String decision = enabled + "/" + configuration.orientation + "/" + configuration.screenWidthDp + "/" + force;
                if (!decision.equals(lastDecision)) { lastDecision = decision; note("SHADE_DECISION " + decision); }
                // Forcing can only turn the split on; when not forced the host's own answer is
                // returned unchanged.
                return force ? true : original;
            }));
        // Also deoptimizes callers so their calls reach the hooked methods instead of inlined
        // copies.
        if (!module.deoptimize(updateResources)) throw new IllegalStateException("shade update deoptimize");
        deoptimizeCallers(module, loader);
    }

    private static void deoptimizeCallers(XposedModule module, ClassLoader loader) throws Exception {
        for (int i = 0; i < CALLERS.length; i++) {
            String[] caller = CALLERS[i];
            try {
                Class<?> owner = Class.forName("com.android.systemui." + caller[0], false, loader);
                // Picks the parameter types for the method: Configuration for onConfigChanged,
                // (Object, Continuation) for emit, (Object, Object) for invoke, and none
                // otherwise.
                Class<?>[] parameters = switch (caller[1]) {
                    case "onConfigChanged" -> new Class<?>[]{Configuration.class};
                    case "emit" -> new Class<?>[]{Object.class,
                        Class.forName("kotlin.coroutines.Continuation", false, loader)};
                    case "invoke" -> new Class<?>[]{Object.class, Object.class};
                    default -> new Class<?>[0];
                };
                if (!module.deoptimize(owner.getDeclaredMethod(caller[1], parameters)))
                    throw new IllegalStateException("deoptimize returned false");
            } catch (Exception failure) {
                // Indexes 0 and 1, the two updateResources callers, abort the legacy install;
                // later entries are only logged.
                if (i < 2) throw failure;
                note("SHADE_CALLER_UNAVAILABLE " + caller[0] + " " + failure.getClass().getSimpleName());
            }
        }
        for (String name : CONSTRUCTORS)
            try {
                for (Constructor<?> constructor : Class.forName("com.android.systemui." + name, false, loader).getDeclaredConstructors())
                    if (!module.deoptimize(constructor)) note("SHADE_CONSTRUCTOR_DEOPT_SKIPPED " + name);
            } catch (Exception ignored) {
                note("SHADE_CONSTRUCTOR_DEOPT_SKIPPED " + name);
            }
    }

    /**
     * The user switch short-circuits: when off, ShadePolicy is never consulted.
     */
    static boolean forceSplit(boolean userEnabled, Configuration configuration) {
        return userEnabled && ShadePolicy.forceSplit(true, configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            configuration.screenWidthDp);
    }

    /**
     * Does nothing unless install succeeded and the app is SystemUI itself.
     */
    public static void connect(Application app) {
        if (!ready || !"com.android.systemui".equals(app.getPackageName())) return;
        main.post(() -> {
            // Repeated connect calls are ignored after the first one posted.
            if (context != null) return;
            context = app; note("SHADE_CONNECTED");
            worker = Executors.newSingleThreadExecutor();
            try {
                app.registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context receiverContext, Intent intent) {
                        // Only this action is handled, and only when the sender's uid equals the
                        // module package's uid; a lookup failure is logged as a rejection.
                        if (!"dev.nativecomplements.module.SHADE_CHANGED".equals(intent.getAction())) return;
                        try {
                            int moduleUid = receiverContext.getPackageManager()
                                .getApplicationInfo(ModuleIdentity.CURRENT.packageName(), 0).uid;
                            if (getSentFromUid() == moduleUid) load();
                        } catch (Exception ignored) { note("SHADE_SENDER_REJECTED"); }
                    }
                }, new IntentFilter("dev.nativecomplements.module.SHADE_CHANGED"), null, main, Context.RECEIVER_EXPORTED);
                // Initial read right after registering, so the setting is known before any
                // broadcast arrives.
                load();
            } catch (Exception failure) {
                // If registration fails, forcing is turned off and the layout restored.
                enabled = false; refresh();
                note("SHADE_CONNECT_FAILED " + failure.getClass().getSimpleName());
            }
        });
    }

    /**
     * Reads the setting off the main thread and applies it on the main thread; until a live result
     * arrives it retries after host.retryDelay, given a 3000 ms default.
     */
    private static void load() {
        if (!ready) return;
        worker.execute(() -> {
            HostSnapshot host = HostSnapshot.open(context, "shade");
            HostSnapshot.Result result = host.read(() -> context.getContentResolver().call(
                Uri.parse("content://dev.nativecomplements.module.shade"), "read", null, null));
            if (result.report()) note("SHADE_SETTINGS " + result.summary());
            // A missing config or missing key counts as disabled.
            boolean on = result.config() != null && result.config().getBoolean("enabled", false);
            boolean live = result.live();
            long retry = host.retryDelay(3_000L);
            main.post(() -> {
                if (!ready) return;
                // Only a real change in the setting triggers refresh; repeated identical reads are
                // cheap.
                boolean changed = on != enabled;
                if (changed) { enabled = on; refresh(); }
                // Logs on a change, when the snapshot asks for a report, or on the first live
                // read.
                if (changed || result.report() || live && !configLogged)
                    note("SHADE_CONFIG enabled=" + enabled + " panels=" + panels.size() + " live=" + live);
                if (live) configLogged = true;
                main.removeCallbacks(retryLoad);
                if (!live) main.postDelayed(retryLoad, retry);
            });
        });
    }
    /**
     * Adds a panel at most once, compared by identity, pruning collected entries while scanning;
     * calls from other threads are re-posted to the main thread.
     */
    private static void remember(Object panel) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> remember(panel)); return; }
        for (var iterator = panels.iterator(); iterator.hasNext(); ) {
            Object other = iterator.next().get();
            if (other == null) iterator.remove(); else if (other == panel) return;
        }
        panels.add(new WeakReference<>(panel));
    }
    /**
     * Copies live panels to strong references first so none are collected mid-loop, then
     * re-evaluates the compose layout and each legacy panel.
     */
    private static void refresh() {
        List<Object> live = new ArrayList<>();
        for (var iterator = panels.iterator(); iterator.hasNext(); ) {
            Object panel = iterator.next().get();
            if (panel == null) iterator.remove(); else live.add(panel);
        }
        try {
            // The compose refresh reads the current configuration, so its resources predicate sees
            // the new enabled value.
            if (context != null) ComposeShadeLayout.refresh(context.getResources().getConfiguration());
        } catch (Exception composeFailure) {
            // On compose failure, forcing is disabled and the refresh is repeated so the layout
            // falls back to unforced.
            enabled = false; ready = false;
            try {
                if (context != null) ComposeShadeLayout.refresh(context.getResources().getConfiguration());
            } catch (Exception ignored) { }
            note("SHADE_COMPOSE_REFRESH_FAILED " + composeFailure.getClass().getSimpleName());
        }
        for (Object panel : live) {
            // Panels are only added by the legacy hooks, so this loop is empty when only the
            // compose path was installed.
            try { updateResources.invoke(panel); } catch (Exception failure) {
                // On the first failing panel, forcing stops, the compose layout and every panel
                // are re-evaluated unforced, and the loop ends.
                enabled = false; ready = false;
                try { if (context != null) ComposeShadeLayout.refresh(context.getResources().getConfiguration()); } catch (Exception ignored) { }
                for (Object restored : live) try { updateResources.invoke(restored); } catch (Exception ignored) { }
                note("SHADE_REFRESH_FAILED restart SystemUI manually: " + failure.getClass().getSimpleName());
                return;
            }
        }
    }
    /**
     * Logging never throws back into hooks or the main thread.
     */
    private static void note(String line) { try { logger.accept(line); } catch (Throwable ignored) { } }
}
