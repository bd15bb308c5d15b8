/*
 * Bridges a Flutter method channel named "simple_billing" to the Android billing client.
 * onMethodCall wraps each reply in a MainThreadResult, stores it in pendingResult and dispatches
 * by method name; the client's asynchronous callbacks later answer through that same field.
 * Product details loaded by actionLoadProducts are cached in productMap and are needed before
 * purchase. Purchases found by restore or by purchase updates are cached in purchases and are
 * needed before acknowledge or consume. The billing client is built when an activity attaches, and
 * calls are refused until then.
 */
package billing.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.k;
import com.android.billingclient.api.o;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

  private Activity activity;
  private c_2 billingClient;
  FlutterPlugin.FlutterPluginBinding pluginBinding;
  /**
   * Detail objects from successful loads, keyed by the id each one reports via c().
   * launchPurchaseFlow looks up here, so a product must be loaded before it can be bought. Later
   * loads add or overwrite entries but never remove them.
   */
  private HashMap<String, k> productMap = new HashMap<>();
  /**
   * Known purchases keyed by their first product id. The restore callbacks and purchase updates
   * fill it, and acknowledge and consume read it. A purchase with the same first id replaces the
   * earlier entry.
   */
  private HashMap<String, Purchase> purchases = new HashMap<>();

  /**
   * Reply target for the most recent method call. Each new call replaces it, so an asynchronous
   * callback answers whichever call arrived last.
   */
  private MethodChannel.Result pendingResult;

  private MethodChannel channel;

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false leaves activity results to other listeners. Purchase outcomes reach this
    // class through the listener registered in onAttachedToActivity.
    return false;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    pluginBinding.getApplicationContext();
    binding.addActivityResultListener(this);

    // Builds a new billing client for this activity and routes every purchase update to
    // onPurchasesUpdated. Reattaching after a configuration change runs this again and replaces
    // the client.
    c_2.a_2 builder = c_2.d(activity);
    builder.d((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases));
    builder.b();
    billingClient = builder.a();
    // Connection state callbacks are ignored
    billingClient.g(new e_2() {
      @Override
      public void a(com.android.billingclient.api.g_2 billingResult) {
      }

      @Override
      public void b() {
      }
    });

  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The Dart side must open a channel with this same name.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "simple_billing");
    channel.setMethodCallHandler(this);

    pluginBinding = flutterPluginBinding;
    pluginBinding.getApplicationContext();
  }

  @Override
  public void onDetachedFromActivity() {
    // Makes a second detach harmless once the channel has already been cleared.
    if (channel == null)
      return;

    channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // The channel stays for onReattachedToActivityForConfigChanges.
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    pluginBinding = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    // Only onAttachedToActivity sets activity, and it also creates billingClient, so this check
    // also ensures the client exists before any branch uses it.
    if(activity == null){
      result.error("no_activity", "Billing plugin requires a foreground activity.", null);
      return;
    }

    // The wrapper posts every reply to the main thread, so billing callbacks can answer from
    // whatever thread they run on.
    pendingResult = new MainThreadResult(result);
    switch (call.method) {
      case "actionLoadProducts":
        ArrayList<String> ids = call.argument("ids");
        String type = call.argument("type");
        // type is passed unchecked to every product entry, so all ids in one call share one
        // product type.
        if(ids == null || ids.isEmpty()){
          pendingResult.error("0","Product ids not provided", null);
          break;
        }
        loadProducts(ids, type);

        break;
      case "getPlatformVersion":
        pendingResult.success(Build.VERSION.SDK_INT);
        break;
      case "purchase":
        String productIdPurchase = call.argument("productId");
        launchPurchaseFlow(productIdPurchase);
        break;
      case "acknowledge":
        String productIdAck = call.argument("productId");
        acknowledgePurchase(productIdAck);
        break;
      case "consume":
        String productIdConsume = call.argument("productId");
        consumePurchase(productIdConsume);
        break;
      case "restore":
        restorePurchases();
        break;
      default:
        result.notImplemented();
    }

  }

  /**
   * Starts two queries, "inapp" and "subs", and replies "success" without waiting for them. Their
   * callbacks fill purchases later, so an acknowledge or consume sent right afterward may still
   * find nothing.
   */
  private void restorePurchases() {
    billingClient.f(
            "inapp",
            (billingResult, purchaseList) -> onInAppPurchasesResult(billingResult, purchaseList)
    );
    billingClient.f(
            "subs",
            (billingResult, purchaseList) -> onSubsPurchasesResult(billingResult, purchaseList)
    );

    pendingResult.success("success");
  }

  /**
   * Turns each id into one product entry with the shared type and bundles them into one query; the
   * reply comes from onProductDetailsResult. Example: ids [a, b] with type "subs" give two
   * entries, both typed "subs".
   */
  private void loadProducts(ArrayList<String> ids, String type) {
    List<o.b_2> products = new ArrayList<>();
    for(String productId : ids){
      o.b_2.a_2 productBuilder = o.b_2.a();
      productBuilder.b(productId);
      productBuilder.c(type);
      products.add(productBuilder.a());
    }

    o.a_2 queryProductDetailsParamsBuilder = o.a();
    queryProductDetailsParamsBuilder.b(products);

    o queryProductDetailsParams = queryProductDetailsParamsBuilder.a();

    billingClient.e(
            queryProductDetailsParams,
            (billingResult, list) -> onProductDetailsResult(billingResult, list));

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // Rebuilds the billing client for the new activity instance. The channel was kept through the
    // configuration change.
    onAttachedToActivity(binding);
  }

  /**
   * Launch billing flow for a loaded product id
   *
   * @param productId - productId
   */
  private void launchPurchaseFlow(String productId) {
    // Only products returned by an earlier actionLoadProducts call are in the map, so an unknown
    // or null id fails here.
    k product = productMap.get(productId);
    if(product == null){
      pendingResult.error("0","No product details found", null);
      return;
    }
    List<f_2.b_2> products = new ArrayList<>();
    f_2.b_2.a_2 productBuilder = f_2.b_2.a();
    productBuilder.b(product);

    products.add(productBuilder.a());

    f_2.a_2 builder = f_2.a();
    builder.b(products);

    f_2 flowParams = builder.a();
    // Nothing replies here. The answer arrives through onPurchasesUpdated and handlePurchases via
    // pendingResult, so the Dart call stays open until then.
    billingClient.c(activity, flowParams);
  }

  /**
   * Acknowledge an owned purchase
   *
   * @param productId - productId
   */
  private void acknowledgePurchase(String productId) {


    // The purchase must first have been cached by restore or by a purchase update.
    Purchase purchase = purchases.get(productId);
    if(purchase == null){
      pendingResult.error("0","Purchase is null", null);
      return;
    }
    a_2.a_3 acknowledgePurchaseParamsBuilder =
            a_2.b();
    acknowledgePurchaseParamsBuilder.b(purchase.f());

    a_2 acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.a();

    billingClient.a(acknowledgePurchaseParams, billingResult -> onAcknowledgeResult(billingResult));
  }

  /**
   * Status 0 is the OK value, as in handlePurchases. Any other status becomes a generic "fail"
   * error that does not carry the status.
   */
  private void onAcknowledgeResult(com.android.billingclient.api.g_2 billingResult) {
    if (billingResult.b() == 0) {
      pendingResult.success("success");
    } else {
      pendingResult.error("0", "fail",null);
    }
  }


  /**
   * Consume an owned purchase
   *
   * @param productId - productId
   */
  private void consumePurchase(String productId) {
    Purchase purchase = purchases.get(productId);
    if(purchase == null){
      pendingResult.error("0","Purchase is null", null);
      return;
    }
    com.android.billingclient.api.h.a_2 builder = com.android.billingclient.api.h.b();
    builder.b(purchase.f());
    com.android.billingclient.api.h consumeParams = builder.a();

    billingClient.b(consumeParams, (billingResult, token) -> onConsumeResult(billingResult, token));
  }

  /**
   * Same reply rule as onAcknowledgeResult: status 0 gives "success", anything else gives "fail".
   */
  private void onConsumeResult(com.android.billingclient.api.g_2 billingResult, String token) {
    if (billingResult.b() == 0) {
      pendingResult.success("success");
    } else {
      pendingResult.error("0", "fail", null);
    }
  }

  /**
   * Called upon product details query completion.
   */
  private void onProductDetailsResult(com.android.billingclient.api.g_2 billingResult,
                                      List<k> productDetailsList) {
    // Builds a JSON array string for Dart while caching each detail object for a later purchase.
    JSONArray prodArr = new JSONArray();

    // A null list with status 0 goes to the error branch, the same as a failed status. An empty
    // list with status 0 replies "[]".
    if (billingResult.b() == 0 && productDetailsList != null) {
      for (k productDetails : productDetailsList) {
        productMap.put(productDetails.c(), productDetails);
        // A product that fails to serialize is still cached in productMap but is left out of the
        // reply.
        try {
          prodArr.put(skuDetailsToJson(productDetails));
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }

      pendingResult.success(prodArr.toString());

    } else {
      // Here the text is the error code and the message is null, unlike the other errors, which
      // use "0" as the code.
      pendingResult.error("No SKU found", null, null);
    }
  }

  private void onInAppPurchasesResult(com.android.billingclient.api.g_2 billingResult,
                                      List<Purchase> purchases) {

    if (billingResult.b() == 0 && purchases != null) {
      for (Purchase purchase : purchases) {
        // Only the first product id is used as the key, so a purchase covering several products is
        // reachable only by its first id.
        this.purchases.put(purchase.d().get(0), purchase);
      }
    }
  }

  /**
   * Same caching as onInAppPurchasesResult. In-app and subscription purchases share one map, so
   * the later callback wins for an id both return.
   */
  private void onSubsPurchasesResult(com.android.billingclient.api.g_2 billingResult,
                                      List<Purchase> purchases) {

    if (billingResult.b() == 0 && purchases != null) {
      for (Purchase purchase : purchases) {
        this.purchases.put(purchase.d().get(0), purchase);
      }
    }
  }


  /**
   * Called by the Billing Library when new purchases are detected.
   */
  private void onPurchasesUpdated(com.android.billingclient.api.g_2 billingResult, List<Purchase> purchases) {
    handlePurchases(billingResult, purchases);
  }

  private JSONObject skuDetailsToJson(k details) throws JSONException {
    JSONObject sku = new JSONObject();
    sku.put("id", details.c());
    sku.put("title", details.f());
    sku.put("description", details.a());
    sku.put("price", details.b().a());
    sku.put("priceAmountMicros", details.b().b());
    sku.put("currencyCode", details.b().c());
    return sku;
  }
  /**
   * Maps the numeric state to a label: 2 gives "Pending", and any value other than 0, 1 or 2, for
   * example 5, gives "Unknown".
   */
  private String purchaseStateMeaning(int state) {
    switch (state) {
      case 0:
        return "Unspecified";
      case 2:
        return "Pending";
      case 1:
        return "Purchased";
      default:
        return "Unknown";
    }
  }

  /**
   * The top level holds id, platform, signature, acknowledgement and state. Package name, order
   * id, product id and purchaseToken are nested under "receipt". The first entry of h() fills both
   * id fields.
   */
  private JSONObject purchaseToJson(Purchase purchase) throws JSONException {
    JSONObject purchaseJSONObject = new JSONObject();
    JSONObject receipt = new JSONObject();
    String productId = purchase.h().get(0);
    receipt.put("packageName", purchase.c());
    receipt.put("orderId", purchase.a());
    receipt.put("productId", productId);
    receipt.put("purchaseToken", purchase.f());

    purchaseJSONObject.put("id", productId);
    purchaseJSONObject.put("platform", "Android");
    purchaseJSONObject.put("receipt", receipt);
    purchaseJSONObject.put("signature", purchase.g());

    purchaseJSONObject.put("isAcknowledged", purchase.i());
    purchaseJSONObject.put("purchaseState", purchase.e());
    purchaseJSONObject.put("purchaseStateMeaning", purchaseStateMeaning(purchase.e()));

    return purchaseJSONObject;
  }

  /**
   * Handle a purchase.
   */
  private void handlePurchases(com.android.billingclient.api.g_2 billingResult, List<Purchase> purchases) {
    Log.i("Billing", "onPurchaseUpdated called");
    Log.i("Billing", "Status Code:" + billingResult.b());

    // 7: item already owned
    if(billingResult.b() == 7){
      Log.i("Billing","Already Purchased");
      pendingResult.error("0","ALREADY_PURCHASED", null);
      return;
    }
    // 0: OK
    if (billingResult.b() == 0) {
      // With status 0 and a null list, no reply is sent.
      if (purchases != null) {
        for (Purchase purchase : purchases) {

          // Keys by the first entry of h(), while the restore callbacks key by the first entry of
          // d().
          String productId = purchase.h().get(0);
          this.purchases.put(productId, purchase);

          //prepare purchase data for listeners
          try {
            // Each purchase in the list replies on pendingResult with its JSON string. A
            // serialization failure is only logged, leaving that purchase cached but not reported.
            JSONObject purchaseJSONObject = purchaseToJson(purchase);

            // Handle the success of the purchase
            pendingResult.success(purchaseJSONObject.toString());

          } catch (JSONException err) {
            Log.i("Billing", "onPurchaseUpdated:" + err.getMessage());
            err.printStackTrace();
          }

        }
      }
    } else {
      // Any status other than 0 or 7 is reported as "Cancelled".
      pendingResult.error("0","Cancelled", null);
    }
  }
}
