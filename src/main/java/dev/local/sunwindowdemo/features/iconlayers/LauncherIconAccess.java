/*
 * Reflective helpers that reach launcher objects by trying a field name and then a getter name
 * through ReflectiveAccess.fieldOrGetter. They also locate and call the launcher model's
 * removeIconsForPkg, whichever parameter order it declares.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.os.UserHandle;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import java.lang.reflect.Method;

final class LauncherIconAccess {
    private LauncherIconAccess() {}

    static Object themedBitmap(Object bitmap) throws Exception {
        return ReflectiveAccess.fieldOrGetter(
                bitmap, "themedBitmap", "getThemedBitmap");
    }

    static Object iconCache(Object launcher) throws Exception {
        return ReflectiveAccess.fieldOrGetter(
                launcher, "iconCache", "getIconCache");
    }

    static Object model(Object cache) throws Exception {
        return ReflectiveAccess.fieldOrGetter(cache, "model", "getModel");
    }

    /**
     * Follows theme to iconState to themeController, and returns null when iconState is missing
     * instead of looking further.
     */
    static Object themeController(Object theme) throws Exception {
        Object state = ReflectiveAccess.fieldOrGetter(
                theme, "iconState", "getIconState");
        return state == null
                ? null
                : ReflectiveAccess.fieldOrGetter(
                        state, "themeController", "getThemeController");
    }

    /**
     * Tries (UserHandle, String) first; if that is absent, the NoSuchMethodException from the
     * second lookup propagates. A non-void return is treated as not found, and the returned method
     * is made accessible for remove.
     */
    static Method removeIconsForPkg(Class<?> modelClass) throws NoSuchMethodException {
        Method method;
        try {
            method = modelClass.getDeclaredMethod("removeIconsForPkg",
                    UserHandle.class, String.class);
        } catch (NoSuchMethodException first) {
            method = modelClass.getDeclaredMethod("removeIconsForPkg",
                    String.class, UserHandle.class);
        }
        if (method.getReturnType() != void.class) {
            throw new NoSuchMethodException("removeIconsForPkg return");
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Expects a method obtained from removeIconsForPkg; its first parameter type decides the
     * argument order, so callers pass package and user the same way for either form.
     */
    static void remove(Method method, Object model, String packageName, UserHandle user)
            throws Exception {
        if (method.getParameterTypes()[0] == UserHandle.class) {
            method.invoke(model, user, packageName);
        } else {
            method.invoke(model, packageName, user);
        }
    }
}
