/*
 * Activity that sells the pro subscription through the Play store, offering a monthly and a yearly
 * product. onResume starts a product query if none are loaded, and refreshView sets the buttons
 * from the stored pro flag, the product prices and the user's eligibility. A button tap shows a
 * terms dialog, and confirming it makes upgradeToPro launch the purchase flow. The store reports
 * back through onActivityResult, which releases the shared purchase helper and passes the outcome
 * on to displayPlayResult. A success dialog then sends an unregistered user to registration or
 * closes the screen, and the flags isPurchWip, isQueryWip and upgradeInProg keep each step from
 * starting twice.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.billing.IabHelper;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.Locale;

public class RwPurchScreen extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "RwPurchScreen";

    //  Views//
    Toolbar toolbar = null;
    ImageButton btnHome;

    LinearLayout _btnMonthly;
    LinearLayout _btnYearly;
    TextView _txtMonthlyPrice;
    TextView _txtYearlyPrice;
    public ProgressDialog _progress;

    //  Data Members
    String _upgradeSku = null;
    boolean _isEligible = false;

    /**
     * Holds the last success or failure dialog shown after a store purchase result.
     */
    Dialog _currDialog = null;

    /**
     * Set when a purchase flow is launched and cleared only when the store result arrives in
     * onActivityResult. While it is set, refreshView keeps both buttons disabled.
     */
    boolean isPurchWip = false;
    /**
     * Prevents a second product query from starting while one from checkForProducts is still
     * running, and onQueryFinished clears it.
     */
    boolean isQueryWip = false;
    /**
     * Set while the terms dialog is open so repeated taps don't stack dialogs. The dialog's
     * buttons clear it, and so does finding the user already pro.
     */
    boolean upgradeInProg = false;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, RwPurchScreen.class);
        activity.startActivityForResult(intent, 10006);
    }

    /**
     * Any exception from dismiss is swallowed, so the result handlers that call this still go on
     * to show their dialogs.
     */
    public void dismissProgressSafely() {

        //  hack because we are getting crashes on this
        try {
            if (_progress != null) {
                _progress.dismiss();
            }
        } catch (Exception e) {
            //  don't care
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            //  register screen
            case 10004:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                } else {
                    refreshView();
                }
                break;

            //  play store purchase
            case 10001:
                // Both purchase flags are reset first so that the refreshView calls that follow
                // can enable the buttons again.
                isPurchWip = false;
                RwBilling.isPurchaseInProgress = false;

                dismissProgressSafely();

                IabHelper iabHelperPurchase = RwApp.current.iabHelperPurchase;
                if (iabHelperPurchase != null) {
                    // The shared helper is closed, disposed and its reference cleared before the
                    // purchase result is examined.
                    iabHelperPurchase.closePurchaseFlow();
                    iabHelperPurchase.dispose();
                    RwApp.current.iabHelperPurchase = null;
                } else {
                    RwLog.log("RwPurchScreen.onActivityResult", "IAB HELPER == NULL, resultCode: " + resultCode + ", data: " + data, 2);
                    //  this should not happen
                }


                //  Check the purchase result
                IabHelper.handlePurchaseResult(resultCode, data, (isSuccess, code) -> onHandlePurchaseResult(isSuccess, code));
                break;
        }
    }

    private void onHandlePurchaseResult(boolean isSuccess, int code) {

        RwLog.log("RwPurchScreen.onActivityResult", "onHandlePurchaseResult success: " + isSuccess + ", code: " + code, 2);
        try {
            // refreshView is guarded so that an exception there still lets the result dialog below
            // appear.
            refreshView();
        } catch (Exception e) {
            RwLog.log("RwPurchScreen.onActivityResult", "onHandlePurchaseResult exception: " + e.toString(), 0);
        }

        //  1 = user canceled the purchase flow
        if (code != 1) {
            displayPlayResult(isSuccess, code);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == btnHome) {
            finish();
        }

        // Each button passes its own product id, and the purchase starts only after the terms
        // dialog is confirmed.
        if (v == _btnMonthly) {
            upgradeToProDialog("android.pro.monthly.discount");
        }

        if (v == _btnYearly) {
            upgradeToProDialog("android.pro.yearly.discount");
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.account_purchase);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnHome = (ImageButton) findViewById(R.id.btnHome);
        btnHome.setOnClickListener(this);

        RwUser user =  RwApp.current.user;
        if (user != null)
        {
            _isEligible = user._isEligible && user._accountType == 0;
        }

        _btnMonthly = (LinearLayout) findViewById(R.id.btnMonthly);
        _btnMonthly.setOnClickListener(this);
        // Both buttons start disabled with empty prices, and refreshView enables each one once its
        // price is known.
        _btnMonthly.setEnabled(false);

        _txtMonthlyPrice = (TextView) findViewById(R.id.txtMonthlyPrice);
        _txtMonthlyPrice.setText("");

        _btnYearly = (LinearLayout) findViewById(R.id.btnYearly);
        _btnYearly.setOnClickListener(this);
        _btnYearly.setEnabled(false);

        _txtYearlyPrice = (TextView) findViewById(R.id.txtYearlyPrice);
        _txtYearlyPrice.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        checkForProducts();
        refreshView();
    }

    private void checkForProducts() {

        // A query starts only when no products are loaded and none is already running; otherwise
        // the view is just refreshed.
        if (!RwBilling.hasProducts() && !isQueryWip) {

            try {
                isQueryWip = true;
                RwBilling billing = new RwBilling();
                billing.getPlayPurchases((isQuerySuccess, isPurchase) -> onQueryFinished(isQuerySuccess, isPurchase));

            } catch (Exception e) {
                RwLog.log(TAG, "syncPurchases: ", e, 0);
            }
        } else {
            refreshView();
        }
    }

    private void onQueryFinished(boolean isSuccess, boolean isPurchase) {

        //  on play query finished
        //  async call back to update the UI
        isQueryWip = false;
        // The query callback can arrive after the user has left, so an activity that is finishing
        // is not updated.
        if (!isFinishing()) {
            refreshView();
        }
    }

    void refreshView() {

        // Pro status is read from preferences, which the login task and the billing code set, not
        // from the in-memory user.
        boolean isPro = RwPrefUtils.getIsPro();
        boolean isUpdating = isPro || isPurchWip;
        // States are checked in order. Pro status or a pending purchase disables both buttons.
        // Loaded products enable them for eligible users. With no products and no query running, a
        // connect error dialog appears. While a query runs nothing changes until onQueryFinished
        // calls back.
        if (isUpdating) {
            //  disable the purchase button
            _btnMonthly.setEnabled(false);
            _btnYearly.setEnabled(false);
        } else if (RwBilling.hasProducts()) {

            RwUser user = RwApp.current.user;
            if (user != null) {
                // Only an eligible user with account type 0 can buy. Each button is enabled only
                // if its own price is non-null, so a loaded monthly price with a null yearly one
                // enables just the monthly button.
                if (user._isEligible && user._accountType == 0) {

                    String mho = RwBilling._priceMonthly;
                    if (mho != null) {

                        _txtMonthlyPrice.setText(mho);
                        _btnMonthly.setEnabled(true);
                    }

                    String yr = RwBilling._priceYearly;
                    if (yr != null) {

                        _txtYearlyPrice.setText(yr);
                        _btnYearly.setEnabled(true);
                    }
                } else {

                    // An ineligible user gets an explanation only for eligibility -1 or -2, and
                    // the buttons stay disabled either way. These dialogs appear each time
                    // refreshView runs.
                    if (user._eligibility == -1) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
                        adb.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle));
                        String fmt = RwApp.current.getString(R.string.storeAccountExists);
                        // The message names the user's other account through _altUserName.
                        String msg = String.format(Locale.US, fmt, RwApp.current.user._altUserName);
                        adb.setMessage(msg);

                        adb.setNegativeButton(R.string.txtCancel, null);
                        AlertDialog dialog = adb.create();;
                        dialog.show();
                    }

                    if (user._eligibility == -2) {

                        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
                        adb.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle));
                        adb.setMessage(R.string.storeAccountActive);

                        adb.setNegativeButton(R.string.txtCancel, null);
                        AlertDialog dialog = adb.create();;
                        dialog.show();
                    }
                }
            }
        } else if (!RwBilling.isQueryInProgress) {

            //  the store can't be reached; cancel closes the screen.
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
            adb.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle));
            adb.setMessage(R.string.storeConnectError);

            adb.setNegativeButton(R.string.txtCancel, (d, s) -> onConnectErrorDismissed(d, s));
            AlertDialog dialog = adb.create();
            dialog.show();
        }
    }

    private void onConnectErrorDismissed(DialogInterface dialog, int which) {
        finish();
    }


    public void upgradeToPro(String sku) {

        // Because isPurchWip is checked and set inside the lock, at most one purchase flow is
        // launched until the store result clears it. A user who is already pro just gets a
        // refresh.
        synchronized (RwApp.current) {
            if (RwPrefUtils.getIsPro()) {
                refreshView();
            } else if (isPurchWip) {
                return;
            } else {

                isPurchWip = true;
                _btnMonthly.setEnabled(false);
                _btnYearly.setEnabled(false);


                _upgradeSku = sku;

                RwBilling billing = new RwBilling();
                billing.launchPurchaseFlow(RwPurchScreen.this, sku, (success, responseCode) -> onPurchaseFlowFinished(success, responseCode));
            }
        }
    }

    private void onPurchaseFlowFinished(boolean success, int responseCode) {

        // Only the billing flag is cleared here, and isPurchWip stays set. refreshView therefore
        // keeps the buttons disabled until onActivityResult receives the store result.
        RwBilling.isPurchaseInProgress = false;
        refreshView();
    }

    public void displayPlayResult(boolean isSuccess, int reqCode) {

        // Success is decided by the stored pro flag, and isSuccess only affects logging. For
        // example, isSuccess true with the flag still false and code 0 shows the failure dialog.
        boolean isPro = RwPrefUtils.getIsPro();
        if (isSuccess) {
            RwLog.log("RwPurchScreen.displayPlayResult", "isPRO: " + isPro + ", code: " + reqCode, 2);
        }

        if (isPro) {
            onUpgradePlaySucceeded();
        } else if (reqCode != 1) {
            onUpgradePlayFailed();
        } else {
            RwLog.log("RwPurchScreen.displayPlayResult", "isPRO: false, code: " + reqCode, 2);
        }
    }

    private void onUpgradePlayFailed() {

        dismissProgressSafely();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.accountUpgradeTitle);
        builder.setMessage(R.string.accountUpgradeFailed);
        builder.setNeutralButton(android.R.string.ok, null);

        builder.create();

        // The dialog is shown only while the activity is not finishing, so none is attached to a
        // closing screen.
        if (!isFinishing()) {
            _currDialog = builder.show();
        }
    }

    private void onUpgradePlaySucceeded() {

        dismissProgressSafely();

        //  report success
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.accountUpgradeTitle);
        builder.setMessage(R.string.accountUpgradeSucceeded);
        builder.setNeutralButton(android.R.string.ok, (d,w) -> onUpgradeSucceededOk(d,w));

        builder.create();

        if (!isFinishing()) {
            _currDialog = builder.show();
            // Outside taps are blocked so the dialog ends through the OK handler, which chooses
            // between registration and closing.
            _currDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void onUpgradeSucceededOk(DialogInterface dialog, int which) {

        // An unregistered user stays on this screen while registration opens, and a registered one
        // closes the screen.
        if (!RwApp.current.isRegistered()) {
            RwLog.log("RwPurchScreen", "onUpgradePlaySucceeded isRegistered == false", 2);
            dialog.dismiss();

            //  prompt the user to register
            RwRegisterScreen.register(RwPurchScreen.this);
        } else {
            RwLog.log("RwPurchScreen", "onUpgradePlaySucceeded isRegistered == true", 2);
            finish();
        }
    }

    public void upgradeToProDialog(String sku) {

        if (!upgradeInProg) {
            upgradeInProg = true;
            synchronized (RwApp.current) {

                if (RwPrefUtils.getIsPro() == false) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
                    adb.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle));

                    String szTerms1 = getString(R.string.terms1);
                    String szTerms2 = getString(R.string.terms2);
                    String szTerms3 = getString(R.string.terms3);
                    // The three terms strings are joined with a blank line between each.
                    String fmt = "%1$s\n\n%2$s\n\n%3$s";
                    String szMsg = String.format(Locale.getDefault(), fmt, szTerms1, szTerms2, szTerms3);
                    adb.setMessage(szMsg);

                    adb.setPositiveButton(R.string.txtOK, (d,w) -> onUpgradeConfirmed(sku, d, w));
                    adb.setNegativeButton(R.string.txtCancel, (d,w) -> onUpgradeCancelled(d,w));
                    adb.create();
                    AlertDialog showdialog = adb.show();
                    // Outside taps can't cancel the dialog, since that would bypass both button
                    // handlers that clear upgradeInProg.
                    showdialog.setCanceledOnTouchOutside(false);
                }
                else {
                    upgradeInProg = false;
                }
            }
        }
    }

    private void onUpgradeConfirmed(String sku, DialogInterface dialog, int which) {
        upgradeToPro(sku);
        // upgradeInProg is cleared only after upgradeToPro returns. From then on isPurchWip blocks
        // repeat launches until the store result arrives.
        upgradeInProg = false;
    }

    private void onUpgradeCancelled(DialogInterface dialog, int which) {

        upgradeInProg = false;
    }
}
