/*
 * Forces SystemUI's split-shade and full-width-shade boolean resources to a policy-chosen value,
 * but only while SystemUI's shade configuration code reads them. install resolves the shade
 * classes by reflection and hooks Resources.getBoolean. It also hooks the repository's emitter and
 * constructors so they run with a thread-local flag set, which readBoolean checks. In the getter
 * layout, the repository's own Resources are recorded weakly, and stack frames decide whether a
 * read belongs to the repository. Configuration callbacks are captured as they are constructed, so
 * refresh can later call onConfigChanged on each live one; refresh does nothing until install has
 * finished.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.res.Configuration;
import android.content.res.Resources;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class ComposeShadeLayout {
    /**
     * Per-thread marker, true while a hooked shade constructor or emitter runs; null means outside
     * any scope.
     */
    private static final ThreadLocal<Boolean> readingShadeConfig = new ThreadLocal<>();
    /**
     * Callback instances captured from their constructors, held weakly so refresh never keeps them
     * alive; guarded by synchronizing on the list itself.
     */
    private static final List<WeakReference<Object>> callbacks = new ArrayList<>();
    /**
     * Resources instances read by the repository in the getter layout, held weakly and guarded by
     * their own list lock.
     */
    private static final List<WeakReference<Resources>> repositoryResources =
            new ArrayList<>();
    private static Method onConfigChanged;
    /**
     * Resource ids of the two shade booleans; zero means not yet resolved, see resolveResourceIds.
     */
    private static volatile int splitId;
    private static volatile int fullWidthId;
    /**
     * Name of the class declaring the resources field, matched against stack frames; stays null
     * unless the getter layout was chosen.
     */
    private static volatile String repositoryOwner;

    private ComposeShadeLayout() {
    }

    /**
     * Picks one of three layouts. A legacyUseSplitShade field selects the interactor's
     * constructors plus the repository's map emitter. A legacyUseSplitShade$delegate field selects
     * the repository itself plus its activation emitter. Otherwise the getter layout supplies a
     * Resources field instead of an emitter, so in the result exactly one of emit and resources is
     * non-null.
     */
    private static Targets resolve(ClassLoader loader) throws Exception {
        var callback = Class.forName(
                "com.android.systemui.common.ui.data.repository."
                        + "ConfigurationRepositoryImpl$onConfigurationChange$1$callback$1",
                false,
                loader);
        var onConfigChanged = callback.getDeclaredMethod(
                "onConfigChanged",
                Configuration.class);
        // Rejects a static or non-void match, because refresh invokes this method on callback
        // instances and ignores any result.
        if (onConfigChanged.getReturnType() != void.class
                || Modifier.isStatic(onConfigChanged.getModifiers())) {
            throw new NoSuchMethodException("shade configuration callback");
        }
        onConfigChanged.setAccessible(true);
        var repository = Class.forName(
                "com.android.systemui.shade.data.repository.ShadeConfigRepository",
                false,
                loader);
        Class<?> constructed;
        Method stateProvider = null;
        Field resources = null;
        // A missing emitter class or emit method in either branch, or the explicit throw below,
        // drops into the getter layout; a NoSuchFieldException or NoSuchMethodException raised
        // inside the catch is not caught again and aborts resolve.
        try {
            if (hasField(repository, "legacyUseSplitShade")) {
                constructed = Class.forName(
                        "com.android.systemui.shade.domain.interactor."
                                + "ShadeModeInteractorImpl",
                        false,
                        loader);
                stateProvider = emitter(repository, "$special$$inlined$map$1$2", loader);
            } else if (hasField(repository, "legacyUseSplitShade$delegate")) {
                constructed = repository;
                stateProvider = emitter(repository, "$onActivated$2$1$1", loader);
            } else {
                throw new NoSuchMethodException("no legacyUseSplitShade field");
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Fallback: the repository exposes the split-shade flow through a getter
            // and reads the booleans from its own Resources.
            var flow = repository.getDeclaredMethod("getLegacyUseSplitShade");
            flow.setAccessible(true);
            if (Modifier.isStatic(flow.getModifiers())
                    || !Class.forName("kotlinx.coroutines.flow.Flow", false, loader)
                    .isAssignableFrom(flow.getReturnType())) {
                throw new NoSuchMethodException("legacyUseSplitShade is not a Flow");
            }
            constructed = repository;
            resources = repository.getDeclaredField("resources");
            if (resources.getType() != Resources.class) {
                throw new NoSuchFieldException("shade Resources");
            }
            resources.setAccessible(true);
        }
        return new Targets(
                constructed.getDeclaredConstructors(),
                stateProvider,
                callback.getDeclaredConstructors(),
                onConfigChanged,
                resources);
    }

    /**
     * Loads the nested class named by the owner's name plus suffix and returns its emit(Object,
     * Continuation) made accessible; a missing class or method throws, which resolve treats as a
     * layout mismatch.
     */
    private static Method emitter(Class<?> owner, String suffix,
                                  ClassLoader loader) throws Exception {
        var type = Class.forName(owner.getName() + suffix, false, loader);
        var emit = type.getDeclaredMethod(
                "emit",
                Object.class,
                Class.forName("kotlin.coroutines.Continuation", false, loader));
        emit.setAccessible(true);
        return emit;
    }

    private static boolean hasField(Class<?> owner, String name) {
        try {
            owner.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException ignored) {
            return false;
        }
    }

    /**
     * Each hook is added to handles as soon as it exists, so if a later step throws, the caller
     * still holds the hooks already installed. Every hooked constructor, the emitter and all
     * repository methods are passed to module.deoptimize, and a false result aborts with
     * IllegalStateException. repositoryOwner and onConfigChanged are written last, so refresh
     * stays inert until every step succeeded.
     */
    static void install(
            XposedModule module,
            ClassLoader loader,
            List<XposedInterface.HookHandle> handles,
            Predicate<Resources> fullWidthShade) throws Exception {
        var targets = resolve(loader);
        handles.add(module.hook(Resources.class.getDeclaredMethod(
                        "getBoolean",
                        int.class))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The real lookup always runs first, so the hook only replaces the result and
                    // never skips the call.
                    var original = chain.proceed();
                    return readBoolean(
                            original,
                            (Resources) chain.getThisObject(),
                            (int) chain.getArg(0),
                            fullWidthShade);
                }));
        if (targets.emit() != null) {
            handles.add(module.hook(targets.emit())
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Saves any outer flag so that nested scopes restore it rather than clear
                        // it.
                        var previous = readingShadeConfig.get();
                        readingShadeConfig.set(true);
                        try {
                            return chain.proceed();
                        } finally {
                            restoreScope(previous);
                        }
                    }));
        }
        for (var constructor : targets.initial()) {
            handles.add(module.hook(constructor)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        var previous = readingShadeConfig.get();
                        readingShadeConfig.set(true);
                        try {
                            var result = chain.proceed();
                            // Getter layout only: the Resources field is read after the
                            // constructor body has assigned it, and ids are resolved from it
                            // eagerly.
                            if (targets.resources() != null) {
                                var resources = (Resources) targets.resources()
                                        .get(chain.getThisObject());
                                resolveResourceIds(resources);
                                synchronized (repositoryResources) {
                                    repositoryResources.add(
                                            new WeakReference<>(resources));
                                }
                            }
                            return result;
                        } finally {
                            restoreScope(previous);
                        }
                    }));
            if (!module.deoptimize(constructor)) {
                throw new IllegalStateException("compose shade initial state deoptimize");
            }
        }
        for (var constructor : targets.callbacks()) {
            handles.add(module.hook(constructor)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        var result = chain.proceed();
                        // Same lock as refresh uses, so capture and the pruning there never
                        // interleave.
                        synchronized (ComposeShadeLayout.callbacks) {
                            ComposeShadeLayout.callbacks.add(
                                    new WeakReference<>(chain.getThisObject()));
                        }
                        return result;
                    }));
            if (!module.deoptimize(constructor)) {
                throw new IllegalStateException("compose shade callback deoptimize");
            }
        }
        if (targets.emit() != null && !module.deoptimize(targets.emit())) {
            throw new IllegalStateException("compose shade emitter deoptimize");
        }
        // Frames naming this class or its nested classes are what repositoryEvaluation looks for,
        // so every declared method is deoptimized before the owner name is published.
        if (targets.resources() != null) {
            var owner = targets.resources().getDeclaringClass();
            for (var method : owner.getDeclaredMethods()) {
                if (!module.deoptimize(method)) {
                    throw new IllegalStateException("compose shade repository deoptimize");
                }
            }
            repositoryOwner = owner.getName();
        }
        onConfigChanged = targets.configChanged();
    }

    /**
     * Returns original unless three checks pass. The call must be inside a hooked scope or on a
     * recorded Resources. The id must be one of the two shade booleans. Outside a scope, the stack
     * must also show the repository's isFullWidthShade or one of its nested emit methods. Example:
     * an unrelated read of an unrecorded Resources outside any scope returns original at the first
     * check.
     */
    static Object readBoolean(
            Object original,
            Resources resources,
            int id,
            Predicate<Resources> fullWidthShade) {
        var scoped = Boolean.TRUE.equals(readingShadeConfig.get());
        if (!scoped && !ownsResources(resources)) {
            return original;
        }
        // Resolves ids here as well, because in the emitter layouts no constructor hook resolves
        // them; it throws Resources.NotFoundException if either name is missing.
        resolveResourceIds(resources);
        if (id != splitId && id != fullWidthId) {
            return original;
        }
        if (!scoped && !repositoryEvaluation(
                Thread.currentThread().getStackTrace(), repositoryOwner)) {
            return original;
        }
        return overrideBoolean(
                original,
                id,
                true,
                fullWidthShade.test(resources),
                splitId,
                fullWidthId);
    }

    private static boolean ownsResources(Resources resources) {
        synchronized (repositoryResources) {
            // Prunes cleared references first so the list does not grow; the match is by identity,
            // not equals.
            repositoryResources.removeIf(reference -> reference.get() == null);
            for (var reference : repositoryResources) {
                if (reference.get() == resources) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Scans every frame. Example: with owner ShadeConfigRepository, a frame
     * ShadeConfigRepository$x.emit matches, but ShadeConfigRepositoryImpl.emit does not, because
     * the '$' is required. A null owner, as in the emitter layouts, always gives false.
     */
    static boolean repositoryEvaluation(
            StackTraceElement[] frames,
            String owner) {
        if (owner == null) {
            return false;
        }
        for (var frame : frames) {
            var className = frame.getClassName();
            if (className.equals(owner)
                    && frame.getMethodName().equals("isFullWidthShade")) {
                return true;
            }
            if (className.startsWith(owner + "$")
                    && frame.getMethodName().equals("emit")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the plain legacyUseSplitShade field exists and true when only the
     * $delegate field does; with neither, the second lookup's NoSuchFieldException propagates.
     */
    static boolean hydrated(Class<?> repository) throws NoSuchFieldException {
        try {
            repository.getDeclaredField("legacyUseSplitShade");
            return false;
        } catch (NoSuchFieldException ignored) {
            repository.getDeclaredField("legacyUseSplitShade$delegate");
            return true;
        }
    }

    /**
     * Synchronized so both ids are written together; once both are non-zero, later calls return at
     * once. Neither field is written unless both names resolve, so the ids are never half-set.
     */
    static synchronized void resolveResourceIds(Resources resources) {
        if (splitId != 0 && fullWidthId != 0) {
            return;
        }
        var split = resources.getIdentifier(
                "config_use_split_notification_shade",
                "bool",
                "com.android.systemui");
        var fullWidth = resources.getIdentifier(
                "config_isFullWidthShade",
                "bool",
                "com.android.systemui");
        if (split == 0 || fullWidth == 0) {
            throw new Resources.NotFoundException("SystemUI shade booleans");
        }
        splitId = split;
        fullWidthId = fullWidth;
    }

    /**
     * Removing instead of storing null leaves no value on the thread once the outermost scope
     * ends.
     */
    private static void restoreScope(Boolean previous) {
        if (previous == null) {
            readingShadeConfig.remove();
        } else {
            readingShadeConfig.set(previous);
        }
    }

    /**
     * A null answer from ShadePolicy.resourceOverride means no override, and the resource's own
     * value is returned unchanged.
     */
    static Object overrideBoolean(
            Object original,
            int id,
            boolean active,
            boolean fullWidthShade,
            int splitId,
            int fullWidthId) {
        var value = ShadePolicy.resourceOverride(
                id,
                active,
                fullWidthShade,
                splitId,
                fullWidthId);
        return value == null ? original : value;
    }

    /**
     * Calls onConfigChanged on every live captured callback with the given configuration; it
     * returns at once until install has set the method.
     */
    static void refresh(Configuration current) throws Exception {
        if (onConfigChanged == null) {
            return;
        }
        // Strong copies are taken under the lock and invoked after it is released, so callback
        // code never runs while the list lock is held, and no callback can be collected mid-loop.
        List<Object> strongCallbacks = new ArrayList<>();
        synchronized (callbacks) {
            callbacks.removeIf(reference -> reference.get() == null);
            for (var reference : callbacks) {
                var callback = reference.get();
                if (callback != null) {
                    strongCallbacks.add(callback);
                }
            }
        }
        for (var callback : strongCallbacks) {
            // Each callback gets its own Configuration copy, so one callback changing it cannot
            // affect the next; a reflection exception stops the remaining calls.
            onConfigChanged.invoke(callback, new Configuration(current));
        }
    }

    /**
     * Reflection results from resolve; emit is null in the getter layout, and resources is null
     * outside it.
     */
    private record Targets(Constructor<?>[] initial, Method emit,
                           Constructor<?>[] callbacks, Method configChanged,
                           Field resources) {
    }
}
