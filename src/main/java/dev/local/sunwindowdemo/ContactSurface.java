/*
 * Hosts a View in a hidden container SurfaceControl through a windowless SurfaceControlViewHost
 * built via non-public constructors and setView, all reached by reflection. The caller positions
 * and shows the public surface; hide() only clears visibility, while close() detaches the surface
 * and releases both host and surface. The content is laid out with ContactSwitchBar's window
 * parameters at the given size and never receives touches.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.SurfaceControlViewHost;
import android.view.View;
import android.view.WindowManager;
import android.window.InputTransferToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class ContactSurface implements AutoCloseable {

    final SurfaceControl surface;

    private final SurfaceControlViewHost host;

    ContactSurface(Context activityContext, View content, int width, int height) throws Exception {
        // Starts hidden, so nothing appears until the caller makes the surface visible.
        SurfaceControl.Builder builder = new SurfaceControl.Builder().setName("NativeComplements-contacts")
                .setHidden(true);
        // setContainerLayer is not public, so it is invoked reflectively on the builder before
        // build().
        Method containerLayer = SurfaceControl.Builder.class.getDeclaredMethod("setContainerLayer");
        containerLayer.setAccessible(true);
        containerLayer.invoke(builder);
        surface = builder.build();
        SurfaceControlViewHost created = null;
        try {
            Class<?> windowlessType = Class.forName("android.view.WindowlessWindowManager");
            Constructor<?> windowlessConstructor;
            // Newer platforms take an InputTransferToken, older ones an IBinder.
            try {
                windowlessConstructor = windowlessType.getDeclaredConstructor(Configuration.class,
                        SurfaceControl.class, InputTransferToken.class);
            } catch (NoSuchMethodException | NoClassDefFoundError tokenType) {
                windowlessConstructor = windowlessType.getDeclaredConstructor(Configuration.class, SurfaceControl.class,
                        IBinder.class);
            }
            windowlessConstructor.setAccessible(true);
            // A null token is passed whichever constructor variant was found.
            Object windowless = windowlessConstructor.newInstance(
                    activityContext.getResources().getConfiguration(), surface, null);
            Constructor<SurfaceControlViewHost> constructor = SurfaceControlViewHost.class.getDeclaredConstructor(
                    Context.class, Display.class, windowlessType, String.class);
            constructor.setAccessible(true);
            created = constructor.newInstance(activityContext, activityContext.getDisplay(), windowless,
                    "NativeComplements-contacts");
            WindowManager.LayoutParams layout = ContactSwitchBar.windowParams(new Rect(0, 0, width, height));
            // Keeps the hosted view from taking touches, so input goes to whatever lies beneath.
            layout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            Method setView = SurfaceControlViewHost.class.getDeclaredMethod("setView", View.class,
                    WindowManager.LayoutParams.class);
            setView.setAccessible(true);
            setView.invoke(created, content, layout);
            host = created;
        } catch (Exception | LinkageError failure) {
            if (created != null) created.release();
            try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                transaction.setVisibility(surface, false).reparent(surface, null).apply();
            }
            surface.release();
            throw failure;
        }
    }

    /**
     * Does nothing once the surface is invalid, for example after close().
     */
    void hide() {
        if (!surface.isValid()) return;
        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
            transaction.setVisibility(surface, false).apply();
        }
    }

    /**
     * The nested finally blocks release the host and then the surface even if the detach
     * transaction or the host release throws.
     */
    @Override
    public void close() {
        try {
            if (surface.isValid()) {
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    transaction.setVisibility(surface, false).reparent(surface, null).apply();
                }
            }
        } finally {
            try {
                host.release();
            } finally {
                surface.release();
            }
        }
    }
}
