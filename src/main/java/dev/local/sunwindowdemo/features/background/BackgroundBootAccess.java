/*
 * Hooks the system's broadcast skip check so that eligible apps whose autostart rule is off do not
 * receive the owner's implicit boot-completed broadcasts. install resolves the reflective fields
 * and method, then registers the hook. Each decision is recorded through host.recordLaunch, and a
 * limited number of gate events are posted to host.worker.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

final class BackgroundBootAccess {
    static final int BOOT_SAMPLE_LIMIT = 8;
    static void install(XposedModule module, ClassLoader loader, BackgroundHost host) throws ReflectiveOperationException {
        Class<?> record=BackgroundHost.target(loader,"am.BroadcastRecord");
        Field intent=BackgroundHost.field(record,"intent",Intent.class),callerApp=BackgroundHost.field(record,"callerApp",BackgroundHost.target(loader,"am.ProcessRecord")),
                caller=BackgroundHost.field(record,"callerPackage",String.class),pid=BackgroundHost.field(record,"callingPid",int.class),uid=BackgroundHost.field(record,"callingUid",int.class),user=BackgroundHost.field(record,"userId",int.class);
        Method skip=BackgroundHost.method(BackgroundHost.target(loader,"am.BroadcastSkipPolicy"),"shouldSkipMessage",String.class,record,ResolveInfo.class,boolean.class);
        // Separate budgets of eight logged blocks for locked and for full boot, and only two
        // "config_unready" events, keep the log bounded.
        AtomicInteger lockedSamples=new AtomicInteger(BOOT_SAMPLE_LIMIT);
        AtomicInteger fullSamples=new AtomicInteger(BOOT_SAMPLE_LIMIT);
        AtomicInteger unreadySamples=new AtomicInteger(2);
        BackgroundHost.hook(module,skip,chain->{
            Object original=chain.proceed();
            // The original check runs first, and a non-null result, or a true boolean argument, is
            // passed through unchanged.
            if(original!=null||(Boolean)chain.getArg(3))return original;
            Object candidate=chain.getArg(1);Intent receipt=(Intent)intent.get(candidate);
            if(!isOwnerBoot(receipt,user.getInt(candidate),uid.getInt(candidate),pid.getInt(candidate),Process.myPid(),(String)caller.get(candidate),callerApp.get(candidate)))return original;
            ActivityInfo info=((ResolveInfo)chain.getArg(2)).activityInfo;
            // The receiver's package must match its application package, and BackgroundStore must
            // accept the app, before any rule is applied.
            if(info==null||info.applicationInfo==null||info.packageName==null||!info.packageName.equals(info.applicationInfo.packageName)||!BackgroundStore.eligible(info.applicationInfo))return original;
            boolean locked=Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(receipt.getAction());
            // Until boot policy is configured, every broadcast is delivered as before.
            if(!host.bootPolicyConfigured()){if(takeBootSample(unreadySamples))host.worker.post(()->host.freezerEvent("AUTOSTART phase=gate boot="+(locked?"locked":"full")+" result=config_unready"));return original;}
            // An app without a rule keeps the original result.
            BackgroundPolicy.AppRule rule=host.bootAutostartRule(info.applicationInfo);if(rule==null)return original;boolean block=!rule.autostart();
            // A recording failure is swallowed so it cannot change whether delivery is blocked.
            try{host.recordLaunch(locked?"BOOT_LOCKED":"BOOT",block?"BLOCKED_OFF":"ALLOWED_ON",Process.SYSTEM_UID,info.applicationInfo,info.name==null?null:new ComponentName(info.packageName,info.name).flattenToShortString(),info.processName,-1);}catch(RuntimeException ignored){}
            if(!block)return original;AtomicInteger samples=locked?lockedSamples:fullSamples;
            // The uid is copied into a local before the lambda is posted to the worker.
            if(takeBootSample(samples)){int boundUid=info.applicationInfo.uid;host.worker.post(()->host.freezerEvent("AUTOSTART phase=gate user=0 uid="+boundUid+" boot="+(locked?"locked":"full")+" result=blocked_off"));}
            // A non-null string replaces the null original result, which marks this delivery to be
            // skipped.
            return "NativeComplements: boot autostart off";
        });
        host.freezerEvent("AUTOSTART_BOOT_READY");
    }
    // Only the system's own implicit boot broadcast for user 0 qualifies.
    static boolean isOwnerBoot(Intent intent,int userId,int sender,int senderPid,int systemPid,String caller,Object callerApp){
        // Every field must hold: user 0, sent by the system uid from this very process, with no
        // caller package or app, no explicit package or component, and a boot-completed action.
        return userId==0&&sender==Process.SYSTEM_UID&&senderPid==systemPid&&caller==null&&callerApp==null&&intent!=null&&intent.getPackage()==null&&intent.getComponent()==null&&
                (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())||Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()));
    }
    /**
     * The plain get avoids a write once the budget is spent; getAndUpdate never goes below zero
     * and returns true only to callers that saw a positive value, so with one sample left, exactly
     * one of two racing callers wins.
     */
    static boolean takeBootSample(AtomicInteger samples){return samples.get()>0&&samples.getAndUpdate(value->Math.max(0,value-1))>0;}
}
