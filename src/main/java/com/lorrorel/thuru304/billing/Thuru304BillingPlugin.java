/*
 * Exposes Google Play Billing to JavaScript through Capacitor for a fixed set of one-time
 * products. JS first calls initialize, which builds one BillingClient and connects, retrying with
 * a doubling delay. queryProductDetails then caches a product's details, and launchPurchase needs
 * that cached entry before it opens the Play purchase sheet. The outcome arrives later in
 * onPurchasesUpdated, which resolves the saved launch call and broadcasts a copy without the token
 * as purchaseEvent, while queryPurchases reports one owned supported product for restore. The
 * client, the connection flag, the details cache and the pending-launch slot are shared fields
 * that destroy clears together.
 */
package com.lorrorel.thuru304.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thuru304BillingPlugin — On-device Google Play Billing client for the
 * remove-ads and coin pack products.
 *
 * NO RECEIPT VERIFICATION HERE. NO ACKNOWLEDGEMENT.
 *
 * The plugin only initializes Play Billing, queries product details,
 * launches the billing flow when triggered from JS, queries existing
 * purchases for restore, and hands purchase tokens to JS. Verification,
 * acknowledgement and consumption happen server-side in the Edge Function
 * `iap_verify_play_purchase_v1` (see {@link #ACKNOWLEDGEMENT_NOTE}).
 */
@CapacitorPlugin(name = "Thuru304Billing")
public class Thuru304BillingPlugin extends Plugin
    implements PurchasesUpdatedListener {

    /**
     * Log tag, used here only by the warning logged when endConnection throws during destroy.
     */
    private static final String TAG = "Thuru304Billing";
    private static final boolean DEBUG_LOG = false;

    /** Remove-ads SKU; also the default product id. */
    public static final String PRODUCT_REMOVE_ADS = "remove_ads_v1";

    /** Coin pack SKUs (Play catalog ids). */
    public static final String PRODUCT_COINS_WELCOME  = "coins_welcome_v1";
    public static final String PRODUCT_COINS_STACK    = "coins_stack_v1";
    public static final String PRODUCT_COINS_TREASURY = "coins_treasury_v1";
    public static final String PRODUCT_COINS_VAULT    = "coins_vault_v1";

    /**
     * Every method that accepts or matches a product id checks it against this set with contains.
     * Wrapping it unmodifiable keeps callers from changing which ids the plugin accepts.
     */
    public static final Set<String> SUPPORTED_PRODUCT_IDS;
    static {
        Set<String> s = new LinkedHashSet<>();
        s.add(PRODUCT_REMOVE_ADS);
        s.add(PRODUCT_COINS_WELCOME);
        s.add(PRODUCT_COINS_STACK);
        s.add(PRODUCT_COINS_TREASURY);
        s.add(PRODUCT_COINS_VAULT);
        SUPPORTED_PRODUCT_IDS = Collections.unmodifiableSet(s);
    }

    /**
     * Public constant that the class doc links to; no method reads it at runtime.
     */
    public static final String ACKNOWLEDGEMENT_NOTE =
        "This plugin does NOT acknowledge or consume purchases. " +
        "Acknowledgement (No-Ads, non-consumable) and consume (coin packs, " +
        "consumable) both happen server-side in the Supabase Edge Function " +
        "`iap_verify_play_purchase_v1` AFTER the grant RPC has written the " +
        "verified receipt + entitlement / wallet credit. This intentionally " +
        "allows Google Play to refund an unacknowledged purchase if the " +
        "server-side grant never completes, rather than silently retain the " +
        "customer's money.";

    /**
     * Built lazily by initialize and then reused. It is null before that and after destroy, and
     * the other methods treat null as not initialized.
     */
    private BillingClient billingClient;
    /**
     * Set true only when a setup attempt finishes OK, and false on disconnect, on final failure or
     * on destroy. initialize needs both this flag and isReady before it skips connecting.
     */
    private boolean isConnected = false;

    /**
     * Keyed by the requested product id and filled only by a successful queryProductDetails.
     * launchPurchase reads it, so a product must be queried before it can be bought.
     */
    private final Map<String, ProductDetails> productDetailsCache = new HashMap<>();
    /**
     * Only one launch is tracked at a time. Each launchPurchase replaces this slot, and
     * onPurchasesUpdated takes it and clears it.
     */
    private PluginCall pendingLaunchCall = null;
    /**
     * Product id of the tracked launch, used to pick the matching purchase and to label the
     * result.
     */
    private String pendingLaunchProductId = null;

    // Connect-retry backoff state. Surfaces unavailable(billing_setup_failed:...)
    // to JS only after final failure.
    private static final int MAX_CONNECT_ATTEMPTS = 4;   // 1 initial + up to 3 retries
    /**
     * Delays double after each failed attempt, up to this cap. With four attempts the waits are
     * 250, 500 and 1000 ms before attempts 2, 3 and 4, so the 4000 ms cap is never reached.
     */
    private static final long INITIAL_BACKOFF_MS = 250;
    private static final long MAX_BACKOFF_MS = 4000;
    private long lastReconnectBackoffMs = INITIAL_BACKOFF_MS;

    @Override
    public void load() {
        super.load();
    }

    @Override
    protected void handleOnDestroy() {
        // endConnection() may throw; log it and always clear the teardown state.
        try {
            // endConnection is attempted on any client, so one still connecting is unbound too.
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Throwable t) {
            Log.w(TAG, "endConnection threw on destroy: " + t.getClass().getSimpleName());
        } finally {
            // Clearing the client lets a connect retry that is already posted see null and end as
            // a final failure. Later calls then answer not_initialized until initialize builds a
            // new client.
            billingClient = null;
            isConnected = false;
            productDetailsCache.clear();
            pendingLaunchCall = null;
            pendingLaunchProductId = null;
        }
        // The parent teardown runs only after the billing state is cleared.
        super.handleOnDestroy();
    }

    // ---------------------------------------------------------------
    // initialize()
    // ---------------------------------------------------------------

    @PluginMethod
    public void initialize(final PluginCall call) {
        // Like every plugin method here, initialize resolves and never rejects: failures come back
        // as status unavailable with a reason, so JS must check status.
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(unavailable("activity_null"));
            return;
        }
        // The client is built once per plugin lifetime. Pending purchases are enabled for one-time
        // products, which is why a purchase can later come back in the PENDING state.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build();
        }
        // Fast path when already connected. Its reply matches the onConnected reply and always
        // names the remove-ads id, whatever product JS later buys.
        if (isConnected && billingClient.isReady()) {
            JSObject ok = new JSObject();
            ok.put("status", "ready");
            ok.put("productId", PRODUCT_REMOVE_ADS);
            call.resolve(ok);
            return;
        }
        // Starts the sequence at attempt 0 with the initial delay. The call is resolved from
        // whichever callback ends that sequence.
        connectAndRetry(0, INITIAL_BACKOFF_MS, new ConnectCallback() {
            @Override
            public void onConnected() {
                JSObject ok = new JSObject();
                ok.put("status", "ready");
                ok.put("productId", PRODUCT_REMOVE_ADS);
                call.resolve(ok);
            }
            @Override
            public void onFinalFailure(BillingResult lastResult) {
                // For example, four SERVICE_UNAVAILABLE results in a row give the reason
                // billing_setup_failed:service_unavailable.
                call.resolve(unavailable("billing_setup_failed:" + safeBillingResponseLabel(lastResult)));
            }
        });
    }

    // ---------------------------------------------------------------
    // queryProductDetails() — local price, single ID.
    // ---------------------------------------------------------------

    @PluginMethod
    public void queryProductDetails(final PluginCall call) {
        // Only the client's own isReady is checked here, not the isConnected flag.
        if (billingClient == null || !billingClient.isReady()) {
            call.resolve(unavailable("not_initialized"));
            return;
        }
        // A missing productId defaults to the remove-ads id. An id outside the supported set is
        // rejected before any request reaches Play.
        String productId = call.getString("productId", PRODUCT_REMOVE_ADS);
        if (productId == null || !SUPPORTED_PRODUCT_IDS.contains(productId)) {
            call.resolve(unavailable("product_not_supported"));
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build();
        // Exactly one product was requested, so only the first returned details entry is used.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.resolve(unavailable("query_failed:" + safeBillingResponseLabel(billingResult)));
                return;
            }
            if (productDetailsList == null || productDetailsList.isEmpty()) {
                call.resolve(unavailable("product_not_found"));
                return;
            }
            ProductDetails details = productDetailsList.get(0);
            // Caching under the requested id is what later lets launchPurchase go ahead for this
            // product. A failed or empty query leaves any earlier entry as it was.
            productDetailsCache.put(productId, details);
            JSObject out = new JSObject();
            out.put("status", "ok");
            out.put("productId", details.getProductId());
            out.put("title", safeString(details.getTitle()));
            out.put("description", safeString(details.getDescription()));
            ProductDetails.OneTimePurchaseOfferDetails oneTime =
                details.getOneTimePurchaseOfferDetails();
            if (oneTime != null) {
                out.put("priceDisplay", safeString(oneTime.getFormattedPrice()));
                // The price is in millionths of the currency unit, so 1.99 arrives as 1990000.
                // priceDisplay carries the store's formatted text.
                out.put("priceMicros", oneTime.getPriceAmountMicros());
                out.put("currency", safeString(oneTime.getPriceCurrencyCode()));
                call.resolve(out);
                return;
            }
            // Details with no one-time offer are still cached above but are reported as
            // not_one_time_product.
            call.resolve(unavailable("not_one_time_product"));
        });
    }

    // ---------------------------------------------------------------
    // launchPurchase() — user-initiated. Needs product details cached
    // by queryProductDetails().
    // ---------------------------------------------------------------

    @PluginMethod
    public void launchPurchase(final PluginCall call) {
        // signedIn is a flag passed by JS and defaults to false. A call that omits it resolves
        // signed_out and starts no purchase.
        Boolean signedInRaw = call.getBoolean("signedIn", Boolean.FALSE);
        boolean signedIn = signedInRaw != null && signedInRaw.booleanValue();
        if (!signedIn) {
            call.resolve(plainStatus("signed_out"));
            return;
        }
        // The checks run in this order: sign-in, product id, client readiness, cached details,
        // activity. Each failure resolves a bare status with no reason field.
        String productId = call.getString("productId", PRODUCT_REMOVE_ADS);
        if (productId == null || !SUPPORTED_PRODUCT_IDS.contains(productId)) {
            call.resolve(plainStatus("product_not_found"));
            return;
        }
        if (billingClient == null || !billingClient.isReady()) {
            call.resolve(plainStatus("unavailable"));
            return;
        }
        // A null entry means queryProductDetails never succeeded for this id since the last
        // destroy.
        ProductDetails cached = productDetailsCache.get(productId);
        if (cached == null) {
            call.resolve(plainStatus("product_not_loaded"));
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(plainStatus("unavailable"));
            return;
        }
        BillingFlowParams.ProductDetailsParams pdp =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(cached)
                .build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(pdp))
            .build();
        // Save call & product for onPurchasesUpdated
        pendingLaunchCall = call;
        pendingLaunchProductId = productId;
        // An OK response only means the purchase sheet opened, so the call stays open and is
        // resolved in onPurchasesUpdated. Any other code clears the slot, so a later update cannot
        // resolve this already-answered call; for example, BILLING_UNAVAILABLE gives
        // failed:billing_unavailable.
        BillingResult br = billingClient.launchBillingFlow(activity, params);
        if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            pendingLaunchCall = null;
            pendingLaunchProductId = null;
            call.resolve(plainStatus("failed:" + safeBillingResponseLabel(br)));
        }
    }

    // ---------------------------------------------------------------
    // queryPurchases() — no acknowledge here. Server-side restore
    // verifies and persists.
    // ---------------------------------------------------------------

    @PluginMethod
    public void queryPurchases(final PluginCall call) {
        if (billingClient == null || !billingClient.isReady()) {
            call.resolve(unavailable("not_initialized"));
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        // Only INAPP purchases are listed. The loop stops at the first purchase holding any
        // supported product, so when several are owned only one is reported, in the order Play
        // returns them.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.resolve(unavailable("restore_failed:" + safeBillingResponseLabel(billingResult)));
                return;
            }
            String foundProductId = null;
            int purchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            String tokenSha256Prefix = null;
            String foundToken = null;
            if (purchases != null) {
                for (Purchase p : purchases) {
                    String matched = firstSupportedProductId(p.getProducts());
                    if (matched != null) {
                        foundProductId = matched;
                        purchaseState = p.getPurchaseState();
                        // The first 16 hex characters of the token's SHA-256 digest; see
                        // sha256Prefix.
                        tokenSha256Prefix = sha256Prefix(p.getPurchaseToken());
                        foundToken = p.getPurchaseToken();
                        // NOTE: token is NOT acknowledged / consumed here.
                        break;
                    }
                }
            }
            JSObject out = new JSObject();
            if (foundProductId == null) {
                out.put("status", "no_purchase");
                call.resolve(out);
                return;
            }
            out.put("status", "restored_pending_verification");
            out.put("productId", foundProductId);
            // Reported as purchased, pending or unspecified through purchaseStateLabel.
            out.put("purchaseState", purchaseStateLabel(purchaseState));
            if (tokenSha256Prefix != null) out.put("tokenSha256Prefix", tokenSha256Prefix);
            // Token IS exposed to JS so it can be verified server-side.
            if (foundToken != null) out.put("purchaseToken", foundToken);
            call.resolve(out);
        });
    }

    // ---------------------------------------------------------------
    // onPurchasesUpdated — emits 'purchaseEvent' listener AND resolves the
    // pending launchPurchase() call.
    // ---------------------------------------------------------------

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The pending launch is taken and cleared first, so each launch call is resolved at most
        // once. An update that arrives with no launch pending is still broadcast but resolves
        // nothing.
        final PluginCall call = pendingLaunchCall;
        final String launchedProductId = pendingLaunchProductId;
        pendingLaunchCall = null;
        pendingLaunchProductId = null;

        // launchedProductId is null when no launch was pending.
        JSObject event = mapPurchaseResult(billingResult, purchases, launchedProductId);
        // The originating-call payload carries the raw purchaseToken, but the
        // broadcast 'purchaseEvent' listener payload has it stripped.
        JSObject broadcast = stripToken(event);
        // The broadcast is sent for every outcome, including cancel and failure, before the
        // originating call is resolved.
        notifyListeners("purchaseEvent", broadcast);

        if (call != null) {
            call.resolve(event);
        }
    }

    /**
     * Response codes are checked in order: cancel, already owned, any other non-OK code, then OK.
     * Within OK, the chosen purchase's state decides the status.
     */
    private JSObject mapPurchaseResult(BillingResult br, List<Purchase> purchases, String launchedProductId) {
        JSObject out = new JSObject();
        int code = br.getResponseCode();
        // A cancel returns before any product id is worked out, so its payload has only a status.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            out.put("status", "user_cancelled");
            return out;
        }
        // With no launch pending, the remove-ads id is used as the product id.
        String productId = launchedProductId != null ? launchedProductId : PRODUCT_REMOVE_ADS;
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned; build event so JS can call server restore.
            out.put("status", "already_owned_pending_restore");
            out.put("productId", productId);
            return out;
        }
        // The reason is a fixed label from safeBillingResponseLabel; the raw debug message is
        // never included.
        if (code != BillingClient.BillingResponseCode.OK) {
            out.put("status", "failed");
            out.put("reason", safeBillingResponseLabel(br));
            return out;
        }
        // OK
        if (purchases == null || purchases.isEmpty()) {
            // An OK result with no purchase list is reported as pending, not as a failure.
            out.put("status", "pending");
            out.put("productId", productId);
            return out;
        }
        // A purchase that contains the launched product wins and ends the loop. Otherwise match
        // keeps the last purchase seen with any supported product. Launching coins_stack_v1 with
        // purchases [remove_ads_v1, coins_stack_v1] picks the second; with [remove_ads_v1,
        // coins_welcome_v1] match ends on the coins_welcome_v1 one.
        Purchase match = null;
        Purchase preferred = null;
        for (Purchase p : purchases) {
            if (launchedProductId != null && p.getProducts().contains(launchedProductId)) {
                preferred = p;
                break;
            }
            if (firstSupportedProductId(p.getProducts()) != null) {
                match = p;
            }
        }
        Purchase chosen = preferred != null ? preferred : match;
        // No purchase in the list holds a supported product, so the result is reported as pending
        // under the fallback id.
        if (chosen == null) {
            out.put("status", "pending");
            out.put("productId", productId);
            return out;
        }
        // When the chosen purchase came from the fallback match, its first supported id replaces
        // the launched id in the payload.
        if (launchedProductId != null && chosen.getProducts().contains(launchedProductId)) {
            productId = launchedProductId;
        } else {
            String fallbackProductId = firstSupportedProductId(chosen.getProducts());
            if (fallbackProductId != null) productId = fallbackProductId;
        }
        int state = chosen.getPurchaseState();
        if (state == Purchase.PurchaseState.PENDING) {
            out.put("status", "pending");
            out.put("productId", productId);
            return out;
        }
        // Only this state puts the token and its hash prefix in the payload.
        if (state == Purchase.PurchaseState.PURCHASED) {
            // Plugin exposes the token so the JS bridge can hand it to the
            // Edge Function. The plugin does NOT acknowledge / consume here.
            out.put("status", "purchased_pending_verification");
            out.put("productId", productId);
            String prefix = sha256Prefix(chosen.getPurchaseToken());
            if (prefix != null) out.put("tokenSha256Prefix", prefix);
            // Hand the raw token to JS so it can hand to server.
            out.put("purchaseToken", chosen.getPurchaseToken());
            return out;
        }
        // The unspecified state and any other state also map to pending.
        out.put("status", "pending");
        out.put("productId", productId);
        return out;
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private interface ConnectCallback {
        /**
         * Called once setup reports OK, after isConnected is set.
         */
        void onConnected();
        /**
         * Receives the last failing result so the caller can turn it into a reason label.
         */
        void onFinalFailure(BillingResult lastResult);
    }

    /**
     * Each retry calls this method again from a posted runnable with attempt + 1 and the doubled
     * delay. The recursion therefore runs across main-thread posts, not on the stack.
     */
    private void connectAndRetry(final int attempt, final long backoffMs, final ConnectCallback callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult br) {
                if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    lastReconnectBackoffMs = INITIAL_BACKOFF_MS;
                    callback.onConnected();
                    return;
                }
                // attempt is 0-based, so attempts 0 to 3 run and the fourth failure ends the
                // retries. With no activity to post the retry on, this failure is final too.
                Activity activity = getActivity();
                if (attempt + 1 >= MAX_CONNECT_ATTEMPTS || activity == null) {
                    isConnected = false;
                    callback.onFinalFailure(br);
                    return;
                }
                // The doubled delay is capped at MAX_BACKOFF_MS before it is passed on.
                long next = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
                // The retry is posted on the activity's decor view and runs after the current
                // backoff. The doubled value is passed on for the following attempt. If the plugin
                // was destroyed meanwhile, the client is gone and this failure is final.
                activity.getWindow().getDecorView().postDelayed(
                    () -> {
                        if (billingClient == null) {
                            callback.onFinalFailure(br);
                            return;
                        }
                        connectAndRetry(attempt + 1, next, callback);
                    },
                    backoffMs
                );
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag and starts no reconnect here. The next
                // initialize sees the flag false and connects again.
                isConnected = false;
            }
        });
    }

    /**
     * Shape used by launchPurchase for each of its early exits: a status with no reason.
     */
    private JSObject plainStatus(String status) {
        JSObject o = new JSObject();
        o.put("status", status);
        return o;
    }

    /**
     * Shape used by initialize, queryProductDetails and queryPurchases for failures: status
     * unavailable plus a reason label.
     */
    private JSObject unavailable(String reason) {
        JSObject o = new JSObject();
        o.put("status", "unavailable");
        o.put("reason", reason);
        return o;
    }

    /**
     * Returns the first productId in {@code productIds} that is a member
     * of {@link #SUPPORTED_PRODUCT_IDS}, or {@code null} if none match.
     */
    private String firstSupportedProductId(List<String> productIds) {
        // A null list matches nothing. Order matters: the first supported id in the list is
        // returned.
        if (productIds == null) return null;
        for (String pid : productIds) {
            if (SUPPORTED_PRODUCT_IDS.contains(pid)) return pid;
        }
        return null;
    }

    /**
     * Turns null into an empty string, so JS always receives a string for these fields.
     */
    private String safeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns a copy of {@code src} with the {@code purchaseToken} field
     * removed. Used for broadcast events; the originating
     * {@code launchPurchase()} call still receives the raw token.
     */
    private JSObject stripToken(JSObject src) {
        // Copies key by key through opt, so values pass through unchanged, while the source event
        // keeps its token for the originating call.
        JSObject copy = new JSObject();
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            if ("purchaseToken".equals(k)) continue;
            copy.put(k, src.opt(k));
        }
        return copy;
    }

    /**
     * Maps Play responseCode to a non-verbose label suitable for
     * user-facing reasons. Does NOT include raw debugMessage.
     */
    private String safeBillingResponseLabel(BillingResult br) {
        // A code not listed below comes back as code_ followed by its number.
        if (br == null) return "null_result";
        switch (br.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:                       return "ok";
            case BillingClient.BillingResponseCode.USER_CANCELED:            return "user_cancelled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:      return "service_unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:      return "billing_unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:         return "item_unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:          return "developer_error";
            case BillingClient.BillingResponseCode.ERROR:                    return "error";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:       return "already_owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:           return "not_owned";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:            return "network_error";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:     return "service_disconnected";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:    return "feature_not_supported";
            default:                                                         return "code_" + br.getResponseCode();
        }
    }

    /**
     * Any state other than purchased or pending, including the initial unspecified value, is
     * labelled unspecified.
     */
    private String purchaseStateLabel(int state) {
        switch (state) {
            case Purchase.PurchaseState.PURCHASED: return "purchased";
            case Purchase.PurchaseState.PENDING:   return "pending";
            default:                               return "unspecified";
        }
    }

    /**
     * Null or empty tokens return null, as does a missing algorithm or charset. %064x zero-pads
     * the unsigned digest to 64 hex digits so leading zero bytes survive, and the first 16 hex
     * characters (8 bytes) are returned.
     */
    private String sha256Prefix(String token) {
        if (token == null || token.isEmpty()) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(token.getBytes("UTF-8"));
            BigInteger bi = new BigInteger(1, digest);
            String hex = String.format("%064x", bi);
            return hex.substring(0, 16);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Intentionally empty. */
    private static void acknowledgeCarrierImport() {
    }
}
