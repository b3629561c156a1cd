/*
 * Rewrites the signal level that SystemUI's mobile drawables display. It does this with libxposed
 * hooks and reflection into SystemUI internals. Telephony callbacks record the latest strength,
 * service state and non-terrestrial flag per subscription in RADIOS. While the icon binder's emit
 * runs, a thread-local Binding lets the Drawable.setLevel hook recognise the drawable and
 * subscription being painted, and each painted drawable's native level is kept in PAINTS so REDRAW
 * can recompute it later. install must run first to place the hooks; connect then loads the enable
 * flag from settings. Stacked dual-SIM Compose icons use a separate render hook that is
 * invalidated through a snapshot int state.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.ModuleIdentity;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class SignalDisplay {
    /**
     * All redraws, settings retries and the settings broadcast receiver run on the main looper
     * through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed by subscription id and guarded by synchronizing on the map itself. Entries whose
     * owning repository has been collected are purged on every update.
     */
    private static final Map<Integer, Radio> RADIOS = new HashMap<>();
    /**
     * Guarded by synchronizing on the list itself. It holds at most 32 entries, which remember
     * enforces, and holds drawables only weakly.
     */
    private static final List<Paint> PAINTS = new ArrayList<>();
    /**
     * Non-null only while an emit call is running on this thread. The setLevel hook reads it to
     * decide whether a level belongs to a tracked mobile drawable.
     */
    private static final ThreadLocal<Binding> BINDING = new ThreadLocal<>();
    private static final List<XposedInterface.HookHandle> HOOKS = new ArrayList<>();
    /**
     * True only while REDRAW runs on this thread; redrawing() exposes it to other hooks.
     */
    private static final ThreadLocal<Boolean> REDRAWING = new ThreadLocal<>();
    /**
     * Resolved in install. installBinder treats these and signalDrawable being non-null as its
     * preflight.
     */
    private static Method primary;
    private static Method emergencyOnly;
    private static Class<?> signalDrawable;
    private static Class<?> cellular;
    /**
     * Volatile because the settings worker thread writes it while main and binder threads read it
     * in adjusted.
     */
    private static volatile boolean enabled;
    /**
     * Set before any lookup, so a failed install is never retried.
     */
    private static boolean installed;
    private static boolean connected;
    private static boolean stackedSeen;
    private static boolean stackedApplied;
    private static boolean stackedFailure;
    /**
     * Assigned only after the stacked install fully succeeds; REDRAW skips the revision bump while
     * it is null.
     */
    private static Object stackedRevision;
    private static Method stackedRevisionRead;
    private static Method stackedRevisionWrite;
    private static Consumer<String> log = ignored -> {
    };

    private SignalDisplay() {
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        return StackedSignalTargets.field(owner, name);
    }

    /**
     * Resolves the methods in order: hidden telephony methods, SystemUI binder classes and fields,
     * then the emit and setLevel hooks, deoptimization of emit, and the three callback hooks per
     * repository. Any Throwable unhooks everything gathered so far and falls back to
     * installBinder. installStacked runs on both the success and the fallback path.
     */
    public static synchronized void install(XposedModule module, ClassLoader loader,
                                            Consumer<String> logger) {
        if (installed) return;
        installed = true;
        log = logger;
        try {
            primary = SignalStrength.class.getDeclaredMethod("getPrimary");
            primary.setAccessible(true);
            // A same-named method with a different return type is treated as missing, so the whole
            // path falls back.
            if (primary.getReturnType() != CellSignalStrength.class)
                throw new NoSuchMethodException("primary");
            emergencyOnly = ServiceState.class.getDeclaredMethod("isEmergencyOnly");
            emergencyOnly.setAccessible(true);
            if (emergencyOnly.getReturnType() != boolean.class)
                throw new NoSuchMethodException("emergency state");
            signalDrawable = Class.forName(
                    "com.android.settingslib.graph.SignalDrawable", false, loader);
            cellular = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.domain.model."
                            + "SignalIconModel$CellularTypeIconModel$Cellular",
                    false,
                    loader);
            var binder = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.ui.binder."
                            + "MobileIconBinder$bind$1$2$1$2$2",
                    false,
                    loader);
            var continuation = Class.forName("kotlin.coroutines.Continuation", false, loader);
            var emit = binder.getDeclaredMethod("emit", Object.class, continuation);
            // The emit hook only acts on instances whose classId field reads 0.
            var classId = field(binder, "$r8$classId");
            var drawable = field(binder, "$mobileDrawable");
            var viewModel = field(binder, "$viewModel");
            // getMethod is used here, so getSubscriptionId must be public on the declared type of
            // $viewModel.
            var sub = viewModel.getType().getMethod("getSubscriptionId");
            var pair = Class.forName("kotlin.Pair", false, loader);
            var second = field(pair, "second");
            var changing = field(cellular, "carrierNetworkChange");

            var callbacks = new ArrayList<Callback>();
            // Each row pairs a callback class with the name of its field pointing to the
            // repository. Both rows must resolve, or install falls back.
            var classes = new String[][]{
                    {"MobileConnectionRepositoryImpl$callbackEvents$1$1$callback$1",
                            "$this_run"},
                    {"MobileConnectionRepositoryKairosImpl$callbackEvents$1$2$callback$1",
                            "this$0"}};
            for (var item : classes) {
                var callback = Class.forName(
                        "com.android.systemui.statusbar.pipeline.mobile.data.repository.prod."
                                + item[0], false, loader);
                var repo = field(callback, item[1]);
                var subscription = field(repo.getType(), "subId");
                // The three methods are stored in a fixed order that later becomes kind 0, 1 and 2
                // in the callback hooks.
                callbacks.add(new Callback(repo, subscription, callback.getDeclaredMethod(
                        "onSignalStrengthsChanged", SignalStrength.class),
                        callback.getDeclaredMethod("onServiceStateChanged", ServiceState.class),
                        callback.getDeclaredMethod(
                                "onCarrierRoamingNtnModeChanged", boolean.class)));
            }

            HOOKS.add(module.hook(emit)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Saves any outer binding and clears it, so a drawable bound by an
                        // enclosing emit cannot be matched during this one.
                        var old = BINDING.get();
                        try {
                            BINDING.remove();
                            try {
                                var model = chain.getArg(0);
                                var target = drawable.get(chain.getThisObject());
                                if (classId.getInt(chain.getThisObject()) == 0
                                        && pair.isInstance(model)
                                        && signalDrawable.isInstance(target)) {
                                    var value = second.get(model);
                                    // A non-cellular model, or one flagged carrierNetworkChange,
                                    // drops the drawable from PAINTS so REDRAW stops repainting
                                    // it.
                                    if (!cellular.isInstance(value)
                                            || changing.getBoolean(value)) {
                                        forget((Drawable) target);
                                    } else {
                                        var id = (Integer) sub.invoke(
                                                viewModel.get(chain.getThisObject()));
                                        // An invalid id, such as a negative one, also drops the
                                        // drawable instead of binding it.
                                        if (SubscriptionManager.isValidSubscriptionId(id))
                                            BINDING.set(new Binding((Drawable) target, id));
                                        else forget((Drawable) target);
                                    }
                                }
                            } catch (Exception ignored) {
                                // On any reflection failure above, the drawable is still forgotten
                                // when it can be read, so a stale entry is not repainted.
                                try {
                                    var obsolete = drawable.get(chain.getThisObject());
                                    if (obsolete instanceof Drawable drawableTarget) {
                                        forget(drawableTarget);
                                    }
                                } catch (Exception alsoIgnored) {
                                    // Best-effort cleanup; the emit still proceeds.
                                }
                            }
                            // emit runs with BINDING set, so setLevel calls made inside it reach
                            // the setLevel hook with the right drawable and subscription.
                            return chain.proceed();
                        } finally {
                            // Restores the outer binding, or clears it, so no binding outlives
                            // this emit on the thread.
                            if (old == null) BINDING.remove();
                            else BINDING.set(old);
                        }
                    }));

            var setLevel = Drawable.class.getDeclaredMethod("setLevel", int.class);
            // This hooks setLevel for every Drawable, so anything that is not the currently bound
            // drawable passes through untouched.
            HOOKS.add(module.hook(setLevel)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        var binding = BINDING.get();
                        if (binding == null || chain.getThisObject() != binding.drawable)
                            return chain.proceed();
                        var nativeState = (int) chain.getArg(0);
                        // remember fails only when PAINTS is full and this drawable is new. The
                        // level is then left native, so only tracked drawables are ever adjusted.
                        if (!remember(binding, nativeState)) return chain.proceed();
                        var adjusted = adjusted(nativeState, binding.subId);
                        // The argument is replaced only when the adjusted value actually differs.
                        return adjusted == nativeState
                                ? chain.proceed()
                                : chain.proceed(new Object[]{adjusted});
                    }));
            // Keep emit interpreted so inlined calls still reach the hook.
            if (!module.deoptimize(emit)) {
                // A failed deoptimize counts as an install failure and triggers the rollback and
                // fallback below.
                throw new IllegalStateException("signal binder deoptimize");
            }

            for (var callback : callbacks) {
                var values = new Method[]{callback.strength(), callback.service(), callback.ntn()};
                for (var index = 0; index < values.length; index++) {
                    // kind takes a fresh copy of index for each lambda: 0 is strength, 1 is
                    // service state, 2 is the non-terrestrial flag.
                    var kind = index;
                    HOOKS.add(module.hook(values[index])
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                // The host callback runs first and its result is returned
                                // unchanged; recording happens afterwards.
                                var result = chain.proceed();
                                try {
                                    var repository = callback.repo().get(chain.getThisObject());
                                    var id = callback.sub().getInt(repository);
                                    synchronized (RADIOS) {
                                        RADIOS.entrySet().removeIf(
                                                item -> item.getValue().owner.get() == null);
                                        var radio = RADIOS.get(id);
                                        // When the same id now belongs to a different repository
                                        // instance, a fresh Radio replaces the old one so stale
                                        // values are discarded.
                                        if (radio == null || radio.owner.get() != repository) {
                                            radio = new Radio(repository);
                                            RADIOS.put(id, radio);
                                        }
                                        if (kind == 0) {
                                            radio.strength = (SignalStrength) chain.getArg(0);
                                        } else if (kind == 1) {
                                            radio.service = (ServiceState) chain.getArg(0);
                                            // Losing NR registration clears the strength, and
                                            // adjusted then returns the native level until a new
                                            // strength arrives.
                                            if (!registeredNr(radio.service))
                                                radio.strength = null;
                                        } else {
                                            radio.ntn = (boolean) chain.getArg(0);
                                            // Entering non-terrestrial mode also clears the
                                            // strength.
                                            if (radio.ntn) radio.strength = null;
                                        }
                                    }
                                    // The redraw is requested outside the RADIOS lock; it only
                                    // posts to MAIN.
                                    requestRedraw();
                                } catch (Exception failure) {
                                    log.accept("SIGNAL_CALLBACK_UNAVAILABLE "
                                            + failure.getClass().getSimpleName());
                                }
                                return result;
                            }));
                }
            }
            log.accept("SIGNAL_DISPLAY_READY standard mobile drawable");
        } catch (Throwable failure) {
            // Rollback: hooks placed before the failure are removed so no half-installed path
            // stays active.
            enabled = false;
            for (var hook : HOOKS) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                    // Preserve the original framework failure below.
                }
            }
            HOOKS.clear();
            log.accept("SIGNAL_SYNTHETIC_EMITTER_UNAVAILABLE "
                    + StackedSignalTargets.describe(failure));
            installBinder(module, loader);
        }
        installStacked(module, loader);
    }

    /**
     * Falls back to MobileSignalBinder using the same HOOKS list and logger. It requires that
     * install got at least as far as resolving signalDrawable.
     */
    private static void installBinder(XposedModule module, ClassLoader loader) {
        try {
            if (primary == null || emergencyOnly == null || signalDrawable == null)
                throw new IllegalStateException("signal framework preflight failed");
            MobileSignalBinder.install(module, loader, signalDrawable, HOOKS, log);
            log.accept("SIGNAL_DISPLAY_READY mobile binder callback");
        } catch (Throwable failure) {
            log.accept("SIGNAL_DISPLAY_UNAVAILABLE "
                    + StackedSignalTargets.describe(failure));
        }
    }

    private static void installStacked(XposedModule module, ClassLoader loader) {
        // Hooks are collected here and moved into HOOKS only on success, so a failure unhooks only
        // the stacked hooks.
        var pending = new ArrayList<XposedInterface.HookHandle>();
        try {
            var root = "com.android.systemui.statusbar.pipeline.";
            var dual = Class.forName(root + "mobile.ui.model.DualSim", false, loader);
            var parserType = Class.forName(
                    root + "mobile.ui.model.DualSimKt", false, loader);
            var pair = Class.forName("kotlin.Pair", false, loader);
            Method parser = null;
            // The parser is optional and stays null when DualSimKt has no tryParseDualSim. Its
            // return type is checked only when it exists.
            for (var method : parserType.getDeclaredMethods()) {
                if (method.getName().equals("tryParseDualSim")) {
                    parser = StackedSignalTargets.method(
                            parserType, "tryParseDualSim", List.class);
                    break;
                }
            }
            if (parser != null && parser.getReturnType() != dual) {
                throw new NoSuchMethodException(parserType.getName() + "#tryParseDualSim returns "
                        + parser.getReturnType().getName());
            }
            var display = new StackedSignalDisplay(dual, cellular, pair, parser);

            var state = Class.forName(
                    "androidx.compose.runtime.ParcelableSnapshotMutableIntState",
                    false,
                    loader);
            // A Compose int state starting at 0. render reads it, so each increment from REDRAW
            // invalidates the stacked icon and makes it render again with fresh levels.
            var revision = StackedSignalTargets.constructor(state, int.class).newInstance(0);
            var read = StackedSignalTargets.method(state, "getIntValue");
            var write = StackedSignalTargets.method(state, "setIntValue", int.class);
            if (read.getReturnType() != int.class) {
                throw new NoSuchMethodException(state.getName() + "#getIntValue returns "
                        + read.getReturnType().getName());
            }

            var composer = Class.forName("androidx.compose.runtime.Composer",
                    false,
                    loader);
            var modifier = Class.forName("androidx.compose.ui.Modifier",
                    false,
                    loader);
            var stack = Class.forName(
                    root + "shared.ui.composable.StackedMobileIconKt", false, loader);
            var render = StackedSignalTargets.render(stack, dual, modifier, composer);
            // Index of the int argument that the render hook masks before proceeding.
            var changed = StackedSignalTargets.changedIndex(render);
            pending.add(module.hook(render)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // If adjusting fails, the original argument is passed on unchanged.
                        var original = display.original(chain.getArg(0));
                        var selected = original;
                        try {
                            read.invoke(revision);
                            // StackedSignalDisplay receives adjusted as its level function, so
                            // stacked icons follow the same rules as single drawables.
                            selected = display.adjust(original, SignalDisplay::adjusted);
                            // One-shot log flags, so each message is logged at most once per
                            // process.
                            if (!stackedSeen) {
                                stackedSeen = true;
                                log.accept("SIGNAL_STACKED_RENDER_SEEN");
                            }
                            if (selected != original && !stackedApplied) {
                                stackedApplied = true;
                                log.accept("SIGNAL_STACKED_APPLIED");
                            }
                        } catch (Exception failure) {
                            if (!stackedFailure) {
                                stackedFailure = true;
                                log.accept("SIGNAL_STACKED_RENDER_FAILED "
                                        + StackedSignalTargets.describe(failure));
                            }
                        }
                        var arguments = chain.getArgs().toArray();
                        arguments[0] = selected;
                        // Clears bits 1 to 3 of that int and then sets bit 2. For example 0b1111
                        // becomes 0b0101, and 0 becomes 4.
                        arguments[changed] = ((Integer) arguments[changed]) & ~0xE | 4;
                        return chain.proceed(arguments);
                    }));
            // The caller found by StackedSignalTargets.parent must be deoptimized. Failure aborts
            // the stacked install, and the render hook is unhooked.
            var parent = StackedSignalTargets.parent(stack, modifier, composer);
            if (!module.deoptimize(parent)) {
                throw new IllegalStateException("deoptimize " + parent);
            }

            // The restart lambda is optional; if it is missing, the failure is only logged and the
            // stacked install continues.
            try {
                var restartType = Class.forName(root
                                + "shared.ui.composable.StackedMobileIconKt"
                                + "$$ExternalSyntheticLambda6",
                        false,
                        loader);
                var restart = StackedSignalTargets.restart(restartType, dual);
                if (!module.deoptimize(restart)) {
                    throw new IllegalStateException("deoptimize " + restart);
                }
            } catch (ReflectiveOperationException | RuntimeException restartFailure) {
                log.accept("SIGNAL_STACKED_RESTART_UNAVAILABLE "
                        + restartFailure.getClass().getSimpleName());
            }

            // The revision fields are published only after every required step succeeded, which is
            // what enables REDRAW's bump.
            stackedRevision = revision;
            stackedRevisionRead = read;
            stackedRevisionWrite = write;
            HOOKS.addAll(pending);
            log.accept("SIGNAL_STACKED_READY explicit subscription presentation copies "
                    + render.getName());
        } catch (Throwable failure) {
            for (var hook : pending) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                    // Preserve the original stacked-display failure.
                }
            }
            log.accept("SIGNAL_STACKED_UNAVAILABLE "
                    + StackedSignalTargets.describe(failure));
        }
    }

    /**
     * Matches by identity and also drops entries whose drawable has been collected.
     */
    static void forget(Drawable drawable) {
        synchronized (PAINTS) {
            PAINTS.removeIf(item -> item.drawable.get() == null
                    || item.drawable.get() == drawable);
        }
    }

    static boolean redrawing() {
        return Boolean.TRUE.equals(REDRAWING.get());
    }

    /**
     * For callers that already know the drawable and subscription without BINDING. The level stays
     * native when PAINTS is full and the drawable is new.
     */
    static int present(Drawable drawable, int subscription, int nativeState) {
        return remember(new Binding(drawable, subscription), nativeState)
                ? adjusted(nativeState, subscription)
                : nativeState;
    }

    /**
     * Same recording rules as the callback hooks, for callers that supply the owner and kind
     * themselves: 0 is strength, 1 is service state, anything else is the non-terrestrial Boolean.
     */
    static void observe(Object owner, int subscription, int kind, Object value) {
        synchronized (RADIOS) {
            RADIOS.entrySet().removeIf(item -> item.getValue().owner.get() == null);
            var radio = RADIOS.get(subscription);
            if (radio == null || radio.owner.get() != owner) {
                radio = new Radio(owner);
                RADIOS.put(subscription, radio);
            }
            if (kind == 0) {
                radio.strength = (SignalStrength) value;
            } else if (kind == 1) {
                radio.service = (ServiceState) value;
                if (!registeredNr(radio.service)) radio.strength = null;
            } else {
                radio.ntn = (Boolean) value;
                if (radio.ntn) radio.strength = null;
            }
        }
        requestRedraw();
    }

    private static void requestRedraw() {
        // Removing before posting coalesces a burst of updates into a single pending REDRAW.
        MAIN.removeCallbacks(REDRAW);
        MAIN.post(REDRAW);
    }

    public static void connect(Application application) {
        if (connected) return;
        // Runs at most once. It runs only in the SystemUI process and only when some hook was
        // installed, including the binder fallback.
        if (HOOKS.isEmpty() || !"com.android.systemui".equals(application.getPackageName())) return;
        connected = true;
        // A single worker serializes settings reads, so overlapping reloads cannot interleave.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A one-element holder lets the runnable refer to itself when it schedules a retry.
        Runnable[] loaderReference = new Runnable[1];
        loaderReference[0] = new Runnable() {
            @Override
            public void run() {
                worker.execute(() -> {
                    var snapshot = HostSnapshot.open(application, "shade");
                    var result = snapshot.read(() -> application.getContentResolver().call(
                    Uri.parse("content://dev.nativecomplements.module.shade"), "read", null,
                    null));
                    if (result.report()) log.accept("SIGNAL_SETTINGS " + result.summary());
                    var bundle = result.config();
                    // A missing bundle or a missing key disables the display; the redraw then
                    // restores native levels.
                    enabled = bundle != null && bundle.getBoolean("signalDisplay", false);
                    requestRedraw();
                    // Cancels any pending retry. If the result is not live, one retry is posted
                    // after the delay snapshot.retryDelay derives from 3000 ms.
                    MAIN.removeCallbacks(loaderReference[0]);
                    if (!result.live()) MAIN.postDelayed(
                        loaderReference[0], snapshot.retryDelay(3_000L));
                });
            }
        };
        var load = loaderReference[0];
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        var module = context.getPackageManager().getApplicationInfo(
                            ModuleIdentity.CURRENT.packageName(), 0);
                        // Only the module's own broadcasts trigger a reload.
                        if ("dev.nativecomplements.module.SHADE_CHANGED".equals(intent.getAction())
                                && getSentFromUid() == module.uid) {
                            load.run();
                        }
                    } catch (Exception ignored) {
                        // Keep the host alive if the lookup fails.
                    }
                }
            };
            // Delivered on MAIN, so onReceive only enqueues work on the worker thread.
            application.registerReceiver(receiver,
                    new IntentFilter("dev.nativecomplements.module.SHADE_CHANGED"), null, MAIN,
                    Context.RECEIVER_EXPORTED);
            load.run();
        } catch (RuntimeException ignored) {
            // If registration throws, the display stays disabled and a redraw reverts any adjusted
            // levels.
            enabled = false;
            requestRedraw();
        }
    }

    /**
     * Updates the entry for the same drawable (by identity) with the latest subscription and
     * native level. Otherwise it adds an entry while fewer than 32 exist. It returns false only
     * when the list is full and the drawable is new.
     */
    private static boolean remember(Binding binding, int nativeState) {
        synchronized (PAINTS) {
            PAINTS.removeIf(item -> item.drawable.get() == null);
            for (var item : PAINTS) if (item.drawable.get() == binding.drawable) {
                item.subId = binding.subId;
                item.nativeState = nativeState;
                return true;
            }
            if (PAINTS.size() >= 32) return false;
            PAINTS.add(new Paint(binding.drawable, binding.subId, nativeState));
            return true;
        }
    }

    private static int adjusted(int nativeState, int subscription) {
        // The level is the low byte, minus one when the second byte equals 6. For example 0x0604
        // gives 4 − 1 = 3, and 0x0004 gives 4.
        var level = (nativeState & 0xFF) - ((nativeState >>> 8 & 0xFF) == 6 ? 1 : 0);
        // Disabled mode and level 0 or below always keep the native state.
        if (!enabled || level <= 0) return nativeState;
        try {
            synchronized (RADIOS) {
                var radio = RADIOS.get(subscription);
                if (radio == null || radio.owner.get() == null || radio.strength == null
                        || radio.service == null || radio.ntn) return nativeState;
                // The drawable's level must equal the framework's own getLevel for the recorded
                // strength. This ensures the adjustment is applied only to a level derived from
                // the same data.
                if (level != radio.strength.getLevel() || !registeredNr(radio.service))
                    return nativeState;
                var value = primary.invoke(radio.strength);
                if (!(value instanceof CellSignalStrengthNr nr)) return nativeState;
                var rsrp = nr.getSsRsrp();
                // Values outside −156..−31 keep the native state. For example −160 is rejected and
                // −100 continues to the policy.
                if (rsrp < -156 || rsrp > -31) return nativeState;
                // The policy result is re-encoded into the native state, so the bits outside the
                // level are kept by encode.
                return SignalDisplayPolicy.encode(nativeState,
                        SignalDisplayPolicy.level(0, true, true, true, rsrp));
            }
        } catch (Exception ignored) {
            return nativeState;
        }
    }

    /**
     * Returns true only for a powered, non-emergency, terrestrial service state that has at least
     * one WWAN packet-switched registration on NR. Reflection failure counts as false.
     */
    private static boolean registeredNr(ServiceState service) {
        if (service == null
                || service.getState() == ServiceState.STATE_POWER_OFF
                || service.getState() == ServiceState.STATE_EMERGENCY_ONLY
                || service.isUsingNonTerrestrialNetwork()) return false;
        try {
            if ((boolean) emergencyOnly.invoke(service)) return false;
        } catch (Exception ignored) {
            return false;
        }
        for (var registration : service.getNetworkRegistrationInfoList()) {
            if (registration.getTransportType() == AccessNetworkConstants.TRANSPORT_TYPE_WWAN
                    && (registration.getDomain() & NetworkRegistrationInfo.DOMAIN_PS) != 0
                    && registration.isRegistered()
                    && !registration.isNonTerrestrialNetwork()
                    && registration.getAccessNetworkTechnology()
                    == TelephonyManager.NETWORK_TYPE_NR) return true;
        }
        return false;
    }

    private record Callback(Field repo, Field sub, Method strength, Method service, Method ntn) {
    }

    private record Binding(Drawable drawable, int subId) {
    }

    /**
     * The latest values for one subscription from one repository. The owner is held weakly, and
     * entries are dropped once it is collected.
     */
    private static final class Radio {
        WeakReference<Object> owner;
        SignalStrength strength;
        ServiceState service;
        boolean ntn;

        Radio(Object owner) {
            this.owner = new WeakReference<>(owner);
        }
    }

    /**
     * Keeps the native level rather than the adjusted one, so REDRAW always recomputes from the
     * source and a disabled state restores it exactly.
     */
    private static final class Paint {
        WeakReference<Drawable> drawable;
        int subId;
        int nativeState;

        Paint(Drawable drawable, int subId, int nativeState) {
            this.drawable = new WeakReference<>(drawable);
            this.subId = subId;
            this.nativeState = nativeState;
        }
    }

    private static final Runnable REDRAW = () -> {
        // Clearing BINDING makes the setLevel hook pass REDRAW's own calls straight through, so
        // remember never stores an adjusted value as native.
        var previous = BINDING.get();
        BINDING.remove();
        REDRAWING.set(true);
        try {
            // Bumping the revision invalidates the stacked Compose icons; a failure here is logged
            // and the drawable pass still runs.
            if (stackedRevision != null) {
                try {
                    stackedRevisionWrite.invoke(
                            stackedRevision, (int) stackedRevisionRead.invoke(stackedRevision) + 1);
                } catch (Exception failure) {
                    log.accept("SIGNAL_STACKED_REFRESH_FAILED "
                            + StackedSignalTargets.describe(failure));
                }
            }
            List<Paint> snapshot;
            synchronized (PAINTS) {
                PAINTS.removeIf(paint -> paint.drawable.get() == null);
                // setLevel and forget run outside the lock on a copy, because forget locks PAINTS
                // and changes it during the loop.
                snapshot = new ArrayList<>(PAINTS);
            }
            for (var paint : snapshot) {
                var target = paint.drawable.get();
                if (target == null) continue;
                try {
                    // When disabled, adjusted returns the native state, so this pass also undoes
                    // earlier adjustments.
                    target.setLevel(adjusted(paint.nativeState, paint.subId));
                } catch (RuntimeException ignored) {
                    // If the adjusted level throws, the native level is tried once and the
                    // drawable is then dropped from tracking.
                    try {
                        target.setLevel(paint.nativeState);
                    } catch (RuntimeException ignoredAgain) {
                        // Fall back to dropping the drawable below.
                    }
                    forget(target);
                }
            }
        } finally {
            // Restores the thread's previous state even when a setLevel call throws.
            REDRAWING.remove();
            if (previous == null) BINDING.remove();
            else BINDING.set(previous);
        }
    };
}
