/*
 * Tracks which app uids hold active, repeating location requests at least once a minute, on the
 * gps provider or on fused with high accuracy, and reports that uid set to the host. The onActive
 * hook adds registration-to-uid entries to a weak map, and the onInactive hook removes them. Both
 * the changes and the report run on host.worker. If any member fails to resolve, GPS is reported
 * unavailable and no exception is thrown.
 */
package dev.local.sunwindowdemo.features.background;

import android.location.LocationRequest;

import io.github.libxposed.api.XposedModule;

import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class BackgroundGpsAccess {
    private BackgroundGpsAccess() {
    }

    static void install(XposedModule module, ClassLoader loader, BackgroundHost host, Consumer<String> log) {
        try {
            var manager = BackgroundHost.target(loader, "location.provider.LocationProviderManager");
            var registration = BackgroundHost.target(loader, "location.provider.LocationProviderManager$Registration");
            var caller = BackgroundHost.type(loader, "android.location.util.identity.CallerIdentity");
            var owner = BackgroundHost.field(registration, "this$0", manager);
            var provider = BackgroundHost.method(manager, "getName", String.class);
            var requestMethod = BackgroundHost.method(registration, "getRequest", LocationRequest.class);
            var identityMethod = BackgroundHost.method(registration, "getIdentity", caller);
            var uidMethod = BackgroundHost.method(caller, "getUid", int.class);
            var activeMethod = BackgroundHost.method(registration, "onActive", void.class);
            var inactiveMethod = BackgroundHost.method(registration, "onInactive", void.class);
            // Confined to host.worker posts. Weak keys let a registration that is collected
            // without onInactive drop out.
            var active = new WeakHashMap<Object, Integer>();
            BackgroundHost.hook(module, activeMethod, chain -> {
                var result = chain.proceed();
                var target = chain.getThisObject();
                var name = (String) provider.invoke(owner.get(target));
                var request = (LocationRequest) requestMethod.invoke(target);
                // A request qualifies when it is repeating (maxUpdates above 1) with an interval
                // of at most 60 s. For example, gps at 30_000 ms counts, but gps at 120_000 ms
                // does not.
                if (request.getMaxUpdates() > 1 && request.getIntervalMillis() <= 60_000
                        && ("gps".equals(name)
                        || ("fused".equals(name) && request.getQuality() == LocationRequest.QUALITY_HIGH_ACCURACY))) {
                    var uid = (int) uidMethod.invoke(identityMethod.invoke(target));
                    host.worker.post(() -> {
                        active.put(target, uid);
                        // Sends a copied set, so duplicate uids collapse and later map changes do
                        // not alter what the host received.
                        host.gps(new HashSet<>(active.values()));
                    });
                }
                return result;
            });
            BackgroundHost.hook(module, inactiveMethod, chain -> {
                var result = chain.proceed();
                var target = chain.getThisObject();
                host.worker.post(() -> {
                    // Only a tracked registration triggers a report, so deactivating a
                    // non-qualifying request sends nothing.
                    if (active.remove(target) != null) {
                        host.gps(new HashSet<>(active.values()));
                    }
                });
                return result;
            });
            host.gpsReady();
            log.accept("BACKGROUND_GPS_READY");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("GPS", failure);
        }
    }
}
