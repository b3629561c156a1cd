/*
 * Converts app icons into square bitmaps and derived layers. It can render a drawable, split a
 * flat icon into a solid background plus a centred foreground mark, and build white alpha masks
 * for monochrome use. In separate, removeBorder first tries to flood-clear an edge-connected
 * backdrop. If that fails and the icon is a shaped plate on transparent corners, the plate fill is
 * sampled just inside its edge; otherwise the dominant colour is used. Most helpers count a pixel
 * as drawn only above alpha 24. Every method is static and stateless and returns newly allocated
 * bitmaps, except where it returns its input unchanged.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

public final class IconImages {

    /**
     * Fraction of the visible adaptive viewport that the longer side of the foreground mark should
     * span; separate multiplies it by viewportFill.
     */
    static final float SUBJECT = 0.65f;

    private IconImages() {
    }

    /**
     * Scales the drawable so its longer intrinsic side equals size, keeping the aspect ratio, and
     * centres it in a new size×size bitmap. For example, a 48×24 drawable at size 96 gets scale 2,
     * is drawn 96×48, and sits at top 24. A drawable with no intrinsic size fills the whole
     * square.
     */
    public static Bitmap render(Drawable drawable, int size) {
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Copied because getBounds returns the drawable's own rectangle, which setBounds
        // overwrites; the finally block restores it even if draw throws.
        Rect bounds = new Rect(drawable.getBounds());
        try {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            float scale = width > 0 && height > 0
                    ? size / (float) Math.max(width, height) : 1f;
            int drawWidth = width > 0 && height > 0
                    ? Math.max(1, Math.round(width * scale)) : size;
            int drawHeight = width > 0 && height > 0
                    ? Math.max(1, Math.round(height * scale)) : size;
            int left = (size - drawWidth) / 2;
            int top = (size - drawHeight) / 2;
            drawable.setBounds(left, top, left + drawWidth, top + drawHeight);
            drawable.draw(canvas);
            return target;
        } finally {
            drawable.setBounds(bounds);
        }
    }

    public static Bitmap solid(int color, int size) {
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        target.eraseColor(color);
        return target;
    }

    /**
     * Both returned layers are squares whose side is the icon's width. When a backdrop was
     * cleared, background is the per-channel median of the icon's edge pixels; otherwise it is the
     * dominant colour.
     */
    public static Layers separate(Bitmap icon) {
        Bitmap without = removeBorder(icon);
        int[] pixels = new int[icon.getWidth() * icon.getHeight()];
        icon.getPixels(pixels, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
        int background = without != null
                ? borderColor(pixels, icon.getWidth(), icon.getHeight()) : dominant(icon);
        float extraInset = 0.25f;
        try {
            // Reads the platform's inset fraction through reflection as a static call with a null
            // receiver; any failure keeps 0.25.
            extraInset = (float) AdaptiveIconDrawable.class
                    .getDeclaredMethod("getExtraInsetFraction")
                    .invoke(null);
        } catch (Exception ignored) {
            // Falls back to the default inset fraction.
        }
        // Share of the full layer that lies inside the visible adaptive icon viewport.
        float viewportFill = 1f / (1f + 2f * extraInset);
        // No backdrop could be cleared, but transparent corners and large content indicate the
        // icon carries its own shape. The colour just inside that shape fills the background, and
        // the whole icon is shrunk into the mark.
        if (without == null && roundedShape(icon)) {
            Rect bounds = contentBounds(icon);
            int side = icon.getWidth();
            int fillSource = insideEdgeColor(icon, bounds);
            Bitmap fill = solid(fillSource, side);
            Bitmap mark = fit(icon, side, viewportFill * SUBJECT);
            return new Layers(fill, mark);
        }
        // Uses the cleared bitmap when it exists, so the mark carries only the subject and not the
        // old backdrop.
        Bitmap source = without != null ? without : icon;
        Bitmap mark = fit(source, icon.getWidth(),
                0.8f * viewportFill * SUBJECT);
        return new Layers(solid(background, icon.getWidth()), mark);
    }

    /**
     * Needs all four corner pixels below alpha 24 and content bounds at least 60% of each
     * dimension. For example, a 100-pixel icon needs content at least 60 wide and 60 tall; a small
     * glyph on transparency fails.
     */
    static boolean roundedShape(Bitmap icon) {
        int width = icon.getWidth();
        int height = icon.getHeight();
        int alphaThreshold = 24;
        boolean transparentCorners = Color.alpha(icon.getPixel(0, 0)) < alphaThreshold
                && Color.alpha(icon.getPixel(width - 1, 0)) < alphaThreshold
                && Color.alpha(icon.getPixel(0, height - 1)) < alphaThreshold
                && Color.alpha(icon.getPixel(width - 1, height - 1)) < alphaThreshold;
        if (!transparentCorners) {
            return false;
        }
        Rect bounds = contentBounds(icon);
        return bounds.width() >= width * 0.60f
                && bounds.height() >= height * 0.60f;
    }

    /**
     * Takes eight sample positions at ninths along each side of bounds, three pixels inward and
     * clamped to the bitmap. Only samples with alpha of at least 128 are kept. With left 10 and
     * width 90, the first x is 10 + 10 = 20. Each channel's median is taken separately, so the
     * result may be a colour that no single pixel has.
     */
    static int insideEdgeColor(Bitmap icon, Rect bounds) {
        int maximumSamples = 8 * 4;
        int[] reds = new int[maximumSamples];
        int[] greens = new int[maximumSamples];
        int[] blues = new int[maximumSamples];
        int count = 0;
        int inset = 3;
        for (int sample = 0; sample < 8; sample += 1) {
            float position = (sample + 1) / 9f;
            int x = bounds.left + Math.round(bounds.width() * position);
            int y = bounds.top + Math.round(bounds.height() * position);
            int[][] points = {
                    {x, bounds.top + inset}, {x, bounds.bottom - inset - 1},
                    {bounds.left + inset, y}, {bounds.right - inset - 1, y}
            };
            for (int[] point : points) {
                int pixel = icon.getPixel(
                        Math.min(icon.getWidth() - 1, Math.max(0, point[0])),
                        Math.min(icon.getHeight() - 1, Math.max(0, point[1])));
                if (Color.alpha(pixel) >= 128) {
                    reds[count] = Color.red(pixel);
                    greens[count] = Color.green(pixel);
                    blues[count] = Color.blue(pixel);
                    count += 1;
                }
            }
        }
        // Falls back to the dominant colour when every sample was translucent.
        if (count == 0) {
            return dominant(icon);
        }
        Arrays.sort(reds, 0, count);
        Arrays.sort(greens, 0, count);
        Arrays.sort(blues, 0, count);
        return Color.rgb(reds[count / 2], greens[count / 2], blues[count / 2]);
    }

    /**
     * Returns a 1×1 bitmap of the colour when every pixel equals the first one. A bitmap that is
     * already 1×1, or one that holds any differing pixel, is returned as is.
     */
    static Bitmap compactSolid(Bitmap source) {
        int color = source.getPixel(0, 0);
        for (int y = 0; y < source.getHeight(); y += 1) {
            for (int x = 0; x < source.getWidth(); x += 1) {
                if (source.getPixel(x, y) != color) {
                    return source;
                }
            }
        }
        return source.getWidth() == 1 && source.getHeight() == 1
                ? source : solid(color, 1);
    }

    /**
     * Redraws the source into a rectangle inset 7.75% from each edge, so the content shrinks to
     * 84.5% of each dimension. On a 108-pixel side, that rectangle runs from about 8.37 to 99.63.
     */
    static Bitmap algorithmForeground(Bitmap source) {
        int side = source.getWidth();
        int height = source.getHeight();
        Bitmap target = Bitmap.createBitmap(side, height, Bitmap.Config.ARGB_8888);
        new Canvas(target).drawBitmap(source, null, new RectF(
                side * 0.0775f, height * 0.0775f,
                side * 0.9225f, height * 0.9225f), new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        return target;
    }

    /**
     * Clears the region connected to the edges that matches the border color.
     * Returns null when the border is not uniform enough or too little or too much remains.
     */
    static Bitmap removeBorder(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Reference colour is the per-channel median of all edge pixels.
        int background = borderColor(pixels, width, height);
        int borderSamples = 0;
        int matches = 0;
        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    borderSamples += 1;
                    if (close(pixels[y * width + x], background)) {
                        matches += 1;
                    }
                }
            }
        }
        // At least 75% of edge pixels must be close to the reference; a 100×100 icon has 396 edge
        // pixels and needs 297 matches.
        if (matches < borderSamples * 0.75f) {
            return null;
        }

        // Breadth-first flood fill seeded with every matching edge pixel. Because visited guards
        // each enqueue, a queue the size of the image never overflows.
        boolean[] visited = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        int head = 0;
        int tail = 0;
        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                if ((x == 0 || y == 0 || x == width - 1 || y == height - 1)
                        && close(pixels[y * width + x], background)) {
                    int position = y * width + x;
                    if (!visited[position]) {
                        visited[position] = true;
                        queue[tail++] = position;
                    }
                }
            }
        }
        while (head < tail) {
            int position = queue[head++];
            int x = position % width;
            int y = position / width;
            for (int direction = 0; direction < 4; direction += 1) {
                // Maps direction 0 to 3 onto left, right, up and down, giving -1 when that
                // neighbour lies off the image.
                int next = direction == 0 && x > 0 ? position - 1
                        : direction == 1 && x < width - 1 ? position + 1
                        : direction == 2 && y > 0 ? position - width
                        : direction == 3 && y < height - 1 ? position + width : -1;
                if (next >= 0 && !visited[next] && close(pixels[next], background)) {
                    visited[next] = true;
                    queue[tail++] = next;
                }
            }
        }
        // Every pixel the fill reached becomes fully transparent.
        for (int index = 0; index < visited.length; index += 1) {
            if (visited[index]) {
                pixels[index] = 0;
            }
        }
        int drawn = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > 24) {
                drawn += 1;
            }
        }
        // Rejects the result when under 1.5% or over 85% of the area stays drawn; a 10,000-pixel
        // icon must keep 150 to 8,500 pixels.
        if (drawn < pixels.length * 0.015f || drawn > pixels.length * 0.85f) {
            return null;
        }
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
        return target;
    }

    /**
     * Near-transparent pixels always match, so the flood also spreads through transparent regions.
     * Otherwise the squared RGB distance must be under 42², and alpha is ignored. For example,
     * (200,200,200) against (230,220,200) gives 1300 < 1764, a match.
     */
    private static boolean close(int pixel, int color) {
        if (Color.alpha(pixel) < 24) {
            return true;
        }
        int red = Color.red(pixel) - Color.red(color);
        int green = Color.green(pixel) - Color.green(color);
        int blue = Color.blue(pixel) - Color.blue(color);
        return red * red + green * green + blue * blue < 42 * 42;
    }

    /**
     * Edge pixels are collected row by row, and each corner is visited once, so only the first
     * sample entries are filled and sorted. Alpha is ignored, so transparent edge pixels still
     * contribute their RGB values.
     */
    private static int borderColor(int[] pixels, int width, int height) {
        int count = width * 2 + height * 2;
        int[] reds = new int[count];
        int[] greens = new int[count];
        int[] blues = new int[count];
        int sample = 0;
        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int pixel = pixels[y * width + x];
                    reds[sample] = Color.red(pixel);
                    greens[sample] = Color.green(pixel);
                    blues[sample] = Color.blue(pixel);
                    sample += 1;
                }
            }
        }
        Arrays.sort(reds, 0, sample);
        Arrays.sort(greens, 0, sample);
        Arrays.sort(blues, 0, sample);
        return Color.rgb(reds[sample / 2], greens[sample / 2], blues[sample / 2]);
    }

    /**
     * Reads every second pixel in both directions, skipping those below alpha 128. Each colour is
     * quantised to three bits per channel, giving 512 buckets, and the centre of the fullest
     * bucket is returned. For example, (200,100,30) falls in bucket 6<<6|3<<3|0 = 411, which
     * returns (208,112,16). On ties the earlier leader wins, and with no opaque pixels the result
     * is (16,16,16).
     */
    static int dominant(Bitmap source) {
        int[] buckets = new int[8 * 8 * 8];
        int bestBucket = 0;
        for (int y = 0; y < source.getHeight(); y += 2) {
            for (int x = 0; x < source.getWidth(); x += 2) {
                int pixel = source.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                int bucket = (Color.red(pixel) >> 5) << 6
                        | (Color.green(pixel) >> 5) << 3 | (Color.blue(pixel) >> 5);
                buckets[bucket] += 1;
                if (buckets[bucket] > buckets[bestBucket]) {
                    bestBucket = bucket;
                }
            }
        }
        return Color.rgb(((bestBucket >> 6) & 7) * 32 + 16,
                ((bestBucket >> 3) & 7) * 32 + 16, (bestBucket & 7) * 32 + 16);
    }

    /**
     * Smallest rectangle holding every pixel above alpha 24, with exclusive right and bottom
     * edges; an empty Rect when none exist.
     */
    public static Rect contentBounds(Bitmap icon) {
        int left = icon.getWidth();
        int top = icon.getHeight();
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < icon.getHeight(); y += 1) {
            for (int x = 0; x < icon.getWidth(); x += 1) {
                if (Color.alpha(icon.getPixel(x, y)) > 24) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        return right > left && bottom > top ? new Rect(left, top, right, bottom) : new Rect();
    }

    /**
     * Crops away the transparent margin and scales the content so its longer side equals
     * canvasSize × subject, centred. For example, bounds of 40×20 on a 64 canvas at 0.94 scale by
     * 1.504, giving about 60.16×30.08 at top 16.96. Empty content yields a blank canvas.
     */
    public static Bitmap fit(Bitmap source, int canvasSize, float subject) {
        Rect bounds = contentBounds(source);
        Bitmap target = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        if (bounds.isEmpty()) {
            return target;
        }
        float scale = canvasSize * subject / Math.max(bounds.width(), bounds.height());
        float drawWidth = bounds.width() * scale;
        float drawHeight = bounds.height() * scale;
        new Canvas(target).drawBitmap(source, bounds, new RectF(
                (canvasSize - drawWidth) / 2f, (canvasSize - drawHeight) / 2f,
                (canvasSize + drawWidth) / 2f, (canvasSize + drawHeight) / 2f), new Paint(
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return target;
    }

    /**
     * Sizes outside 1 to 512 leave the icon untouched. Tagging the bitmap with the display density
     * makes the BitmapDrawable report intrinsicSize pixels.
     */
    static Drawable notificationSize(Context context, Drawable icon, int intrinsicSize) {
        if (intrinsicSize <= 0 || intrinsicSize > 512) {
            return icon;
        }
        Bitmap bitmap = render(icon, intrinsicSize);
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static Bitmap forcedMonochrome(Bitmap icon) {
        return forcedMonochrome(icon, false);
    }

    /**
     * Keeps the plain mask when it covers under 65% of the image; otherwise that mask is recycled
     * and a luminance mask is built from the original. Returns null for an icon with no drawn
     * pixels. With fullCanvasSubject, it also returns null for one that is over 85% covered with a
     * luminance range under 16.
     */
    static Bitmap forcedMonochrome(Bitmap icon, boolean fullCanvasSubject) {
        Bitmap themed = IconImages.monochrome(icon, false);
        int width = icon.getWidth();
        int height = icon.getHeight();
        int[] pixels = new int[width * height];
        if (themed != null) {
            int drawn = 0;
            for (int y = 0; y < height; y += 1) {
                for (int x = 0; x < width; x += 1) {
                    if (Color.alpha(themed.getPixel(x, y)) > 24) {
                        drawn += 1;
                    }
                }
            }
            if (drawn >= pixels.length * 0.65f) {
                themed.recycle();
            } else {
                return themed;
            }
        }
        icon.getPixels(pixels, 0, width, 0, 0, width, height);
        int low = 255;
        int high = 0;
        int opaque = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) <= 24) {
                continue;
            }
            // The weights sum to 256, so the shift yields luminance from 0 to 255.
            int luminance = (Color.red(pixel) * 54 + Color.green(pixel) * 183
                    + Color.blue(pixel) * 19) >> 8;
            low = Math.min(low, luminance);
            high = Math.max(high, luminance);
            opaque += 1;
        }
        if (opaque == 0 || fullCanvasSubject && opaque > pixels.length * 0.85f
                && high - low < 16) {
            return null;
        }
        int borderLuminance = (Color.red(borderColor(pixels, width, height)) * 54
                + Color.green(borderColor(pixels, width, height)) * 183
                + Color.blue(borderColor(pixels, width, height)) * 19) >> 8;
        // The background counts as dark when the median edge colour's luminance falls below the
        // midpoint of the drawn range.
        boolean darkBackground = borderLuminance < (low + high) / 2;
        // Pixels that contrast most with the background keep the most alpha.
        for (int index = 0; index < pixels.length; index += 1) {
            int alpha = Color.alpha(pixels[index]);
            int luminance = (Color.red(pixels[index]) * 54 + Color.green(pixels[index]) * 183
                    + Color.blue(pixels[index]) * 19) >> 8;
            // Scales alpha between 12% and 100% by contrast with the background. For example, with
            // a range of 40 to 240 on a dark background, a pixel at luminance 140 and alpha 255
            // gets factor 0.56, which becomes alpha 143. A flat range keeps the original alpha.
            float relative = high - low < 16 ? 1f
                    : (float) (darkBackground ? luminance - low : high - luminance)
                    / (high - low);
            int alphaLevel = Math.round(alpha * (0.12f + 0.88f * relative));
            pixels[index] = Color.argb(alphaLevel, 0xFF, 0xFF, 0xFF);
        }
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
        return target;
    }

    /** Turns the icon's coverage into a white alpha mask, optionally fitted onto a 64px canvas. */
    public static Bitmap monochrome(Bitmap icon, boolean normalize) {
        int width = icon.getWidth();
        int height = icon.getHeight();
        int[] pixels = new int[width * height];
        icon.getPixels(pixels, 0, width, 0, 0, width, height);
        int opaque = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > 24) {
                opaque += 1;
            }
        }
        // More than 85% coverage is treated as a full-bleed backdrop that must be cleared first;
        // the method gives up if clearing fails.
        boolean backgroundWash = opaque > pixels.length * 0.85f;
        if (backgroundWash) {
            Bitmap extracted = removeBorder(icon);
            if (extracted == null) {
                return null;
            }
            extracted.getPixels(pixels, 0, width, 0, 0, width, height);
        }
        // Recounts after extraction, keeping each pixel's alpha but making its colour white.
        opaque = 0;
        for (int index = 0; index < pixels.length; index += 1) {
            int alpha = Color.alpha(pixels[index]);
            if (alpha > 24) {
                opaque += 1;
            }
            pixels[index] = Color.argb(alpha, 0xFF, 0xFF, 0xFF);
        }
        // Returns null below 0.2% coverage; a 64×64 icon needs at least 9 drawn pixels.
        if (opaque < pixels.length * 0.002f) {
            return null;
        }

        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.setPixels(pixels, 0, width, 0, 0, width, height);
        return normalize ? fit(raw, 64, 0.94f) : raw;
    }

    /**
     * Result of separate: a solid background and a transparent foreground mark of equal square
     * size.
     */
    public record Layers(Bitmap background, Bitmap foreground) {
    }
}
