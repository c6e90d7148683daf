package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of `gppde` (order settled): code and message only.
 */
public class GooglePostOrderResultVO extends BaseResultVO {

    /**
     * Adds no fields. Its fromJson_2 returns this type, with code 0 on unparseable input.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static GooglePostOrderResultVO fromJson_2(final String jsonStr) {
        final GooglePostOrderResultVO vo = new GooglePostOrderResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
