// Stand-in for Google sign-in's options (a sign-in service, so plain), not Google's code.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The default sign-in. */
    public static final GoogleSignInOptions l = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /** Asks for the email; the stand-in's accounts always carry it. */
        public Builder e() {
            return this;
        }

        /** Asks for the id; the stand-in's accounts always carry it. */
        public Builder b() {
            return this;
        }

        public GoogleSignInOptions a() {
            // Drops what was asked, unlike Google's builder, whose options keep it.
            return new GoogleSignInOptions();
        }
    }
}
