/*
 * The module's own picker in a hooked app. onLongPress takes the topmost shown ImageView whose
 * bounds, widened by the slop, hold the press point (decor coordinates, as HookMainModern keeps
 * them) and lays a dimmed overlay over the activity's decor with that image and a save button;
 * saving puts a PNG into Pictures through MediaStore. A tap on the dim area, or saving, closes it.
 */
package dev.local.sunwindowdemo.pick;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.OutputStream;

final class ImagePicker {
    private ImagePicker() {}

    /** The overlay while it is on a window. */
    private static View sOverlay;

    static boolean isShowing() {
        return sOverlay != null && sOverlay.isAttachedToWindow();
    }

    static void onLongPress(Activity activity, float x, float y, int slopPx) {
        if (isShowing() || activity.getWindow() == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] origin = new int[2];
        decor.getLocationOnScreen(origin);
        ImageView hit = find(decor, x + origin[0], y + origin[1], slopPx);
        Bitmap bitmap = hit == null ? null : bitmap(hit);
        if (bitmap != null) show(activity, decor, bitmap);
    }

    /** Children are searched last drawn first, so the image on top wins. */
    private static ImageView find(View v, float sx, float sy, int slop) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup g) {
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                ImageView found = find(g.getChildAt(i), sx, sy, slop);
                if (found != null) return found;
            }
        }
        if (!(v instanceof ImageView image) || image.getDrawable() == null) return null;
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        boolean inside = sx >= l[0] - slop && sx <= l[0] + v.getWidth() + slop
                && sy >= l[1] - slop && sy <= l[1] + v.getHeight() + slop;
        return inside ? image : null;
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof BitmapDrawable b && b.getBitmap() != null) return b.getBitmap();
        // Other drawables are drawn at their own size, or at the view's when they have none.
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : view.getWidth();
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : view.getHeight();
        if (w <= 0 || h <= 0) return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Drawable copy = d.getConstantState() == null ? d : d.getConstantState().newDrawable().mutate();
        copy.setBounds(0, 0, w, h);
        copy.draw(new Canvas(out));
        return out;
    }

    private static void show(Activity activity, ViewGroup decor, Bitmap bitmap) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> dismiss());

        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(pad, pad, pad, pad * 4);
        overlay.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button save = new Button(activity);
        save.setText("保存图片");
        save.setOnClickListener(v -> {
            Toast.makeText(activity, save(activity.getContentResolver(), bitmap) ? "已保存到相册" : "保存失败",
                    Toast.LENGTH_SHORT).show();
            dismiss();
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = pad * 2;
        overlay.addView(save, lp);

        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sOverlay = overlay;
    }

    private static void dismiss() {
        View overlay = sOverlay;
        sOverlay = null;
        if (overlay != null && overlay.getParent() instanceof ViewGroup parent) parent.removeView(overlay);
    }

    private static boolean save(ContentResolver cr, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "pick_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        try {
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;
            try (OutputStream out = cr.openOutputStream(uri)) {
                return out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable t) {
            return false;
        }
    }
}
