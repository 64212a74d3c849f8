/*
 * Parses message markup with RenderTestSupport.parse at a given width in pixels, optionally inside
 * a chat window, and inspects the elements of the resulting MessageContainer through its cursor.
 * The helpers copy the elements in cursor order, then select them by exact class or exact text.
 * Those selections back the checks on line breaks, font styles, entities, links and their targets,
 * mentions and emoticons. The last two tests work on a ChatMessageItem built from raw UTF-8 bytes,
 * checking how its reactions group and how fitting to a line count changes its height. The mention
 * test needs a window from the shared MessageWindows singleton with a participant registered on
 * it.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the rendering jobs rest on: the message parser's elements, line breaking, links, mentions, reactions, previews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageRenderingRulesTest {

	/**
	 * Elements are copied in the cursor's index order, which is the order the parser laid them
	 * out.
	 */
	private static List<BoxContainer.ContainerElement> elements(MessageContainer container) {
		List<BoxContainer.ContainerElement> list = new ArrayList<>();
		for (int i = 0; i < container.GetCursor().GetElementsCount(); i++) {
			list.add(container.GetCursor().GetElementAtIndex(i));
		}
		return list;
	}

	/** The texts of the elements of one kind, in order. */
	private static List<String> texts(MessageContainer container, Class<?> kind) {
		List<String> list = new ArrayList<>();
		for (BoxContainer.ContainerElement e : elements(container)) {
			// The class must match exactly, so link and mention elements are not counted among
			// plain TextElements; kind must be TextElement or a subclass, or the cast fails.
			if (e.getClass() == kind) {
				list.add(((MessageContainer.TextElement) e).textBlock_.toString());
			}
		}
		return list;
	}

	private static MessageWindows.MessageWindow window() {
		// A new ASTRA contact named Dave gives a window for the tests that need a message's
		// context.
		return MessageWindows.getInstance().createWindow(new ContactList.Contact("ASTRA", "dave@trillian.im", "ASTRA", "Dave", "online", null, null), false);
	}

	/**
	 * Returns the first text element whose text is exactly the one given, and fails the test when
	 * there is none.
	 */
	private static MessageContainer.TextElement find(MessageContainer container, String text) {
		for (BoxContainer.ContainerElement e : elements(container)) {
			if (e instanceof MessageContainer.TextElement && ((MessageContainer.TextElement) e).textBlock_.toString().equals(text)) {
				return (MessageContainer.TextElement) e;
			}
		}
		throw new AssertionError("no element " + text);
	}

	@Test
	public void linesBreakBetweenWordsWithinTheWidthAndAtBrAndNewlines() {
		// Ten words in a 200 px bubble must wrap onto several lines.
		MessageContainer c = RenderTestSupport.parse("alpha beta gamma delta epsilon zeta eta theta iota kappa", 200, null);
		List<Integer> rows = new ArrayList<>();
		for (BoxContainer.ContainerElement e : elements(c)) {
			assertTrue("a line is no wider than the bubble", e.lineWidth_ <= 200);
			// Each distinct y_ is one row, so the number of rows is the number of distinct values
			// collected.
			if (!rows.contains(e.y_)) {
				rows.add(e.y_);
			}
		}
		assertTrue(rows.size() >= 3);
		// words stay whole
		assertEquals(List.of("alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa"),
				texts(c, MessageContainer.TextElement.class).stream().filter(t -> !t.isBlank()).toList());

		// At 2000 px nothing wraps, so any new row must come from <br> or the newline.
		MessageContainer br = RenderTestSupport.parse("one<br>two\nthree", 2000, null);
		assertTrue(find(br, "two").y_ > find(br, "one").y_);
		assertTrue(find(br, "three").y_ > find(br, "two").y_);
	}

	@Test
	public void stylesAndEntitiesComeFromTheMarkup() {
		MessageContainer c = RenderTestSupport.parse("a <b>b <i>bi</i></b> <u>u</u> &lt;tag&gt; &amp; &#233;", 2000, null);
		// Styles are bit flags: <i> nested in <b> gives FS_Bold | FS_Italic, and text outside
		// every tag keeps FS_Normal.
		assertEquals(FontPaint.FS_Normal, find(c, "a").font_.getFontStyle());
		assertEquals(FontPaint.FS_Bold, find(c, "b").font_.getFontStyle());
		assertEquals(FontPaint.FS_Bold | FontPaint.FS_Italic, find(c, "bi").font_.getFontStyle());
		assertEquals(FontPaint.FS_Underlined, find(c, "u").font_.getFontStyle());
		// The snippet drops tags and decodes &lt;, &gt;, &amp; and the numeric &#233; into <, >, &
		// and é.
		assertEquals("a b bi u <tag> & \u00e9", c.GetTextSnippet(true));
	}

	@Test
	public void linksAreFoundByTheirSchemeAndEndAtASpaceOrQuote() {
		MessageContainer c = RenderTestSupport.parse("see http://a.org/x, https://b.org/y www.c.org \"https://d.org/z\" htp://no", 4000, null);
		List<String> links = texts(c, MessageContainer.URLLinkTextElement.class);
		assertEquals(List.of("http://a.org/x,", "https://b.org/y", "www.c.org", "https://d.org/z"), links);
		// The misspelled scheme ends up as the last plain text element.
		assertEquals("htp://no", texts(c, MessageContainer.TextElement.class).get(texts(c, MessageContainer.TextElement.class).size() - 1));

		// a link's text may differ from its target: a tap opens the href
		MessageContainer a = RenderTestSupport.parse("<a href=\"https://trillian.im/help\">the help</a>", 4000, null);
		// The label's words are separate elements, and each one carries the href as its URL.
		MessageContainer.URLLinkTextElement label = (MessageContainer.URLLinkTextElement) find(a, "help");
		assertEquals("https://trillian.im/help", label.GetURL());
		MessageContainer bare = RenderTestSupport.parse("go https://b.org/y now", 4000, null);
		// A bare link's URL is its own text.
		assertEquals("https://b.org/y", ((MessageContainer.URLLinkTextElement) find(bare, "https://b.org/y")).GetURL());
	}

	@Test
	public void mentionsMatchAParticipantOrAllAtTheStartOfAWord() {
		MessageWindows.MessageWindow window = window();
		// Carol becomes a participant of the window, so @carol has a name to match.
		MessageWindows.getInstance().onServerParticipant(window.getWindowId(), "carol@trillian.im", "Carol", false, true);

		// The cases: @carol and @ALL match despite their case, the colon and comma stay outside
		// them, mail@Carol is inside a word, and @nobody matches no participant.
		MessageContainer c = RenderTestSupport.parse("@carol: hi @ALL, mail@Carol @nobody", 4000, window);

		assertEquals(List.of("@carol", "@ALL"), texts(c, MessageContainer.MentionItemTextElement.class));
		assertTrue(c.ContainsMentionItems());
		// no participants to match: no mentions
		assertFalse(RenderTestSupport.parse("@carol hi", 4000, null).ContainsMentionItems());
	}

	@Test
	public void emoticonsBecomeImagesUntilALinkIsInTheMessage() {
		// Both :) and ;-) become emoticon images.
		MessageContainer c = RenderTestSupport.parse("hi :) there ;-)", 4000, null);
		long emoticons = elements(c).stream().filter(e -> e instanceof MessageContainer.EmoticonElement).count();
		assertEquals(2, emoticons);

		// With a link in the message no emoticon is made, and :) stays as the last plain text
		// element.
		MessageContainer linked = RenderTestSupport.parse("https://a.org :)", 4000, null);
		assertEquals(0, elements(linked).stream().filter(e -> e instanceof MessageContainer.EmoticonElement).count());
		assertEquals(":)", texts(linked, MessageContainer.TextElement.class).get(texts(linked, MessageContainer.TextElement.class).size() - 1));
	}

	@Test
	public void reactionsGroupByEmojiWithOneEntryPerAccount() {
		StyledTextPaint paint = new StyledTextPaint(30f, Color.BLACK, 0);
		byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
		// The item is built around the message's UTF-8 bytes and their length, in a 400 px layout
		// inside the window from window().
		ChatMessageItem item = new ChatMessageItem(null, data, data.length, 2, 0, paint, paint, 400, 0, paint, true, window(), "bob@trillian.im", 1000L);

		// The times 1 to 4 also name each reaction, which is how removeReaction finds them.
		item.addReaction("\uD83D\uDC4D", "bob@trillian.im", 1L);
		item.addReaction("\uD83D\uDC4D", "carol@trillian.im", 2L);
		item.addReaction("\uD83D\uDC4D", "bob@trillian.im", 3L);
		item.addReaction("\uD83D\uDE02", "carol@trillian.im", 4L);

		// Four reactions give two groups, thumbs-up and laughing.
		assertEquals("one group per emoji", 2, item.getReactionCount());
		assertTrue(item.getReactionsHeight() > 0);
		// bob's second thumbs-up renewed his entry (now at 3) instead of adding one
		assertNull(item.removeReaction(1L));
		assertEquals("bob@trillian.im", item.removeReaction(3L).account);
		assertEquals("carol's thumbs-up stays", 2, item.getReactionCount());
		// Removing carol's laughing reaction empties its group, which is then dropped.
		item.removeReaction(4L);
		assertEquals("an emptied group goes", 1, item.getReactionCount());
	}

	@Test
	public void aPreviewCutsOnlyWhatDoesNotFit() {
		StyledTextPaint paint = new StyledTextPaint(30f, Color.BLACK, 0);
		byte[] data = "short".getBytes(StandardCharsets.UTF_8);
		ChatMessageItem item = new ChatMessageItem(null, data, data.length, 2, 0, paint, paint, 400, 0, paint, true, window(), "bob@trillian.im", 1000L);
		// The height before fitting, for comparison.
		int height = item.getContentLayout().GetContentHeight();

		// The fit asks for one line; "short" already fits, so neither its text nor its height
		// changes.
		item.applyFitWidth(paint, 1);
		assertEquals("short", item.getText());
		assertEquals(height, item.getContentLayout().GetContentHeight());

		// no line count: nothing is cut
		MessageContainer c = RenderTestSupport.parse("alpha beta gamma delta epsilon zeta eta theta", 150, null);
		int full = c.GetContentHeight();
		c.MakeNLineMessage(paint, 0);
		assertEquals(full, c.GetContentHeight());
	}
}
