// Stand-in for Google sign-in's client (a sign-in service, so plain), not Google's code.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import d.b.b.b.i.f_2;

public class GoogleSignInClient {
    /** The sign-in screen; its result carries the account that the user picked. */
    public Intent t() {
        return new Intent(GoogleSignIn.SCREEN);
    }

    /** Signs out: the device forgets the account. */
    public f_2<Void> v() {
        GoogleSignIn.signedIn = null;
        // Already finished when returned, where Google's sign-out task completes later.
        return new f_2<>(null, null);
    }
}
