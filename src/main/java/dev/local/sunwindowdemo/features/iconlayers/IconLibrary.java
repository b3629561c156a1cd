/*
 * The icon library on disk: each generation is a directory of device-protected storage holding one
 * folder per package with its 0.png (background) and 1.png (foreground) layers. The "generation"
 * preference names the current one. Older generations stay on disk until a launcher acknowledges
 * that it has loaded the current one, so a launcher still showing old layers can read them.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class IconLibrary {
    private IconLibrary() {}

    private static File root(Context context) {
        return new File(context.createDeviceProtectedStorageContext().getFilesDir(), "icon_library");
    }

    /** Letters, digits, '_' and '-' only, so a generation is always one plain path segment. */
    public static boolean validGeneration(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,64}");
    }

    public static File generation(Context context, String generation) {
        if (!validGeneration(generation)) throw new IllegalArgumentException("generation");
        return new File(root(context), generation);
    }

    /**
     * The packages of a generation that have both layers, sorted; an empty list for an invalid or
     * missing generation.
     */
    public static ArrayList<String> packages(Context context, String generation) {
        ArrayList<String> packages = new ArrayList<>();
        if (!validGeneration(generation)) return packages;
        File[] folders = generation(context, generation).listFiles();
        if (folders == null) return packages;
        for (File folder : folders) {
            if (IconArchive.validPackage(folder.getName())
                    && new File(folder, "0.png").isFile() && new File(folder, "1.png").isFile()) {
                packages.add(folder.getName());
            }
        }
        Collections.sort(packages);
        return packages;
    }

    /**
     * A launcher loaded this generation. When it is the current one, every other generation is
     * deleted; an acknowledgement of an older generation changes nothing.
     */
    public static void acknowledge(Context context, String generation) {
        if (!validGeneration(generation) || !generation.equals(
                IconLayerStore.prefs(context).getString("generation", ""))) return;
        File[] generations = root(context).listFiles();
        if (generations == null) return;
        for (File old : generations) {
            if (!old.getName().equals(generation)) IconArchive.delete(old);
        }
    }
}
