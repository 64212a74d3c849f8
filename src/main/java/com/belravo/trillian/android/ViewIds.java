package com.belravo.trillian.android;

/** Named view ids, read from R. */
public final class ViewIds {
    public static int confirmationCode = R.id.confirmation_code;
    public static int submitConfirmationCode = R.id.submit_confirmation_code;
}
