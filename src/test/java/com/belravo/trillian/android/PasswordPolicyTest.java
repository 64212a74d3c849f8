package com.belravo.trillian.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The domain's password policy as a new password is checked against it (the expired-password
 * change and the profile's password change): the policy bits and the minimum length the
 * account's settings carry, with 8 as the lowest minimum and 32 as the longest password.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyTest {

    private SessionServer server;

    @After
    public void tearDown() throws Exception {
        SignInSupport.end(server);
    }

    @Test
    public void policyBitsAndLengthsFromTheAccountSettings() throws Exception {
        // The settings are the signed-in account's: the policy is checked for the current account
        server = SignInSupport.startServer(true);
        SignInSupport.signIn(SignInSupport.PASSWORD);
        assertTrue(SignInSupport.waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        AstraAccountsStorage.AstraAccount account = AstraAccountsStorage.getInstance().getCurrentAccount();
        // the session's own settings come first (they replace the account's settings when they arrive)
        assertTrue(SignInSupport.waitFor(() -> account.hasSetting("trillian.tenor.key")));
        // 1 = an uppercase letter, 4 = a digit; a stored minimum of 6 still means 8.
        account.loadSettings("trillian.password.policy 5\ntrillian.password.minimum_length 6\n", 0);

        assertTrue(TrillianScreen.validatePasswordAgainstPolicy("Abcdefg1", account, false));
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("abcdefg1", account, false));
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("Abcdefgh", account, false));
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("Abcdef1", account, false));
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("A1" + "x".repeat(31), account, false));

        account.loadSettings("trillian.password.policy 8\ntrillian.password.minimum_length 12\n", 0);
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("abcdefghij!", account, false));
        assertTrue(TrillianScreen.validatePasswordAgainstPolicy("abcdefghijk!", account, false));
        assertFalse(TrillianScreen.validatePasswordAgainstPolicy("abcdefghijkl", account, false));
    }
}
