/*
 * Checks that emoticon patterns and emoji in a message become picture elements of a
 * MessageContainer, and that those pictures are actually painted. bubble builds a container from
 * text the way a chat bubble does. elements flattens that container's cursor into an ordered list.
 * The tests then inspect element types, pixels rendered through Draw, and the pattern lookup of
 * Images called directly.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Emoticons typed in a message (":)", "(lol)") and emoji are shown as their pictures between the text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmoticonTest
{
	private static MessageContainer bubble(String text)
	{
		MessageContainer mc = new MessageContainer(true);   // as a bubble of the chat makes it
		// The width is far beyond any text used here, so the message is laid out without a line
		// limit getting in the way.
		mc.SetMaxLineWidth(1000000);
		mc.InsertString(text, new FontPaint(30f, Color.BLACK, Typeface.NORMAL), 0, false);
		return mc;
	}

	private static List<Object> elements(String text)
	{
		MessageContainer mc = bubble(text);
		List<Object> out = new ArrayList<>();
		// The cursor hands out elements only by index, so this copies them in the order they stand
		// in the text.
		for (int i = 0; i < mc.GetCursor().GetElementsCount(); i++)
			out.add(mc.GetCursor().GetElementAtIndex(i));
		return out;
	}

	@Test
	public void aMessagesEmoticonsBecomePictures()
	{
		List<Object> e = elements("hi :) and (lol)");
		int shown = 0;
		for (Object o : e)
			if (o instanceof MessageContainer.EmoticonElement)
				shown++;
		assertEquals(2, shown);
		// The positions are part of the check: text comes first and the ":)" picture sits at index
		// 2, so a change in how text is split into elements shows up here.
		assertTrue(e.get(2) instanceof MessageContainer.EmoticonElement);
		// An element alone is not enough; the picture looked up by its exact pattern text must
		// also have a bitmap.
		assertNotNull(Images.GetEmoticon(":)").GetBitmap());
		assertTrue(e.get(0) instanceof MessageContainer.TextElement);
	}

	@Test
	public void anEmojiIsDrawnAsItsPicture()
	{
		MessageContainer mc = bubble("hi \uD83D\uDE00 ok");   // U+1F600, a yellow disc in the emoji assets
		assertTrue(mc.GetCursor().GetElementAtIndex(2) instanceof MessageContainer.EmoticonElement);
		// Layout is recalculated from the first element before the size is read. Math.max(1, ...)
		// keeps createBitmap from getting a zero size, which it rejects.
		mc.GetCursor().RecalculateAtIndex(0);
		Bitmap drawn = Bitmap.createBitmap(Math.max(1, mc.GetContentWidth()), Math.max(1, mc.GetContentHeight()), Bitmap.Config.ARGB_8888);
		mc.Draw(new Canvas(drawn));
		int yellow = RenderTestSupport.pixels(drawn, 0xFFF5B400);
		assertTrue("the emoji's picture is drawn: " + yellow, yellow > 100);
	}

	@Test
	public void patternsAreFoundWhereTheyStand()
	{
		// IsEmoticon takes the text and an offset. At offset 3, where ":-)" begins, it returns the
		// very object GetEmoticon gives. At offset 2, the space, it returns null, so a match is
		// only tried at the given position.
		assertSame(Images.GetEmoticon(":-)"), Images.IsEmoticon("ok :-) ok", 3));
		assertNull(Images.IsEmoticon("ok :-) ok", 2));
		// the longest pattern that matches wins: ":))" is a laugh, not a smile and a stray paren
		assertSame(Images.GetEmoticon(":))"), Images.IsEmoticon("ha :))", 3));
		// Unknown pattern text gives null rather than a default picture.
		assertNull(Images.GetEmoticon("no such"));
	}
}
