package com.belravo.trillian.android;

import android.app.Activity;

/** Periodically re-runs the passcode check while its objectValue activity is alive. */
public final class PasscodeWatchdog extends ArgRunnable
{
	public PasscodeWatchdog()
	{
		super(null);
	}

	@Override
	public void run() 
	{
		try
		{
			// Skip while the owner activity is in the background.
			if (!((PasscodeActivity) objectValue).isPaused())
			{
				// If the owner is in front, re-run the lock check; reschedule while it is not finishing.
				if (ActivityNavigator.instance.current() == objectValue)
				{
					try
					{
						PasscodeActivity.checkPasscodeActivity((Activity) objectValue);
					}
					finally
					{
						if (!((Activity) objectValue).isFinishing())
						{
							ActivityNavigator.instance.postDelayed(this, 100);
						}
					}
				}
				else
				{
					if (!((Activity) objectValue).isFinishing())
					{
						ActivityNavigator.instance.postDelayed(this, 100);
					}
				}
			}
		}
		catch (Throwable ex1)
		{
			ErrorLogger.log(ex1, new StringBuilder("::onPause: exception: "), "Trillian/UI");
		}
	}
};
