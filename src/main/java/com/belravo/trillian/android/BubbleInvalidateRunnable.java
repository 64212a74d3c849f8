/*
 * Second step of a bubble refresh, posted by BubbleRefreshRunnable: it reads that runnable's
 * bubble and flag, re-lays out only when asked, then invalidates.
 */
package com.belravo.trillian.android;

//==============================
class BubbleInvalidateRunnable
	implements Runnable
//==============================
{
	final BubbleRefreshRunnable refresher;
	//----------------------------------------------------------------------------------------------------
	BubbleInvalidateRunnable(BubbleRefreshRunnable refresher)
	//----------------------------------------------------------------------------------------------------
	{
		this.refresher = refresher;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void run()
	//----------------------------------------------------------------------------------------------------
	{
		// Each view call has its own catch, so a failing requestLayout still lets invalidate run,
		// and nothing thrown escapes run.
		if(refresher.refreshLayout)
		{
			try { refresher.bubble.requestLayout(); }
			catch(Throwable e) {}
		}
		try { refresher.bubble.invalidate(); }
		catch(Throwable e) {}
	}
}
