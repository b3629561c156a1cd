/*
 * Replaces the current user's app icons in the launcher process with layered icons from
 * IconAssets, and keeps the launcher's caches in step when the settings change. onModuleLoaded
 * marks the process as eligible. onPackageLoaded then installs hooks once: on the icon provider,
 * on LauncherActivityInfo icon getters, on Application.attach, on the drawer coloring and on the
 * app-open animation. The attach hook passes the Context to connect, which starts a worker thread,
 * registers receivers and queues a reload. Each reload reads the config from IconLayerStore,
 * reloads the assets and drops the launcher's cached icons for every affected package; status goes
 * back to the same provider through report.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import dev.local.sunwindowdemo.core.HostSnapshot;
import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.core.ui.SystemPalette;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class IconLayerModule extends XposedModule {

  /**
   * Set in onModuleLoaded: true only outside system_server and in a process that LauncherTargets
   * accepts.
   */
  private boolean eligible;
  /**
   * Guards onPackageLoaded so hooks are installed at most once per process, even if several
   * accepted packages load.
   */
  private boolean installed;
  private ClassLoader loader;
  /**
   * Volatile because hook callbacks on any thread read it. It stays null until connect runs, and
   * until then replacement returns null, so icons pass through unchanged.
   */
  private volatile Context context;
  /**
   * Created in connect; reloads, reports and refresh bookkeeping all run on this one thread, which
   * keeps settings, loadFailures and acknowledgedGeneration on a single thread.
   */
  private Handler worker;
  private BroadcastReceiver receiver;
  /**
   * Incremented by every queueReload. A reload whose number no longer matches returns at once, so
   * a burst of broadcasts collapses into one. Example: three broadcasts queue 1, 2 and 3; reloads
   * 1 and 2 see epoch 3 and stop.
   */
  private final AtomicInteger epoch = new AtomicInteger();
  /**
   * Set by a refresh broadcast carrying "all"; the next reload that reaches asset loading consumes
   * it with getAndSet(false) and adds every installed package.
   */
  private final AtomicBoolean fullRefresh = new AtomicBoolean();
  private final AtomicInteger replacements = new AtomicInteger();
  /**
   * Counts animation setIcon calls in which both replacement layers reached the clip view as
   * distinct objects.
   */
  private final AtomicInteger animations = new AtomicInteger();
  /**
   * Written by the theme reporter callback; the palette listener rebinds only while it is true.
   */
  private volatile boolean systemThemed;
  private volatile Resources resources;
  private DrawerMonet drawerMonet;
  private HostSnapshot settings;
  private int loadFailures;
  private String lastError = "";
  /**
   * Generation whose launcher refresh finished without errors. It is null while a refresh is
   * pending or has failed, and report then omits loadedGeneration.
   */
  private String acknowledgedGeneration = null;

  @Override
  public void onModuleLoaded(ModuleLoadedParam param) {
    eligible = !param.isSystemServer()
        && LauncherTargets.isLauncherProcess(param.getProcessName());
  }

  @Override
  public synchronized void onPackageLoaded(PackageLoadedParam param) {
    // Synchronized together with installed, so concurrent package loads cannot install the hooks
    // twice.
    if (!eligible || installed || !LauncherTargets.isLauncher(param.getPackageName())) return;
    installed = true;
    loader = param.getDefaultClassLoader();
    // The callback may fire before drawerMonet exists; systemThemed is still recorded for later
    // readers.
    var themeProbe = new LauncherThemeReporter(themed -> {
      systemThemed = themed;
      if (drawerMonet != null) drawerMonet.systemThemed(themed);
    });
    try {
      themeProbe.install(this, loader);
      note("LAUNCHER_THEME_REPORTER_READY");
    } catch (ReflectiveOperationException | RuntimeException failure) {
      // A theme reporter failure is not fatal: the probe is closed and the icon hooks still
      // install.
      themeProbe.close();
      note("LAUNCHER_THEME_REPORTER_UNAVAILABLE "
          + failure.getClass().getSimpleName());
    }
    // Collects every handle so that the outer catch can unhook whatever was installed before a
    // failure.
    var installedHooks = new ArrayList<HookHandle>();
    try {
      Class<?> iconProviderClass = Class.forName(
          "com.android.launcher3.icons.IconProvider", false, loader);
      java.lang.reflect.Method providerIcon = iconProviderClass.getDeclaredMethod(
          "getIcon", PackageItemInfo.class, ApplicationInfo.class, int.class);
      providerIcon.setAccessible(true);
      // A same-named method with another return type is treated as missing, which aborts the whole
      // installation through the outer catch.
      if (providerIcon.getReturnType() != Drawable.class) {
        throw new NoSuchMethodException("IconProvider.getIcon");
      }
      installedHooks.add(hook(providerIcon)
          .setExceptionMode(ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            var item = (PackageItemInfo) chain.getArg(0);
            var application = (ApplicationInfo) chain.getArg(1);
            // Only icons of the current user are replaced
            if (item == null || application != null
                && !UserHandle.getUserHandleForUid(application.uid).equals(
                    Process.myUserHandle())) return chain.proceed();
            // The original icon is computed first and handed to IconAssets.desktop; a null
            // replacement means the original is returned.
            var original = (Drawable) chain.proceed();
            var replacement = replacement(item.packageName, "IconProvider", original);
            return replacement == null ? original : replacement;
          }));
      // The plain and the badged getters get identical interceptors; activities of another user
      // fall through untouched.
      for (var methodName : new String[] {"getIcon", "getBadgedIcon"}) {
        var activityIcon = LauncherActivityInfo.class.getDeclaredMethod(
            methodName, int.class);
        installedHooks.add(hook(activityIcon)
            .setExceptionMode(ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
              var activity = (LauncherActivityInfo) chain.getThisObject();
              if (!activity.getUser().equals(Process.myUserHandle())) return chain.proceed();
              var original = (Drawable) chain.proceed();
              var replacement = replacement(activity.getComponentName().getPackageName(),
                  "LauncherActivityInfo", original);
              return replacement == null ? original : replacement;
            }));
      }
      // connect runs only after attach has returned, so it receives an attached application. A
      // connect failure is logged, and attach's result is still returned.
      java.lang.reflect.Method attach = Application.class.getDeclaredMethod(
          "attach", Context.class);
      installedHooks.add(hook(attach)
          .setExceptionMode(ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            var result = chain.proceed();
            try {
              connect((Context) chain.getThisObject());
            } catch (RuntimeException failure) {
              note("CONNECT_FAILED " + failure.getClass().getSimpleName());
            }
            return result;
          }));
      // A drawer hook failure is not fatal: drawerMonet stays null, and every later use checks for
      // null.
      try {
        var monet = new DrawerMonet();
        monet.install(this, loader);
        drawerMonet = monet;
        note("DRAWER_MONET_READY");
      } catch (ReflectiveOperationException | RuntimeException failure) {
        note("DRAWER_MONET_UNAVAILABLE " + failure);
        Log.w("NcDrawerMonet", "drawer hook installation failed", failure);
      }
      // An animation probe failure is also not fatal; it is stored in lastError so the next report
      // carries it.
      try {
        installAnimationProbe(installedHooks);
      } catch (Exception failure) {
        lastError = "动画观察入口：" + failure.getClass().getSimpleName();
        note("ANIMATION_PROBE_UNAVAILABLE " + failure.getClass().getSimpleName());
      }
      note("READY version=1.2fix hooks=" + installedHooks.size()
          + " target=dev.local.nativecomplements.lab");
    } catch (Throwable e) {
      for (var hook : installedHooks) {
        try {
          hook.unhook();
        } catch (Throwable ignored) {
        }
      }
      note("DISABLED " + e.getClass().getSimpleName());
    }
  }

  // Feeds the app-open animation the replacement layers and checks that they arrive separately
  private void installAnimationProbe(List<HookHandle> installedHooks) throws Exception {
    // All fields and methods are resolved before hooking, so if any is missing the exception
    // reaches onPackageLoaded and setIcon is never hooked.
    var itemViewClass = Class.forName("com.android.launcher3.views.FloatingIconView",
        false, loader);
    var itemInfoClass = Class.forName("com.android.launcher3.model.data.ItemInfo",
        false, loader);
    var iconLoadResultField = itemViewClass.getDeclaredField("mIconLoadResult");
    iconLoadResultField.setAccessible(true);
    var itemInfoField = iconLoadResultField.getType().getDeclaredField("itemInfo");
    itemInfoField.setAccessible(true);
    var isThemedField = iconLoadResultField.getType().getDeclaredField("isThemed");
    isThemedField.setAccessible(true);
    var targetComponent = itemInfoClass.getDeclaredMethod("getTargetComponent");
    targetComponent.setAccessible(true);
    var userField = itemInfoClass.getDeclaredField("user");
    userField.setAccessible(true);
    var clipIconViewField = itemViewClass.getDeclaredField("mClipIconView");
    clipIconViewField.setAccessible(true);
    var clipBackgroundField = clipIconViewField.getType().getDeclaredField("mBackground");
    clipBackgroundField.setAccessible(true);
    var clipForegroundField = clipIconViewField.getType().getDeclaredField("mForeground");
    clipForegroundField.setAccessible(true);
    var setIcon = itemViewClass.getDeclaredMethod("setIcon",
        Drawable.class, Drawable.class, Supplier.class, int.class, boolean.class);
    setIcon.setAccessible(true);
    installedHooks.add(hook(setIcon)
        .setExceptionMode(ExceptionMode.PROTECTIVE)
        .intercept(chain -> {
          // This stays null unless a replacement applies, and then the original call proceeds
          // unchanged.
          AdaptiveIconDrawable test = null;
          try {
            var loadResult = iconLoadResultField.get(chain.getThisObject());
            var nativeThemed = loadResult != null
                && isThemedField.getBoolean(loadResult);
            var itemInfo = loadResult == null ? null : itemInfoField.get(loadResult);
            var component = itemInfo == null ? null
                : (ComponentName) targetComponent.invoke(itemInfo);
            // Skipped when the launcher's own result is already themed, when there is no target
            // component, or when the item belongs to another user.
            if (!nativeThemed
                && component != null
                && Process.myUserHandle().equals(userField.get(itemInfo))) {
              var replacement = replacement(component.getPackageName(),
                  "FloatingIconView", (Drawable) chain.getArg(0));
              // Only adaptive replacements are used, because the check below needs their separate
              // background and foreground.
              if (replacement instanceof AdaptiveIconDrawable adaptive) {
                test = adaptive;
              }
            }
          } catch (Exception failure) {
            note("ANIMATION_IDENTIFY " + failure.getClass().getSimpleName());
          }
          if (test == null) return chain.proceed();
          // The arguments are copied so that only the first drawable is swapped; the other setIcon
          // arguments stay as they were.
          var arguments = chain.getArgs().toArray();
          arguments[0] = test;
          var result = chain.proceed(arguments);
          var clipIconView = clipIconViewField.get(chain.getThisObject());
          // Compares by identity after the call: the clip view must hold exactly test's background
          // and foreground, and the two must differ. The same object in both slots counts as not
          // separate.
          var separate = clipBackgroundField.get(clipIconView) == test.getBackground()
              && clipForegroundField.get(clipIconView) == test.getForeground()
              && test.getBackground() != test.getForeground();
          if (separate) animations.incrementAndGet();
          note("ANIMATION_LAYERS separate=" + separate);
          report(separate ? "桌面动画已分别接收前景与背景" : "动画图层需要核对");
          return result;
        }));
  }

  /**
   * Returns null, meaning keep the original, when the package name or context is missing;
   * otherwise returns whatever IconAssets.desktop yields.
   */
  private Drawable replacement(String packageName, String source, Drawable original) {
    if (packageName == null) return null;
    var current = context;
    if (current == null) return null;
    var replacement = IconAssets.desktop(current, packageName, original);
    // The counter keeps rising past six for the report payload; only logging and status reports
    // stop after the sixth replacement.
    if (replacement != null && replacements.incrementAndGet() <= 6) {
      note("REPLACED source=" + source + " package=" + packageName);
      report("已加载图标");
    }
    return replacement;
  }

  /**
   * Synchronized with the null check, so only the first attached context is used and later attach
   * calls return at once.
   */
  private synchronized void connect(Context value) {
    if (context != null) return;
    context = value;
    if (drawerMonet != null) {
      try {
        drawerMonet.connect(value);
      } catch (RuntimeException failure) {
        note("DRAWER_MONET_CONNECT_FAILED " + failure);
        Log.w("NcDrawerMonet", "drawer configuration connection failed", failure);
      }
    }
    // The worker must exist before any receiver is registered, because every receiver calls
    // queueReload, which posts to it.
    var workerThread = new HandlerThread("NcIconLayers");
    workerThread.start();
    worker = new Handler(workerThread.getLooper());
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ignored, Intent intent) {
        if (intent.getBooleanExtra("all", false)) fullRefresh.set(true);
        queueReload();
      }
    };
    // Only senders holding IconLayerStore.CONTROL can trigger this refresh; the extra "all"
    // requests a full refresh.
    value.registerReceiver(receiver, new IntentFilter(IconLayerStore.REFRESH),
        IconLayerStore.CONTROL, null, Context.RECEIVER_EXPORTED);
    var packageFilter = new IntentFilter();
    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    packageFilter.addDataScheme("package");
    value.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context ignored, Intent intent) { queueReload(); }
    }, packageFilter, Context.RECEIVER_NOT_EXPORTED);
    // Unlocking the user or a profile becoming available marks the drawer artwork as changed and
    // queues a reload.
    var availabilityFilter = new IntentFilter(Intent.ACTION_USER_UNLOCKED);
    availabilityFilter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
    value.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context ignored, Intent intent) {
        if (drawerMonet != null) drawerMonet.artworkChanged();
        queueReload();
      }
    }, availabilityFilter, Context.RECEIVER_NOT_EXPORTED);
    connectPalette(value);
    queueReload();
  }

  /**
   * Resolves rebindCallbacks once. If it is missing, no palette listener is registered. The
   * listener acts only while the launcher is system-themed and this uid is the launcher's: it
   * clears the animation prefetch, rebinds the model and marks the drawer artwork as changed.
   */
  private void connectPalette(Context value) {
    try {
      var model = Class.forName("com.android.launcher3.LauncherModel",
          false, loader);
      var rebind = model.getMethod("rebindCallbacks", String.class);
      if (rebind.getReturnType() != void.class) {
        throw new NoSuchMethodException("LauncherModel.rebindCallbacks");
      }
      new SystemPalette(value, () -> {
        if (!systemThemed) return;
        if (!LauncherTargets.isLauncherUid(value, Process.myUid())) return;
        try {
          resetAnimationIcon();
          rebind.invoke(LauncherIconAccess.model(launcherState()),
              "NativeComplements palette changed");
          if (drawerMonet != null) drawerMonet.artworkChanged();
          note("PALETTE_REBIND_QUEUED");
        } catch (Exception failure) {
          note("PALETTE_REBIND_UNAVAILABLE "
              + failure.getClass().getSimpleName());
        }
      });
    } catch (ReflectiveOperationException | RuntimeException failure) {
      note("PALETTE_REBIND_UNAVAILABLE "
          + failure.getClass().getSimpleName());
    }
  }

  private void queueReload() {
    var request = epoch.incrementAndGet();
    worker.post(() -> reload(request));
  }

  /**
   * Runs on the worker. It is dropped if a newer request was queued, and it retries while the
   * settings are not live or reading fails.
   */
  private void reload(int request) {
    if (request != epoch.get()) return;
    try {
      // Opened lazily on the worker and kept for every later reload.
      if (settings == null) settings = HostSnapshot.open(context, "icons");
      var current = settings.read(() -> {
        var response = context.getContentResolver().call(IconLayerStore.URI, "read",
            null, null);
        // A response that is enabled but has no targets is rejected, so a config that isn't ready
        // yet is not applied.
        if (response != null && response.getBoolean("enabled")
            && (response.getStringArrayList("targets") == null
                || response.getStringArrayList("targets").isEmpty())) {
          throw new IllegalStateException("icon targets not ready");
        }
        return response;
      });
      if (current.report()) note("CONFIG " + current.summary());
      // When the snapshot is not live, a retry is scheduled with the delay from settings, guarded
      // by the epoch; this pass then goes on with whatever config was returned.
      if (!current.live()) {
        worker.postDelayed(() -> {
          if (request == epoch.get()) reload(request);
        }, settings.retryDelay(3000L));
      }
      var config = current.config();
      if (config == null) throw new IllegalStateException("no config");
      // A cached config is only applied while no assets are loaded yet
      if (current.live() || !IconAssets.ready()) {
        // Keys from before loading are kept so that packages losing their replacement are
        // refreshed too.
        var old = new HashSet<>(IconAssets.snapshot().entries().keySet());
        var oldDemo = IconAssets.snapshot().demo();
        // The supplier turns true once a newer reload is queued. A false return abandons this pass
        // without changing the status.
        if (!IconAssets.load(context, config, () -> request != epoch.get())) return;
        if (drawerMonet != null) drawerMonet.artworkChanged();
        var reloaded = IconAssets.snapshot();
        loadFailures = reloaded.failures();
        acknowledgedGeneration = null;
        lastError = "";
        // The refresh set is the union of old keys, new keys, policy keys and the packages,
        // restore and originals lists, plus targets when disabled. Example: old {a,b}, new {b,c},
        // policies {d} gives {a,b,c,d}.
        var affected = new HashSet<>(old);
        affected.addAll(reloaded.entries().keySet());
        affected.addAll(IconPolicy.parse(config.getString("policies", "{}")).keySet());
        for (var key : new String[] {"packages", "restore", "originals"}) {
          if (config.getStringArrayList(key) != null) affected.addAll(config.getStringArrayList(key));
        }
        if (!config.getBoolean("enabled") && config.getStringArrayList("targets") != null) {
          affected.addAll(config.getStringArrayList("targets"));
        }
        if (fullRefresh.getAndSet(false)) {
          for (var app : context.getPackageManager().getInstalledApplications(0)) {
            affected.add(app.packageName);
          }
        }
        if (oldDemo != 0 || reloaded.demo() != 0) {
          affected.add("dev.local.nativecomplements.lab");
        }
        // The status is reported only if the refresh was queued; a failure already reported its
        // own status.
        if (refreshTargets(affected, reloaded.generation())) {
          report(config.getBoolean("enabled") ? "桌面已连接；三路图标已加载" : "桌面已连接；图标处理已关闭");
        }
      }
    } catch (Exception failure) {
      lastError = failure.toString();
      note("CONFIG_FAILED " + lastError);
      report("图标设置读取失败");
      Log.w("NativeComplements", "ICON_CONFIG_FAILED", failure);
      // Retries after three seconds only while the settings are unopened or reachable. It goes
      // through queueReload, but only when no newer request has appeared.
      if (settings == null || settings.reachable()) {
        worker.postDelayed(() -> { if (request == epoch.get()) queueReload(); }, 3000L);
      }
    }
  }

  /**
   * Returns true once eviction is queued, not finished. An empty set acknowledges the generation
   * at once. Otherwise acknowledgedGeneration is set later, on the worker, and only if every
   * package refreshed.
   */
  private boolean refreshTargets(Set<String> affected, String generation) {
    if (affected.isEmpty()) {
      acknowledgedGeneration = generation;
      return true;
    }
    try {
      var state = launcherState();
      var model = LauncherIconAccess.model(state);
      var iconCache = LauncherIconAccess.iconCache(state);
      var cacheClass = Class.forName(
          "com.android.launcher3.icons.cache.BaseIconCache", false, loader);
      var workerField = cacheClass.getDeclaredField("workerHandler");
      workerField.setAccessible(true);
      var cacheWorker = (Handler) workerField.get(iconCache);
      var removeIconsForPackage = LauncherIconAccess.removeIconsForPkg(cacheClass);
      var callbacks = model.getClass().getMethod("newModelCallbacks").invoke(model);
      var packageChanged = callbacks.getClass().getMethod("onPackageChanged",
          String.class, UserHandle.class);
      // Cache entries are dropped on the icon cache's own thread
      cacheWorker.post(() -> {
        var complete = true;
        // For each package, cached icons of the current user are removed and then onPackageChanged
        // asks the launcher to redraw. A failure marks the pass incomplete but the loop continues.
        for (var packageName : affected) {
          try {
            LauncherIconAccess.remove(removeIconsForPackage,
                iconCache, packageName, Process.myUserHandle());
            packageChanged.invoke(callbacks, packageName, Process.myUserHandle());
          } catch (Exception failure) {
            complete = false;
            note("PACKAGE_REFRESH_FAILED package=" + packageName);
          }
        }
        // Copied into a final local for the lambda. The result is posted back to the worker so
        // that acknowledgedGeneration and lastError are written on that thread.
        var finished = complete;
        worker.post(() -> {
          if (finished) {
            acknowledgedGeneration = generation;
            report("图标刷新已提交，桌面正在重绘");
          } else {
            lastError = "部分图标刷新失败";
            report(lastError);
          }
        });
      });
      // Clears the static prefetched load result on the main thread, so the next app-open
      // animation loads its icon again instead of reusing an old one.
      new Handler(Looper.getMainLooper()).post(this::resetAnimationIcon);
      note("REFRESH_QUEUED count=" + affected.size());
      return true;
    } catch (Exception failure) {
      lastError = "刷新：" + failure.getClass().getSimpleName();
      note("REFRESH_FAILED " + failure.getClass().getSimpleName());
      report("刷新失败，请重启桌面后查看");
      return false;
    }
  }

  /**
   * Reads the static INSTANCE and calls its get(context); context must already be set by connect.
   */
  private Object launcherState() throws ReflectiveOperationException {
    var appState = Class.forName("com.android.launcher3.LauncherAppState",
        false, loader);
    var instance = appState.getField("INSTANCE").get(null);
    return instance.getClass().getMethod("get", Context.class).invoke(instance, context);
  }

  private void resetAnimationIcon() {
    try {
      var itemViewClass = Class.forName(
          "com.android.launcher3.views.FloatingIconView", false, loader);
      var field = itemViewClass.getDeclaredField("sIconLoadResult");
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      note("PREFETCH_RESET_UNAVAILABLE "
          + failure.getClass().getSimpleName());
    }
  }

  /**
   * Does nothing before connect. Otherwise it posts to the worker, so the payload reflects the
   * state after earlier worker tasks; it is skipped while the settings are unreachable, and a
   * provider failure is only logged.
   */
  private void report(String status) {
    if (worker == null || context == null) return;
    worker.post(() -> {
      if (settings != null && !settings.reachable()) return;
      try {
        var payload = new Bundle();
        payload.putString("version", "1.2fix");
        payload.putString("status", status);
        payload.putString("error", lastError);
        payload.putInt("replacements", replacements.get());
        payload.putInt("animations", animations.get());
        payload.putInt("loaded", IconAssets.snapshot().entries().size());
        payload.putInt("loadFailures", loadFailures);
        if (acknowledgedGeneration != null) {
          payload.putString("loadedGeneration", acknowledgedGeneration);
        }
        context.getContentResolver().call(IconLayerStore.URI, "report", null, payload);
      } catch (RuntimeException ignored) {
        note("REPORT_UNAVAILABLE");
      }
    });
  }

  /**
   * Swallows any Throwable from logging so that diagnostics can never break a hook callback.
   */
  private void note(String value) {
    try {
      log(Log.INFO, "NcIconLayers", value);
    } catch (Throwable ignored) {
    }
  }
}
