/*
 * Robolectric tests that drive the chat screen end to end against the in-process session server.
 * In each test, the server holds alice, bob and carol, a Peer signed in as bob polls in the
 * background, and the app is signed in as alice. A test opens a chat in one of four ways: tapping
 * bob's row, following an imto link, tapping a notification, or requesting a group window. It then
 * acts through views (typing, taps, touch events, long-press menus) and checks both sides: bob's
 * side through the events his Peer collected, and alice's side through the item and shows lookups
 * on her window's list. Replies come from other threads, so every check waits with waitFor, and
 * idle() drains the main looper so posted UI work has run before positions or texts are read.
 * tearDown takes down the screen, the peer and the server and clears the windows, so no state
 * carries into the next test.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.ChatTestSupport.*;
import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The chat window's jobs, alice in the app and bob at another client, both signed in to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

	/**
	 * A fresh server for each test; the history test also uses it to sign in a second Peer as
	 * alice.
	 */
	private SessionServer server;
	/**
	 * Bob's client; its poll thread fills the event list that await and windowWith read.
	 */
	private Peer bob;
	/**
	 * Set only when a test starts a chat screen; tearDown uses null to tell whether there is an
	 * activity to take down.
	 */
	private org.robolectric.android.controller.ActivityController<MessageWindowsActivity> chat;

	@Before
	public void setUp() throws Exception {
		// The order matters: the server exists and the app points at it before anyone signs in,
		// and bob's peer signs in before alice, so his session already exists when hers gets
		// ready.
		server = startServer();
		bob = new Peer(server, BOB);
		signInAlice();
	}

	@After
	public void tearDown() {
		// Tests that never start a chat screen leave chat null.
		if (chat != null) {
			// The screen goes through the end of its lifecycle before bob logs out and the server
			// closes.
			chat.pause().stop().destroy();
		}
		// close stops bob's polling loop and sends a logout, and it swallows any failure, so
		// tearDown always goes on to stop the server.
		bob.close();
		// stop cancels alice's login first and then closes the server.
		stop(server);
		// What signing off does: no window is left for the next run
		MessageWindows.getInstance().clearAllWindows(true);
	}

	/**
	 * Keeps the controller in the chat field so tearDown destroys it, and returns the activity.
	 */
	private MessageWindowsActivity openChatWithBob() throws Exception {
		chat = ChatTestSupport.openChatWithBob();
		return chat.get();
	}

	/** Alice types the text in the composer and taps send; bob gets it. */
	private void sendToBob(String text) throws Exception {
		SignInSupport.type((EditText) pane().inputPanel.findViewById(R.id.MessageWindowScreen_NewMessage), text);
		SignInSupport.tap(pane().inputPanel.findViewById(R.id.MessageWindowScreen_Button_Send));
		// await returns the first matching event, and events are never removed, so a second call
		// in the same test hands back the same earlier message.
		bob.await("message_receive");
	}

	private static MessageWindowActivity pane() {
		return MessageWindowsActivity.GetCurrentMessageWindowActivity();
	}

	@Test
	public void aContactTapOpensTheChat() throws Exception {
		// The shared helper has already checked the started intent and waited for the server to
		// open the window.
		MessageWindowsActivity screen = openChatWithBob();

		assertNotNull(pane());
		assertEquals(BOB, pane().messageWindow.getContact().getName());
		assertNotNull(pane().inputPanel);
		// The activity has not finished itself during setup.
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void textGoesBothWaysAndAnEmptyMessageIsNotSent() throws Exception {
		openChatWithBob();
		EditText box = pane().inputPanel.findViewById(R.id.MessageWindowScreen_NewMessage);
		View send = pane().inputPanel.findViewById(R.id.MessageWindowScreen_Button_Send);

		// The empty send comes first on purpose: await below takes bob's first message_receive, so
		// if the empty message were sent, it would be that event and the text check would fail.
		SignInSupport.type(box, "");
		send.performClick();
		SignInSupport.type(box, "hello bob");
		send.performClick();
		idle();

		// The first message bob gets is the text (the empty one was not sent)
		Map<String, String> got = bob.await("message_receive");
		// The message arrives wrapped in markup, so the check looks for the text between '>' and
		// '<' rather than for an equal string.
		assertTrue(got.get("message"), got.get("message").contains(">hello bob<"));
		assertEquals(ALICE, got.get("name"));

		// windowWith waits for the messagewindow_open that the server sent bob for his window with
		// alice, and reads its window id.
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("hi alice"));
		MessageWindows.MessageWindow w = pane().messageWindow;
		// shows scans the item ids 0 to 199 of alice's window for the exact text.
		assertTrue("alice sees bob's message", waitFor(() -> shows(w, "hi alice")));
	}

	/** Whether the whole bubble lies in the part of the list the screen shows. */
	private static boolean onScreen(ChatMessageItem item) {
		// The screen positions of the list and of the scroll view bring item.top, which is
		// relative to the list, into the same frame as the visible area, and getState() serves as
		// the bubble's height.
		int[] list = new int[2];
		int[] shown = new int[2];
		pane().messagesView.getLocationOnScreen(list);
		pane().scrollView.getLocationOnScreen(shown);
		int top = list[1] + item.top;
		// For example, with the list at screen y -400 after scrolling, the scroll view at 100 and
		// 600 high, an item at top 450 lands at 50, above 100, so it is off screen.
		return top >= shown[1] && top + item.getState() <= shown[1] + pane().scrollView.getHeight();
	}

	/** The user's finger goes down on the message list and moves by dy (down: towards older messages). */
	private static void drag(int dy) {
		View list = pane().scrollView;
		long t = android.os.SystemClock.uptimeMillis();
		// This centres the gesture on the view: with a height of 800 and dy 300, the finger goes
		// down at 250 and lifts at 550.
		int y = list.getHeight() / 2 - dy / 2;
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
		// Ten moves 50 ms apart, each a tenth of dy further; the last one, dy*10/10, lands exactly
		// on y+dy.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
		}
		// The finger rests 500 ms after the last move, at t+500, before it lifts.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, 100, y + dy, 0));
		// Runs the scroll work the touch events posted before the caller reads positions.
		idle();
	}

	@Test
	public void onAPhoneTheNewestMessageShowsAndADragBringsTheOlderOnes() throws Exception {
		openChatWithBob();
		MessageWindows.MessageWindow w = pane().messageWindow;
		// Bob opens his window with alice first, so windowWith has a messagewindow_open to find.
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		for (int i = 1; i <= 12; i++) {
			// Each windowWith call finds the same first event, so all twelve go to one window.
			bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=" + i + "&message=" + enc("line " + i));
		}
		assertTrue(waitFor(() -> shows(w, "line 12")));
		// Lets the layout and the scroll to the newest message run before onScreen reads
		// positions.
		idle();

		assertTrue("the newest message is on screen", onScreen(item(w, "line 12")));
		assertFalse("the oldest is above it", onScreen(item(w, "line 1")));
		drag(300);
		drag(300);
		assertTrue("a drag brings the oldest into view", onScreen(item(w, "line 1")));
		assertFalse(onScreen(item(w, "line 12")));
	}

	/** The launcher activity's start, signed in, on the given intent (waits for the application's start). */
	private InitialAppLoadingScreen launch(Intent intent) throws Exception {
		// setup runs the launcher's create, start and resume with the given intent.
		InitialAppLoadingScreen home = Robolectric.buildActivity(InitialAppLoadingScreen.class, intent).setup().get();
		// The chat screen is only looked for after the application reports it has finished
		// starting up.
		assertTrue(waitFor(() -> !TrillianApplication.getInstance().isStartingUp()));
		return home;
	}

	/** The chat screen the app started last, as Android would start it. */
	private MessageWindowsActivity startedChat() throws Exception {
		Intent[] started = new Intent[1];
		// Each waitFor poll moves the main looper's clock 100 ms on and then drains the queue of
		// started activities. It skips intents for other components, and intents with none, until
		// a chat screen's intent turns up.
		assertTrue("the chat screen is started", waitFor(() -> {
			// what the app posts for later (the launcher opens a notification's chat a second later) comes due
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (next != null && (next.getComponent() == null || !MessageWindowsActivity.class.getName().equals(next.getComponent().getClassName()))) {
				next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = next;
			return next != null;
		}));
		// Stored in chat so that tearDown destroys this screen too.
		chat = Robolectric.buildActivity(MessageWindowsActivity.class, started[0]).setup();
		return chat.get();
	}

	@Test
	public void anImtoLinkOpensTheChat() throws Exception {
		// The address is URL-encoded into the link's path, so its '@' reaches the app as %40.
		Intent link = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("imto://ASTRA/" + enc(BOB)));
		launch(link);

		startedChat();
		assertNotNull(pane());
		assertEquals(BOB, pane().messageWindow.getContact().getName());
		// A window starts with an id of its own and stops reporting it as fictional once the
		// server has opened it.
		assertTrue("the server opens the window", waitFor(() -> !pane().messageWindow.HasFictionalWindowID()));
	}

	@Test
	public void aMessageNotificationOpensTheChat() throws Exception {
		// Bob writes while alice has no chat screen open; the test expects a notification for the
		// message.
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("are you there"));
		android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertTrue("a notification is posted", waitFor(() -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty()));
		android.app.Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);

		// The notification's PendingIntent gives back the intent it wraps, which is launched as
		// the user's tap would launch it.
		Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		launch(tap);
		startedChat();
		assertEquals(BOB, pane().messageWindow.getContact().getName());
		// The message is waited for, not asserted at once, since the window's list may fill after
		// the screen has started.
		assertTrue(waitFor(() -> shows(pane().messageWindow, "are you there")));
	}

	@Test
	public void typingIsShownToTheOtherSide() throws Exception {
		openChatWithBob();
		EditText box = pane().inputPanel.findViewById(R.id.MessageWindowScreen_NewMessage);
		// Three characters and no send, so only the typing state can reach bob.
		SignInSupport.type(box, "hel");
		idle();

		// The key/value pairs narrow the match to a message_typing event with typing 1 from alice.
		bob.await("message_typing", "typing", "1", "name", ALICE);

		MessageWindows.MessageWindow w = pane().messageWindow;
		bob.command("c=messageTyping&window=" + bob.windowWith(ALICE) + "&typing=1");
		assertTrue("alice sees bob typing", waitFor(() -> w.hasTypingEntries() && w.getTypingSummary().contains("bob")));
		bob.command("c=messageTyping&window=" + bob.windowWith(ALICE) + "&typing=0");
		assertTrue(waitFor(() -> !w.hasTypingEntries()));
	}

	@Test
	public void aGroupChatWindowOpensWithItsMembersAndCarriesMessages() throws Exception {
		// Bob comes from the contact list when it holds him; carol's entry is built here with the
		// status Offline.
		java.util.Vector<ContactList.Contact> members = new java.util.Vector<>();
		members.add(ChatTestSupport.bob());
		members.add(new ContactList.Contact("ASTRA", CAROL, ALICE, CAROL, null, null, "Offline", null));
		// as the contacts screen does: no group window of these members yet, so the server is asked for one
		assertEquals(null, MessageWindows.getInstance().requestGroupWindow(members, true, null, null, null, null, null));
		MessageWindows.MessageWindow[] group = new MessageWindows.MessageWindow[1];
		// Each poll repeats the request with false and keeps the result; the wait ends once the
		// window the server opened is known for these members.
		assertTrue("the group window opens", waitFor(() -> (group[0] = MessageWindows.getInstance().requestGroupWindow(members, false, null, null, null, null, null)) != null));
		assertTrue(group[0].containsParticipant(BOB) && group[0].containsParticipant(CAROL));

		// show() is expected to start the chat screen, which startedChat then picks up.
		assertTrue(group[0].show());
		startedChat();
		// The very same window object, not an equal one.
		assertTrue(pane().messageWindow == group[0]);
		EditText box = pane().inputPanel.findViewById(R.id.MessageWindowScreen_NewMessage);
		SignInSupport.type(box, "hello all");
		pane().inputPanel.findViewById(R.id.MessageWindowScreen_Button_Send).performClick();
		idle();

		// The group window's contact name is the name that bob's messagewindow_open for the group
		// carries.
		String groupName = group[0].getContact().getName();
		// The name filter picks alice's message_receive.
		Map<String, String> got = bob.await("message_receive", "name", ALICE);
		assertTrue(got.get("message"), got.get("message").contains("hello all"));
		bob.command("c=messageSend&window=" + bob.windowWith(groupName) + "&id=2&message=" + enc("hi group"));
		assertTrue("alice sees bob's group message", waitFor(() -> shows(group[0], "hi group")));
	}

	/** The user long-presses the newest message (at the list's foot, on screen): its menu. */
	private static android.app.Dialog longPressNewest() {
		// The down event 5 pixels above the list's foot gives the list a touch position at the
		// newest bubble, since performLongClick carries no coordinates.
		View list = pane().messagesView;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 60, list.getHeight() - 5, 0));
		list.performLongClick();
		idle();
		// The menu is the latest dialog Robolectric recorded.
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	@Test
	public void aReactionFromTheMessageMenuReachesTheOtherSide() throws Exception {
		openChatWithBob();
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("react to me"));
		MessageWindows.MessageWindow w = pane().messageWindow;
		assertTrue(waitFor(() -> shows(w, "react to me")));
		// Taken before the menu opens, so that its messageTime can be compared with the reaction's
		// timestamp.
		ChatMessageItem item = item(w, "react to me");

		// the message's long-press menu: the quick reactions on top
		View thumbsUp = findText(longPressNewest().getWindow().getDecorView(), MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr[0]);
		// The quick-reaction view is found by the text of the first entry in the reactions array.
		thumbsUp.performClick();
		idle();

		Map<String, String> got = bob.await("message_attachmentAdd");
		assertEquals(MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr[0], got.get("value"));
		// The reaction names the message by the time stamped on alice's copy.
		assertEquals(String.valueOf(item.messageTime), got.get("timestamp"));
	}

	/** The user pulls the message list down at its top: the history screen's gesture for older messages. */
	private static void pullDown() {
		View list = pane().scrollView;
		long t = android.os.SystemClock.uptimeMillis();
		// Each move's time offset equals its y, so the pull goes from 100 to 200 in 10-pixel steps
		// and lifts at t+300.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 110; y <= 200; y += 10) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 100, 200, 0));
		idle();
	}

	@Test
	public void historyLoadsToTheOldestAndWhatComesNextShows() throws Exception {
		// alice's other device talked with bob before: the server keeps the chat, this device never saw it
		Peer aliceElsewhere = new Peer(server, ALICE);
		aliceElsewhere.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(BOB));
		String window = aliceElsewhere.windowWith(BOB);
		// Five more than one server page holds, so however the first page is cut, old 1 to old 5
		// cannot all come with it.
		int count = SessionServer.HISTORY_PAGE + 5;
		for (int i = 1; i <= count; i++) {
			aliceElsewhere.command("c=messageSend&window=" + window + "&id=" + i + "&message=" + enc("old " + i));
		}
		// This logs alice's other device out before the app opens the chat.
		aliceElsewhere.close();
		openChatWithBob();
		MessageWindows.MessageWindow w = pane().messageWindow;

		// The pull asks the server for the first page of history.
		pullDown();
		assertTrue("the newest message loads", waitFor(() -> shows(w, "old " + count)));
		assertFalse("older than the server's first page", shows(w, "old 1"));
		// the user drags down to the top, where the older ones load, and on to the oldest, the
		// screen drawn after each move as a phone draws it
		View list = pane().scrollView;
		View screen = pane().getActivity().getWindow().getDecorView();
		// One bitmap is reused for every frame; drawing the decor view into it runs the views'
		// draw pass, as a phone would after each move.
		android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		// At most six drags; the loop stops as soon as old 1 is loaded and wholly on screen.
		for (int drag = 0; drag < 6 && !(shows(w, "old 1") && onScreen(item(w, "old 1"))); drag++) {
			long t = android.os.SystemClock.uptimeMillis();
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
			// Fifteen moves of 20 pixels, from 40 to 320, with idle and a draw after each, so
			// loading and layout happen between moves.
			for (int y = 40; y <= 320; y += 20) {
				list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
				idle();
				screen.draw(new android.graphics.Canvas(frame));
			}
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, 100, 320, 0));
			// The wait's result is ignored: if a drag loads nothing, the next drag follows.
			waitFor(() -> shows(w, "old 1"), 3000, 25);
			screen.draw(new android.graphics.Canvas(frame));
		}
		assertTrue("the oldest is reached", shows(w, "old 1") && onScreen(item(w, "old 1")));

		// with the history loaded to its end, what bob writes next shows at once, in order
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("a fresh line from bob"));
		// A longer wait than usual for the first message after the history has loaded.
		assertTrue("the first new message shows", waitFor(() -> shows(w, "a fresh line from bob"), 20000, 25));
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=2&message=" + enc("and another from bob"));
		assertTrue(waitFor(() -> shows(w, "and another from bob")));
		idle();
		// A smaller top means higher in the list, so history sits above the new lines and they
		// keep their order.
		assertTrue("below the history", item(w, "old " + count).top < item(w, "a fresh line from bob").top);
		assertTrue(item(w, "a fresh line from bob").top < item(w, "and another from bob").top);
	}

	@Test
	public void aBuzzFromTheOtherSideVibratesThePhone() throws Exception {
		// the phone has been on for a while (the app vibrates at most once in three seconds)
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageBuzz&window=" + bob.windowWith(ALICE));

		android.os.Vibrator vibrator = (android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// The test expects one buzz to give a 750 ms vibration.
		assertTrue("the phone vibrates", waitFor(() -> Shadows.shadowOf(vibrator).getMilliseconds() == 750));
	}

	@Test
	public void aBuzzInTheChatOnScreenDoesNotVibrate() throws Exception {
		// The same clock advance as in the test above, so the open chat alone accounts for the
		// missing vibration.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		openChatWithBob();
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageBuzz&window=" + bob.windowWith(ALICE));
		// what bob sends after the buzz shows once the buzz has been taken
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("after the buzz"));
		assertTrue(waitFor(() -> shows(pane().messageWindow, "after the buzz")));

		android.os.Vibrator vibrator = (android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// Zero milliseconds: the vibrator was never asked to run.
		assertEquals(0, Shadows.shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void copyFromTheMessageMenuPutsItsTextOnTheClipboard() throws Exception {
		openChatWithBob();
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		// The message carries tags and an entity; the list and the clipboard are expected to hold
		// it as plain text with the entity decoded.
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("call me at <b>five</b> &amp; bring the key"));
		assertTrue(waitFor(() -> shows(pane().messageWindow, "call me at five & bring the key")));

		longPressNewest();
		AccountJobsSupport.pick(RuntimeEnvironment.getApplication().getString(ResourceIds4.ha));   // Copy
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// The first item of the primary clip holds the copied text.
		assertEquals("call me at five & bring the key", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void editingASentMessageShowsInOurListAndReachesTheOtherSide() throws Exception {
		openChatWithBob();
		sendToBob("frist draft");
		MessageWindows.MessageWindow w = pane().messageWindow;
		ChatMessageItem[] sent = new ChatMessageItem[1];
		// Waits until the item exists and its type has the value the test takes for a sent
		// message.
		assertTrue("the sent message is listed as sent", waitFor(() -> (sent[0] = ChatTestSupport.item(w, "frist draft")) != null && sent[0].getMessageType() == 1));

		// a long press on it: its menu offers the edit
		android.widget.ListView menu = ContactsTestSupport.descendant(longPressNewest().getWindow().getDecorView(), android.widget.ListView.class);
		String editTitle = RuntimeEnvironment.getApplication().getString(ResourceIds4.ka);
		int edit = 0;
		// Walks the menu's adapter until an item equals the Edit title; the index is left equal to
		// the count when none matches.
		while (edit < menu.getCount() && !editTitle.equals(menu.getAdapter().getItem(edit))) {
			edit++;
		}
		assertTrue("the menu offers Edit", edit < menu.getCount());
		// The click goes by position, with no row view.
		menu.performItemClick(null, edit, edit);
		idle();

		androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		SignInSupport.type(ContactsTestSupport.descendant(editor.getWindow().getDecorView(), EditText.class), "first draft");
		// The positive button confirms the corrected text.
		editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Map<String, String> got = bob.await("message_edit");
		assertEquals("first draft", got.get("message"));
		// The edit names the message by the time stamped on alice's copy, as the reaction does.
		assertEquals(String.valueOf(sent[0].messageTime), got.get("timestamp"));
		assertTrue("alice's own list shows the new text", shows(w, "first draft"));
		assertFalse(shows(w, "frist draft"));
	}

	@Test
	public void anEditFromTheOtherSideChangesTheMessage() throws Exception {
		openChatWithBob();
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc("see you tomorow"));
		MessageWindows.MessageWindow w = pane().messageWindow;
		assertTrue(waitFor(() -> shows(w, "see you tomorow")));

		// the edit names the message by the time the server stamped on it (alice's copy carries it)
		bob.command("c=messageEdit&window=" + bob.windowWith(ALICE) + "&timestamp=" + item(w, "see you tomorow").messageTime
				+ "&message=" + enc("see you tomorrow"));
		assertTrue("alice's list shows the new text", waitFor(() -> shows(w, "see you tomorrow")));
		assertFalse(shows(w, "see you tomorow"));
	}

	@Test
	public void aReactionFromTheOtherSideShowsOnTheMessage() throws Exception {
		openChatWithBob();
		sendToBob("lunch?");
		MessageWindows.MessageWindow w = pane().messageWindow;
		ChatMessageItem[] sent = new ChatMessageItem[1];
		assertTrue(waitFor(() -> (sent[0] = item(w, "lunch?")) != null));

		// bob's reaction names alice's message by the time her copy carries
		String thumbsUp = MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr[0];
		// The reaction carries the attachment type, the emoji and the timestamp of alice's copy.
		bob.command("c=messageAttachmentAdd&window=" + bob.windowWith(ALICE) + "&type=1&value=" + enc(thumbsUp) + "&timestamp=" + sent[0].messageTime);
		assertTrue("alice's bubble carries the reaction", waitFor(() -> sent[0].getReactionCount() == 1));
		// Removing bob's thumbs-up drops the count to zero, which shows that the one reaction was
		// bob's, with that emoji.
		sent[0].removeReactionsBy(BOB, thumbsUp);
		assertEquals("it is bob's thumbs-up", 0, sent[0].getReactionCount());
	}
}
