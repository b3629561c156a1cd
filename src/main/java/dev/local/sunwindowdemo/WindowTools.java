/*
 * The screenshot and screen-recording tools that WindowQuickHost's quick actions run inside
 * SystemUI. install hooks the constructors of SystemUI's screen-record tile so the tile built
 * when quick settings first load is kept; record then clicks that tile, which shows SystemUI's own
 * recording prompt, and reports false while no tile has been built. screenshot asks SystemUI's
 * screenshot service for a full-screen capture through the framework's ScreenshotHelper.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.android.internal.util.ScreenshotHelper;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class WindowTools {
    /** The last screen-record tile SystemUI built; null until quick settings created one. */
    private static volatile Object recordTile;

    private WindowTools() {
    }

    static void install(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            Class<?> tile = Class.forName(
                    "com.android.systemui.qs.tiles.ScreenRecordTile", false, classLoader);
            for (Constructor<?> constructor : tile.getDeclaredConstructors()) {
                installed.add(module.hook(constructor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            recordTile = chain.getThisObject();
                            return result;
                        }));
            }
            log.accept("WINDOW_TOOLS_READY hooks=" + installed.size());
        } catch (Throwable failure) {
            for (XposedInterface.HookHandle hook : installed) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept("WINDOW_TOOLS_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    /** False when the request could not be handed to the screenshot service. */
    static boolean screenshot(Context context) {
        try {
            new ScreenshotHelper(context).takeScreenshot(
                    WindowManager.ScreenshotSource.SCREENSHOT_OTHER,
                    new Handler(Looper.getMainLooper()), uri -> {
                    });
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Clicks the kept tile as a tap in quick settings would (QSTileImpl.click with no expandable);
     * false when there is no tile yet or the click cannot be made.
     */
    static boolean record() {
        Object tile = recordTile;
        if (tile == null) return false;
        for (Class<?> type = tile.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals("click") || method.getParameterCount() != 1
                        || method.getParameterTypes()[0].isPrimitive()) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(tile, (Object) null);
                    return true;
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    return false;
                }
            }
        }
        return false;
    }
}
