/*
 * Hides the foreground or background image layer of SystemUI's device-entry fingerprint icon and
 * scales the background, following settings passed to update. install checks the SDK level, then
 * installHooks checks the icon view class, adds render-node clipping hooks and hooks the view
 * constructor so trackEntry records each new instance with its stock style. It also wraps the view
 * model's background protection flow. applySettings changes the shared hide flags and size,
 * restyles every tracked entry, and pushes the suppression value into the wrapped flow. All state
 * lives in one singleton, and the hooks read the current size and flags each time they run.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RenderNode;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class LockscreenFingerprintLayers {
    /**
     * Sizes are percentages of the entry view's own width and height. 100 keeps the stock layout,
     * and incoming settings are clamped to the 50..200 range below.
     */
    static final int DEFAULT_SIZE = 100;
    static final int MIN_SIZE = 50;
    static final int MAX_SIZE = 200;
    private static final String TAG = "PixelOSFingerprintLayers";
    /**
     * Elevation given to the entry while either layer is hidden. It replaces the stock z captured
     * in EntryStyle.
     */
    private static final float FINGERPRINT_Z = 100f;
    private static final LockscreenFingerprintLayers INSTANCE = new LockscreenFingerprintLayers();

    /**
     * Maps each constructed entry view to the style captured when it was first tracked. Weak keys
     * let unreferenced views be collected without explicit removal.
     */
    private final Map<ViewGroup, EntryStyle> entries = new WeakHashMap<>();
    private final BiometricPromptFingerprintBackground prompt;
    /**
     * Read by the prompt's supplier as a factor, so 150 becomes 1.5.
     */
    private volatile int size = DEFAULT_SIZE;
    private boolean hideBackground;
    private boolean hideForeground;
    /**
     * Set only after every required hook in installHooks is in place. applySettings ignores all
     * settings until then.
     */
    private boolean available;
    /**
     * True when protection was wired through the split FlowKt__ classes. update then rechecks that
     * the icon resource ids exist before passing settings on.
     */
    private boolean splitProtection;
    /**
     * The resource ids are resolved lazily from the first tracked entry's Resources. A value of 0
     * means the id was not found.
     */
    private int entryId;
    private int alternateEntryId;
    private int foregroundId;
    private int backgroundId;
    /**
     * Non-null only if installSizeHook completed, so it also marks that size scaling is supported.
     */
    private Field renderNodeField;
    /**
     * The MutableStateFlow feeding the protection combine, and its setValue. Both stay null if
     * installProtection failed, and suppression updates are then skipped.
     */
    private Object protectionSuppressed;
    private Method setProtectionSuppressed;

    private LockscreenFingerprintLayers() {
        prompt = new BiometricPromptFingerprintBackground(() -> size / 100.0);
    }

    public static void install(
            XposedInterface module,
            ClassLoader classLoader,
            Consumer<String> putDiagnostic
    ) {
        // Any other API level installs nothing, so available stays false and later update calls
        // have no effect.
        if (Build.VERSION.SDK_INT != 37) {
            return;
        }
        INSTANCE.installHooks(module, classLoader, putDiagnostic);
    }

    private void installHooks(
            XposedInterface module,
            ClassLoader classLoader,
            Consumer<String> putDiagnostic
    ) {
        // A repeat call after a successful install returns immediately.
        if (available) return;
        try {
            Class<?> entryClass = Class.forName(
                    "com.android.systemui.keyguard.ui.view.DeviceEntryIconView",
                    false,
                    classLoader
            );
            // Checks the view's shape before hooking it. A mismatch ends installation through the
            // catch below, leaving available false.
            if (!FrameLayout.class.isAssignableFrom(entryClass) ||
                    entryClass.getDeclaredField("iconView").getType() != ImageView.class ||
                    entryClass.getDeclaredField("bgView").getType() != ImageView.class)
                throw new NoSuchFieldException("device entry image layers");
            Constructor<?> constructor = entryClass.getDeclaredConstructor(
                    Context.class,
                    classLoader.loadClass("com.android.systemui.log.TouchHandlingViewLogger")
            );
            // installSizeHook and installProtection catch their own failures. If one of them
            // fails, only that feature is lost, and layer hiding still works.
            installSizeHook(module);
            module.hook(constructor)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // trackEntry runs after the original constructor, so the child image views
                        // it looks up already exist.
                        Object result = chain.proceed();
                        trackEntry((ViewGroup) chain.getThisObject());
                        return result;
                    });
            installProtection(module, classLoader);
            prompt.install(module, classLoader, putDiagnostic);
            // This is assigned last, so any exception above leaves the feature off. The diagnostic
            // then reads, for example, "UDFPS_APPEARANCE_UNAVAILABLE NoSuchFieldException".
            available = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            putDiagnostic.accept("UDFPS_APPEARANCE_UNAVAILABLE " + ex.getClass().getSimpleName());
        }
    }

    private void installSizeHook(XposedInterface module) {
        try {
            Field nodeField = View.class.getDeclaredField("mRenderNode");
            nodeField.setAccessible(true);
            Method propertiesMethod = View.class.getDeclaredMethod(
                    "setDisplayListProperties",
                    RenderNode.class
            );
            Method updateMethod = View.class.getDeclaredMethod("updateDisplayListIfDirty");
            Method clipChildrenMethod = ViewGroup.class.getDeclaredMethod(
                    "setClipChildren",
                    boolean.class
            );
            // Keep the caller of setDisplayListProperties out of inlined code so the hook fires
            module.deoptimize(updateMethod);
            module.hook(propertiesMethod)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The stock properties are written first, and clip-to-bounds is then
                        // turned off for views that must draw outside their bounds. Without this,
                        // each rebuild would clip the enlarged icon again.
                        Object result = chain.proceed();
                        if (chain.getThisObject() instanceof View view &&
                                requiresUnclip(view))
                            ((RenderNode) chain.getArg(0)).setClipToBounds(false);
                        return result;
                    });
            // Parents re-enabling child clipping would cut off an enlarged icon again
            module.hook(clipChildrenMethod)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        // This only runs while the icon is scaled above 100%, and only for calls
                        // that turn clipping on.
                        if (size > DEFAULT_SIZE &&
                                Boolean.TRUE.equals(chain.getArg(0))) {
                            ViewGroup parent = (ViewGroup) chain.getThisObject();
                            for (int index = 0; index < parent.getChildCount(); index++) {
                                View child = parent.getChildAt(index);
                                if (requiresUnclip(child) &&
                                        nodeField.get(child) instanceof RenderNode node)
                                    node.setClipToBounds(false);
                            }
                        }
                        return result;
                    });
            // Published only after both hooks are installed, so sizeAvailable never reports a
            // half-installed state.
            renderNodeField = nodeField;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            Log.i(TAG, "Fingerprint visual scaling unavailable", ex);
        }
    }

    private void trackEntry(ViewGroup entry) {
        // Lookup repeats until all three required ids are found. The alternate entry id is
        // optional and may stay 0.
        if (entryId == 0 || foregroundId == 0 || backgroundId == 0) {
            Resources resources = entry.getResources();
            entryId = resources.getIdentifier(
                    "device_entry_icon_view",
                    "id",
                    "com.android.systemui"
            );
            alternateEntryId = resources.getIdentifier(
                    "alternate_bouncer_udfps_icon_view",
                    "id",
                    "com.android.systemui"
            );
            foregroundId = resources.getIdentifier(
                    "device_entry_icon_fg",
                    "id",
                    "com.android.systemui"
            );
            backgroundId = resources.getIdentifier(
                    "device_entry_icon_bg",
                    "id",
                    "com.android.systemui"
            );
            // If a required id is missing, the entry is not tracked. Lookup is tried again at the
            // next construction.
            if (entryId == 0 || foregroundId == 0 || backgroundId == 0) return;
        }
        ImageView foreground = entry.findViewById(foregroundId);
        ImageView background = entry.findViewById(backgroundId);
        // Entries that are already tracked are skipped so their listeners are not added twice.
        if (foreground == null || background == null || entries.containsKey(entry)) return;
        ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
        // The snapshot needs FrameLayout params to copy. With any other type the entry is not
        // tracked.
        if (!(layoutParams instanceof FrameLayout.LayoutParams source))
            return;
        // Stock values are captured before any change. The layout params are copied so later
        // setLayoutParams calls cannot alter this snapshot.
        EntryStyle stock = new EntryStyle(
                foreground.getImageAlpha(),
                background.getImageAlpha(),
                entry.getZ(),
                entry.getClipChildren(),
                entry.getHasOverlappingRendering(),
                new FrameLayout.LayoutParams(source)
        );
        entries.put(entry, stock);
        // Re-attaching an entry raises it again and recomputes the scaled size, which depends on
        // the current entry dimensions.
        entry.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                raiseEntry(view);
                if (size != DEFAULT_SIZE) applySize(entry, stock);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        // Comparing old and new dimensions stops applySize from running again on the layout pass
        // caused by its own setLayoutParams, as long as the entry's size is unchanged. For
        // example, a 120x120 entry at size 150 keeps a 180x180 background.
        entry.addOnLayoutChangeListener((
                view,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
        ) -> {
            raiseEntry(view);
            if (size != DEFAULT_SIZE &&
                    (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
                applySize(entry, stock);
        });
        // A new entry gets the current settings at once. apply already includes applySize.
        if (hideBackground || hideForeground) apply(entry, stock);
        else if (size != DEFAULT_SIZE) applySize(entry, stock);
    }

    private void raiseEntry(View entry) {
        // This only raises the entry. Restoring the stock z when layers are shown again is left to
        // apply.
        if (hideBackground || hideForeground) entry.setZ(FINGERPRINT_Z);
    }

    private void apply(ViewGroup entry, EntryStyle stock) {
        ImageView foreground = entry.findViewById(foregroundId);
        ImageView background = entry.findViewById(backgroundId);
        if (foreground == null || background == null) return;
        // The background is hidden when either flag is set. For example, hideForeground alone sets
        // both alphas to 0, and hideBackground alone keeps the stock foreground alpha.
        foreground.setImageAlpha(hideForeground ? 0 : stock.foregroundAlpha());
        background.setImageAlpha(!hideBackground && !hideForeground ?
                stock.backgroundAlpha() : 0);
        entry.setZ(!hideBackground && !hideForeground ? stock.z() : FINGERPRINT_Z);
        applySize(entry, stock);
    }

    private void applySize(ViewGroup entry, EntryStyle stock) {
        // Scaling only touches the main or alternate entry, and only when the size hook is
        // available. Otherwise clipping is also left unchanged.
        if (!sizeAvailable() || entry.getId() != entryId &&
                (alternateEntryId == 0 || entry.getId() != alternateEntryId)) return;
        ImageView background = entry.findViewById(backgroundId);
        // Starting from the stock params means that returning to 100, or hiding a layer, restores
        // the original layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                stock.backgroundLayout()
        );
        // Scaling needs both layers visible and a measured entry; unmeasured entries wait for the
        // layout listener. Example: width 120 at size 50 gives round(60) = 60, and Math.max keeps
        // at least 1 pixel.
        if (!hideBackground && !hideForeground && size != DEFAULT_SIZE &&
                entry.getWidth() > 0 && entry.getHeight() > 0) {
            params.width = Math.max(1, Math.round(entry.getWidth() * size / 100f));
            params.height = Math.max(1, Math.round(entry.getHeight() * size / 100f));
            params.gravity = Gravity.CENTER;
        }
        FrameLayout.LayoutParams current =
                (FrameLayout.LayoutParams) background.getLayoutParams();
        // New params are applied only when they differ, which avoids extra layout requests.
        if (current.width != params.width || current.height != params.height ||
                current.gravity != params.gravity) background.setLayoutParams(params);
        // While enlarged, child clipping and overlapping-rendering are turned off so the
        // background can draw past the entry. Otherwise the stock values return.
        boolean unclipped = enlarged();
        entry.setClipChildren(!unclipped && stock.clipChildren());
        entry.forceHasOverlappingRendering(!unclipped && stock.overlappingRendering());
        if (entry.getParent() instanceof ViewGroup parent) try {
            // The entry's own node clips like its parent unless enlarged. It is invalidated only
            // when setClipToBounds reports a change.
            if (renderNodeField.get(entry) instanceof RenderNode node &&
                    node.setClipToBounds(!unclipped && parent.getClipChildren()))
                entry.invalidate();
        } catch (IllegalAccessException ex) {
            Log.w(TAG, "Could not update fingerprint clipping", ex);
        }
        background.invalidate();
        entry.invalidate();
    }

    /**
     * Wraps the view model's useBackgroundProtection state flow so protection can be forced off
     * while only the background is hidden. Every reflected Kotlin coroutine signature is checked
     * first. Any failure is logged, and the stock flow is then left alone.
     */
    private void installProtection(XposedInterface module, ClassLoader classLoader) {
        try {
            Class<?> model = classLoader.loadClass(
                    "com.android.systemui.keyguard.ui.viewmodel.DeviceEntryIconViewModel"
            );
            Field protectionField = model.getDeclaredField("useBackgroundProtection");
            protectionField.setAccessible(true);
            String flowPackage = "kotlinx.coroutines.flow.";
            Class<?> flow = classLoader.loadClass(flowPackage + "Flow");
            // Without the FlowKt facade the helpers live in the split FlowKt__* classes
            Class<?> flowKt;
            try {
                flowKt = classLoader.loadClass(flowPackage + "FlowKt");
            } catch (ClassNotFoundException ex) {
                flowKt = null;
            }
            Class<?> stateFlow = classLoader.loadClass(flowPackage + "StateFlow");
            Class<?> coroutineScope = classLoader.loadClass(
                    "kotlinx.coroutines.CoroutineScope"
            );
            Class<?> function4 = classLoader.loadClass("kotlin.jvm.functions.Function4");
            // When the FlowKt facade exists, all helpers resolve from it.
            Class<?> zipKt = flowKt != null ? flowKt :
                    classLoader.loadClass(flowPackage + "FlowKt__ZipKt");
            Class<?> buildersKt = flowKt != null ? flowKt :
                    classLoader.loadClass(flowPackage + "FlowKt__BuildersKt");
            Class<?> shareKt = flowKt != null ? flowKt :
                    classLoader.loadClass(flowPackage + "FlowKt__ShareKt");
            Method combine = zipKt.getMethod(
                    "combine",
                    flow,
                    flow,
                    flow,
                    function4
            );
            Method flowOf = buildersKt.getMethod("flowOf", Object.class);
            Class<?> startedType = classLoader.loadClass(
                    flowPackage + "SharingStarted"
            );
            Field eagerly = classLoader.loadClass(
                    flowPackage + "SharingStarted$Companion"
            ).getDeclaredField("Eagerly");
            eagerly.setAccessible(true);
            Method stateIn = shareKt.getMethod(
                    "stateIn",
                    flow,
                    coroutineScope,
                    startedType,
                    Object.class
            );
            Method stateValue = stateFlow.getMethod("getValue");
            Class<?> stateFlowKt = classLoader.loadClass(flowPackage + "StateFlowKt");
            Method mutableFactory = stateFlowKt.getMethod(
                    "MutableStateFlow",
                    Object.class
            );
            Class<?> mutableType = classLoader.loadClass(
                    flowPackage + "MutableStateFlow"
            );
            // Checks every reflected signature before anything is invoked or hooked. A mismatch
            // aborts through the catch and leaves protection untouched.
            if (!stateFlow.isAssignableFrom(protectionField.getType()) ||
                    !protectionField.getType().isAssignableFrom(stateIn.getReturnType()) ||
                    stateValue.getReturnType() != Object.class ||
                    !Modifier.isStatic(eagerly.getModifiers()) ||
                    !startedType.isAssignableFrom(eagerly.getType()) ||
                    !returnsStatic(combine, flow) ||
                    !returnsStatic(flowOf, flow) ||
                    !returnsStatic(stateIn, stateFlow) ||
                    !returnsStatic(mutableFactory, mutableType))
                throw new NoSuchMethodException("device entry protection flow ABI");
            // A constant third input to combine. The transform never reads it.
            Object fingerprintSources = flowOf.invoke(null, Boolean.TRUE);
            Object eager = eagerly.get(null);
            // The seed matches applySettings: suppression is on only when the background alone is
            // hidden.
            Object suppressed = mutableFactory.invoke(
                    null,
                    hideBackground && !hideForeground
            );
            Method suppressedSetValue = suppressed.getClass()
                    .getMethod("setValue", Object.class);
            if (suppressedSetValue.getReturnType() != void.class ||
                    fingerprintSources == null || eager == null)
                throw new NoSuchMethodException("device entry protection flow helpers");
            // Protection stays on only while the stock flow wants it and it is not suppressed
            Object transform = Proxy.newProxyInstance(
                    classLoader,
                    new Class<?>[]{function4},
                    (instance, method, args) -> switch (method.getName()) {
                        // args[0] is the stock protection value and args[1] is suppression. Stock
                        // true with suppression false gives true; any suppression gives false.
                        case "invoke" -> Boolean.TRUE.equals(args[0]) &&
                                !Boolean.TRUE.equals(args[1]);
                        // Object methods are answered by identity so the proxy acts like an
                        // ordinary object.
                        case "equals" -> instance == args[0];
                        case "hashCode" -> System.identityHashCode(instance);
                        case "toString" -> "Fingerprint background protection";
                        default -> throw new UnsupportedOperationException(method.getName());
                    }
            );
            // Uses the first constructor that takes a CoroutineScope. That argument becomes the
            // scope for stateIn.
            Constructor<?> injected = Arrays.stream(model.getDeclaredConstructors())
                    .filter(candidate -> Arrays.asList(candidate.getParameterTypes())
                            .contains(coroutineScope))
                    .findFirst()
                    .orElseThrow(NoSuchMethodException::new);
            int scopeIndex = Arrays.asList(injected.getParameterTypes()).indexOf(coroutineScope);
            module.hook(injected)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object owner = chain.getThisObject();
                        Object sourceFlow = protectionField.get(owner);
                        // The initial value follows the same rule as the transform, so the new
                        // state flow starts out consistent with the current flags.
                        boolean initial = Boolean.TRUE.equals(stateValue.invoke(sourceFlow)) &&
                                (!hideBackground || hideForeground);
                        Object protectionFlow = combine.invoke(
                                null,
                                sourceFlow,
                                suppressed,
                                fingerprintSources,
                                transform
                        );
                        // Replaces the model's field with an eagerly shared state flow built over
                        // the combined inputs.
                        protectionField.set(
                                owner,
                                stateIn.invoke(
                                        null,
                                        protectionFlow,
                                        chain.getArg(scopeIndex),
                                        eager,
                                        initial
                                )
                        );
                        return result;
                    });
            // Stored only after the hook is installed, so applySettings never updates a flow that
            // no model uses.
            protectionSuppressed = suppressed;
            setProtectionSuppressed = suppressedSetValue;
            splitProtection = flowKt == null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            Log.i(TAG, "Fingerprint background protection unavailable", ex);
        }
    }

    /**
     * True only for a static method whose declared return type fits returnType.
     */
    private static boolean returnsStatic(Method candidate, Class<?> returnType) {
        return Modifier.isStatic(candidate.getModifiers()) &&
                returnType.isAssignableFrom(candidate.getReturnType());
    }

    private boolean sizeAvailable() {
        return available && renderNodeField != null;
    }

    private boolean enlarged() {
        return !hideBackground && !hideForeground && size > DEFAULT_SIZE;
    }

    private boolean requiresUnclip(View view) {
        if (enlarged() && view instanceof ViewGroup entry && entries.containsKey(entry))
            return true;
        return prompt.requiresUnclip(view);
    }

    /**
     * With legacy true, settings are accepted as given. With split protection, they are accepted
     * only if all four icon ids exist. Otherwise known is false, and applySettings resets
     * everything to the stock look.
     */
    static void update(
            Context context,
            Bundle settings,
            boolean legacy
    ) {
        boolean known = legacy;
        if (!legacy && INSTANCE.splitProtection && settings != null) {
            Resources resources = context.getResources();
            known = resources.getIdentifier(
                    "device_entry_icon_view",
                    "id",
                    "com.android.systemui"
            ) != 0 && resources.getIdentifier(
                    "alternate_bouncer_udfps_icon_view",
                    "id",
                    "com.android.systemui"
            ) != 0 && resources.getIdentifier(
                    "device_entry_icon_fg",
                    "id",
                    "com.android.systemui"
            ) != 0 && resources.getIdentifier(
                    "device_entry_icon_bg",
                    "id",
                    "com.android.systemui"
            ) != 0;
        }
        INSTANCE.applySettings(settings, known);
    }

    /**
     * The parameter shadows the field. When false, or when settings is null, both flags go off and
     * size returns to 100.
     */
    private void applySettings(Bundle settings, boolean available) {
        if (!this.available) return;
        boolean nextHideBackground = available && settings != null &&
                settings.getBoolean("hideUdfpsBackground");
        boolean nextHideForeground = available && settings != null &&
                settings.getBoolean("hideUdfpsForeground");
        // Example: 250 clamps to 200, 30 to 50, and a missing key gives 100. Size stays at 100
        // whenever scaling is unavailable.
        int nextSize = available && settings != null && sizeAvailable() ?
                Math.clamp(
                        settings.getInt("udfpsSize", DEFAULT_SIZE),
                        MIN_SIZE,
                        MAX_SIZE
                ) : DEFAULT_SIZE;
        boolean visibilityChanged = nextHideBackground != hideBackground ||
                nextHideForeground != hideForeground;
        boolean sizeChanged = nextSize != size;
        // Unchanged settings do no work, so repeated updates cause no extra layout.
        if (!visibilityChanged && !sizeChanged) return;
        hideBackground = nextHideBackground;
        hideForeground = nextHideForeground;
        size = nextSize;
        // The prompt is refreshed only on a size change, since its scale factor is read from size.
        if (sizeChanged) prompt.refresh();
        // A visibility change reapplies the full style, including size, and updates protection
        // suppression. A size-only change just rescales.
        if (visibilityChanged) {
            entries.forEach(this::apply);
            if (setProtectionSuppressed != null) try {
                setProtectionSuppressed.invoke(
                        protectionSuppressed,
                        hideBackground && !hideForeground
                );
            } catch (ReflectiveOperationException ex) {
                Log.w(TAG, "Could not update background protection", ex);
            }
        } else entries.forEach(this::applySize);
    }

    /**
     * Stock values restored when layers are shown again or the size returns to 100.
     */
    private record EntryStyle(
            int foregroundAlpha,
            int backgroundAlpha,
            float z,
            boolean clipChildren,
            boolean overlappingRendering,
            FrameLayout.LayoutParams backgroundLayout
    ) {
    }
}
