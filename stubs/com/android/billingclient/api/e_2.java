// Stand-in for Google Play billing (a billing service, so plain), not Google's code.
package com.android.billingclient.api;

public interface e_2 {
    /** The connection is set up. */
    void a(g_2 billingResult);

    /** The connection is lost. */
    void b();
}
