/*
 * Member record built from a JSON object: each key present is read, id strings through
 * RwTextUtils.asUUID, while a missing key leaves ids and names null and the integer types 0.
 */
package com.talmeza.android.model;

import com.talmeza.android.utils.RwTextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwMember {
	public UUID memberId;
	public UUID acctId;
	public UUID userId;
	public String userName;
	public String acctName;
	public int roleType;
	public int accessType;
	public int acctType;
	public int loginType;

    public static final String TAG = "RwMember";

	public RwMember(JSONObject jo) throws JSONException
    {
		memberId =  jo.has("memberId") ? RwTextUtils.asUUID(jo.getString("memberId")) : null;
		acctId = jo.has("acctId") ? RwTextUtils.asUUID(jo.getString("acctId")) : null;
		userId = jo.has("userId") ? RwTextUtils.asUUID(jo.getString("userId")) : null;
		userName = jo.has("userName") ? jo.getString("userName") : null;
		acctName = jo.has("acctName") ? jo.getString("acctName") : null;
		// getInt throws JSONException when a present value cannot be read as an int, and that
		// exception propagates out of the constructor.
		roleType = jo.has("roleType") ? jo.getInt("roleType") : 0;
		accessType = jo.has("accessType") ? jo.getInt("accessType") : 0;
		acctType = jo.has("acctType") ? jo.getInt("acctType") : 0;
		loginType = jo.has("loginType") ? jo.getInt("loginType") : 0;
	}
}
