/*
 * Runs the help and account screen: each button's click is routed through one shared onClick
 * handler to app commands, and most clicks also publish a tracking event. onCreate binds the views
 * and listeners, and onResume then refreshes the account label and push button from the current
 * user. Account deletion is a chain of dialogs: a warning, then a password prompt, then the
 * LoginStatusManager request, then a result dialog that logs the user out on success. The screen
 * also writes a diagnostics summary to the log and re-registers the Firebase push token.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.billingNew.RwBillingNew;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskPush;
import com.talmeza.android.data.RwUserInfo;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;

/**
 * onClick compares the clicked view by identity against the button fields, so those fields must be
 * assigned in onCreate before any click arrives.
 */
public class RwHelpScreen extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "RwHelpScreen";

	/**
	 * The value is passed unchanged to setPadding, which takes pixels, so the password field gets
	 * 16 pixels of padding on each side.
	 */
	private static final int DELETE_ACCOUNT_PADDING_DP = 16;

	Toolbar toolbar = null;
	Button btnWhatsNew;
	Button btnHelpGuide;
	Button _btnContactSupport;
	Button _btnRate;
	Button _btnManage;
	Button btnSendDiagnostics;
	Button btnUpdatePush;
	TextView _lblPremiumAccount;
	TextView _lblVersion;

	/**
	 * Calls findViewById, so it only finds the toolbar after setContentView; onCreate calls it
	 * last for that reason.
	 */
	private void configToolbar()
	{
		toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		//if the app bar/toolbar was created...
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.menu_help));
			toolbar.setNavigationIcon(R.drawable.left);
		}
		else
			RwLog.log(TAG, "Unable to create toolbar", 0);
	}

	/**
	 * Opens the screen as a new activity on top of the caller.
	 */
	public static void show(Activity activity) {
		Intent intent =  new Intent( activity, RwHelpScreen.class);
		activity.startActivity(intent);
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK. On success, logout happens only
	 * after that press, which lets the user read the message before the session ends.
	 */
	private void showAccountDeleteCompletedDialog(boolean successful) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);

		 builder.setTitle(R.string.deleteAccount);
		 builder.setMessage(successful ? R.string.deleteAccountCompleted : R.string.deleteAccountFailed);
		 builder.setPositiveButton(R.string.txtOK, (dialog, which) ->  {
			 dialog.dismiss();

			 if (successful) {
				 RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.ACCOUNT_DELETED);
			 }
		 });

		Dialog d = builder.create();
		 d.setCancelable(false);
		 d.show();
	}

	/**
	 * Second step of the delete chain. The password is read when OK is pressed, and the confirm
	 * event is published for any entry, even one that is too short.
	 */
	private void showConfirmDeleteAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
		EditText input = new EditText(this);

		input.setHint(R.string.login_password_label);
		input.setPadding(  DELETE_ACCOUNT_PADDING_DP,  DELETE_ACCOUNT_PADDING_DP,  DELETE_ACCOUNT_PADDING_DP,  DELETE_ACCOUNT_PADDING_DP);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		builder.setTitle(R.string.deleteAccount);
		builder.setMessage(R.string.deleteAccountEnterPassword);
		builder.setView(input);

		builder.setPositiveButton(R.string.txtOK, (dialog, which) ->  {
			String password = input.getText().toString();

			EventPublicationService.publish(RwEventData.RwEventAction.DELETE_ACCOUNT_CONFIRM_CLICKED);
			RwUserInfo userInfo = new RwUserInfo();
			userInfo.password = password;
			dialog.dismiss();

			// Input shorter than four characters skips the network call. For example, "abc" has
			// length 3 and goes straight to the failure dialog. That path already runs on the UI
			// thread, so it needs no runOnUiThread.
			if (password.length() >= 4) {
				RwApp.current.loginStatusManager.deleteAccount(userInfo, new LoginStatusManager.DeleteAccountCallback() {
					// The result arrives on a network thread; the dialog is shown on the UI thread.
					@Override
					public void onFailedToDeleteAccount() {
						runOnUiThread(() -> showAccountDeleteCompletedDialog(false));
					}

					@Override
					public void onSuccessfullyDeletedAccount() {
						EventPublicationService.publish(RwEventData.RwEventAction.DELETE_ACCOUNT_COMPLETED);
						runOnUiThread(() -> showAccountDeleteCompletedDialog(true));
					}
				});
			} else {
				showAccountDeleteCompletedDialog(false);
			}
		});

		builder.setNegativeButton(R.string.txtCancel, (dialog, which) ->  {
			 dialog.dismiss();
			EventPublicationService.publish(RwEventData.RwEventAction.DELETE_ACCOUNT_CANCEL_CLICKED);
		});

		builder.create().show();
	}

	/**
	 * First step of the delete chain: Delete opens the password prompt, and Cancel publishes the
	 * same cancel event as the prompt's Cancel.
	 */
	private void showDeleteAcctDialog() {
		AlertDialog.Builder builder =  new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);

		builder.setTitle(R.string.deleteAccount);
		builder.setMessage(R.string.deleteAccountConfirm);
		builder.setPositiveButton(RwApp.current.getString(R.string.txtDelete), (dialog, which) ->  {
			dialog.dismiss();
			showConfirmDeleteAccountDialog();
		});

		builder.setNegativeButton(R.string.txtCancel, (dialog, which) ->  {
			dialog.dismiss();
			EventPublicationService.publish(RwEventData.RwEventAction.DELETE_ACCOUNT_CANCEL_CLICKED);
		});

		builder.create().show();
	}

	public void onBackPressed() {
		EventPublicationService.publish(RwEventData.RwEventAction.HELP_BACK_PRESSED);
		super.onBackPressed();
	}

	/**
	 * The checks are separate ifs, not else-ifs. The What's New and Rate buttons publish no
	 * tracking event.
	 */
	public void onClick(View v) {
		if (v == btnWhatsNew)
			RwCommands.showWhatsNew(this);

		if (v == btnHelpGuide) {
			EventPublicationService.publish(RwEventData.RwEventAction.HELP_VIEW_GUIDE_CLICKED);
			RwCommands.showHelpGuide(this);
		}

		if (v == _btnContactSupport) {
			EventPublicationService.publish(RwEventData.RwEventAction.HELP_CONTACT_SUPPORT_CLICKED);
			RwCommands.contactSupportFromHelp(this);
		}

		if (v == _btnRate)
			RwCommands.openPlayStore(this);

		if (v == _btnManage) {
			EventPublicationService.publish(RwEventData.RwEventAction.HELP_MANAGE_SUBSCRIPTION_CLICKED);

			// A null user makes the Manage click do nothing beyond the event. A subscription that
			// is neither Play nor iOS gets the same toast as having no subscription.
			RwUser user = RwApp.current.user;

			if (user != null) {
				RwPurchase purchase = user.activeSub;

				if (purchase != null) {
					if (purchase.isPlay())
						RwCommands.openPlaySubs(this, purchase.sku);
					else if (purchase.isIos())
						RwCommands.showManageApple(this);
					else
						Toast.makeText(this, "Play Store Subscription not found", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "Play Store Subscription not found", Toast.LENGTH_LONG).show();
				}
			}
		}

		if (v == btnSendDiagnostics) {
			EventPublicationService.publish(RwEventData.RwEventAction.HELP_SEND_DIAGNOSTICS_CLICKED);
			sendDiagnostics();
		}

		if (v == btnUpdatePush) {
			EventPublicationService.publish(RwEventData.RwEventAction.HELP_REFRESH_PUSH_CLICKED);
			updatePush();
		}
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The pro flag is read once here, so the Manage button's visibility is fixed for the life
		// of the activity. The push button, by contrast, is rechecked on every resume.
		boolean isPro = RwPrefUtils.getIsPro();

		setContentView(R.layout.account_help);

		btnWhatsNew = findViewById(R.id.btnWhatsNew);
		btnWhatsNew.setOnClickListener(this);

		btnHelpGuide = findViewById(R.id.btnHelpGuide);
		btnHelpGuide.setOnClickListener(this);

		_btnManage = findViewById(R.id.btnManage);
		_btnManage.setOnClickListener(this);

		int vis = isPro ? View.VISIBLE : View.GONE;
		_btnManage.setVisibility(vis);

		_btnContactSupport = findViewById(R.id.btnContactSupport);
		_btnContactSupport.setOnClickListener(this);

		_btnRate = findViewById(R.id.btnRate);
		_btnRate.setOnClickListener(this);

		btnSendDiagnostics = findViewById(R.id.btnSendDiagnostics);
		btnSendDiagnostics.setOnClickListener(this);

		btnUpdatePush = findViewById(R.id.btnUpdatePush);
		btnUpdatePush.setOnClickListener(this);

		_lblVersion = findViewById(R.id.lblVersion);
		String ver = RwSysUtils.getVersionName();

		// The version name is appended directly to the localized prefix string.
		_lblVersion.setText(getString(R.string.appVersion_) + ver);

		// Only looked up here; its text and colour are set in onResume, which runs after onCreate.
		_lblPremiumAccount = findViewById(R.id.lblPremiumAccount);

		configToolbar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_logout, menu);

		MenuItem item = menu.findItem(R.id.menu_delete_account);
		// Delete Account is shown only to basic users. Logout comes from the same menu resource
		// and is not hidden here.
		item.setVisible(RwApp.current.isBasicUser());

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id =  item.getItemId();
		boolean handled;

		switch (id) {
			case R.id.menu_logout:
				EventPublicationService.publish(RwEventData.RwEventAction.HELP_LOGOUT_CLICKED);
				RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
				handled = true;
				break;

			case R.id.menu_delete_account:
				EventPublicationService.publish(RwEventData.RwEventAction.HELP_DELETE_ACCOUNT_CLICKED);
				showDeleteAcctDialog();
				handled = true;
				break;

			// The toolbar's up arrow arrives as android.R.id.home; it finishes the activity
			// instead of navigating to a parent.
			case android.R.id.home:
				EventPublicationService.publish(RwEventData.RwEventAction.HELP_EXIT_UP_CLICKED);
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Runs on every return to the screen, so the label reflects any account change made elsewhere.
	 */
	public void onResume() {
		super.onResume();
		RwUser user = RwApp.current.user;

		if (null != user) {
			_lblPremiumAccount.setText(user.getAcctTypeText());

			if (RwPrefUtils.getIsPro()) {
				btnUpdatePush.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's space in the layout, whereas the Manage button uses
				// GONE.
				btnUpdatePush.setVisibility(View.INVISIBLE);
			}
		}

		// The colour is applied even when the user is null, in which case the label text is left
		// unchanged.
		int colorId = RwBillingNew.Companion.getAcctTypeColorId();
		_lblPremiumAccount.setTextColor(colorId);
	}

	/**
	 * Writes a one-off summary to RwLog at level 1 and then shows a completion toast. Nothing is
	 * sent from this method directly.
	 */
	void sendDiagnostics()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("DIAGNOSTICS: ");

		RwUserInfo uInfo = new RwUserInfo();
		String uInfoJson = uInfo.toJson();
		builder.append("\nUserInfo: " + uInfoJson);

		String playInfo = null;

		// Purchase text is fetched only when the purchase list exists and is non-empty; otherwise
		// the summary says "no purchases".
		if (RwBillingNew.purchases != null && RwBillingNew.purchases.size() > 0)
			playInfo = RwBillingNew.Companion.getPurchaseText();

		builder.append("\nPlayInfo: ");

		if (playInfo != null)
			builder.append(playInfo);
		else
			builder.append("no purchases");

		RwLog.log(TAG, builder.toString(), 1);
		Toast.makeText(this, R.string.txtComplete, Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing, and gives no feedback, when no token is stored. So a refresh only happens for
	 * devices that have registered before.
	 */
	void updatePush()
	{
		String token = RwPrefUtils.getPushToken();

		if (!token.isEmpty()) {

			FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(new OnSuccessListener<String>() {
					@Override
					public void onSuccess(String token) {
						// The registered flag is cleared before the server update. It is up to
						// RwTaskPush, which receives the same false value, to mark it again.
						boolean sync = false;
						RwPrefUtils.setIsPushTokenRegistered(sync);

						if (!token.isEmpty()) {
							// The fresh token is stored before the upload, so it is kept even if
							// the server update fails.
							RwPrefUtils.setPushToken(token);

							RwTaskPush.updateFirebaseToken(sync, new RwTaskPush.OnUpdateTokenComplete() {
								@Override
								public void onFailure(RequestErrorInfo errorInfo) {
									// The update callbacks may arrive off the UI thread, so each
									// toast is posted with runOnUiThread.
									runOnUiThread(() -> Toast.makeText(RwHelpScreen.this, R.string.txtUpdatePushFail, Toast.LENGTH_LONG).show());
								}

								@Override
								public void onSuccess() {
									runOnUiThread(() -> Toast.makeText(RwHelpScreen.this, R.string.txtUpdatePushWin, Toast.LENGTH_LONG).show());
								}
							});
						}
						else {
							// No runOnUiThread here: a Task success listener added without an
							// executor runs on the main thread.
							Toast.makeText(RwHelpScreen.this, "Unable to get new push token", Toast.LENGTH_LONG).show();
						}
					}
				});
		}
	}
}
