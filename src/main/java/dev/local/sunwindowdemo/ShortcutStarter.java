/*
 * Sends a PendingIntent with given activity options through hidden reflective methods and returns
 * the activity start result code. It also exposes the binder behind a PendingIntent's target. The
 * options are changed in place before being passed on as a Bundle.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ShortcutStarter {
    /**
     * Invokes the hidden getTarget and returns the binder of the interface it yields.
     */
    static IBinder sender(PendingIntent target) throws Exception {
        Object iface = PendingIntent.class.getDeclaredMethod("getTarget").invoke(target);
        return ((IInterface) iface).asBinder();
    }

    // Sends through the hidden sendAndReturnResult to get the activity start result code.
    static int send(
            PendingIntent target,
            Context base,
            Intent intent,
            PendingIntent.OnFinished finished,
            Handler handler,
            ActivityOptions options
    ) throws Exception {
        // This changes the caller's options object before it is converted to a Bundle below.
        options.setPendingIntentBackgroundActivityStartMode(3);
        Method send = PendingIntent.class.getDeclaredMethod(
                "sendAndReturnResult",
                Context.class,
                int.class,
                Intent.class,
                PendingIntent.OnFinished.class,
                Handler.class,
                String.class,
                Bundle.class
        );
        // The int return type is checked before the unboxing cast below.
        if (send.getReturnType() != int.class) {
            throw new NoSuchMethodException("shortcut start verdict");
        }
        try {
            // Sends with code 0 and a null string for the String parameter. The options travel as
            // the Bundle built here.
            return (int) send.invoke(
                    target,
                    base,
                    0,
                    intent,
                    finished,
                    handler,
                    null,
                    options.toBundle()
            );
        } catch (InvocationTargetException error) {
            // Unwraps the reflective wrapper so callers see the original exception. A cause that
            // is not an Exception leaves the InvocationTargetException to be thrown.
            if (error.getCause() instanceof Exception) {
                throw (Exception) error.getCause();
            }
            throw error;
        }
    }

    static final int START_CANCELED = -96;
}
