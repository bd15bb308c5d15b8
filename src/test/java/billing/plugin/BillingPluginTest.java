/*
 * Tests the simple_billing channel through a FlutterHost whose billing client is c_2. That client
 * takes payment only after setPaid(true), and it keys owned purchases by application context.
 * Products must be loaded before purchase can find them. ownCoins buys through a second host that
 * shares the test's Robolectric application, so the coins are owned but unknown to the test host's
 * plug-in until restore.
 */
package billing.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.android.billingclient.api.c_2;

import host.FlutterHost;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    private static final Map<String, String> COINS = Map.of("productId", "coins_100");
    private final FlutterHost host = new FlutterHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
        // The paid flag is static and shared by every client, so it is reset after each test.
        c_2.setPaid(false);
    }

    private static FlutterHost.Reply billing(FlutterHost host, String method, Object arguments) {
        return host.call("simple_billing", method, arguments);
    }

    private static FlutterHost.Reply load(FlutterHost host, String... ids) {
        return billing(host, "actionLoadProducts", Map.of("ids", new ArrayList<>(List.of(ids)), "type", "inapp"));
    }

    /** Buys coins_100 through another host, so that the test's plug-in does not know the purchase. */
    private static void ownCoins() throws Exception {
        // The purchase lands in c_2's owned map under the shared application context. The flag
        // stays paid until tearDown resets it.
        FlutterHost other = new FlutterHost();
        other.start();
        load(other, "coins_100");
        c_2.setPaid(true);
        billing(other, "purchase", COINS);
        other.stop();
    }

    @Test
    public void actionLoadProductsGivesTheAskedProductsOfTheType() throws Exception {
        JSONArray products = new JSONArray((String) load(host, "coins_100", "premium_monthly", "remove_ads").value);
        // Three ids are asked for with type inapp. premium_monthly is a subs product and is
        // dropped. The result follows the order of the asked ids.
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins_100", coins.getString("id"));
        assertEquals("100 coins", coins.getString("title"));
        assertEquals("A pile of 100 coins", coins.getString("description"));
        assertEquals("$0.99", coins.getString("price"));
        // 990000 micros is 0.99 dollars times one million.
        assertEquals(990000L, coins.getLong("priceAmountMicros"));
        assertEquals("USD", coins.getString("currencyCode"));
        assertEquals("remove_ads", products.getJSONObject(1).getString("id"));
        FlutterHost.Reply none = load(host);
        // Loading with an empty list of ids is refused with error code "0".
        assertEquals("0", none.code);
        assertEquals("Product ids not provided", none.message);
    }

    @Test
    public void getPlatformVersionIsTheSdk() {
        assertEquals(Build.VERSION.SDK_INT, billing(host, "getPlatformVersion", null).value);
    }

    @Test
    public void purchaseIsCancelledUnpaidMadeWhenPaidThenAlreadyOwned() throws Exception {
        // Before loading, there are no details to buy from. When unpaid, c_2 reports code 1, seen
        // as Cancelled. When paid, the reply is the purchase. A second purchase finds coins_100
        // owned, so c_2 reports code 7, seen as ALREADY_PURCHASED.
        assertEquals("No product details found", billing(host, "purchase", COINS).message);
        load(host, "coins_100");
        assertEquals("Cancelled", billing(host, "purchase", COINS).message);
        c_2.setPaid(true);
        JSONObject purchase = new JSONObject((String) billing(host, "purchase", COINS).value);
        assertEquals("coins_100", purchase.getString("id"));
        assertEquals("coins_100", purchase.getJSONObject("receipt").getString("productId"));
        assertEquals("Purchased", purchase.getString("purchaseStateMeaning"));
        // The purchase has not been acknowledged, so the flag comes back false.
        assertEquals(false, purchase.getBoolean("isAcknowledged"));
        assertEquals("ALREADY_PURCHASED", billing(host, "purchase", COINS).message);
    }

    @Test
    public void restoreMakesAnOwnedPurchaseKnownToAcknowledge() throws Exception {
        ownCoins();
        // The plug-in has not seen this purchase, so acknowledge fails until restore has queried
        // the owned purchases.
        assertEquals("Purchase is null", billing(host, "acknowledge", COINS).message);
        assertEquals("success", billing(host, "restore", null).value);
        assertEquals("success", billing(host, "acknowledge", COINS).value);
    }

    @Test
    public void restoreMakesAnOwnedPurchaseKnownToConsume() throws Exception {
        ownCoins();
        assertEquals("Purchase is null", billing(host, "consume", COINS).message);
        assertEquals("success", billing(host, "restore", null).value);
        assertEquals("success", billing(host, "consume", COINS).value);
    }

    @Test
    public void aSuccessWithNoValueIsStillAnswered() {
        boolean[] answered = {false};
        // The wrapped result is called only once the main looper is idled below, and only then
        // does answered turn true.
        new MainThreadResult(new MethodChannel.Result() {
            public void success(Object value) {
                answered[0] = true;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        }).success(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
    }

    @Test
    public void callsNeedAnActivityAndAKnownMethod() throws Exception {
        assertTrue(billing(host, "unknown", null).notImplemented);
        FlutterHost detached = new FlutterHost();
        detached.attachToEngine();
        // This host is attached to the engine only, so even getPlatformVersion is refused with
        // no_activity.
        assertEquals("no_activity", billing(detached, "getPlatformVersion", null).code);
        detached.stop();
    }

    @Test
    public void theChannelAnswersAfterAConfigurationChange() {
        host.rotate();
        assertEquals(Build.VERSION.SDK_INT, billing(host, "getPlatformVersion", null).value);
    }
}
