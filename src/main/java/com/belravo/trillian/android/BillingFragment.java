/*
 * Runs the paid-subscription screen on top of the Play Billing library. onViewCreated finds the
 * views, builds the BillingClient and connects it. A successful connection queries the monthly and
 * yearly subscription details in one request. ProductDetailsResponseHandler stores them in this
 * fragment's fields, then either activates a paid but unacknowledged purchase or runs
 * ProductDetailsCallback to put prices on the plan buttons and show them. A plan click launches
 * the store flow, and PurchasesUpdateListener passes a paid purchase to activatePurchase; that
 * method fetches a token, then ActivationCallback posts the receipt to the store server,
 * acknowledges the purchase and leaves the screen. Status changes go through showStatus so they
 * reach the views on the UI thread, and callbacks that outlive the view see billingClient as null.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.NavOptions;

public class BillingFragment extends BaseFragment {
    /**
     * Created in onViewCreated and set to null in onDestroyView; the purchase query and the
     * acknowledge step copy it to a local and skip their work when it is null.
     */
    public BillingClient billingClient;
    /**
     * Filled by ProductDetailsResponseHandler when the query returns the monthly id; while it is
     * null the monthly button is disabled and launchBillingFlow shows the not-supported status.
     */
    public ProductDetails monthlyProductDetails;
    public ProductDetails yearlyProductDetails;
    /**
     * Set by a plan button click just before its flow starts; while it is non-null the
     * manage-subscription link adds it as the sku parameter.
     */
    public String pendingSku;

    public Button monthButton;
    public Button yearButton;
    public TextView boldText;
    public TextView normalText;
    /**
     * Holds the plan buttons; showStatus shows it only when its showButtons flag is true, and
     * hides it with GONE otherwise.
     */
    public View buttonsView;
    public Button manageSubscriptionButton;
    public View featureListView;

    /**
     * Can be called from any activity that hosts the nav graph. The shared-axis animations are
     * used only when AnimationFlags.useTransitions is set, and a navigation failure is logged
     * instead of thrown.
     */
    public static void navigateToBilling(Activity activity) {
        try {
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
            // -1 means no animation resource, so NavOptions keeps its default transition when
            // transitions are off.
            int enter = -1;
            int exit = -1;
            int popEnter = -1;
            int popExit = -1;
            if (AnimationFlags.useTransitions) {
                enter = R.anim.m3_shared_axis_x_enter;
                exit = R.anim.m3_shared_axis_x_exit;
                popEnter = R.anim.m3_shared_axis_x_pop_enter;
                popExit = R.anim.m3_shared_axis_x_pop_exit;
            }
            // The arguments are: not single-top, no state restore, no pop-up-to destination (-1)
            // and no inclusive or save-state pop, followed by the four animation ids.
            nav.navigate(R.id.billingFragment, null, new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
        } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI"); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.billing_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        // Closes the connection to the billing service. A failure is ignored so that the view
        // teardown always finishes.
        try {
            if (billingClient != null) billingClient.endConnection();
        } catch (Throwable ignored) { }
        // Late callbacks from the product query, the purchase query or the activation read this
        // field and stop when it is null.
        billingClient = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause asks the hosting activity for portrait orientation.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity();
        String[] strings = StringUtils.sharedStrings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpView();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // The activity may have no support action bar, so the title is set only when one exists.
        if (actionBar != null) actionBar.setTitle("Trillian Pro");

        monthButton = view.findViewById(R.id.BillingActivity_Buttons_1Month);
        yearButton = view.findViewById(R.id.BillingActivity_Buttons_1Year);
        boldText = view.findViewById(R.id.BillingActivity_Bold_Text);
        normalText = view.findViewById(R.id.BillingActivity_Normal_Text);
        buttonsView = view.findViewById(R.id.BillingActivity_Buttons);
        manageSubscriptionButton = view.findViewById(R.id.BillingActivity_ManageSubButton);
        featureListView = view.findViewById(R.id.BillingActivity_FeatureList);

        // Buttons stay hidden until the product details have arrived.
        showStatus(R.string.TEXT__BillingActivity__Bold_Text_Initializing, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
        monthButton.setOnClickListener(new MonthlyClickListener(this));
        yearButton.setOnClickListener(new YearlyClickListener(this));
        manageSubscriptionButton.setOnClickListener(new ManageSubscriptionClickListener(this));

        // Receives the result of each store flow started by launchBillingFlow.
        PurchasesUpdateListener listener = new PurchasesUpdateListener(this);
        FragmentActivity activity = requireActivity();
        // The client needs a context, a purchases listener and pending purchases enabled.
        billingClient = BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();

        // The setup result arrives asynchronously. An OK result starts the product query; any
        // other result shows the cannot-connect message, and dismissing it leaves the screen.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Keeps the buttons hidden while the product query runs.
                    showStatus(R.string.TEXT__BillingActivity__Bold_Text_Initializing, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
                    ProductDetailsCallback callback = new ProductDetailsCallback(BillingFragment.this);
                    // Both products go into one query as "subs".
                    ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
                    // These ids must stay equal to MONTHLY_PRODUCT_ID and YEARLY_PRODUCT_ID.
                    // ProductDetailsResponseHandler matches on those constants, so any other id
                    // would be dropped and its button left disabled.
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.belravo.trillianpro.monthly").setProductType(BillingClient.ProductType.SUBS).build());
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("com.belravo.trillianpro.yearly2").setProductType(BillingClient.ProductType.SUBS).build());
                    // The handler gets the callback so that it runs only after the check for
                    // unfinished purchases.
                    billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), new ProductDetailsResponseHandler(BillingFragment.this, callback));
                } else {
                    // SetupFailedDialogListener pops this screen when the message is dismissed.
                    ActivityNavigator.showMessage(StringResourceHelper.getString(R.string.TEXT__BillingActivity__cannot_connect_message), new SetupFailedDialogListener(BillingFragment.this), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The lost connection is not retried here; dismissing the message leaves the
                // screen.
                ActivityNavigator.showMessage(StringResourceHelper.getString(R.string.TEXT__BillingActivity__cannot_connect_message), new DisconnectedDialogListener(BillingFragment.this), null);
            }
        });
    }

    /**
     * Billing and network callbacks call this from other threads, so the update is posted to the
     * UI thread. requireActivity throws IllegalStateException once the fragment is detached.
     */
    public final void showStatus(int titleId, boolean showButtons, int messageId) {
        requireActivity().runOnUiThread(new StatusUpdateRunnable(this, titleId, messageId, showButtons));
    }

    /**
     * Pops this screen off the navigation back stack, and finishes the activity when there is
     * nothing to pop. Any exception, for example from a view that is already gone, is swallowed.
     */
    public final void closeIfNotSubscribed() {
        try {
            if (!Navigation.findNavController(requireView()).popBackStack()) requireActivity().finish();
        } catch (Throwable ignored) { }
    }

    /**
     * isOldPendingPurchase only chooses the message shown. The account name, the purchase token
     * and the original JSON receipt go into an ActivationCallback, and the method then asks for a
     * short-lived token that the callback needs.
     */
    public final void activatePurchase(Purchase purchase, boolean isOldPendingPurchase) {
        if (isOldPendingPurchase) {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Activating, false, R.string.TEXT__BillingActivity__Normal_Text_ActivatingOldPendingPayment);
        } else {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Activating, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
        }

        String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
        String purchaseToken = purchase.getPurchaseToken();
        String receipt = purchase.getOriginalJson();
        ActivationCallback callback = new ActivationCallback(this, purchase, purchaseToken, receipt, accountName);
        String authToken = TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountXToken();
        String username = TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount();
        // Without an account token or a username no request is made, and onTokenResult(null) shows
        // the cannot-connect status.
        if (StringUtils.isNullOrEmpty(authToken) || StringUtils.isNullOrEmpty(username)) {
            callback.onTokenResult(null);
        } else {
            String url = "https://api.messenger.example/v4/messenger.example/users/" + StringUtils.urlEncode(username) + "/tokens/";
            // The scope value is built with the raw username and then URL-encoded as a whole,
            // while the path segment in url encodes the username alone.
            String postData = "scope=" + StringUtils.urlEncode("GET /messenger.example/users/" + username + "/addressbook/") + "&expiresin=1800&token=" + StringUtils.urlEncode(authToken);
            // A pooled connection is resumed before the request is sent, the same order the
            // activation request follows.
            ConnectionThread connection = ConnectionPool.getInstance().acquire();
            connection.resume();
            connection.sendRequestWithType(postData, new TokenResponseListener(callback), url, "POST");
        }
    }

    /**
     * proceedRun runs at once when there is no current account or cloud logging is already on.
     * Otherwise the user is asked to turn it on; turning it on runs proceedRun and any other
     * outcome runs cancellationRun. A null activity runs nothing.
     */
    public static void requireCloudHistoryThenRun(Activity activity, Runnable proceedRun, Runnable cancellationRun) {
        if (activity == null) return;
        AstraAccountsStorage.AstraAccount account = TrillianAPI.GetInstance().GetCurrentAstraAccount();
        if (account != null && !account.cloudLogging) {
            // If building or showing the dialog throws, the error is logged and neither runnable
            // runs.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
                builder.setTitle(R.string.TEXT__BillingActivity__CloudHistory__Title);
                builder.setMessage(R.string.TEXT__BillingActivity__CloudHistory__Message);
                builder.setPositiveButton(R.string.TEXT__Button__TurnOn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cloud logging is turned on through the API and also marked on the stored
                        // account, which is then saved. The next call therefore takes the
                        // proceedRun branch without asking again.
                        TrillianAPI.GetInstance().PrivacyCloudLoggingSet(true);
                        AstraAccountsStorage.AstraAccount account2 = TrillianAPI.GetInstance().GetCurrentAstraAccount();
                        if (account2 != null) {
                            account2.cloudLogging = true;
                            AstraAccountsStorage.getInstance().save();
                        }
                        proceedRun.run();
                    }
                });
                builder.setNegativeButton(R.string.TEXT__Button__NotNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancellationRun is optional, so it is checked for null here and in
                        // onCancel.
                        if (cancellationRun != null) cancellationRun.run();
                    }
                });
                // Back or a touch outside the dialog counts as cancellation, the same as "Not
                // now".
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancellationRun != null) cancellationRun.run();
                    }
                };
                builder.setOnCancelListener(onCancelListener);
                AlertDialog alertDialog = builder.create();
                DialogHelper.prepare(alertDialog);
                alertDialog.show();
            } catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::RequireCloudHistoryThenRun: "), "Trillian/UI"); }
        } else {
            proceedRun.run();
        }
    }

    /**
     * Shows the video upsell dialog. The upgrade button goes through UpgradeClickListener; Cancel
     * has no listener and only closes the dialog. A null activity shows nothing, and errors are
     * logged.
     */
    public static void showVideoProUpsell(Activity activity, UpsellCallback listener) {
        if (activity == null) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
            builder.setTitle(R.string.TEXT__BillingActivity__Bold_Text);
            builder.setMessage(R.string.TEXT__VideoProUpsell__message);
            builder.setPositiveButton(R.string.TEXT__ContactListScreen__MENU__Upgrade_to_pro, new UpgradeClickListener(listener, activity));
            builder.setNegativeButton(R.string.TEXT__Button__Cancel, null);
            builder.create().show();
        } catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ShowVideoProUpsell: "), "Trillian/UI"); }
    }

    /**
     * Takes the last pricing phase of the first offer, so an intro or trial phase that comes first
     * is passed over for the recurring price. Example: phases "Free" then "3,99 €" on the monthly
     * id give "3,99 €/month". Null details, no offers or no phases return fallback.
     */
    public static String getPriceText(ProductDetails productDetails, String fallback) {
        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> pricingPhases = offers.get(0).getPricingPhases().getPricingPhaseList();
                if (!pricingPhases.isEmpty()) {
                    ProductDetails.PricingPhase phase = pricingPhases.get(pricingPhases.size() - 1);
                    // Any id other than the yearly one is labelled per month.
                    String period = StringUtils.stringsEqual(productDetails.getProductId(), "com.belravo.trillianpro.yearly2") ? "year" : "month";
                    return phase.getFormattedPrice() + "/" + period;
                }
            }
        }
        return fallback;
    }

    /**
     * Only the first offer's token is used, and an empty token throws IllegalArgumentException out
     * of the click handler. The call reports only whether the flow could be launched; the purchase
     * outcome arrives later in PurchasesUpdateListener.
     */
    public final void launchBillingFlow(ProductDetails productDetails) {
        if (productDetails == null) {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
            return;
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            String offerToken = offers.get(0).getOfferToken();
            if (TextUtils.isEmpty(offerToken)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build();
            // A non-OK launch result shows the error status with the buttons hidden.
            if (billingClient.launchBillingFlow(requireActivity(), flowParams).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
            }
        } else {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
        }
    }

    /**
     * Used to sort the query results, to label the price period and as pendingSku. They must match
     * the ids requested in onViewCreated.
     */
    static final String MONTHLY_PRODUCT_ID = "com.belravo.trillianpro.monthly";
    static final String YEARLY_PRODUCT_ID = "com.belravo.trillianpro.yearly2";

    /** Sets the status texts and shows or hides the plan buttons; runs on the UI thread. */
    static final class StatusUpdateRunnable implements Runnable {
        final BillingFragment fragment;
        final int titleId;
        final int messageId;
        final boolean showButtons;

        StatusUpdateRunnable(BillingFragment fragment, int titleId, int messageId, boolean showButtons) {
            this.fragment = fragment;
            this.titleId = titleId;
            this.messageId = messageId;
            this.showButtons = showButtons;
        }

        @Override
        public void run() {
            // The view may be gone by the time a billing callback arrives.
            if (fragment.boldText == null || fragment.getView() == null) return;
            // normalText and buttonsView are found together with boldText in onViewCreated, so a
            // non-null boldText means they are set as well.
            fragment.boldText.setText(titleId);
            fragment.normalText.setText(messageId);
            fragment.buttonsView.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        }
    }

    /** Buys the monthly plan. */
    static final class MonthlyClickListener implements View.OnClickListener {
        final BillingFragment fragment;

        MonthlyClickListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Recorded before the flow starts so that the manage link can name this plan.
            fragment.pendingSku = MONTHLY_PRODUCT_ID;
            fragment.launchBillingFlow(fragment.monthlyProductDetails);
        }
    }

    /** Buys the yearly plan. */
    static final class YearlyClickListener implements View.OnClickListener {
        final BillingFragment fragment;

        YearlyClickListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.pendingSku = YEARLY_PRODUCT_ID;
            // Passes the yearly details even when they are null; launchBillingFlow then shows the
            // not-supported status.
            fragment.launchBillingFlow(fragment.yearlyProductDetails);
        }
    }

    /** Opens the store's page where this app's subscriptions are managed or cancelled. */
    static final class ManageSubscriptionClickListener implements View.OnClickListener {
        final BillingFragment fragment;

        ManageSubscriptionClickListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            try {
                String packageName = fragment.requireContext().getPackageName();
                // Builds the store's subscription page address for this package. The sku parameter
                // is added only after a plan button has been pressed on this screen.
                Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + Uri.encode(packageName)
                        + (fragment.pendingSku != null ? "&sku=" + Uri.encode(fragment.pendingSku) : ""));
                // If no app handles the VIEW intent, the ActivityNotFoundException is caught and
                // logged.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ManageSubscription: "), "Trillian/UI"); }
        }
    }

    /** Dismissing the cannot-connect message after a failed setup leaves the screen. */
    static final class SetupFailedDialogListener implements Runnable {
        final BillingFragment fragment;

        SetupFailedDialogListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Leaves the screen when the message is dismissed, the same action
            // DisconnectedDialogListener takes.
            fragment.closeIfNotSubscribed();
        }
    }

    /** Dismissing the cannot-connect message after the billing service went away leaves the screen. */
    static final class DisconnectedDialogListener implements Runnable {
        final BillingFragment fragment;

        DisconnectedDialogListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.closeIfNotSubscribed();
        }
    }

    /** Shows the prices on the plan buttons once the product details are in, and the buttons. */
    static final class ProductDetailsCallback implements Runnable {
        final BillingFragment fragment;

        ProductDetailsCallback(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The query finishes asynchronously, so the view may already be gone.
            if (fragment.monthButton == null || fragment.getView() == null) return;
            // The button's current text is the fallback, so the layout's label stays when no price
            // can be read.
            fragment.monthButton.setText(getPriceText(fragment.monthlyProductDetails, fragment.monthButton.getText().toString()));
            fragment.yearButton.setText(getPriceText(fragment.yearlyProductDetails, fragment.yearButton.getText().toString()));
            // A button is enabled only when its product was returned, so a click cannot start a
            // flow for a missing product.
            fragment.monthButton.setEnabled(fragment.monthlyProductDetails != null);
            fragment.yearButton.setEnabled(fragment.yearlyProductDetails != null);
            // The plans become visible with the normal text only after the prices are set.
            fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text, true, R.string.TEXT__BillingActivity__Normal_Text);
        }
    }

    /**
     * Keeps the monthly and yearly details from the product query, then looks for a subscription
     * bought earlier whose activation did not finish (not yet acknowledged) and activates it;
     * otherwise the plans are shown. A failed query shows the not-supported status.
     */
    static final class ProductDetailsResponseHandler implements ProductDetailsResponseListener {
        final BillingFragment fragment;
        final ProductDetailsCallback callback;

        ProductDetailsResponseHandler(BillingFragment fragment, ProductDetailsCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            // A failed query, a null list or an empty list all show the not-supported status and
            // keep the buttons hidden.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null || productDetailsList.isEmpty()) {
                fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
                return;
            }
            // Ids that are not recognized are ignored, and a product missing from the list leaves
            // its field as it was.
            for (ProductDetails details : productDetailsList) {
                if (MONTHLY_PRODUCT_ID.equals(details.getProductId())) {
                    fragment.monthlyProductDetails = details;
                } else if (YEARLY_PRODUCT_ID.equals(details.getProductId())) {
                    fragment.yearlyProductDetails = details;
                }
            }
            // After onDestroyView the client is null, and neither the purchase check nor the plan
            // display happens.
            BillingClient client = fragment.billingClient;
            if (client == null) return;
            client.queryPurchasesAsync(BillingClient.ProductType.SUBS, new com.android.billingclient.api.PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Only a purchase that is PURCHASED and not yet acknowledged counts;
                            // pending payments are passed over. The first match is activated and
                            // the plans are not shown, because activatePurchase takes over the
                            // status.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                fragment.activatePurchase(purchase, true);
                                return;
                            }
                        }
                    }
                    // Runs the price callback on the UI thread. Without an activity nothing is
                    // shown.
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) activity.runOnUiThread(callback);
                }
            });
        }
    }

    /**
     * Purchases made in the store's flow: a paid one is activated for the account; a cancelled
     * flow shows the plans again; a pending payment or an error shows its status.
     */
    static final class PurchasesUpdateListener implements PurchasesUpdatedListener {
        final BillingFragment fragment;

        PurchasesUpdateListener(BillingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int code = billingResult.getResponseCode();
            // When the result is OK but holds no PURCHASED purchase, for example a payment still
            // pending, the plans are shown with the please-wait text.
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Only the first paid purchase in the list is activated.
                        fragment.activatePurchase(purchase, false);
                        return;
                    }
                }
                fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text, true, R.string.TEXT__BillingActivity__Normal_PleaseWait);
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled flow shows the plans again with their normal text.
                fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text, true, R.string.TEXT__BillingActivity__Normal_Text);
            } else {
                fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
            }
        }
    }

    /**
     * Reads the token from the tokens host's answer (the text between token name=" and ">) and
     * hands it to the activation; any failure hands it null.
     */
    static final class TokenResponseListener extends SslCertificateHandler {
        final ActivationCallback callback;

        TokenResponseListener(ActivationCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onError(ConnectionThread sender, Object body, Object what) {
            // A transport error is logged, and the null token shows the cannot-connect status.
            LogFile.GetInstance().Write("BillingFragment.TokenResponseListener.onError: " + what);
            callback.onTokenResult(null);
            return true;
        }

        @Override
        public boolean onResponse(ConnectionThread sender, int status, Object body, String responseBody, Vector headers, InputStream fullResponse) {
            String token = null;
            // Only status 200 or 201 with a body is parsed. Example: a body containing token
            // name="abc12"> gives the token abc12. A missing marker, a missing closing
            // quote-bracket, or an empty value (end equal to start) leaves the token null.
            if ((status == 200 || status == 201) && responseBody != null) {
                int start = responseBody.indexOf("token name=\"");
                if (start >= 0) {
                    start += "token name=\"".length();
                    int end = responseBody.indexOf("\">", start);
                    if (end > start) {
                        token = responseBody.substring(start, end);
                    }
                }
            }
            callback.onTokenResult(token);
            return true;
        }
    }

    /**
     * Activates a paid subscription for the account: with the token, the purchase and its receipt
     * go to the store server, which checks them with the store. Only its "success" activates: the
     * purchase is then acknowledged and the membership read again. No token, a server error or a
     * refusal leaves the account unpaid and shows the error status.
     */
    static final class ActivationCallback {
        final BillingFragment fragment;
        final Purchase purchase;
        final String purchaseToken;
        final String receipt;
        final String accountName;

        ActivationCallback(BillingFragment fragment, Purchase purchase, String purchaseToken, String receipt, String accountName) {
            this.fragment = fragment;
            this.purchase = purchase;
            this.purchaseToken = purchaseToken;
            this.receipt = receipt;
            this.accountName = accountName;
        }

        void onTokenResult(String token) {
            // The receipt comes from getOriginalJson and the account name from the API, so either
            // may be null here.
            if (token == null || receipt == null || accountName == null) {
                fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__cannot_connect_message);
                return;
            }
            // The store server's form, as BillingActivity sends it, with the account's token in
            // place of its password.
            String signature = purchase.getSignature();
            // Strips the outermost braces from the receipt JSON and splices its members into one
            // order object, next to a fixed nonce and notificationId and a developerPayload
            // holding the account name. Example: {"orderId":"A","purchaseToken":"t"} contributes
            // "orderId":"A","purchaseToken":"t".
            String orders = "{ \"nonce\" : 1836535032137741465, \"orders\" : [{ \"notificationId\" : \"1234567890\", "
                    + receipt.substring(receipt.indexOf('{') + 1, receipt.lastIndexOf('}')) + ", "
                    + "\"developerPayload\" : \"" + accountName + "\" }] }";
            // au carries the account name, ap the token, vp the orders JSON, vpn the raw receipt
            // and s the signature (empty when it is null). Each of vp, vpn and s passes through
            // StringUtils.encodeValue before URL encoding.
            String postData = "id=1&au=" + StringUtils.urlEncode(accountName) + "&ap=" + StringUtils.urlEncode(token)
                    + "&vp=" + StringUtils.urlEncode(StringUtils.encodeValue(orders))
                    + "&vpn=" + StringUtils.urlEncode(StringUtils.encodeValue(receipt))
                    + "&s=" + StringUtils.urlEncode(StringUtils.encodeValue(signature != null ? signature : ""));
            ConnectionThread connection = ConnectionPool.getInstance().acquire();
            // The base URL is set before the connection resumes; sendPlainRequest posts postData
            // to it.
            connection.setBaseUrl("https://www.store.example/api/store/0.1/index.php/android");
            connection.resume();
            connection.sendPlainRequest(postData, new SslCertificateHandler() {
                @Override
                public boolean onError(ConnectionThread sender, Object body, Object what) {
                    LogFile.GetInstance().Write("BillingFragment.ActivationCallback.onError: " + what);
                    fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__cannot_connect_message);
                    return true;
                }

                @Override
                public boolean onResponse(ConnectionThread sender, int status, Object body, String responseBody, Vector headers, InputStream fullResponse) {
                    // On a refusal the purchase stays unacknowledged, so the purchase query on the
                    // next visit finds it again and retries it as an old pending purchase.
                    if (status != 200 || responseBody == null || !responseBody.contains("success")) {
                        fragment.showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
                        return true;
                    }
                    // The membership is read again before the acknowledge so the account reflects
                    // the new subscription.
                    TrillianAPI.GetInstance().MembershipGet();
                    BillingClient client = fragment.billingClient;
                    // The acknowledge is skipped when the client is gone or the purchase is
                    // already acknowledged, and its result is only logged.
                    if (client != null && !purchase.isAcknowledged()) {
                        client.acknowledgePurchase(com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                                new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        LogFile.GetInstance().Write("BillingFragment.ActivationCallback acknowledge: " + result);
                                    }
                                });
                    }
                    // The screen is left on the UI thread, and only while the fragment still has
                    // an activity.
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.closeIfNotSubscribed();
                            }
                        });
                    }
                    return true;
                }
            });
        }
    }

    /** Told when the user chose to upgrade from an upsell dialog. */
    public interface UpsellCallback {
        /**
         * Receives the activity the upsell dialog was shown on.
         */
        void onUpgrade(Activity activity);
    }

    /** The upsell dialog's upgrade button: hands over to the callback, or opens the subscription screen. */
    static final class UpgradeClickListener implements DialogInterface.OnClickListener {
        final UpsellCallback listener;
        final Activity activity;

        UpgradeClickListener(UpsellCallback listener, Activity activity) {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With no callback, the upgrade button opens this billing screen.
            if (listener != null) {
                listener.onUpgrade(activity);
            } else {
                navigateToBilling(activity);
            }
        }
    }
}
