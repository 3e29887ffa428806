/*
 * Checks what MainActivity does at launch and later: both plugins sit on the bridge, and the
 * window starts immersive. Bars the user reveals are hidden again 250 ms after focus returns,
 * unless focus is lost or the activity is destroyed first. Deep links replace the activity's
 * intent. JUnit builds a new instance for each test, so each test gets its own WebLayer.
 * revealBars and idleFor drive the insets and the main-looper clock.
 */
package com.lorrorel.thuru304;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;

import com.getcapacitor.Bridge;
import com.lorrorel.thuru304.billing.Thuru304BillingPlugin;
import com.lorrorel.thuru304.voice.Thuru304MicPermissionPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new activity is launched for each test, because JUnit creates one test instance per test
     * method.
     */
    private final WebLayer web = new WebLayer();

    @Test
    public void launchRegistersBothPluginsWithTheBridge() {
        Bridge bridge = web.activity.getBridge();
        assertTrue(bridge.getPlugin("Thuru304Billing") instanceof Thuru304BillingPlugin);
        assertTrue(bridge.getPlugin("Thuru304MicPermission") instanceof Thuru304MicPermissionPlugin);
    }

    @Test
    public void createMakesTheWindowImmersive() {
        // Each key is one window flag that windowState reads, so a change in any single immersive
        // setting fails this comparison.
        assertEquals(WebLayer.json("{'drawsBehindBars':true,'barsHidden':true,"
            + "'swipeRevealsTransientBars':true,'cutoutShortEdges':true}"), web.windowState().toString());
    }

    @Test
    public void barsAreHiddenAgain250msAfterFocusReturns() {
        revealBars();
        web.controller.windowFocusChanged(true);
        // After 249 ms the bars must still be visible, and the remaining 1 ms brings them back to
        // hidden. This pins the delay at exactly 250 ms.
        idleFor(249);
        assertFalse(web.barsHidden());
        idleFor(1);
        assertTrue(web.barsHidden());
    }

    @Test
    public void losingFocusOrDestroyDropsAPendingRehide() {
        revealBars();
        // Focus goes away before the 250 ms pass, so the pending re-hide must be dropped.
        // Otherwise idling 1000 ms would hide the bars.
        web.controller.windowFocusChanged(true).windowFocusChanged(false);
        idleFor(1000);
        assertFalse(web.barsHidden());
        // Focus returns and the activity is destroyed in the same chain, so a re-hide is pending
        // at destroy, and destroy must cancel it.
        web.controller.windowFocusChanged(true).pause().stop().destroy();
        idleFor(1000);
        assertFalse(web.barsHidden());
    }

    @Test
    public void deepLinkBecomesTheIntentAndANullIntentKeepsIt() {
        web.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorrorel.thuru304://lobby")));
        // A null intent must not replace the deep link set just before.
        web.activity.onNewIntent(null);
        assertEquals("com.lorrorel.thuru304://lobby", web.activity.getIntent().getDataString());
    }

    /** The user swipes the bars into view. */
    private void revealBars() {
        // Showing the system bars through the insets controller plays the part of the user's
        // swipe.
        web.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertFalse(web.barsHidden());
    }

    private static void idleFor(long millis) {
        // Advances the main-looper clock by millis and runs the work that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
