/*
 * Rescales status bar icons through a hook on StatusBarIconView.onDraw. Notification icons use the
 * notifications percent and icons in slots accepted by ShadePolicy.systemSlot use the system
 * percent, while bundle icons and other slots draw unchanged. set, called after settings load,
 * stores new percents and invalidates every remembered view so it redraws with them.
 */
package dev.local.sunwindowdemo.features.shade;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Temporarily scales mIconScale while onDraw runs, restoring it afterwards.
public final class StatusIconScale {
	private static final List<WeakReference<ImageView>> views = new ArrayList<>();
	/**
	 * Both percents default to 100, meaning no change. set writes them and the draw hook reads
	 * them.
	 */
	private static volatile int notifications = 100, system = 100;

	private StatusIconScale() {}

	public static void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
		Class<?> type = Class.forName("com.android.systemui.statusbar.StatusBarIconView", false, loader);
		// All four fields are resolved before hooking, so a missing one throws and no hook is
		// placed.
		Field notification = field(type, "mNotification"), bundle = field(type, "mBundleEntry");
		Field slot = field(type, "mSlot"), scale = field(type, "mIconScale");
		module.hook(type.getDeclaredMethod("onDraw", Canvas.class))
				.setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
					ImageView view = (ImageView) chain.getThisObject();
					if (bundle.get(view) != null) return chain.proceed(); // Bundle icons stay unscaled.
					// A non-null notification selects the notification percent. Otherwise the slot
					// must be a system slot, or the icon draws normally.
					boolean notice = notification.get(view) != null;
					if (!notice && !ShadePolicy.systemSlot((String) slot.get(view))) return chain.proceed();
					// Views are remembered before the 100% shortcut, so a later set can still
					// invalidate one that is currently unscaled.
					remember(view);
					int percent = notice ? notifications : system;
					if (percent == 100) return chain.proceed();
					// The multiplier is computed from the unmodified scale and then applied to it.
					float original = scale.getFloat(view), adjusted = multiplier(view, original, percent);
					try {
						scale.setFloat(view, original * adjusted);
						return chain.proceed();
					} finally {
						// The finally block restores the field even if drawing throws, so the
						// adjusted value exists only during this one draw.
						scale.setFloat(view, original);
					}
				});
	}

	private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void remember(ImageView view) {
		for (Iterator<WeakReference<ImageView>> it = views.iterator(); it.hasNext(); ) {
			ImageView old = it.next().get();
			if (old == null) it.remove(); else if (old == view) return;
		}
		views.add(new WeakReference<>(view));
	}

	static void set(int notificationPercent, int systemPercent) {
		notifications = ShadePolicy.iconScale(notificationPercent);
		system = ShadePolicy.iconScale(systemPercent);
		for (Iterator<WeakReference<ImageView>> it = views.iterator(); it.hasNext(); ) {
			ImageView view = it.next().get();
			// Invalidating makes each live view redraw through the hook with the new percents.
			if (view == null) it.remove(); else view.invalidate();
		}
	}

	// Maps the drawable bounds into view space to compute the scale multiplier.
	private static float multiplier(ImageView view, float nativeScale, int percent) {
		Drawable drawable = view.getDrawable();
		// An icon without a drawable keeps its scale.
		if (drawable == null) return 1F;
		RectF bounds = new RectF(drawable.getBounds());
		// The image matrix maps drawable bounds into view coordinates. They are compared with the
		// content box, which is the view size minus padding.
		view.getImageMatrix().mapRect(bounds);
		return ShadePolicy.multiplier(percent, bounds.width() * nativeScale,
				bounds.height() * nativeScale,
				view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
				view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
	}
}
