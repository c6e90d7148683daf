package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the login calls (`fbauth`, `gauth`, `nvauth`).
 */
public class BaseAuthResultVO extends BaseResultVO {

    private static final long serialVersionUID = 1L;

    /**內部帳號*/
    private String internalId = "";

    /**廣告網址，"" 為無*/
    private String adUrl = "";

    /**存取金鑰*/
    private String sessionKey = "";

    public String getInternalId() {
        return this.internalId;
    }

    public String getAdUrl() {
        return this.adUrl;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static BaseAuthResultVO fromJson_2(final String jsonStr) {
        // Fields start as "", so unparseable input leaves empty strings, a code of 0, and
        // isSuccess() false.
        final BaseAuthResultVO vo = new BaseAuthResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
            // Missing keys read as "". These fields are filled even when code is not 1.
            vo.internalId = json.optString("internalId");
            vo.adUrl = json.optString("adUrl");
            // The JSON key is accessKey, though the field and its getter say session key.
            vo.sessionKey = json.optString("accessKey");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
