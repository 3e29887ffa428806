/*
 * Tests the billing plugin through the same bridge the web layer uses. Left alone, the plugin
 * drives the stub BillingClient, which connects, serves a fixed catalog, closes each purchase
 * sheet unpaid and owns nothing. After install, a ScriptedStore put in through reflection answers
 * setup, launch and purchase queries with the codes each test sets. Purchase updates are fed
 * straight to onPurchasesUpdated. Call results are collected by WebLayer.call and checked with
 * assertResolved. Statuses the plugin emits as events are read from web.events.
 */
package com.lorrorel.thuru304.billing;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.NETWORK_ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE;
import static com.lorrorel.thuru304.WebLayer.assertResolved;
import static com.lorrorel.thuru304.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.lorrorel.thuru304.WebLayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class Thuru304BillingPluginTest {
    /**
     * The answer initialize gives once the store is connected.
     */
    private static final String READY = "{'status':'ready','productId':'remove_ads_v1'}";
    private final WebLayer web = new WebLayer();
    /**
     * Taken from the bridge, so onPurchasesUpdated calls reach the same instance that handles the
     * bridge calls.
     */
    private final Thuru304BillingPlugin plugin =
        (Thuru304BillingPlugin) web.activity.getBridge().getPlugin("Thuru304Billing");

    private List<JSObject> call(String method, String options) throws JSONException {
        return web.call("Thuru304Billing", method, WebLayer.json(options));
    }

    @Test
    public void initializeConnectsToTheStore() throws JSONException {
        // With no store installed, the stub answers setup with OK after one looper turn.
        assertResolved(READY, call("initialize", "{}"));
    }

    @Test
    public void connectRetriesFourTimesThenGivesUpAndReadyNeedsNoNewConnection() throws Exception {
        // Four failures are queued before an OK, so only giving up after four attempts explains
        // the unavailable answer. The fifth code is never read.
        ScriptedStore failing = install(SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE, OK);
        long start = SystemClock.uptimeMillis();
        assertResolved("{'status':'unavailable','reason':'billing_setup_failed:service_unavailable'}",
            call("initialize", "{}"));
        assertEquals(4, failing.connections);
        // Three waits separate the four attempts, doubling from 250 ms: 250 + 500 + 1000 = 1750 ms
        // of main-looper time.
        assertEquals(250 + 500 + 1000, SystemClock.uptimeMillis() - start);

        ScriptedStore late = install(ERROR, ERROR, OK);
        assertResolved(READY, call("initialize", "{}"));
        // The third attempt succeeds, so the store is ready. The second initialize must then
        // resolve without connecting again, which keeps the count at 3.
        assertResolved(READY, call("initialize", "{}"));
        assertEquals(3, late.connections);

        // One failure is queued. Any later attempt would draw OK from the empty queue.
        install(SERVICE_UNAVAILABLE);
        List<JSObject> destroyedWhileWaiting = new ArrayList<>();
        // Called directly, without draining the looper. The first attempt fails at once inside
        // ScriptedStore, and the retry is still waiting when destroy runs.
        web.activity.getBridge().callPluginMethod("Thuru304Billing", "initialize", new JSONObject(),
            destroyedWhileWaiting::add);
        web.controller.pause().stop().destroy();
        WebLayer.runMainLooper();
        // The waiting call still resolves, with the first attempt's failure. It does not hang, and
        // it does not reach OK through a retry after destroy.
        assertResolved("{'status':'unavailable','reason':'billing_setup_failed:service_unavailable'}",
            destroyedWhileWaiting);
    }

    @Test
    public void queryProductDetailsGivesTheCatalogEntry() throws JSONException {
        call("initialize", "{}");
        // Every detail here comes from the stub's catalog entry. priceMicros 4990000 is $4.99
        // times one million.
        assertResolved("{'status':'ok','productId':'coins_stack_v1','title':'Coin Stack','description':"
                + "'A stack of 3,000 coins.','priceDisplay':'$4.99','priceMicros':4990000,'currency':'USD'}",
            call("queryProductDetails", "{'productId':'coins_stack_v1'}"));
    }

    @Test
    public void queryProductDetailsNeedsAClientAndASupportedIdAndDefaultsToRemoveAds() throws JSONException {
        // Checked before the id, so an empty call on an uninitialized plugin gives
        // not_initialized.
        assertResolved("{'status':'unavailable','reason':'not_initialized'}", call("queryProductDetails", "{}"));
        call("initialize", "{}");
        assertResolved("{'status':'unavailable','reason':'product_not_supported'}",
            call("queryProductDetails", "{'productId':'gems_v9'}"));
        // With no productId, the details returned are those of remove_ads_v1.
        assertEquals("remove_ads_v1", call("queryProductDetails", "{}").get(0).optString("productId"));
    }

    @Test
    public void launchPurchaseOpensTheSheetAndTheUserClosesItUnpaid() throws JSONException {
        call("initialize", "{}");
        call("queryProductDetails", "{'productId':'coins_stack_v1'}");
        // The stub posts USER_CANCELED for every launch, so the call resolves user_cancelled.
        assertResolved("{'status':'user_cancelled'}",
            call("launchPurchase", "{'productId':'coins_stack_v1','signedIn':true}"));
        // The same status also goes to the web layer as an event.
        assertEquals(json("[{'status':'user_cancelled'}]"), web.events.toString());
    }

    @Test
    public void launchPurchaseChecksSignInThenIdThenClientThenLoadedDetails() throws JSONException {
        // The sign-in check comes first: an unknown id still answers signed_out when signedIn is
        // absent.
        assertResolved("{'status':'signed_out'}", call("launchPurchase", "{'productId':'gems_v9'}"));
        assertResolved("{'status':'product_not_found'}",
            call("launchPurchase", "{'productId':'gems_v9','signedIn':true}"));
        // A missing productId passes the id check, since the answer is unavailable rather than
        // product_not_found. It then fails for want of a client.
        assertResolved("{'status':'unavailable'}", call("launchPurchase", "{'signedIn':true}"));
        call("initialize", "{}");
        // Connected, but queryProductDetails was never called for the product.
        assertResolved("{'status':'product_not_loaded'}", call("launchPurchase", "{'signedIn':true}"));
    }

    @Test
    public void launchThatPlayRefusesFailsAtOnce() throws Exception {
        // install with no codes connects on the first try. Only the launch is refused.
        install().launchCode = NETWORK_ERROR;
        // A refused launch resolves at once with the code in the status itself. An update's
        // failure puts it in a separate reason.
        assertResolved("{'status':'failed:network_error'}", launch("coins_stack_v1"));
    }

    @Test
    public void purchaseUpdateResolvesTheLaunchOnceWithTheLaunchedProductsToken() throws Exception {
        install();
        List<JSObject> launch = launch("coins_stack_v1");
        // ScriptedStore's launch posts no update, so the call waits for one.
        assertTrue(launch.isEmpty());
        // The update carries two purchases. The launch resolves with the one for the launched
        // product, coins_stack_v1, and its token tok-b.
        plugin.onPurchasesUpdated(result(OK), Arrays.asList(
            purchase("coins_stack_v1", PURCHASED, "tok-b"), purchase("remove_ads_v1", PURCHASED, "tok-a")));
        // Arrives after the launch resolved, so the launch result keeps a single entry. It goes
        // out only as an event.
        plugin.onPurchasesUpdated(result(USER_CANCELED), null);
        assertResolved("{'status':'purchased_pending_verification','productId':'coins_stack_v1',"
            + "'tokenSha256Prefix':'efa1cd32d437a4dd','purchaseToken':'tok-b'}", launch);
        // The event leaves out purchaseToken, which only the call result carries. The
        // remove_ads_v1 purchase in the same update produced no event.
        assertEquals(json("[{'status':'purchased_pending_verification','productId':'coins_stack_v1',"
            + "'tokenSha256Prefix':'efa1cd32d437a4dd'}, {'status':'user_cancelled'}]"), web.events.toString());
    }

    @Test
    public void purchaseUpdatesWithoutALaunchMapEachResult() {
        // Of these three purchases only coins_vault_v1 yields an event. The remove_ads_v1 and
        // gems_v9 entries give none.
        plugin.onPurchasesUpdated(result(OK), Arrays.asList(purchase("remove_ads_v1", PURCHASED, "tok-a"),
            purchase("coins_vault_v1", PURCHASED, "tok-c"), purchase("gems_v9", PURCHASED, "tok-x")));
        plugin.onPurchasesUpdated(result(OK), Arrays.asList(purchase("coins_welcome_v1", PENDING, "tok-p")));
        // With no launch pending, ITEM_ALREADY_OWNED is reported for remove_ads_v1.
        plugin.onPurchasesUpdated(result(ITEM_ALREADY_OWNED), null);
        plugin.onPurchasesUpdated(result(NETWORK_ERROR), null);
        assertEquals(json("[{'status':'purchased_pending_verification','productId':'coins_vault_v1',"
            + "'tokenSha256Prefix':'1236183d37679658'}, {'status':'pending','productId':'coins_welcome_v1'}, "
            + "{'status':'already_owned_pending_restore','productId':'remove_ads_v1'}, "
            + "{'status':'failed','reason':'network_error'}]"), web.events.toString());
    }

    @Test
    public void queryPurchasesFindsNothingOwned() throws JSONException {
        call("initialize", "{}");
        // The stub owns nothing, so there is nothing to restore.
        assertResolved("{'status':'no_purchase'}", call("queryPurchases", "{}"));
    }

    @Test
    public void queryPurchasesRestoresTheFirstSupportedPurchaseWithItsStateLabel() throws Exception {
        assertResolved("{'status':'unavailable','reason':'not_initialized'}", call("queryPurchases", "{}"));
        ScriptedStore store = install();
        call("initialize", "{}");
        // gems_v9 is skipped. coins_vault_v1 comes before remove_ads_v1, so it is restored even
        // though it is only pending.
        store.owned = Arrays.asList(purchase("gems_v9", PURCHASED, "tok-x"),
            purchase("coins_vault_v1", PENDING, "tok-v"), purchase("remove_ads_v1", PURCHASED, "tok-a"));
        assertResolved("{'status':'restored_pending_verification','productId':'coins_vault_v1','purchaseState':"
            + "'pending','tokenSha256Prefix':'5d0316ea078469e8','purchaseToken':'tok-v'}", call("queryPurchases", "{}"));
        store.owned = Arrays.asList(purchase("remove_ads_v1", PURCHASED, "tok-a"));
        // Each Purchase state maps to its own lowercase label: PURCHASED to purchased, and below,
        // UNSPECIFIED_STATE to unspecified.
        assertEquals("purchased", call("queryPurchases", "{}").get(0).optString("purchaseState"));
        store.owned = Arrays.asList(purchase("remove_ads_v1", UNSPECIFIED_STATE, "tok-a"));
        assertEquals("unspecified", call("queryPurchases", "{}").get(0).optString("purchaseState"));
        store.queryCode = SERVICE_UNAVAILABLE;
        // A failed query prefixes its code with restore_failed.
        assertResolved("{'status':'unavailable','reason':'restore_failed:service_unavailable'}",
            call("queryPurchases", "{}"));
    }

    @Test
    public void destroyEndsTheConnectionAndClearsEverythingEvenWhenEndingThrows() throws Exception {
        ScriptedStore store = install();
        List<JSObject> launch = launch("coins_stack_v1");
        web.controller.pause().stop().destroy();
        // ScriptedStore's endConnection throws. The checks below show destroy still clears the
        // plugin's state after it.
        assertEquals(1, store.ends);
        // The client is gone, so queries fall back to not_initialized.
        assertResolved("{'status':'unavailable','reason':'not_initialized'}", call("queryPurchases", "{}"));
        plugin.onPurchasesUpdated(result(USER_CANCELED), null);
        // The pending launch was dropped at destroy, so a later update no longer resolves it.
        assertTrue(launch.isEmpty());
        call("initialize", "{}");
        // A fresh initialize does not bring back the details loaded before destroy.
        assertResolved("{'status':'product_not_loaded'}",
            call("launchPurchase", "{'productId':'coins_stack_v1','signedIn':true}"));
    }

    /**
     * Returns the launch's result list. It stays empty while the purchase sheet is open.
     */
    private List<JSObject> launch(String productId) throws JSONException {
        call("initialize", "{}");
        call("queryProductDetails", "{'productId':'" + productId + "'}");
        return call("launchPurchase", "{'productId':'" + productId + "','signedIn':true}");
    }

    /** Puts a store that the test scripts in place of the one the plugin would build. */
    private ScriptedStore install(Integer... setupCodes) throws ReflectiveOperationException {
        ScriptedStore store = new ScriptedStore(plugin, setupCodes);
        Field client = Thuru304BillingPlugin.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(plugin, store);
        return store;
    }

    private static Purchase purchase(String productId, int state, String token) {
        return new Purchase(Arrays.asList(productId), state, token);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Setup answers, owned purchases and launch answers set by the test; its sheet stays open. */
    private static class ScriptedStore extends BillingClient {
        /**
         * One response code per startConnection, taken in order.
         */
        final Queue<Integer> setupCodes;
        List<Purchase> owned = Collections.emptyList();
        int launchCode = OK;
        int queryCode = OK;
        int connections;
        int ends;
        boolean ready;

        ScriptedStore(Thuru304BillingPlugin plugin, Integer... setupCodes) {
            // The plugin itself is the purchases listener, as the plugin's own client would use.
            super(plugin.getContext(), plugin);
            this.setupCodes = new ArrayDeque<>(Arrays.asList(setupCodes));
        }

        @Override public boolean isReady() {
            return ready;
        }

        @Override public void startConnection(BillingClientStateListener listener) {
            connections++;
            // An exhausted queue answers OK, so a store installed with no codes connects on the
            // first try.
            int code = setupCodes.isEmpty() ? OK : setupCodes.poll();
            ready = code == OK;
            // Answers within the call, unlike the stub, which posts its answer to the main looper.
            listener.onBillingSetupFinished(result(code));
        }

        @Override public void endConnection() {
            // Counted before throwing, so a test can see that destroy called it once.
            ends++;
            throw new IllegalStateException("store gone");
        }

        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Posts no purchase update, so a successful launch stays open until the test calls
            // onPurchasesUpdated.
            return result(launchCode);
        }

        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Answers within the call, with whatever owned holds at that moment.
            listener.onQueryPurchasesResponse(result(queryCode), owned);
        }
    }
}
