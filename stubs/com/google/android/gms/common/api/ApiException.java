// Stand-in for Google sign-in's failure (a sign-in service, so plain), not Google's code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    /** The status code, 12501 when the user cancelled. */
    public int b() {
        return statusCode;
    }
}
