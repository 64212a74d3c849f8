/*
 * Runs an in-app purchase screen for two plan products through the Play Billing library client.
 * onCreate connects the client, and on a successful setup startInventoryQuery loads the SKU
 * details for both plans and then lists owned in-app purchases; the two buttons launch the billing
 * flow with the stored details. Each purchase in the purchased state, whether found in the
 * inventory or reported by the update listener, passes through consumePurchase to
 * verifyPurchaseWithServer. That method posts it with the account credentials to a store server
 * and, after an HTTP 200 reply, consumes it. setStatus updates the status texts and action view
 * from any callback.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BillingActivity extends BaseActivity {
    private TextView detailText;
    /**
     * Filled by the SKU details response in startInventoryQuery when the product id matches the
     * monthly id; read by the month button at click time to build the billing flow.
     */
    private SkuDetails monthSkuDetails;
    private TextView statusText;
    /**
     * Shown as VISIBLE or hidden as GONE by the third argument of setStatus; only the two
     * choose-plan states pass true.
     */
    private View progressView;
    /**
     * Yearly counterpart of monthSkuDetails, filled the same way and read by the year button.
     */
    private SkuDetails yearSkuDetails;
    /**
     * Built and connected in onCreate, shared by every query, billing flow and consume call below,
     * and set to null in onDestroy after endConnection.
     */
    BillingClient billingClient;

    /**
     * Entry point for every purchased item. fromInventory only picks the detail text (restoring
     * versus please wait); then the account name and password from the API singleton go with the
     * purchase JSON and signature to verifyPurchaseWithServer.
     */
    private void consumePurchase(Purchase purchase, boolean fromInventory) {
        LogFile.GetInstance().Write("BillingActivity.ConsumeStep start");
        if (fromInventory) {
            setStatus(ResourceIds4.titleProcessing, ResourceIds4.detailRestoringPurchase, false);
        } else {
            setStatus(ResourceIds4.titleProcessing, ResourceIds4.detailPleaseWait, false);
        }
        String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
        String accountPassword = TrillianAPI.GetInstance().GetAstraAccountPassword();
        verifyPurchaseWithServer(purchase, purchase.getOriginalJson(), purchase.getSignature(), accountName, accountPassword);
    }

    /**
     * The sku argument does not affect the result: any product id yields the current account name,
     * which verifyPurchaseWithServer places in the order's developerPayload field.
     */
    private String resolveAccountName(String sku) {
        return TrillianAPI.GetInstance().GetAstraAccountName();
    }

    /**
     * Runs after a successful billing setup and chains two asynchronous calls: the SKU details
     * query comes first and its callback starts the purchases query, so the plan fields are set
     * from the details response before any inventory result is handled.
     */
    private void startInventoryQuery() {
        setStatus(ResourceIds4.titleLoading, ResourceIds4.detailPleaseWait, false);
        // Declared before the SKU query so that the SKU callback can hand it to
        // queryPurchasesAsync.
        PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                LogFile.GetInstance().Write("BillingActivity.InitializeStep Query inventory response starts.");
                Object[] formatArgs = new Object[2];
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                formatArgs[0] = responseCode;
                formatArgs[1] = debugMessage;
                Log.d("trillian.billing", String.format("onPurchasesUpdated: %s %s", formatArgs));
                // Response code 0 is the library's OK code; any other code logs the result and
                // shows the purchase-failed error.
                if (responseCode == 0) {
                    // consumedAny and pendingAny decide the final state: if the loop finds
                    // neither, for example on an empty purchase list, the screen offers the plans;
                    // otherwise the processing or pending status set inside the loop stays.
                    boolean consumedAny = false;
                    boolean pendingAny = false;
                    for (Purchase purchase : (List<Purchase>) list) {
                        LogFile.GetInstance().Write("BillingActivity Purchase successful. getPurchaseState = " + purchase.getPurchaseState());
                        // Entries in the purchased state (1) go on to verification. Every other value
                        // counts as pending.
                        if (purchase.getPurchaseState() == 1) {
                            LogFile.GetInstance().Write("BillingActivity.InitializeStep Query inventory has NOT CONSUMED " + "com.belravo.trillianpro.month");
                            // shouldConsume returns true, so every purchased entry reaches
                            // consumePurchase with fromInventory set, which shows the restoring
                            // text.
                            if (BillingActivity.this.shouldConsume(purchase)) {
                                BillingActivity.this.consumePurchase(purchase, true);
                                consumedAny = true;
                            }
                        } else {
                            // Marking pendingAny keeps the choose-plan state from replacing the
                            // pending status after the loop.
                            BillingActivity.this.setStatus(ResourceIds4.titlePending, ResourceIds4.detailPending, false);
                            pendingAny = true;
                        }
                    }
                    if (!consumedAny && !pendingAny) {
                        BillingActivity.this.setStatus(ResourceIds4.titleChoosePlan, ResourceIds4.detailChoosePlan, true);
                    }
                    LogFile.GetInstance().Write("BillingActivity.InitializeStep Query inventory response end");
                    return;
                }
                LogFile.GetInstance().Write("BillingActivity.InitializeStep Failed to query inventory: " + billingResult);
                BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.detailPurchaseFailed, false);
            }
        };
        // Both plan ids are requested as one-time in-app products, the same type passed to the
        // purchases query.
        List skuList = new ArrayList();
        skuList.add("com.belravo.trillianpro.month");
        skuList.add("com.belravo.trillianpro.year");
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType("inapp");
        this.billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List list) {
                // Entries whose id matches neither plan are skipped, and a plan absent from the
                // response leaves its field unchanged.
                for (SkuDetails skuDetails : (List<SkuDetails>) list) {
                    if (StringUtils.equalsValue(skuDetails.getSku(), "com.belravo.trillianpro.month")) {
                        BillingActivity.this.monthSkuDetails = skuDetails;
                    } else if (StringUtils.equalsValue(skuDetails.getSku(), "com.belravo.trillianpro.year")) {
                        BillingActivity.this.yearSkuDetails = skuDetails;
                    }
                }
                BillingActivity.this.billingClient.queryPurchasesAsync("inapp", purchasesListener);
            }
        });
    }

    /**
     * Does nothing when any of the four strings is null, leaving the status set by consumePurchase
     * in place. Otherwise it builds an order payload and a form body and sends them through a
     * pooled connection. On an HTTP 200 reply it consumes the purchase on the activity queue. The
     * consume result, together with whether the reply contained success, picks the final message,
     * after which the activity finishes.
     */
    private final void verifyPurchaseWithServer(final Purchase purchase, String purchaseData, String signature, String loginData, String passwordData) {
        if (purchaseData != null && signature != null && loginData != null && passwordData != null) {
            LogFile.GetInstance().Write("BillingActivity.ProcessPurchaseResponseWithTrillianServer start au = " + loginData);
            // Wrap the purchase JSON body into a single-order payload for the store server
            String obj = "{ \"nonce\" : 1836535032137741465, \"orders\" : [{ \"notificationId\" : \"1234567890\", " + purchaseData.substring(purchaseData.indexOf(123) + 1, purchaseData.lastIndexOf(125)) + ", " + "\"developerPayload\" : \"" + resolveAccountName((String) purchase.getProducts().get(0)) + "\" }] }";
            // id is fixed at 1, au and ap carry the credentials, vp the wrapped order, vpn the raw
            // purchase JSON and s the signature. The last three pass through
            // StringUtils.encodeValue first, and every value is URL-encoded so that & or = inside
            // it cannot split fields.
            String targetObj = "id=" + 1 + "&" + "au=" + StringUtils.urlEncode(loginData) + "&" + "ap=" + StringUtils.urlEncode(passwordData) + "&" + "vp=" + StringUtils.urlEncode(StringUtils.encodeValue(obj)) + "&" + "vpn=" + StringUtils.urlEncode(StringUtils.encodeValue(purchaseData)) + "&" + "s=" + StringUtils.urlEncode(StringUtils.encodeValue(signature));
            LogFile.GetInstance().Write("BillingActivity.ProcessPurchaseResponseWithTrillianServer.Start: au = " + loginData);
            // The connection is taken from the shared pool and pointed at the store endpoint
            // before resume and the request.
            ConnectionThread connection = ConnectionPool.getInstance().acquire();
            connection.setBaseUrl("https://www.store.example/api/store/0.1/index.php/android");
            connection.resume();
            connection.sendPlainRequest(targetObj, new SslCertificateHandler() {
                @Override
                public boolean onError(ConnectionThread connectionThread, Object obj, Object type) {
                    // Transport errors are only logged: no status or message is shown, and the
                    // purchase stays unconsumed.
                    LogFile.GetInstance().Write("BillingActivity.ProcessPurchaseResponseWithTrillianServer.OnResponseException(): exception = " + type.toString());
                    return false;
                }

                @Override
                public boolean onResponse(ConnectionThread connectionThread, final int responseCode, Object obj, String responseData, Vector vector, InputStream inputStream) {
                    // A null body is treated as empty so that the log line and the contains check
                    // below cannot throw.
                    if (responseData == null) {
                        responseData = "";
                    }
                    LogFile.GetInstance().Write("BillingActivity.ProcessPurchaseResponseWithTrillianServer.OnResponseData(): responseCode = " + responseCode + " data = " + responseData);
                    // Any status other than 200 shows the server error and finishes the activity
                    // without consuming, so the purchase stays owned and is listed again by the
                    // next inventory query.
                    if (responseCode != 200) {
                        ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.messageServerError), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BillingActivity.this.finish();
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                        return true;
                    }
                    // A reply counts as verified when its body contains the text success anywhere;
                    // only then is the membership refreshed. The consume step below runs in both
                    // cases.
                    boolean success = responseData.contains("success");
                    if (success) {
                        TrillianAPI.GetInstance().MembershipGet();
                    }
                    // Consuming is posted to the activity queue; any exception while building or
                    // starting it is swallowed, which leaves the purchase unconsumed and no final
                    // message shown.
                    ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ConsumeParams consumeRequest = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        // There are three outcomes, and each ends with a message
                                        // whose action finishes the activity. A consumed and
                                        // verified purchase shows the completed text, a consumed
                                        // but unverified one shows the verification failure, and a
                                        // failed consume shows the billing error.
                                        if (billingResult.getResponseCode() == 0) {
                                            LogFile.GetInstance().Write("BillingActivity.ConsumeStep final step: successful. Purchase: " + String.valueOf(purchase) + ", result: " + billingResult);
                                            if (success) {
                                                BillingActivity.this.setStatus(ResourceIds4.titleSuccess, ResourceIds4.detailPurchaseCompleted, false);
                                                ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.detailPurchaseCompleted), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            BillingActivity.this.finish();
                                                        } catch (Throwable ignored) {
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.detailVerificationFailed, false);
                                            ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.detailVerificationFailed), new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        BillingActivity.this.finish();
                                                    } catch (Throwable ignored) {
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        LogFile.GetInstance().Write("BillingActivity.ConsumeStep final step: failed. Purchase: " + String.valueOf(purchase) + ", error: " + billingResult);
                                        BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.messageBillingError, false);
                                        ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.messageBillingError), new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    BillingActivity.this.finish();
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        });
                                    }
                                };
                                // The purchase token identifies what to consume; once consumed,
                                // the product no longer appears in the purchases query and can be
                                // bought again.
                                BillingActivity.this.billingClient.consumeAsync(consumeRequest, consumeListener);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * Posts the update through runOnUiThread, so billing and network callbacks can call it from
     * whatever thread they run on. visible maps to VISIBLE (0) or GONE (8), and any Throwable from
     * the views is swallowed.
     */
    final void setStatus(final int titleRes, final int detailRes, final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BillingActivity.this.statusText.setText(titleRes);
                    BillingActivity.this.detailText.setText(detailRes);
                    BillingActivity.this.progressView.setVisibility(visible ? 0 : 8);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Always returns true, so startInventoryQuery passes every purchased entry on.
     */
    boolean shouldConsume(Purchase purchase) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds3.billingLayout);
        StringUtils.setupActivity(this);
        ActivityBaseStuff.setupToolbar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button buttonMonth = (Button) findViewById(ResourceIds2.billingMonthButton);
        Button buttonYear = (Button) findViewById(ResourceIds2.billingYearButton);
        this.statusText = (TextView) findViewById(ResourceIds2.billingStatusText);
        this.detailText = (TextView) findViewById(ResourceIds2.billingDetailText);
        this.progressView = findViewById(ResourceIds2.billingActionsView);
        setStatus(ResourceIds4.titleLoading, ResourceIds4.detailPleaseWait, false);
        buttonMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever monthly details startInventoryQuery stored. A non-OK launch code
                // is logged and shown as a purchase failure, while the outcome of a launched flow
                // arrives in the PurchasesUpdatedListener.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(BillingActivity.this.monthSkuDetails).build();
                int responseCode = BillingActivity.this.billingClient.launchBillingFlow(BillingActivity.this, flowParams).getResponseCode();
                if (responseCode != 0) {
                    LogFile.GetInstance().Write("BillingActivity launchBillingFlow month failed. result: " + responseCode);
                    BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.detailPurchaseFailed, false);
                }
            }
        });
        buttonYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the month button, but with the yearly details.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(BillingActivity.this.yearSkuDetails).build();
                int responseCode = BillingActivity.this.billingClient.launchBillingFlow(BillingActivity.this, flowParams).getResponseCode();
                if (responseCode != 0) {
                    LogFile.GetInstance().Write("BillingActivity launchBillingFlow year failed. result: " + responseCode);
                    BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.detailPurchaseFailed, false);
                }
            }
        });
        // Purchase updates from the billing flow arrive here. Of the items in a result of 0, only
        // those in the purchased state (1) are consumed. A null list is ignored.
        this.billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List list) {
                Object[] formatArgs = new Object[2];
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                formatArgs[0] = responseCode;
                formatArgs[1] = debugMessage;
                Log.d("trillian.billing", String.format("onPurchasesUpdated: %s %s", formatArgs));
                if (responseCode == 0) {
                    if (list != null) {
                        for (Purchase purchase : (List<Purchase>) list) {
                            if (purchase.getPurchaseState() == 1) {
                                LogFile.GetInstance().Write("BillingActivity Purchase successful. Start consuming process. getPurchaseState = " + purchase.getPurchaseState());
                                BillingActivity.this.consumePurchase(purchase, false);
                            } else {
                                // Other states, such as a pending payment, only switch the status
                                // to pending; the purchase is not sent to the server here.
                                LogFile.GetInstance().Write("BillingActivity Purchase successful. Skip, pending state. getPurchaseState = " + purchase.getPurchaseState());
                                BillingActivity.this.setStatus(ResourceIds4.titlePending, ResourceIds4.detailPending, false);
                            }
                        }
                    }
                } else if (responseCode == 1) {
                    // Code 1 is the library's user-cancelled code, so the screen returns to the
                    // plan choice with the view shown rather than showing an error.
                    LogFile.GetInstance().Write("BillingActivity Purchase canceled by user. result: " + billingResult);
                    BillingActivity.this.setStatus(ResourceIds4.titleChoosePlan, ResourceIds4.detailChoosePlan, true);
                } else {
                    // Every other code is reported as a failed purchase.
                    LogFile.GetInstance().Write("BillingActivity Purchase failed. result: " + billingResult);
                    BillingActivity.this.setStatus(ResourceIds4.titleError, ResourceIds4.detailPurchaseFailed, false);
                }
            }
        }).enablePendingPurchases().build();
        // A failed setup or a later disconnect shows the billing error, and its action finishes
        // the activity.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogFile.GetInstance().Write("BillingActivity onBillingSetupFinished: Setup finished");
                if (billingResult.getResponseCode() == 0) {
                    LogFile.GetInstance().Write("BillingActivity onBillingSetupFinished: Setup successful. Initializing.");
                    BillingActivity.this.startInventoryQuery();
                    return;
                }
                LogFile.GetInstance().Write("BillingActivity onBillingSetupFinished: Setup error. Closing activity.");
                ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.messageBillingError), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BillingActivity.this.finish();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogFile.GetInstance().Write("BillingActivity onBillingServiceDisconnected");
                ActivityQueue.showMessageWithAction(ThemeResources2.getInstance().getString2(ResourceIds4.messageBillingError), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BillingActivity.this.finish();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection() is guarded because a failure during teardown must not stop the field from being
        // cleared.
        try {
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Throwable ignored) {
        }
        this.billingClient = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up button, enabled in onCreate, is handled here, by finishing the
        // activity; other items go to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
