/*
 * Makes SystemUI's Compose quick-settings tiles round by hooking three functions it finds through
 * reflection. The Tile hook records in a ThreadLocal whether the tile being composed is icon-only.
 * The animateShapeAsState hook reads that flag and swaps the corner radius for half the tile
 * height. The TileExpandable hook reads it too and constrains the tile's modifier to a centered
 * square of tile height. install must finish before setEnabled can turn anything on. Any failed
 * lookup or check leaves nothing hooked and only logs.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class RoundQsTiles {
    private static final String TAG = "PixelOSControlCenter";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String TILE_PACKAGE =
        "com.android.systemui.qs.panels.ui.compose.infinitegrid.";
    /**
     * Argument positions in TileExpandable (the modifier) and in Tile (the icon-only boolean).
     */
    private static final int TILE_MODIFIER = 5;
    private static final int TILE_ICON_ONLY = 2;

    private final XposedInterface module;
    /**
     * The flag is per thread and holds only between entry to and exit from a Tile call. The shape
     * and modifier hooks running inside that call read it.
     */
    private final ThreadLocal<Boolean> roundShape = new ThreadLocal<>();
    /**
     * Maps each squared modifier this class builds back to the modifier it came from. Weak keys
     * let entries go once the modifier is dropped, and the map is synchronized because the hooks
     * may run on several threads.
     */
    private final Map<Object, Object> originalModifiers = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Hooks read this flag on composition threads, so it is volatile.
     */
    private volatile boolean enabled;
    private boolean ready;

    RoundQsTiles(XposedInterface module) {
        this.module = module;
    }
    void setEnabled(boolean value) {
        // Enabling has no effect until install has set ready, so a failed install keeps every hook
        // passing through.
        enabled = ready && value;
    }

    void install(Context context, ClassLoader classLoader, boolean legacy) {
        try {
            Resources resources = context.getResources();
            int resource = resources.getIdentifier(
                "common_tile_default_tile_height", "dimen", SYSTEM_UI);
            // Without the height dimen, only the legacy path continues, and it uses 72dp.
            if (resource == 0 && !legacy) return;
            // Converts pixels to dp; for example, 189px at density 2.625 gives 72dp.
            float tileHeight = resource == 0 ? 72f
                : (resources.getDimension(resource) / resources.getDisplayMetrics().density);
            // Rejects NaN, infinite and non-positive heights before they are used as radius and
            // size.
            if (!Float.isFinite(tileHeight) || tileHeight <= 0f) return;

            Class<?> tileFile = classLoader.loadClass(TILE_PACKAGE + "TileKt");
            Class<?> defaults = classLoader.loadClass(TILE_PACKAGE + "TileDefaults");
            Class<?> composer = classLoader.loadClass("androidx.compose.runtime.Composer");
            Class<?> modifierType = classLoader.loadClass("androidx.compose.ui.Modifier");
            Object companion = modifierType.getField("Companion").get(null);
            Class<?> sizeFile = classLoader.loadClass("androidx.compose.foundation.layout.SizeKt");
            Object wrapCentered = sizeFile.getField("WrapContentSizeCenter").get(null);
            Method then = modifierType.getMethod("then", modifierType);
            // findMangled matches these by name prefix and exact parameter list, since the full
            // names carry an extra suffix.
            Method heightIn = findMangled(sizeFile, "heightIn-", modifierType,
                float.class, float.class);
            Method aspectRatio = classLoader.loadClass("androidx.compose.foundation.layout.AspectRatioKt")
                .getMethod("aspectRatio", modifierType, float.class, boolean.class);
            Method animateShape = findMangled(defaults, "animateShapeAsState-", float.class,
                String.class, composer, int.class);
            Class<?> viewModel = classLoader.loadClass(
                "com.android.systemui.qs.panels.ui.viewmodel.TileViewModel");
            Class<?> function0 = classLoader.loadClass("kotlin.jvm.functions.Function0");

            // Tile is picked by the shape of its parameter list: 16 parameters, or 15 in legacy
            // mode, with fixed types at known positions and a composer followed by three ints at
            // the end. No match throws NoSuchMethodException, which the catch below handles.
            Method tile = java.util.Arrays.stream(tileFile.getDeclaredMethods())
                .filter(method -> {
                    Class<?>[] parameters = method.getParameterTypes();
                    int count = parameters.length;
                    return method.getName().equals("Tile")
                        && method.getReturnType() == void.class
                        && Modifier.isStatic(method.getModifiers())
                        && (count == 16 || legacy && count == 15)
                        && parameters[1] == viewModel
                        && parameters[2] == boolean.class
                        && parameters[3] == function0
                        && parameters[7] == modifierType
                        && parameters[10].getName().equals(
                            "com.android.systemui.qs.panels.ui.viewmodel.DetailsViewModel")
                        && (count == 16 ? parameters[11] == boolean.class : true)
                        && parameters[count - 4] == composer
                        && parameters[count - 3] == int.class
                        && parameters[count - 2] == int.class
                        && parameters[count - 1] == int.class;
                })
                .findFirst()
                .orElseThrow(NoSuchMethodException::new);
            // TileExpandable must take 9 parameters, and its first is ExpandableImpl or, in legacy
            // mode, Expandable.
            Method expandable = java.util.Arrays.stream(tileFile.getDeclaredMethods())
                .filter(method -> {
                    Class<?>[] parameters = method.getParameterTypes();
                    return method.getName().equals("TileExpandable")
                        && method.getReturnType() == void.class
                        && Modifier.isStatic(method.getModifiers())
                        && parameters.length == 9
                        && (parameters[0].getName().equals(
                            "com.android.systemui.animation.ExpandableImpl")
                        || legacy && parameters[0].getName().equals(
                            "com.android.systemui.animation.Expandable"))
                        && parameters[1] == function0
                        && parameters[2].getName().equals("androidx.compose.ui.graphics.Shape")
                        && parameters[3] == function0
                        && parameters[5] == modifierType
                        && parameters[7] == composer
                        && parameters[8] == int.class;
                })
                .findFirst()
                .orElseThrow(NoSuchMethodException::new);
            // The helper return types are checked before any hook is placed, so the values the
            // hooks build can be passed on as Modifier arguments.
            if (!modifierType.isInstance(companion) || !modifierType.isInstance(wrapCentered)
                    || then.getReturnType() != modifierType
                    || heightIn.getReturnType() != modifierType
                    || aspectRatio.getReturnType() != modifierType
                    || animateShape.getReturnType() != classLoader.loadClass(
                        "androidx.compose.runtime.MutableState")) {
                throw new NoSuchMethodException("QS tile shape helpers");
            }

            module.hook(animateShape).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Acts only inside an icon-only Tile call and only for the animation labeled
                    // QSTileCornerRadius; the first argument, the target radius, becomes half the
                    // tile height, so a 72dp square gets 36dp corners, which is a circle.
                    if (Boolean.TRUE.equals(roundShape.get()) && "QSTileCornerRadius".equals(chain.getArg(1))) {
                        return chain.proceed(new Object[] {
                            tileHeight / 2f, chain.getArg(1), chain.getArg(2), chain.getArg(3)
                        });
                    }
                    return chain.proceed();
                });
            module.hook(tile).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // When disabled, the flag is never set, so the shape and modifier hooks leave
                    // the tile as it is.
                    if (!enabled) return chain.proceed();
                    Boolean previous = roundShape.get();
                    // Only icon-only tiles get the flag; wider tiles keep their usual shape.
                    roundShape.set(Boolean.TRUE.equals(chain.getArg(TILE_ICON_ONLY)));
                    try {
                        return chain.proceed();
                    } finally {
                        // Restores the outer value instead of clearing it, so a nested Tile call
                        // does not erase the flag of the tile around it.
                        if (previous == null) roundShape.remove();
                        else roundShape.set(previous);
                    }
                });
            module.hook(expandable).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object inputModifier = chain.getArg(TILE_MODIFIER);
                    // A modifier squared by this hook is mapped back to the one it was built from.
                    Object canonicalModifier = inputModifier == null ? companion
                        : originalModifiers.getOrDefault(inputModifier, inputModifier);
                    // Disabled and given a modifier this class did not build: nothing to undo, so
                    // the call runs unchanged.
                    if (!enabled && (inputModifier == null || canonicalModifier == inputModifier)) {
                        return chain.proceed();
                    }
                    // Enabled but outside an icon-only tile: the modifier is passed through
                    // untouched.
                    if (enabled && !Boolean.TRUE.equals(roundShape.get())) {
                        return chain.proceed();
                    }
                    Object[] arguments = chain.getArgs().toArray();
                    arguments[TILE_MODIFIER] = canonicalModifier;
                    // Disabled but given a squared modifier: the original is restored, which
                    // undoes the squaring after the feature is turned off.
                    if (!enabled) return chain.proceed(arguments);
                    // Building from the canonical modifier keeps repeated recompositions from
                    // stacking constraints. heightIn with equal bounds fixes the height,
                    // wrapContentSize centers the content, and aspectRatio 1 makes the width equal
                    // the height.
                    Object centered = heightIn.invoke(null, canonicalModifier, tileHeight, tileHeight);
                    Object tileModifier = then.invoke(centered, wrapCentered);
                    Object squareModifier = aspectRatio.invoke(null, tileModifier, 1f, false);
                    // Recorded so the next call, or a later disabled call, maps this modifier back
                    // to its source.
                    originalModifiers.put(squareModifier, canonicalModifier);
                    arguments[TILE_MODIFIER] = squareModifier;
                    return chain.proceed(arguments);
                });
            // Set only after all three hooks are in place; rounding still stays off until
            // setEnabled is called with true.
            ready = true;
            Log.i(TAG, "Native circular quick settings tiles registered");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.i(TAG, "Native tile shape unavailable", error);
        }
    }

    private Method findMangled(Class<?> type, String prefix, Class<?>... parameters)
            throws NoSuchMethodException {
        // Only methods declared on the type itself are searched, and the first match is returned.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix)
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + prefix);
    }
}
