// Stand-in for the Facebook Android SDK's GraphUser: a Graph API user over its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }
}
