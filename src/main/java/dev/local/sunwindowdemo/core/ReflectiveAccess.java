/*
 * Reflective lookups shared by the hook classes. field and method check the type and then each
 * superclass for a declared member of that name and return the first match made accessible;
 * interfaces are not searched, and a miss everywhere throws with just the name. fieldOrGetter reads
 * a value through a field of that name, or else through a no-argument getter.
 */
package dev.local.sunwindowdemo.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectiveAccess {
    private ReflectiveAccess() {}

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field value = c.getDeclaredField(name);
                value.setAccessible(true);
                return value;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Matches the exact parameter types, so overloads with other parameters are not returned.
     */
    public static Method method(Class<?> type, String name, Class<?>... args) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method value = c.getDeclaredMethod(name, args);
                value.setAccessible(true);
                return value;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The field is tried first; only when no field of that name exists is the getter called. A
     * field holding null returns null.
     */
    public static Object fieldOrGetter(Object target, String fieldName, String getterName)
            throws ReflectiveOperationException {
        try {
            return field(target.getClass(), fieldName).get(target);
        } catch (NoSuchFieldException absent) {
            return method(target.getClass(), getterName).invoke(target);
        }
    }
}
