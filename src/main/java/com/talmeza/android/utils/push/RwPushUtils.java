/*
 * Registers the device's push token for pro users who are not yet marked as registered. It fetches
 * the Firebase instance id token, stores it through RwPrefUtils, sends it with
 * RwTaskPush.updateFirebaseToken and reports the outcome through onCompleted as (success, code).
 * Pro status and the registered flag are checked first. If either check stops the call, it returns
 * without calling onCompleted.
 */
package com.talmeza.android.utils.push;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwTaskPush;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.RequestErrorReason;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;

public class RwPushUtils {

    /**
     * onCompleted may be null. Its code is 0 on success, the HTTP status on an HTTP error, -1 for
     * any other failure, and 0 when no token is returned.
     */
    public static void registerPushToken(RwPromise onCompleted) {

        boolean isPro = RwPrefUtils.getIsPro();
        if (!isPro) return;

        boolean isRegistered = RwPrefUtils.getIsPushTokenRegistered();
        if (isRegistered) return;

        // The listener is tied to the RwHome._current activity, so the Tasks API drops it when
        // that activity stops. There is no failure listener, so a failed fetch never reaches
        // onCompleted.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(RwHome._current, new OnSuccessListener<InstanceIdResult> () {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult)
                {
                    String token = instanceIdResult.getToken();
                    if (token != null) {
                        RwPrefUtils.setPushToken(token);
                        RwTaskPush.updateFirebaseToken(false, new RwTaskPush.OnUpdateTokenComplete() {
                            @Override
                            public void onSuccess() {
                                if (onCompleted!=null) onCompleted.onComplete(true, 0);
                            }

                            @Override
                            public void onFailure(RequestErrorInfo error) {
                                if (onCompleted!=null){
                                    // Only an HTTP error carries a status code, for example a 401
                                    // response gives onComplete(false, 401). Network or other
                                    // failures report -1.
                                    int retCode = error.getReason()==RequestErrorReason.HTTP_ERROR ? error.requireHttpCode() : -1;
                                    onCompleted.onComplete(false, retCode);
                                }
                            }
                        });
                    }
                    else {
                        if (onCompleted!=null) onCompleted.onComplete(false, 0);
                    }
                }
            });
    }
}
