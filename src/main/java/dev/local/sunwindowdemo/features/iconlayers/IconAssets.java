/*
 * The icon layers one process has loaded, shared by the launcher hooks (IconLayerModule), the app's
 * own list (AppCatalog through WindowController) and SystemUI's app list. load turns the Bundle the
 * provider's "read" returns into one Entry per package whose plan (IconRenderPolicy) needs work,
 * reading every image through IconLayerProvider's openFile, and publishes them as one Snapshot.
 * desktop builds the launcher's icon from an Entry and colored its colored part alone. connect, in the
 * app and SystemUI, reads the provider once and again on every REFRESH broadcast, and the
 * onReload listeners run after each load.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import dev.local.sunwindowdemo.core.ModuleIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class IconAssets {
    /** Side of the layer bitmaps load resolves. */
    static final int SIZE = 256;

    /**
     * entries maps a package to its resolved layers; demo is the stored lab mode (0 when off or
     * disabled); failures counts packages whose layers could not be read; generation is the
     * library generation loaded.
     */
    public record Snapshot(Map<String, Entry> entries, int demo, int failures, String generation) {}

    /**
     * background and foreground are set when the colored layers are replaced; mono and
     * notification are null when that layer stays as the app ships it. colorChanged: the policy
     * asks for other colors than the original; nativeColor: the colors still come from the app's
     * own icon (no replacement art was available or asked for).
     */
    public record Entry(Bitmap background, Bitmap foreground, Bitmap mono, Bitmap notification,
                        boolean colorChanged, boolean nativeColor) {}

    private static volatile Snapshot snapshot = new Snapshot(Map.of(), 0, 0, "");
    private static volatile boolean ready;
    private static volatile Resources moduleResources;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicInteger epoch = new AtomicInteger();
    private static ExecutorService worker;

    private IconAssets() {}

    /** True once a load has published a snapshot in this process. */
    public static boolean ready() { return ready; }

    public static Snapshot snapshot() { return snapshot; }

    public static void onReload(Runnable listener) { listeners.add(listener); }

    public static void removeOnReload(Runnable listener) { listeners.remove(listener); }

    /**
     * Returns false, publishing nothing, once cancelled turns true. A package whose images fail to
     * load is counted in failures and left out, so its icon stays unchanged.
     */
    public static boolean load(Context context, Bundle config, BooleanSupplier cancelled) {
        Map<String, Entry> entries = new HashMap<>();
        int failures = 0;
        boolean enabled = config.getBoolean("enabled");
        String generation = config.getString("generation", "");
        if (enabled) {
            Map<String, IconPolicy> policies = IconPolicy.parse(config.getString("policies", "{}"));
            Set<String> library = new HashSet<>(list(config, "packages"));
            Set<String> originals = new HashSet<>(list(config, "originals"));
            boolean notifications = config.getBoolean("notifications");
            for (String packageName : list(config, "targets")) {
                if (cancelled.getAsBoolean()) return false;
                IconPolicy policy = policies.getOrDefault(packageName, new IconPolicy());
                // As in IconPolicy.read, the originals set forces the original colors.
                if (originals.contains(packageName)) policy.color = IconPolicy.ORIGINAL;
                String source = library.contains(packageName) ? generation : "";
                if (!plan(policy, source, notifications).resolve()) continue;
                try {
                    entries.put(packageName,
                            resolve(context, packageName, policy, source, SIZE, notifications));
                } catch (Exception failure) {
                    failures++;
                    Log.w("NcIconAssets", "load failed: " + packageName, failure);
                }
            }
        }
        if (cancelled.getAsBoolean()) return false;
        snapshot = new Snapshot(Map.copyOf(entries), enabled ? config.getInt("mode") : 0,
                failures, generation);
        ready = true;
        for (Runnable listener : listeners) listener.run();
        return true;
    }

    private static List<String> list(Bundle config, String key) {
        List<String> values = config.getStringArrayList(key);
        return values == null ? List.of() : values;
    }

    private static IconRenderPolicy.Plan plan(IconPolicy policy, String generation, boolean notification) {
        return IconRenderPolicy.plan(policy.color, policy.monochrome,
                notification ? policy.notification : IconPolicy.UNCHANGED, !generation.isEmpty(),
                !policy.generatedBackground.isEmpty() && !policy.generatedForeground.isEmpty());
    }

    /**
     * Resolves one package's layers at size pixels. generation is the library generation holding
     * the package, or "" when it has none; notification false leaves the notification layer out.
     * A mask that follows the colors is derived from the new foreground, or, for a notification
     * icon over native colors, from the app's own icon.
     */
    public static Entry resolve(Context context, String packageName, IconPolicy policy,
                                String generation, int size, boolean notification) throws IOException {
        IconRenderPolicy.Plan plan = plan(policy, generation, notification);
        Bitmap background = null;
        Bitmap foreground = null;
        switch (plan.color()) {
            case LIBRARY -> {
                background = read(context, layer(generation, packageName, "0.png"), size);
                foreground = read(context, layer(generation, packageName, "1.png"), size);
            }
            case GENERATED -> {
                background = read(context, custom(policy.generatedBackground), size);
                foreground = read(context, custom(policy.generatedForeground), size);
            }
            case MANUAL -> {
                // A layer not uploaded yet keeps the app's own one.
                IconImages.Layers own = policy.background.isEmpty() || policy.foreground.isEmpty()
                        ? nativeLayers(context, packageName, size) : null;
                background = policy.background.isEmpty() ? own.background()
                        : read(context, custom(policy.background), size);
                foreground = policy.foreground.isEmpty() ? own.foreground()
                        : read(context, custom(policy.foreground), size);
            }
            case NATIVE -> { }
        }
        Bitmap mono = switch (plan.monochrome()) {
            case UPLOAD -> policy.monoImage.isEmpty() ? null : read(context, custom(policy.monoImage), size);
            case FOLLOW -> foreground == null ? null : IconImages.forcedMonochrome(foreground);
            case KEEP -> null;
        };
        Bitmap notificationLayer = switch (plan.notification()) {
            case UPLOAD -> policy.notificationImage.isEmpty() ? null
                    : read(context, custom(policy.notificationImage), size);
            case FOLLOW -> IconImages.forcedMonochrome(foreground != null ? foreground
                    : IconImages.render(appIcon(context, packageName), size),
                    foreground == null);
            case KEEP -> null;
        };
        return new Entry(background, foreground, mono, notificationLayer,
                policy.color != IconPolicy.ORIGINAL, plan.color() == IconRenderPolicy.ColorSource.NATIVE);
    }

    private static Drawable appIcon(Context context, String packageName) throws IOException {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static IconImages.Layers nativeLayers(Context context, String packageName, int size)
            throws IOException {
        Drawable icon = appIcon(context, packageName);
        return icon instanceof AdaptiveIconDrawable adaptive
                ? new IconImages.Layers(IconImages.render(adaptive.getBackground(), size),
                        IconImages.render(adaptive.getForeground(), size))
                : IconImages.separate(IconImages.render(icon, size));
    }

    private static Uri custom(String id) {
        return IconLayerStore.URI.buildUpon().path("custom").appendPath(id + ".png").build();
    }

    private static Uri layer(String generation, String packageName, String file) {
        return IconLayerStore.URI.buildUpon().path("layers").appendPath(generation)
                .appendPath(packageName).appendPath(file).build();
    }

    private static Bitmap read(Context context, Uri uri, int size) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("icon image " + uri.getPath());
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
    }

    /**
     * The launcher's icon for a package, or null to keep original: the lab icon for the lab
     * package while the demo mode is on; replaced colors with the new or kept monochrome layer;
     * or the original layers with a replaced monochrome layer.
     */
    public static Drawable desktop(Context context, String packageName, Drawable original) {
        Snapshot current = snapshot;
        if (current.demo() != 0 && IconLayerStore.TARGET.equals(packageName)) {
            Resources resources = moduleResources(context);
            return resources == null ? null : new LayeredTestIcon(resources, current.demo());
        }
        Entry entry = current.entries().get(packageName);
        if (entry == null) return null;
        Drawable originalMono = original instanceof AdaptiveIconDrawable adaptive
                ? adaptive.getMonochrome() : null;
        if (entry.colorChanged() && !entry.nativeColor()) {
            Bitmap mono = entry.mono() != null ? entry.mono()
                    : originalMono == null ? null : IconImages.render(originalMono, SIZE);
            return new ImportedIcon(context.getResources(), entry.background(), entry.foreground(), mono);
        }
        if (entry.mono() != null && original instanceof AdaptiveIconDrawable adaptive) {
            return new AdaptiveIconDrawable(adaptive.getBackground(), adaptive.getForeground(),
                    new BitmapDrawable(context.getResources(), entry.mono()));
        }
        return null;
    }

    /** The replaced colored icon of a package, without a monochrome layer, or null. */
    public static Drawable colored(Context context, String packageName) {
        Entry entry = snapshot.entries().get(packageName);
        if (entry == null || !entry.colorChanged() || entry.nativeColor()) return null;
        return new ImportedIcon(context.getResources(), entry.background(), entry.foreground());
    }

    /** The lab icon's drawables are this app's resources, which a launcher reaches by package. */
    private static Resources moduleResources(Context context) {
        if (moduleResources == null) {
            try {
                moduleResources = context.createPackageContext(
                        ModuleIdentity.CURRENT.packageName(), 0).getResources();
            } catch (Exception e) {
                Log.w("NcIconAssets", "module resources unavailable", e);
            }
        }
        return moduleResources;
    }

    /**
     * Once per process: loads now and after every REFRESH broadcast (sent only by holders of
     * IconLayerStore.CONTROL), on one worker thread; a newer request cancels an older load.
     */
    public static synchronized void connect(Context context) {
        if (worker != null) return;
        Context application = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        worker = Executors.newSingleThreadExecutor();
        application.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) { reload(application); }
        }, new IntentFilter(IconLayerStore.REFRESH), IconLayerStore.CONTROL, null,
                Context.RECEIVER_EXPORTED);
        reload(application);
    }

    private static void reload(Context context) {
        int request = epoch.incrementAndGet();
        worker.execute(() -> {
            if (request != epoch.get()) return;
            try {
                Bundle config = context.getContentResolver().call(IconLayerStore.URI, "read", null, null);
                if (config != null) load(context, config, () -> request != epoch.get());
            } catch (RuntimeException failure) {
                Log.w("NcIconAssets", "reload failed", failure);
            }
        });
    }
}
