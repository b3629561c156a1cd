/*
 * Adds an adaptive-brightness shortcut button beside the Compose brightness slider of one quick
 * settings panel. install resolves BrightnessSlider by its parameter shape, builds the Compose
 * modifiers and function proxies it needs, and hooks two methods. The panel hook sets a
 * thread-local flag while the panel for the current view model composes. The slider hook acts only
 * under that flag: it pads the track's end and emits an AndroidView hosting
 * QsAdaptiveBrightnessButton inside a fixed replace group. Weak caches reuse padded modifiers and
 * mirror results across recompositions. Any lookup failure is logged and leaves available false.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

final class NativeQsAdaptiveBrightness {
    /**
     * Parameter indices into the 18-parameter BrightnessSlider, used both to pick the overload and
     * to read and replace its arguments.
     */
    private static final int COMPOSER = 14;
    private static final int TRACK_MODIFIER = 9;
    /**
     * Key of the replace group that wraps the optional button; the group is emitted on every call
     * so the composer sees the same structure whether or not the button is shown.
     */
    private static final int BUTTON_GROUP = 0x545C3186;
    private static final float BUTTON_GAP_DP = 8f;

    private final QsSliderPreferences preferences;
    /**
     * Per-thread flag, so only the composition running inside the hooked panel call is changed.
     */
    private final ThreadLocal<Boolean> inPanel = new ThreadLocal<>();
    /**
     * Maps each padded track back to the original it was built from, so a padded modifier supplied
     * again on recomposition is not padded a second time.
     */
    private final Map<Object, Object> trackModifiers = new WeakHashMap<>();
    /**
     * Values are weak references because a padded modifier wraps its original, and holding it
     * strongly as a value would keep the weak key alive.
     */
    private final Map<Object, WeakReference<Object>> paddedModifiers = new WeakHashMap<>();
    private final Map<Object, Boolean> mirrors = new WeakHashMap<>();
    private boolean available;

    NativeQsAdaptiveBrightness(QsSliderPreferences preferences) {
        this.preferences = preferences;
    }

    void install(XposedInterface module, ClassLoader loader, Class<?> composer,
            Class<?> modifierClass, Object emptyModifier, Method panel,
            Supplier<Object> panelViewModel) {
        if (panel == null) {
            return;
        }
        try {
            Class<?> function1 = loader.loadClass("kotlin.jvm.functions.Function1");
            Class<?> function2 = loader.loadClass("kotlin.jvm.functions.Function2");
            Class<?> slider = loader.loadClass("com.android.systemui.brightness.ui.compose.BrightnessSliderKt");
            // The overload is chosen by name, parameter count and the modifier and composer types
            // at the two fixed indices; no match throws and disables the feature.
            Method method = Arrays.stream(slider.getDeclaredMethods()).filter(item -> {
                Class<?>[] parameters = item.getParameterTypes();
                return item.getName().equals("BrightnessSlider") && parameters.length == 18 &&
                        parameters[TRACK_MODIFIER] == modifierClass &&
                        parameters[COMPOSER] == composer;
            }).findFirst().orElseThrow(NoSuchMethodException::new);

            Class<?> boxInstance = loader.loadClass("androidx.compose.foundation.layout.BoxScopeInstance");
            Object box = boxInstance.getField("INSTANCE").get(null);
            Class<?> alignment = loader.loadClass("androidx.compose.ui.Alignment");
            Object centerEnd = loader.loadClass("androidx.compose.ui.Alignment$Companion").getField("CenterEnd").get(null);
            Method size = loader.loadClass("androidx.compose.foundation.layout.SizeKt").getMethod(
                    "size-3ABfNKs", modifierClass, float.class);
            Method align = boxInstance.getMethod("align", modifierClass, alignment);
            // The button is 44 wide, aligned to the box's centre end.
            Object buttonModifier = align.invoke(box,
                    size.invoke(null, emptyModifier, QsAdaptiveBrightnessButton.SIZE_DP),
                    centerEnd);

            Method padding = loader.loadClass("androidx.compose.foundation.layout.PaddingKt").getMethod(
                    "padding-qDBjuR0", modifierClass, float.class, float.class, float.class, float.class);
            // The end padding is 8 + 44 = 52, leaving room for the button plus the gap at the
            // track's end.
            Object paddedTrack = padding.invoke(null, emptyModifier, 0f, 0f,
                    BUTTON_GAP_DP + QsAdaptiveBrightnessButton.SIZE_DP, 0f);
            Method then = modifierClass.getMethod("then", modifierClass);
            Method foldIn = modifierClass.getMethod("foldIn", Object.class, function2);
            // Folded over a track's modifier elements: once true it stays true, and it turns true
            // on a com.android.compose.ui.graphics element named DrawInOverlay, DrawInContainer or
            // ending in .ContainerElement. Such tracks count as mirrors and get no button.
            Object overlayCheck = NativeQsVolumeSlider.proxy(function2, (proxy, ignored, arguments) -> {
                if (Boolean.TRUE.equals(arguments[0])) return true;
                String implementation = arguments[1].getClass().getName();
                return implementation.startsWith("com.android.compose.ui.graphics.") &&
                        (implementation.contains("DrawInOverlay") ||
                                implementation.contains("DrawInContainer") ||
                                implementation.endsWith(".ContainerElement"));
            });

            Class<?> androidView = loader.loadClass("androidx.compose.ui.viewinterop.AndroidView_androidKt");
            Method interop = androidView.getMethod("AndroidView", function1,
                    modifierClass, function1, composer, int.class, int.class);
            Object unit = loader.loadClass("kotlin.Unit").getField("INSTANCE").get(null);
            // The factory creates a new button from the Context it is given, and update returns
            // Unit without changing anything.
            Object factory = NativeQsVolumeSlider.proxy(function1,
                    (proxy, ignored, arguments) -> new QsAdaptiveBrightnessButton((Context) arguments[0]));
            Object update = NativeQsVolumeSlider.proxy(function1, (proxy, ignored, arguments) -> unit);
            Method startGroup = composer.getMethod("startReplaceGroup", int.class);
            Method endGroup = composer.getMethod("endReplaceGroup");

            module.hook(panel).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Identity comparison with the current panel view model; other panels
                        // compose unchanged.
                        if (chain.getArg(0) != panelViewModel.get()) return chain.proceed();
                        inPanel.set(true);
                        try {
                            return chain.proceed();
                        } finally {
                            // Clearing in finally keeps the flag from leaking into later
                            // compositions on this thread if the panel throws.
                            inPanel.remove();
                        }
                    });

            module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        if (!Boolean.TRUE.equals(inPanel.get())) return chain.proceed();
                        Object suppliedTrack = chain.getArg(TRACK_MODIFIER);
                        // A padded track maps back to its original. For example, if padded P was
                        // built from T, receiving P yields T, and T is then padded again to the
                        // cached P.
                        Object original = trackModifiers.getOrDefault(suppliedTrack, suppliedTrack);
                        if (original == null) return chain.proceed();

                        boolean shortcut = preferences.get(QsSliderPreferences.Option.ADAPTIVE_BRIGHTNESS_SHORTCUT) != 0;
                        boolean renderButton = shortcut && !isMirror(foldIn, original, overlayCheck);
                        Object activeComposer = chain.getArg(COMPOSER);
                        // With the shortcut off, the original is passed, which also removes
                        // padding from a track that was padded earlier.
                        Object track = shortcut ? padded(then, paddedTrack, original) : original;

                        Object result;
                        // Reusing the cached padded instance lets unchanged arguments proceed
                        // without copying the argument list.
                        if (track == suppliedTrack) {
                            result = chain.proceed();
                        } else {
                            Object[] arguments = chain.getArgs().toArray();
                            arguments[TRACK_MODIFIER] = track;
                            result = chain.proceed(arguments);
                        }

                        // The group is opened after the slider composes, so the button follows it;
                        // endGroup runs in finally to keep groups balanced if the AndroidView call
                        // throws.
                        startGroup.invoke(activeComposer, BUTTON_GROUP);
                        try {
                            if (renderButton) {
                                interop.invoke(null, factory, buttonModifier, update, activeComposer, 0, 0);
                            }
                        } finally {
                            endGroup.invoke(activeComposer);
                        }
                        return result;
                    });
            module.deoptimize(panel);
            available = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Hooks placed before a failure stay in place; available stays false.
            Log.i("PixelOSControlCenter", "Adaptive brightness shortcut unavailable", failure);
        }
    }

    boolean available() {
        return available;
    }

    private boolean isMirror(Method foldIn, Object track, Object overlayCheck)
            throws ReflectiveOperationException {
        // Results are cached per track, since the fold is repeated for the same modifier on every
        // recomposition.
        Boolean cached = mirrors.get(track);
        if (cached != null) return cached;
        // The fold starts from false and ends true when any element matches the overlay predicate.
        boolean mirror = Boolean.TRUE.equals(foldIn.invoke(track, false, overlayCheck));
        mirrors.put(track, mirror);
        return mirror;
    }

    private Object padded(Method then, Object padding, Object track)
            throws ReflectiveOperationException {
        WeakReference<Object> reference = paddedModifiers.get(track);
        Object value = reference == null ? null : reference.get();
        if (value != null) return value;
        value = then.invoke(padding, track);
        paddedModifiers.put(track, new WeakReference<>(value));
        // Recording the reverse mapping is what lets the slider hook recognise this padded value
        // when it comes back as the supplied track.
        trackModifiers.put(value, track);
        return value;
    }
}
