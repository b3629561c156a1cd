/*
 * Represents one launchable shortcut entry, built either from an installed app or from a quick
 * action, and resolves a stored key back into such an entry. Quick-action keys are tried first.
 * Any other key must pass validation and match an app package in the given list.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

final class ShortcutTarget {
    final String pkg;
    final String label;
    final String section;
    final Drawable icon;
    final boolean quick;
    final String action;

    /**
     * App entries are keyed by package name and carry no action id.
     */
    private ShortcutTarget(AppCatalog.App app) {
        pkg = app.pkg;
        label = app.label;
        section = app.section;
        icon = app.icon;
        quick = false;
        action = null;
    }

    /**
     * Quick-action entries have an empty package and use the "#" section. Their key is derived
     * from the action id.
     */
    private ShortcutTarget(Context base, QuickActionCatalog.Action action) {
        pkg = "";
        label = action.label();
        section = "#";
        icon = QuickActionCatalog.icon(base, action);
        quick = true;
        this.action = action.id();
    }

    /**
     * This is the value that fromKey resolves back into an entry.
     */
    String key() {
        return quick ? QuickActionCatalog.key(action) : pkg;
    }

    static ShortcutTarget app(Context base, AppCatalog.App app) {
        return new ShortcutTarget(app);
    }

    static boolean validKey(String value) {
        return Rules.validPackage(value) || QuickActionCatalog.validKey(value);
    }

    static ShortcutTarget fromKey(
            Context base,
            String value,
            List<AppCatalog.App> apps
    ) {
        QuickActionCatalog.Action action = QuickActionCatalog.fromKey(value);
        if (action != null) return new ShortcutTarget(base, action);
        // Keys that fail both package and quick-action validation are dropped before the list is
        // scanned. The first app with an equal package wins, and no match gives null.
        if (!validKey(value)) return null;
        for (AppCatalog.App app : apps) {
            if (app.pkg.equals(value)) return new ShortcutTarget(app);
        }
        return null;
    }
}
