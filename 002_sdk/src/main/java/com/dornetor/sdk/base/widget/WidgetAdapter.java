/*
 * Gives list-adapter access to a JSON array of widget items. The count is the array length, the id
 * is the position, and each item comes back as a WidgetJSONObject whose getters read fields from
 * the wrapped object. The getters never throw on a missing or mistyped key: they print the stack
 * trace and return -1 or null.
 */
package com.dornetor.sdk.base.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dornetor.sdk.base.widget.utils.IconUtil;
import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetAdapter extends BaseAdapter {

    private Context mCtx;
    private JSONArray mjArray;

    public WidgetAdapter(Context ctx, JSONArray jArray) {
        mCtx = ctx;
        mjArray = jArray;
    }

    @Override
    public int getCount() {
        // Reads the length of the array given at construction; the constructor accepts null.
        return mjArray.length();
    }

    @Override
    public WidgetJSONObject getItem(int position) {
        WidgetJSONObject oneObject = null;
        try {
            // getJSONObject throws JSONException when the index is out of range or the element is
            // not an object, and in that case null is returned.
            oneObject = new WidgetJSONObject(mjArray.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("JSONException", String.valueOf(e.getMessage()));
        }
        return oneObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Returns no view, so the adapter supplies data only.
        return null;
    }

    /**
     * The getters read the wrapped mJObj. The inherited JSONObject methods see this object's own
     * contents, which start empty.
     */
    public class WidgetJSONObject extends JSONObject {
        private JSONObject mJObj;
        public WidgetJSONObject(JSONObject obj) {
            mJObj = obj;
            Log.d("", "obj" + mJObj.toString());
        }

        public int getAction() {
            // Stays -1 when "action" is missing or not a number.
            int action = -1;
            try {
                action = mJObj.getInt("action");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return action;
        }

        public String getDescription() {
            String description = null;
            try {
                description = mJObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return description;
        }

        public String getUrl() {
            String url = null;
            try {
                url = mJObj.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return url;
        }

        public String getAppId() {
            String appId = null;
            try {
                appId = mJObj.getString("appId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return appId;
        }

        public String getIcon() {
            String icon = null;
            try {
                icon = mJObj.getString("icon");
                String size = String.valueOf(IconUtil.getDisplayDensity(mCtx));
                LogUtils.d(WidgetAdapter.class.getSimpleName(), size);
                LogUtils.d(WidgetAdapter.class.getSimpleName(), icon.replace("#size#", size));
                // Replaces each "#size#" with the text form of IconUtil.getDisplayDensity.
                // Example: "icons/#size#/a.png" with size text S becomes "icons/S/a.png". A
                // missing "icon" returns null.
                icon = icon.replace("#size#", size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return icon;
        }
    }
}
