/*
 * Hooks the launcher's DragLayer, only inside the two launcher processes, so a DrawerRootView is
 * attached to it and takes its touches while open. onModuleLoaded decides eligibility, and
 * onPackageLoaded installs the hooks once. The draw hook creates and attaches the view on demand
 * and re-reads the config file on every frame. The touch hook passes events to the view while it
 * reports itself active. applyConfig is the single place that pushes a config into the view and
 * shows or hides it.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Drawer module scoped to the launcher process. The drawer root view is
 * attached to the launcher's own DragLayer from a hook on dispatchDraw.
 */
public final class DrawerModule extends XposedModule {

    private static final String TAG = "AmadeusDrawer";

    /**
     * Created on the first dispatchDraw, and created again whenever the current one is not a child
     * of the DragLayer being drawn.
     */
    private DrawerRootView rootView;
    /**
     * Set before any hook is installed, so a failed attempt is never retried in this process.
     */
    private boolean attempted;
    private boolean eligible;
    /**
     * -1 stands for a missing file, so a file that is absent from the start counts as unchanged.
     */
    private long lastConfMod = -1;
    private boolean lastEnabled = false;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        // Hooks go only into processes that are not the system server and carry one of the two
        // launcher process names.
        eligible = !p.isSystemServer()
                && ("com.google.android.apps.nexuslauncher".equals(p.getProcessName())
                 || "com.android.launcher3".equals(p.getProcessName()));
        note("MODULE_LOADED " + p.getProcessName() + " eligible=" + eligible);
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam p) {
        // The synchronized method and the attempted flag let concurrent package loads install the
        // hooks at most once. Packages other than the launcher itself are skipped.
        if (!eligible || attempted) return;
        String pkg = p.getPackageName();
        if (!"com.google.android.apps.nexuslauncher".equals(pkg)
            && !"com.android.launcher3".equals(pkg)) return;
        attempted = true;

        ClassLoader cl = p.getDefaultClassLoader();
        try {
            // Attach the drawer root from DragLayer.dispatchDraw.
            Class<?> dragLayer = Class.forName(
                    "com.android.launcher3.dragndrop.DragLayer", false, cl);
            Method dispatchDraw = null;
            // Scans DragLayer's own methods, since dispatchDraw is protected, for dispatchDraw with a
            // single Canvas parameter; if none matches, nothing is hooked.
            for (Method m : dragLayer.getDeclaredMethods()) {
                if ("dispatchDraw".equals(m.getName())
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].getName()
                           .equals("android.graphics.Canvas")) {
                    dispatchDraw = m; break;
                }
            }
            if (dispatchDraw == null) { note("NO dispatchDraw"); return; }
            dispatchDraw.setAccessible(true);

            hook(dispatchDraw)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The catch only logs a drawer failure, and chain.proceed still runs, so
                        // the launcher always draws its own content.
                        try {
                            View self = (View) chain.getThisObject();
                            // Also covers a DragLayer that was recreated, where the old view's
                            // parent is a different instance.
                            if (rootView == null
                                    || rootView.getParent() != self) {
                                attachRoot((ViewGroup) self);
                            }
                            // Runs on every frame, so edits to the config file take effect on the
                            // next DragLayer redraw.
                            syncConfig();
                        } catch (Throwable t) {
                            note("draw hook err " + t);
                        }
                        return chain.proceed();
                    });

            // Touch routing: while open, feed events to the drawer; otherwise
            // let the launcher handle them.
            Method dispatchTouch = null;
            for (Method m : dragLayer.getMethods()) {
                if ("dispatchTouchEvent".equals(m.getName())
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].getName()
                           .equals("android.view.MotionEvent")) {
                    dispatchTouch = m; break;
                }
            }
            if (dispatchTouch != null) {
                dispatchTouch.setAccessible(true);
                hook(dispatchTouch)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            try {
                                // Only an open drawer takes events. Returning true skips the
                                // launcher's own dispatchTouchEvent, while a false from
                                // onDrawerTouch falls through to it.
                                if (rootView != null && rootView.isActive()) {
                                    MotionEvent ev = (MotionEvent) chain.getArg(0);
                                    if (rootView.onDrawerTouch(ev)) return true;
                                }
                            } catch (Throwable t) {
                                note("touch hook err " + t);
                            }
                            return chain.proceed();
                        });
                note("TOUCH hook installed");
            } else {
                note("NO dispatchTouchEvent");
            }
            note("READY fullscreen-desk enabled="
                    + DrawerConfig.read().enabled);
        } catch (Throwable t) {
            note("HOOK_FAILED " + t);
        }
    }

    private void attachRoot(ViewGroup dragLayer) {
        rootView = new DrawerRootView(dragLayer.getContext());
        // Added as the last child and filling the DragLayer, so it draws above the launcher
        // content. The config is applied next, which shows the view if enabled.
        dragLayer.addView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        applyConfig();
        note("ROOT attached");
    }

    /**
     * Deleting the file turns mod into -1 and applies the defaults again. An edit that changes
     * only rows changes the mtime, so setConfig returns the grid to page 0.
     */
    private void syncConfig() {
        if (rootView == null) return;
        // re-apply when the file's mtime or the enabled flag changed
        try {
            File f = new File(DrawerConfig.CONF);
            long mod = f.exists() ? f.lastModified() : -1;
            DrawerConfig cfg = DrawerConfig.read();
            if (mod != lastConfMod || cfg.enabled != lastEnabled) {
                lastConfMod = mod;
                lastEnabled = cfg.enabled;
                applyConfig();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Also records lastEnabled, so a sync right after attaching compares against the state just
     * shown. show and hide do nothing when the view is already in that state.
     */
    private void applyConfig() {
        if (rootView == null) return;
        DrawerConfig cfg = DrawerConfig.read();
        rootView.setConfig(cfg);
        if (cfg.enabled) rootView.show(); else rootView.hide();
        lastEnabled = cfg.enabled;
        note("APPLY enabled=" + cfg.enabled
                + " cols=" + cfg.columns + " rows=" + cfg.rows);
    }

    /**
     * Logging errors are swallowed so they never escape a hook.
     */
    private void note(String m) {
        try { log(Log.INFO, TAG, m); } catch (Throwable ignored) {}
    }
}
