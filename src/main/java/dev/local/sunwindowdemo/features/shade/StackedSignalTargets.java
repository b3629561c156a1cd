/*
 * Finds reflected members of a Compose-compiled class by exact signature, and wraps plain
 * reflection lookups so that failures carry readable, owner-qualified names. render and parent
 * both scan declared methods through the shared named filter. Each throws on a second match rather
 * than picking one, and on no match lists every named candidate through declared. restart first
 * confirms that a lambda class has a field of the given type, then returns its two-Object invoke.
 * method, constructor and field make members accessible and rethrow lookup failures with
 * descriptive messages. describe reduces a throwable to bounded text.
 */
package dev.local.sunwindowdemo.features.shade;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

// Binds only an exact Compose overload and reports the declared candidates otherwise.
final class StackedSignalTargets {
    static final String NAME = "StackedMobileIcon";

    private StackedSignalTargets() {}

    /**
     * Accepts static void methods whose name is exactly NAME, or NAME followed by "-" and any
     * suffix, so suffixed overloads pass this filter too.
     */
    private static boolean named(Method m) {
        return Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
                && (m.getName().equals(NAME) || m.getName().startsWith(NAME + "-"));
    }

    static Method render(Class<?> draw, Class<?> dual, Class<?> modifier, Class<?> composer)
            throws NoSuchMethodException {
        // List.equals compares element by element, so a method matches only when its parameter
        // classes are identical and in the same order. The two shapes differ only by the String
        // after the long.
        List<List<Class<?>>> shapes = List.of(
                List.of(dual, long.class, String.class, modifier, composer, int.class),
                List.of(dual, long.class, modifier, composer, int.class));
        Method found = null;
        for (Method m : draw.getDeclaredMethods())
            if (named(m) && shapes.contains(Arrays.asList(m.getParameterTypes()))) {
                // A second exact match is reported as ambiguous with both names instead of
                // choosing one silently.
                if (found != null) throw new NoSuchMethodException(draw.getName() + "#" + NAME
                        + "-* ambiguous render: " + found.getName() + ", " + m.getName());
                found = m;
            }
        if (found == null) throw new NoSuchMethodException(draw.getName() + "#" + NAME
                + "-*(DualSim,long,[String,]Modifier,Composer,int)V; declared " + declared(draw));
        // Only render makes its match accessible before returning it.
        found.setAccessible(true);
        return found;
    }

    // Index of the trailing int argument of the render method.
    static int changedIndex(Method render) {
        // The six-parameter render shape gives index 5 and the five-parameter shape gives 4, both
        // pointing at the final int.
        return render.getParameterTypes().length - 1;
    }

    static Method parent(Class<?> draw, Class<?> modifier, Class<?> composer) throws NoSuchMethodException {
        Method found = null;
        for (Method m : draw.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // Unlike render, this demands the unsuffixed NAME and exactly four parameters. The
            // first parameter must be a reference type whose simple name starts with NAME +
            // "ViewModel", so any type with that prefix qualifies.
            if (named(m) && m.getName().equals(NAME) && p.length == 4
                    && !p[0].isPrimitive() && p[1] == modifier && p[2] == composer && p[3] == int.class
                    && p[0].getSimpleName().startsWith(NAME + "ViewModel")) {
                if (found != null) throw new NoSuchMethodException(draw.getName() + "#" + NAME + " ambiguous parent");
                found = m;
            }
        }
        if (found == null) throw new NoSuchMethodException(draw.getName() + "#" + NAME
                + "(StackedMobileIconViewModel*,Modifier,Composer,int)V; declared " + declared(draw));
        return found;
    }

    // The lambda must capture a field of the given type and expose invoke(Object,Object).
    static Method restart(Class<?> lambda, Class<?> dual) throws NoSuchMethodException {
        boolean captures = false;
        // The type check uses ==, so only a field declared with exactly this type counts, not a
        // subtype. Any one such field is enough.
        for (Field f : lambda.getDeclaredFields()) if (f.getType() == dual) captures = true;
        if (!captures) throw new NoSuchMethodException(lambda.getName() + " has no "
                + dual.getSimpleName() + " field");
        // The rethrown exception names the class and the expected signature, and the original
        // exception is dropped.
        try { return lambda.getDeclaredMethod("invoke", Object.class, Object.class); }
        catch (NoSuchMethodException e) { throw new NoSuchMethodException(lambda.getName() + "#invoke(Object,Object)"); }
    }

    static Method method(Class<?> owner, String name, Class<?>... types)
            throws NoSuchMethodException {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            // For example, owner Foo, name bar and types int and String give the message
            // "Foo#bar(int,String)".
            throw new NoSuchMethodException(owner.getName() + "#" + name + signature(types));
        }
    }

    static Constructor<?> constructor(Class<?> owner, Class<?>... types)
            throws NoSuchMethodException {
        try {
            Constructor<?> c = owner.getDeclaredConstructor(types);
            c.setAccessible(true);
            return c;
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException(owner.getName() + "#<init>" + signature(types));
        }
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new NoSuchFieldException(owner.getName() + "." + name);
        }
    }

    // Bounds the length of the failure description.
    static String describe(Throwable failure) {
        String message = failure.getMessage();
        // A null or empty message leaves only the simple class name, such as
        // "IllegalStateException".
        String text = failure.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : " " + message);
        // A 450-character text becomes its first 400 characters plus "...", 403 in all. Text of
        // exactly 400 characters is kept whole.
        return text.length() > 400 ? text.substring(0, 400) + "..." : text;
    }

    private static String signature(Class<?>[] types) {
        // Simple names are joined by commas inside parentheses, so an empty array gives "()".
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        for (Class<?> type : types) joiner.add(type.getSimpleName());
        return joiner.toString();
    }

    private static String declared(Class<?> draw) {
        StringJoiner joiner = new StringJoiner(" ");
        // Produces a space-separated list of every named candidate with its signature, which the
        // not-found messages append.
        for (Method m : draw.getDeclaredMethods()) if (named(m))
            joiner.add(m.getName() + signature(m.getParameterTypes()));
        return joiner.toString();
    }
}
