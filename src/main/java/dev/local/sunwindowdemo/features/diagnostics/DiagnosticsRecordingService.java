/*
 * Runs a manual system-log recording as a foreground service. The first start intent posts an
 * ongoing notification with a stop action. It then hands the capture to a single background
 * thread, which asks DiagnosticsStore for a prepared DiagnosticsCapture, runs it against the
 * store's raw and error files and reports the result back. A STOP intent, as sent by the
 * notification action, only forwards a user stop to the store; when the capture returns, the
 * thread posts foreground removal and stopSelf to the main thread. On destroy, a last task on the
 * same thread records the terminal reason through DiagnosticsStore.finished.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiagnosticsRecordingService extends Service {
    private static final String CHANNEL = "manual-system-log-recording";
    private static final String STOP = "dev.local.sunwindowdemo.diagnostics.STOP";
    private static final int NOTIFICATION = 7014;

    /**
     * One thread runs tasks in submission order, so the finishing task queued by onDestroy always
     * runs after the capture task has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "diagnostics-capture"));
    /**
     * Read and written only in lifecycle callbacks, so one instance launches at most one capture;
     * it also decides whether onDestroy records a finish.
     */
    private boolean started;
    /**
     * Volatile because it is written on the main thread for a failed start and on the worker
     * thread for a capture result.
     */
    private volatile String terminalReason;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before any other check so the store has a context even for a null or stop intent.
        DiagnosticsStore.connect(this);
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // If no capture was started by this instance, nothing else will stop the service, so it
        // stops itself here.
        if (STOP.equals(intent.getAction())) {
            DiagnosticsStore.stop();
            if (!started) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A repeated start intent while a capture runs is ignored.
        if (started) {
            return START_NOT_STICKY;
        }
        // Set before foreground setup, so a failure below still makes onDestroy record the
        // attempt.
        started = true;
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "手动系统日志记录",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
            PendingIntent stop = PendingIntent.getService(
                    this,
                    0,
                    new Intent(this, DiagnosticsRecordingService.class).setAction(STOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("正在记录系统日志")
                    .setContentText("手动短时记录；复现问题后请停止并按需导出")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "停止记录", stop).build());
            // No launch intent means the notification simply has no tap action.
            Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (main != null) {
                notification.setContentIntent(PendingIntent.getActivity(
                        this,
                        0,
                        main,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            startForeground(NOTIFICATION, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } catch (RuntimeException failure) {
            terminalReason = "start_failed";
            stopSelf();
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            String result;
            try {
                DiagnosticsCapture capture = DiagnosticsStore.prepare();
                // prepare returns null while another capture is still held by the store.
                if (capture == null) {
                    result = "capture_failed";
                } else {
                    result = capture.run(DiagnosticsStore.rawFile(), DiagnosticsStore.errorFile(), DiagnosticsStore.startedWall());
                }
            } catch (Exception failure) {
                result = "storage_failed";
            } catch (Throwable failure) {
                terminalReason = "capture_failed";
                DiagnosticsStore.stop("capture_failed");
                new Handler(Looper.getMainLooper()).post(() -> {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
                throw failure;
            }
            // Set before posting the stop, so the finishing task in onDestroy reports this result
            // instead of service_destroyed.
            terminalReason = result;
            DiagnosticsStore.stop(result);
            new Handler(Looper.getMainLooper()).post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop marks the run as stopping and ends a live capture so the queued capture task can
        // return; the store keeps the first stop reason it received.
        if (started) {
            DiagnosticsStore.stop("service_destroyed");
            worker.execute(() -> {
                String reason = terminalReason == null ? "service_destroyed" : terminalReason;
                try {
                    // A start that failed before capture still records metadata for the attempt.
                    if ("start_failed".equals(reason)) {
                        DiagnosticsStore.prepare();
                    }
                } catch (Exception failure) {
                    reason = "storage_failed";
                }
                DiagnosticsStore.finished(reason);
            });
        }
        // Queued tasks, including the finishing task just submitted, still run; no new ones are
        // accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
