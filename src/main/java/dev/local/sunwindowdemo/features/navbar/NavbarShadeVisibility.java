/*
 * Re-applies the navigation-bar visibility on notification shade windows after InsetsController
 * has applied an animation that includes navigation bars. install resolves the InsetsController
 * members, deoptimizes the four-argument applyAnimation and hooks the five-argument one. After the
 * hooked call returns, the hook passes its controller to the host's syncShadeVisibility. sync
 * walks every global window root, keeps the attached shade window whose controller matches and
 * which NavbarHost.eligible accepts, and re-applies the requested visibility on its navigation-bar
 * consumers that have no insets hint.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.content.res.Resources;
import android.graphics.Insets;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

final class NavbarShadeVisibility {
  private final int shadeWindowType;
  private final int navigationModeResource;
  private final Field consumers;
  private final Method getControl;
  private final Method getType;
  private final Method getHint;
  private final Method applyVisibility;
  private final Method getAnimationType;
  private final int none;
  private final int show;
  private final int hide;

  /**
   * getIdentifier returns 0 when the resource does not exist, so a zero id aborts construction.
   */
  NavbarShadeVisibility(Class<?> controller, Class<?> consumer)
      throws ReflectiveOperationException {
    navigationModeResource = Resources.getSystem().getIdentifier(
        "config_navBarInteractionMode", "integer", "android");
    shadeWindowType = WindowManager.LayoutParams.class.getField(
        "TYPE_NOTIFICATION_SHADE").getInt(null);
    if (navigationModeResource == 0) {
      throw new Resources.NotFoundException("config_navBarInteractionMode");
    }
    consumers = ReflectiveAccess.field(controller, "mSourceConsumers");
    getControl = ReflectiveAccess.method(consumer, "getControl");
    Class<?> control = getControl.getReturnType();
    getType = ReflectiveAccess.method(control, "getType");
    getHint = ReflectiveAccess.method(control, "getInsetsHint");
    applyVisibility = ReflectiveAccess.method(consumer,
        "applyRequestedVisibilityAndPositionToControl");
    getAnimationType = ReflectiveAccess.method(controller,
        "getAnimationType", int.class);
    // The animation type constants are read from the controller class at runtime instead of being
    // hard-coded.
    none = controller.getField("ANIMATION_TYPE_NONE").getInt(null);
    show = controller.getField("ANIMATION_TYPE_SHOW").getInt(null);
    hide = controller.getField("ANIMATION_TYPE_HIDE").getInt(null);
    if (consumers.getType() != SparseArray.class
        || getType.getReturnType() != int.class
        || getHint.getReturnType() != Insets.class
        || getAnimationType.getReturnType() != int.class
        || applyVisibility.getReturnType() != void.class) {
      throw new NoSuchMethodException("Shade navigation visibility ABI");
    }
  }

  /**
   * Returns null on any failure; the hooks list belongs to the caller, which can use it to remove
   * the hook later.
   */
  static NavbarShadeVisibility install(XposedModule module,
      ClassLoader loader, NavbarHost host,
      List<XposedInterface.HookHandle> hooks) {
    try {
      Class<?> controller = Class.forName("android.view.InsetsController",
          false, loader);
      Class<?> token = Class.forName(
          "android.view.inputmethod.ImeTracker$Token", false, loader);
      NavbarShadeVisibility visibility = new NavbarShadeVisibility(controller,
          Class.forName("android.view.InsetsSourceConsumer", false, loader));
      Method caller = controller.getDeclaredMethod("applyAnimation",
          int.class, boolean.class, boolean.class, token);
      Method target = controller.getDeclaredMethod("applyAnimation",
          int.class, boolean.class, boolean.class, boolean.class, token);
      if (!WindowInsetsController.class.isAssignableFrom(controller)
          || caller.getReturnType() != void.class
          || target.getReturnType() != void.class
          || !module.deoptimize(caller)) {
        throw new IllegalStateException("InsetsController default animation unavailable");
      }
      hooks.add(module.hook(target)
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            Object result = chain.proceed();
            // Argument 0 is a WindowInsets.Type mask; for a mask holding only statusBars() the AND
            // gives 0 and no sync happens.
            if ((((Integer) chain.getArg(0)) & WindowInsets.Type.navigationBars())
                != 0) {
              host.syncShadeVisibility(
                  (WindowInsetsController) chain.getThisObject());
            }
            return result;
          }));
      NavbarHost.log(module, "IMMERSIVE_SHADE_READY", null);
      return visibility;
    } catch (ReflectiveOperationException | RuntimeException
        | LinkageError failure) {
      NavbarHost.log(module, "IMMERSIVE_SHADE_INSTALL_UNAVAILABLE", failure);
      return null;
    }
  }

  /**
   * Returns true if at least one shade window was synced; a null requestingController matches any
   * shade window's controller.
   */
  boolean sync(WindowInsetsController requestingController)
      throws ReflectiveOperationException {
    boolean matched = false;
    for (View root : WindowInspector.getGlobalWindowViews()) {
      WindowInsetsController controller = shadeController(root,
          requestingController);
      if (controller != null) {
        syncNavigationControl(controller);
        matched = true;
      }
    }
    return matched;
  }

  private WindowInsetsController shadeController(View root,
      WindowInsetsController requestingController) {
    ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
    if (!(layoutParams instanceof WindowManager.LayoutParams)) {
      return null;
    }
    WindowManager.LayoutParams params =
        (WindowManager.LayoutParams) layoutParams;
    // Only attached windows of the notification-shade type are considered.
    if (params.type != shadeWindowType || !root.isAttachedToWindow()) {
      return null;
    }
    WindowInsetsController controller = root.getWindowInsetsController();
    if (controller == null
        || (requestingController != null
            && controller != requestingController)) {
      return null;
    }
    // The navigation mode is read through the root's own resources and passed, with the root's
    // display, to NavbarHost.eligible.
    int mode = root.getResources().getInteger(navigationModeResource);
    return NavbarHost.eligible(true, root.getDisplay(), mode)
        ? controller : null;
  }

  private void syncNavigationControl(WindowInsetsController controller)
      throws ReflectiveOperationException {
    int navigation = WindowInsets.Type.navigationBars();
    int animation = (Integer) getAnimationType.invoke(controller, navigation);
    // Any animation type other than none, show or hide leaves the window untouched.
    if (animation != none && animation != show && animation != hide) {
      return;
    }
    SparseArray<?> sources = (SparseArray<?>) consumers.get(controller);
    for (int i = 0; i < sources.size(); i++) {
      Object consumer = sources.valueAt(i);
      Object control = getControl.invoke(consumer);
      // Reapply visibility only for the navigation bar control without an insets hint.
      if (control != null && (Integer) getType.invoke(control) == navigation
          && Insets.NONE.equals(getHint.invoke(control))) {
        applyVisibility.invoke(consumer);
      }
    }
  }
}
