/*
 * Hooks the system input manager so that touches which begin inside edge rectangles or game
 * corners are withheld from apps, while the rest of a multi-touch gesture still reaches them.
 * After the service starts, one instance is built and registers a receiver. Configuration
 * broadcasts from SystemUI update the policy and call sync, which turns native input filtering on
 * only while something needs it. Each filtered motion event is cut down to its accepted pointers,
 * given a corrected down time by ForwardedTimes, and then passed to the system filter or injected
 * natively. Regions expire unless they are renewed within about three seconds.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import dev.local.sunwindowdemo.Rules;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class EdgeInputFilter {
    private final EdgeInputPolicy policy=new EdgeInputPolicy();
    private final ForwardedTimes forwarded=new ForwardedTimes();
    private final Handler main=new Handler(Looper.getMainLooper());
    private final Object service,nativeService,filterLock;
    private final Field nativeFilter;
    private final Method enable,inject;
    private final Context context;
    private final Consumer<String> log;
    /**
     * These fields are volatile because the receiver and sync write them on the main looper, while
     * the filterInputEvent hook reads them on whichever thread calls it.
     */
    private volatile boolean active,failed,cornersActive;
    /**
     * Rectangles are stored flat, four ints each as left, top, right, bottom, the layout
     * EdgeInputPolicy.inside reads. The array is always replaced and never changed in place.
     */
    private volatile int[] regions=new int[0];private volatile int cornerWidth,cornerHeight;
    private volatile String cornerPackage;
    private GameCornerAccess cornerAccess;
    /**
     * Uptime of the last accepted update, written and read only on the main looper by the receiver
     * and the expiry runnables.
     */
    private long seen,cornerSeen;
    /**
     * Each runnable clears its state only if no update arrived in the last 2900 ms, so a run
     * already queued when a fresh broadcast came in keeps the new regions. The receiver reposts
     * them 3000 ms after every update, which makes the broadcasts a heartbeat.
     */
    private final Runnable expire=()->{if(SystemClock.uptimeMillis()-seen>=2900){regions=new int[0];policy.regions(regions);sync();}},
            expireCorners=()->{if(SystemClock.uptimeMillis()-cornerSeen>=2900){cornersActive=false;policy.corners(0,0,0,new int[0]);sync();}};

    /**
     * Reads the native service and the filter lock once. The filter field is kept rather than read
     * here, so each event can check the current system filter.
     */
    private EdgeInputFilter(Object service,Field context,Field nativeService,Field lock,Field filter,Method enable,Method inject,
                            Consumer<String> log) throws Exception {
        this.service=service;this.nativeService=nativeService.get(service);this.filterLock=lock.get(service);
        nativeFilter=filter;this.enable=enable;this.inject=inject;this.context=(Context)context.get(service);this.log=log;
    }

    /**
     * Resolves every reflective handle before hooking anything, so a missing member fails before
     * any event is touched. If anything throws, the hooks already installed are removed and the
     * feature stays off.
     */
    public static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        List<XposedInterface.HookHandle> hooks=new ArrayList<>();
        try {
            Class<?> input=Class.forName("com.android.server.input.InputManagerService",false,loader);
            Field context=field(input,"mContext"),nativeService=field(input,"mNative"),lock=field(input,"mInputFilterLock");
            Field filter=field(input,"mInputFilter");
            Method enable=nativeService.getType().getMethod("setInputFilterEnabled",boolean.class);enable.setAccessible(true);
            Method inject=nativeService.getType().getMethod("injectInputEvent",InputEvent.class,boolean.class,int.class,
                    int.class,int.class,int.class);inject.setAccessible(true);
            Method split=MotionEvent.class.getDeclaredMethod("split",int.class);split.setAccessible(true);
            Method setDownTime=MotionEvent.class.getDeclaredMethod("setDownTime",long.class);setDownTime.setAccessible(true);
            Method display=InputEvent.class.getDeclaredMethod("getDisplayId");display.setAccessible(true);
            Method filterInput=input.getDeclaredMethod("filterInputEvent",InputEvent.class,int.class);filterInput.setAccessible(true);
            Method setFilter=input.getDeclaredMethod("setInputFilter",
                    Class.forName("android.view.IInputFilter",false,loader));setFilter.setAccessible(true);
            AtomicReference<EdgeInputFilter> host=new AtomicReference<>();
            // The instance is created after start proceeds, and the host check makes this happen
            // once. Corner access is optional; if it fails to resolve, cornerAccess stays null and
            // no new finger gets corner suppression.
            hooks.add(module.hook(input.getDeclaredMethod("start")).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain->{Object result=chain.proceed();
                        if(host.get()==null){try{EdgeInputFilter value=new EdgeInputFilter(chain.getThisObject(),context,
                                    nativeService,lock,filter,enable,inject,log);try{value.cornerAccess=GameCornerAccess.resolve(loader);
                                    log.accept("GAME_CORNER_INPUT_READY");}catch(Exception unavailable){
                                    log.accept("GAME_CORNER_INPUT_UNAVAILABLE "+unavailable.getClass().getSimpleName());}
                                value.connect();host.set(value);
                            log.accept("EDGE_INPUT_CONNECTED");}catch(Exception e){log.accept("EDGE_INPUT_CONNECT_FAILED "+e);}}
                        return result;}));
            // When the system installs or clears its own filter, sync recomputes the native enable
            // flag, so neither side switches filtering off under the other.
            hooks.add(module.hook(setFilter).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain->{
                Object result=chain.proceed();EdgeInputFilter value=host.get();
                if(value!=null&&value.service==chain.getThisObject())value.sync();
                return result;}));
            hooks.add(module.hook(filterInput).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain->{
                EdgeInputFilter value=host.get();InputEvent event=(InputEvent)chain.getArg(0);
                // Events pass untouched when this filter is idle or the call belongs to another
                // service instance.
                if(value==null||value.service!=chain.getThisObject()||!value.active||!(event instanceof MotionEvent))
                    return chain.proceed();
                MotionEvent motion=(MotionEvent)event;int action=motion.getActionMasked(),
                        screen=(Integer)display.invoke(motion);
                // The policy tests positions only on downs, so the flag has no effect for moves
                // and lifts. The access check therefore runs only for DOWN and POINTER_DOWN.
                boolean cornerTouch=value.cornersActive&&screen==Display.DEFAULT_DISPLAY&&motion.isFromSource(
                        InputDevice.SOURCE_TOUCHSCREEN)&&(action!=MotionEvent.ACTION_DOWN&&action!=MotionEvent.ACTION_POINTER_DOWN
                        ||value.cornerAccess!=null&&value.cornerAccess.allows(value.context,value.cornerPackage,
                        value.cornerWidth,value.cornerHeight));
                int accepted=accepted(value.policy,motion,screen,cornerTouch),all=0;
                // all holds one bit per pointer id; for example, ids 0 and 2 give 0b101. When
                // accepted equals all, nothing was suppressed.
                for(int index=0;index<motion.getPointerCount();index++)all|=1<<motion.getPointerId(index);
                long downTime=value.forwarded.time(motion,accepted,screen);
                // The finally posts sync once no pointer is suppressed, no down time is adjusted
                // and no regions or corners remain, so native filtering switches off after the
                // last gesture ends.
                try{
                    // An unchanged event takes the original path, and a zero mask drops the event
                    // entirely.
                    if(accepted==all&&downTime==motion.getDownTime())return chain.proceed();
                    if(accepted==0){motion.recycle();return false;}
                    // Forward only the accepted pointers, with the adjusted down time.
                    MotionEvent kept=(MotionEvent)split.invoke(motion,accepted);
                    // A DOWN whose down time is being moved is rebuilt without historical samples
                    // before the new time is set.
                    if(kept.getActionMasked()==MotionEvent.ACTION_DOWN&&downTime!=motion.getDownTime()) {
                        MotionEvent copy=MotionEvent.obtainNoHistory(kept);
                        kept.recycle();kept=copy;
                    }
                    setDownTime.invoke(kept,downTime);
                    try{
                        // A system filter, if set, receives the trimmed event through the original
                        // method. Otherwise the event is injected straight into the native
                        // service, and a nonzero result or any reflective error disables the
                        // feature.
                        synchronized(value.filterLock){
                            if(value.nativeFilter.get(value.service)!=null)return chain.proceed(new Object[]{kept,chain.getArg(1)});
                            try{int result=(Integer)value.inject.invoke(value.nativeService,kept,false,-1,0,0,chain.getArg(1));
                                if(result!=0)value.disableAfterFailure("inject result="+result);}
                            finally{kept.recycle();}
                        }
                    }catch(Exception error){value.disableAfterFailure(String.valueOf(error));}
                    finally{motion.recycle();}
                    // Returning false reports the original event as handled, since a trimmed copy
                    // went out in its place.
                    return false;
                }finally{if(!value.policy.holding()&&!value.forwarded.holding()&&value.regions.length==0&&!value.cornersActive)
                    value.main.post(value::sync);}}));
            log.accept("EDGE_INPUT_READY");
        } catch (Throwable error) {
            for (XposedInterface.HookHandle hook:hooks)try{hook.unhook();}catch(Throwable ignored){}
            log.accept("EDGE_INPUT_UNAVAILABLE "+error);
        }
    }

    /**
     * Same as the full form, with corner checks always allowed.
     */
    static int accepted(EdgeInputPolicy policy,MotionEvent event,int display){
        return accepted(policy,event,display,true);
    }

    /**
     * Turns a motion event into the policy's inputs. Events from other displays or from
     * non-touchscreen sources bypass the policy and keep every pointer.
     */
    static int accepted(EdgeInputPolicy policy,MotionEvent event,int display,boolean cornerTouch){
        int downMask=0;
        for(int index=0;index<event.getPointerCount();index++)downMask|=1<<event.getPointerId(index);
        if(display!=Display.DEFAULT_DISPLAY||!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN))return downMask;
        // Stream key: device id in the high half, display id in the low half.
        long stream=((long)event.getDeviceId()<<32)|display&0xffff_ffffL;
        EdgeInputPolicy.Action action;switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:action=EdgeInputPolicy.Action.DOWN;break;
            case MotionEvent.ACTION_POINTER_DOWN:action=EdgeInputPolicy.Action.POINTER_DOWN;break;
            case MotionEvent.ACTION_POINTER_UP:action=EdgeInputPolicy.Action.POINTER_UP;break;
            case MotionEvent.ACTION_UP:action=EdgeInputPolicy.Action.UP;break;
            case MotionEvent.ACTION_CANCEL:action=EdgeInputPolicy.Action.CANCEL;break;
            default:action=EdgeInputPolicy.Action.OTHER;}
        // Only a finger going down sets changedPointer, so a stylus or other tool landing in a
        // region is never suppressed. POINTER_UP always sets it, so a suppressed pointer's bit
        // gets released.
        int changedPointer=0;boolean finger=false;float downX=0,downY=0;
        if(action==EdgeInputPolicy.Action.DOWN||action==EdgeInputPolicy.Action.POINTER_DOWN){
            int index=event.getActionIndex();finger=event.getToolType(index)==MotionEvent.TOOL_TYPE_FINGER;
            if(finger){downX=event.getX(index);downY=event.getY(index);changedPointer=1<<event.getPointerId(index);}
        }else if(action==EdgeInputPolicy.Action.POINTER_UP)changedPointer=1<<event.getPointerId(event.getActionIndex());
        return policy.accepted(stream,action,downMask,changedPointer,finger,downX,downY,cornerTouch);
    }

    private static Field field(Class<?> type,String name)throws Exception{Field value=type.getDeclaredField(name);
        value.setAccessible(true);return value;}

    /**
     * The receiver runs on the main handler, so updates, expiries and the seen timestamps all
     * share one thread. Screen off clears all state whoever sends it; the other two actions are
     * honoured only when the sender's shared uid matches SystemUI's.
     */
    private void connect(){IntentFilter filter=new IntentFilter("dev.nativecomplements.module.EDGE_INPUT_REGIONS");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("dev.nativecomplements.module.GAME_CORNER_REGIONS");
        context.registerReceiver(new BroadcastReceiver(){@Override public void onReceive(Context c,Intent intent){
        try{if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){regions=new int[0];cornersActive=false;policy.clear();
            forwarded.clear();sync();return;}
            if(getSentFromUid()!=context.getPackageManager().getApplicationInfo("com.android.systemui",0).uid)return;
            if("dev.nativecomplements.module.GAME_CORNER_REGIONS".equals(intent.getAction())){int width=intent.getIntExtra("width",0),
                        height=intent.getIntExtra("height",0);float percent=intent.getFloatExtra("percent",0f);
                    int[] protectedRegions=intent.getIntArrayExtra("protected");
                    // A corner update is rejected whole if a size is outside 0..32768, the
                    // protected array is not whole quads or exceeds 256 ints (64 rectangles), or
                    // any coordinate is out of range.
                    if(width<0||height<0||width>32768||height>32768||protectedRegions==null
                            ||protectedRegions.length%4!=0||protectedRegions.length>256)return;
                    for(int value:protectedRegions)if(value<0||value>32768)return;
                    // A nonzero width needs a nonzero height and a percent in (0, 100]. Width 0
                    // passes these checks and leaves cornersActive false, which turns corners off.
                    if(!Float.isFinite(percent)||width>0&&(height==0||percent<=0||percent>100))return;
                    cornerWidth=width;cornerHeight=height;cornerPackage=intent.getStringExtra("package");
                    // Corners stay inactive unless Rules.validPackage accepts the package. The
                    // policy then gets zero sizes, but it still stores the protected rectangles.
                    cornersActive=width>0&&height>0&&Rules.validPackage(cornerPackage);
                    policy.corners(cornersActive?width:0,cornersActive?height:0,percent,protectedRegions);
                    cornerSeen=SystemClock.uptimeMillis();
                    sync();main.removeCallbacks(expireCorners);main.postDelayed(expireCorners,3000);return;}
            // Edge rectangles get the same shape and range checks, and the array is cloned before
            // it is shared with the policy.
            int[] next=intent.getIntArrayExtra("rectangles");
            if(next==null||next.length%4!=0||next.length>256)return;
            for(int value:next)if(value<0||value>32768)return;
            regions=next.clone();seen=SystemClock.uptimeMillis();policy.regions(regions);sync();
            // Tells SystemUI whether native filtering ended up active after this update, sharing
            // this sender's identity with the receiver.
            context.sendBroadcast(new Intent("dev.nativecomplements.module.EDGE_INPUT_BACKEND")
                    .setPackage("com.android.systemui").putExtra("active",active),null,
                    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
            main.removeCallbacks(expire);main.postDelayed(expire,3000);
        }catch(Exception e){log.accept("EDGE_INPUT_UPDATE_FAILED "+e);}}},filter,null,main,
            Context.RECEIVER_EXPORTED);}

    /**
     * Native filtering stays on while this filter needs it or a system filter is installed; active
     * records only this filter's own need and gates the event hook. Pending suppressions and
     * adjusted down times keep filtering on after regions expire, so open gestures finish
     * consistently. Once failed is set, only a system filter keeps filtering enabled.
     */
    private void sync(){synchronized(filterLock){boolean next=!failed&&(regions.length>0||cornersActive||policy.holding()||forwarded.holding());
        try{enable.invoke(nativeService,next||nativeFilter.get(service)!=null);active=next;}
        catch(Exception e){active=false;log.accept("EDGE_INPUT_ENABLE_FAILED "+e);}}}

    /**
     * Drops all state and posts sync to the main thread, where failed keeps this filter off.
     * Nothing here resets failed.
     */
    private void disableAfterFailure(String reason){failed=true;active=false;regions=new int[0];cornersActive=false;policy.clear();forwarded.clear();
        log.accept("EDGE_INPUT_FAILED "+reason);main.post(this::sync);}

    /** Tracks the adjusted down time forwarded for each touch stream. */
    static final class ForwardedTimes {
        /**
         * Maps a stream key to the down time forwarded for its gesture. An entry exists only while
         * the first accepted pointer arrived after earlier suppressed ones.
         */
        private final Map<Long,Long> adjusted=new HashMap<>();
        synchronized boolean holding(){return !adjusted.isEmpty();}
        synchronized void clear(){adjusted.clear();}
        /**
         * For example, finger 0 lands in an edge and is suppressed, then finger 1 goes down at
         * t=500 as the only accepted pointer. 500 is stored, and the forwarded DOWN, moves and UP
         * carry down time 500. The entry ends on UP or CANCEL, or when the sole accepted pointer
         * lifts, and a new DOWN discards any leftover.
         */
        synchronized long time(MotionEvent event,int accepted,int display){
            if(display!=android.view.Display.DEFAULT_DISPLAY||!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN))
                return event.getDownTime();
            long stream=((long)event.getDeviceId()<<32)|display&0xffff_ffffL;
            int action=event.getActionMasked();
            int changedPointer=1<<event.getPointerId(event.getActionIndex());
            if(action==MotionEvent.ACTION_DOWN)adjusted.remove(stream);
            if(action==MotionEvent.ACTION_POINTER_DOWN&&accepted==changedPointer&&!adjusted.containsKey(stream))
                adjusted.put(stream,event.getEventTime());
            long result=adjusted.getOrDefault(stream,event.getDownTime());
            if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL
                    ||action==MotionEvent.ACTION_POINTER_UP&&accepted==changedPointer)adjusted.remove(stream);
            return result;
        }
    }
}
