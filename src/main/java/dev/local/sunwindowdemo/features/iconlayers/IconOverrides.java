/*
 * Keeps the icon images a policy refers to (picked images and generated layers) as PNG files in
 * device-protected storage, each named by the SHA-256 of its PNG bytes, so an id is exactly the 64
 * lowercase hex characters IconPolicy.asset accepts. store writes a bitmap, importImage stores a
 * picked image, image locates a file and prune deletes the files no policy refers to any more.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IconOverrides {
    /** Side of the square a picked image is fitted into, the size generated layers have. */
    static final int SIZE = 256;

    private IconOverrides() {}

    private static File directory(Context context) {
        return new File(context.createDeviceProtectedStorageContext().getFilesDir(), "icon_overrides");
    }

    public static File image(Context context, String id) {
        return new File(directory(context), id + ".png");
    }

    /** Identical images share one file, since the id is the hash of the encoded PNG. */
    public static String store(Context context, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("图片编码失败");
        byte[] bytes = png.toByteArray();
        String id;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            id = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        File file = image(context, id);
        if (file.isFile()) return id;
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建图标目录");
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (IOException e) {
            atomic.failWrite(output);
            throw e;
        }
        return id;
    }

    /** Reads at most IconArchive.MAX_IMAGE bytes and fits the picture into a SIZE square. */
    public static String importImage(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法读取图片");
            IconArchive.copy(input, buffer, IconArchive.MAX_IMAGE, new AtomicBoolean());
        }
        byte[] bytes = buffer.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("无法识别的图片格式");
        // Large photos are decoded subsampled, no smaller than twice the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= SIZE * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null) throw new IOException("无法识别的图片格式");
        return store(context, IconImages.render(new BitmapDrawable(context.getResources(), decoded), SIZE));
    }

    /** Deletes every stored image that none of the given policies refers to. */
    public static void prune(Context context, Collection<IconPolicy> policies) {
        Set<String> used = new HashSet<>();
        for (IconPolicy policy : policies) {
            used.add(policy.background);
            used.add(policy.foreground);
            used.add(policy.monoImage);
            used.add(policy.notificationImage);
            used.add(policy.generatedBackground);
            used.add(policy.generatedForeground);
        }
        File[] files = directory(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".png") && !used.contains(name.substring(0, name.length() - 4))) {
                file.delete();
            }
        }
    }
}
