/*
 * Wraps a purchasable subscription product behind one interface, so purchase code can add it to a
 * billing flow and read its id, trial status and regular price without knowing which billing
 * representation backs it. One subclass wraps legacy SKU details and never reports a trial. The
 * other wraps product details, picks a base plan and an optional seven-day free-trial offer from
 * the subscription offers at construction, and buys the trial offer when there is one.
 */
package com.talmeza.android.billingNew;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.data.RwLog;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.IterableUtils;

public abstract class ProductOffering {

    /**
     * Offer id that marks the free-trial offer in product details; isFreeTrialDetails compares
     * against it exactly.
     */
    protected static String SEVEN_DAY_FREE_TRIAL_OFFER_ID = "free-trial-7-day";

    /**
     * Subclasses write their product into the given builder: the SKU form sets SKU details, and
     * the product-details form sets a one-element product-details list.
     */
    abstract public void addParamsToPurchase(@NonNull BillingFlowParams.Builder builder);

    @NonNull
    public abstract String getProductId();

    public abstract boolean hasFreeTrial();

    // formatted price of the regular (non-introductory) offer
    @NonNull
    public abstract String getFormattedPrice();

    // currency code in which the formatted price was denominated
    @NonNull
    public abstract String getPriceCurrencyCode();

    /**
     * Regular price in micros, millionths of the currency unit, e.g. 4990000 for 4.99.
     */
    public abstract long getRegularPriceMicros();


    /**
     * Offering backed by the older SKU details; every getter reads straight from them and no trial
     * is ever reported.
     */
    public static class SkuLegacyOffering extends ProductOffering {
        private SkuDetails mSkuDetails;

        public SkuLegacyOffering(@NonNull SkuDetails skuDetails) {
            ParamUtil.validateParamNotNull(skuDetails);
            mSkuDetails = skuDetails;
        }

        @Override
        public void addParamsToPurchase(@NonNull BillingFlowParams.Builder builder) {
            builder.setSkuDetails(mSkuDetails);
        }

        @Override
        @NonNull
        public String getProductId() {
            return mSkuDetails.getSku();
        }

        @Override
        public boolean hasFreeTrial() {
            return false;
        }

        @NonNull
        @Override
        public String getFormattedPrice() {
            return mSkuDetails.getPrice();
        }

        @NonNull
        @Override
        public String getPriceCurrencyCode() {
            return mSkuDetails.getPriceCurrencyCode();
        }

        @Override
        public long getRegularPriceMicros() {
            return mSkuDetails.getPriceAmountMicros();
        }
    }


    /**
     * Offering backed by subscription product details; construction requires a suitable base plan,
     * so mBasePlan is set whenever validation passes.
     */
    public static class ProductDetailsOffering extends ProductOffering {
        /**
         * A trial offer has its free phase first and its paid phase second, while a base plan has
         * exactly one phase.
         */
        private static final int FREE_TRIAL_FREE_PRICE_PHASE_INDEX = 0;
        private static final int FREE_TRIAL_PAID_PRICE_PHASE_INDEX = 1;
        private static final int BASE_PLAN_SINGLE_PRICE_PHASE_INDEX = 0;

        @NonNull private final ProductDetails mProductDetails;
        @NonNull private final ProductDetails.SubscriptionOfferDetails mBasePlan;
        @Nullable private final ProductDetails.SubscriptionOfferDetails mFreeTrial;

        public ProductDetailsOffering(@NonNull ProductDetails productDetails) {
            // detectIssues ensures the offer list is non-null, non-empty and contains a base plan,
            // so the finds below can rely on it once this check passes.
            ParamUtil.validateParamTrue("product details object must be valid", isValid(productDetails));
            mProductDetails = productDetails;

            // find returns the first match, so if several offers qualify as base plans only the
            // first is used.
            mBasePlan = IterableUtils.find(
                    productDetails.getSubscriptionOfferDetails(),
                    ProductDetailsOffering::isBasePlanDetails);

            // Null when no offer has the trial id and price shape; purchases then use the base
            // plan.
            mFreeTrial = IterableUtils.find(
                    productDetails.getSubscriptionOfferDetails(),
                    ProductDetailsOffering::isFreeTrialDetails);

            // Allows one base plan plus at most one trial, e.g. three offers with a trial found
            // logs the warning; extra offers are only logged, never used.
            if ((mFreeTrial == null && productDetails.getSubscriptionOfferDetails().size() > 1) ||
                    (mFreeTrial != null && productDetails.getSubscriptionOfferDetails().size() > 2)) {
                RwLog.log("RwBillingNew", "warning: ignoring extra unexpected offer types", 1);
            }
        }

        @Nullable
        public static String detectIssues(@Nullable ProductDetails productDetails) {
            if (productDetails == null) {
                return "missing product details";
            }
            if (productDetails.getSubscriptionOfferDetails() == null) {
                return "not a subscription / no subscription offer details: missing";
            }
            if (productDetails.getSubscriptionOfferDetails().isEmpty()) {
                return "not a subscription / no subscription offer details: empty";
            }
            if (IterableUtils.find(productDetails.getSubscriptionOfferDetails(), ProductDetailsOffering::isBasePlanDetails) == null) {
                return "no suitable base plan";
            }
            return null;
        }

        public static boolean isValid(@Nullable ProductDetails productDetails) {
            return detectIssues(productDetails) == null;
        }

        /**
         * A base plan has no offer id, exactly one pricing phase and a positive price; a single
         * free phase does not qualify.
         */
        static boolean isBasePlanDetails(@NonNull ProductDetails.SubscriptionOfferDetails offerDetails) {
            return offerDetails.getOfferId() == null &&
                    offerDetails.getPricingPhases().getPricingPhaseList().size() == 1 &&
                    getPriceOfPhase(BASE_PLAN_SINGLE_PRICE_PHASE_INDEX, offerDetails) > 0;
        }

        /**
         * Requires the exact trial id, at least two phases, a free first phase and a paid second,
         * e.g. phases of 0 then 4990000 micros qualify, while 990000 then 4990000 do not.
         */
        static boolean isFreeTrialDetails(@NonNull ProductDetails.SubscriptionOfferDetails offerDetails) {
            return SEVEN_DAY_FREE_TRIAL_OFFER_ID.equals(offerDetails.getOfferId()) &&
                    offerDetails.getPricingPhases().getPricingPhaseList().size() >= 2 &&
                    getPriceOfPhase(FREE_TRIAL_FREE_PRICE_PHASE_INDEX, offerDetails) == 0 &&
                    getPriceOfPhase(FREE_TRIAL_PAID_PRICE_PHASE_INDEX, offerDetails) > 0;
        }

        /**
         * Builds the single product entry for the flow, using the trial's offer token when a trial
         * exists and the base plan's token otherwise.
         */
        private List<BillingFlowParams.ProductDetailsParams> getParamsToPurchase() {
            BillingFlowParams.ProductDetailsParams selOption = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(mProductDetails)
                    .setOfferToken((mFreeTrial == null) ? mBasePlan.getOfferToken() : mFreeTrial.getOfferToken())
                    .build();
            return Collections.singletonList(selOption);
        }

        @Override
        public void addParamsToPurchase(@NonNull BillingFlowParams.Builder builder) {
            builder.setProductDetailsParamsList(getParamsToPurchase());
        }

        @Override
        @NonNull
        public String getProductId() {
            return mProductDetails.getProductId();
        }

        @Override
        public boolean hasFreeTrial() {
            return mFreeTrial != null;
        }

        @NonNull
        @Override
        public String getFormattedPrice() {
            // Always reports the base plan's price, even when the trial offer is what gets
            // purchased.
            return getPhase(BASE_PLAN_SINGLE_PRICE_PHASE_INDEX, mBasePlan)
                    .getFormattedPrice();
        }

        @Override
        @NonNull
        public String getPriceCurrencyCode() {
            return getPhase(BASE_PLAN_SINGLE_PRICE_PHASE_INDEX, mBasePlan)
                    .getPriceCurrencyCode();
        }

        /**
         * Has no bounds check; callers guard the index with a size check before it through &&
         * short-circuiting, since get throws on a missing phase.
         */
        private static ProductDetails.PricingPhase getPhase(int phaseIndex, @NonNull ProductDetails.SubscriptionOfferDetails offerDetails) {
            return offerDetails.getPricingPhases()
                    .getPricingPhaseList()
                    .get(phaseIndex);
        }

        private static long getPriceOfPhase(int phaseIndex, @NonNull ProductDetails.SubscriptionOfferDetails offerDetails) {
            return getPhase(phaseIndex, offerDetails).getPriceAmountMicros();
        }

        @Override
        public long getRegularPriceMicros() {
            return getPriceOfPhase(BASE_PLAN_SINGLE_PRICE_PHASE_INDEX, mBasePlan);
        }
    }
}
