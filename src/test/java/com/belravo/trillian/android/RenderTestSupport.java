package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belravo.trillian.stubs.SessionServer;

import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The rendering jobs' set-up: alice signed in to the session server stand-in, her chat window with
 * a peer, and its message list shown the way the chat window shows it
 * (MessageWindowActivity: a MessagesView in a ScrollAnimator, attached to the window's
 * MessageStore). Messages arrive through the window as the server's messages do.
 */
final class RenderTestSupport {

	static final String ALICE = "alice@trillian.im";
	private static int peers;
	static final String PASSWORD = "correct horse";

	final SessionServer server;
	/** Who alice chats with: a new user for each run, so each run has a window of its own. */
	final String peer;
	final MessageWindows.MessageWindow window;
	final Activity host;
	final MessagesView view;

	private RenderTestSupport(SessionServer server, String peer, MessageWindows.MessageWindow window, Activity host, MessagesView view) {
		this.server = server;
		this.peer = peer;
		this.window = window;
		this.host = host;
		this.view = view;
	}

	static RenderTestSupport open() throws Exception {
		SessionServer server = new SessionServer();
		server.addAccount(ALICE, PASSWORD);
		String peer = "bob" + (++peers) + "@trillian.im";
		server.addAccount(peer, PASSWORD);
		SignInSupport.pointAppAt(server, true);
		// As the sign-in screen does: the account is stored, then the session starts
		if (AstraAccountsStorage.getInstance().findAccount(ALICE) == null) {
			AstraAccountsStorage.getInstance().addAccount(ALICE, ALICE, PASSWORD, null, false, true, false);
		}
		TrillianApplication.getInstance().startLogin(ALICE, PASSWORD, null, null, false, false, null);
		if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && server.isReady(ALICE))) {
			// Right after the previous run's session was cancelled a sign-in now and then does not
			// start (the sign-in part's to look at); the user would try again
			TrillianApplication.getInstance().startLogin(ALICE, PASSWORD, null, null, false, false, null);
			if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && server.isReady(ALICE))) {
				throw new AssertionError("alice's session is not ready");
			}
		}
		ContactList.Contact bob = new ContactList.Contact("ASTRA", peer, "ASTRA", "Bob", "online", null, null);
		// the window the contact's chat opens (the list does not wait for the server to open it)
		MessageWindows.MessageWindow window = MessageWindows.getInstance().createWindow(bob, true);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// As MessageWindowActivity.onCreateView/onActivityCreated build and attach the list
		LinearLayout root = new LinearLayout(host);
		root.setOrientation(LinearLayout.VERTICAL);
		MessagesView.ScrollAnimator scroll = new MessagesView.ScrollAnimator(host, null);
		MessagesView view = new MessagesView(host, null);
		scroll.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		host.setContentView(root);
		window.getMessageList().attachView(view, null, false);
		idle();
		return new RenderTestSupport(server, peer, window, host, view);
	}

	void close() {
		window.getMessageList().detachView(view);
		TrillianAPI.GetInstance().CancelAstraLogin();
		server.close();
	}

	/** A message from the peer arrives in the window (as MessageWindowHistoryActivity.queueIncomingMessage adds it); its item once laid out. */
	ChatMessageItem receive(String html) throws Exception {
		long now = System.currentTimeMillis();
		int[] position = new int[1];
		window.addMessage(peer, ALICE, html.getBytes(StandardCharsets.UTF_8), true, false, now, 0L, 2, true, now, 0, true,
				(w, p) -> position[0] = p);
		idle();
		ChatMessageItem item = window.getMessageList().findItemById(position[0]);
		if (item == null) {
			throw new AssertionError("no item for " + html);
		}
		return item;
	}

	/** What the screen shows now. */
	Bitmap draw() {
		idle();
		ViewGroup root = (ViewGroup) host.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A tap on the message list at (x, y) of the screen, with the list's double-tap wait. */
	void tap(Point at) {
		int[] origin = new int[2];
		view.getLocationInWindow(origin);
		float x = at.x - origin[0];
		float y = at.y - origin[1];
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
	}

	/** How many pixels of the bitmap have exactly that colour. */
	static int pixels(Bitmap bitmap, int color) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	/** The first and last row (screen y) where the list draws anything other than its background. */
	static int[] drawnRows(Bitmap bitmap) {
		int background = bitmap.getPixel(bitmap.getWidth() - 1, 1);
		int first = -1, last = -1;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != background) {
					if (first < 0) {
						first = y;
					}
					last = y;
					break;
				}
			}
		}
		return new int[] { first, last };
	}

	/** The middle of the longest horizontal run of dark pixels (an underline: a link) between rows from and to. */
	static Point underline(Bitmap bitmap, int from, int to) {
		Point best = null;
		int bestLength = 0;
		for (int y = Math.max(0, from); y <= to && y < bitmap.getHeight(); y++) {
			int run = 0;
			for (int x = 0; x <= bitmap.getWidth(); x++) {
				boolean dark = x < bitmap.getWidth() && brightness(bitmap.getPixel(x, y)) < 160;
				if (dark) {
					run++;
				} else {
					if (run > bestLength) {
						bestLength = run;
						best = new Point(x - run / 2, y);
					}
					run = 0;
				}
			}
		}
		return bestLength >= 20 ? best : null;
	}

	/** The chat list's parser (as MessageStore runs it) writing html into a container max pixels wide. */
	static MessageContainer parse(String html, int max, MessageWindows.MessageWindow chat) {
		MessageContainer sink = new MessageContainer(true);
		sink.SetMaxLineWidth(max);
		byte[] data = html.getBytes(StandardCharsets.UTF_8);
		StyledTextPaint paint = new StyledTextPaint(30f, Color.BLACK, 0);
		new HtmlTextParser().parseWithSink(sink, chat, data, data.length, paint, paint, true, "ASTRA");
		return sink;
	}

	static int brightness(int color) {
		return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
