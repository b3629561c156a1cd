/*
 * Finds the ActivityStarter and Task members the backend hooks whose shape differs between
 * framework builds: the start-result handler, the task resizeability predicate and
 * startActivityUnchecked together with the positions of its start flags and target task arguments.
 * Each lookup checks the types the hooks rely on and throws NoSuchMethodException otherwise.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;

import java.lang.reflect.Method;

final class WindowServerTargets {
    /**
     * startActivityUnchecked, the index of its inTask argument (inTaskFragment follows it), the
     * index of its int start flags and its argument count. The options argument is at index 5.
     */
    record StartUnchecked(Method method, int task, int flags, int count) {
    }

    /**
     * handleStartResult(ActivityRecord started, ActivityOptions options, int result, Transition,
     * RemoteTransition), which returns the started root Task or null.
     */
    static Method startResult(ClassLoader loader, Class<?> starter, Class<?> activityRecord,
                              Class<?> transition, Class<?> task) throws Exception {
        Method method = starter.getDeclaredMethod("handleStartResult", activityRecord,
                ActivityOptions.class, int.class, transition,
                Class.forName("android.window.RemoteTransition", false, loader));
        if (method.getReturnType() != task) throw new NoSuchMethodException("start result");
        method.setAccessible(true);
        return method;
    }

    /**
     * Task.isResizeable(boolean) when present, since the no-argument form calls it; otherwise the
     * no-argument form, looked up through the superclasses.
     */
    static Method taskResize(Class<?> task) throws Exception {
        for (Class<?> owner = task; owner != null; owner = owner.getSuperclass()) {
            for (Class<?>[] shape : new Class<?>[][] {{boolean.class}, {}}) {
                try {
                    Method method = owner.getDeclaredMethod("isResizeable", shape);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        throw new NoSuchMethodException(task.getName() + "#isResizeable");
    }

    /**
     * Accepts the one startActivityUnchecked that returns int, takes the activity record first and
     * the options at index 5, has an int start-flags argument before the options and a Task
     * argument after them.
     */
    static StartUnchecked startUnchecked(ClassLoader loader, Class<?> starter) throws Exception {
        Class<?> record = Class.forName("com.android.server.wm.ActivityRecord", false, loader);
        Class<?> task = Class.forName("com.android.server.wm.Task", false, loader);
        for (Method method : starter.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals("startActivityUnchecked") || method.getReturnType() != int.class
                    || types.length < 8 || types[0] != record || types[5] != ActivityOptions.class
                    || types[4] != int.class) continue;
            for (int index = 6; index + 1 < types.length; index++) {
                if (types[index] == task) {
                    method.setAccessible(true);
                    return new StartUnchecked(method, index, 4, types.length);
                }
            }
        }
        throw new NoSuchMethodException("startActivityUnchecked");
    }
}
