/*
 * Completes one pending history message that loadMoreHistory adds to the window. When the message
 * id is non-negative, it spends one of the history's remaining loads. It then posts to the main
 * thread the same refresh, scroll snapshot and layout unlock that loadMoreHistory runs after
 * adding items.
 */
package com.belravo.trillian.android;

import android.os.Handler;
import android.os.Looper;

class LoadMoreCallback implements MessageWindows.MessageWindow.IdCallback {
	final MessageWindowHistoryActivity activity;
	final MessageWindowHistoryActivity.ContactHistory history;
	final boolean hasItemsBeyond;
	
	LoadMoreCallback(MessageWindowHistoryActivity a, MessageWindowHistoryActivity.ContactHistory h, boolean hasMore) {
		activity = a;
		history = h;
		hasItemsBeyond = hasMore;
	}
	
	@Override
	public void onResult(int messageId) {
		if(messageId >= 0) {
			history.remainingLoads--;
			new Handler(Looper.getMainLooper()).post(() -> {
				activity.messageWindow.getMessageList().refreshAllItems();
				activity.messageWindow.setReadMarker(activity.messageWindow.getReadMarker());
				activity.savedScrollHeight = activity.messagesView.getHeight();
				activity.savedScrollOffset = activity.scrollView.getScrollY();
				activity.loadingHistory = true;
				activity.messagesView.unlockLayout();
				activity.messageList.refreshViewAsync();
				// Only a list that had no items beyond its first before the load reports its
				// history as loaded.
				if(!hasItemsBeyond) {
					MessageWindows.getInstance().onHistoryLoaded(activity.messageWindow);
				}
			});
		}
	}
}
