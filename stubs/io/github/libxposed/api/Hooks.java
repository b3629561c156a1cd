/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed.api), not the real one:
 * the hook registry and dispatcher that the real framework keeps natively. Nothing is patched in
 * the JVM: a call runs its hooks only when routed through Hooks.invoke(target, thisObject, args).
 * Hookers run by priority, higher first, as a chain; the innermost proceed runs the original by
 * reflection (Method.invoke, or Constructor.newInstance for a constructor, whose new instance then
 * becomes the chain's this object).
 */
package io.github.libxposed.api;

import io.github.libxposed.api.XposedInterface.Chain;
import io.github.libxposed.api.XposedInterface.ExceptionMode;
import io.github.libxposed.api.XposedInterface.HookBuilder;
import io.github.libxposed.api.XposedInterface.HookHandle;
import io.github.libxposed.api.XposedInterface.Hooker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class Hooks {
    public static final int DEFAULT_PRIORITY = 50;
    private static final int LOG_ERROR = 6; // android.util.Log.ERROR

    private static final Map<Executable, List<Hook>> HOOKS = new LinkedHashMap<>();
    private static final Set<Executable> DEOPTIMIZED = new LinkedHashSet<>();

    private Hooks() {
    }

    /**
     * Calls {@code target} through its hooks. For a method, {@code thisObject} is the receiver (null
     * if static); for a constructor pass null and get the new instance back (unless a hooker
     * returned something else). Exceptions of the original are thrown unwrapped.
     */
    public static Object invoke(Executable target, Object thisObject, Object... args) throws Throwable {
        List<Hook> hooks;
        synchronized (HOOKS) {
            hooks = new ArrayList<>(HOOKS.getOrDefault(target, List.of()));
        }
        Call call = new Call(target, thisObject, hooks);
        return call.next(0, args == null ? new Object[0] : args.clone());
    }

    /** True if {@code target} has at least one hook. */
    public static boolean isHooked(Executable target) {
        synchronized (HOOKS) {
            return HOOKS.containsKey(target);
        }
    }

    /** One line per installed hook, targets in first-hooked order, each in call order: "priority MODE target <- OwnerClass". */
    public static List<String> installed() {
        List<String> lines = new ArrayList<>();
        synchronized (HOOKS) {
            for (Map.Entry<Executable, List<Hook>> e : HOOKS.entrySet())
                for (Hook h : e.getValue())
                    lines.add(h.priority + " " + h.mode + " " + e.getKey() + " <- " + h.owner.getClass().getName());
        }
        return lines;
    }

    /** Every executable passed to deoptimize, in order. */
    public static List<Executable> deoptimized() {
        synchronized (DEOPTIMIZED) {
            return new ArrayList<>(DEOPTIMIZED);
        }
    }

    /** Removes every hook and deoptimize record (between tests). */
    public static void reset() {
        synchronized (HOOKS) {
            HOOKS.clear();
        }
        synchronized (DEOPTIMIZED) {
            DEOPTIMIZED.clear();
        }
    }

    static HookBuilder builder(XposedInterface owner, Executable target) {
        Objects.requireNonNull(target, "target");
        if (!(target instanceof Method) && !(target instanceof Constructor))
            throw new IllegalArgumentException("not a method or constructor: " + target);
        return new Builder(owner, target);
    }

    static boolean deoptimize(Executable target) {
        Objects.requireNonNull(target, "target");
        if (Modifier.isAbstract(target.getModifiers()) || Modifier.isNative(target.getModifiers())) return false;
        synchronized (DEOPTIMIZED) {
            DEOPTIMIZED.add(target);
        }
        return true;
    }

    private static final class Hook implements HookHandle {
        final XposedInterface owner;
        final Executable target;
        final Hooker hooker;
        final int priority;
        final ExceptionMode mode;

        Hook(XposedInterface owner, Executable target, Hooker hooker, int priority, ExceptionMode mode) {
            this.owner = owner;
            this.target = target;
            this.hooker = hooker;
            this.priority = priority;
            this.mode = mode;
        }

        @Override
        public void unhook() {
            synchronized (HOOKS) {
                List<Hook> list = HOOKS.get(target);
                if (list != null && list.remove(this) && list.isEmpty()) HOOKS.remove(target);
            }
        }
    }

    private static final class Builder implements HookBuilder {
        private final XposedInterface owner;
        private final Executable target;
        private int priority = DEFAULT_PRIORITY;
        private ExceptionMode mode = ExceptionMode.PROTECTIVE;

        Builder(XposedInterface owner, Executable target) {
            this.owner = owner;
            this.target = target;
        }

        @Override
        public HookBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        @Override
        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = Objects.requireNonNull(mode, "mode");
            return this;
        }

        @Override
        public HookHandle intercept(Hooker hooker) {
            Hook hook = new Hook(owner, target, Objects.requireNonNull(hooker, "hooker"), priority, mode);
            synchronized (HOOKS) {
                List<Hook> list = HOOKS.computeIfAbsent(target, k -> new ArrayList<>());
                int i = 0;
                while (i < list.size() && list.get(i).priority >= priority) i++;
                list.add(i, hook);
            }
            return hook;
        }
    }

    /** One routed call: the hooks snapshot and the receiver, shared by every level of the chain. */
    private static final class Call {
        final Executable target;
        final List<Hook> hooks;
        Object thisObject;

        Call(Executable target, Object thisObject, List<Hook> hooks) {
            this.target = target;
            this.thisObject = thisObject;
            this.hooks = hooks;
        }

        Object next(int index, Object[] args) throws Throwable {
            if (index == hooks.size()) return original(args);
            Hook hook = hooks.get(index);
            Link link = new Link(this, index, args);
            try {
                return hook.hooker.intercept(link);
            } catch (Throwable t) {
                // PASSTHROUGH, or the rest of the chain (or the original) threw and the hooker let it through.
                if (hook.mode == ExceptionMode.PASSTHROUGH || (link.proceeded && t == link.failure)) throw t;
                try {
                    hook.owner.log(LOG_ERROR, "Hooks", "hooker failed on " + target + ", continuing", t);
                } catch (Throwable ignored) {
                }
                if (!link.proceeded) return next(index + 1, args);
                if (link.failure != null) throw link.failure;
                return link.result;
            }
        }

        private Object original(Object[] args) throws Throwable {
            try {
                if (target instanceof Constructor<?> ctor) {
                    ctor.setAccessible(true);
                    thisObject = ctor.newInstance(args);
                    return thisObject;
                }
                Method method = (Method) target;
                method.setAccessible(true);
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static final class Link implements Chain {
        private final Call call;
        private final int index;
        private final Object[] args;
        boolean proceeded;
        Object result;
        Throwable failure;

        Link(Call call, int index, Object[] args) {
            this.call = call;
            this.index = index;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return call.thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            proceeded = true;
            result = null;
            failure = null;
            try {
                result = call.next(index + 1, newArgs == null ? new Object[0] : newArgs.clone());
                return result;
            } catch (Throwable t) {
                failure = t;
                throw t;
            }
        }
    }
}
