/*
 * Holds one subscription purchase record, filled either from a JSON object whose optional keys map
 * onto the public fields, or through the nested Builder, which stages values and copies them into
 * a fresh instance made by the private constructor. isIos and isPlay classify the record only by
 * substrings of sku, and toString returns the sku alone.
 */
package com.talmeza.android.model;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class RwPurchase {
  public String orderId;
  public String sku;
  public boolean isActive;
  public DateTime expiresDate;
  public DateTime renewDate;
  public boolean autoRenew;

  public boolean isIos() {
    return sku.contains("ios");
  }

  public boolean isPlay() {
    // The two checks are independent of isIos, so a sku such as "ios.play" counts as both iOS and
    // Play.
    return sku.contains("android") || sku.contains("play");
  }

  private RwPurchase() {
    isActive = false;
    autoRenew = false;
  }

  /**
   * Absent keys leave orderId, sku and the dates null and both flags false. "active" and
   * "autoRenew" count as true only when the integer is exactly 1, so 0 or 2 both give false.
   * "renew" and "exp" are read as longs and passed to the Joda DateTime constructor, which treats
   * them as milliseconds since the epoch.
   */
  public RwPurchase(JSONObject obj) throws JSONException {
    isActive = false;
    autoRenew = false;

    orderId = obj.has("oid") ? obj.getString("oid") : null;
    sku = obj.has("sku") ? obj.getString("sku") : null;
    renewDate = obj.has("renew") ? new DateTime(obj.getLong("renew")) : null;
    isActive = obj.has("active") && obj.getInt("active") == 1;
    if (obj.has("exp")) {
      expiresDate = new DateTime(obj.getLong("exp"));
    }
    if (obj.has("autoRenew")) {
      autoRenew = obj.getInt("autoRenew") == 1;
    }
  }

  @Override
  public String toString() {
    return sku;
  }

  public static final class Builder {
    private String mOrderId;
    private String mSku;
    private boolean mIsActive;
    private DateTime mExpiresDate;
    private DateTime mRenewDate;
    private boolean mAutoRenew;

    public Builder orderId(String orderId) {
      mOrderId = orderId;
      return this;
    }

    public Builder sku(String sku) {
      mSku = sku;
      return this;
    }

    public Builder isActive(boolean isActive) {
      mIsActive = isActive;
      return this;
    }

    public Builder expiresDate(DateTime expiresDate) {
      mExpiresDate = expiresDate;
      return this;
    }

    public Builder renewDate(DateTime renewDate) {
      mRenewDate = renewDate;
      return this;
    }

    public Builder autoRenew(boolean autoRenew) {
      mAutoRenew = autoRenew;
      return this;
    }

    /**
     * Fields never set on the builder stay at Java defaults: null references and false flags.
     */
    public RwPurchase build() {
      RwPurchase rwPurchase = new RwPurchase();
      rwPurchase.autoRenew = mAutoRenew;
      rwPurchase.orderId = mOrderId;
      rwPurchase.renewDate = mRenewDate;
      rwPurchase.isActive = mIsActive;
      rwPurchase.sku = mSku;
      rwPurchase.expiresDate = mExpiresDate;
      return rwPurchase;
    }
  }
}
