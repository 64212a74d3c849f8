/*
 * Feeds gatekeeper and captcha replies into one reused parser and checks its getters, including
 * that a later Parse call drops fields an earlier reply set.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-up host's gatekeeper answer as the registration screens read it: success, a refusal
 * naming the field to ask again for, and the captcha request of the older screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterResponseParserTest {

    @Test
    public void successIsReadAndAFollowingRefusalResetsIt() {
        RegisterNewUserServerResponseParser parser = new RegisterNewUserServerResponseParser();
        parser.Parse("<gatekeeper><success/></gatekeeper>");
        assertTrue(parser.GetGateKeeperResult());

        // The same parser is parsed again, so the earlier success no longer holds, and the &amp;
        // entity in the message comes back as a plain ampersand.
        parser.Parse("<gatekeeper><failure ask=\"astra\">This name is taken &amp; reserved</failure></gatekeeper>");
        assertFalse(parser.GetGateKeeperResult());
        // The ask attribute becomes the failure code, which names the field the screen asks for
        // again.
        assertEquals("astra", parser.GetGateKeeperFailureCode());
        assertEquals("This name is taken & reserved", parser.GetGateKeeperFailureMessage());
    }

    @Test
    public void captchaRequestGivesModeChallengeAndImage() {
        RegisterNewUserServerResponseParser parser = new RegisterNewUserServerResponseParser();
        parser.Parse("<captcha mode=\"cs\"><challenge>c-42</challenge><img>https://captcha.example/i?c=c-42</img></captcha>");
        assertEquals("cs", parser.GetCaptchaType());
        assertEquals("c-42", parser.GetCSCaptchaChallenge());
        assertEquals("https://captcha.example/i?c=c-42", parser.GetCSCaptchaImageURL());
        // A captcha reply on its own is not a gatekeeper success.
        assertFalse(parser.GetGateKeeperResult());

        // A following gatekeeper reply clears the captcha mode and challenge.
        parser.Parse("<gatekeeper><success/></gatekeeper>");
        assertNull(parser.GetCaptchaType());
        assertNull(parser.GetCSCaptchaChallenge());
    }
}
