/*
 * Rewrites, inside the system server, the configurations and insets that the window manager sends
 * to app windows the WindowEngine owns, so that those clients see their own task bounds as their
 * maximum bounds, with a windowing mode the engine chooses. install builds one ServerViewport and
 * intercepts four points: client transaction item constructors, per-process configuration change
 * scheduling, the results of addWindow and relayoutWindow, and the outgoing insetsControlChanged
 * binder call. Each interceptor asks the engine whether the token, window or task is owned and
 * which mode to report, then passes rewritten copies in place of the originals. install throws
 * when an expected signature is absent, and hooks added before that point stay in the list.
 */
package dev.local.sunwindowdemo;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

final class ServerViewport {
    @FunctionalInterface
    interface InsetsMapper {
        Object map(Object input) throws Exception;
    }

    private final FrameworkAccess at;
    private final Class<?> merged;
    /**
     * MergedConfiguration constructor that takes another MergedConfiguration, so merged() edits a
     * new instance and not the caller's object.
     */
    private final Constructor<?> mergedCopy;

    private ServerViewport(FrameworkAccess at) throws Exception {
        this.at = at;
        merged = Class.forName("android.util.MergedConfiguration");
        mergedCopy = merged.getDeclaredConstructor(merged);
        mergedCopy.setAccessible(true);
        // These lookups keep no result; they are made against the framework members that later
        // calls reach by name, so they run once, before any hook is installed.
        at.method(merged, "getOverrideConfiguration");
        at.method(merged, "setOverrideConfiguration", Configuration.class);
        at.method(merged, "getGlobalConfiguration");
        at.method(merged, "setGlobalConfiguration", Configuration.class);
        Class<?> window = Class.forName("android.app.WindowConfiguration");
        at.method(window, "getDisplayRotation");
        at.method(window, "setDisplayRotation", int.class);
        at.method(window, "setRotation", int.class);
        at.method(window, "setMaxBounds", Rect.class);
        at.method(at.activity, "forTokenLocked", IBinder.class);
        at.method(at.activity, "getTask");
        at.method(at.task, "forAllWindows", Consumer.class, boolean.class);
        Class<?> insets = Class.forName("android.view.InsetsState");
        Class<?> source = Class.forName("android.view.InsetsSource");
        at.method(insets, "setDisplayFrame", Rect.class);
        at.method(insets, "setDisplayCutout", DisplayCutout.class);
        at.field(DisplayCutout.class, "NO_CUTOUT");
        at.method(source, "setVisible", boolean.class);
    }

    /**
     * Builds a new Configuration from input, sets the given windowing mode and, when bounds are
     * known, makes orientation, rotation and max bounds agree with those bounds; with empty bounds
     * only the mode changes.
     */
    private Configuration configuration(Configuration input, int windowingMode) throws Exception {
        Configuration configuration = new Configuration(input);
        Object windowConfiguration = at.field(configuration, "windowConfiguration");
        at.call(windowConfiguration, "setWindowingMode", new Class[] {int.class}, windowingMode);
        Rect bounds = (Rect) at.call(windowConfiguration, "getBounds");
        if (!bounds.isEmpty()) {
            // A square area counts as portrait because the comparison is strict.
            boolean landscape = bounds.width() > bounds.height();
            configuration.orientation = landscape
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
            int rotation = at.integer(windowConfiguration, "getDisplayRotation");
            // The rotation parity must match the orientation; for example, bounds of 1920x1080 are
            // landscape, so a reported rotation of 0 becomes 1, while a rotation of 3 is kept, and
            // any negative rotation is reset to 0 or 1.
            if (rotation < 0 || (rotation % 2 == 1) != landscape) rotation = landscape ? 1 : 0;
            at.call(windowConfiguration, "setDisplayRotation", new Class[] {int.class}, rotation);
            at.call(windowConfiguration, "setRotation", new Class[] {int.class}, rotation);
            // Max bounds get a new Rect equal to the task bounds, so the client treats its window
            // area as the full display.
            at.call(windowConfiguration, "setMaxBounds", new Class[] {Rect.class}, new Rect(bounds));
        }
        return configuration;
    }

    /**
     * Returns input itself when it is not freeform, and callers rely on that identity to detect
     * that nothing changed.
     */
    private Configuration processConfiguration(Configuration input, int windowingMode)
            throws Exception {
        Object windowConfiguration = at.field(input, "windowConfiguration");
        // Only freeform (windowing mode 5) configurations are rewritten.
        return at.integer(windowConfiguration, "getWindowingMode") == 5
                ? configuration(input, windowingMode) : input;
    }

    /**
     * The global part is rewritten only when it is freeform, while the override part is always
     * rewritten, because the override carries the window's own bounds.
     */
    private Object merged(Object original, int windowingMode) throws Exception {
        Object result = mergedCopy.newInstance(original);
        at.call(
                result,
                "setGlobalConfiguration",
                new Class[] {Configuration.class},
                processConfiguration(
                        (Configuration) at.call(result, "getGlobalConfiguration"),
                        windowingMode));
        at.call(
                result,
                "setOverrideConfiguration",
                new Class[] {Configuration.class},
                configuration(
                        (Configuration) at.call(result, "getOverrideConfiguration"),
                        windowingMode));
        return result;
    }

    /**
     * Applies mapper to output and, only when a different object comes back, copies it into output
     * through set(…, true), so the caller's InsetsState instance is updated in place; a null
     * output is left alone.
     */
    static void mapInsets(
            FrameworkAccess at,
            Object output,
            InsetsMapper mapper
    ) throws Exception {
        if (output == null) return;
        Object insets = mapper.map(output);
        if (insets != output) {
            at.call(
                    output,
                    "set",
                    new Class[] {output.getClass(), boolean.class},
                    insets,
                    true);
        }
    }

    static void install(
            XposedModule module,
            FrameworkAccess a,
            WindowEngine engine,
            List<XposedInterface.HookHandle> hooks
    ) throws Exception {
        ServerViewport viewport = new ServerViewport(a);

        // Each item class is one that the server builds for a client transaction; all but
        // WindowStateResizeItem are keyed by an activity token, and that one is keyed by an
        // IWindow.
        for (String shape : new String[] {
                "LaunchActivityItem",
                "ActivityRelaunchItem",
                "ActivityConfigurationChangeItem",
                "MoveToDisplayItem",
                "WindowStateResizeItem"}) {
            Class<?> item = Class.forName("android.app.servertransaction." + shape);
            boolean window = shape.equals("WindowStateResizeItem");
            int installed = 0;
            for (Constructor<?> constructor : item.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                // Only constructors whose first parameter is the token or window are intercepted;
                // the no-argument constructor and any others are skipped.
                if (parameters.length == 0) continue;
                if (window) {
                    if (!parameters[0].getName().equals("android.view.IWindow")) continue;
                } else if (parameters[0] != IBinder.class) continue;
                // The last Configuration parameter after index 0 is taken as the override
                // configuration and is always rewritten, while earlier ones pass through
                // processConfiguration and change only when freeform; -1 means none.
                int lastConfiguration = -1;
                for (int i = 1; i < parameters.length; i++) {
                    if (parameters[i] == Configuration.class) lastConfiguration = i;
                }
                int override = lastConfiguration;
                constructor.setAccessible(true);
                hooks.add(module.hook(constructor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object owner = window
                                    ? engine.clientOwner(chain.getArg(0))
                                    : null;
                            // Window items are owned when the engine maps the IWindow to an owner,
                            // and token items when the engine owns the activity token.
                            boolean own = window
                                    ? owner != null
                                    : engine.ownsActivityToken((IBinder) chain.getArg(0));
                            boolean launch = shape.equals("LaunchActivityItem")
                                    || shape.equals("ActivityRelaunchItem");
                            // Launch and relaunch items go through even when unowned, only so
                            // their configuration arguments can be traced; other unowned items
                            // proceed untouched.
                            if (!own && !launch) return chain.proceed();
                            // Unowned launch items fall back to windowing mode 1 (fullscreen).
                            int windowingMode = own
                                    ? window ? engine.clientMode(owner)
                                    : engine.clientMode(chain.getArg(0), true)
                                    : 1;
                            Object[] arguments = new Object[parameters.length];
                            for (int i = 0; i < arguments.length; i++) {
                                arguments[i] = chain.getArg(i);
                                // Null arguments are left as they are, and no argument is
                                // rewritten unless the item is owned, so for unowned launches the
                                // fallback mode is never applied.
                                if (own && parameters[i] == Configuration.class && arguments[i] != null) {
                                    arguments[i] = i == override
                                            ? viewport.configuration((Configuration) arguments[i], windowingMode)
                                            : viewport.processConfiguration((Configuration) arguments[i], windowingMode);
                                } else if (own && parameters[i] == viewport.merged && arguments[i] != null) {
                                    arguments[i] = viewport.merged(arguments[i], windowingMode);
                                } else if (own
                                        && parameters[i].getName()
                                                .equals("android.view.InsetsState")
                                        && arguments[i] != null) {
                                    arguments[i] = window
                                            ? engine.ownerInsets(owner, arguments[i])
                                            : engine.clientInsets(chain.getArg(0), arguments[i]);
                                }
                                // Every Configuration or MergedConfiguration argument of a launch
                                // item is traced with both its original and its passed value and
                                // the ownership flag.
                                if (launch && (parameters[i] == Configuration.class
                                        || parameters[i] == viewport.merged)) {
                                    engine.trace.transaction(
                                            (IBinder) chain.getArg(0),
                                            shape,
                                            i,
                                            chain.getArg(i),
                                            arguments[i],
                                            own);
                                }
                            }
                            return chain.proceed(arguments);
                        }));
                installed++;
            }
            // A class with no matching constructor aborts install, so a framework whose
            // constructors have different shapes fails at install time and not silently.
            if (installed == 0) {
                throw new NoSuchMethodException(shape + " outgoing constructor");
            }
        }

        // Window manager classes load through the task class's loader, without initialisation,
        // because they live in the system server class path.
        Class<?> process = Class.forName(
                "com.android.server.wm.WindowProcessController",
                false,
                a.task.getClassLoader());
        Field configActivity = a.field(process, "mConfigActivityRecord");
        Class<?> item = Class.forName("android.app.servertransaction.ConfigurationChangeItem");
        Field itemConfig = a.field(item, "mConfiguration");
        Field itemDevice = a.field(item, "mDeviceId");
        Constructor<?> newItem = item.getDeclaredConstructor(Configuration.class, int.class);
        newItem.setAccessible(true);
        Method schedule = a.method(
                process,
                "scheduleClientTransactionItem",
                Class.forName("android.app.IApplicationThread"),
                Class.forName("android.app.servertransaction.ClientTransactionItem"));
        hooks.add(module.hook(schedule)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object itemInstance = chain.getArg(1);
                    Object record = configActivity.get(chain.getThisObject());
                    // The item is replaced only when the engine is active, the item is a
                    // ConfigurationChangeItem, the process has a config activity, and that
                    // activity's task is owned.
                    if (engine.idle()
                            || !item.isInstance(itemInstance)
                            || record == null
                            || !engine.owns(a.call(record, "getTask"))) {
                        return chain.proceed();
                    }
                    Configuration original = (Configuration) itemConfig.get(itemInstance);
                    Configuration result = viewport.processConfiguration(
                            original,
                            engine.activityClientMode(record));
                    // A non-freeform configuration comes back as the same instance, so the
                    // original item is sent unchanged.
                    if (result == original) return chain.proceed();
                    // A new item is built from the rewritten configuration and the original device
                    // id, leaving the original item untouched.
                    return chain.proceed(new Object[] {
                            chain.getArg(0),
                            newItem.newInstance(result, itemDevice.getInt(itemInstance))
                    });
                }));

        Class<?> wms = Class.forName(
                "com.android.server.wm.WindowManagerService",
                false,
                a.task.getClassLoader());
        Class<?> relayout = Class.forName("android.view.WindowRelayoutResult");
        Field mergedOut = a.field(relayout, "mergedConfiguration");
        Field insetsOut = a.field(relayout, "insetsState");
        int relayoutHooks = 0;
        int addHooks = 0;
        // Both methods are matched by name and then checked by shape, since several overloads may
        // be declared.
        for (Method method : wms.getDeclaredMethods()) {
            if (!method.getName().equals("relayoutWindow")
                    && !method.getName().equals("addWindow")) {
                continue;
            }
            boolean add = method.getName().equals("addWindow");
            Class<?>[] parameters = method.getParameterTypes();
            int client = -1;
            int output = -1;
            int attributes = -1;
            Field addResult = null;
            Field addCode = null;
            if (add) {
                // addWindow is accepted in two forms: an int return with nine parameters that ends
                // with InputChannel and WindowRelayoutResult, or an AddWindowResult return with
                // seven parameters whose relayoutResult field holds the output.
                boolean addResultParameter = method.getReturnType() == int.class
                        && parameters.length == 9
                        && parameters[7].getName().equals("android.view.InputChannel")
                        && parameters[8] == relayout;
                boolean addResultObject = method.getReturnType()
                        .getName()
                        .equals("android.view.AddWindowResult")
                        && parameters.length == 7;
                if (!addResultParameter && !addResultObject) continue;
                if (!parameters[0].getName().equals("com.android.server.wm.Session")) continue;
                if (!parameters[1].getName().equals("android.view.IWindow")
                        || parameters[2] != WindowManager.LayoutParams.class
                        || parameters[3] != int.class
                        || parameters[4] != int.class
                        || parameters[5] != int.class
                        || parameters[6] != int.class) continue;
                if (addResultObject) {
                    addResult = a.field(method.getReturnType(), "relayoutResult");
                    addCode = a.field(method.getReturnType(), "returnCode");
                    if (addResult.getType() != relayout || addCode.getType() != int.class) {
                        continue;
                    }
                }
            }
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].getName().equals("android.view.IWindow")) client = i;
                if (parameters[i] == relayout) output = i;
                if (parameters[i] == WindowManager.LayoutParams.class) {
                    attributes = i;
                }
            }
            // A method is hooked only if it takes an IWindow and layout params and has either a
            // WindowRelayoutResult parameter or a wrapped result field.
            if (client < 0 || attributes < 0 || (output < 0 && addResult == null)) continue;
            if (add) addHooks++;
            else relayoutHooks++;
            int clientIndex = client;
            int relayoutIndex = output;
            int layoutParametersIndex = attributes;
            Field wrappedRelayoutResult = addResult;
            Field wrappedReturnCode = addCode;
            method.setAccessible(true);
            hooks.add(module.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The value from audioWindowAttributesChanging is handed back to
                        // audioWindowAttributesChanged in the finally block, so the two calls stay
                        // paired even when the real method throws.
                        boolean security = engine.audioWindowAttributesChanging(
                                (WindowManager.LayoutParams)
                                        chain.getArg(layoutParametersIndex));
                        Object result;
                        try {
                            result = chain.proceed();
                        } finally {
                            engine.audioWindowAttributesChanged(security);
                        }
                        // Negative return codes, either a plain Integer or the wrapped returnCode,
                        // mean the call failed, and the result is returned without touching its
                        // output.
                        if ((result instanceof Integer && (Integer) result < 0)
                                || (wrappedReturnCode != null
                                && (result == null
                                || wrappedReturnCode.getInt(result) < 0))) {
                            return result;
                        }
                        // The output is the relayout parameter in the int-returning form and the
                        // relayoutResult field of the returned object in the wrapped form.
                        Object target = wrappedRelayoutResult == null
                                ? chain.getArg(relayoutIndex)
                                : wrappedRelayoutResult.get(result);
                        Object owner = target == null
                                ? null
                                : engine.clientOwner(chain.getArg(clientIndex));
                        if (owner != null) {
                            // Only relayout rewrites the merged configuration, in place through
                            // setTo, while both add and relayout remap the insets.
                            if (!add) {
                                Object configuration = mergedOut.get(target);
                                a.call(
                                        configuration,
                                        "setTo",
                                        new Class[] {viewport.merged},
                                        viewport.merged(
                                                configuration,
                                                engine.clientMode(owner)));
                            }
                            mapInsets(
                                    a,
                                    insetsOut.get(target),
                                    insets -> engine.ownerInsets(owner, insets));
                        }
                        return result;
                    }));
        }
        // Exactly one addWindow and one relayoutWindow must match; zero or two of either aborts
        // install with the counts found.
        if (relayoutHooks != 1 || addHooks != 1) {
            throw new NoSuchMethodException(
                    "expected one addWindow and relayoutWindow output, found "
                            + addHooks + "/" + relayoutHooks);
        }

        // The proxy side of IWindow is intercepted, so insets are rewritten as the server sends
        // them to an owned client, and the control array is passed through unchanged.
        Class<?> binder = Class.forName("android.view.IWindow$Stub$Proxy");
        Class<?> insets = Class.forName("android.view.InsetsState");
        Class<?> controls = Class.forName("android.view.InsetsSourceControl$Array");
        Method control = a.method(
                binder,
                "insetsControlChanged",
                insets,
                controls);
        hooks.add(module.hook(control)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object owner = engine.clientOwner(chain.getThisObject());
                    if (owner == null) return chain.proceed();
                    return chain.proceed(new Object[] {
                            engine.ownerInsets(owner, chain.getArg(0)),
                            chain.getArg(1)
                    });
                }));

        module.log(Log.INFO, "SunWindowDemo5",
                "VIEWPORT_READY system-side launch/process/activity/add/resize/relayout logical-display");
    }
}
