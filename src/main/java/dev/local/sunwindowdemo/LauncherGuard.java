/*
 * Runs only in a launcher process and hooks the quickstep touch handler and service so that a
 * gesture gate can claim touch streams before the launcher handles them. The service's onCreate
 * hook calls connect and its onDestroy hook calls disconnect. In between, SystemUI broadcasts give
 * the gate its geometry and a lease binder whose liveness the gate can check, and a system
 * broadcast configures the recents filter. If any lookup or hook fails, including the add-on
 * installs, every hook in handles is removed and the guard stays off.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import dev.local.sunwindowdemo.core.LauncherTargets;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class LauncherGuard extends XposedModule {
    /**
     * STATE carries the guard configuration pushed by SystemUI; QUERY is sent to SystemUI to ask
     * for the current STATE.
     */
    static final String STATE=Wire.PKG+".GUARD_STATE", QUERY=Wire.PKG+".QUERY_GUARD_STATE";
    private final GestureGate gate=new GestureGate();
    /**
     * context and both receivers are non-null only between connect and disconnect; claims counts
     * claimed touch-downs so the log is capped.
     */
    private Context context; private BroadcastReceiver receiver,historyReceiver; private boolean eligible,attempted; private int claims; private IBinder visualLease; private RecentsFilter recents;

    /**
     * Eligibility is fixed once at load: never in the system server, and only for process names
     * that LauncherTargets accepts.
     */
    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p){ eligible=!p.isSystemServer()&&LauncherTargets.isLauncherProcess(p.getProcessName()); }
    @Override public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam p){
        // attempted is set before any work, so a failed install is never retried in this module
        // instance, even if another launcher package loads later.
        if(!eligible||attempted||!LauncherTargets.isLauncher(p.getPackageName())) return;
        attempted=true; ProductFeatures.installLauncher(this,p.getDefaultClassLoader(),this::note); List<XposedInterface.HookHandle> handles=new ArrayList<>();
        // Passing false to Class.forName looks the classes up without running their static
        // initializers.
        try{ ClassLoader loader=p.getDefaultClassLoader(); Class<?> handler=Class.forName("com.android.quickstep.TouchInteractionHandler",false,loader), service=Class.forName("com.android.quickstep.TouchInteractionService",false,loader);
            Method event=handler.getDeclaredMethod("onInputEvent",InputEvent.class), displayId=InputEvent.class.getDeclaredMethod("getDisplayId"), create=service.getDeclaredMethod("onCreate"), destroy=service.getDeclaredMethod("onDestroy");
            event.setAccessible(true); displayId.setAccessible(true);
            // The interceptors assume void methods, so a changed signature is turned into an
            // exception and the catch rolls back.
            if(event.getReturnType()!=void.class||create.getReturnType()!=void.class||destroy.getReturnType()!=void.class) throw new NoSuchMethodException("signature");
            // connect runs after the original onCreate has finished; if it throws, the gate is
            // disabled and the error is logged rather than passed to the launcher.
            handles.add(hook(create).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c->{Object r=c.proceed();try{connect((Context)c.getThisObject());}catch(Throwable t){gate.disable();note("GUARD_STATE_FAILED "+t.getClass().getSimpleName());}return r;}));
            // Receivers and leases are dropped before the original onDestroy runs.
            handles.add(hook(destroy).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c->{disconnect();return c.proceed();}));
            // Events claimed by the gate are swallowed before the launcher sees them.
            handles.add(hook(event).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c->{
                // Key and other non-motion events always reach the launcher untouched.
                Object raw=c.getArg(0); if(!(raw instanceof MotionEvent e)) return c.proceed();
                // Only pointer 0 is checked, and it must be a finger on a touchscreen.
                boolean visual=e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)&&e.getToolType(0)==MotionEvent.TOOL_TYPE_FINGER;
                // The display id is read by reflection; a false result from the gate leaves the
                // event to the launcher.
                if(!gate.event(e.getActionMasked(),e.getRawX(),e.getRawY(),visual,(int)displayId.invoke(e),e.getDeviceId(),e.getDownTime())) return c.proceed();
                // Only the first 30 claimed downs are logged. Returning null without proceed is
                // what hides the whole event from the launcher.
                if(e.getActionMasked()==MotionEvent.ACTION_DOWN&&claims++<30)note("GUARD_OWNED corner-stream");
                return null;}));
            note("GUARD_READY hooks=3");
            // These installs run after the three hooks exist, so an exception here reaches the
            // outer catch and unhooks them too.
            BackVisual.install(this,loader); SwipeMini.install(this,loader,this::note); NativeSwipe.install(this,loader,this::note); DefaultWindowNavigation.install(this,loader,displayId,this::note);
            // A recents failure is contained: recents stays null, so later history broadcasts are
            // ignored.
            try{recents=new RecentsFilter(loader,this::note);recents.install(this);}catch(Throwable t){recents=null;note("RECENTS_DISABLED "+t.getClass().getSimpleName());}
        }catch(Throwable t){for(XposedInterface.HookHandle h:handles)try{h.unhook();}catch(Throwable ignored){}disconnect();note("GUARD_DISABLED "+t.getClass().getSimpleName());}}

    private void connect(Context service){
        // disconnect runs first, so a second onCreate replaces the receivers instead of
        // registering duplicates.
        disconnect(); context=service.getApplicationContext(); ProductFeatures.connectLauncher(context); BackVisual.publish(context);
        // Only SystemUI may push guard state.
        receiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(!STATE.equals(i.getAction()))return;int u;try{u=getSentFromUid();if(u!=context.getPackageManager().getApplicationInfo("com.android.systemui",0).uid)return;}catch(Exception e){return;}
            // The swipe features get the swipeChannel binder only while their flags are true, and
            // null otherwise. They are set before the enabled check, so they apply even while the
            // gate is off.
            Bundle b=i.getExtras(); IBinder lease=b==null?null:b.getBinder("swipeChannel"); SwipeMini.configure(i.getBooleanExtra("swipeMini",false)?lease:null,i.getBooleanExtra("swipeMiniHint",true)); DefaultWindowNavigation.configure(i.getBooleanExtra("blockUpNavigation",false)?lease:null);
            if(!i.getBooleanExtra("enabled",false)){gate.disable();note("GUARD_STATE disabled");return;}
            // The gate needs its own lease binder; without one it is disabled without a log line.
            Bundle extras=i.getExtras(); lease=extras==null?null:extras.getBinder("lease"); if(lease==null){gate.disable();return;}
            // BackVisual is republished only when the lease object changes. The gate gets the size
            // (0 when absent), both rect arrays and a liveness check on the lease.
            if(lease!=visualLease){visualLease=lease; BackVisual.publish(context);} boolean ok=gate.update(i.getIntExtra("width",0),i.getIntExtra("height",0),i.getIntArrayExtra("rects"),i.getIntArrayExtra("handleRects"),lease::isBinderAlive);note(ok?"GUARD_STATE enabled":"GUARD_STATE rejected-geometry");}};
        // The receiver is exported so SystemUI can reach it; the uid check above limits who is
        // obeyed.
        context.registerReceiver(receiver,new IntentFilter(STATE),null,null,Context.RECEIVER_EXPORTED);
        // History configuration is taken only from the system uid with protocol 16, and only when
        // recents installed.
        historyReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(getSentFromUid()==Process.SYSTEM_UID&&i.getIntExtra("protocol",0)==Wire.PROTOCOL&&recents!=null)recents.configure(i);}};
        // Each query is sent after its receiver is registered, so the reply cannot arrive before
        // anything listens for it.
        context.registerReceiver(historyReceiver,new IntentFilter(WindowEngine.HISTORY),null,null,Context.RECEIVER_EXPORTED); context.sendBroadcast(new Intent(WindowEngine.HISTORY_QUERY).setPackage("android"),null,BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        context.sendBroadcast(new Intent(QUERY).setPackage("com.android.systemui"),null,BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());}
    /**
     * Features are reset before unregistering. Unregister errors are ignored, and the nulled
     * fields make a second call skip unregistering.
     */
    private void disconnect(){gate.disable();SwipeMini.configure(null,true);DefaultWindowNavigation.configure(null);visualLease=null;if(context!=null&&receiver!=null)try{context.unregisterReceiver(receiver);}catch(RuntimeException ignored){}if(context!=null&&historyReceiver!=null)try{context.unregisterReceiver(historyReceiver);}catch(RuntimeException ignored){}context=null;receiver=null;historyReceiver=null;}
    /**
     * Logging failures are swallowed so a hook never fails because of logging.
     */
    private void note(String s){try{log(Log.INFO,"CornerGuard",s);}catch(Throwable ignored){}}
}
