/*
 * Tracks whether a user is logged in and drives the login, account creation, token refresh and
 * logout flows through the API helper. Every status change goes through setLoginStatus, which
 * keeps the current and previous status and posts the new one to a LiveData that observers watch.
 * The entry points are onApplicationLaunched, onResume, loginUser, createAccountAndLogIn,
 * refreshUserData, performAuthorizedRequest and logoutUser. Successful logins and refreshes copy
 * the returned user, membership and tokens into the app object and stored preferences, and logout
 * clears them again. Authorized requests use the stored access token; on a 401 or 403 they join a
 * single shared token refresh and retry once. Users who still have a stored password are moved to
 * token login by logging in again with it before their data is refreshed.
 */
package com.talmeza.android.account;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.util.ParamUtil;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.billing.RevCatHandlerKt;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskPush;
import com.talmeza.android.data.RwUserInfo;
import com.talmeza.android.model.RefreshTokenRequest;
import com.talmeza.android.model.RefreshTokenResponse;
import com.talmeza.android.model.RwMembership;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.model.User;
import com.talmeza.android.model.acctLogin.AcctLoginResponse;
import com.talmeza.android.network.ApiHelper;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.RequestErrorReason;
import com.talmeza.android.network.Resource;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the token refresh bookkeeping is guarded by mLock. The login status, previous status,
 * logout flag and last logout reason are plain fields, changed from whichever thread runs the API
 * callbacks.
 */
@Instrumented
public class LoginStatusManager {

    /**
     * Log tag passed to RwLog for every message this class writes.
     */
    private static final String TAG = "LoginStatusManager";
    /**
     * Performs every network call made here. It is also handed to AuthorizedRequest
     * implementations so they can issue their own call with the access token.
     */
    private @NonNull
    final ApiHelper mApiHelper;

    /**
     * Starts as PENDING until onApplicationLaunched, a login or a logout settles it. It is only
     * changed through setLoginStatus.
     */
    private @NonNull LoginStatus mCurrentLoginStatus = LoginStatus.PENDING;
    /**
     * Holds the status from before the most recent real change. It stays PENDING until the first
     * transition.
     */
    private @NonNull LoginStatus mPreviousLoginStatus = mCurrentLoginStatus;
    /**
     * Seeded with PENDING so observers get a value at once. It is updated with postValue, so
     * observers see each change later on the main thread, after mCurrentLoginStatus already holds
     * the new value.
     */
    private final @NonNull MutableLiveData<LoginStatus> mLoginStatusLiveData = new MutableLiveData<>(mCurrentLoginStatus);
    /**
     * Set while doLogout runs so a nested or repeated call returns early instead of clearing the
     * state twice.
     */
    private boolean mIsLoggingOut = false;
    /**
     * Reason from the latest logoutUser call. It is not cleared by a later login, so
     * getReasonForCurrentLogout checks the current status before returning it.
     */
    private @Nullable RwApp.LogoutReason mLastLogoutReason;

    /**
     * Guards mRefreshInProgress and mWaitingCallbacks together, so concurrent refreshToken callers
     * share one refresh request.
     */
    final private Object mLock = new Object();
    /**
     * True from the call that starts a refresh until its result is handed out. Callers arriving in
     * between only add their callback.
     */
    private boolean mRefreshInProgress = false;

    /**
     * Callbacks waiting for the refresh in flight. They are copied and cleared under mLock before
     * being notified, so a callback added after that point starts a new cycle instead of being
     * dropped.
     */
    private Collection<RefreshTokenCallback> mWaitingCallbacks = new CopyOnWriteArrayList<>();

    public LoginStatusManager(@NonNull ApiHelper apiHelper) {
        // Rejects a null helper up front, because every flow here depends on it.
        ParamUtil.validateParamNotNull(apiHelper);
        mApiHelper = apiHelper;
    }

    /**
     * Maps a failed create-account request to the reason reported to the caller. For example, HTTP
     * 409 becomes EXISTING_ACCOUNT, 401 or 417 become AUTH_FAILURE, and 500 becomes
     * OTHER_HTTP_ERROR. requireHttpCode is only reached for HTTP_ERROR. Reasons outside the listed
     * cases, such as AUTH_ERROR, fall to the default and throw.
     */
    private CreateAccountFailureReason getCreateAccountFailureReasonFromRequestError(@NonNull RequestErrorInfo requestErrorInfo) {
        switch (requestErrorInfo.getReason()) {
            case HTTP_ERROR:
                switch (requestErrorInfo.requireHttpCode()) {
                    case 401:
                    case 417:
                        return CreateAccountFailureReason.AUTH_FAILURE;
                    case 409:
                        return CreateAccountFailureReason.EXISTING_ACCOUNT;
                    default:
                        return CreateAccountFailureReason.OTHER_HTTP_ERROR;
                }
            case NETWORK_ERROR:
                return CreateAccountFailureReason.OFFLINE;
            case RESPONSE_MALFORMED_BODY_ERROR:
            case RESPONSE_MISSING_BODY_ERROR:
                return CreateAccountFailureReason.MALFORMED_RESPONSE;
            case OTHER_ERROR:
                return CreateAccountFailureReason.OTHER_ERROR;
            default:
                throw new RuntimeException("does not apply");
        }
    }

    /**
     * Same mapping for login, with two differences: 403 also counts as AUTH_FAILURE, and 406
     * becomes MULTIPLE_LOGINS, matching the device-count logout used on the refresh path. There is
     * no EXISTING_ACCOUNT case here, so 409 becomes OTHER_HTTP_ERROR.
     */
    private LoginFailureReason loginFailureReasonFromRequestError(@NonNull RequestErrorInfo requestErrorInfo) {
        switch (requestErrorInfo.getReason()) {
            case HTTP_ERROR:
                switch (requestErrorInfo.requireHttpCode()) {
                    case 401:
                    case 403:
                    case 417:
                        return LoginFailureReason.AUTH_FAILURE;
                    case 406:
                        return LoginFailureReason.MULTIPLE_LOGINS;
                    default:
                        return LoginFailureReason.OTHER_HTTP_ERROR;
                }
            case NETWORK_ERROR:
                return LoginFailureReason.OFFLINE;
            case RESPONSE_MALFORMED_BODY_ERROR:
            case RESPONSE_MISSING_BODY_ERROR:
                return LoginFailureReason.MALFORMED_RESPONSE;
            case OTHER_ERROR:
                return LoginFailureReason.OTHER_ERROR;
            default:
                throw new RuntimeException("does not apply");
        }
    }

    /**
     * Stores the membership on the app object and then applies the user it carries, so the
     * membership and the stored user always come from the same response.
     */
    private void applyMembership(RwMembership rwMembership) {
        RwApp.current.membership = rwMembership;
        applyUser(rwMembership.user);
    }

    /**
     * Publishes the user to RwApp.current and persists it both as JSON and as individual
     * preference fields. The JSON copy is what onApplicationLaunched falls back to when the server
     * cannot be reached. Pro status, user type and install id are always written. Name, user name
     * and the three ids are only written when present, so a user missing them keeps the values
     * stored earlier.
     */
    private void applyUser(RwUser rwUser) {
        RwApp.current.user = rwUser;
        RwPrefUtils.storeUserAsJson(rwUser);

        RwPrefUtils.setIsPro(rwUser._isPro);
        RwPrefUtils.setUserType(rwUser._userType);

        RwPrefUtils.setInstallId(rwUser.installId);

        String userName = rwUser._userName ;
        if (userName != null) RwPrefUtils.setUserName(userName);

        String name = rwUser._name;
        if (name != null) RwPrefUtils.setName(name);

        // The purchase handler update is posted to the main thread because applyUser runs inside
        // API callbacks, which may run on another thread.
        UUID acctId = rwUser._accountId;
        if (acctId != null) RwPrefUtils.setAcctId(acctId);
        // RevenueCat keeps the store's purchases under the account id
        if (acctId != null) runOnMainThread(() -> RevCatHandlerKt.updateRevCatUser(RwApp.current, acctId.toString()));

        UUID memberId = rwUser._memberId;
        if (memberId != null) RwPrefUtils.setMemberId(memberId);

        UUID userId = rwUser._userId;
        if (userId != null) RwPrefUtils.setUserId(userId);
    }

    /**
     * Called on every path that stores a new access token, so the push registration is sent with
     * the current token.
     */
    private void associatePushTokenWithAccessToken() {
        /* sends the firebase push token with the user access token (if a push token is stored and
         * the user is pro) */
        if (!RwPrefUtils.getPushToken().isEmpty() && RwPrefUtils.getIsPro()) {
            RwTaskPush.updateFirebaseToken(false, null);
        }
    }

    /**
     * Nulls both stored tokens through storeTokens. The expiry argument is not persisted there.
     */
    private void clearTokens() {
        storeTokens(null, null, null);
    }

    /**
     * Performs one refresh request and reduces its outcome to a RefreshTokenAttemptResult; callers
     * go through refreshToken so that requests are not duplicated. An already logged-out user gets
     * LOGOUT and a not-yet-upgraded user gets NOT_UPGRADED immediately, without any network call.
     */
    private void directCallRefreshToken(@NonNull RefreshTokenCallback refreshTokenCallback) {
        if (mCurrentLoginStatus == LoginStatus.NOT_LOGGED_IN) {
            refreshTokenCallback.onResult(RefreshTokenAttemptResult.LOGOUT);
            return;
        }

        String pass = RwPrefUtils.getPass();
        if (pass != null) {
            /* a stored password means the user has not been switched to refresh token login yet */
            refreshTokenCallback.onResult(RefreshTokenAttemptResult.NOT_UPGRADED);
            return;
        }

        // The request is kept in a local so the 400 handler can log which of its fields were sent.
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(RwPrefUtils.getInstallId(), RwPrefUtils.getRefreshToken(), RwPrefUtils.getUserId().toString());

        mApiHelper.refreshTokenAsync(refreshTokenRequest, refreshTokenResponseResource -> {
            if (refreshTokenResponseResource instanceof Success) {
                RefreshTokenResponse response = ((Success<RefreshTokenResponse>) refreshTokenResponseResource).getData();
                // New tokens are stored before the SUCCESS result is delivered, because waiting
                // requests retry by reading the token from preferences again.
                storeTokensFromRefresh(response);

                associatePushTokenWithAccessToken();
                refreshTokenCallback.onResult(RefreshTokenAttemptResult.SUCCESS);
            } else {
                RequestErrorInfo requestErrorInfo = ((com.talmeza.android.network.Error<RefreshTokenResponse>) refreshTokenResponseResource).getInfo();
                // Every failed refresh is reported as a service error before it is classified
                // below.
                EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.REFRESH_TOKEN_REQUEST_FAILED, requestErrorInfo);
                switch (requestErrorInfo.getReason()) {
                    case NETWORK_ERROR:
                        refreshTokenCallback.onResult(RefreshTokenAttemptResult.OFFLINE);
                        break;
                    case HTTP_ERROR:
                        int httpCode = requestErrorInfo.requireHttpCode();
                        // Rejected credentials end the session. logoutUser sets NOT_LOGGED_IN
                        // before the callback runs, so a caller receiving LOGOUT also sees it in
                        // getCurrentLoginStatus.
                        if (httpCode == 401 || httpCode == 403) {
                            logoutUser(RwApp.LogoutReason.CREDENTIALS_INVALID);
                            refreshTokenCallback.onResult(RefreshTokenAttemptResult.LOGOUT);
                        } else if (httpCode == 400) {
                            // A 400 is treated as a bad client state. The log records install and
                            // user ids but only whether the refresh token was present, never its
                            // value.
                            RwLog.log("RefreshToken400", "install: " + refreshTokenRequest.getInstallId()
                                    + " refresh: " + (refreshTokenRequest.getRefreshToken() != null ? "present" : "missing")
                                    + " user: " + refreshTokenRequest.getUserId(), 0);
                            logoutUser(RwApp.LogoutReason.BAD_CLIENT_STATE);
                            refreshTokenCallback.onResult(RefreshTokenAttemptResult.LOGOUT);
                        } else if (httpCode == 406) {
                            // A 406 means the account exceeded its logged-in device count, so this
                            // device is logged out.
                            logoutUser(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED);
                            refreshTokenCallback.onResult(RefreshTokenAttemptResult.LOGOUT);
                        } else {
                            // Any other code, such as 500, leaves the session and stored tokens
                            // intact and only reports SERVICE_ERROR.
                            refreshTokenCallback.onResult(RefreshTokenAttemptResult.SERVICE_ERROR);
                        }
                        break;
                    case RESPONSE_MISSING_BODY_ERROR:
                    case RESPONSE_MALFORMED_BODY_ERROR:
                    case OTHER_ERROR:
                        refreshTokenCallback.onResult(RefreshTokenAttemptResult.SERVICE_ERROR);
                        break;
                    default:
                        throw new RuntimeException("does not apply");
                }
            }
        });
    }

    /**
     * Runs the request with the current token. On a 401 or 403 it refreshes the token through
     * refreshToken and runs the same request once more with the new token. A 406 on either attempt
     * logs the user out, and a second 401 or 403 after a successful refresh logs out with invalid
     * credentials, so there is never more than one retry. Any other outcome, success or error, is
     * passed to the callback unchanged.
     */
    private <T> void directPerformAuthorizedRequest(@NonNull final AuthorizedRequest<T> authorizedRequest, @NonNull final AuthRequestCallback<T> authRequestCallback) {
        authorizedRequest.makeAuthorizedRequest(RwPrefUtils.getToken(), mApiHelper, resource -> {
            // A logout may have happened while the request was in flight. The response is then
            // replaced with an auth error, even if it succeeded.
            if (mCurrentLoginStatus == LoginStatus.NOT_LOGGED_IN) {
                authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("authenticated request not applicable: user is now logged out"));
                return;
            }

            if (resource instanceof com.talmeza.android.network.Error) {
                com.talmeza.android.network.Error<T> errorResource = (com.talmeza.android.network.Error<T>)resource;
                if (errorResource.getInfo().getReason() == RequestErrorReason.HTTP_ERROR) {
                    int httpCode = errorResource.getInfo().requireHttpCode();
                    if (httpCode == 406) {
                        logoutUser(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED);
                        authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("unable to complete authenticated request: user is now logged out"));
                    } else if (httpCode == 401 || httpCode == 403) {
                        // When several requests fail at once, they share one refresh through
                        // refreshToken, and each one retries on its own after SUCCESS.
                        refreshToken(result -> {
                            switch (result) {
                                case SUCCESS:
                                    // The token is read again here, so the retry uses the one just
                                    // stored by the refresh rather than the rejected one.
                                    authorizedRequest.makeAuthorizedRequest(RwPrefUtils.getToken(), mApiHelper, resourceOnRetry -> {
                                        if (resourceOnRetry instanceof com.talmeza.android.network.Error
                                                && ((com.talmeza.android.network.Error<T>) resourceOnRetry).getInfo().getReason() == RequestErrorReason.HTTP_ERROR) {
                                            int httpCodeOnRetry = ((com.talmeza.android.network.Error<T>) resourceOnRetry).getInfo().requireHttpCode();
                                            if (httpCodeOnRetry == 406) {
                                                RwLog.log(TAG, "received multiple device logout on retry after refresh success", 1);
                                                logoutUser(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED);
                                                authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("unable to complete authenticated request: user is now logged out"));
                                            } else if (httpCodeOnRetry == 401 || httpCodeOnRetry == 403) {
                                                RwLog.log(TAG, "received auth error (" + httpCodeOnRetry + ") on retry after refresh success", 0);
                                                logoutUser(RwApp.LogoutReason.CREDENTIALS_INVALID);
                                                authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("unable to complete authenticated request: user is now logged out"));
                                            } else {
                                                authRequestCallback.onResponse(resourceOnRetry);
                                            }
                                        } else {
                                            authRequestCallback.onResponse(resourceOnRetry);
                                        }

                                    });
                                    break;
                                // Each unsuccessful refresh result becomes an error of matching
                                // kind: LOGOUT becomes an auth error, OFFLINE a network error, and
                                // NOT_UPGRADED or SERVICE_ERROR other errors. The request itself
                                // is not retried in these cases.
                                case LOGOUT:
                                    authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("unable to complete authenticated request: user is now logged out"));
                                    break;
                                case OFFLINE:
                                    authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>networkError("unable to complete authenticated request: unable to get refresh token because offline"));
                                    break;
                                case NOT_UPGRADED:
                                    authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>otherError("unable to complete authenticated request: user has not upgraded to using refresh token yet"));
                                    break;
                                case SERVICE_ERROR:
                                    authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>otherError("unable to complete authenticated request: unable to obtain new token due to service error"));
                                    break;
                            }
                        });
                    } else {
                        authRequestCallback.onResponse(resource);
                    }
                } else {
                    authRequestCallback.onResponse(resource);
                }
            } else {
                authRequestCallback.onResponse(resource);
            }
        });
    }

    /**
     * Tears down the session in this order. It asks the server to deactivate the current token
     * without waiting for the answer, then remembers the user id, clears the user, membership,
     * tokens and user-specific preferences, deletes the cache directory's files and publishes a
     * logout event. Callers use logoutUser, which sets the reason and status first.
     */
    private void doLogout(RwApp.LogoutReason reason) {
        if (mIsLoggingOut) {
            RwLog.log(TAG, "Already logging out", 2);
            return;
        } else {
            mIsLoggingOut = true;
        }
        RwLog.log(TAG, "Logging out " + reason, 2);

        // The token is read before clearTokens runs below; after that there would be nothing to
        // deactivate.
        String tkn = RwPrefUtils.getToken();
        if (tkn!= null && !tkn.isEmpty()) {
            // The deactivation result is not waited for. A failure is only logged, and local state
            // is cleared regardless.
            mApiHelper.deactivateSessionAsync(tkn, dataResource -> {
                if (dataResource instanceof com.talmeza.android.network.Error) {
                    RwLog.log(TAG, "unable to deactivate session: " + ((com.talmeza.android.network.Error) dataResource).getInfo().getReason(), 1);
                }
            });
        }

        // The preserved id lets updateStateForFreshLogin tell whether the next login is the same
        // user, in which case local databases and sync markers are kept.
        UUID userId = RwPrefUtils.getUserId();
        if (userId != null)
            RwPrefUtils.setPreservationId(userId);
        RwApp.current.user = null;
        RwApp.current.membership = null;
        clearTokens();

        RwPrefUtils.setName("");
        RwPrefUtils.setUserName("");
        RwPrefUtils.clearPass(); /* make sure doesn't stick around and mess with login upgrade logic */
        RwPrefUtils.setAcctId(null);
        RwPrefUtils.setMemberId(null);
        RwPrefUtils.setUserId(null);
        RwPrefUtils.setIsProCached(false);
        RwPrefUtils.setIsProCachedDate(null);
        RwPrefUtils.setDevPayload("");
        RwPrefUtils.setKeyAccount("");
        RwPrefUtils.setGotGpsFix(false);
        RwPrefUtils.clearStoredUserJson();
        // Epoch time, so the price change message counts as never shown for the next user.
        RwPrefUtils.setLastPriceChangeMessageShown(new DateTime(0L));

        // listFiles returns null when the directory cannot be listed, hence the null check.
        File[] files = RwApp.current.getApplicationContext().getCacheDir().listFiles();
        if (files != null) {
            for (File f: files)
                f.delete();
        }

        // Cleared before the event is published, so a later logout can run in full again.
        mIsLoggingOut = false;

        EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.USER_LOGGED_OUT)
                .data(RwEventData.RwEventParam.LOGOUT_REASON, RwEventData.LogoutReason.from(reason)));
    }

    /**
     * Builds the membership by serializing the whole login response to JSON with Gson and parsing
     * it into RwMembership, together with the user converted from the response. A JSONException
     * from either step is logged and returned as null, which callers treat as a malformed
     * response.
     */
    @Nullable
    private RwMembership extractMembership(@NonNull AcctLoginResponse acctLoginResponse) {
        String json = GsonInstrumentation.toJson(new Gson(), acctLoginResponse);
        RwMembership rwMembership;
        try {
            rwMembership = new RwMembership(
                    new JSONObject(json),
                    acctLoginResponse.getUser().toRwUser());
            return rwMembership;
        } catch (JSONException e) {
            RwLog.log(TAG, "malformed membership in acct login response: " + e.getMessage(), 0);
            return null;
        }
    }

    /* only one refresh call runs at a time; callers arriving meanwhile wait for its result */
    private void refreshToken(@NonNull RefreshTokenCallback refreshTokenCallback) {
        // The check and the enqueue happen in one synchronized block, so exactly one caller per
        // cycle sees false and starts the request. For example, if three requests fail with 401 at
        // once, the first starts the refresh, the other two only add their callbacks, and all
        // three receive the same result when it finishes.
        boolean cycleAlreadyInProgress;

        synchronized (mLock) {
            cycleAlreadyInProgress = mRefreshInProgress;
            mWaitingCallbacks.add(refreshTokenCallback);
            mRefreshInProgress = true;
        }

        if (!cycleAlreadyInProgress) {
            directCallRefreshToken(refreshTokenAttemptResult -> {
                Collection<RefreshTokenCallback> waitingList;
                // The flag is cleared and the list copied in the same block, so no caller is left
                // waiting. Callbacks run outside the lock, so they may call refreshToken again,
                // which starts a fresh cycle.
                synchronized (mLock) {
                    mRefreshInProgress = false;
                    waitingList = new ArrayList<>(mWaitingCallbacks);
                    mWaitingCallbacks.clear();
                }

                for (RefreshTokenCallback c: waitingList) {
                    c.onResult(refreshTokenAttemptResult);
                }
            });
        }
    }

    /**
     * A stored password means the account still uses password login, so the method first logs in
     * with that password to obtain tokens. Otherwise it fetches the current user with the stored
     * token. If the upgrade is rejected, the user is logged out. Other upgrade errors are reported
     * as no fault of the user, which leaves the password stored for the next attempt.
     */
    private void refreshUserAndStateUpgradingIfNeeded(@NonNull UserRefreshCallback userRefreshCallback) {
        String storedPassword = RwPrefUtils.getPass();
        if (storedPassword == null) {
            requestLatestInfoOnUser(userRefreshCallback);
        } else {
            upgradeToRefreshTokenLogin(storedPassword, new Callback() {
                @Override
                public void onUpgradeFailed(String reason) {
                    RwLog.log(TAG, "failed upgrading to token-based login: " + reason, 0);
                    logoutUser(RwApp.LogoutReason.LOGIN_UPGRADE_FAILED);
                    userRefreshCallback.onLogout();
                }

                @Override
                public void onUpgradePostponed(String reason, boolean isErrorDueToOffline) {
                    RwLog.log(TAG, "postpone switch to refresh token: " + reason, 1);
                    userRefreshCallback.onUnableToRefreshNoFault(isErrorDueToOffline);
                }

                @Override
                public void onUpgradeSucceeded(AcctLoginResponse acctLoginResponse, RwMembership rwMembership) {
                    // Clearing the password first marks the account as upgraded, so
                    // directCallRefreshToken stops answering NOT_UPGRADED from here on.
                    RwPrefUtils.clearPass();
                    storeTokensFromUser(acctLoginResponse.getUser());
                    saveSettingsFromUser(acctLoginResponse.getUser());
                    applyMembership(rwMembership);
                    setLoginStatus(LoginStatus.LOGGED_IN);
                    associatePushTokenWithAccessToken();
                    userRefreshCallback.onSuccessfullyRefreshed();
                }
            });
        }
    }

    /**
     * Publishes a failure event with the error details, logs the reason, HTTP code and details,
     * and posts the mapped reason. postValue lets this run from a background callback.
     */
    private void reportCreateAccountFailure(@NonNull MutableLiveData<CreateAccountResponse> dataTarget, @NonNull RequestErrorInfo error) {
        final TrackingEvent.Builder builder = new TrackingEvent.Builder(RwEventData.RwEventAction.CREATE_ACCOUNT_FAILED);
        EventUtils.Companion.addParamsForError(builder, error);
        EventPublicationService.publish(builder);
        RwLog.log(TAG, "error create acct: " + error.getReason() + " http: " + error.getHttpCode() + " details: " + error.getDetails(), 1);
        dataTarget.postValue(CreateAccountResponse.failure(getCreateAccountFailureReasonFromRequestError(error)));
    }

    /**
     * Publishes the success event and posts a response with no failure reason.
     */
    private void reportCreateAccountSuccess(@NonNull MutableLiveData<CreateAccountResponse> dataTarget) {
        EventPublicationService.publish(RwEventData.RwEventAction.CREATE_ACCOUNT_SUCCEEDED);
        dataTarget.postValue(CreateAccountResponse.success());
    }

    /**
     * Same as the create-account failure report but for login, and without a log line.
     */
    private void reportLoginFailure(@NonNull MutableLiveData<LoginResponse> dataTarget, @NonNull RequestErrorInfo error) {
        final TrackingEvent.Builder builder = new TrackingEvent.Builder(RwEventData.RwEventAction.LOGIN_FAILED);
        EventUtils.Companion.addParamsForError(builder, error);
        EventPublicationService.publish(builder);
        dataTarget.postValue(LoginResponse.failure(loginFailureReasonFromRequestError(error)));
    }

    private void reportLoginSuccess(@NonNull MutableLiveData<LoginResponse> dataTarget) {
        EventPublicationService.publish(RwEventData.RwEventAction.LOGIN_SUCCEEDED);
        dataTarget.postValue(LoginResponse.success());
    }

    /**
     * Fetches the user through directPerformAuthorizedRequest, which already refreshes the token
     * and retries on auth errors. On success it stores the user and sets LOGGED_IN. An AUTH_ERROR
     * result only signals onLogout and does not call logoutUser here. Other errors are reported as
     * no fault of the user, flagged as offline only for network errors.
     */
    private void requestLatestInfoOnUser(@NonNull UserRefreshCallback userRefreshCallback) {

        // Calls the direct variant rather than performAuthorizedRequest, so the fetch also runs
        // while the status is still PENDING at launch, which performAuthorizedRequest would
        // refuse.
        this.<User>directPerformAuthorizedRequest((str, helper, authRequestCallback) -> {
            RwUserInfo userInfo = new RwUserInfo();
            userInfo.devPayload = RwPrefUtils.getDevPayload();
            helper.getUserAsync(str, userInfo, authRequestCallback::onResponse);
        }, resource -> {
            // If a logout happened during the request, nothing is stored and the refresh callback
            // is not invoked at all.
            if (mCurrentLoginStatus == LoginStatus.NOT_LOGGED_IN) {
                if (resource instanceof Success) {
                    RwLog.log(TAG, "get user succeeded, but we are already logged out", 1);
                }
                return;
            }

            if (resource instanceof Success) {
                User user = ((Success<User>) resource).getData();
                RwUser rwUser;
                try {
                    // toRwUser may throw JSONException. In that case nothing is stored and the
                    // status stays as it was.
                    rwUser = user.toRwUser();
                    saveSettingsFromUser(user);
                    applyUser(rwUser);

                    setLoginStatus(LoginStatus.LOGGED_IN);
                    userRefreshCallback.onSuccessfullyRefreshed();
                } catch (JSONException e) {
                    RwLog.log(TAG, "Error getting user, malformed response", 1);
                    userRefreshCallback.onUnableToRefreshNoFault(false);
                }
            } else if (resource instanceof com.talmeza.android.network.Error) {
                com.talmeza.android.network.Error<User> errorRes = (com.talmeza.android.network.Error<User>) resource;
                RequestErrorInfo requestErrorInfo = errorRes.getInfo();
                boolean isAuthError = requestErrorInfo.getReason() == RequestErrorReason.AUTH_ERROR;

                EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.GET_USER_REQUEST_FAILED, requestErrorInfo);

                if (isAuthError) {
                    userRefreshCallback.onLogout();
                } else {
                    boolean isErrorDueToOffline = requestErrorInfo.getReason() == RequestErrorReason.NETWORK_ERROR;
                    userRefreshCallback.onUnableToRefreshNoFault(isErrorDueToOffline);
                }
            }
        });
    }

    /**
     * Runs the task at once when already on the main thread. Otherwise it posts the task to the
     * main looper, so it may run after this method returns.
     */
    private void runOnMainThread(@NonNull Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Only the stop limit from the server user is copied into preferences here.
     */
    private void saveSettingsFromUser(User userInfo_)
    {
        RwPrefUtils.setMaxStops(userInfo_.getMax());
    }

    /**
     * Uses the country of the default locale: miles for the listed codes and kilometres for every
     * other value, including an empty country.
     */
    private void setDistUnitByCountry() {
        final String sCountry = Locale.getDefault().getCountry();
        if (("US").equals(sCountry) || ("UK").equals(sCountry) || ("GB").equals(sCountry))
            RwPrefUtils.setDistUnit(RwConstants.RwDistUnits.Miles);
        else
            RwPrefUtils.setDistUnit(RwConstants.RwDistUnits.Kilometers);
    }

    /**
     * Writes first-run flags. A new user gets help shown and the optimizer, highlight and
     * basic-skill flags set to false; a returning user gets the reverse. Distance units, the
     * review prompt count and tutorial progress are reset in either case. Login and account
     * creation both call this before updateStateForFreshLogin.
     */
    private void setInitialPropertiesNewOrReturningUser(boolean isNewUser) {
        SharedPreferences.Editor editor = RwApp.current.prefs.edit();
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsNewUser", isNewUser);

        /* for new user only */
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_ShowHelp", isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsOptimizer", !isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedSearch", !isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedOpt", !isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedNav", !isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedCheck", !isNewUser);
        editor.putBoolean("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", !isNewUser);

        editor.apply();

        /* set default distance units based on country */
        setDistUnitByCountry();
        /* reset all specific to User and not the DB */
        RwPrefUtils.setAppReviewOptCount(0);

        // tutorial step progress
        RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_Progress", 0L);
    }

    /**
     * A same-value update is ignored, so observers and mPreviousLoginStatus only change on real
     * transitions. For example, LOGGED_IN followed by LOGGED_IN leaves the previous status
     * untouched.
     */
    private void setLoginStatus(@NonNull LoginStatus newLoginStatus) {
        LoginStatus oldStatus = mCurrentLoginStatus;
        if (oldStatus != newLoginStatus) {
            mCurrentLoginStatus = newLoginStatus;
            mPreviousLoginStatus = oldStatus;
            mLoginStatusLiveData.postValue(newLoginStatus);
        }
    }

    private void storeTokens(String tkn, String refreshTkn, String refreshTknExpiry) {
        /* refreshTknExpiry is not persisted; failed requests are used to detect expiry */

        RwPrefUtils.setToken(tkn);
        RwPrefUtils.setRefreshToken(refreshTkn);
    }

    /**
     * A refresh response replaces both the access token and the refresh token.
     */
    private void storeTokensFromRefresh(@NonNull RefreshTokenResponse refreshTokenResponse) {
        storeTokens(refreshTokenResponse.getAuthToken(), refreshTokenResponse.getRefreshToken(), refreshTokenResponse.getRefreshTokenExpiry());
    }

    private void storeTokensFromUser(@NonNull User user) {
        storeTokens(user.getTkn(), user.getRefreshTkn(), user.getRefreshTknExpiry());
    }

    /**
     * Runs after the new user's ids are stored and compares them with the id preserved at the last
     * logout. When they differ, or nothing was preserved, it removes the sync and rating markers
     * and purges the local databases. The same user logging back in keeps both.
     */
    private void updateStateForFreshLogin() {
        /* getPreservationId will return the User ID (UID) of the last logged in user */
        UUID preservedUserId = RwPrefUtils.getPreservationId();
        /* check if the credentials are not for the same User last logged in */
        if (preservedUserId == null || !preservedUserId.equals(RwPrefUtils.getUserId())) {
            SharedPreferences.Editor editor = RwApp.current.prefs.edit();

            /* new user info */
            editor.remove("com.talmeza.android.data.RwConstants.USER_LastSync");
            editor.remove("com.talmeza.android.data.RwConstants.USER_LastRouteId");
            editor.remove("com.talmeza.android.data.RwConstants.USER_LastRateMessageShown");
            editor.remove("com.talmeza.android.data.RwConstants.USER_UnconditionalRatePromptRequestedDate");
            editor.remove("com.talmeza.android.data.RwConstants.USER_RatedApp");
            editor.remove("com.talmeza.android.data.RwConstants.USER_ReviewBuild");

            editor.apply();

            // reset our permanent SQLite database(s)
            RwApp.current.purgeDatabases();
        }
    }

    /**
     * Logs in with the stored user name and the given password. A 401, 403 or 406 is a final
     * failure. A malformed membership, any other HTTP code and any non-HTTP error only postpone
     * the upgrade.
     */
    private void upgradeToRefreshTokenLogin(@NonNull String password, @NonNull Callback callback) {
        RwUserInfo userInfo = new RwUserInfo();

        userInfo.username = RwPrefUtils.getUserName();
        userInfo.password = password;
        userInfo.devPayload = RwPrefUtils.getDevPayload();

        mApiHelper.loginAsync(userInfo, resource -> {
            if (resource instanceof Success) {
                AcctLoginResponse acctLoginResponse = ((Success<AcctLoginResponse>) resource).getData();
                RwMembership rwMembership = extractMembership(acctLoginResponse);
                if (rwMembership == null) {
                    callback.onUpgradePostponed("malformed response", false);
                } else {
                    callback.onUpgradeSucceeded(acctLoginResponse, rwMembership);
                }
            } else {
                RequestErrorInfo errorInfo = ((com.talmeza.android.network.Error) resource).getInfo();
                if (errorInfo.getReason() == RequestErrorReason.HTTP_ERROR) {
                    int httpCode = errorInfo.requireHttpCode();
                    if (httpCode == 406 || httpCode == 403 || httpCode == 401) {
                        callback.onUpgradeFailed("credentials invalid: " + httpCode);
                    } else {
                        callback.onUpgradePostponed("service error: " + httpCode, false);
                    }
                } else {
                    callback.onUpgradePostponed("error: " + errorInfo + " details: " + errorInfo.getDetails(), false);
                }
            }
        });
    }

    /**
     * Creates the account. On success it stores the user and tokens, applies new-user defaults and
     * sets LOGGED_IN before posting success to the returned LiveData. That LiveData holds no value
     * until the request finishes.
     */
    public LiveData<CreateAccountResponse> createAccountAndLogIn(@NonNull RwUserInfo userInfo) {
        final MutableLiveData<CreateAccountResponse> result = new MutableLiveData<>();
        mApiHelper.createAccountAsync(userInfo, resource -> {

            if (resource instanceof Success) {
                User result2 = ((Success<User>) resource).getData();
                try {
                    // applyUser stores the new ids before updateStateForFreshLogin compares them
                    // with the preserved id, so the order of these steps matters.
                    applyUser(result2.toRwUser());
                    storeTokensFromUser(result2);
                    saveSettingsFromUser(result2);
                    RwPrefUtils.setLastGoodLogin(RwPrefUtils.getUserName());
                    setInitialPropertiesNewOrReturningUser(true);
                    updateStateForFreshLogin();
                    setLoginStatus(LoginStatus.LOGGED_IN);
                    associatePushTokenWithAccessToken();
                    reportCreateAccountSuccess(result);
                } catch (JSONException e) {
                    // toRwUser throws before applyUser runs, so a user that cannot be converted
                    // leaves nothing stored and is reported as a malformed body.
                    RequestErrorInfo errorInfo = new RequestErrorInfo(RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR, null, e.getMessage() != null ? e.getMessage() : "unable to extract RwUser");
                    reportCreateAccountFailure(result, errorInfo);
                }
            } else {
                reportCreateAccountFailure(result, ((com.talmeza.android.network.Error) resource).getInfo());
            }
        });

        return result;
    }

    /**
     * Sends the delete with the current token directly, without the refresh and retry of
     * performAuthorizedRequest. It neither logs out nor clears local state; the callback tells the
     * caller which outcome occurred.
     */
    public void deleteAccount(@NonNull RwUserInfo userInfo, @NonNull DeleteAccountCallback deleteAccountCallback) {
        ParamUtil.validateParamNotNull(userInfo);
        ParamUtil.validateParamNotNull(deleteAccountCallback);

        mApiHelper.deleteAccountAsync(RwPrefUtils.getToken(), userInfo, resource -> {
            if (resource instanceof com.talmeza.android.network.Error) {
                RequestErrorInfo errorInfo = ((com.talmeza.android.network.Error) resource).getInfo();
                RwLog.log(TAG, "unable to delete account: " + errorInfo.getReason(), 1);
                EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.DELETE_ACCOUNT_REQUEST_FAILED, errorInfo);
                deleteAccountCallback.onFailedToDeleteAccount();
            } else {
                deleteAccountCallback.onSuccessfullyDeletedAccount();
            }

        });
    }

    /**
     * @return Returns the reason for the most recent logout <b>if</b> the current logout is the most recent logout;
     * otherwise null.
     */
    public @Nullable
    RwApp.LogoutReason getReasonForCurrentLogout() {
        // Returns null while logged in, so a reason left over from an earlier logout is not
        // reported.
        return getCurrentLoginStatus() == LoginStatus.NOT_LOGGED_IN ? mLastLogoutReason : null;
    }

    /**
     * Logs in with the given credentials. The login is only accepted if the membership can be
     * parsed; otherwise it is reported as a malformed response and nothing is stored. On success
     * the same steps as account creation run, with returning-user defaults.
     */
    public LiveData<LoginResponse> loginUser(@NonNull final RwUserInfo userInfo) {
        final MutableLiveData<LoginResponse> result = new MutableLiveData<>();
        mApiHelper.loginAsync(userInfo, acctLoginResponseResource -> {
            if (acctLoginResponseResource instanceof Success) {
                AcctLoginResponse acctLoginResponse = ((Success<AcctLoginResponse>) acctLoginResponseResource).getData();
                @Nullable RwMembership rwMembership = extractMembership(acctLoginResponse);
                if (rwMembership != null) {
                    storeTokensFromUser(acctLoginResponse.getUser());
                    saveSettingsFromUser(acctLoginResponse.getUser());
                    applyMembership(rwMembership);
                    // applyMembership has already stored the user name from the response when
                    // present, so that is the name recorded as the last good login.
                    RwPrefUtils.setLastGoodLogin(RwPrefUtils.getUserName());
                    setInitialPropertiesNewOrReturningUser(false);
                    updateStateForFreshLogin();
                    setLoginStatus(LoginStatus.LOGGED_IN);
                    associatePushTokenWithAccessToken();
                    reportLoginSuccess(result);
                } else {
                    RequestErrorInfo errorInfo = new RequestErrorInfo(RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR, null, "could not parse membership");
                    reportLoginFailure(result, errorInfo);
                }

            } else {
                RequestErrorInfo requestErrorInfo = ((com.talmeza.android.network.Error) acctLoginResponseResource).getInfo();
                reportLoginFailure(result, requestErrorInfo);
            }
        });
        return result;
    }

    /**
     * Logs the user out.
     *
     * @param reason Reason for the user being logged out.
     */
    public void logoutUser(RwApp.LogoutReason reason) {
        // The reason and status are set before doLogout, so observers and in-flight authorized
        // requests see NOT_LOGGED_IN while the cleanup runs.
        mLastLogoutReason = reason;
        setLoginStatus(LoginStatus.NOT_LOGGED_IN);
        doLogout(reason);
    }

    /**
     * If a user was logged in prior to this launch, checks the user information (switching the user to using a refresh token for future
     * logins if needed); if that cannot be done, the stored user is assumed to be logged in, or the user is logged out when there is none.
     *
     * After this method is called, when the login status goes to <code>LOGGED_IN</code> then the user refresh cycle has completed and the user
     * data should be available.
     */
    public void onApplicationLaunched() {
        // No stored user id means nobody was logged in, so the status goes straight from PENDING
        // to NOT_LOGGED_IN without a network call.
        if (RwPrefUtils.getUserId() == null) {
            setLoginStatus(LoginStatus.NOT_LOGGED_IN);
        } else {
            refreshUserAndStateUpgradingIfNeeded(new UserRefreshCallback() {
                @Override
                public void onUnableToRefreshNoFault(boolean isErrorDueToOffline) {
                    // Falls back to the JSON saved by applyUser, letting the app continue as
                    // ASSUMED_LOGGED_IN while the server is unreachable. Without a stored user, it
                    // logs out with a reason that distinguishes offline from other errors.
                    RwUser storedUserIfAny = RwPrefUtils.getStoredUserFromJson();
                    if (storedUserIfAny != null) {
                        applyUser(storedUserIfAny);
                        setLoginStatus(LoginStatus.ASSUMED_LOGGED_IN);
                    } else {
                        logoutUser(isErrorDueToOffline ? RwApp.LogoutReason.OFFLINE_NO_FALLBACK : RwApp.LogoutReason.ERROR_NO_FALLBACK);
                    }
                }

                // A successful refresh has already set LOGGED_IN on the refresh path, so nothing
                // remains to do here.
                @Override
                public void onSuccessfullyRefreshed() {
                    /* nothing to do here */
                }

                @Override
                public void onLogout() {
                    /* nothing to do here */
                }
            });
        }
    }

    /**
     * Performs user data refresh if the login status resumes from <i>assumed logged in</i>.
     */
    public void onResume() {
        // Only an assumed login is checked again on resume. The callbacks ignore the outcome
        // because the refresh path itself updates the status and the stored user.
        if (getCurrentLoginStatus() == LoginStatus.ASSUMED_LOGGED_IN) {
            refreshUserAndStateUpgradingIfNeeded(new UserRefreshCallback() {
                @Override
                public void onUnableToRefreshNoFault(boolean isErrorDueToOffline) {
                    /* do nothing */
                }

                @Override
                public void onSuccessfullyRefreshed() {
                    /* do nothing */
                }

                @Override
                public void onLogout() {
                    /* do nothing */
                }
            });
        }
    }

    /**
     * Makes an authorized request using the access token, and if the request fails with auth error then attempts to refresh the access token
     * (and retry the authorized request).
     *
     * @param authorizedRequest The request to perform after being provided the access token.
     * @param authRequestCallback The callback executed after the request attempt finishes (whether it succeeds or not).
     */
    public <T> void performAuthorizedRequest(@NonNull final AuthorizedRequest<T> authorizedRequest, @NonNull final AuthRequestCallback<T> authRequestCallback) {
        // PENDING and NOT_LOGGED_IN fail without a network call. That error is delivered on the
        // main thread, possibly after this method returns.
        if (getCurrentLoginStatus().isEffectivelyLoggedIn()) {
            directPerformAuthorizedRequest(authorizedRequest, authRequestCallback);
        } else {
            runOnMainThread(() -> authRequestCallback.onResponse(com.talmeza.android.network.Error.Companion.<T>authenticatedRequestError("unable to complete authenticated request: no logged in user")));
        }
    }

    /**
     * If the login status is <i>logged in</i> or <i>assumed logged in</i> then requests the latest information about the current user. If login
     * status is neither of these then no user refresh will be performed.
     *
     * @param userRefreshCallback Callback to be invoked once the refresh cycle is complete, if a refresh cycle was performed.
     */
    public void refreshUserData(@NonNull UserRefreshCallback userRefreshCallback) {
        // Refreshes only when effectively logged in; otherwise the callback is never invoked.
        ParamUtil.validateParamsNotNull(userRefreshCallback);
        if (getCurrentLoginStatus().isEffectivelyLoggedIn()) {
            refreshUserAndStateUpgradingIfNeeded(new UserRefreshCallback() {
                // A failed refresh downgrades LOGGED_IN to ASSUMED_LOGGED_IN instead of logging
                // out, so the next onResume tries again.
                @Override
                public void onUnableToRefreshNoFault(boolean isErrorDueToOffline) {
                    /* do not go to <code>NOT_LOGGED_IN</code>, just assume logged in */
                    setLoginStatus(LoginStatus.ASSUMED_LOGGED_IN);
                    userRefreshCallback.onUnableToRefreshNoFault(isErrorDueToOffline);
                }

                @Override
                public void onSuccessfullyRefreshed() {
                    userRefreshCallback.onSuccessfullyRefreshed();
                }

                @Override
                public void onLogout() {
                    userRefreshCallback.onLogout();
                }
            });
        }
    }

    public
    @NonNull
    LoginStatus getCurrentLoginStatus() {
        return mCurrentLoginStatus;
    }

    /**
     * Observe this for status changes; values arrive through postValue on the main thread.
     */
    public
    @NonNull
    LiveData<LoginStatus> getLoginStatus() {
        return mLoginStatusLiveData;
    }

    /**
     * The status held before the latest change, for example PENDING after the first transition at
     * launch.
     */
    public @NonNull LoginStatus getPreviousLoginStatus() {
        return mPreviousLoginStatus;
    }

    /**
     * Outcome of one refresh attempt, delivered unchanged to every caller waiting on that attempt.
     */
    private enum RefreshTokenAttemptResult {
        SUCCESS,
        LOGOUT,
        OFFLINE,
        SERVICE_ERROR,
        NOT_UPGRADED,
    }

    /**
     * Reports the result of moving a password login to token login. Failed means the credentials
     * were rejected; postponed keeps the stored password so a later refresh tries again.
     */
    interface Callback {
        void onUpgradeFailed(String reason);

        void onUpgradePostponed(String reason, boolean isErrorDueToOffline);

        void onUpgradeSucceeded(AcctLoginResponse acctLoginResponse, RwMembership rwMembership);
    }

    /**
     * Represents the reason account creation failed, if it did.
     */
    public enum CreateAccountFailureReason {
        MALFORMED_RESPONSE,
        EXISTING_ACCOUNT,
        AUTH_FAILURE,
        OTHER_HTTP_ERROR,
        OFFLINE,
        OTHER_ERROR,
    }

    /**
     * Represents the current status of logging in; while the initial login attempt has not finished
     * the status will be <code>PENDING</code>. If the login attempt has finished and it succeeded then the status will be
     * <code>LOGGED_IN</code>. If the user has been logged out, for whatever reason, then the status will be
     * <code>NOT_LOGGED_IN</code>.
     */
    public enum LoginStatus {
        /**
         * Represents a state where the initial login attempt (on application launch) is still in progress.
         */
        PENDING,
        /**
         * Represents a state where the login has been validated and logic upgrading the login to use refresh tokens has completed on the current
         * activation of the app.
         */
        LOGGED_IN,
        /**
         * Represents a state where the initial login attempt failed for reasons which were deemed to not be a reason to log out the user
         * immediately.
         */
        ASSUMED_LOGGED_IN,
        /**
         * Represents that the user is not currently logged in, and will not be logged in until a login-related method is called.
         */
        NOT_LOGGED_IN,

        ;

        /**
         * Only LOGGED_IN and ASSUMED_LOGGED_IN permit authorized requests and user refresh;
         * PENDING counts as logged out.
         */
        public boolean isEffectivelyLoggedIn() {
            switch (this) {
                case NOT_LOGGED_IN:
                    return false;
                case LOGGED_IN:
                case ASSUMED_LOGGED_IN:
                    return true;
                case PENDING:
                    return false;
                default:
                    throw new RuntimeException("failed to cover all cases");
            }
        }
    }

    public interface AuthRequestCallback<T> {
        /**
         * @param resource Contains the result of the request.
         */
        void onResponse(Resource<T> resource);
    }

    /**
     * Implementations may be invoked twice, once with the old token and once after a refresh, so
     * each invocation must be able to issue the request again.
     */
    public interface AuthorizedRequest<T> {
        /**
         * Performs the request with the given access token.
         *
         * @param accessToken Access token to perform the authorized request with. This may be the same token as last time if the request
         * is being retried.
         * @param apiHelper The API helper to use for performing whatever API call is needed.
         * @param authRequestCallback The callback to receive the result of the request. This must be called.
         */
        void makeAuthorizedRequest(String accessToken, ApiHelper apiHelper, AuthRequestCallback<T> authRequestCallback);
    }

    public interface DeleteAccountCallback {
        /**
         * The delete was successful.
         */
        void onSuccessfullyDeletedAccount();

        /**
         * The delete was attempted but failed.
         */
        void onFailedToDeleteAccount();
    }

    /**
     * Represents why the login attempt failed, if it failed.
     */
    public enum LoginFailureReason {
        MALFORMED_RESPONSE,
        AUTH_FAILURE,
        MULTIPLE_LOGINS,
        OTHER_HTTP_ERROR,
        OFFLINE,
        OTHER_ERROR,
    }

    /**
     * Login outcome that cannot be changed after creation. A null reason means success, so
     * isSuccess and isFailure always return opposite values.
     */
    public static class LoginResponse {
        private
        @Nullable
        final LoginFailureReason mReasonIfFailure;

        private LoginResponse(@Nullable LoginFailureReason reasonIfFailure) {
            this.mReasonIfFailure = reasonIfFailure;
        }

        /**
         * Only this class creates responses, through these two factories. A failure must carry a
         * non-null reason.
         */
        private static LoginResponse failure(@NonNull LoginFailureReason reasonIfFailure) {
            ParamUtil.validateParamsNotNull(reasonIfFailure);
            return new LoginResponse(reasonIfFailure);
        }

        private static LoginResponse success() {
            return new LoginResponse(null);
        }

        public LoginFailureReason getFailureReason() {
            return mReasonIfFailure;
        }

        public boolean isFailure() {
            return mReasonIfFailure != null;
        }

        public boolean isSuccess() {
            return mReasonIfFailure == null;
        }
    }

    /**
     * Account-creation outcome built the same way: a null reason means success.
     */
    public static class CreateAccountResponse {
        private
        @Nullable
        final CreateAccountFailureReason mReasonIfFailure;

        private CreateAccountResponse(@Nullable CreateAccountFailureReason reasonIfFailure) {
            this.mReasonIfFailure = reasonIfFailure;
        }

        private static CreateAccountResponse failure(@NonNull CreateAccountFailureReason reasonIfFailure) {
            ParamUtil.validateParamsNotNull(reasonIfFailure);
            return new CreateAccountResponse(reasonIfFailure);
        }

        private static CreateAccountResponse success() {
            return new CreateAccountResponse(null);
        }

        public CreateAccountFailureReason getFailureReason() {
            return mReasonIfFailure;
        }

        public boolean isFailure() {
            return mReasonIfFailure != null;
        }

        public boolean isSuccess() {
            return mReasonIfFailure == null;
        }

    }

    /**
     * Outcome of one user refresh. One method is called per refresh, except when a logout happened
     * while the user request was in flight, in which case none is.
     */
    public interface UserRefreshCallback {
        void onSuccessfullyRefreshed();

        void onUnableToRefreshNoFault(boolean isErrorDueToOffline);

        void onLogout();
    }

    /**
     * Called once per refreshToken call, on the thread that finished the shared refresh rather
     * than the one that enqueued it.
     */
    interface RefreshTokenCallback {
        void onResult(RefreshTokenAttemptResult result);
    }
}
