/*
 * Resolves the private window-manager classes, fields and methods once through the given class
 * loader, checking each type and static modifier at once so that a mismatch fails in resolve, not
 * during a query. allows runs the cheap checks first: power, keyguard, display size, and the
 * package lookup in the caller's user. Only then does it touch the window manager service, which
 * it fetches on first use and caches in a volatile field for later calls. The window-state reads
 * happen while holding the service's global lock object, and every reflective failure becomes
 * false rather than an exception.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UserHandle;
import android.view.Display;
import android.view.WindowManager;

import dev.local.sunwindowdemo.core.ReflectiveAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Reads WindowManagerService state by reflection to decide whether the game corner
// may be active: screen on and unlocked, default display at the given real size,
// no visible IME, and the requested package's fullscreen window holding focus.
final class GameCornerAccess {
    private final Class<?> wms;
    private final Field globalLock;
    private final Field root;
    private final Field currentFocus;
    private final Field attrs;
    private final Method display;
    private final Method owningUid;
    private final Method imeWindow;
    private final Method visible;
    private final Method task;
    private final Method windowingMode;
    private final Method getService;
    private volatile Object service;

    private GameCornerAccess(ClassLoader loader) throws Exception {
        // Classes are loaded with initialize set to false, so no static initializers run during
        // resolution.
        wms = Class.forName("com.android.server.wm.WindowManagerService", false, loader);
        Class<?> rootType = Class.forName("com.android.server.wm.RootWindowContainer", false, loader);
        Class<?> displayType = Class.forName("com.android.server.wm.DisplayContent", false, loader);
        Class<?> window = Class.forName("com.android.server.wm.WindowState", false, loader);
        Class<?> lock = Class.forName("com.android.server.wm.WindowManagerGlobalLock", false, loader);
        Class<?> manager = Class.forName("android.os.ServiceManager", false, loader);
        getService = ReflectiveAccess.method(manager, "getService", String.class);
        // getService is invoked with a null receiver, so it must be static; the IBinder it returns
        // is accepted only if it is a WindowManagerService instance.
        if (!Modifier.isStatic(getService.getModifiers()) || getService.getReturnType() != IBinder.class) {
            throw new NoSuchMethodException("ServiceManager.getService(String)");
        }
        globalLock = field(wms, "mGlobalLock", lock);
        root = field(wms, "mRoot", rootType);
        currentFocus = field(displayType, "mCurrentFocus", window);
        attrs = field(window, "mAttrs", WindowManager.LayoutParams.class);
        display = ReflectiveAccess.method(rootType, "getDisplayContent", int.class);
        owningUid = ReflectiveAccess.method(window, "getOwningUid");
        imeWindow = ReflectiveAccess.method(displayType, "getImeWindow");
        visible = ReflectiveAccess.method(window, "isVisible");
        // The IME window is passed back into isVisible, so it must have the window type, and the
        // Boolean result is what gets compared.
        if (imeWindow.getReturnType() != window || visible.getReturnType() != boolean.class) {
            throw new NoSuchMethodException("game keyboard signature");
        }
        Class<?> taskType = Class.forName("com.android.server.wm.Task", false, loader);
        task = ReflectiveAccess.method(window, "getTask");
        windowingMode = ReflectiveAccess.method(taskType, "getWindowingMode");
        // The return-type check guarantees that the Integer cast on the windowing mode in allows
        // cannot fail.
        if (task.getReturnType() != taskType || windowingMode.getReturnType() != int.class) {
            throw new NoSuchMethodException("game fullscreen signature");
        }
        // Both methods are invoked on instances (the root container and the focused window), so a
        // static variant is rejected here.
        if (display.getReturnType() != displayType || Modifier.isStatic(display.getModifiers())
                || owningUid.getReturnType() != int.class || Modifier.isStatic(owningUid.getModifiers())) {
            throw new NoSuchMethodException("game focus signature");
        }
    }

    static GameCornerAccess resolve(ClassLoader loader) throws Exception { return new GameCornerAccess(loader); }

    /**
     * Requires the exact declared type and an instance field, because every read goes through get
     * on a live object; otherwise it throws NoSuchFieldException carrying the field name.
     */
    private static Field field(Class<?> owner, String name, Class<?> type) throws Exception {
        Field field = ReflectiveAccess.field(owner, name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        return field;
    }

    /**
     * Returns true only when every check passes, in order; the target is the package name and the
     * width and height are the expected real display size.
     */
    boolean allows(Context ctx, String target, int rawWidth, int rawHeight) {
        if (ctx == null || target == null || target.isEmpty()) return false;
        try {
            PowerManager power = ctx.getSystemService(PowerManager.class);
            KeyguardManager keyguard = ctx.getSystemService(KeyguardManager.class);
            if (power == null || keyguard == null || !power.isInteractive()
                    || keyguard.isKeyguardLocked()) {
                return false;
            }
            // A null DisplayManager throws here, and the catch below turns that into false.
            Display physical = ctx.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            Point real = new Point();
            if (physical == null) return false;
            physical.getRealSize(real);
            // Real size follows the current rotation and must match exactly, so a caller passing
            // 1080x2400 while the display reports 2400x1080 gets false.
            if (real.x != rawWidth) return false;
            if (real.y != rawHeight) return false;
        } catch (Exception ignored) {
            return false;
        }
        ApplicationInfo app;
        try {
            app = ctx.getPackageManager().getApplicationInfo(target, 0);
        } catch (Exception ignored) {
            return false;
        }
        // The uid must be non-negative and belong to this process's user, because it is later
        // compared with the focused window's owning uid.
        if (!target.equals(app.packageName) || app.uid < 0
                || !UserHandle.getUserHandleForUid(app.uid).equals(android.os.Process.myUserHandle())) return false;
        // The volatile field is read once into a local; only a result that is a
        // WindowManagerService instance is cached, so a failed lookup returns false and is retried
        // on the next call.
        Object manager = service;
        if (manager == null) {
            Object found;
            try { found = getService.invoke(null, "window"); }
            catch (Exception ignored) { return false; }
            if (!wms.isInstance(found)) return false;
            manager = service = found;
        }
        Object lock;
        try { lock = globalLock.get(manager); } catch (Exception ignored) { return false; }
        if (lock == null) return false;
        // Holding the service's own global lock keeps the display content, IME, focus and layout
        // attributes consistent with one another while they are read.
        synchronized (lock) {
            Object contents;
            try { contents = root.get(manager); } catch (Exception ignored) { return false; }
            if (contents == null) return false;
            try {
                Object surface = display.invoke(contents, Display.DEFAULT_DISPLAY);
                // A missing default display leaves both ime and focus null, which ends in false.
                Object ime = surface == null ? null : imeWindow.invoke(surface);
                // A visible IME window blocks the corner.
                if (ime != null && Boolean.TRUE.equals(visible.invoke(ime))) return false;
                Object focus = surface == null ? null : currentFocus.get(surface);
                if (focus == null) return false;
                // Only a focused window in a fullscreen task (windowing mode 1) qualifies.
                Object container = task.invoke(focus);
                // A null mode would fail unboxing; the resulting exception is caught and gives
                // false.
                if (container == null || (Integer) windowingMode.invoke(container) != 1) return false;
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) attrs.get(focus);
                return params != null && matches(target, app.uid,
                        params.packageName, (Integer) owningUid.invoke(focus));
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Both package name and uid must agree: target "a.b" with uid 10123 fails against a window of
     * "a.b" owned by 10124, and a negative expected uid always fails.
     */
    static boolean matches(String target, int expected, String windowPackage, int owningUid) {
        return target != null && expected >= 0 && target.equals(windowPackage) && expected == owningUid;
    }

}
