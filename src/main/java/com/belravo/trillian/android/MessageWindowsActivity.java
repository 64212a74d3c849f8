package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;


/**
 * The chat screen (an ActivityBase, which hands Back to the pane's compose bar first). It shows one chat window at a time as a MessageWindowHistoryActivity pane and
 * switches panes when another window is selected. An intent names the window by its id
 * (putWindowId); notifications, the launcher (imto: links) and the share screens open it that way.
 */
public class MessageWindowsActivity extends ActivityBase {

	static final String EXTRA_WINDOW_ID = "com.belravo.trillian.android.MessageWindowsActivity.windowId";
	static final String EXTRA_THREAD_INDEX = "com.belravo.trillian.android.MessageWindowsActivity.threadIndex";

	/** The screen in front, and the pane it shows. */
	private static MessageWindowsActivity activeScreen;
	private static MessageWindowActivity currentPane;
	/** A window selected while no screen was there to show it. */
	private static int pendingWindowId = 0;

	private FrameLayout paneContainer;

	public static void putWindowId(Intent intent, int windowId) {
		intent.putExtra(EXTRA_WINDOW_ID, windowId);
	}

	public static boolean hasWindowId(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_WINDOW_ID);
	}

	public static int getWindowId(Intent intent) {
		return intent != null ? intent.getIntExtra(EXTRA_WINDOW_ID, 0) : 0;
	}

	/** The reply thread a notification action targets, or -1. */
	public static int getThreadIndex(Intent intent) {
		return intent != null ? intent.getIntExtra(EXTRA_THREAD_INDEX, -1) : -1;
	}

	/** An intent that opens a chat window (a notification's or one handed on by the launcher). */
	public static boolean isMessageWindowIntent(Intent intent) {
		return hasWindowId(intent);
	}

	/** The pane of the chat screen in front, or null when no chat is on screen. */
	public static MessageWindowActivity GetCurrentMessageWindowActivity() {
		return activeScreen != null ? currentPane : null;
	}

	public static MessageWindowActivity getActiveWindow() {
		return GetCurrentMessageWindowActivity();
	}

	public static MessageWindowActivity getCurrentWindow() {
		return GetCurrentMessageWindowActivity();
	}

	public static MessageWindowActivity getLatestInstance() {
		return GetCurrentMessageWindowActivity();
	}

	public static MessageWindowActivity getInstance() {
		return GetCurrentMessageWindowActivity();
	}

	/** Opens the chat screen on the window the intent names. */
	public static void openFromIntent(Intent intent) {
		if (!hasWindowId(intent)) {
			return;
		}
		MessageWindows.MessageWindow w = MessageWindows.getInstance().findWindowById(getWindowId(intent), 1);
		if (w != null) {
			openWindow(TrillianApplication.getInstance().getAppContext(), w);
		}
	}

	/** Shows a window in the chat screen if one is up; otherwise the next chat screen starts on it. */
	public static void selectWindow(int windowId) {
		if (activeScreen != null) {
			activeScreen.showWindow(windowId);
		} else {
			pendingWindowId = windowId;
		}
	}

	/** Starts (or brings forward) the chat screen on a window. */
	public static boolean openWindow(Context context, MessageWindows.MessageWindow w) {
		if (context == null || w == null) {
			return false;
		}
		Intent intent = new Intent(context, MessageWindowsActivity.class);
		putWindowId(intent, w.getWindowId());
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paneContainer = new FrameLayout(this);
		paneContainer.setId(View.generateViewId());
		setContentView(paneContainer);
		int windowId = hasWindowId(getIntent()) ? getWindowId(getIntent()) : pendingWindowId;
		pendingWindowId = 0;
		if (!showWindow(windowId)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (hasWindowId(intent)) {
			showWindow(getWindowId(intent));
		}
	}

	/** Puts the window's pane on screen; false when no such window exists. */
	boolean showWindow(int windowId) {
		MessageWindows.MessageWindow w = MessageWindows.getInstance().findWindowById(windowId, 1);
		if (w == null) {
			return false;
		}
		if (currentPane != null && currentPane.messageWindow == w && currentPane.isAdded()) {
			return true;
		}
		MessageWindowActivity pane = MessageWindowActivity.newInstance(new MessageWindowHistoryActivity(), windowId);
		getSupportFragmentManager().beginTransaction().replace(paneContainer.getId(), pane).commitNowAllowingStateLoss();
		currentPane = pane;
		w.activate();
		setTitle(w.getTitle());
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeScreen = this;
		if (pendingWindowId != 0) {
			showWindow(pendingWindowId);
			pendingWindowId = 0;
		}
	}

	@Override
	protected void onPause() {
		if (activeScreen == this) {
			activeScreen = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (currentPane != null && currentPane.getActivity() == this) {
			currentPane = null;
		}
		super.onDestroy();
	}
}
