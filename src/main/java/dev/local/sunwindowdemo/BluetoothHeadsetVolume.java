/*
 * Caps media volume when a Bluetooth headset becomes the only media output, and reports the
 * resulting level as a Hint on the main handler. All audio work runs on a private HandlerThread.
 * Device added and removed callbacks, and a route-change listener when one can be registered, call
 * schedule. schedule waits 550 ms and then runs applyToHeadset, which acts on each device id once
 * until that device is removed. A lowered volume is read back 200 ms later by confirmVolume.
 * configure must set a non-zero limit before anything is applied, and close tears everything down
 * on the worker thread.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class BluetoothHeadsetVolume implements AutoCloseable {
    private static final int STREAM = android.media.AudioManager.STREAM_MUSIC;
    private static final android.media.AudioAttributes MEDIA =
            new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .build();

    private final android.media.AudioManager audio;
    private final android.bluetooth.BluetoothAdapter bluetooth;
    private final Handler main;
    private final Handler worker;
    private final Consumer<Hint> hint;
    private final HandlerThread thread =
            new HandlerThread("NativeComplements:HeadsetVolume");
    /**
     * Device ids already capped or reported on this connection. onAudioDevicesRemoved clears an
     * id, so a reconnect is handled again. Touched only on the worker thread.
     */
    private final Set<Integer> handled = new HashSet<>();
    /**
     * Kept as one Runnable instance so removeCallbacks in schedule can cancel a pending run.
     */
    private final Runnable apply = this::applyToHeadset;
    /**
     * limit is a percentage of the stream maximum, and 0 disables the feature. legacyLimit, when
     * above 0, is an absolute volume step that overrides limit. Both are written only on the
     * worker thread.
     */
    private int limit;
    private int legacyLimit;
    /**
     * Id of the last published route, or -1 when media has no single sink. A change clears the
     * hint currently shown.
     */
    private int routedId = -1;
    private boolean callbackRegistered;
    private Object routeListener;
    private Method unregisterRouteListener;
    /**
     * Volatile because close sets it from the caller's thread while worker and main tasks read it.
     */
    private volatile boolean closed;

    BluetoothHeadsetVolume(
            Context context,
            android.media.AudioManager audio,
            Handler main,
            Consumer<Hint> hint
    ) {
        this.audio = audio;
        var manager = context.getSystemService(android.bluetooth.BluetoothManager.class);
        bluetooth = manager == null ? null : manager.getAdapter();
        this.main = main;
        this.hint = hint;
        // The thread must be started before getLooper is called. observe is posted so callback
        // registration happens on the worker.
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(this::observe);
    }

    /**
     * Values are checked on the caller thread so bad input throws at once. The update itself is
     * queued on the worker so it cannot race applyToHeadset, and unchanged values skip
     * rescheduling.
     */
    void configure(int newLimit, int newLegacyLimit) {
        if (newLimit < 0 || newLimit > 100
                || newLegacyLimit < 0 || newLegacyLimit > 150)
            throw new IllegalArgumentException("headset volume limit");
        worker.post(() -> {
            if (limit == newLimit && legacyLimit == newLegacyLimit) return;
            limit = newLimit;
            legacyLimit = newLegacyLimit;
            schedule();
        });
    }

    private void observe() {
        try {
            // Passing worker makes device callbacks arrive on the same thread as the state they
            // touch.
            audio.registerAudioDeviceCallback(deviceCallback, worker);
            callbackRegistered = true;
        } catch (RuntimeException error) {
            Log.i("NativeComplements", "SUGGESTIONS_HEADSET_DEVICE_CALLBACK_UNAVAILABLE");
        }
        // Route listener is looked up reflectively; without it only the device callback reschedules.
        try {
            var type = Class.forName("android.media.AudioManager$OnDevicesForAttributesChangedListener");
            var add = android.media.AudioManager.class.getMethod(
                    "addOnDevicesForAttributesChangedListener",
                    android.media.AudioAttributes.class,
                    Executor.class,
                    type);
            var remove = android.media.AudioManager.class.getMethod(
                    "removeOnDevicesForAttributesChangedListener", type);
            // The proxy answers toString, hashCode and equals itself so the framework can store
            // and compare it. A route change only reschedules, and any other call returns null.
            Object listener = Proxy.newProxyInstance(
                    type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "onDevicesForAttributesChanged" -> schedule();
                            case "toString" -> {
                                return "NativeComplements:HeadsetVolume";
                            }
                            case "hashCode" -> {
                                return System.identityHashCode(proxy);
                            }
                            case "equals" -> {
                                return proxy == args[0];
                            }
                            default -> {}
                        }
                        return null;
                    });
            // The executor posts to worker, so route callbacks also run on the worker thread.
            add.invoke(audio, MEDIA, (Executor) worker::post, listener);
            routeListener = listener;
            unregisterRouteListener = remove;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.i("NativeComplements", "SUGGESTIONS_HEADSET_ROUTE_CALLBACK_UNAVAILABLE");
        }
    }

    /**
     * Each event cancels the pending apply and restarts the 550 ms delay, so a burst of callbacks
     * leads to a single run. Nothing is queued while closed or while limit is 0.
     */
    private void schedule() {
        worker.removeCallbacks(apply);
        if (!closed && limit > 0) worker.postDelayed(apply, 550);
    }

    /**
     * Returns a device only when media routes to exactly one sink. An empty list, several outputs
     * or a non-sink give null.
     */
    private android.media.AudioDeviceInfo routedOutput() {
        List<android.media.AudioDeviceInfo> routes =
                audio.getAudioDevicesForAttributes(MEDIA);
        return routes.size() == 1 && routes.get(0).isSink() ? routes.get(0) : null;
    }

    private void applyToHeadset() {
        try {
            if (closed || limit == 0 || audio.isVolumeFixed()) return;
            var route = routedOutput();
            int id = route == null ? -1 : route.getId();
            // Any route change, including to no route, publishes null so the previous hint is
            // withdrawn.
            if (routedId != id) {
                routedId = id;
                publish(null);
            }
            if (route == null || handled.contains(id) || !isHeadset(route)) return;

            int max = audio.getStreamMaxVolume(STREAM);
            if (max < 1) return;
            // Example: max 15 and limit 60 with no legacy limit give 15*60/100 = 9. legacyLimit 20
            // gives min(20, 15) = 15. A percentage result is raised to at least 1.
            int target = legacyLimit > 0 ? Math.min(legacyLimit, max)
                    : Math.max(1, max * limit / 100);
            if (target < 1 || target < audio.getStreamMinVolume(STREAM)) return;

            int previous = audio.getStreamVolume(STREAM);
            boolean muted = audio.isStreamMute(STREAM) || previous == 0;
            // The route is read again just before the volume changes. If it switched since the
            // first check, the run aborts without marking the id handled.
            var current = routedOutput();
            if (current == null || current.getId() != id) return;
            // Volume is only ever lowered. A stream that is already quieter or muted just gets an
            // informational hint. Either way the id goes into handled, so this connection is not
            // revisited.
            if (!muted && previous > target) {
                audio.setStreamVolume(STREAM, target, 0);
                // The 200 ms delay lets the system apply the change before confirmVolume reads it
                // back.
                worker.postDelayed(() -> confirmVolume(id, previous), 200);
            } else {
                publish(new Hint(muted ? "蓝牙耳机媒体已静音"
                        : "蓝牙耳机媒体音量 " + percentage(previous), false));
            }
            handled.add(id);
        } catch (RuntimeException | LinkageError ignored) {
            Log.i("NativeComplements", "SUGGESTIONS_HEADSET_VOLUME_UNAVAILABLE");
        }
    }

    /**
     * Reports the volume actually in effect, and flags it as reduced only if it ended below the
     * level before the change. Stops if the route changed or if removal cleared the id.
     */
    private void confirmVolume(int id, int previous) {
        try {
            if (closed || limit == 0 || !handled.contains(id)) return;
            var current = routedOutput();
            if (current == null || current.getId() != id) return;
            int volume = audio.getStreamVolume(STREAM);
            if (audio.isStreamMute(STREAM) || volume == 0) {
                publish(new Hint("蓝牙耳机媒体已静音", false));
            } else {
                boolean reduced = volume < previous;
                publish(new Hint((reduced ? "蓝牙耳机媒体音量已降至 " : "蓝牙耳机媒体音量 ")
                        + percentage(volume), reduced));
            }
        } catch (RuntimeException | LinkageError ignored) {
            Log.i("NativeComplements", "SUGGESTIONS_HEADSET_VOLUME_CHECK_UNAVAILABLE");
        }
    }

    /**
     * Converts a stream step to a rounded percentage; for example, 9 of 15 gives 60%. Raising max
     * to at least 1 avoids division by zero, and the result is held to 0–100.
     */
    private String percentage(int value) {
        int max = Math.max(1, audio.getStreamMaxVolume(STREAM));
        return Math.max(0, Math.min(100, Math.round(value * 100f / max))) + "%";
    }

    /**
     * BLE headsets qualify directly. An A2DP device qualifies only when the adapter exists, the
     * address is valid and the remote device class is headphones or wearable headset. A null class
     * rejects the device.
     */
    private boolean isHeadset(android.media.AudioDeviceInfo device) {
        int type = device.getType();
        if (type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
        if (device.getType() != android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || bluetooth == null
                || !android.bluetooth.BluetoothAdapter.checkBluetoothAddress(device.getAddress()))
            return false;
        var deviceClass = bluetooth.getRemoteDevice(device.getAddress()).getBluetoothClass();
        if (deviceClass == null) return false;
        int kind = deviceClass.getDeviceClass();
        return kind == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                || kind == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
    }

    /**
     * Posted to main so the consumer always runs there. closed is checked again at delivery, so
     * nothing arrives after close.
     */
    private void publish(Hint result) {
        main.post(() -> {
            if (!closed) hint.accept(result);
        });
    }

    @Override
    public void close() {
        // Set first so tasks already queued exit early, then cleanup is queued behind them on the
        // worker.
        closed = true;
        worker.post(() -> {
            // Drops pending apply and confirm tasks before unregistering. quitSafely then lets the
            // thread finish the messages left and stop.
            worker.removeCallbacksAndMessages(null);
            try {
                if (callbackRegistered)
                    audio.unregisterAudioDeviceCallback(deviceCallback);
            } catch (RuntimeException ignored) {}
            try {
                if (routeListener != null)
                    unregisterRouteListener.invoke(audio, routeListener);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
            thread.quitSafely();
        });
    }

    private final android.media.AudioDeviceCallback deviceCallback =
            new android.media.AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(android.media.AudioDeviceInfo[] devices) {
                    schedule();
                }

                @Override
                public void onAudioDevicesRemoved(android.media.AudioDeviceInfo[] devices) {
                    // Forgetting removed ids lets the same device be capped again when it
                    // reconnects.
                    for (var device : devices) handled.remove(device.getId());
                    schedule();
                }
            };

    /**
     * A null Hint, published on a route change, tells the consumer to clear what it shows. reduced
     * marks a hint that reports a lowered volume.
     */
    record Hint(String description, boolean reduced) {}
}
