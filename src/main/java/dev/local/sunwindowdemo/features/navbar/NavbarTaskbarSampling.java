/*
 * Wraps SystemUI's RegionSamplingHelper through reflection so that a view can have the luminance
 * under a screen rectangle sampled and get a dark-or-light verdict back. resolve builds the
 * wrapper once and checks every field type and method signature up front; it returns null if any
 * of them is missing or has a different shape. create builds a helper whose callback is a dynamic
 * proxy. setRegion then pushes a rectangle into that helper and re-arms it if it was stopped, so
 * it must be given an object returned by create.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.graphics.Rect;
import android.view.View;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class NavbarTaskbarSampling {
    private final Constructor<?> constructor;
    private final Class<?> callback;
    private final Field sampledArea;
    private final Field visible;
    private final Field enabled;
    private final Field first;
    private final Field lastLuma;
    private final Method update;

    /**
     * All members are looked up here, so a missing or changed helper fails once inside resolve
     * rather than later while drawing.
     */
    private NavbarTaskbarSampling(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> helper = Class.forName("com.android.wm.shell.shared.handles.RegionSamplingHelper",
                false, loader);
        callback = Class.forName(helper.getName() + "$SamplingCallback", false, loader);
        constructor = helper.getDeclaredConstructor(
                View.class, callback, Executor.class, Executor.class);
        sampledArea = field(helper, "mSamplingRequestBounds", Rect.class);
        visible = field(helper, "mWindowVisible", boolean.class);
        enabled = field(helper, "mSamplingEnabled", boolean.class);
        first = field(helper, "mFirstSamplingAfterStart", boolean.class);
        lastLuma = field(helper, "mLastMedianLuma", float.class);
        update = helper.getDeclaredMethod("updateSamplingListener");
        update.setAccessible(true);
        // A signature mismatch is thrown as NoSuchMethodException, so resolve's catch treats a
        // wrong shape the same as an absent member.
        if (!callback.isInterface()
                || callback.getMethod("getSampledRegion").getReturnType() != Rect.class
                || callback.getMethod("onRegionDarknessChanged", boolean.class).getReturnType()
                != void.class
                || update.getReturnType() != void.class) {
            throw new NoSuchMethodException("Taskbar luma sampling");
        }
    }

    static NavbarTaskbarSampling resolve(XposedModule module, ClassLoader loader) {
        try {
            return new NavbarTaskbarSampling(loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            NavbarHost.log(module, "IMMERSIVE_TASKBAR_LUMA_UNAVAILABLE", e);
            return null;
        }
    }

    Object create(
            View view,
            Executor background,
            Rect region,
            Consumer<Boolean> darkness) throws ReflectiveOperationException {
        // The proxy answers getSampledRegion with a copy of the caller's live Rect, so later
        // changes the caller makes are picked up while the helper cannot alter the original.
        // isSamplingEnabled is always true, equals and hashCode use identity, and any other method
        // throws.
        Object callbackProxy = Proxy.newProxyInstance(
                callback.getClassLoader(), new Class[]{callback}, (proxy, method, args) -> {
                    return switch (method.getName()) {
                        case "getSampledRegion" -> new Rect(region);
                        case "onRegionDarknessChanged" -> {
                            darkness.accept((Boolean) args[0]);
                            yield null;
                        }
                        case "isSamplingEnabled" -> true;
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "Taskbar handle luminance callback";
                        default -> throw new UnsupportedOperationException(method.getName());
                    };
                });
        // The view's main-thread executor and the caller's background executor fill the
        // constructor's two Executor slots in that order.
        return constructor.newInstance(view, callbackProxy,
                view.getContext().getMainExecutor(), background);
    }

    void setRegion(Object sampler, Rect region) throws ReflectiveOperationException {
        Rect nativeRegion = (Rect) sampledArea.get(sampler);
        // Returns early when the helper is already enabled with identical bounds, so calling this
        // on every frame with an unchanged rect costs no listener update.
        if (enabled.getBoolean(sampler) && nativeRegion.equals(region)) {
            return;
        }
        // Copies into the helper's own Rect instance instead of swapping the reference the helper
        // holds.
        nativeRegion.set(region);
        // A stopped helper is re-enabled with a fresh sampling state.
        if (!enabled.getBoolean(sampler)) {
            visible.setBoolean(sampler, true);
            enabled.setBoolean(sampler, true);
            first.setBoolean(sampler, true);
            lastLuma.setFloat(sampler, -1f);
        }
        update.invoke(sampler);
    }

    private static Field field(Class<?> type, String name, Class<?> expected)
            throws ReflectiveOperationException {
        // getDeclaredField looks only at this class and not its superclasses, and a type mismatch
        // is reported as a missing field.
        Field field = type.getDeclaredField(name);
        if (field.getType() != expected) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field;
    }
}
