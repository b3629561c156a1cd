/*
 * Looks up the payment and scan shortcuts that the target apps publish, caches their icons, and
 * launches them. TARGETS maps each action string to a package and shortcut ID. Both loadIcons and
 * open go through published, which queries LauncherApps for the current user and filters the
 * results with find. icon prefers the cached shortcut icon and otherwise builds a badged app icon,
 * and open converts the shortcut to a PendingIntent that it passes to Wire.openShortcut.
 */
package dev.local.sunwindowdemo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.ResultReceiver;
import android.view.Gravity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微信/支付宝快捷支付入口，通过宿主发布的快捷方式打开。
 */
public final class PaymentShortcuts {
    record Target(String action, String pkg, String shortcut) {}

    /**
     * Action strings must be unique, because target returns the first entry whose action matches.
     */
    static final List<Target> TARGETS = List.of(
            new Target(
                    "wechat-pay",
                    "com.tencent.mm",
                    "launch_type_offline_wallet"
            ),
            new Target(
                    "wechat-scan",
                    "com.tencent.mm",
                    "launch_type_scan_qrcode"
            ),
            new Target("alipay-pay", "com.eg.android.AlipayGphone", "1002"),
            new Target("alipay-scan", "com.eg.android.AlipayGphone", "1001")
    );

    // 按 action 缓存快捷方式图标的恒定态，每次使用时 newDrawable。
    private static final Map<String, Drawable.ConstantState> icons = new ConcurrentHashMap<>();

    static Target target(String action) {
        // Returns null for an unknown action, including null.
        return TARGETS.stream().filter(value -> value.action.equals(action))
                .findFirst().orElse(null);
    }

    /** 按包名、快捷 ID、当前用户与启用状态匹配快捷方式。 */
    static ShortcutInfo find(Target target, List<ShortcutInfo> values) {
        if (target == null || values == null) return null;
        for (ShortcutInfo value : values) {
            // A shortcut must match package, ID and current user and must be enabled; a disabled
            // match is skipped, and the scan continues through the list.
            if (value != null
                    && target.pkg.equals(value.getPackage())
                    && target.shortcut.equals(value.getId())
                    && android.os.Process.myUserHandle().equals(value.getUserHandle())
                    && value.isEnabled()) return value;
        }
        return null;
    }

    private static ShortcutInfo published(LauncherApps launcher, Target target) {
        // Queries dynamic, pinned and manifest shortcuts, so the ID is found however the app
        // publishes it.
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                .setPackage(target.pkg)
                .setShortcutIds(List.of(target.shortcut))
                .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
        return find(target, launcher.getShortcuts(query, android.os.Process.myUserHandle()));
    }

    /** 读取各快捷方式的图标并缓存其恒定态。 */
    static void loadIcons(Context context) {
        LauncherApps launcher = context.getSystemService(LauncherApps.class);
        for (Target target : TARGETS) {
            try {
                ShortcutInfo info = published(launcher, target);
                Drawable icon = info == null ? null
                        : launcher.getShortcutIconDrawable(info,
                        context.getResources().getDisplayMetrics().densityDpi);
                Drawable.ConstantState value =
                        icon == null ? null : icon.getConstantState();
                // A missing shortcut, a null icon or an icon without constant state all remove the
                // cached value, so icon falls back to the badge.
                if (value == null) {
                    // 没有可用图标时移除旧缓存。
                    icons.remove(target.action);
                    continue;
                }
                icons.put(target.action, value);
            } catch (RuntimeException ignored) {
                icons.remove(target.action);
            }
        }
    }

    /** 优先用缓存的快捷图标；否则用应用图标叠加右下角的徽标。 */
    static Drawable icon(Context context, Target target) {
        Drawable.ConstantState cached = icons.get(target.action);
        // Each call creates a new Drawable from the constant state and mutates it, so callers do
        // not share drawable state.
        if (cached != null) return cached.newDrawable(context.getResources()).mutate();
        try {
            Drawable base = AppCatalog.icon(
                    context,
                    target.pkg,
                    context.getPackageManager().getApplicationIcon(target.pkg)
            );
            // Resources come from the module package; inside another process, a package context
            // for Wire.PKG is created to load them.
            Context module = Wire.PKG.equals(context.getPackageName()) ? context
                    : context.createPackageContext(Wire.PKG, 0);
            // An action ending in "scan" takes the scan glyph, and any other action takes the
            // wallet glyph.
            Drawable glyph = module.getDrawable(target.action.endsWith("scan")
                    ? R.drawable.ic_quick_scan : R.drawable.ic_quick_wallet).mutate();
            glyph.setTint(0xFFFFFFFF);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor("com.tencent.mm".equals(target.pkg)
                    ? 0xFF07B75B : 0xFF1677FF);
            LayerDrawable badge = new LayerDrawable(new Drawable[]{
                    circle, new InsetDrawable(glyph, 0.15f)
            });
            LayerDrawable layered = new LayerDrawable(
                    new Drawable[]{base, badge}
            );
            // Layer 1 is the badge; at density 2.75 it is round(18 × 2.75) = round(49.5) = 50 px
            // square, placed at the bottom right over the app icon.
            int size = Math.round(18 * context.getResources().getDisplayMetrics().density);
            layered.setLayerSize(1, size, size);
            layered.setLayerGravity(1, Gravity.BOTTOM | Gravity.RIGHT);
            return layered;
        } catch (Exception ignored) {
            // Any failure, such as an app that is not installed or a missing module package, falls
            // back to the platform default app icon.
            return context.getDrawable(android.R.drawable.sym_def_app_icon);
        }
    }

    /** 通过宿主发布的快捷方式打开对应支付入口。 */
    public static void open(Context context, String action, ResultReceiver reply) {
        Target target = target(action);
        if (target == null) throw new IllegalArgumentException("payment shortcut");
        LauncherApps launcher = context.getSystemService(LauncherApps.class);
        ShortcutInfo info = published(launcher, target);
        if (info == null) throw new IllegalStateException("当前应用未提供此快捷入口");
        PendingIntent pending = launcher.getShortcutIntent(
                info.getPackage(), info.getId(), null, info.getUserHandle());
        // Only a PendingIntent that starts an activity is accepted; a null result or any other
        // kind throws.
        if (pending == null || !pending.isActivity()) {
            throw new IllegalStateException("快捷入口暂不可用");
        }
        // The last argument is true only for the first action in TARGETS.
        Wire.openShortcut(
                context, target.pkg, pending, reply, "wechat-pay".equals(target.action));
    }
}
