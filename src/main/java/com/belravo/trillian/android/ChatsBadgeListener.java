package com.belravo.trillian.android;

/** Keeps the home screen's chats badge in step with the chat windows' unread messages. */
final class ChatsBadgeListener implements MessageWindows.MessageWindowListener {
	private final HomeFragment fragment;

	ChatsBadgeListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	private void update() {
		ActivityNavigator.instance.post(new Runnable() {
			@Override
			public void run() {
				fragment.updateChatsTabBadge();
			}
		});
	}

	@Override
	public void onWindowCreate(MessageWindows.MessageWindow window) {
		update();
	}

	@Override
	public void onWindowRemove(MessageWindows.MessageWindow window) {
		update();
	}

	@Override
	public void onWindowRecieve(MessageWindows.MessageWindow window, boolean noalert) {
		update();
	}

	@Override
	public void onWindowRecieveBuzz(MessageWindows.MessageWindow window, boolean noalert) {
		update();
	}

	@Override
	public void onWindowUpdateContact(MessageWindows.MessageWindow window) {
		update();
	}
}
