/*
 * Robolectric tests of IAPGooglePlay's billing path against a fake Play service. setUp binds a
 * BillingService with a two-product catalogue in place of Play's, then builds MoneyMainActivity,
 * whose onCreate creates the singleton. Each test drives IAPGooglePlay and reads what the native
 * side was handed through NativeCalls, with failures checked by the code given to
 * failedTransaction. Purchases that must pass verification skip the signature check by calling the
 * purchase listener directly. Receipt checks go to a local HttpServer whose URL is passed through
 * a system property.
 */
package me.tango.slotsmoneyrain.GooglePlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import me.tango.slotsmoneyrain.GooglePlayBillingUtils.IabResult;
import me.tango.slotsmoneyrain.GooglePlayBillingUtils.Purchase;
import me.tango.slotsmoneyrain.MoneyMainActivity;
import me.tango.slotsmoneyrain.NativeCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPGooglePlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingService billing;
    private MoneyMainActivity activity;
    private IAPGooglePlay iap;
    private HttpServer server;
    private String receivedReceipt;

    @Before
    public void setUp() {
        // Cleared so the singleton is created anew, bound to this test's activity and fake
        // service.
        IAPGooglePlay._instance = null;
        billing = new BillingService(app);
        billing.putProduct("coins_small", "$0.99");
        billing.putProduct("coins_large", "$4.99");
        // Robolectric hands the fake to any bindService call that resolves to this component, so
        // IabHelper's setup reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), billing);
        activity = Robolectric.buildActivity(MoneyMainActivity.class).setup().get();
        iap = IAPGooglePlay.getInstance();
    }

    @After
    public void tearDown() {
        // Cleared so a later test without a server does not reach a stopped one.
        System.clearProperty("getGooglePlayVerificationURL");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The load runs on a background thread and reports through the main looper, so the test waits
     * for iapLoaded rather than checking at once.
     */
    private void loadProducts(String... skus) throws InterruptedException {
        iap.getProductList(new ArrayList<String>(Arrays.asList(skus)));
        NativeCalls.await("iapLoaded(");
    }

    @Test
    public void productListLoadsEveryPriceAndLoadsAgain() throws Exception {
        loadProducts("coins_small", "coins_large");
        String loaded = NativeCalls.find("iapLoaded(");
        // One iapLoaded call must carry both SKUs with their prices.
        assertTrue(loaded, loaded.contains("coins_small={price=$0.99") && loaded.contains("coins_large={price=$4.99"));

        // find returns the first match, so the log is cleared to make the checks below see only
        // the second load.
        ShadowLog.clear();
        loadProducts("coins_large");
        assertNotNull(NativeCalls.find("iapLoaded({coins_large={price=$4.99"));
        assertTrue(ShadowLog.getLogsForTag("sixwaves").toString().contains("Querying inventory again"));
    }

    @Test
    public void productMissingFromCatalogueFailsTheList() throws Exception {
        // One SKU the catalogue lacks must fail the whole list with code 1, with no partial
        // iapLoaded.
        iap.getProductList(new ArrayList<String>(Arrays.asList("coins_small", "coins_unknown")));
        assertNotNull(NativeCalls.await("failedTransaction(1)"));
        assertNull(NativeCalls.find("iapLoaded("));
    }

    @Test
    public void buyOpensBuyScreenAndFailsWhenCancelledOrUnverified() throws Exception {
        loadProducts("coins_small");
        // The buy screen must be requested with RC_REQUEST; sending the request shows that the
        // fake's buy intent names the SKU.
        iap.doBuyProduct("coins_small");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(IAPGooglePlay.RC_REQUEST, request.requestCode);
        request.send();
        assertEquals("coins_small", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));

        // A cancelled buy screen must end in failedTransaction(2).
        shadowOf(activity).callOnActivityResult(IAPGooglePlay.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertNotNull(NativeCalls.find("failedTransaction(2)"));

        // Purchase data that the fake really owns, but with a signature that does not verify
        // against the app's key, must fail with code 1 and never complete.
        Intent unverified = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", billing.own("coins_small", ""))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).callOnActivityResult(IAPGooglePlay.RC_REQUEST, Activity.RESULT_OK, unverified);
        assertNotNull(NativeCalls.find("failedTransaction(1)"));
        assertNull(NativeCalls.find("completeTransaction("));
    }

    // Behind the signature check: the purchase reaches mPurchaseFinishedListener as verified.
    private String finishPurchase(String developerPayload) throws Exception {
        loadProducts("coins_small");
        // Makes the fake own coins_small, so consumption can be seen later, and returns the
        // purchase data JSON carrying the given payload.
        String purchaseData = billing.own("coins_small", developerPayload);
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(purchaseData, "c2ln"));
        return purchaseData;
    }

    /**
     * Binds to loopback on port 0 so the system picks a free port; the handler records the request
     * body for the assertions.
     */
    private void startReceiptServer(final String reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receivedReceipt = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                // The string length matches the byte count only because the replies used here are
                // ASCII.
                exchange.sendResponseHeaders(200, reply.length());
                OutputStream body = exchange.getResponseBody();
                body.write(reply.getBytes("UTF-8"));
                body.close();
            }
        });
        server.start();
        // Tests hand the receipt check's URL over in this property; tearDown clears it.
        System.setProperty("getGooglePlayVerificationURL",
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/verify");
    }

    @Test
    public void consumedPurchaseWithAcceptedReceiptCompletes() throws Exception {
        // Status 1 means accepted. Completion is expected to track the transaction, consume the
        // purchase at the fake so it is no longer owned, and post the URL-encoded purchase data,
        // the signature and an appid.
        startReceiptServer("{\"status\":1}");
        String purchaseData = finishPurchase("");

        assertEquals("completeTransaction(coins_small)", NativeCalls.await("completeTransaction("));
        assertNotNull(NativeCalls.find("trackTxnComplete(coins_small)"));
        assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertTrue(receivedReceipt, receivedReceipt.contains("receipt=" + URLEncoder.encode(purchaseData, "UTF-8")));
        assertTrue(receivedReceipt, receivedReceipt.contains("signature=c2ln"));
        assertTrue(receivedReceipt, receivedReceipt.contains("appid="));
    }

    @Test
    public void rejectedOrUnsentReceiptFails() throws Exception {
        // A status 0 reply and a server that no longer answers must both fail with code 3; the log
        // is cleared between them so the second wait cannot match the first failure.
        startReceiptServer("{\"status\":0}");
        finishPurchase("");
        assertNotNull(NativeCalls.await("failedTransaction(3)"));

        ShadowLog.clear();
        server.stop(0);
        finishPurchase("");
        assertNotNull(NativeCalls.await("failedTransaction(3)"));
        assertNull(NativeCalls.find("completeTransaction("));
    }

    @Test
    public void purchaseWithoutPayloadFails() throws Exception {
        // A purchase whose data has no developerPayload must fail with code 4 and is never tracked
        // as complete.
        finishPurchase(null);
        assertNotNull(NativeCalls.find("failedTransaction(4)"));
        assertNull(NativeCalls.find("trackTxnComplete("));
    }

    /**
     * Ad purchase result for coins_small with the given result code; its purchase data carries
     * response 0 whatever the result code is.
     */
    private static InAppPurchaseResult adResult(final int resultCode) {
        return new InAppPurchaseResult() {
            public int getResultCode() {
                return resultCode;
            }

            public String getProductId() {
                return "coins_small";
            }

            public Intent getPurchaseData() {
                return new Intent().putExtra("RESPONSE_CODE", 0);
            }

            public void finishPurchase() {
            }
        };
    }

    @Test
    public void adPurchaseCompletesOnlyWithResultOk() {
        // Only RESULT_OK completes an ad purchase; RESULT_CANCELED fails it with code 1.
        iap.adPurchaseFinished(adResult(Activity.RESULT_OK));
        assertNotNull(NativeCalls.find("AdIAPcompleteTransaction(coins_small)"));
        assertNull(NativeCalls.find("failedTransaction("));

        iap.adPurchaseFinished(adResult(Activity.RESULT_CANCELED));
        assertNotNull(NativeCalls.find("failedTransaction(1)"));
    }
}
