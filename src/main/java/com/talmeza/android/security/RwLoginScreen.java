/*
 * Runs the sign-in, re-login, registration and password-change screen and turns a successful
 * authentication into a stored device account. onCreate reads the mode and user name from the
 * launching intent, and updateLayout shows the fields that mode needs. onClick checks the typed
 * values, saves username and password into fields, then starts a background authentication through
 * AuthThreadStarter with this activity's handler. The outcome comes back through
 * onAuthenticationResult, which either finishes through finishLogin or finishConfirmCredentials or
 * shows an error and counts failures. onResume registers the password-reset broadcast receiver and
 * onPause unregisters it.
 */
package com.talmeza.android.security;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talmeza.android.AccountActions;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;

import java.util.UUID;

/**
 * Extends AccountAuthenticatorActivity so the bundle passed to setAccountAuthenticatorResult is
 * handed back to the AccountManager request that opened this screen.
 */
public class RwLoginScreen extends AccountAuthenticatorActivity implements View.OnClickListener
{
    private AccountManager accountManager;
    private String authTokenType;
    /**
     * Set in onClick just before authentication starts and later written into the account, so it
     * is only meaningful once an authentication has begun.
     */
    private String password;
    private String username;
    /**
     * Filled by onAuthenticationResult; a null value there is how failure is signalled.
     */
    private UUID userId;

    private EditText usernameField;
    private EditText confirmField;
    EditText passwordField;
    private EditText confirmPasswordField;
    private EditText newPasswordField;

    TextView messageView;
    
	Thread authThread;
	AuthMode mode;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * activity; it is handed to the authentication thread.
     */
    private final Handler handler = new Handler();
    private String authToken;
    ProgressDialog progressDialog;
    private Button submitButton;
    Button contactSupportButton;
    private Button resetButton;
    ResetBroadcastReceiver resetReceiver;
    /**
     * Counts 401 results for the life of this activity and is never reset, so the third rejection
     * hides the form even if earlier attempts were far apart.
     */
    int failedAttempts = 0;
    
    @Override
    public void onCreate(Bundle icicle)
    {
            super.onCreate(icicle);

            final Intent intent = getIntent();
            accountManager = AccountManager.get(this);
        	Account account = RwApp.instance.activeAccount;
        	
            username = intent.getStringExtra("username");
            authTokenType = intent.getStringExtra("authtokenType");
            // Uses the enum ordinal from the intent, falling back to ordinal 2 when the extra is
            // missing; an ordinal outside the enum throws ArrayIndexOutOfBoundsException here.
            mode = AuthMode.values()[intent.getIntExtra("auth mode", 2)];
 
            setContentView(R.layout.login);

            messageView = (TextView)findViewById(R.id.message);
            usernameField = (EditText)findViewById(R.id.txtUserName);
            confirmField = (EditText)findViewById(R.id.txtUserConfirm);
            passwordField = (EditText)findViewById(R.id.password_edit);
            newPasswordField = (EditText)findViewById(R.id.txtPassNew);
            confirmPasswordField = (EditText)findViewById(R.id.txtPassConfirm);
            submitButton = ((Button)findViewById(R.id.ok_button));
            submitButton.setOnClickListener(this);
            contactSupportButton = ((Button)findViewById(R.id.btnContactSupport));
            contactSupportButton.setOnClickListener(this);
            resetButton = ((Button)findViewById(R.id.btnReset));
            resetButton.setOnClickListener(this);

            // The active account's stored name replaces any "username" extra, and this runs before
            // updateLayout so ReLogin and ChangePassword prefill with it.
            if (account != null)
            	username=accountManager.getUserData(account, "com.talmeza.android.data.RwConstants.USER_Name");
            
            updateLayout();
    }

    /**
     * Hides every optional field first and then reveals only what the current mode needs, so
     * calling it again after a mode change leaves no stale field visible. A mode not named in the
     * switch, such as Provision, keeps all fields hidden and uses the sign-in texts.
     */
    final void updateLayout()
    {
    	int submitButtonTextResource = R.string.login_submit_signin;
    	int messageViewTextResource = R.string.login_account_existing;
    	
    	usernameField.setVisibility(View.GONE);
    	confirmField.setVisibility(View.GONE);
    	passwordField.setVisibility(View.GONE);
    	confirmPasswordField.setVisibility(View.GONE);
    	this.contactSupportButton.setVisibility(View.GONE);
    	resetButton.setVisibility(View.GONE);
    	messageView.setText("");
    	messageView.setTextColor(Color.parseColor("#33B5E5"));
    	newPasswordField.setVisibility(View.GONE);
    	
        switch (mode)
        {
        	case LogIn:
        		usernameField.setVisibility(View.VISIBLE);
        		passwordField.setVisibility(View.VISIBLE);
        		usernameField.setEnabled(true);
        		submitButton.setVisibility(View.VISIBLE);
        		break;
        	case ReLogin:
        		usernameField.setVisibility(View.VISIBLE);
        		passwordField.setVisibility(View.VISIBLE);
        		submitButton.setVisibility(View.VISIBLE);
                // When a user name is known, ReLogin locks the field so only the password can be
                // retyped; with no known name it behaves like LogIn.
                if (username != null)
                {
                	usernameField.setText(username);
                	usernameField.setEnabled(false);
                }
                break;
        	case Register:
        		usernameField.setVisibility(View.VISIBLE);
        		confirmField.setVisibility(View.VISIBLE);
        		passwordField.setVisibility(View.VISIBLE);
        		confirmPasswordField.setVisibility(View.VISIBLE);
        		submitButton.setVisibility(View.VISIBLE);
        		messageViewTextResource = R.string.login_account_register;
        		submitButtonTextResource = R.string.login_submit_register;
        		break;
        	case ChangePassword:
        		messageViewTextResource = R.string.login_passChange;
        		submitButtonTextResource = R.string.login_passChange;
        		if (username != null)
                {
                	usernameField.setText(username);
                	usernameField.setEnabled(false);
                }
        		usernameField.setVisibility(View.VISIBLE);
        		passwordField.setVisibility(View.VISIBLE);
        		newPasswordField.setVisibility(View.VISIBLE);
        		confirmPasswordField.setVisibility(View.VISIBLE);
        		// In ChangePassword the ordinary password field holds the old password, marked by
        		// its hint, while newPasswordField and confirmPasswordField hold the new one.
        		passwordField.setFocusable(true);
        		passwordField.requestFocus();
        		passwordField.setHint(RwApp.instance.getString(R.string.login_passOld));
        		submitButton.setVisibility(View.VISIBLE);
        		break;
        }
        
        // Both texts default to the sign-in resources and are replaced only by the Register and
        // ChangePassword branches.
        messageView.setText(messageViewTextResource);
        submitButton.setText(submitButtonTextResource);
    }
    
    @Override
	public void onResume(){
		try
		{
			// A new receiver for the two reset actions is built and registered on every resume,
			// matching the unregister in onPause.
			super.onResume();
	        
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

			IntentFilter btIntentFilter = new IntentFilter();
			btIntentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ReqResetSucceded");
			btIntentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ReqResetFailed");
			resetReceiver = new ResetBroadcastReceiver(this);
			lbm.registerReceiver(resetReceiver, btIntentFilter);
		}
		catch (Exception ex)
		{ ErrorLogger.logError("RwLoginScreen", "onResume", ex, 0); }	
	}

	@Override
	public void onPause(){
		try
		{
	        super.onPause();
	        // The null check covers an onResume that threw before resetReceiver was assigned.
	        if (resetReceiver != null)
	        {
	        	LocalBroadcastManager.getInstance(this).unregisterReceiver(resetReceiver);
	        }
		}
		catch (Exception ex)
		{ ErrorLogger.logError("RwLoginScreen", "onPause", ex, 0); }	
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
            // Builds an indeterminate, cancelable progress dialog whose cancel is routed to
            // AuthCancelListener; showProgress instead creates its dialog directly with
            // ProgressDialog.show.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.login_prog_authenticating));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new AuthCancelListener(this));
            return dialog;
    }

    /**
     * A non-null userId means success, and the mode decides the finish path; otherwise result is
     * treated as a status code. For example, in LogIn the first 401 reveals the reset button and
     * the third also hides the password fields and submit button, while in Register the third 401
     * hides the form and shows the contact-support button.
     */
    public void onAuthenticationResult(UUID userId, int result)
    {
    	this.userId = userId;
    	
        // Hide the progress dialog
        dismissProgress();
        
        // If they authenticated then save their username and password down
        if (userId != null)
        {
            if (mode == AuthMode.ReLogin || mode == AuthMode.ChangePassword)
            {
                // Confirming password
                finishConfirmCredentials(true);
            }
            else
            {
            	finishLogin();
            }
        }
        else
        {
        	// or display an error message
        	String msg = "onAuthenticationResult: " + String.valueOf(result);
        	
        	boolean unauthorized = false;
        	boolean passed = false;
        	
        	// 401 and 409 count as expected answers and are not logged; every other code is logged
        	// with the mode.
        	if (result == 401)
        	{
        		unauthorized = true;
        		passed = true;
        	}
        	if (result == 409) passed = true;
        	
        	if (passed == false)
        	{
        		ErrorLogger.logMessage("RwLoginScreen", mode.toString() + ": "+ msg, 0);
        	}
        	
        	if (unauthorized)
        	{
            	failedAttempts++;
	        	if (mode == AuthMode.Register)
	        	{
	        		if (failedAttempts >= 3)
	        		{
	    	    		usernameField.setVisibility(View.GONE);
	    	        	confirmField.setVisibility(View.GONE);
	    	        	passwordField.setVisibility(View.GONE);
	    	        	confirmPasswordField.setVisibility(View.GONE);
	    	        	submitButton.setVisibility(View.GONE);
	    	        	contactSupportButton.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (failedAttempts >= 1)
					{
						resetButton.setVisibility(View.VISIBLE);
					}
	        		if (failedAttempts >= 3)
	        		{
						confirmField.setVisibility(View.GONE);
						passwordField.setVisibility(View.GONE);
						confirmPasswordField.setVisibility(View.GONE);
						submitButton.setVisibility(View.GONE);
						resetButton.setVisibility(View.VISIBLE);
	        		}
	        	}
        	}
        	
        	// Only 409 gets its own text, the duplicate message; every other failure code shows
        	// the general failure text.
        	int stringId = R.string.login_fail_text_both;   // general fail resource string
        	switch (result)
        	{
        		case 409:
        			stringId = R.string.login_fail_duplicate;
        			break;
        	}
        	messageView.setText(getText(stringId));
        }
    }

    /**
     * Only acts when result is true, writing the new password and registered flag into the active
     * account if there is one, then storing the name in preferences and returning RESULT_OK to the
     * caller.
     */
    protected void finishConfirmCredentials(boolean result) {
    	if (result)
    	{
	    	Account account = RwApp.instance.activeAccount;
	    	if (account != null)
	    	{
		        accountManager.setPassword(account, password);
		        accountManager.setUserData(account, "com.talmeza.android.data.RwConstants.USER_IsRegistered", "true");
				accountManager.setUserData(account, "com.talmeza.android.data.RwConstants.USER_Name", username);
		        RwApp.instance.activeAccount = account;
	    	}
	        
			// clear the password field
	        RwApp.instance.clearText(this.passwordField);
	        
	        // save the name in preferences
	        SharedPreferences.Editor editor = RwApp.instance.preferences.edit();
			editor.putString("com.talmeza.android.data.RwConstants.USER_Name", username);
			editor.commit();

	        final Intent intent = new Intent();
	        intent.putExtra("booleanResult", result);
	        intent.putExtra("com.talmeza.android.data.RwConstants.USER_IsRegistered", true);
	        intent.putExtra("com.talmeza.android.data.RwConstants.USER_Name", username);
	        this.setAccountAuthenticatorResult(intent.getExtras());
	        this.setResult(RESULT_OK, intent);
	        finish();
    	}
    	else
    	{
    		ErrorLogger.logMessage("RwLoginScreen", "finishConfirmCredentials activeAccount == null", 0);
    	}
    }

    /**
     * Looks for an existing account whose name matches username case-insensitively and either
     * updates it or creates a new one with default user data. It then returns the account name,
     * type, user id and flags to the caller. Any exception in these steps turns the result into
     * RESULT_CANCELED, and the activity finishes either way.
     */
    protected void finishLogin() {
    	try
    	{
    		Account account = null;
    		
			AccountManager accountManager = AccountManager.get(this);
		
			// check if they have an existing accounts matching that name
			boolean registeredAccount = false;
			// Provision skips the lookup, so it always goes down the create branch.
			if (mode != AuthMode.Provision)
			{		
				// Both sides are lowercased, so a typed "Name" matches a stored account called
				// "name".
				String aUserNameLower = username.toLowerCase();
				Account[] accounts = accountManager.getAccountsByType("com.talmeza.android");
				for (Account a: accounts)
				{
					if (a.name.toLowerCase().equals(aUserNameLower))
					{
						registeredAccount = true;
						account = a;
						RwApp.instance.activeAccount = account;
						break;
					}
				}
			}
	
			if (registeredAccount)
			{
				// update the stored password and user data
				accountManager.setPassword(account, password);
				accountManager.setUserData(account, "com.talmeza.android.data.RwConstants.USER_IsRegistered", "true");
				// userId is non-null here because this method is only reached from the success
				// branch of onAuthenticationResult.
				accountManager.setUserData(account, "com.talmeza.android.data.RwConstants.USER_UserId", userId.toString());
			}
			else
			{
				// Create the account on the device
				account = new Account(username, "com.talmeza.android");
				
				if (userId != null)
				{
					Bundle userData = new Bundle();
					userData.putString("com.talmeza.android.data.RwConstants.USER_Name", username);
					userData.putString("com.talmeza.android.data.RwConstants.USER_UserId", userId.toString());
					userData.putString("com.talmeza.android.data.RwConstants.USER_IsRegistered", "true");
					userData.putString("com.talmeza.android.data.RwConstants.USER_IsPro", "false");
					userData.putString("com.talmeza.android.data.RwConstants.USER_LastSync", "0");
					userData.putString("com.talmeza.android.data.RwConstants.USER_OncePro", "false");
					userData.putString("com.talmeza.android.data.RwConstants.USER_IsProGrace", "0");
					// addAccountExplicitly returns false when the account cannot be added, and in
					// that case the preferences and the active account are left unchanged.
					if (accountManager.addAccountExplicitly(account, password, userData))
					{
						if (mode == AuthMode.Register)
						{
							RwApp.instance.onRegistered();
						}
						
						// save the name in preferences
						SharedPreferences.Editor editor = RwApp.instance.preferences.edit();
						editor.putString("com.talmeza.android.data.RwConstants.USER_Name", username);
						editor.commit();
	
				        RwApp.instance.activeAccount = account;
					}
				}
				
				// Sync is switched on for the newly built account whether or not the add above
				// succeeded.
				ContentResolver.setMasterSyncAutomatically(true);
				ContentResolver.setSyncAutomatically(account, "com.talmeza.android", true);
			}
	
			// Now we create an intent to send back to the reciever that started us.
	        final Intent intent = new Intent();
	        // The password itself is used as the token, and it is put in the result only when the
	        // requested token type equals the account type.
	        authToken = password;
	        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
	        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.talmeza.android");
	        intent.putExtra("com.talmeza.android.data.RwConstants.USER_UserId", userId.toString());
	        intent.putExtra("com.talmeza.android.data.RwConstants.USER_Name", username);
	        intent.putExtra("com.talmeza.android.data.RwConstants.USER_IsRegistered", true);
	        if ((authTokenType != null) && authTokenType.equals("com.talmeza.android"))
	        {
	        	intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
	        }
	        setAccountAuthenticatorResult(intent.getExtras());
	        setResult(RESULT_OK, intent);
    	}
    	catch (Exception err)
    	{
    		ErrorLogger.logError("RwLoginScreen", "finishLogin", err, 0);
    		this.setResult(RESULT_CANCELED, null);
    	}
    	// Runs after both the success and the failure path, so the screen always closes.
    	finish();
    }

    /**
     * Shows a cancelable, indeterminate dialog with the registering text in Register mode and the
     * authenticating text in every other mode.
     */
    protected void showProgress() {

        int messageId = R.string.login_prog_authenticating;
        switch (mode)
        {
        	case Register:     
                messageId = R.string.login_prog_registering;
        		break;
        }
        progressDialog = ProgressDialog.show(this, null, RwApp.instance.getString(messageId), true, true);

    }

	/**
	 * Any exception from dismiss, for example when the dialog's window is already gone, is
	 * swallowed so the result handling can go on.
	 */
	protected void dismissProgress() {
		if (progressDialog != null)
		{
			try {
				progressDialog.dismiss();
			}
			catch (Exception e) {
	            // ignored
	        }
		}
    }	

	/**
	 * Tells the three buttons apart by reference, and only one branch can match a given view.
	 */
	public void onClick(View v) {
		if (v == resetButton)
		{
			String fpEmail = usernameField.getText().toString();
			// A reset is requested only when the username field holds a valid email; its outcome
			// arrives as one of the two actions registered in onResume.
			if (CoordinateFormat.isValidEmail(fpEmail))
			{
				progressDialog = ProgressDialog.show(this, null, RwApp.instance.getString(R.string.accountRequestingReset), true, true);
				AccountActions.requestPasswordReset((Context) this, fpEmail);
			}
			else
			{
				messageView.setText(RwApp.instance.getString(R.string.login_fail_invalid_email));
			}
		}
		
		if (v == contactSupportButton)
		{
			if (RwApp.instance.activeAccount != null)
			{
				AccountActions.contactSupport(this, "RwLoginScreen");
			}
			else
			{
				AccountActions.contactSupportWithoutAccount(this, "RwLoginScreen");
			}
		}
		
        if (v == submitButton)
        {
    		messageView.setText(null);
    		messageView.setTextColor(Color.parseColor("#FFBB33"));

    		// All five fields are read before the password fields are cleared, so every attempt
    		// needs the passwords typed again.
    		String u = usernameField.getText().toString();
    		String uc = confirmField.getText().toString();
    		String pw = passwordField.getText().toString();
    		String pwn = newPasswordField.getText().toString();
    		String pwc = confirmPasswordField.getText().toString();

            RwApp.instance.clearText(passwordField);
            RwApp.instance.clearText(confirmPasswordField);
            RwApp.instance.clearText(newPasswordField);
    		
    		Boolean pmatch = false;
    		Boolean cmatch = false;
    		
    		Boolean isPass = !TextUtils.isEmpty(pw);
    		Boolean uName = !TextUtils.isEmpty(u);
    		Boolean regMode = (this.mode == AuthMode.Register);
    		// checker marks the modes with a confirmation field; in those modes pmatch compares pw
    		// to pwc for Register and pwn to pwc for ChangePassword.
    		Boolean checker = (this.mode == AuthMode.Register || this.mode == AuthMode.ChangePassword);
    		
    		if (checker)
    		{
    			switch (this.mode)
    			{
    				case Register:
		            	pmatch = pw.equals(pwc);
		            	break;
    				case ChangePassword:
    					pmatch = pwn.equals(pwc);
    					break;
    				default:
    					pmatch = true;
    			}
    		}
    		
    		// The value checked for strength and later stored is pwc in Register and
    		// ChangePassword and pw otherwise. For example, in ChangePassword with pw as the old
    		// password and pwn and pwc both holding the new one, the new password is what gets
    		// checked and kept.
    		String strength = checker ? pwc : pw;
    		Boolean weakpass = false;
    		
    		// Each failed check sets its own message and leaves cmatch false; cmatch becomes true
    		// only when both fields are filled, the name is a valid email, the Register
    		// confirmation matches and the password is strong.
    		if (isPass && uName)
        	{    			
        		if (CoordinateFormat.isValidEmail(u))
        		{
        			// The Register confirmation must equal the name exactly, including letter
        			// case.
        			if (!regMode || (regMode && u.equals(uc)))
        	        {
	        			cmatch = true;
	        			
	    	            if (CoordinateFormat.isStrongPassword(strength)) {
	    	        		weakpass = false;
	    	            }
	    	            else {
	                        cmatch = false;
	    	        		weakpass = true;
	    	            }
        	        }
        	        else
        	        {
                        cmatch = false;
        	        	messageView.setText(RwApp.instance.getString(R.string.login_fail_emailMismatch));
        	        }
        		}
        		else
        		{
                    cmatch = false;
        			messageView.setText(RwApp.instance.getString(R.string.login_fail_invalid_email));
        		}
        	}
        	else
        	{
                cmatch = false;
        		messageView.setText(RwApp.instance.getString(R.string.login_fail_text_pwmissing));
        	}
    		
        	// The password-match message is set only when every earlier check passed, so it never
        	// overwrites an earlier error message.
        	if (checker)
            {
            	if (cmatch)
            	{
	            	if (pmatch)
	            	{}
	            	else
	            	{
                        cmatch = false;
	            		messageView.setText(RwApp.instance.getString(R.string.login_fail_passMismatch));
	            	}
            	}
        	}
            
            // username and password are stored before the thread starts because the finish methods
            // read them after the result arrives; the thread itself receives u, pw and pwc.
            if (cmatch)
            {
	            showProgress();
	            username = u;
	            password = strength;
	            authThread = AuthThreadStarter.startAuthThread(mode, u, pw, pwc, handler, this);
            }
            else if (weakpass)
            {
            	messageView.setText(RwApp.instance.getString(R.string.login_fail_weakPass));
            }
        }
	}
}
