/*
 * Hosts the account authenticator for the account framework and offers static helpers that read
 * auth tokens of type "com.talmeza.android" through AccountManager. Both helpers use the
 * application context held in RwApp.instance. They return null when the account is null.
 */
package com.talmeza.android.security;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talmeza.android.RwApp;
import com.talmeza.android.arch.ErrorLogger;

import java.io.IOException;

public class RwAuthService extends Service {
    private RwAuthenticator authenticator = null;

    @Override
    public void onCreate() {
    	// Built in onCreate, which the system runs before onBind, so onBind always finds an
    	// authenticator to hand out.
    	this.authenticator = new RwAuthenticator(this);
    }
 
    @Override
    public void onDestroy() {
    }
 
    @Override
    public IBinder onBind(Intent intent) {
    	return this.authenticator.getIBinder();
    }
    
    public static String getNewAuthToken(Account account)    {
    	String authToken = null;
    	if (account != null)
    	{
	    	try {
				AccountManager accountManager = AccountManager.get(RwApp.instance);
	            // The first call returns the cached token. Invalidating it removes it from the
	            // cache, so the second call has to ask the authenticator for a fresh one. Any
	            // failure is logged and null is returned.
	            authToken = accountManager.blockingGetAuthToken(account, "com.talmeza.android", true);
	    		accountManager.invalidateAuthToken("com.talmeza.android", authToken);
	            authToken = accountManager.blockingGetAuthToken(account, "com.talmeza.android", true);
			} catch (OperationCanceledException e) {
                ErrorLogger.logError("RwAuthService", "getNewAuthToken", e, 1);
	    	} catch (Exception e) {
				ErrorLogger.logError("RwAuthService", "getNewAuthToken", e, 0);
			}
    	}
    	return authToken;
    }

    /**
     * Unlike getNewAuthToken, failures reach the caller as exceptions, and a cached token is
     * returned as is.
     */
    public static String getAuthToken(Account account)  throws AuthenticatorException, OperationCanceledException, IOException    {
    	String authToken = null;
    	
    	if (account != null)
    	{
			AccountManager accountManager = AccountManager.get(RwApp.instance);
	        authToken = accountManager.blockingGetAuthToken(account, "com.talmeza.android", true);
    	}
        return authToken;
    }
}
