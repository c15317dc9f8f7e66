/*
 * Decides when to ask the user for an app rating and drives two prompts: the Play in-app review
 * flow, launched from gatherFeedbackRouteCompletedIfAppropriate, and a floating multi-step
 * feedback popup started by showFeedbackEggoIfAppropriate. Both paths pass one gate that reads
 * stored prompt dates, the stored review build and the rated flag from RwPrefUtils. Each prompt
 * writes those same preferences back, so either one holds back both for the next 30 days. The
 * popup lives in one static Dialog whose content RwEggoGetFeedbackUtil, RwEggoRateUsUtil and
 * RwEggoShareFeedbackUtil swap as the user answers, while the callbacks here publish tracking
 * events, save the choice and dismiss it.
 */
package com.talmeza.android.utils.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwPlanner;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class FeedbackUtils {

    /**
     * Thresholds for the popup and the route review: at least 2 saved routes, 5 valid stops on a
     * completed route and 1 history entry.
     */
    private static final int MIN_ROUTES_TO_RATE = 2;
    private static final int MIN_ROUTE_STOPS_TO_RATE = 5;
    private static final int MIN_STOPS_CHECKED_TO_RATE = 1;
    /**
     * 30 days is 2,592,000,000 ms; it is a double, so the long differences it is compared with are
     * widened to double before comparing.
     */
    private static final double MIN_TIME_BEFORE_PROMPT_RATE_MILLIS = TimeUnit.DAYS.toMillis(30);
    /**
     * Stored as the app review build once a prompt leads toward a review; isTimeToShowRatePrompt
     * only passes while the stored build is below this, so raising it re-admits users whose rated
     * flag is still false.
     */
    private static final int REVIEW_BUILD = 609;

    /**
     * The one popup shared by showInitialFeedback, its nested callbacks and hideFeedbackEggo; null
     * until the popup is first shown, and replaced by a new Dialog on each later show.
     */
    @Nullable
    private static Dialog sFeedbackEggo;


    /**
     * Runs the Play in-app review in two asynchronous steps, requesting a ReviewInfo and then
     * launching the flow with it; this returns before anything is shown, and results arrive only
     * as tracking events and saved preferences.
     */
    public static void askUserForReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // On a failed request the else branch here and the failure listener attached after it both
        // run, so two failure events with different reasons are published.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                // Start time for timing the launched flow; a flow that completes 4,500 ms later
                // reports 4500.
                long createTime = System.currentTimeMillis();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // A completion listener runs whether the launch succeeded or failed, so the prompt
                // date and review build are saved in either case, which starts the 30-day wait and
                // blocks further prompts until REVIEW_BUILD exceeds the stored build.
                flow.addOnCompleteListener(task1 -> {
                    long timeToCompleteFlow = System.currentTimeMillis() - createTime;
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_COMPLETED)
                            .data(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_TIME_IN_MILLI_SEC_TO_COMPLETE, (int) timeToCompleteFlow));
                    RwPrefUtils.setUnconditionalRatePromptRequestedDate(DateTime.now());
                    RwPrefUtils.setAppReviewBuild(REVIEW_BUILD);
                }).addOnFailureListener(e -> {
                    RwLog.log("FeedbackUtils", "Failed to launch review flow", 0);
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_FAILED)
                            .data(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_ERROR_REASON, RwEventData.InAppReviewErrorReason.LAUNCH_REVIEW_FLOW_FAILED)
                            .data(RwEventData.RwEventParam.CRASH_STACK_TRACE, RwLog.getStack(e)));
                });
            } else {
                RwLog.log("FeedbackUtils", "Failed to launch review task", 0);
                EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_FAILED)
                        .data(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_ERROR_REASON, RwEventData.InAppReviewErrorReason.REQUEST_REVIEW_TASK_FAILED)
                        .data(RwEventData.RwEventParam.CRASH_STACK_TRACE, RwLog.getStack(task.getException())));
            }
        }).addOnFailureListener(e -> {
            // Also logs the exception message, unlike the else branch that runs for the same
            // failed request.
            RwLog.log("FeedbackUtils", "Failed to request review flow " + e.getLocalizedMessage(), 0);
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.UNCONDITIONAL_REVIEW_FLOW_FAILED)
                    .data(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_ERROR_REASON, RwEventData.InAppReviewErrorReason.REQUEST_REVIEW_FLOW_FAILED)
                    .data(RwEventData.RwEventParam.CRASH_STACK_TRACE, RwLog.getStack(e)));
        });
    }

    /**
     * Called when a route is done.
     */
    public static void gatherFeedbackRouteCompletedIfAppropriate(@NonNull Activity activity, @NonNull RwRoute route, int greedyTime) {
        ParamUtil.validateParamNotNull(activity);
        ParamUtil.validateParamNotNull(route);

        // Ask for a review once a completed route has at least 5 valid stops.
        if (route.isComplete()) {
            // Stop count is checked first, so preferences are read only for large enough routes; a
            // completed route with 4 valid stops never prompts, while one with 6 prompts only if
            // isTimeToShowRatePrompt also passes.
            if ((route.getValidStops().size() >= MIN_ROUTE_STOPS_TO_RATE) && isTimeToShowRatePrompt()) {
                askUserForReview(activity);
            }
        }
    }

    /**
     * Dismisses the shared popup if it exists and is visible; the isShowing check makes repeat
     * calls harmless, including the call the dismiss listener from showInitialFeedback makes when
     * this dismissal fires it.
     */
    public static void hideFeedbackEggo() {
        if (sFeedbackEggo != null && sFeedbackEggo.isShowing()) {
            sFeedbackEggo.dismiss();
        }
    }

    /**
     * Common gate for both prompts: more than 30 days since the last review flow and since the
     * popup was last shown, a stored review build below 609, and the rated flag unset. Example: a
     * popup shown 12 days ago gives about 1,036,800,000 ms, under 2,592,000,000, so the result is
     * false whatever the other checks say.
     */
    private static boolean isTimeToShowRatePrompt() {
        return (DateTime.now().getMillis() - RwPrefUtils.getUnconditionalRatePromptRequestedDate().getMillis() > MIN_TIME_BEFORE_PROMPT_RATE_MILLIS)
                && (DateTime.now().getMillis() - RwPrefUtils.getOnLaunchFeedbackEggoShownDate().getMillis() > MIN_TIME_BEFORE_PROMPT_RATE_MILLIS)
                && (RwPrefUtils.getAppReviewBuild() < REVIEW_BUILD) && !RwPrefUtils.userRatedApp();
    }

    /**
     * Builds a route-complete rating dialog from dialog_rate and wires four buttons that each
     * publish their own event before dismissing.
     */
    private static void showRouteCompleteDialog(Activity activity, RwRoute route, int greedyTime) {
        // The TIME_SAVINGS value is taken from RwApp.model's active route and greedyTime and from
        // RwHome._current's resources, not from the arguments, so those must be set when this
        // runs.
        EventPublicationService.publish(EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.ROUTE_COMPLETE_RATE_PROMPT_SHOWN, route, greedyTime)
                .data(RwEventData.RwEventParam.TIME_SAVINGS, RwTextUtils.formatSavedTime(RwHome._current.getResources(), RwApp.model.activeRoute._timeDrive, RwApp.model.greedyTime))
                .build());
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_rate, null);

        final Button rateBtn = dialogLayout.findViewById(R.id.btnRateIt);
        final Button feedbackBtn = dialogLayout.findViewById(R.id.btnFeedback);
        final TextView laterBtn = dialogLayout.findViewById(R.id.btnAskMeLater);
        final TextView titleFinished = dialogLayout.findViewById(R.id.titleFinished);
        final ImageView closeBtn = dialogLayout.findViewById(R.id.btnClose);

        builder.setView(dialogLayout);

        // The dialog is shown before the title is sized and filled; the views already exist from
        // the inflate, so the later changes still appear.
        AlertDialog popup = builder.create();
        popup.show();

        // Uniform auto-size needs API 26; older devices get a fixed 20sp title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleFinished.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        } else {
            titleFinished.setTextSize(20f);
        }

        String formattedTime = RwTextUtils.formatSavedTime(activity.getResources(), route._timeDrive, greedyTime);
        // An empty saved-time string keeps the layout's own title text instead of the formatted
        // greedy-time title.
        if (!formattedTime.isEmpty()) {
            titleFinished.setText(String.format(Locale.getDefault(), activity.getString(R.string.finishedRouteGreedyTimeTitle), formattedTime));
        }

        rateBtn.setOnClickListener(view -> {
            // Marking the app rated before opening the store makes isTimeToShowRatePrompt fail
            // from then on, even if the user leaves the store without rating.
            RwPrefUtils.setUserRatedApp(true);
            EventPublicationService.publish(EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.RATE_PROMPT_RATE_CLICKED, route, greedyTime));
            RwCommands.openPlayStore(activity);
            popup.dismiss();
        });

        feedbackBtn.setOnClickListener(view -> {
            EventPublicationService.publish(EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.RATE_PROMPT_HAVE_FEEDBACK_CLICKED, route, greedyTime));
            RwCommands.contactSupportFromRouteFeedback(activity, route._routeId.toString());
            popup.dismiss();
        });

        // Ask-later and close only publish their events and dismiss; neither writes a preference,
        // so neither changes when prompts may appear again.
        laterBtn.setOnClickListener(view -> {
            EventPublicationService.publish(EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.RATE_PROMPT_ASK_LATER_CLICKED, route, greedyTime));
            popup.dismiss();
        });

        closeBtn.setOnClickListener(view -> {
            EventPublicationService.publish(EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.RATE_PROMPT_CLOSE_CLICKED, route, greedyTime));
            popup.dismiss();
        });
    }

    /**
     * Pins the popup to the top centre at the offsets from RwPlanner.getFeedbackEggoPosition,
     * which must hold at least two values, x then y, and stretches it to full width using the
     * window the Dialog constructor created.
     */
    private static void setDialogPosition(Dialog dialog) {
        final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        int[] pos = RwPlanner.getFeedbackEggoPosition();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = pos[0];
        layoutParams.y = pos[1];
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    private static boolean shouldShowInitialFeedbackEggo(@NonNull Activity activity) {
        // Only show the egg in Portrait mode
        boolean happyNeverClicked = RwPrefUtils.getOnLaunchFeedbackEggoHappyClickedDate().equals(new DateTime(0L));
        // Every condition must hold, and evaluation stops at the first that fails; with 1 saved
        // route nothing after the route check is read. happyNeverClicked is true only while the
        // stored happy-click date equals DateTime(0L).
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && RwRoute.getRoutes().size() >= MIN_ROUTES_TO_RATE
                && RwHistory.getHistory().size() >= MIN_STOPS_CHECKED_TO_RATE
                && isTimeToShowRatePrompt()
                && RwPrefUtils.getWarriorSkillsComplete()
                && happyNeverClicked;
    }

    /**
     * Shows the feedback eggo when all conditions for it are met.
     */
    public static void showFeedbackEggoIfAppropriate(@NonNull Activity activity) {
        ParamUtil.validateParamNotNull(activity);
        if (shouldShowInitialFeedbackEggo(activity)) {
            showInitialFeedback(activity);
        }
    }

    private static void showInitialFeedback(Activity activity) {
        // A new Dialog replaces any earlier one in the shared field, so hideFeedbackEggo
        // afterwards only reaches this newest popup.
        sFeedbackEggo = new Dialog(activity, R.style.RateDialogTheme);
        // Allow dismiss on outside touch
        sFeedbackEggo.setCanceledOnTouchOutside(true);
        sFeedbackEggo.setCancelable(true);
        // Set transparent background
        sFeedbackEggo.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        // Saved before the popup appears, so isTimeToShowRatePrompt rejects both this popup and
        // the route review for the next 30 days, whatever the user answers or if the popup is just
        // cancelled.
        RwPrefUtils.setOnLaunchFeedbackEggoShownDate(DateTime.now());

        // Positioned before the first show so it appears at the planner offsets.
        setDialogPosition(sFeedbackEggo);

        // First step of the popup; each answer below either dismisses it or swaps another layout
        // into the same Dialog, so the static field stays valid across steps.
        RwEggoGetFeedbackUtil.show(sFeedbackEggo, new EggoGetFeedbackCallback() {
            @Override
            public void onCloseButtonClicked() {
                EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_CLOSE_CLICKED);
                hideFeedbackEggo();
            }

            @Override
            public void onHappyButtonClicked() {
                EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_CLICKED);
                // A stored happy date that is not DateTime(0L) makes shouldShowInitialFeedbackEggo
                // fail from then on, even if the user closes the rate-us step.
                RwPrefUtils.setOnLaunchFeedbackEggoHappyClickedDate(DateTime.now());

                // Replaces the popup content in place with the rate-us step instead of opening a
                // new window.
                RwEggoRateUsUtil.show(sFeedbackEggo, new EggoRateUsCallback() {
                    @Override
                    public void onRateUsButtonClicked() {
                        EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_RATE_CLICKED);
                        // Both the rated flag and REVIEW_BUILD are stored, and either alone makes
                        // isTimeToShowRatePrompt fail afterwards; the store opens from
                        // RwHome._current, not the activity passed in.
                        RwPrefUtils.setUserRatedApp(true);
                        RwPrefUtils.setUserClickedRateUsEggoDate(DateTime.now());
                        RwPrefUtils.setAppReviewBuild(REVIEW_BUILD);
                        RwCommands.openPlayStore(RwHome._current);
                        hideFeedbackEggo();
                    }

                    @Override
                    public void onAskMeLaterButtonClicked() {
                        EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_LATER_CLICKED);
                        // The ask-later date is only saved; the gate does not read it, so the
                        // 30-day wait comes from the shown date saved earlier.
                        RwPrefUtils.setUserClickedAskLaterEggoDate(DateTime.now());
                        hideFeedbackEggo();
                    }

                    @Override
                    public void onCloseButtonClicked() {
                        EventPublicationService.publish(RwEventData.RwEventAction.FEEDBACK_EGGO_POSITIVE_CLOSE_CLICKED);
                        hideFeedbackEggo();
                    }
                });
            }

            @Override
            public void onNotHappyButtonClicked(RwEggoGetFeedbackUtil.FeedbackSentiment feedbackSentiment) {
                // Only SAD and NEUTRAL exist, so the non-SAD side always means NEUTRAL for both
                // the event and the saved date.
                EventPublicationService.publish((feedbackSentiment == RwEggoGetFeedbackUtil.FeedbackSentiment.SAD) ? RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_CLICKED : RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_CLICKED);
                if (feedbackSentiment == RwEggoGetFeedbackUtil.FeedbackSentiment.SAD) {
                    RwPrefUtils.setOnLaunchFeedbackEggoSadClickedDate(DateTime.now());
                } else {
                    RwPrefUtils.setOnLaunchFeedbackEggoNeutralClickedDate(DateTime.now());
                }

                // The sentiment goes to the share step, which passes it back to
                // onSendEmailButtonClicked; the close handler uses the captured outer value, which
                // is the same one.
                RwEggoShareFeedbackUtil.show(sFeedbackEggo, feedbackSentiment, new EggoShareFeedbackCallback() {
                    @Override
                    public void onSendEmailButtonClicked(RwEggoGetFeedbackUtil.FeedbackSentiment feedbackSentiment) {
                        EventPublicationService.publish((feedbackSentiment == RwEggoGetFeedbackUtil.FeedbackSentiment.SAD) ? RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_SEND_EMAIL_CLICKED : RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_SEND_EMAIL_CLICKED);
                        // The send-email parameter shadows the outer sentiment; its string
                        // resource supplies the user description to the support email command.
                        RwCommands.contactSupportFromInitialFeedback(RwHome._current, feedbackSentiment.userDescriptionStringRes);
                        hideFeedbackEggo();
                    }

                    @Override
                    public void onCloseButtonClicked() {
                        EventPublicationService.publish((feedbackSentiment == RwEggoGetFeedbackUtil.FeedbackSentiment.SAD) ? RwEventData.RwEventAction.FEEDBACK_EGGO_NEGATIVE_CLOSE_CLICKED : RwEventData.RwEventAction.FEEDBACK_EGGO_NEUTRAL_CLOSE_CLICKED);
                        hideFeedbackEggo();
                    }
                });
            }
        });

        // Any dismissal, including an outside touch or back cancel, goes through hideFeedbackEggo;
        // since the dialog is then no longer showing, that call does nothing further.
        sFeedbackEggo.setOnDismissListener(di -> hideFeedbackEggo());
    }
}
