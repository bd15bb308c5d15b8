// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
// The purchase flow's parameters: the products to buy.
package com.android.billingclient.api;

import java.util.List;

public class f_2 {
    final List<b_2> products;

    private f_2(List<b_2> products) {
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
         * This keeps whatever list was given, even null or empty, whereas the real builder refuses
         * a flow with no products.
         */
        public f_2 a() {
            return new f_2(products);
        }
    }

    public static class b_2 {
        final k product;

        private b_2(k product) {
            this.product = product;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private k product;

            public a_2 b(k product) {
                this.product = product;
                return this;
            }

            public b_2 a() {
                return new b_2(product);
            }
        }
    }
}
