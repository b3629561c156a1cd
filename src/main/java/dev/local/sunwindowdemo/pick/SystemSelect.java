/*
 * The system select, run by the pick config provider in this app's process. trigger remembers the
 * package to return to, keeps the rotation settings, and through root locks the screen upright and
 * opens the launcher's overview, whose select overlay (or the share sheet it opens) does the
 * picking. When either closes, HookMainModern's close hooks in the launcher and the resolver take
 * the package back (takeReturnPkg, once) and ask for restoreRotation. Busy from trigger until the
 * rotation is restored.
 */
package dev.local.sunwindowdemo.pick;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import dev.local.sunwindowdemo.core.RootCommand;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SystemSelect {
    private SystemSelect() {}

    /** The caller's main thread waits on the provider call, so su runs here, in call order. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static volatile boolean sBusy;
    private static String sReturnPkg = "";
    /** accelerometer_rotation and user_rotation from before the lock; null when nothing is locked. */
    private static int[] sSavedRotation;

    static boolean isBusy() { return sBusy; }

    static synchronized void trigger(Context context, String pkg) {
        sReturnPkg = pkg == null ? "" : pkg;
        sBusy = true;
        // A select that was never closed keeps the rotation saved before it.
        if (sSavedRotation == null) {
            ContentResolver cr = context.getContentResolver();
            sSavedRotation = new int[]{
                    Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1),
                    Settings.System.getInt(cr, Settings.System.USER_ROTATION, 0)};
        }
        root(context, "settings put system accelerometer_rotation 0; settings put system user_rotation 0; "
                + "input keyevent KEYCODE_APP_SWITCH");
    }

    static synchronized void restoreRotation(Context context) {
        sBusy = false;
        int[] saved = sSavedRotation;
        sSavedRotation = null;
        if (saved == null) return;
        root(context, "settings put system accelerometer_rotation " + saved[0]
                + "; settings put system user_rotation " + saved[1]);
    }

    static synchronized String takeReturnPkg() {
        String pkg = sReturnPkg;
        sReturnPkg = "";
        return pkg;
    }

    private static void root(Context context, String script) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                RootCommand.INSTANCE.run(app, script, 20L);
            } catch (Throwable t) {
                Log.w("FlymeImgPick", "[SELECT] " + t);
            }
        });
    }
}
