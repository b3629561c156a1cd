/*
 * Adds a media-volume slider, and optionally a compact brightness slider, to the System UI Quick
 * Settings Compose layouts. It hooks their composable functions through the libxposed API and
 * calls Compose and System UI internals by reflection. install resolves every handle and registers
 * the hooks, and initialize then binds AudioManager, the icons, the change callback and a Compose
 * mutable state holding a State snapshot. The layout hooks rewrite arguments only once that state
 * exists. Broadcasts, device callbacks and slider drags call refresh, which writes a new State so
 * the slider lambdas recompose. The layout hooks swap the tile and brightness lambdas for cached
 * wrappers and recognise those wrappers by identity on later passes, so they can reuse or unwrap
 * them.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Adds a first-class media-volume slider handled directly by the native QS/QQS pipelines.
 *
 * @noinspection Since15, unchecked
 */
final class NativeQsVolumeSlider {
    /**
     * Package name used with Resources.getIdentifier to look up the scrim color and the volume
     * icons by name.
     */
    private static final String SYSUI = "com.android.systemui";
    private static final String TAG = "PixelOSControlCenter";
    /**
     * Returned as the slider label; while hideHeading is set, the Text hook skips any Text whose
     * first argument equals this tag, so the heading is never drawn.
     */
    private static final String SLIDER_TAG = "pixelos_qs_media_volume";
    /**
     * Intent extra that the volume receiver reads; refresh happens only when it equals
     * STREAM_MUSIC.
     */
    private static final String STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    private final io.github.libxposed.api.XposedInterface module;
    private final QsSliderPreferences preferences;
    private final dev.local.sunwindowdemo.features.shade.NativeQsAdaptiveBrightness adaptiveBrightness;
    /**
     * Set only for the length of a VolumeSlider call whose change callback is ours, and removed in
     * a finally block; being thread-local, it never leaks into another thread's composition.
     */
    private final ThreadLocal<Boolean> hideHeading = new ThreadLocal<>();
    /**
     * Set while BrightnessSlider runs so that the Material Slider hook records only that slider's
     * colors.
     */
    private final ThreadLocal<Boolean> renderingBrightness = new ThreadLocal<>();
    /**
     * Becomes true only after every reflective lookup and hook in install succeeded; initialize
     * does nothing while it is false.
     */
    private boolean installed;
    private AudioManager audio;
    private String label;
    /**
     * Compose MutableState holding the latest State; null means the slider is unavailable, either
     * before initialize or after it failed.
     */
    private Object compositionState;
    /**
     * Zero when the resource is missing, which turns off compact brightness through
     * supportsCompactBrightness and the compactBrightness lambda.
     */
    private int scrimColorId;
    /**
     * Bumped by configurationChanged so the next State record is unequal to the previous one even
     * when every audio value is unchanged.
     */
    private int revision;
    private Method startGroup, endGroup, colorResource;
    private Method stateGet, stateSet, stateOf;
    private Method drawSlider, materialColors, platformColors;
    private Method drawBrightness;
    private Method function2Invoke, composableLambda;
    private Method floatRange, drawSceneElement;
    private Constructor<?> loadedIcon, brightnessColors;
    /**
     * Kotlin function interfaces that kotlinFunction proxies implement; function2 is the shape of
     * every content lambda passed to the layouts.
     */
    private Class<?> sliderState, function0, function1, function2, function3;
    /**
     * Returned from every Kotlin function proxy, because those functions return Unit.
     */
    private Object unit;
    /**
     * emptyModifier is Modifier.Companion; sliderModifier is fillMaxWidth(1f) applied to it,
     * shared by the volume and compact brightness sliders.
     */
    private Object emptyModifier, sliderModifier;
    /**
     * The drawSlider hook recognises our slider by comparing its second argument with changeVolume
     * by identity, so this instance must stay the same after initialize.
     */
    private Object changeVolume, noOp, volumeIcon, mutedIcon;
    private Object volumeElement, brightnessElement;
    /**
     * Cached per layout and reused while scope and brightness source stay identical, so the
     * wrapped lambdas keep a stable identity across recompositions.
     */
    private SliderContents expandedSliders, compactSliders;
    /**
     * Each wrapped field is the wrapper we last passed in, and each last field holds the original
     * tiles inside it. When a hook receives its own wrapper back, it maps it to the original so it
     * never wraps a wrapper.
     */
    private Object wrappedExpandedTiles, lastExpandedTiles;
    private Object wrappedCompactTiles, lastCompactTiles;
    /**
     * Colors taken from the brightness slider's Material Slider, passed to the volume slider so
     * both look alike; null until a brightness slider has composed.
     */
    private Object volumeContent, brightnessPalette;
    /**
     * Zero on the stock runtime shape; otherwise Color.Transparent read from Compose.
     */
    private long transparentColor;
    /**
     * ContentScopes captured by the element hooks; bindSliders compares them by identity and
     * rebuilds the sliders when a new scope arrives.
     */
    private Object expandedScope;
    private Object compactScope;

    /**
     * Only stores collaborators; nothing is resolved until install runs.
     */
    NativeQsVolumeSlider(io.github.libxposed.api.XposedInterface module, QsSliderPreferences preferences) {
        this.module = module;
        this.preferences = preferences;
        adaptiveBrightness = new NativeQsAdaptiveBrightness(preferences);
    }

    /**
     * Resolves every member against the System UI class loader, then registers hooks. Any failure
     * skips the remaining steps and leaves installed false, so initialize later returns at once.
     * Which mutableStateOf$default overload exists decides stockAbi, and that flag then picks the
     * matching overloads of SliderDefaults.colors, Text, Slider and BrightnessSliderContainer.
     */
    void install(ClassLoader loader) {
        try {
            Class<?> composer = loader.loadClass("androidx.compose.runtime.Composer");
            Class<?> modifier = loader.loadClass("androidx.compose.ui.Modifier");
            // Modifier.Companion is the empty modifier from which sliderModifier is built.
            emptyModifier = modifier.getField("Companion").get(null);
            sliderModifier = loader.loadClass("androidx.compose.foundation.layout.SizeKt")
                    .getMethod("fillMaxWidth", modifier, float.class)
                    .invoke(null, emptyModifier, 1f);

            Class<?> mutableState = loader.loadClass("androidx.compose.runtime.MutableState");
            stateGet = mutableState.getMethod("getValue");
            stateSet = mutableState.getMethod("setValue", Object.class);
            Class<?> snapshot = loader.loadClass("androidx.compose.runtime.SnapshotStateKt");
            boolean stock;
            // A one-argument overload marks the non-stock shape; otherwise the four-parameter
            // overload that takes a mutation policy, an int and a marker must exist.
            try {
                stateOf = snapshot.getMethod("mutableStateOf$default", Object.class);
                stock = false;
            } catch (NoSuchMethodException missingGooglePolicy) {
                stateOf = snapshot.getMethod("mutableStateOf$default", Object.class,
                        loader.loadClass("androidx.compose.runtime.SnapshotMutationPolicy"), int.class, Object.class);
                stock = true;
            }
            // Guards against an overload with the same name that does not return MutableState,
            // because stateGet and stateSet are applied to its result.
            if (stock && stateOf.getReturnType() != mutableState)
                throw new NoSuchMethodException("mutable snapshot state");
            // Effectively final copy so the stream filters and lambdas below can read it.
            boolean stockAbi = stock;
            startGroup = composer.getMethod("startReplaceGroup", int.class);
            endGroup = composer.getMethod("endReplaceGroup");
            unit = loader.loadClass("kotlin.Unit").getField("INSTANCE").get(null);
            function0 = loader.loadClass("kotlin.jvm.functions.Function0");
            function1 = loader.loadClass("kotlin.jvm.functions.Function1");
            function2 = loader.loadClass("kotlin.jvm.functions.Function2");
            function3 = loader.loadClass("kotlin.jvm.functions.Function3");
            // Used to invoke content lambdas as (composer, 0) from inside our own composables.
            function2Invoke = function2.getMethod("invoke", Object.class, Object.class);
            // Wraps a Kotlin function proxy into a composable lambda; the int key is passed
            // through unchanged, and each wrapper in this class uses its own key.
            composableLambda = loader.loadClass("androidx.compose.runtime.internal.ComposableLambdaKt")
                    .getMethod("composableLambdaInstance", int.class, boolean.class, Object.class);

            Class<?> fragment = loader.loadClass("com.android.systemui.qs.composefragment.QSFragmentComposeKt");
            Method layout = fragment.getDeclaredMethod("QuickSettingsLayout", function2, function2,
                    function2, boolean.class, composer, int.class);
            // Also used as a two-slot row: drawSliders passes brightness and volume as its two
            // lambdas, and the expanded bottom mode passes tiles and sliders.
            Method pairedLayout = fragment.getMethod("QuickQuickSettingsLayout", function2, function2,
                    boolean.class, composer, int.class);

            sliderState = loader.loadClass("com.android.systemui.volume.panel.component.volume.slider.ui.viewmodel.SliderState");
            Class<?> slider = loader.loadClass("com.android.systemui.volume.panel.component.volume.ui.composable.VolumeSliderKt");
            // VolumeSlider is chosen by arity 14 and fixed parameter positions, because the
            // argument list built in render depends on exactly this layout.
            drawSlider = java.util.Arrays.stream(slider.getDeclaredMethods())
                    .filter(m -> {
                        Class<?>[] p = m.getParameterTypes();
                        return m.getName().equals("VolumeSlider") && p.length == 14
                                && p[0] == sliderState && p[4] == modifier && p[11] == composer;
                    }).findFirst().orElseThrow(NoSuchMethodException::new);
            // The type of parameter 9 supplies the Defaults object that render passes as that
            // argument.
            Class<?> defaultsType = drawSlider.getParameterTypes()[9];
            dimensions = defaultsType.getField("Defaults").get(null);
            platformColors = loader.loadClass("com.android.compose.PlatformSliderDefaults")
                    .getMethod("defaultPlatformSliderColors", composer);
            Class<?> material = loader.loadClass("androidx.compose.material3.SliderDefaults");
            materialColors = stockAbi ? material.getMethod("colors", composer, int.class)
                    : material.getMethod("colors", composer);
            // render puts either the captured brightness palette or SliderDefaults colors into
            // parameter 10, so both must have this type.
            if (materialColors.getReturnType() != drawSlider.getParameterTypes()[10])
                throw new NoSuchMethodException("Material slider colors");
            // rangeTo(float, float) builds the value range that the SliderState proxy returns from
            // getValueRange.
            floatRange = loader.loadClass("kotlin.ranges.RangesKt").getMethod("rangeTo", float.class, float.class);
            floatRange.setAccessible(true);
            // Icon.Loaded wraps a Drawable; initialize builds the normal and muted icons with it.
            loadedIcon = loader.loadClass("com.android.systemui.common.shared.model.Icon$Loaded")
                    .getDeclaredConstructor(Drawable.class);
            loadedIcon.setAccessible(true);

            // The Text overload is matched by name, arity and parameter positions, which differ
            // between the two runtime shapes; the composer sits at index 14 or 13.
            Method text = java.util.Arrays.stream(loader.loadClass("androidx.compose.material3.TextKt").getDeclaredMethods())
                    .filter(m -> {
                        Class<?>[] p = m.getParameterTypes();
                        String name = m.getName();
                        return (stockAbi ? name.equals("Text-Nvy7gAk") : name.startsWith("Text-"))
                                && p.length == (stockAbi ? 18 : 17)
                                && m.getReturnType() == void.class && p[0] == String.class
                                && p[1] == modifier && p[stockAbi ? 14 : 13] == composer;
                    }).findFirst().orElseThrow(NoSuchMethodException::new);

            // Composable lambda whose body draws the volume slider, with values[0] being the
            // composer.
            volumeContent = composableLambda.invoke(null, 1704141060, true,
                    kotlinFunction(function2, values -> {
                        render(values[0]);
                        return unit;
                    }));
            // Order matters here: these helpers need composableLambda and the function types
            // already set, and installCompactBrightness must assign drawBrightness before it is
            // passed below by value. brightnessModel is passed as a supplier so later captures are
            // seen.
            captureBrightnessPalette(loader, composer, drawSlider.getParameterTypes()[10], stockAbi);
            installSceneElements(loader, composer, modifier);
            installCompactBrightness(loader, composer, modifier, stockAbi);
            adaptiveBrightness.install(module, loader, composer, modifier, emptyModifier,
                    drawBrightness, () -> brightnessModel);

            // The media slider's own heading is hidden; only its tag marks it.
            module.hook(text).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> Boolean.TRUE.equals(hideHeading.get())
                            && SLIDER_TAG.equals(chain.getArg(0)) ? null : chain.proceed());
            // Only our VolumeSlider call raises hideHeading; the finally block clears it even if
            // drawing throws.
            module.hook(drawSlider).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        if (changeVolume != null && chain.getArg(1) == changeVolume) {
                            hideHeading.set(true);
                            try {
                                return chain.proceed();
                            } finally {
                                hideHeading.remove();
                            }
                        }
                        return chain.proceed();
                    });
            // Before initialize, or after it failed, the expanded layout runs unchanged.
            module.hook(layout).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        if (!available()) return chain.proceed();
                        return chain.proceed(
                                expandedLayoutArgs(chain.getArgs().toArray(), pairedLayout));
                    });
            // Calls whose second argument is one of our slider lambdas are our own row or
            // bottom-mode calls and pass through unchanged; wrapping them again would recurse.
            module.hook(pairedLayout).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        if (!available() || isSliderContent(chain.getArg(1))) return chain.proceed();
                        current();
                        // If the tiles argument is our earlier wrapper, the original tiles are
                        // used so wrappers never nest.
                        Object tiles = chain.getArg(0) == wrappedCompactTiles ? lastCompactTiles : chain.getArg(0);
                        // Compact brightness needs visibility option 1 plus scene elements, the
                        // compact lambda and the scrim color; compact volume needs its option
                        // non-zero and the slider enabled.
                        boolean brightness = preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY) == 1
                                && supportsCompactBrightness();
                        boolean volume = preferences.get(QsSliderPreferences.Option.VOLUME_COMPACT) != 0
                                && enabled();
                        Object[] arguments = chain.getArgs().toArray();
                        // With neither slider wanted, a call that still carries our wrapper gets
                        // the original tiles back, and the trailing int is reset.
                        if (!brightness && !volume) {
                            // Unwrap the tiles if an earlier pass wrapped them.
                            if (arguments[0] != wrappedCompactTiles) return chain.proceed();
                            arguments[0] = lastCompactTiles;
                            arguments[4] = 0;
                            return chain.proceed(arguments);
                        }
                        SliderContents sliders = bindSliders(compactSliders, compactScope, compactBrightness);
                        // The wrapper is rebuilt only when the tiles or slider bindings changed,
                        // so otherwise the layout receives the same lambda instance.
                        if (tiles != lastCompactTiles || sliders != compactSliders ) {
                            wrappedCompactTiles = call(composableLambda, null, 1579109400, true,
                                    kotlinFunction(function2, values -> {
                                        State current = current();
                                        // With brightness at the bottom and visibility option 1,
                                        // tiles are drawn first and the sliders after them; in
                                        // every other case the sliders come first.
                                        boolean bottom = preferences.get(QsSliderPreferences.Option.BRIGHTNESS_BOTTOM)
                                                != 0
                                                && preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY)
                                                == 1;
                                        if (bottom) call(function2Invoke, tiles, values[0], 0);
                                        // The visibility checks run again at composition time, so
                                        // a preference change takes effect without a new wrapper.
                                        // Volume is drawn only when enabled and its range is
                                        // non-empty.
                                        drawSliders(pairedLayout, values[0], sliders,
                                                preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY)
                                                        == 1
                                                        && supportsCompactBrightness() && brightnessModel != null,
                                                preferences.get(QsSliderPreferences.Option.VOLUME_COMPACT)
                                                        != 0
                                                        && current.enabled() && current.max() > current.min());
                                        if (!bottom) call(function2Invoke, tiles, values[0], 0);
                                        return unit;
                                    }));
                            lastCompactTiles = tiles;
                            compactSliders = sliders;
                        }
                        // The trailing int argument is reset to 0 whenever a lambda argument is
                        // swapped.
                        arguments[0] = wrappedCompactTiles;
                        if (brightness || volume) arguments[2] = false;
                        arguments[4] = 0;
                        return chain.proceed(arguments);
                    });
            installed = true;
            Log.i(TAG, "Native Quick Settings volume slider registered");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            Log.i(TAG, "Native Quick Settings volume slider unavailable", failed);
        }
    }

    /**
     * Rewrites QuickSettingsLayout's arguments in place and returns the same array: index 0 is the
     * brightness content, index 1 the tiles and index 5 the trailing int. managedLayout means
     * index 0 is a lambda we supplied earlier, so the real brightness content is recovered from
     * expandedSliders.source().
     */
    Object[] expandedLayoutArgs(Object[] arguments, Method pairedLayout) throws Throwable {
        State state = current();
        boolean managedLayout = expandedSliders != null
                && (arguments[0] == lastWrappedBrightness || arguments[0] == emptyContent);
        Object source = managedLayout ? expandedSliders.source() : arguments[0];
        Object tiles = arguments[1] == wrappedExpandedTiles
                ? lastExpandedTiles : arguments[1];
        // With volume disabled, brightness visibility 0 and the shortcut off, nothing is injected;
        // originals are restored only if an earlier pass replaced them.
        if (!state.enabled() && preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY) == 0
                && preferences.get(QsSliderPreferences.Option.ADAPTIVE_BRIGHTNESS_SHORTCUT) == 0) {
            // Hand the platform callbacks back if the wrappers were installed earlier.
            if (managedLayout || arguments[1] == wrappedExpandedTiles) {
                arguments[0] = source;
                arguments[1] = tiles;
                arguments[5] = 0;
            }
            return arguments;
        }
        // The same SliderContents comes back while the scope and brightness source keep their
        // identity, and changed is true only when a new one was built.
        SliderContents sliders = bindSliders(expandedSliders, expandedScope, source);
        boolean changed = sliders != expandedSliders;
        if (changed) {
            // The brightness slot is replaced by a lambda drawing both sliders; brightness is
            // hidden only for visibility option 2, and volume needs a non-empty range.
            lastWrappedBrightness = call(composableLambda, null, 1453620754, true,
                    kotlinFunction(function2, values -> {
                        State current = current();
                        drawSliders(pairedLayout, values[0], sliders,
                                preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY) != 2,
                                current.enabled() && current.max() > current.min());
                        return unit;
                    }));
            expandedSliders = sliders;
        }
        // In bottom mode the brightness slot gets an empty lambda and the tile slot gets a wrapper
        // that lays out tiles and sliders through pairedLayout.
        if (preferences.get(QsSliderPreferences.Option.BRIGHTNESS_BOTTOM) != 0
                && preferences.get(QsSliderPreferences.Option.BRIGHTNESS_VISIBILITY) == 1) {
            // Created once; its identity also marks the layout as managed on later passes.
            if (emptyContent == null) emptyContent = kotlinFunction(function2, values -> unit);
            if (changed || tiles != lastExpandedTiles || wrappedExpandedTiles == null) {
                wrappedExpandedTiles = call(composableLambda, null, 1453620755, true,
                        kotlinFunction(function2, values -> {
                            // The paired hook sees lastWrappedBrightness as its second argument
                            // and lets the call through. The field is read when this lambda
                            // composes, not when it was created.
                            call(pairedLayout, null, tiles, lastWrappedBrightness, false, values[0], 0);
                            return unit;
                        }));
                lastExpandedTiles = tiles;
            }
            arguments[0] = emptyContent;
            arguments[1] = wrappedExpandedTiles;
        } else {
            // Normal mode keeps the original tiles and swaps only the brightness slot for the
            // combined slider lambda.
            arguments[0] = lastWrappedBrightness;
            arguments[1] = tiles;
        }
        arguments[5] = 0;
        return arguments;
    }

    /**
     * Builds one ElementKey per slider and captures the ContentScope of both Quick Settings
     * elements. On failure drawSceneElement becomes null, so sharedSlider returns raw content and
     * supportsCompactBrightness is false.
     */
    private void installSceneElements(ClassLoader loader, Class<?> composer, Class<?> modifier) {
        try {
            Class<?> elementKey = loader.loadClass("com.android.compose.animation.scene.ElementKey");
            Constructor<?> constructor = elementKey.getDeclaredConstructor(String.class, Object.class,
                    loader.loadClass("com.android.compose.animation.scene.ElementContentPicker"), boolean.class,
                    int.class, loader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker"));
            // Both keys use the same synthetic defaults constructor and differ only in their name.
            brightnessElement = constructor.newInstance("PixelOSControlsBrightnessSlider", null, null, false, 0xE, null);
            volumeElement = constructor.newInstance("PixelOSControlsMediaVolumeSlider", null, null, false, 0xE, null);
            drawSceneElement = loader.loadClass("com.android.compose.animation.scene.BaseContentScope")
                    .getMethod("Element", elementKey, modifier, function3, composer, int.class);
            Class<?> contentScopeType = loader.loadClass("com.android.compose.animation.scene.ContentScope");
            Class<?> fragment = loader.loadClass("com.android.systemui.qs.composefragment.QSFragmentCompose");
            Method compactElement = fragment.getDeclaredMethod("QuickQuickSettingsElement",
                    contentScopeType, modifier, composer, int.class);
            Method expandedElement = fragment.getDeclaredMethod("QuickSettingsElement",
                    contentScopeType, modifier, composer, int.class);
            module.hook(compactElement).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Captured on every composition of the element, before the original body
                        // runs and lays out the sliders.
                        compactScope = chain.getArg(0);
                        return chain.proceed();
                    });
            module.hook(expandedElement).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        expandedScope = chain.getArg(0);
                        return chain.proceed();
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            drawSceneElement = null;
            Log.i(TAG, "Shared Quick Settings slider elements unavailable", failed);
        }
    }

    /**
     * Reuses current only when both scope and brightness source match by identity; otherwise both
     * sliders are wrapped again.
     */
    private SliderContents bindSliders(SliderContents current, Object scope, Object brightness) throws Throwable {
        if (current != null && current.scope() == scope && current.source() == brightness) return current;
        // Keys 640616752 and 640616754 leave room for sharedSlider's key + 1 body keys, 640616753
        // and 640616755, so all four are distinct.
        return new SliderContents(scope, brightness,
                sharedSlider(scope, brightnessElement, 640616752, brightness),
                sharedSlider(scope, volumeElement, 640616754, volumeContent));
    }

    /**
     * Draws content inside BaseContentScope.Element under the given element key. Without scene
     * support, a captured scope or content, it returns content unchanged, which may be null.
     */
    private Object sharedSlider(Object scope, Object element, int key, Object content) throws Throwable {
        if (drawSceneElement == null || scope == null || content == null) return content;
        // In the three-argument body, values[1] is the composer passed on to the content.
        Object body = call(composableLambda, null, key + 1, true,
                kotlinFunction(function3, values -> call(function2Invoke, content, values[1], 0)));
        return call(composableLambda, null, key, true,
                kotlinFunction(function2, values -> {
                    call(drawSceneElement, scope, element, emptyModifier, body, values[0], 0);
                    return unit;
                }));
    }

    /**
     * True only for lambdas produced here, compared by identity; null never matches.
     */
    private boolean isSliderContent(Object value) {
        return value != null && (value == lastWrappedBrightness || value == volumeContent
                || compactSliders != null && value == compactSliders.volume()
                || expandedSliders != null && value == expandedSliders.volume());
    }

    /**
     * Hooks BrightnessSlider to raise renderingBrightness and the Material Slider to record
     * argument 5 while it is raised. The palette from the last brightness composition wins. A
     * lookup failure leaves brightnessPalette null, and render then uses default colors.
     */
    private void captureBrightnessPalette(ClassLoader loader, Class<?> composer, Class<?> colors, boolean stockAbi) {
        try {
            Class<?> brightness = loader.loadClass("com.android.systemui.brightness.ui.compose.BrightnessSliderKt");
            Method brightnessSlider = java.util.Arrays.stream(brightness.getDeclaredMethods())
                    .filter(m -> {
                        Class<?>[] p = m.getParameterTypes();
                        return m.getName().equals("BrightnessSlider") && p.length == 18
                                && p[14] == composer;
                    }).findFirst().orElseThrow(NoSuchMethodException::new);
            Method slider = java.util.Arrays.stream(loader.loadClass("androidx.compose.material3.SliderKt")
                    .getDeclaredMethods()).filter(m -> {
                        Class<?>[] p = m.getParameterTypes();
                        return m.getName().equals("Slider")
                                && p.length == (stockAbi ? 13 : 14)
                                && m.getReturnType() == void.class
                                && p[0] == float.class && p[5] == colors && p[10] == composer;
                    }).findFirst().orElseThrow(NoSuchMethodException::new);
            // The Slider overload differs in arity between runtime shapes, but the value, colors
            // and composer positions match in both.
            module.hook(slider).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        if (Boolean.TRUE.equals(renderingBrightness.get()))
                            brightnessPalette = chain.getArg(5);
                        return chain.proceed();
                    });
            module.hook(brightnessSlider).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        renderingBrightness.set(true);
                        try {
                            return chain.proceed();
                        } finally {
                            renderingBrightness.remove();
                        }
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            Log.i(TAG, "Native brightness slider palette unavailable", failed);
        }
    }

    /**
     * Draws inside a replace group whose end is always called in finally, keeping the composer's
     * groups balanced if a slider throws. Both sliders share one row through row only when both
     * are shown and SLIDER_LAYOUT is 0; otherwise they are stacked.
     */
    private void drawSliders(Method row, Object composer, SliderContents sliders,
                             boolean drawBrightness, boolean drawVolume) throws Throwable {
        call(startGroup, composer, 1973239321);
        try {
            if (drawBrightness && drawVolume && preferences.get(QsSliderPreferences.Option.SLIDER_LAYOUT)
                    == 0) {
                call(row, null, sliders.brightness(), sliders.volume(), true, composer, 0);
            } else {
                if (drawBrightness) call(function2Invoke, sliders.brightness(), composer, 0);
                if (drawVolume) call(function2Invoke, sliders.volume(), composer, 0);
            }
        } finally {
            call(endGroup, composer);
        }
    }

    private Object compactBrightness;
    /**
     * dimensions is the Defaults object from VolumeSlider's parameter 9; lastWrappedBrightness is
     * the combined slider lambda given to the expanded layout.
     */
    private Object dimensions, lastWrappedBrightness;
    private Field brightnessModelField;
    /**
     * Brightness view model captured when the Quick Settings container activates; compact
     * brightness draws nothing while it is null.
     */
    private Object brightnessModel;
    private Object emptyContent;

    /**
     * Resolves BrightnessSliderContainer and colorResource for the current runtime shape, builds
     * the compactBrightness lambda and hooks onActivated to capture the view model. On failure
     * compactBrightness is null, which turns compact brightness off.
     */
    private void installCompactBrightness(ClassLoader loader, Class<?> composer, Class<?> modifier, boolean stockAbi) {
        try {
            Class<?> container = loader.loadClass("com.android.systemui.qs.ui.viewmodel.QuickSettingsContainerViewModel");
            brightnessModelField = container.getDeclaredField("brightnessSliderViewModel");
            brightnessModelField.setAccessible(true);
            Class<?> containerColors = loader.loadClass("com.android.systemui.brightness.ui.compose.ContainerColors");
            brightnessColors = containerColors.getDeclaredConstructor(long.class, long.class);
            brightnessColors.setAccessible(true);
            Class<?> brightness = loader.loadClass("com.android.systemui.brightness.ui.compose.BrightnessSliderKt");
            Class<?> brightnessDimensions = loader.loadClass("com.android.systemui.brightness.ui.compose.BrightnessSliderDimensions");
            Class<?> colorResources = loader.loadClass("androidx.compose.ui.res.ColorResources_androidKt");
            if (stockAbi) {
                drawBrightness = brightness.getDeclaredMethod("BrightnessSliderContainer",
                        brightnessModelField.getType(), modifier, containerColors, brightnessDimensions,
                        boolean.class, composer, int.class, int.class);
                colorResource = colorResources.getMethod("colorResource", int.class, composer, int.class);
                transparentColor = 0L;
            } else {
                drawBrightness = brightness.getDeclaredMethod("BrightnessSliderContainer",
                        brightnessModelField.getType(), modifier, containerColors, brightnessDimensions,
                        composer, int.class, int.class);
                colorResource = colorResources.getMethod("colorResource", composer, int.class);
                transparentColor = loader.loadClass("androidx.compose.ui.graphics.Color")
                        .getField("Transparent").getLong(null);
            }
            // The lambda below depends on these return types, so a mismatched overload counts as
            // missing.
            if (drawBrightness.getReturnType() != void.class
                    || colorResource.getReturnType() != long.class)
                throw new NoSuchMethodException("Quick Quick Settings brightness");
            compactBrightness = composableLambda.invoke(null, 1608281617, true, kotlinFunction(function2, values -> {
                // Draws nothing until a view model is captured and the scrim color resolved.
                if (brightnessModel != null && scrimColorId != 0) {
                    Object scrim = stockAbi
                            ? call(colorResource, null, scrimColorId, values[0], 0)
                            : call(colorResource, null, values[0], scrimColorId);
                    // ContainerColors is built from the transparent color and the resolved scrim
                    // color.
                    Object containerColorsInstance = brightnessColors.newInstance(transparentColor, scrim);
                    if (stockAbi) {
                        call(drawBrightness, null, brightnessModel, sliderModifier,
                                containerColorsInstance, null, false, values[0], 0, 0x18);
                    } else {
                        call(drawBrightness, null, brightnessModel, sliderModifier,
                                containerColorsInstance, null, values[0], 0, 0x8);
                    }
                }
                return unit;
            }));
            Method activated = container.getDeclaredMethod("onActivated", loader.loadClass("kotlin.coroutines.Continuation"));
            module.hook(activated).setExceptionMode(io.github.libxposed.api.XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The field is read before the original onActivated runs. A new instance
                        // triggers configurationChanged, whose revision bump makes State differ
                        // and recomposes the sliders.
                        Object candidate = brightnessModelField.get(chain.getThisObject());
                        if (candidate != null && candidate != brightnessModel) {
                            brightnessModel = candidate;
                            configurationChanged();
                        }
                        return chain.proceed();
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            compactBrightness = null;
            Log.i(TAG, "Compact brightness slider unavailable", failed);
        }
    }

    /**
     * Runs once: it returns at once if install failed or the state already exists. A null
     * AudioManager leaves it unavailable, so a later call can try again. The label follows the
     * first locale's language.
     */
    void initialize(Context context, boolean enabled) {
        if (!installed || available()) return;
        try {
            audio = context.getSystemService(AudioManager.class);
            if (audio == null) return;
            String language = context.getResources().getConfiguration()
                    .getLocales().get(0).getLanguage();
            label = java.util.Locale.CHINESE.getLanguage().equals(language)
                    ? "媒体音量" : "Media volume";
            Resources resources = context.getResources();
            // getIdentifier returns 0 for a missing name; a zero scrim id turns compact brightness
            // off.
            scrimColorId = resources.getIdentifier("shade_panel_fallback", "color", SYSUI);
            int volume = resources.getIdentifier("ic_volume_media", "drawable", SYSUI);
            int muted = resources.getIdentifier("ic_volume_media_mute", "drawable", SYSUI);
            // A missing icon makes getDrawable throw, which the catch below turns into an
            // unavailable slider.
            volumeIcon = loadedIcon.newInstance(context.getDrawable(volume));
            mutedIcon = loadedIcon.newInstance(context.getDrawable(muted));
            // The drag value is rounded and clamped to the stream range: 7.6 on 0..15 gives 8, and
            // 16.2 gives 15. The volume is written, with no flags, only when it differs. refresh
            // always follows, so the slider snaps back to the real level even when the write fails
            // or changes nothing.
            changeVolume = kotlinFunction(function1, values -> {
                State state = current();
                int value = Math.clamp(Math.round(((Number) values[0]).floatValue()),
                        state.min(), state.max());
                if (value != audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                    try {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    } catch (RuntimeException volumeFailed) {
                        Log.w(TAG, "Could not change media volume", volumeFailed);
                    }
                refresh(state.enabled());
                return unit;
            });
            // noOp never reads its arguments, which are null for a no-argument Function0.invoke.
            noOp = kotlinFunction(function0, values -> unit);
            // The State snapshot's shape follows the detected overload; the four-parameter form
            // gets its extra arguments exactly as passed here.
            compositionState = stateOf.getParameterCount() == 4
                    ? stateOf.invoke(null, readAudio(enabled), null, 2, null)
                    : stateOf.invoke(null, readAudio(enabled));
            // Only media-stream volume broadcasts refresh the state, and the receiver is not
            // exported.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ignored, Intent intent) {
                    if (intent.getIntExtra(STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC)
                        refresh(enabled());
                }
            }, new IntentFilter(VOLUME_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            // Output device changes re-read the stream's range and level; callbacks run on the
            // main looper.
            audio.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                    refresh(enabled());
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                    refresh(enabled());
                }
            }, new Handler(context.getMainLooper()));
        } catch (ReflectiveOperationException | RuntimeException failed) {
            compositionState = null;
            Log.w(TAG, "Could not initialize native volume slider", failed);
        }
    }

    /**
     * The four-parameter mutableStateOf overload marks the stock runtime shape.
     */
    boolean supportsStockAbi() {
        return installed && stateOf.getParameterCount() == 4;
    }

    boolean available() {
        return compositionState != null;
    }

    boolean enabled() {
        return available() && current().enabled();
    }

    void setEnabled(boolean enabled) {
        refresh(enabled);
    }

    /**
     * All four must hold, since the compact lambda needs the scene element, the scrim color and
     * the state.
     */
    boolean supportsCompactBrightness() {
        return available() && drawSceneElement != null && compactBrightness != null && scrimColorId != 0;
    }

    boolean supportsAdaptiveBrightness() {
        return available() && adaptiveBrightness.available();
    }

    void configurationChanged() {
        revision++;
        refresh(enabled());
    }

    /**
     * Takes a fresh snapshot of the media stream's min, max and current volume, tagged with the
     * current revision.
     */
    private State readAudio(boolean enabled) {
        return new State(enabled,
                audio.getStreamMinVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC), revision);
    }

    /**
     * Callers check available() first, because compositionState is null before initialization;
     * reflective failures surface as IllegalStateException.
     */
    private State current() {
        try {
            return (State) stateGet.invoke(compositionState);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }

    /**
     * Does nothing before initialization. A failed write is logged and the previous State stays in
     * place.
     */
    private void refresh(boolean enabled) {
        if (!available()) return;
        try {
            stateSet.invoke(compositionState, readAudio(enabled));
        } catch (ReflectiveOperationException | RuntimeException failed) {
            Log.w(TAG, "Could not refresh media volume", failed);
        }
    }

    /**
     * Reads State once and draws nothing when disabled or when max is not above min. The
     * SliderState proxy answers from that one snapshot, so each refresh recomposes with new
     * values.
     */
    private void render(Object composer) throws Throwable {
        State state = current();
        if (!state.enabled() || state.max() <= state.min()) return;
        Object valueRange = call(floatRange, null, (float) state.min(), (float) state.max());
        Object sliderLogic = proxy(sliderState, (ignored, method, arguments) -> switch (method.getName()) {
            case "getValue" -> (float) state.volume();
            case "getValueRange" -> valueRange;
            case "getStep" -> 1f;
            case "getIcon" -> state.volume() == 0 ? mutedIcon : volumeIcon;
            case "getLabel" -> SLIDER_TAG;
            case "getA11yContentDescription" -> label;
            // Percent of the range: min 0, max 15 and volume 7 give round(700 / 15) = 47%; the max
            // > min check above rules out division by zero.
            case "getA11yStateDescription" ->
                    Math.round((state.volume() - state.min()) * 100f
                            / (state.max() - state.min())) + "%";
            // The slider is disabled when the device reports a fixed volume.
            case "isEnabled" -> !audio.isVolumeFixed();
            case "getDisabledMessage", "getHapticFilter" -> null;
            // Any other SliderState member throws rather than returning a guessed value.
            default -> throw new UnsupportedOperationException(method.getName());
        });
        // The two-parameter colors overload also takes an int, passed as 0.
        Object defaultColors = materialColors.getParameterCount() == 2
                ? call(materialColors, null, composer, 0)
                : call(materialColors, null, composer);
        // Arguments by position: 0 the state proxy, 1 the change callback, 3 platform colors, 4
        // the fill-width modifier, 6 the no-op, 9 the dimensions, 10 the slider colors and 11 the
        // composer.
        call(drawSlider, null, sliderLogic, changeVolume, null,
                call(platformColors, null, composer), sliderModifier, null, noOp,
                null, false, dimensions,
                brightnessPalette != null ? brightnessPalette : defaultColors, composer, 0, 0x80);
    }

    /**
     * Adapts a callback that receives only the argument array to the Kotlin function interface
     * named by type.
     */
    private Object kotlinFunction(Class<?> type, KotlinCallback function) {
        return proxy(type, (ignored, method, arguments) -> function.invoke(arguments));
    }

    /**
     * The proxy handles equals, hashCode and toString itself by identity and name, so Compose sees
     * stable identities; every other method goes to handler.
     */
    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (instance, method, arguments) -> switch (method.getName()) {
                    case "equals" -> instance == arguments[0];
                    case "hashCode" -> System.identityHashCode(instance);
                    case "toString" -> type.getSimpleName();
                    default -> handler.invoke(instance, method, arguments);
                });
    }

    private interface KotlinCallback {
        Object invoke(Object[] values) throws Throwable;
    }

    /**
     * Unwraps InvocationTargetException so callers and hook frames see the exception the target
     * threw.
     */
    private static Object call(Method method, Object receiver, Object... arguments) throws Throwable {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException failed) {
            throw failed.getCause();
        }
    }

    /**
     * scope and source are the identity keys that bindSliders compares; brightness and volume are
     * the lambdas that drawSliders invokes.
     */
    private record SliderContents(Object scope, Object source, Object brightness, Object volume) {
    }

    /**
     * Immutable snapshot stored in the Compose state; revision lets two reads of equal audio
     * values still differ.
     */
    private record State(boolean enabled, int min, int max, int volume, int revision) {
    }
}
