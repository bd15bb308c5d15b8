// Stand-in for the Google account credential (a sign-in service, so plain), not Google's code: it
// marks each Drive request with the signed-in account.
package d.b.c.a.b.d.a.b.a;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class a_2 implements HttpRequestInitializer {
    private Account account;

    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2();
    }

    public a_2 c(Account account) {
        this.account = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // Sends the account name, where Google's credential fetches and sends an OAuth token
        // instead.
        request.getHeaders().setAuthorization("Bearer " + account.name);
    }
}
