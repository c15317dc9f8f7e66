/*
 * Parses a membership JSON object into a completion flag, user id, user name and a list of Member
 * objects, and keeps a reference to an RwUser passed in. Every JSON read happens inside one try
 * block. Any failure is logged, and the object is left with whatever fields were assigned before
 * the error.
 */
package com.talmeza.android.model;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.acctLogin.Member;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@Instrumented
public class RwMembership{

    public static final String TAG = "RwMembership";
    public boolean isComplete;
    public UUID userId;
    public String userName;
    public List<Member> members;

    public RwUser user;

    public RwMembership(JSONObject jo, @Nullable RwUser user) {
        this.user = null;
        this.members = null;
        try {
            this.isComplete = jo.has("isComplete") ? jo.getBoolean("isComplete") : false;
            this.userId = jo.has("userId") ? RwTextUtils.asUUID(jo.getString("userId")) : null;
            this.userName = jo.has("userName") ? jo.getString("userName") : null;
            // Assigned only after the three fields above parse, so a failure in them leaves user
            // null even when one was passed.
            this.user = user;

            // members stays null, not empty, when the key is absent, the array is empty or every
            // element deserializes to null.
            if (jo.has("members")) {
                JSONArray ja = jo.getJSONArray("members");
                if(ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject t = ja.getJSONObject(i);
                        Gson gson = new Gson();
                        // Each element is re-serialized to a string and mapped by Gson onto
                        // Member, so its fields come from Member's own declarations.
                        Member m = GsonInstrumentation.fromJson(gson,(!(t instanceof JSONObject)?t.toString():JSONObjectInstrumentation.toString(t)), Member.class);
                        if(m!= null) {
                            if (this.members == null) {
                                this.members = new ArrayList<>();
                            }
                            this.members.add(m);
                        }
                    }
                }
            }
        }catch (Exception ex){
            RwLog.log(TAG + "(json)", "Unhandled", ex, 0);
        }
    }
}
