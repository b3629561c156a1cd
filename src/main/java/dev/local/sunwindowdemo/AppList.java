/*
 * Builds a shortcut picker: a scrolling, letter-indexed grid of apps laid out four per row, under
 * a reorderable strip of up to twelve chosen shortcuts, with an optional second tab of quick
 * actions. The static entry points build a Panel in one of three forms: a floating card, a page
 * with given colors, or a Panel wrapped in Tabs beside a QuickPage. Later calls push new app
 * lists, insets, blur or quick entries into an existing view. Panel owns the chosen list, and
 * every change to it runs renderSelected and refreshRows, so no target ever appears in both the
 * strip and the grid. Tapping manage enters edit mode; tapping it again hands a snapshot to
 * SaveAction and blocks input until the result is posted back on the main thread.
 */
package dev.local.sunwindowdemo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.NestedScrollingChild3;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.android.tools.r8.RecordTag;

import dev.local.sunwindowdemo.core.ui.MenuBackground;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class AppList {
    /**
     * Builds a floating card with its own header and colors taken from the theme; the Panel copies
     * the app list, so later changes to the caller's list have no effect until updateApps runs.
     */
    static View create(
            Context c,
            List<AppCatalog.App> all,
            List<ShortcutTarget> selected,
            Consumer<ShortcutTarget> launch,
            SaveAction save,
            Runnable close) {
        return new Panel(c, all, selected, launch, save);
    }

    static View create(
            Context c,
            List<AppCatalog.App> all,
            List<ShortcutTarget> selected,
            Consumer<ShortcutTarget> launch,
            SaveAction save,
            List<QuickEntry> quickEntries,
            Consumer<String> quickAction) {
        // The Panel is built with sharedHeader true, so it neither adds its header to itself nor
        // places the chosen strip inside its list; Tabs takes both and puts them above the tab
        // bar.
        return new Tabs(c, new Panel(
                        c, all, selected, launch, save, null, true),
                quickEntries, quickAction);
    }

    static View gameLibrary(
            Context c, List<AppCatalog.App> all, Consumer<String> launch) {
        // Nothing starts out chosen, and the save action always reports false, so leaving edit
        // mode here would only ever show the failure toast.
        Panel panel = new Panel(c, all, List.of(),
                target -> launch.accept(target.pkg), (ignored, done) -> done.accept(false));
        // Removing the header (which also removes the manage button) and the list header view
        // leaves just the alphabetical grid; a tap launches the app's package name.
        panel.removeView(panel.header);
        panel.list.removeHeaderView(panel.selectedScroll);
        panel.refreshRows();
        panel.setBackground(null);
        return panel;
    }

    /**
     * Consumes a back press only while the quick tab is showing, switching back to the apps tab;
     * in every other case it returns false so the caller handles back itself.
     */
    static boolean back(View content) {
        if (content instanceof Tabs tabs && tabs.quickShown) {
            tabs.select(false);
            return true;
        }
        return false;
    }

    static View createPage(
            Context c,
            List<AppCatalog.App> all,
            List<ShortcutTarget> selected,
            Consumer<ShortcutTarget> launch,
            SaveAction save,
            int[] colors) {
        // A non-null colors array turns the panel into a page: no rounded card or side padding,
        // 96dp tiles, no header, and a MenuList that passes nested scrolling to its parent.
        return new Panel(c, all, selected, launch, save, colors);
    }

    static View createPage(
            Context c,
            List<AppCatalog.App> all,
            List<ShortcutTarget> selected,
            Consumer<ShortcutTarget> launch,
            SaveAction save,
            int[] colors,
            BiConsumer<Boolean, Boolean> editState) {
        Panel page = new Panel(c, all, selected, launch, save, colors);
        page.editState = editState;
        // Reports the starting state (false, false) at once so the caller's edit controls start in
        // step; after this, renderSelected reports every change.
        editState.accept(page.editing, page.saving);
        return page;
    }

    /**
     * The view must come from createPage; the first call enters edit mode and the next one starts
     * a save, which is ignored while a save is pending.
     */
    static void edit(View page) {
        ((Panel) page).toggleEditing();
    }

    /**
     * Records the first visible list position and its pixel offset before rebuilding, then
     * restores both, so the user stays at the same spot after the catalog changes.
     */
    static void updateApps(View view, List<AppCatalog.App> apps) {
        Panel panel = view instanceof Tabs tabs ? tabs.apps : (Panel) view;
        int first = panel.list.getFirstVisiblePosition();
        View top = panel.list.getChildAt(0);
        int offset = top == null ? 0 : top.getTop();
        panel.apps = List.copyOf(apps);
        panel.appRows.clear();
        for (AppCatalog.App app : apps) {
            panel.appRows.add(ShortcutTarget.app(panel.c, app));
        }
        // Chosen entries are looked up again by key in the new list so their labels and icons
        // refresh; a key that no longer resolves keeps its old target instead of being dropped.
        panel.chosen.replaceAll(target -> {
            ShortcutTarget updated = ShortcutTarget.fromKey(panel.c, target.key(), apps);
            return updated == null ? target : updated;
        });
        panel.renderSelected();
        panel.refreshRows();
        panel.list.setSelectionFromTop(first, offset);
    }

    /**
     * Computes the usable window area and hands it to Geometry.place together with the shorter
     * display side.
     */
    static Geometry.Placement placement(Context c, WindowMetrics metrics) {
        Rect display = metrics.getBounds();
        boolean landscape = display.width() > display.height();
        // In landscape only the display cutout is subtracted; in portrait the system bars are
        // subtracted as well.
        int types = WindowInsets.Type.displayCutout();
        if (!landscape) types |= WindowInsets.Type.systemBars();
        Insets bars = metrics.getWindowInsets().getInsetsIgnoringVisibility(types);
        // The margin is 4dp in landscape and 12dp in portrait; at a density of 2.75 that is
        // round(11.0) = 11 px or round(33.0) = 33 px.
        int margin = Math.round((landscape ? 4 : 12) * c.getResources().getDisplayMetrics().density);
        return Geometry.place(Math.min(display.width(), display.height()), false,
                display.left + bars.left, display.top + bars.top,
                display.right - bars.right, display.bottom - bars.bottom, margin);
    }

    /**
     * Expects a bare Panel, not Tabs. Negative insets are clamped to 0, and the 2dp top and bottom
     * padding is kept; because the list does not clip to its padding, rows scroll underneath the
     * inset.
     */
    static void bottomInset(View view, int bottom) {
        Panel panel = (Panel) view;
        panel.list.setPadding(
                0,
                panel.dp(2),
                0,
                panel.dp(2) + Math.max(0, bottom));
    }

    /**
     * Pages have no card background, so they are skipped; for a card, the root view is bound with
     * the container color and the same 28dp radius used for the card's own background.
     */
    static void blur(View view, boolean enabled) {
        Panel panel = view instanceof Tabs tabs ? tabs.apps : (Panel) view;
        if (panel.page) return;
        MenuBackground.bind(view, enabled, panel.container, panel.dp(28));
    }

    static View quickPage(Context c, List<QuickEntry> entries, Consumer<String> action) {
        return new QuickPage(c, entries, action);
    }

    /**
     * Only Tabs keeps quick entries. The full list is stored and quickRefresher then filters out
     * already chosen entries before updating the page; any other view is ignored.
     */
    static void refreshQuick(View root, List<QuickEntry> entries) {
        if (root instanceof Tabs tabs) {
            tabs.quickEntries = entries;
            tabs.apps.quickRefresher.run();
        }
    }

    static void updateQuick(View page, List<QuickEntry> entries) {
        ((QuickPage) page).update(entries);
    }

    /**
     * Converts dp to whole pixels with rounding, so 36dp at density 3 becomes 108 px.
     */
    private static int pixels(Context c, float value) {
        return Math.round(c.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Resolves the attribute and follows references. A non-zero resourceId means the value points
     * at a color resource, which is then loaded; otherwise the raw data is used as the color. An
     * unresolved attribute, or a RuntimeException while loading, returns the fallback.
     */
    static int themeColor(Context c, int attr, int fallback) {
        TypedValue value = new TypedValue();
        try {
            if (c.getTheme().resolveAttribute(attr, value, true)) {
                return value.resourceId == 0 ? value.data : c.getColor(value.resourceId);
            }
        } catch (RuntimeException ignored) {
            // Fall back to the given color.
        }
        return fallback;
    }

    /**
     * Stacks the panel's shared header, a two-button tab bar, and a FrameLayout in which the apps
     * panel and the quick page overlap; select shows exactly one of the two.
     */
    private static final class Tabs extends LinearLayout {
        final Panel apps;
        final TextView appTab;
        final TextView quickTab;
        final View quick;
        boolean quickShown;
        List<QuickEntry> quickEntries;

        Tabs(
                Context c,
                Panel apps,
                List<QuickEntry> quickEntries,
                Consumer<String> quickAction) {
            super(c);
            this.apps = apps;
            this.quickEntries = quickEntries;
            setOrientation(VERTICAL);
            setClipToOutline(true);
            // The panel's own rounded card is replaced with a transparent background so it does
            // not draw a second card inside the tabs.
            apps.setBackgroundColor(Color.TRANSPARENT);
            apps.setClipToOutline(false);
            apps.quickAction = quickAction;

            // With sharedHeader the Panel never attached its header, so it can be parented here
            // above the tab bar.
            addView(apps.header, new LayoutParams(-1, -2));
            LinearLayout tabs = new LinearLayout(c);
            tabs.setPadding(apps.dp(12), apps.dp(6), apps.dp(12), apps.dp(4));
            appTab = apps.button("应用", () -> select(false));
            quickTab = apps.button("快捷功能", () -> select(true));
            tabs.addView(appTab, new LayoutParams(0, apps.dp(40), 1));
            tabs.addView(quickTab, new LayoutParams(0, apps.dp(40), 1));
            addView(tabs);
            apps.manage.setOnClickListener(ignored -> apps.toggleEditing());

            // In edit mode a tap on a quick tile adds that action to the chosen strip through
            // toggleQuick; outside edit mode the tap runs the action.
            quick = new QuickPage(c, availableQuick(quickEntries), id -> {
                if (apps.editing) apps.toggleQuick(id);
                else quickAction.accept(id);
            });
            // Installed only after the quick page exists, so the constructor's earlier
            // renderSelected found it null. From now on every change to the chosen strip reruns
            // it, which hides entries that are now chosen and applies the edit badges and their
            // colors.
            apps.quickRefresher = () -> {
                ((QuickPage) quick).editing(apps.editing, apps.tonal, apps.accent);
                AppList.updateQuick(quick, availableQuick(this.quickEntries));
            };
            // Collapses the chosen strip once the quick page scrolls below its top, the same way
            // the apps list collapses it from onScroll.
            quick.setOnScrollChangeListener((v, sx, sy, osx, osy) -> {
                if (quickShown) apps.setSelectedCollapsed(sy > 0);
            });
            FrameLayout pages = new FrameLayout(c);
            addView(pages, new LayoutParams(-1, 0, 1));
            pages.addView(apps, new FrameLayout.LayoutParams(-1, -1));
            pages.addView(quick, new FrameLayout.LayoutParams(-1, -1));
            // Applies the first tab styling and makes sure the strip starts expanded.
            select(false);
        }

        /**
         * Keeps only entries whose catalog key is not already chosen, so a quick action shows
         * either in the strip or on the quick page, never in both.
         */
        private List<QuickEntry> availableQuick(List<QuickEntry> all) {
            ArrayList<QuickEntry> visible = new ArrayList<>();
            for (QuickEntry entry : all) {
                if (apps.selectedIndex(QuickActionCatalog.key(entry.id())) < 0) {
                    visible.add(entry);
                }
            }
            return visible;
        }

        void select(boolean show) {
            // Tabs cannot be switched while a save is pending.
            if (apps.saving) return;
            quickShown = show;
            apps.setVisibility(show ? GONE : VISIBLE);
            quick.setVisibility(show ? VISIBLE : GONE);
            apps.setSelectedCollapsed(false);
            for (TextView tab : new TextView[] {appTab, quickTab}) {
                // The quick tab is active exactly when show is true, and the apps tab exactly when
                // it is false.
                boolean active = (tab == quickTab) == show;
                tab.setSelected(active);
                tab.setTextColor(active ? apps.accent : apps.secondary);
                tab.setBackground(active ? apps.round(apps.tonal, 20) : null);
            }
        }
    }

    /**
     * The implementation receives a snapshot and reports through done from any thread. Only
     * Boolean.TRUE counts as success, and until done runs the panel stays locked in its saving
     * state.
     */
    interface SaveAction {
        void save(List<ShortcutTarget> targets, Consumer<Boolean> done);
    }

    /**
     * Lays out quick entries four to a row. Tiles are rebuilt only when the order of ids changes;
     * otherwise their text, icons and badges are updated in place.
     */
    private static final class QuickPage extends ScrollView {
        private final ArrayList<IconTile> cells = new ArrayList<>();
        private final LinearLayout rows;
        final Consumer<String> action;
        final int text;
        final int accent;
        final boolean compact;
        boolean editing;
        int badgeBackground;
        int badgeForeground;
        /**
         * Ids of the tiles now shown, in order; reset to empty while the empty hint is shown, so
         * the next non-empty update always rebuilds.
         */
        List<String> keys = List.of();

        QuickPage(Context c, List<QuickEntry> entries, Consumer<String> action) {
            super(c);
            this.action = action;
            compact = c.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            text = AppList.themeColor(c, android.R.attr.textColorPrimary, 0xff1d1b20);
            accent = AppList.themeColor(c, android.R.attr.colorAccent, 0xff6750a4);
            setFillViewport(true);
            setVerticalScrollBarEnabled(false);
            setVerticalFadingEdgeEnabled(false);
            setClipToPadding(false);
            setPadding(pixels(c, 12), 0, pixels(c, 12), 0);

            rows = new LinearLayout(c);
            rows.setOrientation(LinearLayout.VERTICAL);
            addView(rows, new FrameLayout.LayoutParams(-1, -2));
            update(entries);
        }

        /**
         * Stores the badge colors so that tiles built later by update get the same ones; the
         * selected flag is always false because every listed entry is one that is not chosen.
         */
        void editing(boolean value, int tonal, int accent) {
            editing = value;
            badgeBackground = tonal;
            badgeForeground = accent;
            for (IconTile tile : cells) {
                tile.editing(value, false, tonal, accent);
            }
        }

        void update(List<QuickEntry> entries) {
            List<String> next = entries.stream().map(QuickEntry::id).toList();
            Context c = getContext();
            // With no entries, a single hint row replaces the grid, keeping roughly a tile row's
            // height.
            if (entries.isEmpty()) {
                keys = List.of();
                cells.clear();
                rows.removeAllViews();
                TextView hint = new TextView(c);
                hint.setText("全部快捷功能都已添加");
                hint.setTextSize(12);
                hint.setTextColor(text);
                hint.setAlpha(0.7F);
                hint.setGravity(Gravity.CENTER);
                rows.addView(hint, new LinearLayout.LayoutParams(
                        -1, pixels(c, compact ? 66 : 72)));
                return;
            }
            // The same ids in the same order reuse the existing cells; going from [a, b, c] to [a,
            // c] rebuilds them all.
            if (!keys.equals(next)) {
                keys = next;
                cells.clear();
                rows.removeAllViews();
                LinearLayout row = null;
                for (int i = 0; i < entries.size(); i++) {
                    // Index 0, 4, 8, … starts a new row, so six entries give one full row and a
                    // second row holding two.
                    if (i % 4 == 0) {
                        row = new LinearLayout(c);
                        rows.addView(row, new LinearLayout.LayoutParams(
                                -1, pixels(c, compact ? 82 : 86)));
                    }
                    QuickEntry entry = entries.get(i);
                    // The quick flag is true only when PaymentShortcuts has no target for the id;
                    // such tiles draw a tinted glyph on a disc, while the others keep their plain
                    // icon.
                    IconTile cell = new IconTile(
                            c,
                            compact,
                            false,
                            PaymentShortcuts.target(entry.id()) == null,
                            entry.label(),
                            entry.icon(),
                            text,
                            accent);
                    cell.title.setSingleLine(false);
                    cell.title.setMaxLines(2);
                    cell.title.getLayoutParams().height = pixels(c, 32);
                    cell.setOnClickListener(ignored -> action.accept(entry.id()));
                    cells.add(cell);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
                    p.setMargins(pixels(c, 2), 0, pixels(c, 2), 0);
                    row.addView(cell, p);
                }
                // Pads the last row with blank weighted views so each tile keeps a quarter of the
                // width; with six entries the second row gets two spacers.
                if (row != null) {
                    while (row.getChildCount() < 4) {
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
                        p.setMargins(pixels(c, 2), 0, pixels(c, 2), 0);
                        row.addView(new View(c), p);
                    }
                }
            }
            // Runs after both the rebuild and the reuse paths. Indexing cells by entry index is
            // valid because the keys, and with them the cell order, match the entries.
            for (int i = 0; i < entries.size(); i++) {
                QuickEntry entry = entries.get(i);
                IconTile cell = cells.get(i);
                // A line break is inserted after either of two fixed prefixes so the label splits
                // across the two title lines that the rebuild path allowed.
                cell.title.setText(entry.label().replace("支付宝", "支付宝\n").replace("微信", "微信\n"));
                Drawable icon = entry.icon();
                if (icon != null && icon.getConstantState() != null) {
                    icon = icon.getConstantState().newDrawable(c.getResources()).mutate();
                }
                cell.image.setImageDrawable(icon);
                // In edit mode the description gains a hint that a tap adds the entry.
                cell.setContentDescription(entry.label() + (editing ? "，点击添加" : ""));
                cell.editing(editing, false, badgeBackground, badgeForeground);
            }
        }
    }

    /**
     * Immutable value type whose equality compares all three fields; Drawable does not override
     * equals, so two icons match only when they are the same instance.
     */
    public static final class QuickEntry extends RecordTag {
        private final String id;
        private final String label;
        private final Drawable icon;

        public QuickEntry(String id, String label, Drawable icon) {
            this.id = id;
            this.label = label;
            this.icon = icon;
        }

        public Drawable icon() {return icon;}
        public String id() {return id;}
        public String label() {return label;}

        @Override
        public final boolean equals(Object o) {
            return o instanceof QuickEntry entry
                    && Objects.equals(id, entry.id)
                    && Objects.equals(label, entry.label)
                    && Objects.equals(icon, entry.icon);
        }

        @Override
        public final int hashCode() {
            // Hashes the same three fields that equals compares, which keeps hashCode consistent
            // with equals.
            return RecordHash.hash(id, label, icon);
        }

        @Override
        public final String toString() {
            // Produces text such as QuickEntry[id=…, label=…, icon=…].
            return RecordToString.format(new Object[] {id, label, icon}, QuickEntry.class,
                    "id;label;icon");
        }
    }

    /**
     * The picker itself: it holds the chosen list, the derived grid rows and the index state, and
     * it rebuilds its views after every change.
     */
    private static final class Panel extends LinearLayout {
        /**
         * Backing list for the adapter: single-letter section headings mixed with rows of up to
         * four targets, rebuilt by refreshRows.
         */
        final ArrayList<AppRow> rows = new ArrayList<>();
        /**
         * One target per catalog app, in catalog order; this is the source the grid is filtered
         * from.
         */
        final ArrayList<ShortcutTarget> appRows = new ArrayList<>();
        /**
         * The ordered shortcuts: keys are unique and there are at most 12; changed only by toggle,
         * by a drop, and by updateApps.
         */
        final ArrayList<ShortcutTarget> chosen = new ArrayList<>();
        /**
         * appRows minus anything chosen, recomputed on each refreshRows.
         */
        final ArrayList<ShortcutTarget> visible = new ArrayList<>();
        final Context c;
        List<AppCatalog.App> apps;
        final Consumer<ShortcutTarget> launch;
        final SaveAction save;
        final boolean page;
        final boolean sharedHeader;
        final boolean compact;
        final int surface;
        final int text;
        final int secondary;
        final int accent;
        final int container;
        final int tonal;
        final LinearLayout header;
        final TextView manage;
        final LinearLayout selectedScroll;
        final LinearLayout selectedRows;
        final TextView help;
        final View divider;
        final FrameLayout body;
        final ListView list;
        final BaseAdapter adapter;
        final TextView empty;
        /**
         * 26 capital letters followed by '#', the last bucket, which catches every section that is
         * not one of those letters.
         */
        static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        /**
         * ListView position of each letter's heading, including header views, or -1 when that
         * letter has no apps.
         */
        final int[] sectionPositions = new int[ALPHABET.length()];
        final TextView bubble;
        final IndexBar index;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Kept as one instance so removeCallbacks can cancel exactly the pending fade.
         */
        final Runnable hideIndex = this::hideIndex;
        boolean scrolling;
        boolean indexTouching;
        boolean selectedCollapsed;
        ValueAnimator selectedAnimator;
        BiConsumer<Boolean, Boolean> editState;
        boolean editing;
        boolean saving;
        /**
         * Set on detach so save results and auto-scroll ticks that arrive later do nothing.
         */
        boolean disposed;
        /**
         * Index in chosen of the tile being dragged, or -1 when no drag is active.
         */
        int dragFrom = -1;
        /**
         * No-op default; Tabs replaces it so that chosen quick tiles can run their action.
         */
        Consumer<String> quickAction = id -> {};
        Runnable quickRefresher;

        Panel(
                Context c,
                List<AppCatalog.App> all,
                List<ShortcutTarget> selected,
                Consumer<ShortcutTarget> launch,
                SaveAction save) {
            this(c, all, selected, launch, save, null, false);
        }

        Panel(
                Context c,
                List<AppCatalog.App> all,
                List<ShortcutTarget> selected,
                Consumer<ShortcutTarget> launch,
                SaveAction save,
                int[] colors) {
            this(c, all, selected, launch, save, colors, false);
        }

        /**
         * Order matters: appRows and chosen are filled before any views exist, and renderSelected
         * and refreshRows run last because they touch every view built in between.
         */
        Panel(
                Context c,
                List<AppCatalog.App> all,
                List<ShortcutTarget> selected,
                Consumer<ShortcutTarget> launch,
                SaveAction save,
                int[] colors,
                boolean sharedHeader) {
            super(c);
            this.c = c;
            apps = List.copyOf(all);
            this.launch = launch;
            this.save = save;
            page = colors != null;
            this.sharedHeader = sharedHeader;
            compact = c.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // The colors array is read as background, primary text, secondary text and accent, so
            // it needs at least four elements.
            surface = colors == null ? color(android.R.attr.colorBackground, 0xfff8f7fc)
                    : colors[0];
            text = colors == null ? color(android.R.attr.textColorPrimary, 0xff1d1b20) : colors[1];
            secondary = colors == null ? color(android.R.attr.textColorSecondary, 0xff625f68)
                    : colors[2];
            accent = colors == null ? color(android.R.attr.colorAccent, 0xff6750a4) : colors[3];
            // container moves the surface 4.5% toward the text color and tonal moves it 13% toward
            // the accent; a white surface with black text gives round(255 × 0.955) = 244 per
            // channel.
            container = blend(surface, text, .045F);
            tonal = blend(surface, accent, .13F);
            setOrientation(VERTICAL);
            setPadding(page ? 0 : dp(12), 0, page ? 0 : dp(12), 0);
            if (!page) setBackground(round(container, 28));
            setClipToOutline(!page);
            setClipToPadding(false);
            // An empty click listener makes the panel clickable, so taps on its background are
            // consumed and do not reach views behind it.
            setOnClickListener(ignored -> {});
            setNestedScrollingEnabled(colors != null);

            for (AppCatalog.App app : apps) {
                appRows.add(ShortcutTarget.app(c, app));
            }
            // Drops nulls, invalid keys, duplicate keys and anything beyond 12; given fourteen
            // valid distinct targets, the first twelve are kept.
            for (ShortcutTarget item : selected) {
                if (item != null && ShortcutTarget.validKey(item.key())
                        && selectedIndex(item.key()) < 0 && chosen.size() < Config.MAX_TARGETS) {
                    chosen.add(item);
                }
            }

            header = new LinearLayout(c);
            header.setOrientation(VERTICAL);
            manage = button("管理", this::toggleEditing);
            manage.setBackground(null);
            manage.setTextColor(text);
            manage.setIncludeFontPadding(false);
            manage.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Only the card form has a title row with manage; a page has none, so it enters edit
            // mode only through edit().
            if (!page) {
                LinearLayout row = new LinearLayout(c);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = label("更多", 14, text);
                title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                title.setIncludeFontPadding(false);
                row.addView(title, new LayoutParams(0, dp(compact ? 36 : 42), 1));
                row.addView(manage, new LayoutParams(dp(72), dp(compact ? 36 : 42)));
                header.addView(row);
                // When the header is shared it stays unattached for Tabs and gets its own 12dp
                // side padding, because it sits outside the panel's padding.
                if (!sharedHeader) addView(header);
                else header.setPadding(dp(12), 0, dp(12), 0);
            }

            selectedScroll = new LinearLayout(c);
            selectedScroll.setOrientation(VERTICAL);
            selectedRows = new LinearLayout(c);
            selectedRows.setOrientation(VERTICAL);
            selectedScroll.addView(selectedRows, new LayoutParams(-1, -2));
            // Drag events arrive in selectedScroll's coordinates, which dropIndex and scrollDrag
            // both assume.
            selectedScroll.setOnDragListener((v, event) -> drag(event));
            help = label("", 11, secondary);
            help.setPadding(dp(4), dp(2), dp(4), dp(4));
            help.setMaxLines(2);
            divider = new View(c);
            divider.setBackgroundColor(blend(container, text, .12F));
            LayoutParams line = new LayoutParams(-1, dp(1));
            line.setMargins(0, dp(6), 0, dp(6));
            // The divider separates the strip from the grid only when the strip scrolls inside the
            // list; the shared header goes without it.
            if (!sharedHeader) selectedScroll.addView(divider, line);
            if (sharedHeader) {
                header.addView(selectedScroll, new LayoutParams(-1, -2));
            }

            body = new FrameLayout(c);
            body.setClipChildren(false);
            body.setClipToPadding(false);
            addView(body, new LayoutParams(-1, 0, 1));
            // Pages use MenuList so that list scrolling can be passed to a nested-scrolling
            // parent.
            list = colors == null ? new ListView(c) : new MenuList(c);
            list.setDivider(null);
            list.setDividerHeight(0);
            list.setClipToPadding(false);
            list.setPadding(0, dp(2), 0, dp(2));
            list.setVerticalFadingEdgeEnabled(false);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setNestedScrollingEnabled(true);
            list.setVerticalScrollBarEnabled(false);
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            body.addView(list, new FrameLayout.LayoutParams(-1, -1));
            // Two view types keep recycled views apart: type 0 is a heading TextView and type 1 a
            // tile row. Headings are disabled, so only tile rows take clicks.
            adapter = new BaseAdapter() {
                @Override public int getCount() {return rows.size();}
                @Override public Object getItem(int position) {return rows.get(position);}
                @Override public long getItemId(int position) {return position;}
                @Override public int getViewTypeCount() {return 2;}
                @Override public int getItemViewType(int position) {
                    return rows.get(position).section == null ? 1 : 0;
                }
                @Override public boolean areAllItemsEnabled() {return false;}
                @Override public boolean isEnabled(int position) {
                    return rows.get(position).section == null;
                }

                @Override
                public View getView(int position, View recycled, ViewGroup parent) {
                    AppRow entry = rows.get(position);
                    if (entry.section != null) {
                        TextView heading = recycled instanceof TextView
                                ? (TextView) recycled : label("", 14, accent);
                        heading.setText(entry.section);
                        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        heading.setPadding(dp(6), 0, 0, 0);
                        heading.setLayoutParams(new AbsListView.LayoutParams(
                                -1, dp(sectionHeight())));
                        return heading;
                    }
                    // Only the row container is recycled; its four children are rebuilt on every
                    // bind, and each click checks saving and editing at the moment of the tap.
                    LinearLayout row = recycled instanceof LinearLayout
                            ? (LinearLayout) recycled : new LinearLayout(c);
                    row.removeAllViews();
                    row.setLayoutParams(new AbsListView.LayoutParams(
                            -1, dp(appTileHeight())));
                    // Columns past the row's items are blank views, so a row holding one app still
                    // gives that tile a quarter of the width.
                    for (int column = 0; column < 4; column++) {
                        View child;
                        if (column < entry.items.size()) {
                            ShortcutTarget target = entry.items.get(column);
                            child = tile(target);
                            child.setOnClickListener(ignored -> {
                                if (!saving) {
                                    if (editing) toggle(target);
                                    else launch.accept(target);
                                }
                            });
                        } else {
                            child = new View(c);
                        }
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
                        p.setMargins(dp(2), 0, dp(2), 0);
                        row.addView(child, p);
                    }
                    return row;
                }
            };
            // As a non-selectable list header, the strip scrolls away together with the grid; in
            // shared mode the header sits in Tabs instead.
            if (!sharedHeader) list.addHeaderView(selectedScroll, null, false);
            list.setAdapter(adapter);
            empty = label("", 14, secondary);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), 0, dp(16), 0);
            empty.setLayoutParams(new AbsListView.LayoutParams(
                    -1, dp(72)));
            // Footer that shows the empty message; refreshRows makes it visible only when there
            // are no rows.
            list.addFooterView(empty, null, false);
            bubble = label("", 22, accent);
            bubble.setGravity(Gravity.CENTER);
            bubble.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            bubble.setBackground(round(tonal, 20));
            bubble.setVisibility(GONE);
            bubble.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams bubbleParams =
                    new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.RIGHT);
            bubbleParams.rightMargin = dp(32);
            body.addView(bubble, bubbleParams);
            index = new IndexBar(c);
            index.setVisibility(INVISIBLE);
            // Keeps the container's RGB and replaces only its alpha byte, so the index bar is
            // partly see-through over the list.
            index.setBackground(round((container & 0xffffff) | 0xe6000000, 13));
            body.addView(index, new FrameLayout.LayoutParams(dp(26), -1, Gravity.RIGHT));
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int state) {
                    scrolling = state != SCROLL_STATE_IDLE;
                    updateIndex();
                }
                @Override public void onScroll(
                        AbsListView view, int first, int visible, int total) {
                    updateIndex();
                    if (getVisibility() == VISIBLE) {
                        // The strip collapses once the first visible position is past 0;
                        // setSelectedCollapsed ignores this unless the header is shared.
                        setSelectedCollapsed(first > 0);
                    }
                }
            });

            renderSelected();
            refreshRows();
        }

        int dp(float n) {return Math.round(c.getResources().getDisplayMetrics().density * n);}

        /**
         * Tile row height in dp: 96 on a page, otherwise 66 in landscape and 72 in portrait; the
         * chosen strip uses the same height.
         */
        int appTileHeight() {return page ? 96 : compact ? 66 : 72;}
        int sectionHeight() {return compact ? 22 : 26;}

        /**
         * The bar counts as scrolled once the list is past its first item or, with the strip
         * inline, once the divider under the strip has moved above the list's top padding. While
         * scrolling or touching, the bar is fully shown; after that it fades 650 ms later. With no
         * rows, or at the top, it is hidden at once.
         */
        void updateIndex() {
            if (index == null) return;
            boolean scrolled = list.getFirstVisiblePosition() > 0 || !sharedHeader
                    && selectedScroll.getTop() + divider.getBottom() <= list.getPaddingTop();
            main.removeCallbacks(hideIndex);
            if (rows.isEmpty() || !scrolled) {
                index.animate().cancel();
                index.setVisibility(INVISIBLE);
                bubble.setVisibility(GONE);
                return;
            }
            if (scrolling || indexTouching) {
                index.animate().cancel();
                index.setAlpha(1F);
                index.setVisibility(VISIBLE);
            } else if (index.getVisibility() == VISIBLE) {
                main.postDelayed(hideIndex, 650L);
            }
        }

        /**
         * The flags are checked again because scrolling or a touch may have started during the 650
         * ms delay.
         */
        void hideIndex() {
            if (scrolling || indexTouching) return;
            index.animate().alpha(0F).setDuration(140L)
                    .withEndAction(() -> index.setVisibility(INVISIBLE)).start();
        }

        int color(int attr, int fallback) {
            return AppList.themeColor(c, attr, fallback);
        }

        /**
         * Linear blend on each channel; the result is always opaque. For example, blend(white,
         * 0x6750a4, 0.13) gives a red of round(255 × 0.87 + 103 × 0.13) = 235.
         */
        static int blend(int a, int b, float amount) {
            return Color.rgb(
                    Math.round(Color.red(a) * (1F - amount) + Color.red(b) * amount),
                    Math.round(Color.green(a) * (1F - amount) + Color.green(b) * amount),
                    Math.round(Color.blue(a) * (1F - amount) + Color.blue(b) * amount));
        }

        GradientDrawable round(int color, float radius) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setCornerRadius(dp(radius));
            return d;
        }

        /**
         * The ripple is the accent with its alpha byte replaced; a white rounded mask keeps the
         * ripple inside the same 22dp corners as the content.
         */
        Drawable ripple(int background) {
            return new RippleDrawable(
                    ColorStateList.valueOf((accent & 0xffffff) | 0x26000000),
                    round(background, 22), round(0xffffffff, 22));
        }

        TextView label(String value, int size, int color) {
            TextView t = new TextView(c);
            t.setText(value);
            t.setTextSize(size);
            t.setTextColor(color);
            t.setGravity(Gravity.CENTER_VERTICAL);
            return t;
        }

        TextView button(String value, Runnable action) {
            TextView t = label(value, 14, accent);
            t.setGravity(Gravity.CENTER);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            t.setBackground(ripple(Color.TRANSPARENT));
            t.setOnClickListener(ignored -> action.run());
            return t;
        }

        /**
         * Linear search by key that returns -1 when absent; the quick page, the grid filter and
         * the drag code all use it as their membership test.
         */
        int selectedIndex(String key) {
            for (int i = 0; i < chosen.size(); i++) {
                if (chosen.get(i).key().equals(key)) return i;
            }
            return -1;
        }

        /**
         * Only a shared header collapses. The strip's natural height is measured at its width with
         * no height limit, then its height animates from the current value to 0 or to that natural
         * height over 160 ms, with alpha following the ratio; with a natural height of 200, a
         * height of 50 gives an alpha of 0.25.
         */
        void setSelectedCollapsed(boolean value) {
            if (page || !sharedHeader || selectedCollapsed == value || selectedScroll == null) {
                return;
            }
            selectedCollapsed = value;
            // The start height is read before cancelling, because cancelling fires the old
            // animator's end listener, which snaps the layout to the new state.
            int current = selectedScroll.getHeight();
            if (selectedAnimator != null) selectedAnimator.cancel();
            // Before the strip has been laid out its width is 0, so the header's width is used,
            // and never less than 1.
            int width = selectedScroll.getWidth() > 0 ? selectedScroll.getWidth()
                    : header.getWidth();
            selectedScroll.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int expanded = selectedScroll.getMeasuredHeight();
            selectedAnimator = ValueAnimator.ofInt(current, value ? 0 : expanded);
            selectedAnimator.setDuration(160L);
            selectedAnimator.addUpdateListener(a -> {
                int height = (int) a.getAnimatedValue();
                ViewGroup.LayoutParams p = selectedScroll.getLayoutParams();
                if (p != null) {
                    p.height = height;
                    selectedScroll.setLayoutParams(p);
                }
                selectedScroll.setAlpha(expanded > 0 ? Math.min(1F, height / (float) expanded) : 1F);
            });
            selectedAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animator) {
                    // When the animation ends, the fixed pixel height goes back to 0 or
                    // WRAP_CONTENT, so later content changes can resize the strip.
                    selectedAnimator = null;
                    resetSelectedHeight();
                }
            });
            selectedAnimator.start();
        }

        /**
         * Cancels any collapse animation and snaps height and alpha to the current collapsed
         * state; renderSelected calls it so a rebuilt strip measures afresh.
         */
        void resetSelectedHeight() {
            if (selectedAnimator != null) selectedAnimator.cancel();
            ViewGroup.LayoutParams p = selectedScroll.getLayoutParams();
            if (p != null) {
                p.height = selectedCollapsed ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
                selectedScroll.setLayoutParams(p);
            }
            selectedScroll.setAlpha(selectedCollapsed ? 0F : 1F);
        }

        /**
         * The first call enters edit mode. The second sets saving, which blocks toggles, drags,
         * tab switches and manage until finishSaving runs.
         */
        void toggleEditing() {
            if (saving) return;
            if (!editing) {
                editing = true;
                renderSelected();
                adapter.notifyDataSetChanged();
                setSelectedCollapsed(false);
                return;
            }
            saving = true;
            renderSelected();
            adapter.notifyDataSetChanged();
            try {
                // The copy means later edits cannot change what is being saved. The callback may
                // run on any thread, so its result is posted to the main looper; an exception
                // thrown synchronously counts as failure.
                save.save(List.copyOf(chosen), success -> {
                    main.post(() -> finishSaving(Boolean.TRUE.equals(success)));
                });
            } catch (RuntimeException ignored) {
                finishSaving(false);
            }
        }

        /**
         * Ignored after detach and when no save is pending, which also drops a second callback.
         * Success leaves edit mode; on failure edit mode stays on and a toast asks the user to
         * retry.
         */
        void finishSaving(boolean success) {
            if (disposed || !saving) return;
            saving = false;
            if (success) editing = false;
            else Toast.makeText(c, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            renderSelected();
            adapter.notifyDataSetChanged();
        }

        /**
         * A chosen target is removed; otherwise the target is appended unless twelve are already
         * chosen, in which case the thirteenth only shows a toast. Both the strip and the grid are
         * then rebuilt.
         */
        void toggle(ShortcutTarget target) {
            if (saving) return;
            int position = selectedIndex(target.key());
            if (position >= 0) {
                chosen.remove(position);
            } else {
                if (chosen.size() >= Config.MAX_TARGETS) {
                    Toast.makeText(c, "最多添加 12 个快捷入口", Toast.LENGTH_SHORT).show();
                    return;
                }
                chosen.add(target);
            }
            renderSelected();
            refreshRows();
        }

        /**
         * Only ids that QuickActionCatalog.findWindow knows and whose key resolves become targets;
         * any other id is ignored.
         */
        void toggleQuick(String id) {
            QuickActionCatalog.Action action = QuickActionCatalog.findWindow(id);
            ShortcutTarget target = action == null ? null
                    : ShortcutTarget.fromKey(c, QuickActionCatalog.key(id), apps);
            if (target != null) toggle(target);
        }

        /**
         * Rebuilds the strip from chosen. Pending auto-scroll and hover are cleared because the
         * old tiles are gone; manage's text and the editState callback reflect the current state.
         */
        void renderSelected() {
            main.removeCallbacks(dragScroll);
            hover = -1;
            resetSelectedHeight();
            manage.setText(saving ? "保存中…" : editing ? "完成" : "管理");
            manage.setEnabled(!saving);
            if (editState != null) editState.accept(editing, saving);
            help.setVisibility(editing && !compact ? VISIBLE : GONE);
            selectedRows.removeAllViews();
            // An empty selection shows a single hint row at tile height, so the strip never
            // shrinks to nothing.
            if (chosen.isEmpty()) {
                TextView hint = label(editing
                        ? "点击下方应用或快捷功能添加" : "点击管理添加快捷入口", 12, secondary);
                hint.setGravity(Gravity.CENTER);
                selectedRows.addView(hint,
                        new LinearLayout.LayoutParams(-1, dp(appTileHeight())));
            }
            // Four tiles per row: six chosen give one full row and a row of two tiles plus two
            // blank views.
            for (int start = 0; start < chosen.size(); start += 4) {
                LinearLayout row = new LinearLayout(c);
                selectedRows.addView(row,
                        new LinearLayout.LayoutParams(-1, dp(appTileHeight())));
                for (int column = 0; column < 4; column++) {
                    int position = start + column;
                    View child;
                    if (position < chosen.size()) {
                        ShortcutTarget target = chosen.get(position);
                        child = tile(target);
                        // The Integer tag is the tile's index in chosen; dropIndex uses it to tell
                        // real tiles from blanks and the hint.
                        child.setTag(position);
                        child.setOnClickListener(ignored -> {
                            if (saving) return;
                            if (editing) toggle(target);
                            else if (target.quick) quickAction.accept(target.action);
                            else launch.accept(target);
                        });
                        // A long press starts a drag only in edit mode and not while saving. The
                        // local state is the target's key, which drag() looks up again on every
                        // event.
                        child.setOnLongClickListener(ignored -> editing && !saving
                                && child.startDragAndDrop(
                                        ClipData.newPlainText(
                                                "shortcut-target", target.key()),
                                        new View.DragShadowBuilder(child), target.key(), 0));
                        child.setContentDescription(target.label + (editing
                                ? "，点击移除，长按拖动调整顺序" : target.quick ? "，点击执行" : "，点击打开"));
                    } else {
                        child = new View(c);
                    }
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
                    p.setMargins(dp(2), 0, dp(2), 0);
                    row.addView(child, p);
                }
            }
            // Keeps the quick page in step: entries that were just chosen or removed appear or
            // disappear there.
            if (quickRefresher != null) quickRefresher.run();
            // Posted so the index check runs after layout, when the new positions are known.
            selectedScroll.post(this::updateIndex);
            requestLayout();
        }

        /**
         * Translates the drag point into selectedRows' coordinates, taking scroll into account,
         * and returns the index of the tile whose center is nearest by squared distance; if there
         * are no tagged tiles it returns -1.
         */
        int dropIndex(float px, float py) {
            float x = selectedScroll.getScrollX() + px - selectedRows.getLeft();
            float y = selectedScroll.getScrollY() + py - selectedRows.getTop();
            float best = Float.MAX_VALUE;
            int position = -1;
            for (int r = 0; r < selectedRows.getChildCount(); r++) {
                if (!(selectedRows.getChildAt(r) instanceof LinearLayout row)) continue;
                for (int column = 0; column < row.getChildCount(); column++) {
                    View child = row.getChildAt(column);
                    if (!(child.getTag() instanceof Integer tilePosition)) continue;
                    float dx = x - row.getLeft() - child.getLeft() - child.getWidth() / 2F;
                    float dy = y - row.getTop() - child.getTop() - child.getHeight() / 2F;
                    float distance = dx * dx + dy * dy;
                    if (distance < best) {
                        best = distance;
                        position = tilePosition;
                    }
                }
            }
            return position;
        }

        /**
         * Maps an index to a row and column, so index 6 is row 1, column 2; it returns null for
         * out-of-range indexes or rows not yet built.
         */
        View selectedTile(int position) {
            if (position < 0 || position >= chosen.size()) return null;
            int row = position / 4;
            int column = position % 4;
            if (row >= selectedRows.getChildCount()) return null;
            return ((LinearLayout) selectedRows.getChildAt(row)).getChildAt(column);
        }

        /**
         * Previews the reorder without changing chosen: tiles between the source and the hover
         * index slide one slot toward the gap, and the source stays invisible.
         */
        void highlightDrop() {
            int next = dropIndex(dragX, dragY);
            if (next == hover) return;
            hover = next;
            for (int i = 0; i < chosen.size(); i++) {
                View child = selectedTile(i);
                if (child == null) continue;
                int destination = i;
                // With dragFrom 1 and hover 4, tiles 2, 3 and 4 move to slots 1, 2 and 3; with
                // dragFrom 4 and hover 1, tiles 1, 2 and 3 move to 2, 3 and 4.
                if (hover >= 0 && dragFrom >= 0) {
                    if (dragFrom < hover && i > dragFrom && i <= hover) destination = i - 1;
                    else if (hover < dragFrom && i >= hover && i < dragFrom) destination = i + 1;
                }
                View slot = selectedTile(destination);
                if (slot == null) continue;
                View row = (View) child.getParent();
                View targetRow = (View) slot.getParent();
                // The translation is the target slot's position minus the tile's own position,
                // with row offsets included, so tiles can move between rows.
                child.animate()
                        .translationX(targetRow.getLeft() + slot.getLeft()
                                - row.getLeft() - child.getLeft())
                        .translationY(targetRow.getTop() + slot.getTop()
                                - row.getTop() - child.getTop())
                        .alpha(i == dragFrom ? 0F : 1F)
                        .setDuration(140L)
                        .start();
            }
        }

        /**
         * Animates every strip tile back to rest, including tiles made invisible during the drag,
         * and drops the hover target.
         */
        void clearDrag() {
            main.removeCallbacks(dragScroll);
            hover = -1;
            for (int r = 0; r < selectedRows.getChildCount(); r++) {
                if (!(selectedRows.getChildAt(r) instanceof LinearLayout row)) continue;
                for (int column = 0; column < row.getChildCount(); column++) {
                    row.getChildAt(column)
                            .animate()
                            .translationX(0F)
                            .translationY(0F)
                            .alpha(1F)
                            .setDuration(140L)
                            .start();
                }
            }
        }

        /**
         * These field initializers run before the constructor body, so they are set when
         * renderSelected first uses them.
         */
        final Runnable dragScroll = this::scrollDrag;
        int hover = -1;
        float dragX;
        float dragY;

        /**
         * Auto-scrolls the list, when the strip is not in a shared header, while the drag point
         * stays within an edge band at the list's top or bottom. The list's top is converted into
         * the strip's coordinates through screen positions. Each 16 ms tick scrolls 10dp and previews the drop again; the loop stops when
         * the point leaves the band, editing ends or the hover target is lost.
         */
        void scrollDrag() {
            if (!editing || saving || hover < 0 || disposed || sharedHeader) return;
            int[] stripPosition = new int[2];
            int[] listPosition = new int[2];
            selectedScroll.getLocationOnScreen(stripPosition);
            list.getLocationOnScreen(listPosition);
            int listTop = listPosition[1] - stripPosition[1];
            // The band is 24dp, or a third of the list's height when that is smaller; at density 3
            // on a tall list that is 72 px.
            int edge = Math.min(dp(24), list.getHeight() / 3);
            int direction = dragY < listTop + edge ? -1
                    : dragY > listTop + list.getHeight() - edge ? 1 : 0;
            if (direction == 0) return;
            list.smoothScrollBy(dp(10) * direction, 16);
            highlightDrop();
            main.postDelayed(dragScroll, 16L);
        }

        /**
         * Drags outside edit mode, during a save, or without a chosen key return false, so that
         * drag is not handled here.
         */
        boolean drag(DragEvent event) {
            if (!editing || saving || !(event.getLocalState() instanceof String key)
                    || selectedIndex(key) < 0) {
                return false;
            }
            int action = event.getAction();
            // Recomputed on every event, so it always follows the current index of the dragged
            // key.
            dragFrom = selectedIndex(key);
            if (action == DragEvent.ACTION_DRAG_STARTED) {
                View source = selectedTile(dragFrom);
                // The source tile is hidden at the start, leaving its slot to read as the gap.
                if (source != null) source.setAlpha(0F);
            }
            if (action == DragEvent.ACTION_DRAG_LOCATION
                    || action == DragEvent.ACTION_DROP) {
                dragX = event.getX();
                dragY = event.getY();
                highlightDrop();
                main.removeCallbacks(dragScroll);
                // Only location updates restart the auto-scroll; a drop cancels it.
                if (action == DragEvent.ACTION_DRAG_LOCATION) main.post(dragScroll);
            }
            if (action == DragEvent.ACTION_DROP) {
                int from = selectedIndex(key);
                // The move happens only when a target was found. Removing first and then inserting
                // at hover turns [A, B, C, D], with A dropped on 2, into [B, C, A, D], which
                // matches the preview.
                if (hover >= 0) {
                    ShortcutTarget item = chosen.remove(from);
                    chosen.add(hover, item);
                    // renderSelected replaces the translated tiles, and clearDrag then resets
                    // whatever the strip holds.
                    renderSelected();
                }
                clearDrag();
                return true;
            }
            if (action == DragEvent.ACTION_DRAG_ENDED
                    || action == DragEvent.ACTION_DRAG_EXITED) {
                // Leaving the strip resets the preview but keeps dragFrom, so re-entering
                // continues the same drag; only the end of the drag clears it.
                clearDrag();
                if (action == DragEvent.ACTION_DRAG_ENDED) dragFrom = -1;
            }
            return true;
        }

        View tile(ShortcutTarget target) {
            // Quick targets without a payment target draw the disc style. The badge shows a minus
            // for chosen targets and a plus for the others, and the description changes to match.
            IconTile cell = new IconTile(
                    c,
                    compact,
                    page,
                    target.quick && PaymentShortcuts.target(target.action) == null,
                    target.label,
                    target.icon,
                    text,
                    accent);
            cell.editing(editing, selectedIndex(target.key()) >= 0, tonal, accent);
            cell.setContentDescription(target.label + (editing
                    ? (selectedIndex(target.key()) >= 0 ? "，已选，点击移除" : "，点击添加") : ""));
            return cell;
        }

        /**
         * A single character that appears in ALPHABET gives its index; null, longer text,
         * lowercase or digits all go to '#' (index 26), since the lookup is case-sensitive.
         */
        int sectionIndex(String section) {
            int position = section != null && section.length() == 1
                    ? ALPHABET.indexOf(section) : -1;
            return position >= 0 ? position : ALPHABET.length() - 1;
        }

        /**
         * Makes one pass over visible for each of the 27 buckets, adding a heading and then rows
         * of four. Heading positions include the header view count so they address ListView
         * positions directly.
         */
        void refreshRows() {
            visible.clear();
            for (ShortcutTarget target : appRows) {
                if (selectedIndex(target.key()) < 0) visible.add(target);
            }
            rows.clear();
            Arrays.fill(sectionPositions, -1);
            for (int section = 0; section < ALPHABET.length(); section++) {
                ArrayList<ShortcutTarget> group = new ArrayList<>();
                for (ShortcutTarget target : visible) {
                    if (sectionIndex(target.section) == section) group.add(target);
                }
                if (group.isEmpty()) continue;
                // With one header view, five A apps and two C apps: A's heading is at 1, its rows
                // at 2 and 3, and C's heading at 4.
                sectionPositions[section] = rows.size() + list.getHeaderViewsCount();
                rows.add(new AppRow(ALPHABET.substring(section, section + 1), List.of()));
                for (int start = 0; start < group.size(); start += 4) {
                    rows.add(new AppRow(null, List.copyOf(
                            group.subList(start, Math.min(start + 4, group.size())))));
                }
            }
            adapter.notifyDataSetChanged();
            boolean noRows = rows.isEmpty();
            empty.setText("暂无可启动的应用");
            empty.setVisibility(noRows ? VISIBLE : GONE);
            list.setVisibility(VISIBLE);
            updateIndex();
            bubble.setVisibility(GONE);
        }

        /**
         * Marks the panel disposed and removes every pending post on the main handler (index fade,
         * drag scroll and posted save results) before snapping the strip height.
         */
        @Override protected void onDetachedFromWindow() {
            disposed = true;
            main.removeCallbacksAndMessages(null);
            resetSelectedHeight();
            super.onDetachedFromWindow();
        }

        /**
         * A non-null section means a heading with no items; a null section means a row of up to
         * four targets.
         */
        static final class AppRow {
            final String section;
            final List<ShortcutTarget> items;

            AppRow(String section, List<ShortcutTarget> items) {
                this.section = section;
                this.items = items;
            }
        }

        /**
         * Draws the alphabet evenly down its height. A touch maps its Y position to a letter,
         * jumps the list to that heading and floats the bubble beside the finger.
         */
        final class IndexBar extends View {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int active = -1;
            IndexBar(Context c) {
                super(c);
                setContentDescription("按字母滑动定位，中文应用按拼音分组");
                setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float row = getHeight() / (float) ALPHABET.length();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // Text size is 80% of a letter's slot height, clamped between 6dp and 11dp.
                paint.setTextSize(Math.min(dp(11), Math.max(dp(6), row * .8F)));
                // Skips letters when the slots are shorter than 10dp; at density 3 and a height of
                // 405 px each slot is 15 px, so step is ceil(30 / 15) = 2 and every other letter
                // is drawn, plus '#' and the active letter.
                int step = Math.max(1, (int) Math.ceil(dp(10) / Math.max(1F, row)));
                for (int i = 0; i < ALPHABET.length(); i++) {
                    if (i % step != 0 && i != ALPHABET.length() - 1 && i != active) continue;
                    paint.setColor(i == active ? accent : secondary);
                    Paint.FontMetrics m = paint.getFontMetrics();
                    // Subtracting half of ascent plus descent centers each glyph vertically in its
                    // slot.
                    canvas.drawText(ALPHABET.substring(i, i + 1), getWidth() / 2F,
                            i * row + row / 2F - (m.ascent + m.descent) / 2F, paint);
                }
            }
            @Override public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    indexTouching = true;
                    main.removeCallbacks(hideIndex);
                    // Stops parent views from taking over the gesture, so vertical movement on the
                    // bar is not read as list scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Maps Y to a letter index clamped to 0 to 26; with a height of 540, y = 200
                    // gives (int)(200 / 540 × 27) = 10, the letter K.
                    active = Math.max(0, Math.min(ALPHABET.length() - 1,
                            (int) (event.getY() / Math.max(1, getHeight()) * ALPHABET.length())));
                    int position = -1;
                    // Uses the first letter at or after the touched one that has apps, and
                    // otherwise the nearest one before it; if no letter has apps, the list stays
                    // where it is.
                    for (int section = active; section < sectionPositions.length; section++) {
                        if (sectionPositions[section] >= 0) {
                            position = sectionPositions[section];
                            break;
                        }
                    }
                    if (position < 0) {
                        for (int section = active - 1; section >= 0; section--) {
                            if (sectionPositions[section] >= 0) {
                                position = sectionPositions[section];
                                break;
                            }
                        }
                    }
                    if (position >= 0) list.setSelectionFromTop(position, 0);
                    bubble.setText(ALPHABET.substring(active, active + 1));
                    FrameLayout.LayoutParams p =
                            (FrameLayout.LayoutParams) bubble.getLayoutParams();
                    // The bubble's top follows the finger less 20dp (half its height) and is
                    // clamped so it stays inside the body.
                    p.topMargin = Math.max(0, Math.min(body.getHeight() - dp(40),
                            (int) event.getY() - dp(20)));
                    bubble.setLayoutParams(p);
                    bubble.setVisibility(VISIBLE);
                    invalidate();
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    indexTouching = false;
                    active = -1;
                    bubble.setVisibility(GONE);
                    invalidate();
                    updateIndex();
                    return true;
                }
                // Every action returns true, so the bar consumes the whole gesture.
                return true;
            }
        }
    }

    /**
     * Routes ListView's nested scroll and fling calls through NestedScrollingChildHelper so
     * nested-scrolling parents receive them; the calls without a type default to touch scrolling.
     */
    private static final class MenuList extends ListView implements NestedScrollingChild3 {
        private final NestedScrollingChildHelper scrolling;

        MenuList(Context c) {
            super(c);
            scrolling = new NestedScrollingChildHelper(this);
            setNestedScrollingEnabled(true);
        }

        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
            super.setNestedScrollingEnabled(enabled);
            // The null checks cover calls made from the superclass constructor, which runs before
            // the helper field is assigned.
            if (scrolling != null) scrolling.setNestedScrollingEnabled(enabled);
        }

        @Override
        public boolean isNestedScrollingEnabled() {
            return scrolling != null && scrolling.isNestedScrollingEnabled();
        }

        @Override public boolean startNestedScroll(int axes) {
            return startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean startNestedScroll(int axes, int type) {
            return scrolling.startNestedScroll(axes, type);
        }

        @Override public void stopNestedScroll() {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }

        @Override public void stopNestedScroll(int type) {scrolling.stopNestedScroll(type);}

        @Override public boolean hasNestedScrollingParent() {
            return hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean hasNestedScrollingParent(int type) {
            return scrolling.hasNestedScrollingParent(type);
        }

        @Override public boolean dispatchNestedPreScroll(
                int dx, int dy, int[] consumed, int[] offset) {
            return dispatchNestedPreScroll(dx, dy, consumed, offset, ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean dispatchNestedPreScroll(
                int dx, int dy, int[] consumed, int[] offset, int type) {
            return scrolling.dispatchNestedPreScroll(dx, dy, consumed, offset, type);
        }

        @Override public boolean dispatchNestedScroll(
                int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offset) {
            return dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                    offset, ViewCompat.TYPE_TOUCH);
        }

        @Override public boolean dispatchNestedScroll(
                int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                int[] offset, int type) {
            return scrolling.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                    dyUnconsumed, offset, type);
        }

        /**
         * This variant fills consumed with the distance the parents took, for callers that need to
         * know how much scroll remained.
         */
        @Override public void dispatchNestedScroll(
                int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                int[] offset, int type, int[] consumed) {
            scrolling.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                    offset, type, consumed);
        }

        @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
            return scrolling.dispatchNestedPreFling(velocityX, velocityY);
        }

        @Override public boolean dispatchNestedFling(
                float velocityX, float velocityY, boolean consumed) {
            return scrolling.dispatchNestedFling(velocityX, velocityY, consumed);
        }
    }

    /**
     * A vertical tile: an artwork frame holding the icon (or a tinted glyph on a disc for quick
     * tiles), a title underneath, and a ripple limited by a rounded mask; the edit badge is added
     * to the artwork when needed.
     */
    static final class IconTile extends LinearLayout {
        final FrameLayout artwork;
        final ImageView image;
        final TextView title;
        private final int iconSize;
        private EditBadge badge;

        IconTile(
                Context c,
                boolean compact,
                String text,
                Drawable icon,
                int textColor,
                int accent) {
            this(c, compact, false, false, text, icon, textColor, accent);
        }

        IconTile(
                Context c,
                boolean compact,
                boolean page,
                String text,
                Drawable icon,
                int textColor,
                int accent) {
            this(c, compact, page, false, text, icon, textColor, accent);
        }

        IconTile(
                Context c,
                boolean compact,
                boolean page,
                boolean quick,
                String text,
                Drawable icon,
                int textColor,
                int accent) {
            super(c);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(
                    AppList.pixels(c, 2),
                    AppList.pixels(c, page ? 6 : compact ? 2 : 4),
                    AppList.pixels(c, 2),
                    AppList.pixels(c, 2));
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xffffffff);
            mask.setCornerRadius(AppList.pixels(c, 22));
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf((accent & 0xffffff) | 0x26000000), null, mask));

            // Stored so the edit badge can be placed at the icon's right edge.
            iconSize = AppList.pixels(c, page ? 52 : compact ? 32 : 36);
            artwork = new FrameLayout(c);
            addView(artwork, new LayoutParams(
                    -1,
                    AppList.pixels(c, page ? 60 : compact ? 36 : 40)));

            image = new ImageView(c);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The drawable is copied from its constant state and mutated, so the tint and bounds
            // set here do not reach other views using the same icon.
            if (icon != null && icon.getConstantState() != null) {
                icon = icon.getConstantState().newDrawable(c.getResources()).mutate();
            }
            image.setImageDrawable(icon);
            // Quick tiles tint the glyph and center it on a filled circle whose colors
            // QuickActionCatalog supplies.
            if (quick) {
                int glyphColor = QuickActionCatalog.shortcutColor(c, false);
                int discColor = QuickActionCatalog.shortcutColor(c, true);
                image.setImageTintList(ColorStateList.valueOf(glyphColor));
                FrameLayout disc = new FrameLayout(c);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(discColor);
                disc.setBackground(circle);
                int discSize = AppList.pixels(c, compact ? 32 : 36);
                int glyph = AppList.pixels(c, compact ? 18 : 20);
                artwork.addView(disc,
                        new FrameLayout.LayoutParams(discSize, discSize, Gravity.CENTER));
                disc.addView(image,
                        new FrameLayout.LayoutParams(glyph, glyph, Gravity.CENTER));
            } else {
                int size = AppList.pixels(c, page ? 52 : compact ? 32 : 36);
                artwork.addView(image,
                        new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            }

            title = new TextView(c);
            title.setText(text);
            title.setTextSize(page ? 13 : 11);
            title.setTextColor(textColor);
            title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            title.setSingleLine(true);
            title.setIncludeFontPadding(false);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(title, new LayoutParams(
                    -1,
                    AppList.pixels(c, page ? 20 : 17)));

            setContentDescription(text);
        }

        /**
         * Outside edit mode any badge is removed. In edit mode one badge is created once and then
         * recolored; selected makes it draw a minus instead of a plus.
         */
        void editing(boolean show, boolean selected, int tonal, int accent) {
            if (!show) {
                if (badge != null) {
                    artwork.removeView(badge);
                    badge = null;
                }
                return;
            }
            if (badge == null) {
                badge = new EditBadge(getContext());
                badge.setTag("shortcut-edit-badge");
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        AppList.pixels(getContext(), 22),
                        AppList.pixels(getContext(), 22),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // Shift the badge from the center toward the icon's right edge.
                badge.setTranslationX(iconSize / 2F - AppList.pixels(getContext(), 2));
                artwork.addView(badge, params);
            }
            badge.background = tonal;
            badge.foreground = accent;
            badge.setSelected(selected);
            badge.invalidate();
        }
    }

    /**
     * Fills a circle in the background color and strokes a plus in the foreground color; the
     * selected state leaves out the vertical stroke, which turns it into a minus.
     */
    static final class EditBadge extends View {
        int background;
        int foreground;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EditBadge(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float x = getWidth() / 2F;
            float y = getHeight() / 2F;
            float r = Math.min(x, y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(background);
            canvas.drawCircle(x, y, r, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(AppList.pixels(getContext(), 1.5F));
            paint.setColor(foreground);
            // Each arm is 30% of the radius, so on a 22dp badge the strokes span about 6.6dp.
            float arm = r * 0.30F;
            canvas.drawLine(x - arm, y, x + arm, y, paint);
            if (!isSelected()) {
                canvas.drawLine(x, y - arm, x, y + arm, paint);
            }
        }
    }
}
