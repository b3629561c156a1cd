/*
 * Makes SystemUI's heads-up decisions non-interrupting for notifications that the live
 * SystemUiHost marks for barrage suppression. resolve looks up and checks every reflective target,
 * throwing on the first mismatch. install then deoptimizes the coordinator listener methods and
 * wraps both decision methods. After each original decision is computed, replace may swap it for
 * one built with shouldInterrupt false. Any setup failure removes the hooks already placed, so
 * either both are active or neither is.
 */
package dev.local.sunwindowdemo;

import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class BarrageHeadsUp {
  /**
   * Holds whichever DecisionImpl constructor exists, with verdictFirst recording whether the
   * boolean comes before the String.
   */
  record DecisionFactory(Constructor<?> constructor, boolean verdictFirst) {
    static DecisionFactory resolve(Class<?> decision) throws NoSuchMethodException {
      Constructor<?> c;
      boolean verdictFirst;
      try {
        // Tries (boolean, String) first and falls back to (String, boolean); if neither exists,
        // the exception leaves resolve, so install fails before hooking.
        c = decision.getDeclaredConstructor(boolean.class, String.class);
        verdictFirst = true;
      } catch (NoSuchMethodException first) {
        c = decision.getDeclaredConstructor(String.class, boolean.class);
        verdictFirst = false;
      }
      c.setAccessible(true);
      return new DecisionFactory(c, verdictFirst);
    }
    
    /** Build a `shouldInterrupt=false` decision. The constructor is probed at install, before any decision can replace it. */
    Object suppressed() throws ReflectiveOperationException {
      return verdictFirst ? constructor.newInstance(false, "barrage") : constructor.newInstance("barrage", false);
    }
  }
  private static final String BASE = "com.android.systemui.statusbar.notification.";
  
  /** Hook targets, all resolved before any hook is installed. */
  record Targets(Method logged, Method unlogged, Field notification, Field interrupts, DecisionFactory decision, List<Method> callers) {}
  
  /**
   * Each lookup throws on a missing member or a wrong type or staticness, so one mismatch stops
   * install before any hook; callers are the three listener methods install deoptimizes.
   */
  static Targets resolve(ClassLoader loader) throws Exception {
    Class<?> provider = Class.forName(BASE + "interruption.VisualInterruptionDecisionProviderImpl", false, loader);
    Class<?> decision = Class.forName(provider.getName() + "$DecisionImpl", false, loader);
    Class<?> entry = Class.forName(BASE + "collection.NotificationEntry", false, loader);
    Method logged = decisionMethod(provider, "makeAndLogHeadsUpDecision", decision, entry);
    Method unlogged = decisionMethod(provider, "makeUnloggedHeadsUpDecision", decision, entry);
    Field notificationField = field(entry, "mSbn", StatusBarNotification.class);
    Field interruptField = field(decision, "shouldInterrupt", boolean.class);
    DecisionFactory factory = DecisionFactory.resolve(decision);
    Class<?> listener = Class.forName("com.android.systemui.statusbar.notification.collection.coordinator.HeadsUpCoordinator$mNotifCollectionListener$1", false, loader);
    Class<?> updateSource = Class.forName(BASE + "collection.notifcollection.UpdateSource", false, loader);
    List<Method> callers = List.of(method(listener, "onEntryAdded", void.class, entry), method(listener, "onEntryUpdated", void.class, entry, updateSource), method(listener, "onRankingApplied", void.class));
    return new Targets(logged, unlogged, notificationField, interruptField, factory, callers);
  }

  private static Method decisionMethod(Class<?> container, String name, Class<?> decision, Class<?> entry) throws Exception {
    Method method = container.getDeclaredMethod(name, entry);
    Class<?> ret = method.getReturnType();
    // && binds tighter than ||, so a static method is always rejected; a non-static one passes if
    // it returns DecisionImpl exactly, or returns the Decision interface under that exact name
    // that DecisionImpl implements.
    if (Modifier.isStatic(method.getModifiers()) || ret != decision && (!ret.isInterface() || !ret.isAssignableFrom(decision) || !ret.getName().equals(BASE + "interruption.VisualInterruptionDecisionProvider$Decision"))) throw new NoSuchMethodException(name);
    method.setAccessible(true); return method;
  }

  private static Method method(Class<?> container, String name, Class<?> ret, Class<?>... parameters) throws Exception {
    Method method = container.getDeclaredMethod(name, parameters);
    // Requires the exact return type and an instance method; parameter types are already fixed by
    // getDeclaredMethod.
    if (method.getReturnType() != ret || Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(name);
    method.setAccessible(true); return method;
  }

  private static Field field(Class<?> container, String name, Class<?> type) throws Exception {
    Field field = container.getDeclaredField(name);
    // Requires the exact declared type and an instance field, so a field with the same name but a
    // different type fails resolve.
    if (field.getType() != type || Modifier.isStatic(field.getModifiers())) throw new NoSuchFieldException(name);
    field.setAccessible(true); return field;
  }
  
  /** Replace only an interrupting decision whose notification has no full-screen intent. */
  static Object replace(Targets hooks, Object entry, Object decision, Predicate<StatusBarNotification> wouldPop)
      throws Exception {
    // A decision that is not a DecisionImpl, or already does not interrupt, is returned unchanged.
    if (!hooks.interrupts().getDeclaringClass().isInstance(decision) || !hooks.interrupts().getBoolean(decision)) return decision;
    StatusBarNotification notification = (StatusBarNotification) hooks.notification().get(entry);
    // Notifications with no StatusBarNotification or with a full-screen intent always keep their
    // original decision.
    if (notification == null || notification.getNotification().fullScreenIntent != null) return decision;
    // Built before the predicate is asked, so a constructor failure throws here, and the hook logs
    // it and keeps the original decision.
    Object replacement = hooks.decision().suppressed();
    return wouldPop.test(notification) ? replacement : decision;
  }
  
  static void install(XposedInterface module, ClassLoader loader, Consumer<String> log) {
    List<XposedInterface.HookHandle> installed = new ArrayList<>();
    try {
      Targets hooks = resolve(loader);
      // Every caller is deoptimized before any hook is placed, and a false result aborts install.
      for (Method caller : hooks.callers()) if (!module.deoptimize(caller)) throw new IllegalStateException("heads-up caller deoptimize");
      for (Method target : List.of(hooks.logged(), hooks.unlogged())) {
        installed.add(module.hook(target).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
          // The original decision is always computed, and replace only acts on its result.
          Object decision = chain.proceed();
          try {
            return replace(hooks, chain.getArg(0), decision, sbn -> {
              // With no live host the predicate is false, so the original decision is kept.
              SystemUiHost host = SystemUiHost.live;
              return host != null && host.suppressBarrageHeadsUp(sbn);
            });
          } catch (Exception failed) {
            // A failure in one decision is logged by class name and that call keeps its original
            // decision, while the hooks stay installed.
            log.accept("BARRAGE_HEADSUP_FAILED " + failed.getClass().getSimpleName());
            return decision;
          }
        }));
      }
      // Logged only once both decision hooks are in place.
      log.accept("BARRAGE_HEADSUP_READY");
    } catch (Throwable failed) {
      // Removes any hooks placed before the failure; unhook errors are ignored so the rest are
      // still removed.
      for (XposedInterface.HookHandle hook : installed) try { hook.unhook(); } catch (Throwable ignored) { }
      log.accept("BARRAGE_HEADSUP_UNAVAILABLE " + failed.getClass().getSimpleName());
    }
  }
}
