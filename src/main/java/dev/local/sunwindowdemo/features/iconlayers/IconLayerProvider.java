/*
 * Serves icon-layer settings and layer image files to launchers, system UI, the Settings app and
 * the system process, and regenerates layer images for each package on one background thread.
 * Every entry point first passes the caller-uid gate. call then handles "started" (system uid
 * only, queues generation), "read" (returns stored settings narrowed to packages with a launcher
 * activity in this user) and "report" (a status write-back that only a launcher may send).
 * generate and openFile both hold the IconPolicy class lock, so a file lookup never sees a policy
 * that is half saved. Images are read-only and are served only while a current policy or a listed
 * library generation still references them.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.util.Log;

import dev.local.sunwindowdemo.core.LauncherTargets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IconLayerProvider extends ContentProvider {
    /**
     * Prefix of generatedVersion: migrateCached treats a stored version without it as stale, and
     * generate appends the package's lastUpdateTime to it, giving "6:" followed by those digits.
     */
    private static final String GENERATION = "6:";

    /**
     * A single thread, so queued generations run one at a time in the order they were submitted.
     */
    private final ExecutorService generator = Executors.newSingleThreadExecutor();

    @Override
    public boolean onCreate() { return true; }

    /**
     * Accepts the app itself, a launcher uid, the system UI package in this user, the system
     * Settings app or the system uid, and throws SecurityException for anyone else. It returns
     * only whether the caller is a launcher, which call uses to gate "report".
     */
    private boolean checkCaller() {
        int uid = Binder.getCallingUid();
        boolean self = uid == getContext().getApplicationInfo().uid;
        String[] packages = getContext().getPackageManager().getPackagesForUid(uid);
        boolean sameUser = UserHandle.getUserHandleForUid(uid).equals(android.os.Process.myUserHandle());
        boolean launcherApp = LauncherTargets.isLauncherUid(getContext(), uid);
        // A matching package name counts only within the same user, so a package with the same
        // name in another profile is rejected.
        boolean systemUi = sameUser && packages != null && Arrays.asList(packages).contains(IconLayerStore.SYSTEM_UI);
        if (!self && !launcherApp && !systemUi && !settings(uid) && uid != android.os.Process.SYSTEM_UID) {
            throw new SecurityException("icon layer bridge");
        }
        return launcherApp;
    }

    /**
     * True only when the Settings package is installed in this user, its uid matches and it
     * carries the system or updated-system flag. Any lookup failure, such as the package being
     * absent, gives false.
     */
    private boolean settings(int uid) {
        if (!UserHandle.getUserHandleForUid(uid).equals(android.os.Process.myUserHandle())) {
            return false;
        }
        try {
            ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo(IconLayerStore.SETTINGS, 0);
            return info.uid == uid && (info.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Runs before dispatch, so every method, unknown ones included, is rejected for callers
        // outside the allowed set.
        boolean launcher = checkCaller();
        if ("started".equals(method)) {
            // The "started" signal is limited further, to the system uid alone.
            if (Binder.getCallingUid() != android.os.Process.SYSTEM_UID) throw new SecurityException("launch observer");
            if (IconArchive.validPackage(arg)) generator.execute(() -> generate(arg));
            return Bundle.EMPTY;
        }
        if ("read".equals(method)) {
            // Regeneration of stale images is queued rather than awaited, so this read returns the
            // current prefs straight away.
            generator.execute(this::migrateCached);
            Bundle result = IconLayerStore.read(getContext());
            ArrayList<String> targets = new ArrayList<>();
            HashSet<String> accepted = new HashSet<>();
            // Packages with a launcher activity in the current user form the accepted set; the
            // HashSet drops repeats when a package has several activities.
            for (LauncherActivityInfo activity : getContext().getSystemService(LauncherApps.class).getActivityList(null,
                    android.os.Process.myUserHandle())) {
                if (IconArchive.validPackage(activity.getComponentName().getPackageName())) {
                    accepted.add(activity.getComponentName().getPackageName());
                }
            }
            targets.addAll(accepted);
            result.putStringArrayList("targets", targets);
            ArrayList<String> packages = IconLibrary.packages(getContext(), result.getString("generation", ""));
            // Every package list returned is narrowed to the accepted set, so packages that are
            // uninstalled or cannot be launched drop out.
            packages.retainAll(accepted);
            result.putStringArrayList("packages", packages);
            for (String key : new String[] {"originals", "restore"}) {
                ArrayList<String> values = result.getStringArrayList(key);
                if (values != null) values.retainAll(accepted);
            }
            return result;
        }
        // Anything other than a launcher "report" with extras fails, including a report from the
        // app itself or from system UI.
        if (!"report".equals(method) || !launcher || extras == null) throw new IllegalArgumentException("method");
        IconLayerStore.report(getContext(), extras);
        // The library is told which generation the launcher loaded only when the extras carry
        // loadedGeneration.
        if (extras.containsKey("loadedGeneration")) {
            IconLibrary.acknowledge(getContext(), extras.getString("loadedGeneration", ""));
        }
        return Bundle.EMPTY;
    }

    /**
     * Regenerates only color-2 policies whose generated image names are set but whose version
     * lacks the current GENERATION prefix. Policies that were never generated are left to the
     * "started" path.
     */
    void migrateCached() {
        for (Map.Entry<String, IconPolicy> entry : IconPolicy.parse(IconLayerStore.prefs(getContext())
                .getString("policies", "{}")).entrySet()) {
            IconPolicy policy = entry.getValue();
            if (policy.color == IconPolicy.ALGORITHM
                    && !policy.generatedVersion.startsWith(GENERATION)
                    && !policy.generatedBackground.isEmpty() && !policy.generatedForeground.isEmpty()) {
                generate(entry.getKey());
            }
        }
    }

    void generate(String packageName) {
        // Held for the whole run, so one policy's read-modify-save cannot interleave with another
        // generate or with openFile scanning the policies.
        synchronized (IconPolicy.class) {
            try {
                if (!IconLayerStore.prefs(getContext()).getBoolean("enabled", false)) return;
                IconPolicy policy = IconPolicy.read(getContext(), packageName);
                if (policy.color != IconPolicy.ALGORITHM) return;
                // The version ties results to both the prefix and the package's last update time,
                // so an app update forces regeneration.
                String version = GENERATION + getContext().getPackageManager()
                        .getPackageInfo(packageName, 0).lastUpdateTime;
                // Skips the work only when the version matches and both image files still exist; a
                // deleted file triggers regeneration.
                if (version.equals(policy.generatedVersion) && !policy.generatedBackground.isEmpty()
                        && !policy.generatedForeground.isEmpty()
                        && IconOverrides.image(getContext(), policy.generatedBackground).isFile()
                        && IconOverrides.image(getContext(), policy.generatedForeground).isFile()) {
                    return;
                }
                Drawable drawable = getContext().getPackageManager().getApplicationIcon(packageName);
                IconImages.Layers layers;
                // Adaptive icons already come as two layers; any other drawable is rendered flat
                // at 256 and split by IconImages.separate.
                if (drawable instanceof AdaptiveIconDrawable adaptive) {
                    layers = new IconImages.Layers(
                            IconImages.render(adaptive.getBackground(), IconOverrides.SIZE),
                            IconImages.render(adaptive.getForeground(), IconOverrides.SIZE));
                } else {
                    layers = IconImages.separate(IconImages.render(drawable, IconOverrides.SIZE));
                }
                String background = IconOverrides.store(getContext(), layers.background());
                String foreground = IconOverrides.store(getContext(),
                        IconImages.algorithmForeground(layers.foreground()));
                policy.generatedBackground = background;
                policy.generatedForeground = foreground;
                policy.generatedVersion = version;
                IconPolicy.save(getContext(), packageName, policy);
            } catch (Exception e) {
                // Any failure, such as the package being uninstalled between queueing and running,
                // is logged and leaves the saved policy unchanged.
                Log.w("NcIconAssets", "generation failed: " + packageName, e);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        checkCaller();
        // Only mode "r" is served; write modes are refused before any path parsing.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        List<String> segments = uri.getPathSegments();
        // A custom image path is custom/ followed by 64 lowercase hex characters and ".png"; the
        // first 64 characters of the file name are the image id.
        if (segments.size() == 2 && segments.get(0).equals("custom") && segments.get(1).matches("[a-f0-9]{64}\\.png")) {
            synchronized (IconPolicy.class) {
                String id = segments.get(1).substring(0, 64);
                boolean current = false;
                for (IconPolicy policy : IconPolicy.parse(IconLayerStore.prefs(getContext())
                        .getString("policies", "{}")).values()) {
                    // The id must still be referenced by some stored policy field, so an image no
                    // longer in use is not served even if its file remains.
                    if (id.equals(policy.background) || id.equals(policy.foreground)
                            || id.equals(policy.monoImage)
                            || id.equals(policy.notificationImage)
                            || id.equals(policy.generatedBackground)
                            || id.equals(policy.generatedForeground)) {
                        current = true;
                        break;
                    }
                }
                if (!current) throw new FileNotFoundException("unpublished image");
                return ParcelFileDescriptor.open(IconOverrides.image(getContext(), id),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        // Layer paths take the form layers/<generation>/<package>/0.png or 1.png, and each segment
        // is checked before any of them reaches the file system.
        if (segments.size() != 4 || !segments.get(0).equals("layers")
                || !IconLibrary.validGeneration(segments.get(1))
                || !IconArchive.validPackage(segments.get(2))
                || (!segments.get(3).equals("0.png") && !segments.get(3).equals("1.png"))) {
            throw new FileNotFoundException("icon path");
        }
        try {
            // The package must also be listed in that generation; a well-formed name alone is not
            // enough.
            if (!IconLibrary.packages(getContext(), segments.get(1)).contains(segments.get(2))) {
                throw new FileNotFoundException("icon package");
            }
            File packageRoot = new File(IconLibrary.generation(getContext(), segments.get(1)), segments.get(2));
            File file = new File(packageRoot, segments.get(3));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // IO errors from the library are rethrown as FileNotFoundException, the only checked
            // exception openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Only call and openFile are supported; query and all write operations throw.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException(); }
}
