/*
 * Keeps up to LIMIT recent contact shortcuts as a JSON array in a no-backup file in
 * credential-protected storage, and checks each one against the installed package and the
 * launcher's published shortcuts. read and write both keep only the last LIMIT entries, and both
 * pass each entry through installedAt. installedAt ties an entry to its package's uid and first
 * install time, so reinstalling a package drops its stored entries. resolve builds on published,
 * which looks for an enabled long-lived shortcut, and returns that shortcut's activity intent only
 * when the intent's creator matches the entry. thumbnail and avatar convert drawables to 64×64 PNG
 * bytes capped at MAX_AVATAR, and back. Failures come back as an empty list, null or false rather
 * than as exceptions.
 */
package dev.local.sunwindowdemo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.UserHandle;
import android.util.AtomicFile;
import android.util.Base64;

import com.android.tools.r8.RecordTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContactCache {
    /**
     * Both read and write keep the tail of the list, so the last entries survive; with 20 entries,
     * indices 4 to 19 are kept.
     */
    static final int LIMIT = 16;
    private static final int IMAGE_SIZE = 64;
    private static final int MAX_AVATAR = 20_000;
    /**
     * A file longer than this is read as empty rather than partly parsed.
     */
    private static final int MAX_FILE = 500_000;
    private final Context context;

    /**
     * If the storage context can't be created, context stays null; file() then throws, so read
     * returns an empty list and write does nothing.
     */
    ContactCache(Context context) {
        Context storage;
        try {
            storage = (Context) Context.class
                    .getMethod("createCredentialProtectedStorageContext").invoke(context);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            storage = null;
        }
        this.context = storage;
    }

    private AtomicFile file() throws IOException {
        if (context == null) throw new IOException("Credential storage unavailable");
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "nc-contact-shortcuts-v1.json"));
    }

    List<Entry> read() {
        try (FileInputStream in = file().openRead()) {
            // Asking for one byte past the cap lets a file of exactly MAX_FILE bytes pass, while a
            // longer one is detected without reading all of it.
            byte[] bytes = in.readNBytes(MAX_FILE + 1);
            if (bytes.length > MAX_FILE) return List.of();
            JSONArray values = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            List<Entry> result = new ArrayList<>();
            for (int i = Math.max(0, values.length() - LIMIT); i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) continue;
                String pkg = value.optString("pkg");
                String name = value.optString("name");
                String conversation = value.optString("shortcut");
                // A missing uid defaults to -1, which installedAt rejects.
                int uid = value.optInt("uid", -1);
                long installed = installedAt(pkg, uid);
                // The stored install time must equal the current firstInstallTime, so an entry
                // saved before the package was reinstalled is dropped. The name must be non-blank
                // and at most 160 characters, and the shortcut id at most 256.
                if (installed <= 0 || installed != value.optLong("installed")
                        || name.isBlank() || name.length() > 160
                        || conversation.length() > 256) continue;
                byte[] avatar = null;
                String encoded = value.optString("avatar");
                // 26,668 characters is the NO_WRAP Base64 length of MAX_AVATAR bytes (6,667 groups
                // of four). Malformed Base64 leaves the avatar null but keeps the entry.
                if (!encoded.isEmpty() && encoded.length() <= 26_668) {
                    try { avatar = Base64.decode(encoded, Base64.NO_WRAP); }
                    catch (IllegalArgumentException ignored) {}
                }
                // optString gives an empty string for a missing key, so an absent or blank
                // shortcut id becomes a null conversation.
                result.add(new Entry(pkg, uid,
                        conversation.isBlank() ? null : conversation, name, avatar));
            }
            return result;
        } catch (IOException | JSONException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Replaces the whole file with the retained entries. Each entry is stamped with its package's
     * current install time for read to compare against.
     */
    void write(List<Entry> entries) {
        AtomicFile output = null;
        FileOutputStream stream = null;
        try {
            output = file();
            JSONArray values = new JSONArray();
            for (int i = Math.max(0, entries.size() - LIMIT); i < entries.size(); i++) {
                Entry entry = entries.get(i);
                long installed = installedAt(entry.pkg, entry.uid);
                if (installed <= 0) continue;
                JSONObject value = new JSONObject()
                        .put("pkg", entry.pkg)
                        .put("uid", entry.uid)
                        .put("installed", installed)
                        .put("name", entry.name);
                // An over-long shortcut id or avatar is left out, but the entry is still written;
                // read turns a missing shortcut into a null conversation.
                if (entry.conversation != null && entry.conversation.length() <= 256) {
                    value.put("shortcut", entry.conversation);
                }
                if (entry.avatar != null && entry.avatar.length <= MAX_AVATAR) {
                    value.put("avatar", Base64.encodeToString(entry.avatar, Base64.NO_WRAP));
                }
                values.put(value);
            }
            // When nothing qualifies, the file is deleted instead of holding an empty array.
            if (values.length() == 0) { output.delete(); return; }
            stream = output.startWrite();
            stream.write(values.toString().getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (IOException | JSONException | RuntimeException ignored) {
            // failWrite is needed only once startWrite has opened a stream; AtomicFile then keeps
            // the previous file.
            if (output != null && stream != null) output.failWrite(stream);
        }
    }

    /**
     * Returns 0 for a package ContactSwitchBar doesn't want, a negative uid, a uid of another
     * user, a package that isn't installed, or an app uid that differs from the stored one.
     */
    private long installedAt(String pkg, int uid) {
        if (!ContactSwitchBar.wanted(pkg) || uid < 0
                || !Process.myUserHandle().equals(UserHandle.getUserHandleForUid(uid))) return 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info.applicationInfo != null && info.applicationInfo.uid == uid
                    ? info.firstInstallTime : 0;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * isLongLived is called by reflection; if it can't be called, the exception leads to false.
     */
    boolean published(Entry entry) {
        if (entry.conversation == null || installedAt(entry.pkg, entry.uid) <= 0) return false;
        try {
            LauncherApps apps = context.getSystemService(LauncherApps.class);
            UserHandle user = Process.myUserHandle();
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                    .setPackage(entry.pkg)
                    .setShortcutIds(List.of(entry.conversation))
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_CACHED);
            List<ShortcutInfo> shortcuts = apps.getShortcuts(query, user);
            if (shortcuts == null) return false;
            for (ShortcutInfo shortcut : shortcuts) {
                if (shortcut.isEnabled()
                        && Boolean.TRUE.equals(ShortcutInfo.class
                                .getMethod("isLongLived").invoke(shortcut))
                        && entry.pkg.equals(shortcut.getPackage())
                        && entry.conversation.equals(shortcut.getId())
                        && user.equals(shortcut.getUserHandle())) return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Returns null unless the shortcut is published and the intent starts an activity, with
     * creator uid, package and user all matching the entry.
     */
    PendingIntent resolve(Entry entry) {
        if (!published(entry)) return null;
        try {
            UserHandle user = Process.myUserHandle();
            PendingIntent intent = context.getSystemService(LauncherApps.class)
                    .getShortcutIntent(entry.pkg, entry.conversation, null, user);
            return intent != null && intent.isActivity()
                    && entry.uid == intent.getCreatorUid()
                    && entry.pkg.equals(intent.getCreatorPackage())
                    && user.equals(intent.getCreatorUserHandle()) ? intent : null;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * The drawable's bounds are changed for drawing and restored in finally, even on failure. The
     * PNG is returned only if it fits within MAX_AVATAR.
     */
    static byte[] thumbnail(Drawable source) {
        if (source == null) return null;
        Rect restore = new Rect(source.getBounds());
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        try {
            source.setBounds(0, 0, IMAGE_SIZE, IMAGE_SIZE);
            source.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    && out.size() <= MAX_AVATAR ? out.toByteArray() : null;
        } catch (RuntimeException unavailable) {
            return null;
        } finally {
            source.setBounds(restore);
            bitmap.recycle();
        }
    }

    /**
     * A bounds-only decode runs first, so anything not exactly 64×64, including bytes that can't
     * be decoded, is rejected before pixels are allocated.
     */
    Drawable avatar(byte[] bytes) {
        if (bytes == null || bytes.length > MAX_AVATAR) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth != IMAGE_SIZE || bounds.outHeight != IMAGE_SIZE) return null;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * An immutable value type with record-style accessors; equals and hashCode cover all five
     * fields.
     */
    static final class Entry extends RecordTag {
        private final String pkg, conversation, name;
        private final byte[] avatar;
        private final int uid;
        Entry(String pkg, int uid, String conversation, String name, byte[] avatar) {
            this.pkg = pkg; this.uid = uid; this.conversation = conversation;
            this.name = name; this.avatar = avatar;
        }
        public byte[] avatar() { return avatar; }
        public String conversation() { return conversation; }
        public String name() { return name; }
        public String pkg() { return pkg; }
        public int uid() { return uid; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Entry)) return false;
            Entry entry = (Entry) o;
            // Avatar compares by reference, as a record component would.
            return uid == entry.uid && Objects.equals(pkg, entry.pkg)
                    && Objects.equals(conversation, entry.conversation)
                    && Objects.equals(name, entry.name)
                    && Objects.equals(avatar, entry.avatar);
        }

        @Override
        public final int hashCode() {
            return ContactEntryHash.hash(uid, pkg, conversation, name, avatar);
        }

        @Override
        public final String toString() {
            return "Entry[pkg=" + pkg + ", uid=" + uid + ", conversation=" + conversation
                    + ", name=" + name + ", avatar=" + avatar + "]";
        }
    }
}
