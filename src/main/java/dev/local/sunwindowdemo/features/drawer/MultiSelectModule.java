/*
 * Adds a desktop multi-select edit mode to the launcher process. It hooks Launcher.onResume to
 * keep the launcher and attach a MultiSelectView over its DragLayer, and hooks
 * DragLayer.dispatchTouchEvent to time a still long-press on empty space. It also hooks the
 * app-icon popup so it is suppressed while selecting. When the mode starts, desktop
 * BubbleTextViews are gathered with their bounds relative to the overlay. The overlay's callbacks
 * then delete items through a proxied model update task, or uninstall packages through a root
 * shell, and both paths force a model reload afterwards.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Desktop multi-select edit mode, entered by long-pressing an empty area of the launcher.
 * Icons are found through BubbleTextView tags; the per-app popup is vetoed while active. */
public final class MultiSelectModule extends XposedModule {

    private static final String TAG = "AmadeusMultiSel";
    /**
     * Append-only list of deleted packages, one per line, written by appendBlacklist after each
     * successful delete. It lies in the data directory of the launcher package that loaded the
     * module.
     */
    private String blacklist;

    private ClassLoader classLoader;
    private Object launcherRef;
    private View dragLayerRef;
    private MultiSelectView overlay;
    /**
     * Set once in onModuleLoaded; only a non-system-server process named after one of the two
     * launcher packages gets hooks.
     */
    private boolean eligible;
    /**
     * Set before any hook is installed, so a failed or partial install is never retried in the
     * same process.
     */
    private boolean attempted;
    private float downX, downY;
    /**
     * True between an ACTION_DOWN on empty area and the matching move-out, UP or CANCEL; the
     * delayed runnable aborts if it has been cleared.
     */
    private boolean pendingEmpty = false;
    /**
     * One-shot flag consumed by the touch hook so the next event goes straight to the launcher
     * even though multi mode is already on.
     */
    private boolean bypassHookOnce = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper 380ms after a qualifying DOWN. Icons are collected before enterMulti
     * so the overlay has hit rectangles when it starts drawing selection.
     */
    private final Runnable longPressRunnable = () -> {
        try {
            if (overlay == null || overlay.isMulti() || !pendingEmpty) return;
            if (isInAllApps()) { note("skip: in all-apps drawer"); return; }
            collectIcons();
            // Deleting is only offered when drawer.conf does not say enabled=true.
            overlay.setDeleteEnabled(!readEnabled());
            overlay.enterMulti();
            // Logs a fresh read of drawer.conf, not the value already passed to the overlay.
            note("ENTER multi deleteEnabled=" + !readEnabled());
            // Dispatch a synthetic CANCEL so the launcher's own long-press handling is reset.
            try {
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now,
                        MotionEvent.ACTION_CANCEL, downX, downY, 0);
                // Must be set before dispatch: the overlay is already in multi mode, so without it
                // the hook would route this CANCEL to the overlay instead of the launcher.
                bypassHookOnce = true;
                dragLayerRef.dispatchTouchEvent(cancel);
                cancel.recycle();
            } catch (Throwable ignored) {}
        } catch (Throwable t) { note("longpress err " + t); }
    };

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Both the process name and, later, the package name must match, so the hooks only land in
        // the launcher app's own process.
        eligible = !param.isSystemServer()
                && ("com.google.android.apps.nexuslauncher".equals(param.getProcessName())
                 || "com.android.launcher3".equals(param.getProcessName()));
        note("MODULE_LOADED " + param.getProcessName() + " eligible=" + eligible);
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // Synchronized with the attempted flag so concurrent package loads install the hooks at
        // most once.
        if (!eligible || attempted) return;
        String pkg = param.getPackageName();
        if (!"com.google.android.apps.nexuslauncher".equals(pkg)
                && !"com.android.launcher3".equals(pkg)) return;
        attempted = true;
        blacklist = "/data/data/" + pkg + "/files/desk_removed.conf";
        classLoader = param.getDefaultClassLoader();
        try {
            Class<?> launcherCls = Class.forName("com.android.launcher3.Launcher", false, classLoader);
            // Launcher.onResume(): keep the launcher reference and attach the overlay to its drag layer.
            Method onResume = launcherCls.getDeclaredMethod("onResume");
            onResume.setAccessible(true);
            hook(onResume).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The original onResume runs first, so the drag layer is expected to exist before
                // it is read.
                Object r = chain.proceed();
                try {
                    launcherRef = chain.getThisObject();
                    // Tries the mDragLayer field first, then a public getDragLayer() method, via
                    // field().
                    Object dl = field(launcherRef, "mDragLayer", "getDragLayer");
                    // A new overlay is attached only when the DragLayer instance changes; repeated
                    // resumes on the same layer reuse the existing overlay.
                    if (dl instanceof ViewGroup && dragLayerRef != dl) {
                        attach((ViewGroup) dl);
                    }
                } catch (Throwable t) { note("onResume err " + t); }
                return r;
            });

            // PopupControllerForAppIcon.show(View) — veto if multi-edit active.
            try {
                Class<?> popupCtl = Class.forName(
                        "com.android.launcher3.popup.PopupControllerForAppIcon", false, classLoader);
                Method show = null;
                // getMethods covers public methods only, inherited ones included; the first
                // show(View) found is hooked.
                for (Method m : popupCtl.getMethods()) {
                    if ("show".equals(m.getName()) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].getName().equals("android.view.View")) {
                        show = m; break;
                    }
                }
                if (show != null) {
                    show.setAccessible(true);
                    hook(show).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        // Returning null without calling proceed skips the original show, so no
                        // popup opens during selection.
                        if (overlay != null && overlay.isMulti()) return null;
                        return chain.proceed();
                    });
                    note("POPUP hook installed");
                }
            } catch (Throwable t) { note("popup hook fail " + t); }

            // DragLayer.dispatchTouchEvent — our gesture sensor.
            Class<?> dragLayerCls = Class.forName(
                    "com.android.launcher3.dragndrop.DragLayer", false, classLoader);
            Method dispatch = null;
            // Matched by parameter type name because the MotionEvent class is compared as a
            // string, not by identity.
            for (Method m : dragLayerCls.getMethods()) {
                if ("dispatchTouchEvent".equals(m.getName()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].getName().equals("android.view.MotionEvent")) {
                    dispatch = m; break;
                }
            }
            if (dispatch != null) {
                dispatch.setAccessible(true);
                hook(dispatch).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    try {
                        MotionEvent ev = (MotionEvent) chain.getArg(0);
                        // Let the synthetic CANCEL we inject pass through untouched.
                        if (bypassHookOnce) { bypassHookOnce = false; return chain.proceed(); }
                        if (overlay != null && overlay.isMulti()) {
                            // While selecting, the overlay's result is returned and proceed is
                            // never called, so the launcher sees no touches at all.
                            return overlay.onTouchEvent(ev);
                        }
                        int act = ev.getActionMasked();
                        if (act == MotionEvent.ACTION_DOWN) {
                            downX = ev.getX(); downY = ev.getY();
                            // Re-reads drawer.conf on every DOWN, so toggling longedit takes
                            // effect without a restart; an absent file counts as enabled.
                            pendingEmpty = readLongEdit() && overlay != null && overlay.isEmptyArea(ev.getX(), ev.getY());
                            // Clears any earlier pending runnable so only the latest DOWN can
                            // trigger the mode.
                            mainHandler.removeCallbacks(longPressRunnable);
                            // Fire our long-press after 380ms on an empty area.
                            if (pendingEmpty) mainHandler.postDelayed(longPressRunnable, 380);
                        } else if (act == MotionEvent.ACTION_MOVE) {
                            // Movement beyond 12px cancels our long-press detection.
                            if (Math.abs(ev.getX() - downX) > 12 || Math.abs(ev.getY() - downY) > 12) {
                                pendingEmpty = false;
                                mainHandler.removeCallbacks(longPressRunnable);
                            }
                        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                            pendingEmpty = false;
                            mainHandler.removeCallbacks(longPressRunnable);
                        }
                    } catch (Throwable t) { note("touch hook err " + t); }
                    // Outside multi mode every event, including the DOWN that armed the timer,
                    // still reaches the launcher.
                    return chain.proceed();
                });
                note("TOUCH hook installed");
            }
            note("READY multisel");
        } catch (Throwable e) {
            note("HOOK_FAILED " + e);
        }
    }

    /**
     * Creates the overlay for this drag layer and wires its callbacks to delete, uninstall, icon
     * refresh and logging.
     */
    private void attach(ViewGroup dragLayer) {
        dragLayerRef = dragLayer;
        overlay = new MultiSelectView(dragLayer.getContext(), new MultiSelectView.Callback() {
            public void onDelete(List<Object> items) { deleteItems(items); }
            public void onUninstall(List<String> packages) { uninstall(packages); }
            public void onRefreshIcons() { collectIcons(); }
            public void onDebug(String m) { note("DBG " + m); }
        });
        // Added as the last child at full size, so it draws above the drag layer's other children.
        dragLayer.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        note("OVERLAY attached");
    }

    /**
     * Rebuilds the overlay's whole icon list from the current view tree; icon rectangles are in
     * overlay coordinates.
     */
    private void collectIcons() {
        if (overlay == null || dragLayerRef == null) return;
        List<MultiSelectView.Icon> list = new ArrayList<>();
        int[] dl = new int[2]; dragLayerRef.getLocationOnScreen(dl);
        int[] ov = new int[2]; overlay.getLocationOnScreen(ov);
        note("COORD dragLayer=" + dl[0] + "," + dl[1] + " overlay=" + ov[0] + "," + ov[1]);
        // The overlay's screen origin is subtracted from each icon position, so rectangles match
        // the overlay's local touch coordinates.
        collectRecursive(dragLayerRef, ov[0], ov[1], list);
        overlay.setIcons(list);
        note("COLLECTED icons=" + list.size());
    }

    /**
     * Depth-first walk over every view below v. A failure while reading one view's tag only skips
     * that view; its children are still visited.
     */
    private void collectRecursive(View v, int ox, int oy, List<MultiSelectView.Icon> out) {
        try {
            if (v.getClass().getName().contains("BubbleTextView")) {
                Object tag = v.getTag();
                if (tag != null) {
                    // A missing or unreadable container field yields -99, which never equals the
                    // desktop value, so such icons are skipped.
                    int container = intOf(field(tag, "container"), -99);
                    // DESKTOP icons only (Favorites.CONTAINER_DESKTOP == -100)
                    if (container == -100) {
                        String targetPkg = pkgOf(tag);
                        CharSequence title = (CharSequence) field(tag, "title");
                        // Hidden or not yet laid out views are left out because their rectangle
                        // would be empty or invisible.
                        if (v.getVisibility() == View.VISIBLE && v.getWidth() > 0 && v.getHeight() > 0) {
                            int[] loc = new int[2]; v.getLocationOnScreen(loc);
                            // Example: an icon at screen (300, 900) sized 180x200, with the
                            // overlay at (0, 63), becomes RectF(300, 837, 480, 1037).
                            RectF r = new RectF(loc[0] - ox, loc[1] - oy,
                                    (loc[0] - ox) + v.getWidth(), (loc[1] - oy) + v.getHeight());
                            out.add(new MultiSelectView.Icon(r, tag, targetPkg, title));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectRecursive(g.getChildAt(i), ox, oy, out);
        }
    }

    /**
     * Calls the public no-arg getTargetPackage on the item; any reflection failure or a null
     * result gives null.
     */
    private String pkgOf(Object itemInfo) {
        try {
            Method m = itemInfo.getClass().getMethod("getTargetPackage");
            Object p = m.invoke(itemInfo);
            if (p != null) return p.toString();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Opens in append mode, so earlier entries are kept; the parent directory is created first
     * when it is absent.
     */
    private void appendBlacklist(String line) {
        try {
            File f = new File(blacklist);
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            FileWriter fw = new FileWriter(f, true);
            fw.write(line);
            fw.close();
        } catch (Throwable t) { note("blacklist err " + t); }
    }

    /**
     * Deletion does not run here: a proxy task is queued on the launcher model, and the database
     * work happens when the model invokes it.
     */
    private void deleteItems(List<Object> items) {
        // Deleting is refused while drawer.conf says enabled=true.
        if (readEnabled()) {
            note("delete blocked: full-desk mode"); return;
        }
        try {
            // Resolved through the mModel field or a public getModel() method.
            Object model = field(launcherRef, "mModel", "getModel");
            Class<?> taskIface = Class.forName(
                    "com.android.launcher3.LauncherModel$ModelUpdateTask", false, classLoader);
            // A copy, so the deferred task keeps the list as it was when delete was requested.
            final List<Object> itemsRef = new ArrayList<>(items);
            InvocationHandler handler = (proxy, method, args) -> {
                // Every proxy call other than execute, and any execute with fewer than three
                // arguments, just returns null.
                if (!"execute".equals(method.getName())) return null;
                if (args == null || args.length < 3) return null;
                try {
                    // The first execute argument is treated as the task controller that supplies
                    // the model writer.
                    Object taskController = args[0];
                    // Walk the class hierarchy: the methods may be declared on a superclass.
                    Method getWriter = null;
                    for (Class<?> c = taskController.getClass(); c != null && getWriter == null; c = c.getSuperclass())
                        for (Method m : c.getDeclaredMethods())
                            if ("getModelWriter".equals(m.getName()) && m.getParameterCount() == 0) { getWriter = m; break; }
                    if (getWriter == null) throw new NoSuchMethodException("getModelWriter");
                    getWriter.setAccessible(true);
                    Object modelWriter = getWriter.invoke(taskController);
                    Class<?> changeCls = Class.forName(
                            "com.android.launcher3.model.IModelWriter$ChangeLog", false, classLoader);
                    // A fresh ChangeLog collects this transaction's changes and is handed to the
                    // notifier below.
                    Object changeLog = changeCls.getConstructor().newInstance();
                    Method createCtx = null;
                    for (Class<?> c = modelWriter.getClass(); c != null && createCtx == null; c = c.getSuperclass())
                        for (Method m : c.getDeclaredMethods())
                            if ("createTransactionContext".equals(m.getName()) && m.getParameterCount() == 1) { createCtx = m; break; }
                    if (createCtx == null) throw new NoSuchMethodException("createTransactionContext");
                    createCtx.setAccessible(true);
                    Object txnCtx = createCtx.invoke(modelWriter, changeLog);
                    Method deleteFromDb = null;
                    for (Class<?> c = txnCtx.getClass(); c != null && deleteFromDb == null; c = c.getSuperclass())
                        for (Method m : c.getDeclaredMethods())
                            if ("deleteItemsFromDatabase".equals(m.getName()) && m.getParameterCount() == 2
                                    && m.getParameterTypes()[0] == String.class) { deleteFromDb = m; break; }
                    if (deleteFromDb == null) throw new NoSuchMethodException("deleteItemsFromDatabase");
                    deleteFromDb.setAccessible(true);
                    // The first argument is a string label for the deletion; the second is the
                    // copied item list.
                    deleteFromDb.invoke(txnCtx, "AmadeusMultiSelect", itemsRef);

                    try {
                        // Both fields are looked up on the writer's class hierarchy; if any step
                        // fails, notification is skipped but the reload and blacklist still run.
                        Field notifierF = findField(modelWriter.getClass(), "launcherStateNotifier");
                        notifierF.setAccessible(true);
                        Object notifier = notifierF.get(modelWriter);
                        Field ownerF = findField(modelWriter.getClass(), "owner");
                        ownerF.setAccessible(true);
                        Object ownerObj = ownerF.get(modelWriter);
                        Method notifyM = null;
                        for (Class<?> c = notifier.getClass(); c != null && notifyM == null; c = c.getSuperclass())
                            for (Method m : c.getMethods())
                                if ("notifyModelChanged".equals(m.getName()) && m.getParameterCount() == 2) { notifyM = m; break; }
                        if (notifyM != null) { notifyM.setAccessible(true); notifyM.invoke(notifier, changeLog, ownerObj); }
                    } catch (Throwable ignored) {}

                    // The reload runs on the main thread, after execute returns, so the desktop is
                    // rebuilt from the updated database.
                    mainHandler.post(() -> {
                        try {
                            Object launcherModel = field(launcherRef, "mModel", "getModel");
                            if (launcherModel != null) {
                                Method forceReload = null;
                                for (Class<?> c = launcherModel.getClass(); c != null && forceReload == null;
                                        c = c.getSuperclass())
                                    for (Method mm : c.getMethods())
                                        if ("forceReload".equals(mm.getName()) && mm.getParameterCount() == 1
                                                && mm.getParameterTypes()[0] == String.class) { forceReload = mm; break; }
                                if (forceReload != null) {
                                    forceReload.setAccessible(true);
                                    forceReload.invoke(launcherModel, "AmadeusDelete");
                                }
                            }
                        } catch (Throwable ignored) {}
                    });

                    // Record the deleted packages in the blacklist file
                    StringBuilder sb = new StringBuilder();
                    // Items without a target package are not written; if none have one, an empty
                    // string is appended.
                    for (Object it : itemsRef) {
                        String p = pkgOf(it);
                        if (p != null) sb.append(p).append('\n');
                    }
                    appendBlacklist(sb.toString());
                    note("DELETED items=" + itemsRef.size());
                } catch (Throwable t) {
                    note("delete err " + t);
                }
                return null;
            };
            // The proxy is created in the launcher's class loader so it implements the launcher's
            // own ModelUpdateTask interface.
            Object task = Proxy.newProxyInstance(classLoader, new Class<?>[]{taskIface}, handler);
            Method enq = null;
            for (Class<?> c = model.getClass(); c != null && enq == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if ("enqueueModelUpdateTask".equals(m.getName()) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(taskIface)) { enq = m; break; }
                }
            }
            if (enq == null) throw new NoSuchMethodException("enqueueModelUpdateTask");
            enq.setAccessible(true);
            enq.invoke(model, task);
        } catch (Throwable t) { note("deleteItems err " + t); }
    }

    /**
     * Runs on a new thread because each su call blocks in waitFor; packages are processed one
     * after another.
     */
    private void uninstall(List<String> packages) {
        new Thread(() -> {
            int ok = 0, fail = 0;
            for (String pkg : packages) {
                try {
                    // Only plain package names may reach the root shell.
                    if (pkg == null || !pkg.matches("[A-Za-z0-9_.]+")) { fail++; continue; }
                    // The -k option keeps the app's data and cache, and --user 0 limits the
                    // removal to the primary user.
                    Process p = Runtime.getRuntime().exec(
                            new String[]{"su", "-c", "pm uninstall -k --user 0 " + pkg});
                    int code = p.waitFor();
                    p.destroy();
                    // Only exit code 0 counts as success; rejected names and exceptions are
                    // counted as failures.
                    if (code == 0) ok++; else fail++;
                } catch (Throwable t) { fail++; }
            }
            note("UNINSTALLED ok=" + ok + " fail=" + fail);
            mainHandler.post(() -> {
                try {
                    Object launcherModel = field(launcherRef, "mModel", "getModel");
                    if (launcherModel != null) {
                        Method forceReload = null;
                        for (Class<?> c = launcherModel.getClass(); c != null && forceReload == null;
                                c = c.getSuperclass())
                            for (Method mm : c.getMethods())
                                if ("forceReload".equals(mm.getName()) && mm.getParameterCount() == 1
                                        && mm.getParameterTypes()[0] == String.class) { forceReload = mm; break; }
                        if (forceReload != null) {
                            forceReload.setAccessible(true);
                            forceReload.invoke(launcherModel, "AmadeusUninstall");
                        }
                    }
                    // After the reload the icon list is rebuilt so the overlay stops offering
                    // removed icons.
                    collectIcons();
                } catch (Throwable ignored) {}
            });
        }).start();
    }

    /**
     * For each name in order, tries a field on the class hierarchy and then a public no-arg
     * method, and returns the first value read. It returns null for a null target or when nothing
     * matches. Passing a Class makes the lookup happen on that class, which suits static fields.
     */
    private static Object field(Object target, String... names) throws Exception {
        if (target == null) return null;
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (String name : names) {
            try {
                Field f = findField(c, name); f.setAccessible(true); return f.get(target);
            } catch (Throwable ignored) {}
            try {
                Method m = c.getMethod(name); return m.invoke(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Walks from c up through its superclasses, returning the first declared field with that name,
     * private ones included.
     */
    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        Class<?> k = c;
        while (k != null) {
            try { return k.getDeclaredField(name); } catch (NoSuchFieldException ignored) { k = k.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Numbers are truncated to int, and other values are parsed from their text; null or
     * unparsable input returns def.
     */
    private static int intOf(Object o, int def) {
        try { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString()); }
        catch (Throwable t) { return def; }
    }

    /**
     * Any reflection failure answers false, so the long-press is then allowed rather than blocked.
     */
    private boolean isInAllApps() {
        try {
            if (launcherRef == null) return false;
            Class<?> stateCls = Class.forName("com.android.launcher3.LauncherState", false, classLoader);
            Object allApps = stateCls.getDeclaredField("ALL_APPS").get(null);
            Method isInState = null;
            // Takes the first public single-argument isInState found; the ALL_APPS state object is
            // passed to it.
            for (Class<?> c = launcherRef.getClass(); c != null && isInState == null; c = c.getSuperclass())
                for (Method m : c.getMethods())
                    if ("isInState".equals(m.getName()) && m.getParameterCount() == 1) {
                        isInState = m; break;
                    }
            if (isInState != null) {
                isInState.setAccessible(true);
                Object r = isInState.invoke(launcherRef, allApps);
                return r instanceof Boolean && (Boolean) r;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Reads the file on every call; the first trimmed line starting with key= wins. A missing file
     * or key gives def. Any value other than a case-insensitive true reads as false, so
     * enabled=yes gives false. A space before the equals sign stops the line from matching.
     */
    private boolean readConfBool(String key, boolean def) {
        try {
            BufferedReader br = new BufferedReader(
                    new FileReader("/data/local/tmp/drawer.conf"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(key + "=")) {
                    boolean v = Boolean.parseBoolean(line.substring(line.indexOf('=') + 1).trim());
                    br.close(); return v;
                }
            }
            br.close();
        } catch (Throwable ignored) {}
        return def;
    }

    private boolean readLongEdit() { return readConfBool("longedit", true); }
    private boolean readEnabled()  { return readConfBool("enabled",  true); }

    /**
     * Logging errors are swallowed so a failed log call can never break a hook.
     */
    private void note(String msg) { try { log(Log.INFO, TAG, msg); } catch (Throwable ignored) {} }
}
