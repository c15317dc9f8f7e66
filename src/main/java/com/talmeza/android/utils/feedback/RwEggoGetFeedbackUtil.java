/*
 * Shows the first step of the feedback popup in a caller-owned Dialog and turns taps on its three
 * face icons and close icon into EggoGetFeedbackCallback calls. The FeedbackSentiment enum carries
 * a string resource for each non-happy answer, which FeedbackUtils later hands to the support
 * email command.
 */
package com.talmeza.android.utils.feedback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.StringRes;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.tracking.RwEventData;

class RwEggoGetFeedbackUtil {
    /**
     * Each value holds a string resource id describing the user's feeling; there is no happy value
     * because a happy tap uses its own callback.
     */
    public enum FeedbackSentiment {

        NEUTRAL(R.string.neutral),
        SAD(R.string.needs_improvement);

        @StringRes
        public final int userDescriptionStringRes;

        FeedbackSentiment(@StringRes int userDescriptionStringRes) {
            this.userDescriptionStringRes = userDescriptionStringRes;
        }
    }


    /**
     * Shows a pressed background on ACTION_DOWN and restores it on ACTION_UP or ACTION_CANCEL;
     * returning false leaves the event unconsumed so the click listener still fires.
     */
    private static boolean handlePressedImage(ImageView imageView, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                imageView.setBackgroundResource(R.drawable.rounded_state);
                imageView.invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                imageView.setBackgroundResource(R.drawable.selected_rounded_state);
                imageView.invalidate();
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void show(Dialog dialog, EggoGetFeedbackCallback eggoGetFeedbackCallback) {
        EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_SHOWN);
        // Content must be set before the findViewById calls, since the views only exist once this
        // layout is inflated into the dialog.
        dialog.setContentView(R.layout.popup_get_feedback);
        dialog.show();

        final ImageView sadBtn = dialog.findViewById(R.id.sadBtn);
        final ImageView neutralBtn = dialog.findViewById(R.id.neutralBtn);
        final ImageView happyBtn = dialog.findViewById(R.id.happyBtn);
        final ImageView closeBtn = dialog.findViewById(R.id.closeBtn);

        sadBtn.setOnClickListener(view -> eggoGetFeedbackCallback.onNotHappyButtonClicked(FeedbackSentiment.SAD));
        neutralBtn.setOnClickListener(view -> eggoGetFeedbackCallback.onNotHappyButtonClicked(FeedbackSentiment.NEUTRAL));
        happyBtn.setOnClickListener(view -> eggoGetFeedbackCallback.onHappyButtonClicked());
        closeBtn.setOnClickListener(view -> eggoGetFeedbackCallback.onCloseButtonClicked());

        // Only the three face icons get the pressed-state touch handling; the close icon keeps its
        // plain look.
        happyBtn.setOnTouchListener((view, motionEvent) -> handlePressedImage((ImageView) view, motionEvent));
        neutralBtn.setOnTouchListener((view, motionEvent) -> handlePressedImage((ImageView) view, motionEvent));
        sadBtn.setOnTouchListener((view, motionEvent) -> handlePressedImage((ImageView) view, motionEvent));
    }
}
