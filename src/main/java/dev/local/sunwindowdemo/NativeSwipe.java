/*
 * Hooks the launcher's swipe-up gesture handler through reflection and reports each gesture's
 * lifecycle as broadcasts to the system package. install resolves the handler, gesture-state and
 * end-target types, then intercepts gesture start, settle and several cancel or invalidate paths;
 * each hook does its own work before the original method runs. start records one Sequence per
 * handler when exactly one running task is found and sends START. finish removes that Sequence,
 * maps the settled end target to HOME, RECENTS or CANCEL, notifies the navbar host and sends the
 * closing phase. A handler whose start was never recorded still notifies the navbar host but sends
 * no broadcast.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import dev.local.sunwindowdemo.features.navbar.NavbarTaskbarHost;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class NativeSwipe {
    static final String ACTION=Wire.PKG+".NATIVE_WINDOW_SWIPE";
    /**
     * These phase codes travel in the phase extra: START opens a sequence, and one of the other
     * three closes it.
     */
    static final int START=1;
    static final int CANCEL=2;
    static final int HOME=3;
    static final int RECENTS=4;
    private final Field state;
    private final Field context;
    private final Method runningTasks;
    private final Method endTarget;
    /**
     * Keyed by handler instance, and only touched inside the synchronized start and finish. Weak
     * keys let a handler that never reaches finish be collected along with its Sequence.
     */
    private final Map<Object,Sequence> gestures=new WeakHashMap<>();
    private NativeSwipe(Field state,Field context,Method runningTasks,Method endTarget){
        this.state=state;this.context=context;this.runningTasks=runningTasks;
        this.endTarget=endTarget;
    }
    static void install(XposedModule module,ClassLoader loader,Consumer<String> log){
        List<XposedInterface.HookHandle> handles=new ArrayList<>();
        try{
            Class<?> handler=Class.forName(
                    "com.android.quickstep.AbsSwipeUpHandler",false,loader);
            Class<?> logic=Class.forName(
                    "com.android.quickstep.SwipeUpAnimationLogic",false,loader);
            Class<?> states=Class.forName("com.android.quickstep.GestureState",
                    false,loader);
            Class<?> targets=Class.forName(
                    "com.android.quickstep.GestureState$GestureEndTarget",false,loader);
            // The field lookups below are made on SwipeUpAnimationLogic, so the handler must
            // inherit from it. GestureEndTarget must be an enum because finish reads its constant
            // name.
            if(!logic.isAssignableFrom(handler)||!targets.isEnum())
                throw new NoSuchMethodException("swipe handler hierarchy");
            NativeSwipe swipe=new NativeSwipe(
                    SwipeMini.field(logic,"mGestureState",states),
                    SwipeMini.field(logic,"mContext",Context.class),
                    SwipeMini.exact(states.getDeclaredMethod("getRunningTaskIds",boolean.class),
                            int[].class),
                    SwipeMini.exact(states.getDeclaredMethod("getEndTarget"),targets));
            Method started=SwipeMini.exact(
                    handler.getDeclaredMethod("onGestureStarted",boolean.class),void.class);
            // This lookup is optional: a missing getDisplayId gives null, which only disables
            // highlight instead of failing the whole install.
            Method display=display(states);
            Method settled=SwipeMini.exact(
                    handler.getDeclaredMethod("onSettledOnEndTarget"),void.class);
            // Cancel, recents-animation cancel and both invalidation paths all end the gesture as
            // unsettled. Because finish removes the handler's entry, several of these firing for
            // one gesture send at most one closing broadcast.
            Method[] cancels={
                    SwipeMini.exact(handler.getDeclaredMethod("onGestureCancelled"),
                            void.class),
                    SwipeMini.exact(handler.getDeclaredMethod(
                            "onRecentsAnimationCanceled",HashMap.class),void.class),
                    SwipeMini.exact(handler.getDeclaredMethod("invalidateHandler"),
                            void.class),
                    SwipeMini.exact(handler.getDeclaredMethod(
                            "invalidateHandlerWithLauncher"),void.class)
            };
            handles.add(module.hook(started).setExceptionMode(
                    XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain->{
                    // An argument of false triggers highlight, which only forwards gestures on
                    // display 0 to the navbar host.
                    if(!(Boolean)chain.getArg(0)){
                        swipe.highlight(chain.getThisObject(),display);
                    }
                    swipe.start(chain.getThisObject());
                    return chain.proceed();
                }));
            handles.add(module.hook(settled).setExceptionMode(
                    XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain->{
                    swipe.finish(chain.getThisObject(),true);
                    return chain.proceed();
                }));
            for(Method cancel:cancels) handles.add(module.hook(cancel)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain->{
                        swipe.finish(chain.getThisObject(),false);
                        return chain.proceed();
                    }));
            log.accept("WINDOW_NATIVE_SWIPE_READY");
        }catch(Exception|LinkageError failure){
            for(XposedInterface.HookHandle handle:handles)
                try{handle.unhook();}catch(RuntimeException ignored){}
            log.accept("WINDOW_NATIVE_SWIPE_UNAVAILABLE "
                    +failure.getClass().getSimpleName());
        }
    }
    private static Method display(Class<?> states){
        try{return SwipeMini.exact(states.getDeclaredMethod("getDisplayId"),int.class);}
        catch(ReflectiveOperationException|RuntimeException e){return null;}
    }
    private void highlight(Object handler,Method display){
        if(display==null) return;
        try{
            Object gesture=state.get(handler);
            if(gesture!=null&&(Integer)display.invoke(gesture)==0)
                NavbarTaskbarHost.onNativeSwipe(handler,true,false);
        }catch(ReflectiveOperationException|RuntimeException ignored){}
    }
    private synchronized void start(Object handler){
        // A repeated start for the same handler keeps the first sequence and sends nothing.
        if(gestures.containsKey(handler)) return;
        try{
            int[] ids=(int[])runningTasks.invoke(state.get(handler),false);
            // Only single-task gestures with a positive task id are tracked; any other gesture
            // records nothing, so finish will send nothing for it.
            if(ids==null||ids.length!=1||ids[0]<=0) return;
            Sequence sequence=new Sequence((Context)context.get(handler),
                    SystemClock.elapsedRealtimeNanos(),ids[0]);
            send(sequence,START);
            // The entry is stored only after send returns, so if the broadcast throws the gesture
            // is not tracked.
            gestures.put(handler,sequence);
        }catch(Exception|LinkageError ignored){}
    }
    private synchronized void finish(Object handler,boolean settled){
        Sequence sequence=gestures.remove(handler);
        // Cancel paths, a failure while reading the end target, and any end target other than HOME
        // or RECENTS all end as CANCEL.
        int phase=CANCEL;
        if(settled) try{
            Object target=endTarget.invoke(state.get(handler));
            if(target instanceof Enum<?> value) phase=switch(value.name()){
                case "HOME" -> HOME;
                case "RECENTS" -> RECENTS;
                default -> CANCEL;
            };
        }catch(Exception|LinkageError ignored){}
        // This call runs even when no sequence exists; its last flag is true only for a HOME or
        // RECENTS outcome.
        NavbarTaskbarHost.onNativeSwipe(handler,false,
                phase==HOME||phase==RECENTS);
        if(sequence==null) return;
        try{send(sequence,phase);}
        catch(RuntimeException|LinkageError ignored){}
    }
    private static void send(Sequence sequence,int phase){
        // The broadcast is aimed only at the android package and marked foreground, and it carries
        // a fixed protocol value of 16 alongside the gesture id, task id and phase.
        Intent intent=new Intent(ACTION).setPackage("android")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("protocol",Wire.PROTOCOL)
                .putExtra("gesture",sequence.id())
                .putExtra("taskId",sequence.task())
                .putExtra("phase",phase);
        // The broadcast is sent with no receiver permission and with sender identity sharing
        // turned on in its options.
        sequence.context().sendBroadcast(intent,null,BroadcastOptions
                .makeBasic().setShareIdentityEnabled(true).toBundle());
    }
    /**
     * The context is the handler's own, captured at start and reused for the closing broadcast.
     */
    private record Sequence(Context context,long id,int task){}
}
