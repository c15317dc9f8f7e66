/*
 * Holds an account read from server JSON; the constructor maps keys aid, nm, note and em to
 * fields, leaving a field null when its key is absent.
 */
package com.talmeza.android.model;

import com.talmeza.android.utils.RwTextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwAccount {

    public static final String TAG = "RwAccount";

    public UUID _accountId;
    public String _name;
    public String _note;
    public String _email;
    
    public RwAccount(JSONObject json) throws JSONException {
    	
    	_accountId = json.has("aid") ? RwTextUtils.asUUID(json.getString("aid")) : null;
    	_name = json.has("nm") ? json.getString("nm") : null;
    	_note = json.has("note") ? json.getString("note") : null;
    	_email = json.has("em") ? json.getString("em") : null;
    }
}
