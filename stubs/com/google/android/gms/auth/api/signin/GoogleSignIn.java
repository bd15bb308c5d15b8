// Stand-in for Google sign-in (a sign-in service, so plain), not Google's code. The sign-in and consent
// screens are Intents opened for result; the host answers them with the account in the extras
// "name", "email", "id" and "photo_url", and the consent screen carries the scopes that it asks.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import d.b.b.b.i.f_2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String SCREEN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The account signed in on this device, none at first. */
    static GoogleSignInAccount signedIn;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.grantedScopes.contains(scope.toString())) {
                return false;
            }
        }
        return true;
    }

    /** Opens the consent screen for the account, carrying the scopes that it asks. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          Scope... scopes) {
        String[] asked = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            asked[i] = scopes[i].toString();
        }
        Intent consent = new Intent(SCREEN)
                .putExtra("name", account.name)
                .putExtra("email", account.email)
                .putExtra("id", account.id)
                .putExtra("photo_url", account.photoUrl)
                .putExtra("scopes", asked);
        activity.startActivityForResult(consent, requestCode);
    }

    /** The account that a screen's result carries, now signed in; none fails as cancelled (12501). */
    public static f_2<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data.getStringExtra("email");
        if (email == null) {
            return new f_2<>(null, new ApiException(12501));
        }
        String[] granted = data.getStringArrayExtra("scopes");
        Set<String> scopes = new HashSet<>(granted == null ? Set.of() : Arrays.asList(granted));
        signedIn = new GoogleSignInAccount(data.getStringExtra("name"), email, data.getStringExtra("id"),
                data.getStringExtra("photo_url"), scopes);
        return new f_2<>(signedIn, null);
    }
}
