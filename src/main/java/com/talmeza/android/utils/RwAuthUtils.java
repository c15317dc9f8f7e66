/*
 * Wraps the Play services Credentials client. It fetches a saved password credential and confirms
 * it by logging in through RwTaskAcctLogin, deletes credentials that fail that check, starts
 * system resolution screens and saves new credentials. Results travel back through RwCredsCallback
 * or RwPromise callbacks rather than return values. Resolutions are started for result on the
 * given Activity, so their final outcome reaches that activity's onActivityResult under codes
 * 10010 (request) or 10011 (save). Two static flags record whether a request or a resolution was
 * started.
 */
package com.talmeza.android.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctLogin;

import java.util.UUID;

public class RwAuthUtils {

    /**
     * This tag shares its name with the home screen, so these log lines appear under that tag.
     */
    static final String TAG = "RwHome";
    /**
     * Set true whenever requestCredentials starts; no method in this class resets it.
     */
    public static boolean isRequesting;
    /**
     * Holds the outcome of the most recent resolveResult call.
     */
    public static boolean isResolving;

    /**
     * isResolvingActivity means a system screen was launched and the real answer arrives later
     * through the activity result.
     */
    public enum RwReqCredResp {
        isAuthenticated, unAuthenticated, isResolvingActivity
    }

    public interface RwCredsCallback {
        void onComplete(RwReqCredResp res);
    }

    /**
     * The promise receives the delete task's success flag and a constant 0.
     */
    public static void deleteCred(Credential cred, final RwPromise promise) {
        Credentials.getClient(RwApp.current).delete(cred).addOnCompleteListener((task) -> promise.onComplete(task.isSuccessful(), 0));
    }

    /**
     * Any failure is only logged, so callers cannot tell whether auto sign-in was disabled.
     */
    public static void disableAutoSignIn(Activity ctx) {
        try {
            Credentials.getClient(ctx).disableAutoSignIn();
        } catch (Exception e) {
            RwLog.log(TAG, "disableAutoSignIn failed", e, 1);
        }
    }
    /**
     * Every branch below ends with one call to onCredsComplete. A found credential is reported as
     * authenticated only after a successful server login, and any exception thrown while building
     * or sending the request is reported as unAuthenticated.
     */
    public static void requestCredentials(final Activity ctx, final RwCredsCallback onCredsComplete) {
        isRequesting = true;
        try {
            // Asks only for password credentials, with no identity-provider accounts.
            CredentialRequest reqCred = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
            Credentials.getClient(ctx)
                    .request(reqCred)
                    .addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                        public void onComplete(Task<CredentialRequestResponse> task) {
                            if (task.isSuccessful()) {
                                final Credential credential = task.getResult().getCredential();
                                if (credential != null) {
                                    validateCredential(ctx, credential, new RwPromise() {
                                        @Override
                                        public void onComplete(boolean complete, int timestamp) {
                                            if (complete) {
                                                onCredsComplete.onComplete(RwReqCredResp.isAuthenticated);
                                            } else {
                                                // The failed credential is deleted in the
                                                // background, and unAuthenticated is reported at
                                                // once without waiting for the delete result.
                                                deleteCred(credential, new RwPromise() {
                                                    @Override
                                                    public void onComplete(boolean complete, int timestamp) {
                                                        RwLog.log(TAG, "deleteCred callback isSuccess: " + complete, 1);
                                                    }
                                                });
                                                onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                            }
                                        }
                                    });

                                } else {
                                    onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                }
                            } else {
                                Exception e = task.getException();
                                // ResolvableApiException is a subclass of ApiException, so it must
                                // be tested first or the resolution branch would never run.
                                if (e instanceof ResolvableApiException) {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    int resolutionCode = rae.getStatusCode();
                                    rae.getLocalizedMessage();
                                    // Status code 4 is reported as unAuthenticated without
                                    // launching any resolution screen.
                                    if (resolutionCode == 4) {
                                        onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                    } else {
                                        // The returned value comes from resolveResult and also
                                        // lands in the static isResolving flag; this local
                                        // variable shadows that field.
                                        boolean isResolving = resolveResult(ctx, rae, 10010);
                                        if (isResolving) {
                                            onCredsComplete.onComplete(RwReqCredResp.isResolvingActivity);
                                        } else {
                                            RwLog.log(TAG, "requestCred resolveResult: ", 0);
                                            onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                        }
                                    }
                                } else if (e instanceof ApiException) {
                                    ApiException ae = (ApiException) e;
                                    int resolutionCode = ae.getStatusCode();
                                    RwLog.log(TAG, "requestCred ApiException code: " + resolutionCode, e, 1);
                                    onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                } else {
                                    RwLog.log(TAG, "requestCred ApiException", e, 0);
                                    onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            RwLog.log(TAG, "requestCredentials error", e, 0);
            onCredsComplete.onComplete(RwReqCredResp.unAuthenticated);
        }
    }

    /**
     * Returns true once the resolution screen has been launched for result under requestCode; a
     * SendIntentException makes it false and is logged.
     */
    public static boolean resolveResult(final Activity ctx, ResolvableApiException rae, int requestCode) {

        try {
            rae.startResolutionForResult(ctx, requestCode);
            isResolving = true;
        } catch (IntentSender.SendIntentException e1) {
            isResolving = false;
            RwLog.log(TAG, "Failed to send resolution.", e1, 1);
        }
        return isResolving;
    }

    /**
     * Uses request code 10011, so the save confirmation comes back to ctx under that code.
     */
    public static void saveCredential(final Activity ctx, final String username, final String pass, final RwPromise promise) {
        saveCredential(ctx, 10011, username, pass, promise);
    }

    /**
     * Only credentials with a null account type, which are password credentials, are checked
     * against the server; any other type fails at once. The login status is dropped and 0 is
     * passed on.
     */
    public static void validateCredential(final Activity ctx, final Credential credential, final RwPromise promise) {
        if (credential.getAccountType() == null) {
            validateLogin(credential, new RwPromise() {
                @Override
                public void onComplete(boolean complete, int timestamp) {
                    if (complete) {
                        promise.onComplete(true, 0);
                    } else {
                        promise.onComplete(false, 0);
                    }
                }
            });
        } else {
            promise.onComplete(false, 0);
        }
    }

    /**
     * The promise gets the login success flag, with the HTTP-style status as its second argument;
     * the user id is dropped.
     */
    public static void validateLogin(final Credential cred, final RwPromise promise) {
        String userName = cred.getId();
        String pass = cred.getPassword();
        RwTaskAcctLogin.login(userName, pass, new RwTaskAcctLogin.OnComplete() {
            @Override
            public void onComplete(boolean isSuccess, UUID userId, int status) {
                promise.onComplete(isSuccess, status);
            }
        });
    }

    /**
     * The credential id is the user name and the password is attached. Success shows a toast and
     * calls the promise with (true, 0). A non-resolvable failure calls it with (false, 1), and a
     * synchronous exception shows a toast and calls it with (false, 0).
     */
    public static void saveCredential(final Activity ctx, int requestCode, final String username, final String pass, final RwPromise promise) {
        try {
            Credential credential = new Credential.Builder(username)
                    .setPassword(pass)
                    .build();

            Credentials.getClient(ctx)
                    .save(credential)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        public void onComplete(Task<Void> task) {

                            if (task.isSuccessful()) {
                                Toast.makeText(ctx, "Credentials saved", Toast.LENGTH_SHORT).show();
                                RwLog.log(TAG, "Credentials saved", 2);
                                promise.onComplete(true, 0);
                                return;
                            }

                            Exception e = task.getException();
                            if (e instanceof ResolvableApiException) {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                try {
                                    // When the launch succeeds the promise is not called here, and
                                    // the outcome arrives only through ctx's activity result.
                                    rae.startResolutionForResult(ctx, requestCode);
                                } catch (IntentSender.SendIntentException ex) {
                                    RwLog.log(TAG, "credClient.save startResolutionForResult failed", ex, 1);
                                    promise.onComplete(false, 0);
                                }
                            } else {
                                RwLog.log(TAG, "credClient.save failed", e, 1);
                                promise.onComplete(false,1);
                            }
                        }
                    });
        } catch (Exception e) {
            Toast.makeText(ctx, "Save failed", Toast.LENGTH_SHORT).show();
            RwLog.log(TAG, "saveCredential failed", e, 1);
            promise.onComplete(false, 0);
        }

    }

}
