package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of `cr`: payment currency and rate.
 */
public class PaymentRateCurrencyVO extends BaseResultVO {

    /**
     * Bumping this makes earlier serialized instances of this class unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**幣別*/
    private String currency = "";

    /**匯率 (decimal string)*/
    private String rate = "";

    public String getCurrency() {
        return this.currency;
    }

    public String getRate() {
        return this.rate;
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static PaymentRateCurrencyVO fromJson_2(final String jsonStr) {
        // Created before parsing, so when the string is not JSON the caller still gets an object
        // whose currency and rate are "".
        final PaymentRateCurrencyVO vo = new PaymentRateCurrencyVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            vo.fromJSON(json);
            // optString gives "" for a missing key, so currency and rate are never null.
            vo.currency = json.optString("currency");
            vo.rate = json.optString("rate");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
