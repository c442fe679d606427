/*
 * Bridges Google Play in-app billing to the native game code through the JNI helpers, reporting
 * every outcome by queueing a call on the Cocos2d-x GL thread. A single instance owns one
 * IabHelper built from a public key supplied by native code. getProductList starts that helper and
 * queries the inventory, whose listener sends a price map per product or consumes an owned
 * purchase it finds. doBuyProduct launches the purchase flow, the hosting activity must forward
 * results to onActivityResult, and the purchase listener then hands the purchase to the consume
 * listener. After a successful consume the receipt and signature are posted to a verification URL,
 * and the server's status decides between completeTransaction and failedTransaction, while
 * adPurchaseFinished handles purchases arriving through the ads SDK on a separate path.
 */
package me.tango.slotsmoneyrain.GooglePlayBilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import me.tango.slotsmoneyrain.GooglePlayBillingUtils.IabHelper;
import me.tango.slotsmoneyrain.GooglePlayBillingUtils.IabResult;
import me.tango.slotsmoneyrain.GooglePlayBillingUtils.Inventory;
import me.tango.slotsmoneyrain.GooglePlayBillingUtils.Purchase;
import me.tango.slotsmoneyrain.IAP.JavaIAP2CppJni;
import me.tango.slotsmoneyrain.MoneyMainActivity;
import me.tango.slotsmoneyrain.appUtils.JavaStatsTracker2CppJni;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class IAPGooglePlay {

    /**
     * Deduplicated SKUs from the last getProductList call; the inventory and purchase listeners
     * read it later, so replacing it while a query runs changes what they iterate.
     */
    private ArrayList<String> _productList = new ArrayList<>();
    private Activity _activity;

    /**
     * Set by every constructor call, not only by getInstance(Activity), so it points at the most
     * recently built object; it stays null until the first one exists.
     */
    public static IAPGooglePlay _instance = null;


    /**
     * Creates the instance only on the first call; later calls ignore their activity argument and
     * return the existing object.
     */
    public static IAPGooglePlay getInstance(Activity activity)
    {
        if (_instance == null)
        {
            _instance = new IAPGooglePlay(activity);
        }
        return _instance;
    }

    /**
     * Returns null if nothing has been constructed yet, so getInstance(Activity) or the
     * constructor must run first.
     */
    public static IAPGooglePlay getInstance()
    {
        return _instance;
    }

    public IAPGooglePlay(Activity activity)
    {
        // Assigning here means a direct new IAPGooglePlay(...) also replaces the shared instance.
        _instance = this;
        _activity = activity;
        // Only builds the helper; billing setup waits until getProductList.
        resetProductList();
    }

    /**
     * Builds a fresh IabHelper from the key returned by native code and turns on its debug
     * logging; it does not start setup, so queries and purchases depend on getProductList having
     * run startSetup.
     */
    private void resetProductList()
    {
        String base64EncodedPublicKey = JavaIAP2CppJni.getGooglePlayPublicKey();

        Log.d(TAG, "iap: Creating IAB helper.");
        MoneyMainActivity.leaveBreadcrumb("android IAP Creating IAB helper.");

        mHelper = new IabHelper(_activity , base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

    }


    /**
     * Shared by every listener below; each callback checks it for null first and reports a failure
     * code instead of using it.
     */
    IabHelper mHelper;
    /**
     * Replaces the product list with the unique SKUs of the argument, then starts billing setup
     * and, once that succeeds, an asynchronous inventory query answered by mGotInventoryListener.
     * Nothing is returned; every failure on this path ends in failedTransaction(1) on the GL
     * thread.
     */
    public void getProductList(ArrayList<String> productList)
    {


        MoneyMainActivity.leaveBreadcrumb("android IAP getProductList");

        // A HashSet drops duplicates but not in a fixed order: for ["a", "b", "a"] the list ends
        // with two entries in whatever order the set iterates, and the price map later follows
        // that order.
        HashSet<String> removeDuplicate = new HashSet<>();
        removeDuplicate.addAll(productList);

        _productList.clear();
        _productList.addAll(removeDuplicate);
        removeDuplicate.clear();

        Log.d(TAG, "iap: Starting setup.");
        MoneyMainActivity.leaveBreadcrumb("android IAP Starting setup.");

        try {
            // Setup is asynchronous, so the inventory query is started only from inside this
            // callback, after the helper reports success.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    Log.d(TAG, "Setup finished.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Setup finished.");

                    if (!result.isSuccess()) {

                        MoneyMainActivity.leaveBreadcrumb("android IAP Problem setting up in-app billing: " + result);
                        // JNI calls go through queueEvent so native code is entered on the thread
                        // that runs the game loop, not on whichever thread delivers this callback.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                        return;
                    }

                    if (mHelper == null)
                    {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                        return;
                    }

                    Log.d(TAG, "iap: Setup successful. Querying inventory.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Setup successful. Querying inventory.");
                    try {
                        mHelper.queryInventoryAsync(true, _productList, mGotInventoryListener);
                    } catch (IllegalStateException e) {
                        MoneyMainActivity.leaveBreadcrumb("android IAP IllegalStateException exception");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e1)
        {
            // If startSetup itself throws, setup is treated as already usable and the inventory
            // query is issued directly with the same listener; failure there again ends in
            // failedTransaction(1).
            Log.d(TAG, "iap: Querying inventory again.");
            MoneyMainActivity.leaveBreadcrumb("android IAP Querying inventory again.");
            try {
                mHelper.queryInventoryAsync(true, _productList, mGotInventoryListener);
            } catch (IllegalStateException e) {
                MoneyMainActivity.leaveBreadcrumb("android IAP IllegalStateException exception");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JavaIAP2CppJni.failedTransaction(1);
                    }
                });
            }
        }
    }



    /**
     * Turns the inventory into a map from SKU to price fields for native code, unless an owned
     * purchase turns up first, in which case it consumes that purchase and sends no price list for
     * this query.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, "iap: Query inventory finished.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Query inventory finished.");
                    if (mHelper == null)
                    {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                        return;
                    }
                    if (result.isFailure()) {

                        MoneyMainActivity.leaveBreadcrumb("android IAP Failed to query inventory: " + result);
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                        return;
                    }

                    Log.d(TAG, "iap: Query inventory was successful.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Query inventory was successful.");

                    // LinkedHashMap keeps entries in _productList order; final so the queued
                    // Runnable can capture it.
                    final LinkedHashMap<String,LinkedHashMap<String,String>>  pList = new LinkedHashMap<String,LinkedHashMap<String,String>>();

                    for(int i = 0 ; i < _productList.size() ; i++)
                    {
                        try
                        {
                            LinkedHashMap<String,String> priceMap = new LinkedHashMap<String,String>();
                            // If the inventory has no details for a SKU, getSkuDetails yields null
                            // and the chained call throws; the catch below logs it and that SKU is
                            // left out of pList.
                            priceMap.put("price", inventory.getSkuDetails(_productList.get(i)).getPrice());
                            // formattedPrice carries the same getPrice string as price and the
                            // currency and country fields stay empty, so native code receives only
                            // the store's price text.
                            priceMap.put("formattedPrice", inventory.getSkuDetails(_productList.get(i)).getPrice());
                            priceMap.put("productIdentifier", _productList.get(i));
                            priceMap.put("currencyCode", "");
                            priceMap.put("currencySymbol", "");
                            priceMap.put("countryCode", "");

                            pList.put(_productList.get(i) , priceMap);

                            // Only purchases with a non-null developer payload are consumed here;
                            // any other purchase is skipped and the loop goes on.
                            Purchase gasPurchase = inventory.getPurchase(_productList.get(i));
                            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                                Log.d(TAG, "iap: We have gas. Consuming it.");
                                MoneyMainActivity.leaveBreadcrumb("android IAP We have gas. Consuming it.");
                                mHelper.consumeAsync(inventory.getPurchase(_productList.get(i)), mConsumeFinishedListener);
                                // Returning stops the loop, so at most one owned purchase is
                                // consumed per query and this listener sends neither iapLoaded nor
                                // failedTransaction. Example: with three SKUs and an owned
                                // purchase on the second, only the first is mapped and no list is
                                // delivered; the consume listener reports instead.
                                return;
                            }


                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "iap: exception:" + e.toString());
                            MoneyMainActivity.leaveBreadcrumb("android IAP exception:"+e.toString());
                        }
                    }

                    // The list is delivered only if every SKU got an entry: with four SKUs and one
                    // lacking details, pList holds three and native code gets failedTransaction(1)
                    // instead of a partial list.
                    if (pList.size() == _productList.size()) {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.iapLoaded(pList);
                            }
                        });
                    }
                    else {
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(1);
                            }
                        });
                    }

                    Log.d(TAG, "iap: Initial inventory query finished; enabling main UI.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Initial inventory query finished; enabling main UI.");
                }
            };


    /**
     * Runs after the store has consumed a purchase; the item is granted in native code only once
     * the verification server also accepts the receipt, and every failure along this path reports
     * failedTransaction(3).
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "iap: Consumption start. Purchase: " + purchase + ", result: " + result);
                    if (mHelper == null)
                    {
                        Log.d(TAG, "iap: mHelper null");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(3);
                            }
                        });

                        return;
                    }

                    Log.d(TAG, "iap: Consumption before result");
                    if (result.isSuccess()) {
                        Log.d(TAG, "iap: Consumption successful. Provisioning.");

                        // Called directly, not through queueEvent, and before server verification,
                        // so it records consumption even when verification later fails.
                        JavaStatsTracker2CppJni.trackTxnComplete(purchase.getSku());

                        // The URL and app id both come from native code; the receipt is the
                        // purchase's original JSON, sent with its signature for the server to
                        // check.
                        final String url = JavaIAP2CppJni.getGooglePlayVerificationURL();
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("appid", JavaIAP2CppJni.getGooglePlayAppID());
                        params.put("receipt", purchase.getOriginalJson());
                        params.put("signature", purchase.getSignature());

                        // The post is asynchronous, so this listener returns before the outcome is
                        // known; the handlers below are where the transaction is finally reported.
                        client.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                Log.d(TAG, "iap: onSuccess : " + response);
                                try{
                                    JSONObject result = new JSONObject(response);
                                    // Only status 1 counts as accepted; any other value, a missing
                                    // status field or an unparseable body all end in
                                    // failedTransaction(3).
                                    int status = result.getInt("status");
                                    if (status == 1)
                                    {
                                        Log.d(TAG, "iap: Consumption complete");
                                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The SKU sent back is the consumed purchase's, so
                                                // native code matches it against what it asked to
                                                // buy.
                                                JavaIAP2CppJni.completeTransaction(purchase.getSku());
                                            }
                                        });
                                    }
                                    else
                                    {
                                        Log.d(TAG, "iap: Consumption failed 1");
                                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                            @Override
                                            public void run() {
                                                JavaIAP2CppJni.failedTransaction(3);
                                            }
                                        });
                                    }
                                }
                                catch(Exception e)
                                {
                                    Log.d(TAG, "iap: Consumption failed 2 :" + e.toString());
                                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            JavaIAP2CppJni.failedTransaction(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

                                Log.d(TAG, "iap: Consumption failed 4");
                                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        JavaIAP2CppJni.failedTransaction(3);
                                    }
                                });
                            }
                        });
                    } else {
                        // A failed consume is not retried here; native code just gets
                        // failedTransaction(3).
                        Log.d(TAG, "iap: Consumption failed 3");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaIAP2CppJni.failedTransaction(3);
                            }
                        });
                    }
                    Log.d(TAG, "iap: End consumption flow.");
                }
            };


    /**
     * Receives the purchase flow's result and either maps a failure to a native code or hands a
     * valid purchase on for consumption.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null)
            {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JavaIAP2CppJni.failedTransaction(1);
                    }
                });
                return;
            }
            if (result.isFailure()) {

                // Store response codes map to native codes as written: 1 and -1005 give
                // failedTransaction(2), 3 gives 3, and 6 or any other failure gives 1.
                if(result.getResponse() == 1) {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            JavaIAP2CppJni.failedTransaction(2);
                        }
                    });
                }
                else if (result.getResponse() == 6){
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            JavaIAP2CppJni.failedTransaction(1);
                        }
                    });
                }
                else if (result.getResponse() == 3)
                {
                    Log.d(TAG, "iap: billing response unavailable");
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            JavaIAP2CppJni.failedTransaction(3);
                        }
                    });
                }
                else if (result.getResponse() == -1005)
                {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            JavaIAP2CppJni.failedTransaction(2);
                        }
                    });
                }
                else
                {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            JavaIAP2CppJni.failedTransaction(1);
                        }
                    });
                }
                return;
            }
            // A purchase whose developer payload is null gets failedTransaction(4) and is not
            // consumed, so it stays owned; a later inventory query skips it as well, since it
            // applies the same check.
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "iap: Error purchasing. Authenticity verification failed.");
                MoneyMainActivity.leaveBreadcrumb("android IAP Error purchasing. Authenticity verification failed.");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        JavaIAP2CppJni.failedTransaction(4);
                    }
                });
                return;
            }

            Log.d(TAG, "iap: Purchase successful. prepare verification");
            MoneyMainActivity.leaveBreadcrumb("android IAP Purchase successful. prepare verification");

            // The SKU must be in the current _productList; as that list has no duplicates it is
            // consumed at most once, and a SKU outside the list is neither consumed nor reported
            // to native code.
            for(int i = 0  ; i < _productList.size() ; i++) {
                if (purchase.getSku().equals(_productList.get(i))) {
                    Log.d(TAG, "iap: Purchase is gas. Starting gas consumption.");
                    MoneyMainActivity.leaveBreadcrumb("android IAP Purchase is gas. Starting gas consumption.");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            }
        }
    };

    /**
     * Returns true exactly when the purchase carries a non-null developer payload; the payload's
     * content is not compared with anything.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return payload != null;
    }

    /**
     * Shows a one-button dialog on _activity; like any dialog it must be shown from the UI thread.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(_activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }


    /**
     * Handles a purchase completed through the ads SDK instead of IabHelper, reading the store's
     * answer from the result's purchase intent.
     */
    public void adPurchaseFinished(InAppPurchaseResult result)
    {
        int resultCode = result.getResultCode();

        Log.i("Iap-Ad", "result code: " + resultCode);

        final String sku = result.getProductId();

        if(resultCode == Activity.RESULT_OK) {

            Log.i("Iap-Ad", "purchased product id: " + sku);

            // RESPONSE_CODE defaults to 0 when the extra is absent, which the check below then
            // treats as success.
            int responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");

            Log.i("Iap-Ad", "response code: " + responseCode);
            Log.i("Iap-Ad", "purchase data: " + purchaseData);

            // finishPurchase runs for every RESULT_OK result before the response code is checked;
            // a non-zero code then sends nothing to native code.
            result.finishPurchase();

            if (responseCode == 0) {
                Log.i("Iap-Ad", "custom process" + sku);
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Iap-Ad", "iap: Transaction complete");
                        // Uses the separate AdIAPcompleteTransaction entry point and skips the
                        // server verification that IabHelper purchases go through.
                        JavaIAP2CppJni.AdIAPcompleteTransaction(sku);
                    }
                });
            }


        } else {
            Log.w("Iap-Ad", "Failed to purchase product: " + sku);
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    JavaIAP2CppJni.failedTransaction(1);
                }
            });
        }

    }


    /**
     * Log tag for most messages in this class; the ads path logs under its own tag.
     */
    static final String TAG = "sixwaves";
    /**
     * Request code passed with the purchase flow; onActivityResult relies on the helper
     * recognising results that carry it.
     */
    static final int RC_REQUEST = 10001;
    public void doBuyProduct(final String sku)
    {
        // launch the gas purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Log.d(TAG, "iap: Buy gas button clicked.");
        MoneyMainActivity.leaveBreadcrumb("android IAP Buy gas button clicked.");

        Log.d(TAG, "iap: Launching purchase flow for gas.");
        MoneyMainActivity.leaveBreadcrumb("android IAP Launching purchase flow for gas.");

        // The purchase flow starts an activity, so it is launched on the UI thread, which lets
        // this method be called from the GL thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.launchPurchaseFlow(_activity, sku, RC_REQUEST,
                        mPurchaseFinishedListener, "");
            }
        });
    }


    /**
     * The hosting activity must forward its results here, or purchase flows started by
     * doBuyProduct never reach mPurchaseFinishedListener; a false return from handleActivityResult
     * is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mHelper == null)
        {
            return;
        }
        else if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "IAP onActivityResult no handled.");
            MoneyMainActivity.leaveBreadcrumb("android IAP onActivityResult no handled.");
        }
        else
        {
            Log.d(TAG, "IAP onActivityResult handled by IABUtil.");
            MoneyMainActivity.leaveBreadcrumb("android IAP onActivityResult handled by IABUtil.");
        }
    }
}
