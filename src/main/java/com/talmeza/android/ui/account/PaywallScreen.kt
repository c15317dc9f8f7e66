/*
 * Starts the paywall, then tracks how the upgrade went and tells the user. PaywallScreen.show
 * checks the network and store state, then starts PaywallScreen with the page source in an extra.
 * onCreate reads that source back, builds a PaywallActivityLauncher around a
 * PaywallResultLauncher, and launches only when no saved state marks the paywall as shown. The
 * top-level functions build TrackingEvent builders for success or failure, and
 * publishTrackingEvent adds the page source last. They also show the alert dialogs, and the
 * message dialogs finish the screen when they close.
 */
package com.talmeza.android.ui.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.solviren.android.common.util.NetworkUtil
import com.talmeza.android.R
import com.talmeza.android.billing.BillingPurchaseManager
import com.talmeza.android.billing.BillingPurchaseManager.PurchaseErrorInfo
import com.talmeza.android.billing.BillingPurchaseManager.PurchaseErrorInfo.PurchaseFailureReason
import com.talmeza.android.billing.isRevCatOutOfSync
import com.talmeza.android.billing.isRevCatReady
import com.talmeza.android.tracking.EventUtils
import com.talmeza.android.tracking.RwEventData
import com.talmeza.android.tracking.RwEventData.PaywallNotShownReason
import com.talmeza.android.tracking.RwEventData.PlayBillingErrorReason
import com.talmeza.android.tracking.RwEventData.UpgradeFailureClassificaton
import com.talmeza.android.tracking.RwEventData.UpgradeFailureReason
import com.talmeza.android.tracking.RwEventData.UpgradePageSource

/**
 * Hosts the RevenueCat paywall. It has no layout of its own: onCreate launches the paywall once,
 * and PaywallResultLauncher records the outcome and closes this screen.
 */
class PaywallScreen : AppCompatActivity() {

    /**
     * Assigned on every onCreate before launch() can run, so the lateinit field is always set
     * before it is used.
     */
    private lateinit var mPaywallLauncher: PaywallActivityLauncher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra, or one that is not an UpgradePageSource, falls back to UNKNOWN; for
        // example, the screen was started without show().
        val source = intent.extras?.getSerializable(EXTRA_SOURCE_FOR_TRACKING) as? UpgradePageSource
            ?: UpgradePageSource.UNKNOWN
        // Registered on every creation, before the activity starts, so a paywall result that
        // arrives after a recreation still reaches the handler.
        mPaywallLauncher = PaywallActivityLauncher(this, PaywallResultLauncher(source, this))

        // After a recreation the paywall is already up, so it is launched only the first time.
        if (savedInstanceState?.getBoolean(EXTRA_SHOWN_ALREADY, false) != true) {
            publishTrackingEvent(TrackingEvent.Builder(RwEventData.RwEventAction.UPGRADE_FULL_PAGE_SHOWN), source)
            // Runs after the shown event is published and before launch(), so both happen before
            // the paywall opens.
            BillingPurchaseManager.INSTANCE.prepareForRevCatPaywallToBeShown()
            mPaywallLauncher.launch()
        }
    }

    /**
     * Always writes true, so any saved state from this screen blocks a second launch. A first
     * creation has a null savedInstanceState and does launch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_SHOWN_ALREADY, true)
    }

    companion object {

        /**
         * Opens the paywall, unless the device is offline, the store (RevenueCat or Play billing)
         * is not ready, or RevenueCat already sees a subscription the app does not know of. Then
         * the reason is tracked and a warning is shown over the calling activity instead.
         */
        fun show(activity: Activity, pageSource: UpgradePageSource) {
            // The checks run in order and the first failure wins. For example, being offline while
            // the store is also not ready gives OFFLINE. RevenueCat and Play billing must both be
            // ready.
            val notShownReason: PaywallNotShownReason? = when {
                !NetworkUtil.isNetworkConnectedOrConnecting(activity) -> PaywallNotShownReason.OFFLINE
                !isRevCatReady() || !BillingPurchaseManager.INSTANCE.isBillingReady() -> PaywallNotShownReason.STORE_NOT_READY
                isRevCatOutOfSync() -> PaywallNotShownReason.OUT_OF_SYNC_USER
                else -> null
            }

            // On any reason the event is tracked and a warning is shown over the caller, and
            // PaywallScreen is never started.
            if (notShownReason != null) {
                publishTrackingEvent(
                    TrackingEvent.Builder(RwEventData.RwEventAction.UPGRADE_PAGE_NOT_SHOWN)
                        .data(RwEventData.RwEventParam.PAYWALL_NOT_SHOWN_REASON, notShownReason),
                    pageSource
                )
                // STORE_NOT_READY has no message of its own and shares the generic text with any
                // other reason.
                showNoPaywallWarning(
                    activity,
                    when (notShownReason) {
                        PaywallNotShownReason.OFFLINE -> R.string.accountCannotShowPaywallInternet
                        PaywallNotShownReason.OUT_OF_SYNC_USER -> R.string.accountCannotShowPaywallOutOfSync
                        else -> R.string.accountCannotShowPaywallOther
                    }
                )
                return
            }

            // The page source travels as a Serializable extra that onCreate casts back.
            val intent = Intent(activity, PaywallScreen::class.java)
            intent.putExtra(EXTRA_SOURCE_FOR_TRACKING, pageSource)
            activity.startActivity(intent)
        }
    }
}

/**
 * Publishes UPGRADE_SUCCEEDED with the Purchase attached as extra data rather than as an event
 * parameter, plus the page source.
 */
internal fun recordUpgradeSuccess(purchase: Purchase,
                                 source: UpgradePageSource) {
    val builder: TrackingEvent.Builder =
        TrackingEvent.Builder(RwEventData.RwEventAction.UPGRADE_SUCCEEDED)
    builder.extraData(
        RwEventData.RwExtraData.PURCHASE,
        purchase
    )
    publishTrackingEvent(builder, source)
}

/**
 * Builds one UPGRADE_FAILED event and then publishes it with the source, which may be null and is
 * then sent as UNKNOWN. The event holds the failure reason and the details of each non-null error
 * source. It also holds subtype-specific data and the user-facing classification.
 */
internal fun recordUpgradeFailure(
    errorInfo: PurchaseErrorInfo, source: UpgradePageSource?
) {
    val builder: TrackingEvent.Builder =
        TrackingEvent.Builder(RwEventData.RwEventAction.UPGRADE_FAILED)

    // Map the error an event specific failure reason
    val failureReason: UpgradeFailureReason = when (errorInfo) {
        is PurchaseErrorInfo.SuccessNotAppliedOnBackend -> UpgradeFailureReason.SUCCESS_NOT_APPLIED
        is PurchaseErrorInfo.UserCanceled -> UpgradeFailureReason.USER_CANCELED
        is PurchaseErrorInfo.RevCatError -> UpgradeFailureReason.REV_CAT_ERROR
        is PurchaseErrorInfo.RevCatUnexpectedRestore -> UpgradeFailureReason.UNEXPECTED_RESTORE
        is PurchaseErrorInfo.RevCatSuccessClientErrorBilling -> UpgradeFailureReason.REV_CAT_SUCCESS_PLAY_BILLING_ERROR
        is PurchaseErrorInfo.RevCatSuccessClientErrorOther -> UpgradeFailureReason.REV_CAT_SUCCESS_OTHER_ERROR
    }
    // The when above has no else, so as an expression it compiles only while it covers every
    // PurchaseErrorInfo subtype. A new subtype must be mapped there.
    builder.data(
        RwEventData.RwEventParam.UPGRADE_FAILURE_REASON,
        failureReason
    )

    // The billing, backend and RevenueCat errors are checked separately, so several can add
    // parameters to the same event. Known Play billing response codes map one to one, and any
    // other code is sent as OTHER. The raw debug message goes along as detail.
    errorInfo.billingError?.let {
        val playBillingErrorReason: PlayBillingErrorReason =
            when (it.responseCode) {
                BillingResponseCode.BILLING_UNAVAILABLE -> PlayBillingErrorReason.BILLING_UNAVAILABLE
                BillingResponseCode.DEVELOPER_ERROR -> PlayBillingErrorReason.DEVELOPER_ERROR
                BillingResponseCode.ERROR -> PlayBillingErrorReason.ERROR
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> PlayBillingErrorReason.FEATURE_NOT_SUPPORTED
                BillingResponseCode.ITEM_ALREADY_OWNED -> PlayBillingErrorReason.ITEM_ALREADY_OWNED
                BillingResponseCode.ITEM_NOT_OWNED -> PlayBillingErrorReason.ITEM_NOT_OWNED
                BillingResponseCode.ITEM_UNAVAILABLE -> PlayBillingErrorReason.ITEM_UNAVAILABLE
                BillingResponseCode.SERVICE_DISCONNECTED -> PlayBillingErrorReason.SERVICE_DISCONNECTED
                BillingResponseCode.SERVICE_TIMEOUT -> PlayBillingErrorReason.SERVICE_TIMEOUT
                BillingResponseCode.SERVICE_UNAVAILABLE -> PlayBillingErrorReason.SERVICE_UNAVAILABLE
                BillingResponseCode.USER_CANCELED -> PlayBillingErrorReason.USER_CANCELED
                BillingResponseCode.NETWORK_ERROR -> PlayBillingErrorReason.NETWORK_ERROR
                else -> PlayBillingErrorReason.OTHER
            }

        builder.data(
            RwEventData.RwEventParam.PLAY_BILLING_ERROR_REASON,
            playBillingErrorReason
        )
            .data(
                RwEventData.RwEventParam.PLAY_BILLING_ERROR_DETAIL,
                it.debugMessage
            )
    }

    errorInfo.backendError?.let {
        EventUtils.addParamsForError(
            builder,
            it
        )
    }

    errorInfo.revCatError?.let {
        builder.data(
            RwEventData.RwEventParam.REV_CAT_ERROR_CODE,
            it.code.code
        )
            .data(
                RwEventData.RwEventParam.REV_CAT_ERROR_DETAIL,
                it.message
            )
        // The extra detail is added only when the underlying message is non-null and non-empty.
        it.underlyingErrorMessage?.takeIf { !it.isEmpty() }?.let {
            builder.data(
                RwEventData.RwEventParam.REV_CAT_ERROR_EXTRA_DETAIL,
                it
            )
        }
    }


    // Only RevCatSuccessClientErrorOther carries details, and only SuccessNotAppliedOnBackend
    // carries a purchase.
    if (errorInfo is PurchaseErrorInfo.RevCatSuccessClientErrorOther) {
        builder.data(
            RwEventData.RwEventParam.ERROR_DETAILED_REASON,
            errorInfo.details
        )
    }
    // The purchase must be set here; a null one throws before the event is published.
    if (errorInfo is PurchaseErrorInfo.SuccessNotAppliedOnBackend) {
        builder.extraData(
            RwEventData.RwExtraData.PURCHASE,
            errorInfo.purchase!!
        )
    }

    // Uses the same getUserFriendlyErrorClassification as the dialog text, so the tracked class
    // matches the message shown. SUPPORT_INTERVENTION_NEEDED is recorded as
    // PURCHASED_BUT_NOT_APPLIED.
    builder.data(
        RwEventData.RwEventParam.UPGRADE_FAILURE_CLASSIFICATION,
        when (errorInfo.getUserFriendlyErrorClassification()) {
            PurchaseFailureReason.OFFLINE -> UpgradeFailureClassificaton.OFFLINE
            PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE -> UpgradeFailureClassificaton.NO_PERMISSION_TO_PURCHASE
            PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT -> UpgradeFailureClassificaton.PURCHASED_ON_OTHER_ACCOUNT
            PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED -> UpgradeFailureClassificaton.PURCHASED_BUT_NOT_APPLIED
            PurchaseFailureReason.USER_CANCELLED -> UpgradeFailureClassificaton.USER_CANCELLED
            PurchaseFailureReason.OTHER_ERROR -> UpgradeFailureClassificaton.OTHER_ERROR
        }
    )

    publishTrackingEvent(builder, source)
}

/**
 * Every upgrade event gets the page source added last, just before publishing; a null source is
 * sent as UNKNOWN.
 */
internal fun publishTrackingEvent(builder: TrackingEvent.Builder,
                                 source: UpgradePageSource?) {
    EventPublicationService.publish(
        builder.data(
            RwEventData.RwEventParam.UPGRADE_PAGE_SOURCE,
            source ?: UpgradePageSource.UNKNOWN
        )
    )
}

/**
 * The title is fixed and the message follows the user-facing classification. The screen finishes
 * when the dialog closes.
 */
internal fun showFailureAndExit(activity: Activity,
                               errorInfo: PurchaseErrorInfo) {
    showMessageAndExit(
        activity,
        R.string.accountUpgradeTitle,
        getUpgradeErrorMessage(errorInfo)
    )
}

/**
 * USER_CANCELLED and OTHER_ERROR both fall into the else branch and get the generic text.
 */
@StringRes
private fun getUpgradeErrorMessage(errorInfo: PurchaseErrorInfo): Int {
    // presented to customer
    return when (errorInfo.getUserFriendlyErrorClassification()) {
        PurchaseFailureReason.OFFLINE -> R.string.upgradeFailedOffline
        PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE -> R.string.upgradeFailedNoPurchasePermission
        PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT -> R.string.upgradeFailedAlreadyOwned
        PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED -> R.string.upgradeFailedNotApplied
        // Cancelled is handled differently - no alert dialog just dismiss the activity
        else -> R.string.upgradeFailedOther
    }
}

/**
 * Unlike showMessageAndExit, this dialog finishes nothing: the OK listener is empty, so the dialog
 * just closes and the calling activity stays.
 */
internal fun showNoPaywallWarning(activity: Activity, message: Int) {
    val builder: AlertDialog.Builder =
        AlertDialog.Builder(activity, R.style.RwAlertDialogTheme)
    builder.setMessage(message)
    builder.setNeutralButton(
        android.R.string.ok,
        DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
        })
    builder.show()
}

internal fun showSuccessAndExit(activity: Activity) {
    showMessageAndExit(
        activity,
        R.string.accountUpgradeTitle,
        R.string.accountUpgradeSucceeded
    )
}

/**
 * The title is optional and is skipped when null.
 */
private fun showMessageAndExit(
    activity: Activity,
    @StringRes title: Int?,
    @StringRes message: Int) {
    val builder: AlertDialog.Builder =
        AlertDialog.Builder(activity, R.style.RwAlertDialogTheme)
    if (title != null) {
        builder.setTitle(title)
    }
    builder.setMessage(message)
    builder.setNeutralButton(
        android.R.string.ok,
        DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> activity.finish() })
    // Finishing is also tied to dismissal, so a back press or a tap outside the dialog closes the
    // screen too, not only OK.
    builder.setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? -> activity.finish() })
    builder.show()
}

/**
 * Intent extra key for the page source, written by show and read in onCreate.
 */
private const val EXTRA_SOURCE_FOR_TRACKING: String = "Extra_Source_For_Tracking"

/**
 * Saved-state key that onSaveInstanceState sets to true; when it is present, onCreate skips the
 * launch.
 */
private const val EXTRA_SHOWN_ALREADY: String = "Extra_shown_already_flag"
