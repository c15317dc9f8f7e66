/*
 * Shows a subscription upgrade page with a monthly and a yearly plan, sends a tracking event for
 * each button tap and outcome, and starts a store purchase for the chosen plan. onCreate reads the
 * page source from the launching intent, installs a purchase callback on the app-wide billing
 * object and wires the views; refreshView, run on every resume, uses the pro flag, the loaded
 * products and the current user's eligibility to enable the buttons and fill in prices or to show
 * an alert instead. A purchase runs upgradeToProDialog, then launchBillingFlow, and its outcome
 * returns through the callback, which acts only while the persisted subscription-in-progress flag
 * is set. That flag, upgradeInProg and isPurchWip together stop a second purchase from starting
 * while one is pending.
 */
package com.talmeza.android.ui.account

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.TextView.BufferType

import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.material.button.MaterialButton
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.solviren.android.common.util.PackageUtil
import com.talmeza.android.R
import com.talmeza.android.RwApp
import com.talmeza.android.RwConstants
import com.talmeza.android.billingNew.ProductOffering
import com.talmeza.android.billingNew.RwBillingNew
import com.talmeza.android.data.RwLog
import com.talmeza.android.tracking.EventUtils
import com.talmeza.android.tracking.RwEventData.PlayBillingErrorReason
import com.talmeza.android.tracking.RwEventData.RwEventAction
import com.talmeza.android.tracking.RwEventData.RwEventParam
import com.talmeza.android.tracking.RwEventData.RwExtraData
import com.talmeza.android.tracking.RwEventData.SubscriptionType
import com.talmeza.android.tracking.RwEventData.UpgradeAlertType
import com.talmeza.android.tracking.RwEventData.UpgradeFailureReason
import com.talmeza.android.tracking.RwEventData.UpgradePageSource
import com.talmeza.android.ui.RwHome
import com.talmeza.android.utils.RwPrefUtils

import java.util.Locale

/**
 * Activity for the upgrade page; start it through show so the page-source extra is present,
 * otherwise every event from this screen is tagged UNKNOWN.
 */
@StabilityInferred(parameters = 0)
class RwPurchaseScreen : AppCompatActivity() {

    /**
     * Log tag passed to RwLog from this screen.
     */
    val TAG = "RwPurchaseScreen"

    /**
     * Where the page was opened from; publishTrackingEvent attaches it to every event, and
     * onDestroy checks it for the onboarding case.
     */
    private lateinit var mSource: UpgradePageSource
    private lateinit var btnMonthly: MaterialButton
    private lateinit var btnYearly: MaterialButton
    private lateinit var btnUpgradeToPro: MaterialButton
    private lateinit var tvBestValue: TextView
    private lateinit var tvTermsUse: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var tvTalmeZa: TextView
    private lateinit var btnClose: ImageView

    /**
     * Yearly is the default; the flag picks the product id and the SUBSCRIPTION_TYPE value on
     * events, and only selectYearlyButton changes it.
     */
    private var isYearlySelected = true

    /**
     * Dismissed through dismissProgressSafely before either result dialog is shown.
     */
    var progress: AlertDialog? = null
    /**
     * Holds the last result dialog opened by onUpgradePlayFailed or onUpgradePlaySucceeded.
     */
    var currentDialog: Dialog? = null

    /**
     * Set while upgradeToProDialog is running so a repeated call returns early; it is cleared once
     * launchBillingFlow returns, not when the purchase finishes.
     */
    var upgradeInProg = false
    /**
     * Stays true from a successful launch until the callback reports success or error; while it is
     * true, refreshView keeps every control disabled and launchBillingFlow refuses to start again.
     */
    var isPurchWip = false // variable for prevention of concurrent billing

    /**
     * App-wide billing instance; this activity installs its own purchase callback on it.
     */
    private lateinit var rwBillingNew: RwBillingNew

    /**
     * Holds the raw value 8 until onCreate converts it to pixels; selectYearlyButton uses it as
     * the best-value badge padding.
     */
    private var padding8dp = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to UNKNOWN when there are no extras or the value is not an UpgradePageSource;
        // it must be set before the first publishTrackingEvent, because reading the lateinit field
        // earlier would throw.
        mSource = intent.extras?.getSerializable(EXTRA_SOURCE_FOR_TRACKING) as? UpgradePageSource ?: UpgradePageSource.UNKNOWN
        publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_FULL_PAGE_SHOWN))

        setContentView(R.layout.account_purchase)

        // Assigning replaces any callback set earlier on the shared object, so results go to the
        // activity that assigned last.
        rwBillingNew = RwApp.current.billingNew
        rwBillingNew.purchCallback = object: RwBillingNew.RwPurchCallback {

            @MainThread
            override fun onUpgradedSuccess(productOffering: ProductOffering, purchase: Purchase) {
                // Results are accepted only while the persisted flag set by upgradeToProDialog is
                // true; a result arriving without that flag is dropped and no event or dialog
                // follows.
                if (!RwPrefUtils.getIsSubInProgress()) {
                    return
                }
                isPurchWip = false
                // Both in-progress markers are cleared before the dialog, so the next refreshView
                // can enable the controls again.
                RwPrefUtils.setIsSubInProgress(false)

                recordUpgradeSuccess(productOffering, purchase)
                onUpgradePlaySucceeded()
            }

            @MainThread
            override fun onUpgradeError(errorInfo: RwBillingNew.PurchaseErrorInfo) {
                if (!RwPrefUtils.getIsSubInProgress()) {
                    return
                }
                isPurchWip = false
                RwPrefUtils.setIsSubInProgress(false)

                recordUpgradeFailure(errorInfo)

                // The already-owned message is used only when the Play response code is
                // ITEM_ALREADY_OWNED; a null playError, as with backend or state errors, gives the
                // generic failure text.
                onUpgradePlayFailed(errorInfo.playError?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            }
        }

        btnMonthly = findViewById(R.id.monthly_btn)
        btnYearly = findViewById(R.id.yearly_btn)
        btnUpgradeToPro = findViewById(R.id.btn_upgrade)
        tvBestValue = findViewById(R.id.best_value_tv)
        tvTermsUse = findViewById(R.id.termsUse_tv)
        tvPrivacy = findViewById(R.id.privacy_tv)
        btnClose = findViewById(R.id.btn_close)
        tvTalmeZa = findViewById(R.id.talmeza_tv)

        // Enables the controls and, through selectYearlyButton(true), preselects yearly and sets
        // the upgrade button label.
        setButtonsEnabled(true)
        // The text is stored as SPANNABLE so that getText can be cast to Spannable; characters 0
        // to 11 are then colored black, so the string must have at least 11 characters or setSpan
        // throws.
        tvTalmeZa.setText(getString(R.string.talmeZa), TextView.BufferType.SPANNABLE)
        val spannable = tvTalmeZa.getText() as Spannable
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.black)), 0,
            11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        btnMonthly.setOnClickListener {
            publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_MONTHLY_SELECTED))
            selectYearlyButton(false)
        }

        btnYearly.setOnClickListener {
            publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_YEARLY_SELECTED))
            selectYearlyButton(true)
        }

        btnClose.setOnClickListener {
            publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_CLOSE_BUTTON_CLICKED))
            // Opens home before finishing, so closing never leaves the user on a blank back stack
            // from this page.
            RwHome.show(this, false)
            finish()
        }

        tvTermsUse.setOnClickListener {
            publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_TERMS_BUTTON_CLICKED))
            // Opens the terms page with an ACTION_VIEW intent, passing the missing-browser message
            // to the helper for its error case.
            PackageUtil.launchIntentIfSafeWithErrorMessage(
                this,
                Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.termsOfUseURL)),
                getString(R.string.missingBrowserError)
            )
        }
        tvPrivacy.setOnClickListener {
            publishTrackingEvent(TrackingEvent.Builder(RwEventAction.UPGRADE_PRIVACY_BUTTON_CLICKED))
            PackageUtil.launchIntentIfSafeWithErrorMessage(
                this,
                Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.privacyPolicyUrl)),
                getString(R.string.missingBrowserError)
            )
        }

        btnUpgradeToPro.setOnClickListener {
            // Product id for the current selection; these ids must match the products set up in
            // the store.
            val productId =
                if (isYearlySelected) "android.pro.yearly.discount" else "android.pro.monthly.discount"
            publishTrackingEvent(
                TrackingEvent.Builder(RwEventAction.UPGRADE_TO_PRO_CLICKED)
                    .data(RwEventParam.SUBSCRIPTION_TYPE, if (isYearlySelected) SubscriptionType.YEARLY else SubscriptionType.MONTHLY)
            )
            // The event records the selection at tap time; the purchase itself starts in
            // upgradeToProDialog.
            upgradeToProDialog(productId)
        }

        // Adding 0.5 before truncating rounds to the nearest pixel; for example, density 2.75
        // gives 8 × 2.75 + 0.5 = 22.5, which becomes 22 px.
        padding8dp =
            (8 * resources.displayMetrics.density + 0.5f).toInt() // converting 8dp into pixels

    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, so returning from the store sheet or another screen re-checks pro
        // status, products and eligibility.
        refreshView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches the callback from the shared billing object so later results do not reach a
        // destroyed activity.
        rwBillingNew.purchCallback = null

        // when opened from onboarding, reload the route and the map
        if (mSource == UpgradePageSource.ONBOARDING) {
            // When the page came from onboarding, leaving it reloads the event route and sets up
            // the map.
            RwApp.current.loadEventRouteChanged()
            RwApp.current.initMap()
        }
    }

    private fun launchBillingFlow(productId: String) {

        // The null case is only logged; the synchronized block below then uses RwApp.current as
        // its lock.
        if (RwApp.current == null) RwLog.log(
            TAG,
            "Unexpected RwApp.current == null launching billing flow",
            0
        )

        // Uses the same lock as upgradeToProDialog, which calls this method while holding it; JVM
        // monitors are reentrant, so the same thread takes it again without blocking.
        synchronized(RwApp.current) {
            // A pro user or a pending purchase makes this a no-op, which protects against double
            // launches.
            if (RwPrefUtils.getIsPro() || isPurchWip)
                return
            isPurchWip = true

            // Controls are disabled before the launch so a second tap cannot start another flow.
            setButtonsEnabled(false)

            // Launch purchase flow; the result arrives through the purchase callback
            if (rwBillingNew.launchBillingFlow(this, productId) == Int.MIN_VALUE) {
                RwPrefUtils.setIsSubInProgress(false)
                upgradeInProg = false
                isPurchWip = false

                publishTrackingEvent(
                    TrackingEvent.Builder(RwEventAction.UPGRADE_FAILED)
                        .data(RwEventParam.UPGRADE_FAILURE_REASON, UpgradeFailureReason.BILLING_CLIENT_NOT_READY)
                        .data(
                            RwEventParam.SUBSCRIPTION_TYPE,
                            if (isYearlySelected) SubscriptionType.YEARLY else SubscriptionType.MONTHLY
                        )
                )
                onUpgradePlayFailed()
            }
            // After a normal launch isPurchWip is true, so this only keeps the controls disabled;
            // after the not-ready path it re-evaluates the page.
            refreshView()
        }
    }

    /**
     * With the default false, the generic failure message is shown.
     */
    private fun onUpgradePlayFailed(alreadyOwned: Boolean = false) {
        dismissProgressSafely()

        val dialog = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
        dialog.setTitle(R.string.accountUpgradeTitle)

        if (alreadyOwned)
            dialog.setMessage(R.string.itemAlreadyOwned)
        else
            dialog.setMessage(R.string.accountUpgradeFailed)

        dialog.setNeutralButton(android.R.string.ok, null)

        dialog.create()

        // Not showing on a finishing activity avoids attaching a window to an activity that is
        // going away.
        if (!isFinishing) {
            currentDialog = dialog.show()
        }
    }

    private fun onUpgradePlaySucceeded() {
        dismissProgressSafely()

        val dialog = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
        dialog.setTitle(R.string.accountUpgradeTitle)
        dialog.setMessage(R.string.accountUpgradeSucceeded)

        // Pressing OK logs whether the user is registered and then closes the page.
        dialog.setNeutralButton(
            android.R.string.ok,
        ) { _: DialogInterface?, _: Int ->

            if (!RwApp.current.isRegistered) {
                RwLog.log(TAG, "onUpgradePlaySucceeded user not registered", 0)
            } else {
                RwLog.log(TAG, "onUpgradePlaySucceeded isRegistered == true", Log.VERBOSE)
            }

            finish()
        }

        dialog.create()

        if (!isFinishing) {
            currentDialog = dialog.show()
            // Outside taps do not dismiss the dialog, so the user has to press OK, which finishes
            // the activity.
            currentDialog!!.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Every event from this screen passes through here and gets the page source and free-trial
     * availability for both plans; a missing offering counts as no free trial.
     */
    private fun publishTrackingEvent(eventBuilder: TrackingEvent.Builder) {
        EventPublicationService.publish(
            eventBuilder
                .data(RwEventParam.UPGRADE_PAGE_SOURCE, mSource)
                .data(RwEventParam.MONTHLY_FREE_TRIAL_AVAILABLE, RwBillingNew.monthlyProductOffering?.hasFreeTrial() ?: false)
                .data(RwEventParam.YEARLY_FREE_TRIAL_AVAILABLE, RwBillingNew.yearlyProductOffering?.hasFreeTrial() ?: false)
        )
    }

    private fun recordUpgradeFailure(info: RwBillingNew.PurchaseErrorInfo) {
        // The when is an expression without else, so it must cover every PurchaseErrorInfo
        // subtype; adding a subtype needs a new branch here or the code will not compile.
        val eventBuilder = TrackingEvent.Builder(RwEventAction.UPGRADE_FAILED)
            .data(
                RwEventParam.UPGRADE_FAILURE_REASON,
                when (info) {
                    is RwBillingNew.PurchaseErrorInfo.BadApplicationState -> UpgradeFailureReason.BAD_APPLICATION_STATE
                    is RwBillingNew.PurchaseErrorInfo.MalformedPurchases -> UpgradeFailureReason.PLAY_BILLING_MALFORMED_PURCHASES
                    is RwBillingNew.PurchaseErrorInfo.NoPurchases -> UpgradeFailureReason.PLAY_BILLING_NO_PURCHASES
                    is RwBillingNew.PurchaseErrorInfo.EmptyPurchasesList -> UpgradeFailureReason.PLAY_BILLING_EMPTY_PURCHASES
                    is RwBillingNew.PurchaseErrorInfo.PlayError -> UpgradeFailureReason.PLAY_BILLING_ERROR
                    is RwBillingNew.PurchaseErrorInfo.SuccessNotAppliedOnBackend -> UpgradeFailureReason.SUCCESS_NOT_APPLIED
                }
            )

        // Only errors that carry a Play result add these fields; response codes not listed, such
        // as OK, are reported as OTHER, along with the debug message.
        info.playError?.let {
            eventBuilder.data(
                RwEventParam.PLAY_BILLING_ERROR_REASON,
                when (it.responseCode) {
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> PlayBillingErrorReason.SERVICE_TIMEOUT
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> PlayBillingErrorReason.FEATURE_NOT_SUPPORTED
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> PlayBillingErrorReason.SERVICE_DISCONNECTED
                    BillingClient.BillingResponseCode.USER_CANCELED -> PlayBillingErrorReason.USER_CANCELED
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> PlayBillingErrorReason.SERVICE_UNAVAILABLE
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> PlayBillingErrorReason.BILLING_UNAVAILABLE
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> PlayBillingErrorReason.ITEM_UNAVAILABLE
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> PlayBillingErrorReason.DEVELOPER_ERROR
                    BillingClient.BillingResponseCode.ERROR -> PlayBillingErrorReason.ERROR
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PlayBillingErrorReason.ITEM_ALREADY_OWNED
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> PlayBillingErrorReason.ITEM_NOT_OWNED
                    else -> PlayBillingErrorReason.OTHER
                }
            ).data(
                RwEventParam.PLAY_BILLING_ERROR_DETAIL,
                it.debugMessage
            )
        }

        // Backend error details are added by EventUtils when the error carries them.
        info.backendError?.let {
            EventUtils.addParamsForError(eventBuilder, it)
        }

        // Uses the selection at the time of the result; the controls stay disabled during a
        // purchase, so it matches the plan that was launched.
        eventBuilder.data(
            RwEventParam.SUBSCRIPTION_TYPE,
            if (isYearlySelected) SubscriptionType.YEARLY else SubscriptionType.MONTHLY
        )

        // Only the bad-state case has a details string to report.
        if (info is RwBillingNew.PurchaseErrorInfo.BadApplicationState) {
            eventBuilder.data(RwEventParam.ERROR_DETAILED_REASON, info.details)
        }

        if (info is RwBillingNew.PurchaseErrorInfo.SuccessNotAppliedOnBackend) {
            // For this subtype both purchase and productOffering are expected to be present; a
            // null value throws here.
            eventBuilder.extraData(RwExtraData.PURCHASE, info.purchase!!)
                .extraData(RwExtraData.PRODUCT_OFFERING, info.productOffering!!)
        }

        publishTrackingEvent(eventBuilder)
    }

    /**
     * Records a success with the purchase and offering objects attached as extra data rather than
     * as plain parameters.
     */
    private fun recordUpgradeSuccess(productOffering: ProductOffering, purchase: Purchase) {
        publishTrackingEvent(
            TrackingEvent.Builder(RwEventAction.UPGRADE_SUCCEEDED)
                .data(RwEventParam.SUBSCRIPTION_TYPE, if (isYearlySelected) SubscriptionType.YEARLY else SubscriptionType.MONTHLY)
                .extraData(RwExtraData.PRODUCT_OFFERING, productOffering)
                .extraData(RwExtraData.PURCHASE, purchase)
        )
    }

    private fun refreshView() {

        // A pro user or a pending purchase disables everything and skips every alert below.
        if (RwPrefUtils.getIsPro() || isPurchWip) {
            setButtonsEnabled(false)
            return
        }

        RwBillingNew.recordPurchasePayload()

        if (RwBillingNew.hasProducts()) {
            // Without a user, the method returns and the controls keep whatever state they had.
            val user = RwApp.current.user ?: return
            if (user._isEligible) {
                when (user._accountType) {
                    // Account type 0 is the normal upgrade case; other values that match no branch
                    // leave the controls as they are.
                    0 -> {
                        setButtonsEnabled(true)

                        // The !! relies on hasProducts() meaning both offerings are loaded; a null
                        // offering throws here.
                        btnMonthly.setText(
                            getString(R.string.subscribeMonthly)
                                    + "\n" + RwBillingNew.monthlyProductOffering!!.formattedPrice + "/" + getString(
                                R.string.month
                            ), BufferType.SPANNABLE
                        )
                        // The price part runs from just after the label and newline to the end;
                        // for a 17-character label, bold and 1.2× size cover index 18 onward.
                        var spannable = btnMonthly.getText() as Spannable
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            (getString(R.string.subscribeMonthly) + "\n").length,
                            btnMonthly.getText().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            RelativeSizeSpan(1.2f),
                            (getString(R.string.subscribeMonthly) + "\n").length,
                            btnMonthly.getText().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )

                        btnYearly.setText(
                            getString(R.string.subscribeYearly)
                                    + "\n" + RwBillingNew.yearlyProductOffering!!.formattedPrice + "/" + getString(
                                R.string.year
                            )
                            , BufferType.SPANNABLE
                        )
                        spannable = btnYearly.getText() as Spannable
                        spannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            (getString(R.string.subscribeYearly) + "\n").length,
                            btnYearly.getText().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        spannable.setSpan(
                            RelativeSizeSpan(1.2f),
                            (getString(R.string.subscribeYearly) + "\n").length,
                            btnYearly.getText().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                    // The buttons stay disabled and this alert is shown again on every resume
                    // while the account stays in this state.
                    1 -> { // Flex is Expired
                        setButtonsEnabled(false)

                        publishTrackingEvent(
                            TrackingEvent.Builder(RwEventAction.UPGRADE_ALERT_SHOWN)
                                .data(RwEventParam.UPGRADE_ALERT_TYPE, UpgradeAlertType.LINKED_TO_EXPIRED_FLEX)
                        )

                        val title = getString(R.string.expireSubTitle)
                        val message = getString(R.string.expiredSubMessage)

                        val builder = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
                        builder.setTitle(title)
                        builder.setMessage(message)
                        builder.setNeutralButton(android.R.string.ok, null)
                        builder.create()
                        builder.show()
                    }
                }
            } else {
                // Eligibility -1 means another account already holds pro, and -2 means this
                // account is already pro; other values show nothing.
                if (user._eligibility == -1) {
                    publishTrackingEvent(
                        TrackingEvent.Builder(RwEventAction.UPGRADE_ALERT_SHOWN)
                            .data(RwEventParam.UPGRADE_ALERT_TYPE, UpgradeAlertType.ALTERNATE_ACCOUNT_HAS_PRO)
                    )

                    val dialog = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
                    dialog.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle))
                    val `is` = RwApp.current.getString(R.string.storeAccountExists)
                    // Puts the alternate user name into the template, using Locale.US formatting.
                    val message = String.format(Locale.US, `is`, RwApp.current.user._altUserName)
                    dialog.setMessage(message)
                    dialog.setNegativeButton(R.string.txtCancel, null)
                    dialog.create()
                    dialog.show()
                }
                if (user._eligibility == -2) {
                    publishTrackingEvent(
                        TrackingEvent.Builder(RwEventAction.UPGRADE_ALERT_SHOWN)
                            .data(RwEventParam.UPGRADE_ALERT_TYPE, UpgradeAlertType.ALREADY_PRO)
                    )

                    val dialog = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
                    dialog.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle))
                    dialog.setMessage(R.string.storeAccountActive)

                    dialog.setNegativeButton(R.string.txtCancel, null)

                    dialog.create()
                    dialog.show()
                }
            }
        } else if (!RwBillingNew.fetchingProductsInProgress) {
            publishTrackingEvent(
                TrackingEvent.Builder(RwEventAction.UPGRADE_ALERT_SHOWN)
                    .data(RwEventParam.UPGRADE_ALERT_TYPE, UpgradeAlertType.STORE_UNAVAILABLE)
            )

            val dialog = AlertDialog.Builder(this, R.style.RwAlertDialogTheme)
            dialog.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle))
            dialog.setMessage(R.string.storeConnectError)

            // Cancel opens home but leaves this activity on the stack.
            dialog.setNegativeButton(R.string.txtCancel) { _: DialogInterface?, _: Int ->
                startActivity(Intent(this, RwHome::class.java))
            }
            dialog.create()
            dialog.show()
        }
    }

    /**
     * Marks the yearly (true) or monthly (false) plan as chosen through stroke colors, the
     * best-value badge background and the upgrade button label.
     */
    private fun selectYearlyButton(isSelected: Boolean) {

        // The badge uses the enabled shape only when yearly is selected.
        val background: Int
        val strokeForMonthly: Int
        val strokeForYearly: Int
        if (isSelected) { // Yearly selected
            background = R.drawable.shape_sub_btn_enabled
            strokeForMonthly = R.color.greyStroke
            strokeForYearly = R.color.colorPrimary
        } else {
            background = R.drawable.shape_sub_btn_disable
            strokeForMonthly = R.color.colorPrimary
            strokeForYearly = R.color.greyStroke
        }

        isYearlySelected = isSelected
        btnMonthly.setStrokeColorResource(strokeForMonthly)
        btnYearly.setStrokeColorResource(strokeForYearly)
        tvBestValue.setBackgroundResource(background)
        // The padding is set again after the background change, since a new background drawable
        // can bring its own padding.
        tvBestValue.setPadding(padding8dp, padding8dp, padding8dp, padding8dp)
        // The label offers a free trial only when the selected plan's offering has one; a missing
        // offering gives the normal upgrade label.
        btnUpgradeToPro.setText(
            if (if (isYearlySelected) RwBillingNew.yearlyProductOffering?.hasFreeTrial()
                    ?: false
                else RwBillingNew.monthlyProductOffering?.hasFreeTrial() ?: false
            )
                R.string.txtUpgradeFreeTrial
            else R.string.txtUpgradeToPro
        )
    }

    /**
     * Enabling always calls selectYearlyButton(true), so each time refreshView enables the
     * controls the selection goes back to yearly.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        if (enabled) {
            btnMonthly.isEnabled = true
            btnYearly.isEnabled = true
            tvBestValue.isEnabled = true
            tvTermsUse.isEnabled = true
            tvPrivacy.isEnabled = true
            btnUpgradeToPro.isEnabled = true
            selectYearlyButton(true)
        } else {
            btnMonthly.isEnabled = false
            btnYearly.isEnabled = false
            tvBestValue.isEnabled = false
            tvTermsUse.isEnabled = false
            tvPrivacy.isEnabled = false
            btnUpgradeToPro.isEnabled = false
        }
    }

    /**
     * The persisted flag is set first, before the re-entry check, so that the callback accepts the
     * result of the flow about to start.
     */
    private fun upgradeToProDialog(productId: String) {

        RwPrefUtils.setIsSubInProgress(true)

        if (upgradeInProg) {
            return
        }

        upgradeInProg = true

        // Already being pro counts as a failure: the flags are cleared, ALREADY_PRO is tracked and
        // the generic failure dialog appears.
        synchronized(RwApp.current) {
            if (RwPrefUtils.getIsPro()) {
                RwPrefUtils.setIsSubInProgress(false)
                upgradeInProg = false

                publishTrackingEvent(
                    TrackingEvent.Builder(RwEventAction.UPGRADE_FAILED)
                        .data(RwEventParam.UPGRADE_FAILURE_REASON, UpgradeFailureReason.ALREADY_PRO)
                        .data(
                            RwEventParam.SUBSCRIPTION_TYPE,
                            if (isYearlySelected) SubscriptionType.YEARLY else SubscriptionType.MONTHLY
                        )
                )
                onUpgradePlayFailed()
            } else {
                launchBillingFlow(productId)
                // Cleared as soon as the launch returns; from here the pending purchase is guarded
                // by isPurchWip.
                upgradeInProg = false
            }
        }
    }

    /**
     * Any exception from dismiss is swallowed, so callers can use this whatever state the dialog
     * is in.
     */
    @MainThread
    fun dismissProgressSafely() {
        try {
            progress?.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For this request code, a RESULT_OK result closes the page and any other result refreshes
        // it.
        if (requestCode == 10004) {
            if (resultCode == RESULT_OK) {
                finish()
            } else {
                refreshView()
            }
        }
    }

    companion object {

        /**
         * Intent extra key that show writes and onCreate reads.
         */
        private const val EXTRA_SOURCE_FOR_TRACKING = "Extra_Source_For_Tracking"

        /**
         * Entry point for opening the page; the source is passed as a Serializable extra and read
         * back in onCreate.
         */
        fun show(activity: Activity, pageSource: UpgradePageSource) {
            val intent = Intent(activity, RwPurchaseScreen::class.java)
            intent.putExtra(EXTRA_SOURCE_FOR_TRACKING, pageSource)
            activity.startActivity(intent)
        }
    }
}
