/*
 * Holds an unread bubble and a re-layout flag; when run it hands itself to ActivityQueue wrapped
 * in a BubbleInvalidateRunnable, which does the view work later.
 */
package com.belravo.trillian.android;

// Posts a Runnable that optionally re-layouts and then invalidates the unread bubble.
//==============================
class BubbleRefreshRunnable
	implements Runnable
//==============================
{
	final ContactListTreeHelper.UnreadBubble bubble;
	final boolean refreshLayout;
	//----------------------------------------------------------------------------------------------------
	BubbleRefreshRunnable(ContactListTreeHelper.UnreadBubble bubble, boolean refreshLayout)
	//----------------------------------------------------------------------------------------------------
	{
		this.bubble = bubble;
		this.refreshLayout = refreshLayout;
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void run()
	//----------------------------------------------------------------------------------------------------
	{
		// The wrapper keeps a reference to this object, so it reads both final fields only when
		// the posted work actually runs.
		ActivityQueue.getInstance().post(new BubbleInvalidateRunnable(this));
	}
}
