// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
// The product details query: the asked product ids, each with its type.
package com.android.billingclient.api;

import java.util.List;

public class o {
    final List<b_2> products;

    private o(List<b_2> products) {
        this.products = products;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private List<b_2> products;

        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        /**
         * This takes the list as given, even null or of mixed types, whereas the real builder
         * refuses an empty list and mixed product types.
         */
        public o a() {
            return new o(products);
        }
    }

    public static class b_2 {
        final String id;
        final String type;

        private b_2(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private String id;
            private String type;

            public a_2 b(String id) {
                this.id = id;
                return this;
            }

            public a_2 c(String type) {
                this.type = type;
                return this;
            }

            public b_2 a() {
                return new b_2(id, type);
            }
        }
    }
}
