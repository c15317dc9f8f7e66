package com.talmeza.android.ui.account

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.talmeza.android.R
import com.talmeza.android.billing.BillingPurchaseManager.PurchaseErrorInfo
import com.talmeza.android.billing.BillingPurchaseManager.PurchaseErrorInfo.PurchaseFailureReason
import com.talmeza.android.tracking.EventUtils
import com.talmeza.android.tracking.RwEventData
import com.talmeza.android.tracking.RwEventData.PlayBillingErrorReason
import com.talmeza.android.tracking.RwEventData.UpgradeFailureClassificaton
import com.talmeza.android.tracking.RwEventData.UpgradeFailureReason
import com.talmeza.android.tracking.RwEventData.UpgradePageSource

/**
 * The Purchase is attached as extra data, not as an event param.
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
    builder.data(
        RwEventData.RwEventParam.UPGRADE_FAILURE_REASON,
        failureReason
    )

    // The billing, backend and RevCat error parts are each optional and may appear together; each
    // adds only its own params.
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
        // An empty underlying message is skipped, so the extra-detail param only appears when it
        // has text.
        it.underlyingErrorMessage?.takeIf { !it.isEmpty() }?.let {
            builder.data(
                RwEventData.RwEventParam.REV_CAT_ERROR_EXTRA_DETAIL,
                it
            )
        }
    }


    if (errorInfo is PurchaseErrorInfo.RevCatSuccessClientErrorOther) {
        builder.data(
            RwEventData.RwEventParam.ERROR_DETAILED_REASON,
            errorInfo.details
        )
    }
    if (errorInfo is PurchaseErrorInfo.SuccessNotAppliedOnBackend) {
        // For this case the purchase must be present; a null purchase throws here.
        builder.extraData(
            RwEventData.RwExtraData.PURCHASE,
            errorInfo.purchase!!
        )
    }

    // This when has no else, so a new PurchaseFailureReason value must be mapped here before this
    // compiles.
    builder.data(
        RwEventData.RwEventParam.UPGRADE_FAILURE_CLASSIFICATION,
        when (errorInfo.userFriendlyErrorClassification) {
            PurchaseFailureReason.OFFLINE -> UpgradeFailureClassificaton.OFFLINE
            PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE -> UpgradeFailureClassificaton.NO_PERMISSION_TO_PURCHASE
            PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT -> UpgradeFailureClassificaton.PURCHASED_ON_OTHER_ACCOUNT
            // Support-intervention failures are reported under the PURCHASED_BUT_NOT_APPLIED
            // classification.
            PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED -> UpgradeFailureClassificaton.PURCHASED_BUT_NOT_APPLIED
            PurchaseFailureReason.USER_CANCELLED -> UpgradeFailureClassificaton.USER_CANCELLED
            PurchaseFailureReason.OTHER_ERROR -> UpgradeFailureClassificaton.OTHER_ERROR
        }
    )

    publishTrackingEvent(builder, source)
}

/**
 * Every upgrade event gets the page source added last, just before publishing; the source may be
 * null.
 */
internal fun publishTrackingEvent(builder: TrackingEvent.Builder,
                                 source: UpgradePageSource?) {
    EventPublicationService.publish(
        builder.data(
            RwEventData.RwEventParam.UPGRADE_PAGE_SOURCE,
            source
        )
    )
}

internal fun showFailureAndExit(activity: Activity,
                               errorInfo: PurchaseErrorInfo) {
    showMessageAndExit(
        activity,
        R.string.accountUpgradeTitle,
        getUpgradeErrorMessage(errorInfo)
    )
}

@StringRes
private fun getUpgradeErrorMessage(errorInfo: PurchaseErrorInfo): Int {
    // presented to customer
    return when (errorInfo.userFriendlyErrorClassification) {
        PurchaseFailureReason.OFFLINE -> R.string.upgradeFailedOffline
        PurchaseFailureReason.NO_PERMISSION_TO_PURCHASE -> R.string.upgradeFailedNoPurchasePermission
        PurchaseFailureReason.PURCHASED_ON_OTHER_ACCOUNT -> R.string.upgradeFailedAlreadyOwned
        PurchaseFailureReason.SUPPORT_INTERVENTION_NEEDED -> R.string.upgradeFailedNotApplied
        // Cancelled is handled differently - no alert dialog just dismiss the activity
        else -> R.string.upgradeFailedOther
    }
}

/**
 * Unlike showMessageAndExit, OK only dismisses the dialog and the activity stays open.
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
 * Closing the dialog in any way, by OK, back or an outside tap, finishes the activity.
 */
private fun showMessageAndExit(
    activity: Activity,
    @StringRes title: Int?,
    @StringRes message: Int) {
    val builder: AlertDialog.Builder =
        AlertDialog.Builder(activity, R.style.RwAlertDialogTheme)
    // A null title shows the message on its own.
    if (title != null) {
        builder.setTitle(title)
    }
    builder.setMessage(message)
    builder.setNeutralButton(
        android.R.string.ok,
        DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> activity.finish() })
    builder.setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? -> activity.finish() })
    builder.show()
}

private const val EXTRA_SOURCE_FOR_TRACKING: String = "Extra_Source_For_Tracking"

private const val EXTRA_SHOWN_ALREADY: String = "Extra_shown_already_flag"
