/*
 * Represents a user both as a local database row and as a richer server JSON record. Only the user
 * id, user name, name and coordinates are stored as columns, next to _id, Version and TXN; the
 * JSON constructor also fills account, subscription, prompt and notice fields that the Cursor and
 * ContentValues paths leave at defaults. toContentValues and updateFrom map the stored fields both
 * ways by column key, while getKeyField and getKeyValue let the base entity address the row by
 * user id. Account text and the flex check combine these fields with the pro flag held in
 * RwPrefUtils, and the Builder sets fields directly without parsing.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RwUser extends RwEntity {
  /**
   * Sentinel values for _nextPromptUpgradeInDays: -1 blocks only the onboarding prompt, -2 only
   * the periodic prompt, and -3 blocks both.
   */
  public static final int DISABLE_PURCHASE_SCREEN_ONBOARDING = -1;
  public static final int DISABLE_PURCHASE_SCREEN_PERIODICALLY = -2;
  public static final int DISABLE_PURCHASE_SCREEN_ALL_CASES = -3;

  public static final String KEY_Name = "Name";
  public static final String KEY_UserId = "UserId";
  public static final String KEY_UserName = "UserName";
  public static final String TABLE = "RwUser";
  public static final String KEY_Latitude = "Latitude";
  public static final String KEY_Longitude = "Longitude";
  /**
   * Column order fixes the cursor indexes below: _id, Version and TXN take positions 0 to 2, so
   * UserId is 3 and Longitude is 7. UserId is declared UNIQUE, so the table holds at most one row
   * per user id.
   */
  public static final String DATABASE_CREATE =
      "create table "
          + TABLE
          + " (_id integer primary key autoincrement, "
          + "Version INTEGER not null, TXN INTEGER not null"
          + ", \n"
          + KEY_UserId
          + " TEXT UNIQUE, "
          + KEY_UserName
          + " TEXT, "
          + KEY_Name
          + " TEXT, "
          + KEY_Latitude
          + " REAL, "
          + KEY_Longitude
          + " REAL);";
  public static final Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/users");
  public static final Uri SOURCE_URI = Uri.parse(RwProvider.CORE_URI + "/users");

  /**
   * These indexes must match the column order in DATABASE_CREATE. The Cursor constructor reads by
   * position only, so a cursor with a different projection would fill fields from the wrong
   * columns.
   */
  public static final int COL_UserId = 3;
  public static final int COL_UserName = 4;
  public static final int COL_Name = 5;
  public static final int COL_Latitude = 6;
  public static final int COL_Longitude = 7;

  public UUID _userId;
  public String _userName;
  public String _name;
  public double _latitude;
  public double _longitude;
  public UUID _accountId;
  public UUID _memberId;
  public boolean _isPro;
  public boolean _isMissingToken;
  public boolean _isEligible;
  public int _eligibility;
  public String _altUserName;
  public double _subExpires;
  public int _userType;
  public int _accessType;
  /**
   * Either a day count or one of the negative DISABLE_ codes. When "prorem" is absent, the JSON
   * constructor stores -1, which equals DISABLE_PURCHASE_SCREEN_ONBOARDING.
   */
  public int _nextPromptUpgradeInDays;
  private boolean isPodEnabled;

  @Nullable private PriceChangeInfo mPriceChangeInfo;
  public int noteId;
  public String noteUrl;
  public String installId;
  public int _accountType;
  /**
   * Stays null unless the JSON has a "skus" key. If that key holds something other than an array,
   * the result is an empty list.
   */
  public List<String> _skus;
  /**
   * The last purchase marked active in the JSON "skufo" array, or null when none is active.
   */
  public RwPurchase activeSub;

  public RwUser() {}

  /**
   * Starts from the basic-account string and switches to premium only when RwPrefUtils reports
   * pro; the local _isPro field is not consulted. It then refines the text by activeSub's sku,
   * testing patterns in order so that the first match wins. A sku containing "rw.pro" therefore
   * reads as temporary pro even if it also matches a later pattern, and "android.pro.yearly.x"
   * gives the Play yearly text. The "team.pro" and "flex.pro" prefixes map to the same string.
   */
  public String getAcctTypeText() {
    String acct = RwApp.current.getString(R.string.helpBasicAccount);
    if (RwPrefUtils.getIsPro()) {
      acct = RwApp.current.getString(R.string.helpPremiumAccount);
      if (activeSub != null) {
        String sku = activeSub.sku;
        if (sku.contains("rw.pro")) {
          acct = RwApp.current.getString(R.string.acctProTemp);
        } else if (sku.contains("android.pro.monthly")) {
          acct = RwApp.current.getString(R.string.acttProPlayMonthly);
        } else if (sku.contains("android.pro.yearly")) {
          acct = RwApp.current.getString(R.string.acttProPlayYearly);
        } else if (sku.contains("ios.pro.monthly")) {
          acct = RwApp.current.getString(R.string.acttProAppleMonthly);
        } else if (sku.contains("ios.pro.yearly")) {
          acct = RwApp.current.getString(R.string.acttProAppleYearly);
        } else if (sku.startsWith("team.pro")) {
          acct = RwApp.current.getString(R.string.acttProChargifyMonthly);
        } else if (sku.startsWith("flex.pro")) {
          acct = RwApp.current.getString(R.string.acttProChargifyMonthly);
        }
      }
    }
    return acct;
  }

  /**
   * True if any sku starts with "android.pro"; a null or empty list gives false. This is a prefix
   * test, so "play.android.pro" does not match.
   */
  public boolean hasAndroidSub() {
    if (_skus == null) return false;
    for (String sku : _skus) {
      if (sku.startsWith("android.pro")) return true;
    }
    return false;
  }

  /**
   * Needs both the stored pro preference and _accountType 1. _accountType stays 0 unless the JSON
   * had "acttp". The account type is logged on every call.
   */
  public boolean isFlexAccount() {
    final boolean isPro = RwPrefUtils.getIsPro();
    L.d("RwEntity", "Account type " + _accountType);
    if (isPro && _accountType == 1) {
      L.d("RwEntity", "Is Flex");
      return true;
    }
    return false;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put(KEY_UserId, _userId.toString());
    values.put(KEY_UserName, _userName);
    values.put(KEY_Name, _name);
    values.put(KEY_Latitude, _latitude);
    values.put(KEY_Longitude, _longitude);

    values.putAll(super.toContentValues());
    return values;
  }

  @Override
  public ContentValues toContentValuesServer() {
    ContentValues values = toContentValues();
    return values;
  }

  @Override
  public void updateFrom(ContentValues values) {
    super.updateFrom(values);
    if (values.containsKey(KEY_UserId)) _userId = RwTextUtils.asUUID(values.getAsString(KEY_UserId));
    if (values.containsKey(KEY_UserName)) _userName = values.getAsString(KEY_UserName);
    if (values.containsKey(KEY_Name)) _name = values.getAsString(KEY_Name);
    if (values.containsKey(KEY_Latitude)) _latitude = values.getAsDouble(KEY_Latitude);
    if (values.containsKey(KEY_Longitude)) _longitude = values.getAsDouble(KEY_Longitude);
  }

  /**
   * Absent keys give null for strings and UUIDs, 0 for numbers and false for flags. The two
   * exceptions are "prorem", which defaults to -1, and "InstallId", which defaults to an empty
   * string. Boolean keys such as "pro" must hold booleans when present, or getBoolean throws
   * JSONException out of the constructor.
   */
  public RwUser(JSONObject obj, @Nullable PriceChangeInfo priceChangeInfo) throws JSONException {
    super(obj);
    this.mPriceChangeInfo = priceChangeInfo;
    _accountId = obj.has("aid") ? RwTextUtils.asUUID(obj.getString("aid")) : null;
    _memberId = obj.has("mid") ? RwTextUtils.asUUID(obj.getString("mid")) : null;
    _userId = obj.has("uid") ? RwTextUtils.asUUID(obj.getString("uid")) : null;
    _userName = obj.has("un") ? obj.getString("un") : null;
    _name = obj.has("nm") ? obj.getString("nm") : null;
    _latitude = obj.has("lat") ? obj.getDouble("lat") : 0;
    _longitude = obj.has("lon") ? obj.getDouble("lon") : 0;
    _isPro = obj.has("pro") && obj.getBoolean("pro");
    _isMissingToken = obj.has("mtkn") && obj.getBoolean("mtkn");
    _isEligible = obj.has("lgbl") && obj.getBoolean("lgbl");
    _eligibility = obj.has("lgblt") ? obj.getInt("lgblt") : 0;
    _altUserName = obj.has("anm") ? obj.getString("anm") : null;
    _subExpires = obj.has("exp") ? obj.getDouble("exp") : 0;
    _userType = obj.has("utp") ? obj.getInt("utp") : 0;
    _accessType = obj.has("atp") ? obj.getInt("atp") : 0;
    _nextPromptUpgradeInDays = obj.has("prorem") ? obj.getInt("prorem") : -1;
    installId = obj.has("InstallId") ? obj.getString("InstallId") : "";
    // optBoolean gives false when "podEnabled" is missing or cannot be read as a boolean.
    isPodEnabled = obj.optBoolean("podEnabled");
    // When present, "notify" must be an object with both noteId and noteUrl, or the getters throw
    // JSONException.
    if (obj.has("notify")) {
      JSONObject note = obj.getJSONObject("notify");
      noteId = note.getInt("noteId");
      noteUrl = note.getString("noteUrl");
    }
    if (obj.has("acttp")) {
      _accountType = obj.getInt("acttp");
    }
    if (obj.has("skus")) {
      _skus = new ArrayList<>();
      JSONArray a = obj.optJSONArray("skus");
      if (a != null) {
        for (int i = 0; i < a.length(); i++) {
          String s = a.getString(i);
          _skus.add(s);
        }
      }
    }
    // Rows are parsed in order, and each active one overwrites activeSub. For rows [active A,
    // inactive B, active C], activeSub ends as C. A row that is not an object, or that has a
    // wrongly typed field, throws.
    if (obj.has("skufo")) {
      JSONArray a = obj.optJSONArray("skufo");
      if (a != null) {
        for (int i = 0; i < a.length(); i++) {
          JSONObject row = a.getJSONObject(i);
          RwPurchase rwPurchase = new RwPurchase(row);
          if (rwPurchase.isActive) {
            activeSub = rwPurchase;
          }
        }
      }
    }
  }

  /**
   * Reads by fixed indexes, so the cursor must carry the full table projection in DATABASE_CREATE
   * order. The JSON-only fields keep their defaults.
   */
  public RwUser(Cursor cursor) {
    super(cursor);
    _userId = RwTextUtils.asUUID(cursor.getString(COL_UserId));
    _userName = cursor.getString(COL_UserName);
    _name = cursor.getString(COL_Name);
    _latitude = cursor.getDouble(COL_Latitude);
    _longitude = cursor.getDouble(COL_Longitude);
  }

  /**
   * Missing keys give null for references and 0 for coordinates, so a partial set of values
   * produces a partly empty user.
   */
  public RwUser(ContentValues values) {
    super(values);
    _userId =
        values.containsKey(KEY_UserId) ? RwTextUtils.asUUID(values.getAsString(KEY_UserId)) : null;
    _userName = values.containsKey(KEY_UserName) ? values.getAsString(KEY_UserName) : null;
    _name = values.containsKey(KEY_Name) ? values.getAsString(KEY_Name) : null;
    _latitude = values.containsKey(KEY_Latitude) ? values.getAsDouble(KEY_Latitude) : 0;
    _longitude = values.containsKey(KEY_Longitude) ? values.getAsDouble(KEY_Longitude) : 0;
  }

  @Override
  public RwUser copy() {
    RwUser entity = new RwUser();
    entity._userId = this._userId;
    entity._userType = this._userType;
    entity._userName = this._userName;
    entity._name = this._name;
    entity._latitude = this._latitude;
    entity._longitude = this._longitude;
    entity._isPro = this._isPro;
    entity._version = this._version;
    entity._txn = this._txn;
    return entity;
  }

  @Override
  public Uri getContentUri() {
    return CONTENT_URI;
  }

  @Override
  public String getKeyField() {
    return KEY_UserId;
  }

  @Override
  public UUID getKeyValue() {
    return _userId;
  }

  @Override
  public String getTableName() {
    return TABLE;
  }

  /**
   * False only for -1 or -3. For example, -2 still allows the onboarding prompt, as does any day
   * count, including 0.
   */
  public boolean isOnboardingPromptAllowed() {
    return (_nextPromptUpgradeInDays != DISABLE_PURCHASE_SCREEN_ONBOARDING)
        && (_nextPromptUpgradeInDays != DISABLE_PURCHASE_SCREEN_ALL_CASES);
  }

  /**
   * False only for -2 or -3; -1 still allows the periodic prompt.
   */
  public boolean isPeriodicPromptAllowed() {
    return (_nextPromptUpgradeInDays != DISABLE_PURCHASE_SCREEN_PERIODICALLY)
        && (_nextPromptUpgradeInDays != DISABLE_PURCHASE_SCREEN_ALL_CASES);
  }

  public boolean isPodEnabled() {
    return isPodEnabled;
  }

  @Override
  public void setKeyValue(UUID keyValue) {
    _userId = keyValue;
  }

  @Override
  public String toString() {
    // Prefers _name and falls back to _userName, which can also be null.
    return _name != null ? _name : _userName;
  }

  /**
   * Set only by the JSON constructor or the Builder; null means there is no change info.
   */
  @Nullable
  public PriceChangeInfo upcomingPriceChange() {
    return mPriceChangeInfo;
  }

  public static final class Builder {
    private UUID mMemberId;
    private int mEligibility;
    private UUID mUserId;
    private RwPurchase mActiveSub;
    private double mSubExpires;
    private String mNoteUrl;
    private String mInstallId;
    private UUID mAccountId;
    private String mUserName;
    private boolean mIsMissingToken;
    private int mAccountType;
    private String mAltUserName;
    private int mNoteId;
    private int mAccessType;
    private int mUserType;
    private double mLatitude;
    private boolean mIsPro;
    private double mLongitude;
    @Nullable private PriceChangeInfo mPriceChangeInfo;
    private String mName;
    private List<String> mSkus;
    private boolean mIsEligible;
    private int mNextPromptUpgradeInDays;
    private boolean mIsPodEnabled;

    public Builder memberId(UUID memberId) {
      mMemberId = memberId;
      return this;
    }

    public Builder eligibility(int eligibility) {
      mEligibility = eligibility;
      return this;
    }

    public Builder userId(UUID userId) {
      mUserId = userId;
      return this;
    }

    public Builder activeSub(RwPurchase activeSub) {
      mActiveSub = activeSub;
      return this;
    }

    public Builder subExpires(double subExpires) {
      mSubExpires = subExpires;
      return this;
    }

    public Builder noteUrl(String noteUrl) {
      mNoteUrl = noteUrl;
      return this;
    }

    public Builder installId(String installId) {
      mInstallId = installId;
      return this;
    }

    public Builder accountId(UUID accountId) {
      mAccountId = accountId;
      return this;
    }

    public Builder userName(String userName) {
      mUserName = userName;
      return this;
    }

    public Builder isMissingToken(boolean isMissingToken) {
      mIsMissingToken = isMissingToken;
      return this;
    }

    public Builder accountType(int accountType) {
      mAccountType = accountType;
      return this;
    }

    public Builder altUserName(String altUserName) {
      mAltUserName = altUserName;
      return this;
    }

    public Builder noteId(int noteId) {
      mNoteId = noteId;
      return this;
    }

    public Builder accessType(int accessType) {
      mAccessType = accessType;
      return this;
    }

    public Builder userType(int userType) {
      mUserType = userType;
      return this;
    }

    public Builder latitude(double latitude) {
      mLatitude = latitude;
      return this;
    }

    public Builder isPro(boolean isPro) {
      mIsPro = isPro;
      return this;
    }

    public Builder longitude(double longitude) {
      mLongitude = longitude;
      return this;
    }

    public Builder priceChangeInfo(PriceChangeInfo priceChangeInfo) {
      mPriceChangeInfo = priceChangeInfo;
      return this;
    }

    public Builder name(String name) {
      mName = name;
      return this;
    }

    public Builder skus(List<String> skus) {
      mSkus = skus;
      return this;
    }

    public Builder isEligible(boolean isEligible) {
      mIsEligible = isEligible;
      return this;
    }

    public Builder nextPromptUpgradeInDays(int nextPromptUpgradeInDays) {
      mNextPromptUpgradeInDays = nextPromptUpgradeInDays;
      return this;
    }

    public Builder podEnabled(boolean podEnabled) {
      mIsPodEnabled = podEnabled;
      return this;
    }

    /**
     * Copies every builder field, and unset ones keep Java defaults. As a result,
     * _nextPromptUpgradeInDays is 0 rather than the -1 the JSON constructor uses, and installId is
     * null rather than empty. Base-entity fields are not set here.
     */
    public RwUser build() {
      RwUser rwUser = new RwUser();
      rwUser._memberId = mMemberId;
      rwUser._eligibility = mEligibility;
      rwUser._userId = mUserId;
      rwUser.activeSub = mActiveSub;
      rwUser._subExpires = mSubExpires;
      rwUser.noteUrl = mNoteUrl;
      rwUser.installId = mInstallId;
      rwUser._accountId = mAccountId;
      rwUser._userName = mUserName;
      rwUser._isMissingToken = mIsMissingToken;
      rwUser._accountType = mAccountType;
      rwUser._altUserName = mAltUserName;
      rwUser.noteId = mNoteId;
      rwUser._accessType = mAccessType;
      rwUser._userType = mUserType;
      rwUser._latitude = mLatitude;
      rwUser._isPro = mIsPro;
      rwUser._longitude = mLongitude;
      rwUser.mPriceChangeInfo = mPriceChangeInfo;
      rwUser._name = mName;
      rwUser._skus = mSkus;
      rwUser._nextPromptUpgradeInDays = mNextPromptUpgradeInDays;
      rwUser._isEligible = mIsEligible;
      rwUser.isPodEnabled = mIsPodEnabled;
      return rwUser;
    }
  }
}
