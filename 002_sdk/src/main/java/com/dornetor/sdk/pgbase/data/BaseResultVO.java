package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part every API answer has: `code` (1 is success) and `message`.
 */
public class BaseResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only exactly 1 is success. Every other code fails, including the 0 that a missing code or
     * unparseable input gives.
     */
    private static final int CODE_SUCCESS = 1;

    /**結果代碼*/
    private int code;
    /**結果訊息*/
    private String message = "";

    /**
     * Reads `code` and `message`. A missing code reads as 0 (no success), a missing message as "".
     */
    public void fromJSON(final JSONObject json) {
        this.code = json.optInt("code");
        this.message = json.optString("message");
    }

    /**
     * Statics are not overridden, so this always builds a plain BaseResultVO, even when called
     * through a subclass name. Call the subclass's own fromJson_2 to get its fields.
     */
    public static BaseResultVO fromJson(final String jsonStr) {
        return fromJson_2(jsonStr);
    }

    /**
     * Parse errors are logged, not thrown, so callers always get an object.
     */
    public static BaseResultVO fromJson_2(final String jsonStr) {
        // On a parse error the defaults stay: code 0 and message "".
        final BaseResultVO vo = new BaseResultVO();
        try {
            vo.fromJSON(new JSONObject(jsonStr));
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.code == CODE_SUCCESS;
    }
}
