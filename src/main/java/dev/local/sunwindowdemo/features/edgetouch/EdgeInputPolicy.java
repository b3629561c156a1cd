/*
 * Decides per touch stream which pointer ids to hide. A finger that goes down inside an edge
 * rectangle, or inside a game corner area not covered by a protected rectangle, stays hidden until
 * it lifts or the gesture ends. All methods are synchronized, so regions may be replaced from
 * another thread between events.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import dev.local.sunwindowdemo.features.gamemode.GameCornerGeometry;

import java.util.HashMap;
import java.util.Map;

/** Tracks which touch pointers are suppressed per input stream. */
public final class EdgeInputPolicy {
    public enum Action { DOWN, POINTER_DOWN, POINTER_UP, UP, CANCEL, OTHER }
    /**
     * Quads of left, top, right, bottom, with the right and bottom edges exclusive.
     */
    private int[] rectangles=new int[0];
    private int cornerWidth,cornerHeight;
    private float cornerPercent;
    private int[] protectedCorners=new int[0];
    /**
     * Bit mask of suppressed pointer ids for each stream; an entry is removed once it is empty.
     */
    private final Map<Long,Integer> suppressed=new HashMap<>();

    public synchronized void regions(int[] value){rectangles=value.clone();}

    public synchronized void corners(int width,int height,float percent,int[] protectedRegions){
        cornerWidth=width;cornerHeight=height;cornerPercent=percent;protectedCorners=protectedRegions.clone();
    }
    public synchronized void clear(){rectangles=new int[0];corners(0,0,0,new int[0]);suppressed.clear();}
    public synchronized boolean holding(){return !suppressed.isEmpty();}

    /** Returns the mask of pointers that are not suppressed. */
    public synchronized int accepted(long stream,Action action,int pointerMask,int changedPointer,
                                     boolean finger,float downX,float downY){
        return accepted(stream,action,pointerMask,changedPointer,finger,downX,downY,true);
    }

    /** Corner regions are only checked when cornerRegionsEnabled is set. */
    public synchronized int accepted(long stream,Action action,int pointerMask,int changedPointer,
                                     boolean finger,float downX,float downY,boolean cornerRegionsEnabled){
        // For example, pointer 0 is already suppressed and pointer 1 goes down outside every
        // region: current stays 0b01, so mask 0b11 gives 0b10. On POINTER_UP the bit is cleared
        // only after the result is computed, so a hidden pointer's lift stays hidden too.
        int current=suppressed.getOrDefault(stream,0);
        if(action==Action.DOWN)current=0;
        if((action==Action.DOWN||action==Action.POINTER_DOWN)&&finger&&inside(downX,downY,cornerRegionsEnabled))
            current|=changedPointer;
        int result=pointerMask&~current;
        if(action==Action.POINTER_UP)current&=~changedPointer;
        if(action==Action.UP||action==Action.CANCEL||current==0)suppressed.remove(stream);
        else suppressed.put(stream,current);
        return result;
    }

    private boolean inside(float x,float y,boolean cornerRegionsEnabled){
        for(int index=0;index<rectangles.length;index+=4)
            if(x>=rectangles[index]&&x<rectangles[index+2]&&y>=rectangles[index+1]&&y<rectangles[index+3])
                return true;
        // A hit on an edge rectangle counts outright. A corner hit counts only when corners are
        // enabled and the point lies in no protected rectangle.
        if(!cornerRegionsEnabled||!GameCornerGeometry.inside(x,y,cornerWidth,cornerHeight,cornerPercent))return false;
        for(int index=0;index<protectedCorners.length;index+=4)
            if(x>=protectedCorners[index]&&x<protectedCorners[index+2]
                    &&y>=protectedCorners[index+1]&&y<protectedCorners[index+3])return false;
        return true;
    }
}
