/*
 * Hooks a launcher process so that, while a config file enables it, every app in the all-apps list
 * that is not yet on the workspace gets a WorkspaceItemInfo in the next free cell, written through
 * the model writer. onModuleLoaded decides eligibility by process name. onPackageLoaded resolves
 * launcher classes and methods once by reflection and installs three hooks. Launcher.onResume
 * schedules one delayed fill, ModelLauncherCallbacks.onPackageAdded enqueues a further fill, and
 * PortraitStatesTouchController.getTargetState swaps an ALL_APPS result for its first argument.
 * Each fill runs inside a dynamic proxy of LauncherModel$ModelUpdateTask, and two files carry the
 * mode, a package snapshot and a blacklist from one run to the next.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class WorkspaceFillModule extends XposedModule {
    private static final String TAG = "AmadeusDeskFill";
    private static final String CONF = "/data/local/tmp/drawer.conf";
    /**
     * Set once in onModuleLoaded and checked first in onPackageLoaded; it is true only outside the
     * system server and for the two launcher process names.
     */
    private boolean eligible;
    /**
     * Set before any reflection starts, so a failed setup is never retried on later package loads;
     * together with the synchronized method, hooks are installed at most once per process.
     */
    private boolean attempted;
    private ClassLoader cl;
    private String dataPkg = "com.google.android.apps.nexuslauncher";
    /**
     * Every lookup below passes initialize=false to Class.forName, so no launcher static
     * initializer runs just because a handle is resolved.
     */
    private Class<?> clsItemInfo, clsAppInfo, clsWorkspaceItemInfo, clsIntSet, clsCoordinates;
    private Constructor<?> ctorWorkspaceItem;
    /**
     * mFindSpace and mAddItems are chosen by name alone; if either loop finds nothing, the
     * following setAccessible throws and setup ends in the HOOK_FAILED log, while
     * mScheduleCallback is optional.
     */
    private Method mFindSpace, mAddItems, mGetModelWriter, mScheduleCallback;

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        // Only these two process names are eligible, and the system server is excluded even if it
        // matched.
        eligible = !p.isSystemServer() &&
            ("com.google.android.apps.nexuslauncher".equals(p.getProcessName())
                || "com.android.launcher3".equals(p.getProcessName()));
        note("MODULE_LOADED " + p.getProcessName() + " eligible=" + eligible);
    }

    @Override public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        if (!eligible || attempted) return;
        // 只在 Launcher 主包触发
        String pkg = param.getPackageName();
        if (!"com.google.android.apps.nexuslauncher".equals(pkg)
            && !"com.android.launcher3".equals(pkg)) return;
        attempted = true;
        dataPkg = pkg;
        cl = param.getDefaultClassLoader();
        try {
            clsItemInfo = Class.forName("com.android.launcher3.model.data.ItemInfo", false, cl);
            clsAppInfo = Class.forName("com.android.launcher3.model.data.AppInfo", false, cl);
            clsWorkspaceItemInfo = Class.forName("com.android.launcher3.model.data.WorkspaceItemInfo", false, cl);
            clsIntSet = Class.forName("com.android.launcher3.util.IntSet", false, cl);
            clsCoordinates = Class.forName("com.android.launcher3.model.data.WorkspaceItemCoordinates", false, cl);
            Class<?> clsSpaceFinder = Class.forName(
                    "com.android.launcher3.model.WorkspaceItemSpaceFinder", false, cl);
            Class<?> clsModelWriter = Class.forName(
                    "com.android.launcher3.model.ModelWriter", false, cl);
            Class<?> clsModelCtrl = Class.forName(
                    "com.android.launcher3.model.ModelTaskController", false, cl);
            Class<?> clsLauncherModel = Class.forName(
                    "com.android.launcher3.LauncherModel", false, cl);
            Class<?> clsCallbackTask = Class.forName(
                    "com.android.launcher3.LauncherModel$CallbackTask", false, cl);

            // 查找反射句柄，并用 setAccessible 解除访问限制
            ctorWorkspaceItem = clsWorkspaceItemInfo.getConstructor(clsAppInfo);
            // Takes the first declared method named findSpaceForItem, whatever its parameters, in
            // the order getDeclaredMethods happens to return them.
            for (Method m : clsSpaceFinder.getDeclaredMethods()) {
                if ("findSpaceForItem".equals(m.getName())) {
                    mFindSpace = m; break;
                }
            }
            mFindSpace.setAccessible(true);

            for (Method m : clsModelWriter.getDeclaredMethods()) {
                if ("addItemsToDatabase".equals(m.getName())) {
                    mAddItems = m; break;
                }
            }
            mAddItems.setAccessible(true);

            mGetModelWriter = clsModelCtrl.getDeclaredMethod("getModelWriter");
            mGetModelWriter.setAccessible(true);

            for (Method m : clsModelCtrl.getDeclaredMethods()) {
                if ("scheduleCallbackTask".equals(m.getName())) {
                    mScheduleCallback = m; break;
                }
            }
            // A missing scheduleCallbackTask does not abort setup; fillWorkspace then writes to
            // the database but skips the bindItemsUpdated notification.
            if (mScheduleCallback != null) mScheduleCallback.setAccessible(true);

            // Resolved by exact parameter type ModelUpdateTask; if the method is missing,
            // NoSuchMethodException ends setup before any hook is installed.
            Method enqueue = clsLauncherModel.getDeclaredMethod("enqueueModelUpdateTask",
                    Class.forName("com.android.launcher3.LauncherModel$ModelUpdateTask", false, cl));
            enqueue.setAccessible(true);

            // hook Launcher.onResume
            Class<?> clsLauncher = Class.forName("com.android.launcher3.Launcher", false, cl);
            Method onResume = clsLauncher.getDeclaredMethod("onResume");
            onResume.setAccessible(true);
            // This is the interface the fill proxy implements; enqueueFill passes it to
            // Proxy.newProxyInstance.
            Class<?> taskIface = Class.forName("com.android.launcher3.LauncherModel$ModelUpdateTask", false, cl);
            // 捕获反射句柄供 lambda 使用
            final Class<?> finClsItemInfo = clsItemInfo;
            final Class<?> finClsAppInfo = clsAppInfo;
            final Constructor<?> finWSICtor = ctorWorkspaceItem;
            final Class<?> finClsIntSet = clsIntSet;
            final Class<?> finClsCoords = clsCoordinates;
            final Class<?> finClsCallbackTask = clsCallbackTask;
            final ClassLoader finCl = cl;
            final Method finFindSpace = mFindSpace;
            final Method finAddItems = mAddItems;
            final Method finGetModelWriter = mGetModelWriter;
            final Method finScheduleCb = mScheduleCallback;
            // A one-element array lets the lambda flip the flag. It is set only after readEnabled
            // returns true, so while the feature is disabled every resume rewrites the state file
            // through markSnapMode(false), and once a fill is scheduled, no later resume schedules
            // another.
            final boolean[] onceFlag = new boolean[] { false };

            // PROTECTIVE mode plus calling proceed first means the original onResume always
            // completes and its result is returned untouched, even if the fill logic throws.
            hook(onResume).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object res = chain.proceed();
                try {
                    // 每个 launcher 进程只 fill 一次
                    if (onceFlag[0]) return res;
                    if (!readEnabled()) {
                        note("disabled, skip fill");
                        markSnapMode(false);
                        return res;
                    }
                    onceFlag[0] = true;
                    Object launcher = chain.getThisObject();
                    // 在主线程延迟 2s 提交 fill
                    android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                    h.postDelayed(() -> {
                        try {
                            submitFill(launcher, enqueue, taskIface,
                                    finClsItemInfo, finClsAppInfo, finWSICtor, finFindSpace, finAddItems,
                                    finGetModelWriter, finScheduleCb, finClsCoords, finClsIntSet, finClsCallbackTask, finCl);
                        } catch (Throwable t) { note("submitFill err " + t); }
                    }, 2000);
                    note("FILL_SCHEDULED");
                } catch (Throwable t) { note("onResume hook err " + t); }
                return res;
            });
            // 新增 APK 监听：安装后触发填充
            try {
                Class<?> clsCb = Class.forName("com.android.launcher3.model.ModelLauncherCallbacks", false, cl);
                Method onPkgAdded = null;
                for (Method m : clsCb.getDeclaredMethods()) {
                    // Only the two-argument overload of onPackageAdded is hooked; argument 0 is
                    // turned into a string purely for the log line.
                    if ("onPackageAdded".equals(m.getName()) && m.getParameterCount() == 2) {
                            onPkgAdded = m;
                        break;
                    }
                }
                if (onPkgAdded != null) {
                        onPkgAdded.setAccessible(true);
                        hook(onPkgAdded).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                            Object r = c.proceed();
                            try {
                                if (!readEnabled()) return r;
                                String pkgAdded = String.valueOf(c.getArg(0));
                                note("PACKAGE_ADDED " + pkgAdded + ", schedule fill");
                                Object callbacks = c.getThisObject();
                                // Here the task goes to the callbacks' taskExecutor rather than to
                                // LauncherModel. The executor's first one-argument method named
                                // accept, found by searching up its class chain, stands in for
                                // enqueueModelUpdateTask. This path has no once-flag, so each
                                // package addition while enabled runs a full fill.
                                Object executor = fieldOrGetter(callbacks, "taskExecutor");
                                if (executor == null) { note("NO taskExecutor"); return r; }
                                Method execM = findMethod(executor.getClass(), "accept");
                                if (execM == null) { note("NO accept"); return r; }
                                enqueueFill(executor, execM, taskIface, finClsItemInfo, finClsAppInfo,
                                        finWSICtor, finFindSpace, finAddItems, finGetModelWriter, finScheduleCb, finClsCoords, finClsIntSet, finClsCallbackTask, finCl);
                            } catch (Throwable t) { note("onPackageAdded fill err " + t); }
                            return r;
                        });
                        note("PACKAGE_ADDED hook installed");
                } else {
                    note("NO onPackageAdded");
                }
            } catch (Throwable t) { note("pkg hook fail " + t); }
            // 禁用上拉抽屉: PortraitStatesTouchController.getTargetState 返回 ALL_APPS 时改为返回第一个参数
            try {
                Class<?> clsPortraitCtrl = Class.forName(
                        "com.android.launcher3.uioverrides.touchcontrollers.PortraitStatesTouchController", false, cl);
                Class<?> clsLauncherState = Class.forName("com.android.launcher3.LauncherState", false, cl);
                Method getTargetStateM = null;
                for (Method m : clsPortraitCtrl.getDeclaredMethods()) {
                    // Picks the two-argument getTargetState whose return type is LauncherState or
                    // a subtype of it.
                    if ("getTargetState".equals(m.getName()) && m.getParameterCount() == 2
                            && clsLauncherState.isAssignableFrom(m.getReturnType())) {
                        getTargetStateM = m; break;
                    }
                }
                if (getTargetStateM != null) {
                    getTargetStateM.setAccessible(true);
                    // ALL_APPS is read once from the static field, and the hook compares results
                    // to it by reference.
                    final Object ALL_APPS = clsLauncherState.getDeclaredField("ALL_APPS").get(null);
                    hook(getTargetStateM).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object r = chain.proceed();
                        try {
                            if (!readEnabled()) return r;
                            // While enabled, an ALL_APPS target is replaced by the state passed as
                            // argument 0, so the gesture resolves to that state instead; any other
                            // result, or any error, leaves the original value.
                            if (r == ALL_APPS) return chain.getArg(0); // 拦截后返回传入的第一个参数
                        } catch (Throwable ignored) {}
                        return r;
                    });
                    note("DRAWER_BLOCK hook installed");
                } else note("NO getTargetState");
            } catch (Throwable t) { note("drawer block fail " + t); }

            note("READY desk-fill");
        } catch (Throwable t) { note("HOOK_FAILED " + t); }
    }

    /** 从 launcher 取得 model，入队 fill 任务 */
    private void submitFill(Object launcher, Method enqueue, Class<?> ModelUpdateTaskIface,
                            Class<?> clsItemInfo, Class<?> clsAppInfo, Constructor<?> ctorWorkspaceItem,
                            Method findSpace, Method addItems, Method getModelWriter, Method scheduleCallback,
                            Class<?> clsCoordinates, Class<?> clsIntSet, Class<?> clsCallbackTask, ClassLoader cl) throws Exception {
        // The model comes from field mModel or, failing that, a getModel method; when neither
        // yields a value, nothing is enqueued.
        Object modelCtrl = fieldOrGetter(launcher, "mModel", "getModel");
        if (modelCtrl == null) { note("NO model on launcher"); return; }
        enqueueFill(modelCtrl, enqueue, ModelUpdateTaskIface, clsItemInfo, clsAppInfo,
                ctorWorkspaceItem, findSpace, addItems, getModelWriter, scheduleCallback, clsCoordinates, clsIntSet, clsCallbackTask, cl);
    }

    private void enqueueFill(Object modelCtrl, Method enqueue, Class<?> ModelUpdateTaskIface,
                             Class<?> clsItemInfo, Class<?> clsAppInfo, Constructor<?> ctorWorkspaceItem,
                             Method findSpace, Method addItems, Method getModelWriter, Method scheduleCallback,
                             Class<?> clsCoordinates, Class<?> clsIntSet, Class<?> clsCallbackTask, ClassLoader cl) throws Exception {
        // The one-element array is passed to Method.invoke as its whole argument array, so the
        // proxy becomes the single ModelUpdateTask argument of the enqueue method.
        final Object[] holder = new Object[1];
        // The handler returns null for every interface method. Only execute with at least three
        // arguments triggers a fill, reading them in order as controller, bgModel and allApps.
        // Fill errors are logged and swallowed, so the caller sees a normal return.
        InvocationHandler h = (proxy, method, args) -> {
            // execute(controller, bgModel, allApps) 时执行 fill
            note("PROXY invoke " + method.getName() + " args=" + (args == null ? 0 : args.length));
            if ("execute".equals(method.getName()) && args != null && args.length >= 3) {
                try {
                    fillWorkspace(args[0], args[1], args[2],
                            clsItemInfo, clsAppInfo, ctorWorkspaceItem, findSpace, addItems,
                            getModelWriter, scheduleCallback, clsCoordinates, clsIntSet, clsCallbackTask, cl);
                } catch (Throwable t) { note("fill err " + t); }
            }
            return null;
        };
        // The proxy is defined in the launcher class loader so that ModelUpdateTask is visible to
        // it.
        holder[0] = java.lang.reflect.Proxy.newProxyInstance(cl, new Class[] { ModelUpdateTaskIface }, h);
        enqueue.invoke(modelCtrl, holder);
        note("FILL_QUEUED");
    }

    /** LauncherModel$ModelUpdateTask 的 execute 调用 → 拿到 controller/bgModel/allApps 后操作 DB */
    private void fillWorkspace(Object controller, Object bgModel, Object allApps,
                               Class<?> clsItemInfo, Class<?> clsAppInfo, Constructor<?> ctorWorkspaceItem,
                               Method findSpace, Method addItems, Method getModelWriter, Method scheduleCallback,
                               Class<?> clsCoordinates, Class<?> clsIntSet, Class<?> clsCallbackTask, ClassLoader cl) throws Exception {
        note("fillWorkspace ENTER");
        // The grid defaults to 4x6 and is overwritten from InvariantDeviceProfile numColumns and
        // numRows when that object can be reached.
        int cols = 4, rows = 6;
        try {
            Object idp = idpInstance(null, cl);
            if (idp != null) {
                cols = ((Number) fieldOrGetter(idp, "numColumns")).intValue();
                rows = ((Number) fieldOrGetter(idp, "numRows")).intValue();
            }
        } catch (Throwable t) { /* 默认 4x6 */ }
        // A value below 2 falls back to the default; for example numColumns=1 gives cols=4 while
        // rows stays as read.
        if (cols < 2) cols = 4;
        if (rows < 2) rows = 6;
        note("GRID " + cols + "x" + rows);

        // 遍历 bgModel.itemsIdMap，记录桌面上已占用的格子和 pkg
        Set<String> occupied = new HashSet<>();
        Set<String> existingPkgs = new HashSet<>();
        int maxScreen = 0;
        try {
            Object wsd = fieldOrGetter(bgModel, "itemsIdMap");
            // Only ItemInfo entries whose container equals -100 count. A failure anywhere in the
            // scan is caught, leaving occupied and existingPkgs with whatever was collected up to
            // that point.
            for (Object o : (Iterable) wsd) {
                if (!clsItemInfo.isInstance(o)) continue;
                int container = ((Number) fieldOrGetter(o, "container")).intValue();
                if (container != -100) continue;
                // 提取已布置 pkg
                try {
                    // A failed getTargetPackage lookup is ignored so that the item's cells are
                    // still recorded as occupied.
                    Method mTarget = clsItemInfo.getMethod("getTargetPackage");
                    Object pkg = mTarget.invoke(o);
                    if (pkg != null) existingPkgs.add(pkg.toString());
                } catch (Throwable ignore) {}
                int scr = ((Number) fieldOrGetter(o, "screenId")).intValue();
                int cx = ((Number) fieldOrGetter(o, "cellX")).intValue();
                int cy = ((Number) fieldOrGetter(o, "cellY")).intValue();
                int sx = ((Number) fieldOrGetter(o, "spanX")).intValue();
                int sy = ((Number) fieldOrGetter(o, "spanY")).intValue();
                if (scr > maxScreen) maxScreen = scr;
                for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++)
                    occupied.add(scr + ":" + (cx + x) + ":" + (cy + y));
            }
        } catch (Throwable t) { note("occupied scan err " + t); }
        note("EXISTING pkgs=" + existingPkgs.size());

        // Without allApps.data the method returns before either state file is read or written.
        List<Object> data = (List<Object>) fieldOrGetter(allApps, "data");
        if (data == null) { note("NO allApps.data"); return; }
        // One cursor is shared by all apps in this run, so each placement continues scanning from
        // the cell after the previous one.
        int screen = 0, nextX = 0, nextY = 0;
        List<Object> toAdd = new ArrayList<>();
        Set<String> addedPkgs = new HashSet<>();
        // ---- 模式持久化：读取上次模式与 snapshot（切换到 full-desk 时清空 blacklist）----
        final String STATE_FILE = "/data/data/" + dataPkg + "/files/desk_fill_state.conf";
        final String BLACKLIST_FILE = "/data/data/" + dataPkg + "/files/desk_removed.conf";
        // lastMode stays false when the state file is missing or unreadable, so a first enabled
        // run counts as a switch into full-desk.
        boolean currentMode = readEnabled(); // true=full-desk, false=snap
        boolean lastMode = false;
        Set<String> snapshotPkgs = new HashSet<>();
        try {
            java.io.File sf = new java.io.File(STATE_FILE);
            if (sf.exists()) {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(sf));
                String ln;
                boolean firstLine = true;
                while ((ln = br.readLine()) != null) {
                    ln = ln.trim();
                    if (ln.isEmpty()) continue;
                    if (firstLine && ln.startsWith("mode=")) {
                        lastMode = Boolean.parseBoolean(ln.substring(5).trim());
                        firstLine = false; continue;
                    }
                    firstLine = false;
                    snapshotPkgs.add(ln);
                }
                br.close();
            }
        } catch (Throwable t) { note("state read err " + t); }
        // ---- 黑名单 = 用户 off/remove 过的 pkg ----
        Set<String> blacklist = new java.util.LinkedHashSet<>();
        try {
            java.io.File bf = new java.io.File(BLACKLIST_FILE);
            if (bf.exists()) {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(bf));
                String ln;
                while ((ln = br.readLine()) != null) {
                    ln = ln.trim();
                    if (!ln.isEmpty()) blacklist.add(ln);
                }
                br.close();
            }
        } catch (Throwable t) { note("blacklist read err " + t); }
        // Example: state file says mode=false and the config now says enabled=true, so
        // modeSwitched is true; the blacklist is emptied and the snapshot is not used for
        // detection this round.
        boolean modeSwitched = (lastMode != currentMode);
        // 模式刚切换到 full-desk → 清空 blacklist
        if (modeSwitched && currentMode && !blacklist.isEmpty()) {
            blacklist.clear();
            note("MODE -> full-desk: BLACKLIST cleared");
        }
        // 仍为 full-desk 时：snapshot 中已不在桌面的 pkg 视为用户移除，加入黑名单
        int userRemovedThisRound = 0;
        // Only when full-desk held on both runs: a package in the last snapshot that is no longer
        // among existing workspace packages joins the blacklist and is not placed again while it
        // stays there.
        if (currentMode && !modeSwitched) {
            for (String p : snapshotPkgs) {
                if (!existingPkgs.contains(p) && !blacklist.contains(p)) {
                    blacklist.add(p);
                    userRemovedThisRound++;
                    note("DETECT user-removed: " + p);
                }
            }
        }
        note("FILL_STATE nowFull=" + currentMode + " wasFull=" + lastMode
                + " switched=" + modeSwitched + " snapshot=" + snapshotPkgs.size()
                + " blacklist=" + blacklist.size() + " newRemoved=" + userRemovedThisRound);

        int skipped = 0;
        // The package name comes from componentName through getPackageName or mPackage; an app
        // whose package stays null is never skipped by either check and is never recorded in
        // addedPkgs.
        for (Object app : data) {
            if (!clsAppInfo.isInstance(app)) continue;
            String pkg = null;
            try {
                Object cn = fieldOrGetter(app, "componentName");
                if (cn != null) {
                    Object pn = fieldOrGetter(cn, "getPackageName");
                    if (pn == null) pn = fieldOrGetter(cn, "mPackage");
                    if (pn != null) pkg = pn.toString();
                }
            } catch (Throwable ignore) {}
            if (pkg != null && existingPkgs.contains(pkg)) {
                skipped++;
                continue;
            }
            // 用户黑名单：之前手动 off/移除过的 pkg，这轮不要塞回去
            if (pkg != null && blacklist.contains(pkg)) {
                note("SKIP blacklisted: " + pkg);
                skipped++;
                continue;
            }
            try {
                // Each app is wrapped with WorkspaceItemInfo(AppInfo) before a cell is sought; a
                // construction failure skips only that app.
                Object workspaceItem = ctorWorkspaceItem.newInstance(app);
                boolean placed = false;
                // Cells are scanned row by row: nextX wraps to 0 and nextY advances at cols, and
                // at rows the screen advances. With cols=4 and rows=6, after cell (3,5) the next
                // step lands on screen+1 at (0,0). After 1000 steps without a free cell the item
                // is dropped.
                for (int guard = 0; guard < 1000 && !placed; guard++) {
                    if (nextY >= rows) { screen++; nextX = 0; nextY = 0; }
                    String key = screen + ":" + nextX + ":" + nextY;
                    if (!occupied.contains(key)) {
                        // Position and container are set directly on fields, found by walking
                        // superclasses; the Integer values are unboxed by Field.set.
                        setField(workspaceItem, "screenId", screen);
                        setField(workspaceItem, "cellX", nextX);
                        setField(workspaceItem, "cellY", nextY);
                        setField(workspaceItem, "container", -100);
                        // Marking the cell keeps a later app in the same run from taking it.
                        occupied.add(key);
                        placed = true;
                        nextX++;
                        if (nextX >= cols) { nextX = 0; nextY++; }
                    } else {
                        nextX++;
                        if (nextX >= cols) { nextX = 0; nextY++; }
                    }
                }
                if (placed) { toAdd.add(workspaceItem);
                    if (pkg != null) addedPkgs.add(pkg);
                }
            } catch (Throwable t) { note("app skip " + t); }
        }
        // The database is touched only when at least one item was placed, and before the files
        // are saved, so a failed write saves no snapshot that holds its items; addItemsToDatabase
        // receives the whole list through the controller's model writer.
        if (!toAdd.isEmpty()) addItems.invoke(getModelWriter.invoke(controller), toAdd);
        // ---- 持久化：写黑名单，以及 mode + snapshot ----
        try {
            // The blacklist file is overwritten on every run that reaches this point, including
            // runs that add nothing.
            StringBuilder bb = new StringBuilder();
            // 黑名单 = 用户 off/移除的 pkg（每行一个 pkg）
            for (String rp : blacklist) { bb.append(rp).append('\n'); }
            java.io.File bf = new java.io.File(BLACKLIST_FILE);
            java.io.File bparent = bf.getParentFile();
            if (bparent != null && !bparent.exists()) bparent.mkdirs();
            java.io.FileWriter bfw = new java.io.FileWriter(bf, false);
            bfw.write(bb.toString());
            bfw.close();
            note("BLACKLIST saved n=" + blacklist.size());
        } catch (Throwable t) { note("blacklist write err " + t); }
        try {
            // snapshot = 桌面上所有 pkg（existing + addedPkgs），供下次检测用户移除的 pkg
            Set<String> allOnDesk = new HashSet<>(existingPkgs);
            allOnDesk.addAll(addedPkgs);
            StringBuilder sb = new StringBuilder();
            sb.append("mode=").append(currentMode).append('\n');
            for (String p : allOnDesk) sb.append(p).append('\n');
            java.io.File sf = new java.io.File(STATE_FILE);
            java.io.File parent = sf.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            java.io.FileWriter fw = new java.io.FileWriter(sf, false);
            fw.write(sb.toString());
            fw.close();
            note("STATE saved mode=" + currentMode + " pkgs=" + allOnDesk.size());
        } catch (Throwable t) { note("state write err " + t); }
        if (toAdd.isEmpty()) { note("nothing to add"); return; }
        // The pages figure is screen+1, the screen where the cursor stopped.
        note("FILLED apps=" + toAdd.size() + " skipped=" + skipped + " pages=" + (screen + 1));

        // 通知 UI bindItemsUpdated
        if (scheduleCallback != null) {
            // A second proxy, of CallbackTask, is scheduled on the controller. On execute it takes
            // args[0] as the callbacks object and passes a LinkedHashSet copy of the added items
            // to its first one-argument bindItemsUpdated method, ignoring any error.
            final Object[] holder = new Object[1];
            InvocationHandler cbh = (proxy, method, args) -> {
                if ("execute".equals(method.getName()) && args != null && args.length >= 1) {
                    try {
                        Object callbacks = args[0];
                        Method cb = findMethod(callbacks.getClass(), "bindItemsUpdated");
                        if (cb != null) cb.invoke(callbacks, new LinkedHashSet<>(toAdd));
                    } catch (Throwable ignored) {}
                }
                return null;
            };
            holder[0] = java.lang.reflect.Proxy.newProxyInstance(cl, new Class[] { clsCallbackTask }, cbh);
            scheduleCallback.invoke(controller, holder);
        }
    }

    /** 把 mode 写入 STATE 文件，保留已有的 snapshot 行 */
    private void markSnapMode(boolean full) {
        // Rewrites the mode line and keeps every other non-empty line. After this writes
        // mode=false, the next enabled fill sees a switch, clears the blacklist and skips removal
        // detection.
        final String STATE_FILE = "/data/data/" + dataPkg + "/files/desk_fill_state.conf";
        try {
            java.io.File sf = new java.io.File(STATE_FILE);
            StringBuilder sb = new StringBuilder();
            sb.append("mode=").append(full).append('\n');
            // 保留旧 snapshot 内容
            if (sf.exists()) {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(sf));
                String ln;
                while ((ln = br.readLine()) != null) {
                    ln = ln.trim();
                    if (!ln.isEmpty() && !ln.startsWith("mode=")) sb.append(ln).append('\n');
                }
                br.close();
            }
            java.io.File parent = sf.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            java.io.FileWriter fw = new java.io.FileWriter(sf, false);
            fw.write(sb.toString());
            fw.close();
            note("SNAP mode=" + full);
        } catch (Throwable t) { note("markSnapMode err " + t); }
    }

    /**
     * Reads the static INSTANCE, then returns the result of the first public zero-argument get();
     * get overloads taking a Context are passed over, and null results when none matches or
     * anything throws.
     */
    private Object idpInstance(Class<?> clsIDP, ClassLoader cl) {
        try {
            Class<?> c = Class.forName("com.android.launcher3.InvariantDeviceProfile", false, cl);
            Object inst = fieldOrGetter(c, "INSTANCE");
            if (inst != null) {
                for (Method m : inst.getClass().getMethods()) {
                    if ("get".equals(m.getName()) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].getName().endsWith("Context")) {
                        continue; // 需要 Context 的 get 跳过
                    }
                    if ("get".equals(m.getName()) && m.getParameterCount() == 0) {
                        return m.invoke(inst);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Re-read on each call. The first line whose trimmed text starts with "enabled=" decides,
     * through Boolean.parseBoolean, so "enabled=true" gives true and "enabled=yes" gives false. A
     * missing file or no such line also gives false.
     */
    private boolean readEnabled() {
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(CONF))) {
            String line; while ((line = r.readLine()) != null)
                if (line.trim().startsWith("enabled=")) return Boolean.parseBoolean(line.substring(line.indexOf('=') + 1).trim());
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * For each name in order, tries a field found up the class chain, then a public no-argument
     * method, then a declared no-argument method, returning the first that succeeds. A Class
     * argument is searched as itself, which reaches static members. A field that exists but holds
     * null returns null without trying later names.
     */
    private static Object fieldOrGetter(Object o, String... names) throws Exception {
        if (o == null) return null;
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (String n : names) {
            try {
                Field f = findField(c, n); f.setAccessible(true); return f.get(o);
            } catch (Throwable ignored) {}
            try { Method m = c.getMethod(n); return m.invoke(o); } catch (Throwable ignored) {}
            try { Method m = c.getDeclaredMethod(n); m.setAccessible(true); return m.invoke(o); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Walks from the class through its superclasses and returns the first declared field with that
     * name; NoSuchFieldException is raised only after the whole chain is exhausted.
     */
    private static Field findField(Class<?> c, String n) throws NoSuchFieldException {
        Class<?> x = c;
        while (x != null) {
            try { return x.getDeclaredField(n); } catch (NoSuchFieldException ignored) { x = x.getSuperclass(); }
        }
        throw new NoSuchFieldException(n);
    }

    /**
     * Subclass methods come before superclass ones, and only a method with exactly one parameter
     * matches; the match is made accessible before it is returned.
     */
    private static Method findMethod(Class<?> c, String name) {
        for (Class<?> x = c; x != null; x = x.getSuperclass())
            for (Method m : x.getDeclaredMethods())
                if (name.equals(m.getName()) && m.getParameterCount() == 1) { m.setAccessible(true); return m; }
        return null;
    }

    /**
     * A null target is a no-op; a missing field propagates NoSuchFieldException to the caller.
     */
    private static void setField(Object o, String n, Object v) throws Exception {
        if (o == null) return;
        Field f = findField(o.getClass(), n); f.setAccessible(true); f.set(o, v);
    }

    /**
     * Logging goes through the module's log method under TAG, and any failure in it is swallowed
     * so that a log call never breaks a hook.
     */
    private void note(String msg) { try { log(Log.INFO, TAG, msg); } catch (Throwable ignored) {} }
}
