/*
 * Answers command broadcasts from the manager app and System UI with a fixed conflict status.
 * After WindowManagerService.systemReady, it registers an exported receiver for Wire.COMMAND on
 * the main looper. The receiver accepts only requests from those two packages' uids that carry
 * protocol 16. OPEN just replies with code 0; STATUS broadcasts the current backend owner, with
 * every capability flag false and a report text, to both packages.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import dev.local.sunwindowdemo.core.ModuleIdentity;
import dev.local.sunwindowdemo.core.WindowBackendOwnership;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.util.function.Consumer;

final class WindowBackendConflict {

    /**
     * owner is used only in the log line. delegated also feeds the delegatedToStandalone flag in
     * every STATUS reply.
     */
    static void install(
            XposedModule module,
            ClassLoader loader,
            String owner,
            boolean delegated,
            Consumer<String> log
    ) throws Exception {
        Class<?> service = Class.forName(
                "com.android.server.wm.WindowManagerService", false, loader
        );
        Field context = service.getDeclaredField("mContext");
        context.setAccessible(true);
        module.hook(service.getDeclaredMethod("systemReady"))
                .setExceptionMode(
                        XposedInterface.ExceptionMode.PROTECTIVE
                )
                .intercept(chain -> {
            // The original systemReady runs first, so the service's context and package manager
            // are available when the receiver is registered.
            Object result = chain.proceed();
            Context host = (Context) context.get(chain.getThisObject());
            Handler main = new Handler(Looper.getMainLooper());
            // Both uids are resolved once here and captured by the receiver for all later
            // requests.
            int manager = host.getPackageManager().getPackageUid(
                    Wire.PKG, 0
            );
            int systemUi = host.getPackageManager().getPackageUid(
                    "com.android.systemui", 0
            );
            host.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ignored, Intent request) {
                    // getSentFromUid yields a real uid only when the sender shared its identity,
                    // so requests without it never match either uid and are dropped.
                    int sender = getSentFromUid();
                    if (sender != manager && sender != systemUi) return;
                    if (request.getIntExtra("protocol", 0)
                            != Wire.PROTOCOL) return;
                    // OPEN is acknowledged through the supplied ResultReceiver, if any, and never
                    // produces a status broadcast.
                    if ("OPEN".equals(request.getStringExtra("op"))) {
                        ResultReceiver opened =
                                request.getParcelableExtra(
                                        "openReply", ResultReceiver.class
                                );
                        if (opened != null) {
                            opened.send(0, null);
                        }
                        return;
                    }
                    if (!"STATUS".equals(request.getStringExtra("op"))) {
                        return;
                    }
                    // Read on every request, so each reply carries the current owner;
                    // ownershipConflict is true for any non-empty owner.
                    String currentOwner = WindowBackendOwnership.owner();
                    // True only when delegation was requested and the current owner is exactly
                    // that package.
                    boolean companion = delegated
                            && ModuleIdentity.WINDOW_PACKAGE.equals(currentOwner);
                    // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                    // runtime, not manifest receivers.
                    Intent status = new Intent(Wire.RESULT)
                            .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                            .putExtra("event", "STATUS")
                            .putExtra("protocol", Wire.PROTOCOL)
                            .putExtra("state", "conflict")
                            .putExtra("backendOwner", currentOwner)
                            .putExtra("ownershipConflict", !currentOwner.isEmpty())
                            .putExtra("delegatedToStandalone", companion)
                            .putExtra("capabilitiesKnown", false)
                            .putExtra("preflightReady", false)
                            .putExtra("supportsMultiWindow", false)
                            .putExtra("supportsFreeform", false)
                            .putExtra("hostConnected", false)
                            .putExtra("hasJournal", false)
                            .putExtra("report",
                                    (currentOwner.isEmpty()
                                            ? "本次启动没有小窗后端接管"
                                            : "本次启动的小窗接管归属："
                                            + currentOwner)
                                            + "。本版本未创建小窗引擎。"
                                            + "独立小窗版已停止维护；"
                                            + "若旧版仍占用后端，请先在旧版恢复窗口，"
                                            + "再手动停用或卸载旧独立模块，并完整重启。"
                                            + "小窗开关决定下次启动资格；"
                                            + "不强抢、不热转移，恢复记录不跨版迁移。");
                    // Echoed only when it is 1 to 128 characters long, so the caller can match the
                    // reply to its request.
                    String requestId = request.getStringExtra("requestId");
                    if (requestId != null && !requestId.isEmpty()
                            && requestId.length() <= 128) {
                        status.putExtra("requestId", requestId);
                    }
                    // Sharing identity lets the receiving apps check that this status came from
                    // the system process.
                    Bundle options = BroadcastOptions.makeBasic()
                            .setShareIdentityEnabled(true)
                            .toBundle();
                    // Two copies are sent because setPackage restricts each intent to one package;
                    // only the manager's copy requires Wire.PERMISSION.
                    host.sendBroadcast(
                            new Intent(status).setPackage(Wire.PKG),
                            Wire.PERMISSION,
                            options
                    );
                    host.sendBroadcast(
                            new Intent(status).setPackage(
                                    "com.android.systemui"
                            ),
                            null,
                            options
                    );
                }
            }, new IntentFilter(Wire.COMMAND), null, main,
                    Context.RECEIVER_EXPORTED);
            log.accept("WINDOW_BACKEND_CONFLICT owner=" + owner
                    + " delegatedToStandalone=" + delegated);
            return result;
        });
    }
}
