/*
 * Reports taps on the share-feedback popup; send-email passes the sentiment back.
 */
package com.talmeza.android.utils.feedback;

interface EggoShareFeedbackCallback {
    void onSendEmailButtonClicked(RwEggoGetFeedbackUtil.FeedbackSentiment feedbackSentiment);
    void onCloseButtonClicked();
}
