/*
 * Lets the host recover its configuration as soon as this app's background provider is published
 * again, instead of waiting for the next timed retry after a failed read. The hook on
 * ActivityManagerService.publishContentProviders lets the publish run, then, for a holder naming
 * BackgroundStore.URI's authority, notifies that URI from the worker, which the host's observer
 * turns into a reload. Before the host has connected there is no context and nothing is sent.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.content.pm.ProviderInfo;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

final class BackgroundProviderAccess {
    private BackgroundProviderAccess() {
    }

    static void install(XposedModule module, ClassLoader loader, BackgroundHost host)
            throws ReflectiveOperationException {
        Field info = BackgroundHost.field(
                BackgroundHost.type(loader, "android.app.ContentProviderHolder"), "info", ProviderInfo.class);
        Method publish = BackgroundHost.method(BackgroundHost.target(loader, "am.ActivityManagerService"),
                "publishContentProviders", void.class,
                BackgroundHost.type(loader, "android.app.IApplicationThread"), List.class);
        String authority = BackgroundStore.URI.getAuthority();
        BackgroundHost.hook(module, publish, chain -> {
            Object result = chain.proceed();
            List<?> holders = (List<?>) chain.getArg(1);
            if (holders == null) return result;
            for (Object holder : holders) {
                ProviderInfo provider = holder == null ? null : (ProviderInfo) info.get(holder);
                // An authorities attribute may list several names separated by ';'.
                if (provider != null && provider.authority != null
                        && Arrays.asList(provider.authority.split(";")).contains(authority)) {
                    host.worker.post(() -> {
                        Context context = host.context();
                        if (context != null) context.getContentResolver().notifyChange(BackgroundStore.URI, null);
                    });
                }
            }
            return result;
        });
    }
}
