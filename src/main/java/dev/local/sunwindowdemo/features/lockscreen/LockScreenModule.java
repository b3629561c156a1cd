/*
 * Hooks SystemUI's keyguard long-press coroutine so that its Boolean result can be replaced by
 * values read from a plain key=value file. onModuleLoaded marks the process eligible only when it
 * is the SystemUI process and not the system server. onPackageLoaded then installs the hook at
 * most once, guarded by attempted and synchronized. The file is reread on every hooked call, so
 * edits take effect without a restart, and enabled=false leaves the original result untouched.
 */
package dev.local.sunwindowdemo.features.lockscreen;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

public final class LockScreenModule extends XposedModule {
    private static final String TAG = "AmadeusLockScreen";
    static final String CONF = "/data/local/tmp/lockscreen.conf";
    /**
     * enabled defaults to false and longPress to true, which are the same defaults loadConf uses
     * when the file is missing or does not mention a key.
     */
    private boolean eligible, attempted, enabled = false, longPress = true;

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        eligible = !p.isSystemServer() && "com.android.systemui".equals(p.getProcessName());
        note("MODULE_LOADED " + p.getProcessName() + " eligible=" + eligible);
    }

    @Override public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam p) {
        // attempted is set before any lookup, so a failed hook is never retried for later package
        // loads in this process.
        if (!eligible || attempted || !"com.android.systemui".equals(p.getPackageName())) return;
        attempted = true; loadConf();
        try {
            ClassLoader cl = p.getDefaultClassLoader();
            // Passing false resolves the class without running its static initializer.
            Class<?> k = Class.forName(
                "com.android.systemui.keyguard.domain.interactor.KeyguardQuickAffordanceInteractor$useLongPress$1",
                false, cl);
            Method invokeSuspend = null;
            // The first declared invokeSuspend that takes one argument and returns Object is
            // taken, and the scan stops at that match.
            for (Method m : k.getDeclaredMethods())
                if ("invokeSuspend".equals(m.getName()) && m.getParameterCount() == 1
                        && m.getReturnType() == Object.class) { invokeSuspend = m; break; }
            if (invokeSuspend == null) { note("NO invokeSuspend"); return; }
            invokeSuspend.setAccessible(true);
            // When enabled, replace the boolean result of the long-press check with the configured value.
            hook(invokeSuspend).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(c -> {
                // The original body always runs first; PROTECTIVE mode plus the catch mean any
                // failure in the override falls back to ret.
                Object ret = c.proceed();
                try {
                    loadConf();
                    if (!enabled) return ret;
                    // Results that are not Boolean pass through unchanged.
                    if (!(ret instanceof Boolean)) return ret;
                    return longPress;
                } catch (Throwable t) { return ret; }
            });
            note("READY lockscreen hook=true enabled=" + enabled + " longPress=" + longPress);
        } catch (Throwable t) { note("HOOK_FAILED " + t); }
    }

    private void loadConf() {
        // The old values are kept so that only an actual change is logged; since this runs on
        // every hooked call, it would otherwise log each time.
        boolean oe = enabled, ol = longPress;
        boolean en = false, lp = true;
        // A missing or unreadable file leaves en=false and lp=true, which switches the override
        // off; an error partway through keeps the keys parsed before it.
        try {
            BufferedReader r = new BufferedReader(new FileReader(CONF));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Each line is split at its first '=', so "longPress = false" gives key longPress
                // and value false, and a later duplicate key overwrites an earlier one.
                // Boolean.parseBoolean is true only for "true" in any case, so every other value
                // reads as false.
                int e = line.indexOf('=');
                if (e < 0) continue;
                String k = line.substring(0, e).trim();
                String v = line.substring(e + 1).trim();
                try {
                    if (k.equals("enabled")) en = Boolean.parseBoolean(v);
                    else if (k.equals("longPress")) lp = Boolean.parseBoolean(v);
                } catch (Throwable t) {}
            }
            r.close();
        } catch (Throwable t) {}
        enabled = en; longPress = lp;
        if (oe != enabled || ol != longPress) note("CONF enabled=" + enabled + " longPress=" + longPress);
    }

    /**
     * Logging errors are swallowed so that a log failure can never interrupt hook setup or a
     * hooked call.
     */
    private void note(String s) { try { log(Log.INFO, TAG, s); } catch (Throwable t) {} }
}
