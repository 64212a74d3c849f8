package com.belravo.trillian.android;

/**
 * PasscodeRelaunchTask
 * <p>
 * Runnable posted by {@link PasscodeActivity#onDestroy()} that calls
 * {@link TrillianActivity#resetTaskState()} and
 * {@link ShortLoginScreen#refreshLoginScreen()}.
 */
public final class PasscodeRelaunchTask implements Runnable
{
    @Override
    public void run()
    {
        TrillianActivity.resetTaskState();
        ShortLoginScreen.refreshLoginScreen();
    }
}
