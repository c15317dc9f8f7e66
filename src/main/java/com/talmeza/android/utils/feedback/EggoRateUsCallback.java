/*
 * Reports which rate-us popup button was tapped after a happy reply.
 */
package com.talmeza.android.utils.feedback;

interface EggoRateUsCallback {
    void onRateUsButtonClicked();
    void onAskMeLaterButtonClicked();
    void onCloseButtonClicked();
}
