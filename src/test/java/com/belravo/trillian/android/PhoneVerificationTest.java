package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job: verify a phone from the account screen (TrillianScreen): the number, the texted code, then the number on that screen; a wrong code is refused. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        server.addAccount("erin@trillian.im", "erin's password");
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    @Test
    public void theTextedCodeVerifiesTheNumberAndAWrongOneIsRefused() throws Exception {
        InitialAppLoadingScreen start = AccountJobsSupport.signIn("erin@trillian.im", "erin's password");
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuTrillian);
        ActivityController<TrillianScreen> account = AccountJobsSupport.started(start, TrillianScreen.class);
        AccountJobsSupport.idle();
        TrillianScreen.AccountSettingsFragment settings = (TrillianScreen.AccountSettingsFragment)
                account.get().getSupportFragmentManager().getFragments().get(0);
        AccountJobsSupport.tapRow(settings.getListView(), account.get().getString(ResourceIds4.destroy_account));

        RegisterScreenWizardPhone phone = AccountJobsSupport.next(account.get(), RegisterScreenWizardPhone.class);
        // The account screen is paused and stopped, as it would be once the wizard covers it; it
        // is restarted and resumed before the final check.
        account.pause().stop();
        Spinner countries = phone.findViewById(ResourceIds2.country_code);
        assertTrue(countries.isShown());
        // There is no break, so the last entry whose ISO code matches "us", in any case, stays
        // selected.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("us".equalsIgnoreCase(((CountryDialCodes.CountryCode) countries.getItemAtPosition(i)).getIsoCode())) {
                countries.setSelection(i);
            }
        }
        SignInSupport.type(phone.findViewById(ResourceIds2.phone), "(555) 123-4567");
        SignInSupport.tap(phone.findViewById(ResourceIds2.submit));
        assertTrue(SignInSupport.waitFor(() -> !server.getOutbox().isEmpty()));
        // The texted message is split on spaces; the test uses word 1 as the normalized number and
        // word 2 as the code.
        String[] text = server.getOutbox().get(0).split(" ");
        RegisterScreenWizardConfirmPhone confirm = AccountJobsSupport.next(phone, RegisterScreenWizardConfirmPhone.class);

        EditText code = confirm.findViewById(ResourceIds2.regPhoneField);
        // Any six digits other than the real code: if the server sent 000000 the test types
        // 000001, otherwise 000000, so the first attempt is always wrong.
        SignInSupport.type(code, text[2].equals("000000") ? "000001" : "000000");
        SignInSupport.tap(confirm.findViewById(ResourceIds2.regNext));
        // The server's refusal, not the progress shown while it is asked
        String refused = ThemeResources2.getInstance().getString2(ResourceIds4.confirmPhoneFailed);
        assertTrue(SignInSupport.waitFor(() -> {
            Dialog d = AccountJobsSupport.latestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return d != null && d.isShowing() && message != null && refused.contentEquals(message.getText());
        }));
        // A refused code keeps the confirm screen open for another try.
        assertTrue(!confirm.isFinishing());
        // The refusal is closed with its positive button before the real code is typed into the
        // same field.
        SignInSupport.tap(((androidx.appcompat.app.AlertDialog) AccountJobsSupport.latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));

        SignInSupport.type(code, text[2]);
        SignInSupport.tap(confirm.findViewById(ResourceIds2.regNext));
        assertTrue(SignInSupport.waitFor(confirm::isFinishing));
        // With the US entry selected, "(555) 123-4567" is expected to reach the server as +1
        // followed by its ten digits.
        assertEquals("+15551234567", text[1]);

        // back on the account screen, the verified number is shown
        account.restart().resume();
        assertTrue(SignInSupport.waitFor(() -> "+15551234567".equals(String.valueOf(settings.findPreference("trillian_screen.phone").getSummary()))));
    }
}
