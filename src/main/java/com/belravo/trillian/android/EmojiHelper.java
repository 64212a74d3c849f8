/*
 * Finds where an emoji starting at a given char index ends, and builds on that to tell whether
 * text is only emoji, whether an emoji has a glyph in a paint, and whether the app's emoji store
 * has it. When the class loads, a prefix tree of code-point sequences is built from an asset file;
 * CheckForEmoji walks this tree and falls back to a fixed list of single code points. The other
 * public checks all go through CheckForEmoji. Indices count chars, so a surrogate pair takes two;
 * end indices are exclusive, and -1 means no emoji at that index.
 */
package com.belravo.trillian.android;

import android.text.TextUtils;

import androidx.core.graphics.PaintCompat;
import androidx.emoji2.text.EmojiCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public final class EmojiHelper
{
	/**
	 * Prefix tree: each level maps a code point to the next level's table, and a key 1 mapped to 1
	 * marks that the sequence ending at this level is a complete emoji; written only by the static
	 * block below.
	 */
	private static Hashtable<Integer, Object> emojiSeveralCodesMap_ = new Hashtable<Integer, Object>();

	/**
	 * Reads one emoji per line as whitespace-separated hexadecimal code points; for example the
	 * line "1F600 FE0F" creates the path 0x1F600 → 0xFE0F and puts the end marker in the last
	 * table.
	 */
	static
	{
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try
		{
			is = TrillianApplication.GetTrillianAppInstance().getResources().getAssets().open("emoji_unicode_list.txt");
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null)
			{
				// Blank lines are skipped.
				if (line.trim().length() > 0)
				{
					Hashtable<Integer, Object> htEmojiPartsMap = emojiSeveralCodesMap_;
					String[] codePoints = TextUtils.split(line, "\\s");
					for (int i = 0; i < codePoints.length; ++i)
					{
						// A token that is not valid hex throws, and the catch ends loading: lines
						// read so far stay in the tree, later ones are lost.
						int codePoint = Integer.parseInt(codePoints[i], 16);
						Hashtable<Integer, Object> htEmojiPartsMapNext = (Hashtable<Integer, Object>)htEmojiPartsMap.get(codePoint);
						if (htEmojiPartsMapNext == null)
						{
							htEmojiPartsMapNext = new Hashtable<Integer, Object>();
							htEmojiPartsMap.put(codePoint, htEmojiPartsMapNext);
						}
						htEmojiPartsMap = htEmojiPartsMapNext;
					}
					// Shared prefixes reuse existing nodes, so a short emoji and a longer one
					// starting with it can both be complete.
					htEmojiPartsMap.put(1, 1);
				}
			}
		}
		catch (Throwable t)
		{
		}
		finally
		{
			try
			{
				isr.close();
			}
			catch (Throwable exx)
			{
			}
			try
			{
				if (is != null)
					is.close();
			}
			catch (Throwable exx)
			{
			}
			try
			{
				if (br != null)
					br.close();
			}
			catch (Throwable exx)
			{
			}
		}
	}

	/**
	 * Compares emojiStrOfBase with the same number of leading chars of the other string, or with
	 * all of it when the other string is shorter, so anything after the base, such as a skin
	 * modifier, is ignored; null for either gives false.
	 */
	public static boolean IsEmojiEqualedIgnoringSkin(String emojiStrOfBase, String emojiStrWithMaybeSkin)
	{
		if (emojiStrWithMaybeSkin == null || emojiStrOfBase == null)
			return false;
		return Utils.strEqual(emojiStrWithMaybeSkin.substring(0, Math.min(emojiStrOfBase.length(), emojiStrWithMaybeSkin.length())), emojiStrOfBase);
	}

	/**
	 * Copies s, keeping each detected emoji that fontPaint can draw and writing "(emoji)" in place
	 * of any it cannot; other chars are copied one at a time. Returns the StringBuilder itself,
	 * and null for null input.
	 */
	public static CharSequence ReplaceAllUnsupportedEmojiWithTextReplacement(FontPaint fontPaint, CharSequence s)
	{
		if (s == null)
			return null;

		// The 20 extra chars of capacity leave room for some replacements, each of which is longer
		// than the emoji it replaces.
		StringBuilder sb = new StringBuilder(s.length() + 20);
		for (int i = 0; i < s.length();)
		{
			int emojiEnd = CheckForEmoji(s, i);
			if (emojiEnd < 0)
			{
				sb.append(s.charAt(i));
				++i;
				continue;
			}
			if (PaintCompat.hasGlyph(fontPaint, s.subSequence(i, emojiEnd).toString()))
				sb.append(s, i, emojiEnd);
			else
				sb.append("(emoji)");
			i = emojiEnd;
		}
		return sb;
	}

	/**
	 * Returns the emoji's end index only when the store has an animated entry for that range; any
	 * exception gives -1.
	 */
	public static int CheckForAnimatedEmoji(String s, int index)
	{
		try
		{
			int emojiEnd = CheckForEmoji(s, index);
			if (emojiEnd >= 0 && TrillianEmojiStore.GetInstance().ContainsAnimatedEmoticon(s, index, emojiEnd))
				return emojiEnd;
		}
		catch (Throwable t)
		{
		}
		return -1;
	}

	/**
	 * Like CheckForAnimatedEmoji, but when no emoji starts at index it also tries a text emoticon
	 * from Images.IsEmoticon, whose matched pattern length gives the end; either range must have a
	 * static entry in the store.
	 */
	public static int CheckForStaticEmoji(String s, int index)
	{
		try
		{
			int emojiEnd = CheckForEmoji(s, index);
			if (emojiEnd < 0)
			{
				Images.Emoticon emoticon = Images.IsEmoticon(s, index);
				if (emoticon != null)
					emojiEnd = index + emoticon.patterns[emoticon.foundPatternIndex].length();
			}
			if (emojiEnd >= 0 && TrillianEmojiStore.GetInstance().ContainsStaticEmoticon(s, index, emojiEnd))
				return emojiEnd;
		}
		catch (Throwable t)
		{
		}
		return -1;
	}

	/**
	 * Single entry point for the checks in this class; it uses the prefix-tree method, not
	 * EmojiCompat.
	 */
	public static int CheckForEmoji(CharSequence s, int index)
	{
		return CheckForEmoji_OldWay(s, index);
	}

	/**
	 * Returns the end of the longest complete tree sequence at index, otherwise index plus the
	 * first code point's length if that code point is in the fixed list, otherwise -1.
	 */
	public static int CheckForEmoji_OldWay(CharSequence s, int index)
	{
		if (s == null || index < 0 || index >= s.length() || index >= s.length())
			return -1;

		int firstCodePoint = Character.codePointAt(s, index);
		int firstCodePointLen = Character.charCount(firstCodePoint);
		boolean emoji = false;
		int emojiEnd = index;
		// Entry node for the first code point; when it is absent, only the fixed list can still
		// match.
		Hashtable<Integer, Object> htEmojiPartsMap = (Hashtable<Integer, Object>)emojiSeveralCodesMap_.get(firstCodePoint);
		if (htEmojiPartsMap != null)
		{
			emoji = htEmojiPartsMap.containsKey(1);

			int pos;
			// Greedy walk: the tree is followed while the next code point has a child, and emoji
			// reflects only the last node reached.
			for (pos = index + firstCodePointLen; pos < s.length(); )
			{
				int codePoint = Character.codePointAt(s, pos);
				int codePointLen = Character.charCount(codePoint);
				Hashtable<Integer, Object> htNextEmojiPartsMap = (Hashtable<Integer, Object>)htEmojiPartsMap.get(codePoint);
				if (htNextEmojiPartsMap == null)
					break;
				pos += codePointLen;
				htEmojiPartsMap = htNextEmojiPartsMap;
				emoji = htEmojiPartsMap.containsKey(1);
			}
			// With sequences A and A B C in the tree, the text A B D stops at node B, which has no
			// marker, so emoji stays false and the shorter match A is not taken; the fixed list
			// below then decides.
			if (emoji) // Only if really terminated with termination code (otherwise, we couldn't stated about its validity and end index).
				emojiEnd = pos;
		}
		// Single code points, written in decimal, that count as emoji without a complete tree
		// sequence; such a match always spans exactly one code point.
		if (!emoji && (firstCodePoint == 169 || firstCodePoint == 174 || firstCodePoint == 8252 || firstCodePoint == 8265 || firstCodePoint == 8482 || firstCodePoint == 8505 || (firstCodePoint >= 8596 && firstCodePoint <= 8601) || (firstCodePoint >= 8617 && firstCodePoint <= 8618) || (firstCodePoint >= 8986 && firstCodePoint <= 8987) || firstCodePoint == 9000 || firstCodePoint == 9167 || (firstCodePoint >= 9193 && firstCodePoint <= 9203) || (firstCodePoint >= 9208 && firstCodePoint <= 9210) || firstCodePoint == 9410 || (firstCodePoint >= 9642 && firstCodePoint <= 9643) || firstCodePoint == 9654 || firstCodePoint == 9664 || (firstCodePoint >= 9723 && firstCodePoint <= 9726) || (firstCodePoint >= 9728 && firstCodePoint <= 9732) || firstCodePoint == 9742 || firstCodePoint == 9745 || (firstCodePoint >= 9748 && firstCodePoint <= 9749) || firstCodePoint == 9752 || firstCodePoint == 9757 || firstCodePoint == 9760 || (firstCodePoint >= 9762 && firstCodePoint <= 9763) || firstCodePoint == 9766 || firstCodePoint == 9770 || (firstCodePoint >= 9774 && firstCodePoint <= 9775) || (firstCodePoint >= 9784 && firstCodePoint <= 9786) || firstCodePoint == 9792 || firstCodePoint == 9794 || (firstCodePoint >= 9800 && firstCodePoint <= 9811) || (firstCodePoint >= 9823 && firstCodePoint <= 9824) || firstCodePoint == 9827 || (firstCodePoint >= 9829 && firstCodePoint <= 9830) || firstCodePoint == 9832 || firstCodePoint == 9851 || (firstCodePoint >= 9854 && firstCodePoint <= 9855) || (firstCodePoint >= 9874 && firstCodePoint <= 9879) || firstCodePoint == 9881 || (firstCodePoint >= 9883 && firstCodePoint <= 9884) || (firstCodePoint >= 9888 && firstCodePoint <= 9889) || firstCodePoint == 9895 || (firstCodePoint >= 9898 && firstCodePoint <= 9899) || (firstCodePoint >= 9904 && firstCodePoint <= 9905) || (firstCodePoint >= 9917 && firstCodePoint <= 9918) || (firstCodePoint >= 9924 && firstCodePoint <= 9925) || firstCodePoint == 9928 || (firstCodePoint >= 9934 && firstCodePoint <= 9935) || firstCodePoint == 9937 || (firstCodePoint >= 9939 && firstCodePoint <= 9940) || (firstCodePoint >= 9961 && firstCodePoint <= 9962) || (firstCodePoint >= 9968 && firstCodePoint <= 9973) || (firstCodePoint >= 9975 && firstCodePoint <= 9978) || firstCodePoint == 9981 || firstCodePoint == 9986 || firstCodePoint == 9989 || (firstCodePoint >= 9992 && firstCodePoint <= 9997) || firstCodePoint == 9999 || firstCodePoint == 10002 || firstCodePoint == 10004 || firstCodePoint == 10006 || firstCodePoint == 10013 || firstCodePoint == 10017 || firstCodePoint == 10024 || (firstCodePoint >= 10035 && firstCodePoint <= 10036) || firstCodePoint == 10052 || firstCodePoint == 10055 || firstCodePoint == 10060 || firstCodePoint == 10062 || (firstCodePoint >= 10067 && firstCodePoint <= 10069) || firstCodePoint == 10071 || (firstCodePoint >= 10083 && firstCodePoint <= 10084) || (firstCodePoint >= 10133 && firstCodePoint <= 10135) || firstCodePoint == 10145 || firstCodePoint == 10160 || firstCodePoint == 10175 || (firstCodePoint >= 10548 && firstCodePoint <= 10549) || (firstCodePoint >= 11013 && firstCodePoint <= 11015) || (firstCodePoint >= 11035 && firstCodePoint <= 11036) || firstCodePoint == 11088 || firstCodePoint == 11093 || firstCodePoint == 12336 || firstCodePoint == 12349 || firstCodePoint == 12951 || firstCodePoint == 12953 || firstCodePoint == 126980 || firstCodePoint == 127183 || (firstCodePoint >= 127344 && firstCodePoint <= 127345) || (firstCodePoint >= 127358 && firstCodePoint <= 127359) || firstCodePoint == 127374 || (firstCodePoint >= 127377 && firstCodePoint <= 127386) || (firstCodePoint >= 127489 && firstCodePoint <= 127490) || firstCodePoint == 127514 || firstCodePoint == 127535 || (firstCodePoint >= 127538 && firstCodePoint <= 127546) || (firstCodePoint >= 127568 && firstCodePoint <= 127569) || (firstCodePoint >= 127744 && firstCodePoint <= 127777) || (firstCodePoint >= 127780 && firstCodePoint <= 127891) || (firstCodePoint >= 127894 && firstCodePoint <= 127895) || (firstCodePoint >= 127897 && firstCodePoint <= 127899) || (firstCodePoint >= 127902 && firstCodePoint <= 127984) || (firstCodePoint >= 127987 && firstCodePoint <= 127989) || (firstCodePoint >= 127991 && firstCodePoint <= 128253) || (firstCodePoint >= 128255 && firstCodePoint <= 128317) || (firstCodePoint >= 128329 && firstCodePoint <= 128334) || (firstCodePoint >= 128336 && firstCodePoint <= 128359) || (firstCodePoint >= 128367 && firstCodePoint <= 128368) || (firstCodePoint >= 128371 && firstCodePoint <= 128378) || firstCodePoint == 128391 || (firstCodePoint >= 128394 && firstCodePoint <= 128397) || firstCodePoint == 128400 || (firstCodePoint >= 128405 && firstCodePoint <= 128406) || (firstCodePoint >= 128420 && firstCodePoint <= 128421) || firstCodePoint == 128424 || (firstCodePoint >= 128433 && firstCodePoint <= 128434) || firstCodePoint == 128444 || (firstCodePoint >= 128450 && firstCodePoint <= 128452) || (firstCodePoint >= 128465 && firstCodePoint <= 128467) || (firstCodePoint >= 128476 && firstCodePoint <= 128478) || firstCodePoint == 128481 || firstCodePoint == 128483 || firstCodePoint == 128488 || firstCodePoint == 128495 || firstCodePoint == 128499 || (firstCodePoint >= 128506 && firstCodePoint <= 128591) || (firstCodePoint >= 128640 && firstCodePoint <= 128709) || (firstCodePoint >= 128715 && firstCodePoint <= 128722) || (firstCodePoint >= 128725 && firstCodePoint <= 128727) || (firstCodePoint >= 128732 && firstCodePoint <= 128741) || firstCodePoint == 128745 || (firstCodePoint >= 128747 && firstCodePoint <= 128748) || firstCodePoint == 128752 || (firstCodePoint >= 128755 && firstCodePoint <= 128764) || (firstCodePoint >= 128992 && firstCodePoint <= 129003) || firstCodePoint == 129008 || (firstCodePoint >= 129292 && firstCodePoint <= 129338) || (firstCodePoint >= 129340 && firstCodePoint <= 129349) || (firstCodePoint >= 129351 && firstCodePoint <= 129535) || (firstCodePoint >= 129648 && firstCodePoint <= 129660) || (firstCodePoint >= 129664 && firstCodePoint <= 129672) || (firstCodePoint >= 129680 && firstCodePoint <= 129725) || (firstCodePoint >= 129727 && firstCodePoint <= 129733) || (firstCodePoint >= 129742 && firstCodePoint <= 129755) || (firstCodePoint >= 129760 && firstCodePoint <= 129768) || (firstCodePoint >= 129776 && firstCodePoint <= 129784)))
		{
			emojiEnd = index + firstCodePointLen;
			emoji = true;
		}
		return (emoji ? emojiEnd : -1);
	}

	/**
	 * Alternative based on EmojiCompat: a match counts only when the emoji found around index
	 * starts exactly at index. EmojiCompat.get() requires EmojiCompat to have been initialized.
	 */
	public static int CheckForEmoji_NewWay(CharSequence s, int index)
	{
		if (s == null || index < 0 || index >= s.length())
			return -1;
		int emojiStart = EmojiCompat.get().getEmojiStart(s, index);
		return (emojiStart >= 0 && emojiStart == index) ? EmojiCompat.get().getEmojiEnd(s, index) : -1;
	}

	/**
	 * Returns how many emoji s holds when it consists only of emoji (plus space chars if
	 * emojiSpacesAllowed), or 0 when any other char appears or the count exceeds maxSize. With two
	 * emoji and a space between them, maxSize 3 gives 2 and maxSize 1 gives 0. Null, empty or
	 * all-space input gives 0.
	 */
	public static int IsContainsOnlyEmojiChars(CharSequence s, int maxSize, boolean emojiSpacesAllowed)
	{
		if (s == null)
			return 0;

		int count = 0;
		for (int i = 0; i < s.length();)
		{
			if (emojiSpacesAllowed)
			{
				if (Character.isSpaceChar(s.charAt(i)))
				{
					// Spaces between emoji are skipped and not counted.
					++i;
					continue;
				}
			}
			int next = CheckForEmoji(s, i);
			if (next < 0)
				return 0;
			i = next;
			++count;
			if (count > maxSize)
				return 0;
		}
		return count;
	}

	public static String ReplaceTrillianEmoticonsWithEmoji(String text)
	{
		return text;
	}
}
