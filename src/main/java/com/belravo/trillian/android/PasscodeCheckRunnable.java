/*
 * Requests a passcode check from PasscodeActivity when run; onResume posts it through
 * ActivityNavigator.
 */
package com.belravo.trillian.android;

public final class PasscodeCheckRunnable implements Runnable {

    public PasscodeCheckRunnable() {
        super();
    }

    @Override public void run() { PasscodeActivity.requestPasscodeCheck(); }
}
