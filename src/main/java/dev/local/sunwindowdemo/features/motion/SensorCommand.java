/*
 * Runs sensorservice shell commands from inside the process by calling hidden framework methods
 * through reflection. It marks a package's sensor uid state idle, or resets it, for user 0. The
 * constructor resolves both methods once and checks their return types, so an incompatible
 * platform fails at construction rather than on first use. execute is synchronous: it waits up to
 * 1500 ms for the service's result code and throws on a timeout or a non-success status.
 */
package dev.local.sunwindowdemo.features.motion;

import android.os.Binder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

final class SensorCommand {
    private final Method getService;
    private final Method shellCommand;

    // Hidden ServiceManager.getService and IBinder.shellCommand, reached by reflection
    SensorCommand() throws Exception {
        getService = Class.forName("android.os.ServiceManager")
            .getDeclaredMethod("getService", String.class);
        getService.setAccessible(true);
        shellCommand = IBinder.class.getDeclaredMethod("shellCommand", FileDescriptor.class,
            FileDescriptor.class, FileDescriptor.class, String[].class,
            Class.forName("android.os.ShellCallback"), ResultReceiver.class);
        shellCommand.setAccessible(true);
        if (getService.getReturnType() != IBinder.class || shellCommand.getReturnType() != void.class)
            throw new NoSuchMethodException("sensor command signature");
    }

    void execute(String... args) throws Exception {
        // Clearing the calling identity makes the service see this process as the caller, not an
        // incoming binder client; the finally restores it.
        long token = Binder.clearCallingIdentity();
        // All three streams go to /dev/null, so command output is discarded and only the result
        // code matters.
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(new File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_WRITE)) {
            Object binder = getService.invoke(null, "sensorservice");
            if (binder == null) throw new IllegalStateException("sensorservice missing");
            // MIN_VALUE marks that no result has arrived yet.
            AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
            ConditionVariable done = new ConditionVariable();
            // With a null Handler the result is delivered on the sending thread, and done releases
            // the wait below.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override protected void onReceiveResult(int code, Bundle ignored) {
                    status.set(code); done.open();
                }
            };
            FileDescriptor fd = out.getFileDescriptor();
            shellCommand.invoke(binder, fd, fd, fd, args, null, receiver);
            if (!done.block(1500))
                throw new IllegalStateException("sensorservice command timeout");
            if (!succeeded(args[0], status.get()))
                throw new IllegalStateException("sensorservice status=" + status.get());
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Only get-uid-state also accepts 5 and 7, so status 5 from set-uid-state counts as a failure.
     */
    static boolean succeeded(String command, int status) {
        return status == 0
            || "get-uid-state".equals(command) && (status == 5 || status == 7);
    }

    void restrict(String packageName) throws Exception {
        execute("set-uid-state", packageName, "idle", "--user", "0");
    }

    void restore(String packageName) throws Exception {
        execute("reset-uid-state", packageName, "--user", "0");
    }
}
