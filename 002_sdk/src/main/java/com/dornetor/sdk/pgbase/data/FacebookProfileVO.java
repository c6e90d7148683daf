package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook Graph user the login sends to `fbauth`.
 */
public class FacebookProfileVO {

    /**
     * Not a BaseResultVO: it has no code or message and is not Serializable.
     */
    private String id = "";
    private String name = "";
    private String email = "";
    private String gender = "";

    /**
     * Reads a Graph user's JSON (id, name, email, gender). Parse errors are logged, not thrown;
     * missing keys read as "".
     */
    public static FacebookProfileVO fromJson(final String jsonStr) {
        // optString does not throw, so only an unparseable string reaches the catch. The fields
        // are then either all read or all "".
        final FacebookProfileVO vo = new FacebookProfileVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.id = json.optString("id");
            vo.name = json.optString("name");
            vo.email = json.optString("email");
            vo.gender = json.optString("gender");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGender() {
        return this.gender;
    }
}
