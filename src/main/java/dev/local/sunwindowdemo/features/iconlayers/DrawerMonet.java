/*
 * Makes the launcher build themed icons for app drawer and prediction row icons while the feature
 * is on, by intercepting launcher code through reflection and hooks. install resolves every
 * launcher class and member first, then hooks five methods. The drawer adapter's icon creation
 * records each new view with its container in gridIcons. setStandardIcon checks whether the bound
 * view belongs to the drawer or a prediction row and, if so, runs the bind with a thread-local
 * flag that makes BitmapInfo.newIcon add the themed bit. Icon lookups for AppInfo entries get a
 * widened lookup flag. connect reads the user setting on a worker thread, apply combines it with
 * the system theme state on the main thread, and any change rebinds every recorded view, so
 * install must run before connect.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import dev.local.sunwindowdemo.core.HostSnapshot;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Themed icons for the launcher's app drawer and prediction row, following the
 * user setting and the system theme.
 */
final class DrawerMonet {
    private static final String TAG = "NcDrawerMonet";
    /**
     * Passed with true to CacheLookupFlag.updateMask by themedLookup for every lookup flag the
     * hooks widen.
     */
    private static final int THEMED_LOOKUP = 8;

    /**
     * Resolved once in install; every other method assumes install has succeeded before it runs.
     */
    private Class<?> recycler;
    private Class<?> searchRecycler;
    private Class<?> appInfo;
    private Class<?> predictionRow;
    private Method standard;
    private Method updateInBackground;
    private Method updateMask;
    private Field bitmapField;
    /**
     * Filled lazily by iconCache on first use and never reset afterwards.
     */
    private Object iconCacheRef;
    /**
     * True only on a thread currently inside a hooked setStandardIcon call for an eligible item;
     * the newIcon hook reads it.
     */
    private final ThreadLocal<Boolean> binding = new ThreadLocal<>();
    /**
     * Read from whichever thread the hooks run on, hence volatile; enabled is the combined result,
     * and the other two are its inputs.
     */
    private volatile boolean enabled, userEnabled, systemThemed;
    /**
     * AppInfo objects already sent for a background reload, held weakly; cleared when theming
     * turns off, so a later enable can reload them again.
     */
    private final Map<Object, Boolean> upgraded = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Maps each tracked icon view to its origin container, the grid it was created for or its
     * prediction row. WeakHashMap is not thread-safe, so every access synchronizes on the map
     * itself.
     */
    private final Map<View, WeakReference<View>> gridIcons = new WeakHashMap<>();

    private Context context;
    private Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HostSnapshot settings;

    /**
     * All reflective lookups happen before any hook is installed, so a missing launcher member
     * throws here without leaving partial hooks behind.
     */
    @SuppressWarnings("unchecked")
    void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> bubble = Class.forName("com.android.launcher3.BubbleTextView", false, loader);
        Class<?> adapter = Class.forName("com.android.launcher3.allapps.BaseAllAppsAdapter", false, loader);
        Class<?> item = Class.forName("com.android.launcher3.model.data.ItemInfoWithIcon", false, loader);
        Class<?> bitmapInfo = Class.forName("com.android.launcher3.icons.BitmapInfo", false, loader);
        Class<?> iconShape = Class.forName("com.android.launcher3.icons.IconShape", false, loader);
        recycler = Class.forName("com.android.launcher3.allapps.AllAppsRecyclerView", false, loader);
        searchRecycler = Class.forName("com.android.launcher3.allapps.SearchRecyclerView", false, loader);
        appInfo = Class.forName("com.android.launcher3.model.data.AppInfo", false, loader);
        predictionRow = Class.forName("com.android.launcher3.appprediction.PredictionRowView", false, loader);

        Method onCreate = adapter.getDeclaredMethod("getIconOnCreateSetup", ViewGroup.class);
        onCreate.setAccessible(true);
        standard = bubble.getDeclaredMethod("setStandardIcon", item);
        standard.setAccessible(true);
        // Its second argument is the integer creation flags that the newIcon hook rewrites.
        Method newIcon = bitmapInfo.getDeclaredMethod("newIcon", Context.class, int.class, iconShape);
        Class<?> flag = Class.forName("com.android.launcher3.icons.cache.CacheLookupFlag", false, loader);
        updateMask = flag.getDeclaredMethod("updateMask", int.class, boolean.class);
        Class<?> iconCache = Class.forName("com.android.launcher3.icons.IconCache", false, loader);
        Class<?> receiver = Class.forName("com.android.launcher3.icons.IconCache$ItemInfoUpdateReceiver", false, loader);
        updateInBackground = iconCache.getDeclaredMethod("updateIconInBackground", Executor.class,
                receiver, item, flag);
        Method titleAndIcon = iconCache.getDeclaredMethod("getTitleAndIcon", item, flag, Supplier.class);
        Class<?> requestInfo = Class.forName("com.android.launcher3.model.data.IconRequestInfo", false, loader);
        Constructor<?> requestCtor = requestInfo.getDeclaredConstructor(
                item, LauncherActivityInfo.class, byte[].class, boolean.class, flag);
        // getField only finds a public field, so bitmap must be public on the item class or a
        // superclass.
        bitmapField = item.getField("bitmap");

        // These callers are deoptimized so their calls into the hooked methods are not inlined
        // past the interceptors.
        module.deoptimize(bubble.getDeclaredMethod("applyIconAndLabel", item));
        module.deoptimize(bubble.getDeclaredMethod("applyFromWorkspaceItem",
                Class.forName("com.android.launcher3.model.data.WorkspaceItemInfo", false, loader)));
        // itemNewIcon accepts either parameter order of ItemInfoWithIcon.newIcon.
        module.deoptimize(itemNewIcon(item));
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            hooks.add(module.hook(onCreate).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    View view = (View) chain.proceed();
                    synchronized (gridIcons) {
                        // The argument is the parent ViewGroup, which isDrawer later uses when the
                        // view is detached.
                        gridIcons.put(view, new WeakReference<>((View) chain.getArg(0)));
                    }
                    return view;
            }));
        hooks.add(module.hook(standard).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                // Prediction row icons are not created through the adapter, so they are registered
                // here on bind, with the row as their origin.
                View bubbleView = (View) chain.getThisObject();
                View predictionRoot = predictionParent(bubbleView);
                if (predictionRoot != null) {
                    synchronized (gridIcons) {
                        gridIcons.put(bubbleView, new WeakReference<>(predictionRoot));
                    }
                }
                Object drawerInfo = chain.getArg(0);
                // Themed icon creation is only widened while this bind runs.
                boolean drawerItem = enabled && eligibleItem(bubbleView, drawerInfo);
                // inScope marks this thread for the duration of the bind, so nested newIcon calls
                // see it, and restores the old value even if proceed throws.
                Object result = inScope(binding, drawerItem, chain::proceed);
                // Only AppInfo items get a background reload; other prediction row items rely on
                // the flag during creation alone.
                if (drawerItem && appInfo.isInstance(drawerInfo)) upgrade(bubbleView, drawerInfo);
                return result;
            }));
        // Icon requests for app entries also look up the themed icon.
        hooks.add(module.hook(requestCtor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Argument 4 is the CacheLookupFlag of the IconRequestInfo constructor.
                    if (!enabled || !appInfo.isInstance(chain.getArg(0))) return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    args[4] = themedLookup(args[4]);
                    return chain.proceed(args);
                }));
        hooks.add(module.hook(titleAndIcon).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    if (!enabled || !appInfo.isInstance(chain.getArg(0))) return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    // Argument 1 is the lookup flag of getTitleAndIcon.
                    args[1] = themedLookup(args[1]);
                    return chain.proceed(args);
                }));
        hooks.add(module.hook(newIcon).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Outside an eligible bind, icons created elsewhere keep their requested
                    // flags.
                    if (!enabled || !Boolean.TRUE.equals(binding.get()))
                        return chain.proceed();
                    Object[] args = chain.getArgs().toArray();
                    args[1] = themedFlags((Integer) args[1]);
                    return chain.proceed(args);
                }));
            // Returning inside the try means that only a failure while hooking reaches the
            // rollback.
            return;
        } catch (Throwable error) {
            // Roll back the hooks already installed before rethrowing.
            for (XposedInterface.HookHandle hook : hooks) {
                // Unhook failures are ignored so the remaining hooks are still removed and the
                // original error is rethrown.
                try { hook.unhook(); } catch (Throwable ignored) { }
            }
            throw error;
        }
    }

    @FunctionalInterface
    interface ScopedCall {
        Object run() throws Throwable;
    }

    // Sets the themed bit (1) in the icon creation flags.
    static int themedFlags(int requested) { return requested | 1; }

    private Object themedLookup(Object flag) throws ReflectiveOperationException {
        // Callers must substitute the returned flag, as the hooks do, because the widened value
        // comes back from updateMask.
        return flag == null ? null : updateMask.invoke(flag, THEMED_LOOKUP, true);
    }

    // Reloads an AppInfo icon in the background once when its bitmap has no themed variant.
    private void upgrade(View view, Object item) {
        try {
            Object bitmap = bitmapField.get(item);
            // Items with no bitmap yet, or whose bitmap already carries a themed variant, need no
            // reload.
            if (bitmap == null || LauncherIconAccess.themedBitmap(bitmap) != null) return;
            // put returns the previous mapping, so only the first bind of an item passes. The mark
            // is set before the reload is queued, so a failure below is not retried for that item.
            if (upgraded.put(item, Boolean.TRUE) != null) return;
            Object cache = iconCache();
            // The second parameter type is the update receiver interface; views that don't
            // implement it are skipped.
            if (cache == null || !updateInBackground.getParameterTypes()[1].isInstance(view)) return;
            Object flag = bitmap.getClass().getMethod("getMatchingLookupFlag").invoke(bitmap);
            // The executor posts the result to the main thread, and the request reuses the
            // bitmap's own matching lookup flag widened with the themed lookup.
            updateInBackground.invoke(cache, (Executor) main::post, view, item, themedLookup(flag));
        } catch (Exception exception) { Log.w(TAG, "themed reload failed", exception); }
    }

    private Object iconCache() throws Exception {
        // Resolved through LauncherAppState.INSTANCE.get(context), which needs the context that
        // connect sets.
        if (iconCacheRef == null) {
            ClassLoader loader = recycler.getClassLoader();
            Object appState = Class.forName("com.android.launcher3.LauncherAppState", false, loader)
                    .getField("INSTANCE").get(null);
            Object launcherAppState = appState.getClass().getMethod("get", Context.class).invoke(appState, context);
            iconCacheRef = LauncherIconAccess.iconCache(launcherAppState);
        }
        return iconCacheRef;
    }

    void systemThemed(boolean active) { systemThemed = active; apply(); }
    private void apply() {
        // Nothing happens when the combined state is unchanged. For example, with userEnabled
        // false, a change in systemThemed only matters if IconRenderPolicy.themed now returns
        // something different.
        boolean next = IconRenderPolicy.themed(userEnabled, systemThemed);
        if (enabled == next) return;
        enabled = next;
        Log.i(TAG, "enabled=" + next + " user=" + userEnabled + " systemThemed=" + systemThemed);
        // Forgetting upgraded items lets a later enable queue their reload again.
        if (!next) upgraded.clear();
        rebind();
    }

    static Method itemNewIcon(Class<?> item) throws NoSuchMethodException {
        try { return item.getDeclaredMethod("newIcon", Context.class, int.class); }
        catch (NoSuchMethodException ignored) { return item.getDeclaredMethod("newIcon", int.class, Context.class); }
    }

    // Sets the thread-local flag for the call and restores the previous value afterwards.
    static Object inScope(ThreadLocal<Boolean> scope, boolean active,
                          ScopedCall call) throws Throwable {
        // Nesting is restored layer by layer: an inner false call inside an outer true call leaves
        // true afterwards. With no prior value the entry is removed, and get then returns null,
        // which the newIcon hook treats as off.
        Boolean previous = scope.get();
        scope.set(active);
        try { return call.run(); }
        finally {
            if (previous == null) scope.remove();
            else scope.set(previous);
        }
    }

    private void rebind() {
        List<View> drawerIcons;
        // Iterates over a copy, because invoke re-enters the hooked setStandardIcon, which can
        // write to gridIcons during the loop.
        synchronized (gridIcons) { drawerIcons = new ArrayList<>(gridIcons.keySet()); }
        for (View bubble : drawerIcons) {
            // The tag is the view's bound item; eligibility is checked again because views may
            // have moved or been recycled since they were recorded.
            if (!eligibleItem(bubble, bubble.getTag())) continue;
            try { standard.invoke(bubble, bubble.getTag()); }
            catch (ReflectiveOperationException | RuntimeException exception) {
                Log.w(TAG, "native drawer rebind failed", exception);
            }
        }
    }

    private View predictionParent(View view) {
        if (predictionRow == null) return null;
        View predictionView = null;
        // Walks every ancestor, so the outermost prediction row wins, and any search recycler on
        // the way excludes the view.
        for (ViewParent host = view.getParent(); host != null; host = host.getParent()) {
            // Search results are excluded.
            if (searchRecycler.isInstance(host)) return null;
            if (predictionRow.isInstance(host)) predictionView = (View) host;
        }
        return predictionView;
    }

    private boolean eligibleItem(View view, Object item) {
        // A null item, such as an unbound view, is never eligible; non-AppInfo items qualify only
        // inside a prediction row.
        return item != null && isDrawer(view)
            && (appInfo.isInstance(item) || predictionParent(view) != null);
    }

    private boolean isDrawer(View v) {
        View origin;
        synchronized (gridIcons) {
            WeakReference<View> ref = gridIcons.get(v);
            // Only views recorded by the hooks count; any other BubbleTextView is never treated as
            // a drawer icon.
            if (ref == null) return false;
            origin = ref.get();
        }
        if (v.getParent() == null) {
            // Detached views fall back to the container they were created for.
            return recycler.isInstance(origin) && !searchRecycler.isInstance(origin);
        }
        boolean sameRoot = false;
        // The search check comes first in each step, so a search recycler anywhere above the view
        // wins over a drawer or prediction row ancestor.
        for (ViewParent node = v.getParent(); node != null; node = node.getParent()) {
            if (searchRecycler.isInstance(node)) return false; // search result rows
            if (recycler.isInstance(node) || (predictionRow != null
                    && predictionRow.isInstance(node))) sameRoot = true;
        }
        return sameRoot;
    }

    static Context attachedContext(Context attached) {
        // The application context is preferred so the receiver and the icon cache lookup are not
        // tied to a single activity's lifetime.
        Context application = attached.getApplicationContext();
        return application != null ? application : attached;
    }

    void connect(Context attached) {
        context = attachedContext(attached);
        // Settings reads run on this dedicated thread so the provider call never blocks the main
        // thread.
        HandlerThread thread = new HandlerThread("NcDrawerMonet");
        thread.start();
        worker = new Handler(thread.getLooper());
        // The receiver requires the IconLayerStore.CONTROL permission from senders, and each
        // broadcast queues another reload on the worker.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                worker.post(() -> reload());
            }
        }, new IntentFilter("dev.nativecomplements.module.SHADE_CHANGED"), IconLayerStore.CONTROL, null,
                Context.RECEIVER_EXPORTED);
        Log.i(TAG, "connected");
        worker.post(this::reload);
    }

    /**
     * Rebinds on the main thread with the current enabled state without reading the settings
     * again.
     */
    void artworkChanged() { main.post(this::rebind); }
    private void reload() {
        // Runs on the worker thread; the snapshot is opened once and then reused.
        if (settings == null) settings = HostSnapshot.open(context, "drawer_monet");
        HostSnapshot.Result result = settings.read(() -> context.getContentResolver()
                .call(Uri.parse("content://dev.nativecomplements.module.shade"), "drawer", null, null));
        // An unanswered provider or a missing config counts as disabled until a later read
        // succeeds.
        boolean next = result.live()
            && result.config() != null && result.config().getBoolean("drawerMonet", false);
        Log.i(TAG, "reload live=" + result.live() + " enabled=" + next);
        // userEnabled is only written on the main thread, so apply and rebind always run there.
        main.post(() -> { userEnabled = next; apply(); });
        // Retry until the settings provider answers.
        if (!result.live()) worker.postDelayed(this::reload, settings.retryDelay(3000L));
    }
}
