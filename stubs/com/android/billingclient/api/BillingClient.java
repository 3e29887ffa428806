/* Stand-in for Google Play Billing: a store where nothing is paid for (see README.md). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Connects to the store, lists its catalog and opens purchase sheets that the user closes unpaid. */
public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    /** The store's catalog: the one-time products on sale. */
    private static final Map<String, ProductDetails> CATALOG = new HashMap<>();

    static {
        offer("remove_ads_v1", "Remove Ads", "Removes every ad, for good.", "$2.99", 2_990_000L);
        offer("coins_welcome_v1", "Welcome Coins", "A first pouch of 500 coins.", "$0.99", 990_000L);
        offer("coins_stack_v1", "Coin Stack", "A stack of 3,000 coins.", "$4.99", 4_990_000L);
        offer("coins_treasury_v1", "Coin Treasury", "A treasury of 7,500 coins.", "$9.99", 9_990_000L);
        offer("coins_vault_v1", "Coin Vault", "A vault of 20,000 coins.", "$19.99", 19_990_000L);
    }

    private static void offer(String id, String title, String description, String price, long micros) {
        CATALOG.put(id, new ProductDetails(id, title, description,
            new ProductDetails.OneTimePurchaseOfferDetails(price, micros, "USD")));
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    protected BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("a purchases listener is required");
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("pending one-time purchases must be enabled");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers OK later on the main looper, as the store answers asynchronously. */
    public void startConnection(BillingClientStateListener listener) {
        // Always answers OK after one main-looper turn and never reports a disconnect, unlike the
        // Play Billing client, which binds to the Play service and can report setup errors.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            // Products come from the fixed CATALOG, where the Play Billing client fetches them
            // from the store.
            ProductDetails details = CATALOG.get(product.getProductId());
            if (details != null && ProductType.INAPP.equals(product.getProductType())) found.add(details);
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /** Opens the purchase sheet; the user closes it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Opens no sheet: it posts USER_CANCELED at once, where the Play Billing client shows the
        // purchase screen and reports what the user did.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
            result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /** Nothing is owned. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Always an empty list, where the Play Billing client returns the products the user owns.
        mainHandler.post(() -> listener.onQueryPurchasesResponse(
            result(BillingResponseCode.OK), new ArrayList<>()));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
