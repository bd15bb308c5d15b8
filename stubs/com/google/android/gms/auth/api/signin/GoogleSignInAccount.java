// Stand-in for Google sign-in's account (a sign-in service, so plain), not Google's code.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    final String name;
    final String email;
    final String id;
    final String photoUrl;

    GoogleSignInAccount(String name, String email, String id, String photoUrl) {
        this.name = name;
        this.email = email;
        this.id = id;
        this.photoUrl = photoUrl;
    }

    /** The display name. */
    public String o0() {
        return name;
    }

    public String p0() {
        return email;
    }

    public String t0() {
        return id;
    }

    public String v0() {
        return photoUrl;
    }

    public Account h() {
        return new Account(email, "com.google");
    }
}
