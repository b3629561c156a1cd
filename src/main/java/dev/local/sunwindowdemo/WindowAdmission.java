/*
 * Independent checks that decide whether a task may be taken over. Each returns null when its
 * condition passes, or one Rejection carrying the message for the refusal. They share no state, so
 * callers can run them in any order and stop at the first non-null result.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

final class WindowAdmission {
    enum Rejection {
        MISSING("目标任务不存在"),IDENTITY("应用身份不匹配"),DIAGNOSTIC_ID("诊断任务标识不匹配"),CROP("原始裁剪不可用"),OPAQUE("系统已强制此任务遮挡底层，不接管"),CAPABILITY("ROM 未启用原生 freeform；此版保持预检，不全局强开"),HIERARCHY("任务层级不受首版支持"),DISPLAY_USER("首版只测试主用户、内置屏幕"),ACTIVITY_TYPE("只接管普通应用任务"),WAIT("等待当前任务转场结束后再试"),RESIZE("当前任务不支持可调整的 freeform"),OWNERSHIP("只接管普通全屏或直接关联的 freeform 任务"),OVERRIDE("原请求配置不是标准全屏");
        final String message;
        Rejection(String message){this.message=message;}
    }

    static Rejection identity(String expected,String actual){
        // A null expected value always rejects, even when actual is also null.
        return expected!=null&&expected.equals(actual)?null:Rejection.IDENTITY;
    }

    static Rejection diagnostic(boolean requested,String expected,String actual){
        // Checked only when requested; Objects.equals lets two nulls match, unlike identity.
        return requested&&!Objects.equals(expected,actual)?Rejection.DIAGNOSTIC_ID:null;
    }

    static Rejection crop(int width,int height){
        // Zero sizes pass; only a negative width or height rejects.
        return width>=0&&height>=0?null:Rejection.CROP;
    }

    static Rejection opaque(boolean opaque){
        return opaque?Rejection.OPAQUE:null;
    }

    static Rejection capability(boolean multiWindow,boolean freeform){
        return multiWindow&&freeform?null:Rejection.CAPABILITY;
    }

    static Rejection hierarchy(Hierarchy hierarchy){
        // All four flags must be true; any single false rejects.
        return hierarchy.root()&&hierarchy.leaf()&&hierarchy.attached()&&hierarchy.displayAreaParent()?null:Rejection.HIERARCHY;
    }

    static Rejection displayUser(boolean displayPresent,int displayId,int userId){
        // Needs a present display together with display id 0 and user id 0.
        return displayPresent&&displayId==0&&userId==0?null:Rejection.DISPLAY_USER;
    }

    static Rejection activityType(int type){
        return type==1?null:Rejection.ACTIVITY_TYPE;
    }

    static Rejection busy(boolean busy){
        return busy?Rejection.WAIT:null;
    }

    static Rejection resize(Resize resize){
        return resize.freeformInArea()&&resize.validMode()&&resize.boundsOverride()&&resize.modeOverride()?null:Rejection.RESIZE;
    }

    // mode 5 is the freeform windowing mode
    static boolean inherited(boolean linked,int mode,boolean alwaysOnTop){
        return linked&&mode==5&&!alwaysOnTop;
    }

    // mode 1 is the fullscreen windowing mode
    static Rejection ownership(boolean inherited,int mode,boolean alwaysOnTop,boolean focusable){
        // An inherited task passes whatever its mode, because && binds tighter than ||. Otherwise
        // the task must be mode 1, not always-on-top, and focusable; for example, mode 1 with
        // focusable false rejects.
        return inherited||mode==1&&!alwaysOnTop&&focusable?null:Rejection.OWNERSHIP;
    }

    static Rejection override(int windowingMode,boolean boundsEmpty,int topState){
        // Passes for windowing mode 0 or 1 with empty bounds and topState 0 or 2; for example,
        // mode 1 with empty bounds and topState 1 rejects.
        return (windowingMode==0||windowingMode==1)&&boundsEmpty&&(topState==0||topState==2)?null:Rejection.OVERRIDE;
    }

    record Hierarchy(boolean root,boolean leaf,boolean attached,boolean displayAreaParent){}

    record Resize(boolean freeformInArea,boolean validMode,boolean boundsOverride,boolean modeOverride){}
}
