/*
 * Keeps a framework task's surface invisible during a handoff by writing alpha 0 to the task's
 * pending transaction and to standalone SurfaceControl transactions, then restores visibility. The
 * task and its fields are reached reflectively through FrameworkAccess. While the guard holds,
 * hold, hide and inTransaction keep everything hidden. It ends through transfer, release, or
 * stageRelease followed by releaseApplied, and most methods become no-ops once finished is set.
 */
package dev.local.sunwindowdemo;

import android.view.SurfaceControl;

import java.util.LinkedHashSet;
import java.util.Set;

final class TaskVisibilityGuard {
    final Object task;
    private final FrameworkAccess access;
    /**
     * Surfaces hidden alongside the task surface: replaced task surfaces and extra surfaces from
     * callers. They are zeroed in every hiding transaction and set back to 1 on release.
     */
    private final Set<SurfaceControl>leashes=new LinkedHashSet<>();
    private SurfaceControl surface;
    private Boolean backdropOriginal;
    /**
     * Volatile, so holding() on another thread reads the latest write.
     */
    private volatile boolean finished;

    TaskVisibilityGuard(FrameworkAccess access,Object task)throws Exception{
        this.access=access;
        this.task=task;
        surface=(SurfaceControl)access.field(task,"mSurfaceControl");
        // Construction fails without a valid surface, so surface is never null afterwards.
        if(surface==null||!surface.isValid())throw new IllegalStateException("handoff surface unavailable");
    }

    boolean holding(){return !finished;}

    boolean ownsCurrentSurface()throws Exception{
        return surface.isValid()&&access.field(task,"mSurfaceControl")==surface;
    }

    void rebindForRecovery()throws Exception{
        SurfaceControl current=(SurfaceControl)access.field(task,"mSurfaceControl");
        if(finished||current==null||!current.isValid())throw new IllegalStateException("recovery surface unavailable");
        // When the surface is unchanged, only the pending alpha 0 is queued again.
        if(current==surface){
            hold();
            return;
        }
        // A replaced but still valid surface becomes a leash so it stays hidden and is restored
        // later. Removing current keeps it from being both a leash and the surface.
        if(surface.isValid())leashes.add(surface);
        surface=current;
        leashes.remove(current);
        hold();
        // Zeroes the leashes and the new surface immediately instead of waiting on the pending
        // transaction.
        SurfaceControl.Transaction tx=new SurfaceControl.Transaction();
        try{
            inTransaction(tx,null);
            tx.apply();
        }finally{
            tx.close();
        }
    }

    void preserveBackdrop()throws Exception{
        if(finished)throw new IllegalStateException("mask already released");
        // Records the flag only on the first call, so repeat calls cannot overwrite it with the
        // forced true.
        if(backdropOriginal==null)backdropOriginal=access.bool(task,"isForceTranslucent");
        access.call(task,"setForceTranslucent",new Class[]{boolean.class},true);
    }

    boolean originalTranslucent()throws Exception{
        // Returns the recorded value while one is held, otherwise the task's current flag.
        return backdropOriginal!=null?backdropOriginal:access.bool(task,"isForceTranslucent");
    }

    void adoptBackdrop(){
        // Forgetting the recorded value makes restoreBackdrop leave the forced translucency in
        // place.
        backdropOriginal=null;
    }

    private void restoreBackdrop()throws Exception{
        if(backdropOriginal==null)return;
        access.call(task,"setForceTranslucent",new Class[]{boolean.class},backdropOriginal);
        backdropOriginal=null;
    }

    void hide()throws Exception{
        if(finished)return;
        hold();
        commit(0f);
    }

    void hold()throws Exception{
        if(finished)return;
        // Throws if the task swapped its surface; rebindForRecovery is what follows a new one.
        if(!ownsCurrentSurface())throw new IllegalStateException("handoff surface changed");
        pending(0f);
    }

    void inTransaction(SurfaceControl.Transaction tx,SurfaceControl extra){
        if(finished)return;
        // An extra surface joins the leashes, so later transactions keep it hidden and release
        // restores it.
        if(extra!=null&&extra.isValid()&&extra!=surface)leashes.add(extra);
        for(SurfaceControl leash:leashes)if(leash.isValid())tx.setAlpha(leash,0f);
        if(surface.isValid())tx.setAlpha(surface,0f);
    }

    void transfer()throws Exception{
        if(finished)return;
        restoreBackdrop();
        // Transfer leaves the task surface at alpha 0 but brings every valid leash back to 1.
        restoreLeashes(0f);
        finished=true;
    }

    void release()throws Exception{
        release(1f);
    }

    void release(float ownerAlpha)throws Exception{
        if(finished)return;
        SurfaceControl.Transaction tx=new SurfaceControl.Transaction();
        try{
            stageRelease(ownerAlpha,tx);
            tx.apply();
            finished=true;
        }finally{
            tx.close();
        }
    }

    void stageRelease(float ownerAlpha,SurfaceControl.Transaction tx)throws Exception{
        if(finished)return;
        // Clamps to 0..1 and turns NaN or infinity into 0; for example, 1.4 becomes 1 and -2
        // becomes 0.
        float alpha=Float.isFinite(ownerAlpha)?Math.max(0f,Math.min(1f,ownerAlpha)):0f;
        if(surface.isValid())pending(alpha);
        restoreBackdrop();
        restoreLeashes(tx,alpha);
    }

    /**
     * Callers that apply stageRelease's transaction themselves must call this afterwards, because
     * stageRelease alone leaves the guard holding.
     */
    void releaseApplied(){finished=true;}

    void afterTransaction(float ownerAlpha){
        // Runs only after the guard has finished. It re-applies full leash alpha and the given
        // task-surface alpha.
        if(!finished)return;
        restoreLeashes(ownerAlpha);
    }

    void continueWith(TaskVisibilityGuard next){
        // Only a finished guard hands over, and only to a different guard that still holds. The
        // leashes move into next, which keeps them hidden and later restores them.
        if(!finished||next==this||!next.holding())return;
        next.leashes.addAll(leashes);
        SurfaceControl.Transaction tx=new SurfaceControl.Transaction();
        try{
            for(SurfaceControl leash:next.leashes)if(leash.isValid())tx.setAlpha(leash,0f);
            next.inTransaction(tx,null);
            tx.apply();
        }finally{
            tx.close();
        }
    }

    private void restoreLeashes(float alpha){
        SurfaceControl.Transaction tx=new SurfaceControl.Transaction();
        try{
            restoreLeashes(tx,alpha);
            tx.apply();
        }finally{
            tx.close();
        }
    }

    private void restoreLeashes(SurfaceControl.Transaction tx,float alpha){
        for(SurfaceControl leash:leashes)if(leash.isValid())tx.setAlpha(leash,1f);
        if(surface.isValid())tx.setAlpha(surface,alpha);
    }

    private void pending(float alpha)throws Exception{
        // Queues the alpha on the task's own pending transaction instead of applying it in a
        // standalone transaction.
        Object tx=access.call(task,"getPendingTransaction");
        access.call(tx,"setAlpha",new Class[]{SurfaceControl.class,float.class},surface,alpha);
    }

    private void commit(float alpha){
        SurfaceControl.Transaction tx=new SurfaceControl.Transaction();
        try{tx.setAlpha(surface,alpha).apply();}finally{tx.close();}
    }
}
