/* Stand-in for Capacitor's Android bridge, written from this project's callers (see README.md). */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Base of a native plugin that the bridge creates, loads and calls. */
public class Plugin {
    protected Bridge bridge;
    /** Aliases whose permissions the user refused in the system dialog. */
    private final Set<String> refusedAliases = new HashSet<>();

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.triggerEvent(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Capacitor can also report PROMPT_WITH_RATIONALE. This stub gives DENIED only
                // after a refusal recorded in this plugin instance's memory, and PROMPT otherwise.
                return refusedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Shows the system dialog, then calls the {@link PermissionCallback} method named with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(permissionsOf(alias), grantResults -> {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) refusedAliases.add(alias);
            }
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                    throw new IllegalStateException(callbackName + " is not a @PermissionCallback");
                }
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }
}
