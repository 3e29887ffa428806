/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

import android.app.Activity;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONObject;

/** Joins the web layer to the native plugins: calls their methods by name and hands on events. */
public class Bridge {
    /** The web layer's listener for plugin events. */
    public interface WebListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<PluginCall> savedCalls = new HashSet<>();
    private final Map<Integer, Consumer<int[]>> permissionRequests = new HashMap<>();
    private WebListener webListener;
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public void setWebListener(WebListener listener) {
        webListener = listener;
    }

    /** Runs the plugin's {@link PluginMethod} as a call from the web layer; the result goes to onResult. */
    public void callPluginMethod(String pluginName, String methodName, JSONObject options,
                                 Consumer<JSObject> onResult) {
        Plugin plugin = plugins.get(pluginName);
        // Capacitor runs plugin methods on its own plugin thread and reports an unknown plugin or
        // method, or an error thrown by the method, back through the call's error path. This stub
        // runs the method synchronously on the caller's thread and throws instead.
        if (plugin == null) throw new IllegalArgumentException("no plugin " + pluginName);
        PluginCall call = new PluginCall(options, onResult);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + pluginName);
    }

    /** Keeps the call alive until it is released; resolving does not release it. */
    public void saveCall(PluginCall call) {
        savedCalls.add(call);
    }

    public void releaseCall(PluginCall call) {
        savedCalls.remove(call);
    }

    void triggerEvent(String pluginName, String eventName, JSObject data) {
        if (webListener != null) webListener.onEvent(pluginName, eventName, data);
    }

    void requestPermissions(String[] permissions, Consumer<int[]> onResult) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, onResult);
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        Consumer<int[]> onResult = permissionRequests.remove(requestCode);
        if (onResult != null) onResult.accept(grantResults);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
