// Stand-in for Firebase Cloud Messaging's registration on this device (not the real service): the
// two calls the app makes for its push token, FirebaseInstanceId.getInstance().getInstanceId() and
// FirebaseMessaging.getInstance().getToken(), answered in memory with no network. The token is
// issued for this app install on its first ask and kept in the app's data, so every later ask on
// the install gets the same token and another install another one. As the real calls, both need the
// default FirebaseApp, which the manifest's FirebaseInitProvider starts. The two Robolectric shadows
// below are registered in robolectric.properties.
package stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class FcmStub {
    private FcmStub() {
    }

    /** The install's id and its registration token ("id:secret"), issued on the first ask. */
    static synchronized String token() {
        SharedPreferences data = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("stubs.FcmStub", Context.MODE_PRIVATE);
        String token = data.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID() + ":" + UUID.randomUUID();
            data.edit().putString("token", token).commit();
        }
        return token;
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        @Implementation
        protected static FirebaseInstanceId getInstance() {
            FirebaseApp.getInstance();   // throws as the real one when Firebase was not started
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            String token = token();
            // Returns an already completed Task that never fails, whereas the real getInstanceId()
            // completes later and can fail when the device cannot reach the Firebase servers.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return token.substring(0, token.indexOf(':'));
                }

                @Override
                public String getToken() {
                    return token;
                }
            });
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @Implementation
        protected static FirebaseMessaging getInstance() {
            FirebaseApp.getInstance();
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        }

        @Implementation
        protected Task<String> getToken() {
            // Hands back the same stored token as getInstanceId() at once, whereas the real
            // getToken() fetches the token over the network and its Task can fail.
            return Tasks.forResult(token());
        }
    }
}
