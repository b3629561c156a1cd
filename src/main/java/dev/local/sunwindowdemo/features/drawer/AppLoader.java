/*
 * Builds a list of launchable activities with their labels and icons drawn into bitmaps, sorted by
 * label, and turns one entry back into an Intent that starts it. load queries the package manager
 * on each call and passes each icon through toBitmap. launchIntent takes an App from that list.
 * Errors are swallowed, so callers always get a list, possibly empty, and always get an Intent.
 */
package dev.local.sunwindowdemo.features.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Queries launcher apps + icons. */
final class AppLoader {

    /**
     * Immutable snapshot of one launcher activity; icon is null when no drawable came back or it
     * could not be drawn.
     */
    static final class App {
        final String label;
        final String pkg;
        final String activity;
        final Bitmap icon;
        App(String label, String pkg, String activity, Bitmap icon) {
            this.label = label; this.pkg = pkg; this.activity = activity; this.icon = icon;
        }
    }

    static List<App> load(Context ctx) {
        List<App> out = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> ris = pm.queryIntentActivities(main, PackageManager.MATCH_ALL);
            for (ResolveInfo ri : ris) {
                // An exception while loading one label or icon drops only that entry; the rest of
                // the list still builds.
                try {
                    CharSequence lbl = ri.loadLabel(pm);
                    String label = lbl == null ? ri.activityInfo.name : lbl.toString();
                    Drawable d = ri.loadIcon(pm);
                    out.add(new App(label, ri.activityInfo.packageName,
                            ri.activityInfo.name, toBitmap(d)));
                } catch (Throwable ignored) {}
            }
            // Case-insensitive order, so "beta" lands before "Gamma".
            Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        } catch (Throwable ignored) {}
        return out;
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d == null) return null;
        try {
            // Non-positive intrinsic sizes fall back to 96 px. If either side exceeds 192, both
            // are forced to 192, so a 256x128 icon is stretched into a 192x192 square rather than
            // scaled proportionally.
            int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 96;
            int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96;
            if (w > 192 || h > 192) { w = 192; h = 192; }
            Drawable dd = d.mutate();
            // Any failure here, including bitmap allocation, returns null, and the drawer then
            // draws only the plate for that app.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            dd.setBounds(0, 0, w, h);
            dd.draw(c);
            return bmp;
        } catch (Throwable t) { return null; }
    }

    /** Builds the launch intent for an app, falling back to an explicit MAIN/LAUNCHER intent. */
    static Intent launchIntent(Context ctx, App a) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent i = pm.getLaunchIntentForPackage(a.pkg);
            if (i != null) return i;
        } catch (Throwable ignored) {}
        Intent fb = new Intent(Intent.ACTION_MAIN);
        fb.addCategory(Intent.CATEGORY_LAUNCHER);
        fb.setClassName(a.pkg, a.activity);
        // Only this fallback carries NEW_TASK from here; DrawerRootView.hitApp adds the flag to
        // whichever intent it gets.
        fb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return fb;
    }
}
