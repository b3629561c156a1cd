/*
 * Builds the launcher app list for the current user and turns every app icon into a 192 by 192
 * bitmap. Each label gets a transliterated uppercase sort key and a one-letter section, and
 * everything outside A to Z is grouped under #. An icon first goes through an optional colored
 * replacement from IconAssets. normalized then wraps it in an adaptive icon if it is not one
 * already, and raster draws the result.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.Transliterator;
import android.os.Process;

import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppCatalog {
    /**
     * Transliterator instances are kept per thread and created on first use.
     */
    private static final ThreadLocal<Transliterator> PINYIN =
            ThreadLocal.withInitial(() -> Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper"));

    static Drawable normalized(Context context, Drawable icon) {
        if (icon instanceof AdaptiveIconDrawable) return raster(context, icon);
        Bitmap source = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        // Intrinsic sizes below 1, such as -1 for a drawable with no intrinsic size, are raised to
        // 1 so the scale never divides by zero.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        // The icon is fitted inside 192 while keeping its aspect ratio. For example, a 96 by 48
        // icon gets scale 2 and is drawn at 0, 48, 192, 144.
        float scale = Math.min(192f / width, 192f / height);
        int drawnWidth = Math.round(width * scale);
        int drawnHeight = Math.round(height * scale);
        Rect previous = new Rect(icon.getBounds());
        icon.setBounds((192 - drawnWidth) / 2, (192 - drawnHeight) / 2,
                (192 + drawnWidth) / 2, (192 + drawnHeight) / 2);
        icon.draw(new Canvas(source));
        // The caller's drawable gets its original bounds back after drawing.
        icon.setBounds(previous);

        // Non-adaptive icons are drawn centered into an adaptive icon on a white background.
        return raster(context, new AdaptiveIconDrawable(
                new ColorDrawable(Color.WHITE),
                new InsetDrawable(new BitmapDrawable(context.getResources(), source), 0.18f)));
    }

    static Drawable icon(Context context, String pkg, Drawable original) {
        if (!IconAssets.ready()) return normalized(context, original);
        Drawable colored = IconAssets.colored(context, pkg);
        return normalized(context, colored != null ? colored : original);
    }

    static Drawable windowIcon(Context context, String pkg, Drawable original) {
        return icon(context, pkg, original);
    }

    private static Drawable raster(Context context, Drawable icon) {
        Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Rect previous = new Rect(icon.getBounds());
        int previousAlpha = icon.getAlpha();
        // Bounds and alpha are restored in finally, so the passed drawable is left as it was even
        // if drawing throws.
        try {
            icon.setBounds(0, 0, 192, 192);
            icon.setAlpha(255);
            icon.draw(new Canvas(out));
        } finally {
            icon.setBounds(previous);
            icon.setAlpha(previousAlpha);
        }
        return new BitmapDrawable(context.getResources(), out);
    }

    static List<App> load(Context context) {
        List<App> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        for (LauncherActivityInfo info : launcherApps.getActivityList(null, Process.myUserHandle())) {
            String pkg = info.getComponentName().getPackageName();
            // The app's own package and any package already seen are skipped. An app with several
            // launcher activities therefore appears once, with the label and icon of its first
            // activity.
            if (pkg.equals(Wire.PKG) || !seen.add(pkg)) continue;
            try {
                apps.add(new App(pkg, info.getLabel().toString(),
                        windowIcon(context, pkg, info.getIcon(
                                context.getResources().getDisplayMetrics().densityDpi))));
            } catch (RuntimeException ignored) {
                // Apps whose label or icon cannot be loaded are left out.
            }
        }
        Comparator<App> order = Comparator
                .comparing((App app) -> app.section.equals("#")
                        ? "~" + app.sortKey : app.sortKey)
                .thenComparing(app -> app.pkg);
        apps.sort(order);
        return apps;
    }
    static String sortKey(String label) {
        String normalized = label == null ? "" : label.trim();
        try {
            // If transliteration throws, the trimmed label is only uppercased. A null label yields
            // an empty key.
            return PINYIN.get().transliterate(normalized).toUpperCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return normalized.toUpperCase(Locale.ROOT);
        }
    }
    static String sectionFromKey(String key) {
        // An empty key, or one that starts outside A to Z, falls into #.
        return !key.isEmpty() && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z'
                ? key.substring(0, 1) : "#";
    }

    static String section(String label) { return sectionFromKey(sortKey(label)); }

    public static String sectionForLabel(String label) { return section(label); }
    static final class App {
        final String pkg;
        final String label;
        final Drawable icon;
        final String sortKey;
        final String section;
        App(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
            this.sortKey = AppCatalog.sortKey(label);
            this.section = sectionFromKey(sortKey);
        }
        @Override public String toString() { return label; }
    }
}
