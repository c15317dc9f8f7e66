/*
 * Activity that shows the current account's name, pro badge, account type and subscription expiry,
 * with buttons to upgrade, manage the subscription, log out and restore purchases. refreshView
 * draws the screen in two passes: a local pass from preferences, RwApp.current.user and the
 * billing active purchase, then a remote user-data refresh behind a progress dialog that repeats
 * the local pass on success. onResume also fetches server subscription info, copies its expiry and
 * renewal flag into the active purchase and redraws. The restore callback registered in onCreate
 * handles results started by refreshReceipt. Both paths share the one progress field, which
 * dismissProgressSafely clears.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.billingNew.RwBillingNew;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctSubInfo;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

/**
 * One listener serves every button; onClick tells them apart by comparing the clicked view with
 * each stored field.
 */
public class RwProfileScreen extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "RwProfileScreen";

	Button btnLogout;
	Button btnUpgrade;
	ImageButton btnHome;
	Button btnUpgradeAccount;
	Button btnManage;
	Button btnRefreshReceipt;

	ImageView imgUser;
	TextView lblUserName;
	TextView lblAccountType;
	TextView lblExpiry;

	/**
	 * Only refreshCommands sets this to true and nothing here sets it back, so once eligible the
	 * screen stays eligible until it is recreated.
	 */
	boolean isEligible = false;
	/**
	 * Holds the logout confirmation or upgrade-information dialog so onDestroy can dismiss it;
	 * restore-result dialogs are not stored here.
	 */
	Dialog currDialog;
	/**
	 * Shared by refreshReceipt and refreshViewRemote; refreshViewRemote only creates a dialog when
	 * this is null, so an existing one is reused.
	 */
	ProgressDialog progress;

	/**
	 * Set to the server's purchase on each successful sub-info reply, which may be null.
	 */
	RwPurchase freshSub;

	private RwBillingNew rwBillingNew;

	public static void show(Activity activity) {
		activity.startActivity(new Intent(activity, RwProfileScreen.class));
	}

	/**
	 * The field is cleared only when the dialog was still showing, and any exception from
	 * isShowing or dismiss is ignored.
	 */
	public void dismissProgressSafely() {
		if (progress != null) {
			try {
				if (progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * The dialog itself does nothing until a button is pressed; only Yes logs the user out, and
	 * both buttons publish their own tracking event.
	 */
	private void logout() {

		String title = RwApp.current.getString(R.string.login_logout);
		String message = RwApp.current.getString(R.string.login_logoutConfirm);

		// Basic or unregistered users get a different confirmation text from full accounts.
		if (RwApp.current.isBasicUser() || !RwApp.current.isRegistered()) {
			message = RwApp.current.getString(R.string.login_logoutBasic);
		}

		AlertDialog.Builder dialogBuilder = RwApp.getSimpleDialogBuilder(this, title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
            RwLog.log("Logout", "RwProfileScreen Logout clicked", 2);
            EventPublicationService.publish(RwEventData.RwEventAction.LOGOUT_CONFIRM_CLICKED);
            dialog.dismiss();
            RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
        });
		dialogBuilder.setNegativeButton(R.string.txtAnswerNo, (dialog, which) -> EventPublicationService.publish(RwEventData.RwEventAction.LOGOUT_CANCEL_CLICKED));
		dialogBuilder.create();

		// show builds and shows the dialog; keeping the result lets onDestroy dismiss it if the
		// screen closes while it is open.
		currDialog = dialogBuilder.show();
	}

	/**
	 * Asks the server about the current active purchase by sku and order id. Only a successful
	 * reply whose purchase carries an expiry date changes anything visible: its expiry and renewal
	 * flag are written onto the local purchase object and refreshView redraws, which also starts
	 * another remote user refresh.
	 */
	void getSubInfoNew() {
		RwPurchase sub = RwBillingNew.Companion.getActiveSub();
		if (sub != null) {
			RwTaskAcctSubInfo.getSubInfo(sub.sku, sub.orderId, "", (success, subStatus, adMinPeriod, activeSub) -> {

                if (success) {
                    freshSub = activeSub;
                    if (activeSub != null) {
						DateTime expire = activeSub.expiresDate;
						if (expire != null) {
							boolean renews = activeSub.autoRenew;
							// Writes onto the purchase fetched before the request, not onto the
							// server's object.
							sub.expiresDate = expire;
							sub.autoRenew = renews;
							refreshView();
						}
                    }
                }
            });
		}
	}

	/**
	 * Does nothing when there is no user, no active purchase, or a purchase from neither store;
	 * refreshCommands shows the manage button under the same store test.
	 */
	private void manageSub(Activity activity) {

		if(RwApp.current.user != null) {
			RwPurchase sub = RwApp.current.user.activeSub;
			if(sub != null) {
				if (sub.isPlay()) {
					RwCommands.openPlaySubs(activity, sub.sku);
				} else if (sub.isIos()) {
					RwCommands.showManageApple(activity);
				}
			}
		}
	}

	/**
	 * The restore starts 2000 ms after the cancelable progress dialog appears; its outcome arrives
	 * through the callback registered in onCreate, which dismisses this dialog.
	 */
	private void refreshReceipt() {
		progress = ProgressDialog.show(this, null, RwApp.current.getString(R.string.txtAttemptRestore), true, true);
		Handler handler = new Handler();
		handler.postDelayed(() -> {
            RwApp.current.getBillingNew().launchRestore();
        }, 2000);
	}

	@Override
	public void onBackPressed() {
		EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_BACK_PRESSED);
		super.onBackPressed();
	}

	/**
	 * Builds the expiry label from the billing active purchase. With no purchase or no date the
	 * text is empty and visibility is left as it was, so the label stays hidden from onCreate.
	 * Example: a date in the future with autoRenew false gives the expires text plus the date
	 * stamp.
	 */
	private void refreshSubInfoNew() {
		RwPurchase sub = RwBillingNew.Companion.getActiveSub();
		boolean renews = true;
		String expiryText = "";

		if(sub != null){
			DateTime expire = sub.expiresDate;
			if(expire != null){
				renews = sub.autoRenew;
				// Shown once any date exists; this method never hides it again.
				lblExpiry.setVisibility(View.VISIBLE);

				if(expire.isBeforeNow()){

					// Because refreshViewLocal runs profile and commands before this method, the
					// cleared pro flag and eligibility only show on the next refresh pass.
					RwPrefUtils.setIsPro(false);

					// An expired basic account becomes eligible for upgrading again
					if(RwApp.current.user._accountType == 0){
						// refreshCommands reads this flag together with account type 0 to set
						// isEligible.
						RwApp.current.user._isEligible = true;
					}

					expiryText = RwApp.current.getString(R.string.txtSubExpired) + RwTextUtils.getDateStamp(expire);
				}else{
					if(renews){
						expiryText = RwApp.current.getString(R.string.txtSubRenewal) + RwTextUtils.getDateStamp(expire);
					}else{
						expiryText = RwApp.current.getString(R.string.txtSubExpires) + RwTextUtils.getDateStamp(expire);
					}
				}
			}else{
				// no date to display - leave blank
			}
		}else{
			// no sub to display - leave blank
		}

		lblExpiry.setText(expiryText);
	}

	@Override
	public void onClick(View view) {
		// The checks are independent ifs, so a click runs the branch for whichever button matches.
		if (view == btnHome) {
			EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_EXIT_UP_CLICKED);
			finish();
		}

		if (view == btnUpgradeAccount) {
			// Not eligible means the information dialog instead of the purchase screen; the button
			// is hidden for pro users, so this runs only for non-pro accounts.
			if (isEligible) {
				EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_UPGRADE_TO_PRO_CLICKED);
				RwPurchaseScreen.Companion.show(this, RwEventData.UpgradePageSource.PROFILE_UPGRADE_BUTTON);
			} else {
				EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_UPGRADE_INFORMATION_CLICKED);
				String title = getString(R.string.expireSubTitle);
				String message = getString(R.string.expiredSubMessage);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
				dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setNeutralButton(android.R.string.ok, null);
                dialogBuilder.create();
                currDialog = dialogBuilder.show();
			}
		}

		if (view == btnManage) {
			EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_MANAGE_SUBSCRIPTION_CLICKED);
			manageSub(this);
		}

		if (view == btnLogout) {
			EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_LOGOUT_CLICKED);
			logout();
		}

		if (view == btnRefreshReceipt) {
			EventPublicationService.publish(RwEventData.RwEventAction.PROFILE_REFRESH_RECEIPT_CLICKED);
			refreshReceipt();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_profile);

		// Needed to collect callback from refresh purchase
		rwBillingNew = RwApp.current.getBillingNew();
		// Registered before the views are looked up and before the first refreshView, so a restore
		// result always has a handler.
		rwBillingNew.setRestoreCallback(new RwBillingNew.RwRestoreFinishedCallback() {

            @Override
            public void onRefreshComplete(@Nullable RwUser altUser) {
                runOnUiThread(() -> {
                    dismissProgressSafely();
                    // The progress dialog is already dismissed, so returning here only skips the
                    // messages.
                    if (RwApp.current.user == null) {
                        return;
                    }

                    // True only when the restored receipt belongs to a different pro account with
                    // a non-empty id while this device's stored flag says not pro.
                    if (altUser != null && !altUser._userId.toString().isEmpty() && altUser._isPro
                            && !altUser._userId.equals(RwApp.current.user._userId) && RwPrefUtils.getIsPro() == false) {

                        String altUserName = altUser._userName;
                        // Case-sensitive here, unlike refreshProfile, which lowercases the name
                        // before the guest test.
                        boolean isUnRegistered = altUserName != null && altUserName.startsWith("guest");
                        String title = getString(R.string.proAccountTitle);
                        String message;
                        if (isUnRegistered) {
                            message = getString(R.string.proAccountUnregistered);
                        } else {
                            message = getString(R.string.proAccountMessage, altUser._userName);
                        }

                        AlertDialog.Builder dialogBuilder = RwApp.getSimpleDialogBuilder(RwProfileScreen.this, title);
                        dialogBuilder.setMessage(message);
                        if (!isUnRegistered) {
                            dialogBuilder.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
                                // The alternate name is stored before the logout starts.
                                RwPrefUtils.setLastGoodLogin(altUser._userName);
                                EventPublicationService.publish(RwEventData.RwEventAction.REFRESH_RECEIPT_LOGOUT_CLICKED);
                                RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
                            });
                            dialogBuilder.setNegativeButton(R.string.txtAnswerNo, (dialog, which) -> {
                            });
                        } else {
                            dialogBuilder.setNegativeButton(R.string.txtOK, (dialog, which) -> {
                            });
                        }

                        dialogBuilder.create();
                        // Whether to show depends on this screen's state.
                        if (!isFinishing()) {
                            EventPublicationService.publish(isUnRegistered ? RwEventData.RwEventAction.REFRESH_RECEIPT_UNREGISTERED_MESSAGE_SHOWN : RwEventData.RwEventAction.REFRESH_RECEIPT_ALT_ACCT_MESSAGE_SHOWN);
                            dialogBuilder.show();
                        }
                    } else {
                        RwLog.log(TAG, "refresh receipt complete, no prior user found", 2);
                        // Basic users get a dialog saying the restore found nothing pro; other
                        // accounts only see a toast.
                        if (RwApp.current.isBasicUser()) {
                            AlertDialog.Builder dialogBuilder = RwApp.getSimpleDialogBuilder(RwProfileScreen.this, getString(R.string.refreshReceiptComplete));
                            dialogBuilder.setMessage(R.string.refreshReceiptCompleteNotPro);
                            dialogBuilder.setPositiveButton(R.string.txtOK, (dialog, which) -> {
                            });

                            if (!isFinishing()) {
                                EventPublicationService.publish(RwEventData.RwEventAction.REFRESH_RECEIPT_NO_ALT_MESSAGE_SHOWN);
                                dialogBuilder.show();
                            }
                        } else {
                            Toast.makeText(RwApp.current, getString(R.string.refreshReceiptComplete), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onRefreshFailure(boolean inetIssue) {
				runOnUiThread(() -> {
					dismissProgressSafely();
					String builder = "refresh receipt failure, network issue: " +
							inetIssue;
					RwLog.log(TAG, builder, 2);
					// The network flag picks between the network and generic failure texts.
					Toast.makeText(RwApp.current, getString(inetIssue ? R.string.refreshReceiptFailedNetwork : R.string.refreshReceiptFailedGeneric), Toast.LENGTH_SHORT).show();
				});
			}
        });

		imgUser = (ImageView) findViewById(R.id.imgUser);
		lblUserName = (TextView) findViewById(R.id.lblUserName);
		lblAccountType = (TextView) findViewById(R.id.lblAccountType);
		lblExpiry = (TextView) findViewById(R.id.lblExpiry);
		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		btnHome = (ImageButton) findViewById(R.id.btnHome);

		// The expiry label stays hidden until refreshSubInfoNew finds a date; btnUpgrade is never
		// shown again in this class.
		lblExpiry.setVisibility(View.GONE);
		btnUpgrade.setVisibility(View.GONE);

		btnHome.setOnClickListener(this);

		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);

		btnUpgradeAccount = (Button) findViewById(R.id.btnUpgradeAccount);
		btnUpgradeAccount.setOnClickListener(this);

		btnManage = (Button) findViewById(R.id.btnManage);
		btnManage.setOnClickListener(this);

		btnRefreshReceipt = (Button) findViewById(R.id.btnRefreshReceipt);
		btnRefreshReceipt.setOnClickListener(this);

		// onResume follows onCreate and calls refreshView again; that second call reuses the
		// progress dialog already in the field.
		refreshView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only currDialog is dismissed; the progress dialog and restore-result dialogs are not
		// touched here.
		if (currDialog != null) {
			try {
				currDialog.dismiss();
				currDialog = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
		// Runs after the redraw, so the server sub info can update the expiry label a second time.
		getSubInfoNew();
	}

	/**
	 * Upgrade button: pro hides it; not pro and eligible shows the upgrade text; not pro and not
	 * eligible shows the information text. Drivers never see the restore button.
	 */
	void refreshCommands() {

		boolean isPro = RwPrefUtils.getIsPro();
		boolean isChalk = RwApp.current.isDriver();
		boolean showManageSub = false;

		// We must decide if we are basic-eligible or not
		if (RwApp.current.user != null && RwApp.current.user._isEligible && RwApp.current.user._accountType == 0) {
			isEligible = true;
		}

		if (RwApp.current.user != null) {
			RwPurchase purchase = RwApp.current.user.activeSub;
			// The manage button reads the user object's purchase, while the expiry label reads the
			// billing active purchase.
			if(purchase != null && (purchase.isPlay() || purchase.isIos())) {
				showManageSub = true;
			}
		}

		btnRefreshReceipt.setVisibility(isChalk ? View.GONE : View.VISIBLE);

		String text = getString(R.string.txtUpgradeToPro);
		int visibility = isPro ? View.GONE : View.VISIBLE;
		if (!isPro && !isEligible) {
			text = getString(R.string.txtUpgradeInformation);
		}

		btnUpgradeAccount.setText(text);
		btnUpgradeAccount.setVisibility(visibility);

		btnManage.setVisibility(showManageSub ? View.VISIBLE : View.GONE);
	}

	void refreshProfile() {

		boolean isPro = RwPrefUtils.getIsPro();
		String text = RwPrefUtils.getUserName();
		// Example: a stored name of Guest12 lowercases to guest12, matches the guest prefix and is
		// shown as the unregistered text; an empty name also shows it.
		String altUser = !text.isEmpty() ? text.toLowerCase() : text;
		String notSignedIn = RwApp.current.getString(R.string.txtUnregistered);

		// Not logged in or guest accounts show as unregistered
		text = !text.isEmpty() ? (altUser.startsWith("guest") ? notSignedIn : text) : notSignedIn;

		lblUserName.setText(text);

		imgUser.setImageResource(isPro ? R.drawable.shield_pro : R.drawable.shieldq);

		// Without a user the account-type label keeps its previous text.
		if(RwApp.current.user != null) {
			text = RwApp.current.user.getAcctTypeText();
			lblAccountType.setText(text);
		}
	}

	public void refreshView() {
		// The local pass draws cached data at once; the remote pass redraws when fresh data
		// arrives.
		refreshViewLocal();
		refreshViewRemote();
	}

	void refreshViewLocal() {
		refreshProfile();
		refreshCommands();
		refreshSubInfoNew();
	}

	void refreshViewRemote() {
		// A dialog left in the field, such as one from a running restore, is reused rather than
		// replaced.
		if (progress == null) {
			progress = ProgressDialog.show(this, null, getString(R.string.txtAcctSetup), true, true);
		}

		RwApp.current.loginStatusManager.refreshUserData(new LoginStatusManager.UserRefreshCallback() {
            // The refresh answers on a network thread, so the screen is updated on the UI thread.
            @Override
            public void onSuccessfullyRefreshed() {
                runOnUiThread(() -> {
                dismissProgressSafely();
                // Only success redraws; the other two outcomes leave the view from the earlier
                // local pass.
                refreshViewLocal();

				// Rebind drawer items with the refreshed account information
				if(RwHome._current != null) {
					RwHome._current.configDrawerItems();
				}
                });
            }

            @Override
            public void onUnableToRefreshNoFault(boolean loggedOut) {
                runOnUiThread(() -> dismissProgressSafely());
            }

            @Override
            public void onLogout() {
                runOnUiThread(() -> dismissProgressSafely());
            }
        });
	}
}
