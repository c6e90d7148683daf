/*
 * Parses a version-check JSON reply into a result object that says whether a newer version exists
 * and where to get it, on top of the fields BaseResultVO reads.
 */
package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkVersionResultVO extends BaseResultVO {

    /**是否有更新版本*/
    private boolean hasNewVersion = false;
    /**版本更新網址*/
    private String url = "";

    /**
     * 將VO外部轉出
     *
     * @param jsonStr JSONObject文字化
     * @return 該VO Object
     */
    public static BaseResultVO fromJson(final String jsonStr) {
        // Delegates to fromJson_2, which returns the concrete type; this method hands it back as
        // the base type.
        return fromJson_2(jsonStr);
    }

    /**
     * 是否有更新版本
     *
     * @return `true` 有更新版本；`false` 無更新版本
     */
    public boolean isHasNewVersion() {
        return this.hasNewVersion;
    }

    /**
     * 版本更新網址
     *
     * @return 版本更新網址
     */
    public String getUrl() {
        return this.url;
    }
    
    public static SdkVersionResultVO fromJson_2(final String jsonStr) {
        final SdkVersionResultVO vo = new SdkVersionResultVO();
        try {
            final JSONObject json = new JSONObject(jsonStr);
            // Base fields are filled first, and missing "newVersion" or "url" keys give false and
            // "" through the opt getters. If the text is not valid JSON, the error is logged and
            // the object keeps its defaults.
            vo.fromJSON(json);
            vo.hasNewVersion = json.optBoolean("newVersion");
            vo.url = json.optString("url");
        } catch (JSONException e) {
            LogUtils.e("", "", e);
        }
        return vo;
    }
}
