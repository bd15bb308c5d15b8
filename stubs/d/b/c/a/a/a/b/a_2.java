// Stand-in for the Drive client's transport factory, not Google's code: a served NetHttpTransport that
// sends every request to the Drive stand-in named by the system property "drive.server", path and
// query kept.
package d.b.c.a.a.a.b;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {
    public static HttpTransport a() {
        String server = System.getProperty("drive.server");
        return new NetHttpTransport.Builder()
                .setConnectionFactory(url -> (HttpURLConnection) new URL(server + url.getFile()).openConnection())
                .build();
    }
}
