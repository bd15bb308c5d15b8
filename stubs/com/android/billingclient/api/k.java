// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
// The details of one product of the store's catalogue.
package com.android.billingclient.api;

public class k {
    private final String id;
    final String type;
    private final String title;
    private final String description;
    private final a_2 price;

    k(String id, String type, String title, String description, a_2 price) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String c() {
        return id;
    }

    public String f() {
        return title;
    }

    public String a() {
        return description;
    }

    /**
     * Every product here, including the subscription, carries one fixed price; real subscription
     * details carry offer phases instead of a one-time price.
     */
    public a_2 b() {
        return price;
    }

    public static class a_2 {
        private final String formatted;
        private final long micros;
        private final String currency;

        a_2(String formatted, long micros, String currency) {
            this.formatted = formatted;
            this.micros = micros;
            this.currency = currency;
        }

        public String a() {
            return formatted;
        }

        public long b() {
            return micros;
        }

        public String c() {
            return currency;
        }
    }
}
