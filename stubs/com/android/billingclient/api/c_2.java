// Stand-in for Google Play billing (a billing service, so plain), not Google's code. The client of a
// store that sells the products of its catalogue and keeps each app's owned purchases while the app
// lives. It answers unpaid: its purchase screen is cancelled unless a test's own call to setPaid has
// made the store take payment.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class c_2 {
    private static final List<k> CATALOGUE = List.of(
            new k("coins_100", "inapp", "100 coins", "A pile of 100 coins", new k.a_2("$0.99", 990000L, "USD")),
            new k("remove_ads", "inapp", "Remove ads", "No more ads", new k.a_2("$2.99", 2990000L, "USD")),
            new k("premium_monthly", "subs", "Premium", "Premium, billed monthly",
                    new k.a_2("$4.99", 4990000L, "USD")));
    /** Each app's owned purchases by product id. */
    private static final Map<Context, Map<String, Purchase>> OWNED = new WeakHashMap<>();
    private static boolean paid;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private c_2(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static a_2 d(Context context) {
        return new a_2(context);
    }

    /** For tests only: whether the purchase screen takes payment. */
    public static void setPaid(boolean paid) {
        c_2.paid = paid;
    }

    /** Connects: the store is always there. */
    public void g(e_2 listener) {
        // The listener is called at once on the calling thread with code 0; the real client
        // connects to the Play Store asynchronously and can report a failure or a lost connection.
        listener.a(new g_2(0));
    }

    /** The catalogue's details for the asked ids of the asked types. */
    public void e(o params, ProductDetailsResponseListener listener) {
        List<k> found = new ArrayList<>();
        for (o.b_2 asked : params.products) {
            for (k product : CATALOGUE) {
                if (product.c().equals(asked.id) && product.type.equals(asked.type)) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(new g_2(0), found);
    }

    /** The purchase screen: an owned product ends with 7, an unpaid one with 1, a paid one with a purchase. */
    public g_2 c(Activity activity, f_2 params) {
        String productId = params.products.get(0).product.c();
        if (owned().containsKey(productId)) {
            purchasesUpdatedListener.onPurchasesUpdated(new g_2(7), null);
        } else if (!paid) {
            purchasesUpdatedListener.onPurchasesUpdated(new g_2(1), null);
        } else {
            Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), context.getPackageName(), productId,
                    UUID.randomUUID().toString());
            owned().put(productId, purchase);
            purchasesUpdatedListener.onPurchasesUpdated(new g_2(0), List.of(purchase));
        }
        return new g_2(0);
    }

    /** The owned purchases of products of that type. */
    public void f(String type, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (k product : CATALOGUE) {
            if (product.type.equals(type) && owned().containsKey(product.c())) {
                found.add(owned().get(product.c()));
            }
        }
        listener.onQueryPurchasesResponse(new g_2(0), found);
    }

    public void a(com.android.billingclient.api.a_2 params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ownedWithToken(params.token);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(new g_2(purchase == null ? 8 : 0));
    }

    public void b(h params, ConsumeResponseListener listener) {
        Purchase purchase = ownedWithToken(params.token);
        if (purchase != null) {
            owned().remove(purchase.d().get(0));
        }
        listener.onConsumeResponse(new g_2(purchase == null ? 8 : 0), params.token);
    }

    private Map<String, Purchase> owned() {
        // Purchases live only in this static map, keyed by application context, and are lost with
        // the process; the real store keeps them with the user's account.
        return OWNED.computeIfAbsent(context.getApplicationContext(), app -> new HashMap<>());
    }

    private Purchase ownedWithToken(String token) {
        for (Purchase purchase : owned().values()) {
            if (purchase.f().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    public static class a_2 {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private a_2(Context context) {
            this.context = context;
        }

        public a_2 d(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases; this store has none. */
        public a_2 b() {
            return this;
        }

        public c_2 a() {
            return new c_2(context, listener);
        }
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(g_2 billingResult, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(g_2 billingResult, List<k> productDetails);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(g_2 billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(g_2 billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(g_2 billingResult, String purchaseToken);
    }
}
