/*
 * Hides the mobile signal icon slots in the status icon container while a Wi-Fi icon is shown.
 * install confirms class hierarchy, factory methods, field type and return types before hooking
 * onMeasure and onLayout, and removes any hooks placed so far if a check fails. update computes
 * the enabled state from the settings flag and slot-name resources. setEnabled requests layout on
 * every container seen so far. During each measure or layout pass, applyIconPolicy temporarily
 * adds the mobile slot names to the container's ignored set and then removes only what it added.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class WifiSignalVisibility {
	private static final String WIFI = "wifi", MOBILE = "mobile", STACKED_MOBILE = "stacked_mobile";
	/**
	 * The weak-keyed set lets containers recorded in the hook still be garbage collected.
	 */
	private static final Set<ViewGroup> CONTAINERS = Collections.newSetFromMap(new WeakHashMap<>());
	private static Field ignoredSlots;
	private static Method getSlot, isIconVisible, isIconBlocked;
	private static Class<?> wifiViewType;
	/**
	 * available becomes true only after both hooks are placed. enabled changes only through
	 * setEnabled.
	 */
	private static boolean available, enabled;

	private WifiSignalVisibility() {}

	// Hides the mobile slots while Wi-Fi is shown by marking them ignored during measure and layout.
	public static void install(XposedInterface module, ClassLoader loader, Consumer<String> note) {
		// Returns early if already installed, or on any SDK level other than the one this check
		// names.
		if (available || Build.VERSION.SDK_INT != 37) return;
		ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
		try {
			Class<?> container = Class.forName(
					"com.android.systemui.statusbar.phone.StatusIconContainer", false, loader);
			if (!ViewGroup.class.isAssignableFrom(container)) throw new NoSuchMethodException("status icon container");
			Class<?> icon = Class.forName("com.android.systemui.statusbar.StatusIconDisplayable", false, loader);
			Class<?> modern = loader.loadClass(
					"com.android.systemui.statusbar.pipeline.shared.ui.view.ModernStatusBarView");
			Class<?> stacked = loader.loadClass(
					"com.android.systemui.statusbar.pipeline.shared.ui.view.SingleBindableStatusBarComposeIconView");
			Class<?> wifiView = loader.loadClass(
					"com.android.systemui.statusbar.pipeline.wifi.ui.view.ModernStatusBarWifiView");
			Method wifiFactory = wifiView.getDeclaredMethod("constructAndBind", Context.class,
					String.class, loader.loadClass(
							"com.android.systemui.statusbar.pipeline.wifi.ui.viewmodel.LocationBasedWifiViewModel"));
			Class<?> mobileView = loader.loadClass(
					"com.android.systemui.statusbar.pipeline.mobile.ui.view.ModernStatusBarMobileView");
			Method mobileFactory = mobileView.getDeclaredMethod("constructAndBind", Context.class,
					loader.loadClass("com.android.systemui.statusbar.pipeline.mobile.ui.MobileViewLogger"),
					String.class, loader.loadClass(
							"com.android.systemui.statusbar.pipeline.mobile.ui.viewmodel.LocationBasedMobileViewModel"));
			// Every member lookup above must succeed, and these checks must all hold, before any
			// hook is placed.
			if (!icon.isAssignableFrom(modern) || !View.class.isAssignableFrom(modern)
					|| !modern.isAssignableFrom(wifiView) || !modern.isAssignableFrom(mobileView)
					|| !modern.isAssignableFrom(stacked)
					|| !isFactory(wifiFactory, wifiView) || !isFactory(mobileFactory, mobileView))
				throw new NoSuchMethodException("native Wi-Fi/mobile icon ABI");
			// Only instances of the Wi-Fi view class can count as the visible Wi-Fi icon in
			// hasVisibleWifi.
			wifiViewType = wifiView;
			// getMethod finds public methods, including inherited ones, on the displayable
			// interface.
			getSlot = icon.getMethod("getSlot");
			isIconVisible = icon.getMethod("isIconVisible");
			isIconBlocked = icon.getMethod("isIconBlocked");
			ignoredSlots = container.getDeclaredField("mIgnoredSlots");
			// Checking the field type here supports the unchecked Set cast in applyIconPolicy.
			if (!Set.class.isAssignableFrom(ignoredSlots.getType())) throw new NoSuchFieldException("ignored slots");
			ignoredSlots.setAccessible(true);
			Method measure = container.getDeclaredMethod("onMeasure", int.class, int.class);
			Method layout = container.getDeclaredMethod("onLayout", boolean.class, int.class, int.class, int.class, int.class);
			if (getSlot.getReturnType() != String.class || isIconVisible.getReturnType() != boolean.class
					|| isIconBlocked.getReturnType() != boolean.class
					|| measure.getReturnType() != void.class || layout.getReturnType() != void.class)
				throw new NoSuchMethodException("status icon ABI");
			hooks.add(module.hook(measure).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
					.intercept(WifiSignalVisibility::applyIconPolicy));
			hooks.add(module.hook(layout).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
					.intercept(WifiSignalVisibility::applyIconPolicy));
			available = true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			// Unhooks whatever was placed before the failure, so the feature stays fully off.
			for (XposedInterface.HookHandle hook : hooks) try { hook.unhook(); } catch (RuntimeException ignored) {}
			note.accept("WIFI_SIGNAL_VISIBILITY_UNAVAILABLE " + failure.getClass().getSimpleName());
		}
	}

	private static boolean isFactory(Method method, Class<?> result) {
		return Modifier.isStatic(method.getModifiers()) && method.getReturnType() == result;
	}

	static void update(Context context, boolean value, boolean legacy) {
		// Enabling needs install success and the settings flag. It also needs either the legacy
		// argument or all three slot strings matching; for example, a missing status_bar_mobile
		// resource (id 0) keeps the feature off.
		setEnabled(available && value && (legacy || (matchesSlot(context, WIFI)
				&& matchesSlot(context, MOBILE) && matchesSlot(context, STACKED_MOBILE))));
	}

	private static boolean matchesSlot(Context context, String slot) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier("status_bar_" + slot, "string", "android");
		// The resource text must equal the slot name, so that the names added to the ignored set
		// match the slots the host uses.
		return id != 0 && slot.equals(resources.getString(id));
	}

	static void setEnabled(boolean value) {
		// Returns when nothing changes, which avoids needless relayouts.
		if (!available || enabled == value) return;
		enabled = value;
		for (ViewGroup container : CONTAINERS) container.requestLayout();
	}

	private static Object applyIconPolicy(XposedInterface.Chain chain) throws Throwable {
		ViewGroup container = (ViewGroup) chain.getThisObject();
		// Containers are recorded even while disabled, so enabling later can request their layout.
		CONTAINERS.add(container);
		if (!enabled) return chain.proceed();
		@SuppressWarnings("unchecked")
		Set<String> ignored = (Set<String>) ignoredSlots.get(container);
		// Only a visible, unblocked Wi-Fi icon hides the mobile slots for this pass.
		if (ignored != null && !ignored.contains(WIFI) && hasVisibleWifi(container)) {
			// Set.add returns false when the host had already ignored the slot. Only entries added
			// here are removed, so ignores set by the host survive.
			boolean addedMobile = ignored.add(MOBILE);
			boolean addedStacked = false;
			try {
				// This add sits inside the try, so the mobile entry is removed again even if it
				// throws.
				addedStacked = ignored.add(STACKED_MOBILE);
				return chain.proceed();
			} finally {
				if (addedMobile) ignored.remove(MOBILE);
				if (addedStacked) ignored.remove(STACKED_MOBILE);
			}
		}
		return chain.proceed();
	}

	private static boolean hasVisibleWifi(ViewGroup container) throws ReflectiveOperationException {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// A child counts only if it is visible, is a Wi-Fi view, reports the wifi slot, is
			// icon-visible and is not blocked.
			if (child.getVisibility() == View.VISIBLE && wifiViewType.isInstance(child)
					&& WIFI.equals(getSlot.invoke(child)) && Boolean.TRUE.equals(isIconVisible.invoke(child))
					&& Boolean.FALSE.equals(isIconBlocked.invoke(child))) return true;
		}
		return false;
	}
}
