/*
 * Finds and manages this app's own tasks through ActivityManager.getAppTasks. A task counts as
 * diagnostic only when its base intent names DiagnosticActivity in Wire.PKG and carries an
 * identifier that Wire.validToken accepts. openDiagnostic reuses such a task or starts a new one,
 * and trimIdle closes leftover main and diagnostic tasks.
 */
package dev.local.sunwindowdemo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

import java.util.List;

final class TaskTools {
    /**
     * Task id of the diagnostic task that trimIdle must keep; any negative value makes trimIdle
     * choose one itself.
     */
    static int liveDiagnostic=-1;

    static boolean diagnostic(Intent base){
        return base!=null&&base.getComponent()!=null&&Wire.PKG.equals(base.getComponent().getPackageName())&&DiagnosticActivity.class.getName().equals(base.getComponent().getClassName())&&Wire.validToken(base.getIdentifier());
    }

    static void openDiagnostic(Activity activity){
        for(ActivityManager.AppTask task:activity.getSystemService(ActivityManager.class).getAppTasks()){
            try{
                // A failure reading one task is swallowed, so a task that vanishes mid-loop does
                // not stop the search.
                if(diagnostic(task.getTaskInfo().baseIntent)){task.moveToFront();return;}
            }catch(RuntimeException ignored){}
        }
        activity.startActivity(new Intent(activity,DiagnosticActivity.class).setIdentifier(Wire.token()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void trimIdle(Activity activity){
        List<ActivityManager.AppTask>tasks=activity.getSystemService(ActivityManager.class).getAppTasks();
        int keep=liveDiagnostic;
        // With no stored id, the diagnostic task with the largest taskId is kept; for example, ids
        // 12 and 17 keep 17.
        if(keep<0){
            for(ActivityManager.AppTask task:tasks){
                try{
                    ActivityManager.RecentTaskInfo info=task.getTaskInfo();
                    if(diagnostic(info.baseIntent))keep=Math.max(keep,info.taskId);
                }catch(RuntimeException ignored){}
            }
        }
        for(ActivityManager.AppTask task:tasks){
            try{
                ActivityManager.RecentTaskInfo info=task.getTaskInfo();
                Intent base=info.baseIntent;
                // The caller's own task and the kept task always survive, and tasks without a
                // component are left alone.
                if(info.taskId==activity.getTaskId()||info.taskId==keep||base==null||base.getComponent()==null)continue;
                boolean ownMain=Wire.PKG.equals(base.getComponent().getPackageName())&&MainActivity.class.getName().equals(base.getComponent().getClassName());
                if(ownMain||diagnostic(base))task.finishAndRemoveTask();
            }catch(RuntimeException ignored){}
        }
    }
}
