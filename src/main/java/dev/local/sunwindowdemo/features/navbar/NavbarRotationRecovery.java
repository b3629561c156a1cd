/*
 * Brings Quickstep's rotation touch state on the default display back in line with the real
 * display rotation when it has fallen behind. install looks up the Quickstep classes and members
 * by reflection, then deoptimizes and hooks lifecycle, cleanup and input methods. Lifecycle hooks
 * weakly remember the touch handler, and every hook calls schedule, which posts check on the main
 * looper. check calls recover, which runs the helper's exit-overview runnable only when the screen
 * is on and unlocked, no touch is down, and nothing in Quickstep's own state still stands in the
 * way. The hooks and the checks share three values: the handler reference, the touching flag and
 * the last blocked reason.
 */
package dev.local.sunwindowdemo.features.navbar;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the resolved reflective handles and the recovery state that the hooks and the posted
 * checks share.
 */
final class NavbarRotationRecovery {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Field rotations;
  private final Field animations;
  private final Field overview;
  private final Method repositoryGet;
  private final Method overviewReady;
  private final Method containerGet;
  private final Method containerStarted;
  private final Method inputGet;
  private final Field inputGesture;
  private final Field defaultGesture;
  private final Field pendingAnimation;
  private final Method animationRunning;
  private final Field helperDisplay;
  private final Field frozenTasks;
  private final Field exitOverview;
  private final Field transformer;
  private final Method startingRotation;
  private final Method activeRotation;
  private final Method displayRotation;
  /**
   * A weak reference, so this object never keeps a destroyed handler alive; it starts empty, and
   * check does nothing until a lifecycle hook fills it.
   */
  private WeakReference<Object> handler = new WeakReference<>(null);
  /**
   * One Runnable instance is kept so that removeCallbacks can cancel every pending post of it.
   */
  private final Runnable check = this::check;
  private XposedModule module;
  /**
   * The last reason recover was blocked; blocked uses it to log each new reason only once.
   */
  private String lastBlock;
  /**
   * Set between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the default display; while it is
   * set, both check and recover do nothing.
   */
  private boolean touching;

  /**
   * Resolves every member that recover needs and throws if any is missing or has an unexpected
   * type, so install fails before any hook is added.
   */
  NavbarRotationRecovery(Class<?> touchHandler, Class<?> rotationHelper,
      Class<?> animationManager, Class<?> observerType, Class<?> container,
      Class<?> gestureState) throws ReflectiveOperationException {
    this.rotations = field(touchHandler, "mRotationTouchHelperRepository");
    this.animations = field(touchHandler, "mTaskAnimationManagerRepository");
    this.overview = field(touchHandler, "mOverviewComponentObserver");
    repositoryGet = rotations.getType().getMethod("get", int.class);
    // repositoryGet is resolved from the rotation repository's type but is also invoked on the
    // animation repository, so the two types must match.
    if (rotations.getType() != animations.getType()) {
      throw new NoSuchFieldException("display repositories");
    }
    overviewReady = overview.getType().getMethod("getIfReady");
    containerGet = observerType.getMethod("getContainerInterface", int.class);
    containerStarted = container.getMethod("isStarted");
    inputGet = touchHandler.getDeclaredMethod("getInputResource", int.class);
    inputGet.setAccessible(true);
    inputGesture = field(inputGet.getReturnType(), "gestureState");
    defaultGesture = field(gestureState, "DEFAULT_STATE");
    pendingAnimation = field(
        animationManager, "mRecentsAnimationStartPending");
    animationRunning = animationManager.getMethod("isRecentsAnimationRunning");
    helperDisplay = field(rotationHelper, "mDisplayId");
    frozenTasks = field(rotationHelper, "mTaskListFrozen");
    exitOverview = field(rotationHelper, "mExitOverviewRunnable");
    transformer = field(rotationHelper, "mOrientationTouchTransformer");
    startingRotation = transformer.getType()
        .getMethod("getQuickStepStartingRotation");
    activeRotation = rotationHelper.getMethod("getCurrentActiveRotation");
    displayRotation = rotationHelper.getMethod("getDisplayRotation");
    // These type checks guard the later unboxing casts and the getBoolean and getInt reads against
    // a changed member signature.
    if (containerStarted.getReturnType() != boolean.class
        || animationRunning.getReturnType() != boolean.class
        || activeRotation.getReturnType() != int.class
        || displayRotation.getReturnType() != int.class
        || startingRotation.getReturnType() != int.class
        || pendingAnimation.getType() != boolean.class
        || frozenTasks.getType() != boolean.class
        || helperDisplay.getType() != int.class
        || exitOverview.getType() != Runnable.class) {
      throw new NoSuchMethodException("Quickstep rotation recovery ABI");
    }
  }

  /**
   * On any reflective, runtime or linkage failure, every hook added so far is removed and the
   * unavailability is logged, so the hooks are installed all together or not at all.
   */
  static void install(XposedModule module, ClassLoader loader) {
    List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    try {
      Class<?> touchHandler = Class.forName(
          "com.android.quickstep.TouchInteractionHandler", false, loader);
      Class<?> rotationHelper = Class.forName(
          "com.android.quickstep.RotationTouchHelper", false, loader);
      Class<?> animationManager = Class.forName(
          "com.android.quickstep.TaskAnimationManager", false, loader);
      NavbarRotationRecovery recovery = new NavbarRotationRecovery(
          touchHandler, rotationHelper, animationManager,
          Class.forName("com.android.quickstep.OverviewComponentObserver",
              false, loader),
          Class.forName(
              "com.android.quickstep.BaseContainerInterface", false, loader),
          Class.forName("com.android.quickstep.GestureState", false, loader));
      recovery.module = module;
      Method input = touchHandler.getDeclaredMethod("onInputEvent",
          InputEvent.class);
      Method eventDisplay = InputEvent.class.getDeclaredMethod("getDisplayId");
      Method destroy = touchHandler.getDeclaredMethod("onDestroy");
      // Lifecycle points after which the handler is remembered and a check is scheduled.
      Method[] edges = {
          touchHandler.getDeclaredMethod("onUserUnlocked"),
          touchHandler.getDeclaredMethod("onConfigurationChanged",
              Configuration.class),
          touchHandler.getDeclaredMethod("reset", int.class),
      };
      // Points where a previously blocked recovery may have become possible.
      Method[] settled = {
          animationManager.getDeclaredMethod("cleanUpRecentsAnimation",
              Class.forName("com.android.quickstep.RecentsAnimationCallbacks",
                  false, loader)),
          Class.forName("com.android.quickstep.RotationTouchHelper$1", false,
              loader).getDeclaredMethod(
                  "onRecentTaskListFrozenChanged", boolean.class),
      };
      // Every hooked method except onDestroy is deoptimized first; if any deoptimize call fails,
      // install aborts.
      for (Method method : new Method[] {
          input, edges[0], edges[1], edges[2], settled[0], settled[1]
      }) {
        if (!module.deoptimize(method)) {
          throw new IllegalStateException("Quickstep deoptimize");
        }
      }
      for (Method method : edges) {
        hooks.add(module.hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
              Object result = chain.proceed();
              // The handler is recorded after the original call returns, so the check that follows
              // sees the state the lifecycle method left behind.
              recovery.handler = new WeakReference<>(chain.getThisObject());
              recovery.schedule();
              return result;
            }));
      }
      for (Method method : settled) {
        hooks.add(module.hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(chain -> {
              Object result = chain.proceed();
              recovery.schedule();
              return result;
            }));
      }
      hooks.add(module.hook(input)
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            Object argument = chain.getArg(0);
            // Track touches on the default display so no recovery runs mid-gesture.
            if (argument instanceof MotionEvent
                && (Integer) eventDisplay.invoke(argument) == Display.DEFAULT_DISPLAY) {
              MotionEvent event = (MotionEvent) argument;
              int action = event.getActionMasked();
              // A new touch cancels pending checks; lifting or cancelling it schedules fresh ones.
              if (action == MotionEvent.ACTION_DOWN) {
                recovery.touching = true;
                recovery.main.removeCallbacks(recovery.check);
              } else if (action == MotionEvent.ACTION_UP
                  || action == MotionEvent.ACTION_CANCEL) {
                recovery.touching = false;
                recovery.schedule();
              }
            }
            return chain.proceed();
          }));
      hooks.add(module.hook(destroy)
          .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            // Only the destruction of the remembered handler clears the shared state; the original
            // onDestroy still runs afterwards in every case.
            if (recovery.handler.get() == chain.getThisObject()) {
              recovery.handler.clear();
              recovery.touching = false;
              recovery.main.removeCallbacks(recovery.check);
            }
            return chain.proceed();
          }));
      NavbarHost.log(module, "IMMERSIVE_ROTATION_RECOVERY_READY", null);
    } catch (ReflectiveOperationException | RuntimeException
        | LinkageError failure) {
      for (XposedInterface.HookHandle hook : hooks) {
        try {
          hook.unhook();
        } catch (RuntimeException ignored) {
        }
      }
      NavbarHost.log(module, "IMMERSIVE_ROTATION_RECOVERY_UNAVAILABLE",
          failure);
    }
  }

  private static Field field(Class<?> type, String name)
      throws NoSuchFieldException {
    Field result = type.getDeclaredField(name);
    result.setAccessible(true);
    return result;
  }

  /**
   * Removing first and then posting two delayed checks means repeated calls within the window
   * restart both timers; the 750 ms pass retries if the one at 150 ms was blocked.
   */
  private void schedule() {
    main.removeCallbacks(check);
    main.postDelayed(check, 150);
    main.postDelayed(check, 750);
  }

  /**
   * Failures are logged here instead of being thrown on the main looper.
   */
  private void check() {
    Object current = handler.get();
    if (current == null || touching) {
      return;
    }
    try {
      if (recover(current)) {
        NavbarHost.log(module, "IMMERSIVE_ROTATION_RECOVERED", null);
      }
    } catch (ReflectiveOperationException | RuntimeException
        | LinkageError failure) {
      NavbarHost.log(module, "IMMERSIVE_ROTATION_RECOVERY_FAILED", failure);
    }
  }

  /**
   * Returns true only when the exit-overview runnable actually ran; every guard returns false, and
   * some of them also record a blocked reason.
   */
  boolean recover(Object current) throws ReflectiveOperationException {
    if (touching || Looper.myLooper() != Looper.getMainLooper()) {
      return false;
    }
    Context context = (Context) current;
    KeyguardManager keyguard = context.getSystemService(
        KeyguardManager.class);
    DisplayManager displays = context.getSystemService(DisplayManager.class);
    Display display = displays == null ? null : displays.getDisplay(
        Display.DEFAULT_DISPLAY);
    // A missing keyguard service counts the same as a locked screen.
    if (keyguard == null || keyguard.isKeyguardLocked() || display == null
        || display.getState() != Display.STATE_ON) {
      return false;
    }
    Object helper = repositoryGet.invoke(rotations.get(current),
        Display.DEFAULT_DISPLAY);
    if (helper == null
        || helperDisplay.getInt(helper) != Display.DEFAULT_DISPLAY) {
      return false;
    }
    int actual = display.getRotation();
    int active = (Integer) activeRotation.invoke(helper);
    int starting = (Integer) startingRotation.invoke(transformer.get(helper));
    // Only act when the helper's active rotation is stale against the display.
    if (starting < Surface.ROTATION_0 || starting > Surface.ROTATION_270
        || active < Surface.ROTATION_0 || active > Surface.ROTATION_270
        || active == actual
        || (Integer) displayRotation.invoke(helper) != actual) {
      return false;
    }
    if (frozenTasks.getBoolean(helper)) {
      return blocked("frozen");
    }
    Object input = inputGet.invoke(current, Display.DEFAULT_DISPLAY);
    // The gesture state is compared by identity with the shared DEFAULT_STATE instance.
    if (input == null || inputGesture.get(input) != defaultGesture.get(null)) {
      return blocked("gesture");
    }
    Object animation = repositoryGet.invoke(animations.get(current),
        Display.DEFAULT_DISPLAY);
    if (animation == null || pendingAnimation.getBoolean(animation)
        || (Boolean) animationRunning.invoke(animation)) {
      return blocked("animation");
    }
    Object observer = overviewReady.invoke(overview.get(current));
    // A missing observer or a missing exit runnable returns false without setting lastBlock.
    if (observer == null) {
      return false;
    }
    Object container = containerGet.invoke(observer, Display.DEFAULT_DISPLAY);
    if (container == null || (Boolean) containerStarted.invoke(container)) {
      return blocked("overview");
    }
    Runnable exit = (Runnable) exitOverview.get(helper);
    if (exit == null) {
      return false;
    }
    exit.run();
    // Clearing lastBlock lets the next blocked reason be logged again even if it matches the
    // previous one.
    lastBlock = null;
    return true;
  }

  /**
   * Logs a reason only when it differs from the previous one, so "frozen", "frozen", "gesture"
   * writes two log lines; it always returns false.
   */
  private boolean blocked(String reason) {
    if (!reason.equals(lastBlock) && module != null) {
      NavbarHost.log(module, "IMMERSIVE_ROTATION_PENDING reason=" + reason,
          null);
    }
    lastBlock = reason;
    return false;
  }
}
