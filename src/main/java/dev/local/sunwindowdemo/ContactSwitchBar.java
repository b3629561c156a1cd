/*
 * Keeps a capped, recency-ordered list of chat conversations taken from notifications of two fixed
 * packages, and draws them as a row of avatars on a ContactSurface placed beside a forwarded
 * window frame. Posted notifications enter through notification and frame intents through update.
 * Both paths end in refresh, which shows, parks or hides the bar and either updates the row in
 * place or rebuilds it. All fields are changed on the main looper. One worker thread loads
 * avatars, reads and writes ContactCache and resolves shortcuts, then posts results back to main,
 * where generation counters drop replies that are out of date. A tap opens a conversation through
 * its content intent or a cached shortcut, and a downward swipe dismisses it.
 */
package dev.local.sunwindowdemo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ContactSwitchBar {
    /**
     * Window title applied by windowParams to every layout it builds.
     */
    static final String TITLE = "NativeComplements-contacts";
    /**
     * Delays in milliseconds before each revalidation round. revalidationRound indexes this array,
     * so at most three rounds run before something resets the round counter to 0.
     */
    private static final long[] REVALIDATION_DELAYS = {1000, 3000, 10000};

    private final SystemUiHost host; private final Context context; private final WindowManager wm; private final ContactCache cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "NcContactIcons"));
    /**
     * Keyed by notification key, or by "cached:N" for restored entries. Insertion order is recency
     * with the oldest first: trim evicts from the front, notification re-inserts at the back, and
     * refresh reverses the order to show the newest first.
     */
    private final LinkedHashMap<String, Chat> chats = new LinkedHashMap<>();
    /**
     * Maps each dismissed identity to the wall-clock millis of its dismissal. A notification
     * posted at or before that time stays hidden, while a later one brings the contact back.
     */
    private final Map<Dismissed, Long> dismissed = new HashMap<>();
    private final int touchSlop, dismissDistance;
    /**
     * closed is set once by close and never cleared. seeded tracks whether
     * ContactNotifications.seed has reported success for the current configured session.
     */
    private boolean closed, seeded;
    /**
     * Null means unknown. updateCacheSetting acts only when the value changes, so resetting this
     * to null forces the next refresh to read the cache again.
     */
    private Boolean cacheSetting;
    private boolean cacheLoaded;
    private volatile int packageMask;       // read from other threads; written only on main
    private long lastNoticeLog;
    /**
     * cacheGeneration drops worker results that belong to an earlier cache setting, openGeneration
     * drops stale open callbacks, and revalidationRound indexes REVALIDATION_DELAYS.
     */
    private int cacheGeneration, openGeneration, revalidationRound;
    /**
     * openingCached blocks new opens and revalidation upgrades while a shortcut open is in flight.
     * retriedFailedOpen lets only the first failed resolve reset the revalidation rounds.
     */
    private boolean openingCached, retriedFailedOpen;
    private final Runnable revalidateCache = this::revalidateCache;
    private final Runnable flushCache = this::writeCache;
    private final Runnable finishCachedOpen = () -> openingCached = false;
    /**
     * frame is the last accepted frame intent. frameSequence rejects repeated or out-of-order
     * frames, and received is the elapsedRealtime at acceptance, used for the 1.5 s freshness
     * window.
     */
    private Intent frame; private long frameSequence, received;
    private String lastState;
    /**
     * renderedToken and renderedTask name the frame the current surface was built for. spaceToken
     * and spaceTask name the frame that space was requested for. requestedSpace is the last
     * progress sent, and -1 forces the next value to be sent.
     */
    private View view; private String renderedToken, spaceToken; private int sourceWidth, sourceHeight, renderedTask = -1, spaceTask = -1; private float requestedSpace;
    /**
     * bounds is the bar's rectangle in screen pixels, and an empty rectangle means there is no
     * placement. lastClick debounces taps in open.
     */
    private ContactSurface surface; private boolean surfaceShown, interactive; private final Rect bounds = new Rect(); private long lastClick;
    /**
     * rendered holds the chats bound to the row's children, index by index. itemsRevision
     * invalidates pending reorder animations, and a renderedNight of -1 forces a rebuild.
     */
    private Swipe swipe; private int itemsRevision; private List<Chat> rendered = List.of(); private int renderedNight = -1;
    /**
     * Runs 1.5 s after the last accepted frame unless a newer frame reschedules it. Clearing frame
     * makes current() false and forces refresh onto its no-frame path.
     */
    private final Runnable expire = () -> { hide(); frame = null; };

    /**
     * Identity of a dismissed conversation. Equality and hashing use all four fields, while
     * matches uses the looser sameConversation rule, so a dismissal stored with a shortcut id also
     * covers a later chat that has the same shortcut under a different name.
     */
    private static final class Dismissed extends RecordTag {
        private final String pkg, conversation, name;
        private final int uid;

        private Dismissed(String pkg, int uid, String conversation, String name) {
            this.pkg = pkg; this.uid = uid; this.conversation = conversation; this.name = name;
        }

        /**
         * Example: a dismissal with shortcut "s1" and name "A" matches a chat with shortcut "s1"
         * and name "B". If either side lacks a shortcut, only the names are compared.
         */
        boolean matches(Chat chat) {
            return uid == chat.uid && pkg.equals(chat.pkg)
                    && sameConversation(conversation, name, chat.conversation, chat.name);
        }

        public String conversation() { return conversation; }
        @Override public final boolean equals(Object other) { return recordEquals(other); }
        /**
         * Hashes exactly the fields recordEquals compares, so equal rows always land in the same
         * map bucket.
         */
        @Override public final int hashCode() { return DismissedHash.hash(uid, pkg, conversation, name); }
        public String name() { return name; }
        public String pkg() { return pkg; }
        @Override public final String toString() {
            return recordString(recordFields(), Dismissed.class, "pkg;uid;conversation;name");
        }
        public int uid() { return uid; }

        private boolean recordEquals(Object other) {
            return other instanceof Dismissed row && uid == row.uid && Objects.equals(pkg, row.pkg)
                    && Objects.equals(conversation, row.conversation) && Objects.equals(name, row.name);
        }

        private Object[] recordFields() { return new Object[]{pkg, uid, conversation, name}; }
    }

    /**
     * Tracks one touch sequence that began on a portrait item. alpha is the opacity to restore,
     * downTime ties later events to this gesture, and x and y are the raw down coordinates.
     */
    private static final class Swipe {
        final Chat chat; final View item; final float alpha; final long downTime; final float x, y;
        /**
         * dragged becomes true once movement exceeds the touch slop, and downward fixes the
         * direction at that moment. removing marks a settle toward dismissal. A non-null animation
         * means the item is settling and further events are swallowed.
         */
        boolean dragged, downward, removing; ValueAnimator animation;
        Swipe(Chat chat, View item, MotionEvent down) { this.chat = chat; this.item = item; alpha = item.getAlpha(); downTime = down.getDownTime(); x = down.getRawX(); y = down.getRawY(); }
        void reset() { item.setTranslationY(0); item.setAlpha(alpha); }
    }

    /**
     * One conversation entry. Live entries carry the notification's PendingIntent. Restored and
     * fallback entries have a null pending and depend on a published shortcut. Code elsewhere
     * compares entries with == to detect whether one was replaced, so updates always create a new
     * instance.
     */
    static final class Chat extends RecordTag {
        private final String key, pkg, conversation, name; private final PendingIntent pending; private final int uid;
        /**
         * thumbnail is the byte form of avatar that is persisted to the cache. published records
         * whether the cache last reported a published shortcut for this conversation.
         */
        private final Drawable avatar; private final byte[] thumbnail; private final boolean published;

        Chat(String key, String pkg, String conversation, String name, PendingIntent pending, int uid,
             Drawable avatar, byte[] thumbnail, boolean published) {
            this.key = key; this.pkg = pkg; this.conversation = conversation; this.name = name;
            this.pending = pending; this.uid = uid; this.avatar = avatar; this.thumbnail = thumbnail;
            this.published = published;
        }

        /**
         * Projects to the cache form, dropping the key, the intent and the drawable. The thumbnail
         * stands in for the avatar.
         */
        ContactCache.Entry cached() { return new ContactCache.Entry(pkg, uid, conversation, name, thumbnail); }
        /**
         * canOpen means the entry can open now. canRequestOpen also allows an attempt that
         * resolves a shortcut first, so an unpublished restored entry with a conversation id is
         * tappable but drawn dimmed.
         */
        boolean canOpen() { return pending != null || published; }
        boolean canRequestOpen() { return pending != null || conversation != null; }
        /**
         * Returns a new instance rather than changing this one, so identity checks see the
         * upgrade.
         */
        Chat withPublishedShortcut() {
            return new Chat(key, pkg, conversation, name, null, uid, avatar, thumbnail, true);
        }
        public Drawable avatar() { return avatar; }
        public String conversation() { return conversation; }
        @Override public final boolean equals(Object other) { return recordEquals(other); }
        @Override public final int hashCode() {
            return ChatHash.hash(published, uid, key, pkg, conversation, name, pending, avatar, thumbnail);
        }
        public String key() { return key; }
        public String name() { return name; }
        public PendingIntent pending() { return pending; }
        public String pkg() { return pkg; }
        public boolean published() { return published; }
        public byte[] thumbnail() { return thumbnail; }
        @Override public final String toString() {
            return recordString(recordFields(), Chat.class, "key;pkg;conversation;name;pending;uid;avatar;thumbnail;published");
        }
        public int uid() { return uid; }

        private boolean recordEquals(Object other) {
            // The thumbnail arrays are compared by reference through Objects.equals, so two chats
            // whose thumbnails have equal bytes in different arrays are unequal.
            return other instanceof Chat chat && published == chat.published && uid == chat.uid
                    && Objects.equals(key, chat.key) && Objects.equals(pkg, chat.pkg)
                    && Objects.equals(conversation, chat.conversation) && Objects.equals(name, chat.name)
                    && Objects.equals(pending, chat.pending) && Objects.equals(avatar, chat.avatar)
                    && Objects.equals(thumbnail, chat.thumbnail);
        }

        private Object[] recordFields() {
            return new Object[]{key, pkg, conversation, name, pending, uid, avatar, thumbnail, published};
        }
    }

    /** Formats record components as {@code Type[a=1, b=2]}. */
    private static String recordString(Object[] values, Class<?> type, String names) {
        // values must follow the same order as names, because each value is paired with a field
        // name by position.
        String[] fields = names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
        for (int index = 0; index < fields.length; ++index) {
            if (index > 0) text.append(", ");
            text.append(fields[index]).append('=').append(values[index]);
        }
        return text.append(']').toString();
    }

    ContactSwitchBar(SystemUiHost host) {
        // Creates a window context of overlay type, which all views, resources and the
        // WindowManager of this bar come from.
        this.host = host; context = host.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        wm = context.getSystemService(WindowManager.class); cache = new ContactCache(host);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The swipe must travel at least 32 dp, and never less than the touch slop. Example: a
        // slop of 16 px at density 2 gives max(16, 64) = 64 px.
        dismissDistance = Math.max(touchSlop, dp(32));
    }

    /**
     * Only these two exact package names take part. Any other name, and null, returns false.
     */
    static boolean wanted(String pkg) { return "com.tencent.mm".equals(pkg) || "com.tencent.mobileqq".equals(pkg); }
    /**
     * Gives 1 for the first package, 2 for the second and 0 otherwise. The bits are ORed into
     * packageMask.
     */
    static int packageBit(String pkg) {
        return "com.tencent.mm".equals(pkg) ? 1 : "com.tencent.mobileqq".equals(pkg) ? 2 : 0;
    }
    /** Readable from any thread; 0 when the feature is not configured. */
    int cachedPackages() { return host.contactSwitchConfigured() ? packageMask : 0; }

    /**
     * Recomputes the bits of packages that have at least one entry, and calls Wire.send with
     * STATUS only when the mask changes. Example: removing the last entry of package 2 from mask 3
     * publishes 1.
     */
    private void publishPackages() {
        int mask = 0;
        for (Chat chat : chats.values()) mask |= packageBit(chat.pkg);
        if (mask != packageMask) { packageMask = mask; Wire.send(host, "STATUS"); }
    }

    /**
     * Runs at the start of every refresh. It ignores repeated values, calls made before the
     * settings are ready, and enabling while the user is locked, which a later refresh retries. On
     * a real change it bumps cacheGeneration and cancels revalidation, cached opens and pending
     * writes. Disabling persists an empty list. Enabling reads the cache on the worker and merges
     * the entries on main.
     */
    private void updateCacheSetting(boolean enabled) {
        if (closed || !host.contactSettingsReady() || Boolean.valueOf(enabled).equals(cacheSetting)
                || (enabled && !context.getSystemService(UserManager.class).isUserUnlocked())) return;
        cacheSetting = enabled; cacheLoaded = false; int generation = ++cacheGeneration;
        main.removeCallbacks(revalidateCache); revalidationRound = 0; retriedFailedOpen = false;
        cancelCachedOpen(); main.removeCallbacks(flushCache);
        if (!enabled) { worker.execute(() -> cache.write(List.of())); return; }
        worker.execute(() -> {
            LinkedHashMap<String, Chat> restored = new LinkedHashMap<>();
            for (ContactCache.Entry entry : cache.read()) {
                // Keys come from the restored index, so "cached:0", "cached:1" and so on are
                // distinct from one another.
                String key = "cached:" + restored.size();
                restored.put(key, new Chat(key, entry.pkg(), entry.conversation(), entry.name(), null,
                        entry.uid(), cache.avatar(entry.avatar()), entry.avatar(), cache.published(entry)));
            }
            main.post(() -> {
                // Drops the result if the bar closed, a newer setting change happened, or the
                // feature was switched off while the read ran.
                if (closed || generation != cacheGeneration || !host.contactSwitchConfigured()) return;
                // The merge comes first so that logging, revalidation candidates, the cache write,
                // the package mask and the view all see the restored entries.
                mergeRestored(restored); cacheLoaded = true; logRecovery(); scheduleRevalidation();
                scheduleCacheWrite(); publishPackages(); refresh();
            });
        });
    }

    /**
     * Counts only entries without a PendingIntent, meaning restored or fallback entries, and how
     * many of them are openable or lack a shortcut id.
     */
    private void logRecovery() {
        int count = 0, available = 0, noShortcut = 0;
        for (Chat chat : chats.values()) if (chat.pending == null) {
            ++count; if (chat.published) ++available; if (chat.conversation == null) ++noShortcut;
        }
        android.util.Log.i("NcContacts", "restore count=" + count + " available=" + available
                + " noShortcut=" + noShortcut + " retry=" + revalidationRound);
    }

    /**
     * Schedules the next round only when the cache is on and loaded, rounds remain, and some entry
     * is a candidate: no pending intent, not published, and a conversation id present. Rounds wait
     * 1000, 3000 and 10000 ms, and after the third no more are scheduled.
     */
    private void scheduleRevalidation() {
        main.removeCallbacks(revalidateCache);
        if (closed || !cacheLoaded || !Boolean.TRUE.equals(cacheSetting)
                || revalidationRound >= REVALIDATION_DELAYS.length || chats.values().stream().noneMatch(chat ->
                chat.pending == null && !chat.published && chat.conversation != null)) return;
        main.postDelayed(revalidateCache, REVALIDATION_DELAYS[revalidationRound]);
    }

    private void revalidateCache() {
        if (closed || !Boolean.TRUE.equals(cacheSetting) || !host.contactSwitchConfigured()
                || !context.getSystemService(UserManager.class).isUserUnlocked()
                || revalidationRound >= REVALIDATION_DELAYS.length) return;
        // The round is used up before the worker runs, so checks that find nothing still count
        // toward the limit of three. generation is captured to reject results that arrive after a
        // setting change.
        int generation = cacheGeneration; ++revalidationRound;
        List<Chat> candidates = chats.values().stream().filter(chat ->
                chat.pending == null && !chat.published && chat.conversation != null).toList();
        if (candidates.isEmpty()) return;
        worker.execute(() -> {
            LinkedHashMap<Chat, Boolean> results = new LinkedHashMap<>();
            // cache.published runs on the worker, once per candidate. Results are keyed by the
            // exact Chat instance so they can be matched by identity later.
            for (Chat chat : candidates) results.put(chat, cache.published(chat.cached()));
            main.post(() -> {
                if (!host.contactSwitchConfigured() || !applyRevalidation(generation, results)) return;
                logRecovery(); scheduleRevalidation(); publishPackages(); refresh();
            });
        });
    }

    /**
     * Upgrades an entry only if the map still holds that exact instance under its key and the
     * cache reported it published. Entries replaced by a notification in the meantime are left
     * alone. No upgrades happen while a cached open is in flight, so openShortcut's identity check
     * stays valid. Returns false for stale results so the caller skips its follow-up work.
     */
    boolean applyRevalidation(int generation, Map<Chat, Boolean> results) {
        if (closed || generation != cacheGeneration || !Boolean.TRUE.equals(cacheSetting)) return false;
        for (Map.Entry<Chat, Boolean> result : results.entrySet()) {
            Chat old = result.getKey();
            if (!openingCached && chats.get(old.key) == old && Boolean.TRUE.equals(result.getValue()))
                    chats.put(old.key, old.withPublishedShortcut());
        }
        return true;
    }

    private void scheduleCacheWrite() {
        if (!cacheLoaded || !Boolean.TRUE.equals(cacheSetting)) return;
        // Debounces writes by 250 ms. Each call restarts the timer, so a burst of changes produces
        // a single write.
        main.removeCallbacks(flushCache); main.postDelayed(flushCache, 250);
    }

    private void writeCache() {
        // The snapshot is taken on main, so the worker never iterates the live map.
        List<ContactCache.Entry> snapshot = chats.values().stream().map(Chat::cached).toList();
        worker.execute(() -> cache.write(snapshot));
    }

    /**
     * Evicts the oldest entries until at most 16 remain. Example: with 18 entries, the two
     * inserted first are removed.
     */
    private void trim() {
        while (chats.size() > 16) chats.remove(chats.keySet().iterator().next());
    }

    /**
     * Ignores key, intent and avatar, so a restored entry and a live notification for the same
     * conversation count as the same contact.
     */
    private static boolean sameIdentity(Chat first, Chat second) {
        return first.uid == second.uid && first.pkg.equals(second.pkg)
                && sameConversation(first.conversation, first.name, second.conversation, second.name);
    }

    /**
     * True when some dismissal matches the chat and postTime is not after its dismissal time.
     * Example: dismissed at 1000, a post at 900 is hidden and a post at 1200 is shown.
     */
    private boolean suppressed(Chat chat, long postTime) {
        return dismissed.entrySet().stream().anyMatch(row ->
                postTime <= row.getValue() && row.getKey().matches(chat));
    }

    /**
     * Drops restored entries that any dismissal covers (Long.MIN_VALUE precedes every dismissal
     * time) or that duplicate a live entry. Restored entries are then placed ahead of the live
     * ones, so live entries count as more recent, and trim evicts restored entries first.
     */
    private void mergeRestored(LinkedHashMap<String, Chat> restored) {
        restored.values().removeIf(old -> suppressed(old, Long.MIN_VALUE) || chats.values().stream()
                .anyMatch(live -> sameIdentity(old, live)));
        restored.putAll(chats); chats.clear(); chats.putAll(restored); trim();
    }

    /**
     * Forgets the removed package's dismissals and entries. Setting cacheSetting to null makes the
     * next refresh treat the configured value as a change and read the cache again.
     */
    void packageRemoved(String pkg) {
        if (!wanted(pkg)) return;
        dismissed.keySet().removeIf(row -> row.pkg.equals(pkg));
        ++cacheGeneration; cacheSetting = null; cacheLoaded = false;
        main.removeCallbacks(revalidateCache); cancelCachedOpen(); main.removeCallbacks(flushCache);
        chats.values().removeIf(chat -> chat.pkg.equals(pkg)); publishPackages(); refresh();
    }

    /**
     * Accepts only notifications for this user whose uid agrees with that user, that are not group
     * summaries, full-screen, call or alarm notifications, whose content intent is an activity
     * created by the posting package and uid, and that have a usable conversation name plus at
     * least one conversation signal.
     */
    static boolean eligible(StatusBarNotification sbn) {
        if (sbn == null || !wanted(sbn.getPackageName())
                || !android.os.Process.myUserHandle().equals(sbn.getUser())
                || !sbn.getUser().equals(UserHandle.getUserHandleForUid(sbn.getUid()))
                || (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) return false;
        Notification n = sbn.getNotification();
        if (n.fullScreenIntent != null || Notification.CATEGORY_CALL.equals(n.category)
                || Notification.CATEGORY_ALARM.equals(n.category)) return false;
        PendingIntent pending = n.contentIntent;
        if (pending == null || !pending.isActivity() || pending.getCreatorUid() != sbn.getUid()
                || !sbn.getPackageName().equals(pending.getCreatorPackage())) return false;
        if (conversationName(n) == null) return false;
        boolean shortcut = n.getShortcutId() != null && !n.getShortcutId().isBlank();
        boolean messagingStyle = Notification.MessagingStyle.class.getName()
                .equals(n.extras.getString(Notification.EXTRA_TEMPLATE));
        boolean message = Notification.CATEGORY_MESSAGE.equals(n.category);
        // Require a conversation signal beyond the package name.
        return shortcut || messagingStyle || message
                                || conversationAvatar(n) != null;
    }

    /**
     * Prefers the conversation title and falls back to the plain title. Ongoing and
     * foreground-service notifications give null. The regex strips one trailing bracketed count,
     * in ASCII or full-width brackets, with optional suffix words, so "Team (3)" becomes "Team".
     * Empty names, names over 160 chars, a fixed set of titles and suffixes, and service, progress
     * and transport categories are rejected.
     */
    static String conversationName(Notification n) {
        if (n == null || n.extras == null
                || (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0
                || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return null;
        CharSequence value = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (value == null || value.toString().isBlank()) {
            value = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        }
        if (value == null) return null;
        String name = value.toString().strip().replaceFirst(
                "\\s*[（(\\[]\\s*\\d+\\s*(?:条(?:新)?消息|条|条未读消息|未读)?\\s*[）)\\]]$", "").strip();
        if (name.isEmpty() || name.length() > 160
                || Set.of("QQ", "微信", "WeChat", "手机QQ", "腾讯QQ", "QQ轻聊版",
                        "服务通知", "系统消息", "通知", "QQ团队", "微信团队",
                        "微信支付", "QQ支付", "支付助手", "登录通知", "登录提醒",
                        "下线通知", "离线通知", "账号安全", "帐号安全", "新消息")
                        .contains(name) || name.endsWith("登录提醒") || name.endsWith("登录通知")
                || name.endsWith("下线通知") || name.endsWith("支付通知")
                || Notification.CATEGORY_SERVICE.equals(n.category)
                || Notification.CATEGORY_PROGRESS.equals(n.category)
                || Notification.CATEGORY_TRANSPORT.equals(n.category)) return null;
        return name;
    }

    /**
     * Tries in order: the large Icon, the large-icon extra as an Icon or a Bitmap, the newest
     * message sender that has an icon, and finally the legacy largeIcon bitmap. Returns null when
     * none is present.
     */
    static Icon conversationAvatar(Notification n) {
        Icon large = n.getLargeIcon();
        if (large != null) return large;
        Object value = n.extras == null ? null : n.extras.get(Notification.EXTRA_LARGE_ICON);
        if (value instanceof Icon icon) return icon;
        if (value instanceof Bitmap bitmap) return Icon.createWithBitmap(bitmap);
        Parcelable[] bundles = n.extras == null ? null :
                n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (bundles != null) {
            List<Notification.MessagingStyle.Message> messages =
                    Notification.MessagingStyle.Message.getMessagesFromBundleArray(bundles);
            // Walks from the last message backward, so the most recent sender's icon wins.
            for (int index = messages.size() - 1; index >= 0; --index) {
                Person sender = messages.get(index).getSenderPerson();
                if (sender != null && sender.getIcon() != null) return sender.getIcon();
            }
        }
        return n.largeIcon == null ? null : Icon.createWithBitmap(n.largeIcon);
    }

    /**
     * Entry point for posted notifications. For wanted packages it logs a diagnostic line at most
     * once a second, rejected notices included. An accepted chat is skipped if a dismissal covers
     * its post time. Otherwise it replaces every entry with the same identity, keeps their avatar
     * and thumbnail, moves to the most-recent end, and starts an avatar load on the worker.
     */
    void notification(StatusBarNotification sbn) {
        if (closed || !host.contactSwitchConfigured()) return;
        boolean eligible = eligible(sbn);
        if (wanted(sbn == null ? null : sbn.getPackageName())
                && SystemClock.elapsedRealtime() - lastNoticeLog > 1_000) {
            lastNoticeLog = SystemClock.elapsedRealtime();
            // sbn is non-null here, because wanted(null) is false.
            Notification diagnostic = sbn.getNotification();
            PendingIntent diagnosticIntent = diagnostic.contentIntent;
            android.util.Log.i("NcContacts", "notice accepted=" + (eligible ? 1 : 0)
                    + " activity=" + (diagnosticIntent != null && diagnosticIntent.isActivity() ? 1 : 0)
                    + " creator=" + (diagnosticIntent != null && diagnosticIntent.getCreatorUid() == sbn.getUid()
                    && sbn.getPackageName().equals(diagnosticIntent.getCreatorPackage()) ? 1 : 0)
                    + " shortcut=" + (diagnostic.getShortcutId() != null ? 1 : 0)
                    + " message=" + (Notification.CATEGORY_MESSAGE.equals(diagnostic.category) ? 1 : 0)
                    + " summary=" + ((diagnostic.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? 1 : 0));
        }
        if (!eligible) return;
        Notification n = sbn.getNotification(); String key = sbn.getKey(); String name = conversationName(n);
        // A blank shortcut id counts as absent, so sameConversation falls back to names for this
        // chat.
        String shortcut = n.getShortcutId(); if (shortcut != null && shortcut.isBlank()) shortcut = null;
        Chat incoming = new Chat(key, sbn.getPackageName(), shortcut, name, n.contentIntent, sbn.getUid(), null, null, false);
        if (suppressed(incoming, sbn.getPostTime())) return;
        Chat existing = chats.values().stream().filter(old -> sameIdentity(old, incoming)).findFirst().orElse(null);
        // The merged entry keeps the old avatar until a new one loads, but it takes the live
        // intent and resets published to false.
        Chat chat = existing == null ? incoming : new Chat(key, incoming.pkg, shortcut, name,
                n.contentIntent, incoming.uid, existing.avatar, existing.thumbnail, false);
        chats.values().removeIf(old -> sameIdentity(old, chat));
        // The key must be removed first because LinkedHashMap.put on an existing key keeps its old
        // position. Without the removal, an updated chat would not move to the most-recent end.
        chats.remove(key); chats.put(key, chat); trim(); scheduleCacheWrite(); publishPackages(); refresh();
        Icon icon = conversationAvatar(n);
        if (icon != null) worker.execute(() -> {
            Drawable avatar = null;
            // If loadDrawable throws, avatar stays null and the result is dropped on main.
            if (icon != null) { try { avatar = icon.loadDrawable(context); } catch (RuntimeException ignored) {} }
            Drawable resolved = avatar; byte[] thumbnail = ContactCache.thumbnail(resolved);
            main.post(() -> {
                // The avatar is applied only if the map still holds the same instance under this
                // key. Otherwise a newer notification or a removal has superseded it.
                if (closed || resolved == null || chats.get(key) != chat) return;
                chats.put(key, new Chat(chat.key, chat.pkg, chat.conversation, chat.name,
                        chat.pending, chat.uid, resolved, thumbnail, false));
                scheduleCacheWrite(); refresh();
            });
        });
    }

    /**
     * Compares shortcut ids when both sides have one, and names otherwise. firstName must not be
     * null when either shortcut is missing. Examples: ("s1","A","s1","B") is true, and
     * (null,"A","s2","A") is true.
     */
    static boolean sameConversation(String firstShortcut, String firstName,
                                    String secondShortcut, String secondName) {
        return firstShortcut != null && secondShortcut != null ? firstShortcut.equals(secondShortcut)
                : firstName.equals(secondName);
    }

    void removed(StatusBarNotification sbn) {
        // Contacts stay listed after their notification is removed.
    }

    /**
     * Accepts only protocol 16 frames whose sequence is strictly greater than the last. A missing
     * sequence reads 0 and is never accepted. The intent is copied, the receipt time stamped, and
     * the 1.5 s expiry restarted. Example: sequence 5 arriving after 7 is ignored.
     */
    void update(Intent latest) {
        long sequence = latest.getLongExtra("sequence", 0);
        if (latest.getIntExtra("protocol", 0) != Wire.PROTOCOL || sequence <= frameSequence) return;
        frameSequence = sequence; frame = new Intent(latest); received = SystemClock.elapsedRealtime();
        main.removeCallbacks(expire); main.postDelayed(expire, 1_500); refresh();
    }

    /**
     * Interactive use needs host permission, a frame younger than 1.5 s (with a clock that has not
     * gone back), a frame with no block bits, no IME, and a contacts progress of at least 0.999.
     */
    private boolean current() {
        return host.contactSwitchInteractive() && frame != null
                && SystemClock.elapsedRealtime() - received >= 0
                && SystemClock.elapsedRealtime() - received < 1_500 && normalFrame(frame)
                && !frame.getBooleanExtra("contactsIme", false)
                && frame.getFloatExtra("contactsProgress", 0) >= 0.999f;
    }

    /** Whether the forwarded frame itself, independent of IME, activates Contacts. */
    static boolean normalFrame(Intent frame) { return frameBlockMask(frame) == 0; }

    /**
     * Whether the frame can host the bar. Frames without companion data use
     * the strict rule of {@link #normalFrame}.
     */
    static boolean displayFrame(Intent frame) {
        // Frames that carry companion data ignore the soft bits 8 through 128: not normal, not
        // presented, transitioning, full transition and input pending. They still need no hard
        // bits, a visible companion, and either a normal frame or a transition that has
        // transitionHandle set.
        if (frame == null || !frame.hasExtra("companionVisible")) return normalFrame(frame);
        int hardBlocks = frameBlockMask(frame)
                & ~(8 | 16 | 32 | 64 | 128);
        return hardBlocks == 0
                && frame.getBooleanExtra("companionVisible", false)
                && ("normal".equals(frame.getStringExtra("frame"))
                || (frame.getBooleanExtra("transitioning", false)
                && frame.getBooleanExtra("transitionHandle", false)));
    }

    /**
     * Bit meanings: 1 null frame, 2 wrong protocol, 4 state not active, 8 frame not normal, 16 not
     * presented, 32 transitioning, 64 full transition, 128 input pending, 256 invalid token, 512
     * no positive task id, 1024 package not wanted. Example: an otherwise valid frame that is
     * transitioning gives 32.
     */
    private static int frameBlockMask(Intent frame) {
        if (frame == null) return 1;
        return (frame.getIntExtra("protocol", 0) == Wire.PROTOCOL ? 0 : 2)
                | ("active".equals(frame.getStringExtra("state")) ? 0 : 4)
                | ("normal".equals(frame.getStringExtra("frame")) ? 0 : 8)
                | (frame.getBooleanExtra("presented", false) ? 0 : 16)
                | (frame.getBooleanExtra("transitioning", false) ? 32 : 0)
                | (frame.getBooleanExtra("fullTransition", false) ? 64 : 0)
                | (frame.getBooleanExtra("inputPending", false) ? 128 : 0)
                | (Wire.validToken(frame.getStringExtra("token")) ? 0 : 256)
                | (frame.getIntExtra("taskId", -1) > 0 ? 0 : 512)
                | (wanted(frame.getStringExtra("package")) ? 0 : 1024);
    }

    /**
     * Central state machine. It syncs the cache setting, tears down when switched off, reports and
     * hides when not allowed, parks or hides when there is no usable frame, hides when the frame's
     * app has no entries, and otherwise places the row, reusing the existing view when nothing
     * structural changed.
     */
    void refresh() {
        boolean setting = host.contactSwitchConfigured();
        updateCacheSetting(setting);
        // closing keeps the bar drawn for one more pass after the feature is switched off, while
        // the frame still shows it with progress above 0, so space can be released through
        // requestSpace(0).
        boolean closing = !setting && view != null && host.contactSwitchBlockMask() == 0
                && displayFrame(frame)
                && frame.getFloatExtra("contactsProgress", 0) > 0;
        // Switched off or closed: drop the view, every entry and the package mask, and allow
        // seeding again.
        if (closed || !(setting || closing)) {
            main.removeCallbacks(expire); hide(); chats.clear();
            packageMask = 0; seeded = false; return;
        }
        // seeded is set before calling seed, so a refresh reached during that call does not seed
        // again. The return value then decides whether later refreshes retry.
        if (setting && !seeded) { seeded = true; seeded = ContactNotifications.seed(); }
        // State reasons used here: 0 shown, 1 not allowed, 2 no usable frame, 3 and 4 no entries
        // (unseeded and seeded), 6 surface failure.
        if (!closing && !host.contactSwitchAllowed()) { state(1); hide(); return; }
        if (frame == null || SystemClock.elapsedRealtime() - received < 0
                || SystemClock.elapsedRealtime() - received >= 1_500 || !displayFrame(frame)) {
            // A stale, expired or non-displayable frame lands here.
            state(host.contactSwitchAllowed() ? 2 : 1);
            // Soft blocks only park the bar; anything else removes it.
            if (frame != null && (frameBlockMask(frame)
                    & ~(8 | 16 | 32 | 64 | 128)) == 0) park(); else hide();
            return;
        }
        // app is non-null, because displayFrame has already required a wanted package.
        String app = frame.getStringExtra("package");
        ArrayList<Chat> items = new ArrayList<>();
        for (Chat chat : chats.values()) if (app.equals(chat.pkg)) items.add(chat);
        // Most recent first.
        java.util.Collections.reverse(items);
        if (items.isEmpty()) {
            state(seeded ? 4 : 3);
            hide(); return;
        }

        Rect screen = wm.getCurrentWindowMetrics().getBounds();
        boolean landscape = screen.width() > screen.height();
        // Works on a copy, so companion geometry can replace x, y, width and height without
        // changing the stored frame.
        Intent motion = new Intent(frame);
        // Frames with companion geometry are placed against the companion.
        if (frame.hasExtra("companionVisible")) {
            motion.putExtra("x", frame.getFloatExtra(
                            "companionX", Float.NaN))
                    .putExtra("y", frame.getFloatExtra(
                            "companionY", Float.NaN))
                    .putExtra("width", frame.getFloatExtra(
                            "companionWidth", Float.NaN))
                    .putExtra("height", frame.getFloatExtra(
                            "companionHeight", Float.NaN));
        }
        float scale = windowScale(frame, motion);
        float companionScale = frame.getFloatExtra("normalScale", 0f);
        // Companion size is logical size times normalScale. Missing values give 0, which hides the
        // bar.
        int companionWidth = Math.round(frame.getIntExtra("logicalW", 0)
                * companionScale);
        int companionHeight = Math.round(frame.getIntExtra("logicalH", 0)
                * companionScale);
        if (companionWidth <= 0 || companionHeight <= 0) {
            hide(); return;
        }
        // Base size is what the surface renders: in portrait the full companion width by 64 dp, in
        // landscape 64 dp by the companion height.
        int baseWidth = landscape ? dp(64) : companionWidth;
        int baseHeight = landscape ? companionHeight : dp(64);
        // The surface keeps the unscaled size; only its placement is scaled.
        int width;
        // On-screen size. Portrait uses the motion width capped at the screen width and 64 dp
        // times scale for the height. Landscape uses 64 dp times scale for the width and the
        // motion height.
        if (landscape) width = Math.round(baseWidth * scale);
        else width = Math.min(screen.width(),
                Math.round(motion.getFloatExtra("width", Float.NaN)));
        int height = Math.round(landscape
                ? motion.getFloatExtra("height", 0) : baseHeight * scale);
        int task = frame.getIntExtra("taskId", -1);
        int safeBottom = frame.getIntExtra("safeBottom", 0);
        // safeBottom is used only when it lies inside the screen. Otherwise the bottom inset
        // defaults to 28 dp.
        int bottomInset = safeBottom > screen.top && safeBottom <= screen.bottom
                ? screen.bottom - safeBottom : dp(28);
        int gap = dp(10 * scale);
        Rect placement = landscape
                ? sideCardBounds(motion, width, height, gap, screen,
                // Contacts go left of the frame when the handle is not on the left.
                !motion.getBooleanExtra("handleLeft", true))
                : cardBounds(motion, width, height, gap, screen, bottomInset);
        // Fits one item per 52 dp (portrait) or 54 dp (landscape) of base length minus 16 dp, at
        // least 1 and at most 4 or the entry count. Example: portrait base 400 px at density 2
        // gives (400-32)/104 = 3 items.
        int desired = baseWidth - dp(16);
        if (landscape) desired = baseHeight - dp(16);
        int maximum = Math.min(4, items.size());
        int byWidth = Math.max(1, desired / dp(landscape ? 54 : 52));
        int count = Math.min(maximum, byWidth);
        int night = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // The list is copied, so it can be stored as rendered without aliasing items.
        List<Chat> wanted = List.copyOf(items.subList(0, count));
        // Reuse path: same night mode, orientation, base size, task and token. Items are diffed in
        // place and only visibility, the surface channel, space and bounds are refreshed.
        if (renderedNight == night && view instanceof LinearLayout existing
                && existing.getOrientation() == (landscape
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)
                && sourceWidth == baseWidth && sourceHeight == baseHeight
                && renderedTask == task && Objects.equals(renderedToken, frame.getStringExtra("token"))) {
            updateItems(existing, wanted, landscape, night, baseWidth, baseHeight);
            view.setVisibility(View.VISIBLE);
            // After park, the channel is reopened for the same token and task with a null surface
            // argument, keeping the existing ContactSurface.
            if (!surfaceShown) {
                surfaceShown = Wire.contactSurface(renderedToken, renderedTask,
                        null, 0, 0, true);
            }
            if (surfaceShown) {
                // Asks for 80 dp of space while shown and 0 while closing.
                requestSpace(closing ? 0 : dp(80));
            }
            updateBounds(placement);
            if (view != null && updateInteraction()) state(0);
            return;
        }
        // Rebuild path: the old view, surface and render state are dropped before a new row is
        // built.
        removeView();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int pad = landscape ? 0 : dp(12);
        row.setPadding(pad, landscape ? dp(8) : 0, pad, landscape ? dp(8) : 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(night == Configuration.UI_MODE_NIGHT_YES ? 0xff202023 : 0xffffffff);
        row.setBackground(background);
        updateItems(row, wanted, landscape, night, baseWidth, baseHeight);
        view = row;
        try {
            surface = new ContactSurface(context, row, baseWidth, baseHeight);
            sourceWidth = baseWidth; sourceHeight = baseHeight;
            renderedNight = night; renderedToken = frame.getStringExtra("token");
            renderedTask = task;
            // If Wire.contactSurface returns false, the exception leads to the catch below, which
            // records state 6 and hides.
            if (!Wire.contactSurface(renderedToken, renderedTask,
                    surface.surface, baseWidth, baseHeight, true)) throw new IllegalStateException("contact channel unavailable");
            surfaceShown = true;
            requestSpace(closing ? 0 : dp(80));
            updateBounds(placement);
            updateInteraction();
            state(0);
        } catch (Exception | LinkageError exception) {
            android.util.Log.w("NcContacts", "surface host failed", exception);
            state(6);
            hide();
        }
    }

    /**
     * Diffs the new list against rendered. With the same keys in the same order and the same
     * instances it does nothing. With the same keys but some new instances it rebinds only those.
     * With a different key order it cancels the swipe, removes children whose keys are gone,
     * reuses the others by key, inserts new items, and may animate the shift.
     */
    private void updateItems(LinearLayout row, List<Chat> chats, boolean landscape, int night,
                             int width, int height) {
        boolean reordered = chats.size() != rendered.size();
        boolean samePresentation = !reordered;
        // The loop stops at the first key mismatch. A mismatched key means a different instance,
        // so samePresentation is false then too.
        for (int index = 0; !reordered && index < chats.size(); ++index) {
            reordered = !chats.get(index).key.equals(rendered.get(index).key);
            samePresentation &= chats.get(index) == rendered.get(index);
        }
        if (samePresentation) return;

        HashMap<String, LinearLayout> old = new HashMap<>();
        // Relies on the invariant that row child i shows rendered.get(i), which the assignment to
        // rendered at the end keeps true.
        for (int index = 0; index < rendered.size(); ++index)
            old.put(rendered.get(index).key, (LinearLayout) row.getChildAt(index));
        if (reordered) cancelSwipe();
        // Animates only a portrait reorder of the live, attached, laid-out row while the portrait
        // lease holds and animators are enabled.
        boolean animate = reordered && !landscape && row == view && row.isAttachedToWindow()
                && row.isLaidOut() && portraitLease() && ValueAnimator.areAnimatorsEnabled();
        IdentityHashMap<View, Float> starts = new IdentityHashMap<>();
        if (reordered) {
            ++itemsRevision;
            for (LinearLayout retained : old.values()) {
                // Each X is recorded before children move, and the translation is then cleared so
                // the next layout starts at rest.
                if (animate) starts.put(retained, retained.getX());
                retained.animate().cancel(); retained.setTranslationX(0);
            }
            HashSet<String> keep = new HashSet<>();
            for (Chat chat : chats) keep.add(chat.key);
            // Removes from the highest index down, so removing one child does not shift children
            // that are still to be checked.
            for (int index = rendered.size() - 1; index >= 0; --index)
                if (!keep.contains(rendered.get(index).key)) row.removeViewAt(index);
        }
        int cellWidth = landscape ? width
                : ContactLayout.portraitCellWidth(width - row.getPaddingLeft() * 2,
                        chats.size(), dp(56));
        for (int index = 0; index < chats.size(); ++index) {
            Chat chat = chats.get(index); LinearLayout item = old.get(chat.key);
            // Rebinds when the order changed or the entry at this index is a new instance.
            if (reordered || chat != rendered.get(index)) {
                if (item == null) item = createItem(landscape, night);
                else if (swipe != null && swipe.item == item && (!sameIdentity(chat, swipe.chat)
                        || chat.canOpen() != swipe.chat.canOpen())) cancelSwipe();
                ImageView image = (ImageView) item.getChildAt(0);
                image.setImageDrawable(chat.avatar != null ? chat.avatar
                        : context.getDrawable(android.R.drawable.sym_def_app_icon));
                TextView label = (TextView) item.getChildAt(1);
                label.setText(chat.name);
                item.setContentDescription(chat.name);
                bindItem(item, chat, !landscape);
                // Moves the item only when it is not already at its index. Otherwise it just
                // updates the width if the cell size changed.
                if (row.getChildAt(index) != item) {
                    if (item.getParent() == row) row.removeView(item);
                    row.addView(item, index, landscape
                            ? new LinearLayout.LayoutParams(cellWidth, 0, 1)
                            : new LinearLayout.LayoutParams(cellWidth, height));
                } else if (item.getLayoutParams().width != cellWidth) {
                    ViewGroup.LayoutParams parameters = item.getLayoutParams();
                    parameters.width = cellWidth; item.setLayoutParams(parameters);
                }
            }
        }
        rendered = chats;
        if (animate) {
            int revision = itemsRevision;
            // Runs after layout and before drawing. Each kept item is shifted back to its old X
            // and slides to 0 over 160 ms, and new items start 12 dp inward (-12 in RTL). Example:
            // old X 200 and new left 100 give a start translation of +100. It aborts if the row
            // was replaced, a newer reorder happened, or the lease was lost.
            OneShotPreDrawListener.add(row, () -> {
                if (view != row || revision != itemsRevision || !portraitLease()) return;
                float inward = dp(row.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -12 : 12);
                for (int index = 0; index < row.getChildCount(); ++index) {
                    View item = row.getChildAt(index); Float start = starts.get(item);
                    item.setTranslationX(start == null ? inward : start - item.getLeft());
                    if (item.getTranslationX() != 0) item.animate().translationX(0).setDuration(160)
                            .setInterpolator(new DecelerateInterpolator()).start();
                }
            });
        }
    }

    /**
     * Builds a vertical cell with a 36 dp avatar clipped to a circle and a single-line ellipsized
     * label, 46 dp wide in landscape and full cell width in portrait. updateItems depends on the
     * child order: image at 0, label at 1.
     */
    private LinearLayout createItem(boolean landscape, int night) {
        boolean dark = night == Configuration.UI_MODE_NIGHT_YES;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        item.setPadding(dp(4), 0, dp(4), 0);
        ImageView image = new ImageView(context); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL); mask.setColor(0xffffffff);
        image.setBackground(mask); image.setClipToOutline(true);
        item.addView(image, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView label = new TextView(context);
        label.setTextColor(context.getColor(dark ? android.R.color.system_neutral1_50
                : android.R.color.system_neutral1_900));
        label.setTextSize(landscape ? 10 : 11); label.setIncludeFontPadding(false);
        label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END); label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(landscape ? dp(46)
                : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(landscape ? 3 : 4); item.addView(label, params);
        return item;
    }

    /**
     * Tap opens only when canRequestOpen. Portrait items stay enabled even when they cannot open,
     * so they can still be swiped and dismissed. Entries that cannot open now are drawn at 0.65
     * alpha, unless this item is mid-swipe.
     */
    private void bindItem(View item, Chat chat, boolean visible) {
        boolean openable = chat.canRequestOpen();
        item.setOnClickListener(openable ? view -> open(chat) : null);
        item.setClickable(openable);
        item.setEnabled(openable || visible);
        if (swipe == null || swipe.item != item) item.setAlpha(chat.canOpen() ? 1 : 0.65f);
        if (visible) {
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Checked when the node is queried, because the bound chat may have been
                    // replaced or the lease lost since binding.
                    if (host.getParent() == view && dismissible(chat)) {
                        info.setDismissable(true);
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction
                                .ACTION_DISMISS);
                    }
                }

                @Override public boolean performAccessibilityAction(
                        View host, int action, Bundle arguments) {
                    if (action == AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_DISMISS.getId()) {
                        return host.getParent() == view && dismiss(chat);
                    }
                    return super.performAccessibilityAction(host, action, arguments);
                }
            });
        }
    }

    /** Whether the portrait row is interactive and matches the current frame. */
    private boolean portraitLease() {
        // The lease needs an interactive, current frame, non-empty bounds, a horizontal row, and a
        // rendered task and token that match the live frame.
        if (!interactive || !current() || bounds.isEmpty() || !(view instanceof LinearLayout row)
                || row.getOrientation() != LinearLayout.HORIZONTAL
                || renderedTask != frame.getIntExtra("taskId", -1)
                || !Objects.equals(renderedToken, frame.getStringExtra("token")))
            return false;
        return true;
    }

    private boolean dismissible(Chat shown) {
        Chat latest = chats.get(shown.key);
        // The shown entry must still be in the map under its key with the same identity, and its
        // package must match the frame's app.
        return latest != null && sameIdentity(shown, latest) && portraitLease()
                && shown.pkg.equals(frame.getStringExtra("package"));
    }

    /**
     * Records the dismissal time with max, so a repeat dismissal never moves it earlier. The cache
     * is written at once, so a dismissed entry is not restored from a stale file.
     */
    private boolean dismiss(Chat shown) {
        if (!dismissible(shown)) return false;
        Chat old = chats.remove(shown.key);
        long dismissedAt = System.currentTimeMillis();
        dismissed.merge(new Dismissed(
                old.pkg, old.uid, old.conversation, old.name), dismissedAt, Math::max);
        if (cacheLoaded && Boolean.TRUE.equals(cacheSetting)) {
            main.removeCallbacks(flushCache); writeCache(); // write now instead of debounced
        }
        publishPackages(); refresh(); return true;
    }

    /**
     * Always returns true. When interactivity turns off, any swipe is cancelled, and the host is
     * notified only when the value actually changes.
     */
    private boolean updateInteraction() {
        boolean enabled = current() && !bounds.isEmpty();
        if (!enabled) cancelSwipe();
        if (interactive == enabled) return true;
        interactive = enabled;
        host.contactSwitchChanged();
        return true;
    }

    /**
     * Builds an overlay sized and placed exactly at bounds. It cannot take focus, lets outside
     * touches through, ignores insets, extends into cutouts and has no window animation.
     */
    static WindowManager.LayoutParams windowParams(Rect bounds) {
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                bounds.width(), bounds.height(), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT; layout.x = bounds.left; layout.y = bounds.top;
        layout.setFitInsetsTypes(0); layout.setTitle(TITLE);
        layout.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        layout.windowAnimations = 0;
        SystemUiHost.trust(layout); return layout;
    }

    /**
     * Logs only when the line differs from the previous one, so repeated refreshes in the same
     * state add no log lines.
     */
    private void state(int reason) {
        String line = "state reason=" + reason + " cached=" + chats.size() + " seeded=" + (seeded ? 1 : 0)
                + " host=" + host.contactSwitchBlockMask() + " frame=" + frameBlockMask(frame);
        if (line.equals(lastState)) return; lastState = line; android.util.Log.i("NcContacts", line);
    }

    /** Centers the card below the frame; null when it does not fit on screen. */
    static Rect cardBounds(Intent frame, int width, int height, int gap,
                           Rect screen, int bottomInset) {
        // Centers the card under the frame, clamped to the screen, with its top at the frame
        // bottom plus gap. Example: x=100, task width 600 and card 400 give left 200; y=300 and
        // height 800 give top 1100+gap. Returns null if geometry is missing or the card would
        // cross the bottom inset.
        float x = frame.getFloatExtra("x", Float.NaN);
        float y = frame.getFloatExtra("y", Float.NaN);
        float taskWidth = frame.getFloatExtra("width", Float.NaN);
        float taskHeight = frame.getFloatExtra("height", Float.NaN);
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(taskWidth)
                || !Float.isFinite(taskHeight) || taskWidth <= 0 || taskHeight <= 0
                || width <= 0 || height <= 0 || width > screen.width()) return null;
        int left = Math.max(screen.left, Math.min(screen.right - width,
                Math.round((taskWidth - width) / 2f + x)));
        int top = Math.round(y + taskHeight) + gap;
        if (left < screen.left || top < screen.top || left + width > screen.right
                || top + height > screen.bottom - bottomInset) return null;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Places the card beside the frame, either ending gap pixels before x or starting gap pixels
     * after its right edge, vertically centered and clamped. Example: left, x=500, gap 20, width
     * 128 gives dx 352. Returns null when it falls off the screen horizontally.
     */
    static Rect sideCardBounds(Intent frame, int width, int height, int gap,
                               Rect screen, boolean left) {
        float x = frame.getFloatExtra("x", Float.NaN);
        float y = frame.getFloatExtra("y", Float.NaN);
        float taskWidth = frame.getFloatExtra("width", Float.NaN);
        float taskHeight = frame.getFloatExtra("height", Float.NaN);
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(taskWidth)
                || !Float.isFinite(taskHeight) || taskWidth <= 0 || taskHeight <= 0
                || width <= 0 || height <= 0 || height > screen.height()) return null;
        int dx = left ? Math.round(x) - gap - width : Math.round(x + taskWidth) + gap;
        int dy = Math.max(screen.top, Math.min(screen.bottom - height,
                Math.round((taskHeight - height) / 2f + y)));
        if (dx < screen.left || dx + width > screen.right) return null;
        return new Rect(dx, dy, dx + width, dy + height);
    }

    /**
     * A null rectangle clears the bounds. The host is notified only when the rectangle actually
     * changes.
     */
    private void updateBounds(Rect next) {
        if (next == null) {
            if (bounds.isEmpty()) return; bounds.setEmpty();
        } else if (bounds.equals(next)) return; else bounds.set(next);
        host.contactSwitchChanged(); // called only on real changes
    }

    /**
     * Rejected while a cached open is in flight, when the frame is not current or shows another
     * app, when the entry was replaced, or within 500 ms of the last tap. Entries without an
     * intent go straight to the shortcut path.
     */
    private void open(Chat chat) {
        if (!chat.canRequestOpen() || openingCached || !current()
                || !chat.pkg.equals(frame.getStringExtra("package"))
                || chats.get(chat.key) != chat
                || SystemClock.elapsedRealtime() - lastClick < 500) return;
        final String token = frame.getStringExtra("token");
        final int task = frame.getIntExtra("taskId", -1);
        lastClick = SystemClock.elapsedRealtime();
        if (chat.pending == null) {
            openShortcut(chat, token, task, -1);
            return;
        }

        // The creator check is repeated at tap time, matching the one in eligible.
        if (chat.pending.getCreatorUid() != chat.uid
                || !chat.pkg.equals(chat.pending.getCreatorPackage())) return;
        // The bump lets a later tap or cancelCachedOpen make this result callback ignore its
        // reply.
        final int generation = ++openGeneration;
        Wire.openContact(host, chat.pkg, chat.pending, token, task,
                new ResultReceiver(main) { @Override protected void onReceiveResult(
                        int code, Bundle data) {
                    // Reacts only for the latest open, only to a cancellation that was neither
                    // dispatched nor superseded, and only while the same window is showing.
                    if (generation != openGeneration
                            || !contactSendCanceled(code, data)
                            || !matchesWindow(token, task)) return;
                    Chat live = chats.get(chat.key);
                    // Proceeds only if the entry still holds the intent that was sent and still
                    // has the same identity.
                    if (live == null || live.pending != chat.pending
                            || !sameIdentity(chat, live)) return;
                    // The notification intent was refused; fall back to the shortcut.
                    Chat fallback = new Chat(live.key, live.pkg, live.conversation,
                            live.name, null, live.uid, live.avatar, live.thumbnail,
                            false);
                    chats.put(fallback.key, fallback); refresh();
                    // Without an intent, canRequestOpen depends on a conversation id. If there is
                    // none, only a toast is shown.
                    if (fallback.canRequestOpen()) openShortcut(fallback, token,
                            task, data.getLong("contactRetryAfter"));
                    else android.widget.Toast.makeText(context,
                            "暂时无法打开此会话", android.widget.Toast.LENGTH_SHORT).show();
                } });
    }

    /**
     * Example: RESULT_CANCELED with contactRetryAfter 0 and both flags false gives true. A missing
     * contactRetryAfter reads -1 and gives false.
     */
    static boolean contactSendCanceled(int code, Bundle data) {
        return code == Activity.RESULT_CANCELED && data != null
                && data.getLong("contactRetryAfter", -1) >= 0
                && !data.getBoolean("dispatched")
                && !data.getBoolean("superseded");
    }

    /**
     * True only while the bar is open, the frame is current, and its token and task equal the ones
     * captured when the open started.
     */
    private boolean matchesWindow(String token, int task) {
        return !closed && current() && token.equals(frame.getStringExtra("token"))
                && task == frame.getIntExtra("taskId", -1);
    }

    /**
     * Marks a cached open as in flight and resolves the shortcut on the worker. On main, a stale
     * open is ignored, and a changed cache generation, window or entry releases the flag. A null
     * result turns the entry into an unpublished copy, resets revalidation once and shows a toast.
     * Otherwise it sends with a 7 s timeout that clears the flag if no reply comes.
     */
    private void openShortcut(Chat chat, String token, int task, long retryAfter) {
        openingCached = true; final int opening = ++openGeneration;
        final int currentGeneration = cacheGeneration;
        worker.execute(() -> {
            PendingIntent pending = cache.resolve(chat.cached());
            main.post(() -> {
                if (opening != openGeneration) return;
                if (currentGeneration != cacheGeneration || !matchesWindow(token, task)
                    || chats.get(chat.key) != chat) {
                openingCached = false; return;
            }
            if (pending == null) {
                chats.put(chat.key, new Chat(chat.key, chat.pkg, chat.conversation,
                        chat.name, null, chat.uid, chat.avatar, chat.thumbnail, false));
                if (!retriedFailedOpen) {
                    // Only the first failed resolve since the last setting change resets the
                    // rounds, so repeated failures cannot restart revalidation endlessly.
                    retriedFailedOpen = true; revalidationRound = 0;
                }
                finishCachedOpen.run(); scheduleRevalidation(); refresh();
                android.widget.Toast.makeText(context, "暂时无法打开此会话",
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            main.postDelayed(finishCachedOpen, 7_000);
            Wire.openContact(host, chat.pkg, pending, token, task,
                    new ResultReceiver(main) { @Override protected void onReceiveResult(
                            int code, Bundle data) {
                        if (opening != openGeneration) return;
                        main.removeCallbacks(finishCachedOpen); finishCachedOpen.run();
                    } }, retryAfter);
            });
        });
    }

    /**
     * The openGeneration bump makes any in-flight resolve or send callback ignore its result.
     */
    private void cancelCachedOpen() {
        ++openGeneration; main.removeCallbacks(finishCachedOpen); openingCached = false;
    }

    /**
     * Returns left, top, right and bottom while interactive, and an empty array otherwise.
     */
    int[] protectedRects() {
        return interactive && !bounds.isEmpty()
                ? new int[]{bounds.left, bounds.top, bounds.right, bounds.bottom}
                : new int[0];
    }

    /**
     * Returns a copy of bounds only for the rendered task and token, and an empty Rect otherwise.
     */
    Rect inputBounds(int task, String token) {
        return interactive && task == renderedTask
                && Objects.equals(token, renderedToken) ? new Rect(bounds) : new Rect();
    }

    /**
     * Maps screen events into surface coordinates: shift to the bounds origin, then scale by
     * source size over bounds size (bounds width 200 with source 400 doubles x). A portrait down
     * starts a Swipe on the hit item. Past the slop, a mostly vertical drag moves that item down,
     * and the row gets a cancel so no click fires.
     */
    boolean dispatchTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (!interactive || view == null || bounds.isEmpty() || !current()) {
            cancelSwipe(); return false;
        }
        // Swallows every event while a dismissal animation runs.
        if (swipe != null && swipe.removing) return true;
        // A new down discards any leftover swipe from an earlier gesture.
        if (action == MotionEvent.ACTION_DOWN) cancelSwipe();
        MotionEvent local = MotionEvent.obtain(event); boolean handled;
        try {
            // Map screen coordinates into the unscaled surface.
            local.offsetLocation(event.getRawX() - event.getX() - bounds.left,
                    event.getRawY() - event.getY() - bounds.top);
            Matrix transform = new Matrix();
            transform.setScale((float) sourceWidth / bounds.width(),
                    (float) sourceHeight / bounds.height());
            local.transform(transform);
            if (action == MotionEvent.ACTION_DOWN && portraitLease()
                    && view instanceof LinearLayout row) {
                // Searched from the last child, so the topmost child wins. Horizontal hits use
                // getX, which includes the translation.
                for (int index = row.getChildCount() - 1; index >= 0; --index) {
                    View item = row.getChildAt(index);
                    if (local.getX() >= item.getX() && local.getX() < item.getX()
                            + item.getWidth() && local.getY() >= item.getTop()
                            && local.getY() < item.getBottom()) {
                        // rendered index i matches child i, so the swipe keeps the chat that was
                        // bound when the gesture began.
                        swipe = new Swipe(rendered.get(index), item, event); break;
                    }
                }
            }
            if (swipe != null && action != MotionEvent.ACTION_DOWN) {
                Swipe active = swipe;
                if (active.animation != null) return true;
                if (active.downTime != event.getDownTime() || !portraitLease()) {
                    cancelSwipe(); return true; // reject obsolete sequences before examining coordinates
                }
                if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
                    if (active.downward) settleSwipe(active, false); else cancelSwipe();
                    return true;
                }
                float dx = Math.abs(event.getRawX() - active.x);
                float dy = event.getRawY() - active.y;
                if (!active.dragged && Math.max(dx, Math.abs(dy)) > touchSlop) {
                    active.dragged = true;
                    active.downward = dy > dx; // downward only when mostly vertical
                    // The row gets a cancel so its pressed state ends and the drag is not treated
                    // as a tap.
                    local.setAction(MotionEvent.ACTION_CANCEL); view.dispatchTouchEvent(local);
                }
                if (active.downward) active.item.setTranslationY(Math.min(
                        (float) sourceHeight, Math.max(0, dy) * sourceHeight / bounds.height()));
                if (action == MotionEvent.ACTION_UP) {
                    // Dismisses only when the drop reaches dismissDistance and stays more vertical
                    // than horizontal. Otherwise the item springs back.
                    if (active.downward) settleSwipe(active, dy >= dismissDistance && dy > dx);
                    else swipe = null;
                }
                if (active.dragged) return true;
            }
            handled = view.dispatchTouchEvent(local);
            // Returns true while a swipe is tracked, even if the row itself did not handle the
            // event.
            return handled || swipe != null;
        } finally { local.recycle(); }
    }

    /**
     * Animates the translation to sourceHeight (dismiss) or 0 over 150 ms, fading alpha while
     * dismissing. With animators disabled it finishes at once.
     */
    private void settleSwipe(Swipe active, boolean dismissing) {
        active.removing = dismissing;
        if (!ValueAnimator.areAnimatorsEnabled()) { finishSwipe(active); return; }
        float start = active.item.getTranslationY();
        float end = dismissing ? sourceHeight : 0;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        active.animation = animator; animator.setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(update -> {
            float progress = update.getAnimatedFraction();
            active.item.setTranslationY(start + (end - start) * progress);
            if (dismissing) active.item.setAlpha(active.alpha * (1 - progress));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator completed) { finishSwipe(active); }
        });
        animator.start();
    }

    private void finishSwipe(Swipe active) {
        // Ignored if another swipe has replaced this one. A successful dismiss refreshes the row,
        // so the item is not reset.
        if (swipe != active) return; swipe = null;
        if (active.removing && active.item.getParent() == view && dismiss(active.chat)) return;
        active.reset();
    }

    /**
     * Cancels any running animation. A dragged item is restored, since the row already got a
     * cancel. An undragged swipe sends the row a cancel to end its press.
     */
    private void cancelSwipe() {
        Swipe active = swipe; swipe = null;
        if (active == null) return;
        if (active.animation != null) active.animation.cancel();
        if (active.dragged) { active.reset(); return; }
        if (view == null) return;
        MotionEvent cancel = MotionEvent.obtain(active.downTime,
                SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        try { view.dispatchTouchEvent(cancel); } finally { cancel.recycle(); }
    }

    /** Hides the bar but keeps its view and surface for reuse. */
    private void park() {
        // Keeps the view and surface for a quick return, but makes the bar invisible and
        // non-interactive, closes the channel and empties the bounds.
        if (view == null) return;
        cancelSwipe(); view.setVisibility(View.INVISIBLE); interactive = false; bounds.setEmpty();
        if (surface != null) surface.hide(); if (surfaceShown) {
            Wire.contactSurface(renderedToken, renderedTask, null, 0, 0, false);
            surfaceShown = false;
        }
        host.contactSwitchChanged();
    }

    private void requestSpace(float progress) {
        // Returns without sending anything unless the frame has a valid token and a positive task
        // id.
        if (frame == null || !Wire.validToken(frame.getStringExtra("token"))) return;
        String token = frame.getStringExtra("token"); int task = frame.getIntExtra("taskId", -1);
        if (task <= 0) return;
        // A new token or task releases the space held for the previous one.
        if (!Objects.equals(spaceToken, token) || spaceTask != task) {
            // Space held for the old token and task is released first.
            if (requestedSpace > 0 && spaceToken != null)
                Wire.control(host, "CONTACTS", spaceToken, spaceTask, 0, 0, 0);
            // -1 makes the next comparison fail, so the first progress for a new window is always
            // sent.
            spaceToken = token; spaceTask = task; requestedSpace = -1f;
        }
        if (requestedSpace == progress) return;
        requestedSpace = progress; Wire.control(host, "CONTACTS", token, task, progress, 0, 0);
    }

    /**
     * Ratio of the motion width to the frame's normal width, clamped to
     * [0.05, 3]; 1 when it cannot be computed.
     */
    static float windowScale(Intent frame, Intent motion) {
        // Example: logicalW 1000 with normalScale 0.5 gives 500, and a motion width of 250 gives
        // scale 0.5. A frame width of 0, or a NaN, infinite or non-positive result, gives 1.
        float frameWidth = frame.getIntExtra("logicalW", 0)
                * frame.getFloatExtra("normalScale", 0f);
        float scale = frameWidth > 0
                ? motion.getFloatExtra("width", 0) / frameWidth : 1;
        return Float.isFinite(scale) && scale > 0
                ? Math.max(0.05f, Math.min(3f, scale)) : 1;
    }

    void hide() {
        // Release any requested space before removing the view.
        if (requestedSpace > 0 && spaceToken != null)
            Wire.control(host, "CONTACTS", spaceToken, spaceTask, 0, 0, 0);
        // Always zeroes requestedSpace, so a later requestSpace for the same window resends its
        // value.
        requestedSpace = 0; removeView();
    }

    /**
     * Closes the channel for the rendered token, closes the surface and resets all render state.
     * The host is notified only if a view existed.
     */
    private void removeView() {
        cancelSwipe();
        boolean wasVisible = view != null;
        if (renderedToken != null)
            Wire.contactSurface(renderedToken, renderedTask, null, 0, 0, false);
        if (surface != null) { surface.close(); surface = null; } view = null; rendered = List.of();
        renderedToken = null; renderedNight = -1; interactive = false; sourceWidth = 0;
        sourceHeight = 0; renderedTask = -1; surfaceShown = false; bounds.setEmpty();
        if (wasVisible) host.contactSwitchChanged();
    }

    void close() {
        // The final write is queued before worker.shutdown, which still runs tasks already queued.
        // Clearing main's callbacks drops pending debounced writes, revalidation and expiry.
        if (cacheLoaded && host.contactSwitchConfigured()) writeCache();
        closed = true; ++cacheGeneration; cancelCachedOpen(); main.removeCallbacksAndMessages(null);
        worker.shutdown(); hide(); chats.clear(); dismissed.clear(); frame = null;
    }

    /**
     * Converts dp to pixels with the window context's density, rounded. Example: 64 dp at density
     * 2.75 gives 176 px.
     */
    private int dp(float value) { return Math.round(context.getResources().getDisplayMetrics().density * value); }
}
