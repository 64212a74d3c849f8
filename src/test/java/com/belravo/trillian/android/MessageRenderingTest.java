/*
 * Drives a chat window opened by RenderTestSupport.open, feeding it messages through receive or
 * straight through the window's message list, then draws the list to a bitmap so the checks can
 * cover pixels as well as element layout. setUp opens a chat for each test and tearDown closes it.
 * The helpers read an item's elements through its content layout's cursor, find a word, count
 * elements by type, and find the columns drawn between two rows. The tests cover laid-out markup,
 * a tap on a link starting a view intent, mentions, an inline picture, a media-server file, where
 * action lines and own messages sit, reaction chips, and a one-line preview beside a plain-text
 * notification.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rendering jobs, each through the chat window's message list as the window builds it
 * (RenderTestSupport), with text measured and drawn for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageRenderingTest {

	private RenderTestSupport chat;

	@Before
	public void setUp() throws Exception {
		chat = RenderTestSupport.open();
	}

	@After
	public void tearDown() {
		chat.close();
	}

	private static List<BoxContainer.ContainerElement> elements(ChatMessageItem item) {
		List<BoxContainer.ContainerElement> list = new ArrayList<>();
		BoxContainer.Cursor cursor = item.getContentLayout().GetCursor();
		for (int i = 0; i < cursor.GetElementsCount(); i++) {
			list.add(cursor.GetElementAtIndex(i));
		}
		return list;
	}

	private static MessageContainer.TextElement word(ChatMessageItem item, String text) {
		for (BoxContainer.ContainerElement e : elements(item)) {
			if (e instanceof MessageContainer.TextElement && ((MessageContainer.TextElement) e).textBlock_.toString().equals(text)) {
				return (MessageContainer.TextElement) e;
			}
		}
		throw new AssertionError("no element " + text);
	}

	/**
	 * isInstance counts subclasses too, unlike an exact class match.
	 */
	private static int count(ChatMessageItem item, Class<?> type) {
		int n = 0;
		for (BoxContainer.ContainerElement e : elements(item)) {
			if (type.isInstance(e)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void aMessagesHtmlIsLaidOutAndDrawnInABubble() throws Exception {
		// As used here, drawnRows gives the top and bottom drawn rows, with a negative top when
		// nothing is drawn.
		int[] before = RenderTestSupport.drawnRows(chat.draw());
		ChatMessageItem item = chat.receive("Hello <b>bold</b> <i>it</i> :)<br>see <a href=\"https://trillian.im/\">our site</a> \uD83D\uDE00");

		// Tags are dropped, the <br> reads as a space, and :) stays in the text even though it is
		// drawn as an emoticon.
		assertEquals("Hello bold it :) see our site \uD83D\uDE00", item.getText());
		assertEquals(FontPaint.FS_Bold, word(item, "bold").font_.getFontStyle());
		assertEquals(FontPaint.FS_Italic, word(item, "it").font_.getFontStyle());
		// Only the link's label is underlined.
		assertEquals(FontPaint.FS_Underlined, word(item, "site").font_.getFontStyle());
		assertEquals(1, count(item, MessageContainer.EmoticonElement.class));
		assertEquals(1, count(item, MessageContainer.LineBreakElement.class));
		assertTrue("the line break starts a second line", word(item, "see").y_ > word(item, "Hello").y_);

		Bitmap screen = chat.draw();
		int[] rows = RenderTestSupport.drawnRows(screen);
		// The new bubble is the last one drawn, so its top is the bottom drawn row minus its
		// content height.
		int bubbleTop = rows[1] - item.getContentLayout().GetContentHeight();
		// Either nothing was drawn before, or the drawn span grew by the new bubble.
		assertTrue("the bubble is drawn under what was there", rows[1] > 0 && (before[0] < 0 || rows[1] - rows[0] > before[1] - before[0]));
		// the link is underlined in the bubble's second line
		assertNotNull(RenderTestSupport.underline(screen, bubbleTop, rows[1]));
	}

	@Test
	public void tappingALinkInABubbleOpensIt() throws Exception {
		chat.receive("read https://example.com/page first");
		Bitmap screen = chat.draw();
		// The whole screen is searched; the point found lies on the link's underline.
		Point link = RenderTestSupport.underline(screen, 0, screen.getHeight() - 1);
		assertNotNull("the link is drawn underlined", link);

		// The tap lands 5 px above the underline, on the link's letters.
		chat.tap(new Point(link.x, link.y - 5));

		// The tap must have started an activity, which Robolectric records instead of launching.
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/page", opened.getDataString());
	}

	@Test
	public void mentionsImagesAndMediaShowInTheirOwnElements() throws Exception {
		// Registers carol so @Carol can match; @all needs no participant.
		MessageWindows.getInstance().onServerParticipant(chat.window.getWindowId(), "carol@trillian.im", "Carol", false, true);
		ChatMessageItem mention = chat.receive("hi @Carol, and @all");
		assertEquals(2, count(mention, MessageContainer.MentionItemTextElement.class));

		// A 40 by 30 red picture, encoded as PNG, so the message carries real image bytes.
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// The IMG tag points at DATA by ID 1, and SIZE tells the parser how many raw PNG bytes
		// follow inside the markup.
		message.write(("<IMG SRC=\"photo.png\" ID=\"1\"><BINARY><DATA ID=\"1\" SIZE=\"" + png.size() + "\">").getBytes(StandardCharsets.UTF_8));
		message.write(png.toByteArray());
		message.write("</DATA></BINARY>".getBytes(StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		int[] position = new int[1];
		// The callback hands back the new item's position; the array lets the lambda store it.
		chat.window.addMessage(chat.peer, RenderTestSupport.ALICE, message.toByteArray(), true, false, now, 0L, 2, true, now, 0, true,
				(w, p) -> position[0] = p);
		ChatMessageItem image = chat.window.getMessageList().findItemById(position[0]);
		assertTrue(image.hasSingleAttachment());

		Bitmap screen = chat.draw();
		// More red pixels than the picture's own 40 × 30 = 1200 shows it was drawn at no less than
		// full size.
		assertTrue("the picture is drawn in its bubble", RenderTestSupport.pixels(screen, Color.RED) > 40 * 30);

		// a file on the media server: its own element, shown loading until its details arrive
		ChatMessageItem media = chat.receive("<MEDIA url=\"https://media.trillian.im/m/abc123/report.pdf\" fnd=\"report.pdf\">");
		// A MEDIA tag gives an element of its own, which has height before the file's details
		// arrive.
		assertTrue(media.hasAttachment());
		assertEquals(1, count(media, MessageContainer.MediaServerObjectElement.class));
		assertTrue(media.getContentLayout().GetContentHeight() > 0);
	}

	/** Leftmost and rightmost column drawn between two rows. */
	private static int[] drawnColumns(Bitmap screen, int from, int to) {
		// The pixel at the right edge, one row down, is taken as the background colour.
		int background = screen.getPixel(screen.getWidth() - 1, 1);
		// Starting at width and -1 means a range with nothing drawn comes back as [width, -1].
		int left = screen.getWidth(), right = -1;
		for (int y = from; y <= to; y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (screen.getPixel(x, y) != background) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		return new int[] { left, right };
	}

	@Test
	public void ownMessagesSitRightAndActionsInTheMiddle() throws Exception {
		// /me is replaced by the sender's name.
		ChatMessageItem action = chat.receive("/me waves");
		assertEquals(chat.peer + " waves", action.getText());
		Bitmap screen = chat.draw();
		int width = screen.getWidth();
		int[] bottom = RenderTestSupport.drawnRows(screen);
		int[] actionColumns = drawnColumns(screen, bottom[1] - action.getContentLayout().GetContentHeight() + 2, bottom[1]);
		// The middle of the drawn columns must lie within a tenth of the width of the screen's
		// centre.
		int middle = (actionColumns[0] + actionColumns[1]) / 2;
		assertTrue("an action line is centred", Math.abs(middle - width / 2) < width / 10);

		// as the composer adds what alice sends (NewMessageBar: type 8 until the server has it)
		MessageStore list = chat.window.getMessageList();
		byte[] data = "<b>on</b> my way".getBytes(StandardCharsets.UTF_8);
		// addMessage returns the item's id, which findItemById then resolves.
		ChatMessageItem own = list.findItemById(list.addMessage(data, data.length, 8, "Alice", null, null, System.currentTimeMillis(), 0L, 7L, 0L, 0, false));
		// Sort time now, so the item is expected as the bottom bubble read next.
		own.setSortTime(System.currentTimeMillis());
		screen = chat.draw();
		bottom = RenderTestSupport.drawnRows(screen);
		int[] ownColumns = drawnColumns(screen, bottom[1] - own.getContentLayout().GetContentHeight(), bottom[1]);
		// Own bubbles keep to the right: they end past 90% of the width and start past the middle.
		assertTrue("the bubble ends at the right edge", ownColumns[1] > width * 9 / 10);
		assertTrue("and starts right of the middle", ownColumns[0] > width / 2);
	}

	@Test
	public void reactionsShowUnderTheMessage() throws Exception {
		ChatMessageItem item = chat.receive("nice one");
		// Drawn twice to read the span before the reactions: bottom, then top.
		int bottomBefore = RenderTestSupport.drawnRows(chat.draw())[1];
		int topBefore = RenderTestSupport.drawnRows(chat.draw())[0];

		// as the history screen adds a message's reactions, then has the window re-lay it out
		long now = System.currentTimeMillis();
		item.addReaction("\uD83D\uDC4D", chat.peer, now);
		item.addReaction("\uD83D\uDC4D", "carol@trillian.im", now + 1);
		item.addReaction("\u2764\uFE0F", RenderTestSupport.ALICE, now + 2);
		// The window finds the item again by its messageTime and lays it out anew, chips included.
		MessageWindows.MessageWindow.refreshMessage(chat.window, item.messageTime);

		assertEquals("two rows of chips: one per emoji", 2, item.getReactionCount());
		int[] rows = RenderTestSupport.drawnRows(chat.draw());
		// The drawn span must be taller than before.
		assertTrue("the list grew by the chips' row", bottomBefore - topBefore < rows[1] - rows[0]);
	}

	@Test
	public void aLongMessageIsCutToALineForAPreviewAndNotifiedAsPlainText() throws Exception {
		StyledTextPaint paint = new StyledTextPaint(30f, Color.BLACK, 0);
		String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
		byte[] data = ("<b>" + text + "</b>").getBytes(StandardCharsets.UTF_8);
		// built as the notification builds its message: the raw bytes in an item of the window
		ChatMessageItem preview = new ChatMessageItem(null, data, data.length, 0, 0, paint, paint, 200, 0, paint, false, chat.window, chat.peer, 0L);
		// The height of a single word gives the height of one line.
		int oneLine = new ChatMessageItem(null, "one".getBytes(StandardCharsets.UTF_8), 3, 0, 0, paint, paint, 200, 0, paint, false, chat.window,
				chat.peer, 0L).getContentLayout().GetContentHeight();
		// The full message needs more than three lines.
		assertTrue(preview.getContentLayout().GetContentHeight() > 3 * oneLine);

		// a one-line preview, as a type 11 item makes its content (MessageContainer.MakeOneLineMessage)
		preview.applyFitWidth(paint, 1);

		// After fitting to one line the height is that of exactly one line, and some element ends
		// in "...".
		assertEquals(oneLine, preview.getContentLayout().GetContentHeight());
		boolean ellipsis = false;
		for (BoxContainer.ContainerElement e : elements(preview)) {
			ellipsis |= e instanceof MessageContainer.TextElement && ((MessageContainer.TextElement) e).textBlock_.toString().endsWith("...");
		}
		assertTrue(ellipsis);

		// The notification gets the same raw bold markup.
		TrillianNotificationManager.postQuickNotification(chat.window, data, chat.peer, true, false, false, false);
		// The notification is posted asynchronously, so pending work runs before it is read.
		RenderTestSupport.idle();
		android.app.NotificationManager notifications = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification posted = Shadows.shadowOf(notifications).getAllNotifications().get(0);
		// The notification's text has the tags removed and nothing cut, unlike the one-line
		// preview.
		assertEquals(text, posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
	}
}
