/*
 * Lets user preferences override the SystemUI Quick Settings grid's column and row counts and
 * scale its tile label text. install intercepts Resources.getInteger for the grid integer
 * resources and returns the configured count for the current orientation. On stock builds it first
 * checks and deoptimizes the resource readers; on legacy builds it also rewrites values from the
 * grid repositories. installLabels scales the TextStyle passed to TileLabel. A per-thread
 * secondary label, set while LargeTileLabels runs, tells the secondary line apart from the main
 * one. Every hook reads preferences at call time, so reloading the shared QsGridPreferences takes
 * effect on the next call.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;

/** Stock builds honor the public grid resources; legacy builds also route through the grid repositories. */
final class NativeQsGrid {
    private static final String QS = "com.android.systemui.qs.panels.";
    private static final String REPOSITORY = QS + "data.repository.";

    private final XposedInterface module;
    private final QsGridPreferences preferences;
    /**
     * Holds the secondary text of the LargeTileLabels call in progress on this thread. It is null
     * outside such a call, and TileLabel compares its own text against it.
     */
    private final ThreadLocal<String> secondaryLabel = new ThreadLocal<>();

    NativeQsGrid(XposedInterface module, QsGridPreferences preferences) {
        this.module = module;
        this.preferences = preferences;
    }

    /**
     * Resolves the grid resource ids, hooks getInteger for them, and on legacy builds adds the
     * repository hooks. Failures are logged, never thrown, so SystemUI starts without the feature.
     */
    void install(Context systemUi, ClassLoader loader, boolean legacy) {
        Resources resources = systemUi.getResources();
        String host = "com.android.systemui";
        // getIdentifier returns 0 for a missing resource, so a 0 here means the host lacks that
        // resource.
        int columns = resources.getIdentifier(
                "quick_settings_infinite_grid_num_columns", "integer", host);
        int splitColumns = resources.getIdentifier(
                "quick_settings_split_shade_num_columns", "integer", host);
        // Legacy builds skip the dual-shade resource, so dualColumns stays 0 and is left out of
        // the required-id check below.
        int dualColumns = legacy ? 0 : resources.getIdentifier(
                "quick_settings_dual_shade_num_columns", "integer", host);
        int rows = resources.getIdentifier(
                "quick_settings_paginated_grid_num_rows", "integer", host);
        int compactRows = resources.getIdentifier(
                "quick_qs_paginated_grid_num_rows", "integer", host);
        // Returning here skips both the getInteger hook and, on legacy builds, the repository
        // hooks.
        if (columns == 0 || rows == 0 || compactRows == 0
                || (!legacy && (splitColumns == 0 || dualColumns == 0))) return;

        try {
            Method getInteger = Resources.class.getMethod("getInteger", int.class);
            // A failed preflight throws into the catch below before getInteger is hooked, so stock
            // builds get either the full set of hooks or none of them.
            if (!legacy) preflightStockGrid(loader);
            module.hook(getInteger).setPriority(100)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        int id = (int) chain.getArg(0);
                        // The zero check stops a legacy dualColumns of 0 from matching a missing
                        // id, and every unrelated id passes through untouched.
                        if (id == 0
                                || (id != columns && id != rows && id != compactRows
                                && id != splitColumns && id != dualColumns)) {
                            return chain.proceed();
                        }
                        Resources caller = (Resources) chain.getThisObject();
                        // Only ids that resolve inside the SystemUI package are rewritten,
                        // whichever Resources instance makes the call.
                        if (!host.equals(caller.getResourcePackageName(id))) return chain.proceed();
                        // The rows id maps to the row options and compactRows to the compact row
                        // options. All three column ids (infinite, split, dual) share the column
                        // options.
                        int configured = id == rows
                                ? value(caller, QsGridPreferences.Option.PORTRAIT_ROWS,
                                        QsGridPreferences.Option.LANDSCAPE_ROWS)
                                : id == compactRows
                                        ? value(caller, QsGridPreferences.Option.PORTRAIT_COMPACT_ROWS,
                                                QsGridPreferences.Option.LANDSCAPE_COMPACT_ROWS)
                                        : value(caller, QsGridPreferences.Option.PORTRAIT_COLUMNS,
                                                QsGridPreferences.Option.LANDSCAPE_COLUMNS);
                        // A stored value of 0 or less means no override, so the resource's own
                        // value is returned. For example, 0 for portrait columns leaves the stock
                        // column count in place.
                        return configured > 0 ? configured : chain.proceed();
                    });
            Log.i("PixelOSControlCenter", "Native Quick Settings grid settings registered");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.i("PixelOSControlCenter", "Native Quick Settings grid unavailable", e);
        }

        // This runs even when the getInteger hook above failed and was logged.
        if (legacy) installGridRepositories(loader, resources);
    }

    /**
     * Loads each stock reader of the grid resources and checks its signature and return type. It
     * then deoptimizes each one so its getInteger calls reach the hook. Any mismatch throws, which
     * install catches.
     */
    private void preflightStockGrid(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> repository = loader.loadClass(REPOSITORY + "QSColumnsRepository");
        Class<?> columnsLambda = loader.loadClass(
                REPOSITORY + "QSColumnsRepository$$ExternalSyntheticLambda0");
        Class<?> gridColumnsFlow = loader.loadClass(
                REPOSITORY + "QSColumnsRepository$special$$inlined$mapDirect$1$2");
        Class<?> quickRowsFlow = loader.loadClass(
                REPOSITORY + "QuickQuickSettingsRowRepository$special$$inlined$map$1$2");
        Class<?> continuation = loader.loadClass("kotlin.coroutines.Continuation");
        Class<?> config = loader.loadClass(
                "com.android.systemui.common.ui.data.repository.ConfigurationRepositoryImpl");
        Class<?> paginatedGrid = loader.loadClass(
                QS + "ui.compose.PaginatedGridLayout");

        Constructor<?> repositoryConstructor = repository
                .getDeclaredConstructor(Resources.class, config);
        columnsLambda.getDeclaredConstructor(byte.class);
        Field lambdaId = columnsLambda.getDeclaredField("$r8$classId");
        Field lambdaRepository = columnsLambda.getDeclaredField("f$0");
        // The lambda must take a byte constructor argument and hold a byte id and a reference to
        // the columns repository in f$0. Otherwise it is treated as an unknown layout.
        if (lambdaId.getType() != byte.class || lambdaRepository.getType() != repository)
            throw new NoSuchFieldException("QS columns resource reader");

        Method columnsInvoke = columnsLambda.getDeclaredMethod("invoke", Object.class);
        Method columnsEmit = gridColumnsFlow.getDeclaredMethod("emit", Object.class, continuation);
        Method rowsEmit = quickRowsFlow.getDeclaredMethod("emit", Object.class, continuation);
        Method tileGrid = paginatedGrid.getDeclaredMethod("TileGrid",
                loader.loadClass("com.android.compose.animation.scene.ContentScope"), List.class,
                loader.loadClass("androidx.compose.ui.Modifier"),
                loader.loadClass("kotlin.jvm.functions.Function0"), boolean.class,
                loader.loadClass("androidx.compose.runtime.Composer"), int.class);
        if (columnsInvoke.getReturnType() != Object.class || columnsEmit.getReturnType() != Object.class
                || rowsEmit.getReturnType() != Object.class || tileGrid.getReturnType() != void.class)
            throw new NoSuchMethodException("QS grid resource readers");
        // Every reader must deoptimize; a single false result aborts the whole stock setup.
        if (!module.deoptimize(repositoryConstructor) || !module.deoptimize(columnsInvoke)
                || !module.deoptimize(columnsEmit) || !module.deoptimize(rowsEmit)
                || !module.deoptimize(tileGrid))
            throw new IllegalStateException("QS grid resource reader deoptimization");
    }

    /**
     * Picks the landscape option only when the configuration reports landscape; any other
     * orientation, including undefined, uses the portrait option.
     */
    private int value(Resources resources, QsGridPreferences.Option portrait,
            QsGridPreferences.Option landscape) {
        return preferences.get(resources.getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? landscape : portrait);
    }

    /**
     * Legacy path. The columns lambda result is replaced after it runs, and the quick row flow's
     * collector is wrapped so each emitted row count is swapped. Orientation comes from the
     * Resources captured at install time.
     */
    private void installGridRepositories(ClassLoader loader, Resources resources) {
        try {
            Method routedColumns = loader.loadClass(REPOSITORY
                            + "QSColumnsRepository$$ExternalSyntheticLambda0")
                    .getDeclaredMethod("invoke", Object.class);
            module.hook(routedColumns).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The original value is computed first, so the host's side effects still
                        // happen and its result is the fallback.
                        Object original = chain.proceed();
                        int columns = value(resources, QsGridPreferences.Option.PORTRAIT_COLUMNS,
                                QsGridPreferences.Option.LANDSCAPE_COLUMNS);
                        // Non-Integer results, and a column preference of 0 or less, pass through
                        // unchanged.
                        return columns > 0 && original instanceof Integer ? columns : original;
                    });

            Class<?> collectorType = loader.loadClass("kotlinx.coroutines.flow.FlowCollector");
            Class<?> continuation = loader.loadClass("kotlin.coroutines.Continuation");
            Method rowQueries = loader.loadClass(REPOSITORY
                            + "QuickQuickSettingsRowRepository$special$$inlined$map$1")
                    .getDeclaredMethod("collect", collectorType, continuation);
            module.hook(rowQueries).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The downstream collector that the proxy forwards every call to.
                        Object collector = chain.getArg(0);
                        // Wrap the downstream collector so emitted row counts can be replaced.
                        Object replacement = Proxy.newProxyInstance(
                                loader, new Class<?>[]{collectorType},
                                (proxy, method, arguments) -> {
                                    // Only emit is rewritten. Other calls such as equals or
                                    // toString go to the real collector with their arguments
                                    // unchanged.
                                    if (method.getName().equals("emit")) {
                                        int rows = value(resources,
                                                QsGridPreferences.Option.PORTRAIT_COMPACT_ROWS,
                                                QsGridPreferences.Option.LANDSCAPE_COMPACT_ROWS);
                                        if (rows > 0 && arguments[0] instanceof Integer)
                                            arguments[0] = rows;
                                    }
                                    try {
                                        return method.invoke(collector, arguments);
                                    } catch (InvocationTargetException failure) {
                                        // Rethrows the collector's own exception rather than the
                                        // reflective wrapper, so upstream code sees the same
                                        // failure it would without the proxy.
                                        throw failure.getCause();
                                    }
                                });
                        // Keeps the original continuation and swaps only the collector argument.
                        return chain.proceed(new Object[]{replacement, chain.getArg(1)});
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.d("PixelOSControlCenter", "Additional Quick Settings grid hooks unavailable", e);
        }
    }

    /**
     * Hooks LargeTileLabels to record the secondary text and TileLabel to scale its style's font
     * size by a percentage preference. Signature checks run before any hook, so on a mismatch
     * nothing is installed.
     */
    void installLabels(ClassLoader loader, boolean legacy) {
        try {
            String infiniteGrid = QS + "ui.compose.infinitegrid.";
            Class<?> tile = loader.loadClass(infiniteGrid + "CommonTileKt");
            Class<?> composer = loader.loadClass("androidx.compose.runtime.Composer");
            Class<?> modifier = loader.loadClass("androidx.compose.ui.Modifier");
            Class<?> text = loader.loadClass("kotlin.jvm.functions.Function0");
            Method largeTileLabels = tile.getDeclaredMethod("LargeTileLabels", String.class, String.class,
                    loader.loadClass(infiniteGrid + "TileColors"), modifier, text,
                    loader.loadClass(QS + "ui.viewmodel.AccessibilityUiState"), composer, int.class, int.class);
            Class<?> textStyle = loader.loadClass("androidx.compose.ui.text.TextStyle");
            Method tileLabel = tile.getDeclaredMethod("TileLabel", String.class,
                    loader.loadClass("androidx.compose.ui.graphics.ColorProducer"), textStyle,
                    modifier, text, composer, int.class, int.class);

            // The font size is read straight from TextStyle's spanStyle field, which must hold a
            // packed long fontSize.
            Field spanStyle = textStyle.getDeclaredField("spanStyle");
            spanStyle.setAccessible(true);
            Field fontSize = spanStyle.getType().getDeclaredField("fontSize");
            fontSize.setAccessible(true);
            // Resolved before the checks below, so a missing copy method also leaves both label
            // hooks uninstalled.
            Method copyStyle = labelCopy(loader, textStyle, legacy);
            if (fontSize.getType() != long.class || tileLabel.getReturnType() != void.class
                    || largeTileLabels.getReturnType() != void.class
                    || !Modifier.isStatic(tileLabel.getModifiers())
                    || !Modifier.isStatic(largeTileLabels.getModifiers()))
                throw new NoSuchMethodException("QS tile label ABI");

            module.hook(largeTileLabels).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Saving and restoring the previous value keeps a nested LargeTileLabels
                        // call from wiping the outer call's secondary text.
                        String previous = secondaryLabel.get();
                        secondaryLabel.set((String) chain.getArg(1));
                        try {
                            return chain.proceed();
                        } finally {
                            // Removing instead of setting null leaves no per-thread entry behind
                            // once the outermost call ends.
                            if (previous == null) secondaryLabel.remove();
                            else secondaryLabel.set(previous);
                        }
                    });
            module.hook(tileLabel).setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // A label whose text equals the current secondary text gets the secondary
                        // size. Every other label, including all labels outside LargeTileLabels,
                        // uses LABEL_SIZE.
                        QsGridPreferences.Option option = Objects.equals(
                                secondaryLabel.get(), chain.getArg(0))
                                ? QsGridPreferences.Option.SECONDARY_LABEL_SIZE
                                : QsGridPreferences.Option.LABEL_SIZE;
                        int percent = preferences.get(option);
                        // At 100 percent the style is passed through without being copied.
                        if (percent == 100) return chain.proceed();
                        Object style = chain.getArg(2);
                        // The packed font size keeps its unit in the high 32 bits and the float value in the low bits.
                        long packed = fontSize.getLong(spanStyle.get(style));
                        float size = Float.intBitsToFloat((int) packed);
                        long unit = packed >>> 32;
                        // Only units 1 and 2 with a finite, positive size are scaled. Any other
                        // packed value, such as an unspecified size, is left alone.
                        if ((unit != 1L && unit != 2L) || !Float.isFinite(size) || size <= 0f)
                            return chain.proceed();
                        // Only the low float bits change. For example, size 14 at 120 percent
                        // becomes 16.8 with the same unit in the high bits.
                        long scaled = (unit << 32)
                                | Integer.toUnsignedLong(Float.floatToRawIntBits(size * percent / 100f));
                        Object[] copyArguments;
                        // The two layouts match the 15-parameter and 11-parameter copy methods
                        // that labelCopy can return. Only the third argument carries the new size.
                        if (copyStyle.getParameterCount() == 15) {
                            copyArguments = new Object[]{style, 0L, scaled, null, null, null,
                                    0L, null, 0, 0, 0L, null, null, 0, -3};
                        } else {
                            copyArguments = new Object[]{style, 0L, scaled, null, null, 0L,
                                    0, 0L, null, 0, -3};
                        }
                        Object copied = copyStyle.invoke(null, copyArguments);
                        // The hook's argument list is copied to an array so only the style
                        // argument is swapped.
                        Object[] arguments = chain.getArgs().toArray();
                        arguments[2] = copied;
                        return chain.proceed(arguments);
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.i("PixelOSControlCenter", "Native Quick Settings label sizing unavailable", e);
        }
    }

    /**
     * Resolves the static default-argument copy method of TextStyle. It tries the 15-parameter
     * signature first and uses the 11-parameter one only on legacy builds.
     */
    private static Method labelCopy(ClassLoader loader, Class<?> textStyle, boolean legacy)
            throws ReflectiveOperationException {
        String method = "copy-p1EtxEg$default";
        Class<?> weight = loader.loadClass("androidx.compose.ui.text.font.FontWeight");
        Class<?> family = loader.loadClass("androidx.compose.ui.text.font.FontFamily");
        Class<?> lineHeightStyle = loader.loadClass("androidx.compose.ui.text.style.LineHeightStyle");
        Method copy;
        try {
            copy = textStyle.getDeclaredMethod(method, textStyle,
                    long.class, long.class, weight,
                    loader.loadClass("androidx.compose.ui.text.font.FontStyle"), family,
                    long.class, loader.loadClass("androidx.compose.ui.graphics.Shadow"),
                    int.class, int.class, long.class,
                    loader.loadClass("androidx.compose.ui.text.PlatformTextStyle"), lineHeightStyle,
                    int.class, int.class);
        } catch (ClassNotFoundException | NoSuchMethodException missing) {
            // On stock builds a missing 15-parameter signature is fatal to label sizing; only
            // legacy builds may fall back.
            if (!legacy) throw missing;
            copy = textStyle.getDeclaredMethod(method, textStyle,
                    long.class, long.class, weight, family,
                    long.class, int.class, long.class, lineHeightStyle,
                    int.class, int.class);
        }
        return captureMethod(copy);
    }

    /**
     * Accepts the method only if it is static and returns the type of its first parameter,
     * matching how it is invoked with a null receiver and the style as its first argument.
     */
    private static Method captureMethod(Method method) throws NoSuchMethodException {
        if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType()
                != method.getParameterTypes()[0])
            throw new NoSuchMethodException("TextStyle copy ABI");
        method.setAccessible(true);
        return method;
    }

}
