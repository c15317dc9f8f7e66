/*
 * Swaps the share-feedback layout into the existing popup Dialog and forwards its two buttons to
 * EggoShareFeedbackCallback, with no tracking of its own.
 */
package com.talmeza.android.utils.feedback;

import android.app.Dialog;
import android.widget.ImageView;

import com.google.android.material.button.MaterialButton;
import com.talmeza.android.R;

class RwEggoShareFeedbackUtil {
    public static void show(Dialog sFeedbackEggo, RwEggoGetFeedbackUtil.FeedbackSentiment sentiment, EggoShareFeedbackCallback eggoShareFeedbackCallback) {
        sFeedbackEggo.setContentView(R.layout.popup_share_feedback);
        sFeedbackEggo.show();

        final MaterialButton sendEmailBtn = sFeedbackEggo.findViewById(R.id.sendEmailBtn);
        final ImageView closeBtn = sFeedbackEggo.findViewById(R.id.closeBtn);

        // The sentiment chosen in the first step passes through unchanged, so the callback can
        // pick the matching event and email text.
        sendEmailBtn.setOnClickListener(view -> eggoShareFeedbackCallback.onSendEmailButtonClicked(sentiment));
        closeBtn.setOnClickListener(view -> eggoShareFeedbackCallback.onCloseButtonClicked());
    }
}
