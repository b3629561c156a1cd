/*
 * Test fixture, not the launcher's class: the Pixel launcher's Hotseat as DockModule looks it up,
 * a view group whose dispatchDraw is protected, as the platform declares it.
 */
package com.android.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class Hotseat extends FrameLayout {
    public Hotseat(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
