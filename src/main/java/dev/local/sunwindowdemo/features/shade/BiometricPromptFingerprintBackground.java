/*
 * Hooks SystemUI's Lottie classes so the background circle layers of the biometric prompt's
 * fingerprint animation are drawn scaled about the composition's center by a live factor. install
 * resolves the classes and private fields by reflection and then chains four hooks. setAnimation
 * parses the icon's animation JSON into a Spec, and setComposition links the loaded composition to
 * that Spec. draw binds each matching layer's transform to its icon and center, and getMatrix
 * post-scales those transforms. Per-object state lives in weak maps, and refresh and
 * requiresUnclip let callers react when the factor changes.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import io.github.libxposed.api.XposedInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Scales the background circle layers of the biometric prompt's fingerprint Lottie animation. */
final class BiometricPromptFingerprintBackground {
    /**
     * Read on every draw and matrix call, so a new factor shows on the next frame once the views
     * are invalidated.
     */
    private final DoubleSupplier scale;
    /**
     * Prompt icons whose current animation parsed to a Spec; membership gates both the draw hook
     * and the matrix hook.
     */
    private final Map<View, Spec> targets = Collections.synchronizedMap(new WeakHashMap<View, Spec>());
    private final Map<Object, Spec> compositions =
            Collections.synchronizedMap(new WeakHashMap<Object, Spec>());
    private final Map<Object, Binding> transforms =
            Collections.synchronizedMap(new WeakHashMap<Object, Binding>());
    /**
     * Holds the drawable's clipToCompositionBounds value from before the first unclip; putIfAbsent
     * keeps that first value, so later draws cannot overwrite it with false.
     */
    private final Map<Drawable, Boolean> originalClipping =
            Collections.synchronizedMap(new WeakHashMap<Drawable, Boolean>());
    /**
     * Caches null results as well, so an unreadable or unsuitable resource is opened only once.
     */
    private final Map<Integer, Spec> resources = new HashMap<>();
    private Class<?> promptType;
    private Field drawableClip, composition, compositionLayer, bounds, layers, model;
    private Field transform, layerId;
    private Method setClipping;

    BiometricPromptFingerprintBackground(DoubleSupplier scale) {
        this.scale = scale;
    }

    void install(XposedInterface module, ClassLoader loader, Consumer<String> probe) {
        // Handles are kept so a partial install can be unhooked when a later lookup fails.
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            promptType = loader.loadClass("com.android.systemui.biometrics."
                    + "BiometricPromptLottieViewWrapper");
            Class<?> lottieView = loader.loadClass("com.airbnb.lottie.LottieAnimationView");
            Class<?> lottieDrawable = loader.loadClass("com.airbnb.lottie.LottieDrawable");
            Class<?> baseLayer = loader.loadClass("com.airbnb.lottie.model.layer.BaseLayer");
            Method setAnimation = lottieView.getMethod("setAnimation", int.class);
            Method setComposition = lottieView.getMethod("setComposition",
                    loader.loadClass("com.airbnb.lottie.LottieComposition"));
            Method draw = lottieDrawable.getMethod("draw", Canvas.class);
            setClipping = lottieView.getMethod("setClipToCompositionBounds", boolean.class);
            drawableClip = field(lottieDrawable, "clipToCompositionBounds");
            composition = field(lottieDrawable, "composition");
            bounds = field(composition.getType(), "bounds");
            compositionLayer = field(lottieDrawable, "compositionLayer");
            layers = field(compositionLayer.getType(), "layers");
            model = field(baseLayer, "layerModel");
            layerId = field(model.getType(), "layerId");
            transform = field(baseLayer, "transform");
            Method matrix = transform.getType().getMethod("getMatrix");
            // Shape mismatches are thrown as NoSuchMethodException so they reach the same catch as
            // missing classes or members.
            if (!ImageView.class.isAssignableFrom(promptType)
                    || !lottieView.isAssignableFrom(promptType)
                    || bounds.getType() != Rect.class || layerId.getType() != long.class
                    || matrix.getReturnType() != Matrix.class) throw new NoSuchMethodException(
                            "fingerprint circle animation");
            hooks.add(module.hook(setAnimation).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                                // Only the prompt's own fingerprint icon is tracked; other Lottie
                                // views pass straight through.
                                if (owned(chain.getThisObject())) {
                                    ImageView icon = (ImageView) chain.getThisObject();
                                    // Clipping is restored before the animation changes, because
                                    // the saved value is keyed by the drawable the icon holds now.
                                    restoreClipping(icon);
                                    Spec spec = read(icon, (Integer) chain.getArg(0));
                                    // A null Spec drops the icon, so a non-matching animation
                                    // later set on the same view is left unscaled.
                                    if (spec == null) targets.remove(icon);
                                    else targets.put(icon, spec);
                                    icon.invalidate();
                                }
                                return chain.proceed();
                            }));
            hooks.add(module.hook(setComposition).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                                // Only compositions set on tracked icons are mapped, which links a
                                // composition to the Spec read from its resource.
                                Spec spec = targets.get(chain.getThisObject());
                                if (spec != null && chain.getArg(0) != null)
                                    compositions.put(chain.getArg(0), spec);
                                return chain.proceed();
                            }));
            hooks.add(module.hook(draw).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Drawable drawable = (Drawable) chain.getThisObject();
                    // The drawable's callback is its host view, which identifies the tracked icon.
                    Drawable.Callback callback = drawable.getCallback();
                    if (callback instanceof ImageView) {
                        ImageView icon = (ImageView) callback;
                        if (targets.containsKey(icon)) {
                            Object nativeComposition = composition.get(drawable);
                            Spec spec = compositions.get(nativeComposition);
                            Object root = compositionLayer.get(drawable);
                            if (spec != null && root != null) {
                                Rect rect = (Rect) bounds.get(nativeComposition);
                                // Without non-empty bounds there is no center to scale about, so
                                // drawing proceeds unchanged.
                                if (rect == null || rect.isEmpty())
                                    return chain.proceed();
                                // Only top-level layers of the root composition layer are checked,
                                // and their layer ids are matched against the "ind" values
                                // collected by parse.
                                for (Object layer : (List<?>) layers.get(root)) {
                                    if (spec.backgrounds().contains(
                                            layerId.getLong(model.get(layer))))
                                        transforms.put(transform.get(layer), new Binding(
                                                new WeakReference<>(icon),
                                                rect.exactCenterX(), rect.exactCenterY()));
                                }
                                // A factor above 1 draws the circles past the composition bounds,
                                // so clipping is switched off; at or below 1 the saved setting is
                                // put back.
                                if (scale.getAsDouble() > 1.0) {
                                    originalClipping.putIfAbsent(drawable,
                                            drawableClip.getBoolean(drawable));
                                    setClipping.invoke(icon, false);
                                } else {
                                    restoreClipping(icon);
                                }
                            }
                        }
                    }
                    return chain.proceed();
                }));
            hooks.add(module.hook(matrix).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                                // The result is copied, not edited, so the matrix the original
                                // call returned is left untouched. For example, with a factor of
                                // 1.5 and center (40, 40), the point (60, 40) maps to (70, 40).
                                Object result = chain.proceed();
                                Binding binding = transforms.get(chain.getThisObject());
                                View icon = binding == null ? null : binding.view().get();
                                double scale = this.scale.getAsDouble();
                                // A factor of exactly 1 returns the original result with no copy.
                                if (icon != null && targets.containsKey(icon) && scale != 1
                                        && result instanceof Matrix) {
                                    Matrix transformed = new Matrix((Matrix) result);
                                    transformed.postScale((float) scale, (float) scale,
                                            binding.centerX(), binding.centerY());
                                    return transformed;
                                }
                                return result;
                            }));
            probe.accept("BIOMETRIC_FINGERPRINT_BACKGROUND_READY");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Every hook that was installed is undone, so a failed install leaves no partial
            // behavior.
            for (XposedInterface.HookHandle hook : hooks) {
                if (hook != null) {
                    try { hook.unhook(); } catch (RuntimeException ignored) { }
                }
            }
            targets.clear();
            transforms.clear();
            compositions.clear();
            // The exception's class name is appended so the probe shows which step failed.
            probe.accept("BIOMETRIC_FINGERPRINT_BACKGROUND_UNAVAILABLE "
                    + unavailable.getClass().getSimpleName());
        }
    }

    /**
     * The view must be the wrapper type and carry SystemUI's "biometric_icon" id; getIdentifier
     * returns 0 when the name is not found.
     */
    private boolean owned(Object view) {
        if (promptType == null || !promptType.isInstance(view)) return false;
        int id = ((View) view).getResources().getIdentifier("biometric_icon", "id",
                "com.android.systemui");
        return id != 0 && ((View) view).getId() == id;
    }

    /**
     * Loads the animation at most once per resource id and returns null for anything outside
     * SystemUI's "fingerprint_dialogue_" raw resources.
     */
    private Spec read(View icon, int resource) {
        if (resources.containsKey(resource)) return resources.get(resource);
        Spec spec = null;
        try {
            Resources iconResources = icon.getResources();
            if ("com.android.systemui".equals(iconResources.getResourcePackageName(resource))
                    && iconResources.getResourceEntryName(resource)
                            .startsWith("fingerprint_dialogue_")) try (InputStream input =
                                    iconResources.openRawResource(resource)) {
                // Animations larger than 512 KiB are skipped.
                byte[] bytes = input.readNBytes(524289);
                if (bytes.length <= 524288) spec = parse(new String(
                                bytes, StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) { }
        // The result is cached even when an exception left spec null.
        resources.put(resource, spec);
        return spec;
    }

    /**
     * Returns null unless the canvas is square with a side in (0, 256] and at least one named
     * color layer holds only the "Group 2" group among its groups.
     */
    static Spec parse(String source) {
        try {
            JSONObject root = new JSONObject(source);
            float width = (float) root.getDouble("w"), height = (float) root.getDouble("h");
            if (width <= 0 || width > 256 || width != height) return null;
            HashSet<Long> backgrounds = new HashSet<>();
            JSONArray layers = root.getJSONArray("layers");
            for (int index = 0; index < layers.length(); index++) {
                JSONObject layer = layers.getJSONObject(index);
                String name = layer.optString("nm");
                // Only layers named ".primary", ".red200" or ".green200" can be backgrounds.
                if (!Set.of(".primary", ".red200", ".green200").contains(name)) continue;
                JSONArray shapes = layer.optJSONArray("shapes");
                // A background layer holds the "Group 2" circle group and no other group.
                boolean hasCircleGroup = false, other = false;
                if (shapes != null) for (int shapeIndex = 0; shapeIndex < shapes.length();
                        shapeIndex++) {
                    JSONObject shape = shapes.getJSONObject(shapeIndex);
                    if ("gr".equals(shape.optString("ty"))) {
                        if ("Group 2".equals(shape.optString("nm"))) hasCircleGroup = true;
                        else other = true;
                    }
                }
                // "ind" is the layer id that Lottie exposes as layerId, which the draw hook
                // compares against.
                if (hasCircleGroup && !other) backgrounds.add(layer.getLong("ind"));
            }
            return backgrounds.isEmpty() ? null : new Spec(width, height, Set.copyOf(backgrounds));
        } catch (JSONException | RuntimeException malformed) { return null; }
    }

    /**
     * Lets callers know the view must not be clipped, which holds only while the factor enlarges a
     * tracked icon.
     */
    boolean requiresUnclip(View view) {
        return scale.getAsDouble() > 1.0 && targets.containsKey(view);
    }

    void refresh() {
        List<View> views;
        // The key set of a synchronized map must be copied under its lock; the loop then runs on
        // the copy.
        synchronized (targets) { views = new ArrayList<>(targets.keySet()); }
        for (View view : views) {
            // When the factor is no longer above 1, clipping is restored here, because the draw
            // hook does the same only when the icon draws next.
            if (scale.getAsDouble() <= 1.0 && view instanceof ImageView) {
                ImageView icon = (ImageView) view;
                try { restoreClipping(icon); } catch (ReflectiveOperationException ignored) { }
            }
            view.invalidate();
        }
    }

    private void restoreClipping(ImageView icon) throws ReflectiveOperationException {
        Drawable drawable = icon.getDrawable();
        // The saved value is removed, so a later unclip records the setting in force at that time.
        Boolean clipping = originalClipping.remove(drawable);
        if (clipping != null) setClipping.invoke(icon, clipping);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on the given class itself, not inherited
        // ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The canvas size and the ids of the layers to scale, parsed from one animation resource.
     */
    static record Spec(float width, float height, Set<Long> backgrounds) { }
    /**
     * The view is held weakly so a map entry cannot keep the icon alive; the center is the
     * composition bounds' exact center.
     */
    private static record Binding(WeakReference<View> view, float centerX, float centerY) { }
}
