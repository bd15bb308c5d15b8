// Stand-in for the Drive client's JSON factory, not Google's code: the served GsonFactory.
package d.b.c.a.d.j;

import com.google.api.client.json.gson.GsonFactory;

public class a_2 extends GsonFactory {
}
