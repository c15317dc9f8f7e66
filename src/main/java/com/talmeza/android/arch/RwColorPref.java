/*
 * Preference row that shows a color swatch beside its title for one data scope, reading the chosen
 * color from RwPrefUtils. setImage stores the scope but draws only once the row is bound.
 * onBindViewHolder finds the image view and replays setImage with the stored scope, so a call made
 * before binding still takes effect.
 */
package com.talmeza.android.arch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talmeza.android.R;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.utils.RwPrefUtils;

public class RwColorPref extends Preference {

    ImageView imgColor;
    RwConstants.RwDataScopes scope;

    public RwColorPref(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RwColorPref(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        setWidgetLayoutResource(R.layout.pref_color);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);


        // A scope must have been given through setImage before the first bind, because switching
        // on a null enum throws NullPointerException.
        imgColor = ((ImageView) holder.findViewById(R.id.imgColor));
        setImage(scope);

        // set title text size
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        tv.setTextSize(16);
    }

    public void setImage(RwConstants.RwDataScopes scope) {

        Bitmap bmp;
        int col;

        this.scope = scope;

        if (imgColor != null) {
            switch (scope) {
                case Site:
                    // Color.parseColor throws IllegalArgumentException when the stored string is
                    // not a color; Site draws a generated pin bitmap, while Stop tints the base
                    // pin drawable by multiplying it with the color.
                    col = Color.parseColor(RwPrefUtils.getColorPrefSite());
                    bmp = RwPin.getBmpSite(col, true, false);
                    this.imgColor.setImageBitmap(bmp);
                    break;
                case Stop:
                    col = Color.parseColor(RwPrefUtils.getColorPrefStop());
                    this.imgColor.setImageResource(R.drawable.base_pin);
                    this.imgColor.setColorFilter(col, PorterDuff.Mode.MULTIPLY);
                    break;
            }
        }
    }
}
