// Stand-in for the Pubtrace SDK's PubtraceAPI: sends nothing; it keeps the token it is created with
// and the tracked events with their properties, in order, in memory.
package com.netpub.pubtracesdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class PubtraceAPI {
    private static final List<String> calls = new ArrayList<String>();
    private static PubtraceAPI instance;

    private PubtraceAPI() {
    }

    public static synchronized PubtraceAPI getIntance(Context context, String token) {
        if (instance == null) {
            instance = new PubtraceAPI();
        }
        record("getIntance(" + token + ")");
        return instance;
    }

    public void track(String event) {
        record("track(" + event + ")");
    }

    /** The properties are kept as "{key=value, ...}" sorted by key. */
    public void track(String event, JSONObject properties) {
        Map<String, Object> sorted = new TreeMap<String, Object>();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sorted.put(key, properties.opt(key));
        }
        record("track(" + event + ", " + sorted + ")");
    }

    /** Every call received so far, in order, as "method(arguments)". */
    public static synchronized List<String> trackedEvents() {
        return new ArrayList<String>(calls);
    }

    /** Forgets every call received so far. */
    public static synchronized void reset() {
        calls.clear();
    }

    private static synchronized void record(String call) {
        calls.add(call);
    }
}
