package com.belravo.trillian.android;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.internal.play_billing.zzbl;
import com.google.android.gms.internal.play_billing.zzca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import billing.BillingSetupListener;
import billing.PurchaseData;
import common.Helpers;
import common.PendingPurchasesOptions;
import handlers.DisconnectedDialogListener;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.NavOptions;
import text.TextConcat;

/**
 * Subscription screen: it loads the monthly and yearly offers, shows their prices and starts the
 * purchase flow. The billing client lives only as long as the view does.
 */
public class BillingFragment extends BaseFragment {
    public com.android.billingclient.api.b_2 billingClient;
    public ProductDetails monthlyProductDetails;
    public ProductDetails yearlyProductDetails;
    public String pendingSku;

    public Button monthButton;
    public Button yearButton;
    public TextView boldText;
    public TextView normalText;
    public View buttonsView;
    public Button manageSubscriptionButton;
    public View featureListView;

    /**
     * Navigation errors are logged, not thrown, so callers need no guard. The four animation ids
     * stay -1 unless AnimationFlags.useTransitions is set.
     */
    public static void navigateToBilling(Activity activity) {
        try {
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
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
            nav.navigate(R.id.billingFragment, null, new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
        } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI"); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.billing_screen, container, false);
    }

    @Override
    public void onDestroyView() {
        // The billing connection is ended before the view goes and any error from closing is
        // ignored. The field is cleared so the next view builds its own client.
        try {
            if (billingClient != null) billingClient.b();
        } catch (Throwable ignored) { }
        billingClient = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving this screen always sets the host activity's requested orientation to portrait.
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
        if (actionBar != null) actionBar.setTitle("Trillian Pro");

        monthButton = view.findViewById(R.id.BillingActivity_Buttons_1Month);
        yearButton = view.findViewById(R.id.BillingActivity_Buttons_1Year);
        boldText = view.findViewById(R.id.BillingActivity_Bold_Text);
        normalText = view.findViewById(R.id.BillingActivity_Normal_Text);
        buttonsView = view.findViewById(R.id.BillingActivity_Buttons);
        manageSubscriptionButton = view.findViewById(R.id.BillingActivity_ManageSubButton);
        featureListView = view.findViewById(R.id.BillingActivity_FeatureList);

        // The buttons stay hidden behind the initializing status until product details arrive.
        showStatus(R.string.TEXT__BillingActivity__Bold_Text_Initializing, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
        monthButton.setOnClickListener(new MonthlyClickListener(this));
        yearButton.setOnClickListener(new YearlyClickListener(this));
        manageSubscriptionButton.setOnClickListener(new ManageSubscriptionClickListener(this, 0));

        PurchasesUpdateListener listener = new PurchasesUpdateListener(this);
        FragmentActivity activity = requireActivity();
        BillingClient.Builder builder = new BillingClient.Builder(activity);
        builder.c = listener;
        builder.a = new PendingPurchasesOptions();
        // The builder needs a context, a purchases listener and pending-purchase options. A
        // missing one throws IllegalArgumentException before any client is built.
        if (activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else if (builder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        } else if (builder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        builder.a.getClass();
        if (builder.c != null) {
            PendingPurchasesOptions pendingPurchases = builder.a;
            PurchasesUpdateListener purchasesListener = builder.c;
            // builder.a() picks the client class. Both get the same options, activity, listener
            // and builder.
            billingClient = builder.a() ? new com.android.billingclient.api.g_2(pendingPurchases, activity, purchasesListener, builder) : new com.android.billingclient.api.b_2(pendingPurchases, activity, purchasesListener, builder);
        } else {
            PendingPurchasesOptions pendingPurchases = builder.a;
            billingClient = builder.a() ? new com.android.billingclient.api.g_2(pendingPurchases, activity, builder) : new com.android.billingclient.api.b_2(pendingPurchases, activity, builder);
        }

        billingClient.e(new BillingSetupListener() {
            @Override
            public void onSetupFinished(com.android.billingclient.api.d_2 billingResult) {
                // Result code 0 is success. Any other code shows the cannot-connect message
                // instead of querying products.
                if (billingResult.a == 0) {
                    showStatus(R.string.TEXT__BillingActivity__Bold_Text_Initializing, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
                    ProductDetailsCallback callback = new ProductDetailsCallback(BillingFragment.this);
                    // Both products go into one query as "subs". The query needs a non-empty list
                    // of a single product type, and "play_pass_subs" is left out of that type
                    // check.
                    ArrayList productList = new ArrayList();
                    QueryProductDetailsParams.Product.Builder builder = new QueryProductDetailsParams.Product.Builder();
                    builder.a = "com.belravo.trillianpro.monthly";
                    builder.b = "subs";
                    productList.add(builder.a());
                    QueryProductDetailsParams.Product.Builder yearlyBuilder = new QueryProductDetailsParams.Product.Builder();
                    yearlyBuilder.a = "com.belravo.trillianpro.yearly2";
                    yearlyBuilder.b = "subs";
                    productList.add(yearlyBuilder.a());
                    com.android.billingclient.api.b_2 client = billingClient;
                    QueryProductDetailsParams.Builder queryBuilder = new QueryProductDetailsParams.Builder();
                    if (productList.isEmpty()) {
                        throw new IllegalArgumentException("Product list cannot be empty.");
                    } else {
                        HashSet productTypeSet = new HashSet();
                        Iterator it = productList.iterator();
                        while (it.hasNext()) {
                            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) it.next();
                            if (!"play_pass_subs".equals(product.b)) {
                                productTypeSet.add(product.b);
                            }
                        }
                        if (productTypeSet.size() > 1) {
                            throw new IllegalArgumentException("All products should be of the same product type.");
                        } else if ((queryBuilder.a = zzca.zzj(productList)) == null) {
                            throw new IllegalArgumentException("Product list must be set to a non empty list.");
                        } else {
                            client.d(new QueryProductDetailsParams(queryBuilder), new ProductDetailsResponseHandler(BillingFragment.this, callback));
                        }
                    }
                } else {
                    ActivityNavigator.showMessage(StringResourceHelper.getString(R.string.TEXT__BillingActivity__cannot_connect_message), new SetupFailedDialogListener(this, 1), null);
                }
            }

            @Override
            public void onDisconnected() {
                // A lost billing connection shows the same cannot-connect message as a failed
                // setup.
                ActivityNavigator.showMessage(StringResourceHelper.getString(R.string.TEXT__BillingActivity__cannot_connect_message), new DisconnectedDialogListener(this, 1), null);
            }
        });
    }

    /**
     * Posts to the UI thread so that status can be changed from any thread, billing callbacks
     * included.
     */
    public final void showStatus(int titleId, boolean showButtons, int messageId) {
        requireActivity().runOnUiThread(new StatusUpdateRunnable(this, titleId, messageId, showButtons));
    }

    /**
     * Pops this screen off the back stack, or finishes the whole activity if nothing was popped.
     * Errors, such as the view already being gone, are ignored.
     */
    public final void closeIfNotSubscribed() {
        try {
            if (!Navigation.findNavController(requireView()).popBackStack()) requireActivity().finish();
        } catch (Throwable ignored) { }
    }

    /**
     * Shows the activating status, then asks for a token for the account and hands the purchase to
     * ActivationCallback.
     */
    public final void activatePurchase(PurchaseData purchase, boolean isOldPendingPurchase) {
        if (isOldPendingPurchase) {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Activating, false, R.string.TEXT__BillingActivity__Normal_Text_ActivatingOldPendingPayment);
        } else {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Activating, false, R.string.TEXT__BillingActivity__Normal_PleaseWait);
        }

        String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
        String purchaseToken = purchase.token;
        String receipt = purchase.receipt;
        ActivationCallback callback = new ActivationCallback(this, purchase, purchaseToken, receipt, accountName);
        String authToken = TrillianAPI.GetInstance().GetNetworkCommunicator().authToken;
        String username = TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount();
        // A missing auth token or username skips the request, and the callback gets null.
        if (StringUtils.isNullOrEmpty(authToken) || StringUtils.isNullOrEmpty(username)) {
            callback.onTokenResult(null);
        } else {
            String url = "https://api.messenger.example/v4/messenger.example/users/" + StringUtils.urlEncode(username) + "/tokens/";
            // The token is scoped to GET on this user's addressbook with expiresin=1800. The
            // username and auth token are URL-encoded.
            String postData = "scope=" + StringUtils.urlEncode(TextConcat.concat("GET /messenger.example/users/", username, "/addressbook/")) + "&expiresin=1800&token=" + StringUtils.urlEncode(authToken);
            HttpRequest request = HttpRequestFactory.instance.newRequest();
            request.setUrl(url);
            request.usePost();
            request.send(postData, new TokenResponseListener(callback), null, null);
        }
    }

    /**
     * proceedRun runs at once when there is no current account or cloud logging is already on.
     * Otherwise the user is asked to turn it on, and every dialog outcome runs cancellationRun
     * rather than proceedRun. A null activity runs nothing.
     */
    public static void requireCloudHistoryThenRun(Activity activity, Runnable proceedRun, Runnable cancellationRun) {
        if (activity == null) return;
        AstraAccountsStorage.AstraAccount account = TrillianAPI.GetInstance().GetCurrentAstraAccount();
        if (account != null && !account.cloudLogging) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
                builder.setTitle(R.string.TEXT__BillingActivity__CloudHistory__Title);
                builder.setMessage(R.string.TEXT__BillingActivity__CloudHistory__Message);
                builder.setPositiveButton(R.string.TEXT__Button__TurnOn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns cloud logging on through TrillianAPI and also saves the flag on
                        // the local account record.
                        TrillianAPI.GetInstance().PrivacyCloudLoggingSet(true);
                        AstraAccountsStorage.AstraAccount account2 = TrillianAPI.GetInstance().GetCurrentAstraAccount();
                        if (account2 != null) {
                            account2.cloudLogging = true;
                            AstraAccountsStorage.getInstance().save();
                        }
                        cancellationRun.run();
                    }
                });
                builder.setNegativeButton(R.string.TEXT__Button__NotNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancellationRun != null) cancellationRun.run();
                    }
                });
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancellationRun != null) cancellationRun.run();
                    }
                };
                builder.params.onCancelListener = onCancelListener;
                AlertDialog alertDialog = builder.create();
                DialogHelper.prepare(alertDialog);
                alertDialog.show();
            } catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::RequireCloudHistoryThenRun: "), "Trillian/UI"); }
        } else {
            proceedRun.run();
        }
    }

    /**
     * Upsell dialog. Only the positive button acts, passing listener and activity to
     * UpgradeClickListener. A null activity shows nothing.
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
     * Builds "<price>/<period>" from a phase of the first offer, chosen with Helpers.fromEnd(1,
     * ...). The fallback is returned when there are no details, offers or phases.
     */
    public static String getPriceText(ProductDetails productDetails, String fallback) {
        if (productDetails != null) {
            List offers = productDetails.h;
            if (offers != null && !offers.isEmpty()) {
                ArrayList pricingPhases = ((ProductDetails.SubscriptionOfferDetails) offers.get(0)).b.a;
                if (!pricingPhases.isEmpty()) {
                    ProductDetails.b_2 phase = (ProductDetails.b_2) Helpers.fromEnd(1, pricingPhases);
                    // "year" is used only for the yearly2 id, so every other product reads
                    // "/month".
                    String period = StringUtils.stringsEqual(productDetails.c, "com.belravo.trillianpro.yearly2") ? "year" : "month";
                    return Helpers.concat(new StringBuilder(), phase.a, "/", period);
                }
            }
        }
        return fallback;
    }

    /**
     * Starts the purchase flow with the first offer's token. Null details, no offers or a non-zero
     * launch result show the not-supported status.
     */
    public final void launchBillingFlow(ProductDetails productDetails) {
        if (productDetails == null) {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
            return;
        }
        List offers = productDetails.h;
        if (offers != null && !offers.isEmpty()) {
            String offerToken = ((ProductDetails.SubscriptionOfferDetails) offers.get(0)).a;
            BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = new BillingFlowParams.ProductDetailsParams.Builder();
            detailsBuilder.a = productDetails;
            if (productDetails.a() != null) {
                productDetails.a().getClass();
                String oldPurchaseToken = productDetails.a().a;
                if (oldPurchaseToken != null) {
                    detailsBuilder.b = oldPurchaseToken;
                }
            }
            // An empty offer token throws IllegalArgumentException rather than showing an error
            // status.
            if (TextUtils.isEmpty(offerToken)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            detailsBuilder.b = offerToken;
            zzbl.zzc(detailsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.");
            ArrayList paramsList = new ArrayList(Collections.singletonList(new BillingFlowParams.ProductDetailsParams(detailsBuilder)));
            if (paramsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            int size = paramsList.size();
            for (int i = 0; i < size; i++) {
                if (((BillingFlowParams.ProductDetailsParams) paramsList.get(i)) == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
            }
            BillingFlowParams flowParams = new BillingFlowParams();
            // flowParams.a is true only when the product's JSON has a non-empty packageName.
            flowParams.a = !((BillingFlowParams.ProductDetailsParams) paramsList.get(0)).a.b.optString("packageName").isEmpty();
            boolean hasOldPurchaseToken = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
            boolean noExternalTransactionId = TextUtils.isEmpty(null);
            if (hasOldPurchaseToken && !noExternalTransactionId) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            flowParams.b = new BillingFlowParams.b_2();
            flowParams.d = new ArrayList();
            flowParams.c = zzca.zzj(paramsList);
            if (billingClient.c(requireActivity(), flowParams).a != 0) {
                showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
            }
        } else {
            showStatus(R.string.TEXT__BillingActivity__Bold_Text_Error, false, R.string.TEXT__BillingActivity__billing_not_supported_message);
        }
    }
}
