/*
 * Runs the first-run welcome screen. The user either creates a guest account, which starts a
 * remote user-creation task behind a progress dialog, or signs in through the login screen and
 * comes back with a result. Both paths first set distance units from the locale and set user
 * preferences. A successful sign-in and the finish button both end in finishSetup, which marks the
 * welcome as shown, starts a session and opens the home screen. A saved tour index brings the tour
 * back on resume; otherwise onResume registers a provisioning broadcast receiver, which onPause
 * unregisters.
 */
package com.talmeza.android.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talmeza.android.DistanceUnit;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CirclePageIndicator;
import com.talmeza.android.arch.CustomViewPager;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.arch.OnSwipeOutListener;
import com.talmeza.android.arch.WizardPagerAdapter;
import com.talmeza.android.data.CreateRemoteUserTask;
import com.talmeza.android.security.AuthMode;
import com.talmeza.android.security.RwLoginScreen;

import java.util.Locale;

public class RwWelcomeScreen extends Activity implements
		View.OnClickListener, OnSwipeOutListener {

	/**
	 * Self-reference used as the Context for the app, broadcast manager and account manager calls,
	 * and handed to the user-creation task.
	 */
	RwWelcomeScreen screen;
	ProvisioningReceiver receiver;

	AccountManager accountManager;
	ProgressDialog progressDialog;

	ViewSwitcher switcher;
	LinearLayout signInButton;
	LinearLayout createGuestButton;
	TextView swipeText;
	LinearLayout finishButton;
	TextView finishText;

	private CustomViewPager pager;
	private PagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;

    /**
     * Tour page to restore, where -1 means none; onCreate reads it back from saved state under the
     * key idxTour.
     */
    int tourIndex = -1;

	/**
	 * Records this screen's name on the app, then starts it; FLAG_ACTIVITY_CLEAR_TOP brings an
	 * existing instance in the task forward and closes the activities above it.
	 */
	public static void launch(Activity callingScreen) {

        RwApp.instance.currentScreenName = "RwWelcomeScreen";

        Intent intent = new Intent(callingScreen, RwWelcomeScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callingScreen.startActivity(intent);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    screen = this;
		
		setContentView(R.layout.welcome);

        if (savedInstanceState != null)
            tourIndex = savedInstanceState.getInt("idxTour", -1);

        switcher = (ViewSwitcher) findViewById(R.id.switchQuestion);

		signInButton = (LinearLayout) findViewById(R.id.btnSignIn);
		signInButton.setOnClickListener(this);

		createGuestButton = (LinearLayout) findViewById(R.id.btnCreateGuestAccount);
		createGuestButton.setOnClickListener(this);

		swipeText = (TextView) findViewById(R.id.lblSwipeText);
		finishButton = (LinearLayout) findViewById(R.id.btnFinishTutorial);
		finishButton.setOnClickListener(this);

		finishText = (TextView) findViewById(R.id.txtFinishTutorial);

		pager = (CustomViewPager) findViewById(R.id.wizard_pager);
		pagerAdapter = new WizardPagerAdapter(getFragmentManager());
		pager.setAdapter(pagerAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator.setSnap(true);

		pager.setOnSwipeOutListener(this);
		pageIndicator.setOnPageChangeListener(new WelcomePageChangeListener(this));

    }
	
	@Override
	public void onResume() {

		super.onResume();

        RwApp.instance.setCurrentScreen("RwWelcomeScreen", screen);

        // With a saved tour page, show the switcher's second child only if the first is still
        // showing, because showNext from the second child would cycle back to the first; then jump
        // the pager to that page.
        if (tourIndex >= 0){

            if (switcher.getDisplayedChild() == 0)
                switcher.showNext();
            pager.setCurrentItem(tourIndex);
        }
        else {

            // Otherwise listen for provisioning-completed and provisioning-failed broadcasts; the
            // receiver stays registered until onPause.
            accountManager = AccountManager.get(screen);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(screen);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ProvisioningCompleted");
            intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ProvisioningFailed");
            receiver = new ProvisioningReceiver(this);
            broadcastManager.registerReceiver(receiver, intentFilter);

        }
    }

    @Override
	public void onPause() {

        // Any exception from pausing or unregistering is logged rather than thrown.
        try {

            super.onPause();

            if (receiver != null){
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(screen);
                broadcastManager.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            ErrorLogger.log("RwWelcomeScreen", "onPause", e, 0);
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Stores the tour page so that onCreate can restore it when the activity is recreated.
	    savedInstanceState.putInt("idxTour", tourIndex);
	}

	@Override
	public void onClick(View view) {

		// Guest account: mark the user as new and show help. The user is then created on the
		// thread-pool executor, so the task runs alongside other tasks instead of queueing behind
		// them. The progress dialog is indeterminate and cancelable.
		if (view == createGuestButton){
			applyUnitsForLocale();
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_IsNewUser", true);
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_ShowHelp", true);
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_IsOptimizer", false);
			
			RwApp.instance.trackEvent("User", "Create Account", "RwWelcomeScreen", this);

            progressDialog = ProgressDialog.show(this, null, getString(R.string.login_prog_creating), true, true);

			CreateRemoteUserTask createRemoteUser = new CreateRemoteUserTask(screen);
			createRemoteUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// Sign-in sets the opposite flags, then opens the login screen in log-in mode; the result
		// arrives in onActivityResult under request code 2.
		if (view == signInButton){
			applyUnitsForLocale();
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_IsNewUser", false);
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_ShowHelp", false);
			RwApp.instance.setPreference("com.talmeza.android.data.RwConstants.USER_IsOptimizer", true);
			
			Intent signInIntent = new Intent(this, RwLoginScreen.class);
			signInIntent.putExtra("auth mode", AuthMode.LogIn.ordinal());
			startActivityForResult(signInIntent, 2);			
		}
		
		if (view == finishButton){
			finishSetup();
		}
	}
	
	/**
	 * Picks miles when the default locale's country is US, UK or GB, and kilometers otherwise,
	 * including when the country is empty; for example, a German locale (DE) stores kilometers.
	 */
	private void applyUnitsForLocale() {
		
		String country = Locale.getDefault().getCountry();

		DistanceUnit units = DistanceUnit.Kilometers;
        if (!TextUtils.isEmpty(country) && (country.equals("US") || country.equals("UK") || country.equals("GB"))){
            units  = DistanceUnit.Miles;
            RwApp.instance.setDistanceUnit(units);
        }
		RwApp.instance.setDistanceUnit(units);
	}
	
	/**
	 * Order matters: the welcome is marked shown and the session started before home opens, and
	 * the dialog is dismissed before finish so it is not left on a finishing activity.
	 */
	private void finishSetup() {
		
		RwApp.instance.markWelcomeShown();
		RwApp.instance.startSession();
		
		RwHome.launch(screen);
		
		dismissProgress();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		switch (requestCode){

			case 1:
			case 2:

				// Codes 1 and 2 are handled alike. Setup completes only on RESULT_OK with an
				// account set, and the returned name is saved only when present; commit writes
				// synchronously before setup finishes.
				if (resultCode == RESULT_OK && RwApp.instance.currentAccount != null){

					String fullUserName = intent.getStringExtra("com.talmeza.android.data.RwConstants.USER_Name");
					SharedPreferences.Editor editor = RwApp.instance.preferences.edit();
					if (fullUserName != null)
						editor.putString("com.talmeza.android.data.RwConstants.USER_Name", fullUserName);
					editor.commit();
					
					finishSetup();
				}
				break;
		}
	}

	/**
	 * Dismisses the dialog only if it is showing, and only then clears the field; any exception
	 * from dismissing is ignored.
	 */
	final void dismissProgress() {

		if (progressDialog != null){
	        try {
	            if (progressDialog.isShowing()) {
	                progressDialog.dismiss();
                    progressDialog = null;
                }
	        } catch (Exception e) {}
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    com.google.a.a.a.p.a((Context) this).a(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    com.google.a.a.a.p.a((Context) this).b(this);
	}

	@Override
	public void onSwipeOut() {

		finishButton.setBackgroundResource(R.drawable.button_tutorial_complete);
	}
}
