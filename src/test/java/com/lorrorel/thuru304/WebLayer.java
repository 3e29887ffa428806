/*
 * Launches MainActivity through Robolectric's full startup and plays the web layer's part through
 * the activity's Capacitor bridge. Plugin calls go through callPluginMethod, and runMainLooper
 * then drains the main looper, so answers that plugins post, even delayed ones, have arrived when
 * call returns. answerPermissionDialog completes the permission round trip that a plugin started.
 * barsHidden and windowState read the window flags that the tests compare. Tests create one
 * WebLayer each, and everything here acts on its single activity.
 */
package com.lorrorel.thuru304;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** MainActivity started as Android starts it; the web layer's part is played through its bridge. */
public class WebLayer {
    /**
     * setup() runs the activity through create, start and resume, so the bridge and its plugins
     * exist before any call.
     */
    public final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * Collects only each event's data, in arrival order; plugin and event names are dropped.
     */
    public final List<JSObject> events = new ArrayList<>();

    public WebLayer() {
        activity.getBridge().setWebListener((plugin, event, data) -> events.add(data));
    }

    /** Calls a plugin method by name; the list holds the result once the call resolves. */
    public List<JSObject> call(String plugin, String method, String options) throws JSONException {
        List<JSObject> results = new ArrayList<>();
        call(plugin, method, new JSONObject(options), results::add);
        return results;
    }

    public void call(String plugin, String method, JSONObject options, Consumer<JSObject> onResult) {
        activity.getBridge().callPluginMethod(plugin, method, options, onResult);
        // Without draining the looper here, answers posted by a plugin or by the billing stub
        // would not yet be in the results.
        runMainLooper();
    }

    /** Asserts that the call resolved once, with this JSON (single quotes stand for double). */
    public static void assertResolved(String expected, List<JSObject> results) {
        // The list's toString must match a one-element array exactly, so a call that resolved
        // twice or not at all fails. For example, json("{'state':'denied'}") is compared with
        // [{"state":"denied"}].
        assertEquals(json("[" + expected + "]"), results.toString());
    }

    public static String json(String singleQuoted) {
        // Every single quote is replaced, so the expected JSON cannot contain an apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    /** Runs posted and delayed work on the main looper until none is left. */
    public static void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Work run by runToEndOfTasks can post more work. The loop repeats until the looper
        // reports no next scheduled time, so retries that schedule further delayed retries also
        // run, and the clock advances with them.
        do {
            looper.runToEndOfTasks();
        } while (!looper.getNextScheduledTaskTime().isZero());
    }

    /** The user answers the open system permission dialog; Android hands the answer to the activity. */
    public void answerPermissionDialog(boolean allow) {
        // A permission request must already be open. Otherwise the call returns null and reading
        // .intent throws.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        ShadowApplication application = shadowOf(activity.getApplication());
        if (allow) {
            application.grantPermissions(permissions);
        } else {
            application.denyPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        // Results are read back from checkSelfPermission, so each one matches what the grant or
        // denial just set.
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(permissions[i]);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Lets the plugin's callback resolve the waiting call before this method returns.
        runMainLooper();
    }

    public boolean barsHidden() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Counts as hidden only when neither status nor navigation bars are among the requested
        // visible types.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    public JSObject windowState() {
        Window window = activity.getWindow();
        JSObject state = new JSObject();
        // decorFitsSystemWindows false means the content is laid out behind the system bars.
        state.put("drawsBehindBars", !window.decorFitsSystemWindows());
        state.put("barsHidden", barsHidden());
        state.put("swipeRevealsTransientBars", window.getInsetsController().getSystemBarsBehavior()
            == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        state.put("cutoutShortEdges", window.getAttributes().layoutInDisplayCutoutMode
            == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        return state;
    }
}
