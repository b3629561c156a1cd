/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed.api), not the real one.
 * It holds only the members this project calls. Hooks registered through hook(...) live in the
 * static registry of Hooks and run when a call is routed through Hooks.invoke.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** What happens when a hooker throws. */
    enum ExceptionMode {
        /** The failure is logged to the owning module and the call goes on as if the hooker had proceeded. */
        PROTECTIVE,
        /** The failure reaches the caller. */
        PASSTHROUGH
    }

    /** One call as seen by one hooker; proceed runs the hookers of lower priority, then the original. */
    interface Chain {
        /** The receiver; null for static methods and for a constructor before proceed created the instance. */
        Object getThisObject();

        /** Argument {@code index} of this call (as passed on by the hookers before this one). */
        Object getArg(int index);

        /** The arguments of this call, read-only. */
        List<Object> getArgs();

        /** Runs the rest of the chain with the current arguments; for a constructor it returns the new instance. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain with {@code args} instead. */
        Object proceed(Object[] args) throws Throwable;
    }

    /** Code that runs around a hooked method or constructor; its return value is the call's result. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** A registered hook. */
    interface HookHandle {
        /** Removes this hook; calling it again does nothing. */
        void unhook();
    }

    /** Options for one hook; intercept registers it. */
    interface HookBuilder {
        /** Higher runs earlier (outermost); the default is Hooks.DEFAULT_PRIORITY. */
        HookBuilder setPriority(int priority);

        /** The default is PROTECTIVE. */
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    /** Starts a hook on a method or constructor. */
    HookBuilder hook(Executable target);

    /** Asks that callers of {@code target} stop inlining it; true when it has a body to deoptimize. */
    boolean deoptimize(Executable target);

    /** Logs with an android.util.Log priority (2 VERBOSE ... 7 ASSERT). */
    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);
}
