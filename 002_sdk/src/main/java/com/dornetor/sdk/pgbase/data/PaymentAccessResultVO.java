package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of `ep`: the payment page's URL.
 */
public class PaymentAccessResultVO extends BaseResultVO {

    private static final long serialVersionUID = 1L;

    /**付費頁網址*/
    private String url = "";

    public String getUrl() {
        return this.url;
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static PaymentAccessResultVO fromJson_2(final String jsonStr) {
        final PaymentAccessResultVO vo = new PaymentAccessResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
            // url is "" when absent or when the input does not parse, and is filled even when code
            // is not 1.
            vo.url = json.optString("url");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
