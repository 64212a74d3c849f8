package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.belravo.trillian.stubs.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: the upgrade screens show the billing service's products, and a purchase ends unpaid. The
 * launch pad's menu opens BillingActivity; BillingFragment is shown by the home screen, which the
 * start does not reach (README), so its test opens it as the home screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void thePlansAreOfferedAndABuyEndsUnpaid() throws Exception {
        com.belravo.trillian.stubs.SessionServer server = SettingsTestKit.startServer("alice@trillian.im");
        try {
            PlayBillingService billing = PlayBillingService.install(TrillianApplication.getAppContext());
            ActivityController<InitialAppLoadingScreen> home = SettingsTestKit.signIn("alice@trillian.im");
            // The launch pad's menu offers the upgrade to an account that is not paid
            AccountJobsSupport.tapMenuEntry(home.get(), ResourceIds4.menuUpgrade);
            BillingActivity screen = SettingsTestKit.shown(BillingActivity.class).get();
            home.pause().stop();
            TextView status = screen.findViewById(ResourceIds2.billingStatusText);
            String choose = screen.getString(ResourceIds4.titleChoosePlan);
            assertTrue(SignInSupport.waitFor(() -> choose.equals(status.getText().toString())));
            SettingsTestKit.touch(screen.findViewById(ResourceIds2.billingMonthButton));
            String error = screen.getString(ResourceIds4.titleError);
            assertTrue(SignInSupport.waitFor(() -> error.equals(status.getText().toString())));
            assertEquals(0, billing.ownedCount());
        } finally {
            SettingsTestKit.stop(server);
        }
    }

    @Test
    public void theSubscriptionsShowTheirPrices() throws Exception {
        SettingsTestKit.waitForStoredSettings();
        PlayBillingService billing = PlayBillingService.install(TrillianApplication.getAppContext());
        TrillianActivity host = Robolectric.buildActivity(TrillianActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        BillingFragment.navigateToBilling(host);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.widget.Button month = host.findViewById(R.id.BillingActivity_Buttons_1Month);
        // The stand-in's catalogue: monthly USD 2.99, yearly USD 29.99.
        assertTrue(SignInSupport.waitFor(() -> "USD 2.99/month".equals(month.getText().toString())));
        assertEquals("USD 29.99/year", ((TextView) host.findViewById(R.id.BillingActivity_Buttons_1Year)).getText().toString());
        SettingsTestKit.touch(month);
        TextView bold = host.findViewById(R.id.BillingActivity_Bold_Text);
        String error = host.getString(R.string.TEXT__BillingActivity__Bold_Text_Error);
        assertTrue(SignInSupport.waitFor(() -> error.equals(bold.getText().toString())));
        assertEquals(0, billing.ownedCount());
    }
}
