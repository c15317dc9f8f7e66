/*
 * Sends the device's push token to the server, or asks for its deletion, through the login status
 * manager's authorized request. A success marks the token as registered in preferences and calls
 * the optional callback. A failure is first reported as a service error event, tagged as a delete
 * or update failure by the flag, and then its error info goes to the callback.
 */
package com.talmeza.android.data;

import androidx.annotation.Nullable;

import com.talmeza.android.RwApp;
import com.talmeza.android.network.Error;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;

public class RwTaskPush {
  public interface OnUpdateTokenComplete {
    void onSuccess();

    void onFailure(RequestErrorInfo error);
  }

  public static void updateFirebaseToken(
    boolean isFirebaseTokenDeleted,
    @Nullable OnUpdateTokenComplete callback
  ) {
    RwApp.current.loginStatusManager
        .<kotlin.Unit>performAuthorizedRequest(
            (authToken, apiHelper, registerCallback) ->
                apiHelper.pushTokenAsync(
                    authToken,
                    isFirebaseTokenDeleted,
                    registerCallback::onResponse
                ),
            response -> {
              if (response instanceof Success<?>) {
                // Only a success sets the registered flag; a failure leaves the stored value
                // unchanged.
                RwPrefUtils.setIsPushTokenRegistered(true);

                if (callback != null) {
                  callback.onSuccess();
                }
              } else {
                RequestErrorInfo errorInfo = ((Error<kotlin.Unit>) response).getInfo();

                EventUtils.Companion.reportServiceError(
                    isFirebaseTokenDeleted ?
                      RwEventData.RwEventAction.PUSH_TOKEN_DELETE_REQUEST_FAILED :
                      RwEventData.RwEventAction.PUSH_TOKEN_UPDATE_REQUEST_FAILED,
                    errorInfo
                );

                if (callback != null) {
                  callback.onFailure(errorInfo);
                }
              }
            });
  }
}
