// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
package com.android.billingclient.api;

public class g_2 {
    /**
     * It holds a code only, with no debug message, unlike the real billing result.
     */
    private final int responseCode;

    g_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** 0 OK, 1 user cancelled, 7 already owned, 8 not owned. */
    public int b() {
        return responseCode;
    }
}
