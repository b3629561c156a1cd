/*
 * Starts the Quick Settings grid features in SystemUI on API level 37 by hooking
 * Instrumentation.callApplicationOnCreate. On the first SystemUI application it loads the shade
 * preferences, then installs the grid, label and round tile hooks with the legacy flag from
 * PixelOsShade. Later settings bundles go through update, which reloads the shared preferences and
 * toggles round tiles.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Bundle;

import dev.local.sunwindowdemo.core.HostSnapshot;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/** Quick Settings grid customization for SystemUI on API level 37; PixelOS builds use the legacy ABI. */
public final class NativeQsGridHost {
    /**
     * Shared with every NativeQsGrid hook, so update reloads the values those hooks read on their
     * next call.
     */
    private static final QsGridPreferences PREFERENCES = new QsGridPreferences();
    /**
     * Non-null once setup has run; it serves as the run-once guard and gates update.
     */
    private static RoundQsTiles round;

    private NativeQsGridHost() {
    }

    public static void install(XposedInterface module, ClassLoader loader,
            Consumer<String> note) {
        // On any other API level nothing is hooked and no note is recorded.
        if (Build.VERSION.SDK_INT != 37) return;
        try {
            Method callApplicationOnCreate = Instrumentation.class.getMethod(
                    "callApplicationOnCreate", Application.class);
            module.hook(callApplicationOnCreate).setPriority(100)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Application app = (Application) chain.getArg(0);
                        // The null check makes setup run only once, even if more than one
                        // Application is created in the process.
                        if (round == null && "com.android.systemui".equals(app.getPackageName())) {
                            boolean legacy = PixelOsShade.supports(app);
                            // Preferences are loaded before any hook is installed, so the first
                            // grid and label reads already see the stored values.
                            PREFERENCES.load(HostSnapshot.open(app, "shade").cached());
                            NativeQsGrid grid = new NativeQsGrid(module, PREFERENCES);
                            grid.install(app, loader, legacy);
                            grid.installLabels(loader, legacy);
                            round = new RoundQsTiles(module);
                            round.install(app, loader, legacy);
                            round.setEnabled(PREFERENCES.get(
                                    QsGridPreferences.Option.ROUND_TILES)
                                    != 0);
                        }
                        return chain.proceed();
                    });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Only failures to find or hook callApplicationOnCreate reach here; grid and label
            // failures are logged inside NativeQsGrid.
            note.accept("NATIVE_QS_GRID_UNAVAILABLE " + e.getClass().getSimpleName());
        }
    }

    /**
     * Ignored until SystemUI setup has run; after that it reloads all grid preferences and applies
     * the round tiles toggle right away.
     */
    static void update(Bundle settings) {
        if (round == null) return;
        PREFERENCES.load(settings);
        round.setEnabled(PREFERENCES.get(QsGridPreferences.Option.ROUND_TILES)
                != 0);
    }
}
