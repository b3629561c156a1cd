/*
 * Stand-in for the Xposed framework's libxposed API (io.github.libxposed.api), not the real one:
 * the base class of a module. Modules are made by their no-arg constructor (see ModuleLoader).
 * hook and deoptimize go to the static registry in Hooks; log lines are kept in memory per module
 * so a harness or a test can read them with logLines().
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final List<String> logLines = new ArrayList<>();

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Executable target) {
        return Hooks.builder(this, target);
    }

    @Override
    public boolean deoptimize(Executable target) {
        return Hooks.deoptimize(target);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        String level = priority >= 2 && priority <= 7 ? String.valueOf("VDIWEA".charAt(priority - 2)) : String.valueOf(priority);
        String line = level + "/" + tag + ": " + msg + (tr == null ? "" : " | " + tr);
        synchronized (logLines) {
            logLines.add(line);
        }
    }

    /** A copy of every line logged by this module, oldest first, as "I/tag: message[ | throwable]". */
    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }
}
