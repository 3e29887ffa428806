/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose {@code put} throws no checked exception. */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }
}
