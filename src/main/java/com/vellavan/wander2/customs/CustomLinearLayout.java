/*
 * LinearLayout that draws its children scaled about its center and rotated about its top-center,
 * with an offset to compensate. It starts at scale 0.9 with no rotation, and setScaleBoth changes
 * both values and redraws.
 */
package com.vellavan.wander2.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
    private float scale = 0.9f;
    private float rotation = 0f;

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public void setScaleBoth(float scale, float rotation){
        this.scale = scale;
        this.rotation = rotation;
        this.invalidate() ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw (Canvas canvas) {
        // Save and restore keep the transform limited to drawing the children.
        canvas.save();

        int width = getWidth();
        int height = getHeight();

        canvas.scale(scale, scale, width/2, height/2);

        canvas.rotate(rotation, width/2, 0);
        // At rotation 0 this is the full half height, so the translate below is zero; for example
        // height 100 gives -50 + 50 - 0.
        float tranx = (float) (height/2 * Math.cos((rotation * Math.PI / 180)));
        tranx = Math.abs(tranx);
        // At rotation 90 this is the half width and tranx is about zero, so the children shift up
        // by half the height plus half the width.
        float trany = (float) (width/2 * Math.sin((rotation * Math.PI / 180)));
        trany = Math.abs(trany);
        canvas.translate(0, -(height/2) + tranx - trany);
        super.dispatchDraw(canvas);

        canvas.restore();
    }
}
