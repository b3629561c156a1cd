/*
 * Produces, checks and applies a versioned JSON backup of the settings kept in several
 * SharedPreferences files, one file per schema group. export reads every stored key listed in
 * SCHEMA, runs it through the same Field validators that parse uses, and writes a root object
 * holding version, module and groups. read and parse bring bytes back through a strict pre-scan, a
 * bounded JsonReader pass and per-field checks, and the result is an immutable Snapshot. restore
 * writes each snapshot group over its store, rolls every attempted group back if any write fails,
 * and then tells the affected components that values changed.
 */
package dev.local.sunwindowdemo.core.backup;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.UserManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import dev.local.sunwindowdemo.QuickActionCatalog;
import dev.local.sunwindowdemo.Rules;
import dev.local.sunwindowdemo.core.LauncherTargets;
import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.features.background.BackgroundPolicy;
import dev.local.sunwindowdemo.features.background.BackgroundStore;
import dev.local.sunwindowdemo.features.barrage.BarrageStore;
import dev.local.sunwindowdemo.features.callblocking.CallBlockingRules;
import dev.local.sunwindowdemo.features.callblocking.CallBlockingStore;
import dev.local.sunwindowdemo.features.darkaod.DarkAodStore;
import dev.local.sunwindowdemo.features.iconlayers.IconLayerStore;
import dev.local.sunwindowdemo.features.motion.MotionStore;
import dev.local.sunwindowdemo.features.navbar.NavbarProvider;
import dev.local.sunwindowdemo.features.shade.ShadeStore;
import dev.local.sunwindowdemo.features.smsblocking.SmsBlockingRules;
import dev.local.sunwindowdemo.features.smsblocking.SmsBlockingStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Strict schema-bound versioned JSON backup of the module settings. */
public final class SettingsBackup {
    /**
     * Hard size limit in bytes, applied to the encoded export, to the bytes read from a stream,
     * and to the length of text that strictJson accepts.
     */
    public static final int MAX_BYTES = 1024 * 1024;
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String MODULE = "dev.nativecomplements.module";
    /**
     * Shared by every boolean field and by the flag checks in backgroundRules. Its type tag "bool"
     * makes Field.read use getBoolean, and the value passes through unchanged.
     */
    private static final Field BOOL = new Field("bool", value -> {
        if (!(value instanceof Boolean)) throw invalid("需要布尔值");
        return value;
    });
    /**
     * Maps group name, which is also the SharedPreferences file name, to key and Field. The maps
     * are LinkedHashMaps, so this order sets the group and key order in exported JSON.
     */
    private static final Map<String, Map<String, Field>> SCHEMA = schema();

    /**
     * Holds only values that have already passed validation, typed as Boolean, Integer, Float,
     * String or Set of String. Those are the types replace knows how to write.
     */
    public static final class Snapshot {
        private final Map<String, Map<String, Object>> groups;
        /**
         * Copies both map levels into unmodifiable maps, so a caller cannot change a snapshot
         * after parse has validated it.
         */
        private Snapshot(Map<String, Map<String, Object>> source) {
            Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> group : source.entrySet()) {
                Map<String, Object> entries = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : group.getValue().entrySet()) {
                    Object value = entry.getValue();
                    // Set values are copied and wrapped as well, because an unmodifiable outer map
                    // would still let the shared set be changed. The cast holds because packages()
                    // always builds Sets of Strings.
                    if (value instanceof Set<?>) value = Collections.unmodifiableSet(new LinkedHashSet<>((Set<String>) value));
                    entries.put(entry.getKey(), value);
                }
                copy.put(group.getKey(), Collections.unmodifiableMap(entries));
            }
            groups = Collections.unmodifiableMap(copy);
        }
        public int groupCount() { return groups.size(); }
        /**
         * Counts the keys present across all groups, so a field missing from the backup adds
         * nothing. For example, corner with 3 keys and dark_aod with 2 keys gives 5.
         */
        public int settingCount() { return groups.values().stream().mapToInt(Map::size).sum(); }
    }

    /**
     * Thrown by restore only after every write has committed, so the stored values are already the
     * restored ones and only the change notifications failed.
     */
    public static final class NotificationException extends IllegalStateException {
        private NotificationException(Throwable cause) {
            super("设置已保存，但宿主刷新未完成，请重新打开相关功能页面", cause);
        }
    }

    private SettingsBackup() {}

    /**
     * Runs under the same lock as restore, so it never reads a store halfway through a restore in
     * this process. A key missing from storage is left out of the output rather than written with
     * a default value.
     */
    public static byte[] export(Context context) {
        Context app = ownContext(context);
        synchronized (app) {
            // Fails when the corner store lacks "enabled", so an export is never taken before the
            // corner settings exist.
            requireWindowInitialized(app);
            BarrageStore.read(app);
            Map<String, Object> groups = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Field>> group : SCHEMA.entrySet()) {
                SharedPreferences prefs = prefs(app, group.getKey());
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, Field> field : group.getValue().entrySet()) {
                    // Field.read's default values are never used here, because only keys that are
                    // present get read.
                    if (prefs.contains(field.getKey())) {
                        Object value = field.getValue().read(prefs, field.getKey());
                        // jsonValue turns stored numbers into JsonNumber and sets into lists, so
                        // the validators see the same shapes that parse would give them. A stored
                        // value that a later parse would reject therefore stops the export now.
                        values.put(field.getKey(), field.getValue().validate(jsonValue(value)));
                    }
                }
                // Each group gets the same cross-field check as parse, so an export never contains
                // labels without matching targets.
                validateGroup(group.getKey(), values);
                groups.put(group.getKey(), values);
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("version", 1);
            root.put("module", MODULE);
            root.put("groups", groups);
            // A group with no stored keys is still written as an empty object. Restoring that
            // backup clears every schema key in that group's store.
            byte[] bytes = json(root).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) throw invalid("备份超过 1 MiB");
            return bytes;
        }
    }

    /**
     * Reads at most MAX_BYTES + 1 bytes. One byte over the limit is enough to report a backup as
     * too large without buffering the rest of the stream.
     */
    public static Snapshot read(InputStream input) throws IOException {
        if (input == null) throw new IOException("无法读取备份");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            // At the top of the loop output.size() is never above MAX_BYTES, so the requested
            // length is always at least 1. For example, with 1,048,570 bytes already buffered,
            // only 7 more are asked for.
            int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - output.size()));
            if (read == -1) break;
            // Some streams return 0 without reaching the end. A single-byte read either makes
            // progress or reports the end, so the loop cannot spin without moving forward.
            if (read == 0) { int one = input.read(); if (one == -1) break; output.write(one); }
            else output.write(buffer, 0, read);
            if (output.size() > MAX_BYTES) throw new IOException("备份超过 1 MiB");
        }
        return parse(output.toByteArray());
    }

    /**
     * Checks in this order: byte size, strict UTF-8, strict JSON, root shape, then each group and
     * field against SCHEMA. Any failure throws an IllegalArgumentException and no partial Snapshot
     * is returned.
     */
    public static Snapshot parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) throw invalid("备份大小无效（最多 1 MiB）");
        String text;
        try {
            // REPORT makes a malformed byte sequence throw instead of being replaced silently with
            // U+FFFD.
            text = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("备份不是有效 UTF-8", e);
        }
        Map<String, Object> root = object(strictJson(text));
        // keys rejects extra root fields and the size check requires all three. integer(…, 1, 1)
        // accepts only the exact token 1, so "1.0" or a string "1" fails.
        keys(root, Set.of("version", "module", "groups"));
        if (root.size() != 3 || integer(root.get("version"), 1, 1) != 1 || !MODULE.equals(root.get("module"))) {
            throw invalid("不支持的备份版本或模块");
        }
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        // A backup may list only some groups. Groups it does not list are left untouched by
        // restore.
        for (Map.Entry<String, Object> group : object(root.get("groups")).entrySet()) {
            Map<String, Field> fields = SCHEMA.get(group.getKey());
            if (fields == null) throw invalid("未知设置组: " + group.getKey());
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> item : object(group.getValue()).entrySet()) {
                Field field = fields.get(item.getKey());
                if (field == null) throw invalid("未知设置键: " + group.getKey() + "/" + item.getKey());
                // Values are replaced by what the validator returns, so JsonNumber becomes Integer
                // or Float and a JSON array becomes a LinkedHashSet where the field needs it.
                values.put(item.getKey(), field.validate(item.getValue()));
            }
            validateGroup(group.getKey(), values);
            groups.put(group.getKey(), values);
        }
        return new Snapshot(groups);
    }

    /**
     * Each listed group is written as a whole: every schema key in it is removed, then the
     * snapshot's values are written. This replaces the group's settings and does not merge them.
     * Writes across separate preference files are not atomic, so failure handling depends on
     * rollback.
     */
    public static void restore(Context context, Snapshot snapshot) {
        Context app = ownContext(context);
        if (snapshot == null) throw invalid("缺少备份");
        synchronized (app) {
            // Only the corner group lives in credential-protected storage, and only it needs the
            // initialization check.
            if (snapshot.groups.containsKey("corner")) requireWindowInitialized(app);
            Map<String, SharedPreferences> stores = new LinkedHashMap<>();
            Map<String, Map<String, Object>> before = new LinkedHashMap<>();
            // Records the current values of every group that will be touched, using the same raw
            // typed reads as Field.read. These records are what rollback writes back.
            for (String group : snapshot.groups.keySet()) {
                SharedPreferences prefs = prefs(app, group);
                Map<String, Object> old = new LinkedHashMap<>();
                for (Map.Entry<String, Field> field : SCHEMA.get(group).entrySet()) {
                    if (prefs.contains(field.getKey())) old.put(field.getKey(), field.getValue().read(prefs, field.getKey()));
                }
                // "migrated" is not a schema key, but replace clears it for barrage, so its old
                // value must also be recorded in order to survive a rollback.
                if (group.equals("barrage") && prefs.contains("migrated")) old.put("migrated", prefs.getBoolean("migrated", false));
                stores.put(group, prefs); before.put(group, old);
            }
            List<String> attempted = new ArrayList<>();
            try {
                for (Map.Entry<String, Map<String, Object>> group : snapshot.groups.entrySet()) {
                    // The group is added before it is written, so a group whose own commit failed,
                    // or that threw partway through, is also rolled back.
                    attempted.add(group.getKey());
                    Map<String, Object> values = new LinkedHashMap<>(group.getValue());
                    // An absent longBackWindow becomes an explicit false rather than having no
                    // stored key.
                    if (group.getKey().equals("corner")) values.putIfAbsent("longBackWindow", false);
                    // A restored barrage store is always marked migrated, whatever it held before.
                    if (group.getKey().equals("barrage")) values.put("migrated", true);
                    if (!replace(stores.get(group.getKey()), group.getKey(), values)) throw new IllegalStateException("设置写入失败: " + group.getKey());
                }
            } catch (RuntimeException e) {
                IllegalStateException failure = new IllegalStateException("恢复失败，已尝试回滚；跨设置存储不保证原子性", e);
                // Rolls back in reverse order of writing. Each rollback failure is attached as a
                // suppressed exception, so one failing store does not stop the others from being
                // restored.
                for (int i = attempted.size() - 1; i >= 0; i--) {
                    String group = attempted.get(i);
                    try {
                        if (!replace(stores.get(group), group, before.get(group))) failure.addSuppressed(new IllegalStateException("回滚写入失败: " + group));
                    } catch (RuntimeException rollback) { failure.addSuppressed(rollback); }
                }
                throw failure;
            }
            // Notifications run only after every write has succeeded. Each group is still notified
            // when an earlier one fails, and all failures are gathered into one exception.
            RuntimeException firstNotificationFailure = null;
            for (String group : snapshot.groups.keySet()) {
                try { notifyChanged(app, group); }
                catch (RuntimeException e) {
                    if (firstNotificationFailure == null) firstNotificationFailure = e;
                    else firstNotificationFailure.addSuppressed(e);
                }
            }
            if (firstNotificationFailure != null) throw new NotificationException(firstNotificationFailure);
        }
    }

    /**
     * Accepts only a context whose package and application package are both this app's and whose
     * application uid is the calling process uid. The returned application context is also the
     * object that export and restore lock on.
     */
    private static Context ownContext(Context context) {
        if (context == null) throw new SecurityException("缺少应用上下文");
        Context app = context.getApplicationContext();
        // A device-protected context is refused, because the corner store must be opened from
        // credential-protected storage.
        if (app == null || context.isDeviceProtectedStorage() || app.isDeviceProtectedStorage() ||
                !ModuleIdentity.CURRENT.packageName().equals(context.getPackageName()) || !ModuleIdentity.CURRENT.packageName().equals(app.getPackageName()) ||
                app.getApplicationInfo().uid != android.os.Process.myUid()) {
            throw new SecurityException("仅模块自身已解锁的管理界面可备份设置");
        }
        UserManager users = app.getSystemService(UserManager.class);
        // Credential-protected preferences cannot be opened until the user has unlocked the
        // device, so a locked user is refused here before any store is touched.
        if (users == null || !users.isUserUnlocked()) throw new IllegalStateException("请先解锁当前用户");
        return app;
    }

    private static void requireWindowInitialized(Context context) {
        SharedPreferences prefs = prefs(context, "corner");
        // The management UI writes "enabled" when it initializes the corner settings.
        if (!prefs.contains("enabled")) throw new IllegalStateException("请先打开管理界面完成设置初始化");
        // The result is discarded. SharedPreferences.getBoolean throws ClassCastException when the
        // stored "enabled" is not a boolean, so a key of the wrong type also fails here.
        prefs.getBoolean("enabled", false);
    }

    /**
     * The group name is used directly as the preferences file name.
     */
    private static SharedPreferences prefs(Context context, String group) {
        // Corner settings use credential-protected storage; every other group uses device-protected storage.
        Context target = group.equals("corner") ? context : context.createDeviceProtectedStorageContext();
        return target.getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    /**
     * Removals and puts share one Editor, and commit applies them together. A key present in
     * SCHEMA but absent from values ends up deleted, and a key outside SCHEMA other than barrage's
     * "migrated" is kept.
     */
    private static boolean replace(SharedPreferences prefs, String group, Map<String, Object> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SCHEMA.get(group).keySet()) editor.remove(key);
        if (group.equals("barrage")) editor.remove("migrated");
        for (Map.Entry<String, Object> item : values.entrySet()) {
            Object value = item.getValue();
            if (value instanceof Boolean bool) editor.putBoolean(item.getKey(), bool);
            else if (value instanceof Integer number) editor.putInt(item.getKey(), number);
            else if (value instanceof Float number) editor.putFloat(item.getKey(), number);
            else if (value instanceof String string) editor.putString(item.getKey(), string);
            else if (value instanceof Set<?> raw) {
                Set<String> set = new LinkedHashSet<>();
                // Each element is cast one at a time. Snapshot values and values read back from
                // storage both hold only Strings.
                for (Object entry : raw) set.add((String) entry);
                editor.putStringSet(item.getKey(), set);
            } else throw invalid("无效偏好类型");
        }
        // Returns commit's boolean. restore treats false as a failed write and starts rollback.
        return editor.commit();
    }

    /**
     * Maps each group to the broadcasts or content URI notifications that tell listeners its
     * values changed. Only SCHEMA group names reach this switch, so the default branch is not
     * reached from restore.
     */
    private static void notifyChanged(Context c, String group) {
        switch (group) {
            case "corner" -> broadcast(c, "dev.nativecomplements.module.SETTINGS_CHANGED", SYSTEM_UI);
            case "dark_aod" -> c.getContentResolver().notifyChange(DarkAodStore.URI, null);
            case "navbar_immersive" -> c.getContentResolver().notifyChange(NavbarProvider.URI, null);
            // The shade group has the most listeners: two content URIs, the system UI, every
            // package returned by LauncherTargets.targets, and IconLayerStore.refresh. If an
            // earlier step throws, the later ones in this case do not run.
            case "landscape_shade" -> {
                c.getContentResolver().notifyChange(ShadeStore.CALL_REFRESH_URI, null);
                c.getContentResolver().notifyChange(Uri.parse("content://" + MODULE + ".shade/app_volume"), null);
                broadcast(c, "dev.nativecomplements.module.SHADE_CHANGED", SYSTEM_UI);
                for (String launcher : LauncherTargets.targets(c)) {
                    broadcast(c, "dev.nativecomplements.module.SHADE_CHANGED", launcher);
                }
                IconLayerStore.refresh(c);
                c.getContentResolver().notifyChange(Uri.parse("content://" + MODULE + ".shade/outdoor-refresh"), null);
            }
            case "edge_touch" -> broadcast(c, "dev.nativecomplements.module.EDGE_TOUCH_CHANGED", SYSTEM_UI);
            case "game_mode" -> {
                broadcast(c, "dev.nativecomplements.module.GAMEMODE_CHANGED", SYSTEM_UI);
                broadcast(c, "dev.nativecomplements.module.BARRAGE_CHANGED", SYSTEM_UI);
            }
            case "barrage" -> broadcast(c, "dev.nativecomplements.module.BARRAGE_CHANGED", SYSTEM_UI);
            case "suggestions" -> broadcast(c, "dev.nativecomplements.module.SUGGESTIONS_CHANGED", SYSTEM_UI);
            case "motion_access" -> c.getContentResolver().notifyChange(MotionStore.URI, null);
            case "background_management" -> c.getContentResolver().notifyChange(BackgroundStore.URI, null);
            case "icon_layers" -> IconLayerStore.refresh(c);
            case "call_blocking" -> c.getContentResolver().notifyChange(CallBlockingStore.CONFIG_URI, null);
            case "sms_blocking" -> c.getContentResolver().notifyChange(SmsBlockingStore.CONFIG_URI, null);
            default -> throw invalid("未知设置组");
        }
    }

    /**
     * Sends an explicit broadcast to a single package with no receiver permission. The
     * share-identity option lets the receiver identify the sending app.
     */
    private static void broadcast(Context context, String action, String targetPackage) {
        context.sendBroadcast(
                new Intent(action).setPackage(targetPackage),
                null,
                BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true)
                        .toBundle());
    }

    /**
     * Integer field: accepts only an integral JSON token in [min, max] and returns an Integer.
     */
    private static Field number(int min, int max) {
        return new Field("int", value -> integer(value, min, max));
    }

    /**
     * Float field: range checks use exact decimal values, so a bound is never widened or narrowed
     * by double rounding.
     */
    private static Field decimal(float min, float max) {
        return new Field("float", value -> {
            if (!(value instanceof JsonNumber n)) throw invalid("需要数字");
            float result;
            try {
                BigDecimal number = new BigDecimal(n.raw);
                // Bounds go through Float.toString, so min 0f and max 5f compare as 0.0 and 5.0.
                // "5.0000001" is then rejected even though it would round to 5f.
                if (number.compareTo(new BigDecimal(Float.toString(min))) < 0 ||
                        number.compareTo(new BigDecimal(Float.toString(max))) > 0) {
                    throw invalid("数字超出范围");
                }
                result = number.floatValue();
                // Rejects a nonzero value that becomes 0f as a float. For example "1e-50" lies
                // inside [0, 1] but floatValue gives 0, so it fails rather than being stored as
                // zero.
                if (!Float.isFinite(result) || result == 0f && number.signum() != 0) {
                    throw invalid("数字超出浮点范围");
                }
            } catch (NumberFormatException e) { throw invalid("无效数字"); }
            return result;
        });
    }

    /**
     * String field: 131072 UTF-16 units at most with no lone surrogates, after which the given
     * Check runs on the same string.
     */
    private static Field string(Check check) { return new Field("string", value -> check.validate(text(value, 131072))); }
    /**
     * Set field: a JSON array of at most max package names with no duplicates, returned as an
     * insertion-ordered LinkedHashSet.
     */
    private static Field packages(int max) {
        return new Field("set", value -> {
            Set<String> set = new LinkedHashSet<>();
            for (Object item : array(value, max)) if (!set.add(packageName(item))) throw invalid("重复包名");
            return set;
        });
    }
    /**
     * Matching is exact and case-sensitive. "Left" fails where only "left" is allowed.
     */
    private static Field choice(String... choices) {
        return string(value -> { if (!Set.of(choices).contains(value)) throw invalid("未知枚举值"); return value; });
    }
    /**
     * Comma-separated string field. The empty string means an empty list. Items are either package
     * names or quick action ids of 1 to 32 characters from [a-z0-9].
     */
    private static Field csv(int maxItems, boolean quickAction) {
        return string(value -> {
            String raw = (String) value;
            if (raw.isEmpty()) return raw;
            // The -1 limit keeps trailing empty items, so "a," splits into "a" and "". The empty
            // item then fails its check instead of being dropped silently.
            String[] items = raw.split(",", -1);
            if (items.length > maxItems) throw invalid("列表过长");
            Set<String> seen = new LinkedHashSet<>();
            for (String item : items) {
                if (quickAction) {
                    if (item.length() > 32 || !item.matches("[a-z0-9]+")) throw invalid("无效快捷操作");
                } else packageName(item);
                if (!seen.add(item)) throw invalid("重复列表项");
            }
            return raw;
        });
    }

    /**
     * A string field whose content must itself be strict JSON that passes innerValidator. The
     * original string is stored and exported unchanged, not the parsed tree.
     */
    private static Field structured(Check innerValidator) {
        return string(value -> { innerValidator.validate(strictJson((String) value)); return value; });
    }

    /**
     * Builds the whole schema once at class load. Shade fields are added at several points, and
     * their insertion order is the order in which they are exported.
     */
    private static Map<String, Map<String, Field>> schema() {
        Map<String, Map<String, Field>> groups = new LinkedHashMap<>();
        Map<String, Field> corner = group(groups, "corner");
        bools(corner, "longBackWindow", "hideTopHint", "landscape", "keyboard", "hideRecents", "autoMinimizeOnOpen",
                "endOnClose", "keepEdgeAwake", "doubleClose", "contactSwitch", "notificationWindow",
                "landscapeShareWindow", "swipeMini", "swipeMiniHint", "showHeat", "menuBlur");
        corner.put("heat", number(36, 72)); corner.put("distance", number(24, 100));
        corner.put("selectionDistance", number(50, 100)); corner.put("radius", number(120, 260));
        corner.put("icon", number(32, 56)); corner.put("fanCount", number(1, 5));
        corner.put("windowDim", number(0, 100));
        corner.put("apps", csv(12, false));
        corner.put("targets", structured(SettingsBackup::targets));
        corner.put("targetLabels", structured(SettingsBackup::labels));
        corner.put("blocked", packages(512));
        corner.put("windowExcludedPackages", packages(512));

        Map<String, Field> dark = group(groups, "dark_aod"); bools(dark, "enabled"); dark.put("dark_lux", decimal(0f, 5f));
        Map<String, Field> shade = group(groups, "landscape_shade");
        bools(shade, "enabled", "signal_display", "merge_signal_icons", "drawer_monet", "cover_monet",
                "desktop_double_tap_sleep", "lockscreen_double_tap_sleep", "floating_call_refresh",
                "app_volume", "app_volume_percentage");
        shade.put("status_bar_offset", number(-32, 32)); shade.put("notification_icon_scale", number(80, 120));
        shade.put("system_icon_scale", number(80,120));
        bools(shade, "hide_udfps_background", "hide_udfps_foreground"); shade.put("udfps_size", number(50, 200));
        Map<String, Field> navbar = group(groups, "navbar_immersive");
        bools(navbar, "enabled", "bottom_style"); navbar.put("handle_width_percent", number(10,75));
        navbar.put("handle_height_dp", number(0,6));
        navbar.put("landscape_idle_opacity", number(0,100)); navbar.put("landscape_active_opacity", number(0,100));
        shade.put("qs_brightness_visibility", number(0, 2)); shade.put("qs_brightness_bottom", number(0, 1));
        shade.put("qs_adaptive_brightness_shortcut", number(0, 1)); shade.put("qs_media_slider", number(0, 1));
        shade.put("qs_volume_compact", number(0, 1)); shade.put("qs_slider_layout", number(0, 1));
        shade.put("qs_volume_unmute", number(1, 100));

        Map<String, Field> edge = group(groups, "edge_touch"); bools(edge, "enabled", "left_enabled", "right_enabled");
        edge.put("left_width_dp", number(1, 48)); edge.put("right_width_dp", number(1, 48));
        edge.put("height_percent", number(20, 100)); edge.put("position_percent", number(0, 100));
        edge.put("corner_dp", number(0, 64));

        Map<String, Field> game = group(groups, "game_mode");
        bools(game, "enabled", "panel", "brightness", "corner_rejection", "corner_show_regions");
        // All three side keys share one set of allowed values, but each gets its own Field.
        for (String side : new String[]{"side", "handle_side_landscape", "handle_side_portrait"}) game.put(side, choice("left", "right"));
        game.put("handle_position_landscape", decimal(0f, 1f)); game.put("handle_position_portrait", decimal(0f, 1f));
        game.put("corner_radius_percent", decimal(0f, 100f)); game.put("apps", packages(512)); game.put("games", packages(512));
        game.put("quick_apps", csv(512, false)); game.put("quick", csv(12, true));

        Map<String, Field> barrage = group(groups, "barrage"); bools(barrage, "enabled");
        // Range 0 to 5 first, then only 0, 3 or 5 pass. For example 4 is inside the range but
        // rejected.
        barrage.put("lines", new Field("int", value -> { int n = integer(value, 0, 5); if (n != 0 && n != 3 && n != 5) throw invalid("无效弹幕行数"); return n; }));
        // Accepts any int whose top byte is 0xFF, which means only negative ints. For example
        // 0xFF112233 is stored as -15654349 and passes, while 0x00112233 fails.
        barrage.put("color", new Field("int", value -> { int color = integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE); if ((color >>> 24) != 0xFF) throw invalid("弹幕颜色必须不透明"); return color; }));
        barrage.put("speed", number(40, 240)); barrage.put("size", number(12, 32));

        Map<String, Field> suggestion = group(groups, "suggestions");
        bools(suggestion, "enabled", "torch", "bluetooth", "headset_volume", "otp", "links", "maps", "awake", "hide_sms", "window", "rotate", "right");
        suggestion.put("headset_volume_limit", number(1, 150)); suggestion.put("headset_volume_percent", number(1, 100));
        suggestion.put("delay", number(50, 500)); suggestion.put("duration", number(5, 300));
        // Empty string means no app is chosen. Any other value must be a valid package name.
        suggestion.put("size", number(32, 80)); suggestion.put("bluetooth_app", string(value -> ((String) value).isEmpty() ? value : packageName(value)));

        Map<String, Field> motion = group(groups, "motion_access");
        bools(motion, "enabled");
        motion.put("default_mode", number(0, 2));
        // A JSON object of up to 300 package names, each mapped to an integer mode from 0 to 2.
        motion.put("rules", structured(value -> {
            Map<String, Object> rules = packageMap(value, 300);
            for (Object mode : rules.values()) integer(mode, 0, 2);
            return value;
        }));
        bools(shade, "outdoor_refresh_enabled");
        shade.put("outdoor_refresh_trigger", choice("MANUAL", "BRIGHTNESS", "LIGHT"));
        shade.put("outdoor_refresh_brightness", number(1, 100));
        shade.put("outdoor_refresh_light", number(100, 30_000));

        Map<String, Field> background = group(groups, "background_management");
        bools(background, "enabled", "autostart_enabled", "background_wake_locks_enabled");
        background.put("rules", structured(SettingsBackup::backgroundRules));
        background.put("background_wake_locks", structured(SettingsBackup::wakeLocks));

        Map<String, Field> icons = group(groups, "icon_layers");
        bools(icons, "enabled", "notifications"); icons.put("mode", number(0, 2)); icons.put("originals", packages(512));

        // The call and SMS groups share their shape. Call rules use "allow_repeat" and call
        // patterns, while SMS rules use "allow_verification" and add keyword lists.
        for (String name : new String[]{"call_blocking", "sms_blocking"}) {
            Map<String, Field> blocking = group(groups, name); bools(blocking, "enabled", "sim2_follow_sim1");
            for (String sim : new String[]{"sim1_", "sim2_"}) {
                bools(blocking, sim + "reject_all", sim + "reject_strangers", sim + (name.equals("call_blocking") ? "allow_repeat" : "allow_verification"));
                // The lambdas capture the loop's name, so each group's pattern field validates
                // against its own normalizer.
                blocking.put(sim + "patterns", structured(value -> ruleList(value, name.equals("sms_blocking"), false)));
                if (name.equals("sms_blocking")) blocking.put(sim + "keywords", structured(value -> ruleList(value, true, true)));
            }
        }
        shade.put("qs_grid_round_tiles", number(0, 1));
        shade.put("qs_grid_portrait_columns", number(0, 6));
        shade.put("qs_grid_portrait_rows", number(0, 6));
        shade.put("qs_grid_portrait_compact_rows", number(0, 3));
        shade.put("qs_grid_landscape_columns", number(0, 8));
        shade.put("qs_grid_landscape_rows", number(0, 6));
        shade.put("qs_grid_landscape_compact_rows", number(0, 3));
        shade.put("qs_grid_label_size", number(70, 130));
        shade.put("qs_grid_secondary_label_size", number(70, 130));
        return groups;
    }

    /**
     * Registers an empty field map under name and returns it, so the caller fills the map that is
     * already in groups.
     */
    private static Map<String, Field> group(Map<String, Map<String, Field>> groups, String name) {
        Map<String, Field> fields = new LinkedHashMap<>(); groups.put(name, fields); return fields;
    }
    private static void bools(Map<String, Field> fields, String... names) {
        for (String name : names) fields.put(name, BOOL);
    }
    /**
     * With && binding tighter than ||, this is a valid package, or a "quick:" prefix followed by
     * an id that QuickActionCatalog knows as an action or a window action. The 6 is the length of
     * "quick:".
     */
    private static boolean target(String value) {
        return Rules.validPackage(value) || value.startsWith("quick:")
                && (QuickActionCatalog.find(value.substring(6)) != null
                || QuickActionCatalog.findWindow(value.substring(6)) != null);
    }
    /**
     * At most 12 targets, each up to 240 characters, valid and not repeated.
     */
    private static Object targets(Object value) {
        Set<String> seen = new LinkedHashSet<>();
        for (Object item : array(value, 12)) {
            String target = text(item, 240);
            if (!target(target) || !seen.add(target)) throw invalid("无效或重复快捷目标");
        }
        return value;
    }
    /**
     * Up to 12 entries. Each key must be a valid target and each label a string of at most 200
     * characters. Matching against the actual targets list happens in validateGroup.
     */
    private static Object labels(Object value) {
        Map<String, Object> labels = object(value);
        if (labels.size() > 12) throw invalid("快捷名称过多");
        for (Map.Entry<String, Object> label : labels.entrySet()) {
            if (!target(label.getKey())) throw invalid("无效快捷名称目标");
            text(label.getValue(), 200);
        }
        return value;
    }

    /**
     * Corner only: every label key must also appear in the targets list. When targets is missing
     * the list is empty, so any label fails. For example labels {"quick:x": "X"} with targets
     * ["a.b"] is rejected.
     */
    private static void validateGroup(String group, Map<String, Object> values) {
        if (!group.equals("corner") || !values.containsKey("targetLabels")) return;
        Map<String, Object> labels = object(strictJson((String) values.get("targetLabels")));
        List<Object> targets = values.containsKey("targets")
                ? array(strictJson((String) values.get("targets")), 12) : List.of();
        if (!targets.containsAll(labels.keySet())) {
            throw invalid("快捷名称缺少对应目标");
        }
    }

    /**
     * Each rule must already be in normalized form. Keywords allow 40 characters and patterns 64.
     * Normalizing a second time must give the same string back, and duplicates are rejected.
     */
    private static Object ruleList(Object value, boolean sms, boolean keyword) {
        Set<String> seen = new LinkedHashSet<>();
        for (Object item : array(value, 100)) {
            String rule = text(item, keyword ? 40 : 64);
            String normalized = keyword ? SmsBlockingRules.normalizeKeyword(rule)
                    : sms ? SmsBlockingRules.normalizePattern(rule) : CallBlockingRules.normalizePattern(rule);
            if (!rule.equals(normalized) || !seen.add(rule)) throw invalid("规则未规范化或重复");
        }
        return value;
    }
    /**
     * Per-package rule objects, limited to 512 packages and to the listed keys. Each present key
     * is checked for type, list length and allowed values. A key that is absent is not required.
     */
    private static Object backgroundRules(Object value) {
        for (Map.Entry<String, Object> packageEntry : packageMap(value, 512).entrySet()) {
            Map<String, Object> rule = object(packageEntry.getValue());
            keys(rule, Set.of("mode","batch","processes","protect_playback",
                    "keep_active", "protect_background", "retained_processes", "restrict_boot",
                    "autostart", "restrict_background_bind"));
            if (rule.containsKey("retained_processes")) {
                Set<String> retained = new LinkedHashSet<>();
                for (Object item : array(rule.get("retained_processes"), 512)) {
                    String process = text(item, 255);
                    if (!process.matches("[a-zA-Z0-9_.:]+") || !retained.add(process)) {
                        throw invalid("无效或重复的进程名");
                    }
                }
            }
            if (rule.containsKey("mode")) {
                String mode = text(rule.get("mode"), 32);
                if (BackgroundPolicy.storedMode(mode) == null) throw invalid("未知后台运行模式");
            }
            // Compared by equals, so a non-string or an unlisted value such as "allow" fails.
            if (rule.containsKey("batch") && !Set.of("ALLOW", "FREEZE").contains(rule.get("batch"))) throw invalid("无效批量动作");
            for (String flag : new String[]{"protect_playback", "keep_active",
                    "protect_background", "restrict_boot", "autostart",
                    "restrict_background_bind"}) {
                if (rule.containsKey(flag)) BOOL.validate(rule.get(flag));
            }
            // A playback override is allowed only for packages that BackgroundPolicy accepts,
            // whatever the flag's value.
            if (rule.containsKey("protect_playback") &&
                    !BackgroundPolicy.supportsPlaybackOverride(packageEntry.getKey())) {
                throw invalid("该应用不支持播放保护覆盖");
            }
            if (rule.containsKey("processes")) {
                Map<String, Object> processes = object(rule.get("processes"));
                if (processes.size() > 64) throw invalid("进程规则过多");
                for (Map.Entry<String, Object> process : processes.entrySet()) {
                    String name = process.getKey();
                    if (name.length() > 255 || !name.matches("[a-zA-Z0-9_.:]+")) throw invalid("无效进程名");
                    String action = text(process.getValue(), 32);
                    // RECLAIM and TRIM are accepted directly. Any other action must be the name of
                    // a BackgroundPolicy.Action constant.
                    if (!Set.of("RECLAIM", "TRIM").contains(action)) {
                        enumValue(BackgroundPolicy.Action.class, process.getValue());
                    }
                }
            }
        }
        return value;
    }
    /**
     * Maps packages to either false or a complete delay, budget and period rule.
     */
    private static Object wakeLocks(Object value) {
        for (Object rawRule : packageMap(value, 512).values()) {
            // A plain false entry carries no rule fields.
            if (Boolean.FALSE.equals(rawRule)) continue;
            Map<String, Object> rule = object(rawRule);
            keys(rule, Set.of("delay", "budget", "period"));
            // keys has already rejected extra names, so size 3 means all three are present.
            if (rule.size() != 3) throw invalid("唤醒锁规则字段不完整");
            // The created object is discarded. The call exists so that the rule goes through
            // whatever checks that constructor applies.
            new BackgroundStore.WakeLockRule(
                    integer(rule.get("delay"), 0, 120),
                    integer(rule.get("budget"), 1, 60),
                    integer(rule.get("period"), 30, 300));
        }
        return value;
    }
    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, which is
     * turned into this class's own invalid message.
     */
    private static <E extends Enum<E>> void enumValue(Class<E> type, Object value) {
        try { Enum.valueOf(type, text(value, 32)); } catch (IllegalArgumentException e) { throw invalid("未知枚举值"); }
    }
    /**
     * Rejects maps with more than max entries or with any key that is not a valid package name,
     * and returns the same map.
     */
    private static Map<String, Object> packageMap(Object value, int max) {
        Map<String, Object> map = object(value);
        if (map.size() > max) throw invalid("应用规则过多");
        for (String pkg : map.keySet()) packageName(pkg);
        return map;
    }

    private static String packageName(Object value) {
        String pkg = text(value, 240); if (!Rules.validPackage(pkg)) throw invalid("无效包名"); return pkg;
    }

    private static String text(Object value, int max) {
        if (!(value instanceof String s) || s.length() > max) throw invalid("字符串类型或长度无效");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) throw invalid("无效 Unicode");
            }
            else if (Character.isLowSurrogate(c)) throw invalid("无效 Unicode");
        }
        return s;
    }
    /**
     * Only integral tokens pass, so "1.0" and "1e2" fail. Parsing goes through long, so a value
     * outside int range is caught before the cast. A token of 20 digits or more throws
     * NumberFormatException, which is reported as out of range.
     */
    private static int integer(Object value, int min, int max) {
        if (!(value instanceof JsonNumber n) || !n.raw.matches("-?(0|[1-9][0-9]*)")) throw invalid("需要整数");
        try {
            long result = Long.parseLong(n.raw);
            if (result < min || result > max) throw invalid("整数超出范围");
            return (int) result;
        } catch (NumberFormatException e) {
            throw invalid("整数超出范围");
        }
    }

    /**
     * The unchecked cast holds because readJson builds every object with String keys.
     */
    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map<?, ?> raw)) throw invalid("需要 JSON 对象");
        return (Map<String, Object>) raw;
    }
    private static List<Object> array(Object value, int max) {
        if (!(value instanceof List<?> raw) || raw.size() > max) throw invalid("数组类型或长度无效");
        return (List<Object>) raw;
    }
    /**
     * Checks only that each present key is allowed. Requiring keys is left to the callers.
     */
    private static void keys(Map<String, Object> map, Set<String> allowed) {
        for (String key : map.keySet()) if (!allowed.contains(key)) throw invalid("未知字段: " + key);
    }

    /**
     * Keeps the number's exact text. Each field then chooses whether the value is an integer or a
     * float and checks its range without an early lossy conversion.
     */
    private static final class JsonNumber {
        final String raw;
        JsonNumber(String raw) { this.raw = raw; }
    }

    /**
     * Runs in two passes. A hand-written scan first rejects what JsonReader might otherwise accept
     * or read differently, and then a strict JsonReader pass builds Maps, Lists, Strings, Booleans
     * and JsonNumbers. A leading BOM is rejected.
     */
    private static Object strictJson(String text) {
        if (text == null || text.length() > MAX_BYTES || text.startsWith("\uFEFF")) throw invalid("无效 JSON");
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c < 0x20) throw invalid("JSON 字符串包含非法控制字符");
                if (c == '"') inString = false;
                else if (c == '\\') {
                    if (++i >= text.length()) throw invalid("JSON 转义不完整");
                    char escape = text.charAt(i);
                    if (escape == 'u') {
                        if (i + 4 >= text.length()) throw invalid("JSON Unicode 转义不完整");
                        for (int end = i + 4; i < end; i++) {
                            char h = text.charAt(i + 1);
                            if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F')))
                                throw invalid("JSON Unicode 转义无效");
                        }
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) throw invalid("JSON 转义无效");
                }
                continue;
            }
            if (c == '"') { inString = true; continue; }
            // Reject every non-JSON lexical form before JsonReader reinterprets it.
            if ("{}[]:, \t\r\n".indexOf(c) >= 0) continue;
            int start = i;
            while (i + 1 < text.length() && "{}[]:, \t\r\n\"".indexOf(text.charAt(i + 1)) < 0) i++;
            String token = text.substring(start, i + 1);
            if (!(token.equals("true") || token.equals("false") || token.equals("null") ||
                    token.length() <= 64 && token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")))
                throw invalid("JSON 包含非法词法标记");
        }
        if (inString) throw invalid("JSON 字符串未结束");
        // Non-lenient mode adds JsonReader's own structural checks after the lexical scan.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            Object value = readJson(reader, 0, new int[]{0});
            if (reader.peek() != JsonToken.END_DOCUMENT) throw invalid("JSON 尾部存在多余内容");
            return value;
        } catch (IOException | IllegalStateException e) {
            throw new IllegalArgumentException("无效 JSON", e);
        }
    }

    /**
     * The counter is a one-element array so that all recursive calls share one running total of
     * values read.
     */
    private static Object readJson(JsonReader reader, int depth, int[] values) throws IOException {
        // Nesting deeper than 16 levels or more than 10,000 values in total is refused, which
        // bounds recursion and memory for hostile input.
        if (depth > 16 || ++values[0] > 10_000) throw invalid("JSON 结构过大");
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                Map<String, Object> map = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = text(reader.nextName(), 255);
                    // Objects may hold at most 1024 keys, and a repeated key fails instead of the
                    // later value replacing the earlier one.
                    if (map.size() >= 1024 || map.containsKey(key)) {
                        throw invalid("对象过大或包含重复键");
                    }
                    map.put(key, readJson(reader, depth + 1, values));
                }
                reader.endObject();
                return map;
            }
            case BEGIN_ARRAY -> {
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    if (list.size() >= 512) throw invalid("数组过长");
                    list.add(readJson(reader, depth + 1, values));
                }
                reader.endArray();
                return list;
            }
            case STRING -> { return text(reader.nextString(), 131072); }
            case BOOLEAN -> { return reader.nextBoolean(); }
            case NUMBER -> {
                String raw = reader.nextString();
                // Use only JSON grammar; reject Android reader extensions such as 0x10.
                if (raw.length() > 64 || !raw.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                    throw invalid("无效 JSON 数字");
                }
                return new JsonNumber(raw);
            }
            default -> throw invalid("不支持的 JSON 值");
        }
    }

    /**
     * Only Integer and Float can reach here from Field.read. Their toString output, such as "42"
     * or "0.5", is what the integer and decimal validators check.
     */
    private static Object jsonValue(Object value) {
        if (value instanceof Number) return new JsonNumber(value.toString());
        if (value instanceof Set<?>) return new ArrayList<Object>((Set<?>) value);
        return value;
    }

    /**
     * JsonWriter writes into a StringWriter, so an IOException here is not expected and is
     * rethrown unchecked.
     */
    private static String json(Object root) {
        StringWriter output = new StringWriter();
        try (JsonWriter writer = new JsonWriter(output)) { writeJson(writer, root); }
        catch (IOException e) { throw new IllegalStateException(e); }
        return output.toString();
    }

    /**
     * Handles only the shapes export builds: Maps with String keys, Iterables, Booleans, Numbers
     * and Strings. Anything else throws.
     */
    private static void writeJson(JsonWriter writer, Object value) throws IOException {
        if (value instanceof Map<?, ?> map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writer.name((String) entry.getKey()); writeJson(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof Iterable<?> list) {
            writer.beginArray();
            for (Object item : list) writeJson(writer, item);
            writer.endArray();
        } else if (value instanceof Boolean bool) writer.value(bool);
        else if (value instanceof Number number) writer.value(number);
        else if (value instanceof String string) writer.value(string);
        else throw invalid("无效 JSON 值");
    }

    private static IllegalArgumentException invalid(String message) { return new IllegalArgumentException(message); }
    private interface Check { Object validate(Object value); }

    /**
     * Couples a validator with the type tag that read uses to choose the SharedPreferences getter.
     */
    private static final class Field {
        final String type; final Check check;
        Field(String type, Check check) { this.type = type; this.check = check; }
        Object validate(Object value) { return check.validate(value); }
        /**
         * The defaults are not relied on, because export and restore call this only when the key
         * is present.
         */
        Object read(SharedPreferences prefs, String key) {
            return switch (type) {
                case "bool" -> prefs.getBoolean(key, false);
                case "int" -> prefs.getInt(key, 0);
                case "float" -> {
                    try {
                        yield prefs.getFloat(key, 0f);
                    } catch (ClassCastException legacy) {
                        if (!key.equals("corner_radius_percent")) throw legacy;
                        yield prefs.getInt(key, 0);
                    }
                }
                case "string" -> prefs.getString(key, "");
                // Copies the returned set into a new LinkedHashSet, so later use never touches the
                // set that SharedPreferences returned.
                case "set" -> new LinkedHashSet<>(prefs.getStringSet(key, Set.of()));
                default -> throw invalid("无效偏好类型");
            };
        }
    }
}
