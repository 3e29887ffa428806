/*
 * Tests the microphone permission plugin's three calls through the bridge, with WebLayer standing
 * in for the web layer and the user. check only reads the permission state. request opens the
 * system dialog when the permission is not yet granted and resolves once answerPermissionDialog
 * answers it. openSettings starts the app-details screen, or reports unavailable when no activity
 * can take the intent. The permission state carries over between calls within a test, and each
 * test begins with the permission not yet asked.
 */
package com.lorrorel.thuru304.voice;

import static com.lorrorel.thuru304.WebLayer.assertResolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.lorrorel.thuru304.WebLayer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Thuru304MicPermissionPluginTest {
    private final WebLayer web = new WebLayer();

    private List<JSObject> call(String method) throws JSONException {
        return web.call("Thuru304MicPermission", method, "{}");
    }

    @Test
    public void checkReportsPromptWithoutAsking() throws JSONException {
        assertResolved("{'state':'prompt'}", call("check"));
        // No dialog was started, so check never asks the user.
        assertNull(shadowOf(web.activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestWaitsForTheDialogAndReadsTheStateAfterTheAnswer() throws JSONException {
        List<JSObject> refused = call("request");
        // The request waits on the open dialog, so nothing has resolved yet.
        assertTrue(refused.isEmpty());
        web.answerPermissionDialog(false);
        assertResolved("{'state':'denied'}", refused);
        // After a denial, check reports denied rather than prompt.
        assertResolved("{'state':'denied'}", call("check"));

        List<JSObject> allowed = call("request");
        // answerPermissionDialog needs an open dialog, so this also shows that a request after a
        // denial asks again.
        web.answerPermissionDialog(true);
        assertResolved("{'state':'granted'}", allowed);
        // Once granted, request answers at once without opening a dialog.
        assertResolved("{'state':'granted'}", call("request"));
        assertNull(shadowOf(web.activity).getNextStartedActivityForResult());
    }

    @Test
    public void openSettingsOpensTheAppDetailsOrReportsUnavailable() throws JSONException {
        assertResolved("{'state':'opened'}", call("openSettings"));
        Intent opened = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.lorrorel.thuru304", opened.getDataString());

        // Robolectric now refuses intents that no installed activity resolves. No activity handles
        // the settings screen here, so opening it fails and openSettings reports unavailable.
        shadowOf(web.activity.getApplication()).checkActivities(true);
        assertResolved("{'state':'unavailable'}", call("openSettings"));
    }
}
