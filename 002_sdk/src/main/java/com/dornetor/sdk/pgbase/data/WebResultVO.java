package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment page's result, read from between `###` marks in the page.
 */
public class WebResultVO extends BaseResultVO {

    private static final long serialVersionUID = 1L;

    /**訂單編號*/
    private String orderNo = "";

    /**
     * Returns "" until fromJson_2 reads an orderNo, and never null.
     */
    public String getOrdreNo() {
        return this.orderNo;
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static WebResultVO fromJson_2(final String jsonStr) {
        // If the string is not JSON, the object keeps orderNo as "".
        final WebResultVO vo = new WebResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
            vo.orderNo = json.optString("orderNo");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
