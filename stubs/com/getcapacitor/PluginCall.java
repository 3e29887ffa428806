/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

import java.util.function.Consumer;
import org.json.JSONObject;

/** One call from the web layer: its options, and the way its result goes back. */
public class PluginCall {
    private final JSONObject data;
    private final Consumer<JSObject> onResolve;

    PluginCall(JSONObject data, Consumer<JSObject> onResolve) {
        this.data = data;
        this.onResolve = onResolve;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject result) {
        onResolve.accept(result);
    }
}
