/*
 * Hooks the launcher's recents load plan through Xposed and removes groups that hold a single
 * hidden task before the original method runs. The constructor looks up every reflective member up
 * front, install places the intercepting hook, and configure swaps in a new hidden set and then
 * reloads each recents view the hook has recorded. The hook only reads the hidden set, while
 * configure replaces it and replays the load on the main thread.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/** Drops single-task groups whose task id is hidden from the recents load plan. */
final class RecentsFilter {
    private final Consumer<String> log;
    private final Method plan, contains, tasks, reload;
    private final Field applied;
    /**
     * Weak keys let configure reach the views the hook has seen without keeping discarded views
     * alive.
     */
    private final Set<Object> views = Collections.newSetFromMap(new WeakHashMap<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private Set<Integer> hidden = Set.of();

    /**
     * Throws if any class or member is missing, so no filter object exists when the launcher lacks
     * these names.
     */
    RecentsFilter(ClassLoader cl, Consumer<String> log) throws Exception {
        this.log = log;
        var recents = Class.forName("com.android.quickstep.views.RecentsView", false, cl);
        var groupClass = Class.forName("com.android.quickstep.util.GroupTask", false, cl);
        plan = recents.getDeclaredMethod("applyLoadPlan", List.class, int.class);
        plan.setAccessible(true);
        contains = groupClass.getDeclaredMethod("containsTask", int.class);
        tasks = groupClass.getDeclaredMethod("getTasks");
        reload = recents.getDeclaredMethod("reloadIfNeeded");
        reload.setAccessible(true);
        applied = recents.getDeclaredField("mAppliedTaskListChangeId");
        applied.setAccessible(true);
    }

    void install(XposedModule module) {
        var handles = new ArrayList<XposedInterface.HookHandle>();
        try {
            handles.add(module.hook(plan)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        var original = (List<?>) chain.getArg(0);
                        views.add(chain.getThisObject());
                        // With nothing hidden the plan passes through untouched, but the view has
                        // already been recorded for later refreshes.
                        if (hidden.isEmpty() || original == null) return chain.proceed();
                        var filtered = new ArrayList<>();
                        for (var group : original) {
                            boolean own = false;
                            // Only single-task groups are candidates; a two-task group is kept
                            // even when one of its tasks is hidden.
                            if (((List<?>) tasks.invoke(group)).size() == 1) {
                                for (int id : hidden) if ((Boolean) contains.invoke(group, id)) { own = true; break; }
                            }
                            if (!own) filtered.add(group);
                        }
                        return chain.proceed(new Object[] { filtered, chain.getArg(1) });
                    }));
            log.accept("RECENTS_READY hooks=" + handles.size());
        } catch (Throwable failure) {
            // Removes any hooks already placed before rethrowing, so a failed install leaves no
            // partial set of hooks.
            for (var handle : handles) try { handle.unhook(); } catch (Throwable ignored) { }
            throw failure;
        }
    }

    void configure(Intent intent) {
        var ids = intent.getIntArrayExtra("hiddenTaskIds");
        var next = new HashSet<Integer>();
        // Negative ids and duplicates are dropped, and a missing extra gives an empty set, which
        // turns filtering off; {5, -1, 5} becomes {5}.
        if (ids != null) for (int id : ids) if (id >= 0) next.add(id);
        if (next.equals(hidden)) return;
        hidden = Set.copyOf(next);
        main.post(() -> {
            for (var view : new ArrayList<>(views)) {
                // Sets the recorded applied-list id to -1 before calling reloadIfNeeded; a failure
                // on one view is logged and the loop goes on to the next.
                try { applied.setInt(view, -1); reload.invoke(view); }
                catch (Exception failure) { log.accept("RECENTS_REFRESH_FAILED " + failure.getClass().getSimpleName()); }
            }
            log.accept("RECENTS_FILTER task=" + hidden);
        });
    }
}
