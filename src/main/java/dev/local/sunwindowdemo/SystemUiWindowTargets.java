/*
 * Finds, by reflection, the SystemUI members that NotificationWindow and BackBridge hook. The
 * notification click is split over two synthetic lambdas of StatusBarNotificationActivityStarter:
 * a Runnable that holds the tapped entry, its PendingIntent and the animate flag, and the launch
 * callback that holds entry, PendingIntent, fill-in Intent and display id and returns the start
 * result. Lambda numbers differ between builds, so the numbered lambda classes are scanned and
 * each one is picked by the types of its captured fields; more than one match throws rather than
 * guessing. The fallback send method and the screenshot window field are likewise picked by
 * shape. Every member found is made accessible, and every failed lookup throws a reflective
 * exception with a short message.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SystemUiWindowTargets {
    private static final String STARTER =
            "com.android.systemui.statusbar.phone.StatusBarNotificationActivityStarter";
    private static final String ENTRY =
            "com.android.systemui.statusbar.notification.collection.NotificationEntry";

    /** run and its fields belong to the click Runnable, start and its fields to the launch lambda. */
    record NotificationClick(Method run, Method start, Field runEntry, Field runPending,
                             Field runAnimate, Field startEntry, Field startPending,
                             Field startFill, Field startDisplay, Field sbn) {
    }

    /** send takes (PendingIntent, Intent fill-in, Bundle options, entry); sbn is the entry's getter. */
    record NotificationSend(Method send, Method sbn) {
        /** Launch display of the options; no options or no launch display means the default display. */
        int display(Bundle options) {
            if (options == null) return Display.DEFAULT_DISPLAY;
            int display = ActivityOptions.fromBundle(options).getLaunchDisplayId();
            return display == Display.INVALID_DISPLAY ? Display.DEFAULT_DISPLAY : display;
        }
    }

    record Screenshot(Field window) {
        Window get(Object owner) throws IllegalAccessException {
            return (Window) window.get(owner);
        }
    }

    private SystemUiWindowTargets() {
    }

    static NotificationClick notificationClick(ClassLoader loader) throws Exception {
        Class<?> starter = Class.forName(STARTER, false, loader);
        Class<?> entry = Class.forName(ENTRY, false, loader);
        Class<?> run = null;
        Class<?> start = null;
        for (Class<?> lambda : lambdas(starter, loader)) {
            if (Runnable.class.isAssignableFrom(lambda)
                    && fields(lambda, entry).size() == 1
                    && fields(lambda, PendingIntent.class).size() == 1
                    && !fields(lambda, boolean.class).isEmpty()) {
                if (run != null) throw new NoSuchMethodException("ambiguous notification run");
                run = lambda;
            } else if (fields(lambda, entry).size() == 1
                    && fields(lambda, PendingIntent.class).size() == 1
                    && fields(lambda, Intent.class).size() == 1
                    && fields(lambda, int.class).size() == 1) {
                if (start != null) throw new NoSuchMethodException("ambiguous notification start");
                start = lambda;
            }
        }
        if (run == null) throw new NoSuchMethodException("notification run");
        if (start == null) throw new NoSuchMethodException("notification start");
        Method runMethod = run.getDeclaredMethod("run");
        runMethod.setAccessible(true);
        Method startMethod = null;
        for (Method method : start.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != int.class) {
                continue;
            }
            if (startMethod != null) throw new NoSuchMethodException("ambiguous start method");
            startMethod = method;
        }
        if (startMethod == null) throw new NoSuchMethodException("notification start method");
        startMethod.setAccessible(true);
        // D8 names captured fields f$0, f$1 ... in capture order; the animate flag is the last
        // boolean the click Runnable captures.
        List<Field> flags = fields(run, boolean.class);
        Field sbn = entry.getDeclaredField("mSbn");
        if (sbn.getType() != StatusBarNotification.class) {
            throw new NoSuchFieldException("notification sbn");
        }
        sbn.setAccessible(true);
        return new NotificationClick(runMethod, startMethod,
                fields(run, entry).get(0), fields(run, PendingIntent.class).get(0),
                flags.get(flags.size() - 1),
                fields(start, entry).get(0), fields(start, PendingIntent.class).get(0),
                fields(start, Intent.class).get(0), fields(start, int.class).get(0), sbn);
    }

    static NotificationSend notificationSend(Class<?> starter, Class<?> entry) throws Exception {
        Method send = null;
        for (Method method : starter.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != int.class
                    || types.length != 4 || types[0] != PendingIntent.class
                    || types[1] != Intent.class || types[2] != Bundle.class || types[3] != entry) {
                continue;
            }
            if (send != null) throw new NoSuchMethodException("ambiguous notification send");
            send = method;
        }
        if (send == null) throw new NoSuchMethodException("notification send");
        send.setAccessible(true);
        Method sbn = entry.getDeclaredMethod("getSbn");
        if (sbn.getReturnType() != StatusBarNotification.class) {
            throw new NoSuchMethodException("notification getSbn");
        }
        sbn.setAccessible(true);
        return new NotificationSend(send, sbn);
    }

    static Screenshot screenshot(Class<?> window) throws Exception {
        Field found = null;
        for (Field field : window.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    || !Window.class.isAssignableFrom(field.getType())) {
                continue;
            }
            if (found != null) throw new NoSuchFieldException("ambiguous screenshot window");
            found = field;
        }
        if (found == null) throw new NoSuchFieldException("screenshot window");
        found.setAccessible(true);
        return new Screenshot(found);
    }

    /** The owner's numbered synthetic lambdas, loaded without initialising, up to the first gap. */
    private static List<Class<?>> lambdas(Class<?> owner, ClassLoader loader) {
        List<Class<?>> result = new ArrayList<>();
        for (int index = 0; ; index++) {
            try {
                result.add(Class.forName(owner.getName() + "$$ExternalSyntheticLambda" + index,
                        false, loader));
            } catch (ClassNotFoundException end) {
                return result;
            }
        }
    }

    /** Instance fields of exactly this type, in name order (f$0, f$1 ...), made accessible. */
    private static List<Field> fields(Class<?> owner, Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Field field : owner.getDeclaredFields()) {
            if (field.getType() == type && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                result.add(field);
            }
        }
        result.sort(Comparator.comparing((Field field) -> field.getName().length())
                .thenComparing(Field::getName));
        return result;
    }
}
