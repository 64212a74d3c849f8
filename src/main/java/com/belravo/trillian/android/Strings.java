/*
 * Exposes four signup and cancel string resource ids from R as named static int fields for other
 * classes to read.
 */
package com.belravo.trillian.android;

/** Named string ids, read from R. */
public final class Strings {
    public static int signupProgress = R.string.accounts_signup_progress;
    public static int cancel = R.string.accounts_cancel;
    public static int signupFailed = R.string.accounts_signup_failed;
    public static int signupResponseError = R.string.accounts_signup_response_error;
}
