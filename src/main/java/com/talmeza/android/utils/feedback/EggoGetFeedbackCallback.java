/*
 * Reports which first-popup button was tapped; not-happy taps carry the chosen sentiment.
 */
package com.talmeza.android.utils.feedback;

interface EggoGetFeedbackCallback {
    void onHappyButtonClicked();
    void onNotHappyButtonClicked(RwEggoGetFeedbackUtil.FeedbackSentiment feedbackSentiment);
    void onCloseButtonClicked();
}
