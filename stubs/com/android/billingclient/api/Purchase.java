// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
// A purchase that the store made; it is owned until it is consumed.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final List<String> products;
    private final String token;
    boolean acknowledged;

    /**
     * Only c_2 makes a purchase here, and always with a single product; the real Purchase is built
     * from the store's JSON and signature.
     */
    Purchase(String orderId, String packageName, String product, String token) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = List.of(product);
        this.token = token;
    }

    public String a() {
        return orderId;
    }

    public String c() {
        return packageName;
    }

    public List<String> d() {
        return products;
    }

    /** The purchase state: 1, purchased; this store has no pending purchases. */
    public int e() {
        return 1;
    }

    public String f() {
        return token;
    }

    /** The signature: this store signs nothing. */
    public String g() {
        return "";
    }

    public List<String> h() {
        return products;
    }

    public boolean i() {
        return acknowledged;
    }
}
