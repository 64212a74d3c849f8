package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Emoticons typed in a message (":)", "(lol)") are shown as the emoticon's picture between the text. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonTest
{
	private static List<Object> elements(String text)
	{
		MessageContainer mc = new MessageContainer(true);   // as a bubble of the chat makes it
		mc.SetMaxLineWidth(1000000);
		mc.InsertString(text, new FontPaint(30f, Color.BLACK, Typeface.NORMAL), 0, false);
		List<Object> out = new ArrayList<>();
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
		assertTrue(e.get(2) instanceof MessageContainer.EmoticonElement);
		assertNotNull(Images.GetEmoticon(":)").GetBitmap());
		assertTrue(e.get(0) instanceof MessageContainer.TextElement);
	}

	@Test
	public void patternsAreFoundWhereTheyStand()
	{
		assertSame(Images.GetEmoticon(":-)"), Images.IsEmoticon("ok :-) ok", 3));
		assertNull(Images.IsEmoticon("ok :-) ok", 2));
		// the first emoticon of the table that matches wins: ":))" starts with a smile
		assertSame(Images.GetEmoticon(":)"), Images.IsEmoticon("ha :))", 3));
		assertNull(Images.GetEmoticon("no such"));
	}
}
