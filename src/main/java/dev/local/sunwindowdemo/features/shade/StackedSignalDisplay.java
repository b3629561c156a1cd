/*
 * Rebuilds a dual-SIM model so its two cell legs carry adjusted levels, working only through
 * reflection on classes handed to the constructor. With a parse method, models are built by
 * passing it two pair objects. Without one, instances are allocated without a constructor and the
 * four fields are written directly, after a preflight proves that works. adjust() always starts
 * from the original model, even when given an earlier adjusted copy. Each new copy is recorded
 * weakly so original() can map it back and equal copies are reused.
 */
package dev.local.sunwindowdemo.features.shade;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

/** Rebuilds dual-SIM signal models with adjusted per-SIM cell levels. */
final class StackedSignalDisplay {

    private final Class<?> dual, cell;
    private final java.lang.reflect.Field primary, secondary, primarySub, secondarySub, level, count,
            changing, exclamation;
    private final Constructor<?> cellular, pair;
    private final java.lang.reflect.Method allocate, parse;
    private final Object unsafe;
    /**
     * Pairs of weakly held adjusted copies and their source models; not synchronized, and cleared
     * entries are pruned on each original() call.
     */
    private final List<Copy> copies = new ArrayList<>();

    StackedSignalDisplay(Class<?> dual, Class<?> cell, Class<?> pair,
            java.lang.reflect.Method parse) throws Exception {
        this.dual = dual;
        this.cell = cell;
        this.primary = member(dual, "primary");
        this.secondary = member(dual, "secondary");
        this.primarySub = member(dual, "primarySubId");
        this.secondarySub = member(dual, "secondarySubId");
        this.level = member(cell, "level");
        this.count = member(cell, "numberOfLevels");
        this.changing = member(cell, "carrierNetworkChange");
        this.exclamation = member(cell, "showExclamationMark");
        cellular = StackedSignalTargets.constructor(cell, int.class, int.class, boolean.class, boolean.class);
        this.pair = StackedSignalTargets.constructor(pair, Object.class, Object.class);
        this.parse = parse;
        // The preflight checks that both leg fields accept cell instances, then builds a test
        // model with sub ids 1 and 2 and reads every field back. Any mismatch throws, so
        // construction fails instead of yielding half-written models later.
        if (parse == null) {
            for (var field : new java.lang.reflect.Field[] { primary, secondary }) {
                if (!field.getType().isAssignableFrom(cell)) {
                    throw new NoSuchFieldException(dual.getName() + "#" + field.getName() + " type "
                            + field.getType().getName());
                }
            }
            final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            final java.lang.reflect.Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            this.unsafe = theUnsafe.get(null);
            this.allocate = unsafeClass.getMethod("allocateInstance", Class.class);
            final Object leg = cellular.newInstance(0, 5, false, false);
            final Object model = build(1, leg, 2, leg);
            if (primary.get(model) != leg || secondary.get(model) != leg
                    || primarySub.getInt(model) != 1 || secondarySub.getInt(model) != 2) {
                throw new IllegalStateException("DualSim field write preflight");
            }
        } else {
            this.unsafe = null;
            this.allocate = null;
        }
    }

    /** Maps an adjusted copy back to its original model; copies are held weakly. */
    Object original(Object model) {
        // Pruning first keeps the list from holding entries whose copy has been collected.
        copies.removeIf(copy -> copy.adjusted.get() == null);
        for (Copy copy : copies) if (copy.adjusted.get() == model) return copy.original;
        return model;
    }

    private Object build(int primarySub, Object primary, int secondarySub, Object secondary) throws Exception {
        if (parse != null) {
            return parse.invoke(null, List.of(pair.newInstance(primarySub, primary), pair.newInstance(secondarySub, secondary)));
        }
        // allocateInstance skips every constructor, so any field other than the four written below
        // keeps its default value.
        final Object model = allocate.invoke(unsafe, dual);
        this.primarySub.setInt(model, primarySub);
        this.secondarySub.setInt(model, secondarySub);
        this.primary.set(model, primary);
        this.secondary.set(model, secondary);
        return model;
    }

    private static Field member(Class<?> owner, String name) throws Exception {
        return StackedSignalTargets.field(owner, name);
    }

    /**
     * Returns the source unchanged when a sub id is negative, both ids are equal, neither leg
     * changed, or the build returns null. Otherwise it returns a new or reused adjusted copy.
     */
    Object adjust(Object model, IntBinaryOperator adjuster) throws Exception {
        final Object source = original(model);
        if (source == null) return null;
        final Object primary = this.primary.get(source), secondary = this.secondary.get(source);
        final int primarySub = this.primarySub.getInt(source), secondarySub = this.secondarySub.getInt(source);
        if (primarySub < 0 || secondarySub < 0 || primarySub == secondarySub) return source;
        final Object newPrimary = cell(primary, primarySub, adjuster);
        final Object newSecondary = cell(secondary, secondarySub, adjuster);
        if (newPrimary == primary && newSecondary == secondary) return source;
        final Object rebuilt = build(primarySub, newPrimary, secondarySub, newSecondary);
        if (rebuilt == null) return source;
        // Reuse depends on the model's own equals, so an equal copy from the same source is
        // returned instead of a new one.
        for (Copy copy : copies) {
            final Object cached = copy.adjusted.get();
            if (copy.original == source && rebuilt.equals(cached)) return cached; // Reuse an equal adjusted copy.
        }
        copies.add(new Copy(new WeakReference<>(rebuilt), source));
        return rebuilt;
    }

    /**
     * Only legs of exactly the cell class are touched, and never during a carrier network change
     * or when levels is not 5 or 6. The adjuster gets (levels << 8) | level plus the sub id.
     * Example: levels 5, level 2 gives 0x502; a result of 0x503 masks to 3 and yields a new leg at
     * level 3. A result equal to the baseline or at or above levels keeps the source.
     */
    private Object cell(Object source, int subId, IntBinaryOperator adjuster) throws Exception {
        if (source == null || source.getClass() != cell) return source;
        final int levels = count.getInt(source);
        final int baseline = level.getInt(source);
        if (changing.getBoolean(source) || (levels != 5 && levels != 6)) return source;
        final int adjusted = adjuster.applyAsInt((levels << 8) | baseline, subId) & 0xff;
        return adjusted == baseline || adjusted < 0 || adjusted >= levels ? source
                : cellular.newInstance(adjusted, levels, exclamation.getBoolean(source), false);
    }

    private record Copy(WeakReference<Object> adjusted, Object original) {
    }
}
