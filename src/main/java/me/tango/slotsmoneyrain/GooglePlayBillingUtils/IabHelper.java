/*
 * Wraps Play's in-app billing service behind a helper whose calls must follow one order.
 * startSetup binds the service, and only when Play reports in-app billing supported does it set
 * mSetupDone; every later public call checks that flag and throws IllegalStateException without
 * it. Inventory queries and consumption each run on a new thread and post their listener callback
 * to the main looper through mMainHandler. The purchase flow starts on the caller's thread and
 * ends only when the activity forwards its result to handleActivityResult, with mRequestCode and
 * mPurchaseListener carrying the state between the two. A purchase Play reports is kept only if
 * verifyPurchase accepts its signature.
 */
package me.tango.slotsmoneyrain.GooglePlayBillingUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one app: setup, inventory
 * queries, the purchase flow and consumption. Every purchase must carry a signature that verifies
 * (SHA1withRSA over its purchase data) against the app's public key; an empty key or signature
 * verifies nothing.
 */
public class IabHelper {
    /**
     * Play's own response codes as this helper uses them; any code other than 0 is treated as
     * failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, apart from Play's codes here, and IabResult.isSuccess
     * counts each of them as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final String TAG = "IabHelper";
    /**
     * Sent with every service call, including the isBillingSupported check made during setup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key of the int result code in every Bundle the service returns and in the Intent the buy
     * screen returns.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Background threads post their callbacks through this, so query and consume listeners always
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Written only in onServiceConnected, from the support check; onServiceDisconnected clears
     * mService but leaves this flag as it was.
     */
    private boolean mSetupDone = false;
    /**
     * Null until the service connects and again after it disconnects.
     */
    private IInAppBillingService mService;
    /**
     * Written by launchPurchaseFlow and read by handleActivityResult, so the activity result is
     * matched to the purchase that was started. The request code is 0 until the first launch, and
     * the listener is null until then, which makes handleActivityResult return false.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is stored as given and decoded again on every verification; a null or empty key
     * makes every purchase fail verification.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Play's billing service and reports whether it supports in-app items. Throws
     * IllegalStateException once set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // mSetupDone is set only after a successful support check, so a setup that failed may be
        // started again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starting from "unavailable" makes a null service interface report as unsupported
                // rather than as success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                if (mService != null) {
                    try {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                }
                // Any other response, including the remote exception code, leaves setup undone, so
                // later calls throw.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup response: " + response);
                // The listener is called for success and failure alike; IabResult.isSuccess tells
                // them apart.
                listener.onIabSetupFinished(new IabResult(response, "Setup of in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package pins the bind to the Play Store app rather than to any app answering
        // this action.
        serviceIntent.setPackage("com.android.vending");
        // When the bind cannot even start, the listener is told at once on the calling thread.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Off the calling thread, gathers the owned purchases whose signatures verify and, when asked,
     * the details of moreSkus; reports on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Throws on the calling thread before any thread is started.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    // Details are fetched only after the owned-purchase query succeeded; from then
                    // on response holds the details query's code. When querySkuDetails is true,
                    // moreSkus must be non-null for the list copy below.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        Bundle skus = new Bundle();
                        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
                        response = details.getInt(RESPONSE_CODE);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                                inventory.addSkuDetails(new SkuDetails(json));
                            }
                        }
                    }
                    // Either failure reports an error, still with an inventory, which is empty
                    // here because nothing has been added yet.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                    } else {
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel: signature i signs purchase data i.
                        for (int i = 0; i < purchases.size(); i++) {
                            // A purchase that fails verification is logged and skipped; the query
                            // still reports success.
                            if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                            } else {
                                Log.w(TAG, "Purchase signature verification failed, not added: " + purchases.get(i));
                            }
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // Thrown by the SkuDetails or Purchase constructor partway through, so the
                    // inventory handed to the listener may hold the entries parsed before the bad
                    // one.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The captured result must be effectively final for the Runnable below.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts Play's buy screen for sku; the outcome arrives through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            // extraData travels with the buy request; Play returns it as the developerPayload
            // field that Purchase reads.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On refusal the listener is called synchronously, and the stored request code and
            // listener are left untouched.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the buy screen starts so handleActivityResult can match the result; a
            // second launch replaces the first listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome arrives in act's onActivityResult, which must pass it to
            // handleActivityResult for the listener to be called.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the buy screen's result to the purchase listener; false when requestCode is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller treat the result as its own. The listener stays set
        // after a purchase, so a later result with the same code is also taken.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        // A missing data Intent counts as a bad response, while data without a RESPONSE_CODE extra
        // counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // resultCode overrides the code read from data. For example, RESULT_CANCELED with null
        // data gives -1005, not -1002, and any result code other than RESULT_OK or RESULT_CANCELED
        // gives -1006.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (resultCode != Activity.RESULT_OK) {
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        }
        IabResult result = new IabResult(response, "Purchase result " + resultCode);
        Purchase purchase = null;
        // Reaching OK implies data is non-null, because null data with RESULT_OK leaves -1002 and
        // every other result code replaces the response.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // On a failed signature or unparsable data, the listener gets the failure result and a
            // null purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        // Called synchronously on the thread that delivered the activity result.
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Off the calling thread, consumes the purchase at Play; reports on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Play's response code is passed on unchanged; the token is empty when the
                    // purchase data had no purchaseToken.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consuming " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Returns false, without throwing, for an empty key, data or signature. The key is expected as
     * Base64 of an X.509-encoded RSA public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the purchase data exactly as received, so the JSON string must
            // not be reformatted before checking.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
