// Stand-in for Google sign-in (a sign-in service, so plain), not Google's code. The sign-in and consent
// screens are Intents opened for result; the host answers the sign-in screen with the account in the
// extras "name", "email", "id" and "photo_url". The consent screen carries the scopes that it asks.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import d.b.b.b.i.f_2;

public final class GoogleSignIn {
    static final String SCREEN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The account signed in on this device, none at first. */
    static GoogleSignInAccount signedIn;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Activity and options are ignored here, unlike Google's, whose client follows the given
        // options.
        return new GoogleSignInClient();
    }

    /** A signed-in account holds only the sign-in screen's scopes, none of those asked here. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // Fixed false in this stub, unlike Google's, which is true once the account holds every
        // asked scope.
        return false;
    }

    /** Opens the consent screen for the account, carrying the scopes that it asks. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          Scope... scopes) {
        String[] asked = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            asked[i] = scopes[i].toString();
        }
        Intent consent = new Intent(SCREEN).putExtra("scopes", asked);
        activity.startActivityForResult(consent, requestCode);
    }

    /** The account that a screen's result carries, now signed in; none fails as cancelled (12501). */
    public static f_2<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data.getStringExtra("email");
        if (email == null) {
            return new f_2<>(null, new ApiException(12501));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra("name"), email, data.getStringExtra("id"),
                data.getStringExtra("photo_url"));
        return new f_2<>(signedIn, null);
    }
}
