/*
 * ImageView that sets its height from the drawable's aspect ratio at whatever width it is given.
 */
package com.talmeza.android.arch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RwImageView extends ImageView {

    public RwImageView(Context context) {
        super(context);
    }

    public RwImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RwImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d=getDrawable();
        if(d!=null){
            // Takes the spec size as the width regardless of mode; for example, a 200x100 drawable
            // at width 600 gives 100*600/200 = 300, with integer division truncating. No drawable
            // or a non-positive intrinsic width falls back to ImageView's own measuring.
            int w= MeasureSpec.getSize(widthMeasureSpec);
            int intrinsicWidth = d.getIntrinsicWidth();
            // keep the drawable's aspect ratio at the measured width
            if (intrinsicWidth > 0) {
                setMeasuredDimension(w, d.getIntrinsicHeight() * w / intrinsicWidth);
            }
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
