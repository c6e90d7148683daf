package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of `qgpkey`: the game's Google billing key.
 */
public class GoogleInAppKeyResultVO extends BaseResultVO {

    private static final long serialVersionUID = 1L;

    /**Google 內購金鑰*/
    private String googleAppId = "";

    public String getGoogleAppId() {
        return this.googleAppId;
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static GoogleInAppKeyResultVO fromJson_2(final String jsonStr) {
        final GoogleInAppKeyResultVO vo = new GoogleInAppKeyResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
            // Read whatever the code is. It is "" when absent, so check isSuccess() before using
            // the key.
            vo.googleAppId = json.optString("googleAppId");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
