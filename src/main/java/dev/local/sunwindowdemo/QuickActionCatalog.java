/*
 * Defines the fixed quick actions, each an id, a label and an icon resource, in two orders:
 * ACTIONS for the general list, and WINDOW_ACTIONS, which puts payment and scan entries ahead of
 * it. A key is PREFIX plus an id; key builds it, and fromKey turns it back into an action by
 * searching the window list. icon first tries the payment path and otherwise loads the drawable
 * through the package context named by Wire.PKG. entries and described turn the lists into UI rows
 * and id/label pairs.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public final class QuickActionCatalog {
    static final String PREFIX = "quick:";
    private static final String CURRENT_ID = "current";
    /**
     * One instance sits in both lists; WINDOW_ACTIONS drops it from ACTIONS by CURRENT_ID, so it
     * appears once there, as the fifth entry.
     */
    private static final Action CURRENT_WINDOW = new Action(CURRENT_ID, "应用小窗", R.drawable.ic_quick_current);
    private static final List<Action> PRIMARY_WINDOW_ACTIONS = List.of(
            new Action("wechat-pay", "微信收付款", R.drawable.ic_quick_wallet),
            new Action("wechat-scan", "微信扫一扫", R.drawable.ic_quick_scan),
            new Action("alipay-pay", "支付宝付款码", R.drawable.ic_quick_wallet),
            new Action("alipay-scan", "支付宝扫一扫", R.drawable.ic_quick_scan),
            CURRENT_WINDOW);
    public static final List<Action> ACTIONS = List.of(
            new Action("dnd", "免打扰", R.drawable.ic_game_do_not_disturb_on),
            new Action("wifi", "Wi-Fi", R.drawable.ic_game_wifi),
            new Action("rotation", "旋转锁定", R.drawable.ic_game_screen_rotation),
            new Action("mute", "静音", R.drawable.ic_game_volume_off),
            new Action("screenshot", "截屏", R.drawable.ic_game_screenshot),
            new Action("record", "录屏", R.drawable.ic_game_screen_record),
            new Action("flashlight", "手电筒", R.drawable.ic_qs_flashlight),
            new Action("airplane", "飞行模式", R.drawable.ic_qs_airplane),
            CURRENT_WINDOW,
            new Action("autobrightness", "自动亮度", R.drawable.ic_game_brightness_6),
            new Action("batterysaver", "省电模式", R.drawable.ic_qs_battery_saver),
            new Action("darkmode", "深色模式", R.drawable.ic_qs_dark_mode));
    /**
     * The five primary entries come first, then the eleven other ACTIONS in their own order, for
     * sixteen entries in all.
     */
    public static final List<Action> WINDOW_ACTIONS = Stream.concat(
            PRIMARY_WINDOW_ACTIONS.stream(),
            ACTIONS.stream().filter(action -> !CURRENT_ID.equals(action.id()))).toList();

    private QuickActionCatalog() {}

    public record Action(String id, String label, int icon) {
        /**
         * Combines an int seed with the hashes of two objects, null counting as zero, by the usual
         * multiply-by-31 fold.
         */
        public static int hash(int seed, Object first, Object second) {
            return (((seed * 31) + Objects.hashCode(first)) * 31) + Objects.hashCode(second);
        }
    }

    /**
     * Picks a system accent tone by night mode: backgrounds use 800 when dark and 100 when light,
     * and foregrounds use 100 when dark and 700 when light, so the two are always far apart in
     * tone.
     */
    static int shortcutColor(Context context, boolean background) {
        boolean dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int resource = background
                ? (dark ? android.R.color.system_accent1_800 : android.R.color.system_accent1_100)
                : (dark ? android.R.color.system_accent1_100 : android.R.color.system_accent1_700);
        return context.getColor(resource);
    }

    /**
     * Searches only ACTIONS, so payment and scan ids return null here and need findWindow; an
     * unknown or null id also gives null.
     */
    public static Action find(String id) {
        for (Action action : ACTIONS) if (action.id().equals(id)) return action;
        return null;
    }

    public static Action findWindow(String id) {
        for (Action action : WINDOW_ACTIONS) if (action.id().equals(id)) return action;
        return null;
    }

    /**
     * Returns null for a null key or one without PREFIX; for example "quick:wifi" looks up "wifi"
     * in the window list.
     */
    static Action fromKey(String key) {
        return key != null && key.startsWith(PREFIX) ? findWindow(key.substring(PREFIX.length())) : null;
    }

    static boolean validKey(String key) { return fromKey(key) != null; }
    static String key(String id) { return PREFIX + id; }

    /**
     * Returns null when the drawable cannot be loaded, including when the package context cannot
     * be created, so callers must handle a missing icon.
     */
    public static Drawable icon(Context c, Action a) {
        var paymentTarget = PaymentShortcuts.target(a.id());
        if (paymentTarget != null) return PaymentShortcuts.icon(c, paymentTarget);
        try {
            Context module = Wire.PKG.equals(c.getPackageName())
                    ? c : c.createPackageContext(Wire.PKG, 0);
            return module.getDrawable(a.icon());
        } catch (Exception e) { return null; }
    }

    static AppList.QuickEntry entry(Context c, Action a) {
        return new AppList.QuickEntry(a.id(), a.label(), icon(c, a));
    }

    static List<AppList.QuickEntry> entries(Context c) {
        return WINDOW_ACTIONS.stream().map(action -> entry(c, action)).toList();
    }

    public static List<String[]> described() {
        return ACTIONS.stream().map(action -> new String[] { action.id(), action.label() }).toList();
    }
}
