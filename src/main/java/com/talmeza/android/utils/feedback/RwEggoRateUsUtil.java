/*
 * Swaps the rate-us layout into the popup Dialog already in use and forwards its three buttons to
 * EggoRateUsCallback; it publishes no events itself, leaving tracking and dismissal to the
 * callback.
 */
package com.talmeza.android.utils.feedback;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.talmeza.android.R;

class RwEggoRateUsUtil {
    public static void show(Dialog sFeedbackEggo, EggoRateUsCallback eggoRateUsCallback) {
        // Replacing the content drops the views and listeners of the previous step; show keeps the
        // dialog visible.
        sFeedbackEggo.setContentView(R.layout.popup_rate_us);
        sFeedbackEggo.show();

        final MaterialButton rateUsBtn = sFeedbackEggo.findViewById(R.id.rateUsBtn);
        final TextView askMeLaterBtn = sFeedbackEggo.findViewById(R.id.askMeLaterBtn);
        final ImageView closeBtn = sFeedbackEggo.findViewById(R.id.closeBtn);

        rateUsBtn.setOnClickListener(view -> eggoRateUsCallback.onRateUsButtonClicked());
        askMeLaterBtn.setOnClickListener(view -> eggoRateUsCallback.onAskMeLaterButtonClicked());
        closeBtn.setOnClickListener(view -> eggoRateUsCallback.onCloseButtonClicked());
    }
}
