/*
 * Runs MainActivity under Robolectric as a line-driven console, reading from standard input until
 * it ends. main cannot start Android code directly, so it hands Host's one @Test method to JUnit,
 * and the RobolectricTestRunner runs it inside the simulated device. run builds a WebLayer and
 * prints the first window state. It then sends each input line to WebLayer as a plugin call, a
 * permission answer, a focus change or a deep link, printing results and bridge events on one
 * output stream.
 */
package com.lorrorel.thuru304;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start (not a test): MainActivity runs under Robolectric as Android runs it, and each line of
 * standard input, one JSON object, is what the web layer or the user does. Prints one JSON line a
 * result or event.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The exit code is 0 only if run ends without a failure. Stack traces go to standard
        // error, so standard output carries JSON lines alone.
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        web.controller.windowFocusChanged(true);
        print(new JSObject().put("window", web.windowState()));
        // From here on, events the bridge sends to the web layer are printed with their plugin and
        // event names, as well as their data.
        web.activity.getBridge().setWebListener((plugin, event, data) ->
            print(new JSObject().put("plugin", plugin).put("event", event).put("data", data)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                JSONObject input = new JSONObject(line);
                // Keys are tested in this order, so a line holding both plugin and focus counts as
                // a plugin call. A call that waits on the permission dialog prints its result only
                // after a later permission line answers it.
                if (input.has("plugin")) {
                    String plugin = input.getString("plugin");
                    String method = input.getString("method");
                    JSONObject options = input.optJSONObject("options");
                    web.call(plugin, method, options == null ? new JSONObject() : options, result ->
                        print(new JSObject().put("plugin", plugin).put("method", method).put("result", result)));
                } else if (input.has("permission")) {
                    // Any value other than the exact string allow denies.
                    web.answerPermissionDialog("allow".equals(input.getString("permission")));
                } else if (input.has("focus")) {
                    web.controller.windowFocusChanged(input.getBoolean("focus"));
                    // Idling 250 ms lets the delayed re-hiding of the bars run before the state is
                    // printed.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                    print(new JSObject().put("window", web.windowState()));
                } else if (input.has("intent")) {
                    web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(input.getString("intent"))));
                    print(new JSObject().put("intent", web.activity.getIntent().getDataString()));
                } else {
                    print(new JSObject().put("error", "unknown input"));
                }
            } catch (Exception e) {
                print(new JSObject().put("error", String.valueOf(e)));
            }
        }
        // End of input takes the activity through pause, stop and destroy before the final line.
        web.controller.pause().stop().destroy();
        print(new JSObject().put("destroyed", true));
    }

    private static void print(JSObject line) {
        System.out.println(line);
    }
}
