// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
// The consume parameters: the purchase token.
package com.android.billingclient.api;

public class h {
    final String token;

    private h(String token) {
        this.token = token;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private String token;

        public a_2 b(String token) {
            this.token = token;
            return this;
        }

        /**
         * This builds even when no token was set, whereas the real builder throws.
         */
        public h a() {
            return new h(token);
        }
    }
}
