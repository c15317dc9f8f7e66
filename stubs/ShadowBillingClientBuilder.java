// Part of the Play Store stand-in (see PlayStoreStub): a Robolectric shadow of the billing library's
// client builder, registered in robolectric.properties, so every client the app or RevenueCat builds
// talks to PlayStoreStub instead of the Play Store app, which this host does not have.
package stubs;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Builds even with no listener set, where the real builder throws.
        return new PlayStoreStub(listener);
    }
}
