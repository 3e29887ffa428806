package com.lorrorel.thuru304;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.lorrorel.thuru304.billing.Thuru304BillingPlugin;
import com.lorrorel.thuru304.voice.Thuru304MicPermissionPlugin;

/**
 * Thuru304 MainActivity.
 *
 * Extends {@link BridgeActivity} so the Capacitor native bridge (WebView host)
 * is initialized. We additionally hide the Android status bar and navigation
 * bar (immersive mode) and rely on swipe-from-edge to temporarily reveal the
 * system UI (standard immersive behavior).
 */
public class MainActivity extends BridgeActivity {
    private final Handler mImmersiveHandler = new Handler(Looper.getMainLooper());

    /**
     * Wait 250 ms after focus returns before hiding the bars again, rather than hiding them the
     * moment focus comes back.
     */
    private static final long IMMERSIVE_REAPPLY_DELAY_MS = 250;
    private final Runnable mImmersiveRunnable = new Runnable() {
        @Override public void run() {
            applyImmersive();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register on-device Google Play Billing plugin BEFORE super.onCreate
        // so Capacitor's bridge picks it up.
        registerPlugin(Thuru304BillingPlugin.class);
        // Register mic permission plugin BEFORE super.onCreate.
        registerPlugin(Thuru304MicPermissionPlugin.class);
        super.onCreate(savedInstanceState);
        // The display cutout mode field exists only from API 28 (P). Short-edges lets the content
        // extend into the cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Applied once at creation. Later re-hides come from onWindowFocusChanged.
        applyImmersive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide the bars shortly after the window regains focus.
        mImmersiveHandler.removeCallbacks(mImmersiveRunnable);
        if (!hasFocus) return;
        // Removing the callback before the focus check means losing focus cancels a pending
        // re-hide, and repeated focus gains leave at most one re-hide queued.
        mImmersiveHandler.postDelayed(mImmersiveRunnable, IMMERSIVE_REAPPLY_DELAY_MS);
    }

    @Override
    public void onDestroy() {
        // Drop any queued re-hide so it cannot run against a window being torn down.
        mImmersiveHandler.removeCallbacks(mImmersiveRunnable);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Later getIntent() calls return the newest intent instead of the launch intent. A
            // null intent leaves the previous one in place.
            setIntent(intent);
        }
    }

    /** Shared immersive helper: hidden status + nav bars, edge-swipe transient. */
    private void applyImmersive() {
        // We paint our own background underneath the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }
}
