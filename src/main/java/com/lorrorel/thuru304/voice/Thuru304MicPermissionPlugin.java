package com.lorrorel.thuru304.voice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Dedicated microphone permission bridge for the "Hold to talk" UI.
 *
 * <p>Reports the microphone permission as {@code granted}, {@code denied} or
 * {@code prompt}, so the UI can choose between asking again and offering a
 * "Settings" deep-link.
 *
 * <p>{@link #request} saves the call and routes through Capacitor's own
 * permission-callback plumbing, so the call stays alive until the result arrives.
 */
@CapacitorPlugin(
    name = "Thuru304MicPermission",
    permissions = {
        @Permission(strings = {Manifest.permission.RECORD_AUDIO}, alias = "recordAudio"),
    }
)
public class Thuru304MicPermissionPlugin extends Plugin {

    // These strings are the values the JavaScript side compares against.
    private static final String STATE_KEY = "state";
    private static final String GRANTED = "granted";
    private static final String DENIED = "denied";
    private static final String PROMPT = "prompt";

    /** Reports the current microphone permission state without prompting. */
    @PluginMethod
    public void check(PluginCall call) {
        JSObject result = new JSObject();
        result.put(STATE_KEY, currentStateString());
        call.resolve(result);
    }

    /**
     * Requests microphone permission if it has not been granted yet, then resolves
     * with the resulting state. If it was already granted, resolves immediately
     * without showing a system dialog.
     */
    @PluginMethod
    public void request(PluginCall call) {
        // This alias must match the alias in the @Permission annotation above.
        if (getPermissionState("recordAudio") == PermissionState.GRANTED) {
            JSObject granted = new JSObject();
            granted.put(STATE_KEY, GRANTED);
            call.resolve(granted);
            return;
        }

        // The call is saved so it stays alive across the system dialog. Capacitor hands it back to
        // onMicPermissionResult, which resolves it.
        bridge.saveCall(call);
        // The callback is looked up by this method name string, so renaming onMicPermissionResult
        // without updating it here leaves the call unresolved.
        requestPermissionForAlias("recordAudio", call, "onMicPermissionResult");
    }

    @PermissionCallback
    private void onMicPermissionResult(PluginCall call) {
        JSObject result = new JSObject();
        // The state is re-read instead of assumed granted, so a dismissed or refused dialog
        // reports denied or prompt.
        result.put(STATE_KEY, currentStateString());
        call.resolve(result);
        // Released once resolved, so the bridge does not keep the call saved by request.
        bridge.releaseCall(call);
    }

    /**
     * Opens this app's settings screen so a user who has permanently denied the
     * microphone can re-enable it manually. Resolves with a {@code state} of
     * {@code "opened"} once the settings screen is launched (not once the permission
     * is granted), or {@code "unavailable"} if it could not be launched.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        JSObject result = new JSObject();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            intent.setData(uri);
            // Starting an activity from a non-Activity context requires a new task, or
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            result.put(STATE_KEY, "opened");
        } catch (Exception ex) {
            // Any launch failure, such as no activity handling the intent, is reported here, so
            // the call is always resolved and never rejected.
            result.put(STATE_KEY, "unavailable");
        }
        call.resolve(result);
    }

    /**
     * What Android actually says about the {@code RECORD_AUDIO} grant right now.
     */
    private String currentStateString() {
        int androidVerdict = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (androidVerdict == PackageManager.PERMISSION_GRANTED) {
            return GRANTED;
        }
        // Not granted: Capacitor's permission state tells 'denied' apart from 'prompt'.
        if (getPermissionState("recordAudio") == PermissionState.DENIED) {
            return DENIED;
        }
        return PROMPT;
    }
}
