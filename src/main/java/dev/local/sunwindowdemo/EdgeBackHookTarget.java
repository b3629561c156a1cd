/*
 * Finds, by reflection, the callback object kept in a display class's onInputEvent field and the
 * field inside that callback that refers to its owner, and pairs that field with the callback's
 * invoke(Object) method. There are three ways to find them. synthetic reads f$0 from the field's
 * own class, or from a lambda class named by its full name. constructors returns every display
 * constructor that takes a Function1 argument exactly once. captured scans a callback class for
 * its only instance field of the owner type. Every member found is made accessible, and every
 * failed lookup throws a reflective exception with a short message.
 */
package dev.local.sunwindowdemo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

final class EdgeBackHookTarget {

    /**
     * Holds the callback's instance invoke(Object) method together with the callback's field that
     * holds the owner.
     */
    record Callback(Method invoke, Field owner) {
    }

    /**
     * argument is the index of the constructor's only parameter whose type is the callback type.
     */
    record ConstructorCallback(Constructor<?> constructor, int argument) {
    }

    static Callback synthetic(Class<?> display, Class<?> owner, ClassLoader loader)
            throws Exception {
        Field declaration = field(display, "onInputEvent");
        Class<?> callback = declaration.getType();
        // A concrete field type is used as it is; an interface type is replaced by the named
        // lambda class, loaded through loader without being initialized.
        if (callback.isInterface()) {
            callback = Class.forName(
                    "com.android.systemui.navigationbar.gestural."
                            + "EdgeBackGestureHandler$$ExternalSyntheticLambda20",
                    false,
                    loader
            );
        }
        Field captured = field(callback, "f$0");
        // The type check needs exactly owner, so a field declared as a supertype or subtype of
        // owner fails here.
        if (captured.getType() != owner || Modifier.isStatic(captured.getModifiers())) {
            throw new NoSuchFieldException("edge owner");
        }
        return new Callback(invoke(callback), captured);
    }

    static List<ConstructorCallback> constructors(Class<?> display) throws Exception {
        Class<?> callback = field(display, "onInputEvent").getType();
        if (!callback.isInterface() || !"kotlin.jvm.functions.Function1".equals(callback.getName())) {
            throw new NoSuchFieldException("edge Function1 callback");
        }

        List<ConstructorCallback> result = new ArrayList<>();
        // Constructors with no matching parameter are skipped, but a single constructor with two
        // such parameters aborts the whole search.
        for (Constructor<?> constructor : display.getDeclaredConstructors()) {
            Class<?>[] arguments = constructor.getParameterTypes();
            int argument = -1;
            for (int index = 0; index < arguments.length; index++) {
                if (arguments[index] != callback) {
                    continue;
                }
                if (argument >= 0) {
                    throw new NoSuchMethodException("ambiguous edge callback argument");
                }
                argument = index;
            }
            if (argument >= 0) {
                constructor.setAccessible(true);
                result.add(new ConstructorCallback(constructor, argument));
            }
        }
        if (result.isEmpty()) {
            throw new NoSuchMethodException("edge callback constructor");
        }
        return result;
    }

    static Callback captured(Class<?> callback, Class<?> owner) throws Exception {
        Field captured = null;
        // Static fields of the owner type are ignored; two instance fields of that type throw
        // rather than guessing between them.
        for (Field field : callback.getDeclaredFields()) {
            if (field.getType() != owner || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (captured != null) {
                throw new NoSuchFieldException("ambiguous captured edge owner");
            }
            captured = field;
        }
        if (captured == null) {
            throw new NoSuchFieldException("captured EdgeBackGestureHandler");
        }
        captured.setAccessible(true);
        return new Callback(invoke(callback), captured);
    }

    private static Method invoke(Class<?> callback) throws Exception {
        // getDeclaredMethod finds only methods declared on the callback class itself, not
        // inherited ones, and the return type must be exactly Object.
        Method invoke = callback.getDeclaredMethod("invoke", Object.class);
        if (invoke.getReturnType() != Object.class || Modifier.isStatic(invoke.getModifiers())) {
            throw new NoSuchMethodException("edge callback invoke");
        }
        invoke.setAccessible(true);
        return invoke;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
