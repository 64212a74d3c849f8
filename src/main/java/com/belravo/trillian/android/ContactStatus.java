/*
 * Maps emoticon text codes to icon resource ids, and maps messaging medium names to icon ids. A
 * fixed table of Emoticon entries holds each entry's accepted codes and icon ids. findEmoticonAt
 * matches a code at an offset in a buffer, and findEmoticon matches a whole string; both scan that
 * table in order. Both record which code matched in the shared entry's selectedIndex and return
 * that entry. Each entry decodes its bitmap lazily on the first getBitmap call, and the medium
 * table is built on first use, while the other smiley icon methods return fixed values.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

import java.util.Hashtable;

abstract public class ContactStatus {

	/**
	 * Maps medium name to an Integer icon id; stays null until the first getMediumTypeId call
	 * fills it with four entries.
	 */
	private static Hashtable mediumIcons = null;

	/**
	 * Both finders scan this table front to back and the first code that matches wins, so an
	 * entry's position decides which one is returned when codes overlap. Each row passes the
	 * codes, then the default and alternate icon ids and a category id; the last row uses the
	 * five-argument constructor, giving -1 for both static icons and adding an animated icon id.
	 */
	final private static Emoticon[] emoticonTable = {
		new Emoticon(new String[] {":-)",":)"},
		ResourceIds.resourceIdLowerI1, ResourceIds.resourceIdLowerJ1,ResourceIds4.resourceIdP6),
		new Emoticon(new String[] {":-D",":D","8-D"},
		ResourceIds.resourceIdLowerE0,ResourceIds.resourceIdLowerF0,ResourceIds4.resourceIdLowerN6),
		new Emoticon(new String[] {";-)",";)"},
		ResourceIds.resourceIdE1,ResourceIds.resourceIdF1,ResourceIds4.resourceIdLowerA7),
		new Emoticon(new String[] {">-D", ">:-D", "(grin)", "(GRIN)"},
		ResourceIds.resourceIdY,ResourceIds.resourceIdZ,ResourceIds4.resourceIdLowerK6),
		new Emoticon(new String[] {"LOL", "(lol)", "(LOL)", ":-))", ":))"},
		ResourceIds.resourceIdLowerS0,ResourceIds.resourceIdLowerT0,ResourceIds4.resourceIdLowerS6),
		new Emoticon(new String[] {"LMAO", "ROFL", "(rofl)", "(ROFL)", "(lmao)", "(LMAO)", "X-D", "x-D", "xD"},
		ResourceIds.resourceIdLowerQ0,ResourceIds.resourceIdLowerR0,ResourceIds4.resourceIdLowerR6),
		new Emoticon(new String[] {"8-o", "8-0", "8-O", "(eek)", "(EEK)", ":eek:"},
		ResourceIds.resourceIdLowerC1,ResourceIds.resourceIdLowerD1,ResourceIds4.resourceIdM6),
		new Emoticon(new String[] {":-(",":("},
		ResourceIds.resourceIdLowerA1,ResourceIds.resourceIdLowerB1,ResourceIds4.resourceIdL6),
		new Emoticon(new String[] {":'(",":'-(",":'<",":'-<"},
		ResourceIds.resourceIdG,ResourceIds.resourceIdH,ResourceIds4.resourceIdLowerA6),
		new Emoticon(new String[] {">-(", ">-(", ">:(", ">:-(", ">:(", "<:-("},
		ResourceIds.resourceIdLowerC0,ResourceIds.resourceIdLowerD0,ResourceIds4.resourceIdLowerM6),
		new Emoticon(new String[] {">-o", ">:-0", ">-0", ">-@", ">-O", ">:0"},
		ResourceIds.resourceIdLowerY1,ResourceIds.resourceIdLowerZ1,ResourceIds4.resourceIdX6),
		new Emoticon(new String[] {">:("},
		ResourceIds.resourceIdLowerI,ResourceIds.resourceIdLowerJ,ResourceIds4.resourceIdO5),
		new Emoticon(new String[] {"I-)"},
		ResourceIds.resourceIdI1,ResourceIds.resourceIdJ1,ResourceIds4.resourceIdLowerC7),
		new Emoticon(new String[] {"(tired)"},
		ResourceIds.resourceIdLowerG1,ResourceIds.resourceIdLowerH1,ResourceIds4.resourceIdO6),
		new Emoticon(new String[] {":|", ":-I", ":-|"},
		ResourceIds.resourceIdLowerI0,ResourceIds.resourceIdLowerJ0,ResourceIds4.resourceIdLowerP6),
		new Emoticon(new String[] {":-/"},
		ResourceIds.resourceIdLowerW1,ResourceIds.resourceIdLowerX1,ResourceIds4.resourceIdW6),
		new Emoticon(new String[] {":-S", ":S", ":-s", ":s"},
		ResourceIds.resourceIdG1,ResourceIds.resourceIdH1,ResourceIds4.resourceIdLowerB7),
		new Emoticon(new String[] {":?", ":-?", "(confused)", "(CONFUSED)"},
		ResourceIds.resourceIdC,ResourceIds.resourceIdD,ResourceIds4.resourceIdY5),
		new Emoticon(new String[] {"l:)", "l:-)", "l-)"},
		ResourceIds.resourceIdLowerU0,ResourceIds.resourceIdLowerV0,ResourceIds4.resourceIdLowerV6),
		new Emoticon(new String[] {";;)", ";;>"},
		ResourceIds.resourceIdS,ResourceIds.resourceIdT,ResourceIds4.resourceIdLowerH6),
		new Emoticon(new String[] {":-*"},
		ResourceIds.resourceIdLowerK0,ResourceIds.resourceIdLowerL0,ResourceIds4.resourceIdLowerQ6),
		new Emoticon(new String[] {":-9", ":9", ":-q", ":q", "(yum)", "(YUM)", "(yummy)", "(YUMMY)"},
		ResourceIds.resourceIdLowerO1,ResourceIds.resourceIdLowerP1,ResourceIds4.resourceIdS6),
		new Emoticon(new String[] {":-P", ":-p", ":P", ":p"},
		ResourceIds.resourceIdLowerU1,ResourceIds.resourceIdLowerV1,ResourceIds4.resourceIdV6),
		new Emoticon(new String[] {"(drool)", "(DROOL)"},
		ResourceIds.resourceIdM,ResourceIds.resourceIdN,ResourceIds4.resourceIdLowerE6),
		new Emoticon(new String[] {":-&", ":&"},
		ResourceIds.resourceIdLowerA0,ResourceIds.resourceIdLowerB0,ResourceIds4.resourceIdLowerL6),
		new Emoticon(new String[] {"(puke)", "(PUKE)"},
		ResourceIds.resourceIdO0,ResourceIds.resourceIdP0,ResourceIds4.resourceIdF6),
		new Emoticon(new String[] {"8-)", "B-)", "8)", "B)"},
		ResourceIds.resourceIdE,ResourceIds.resourceIdF,ResourceIds4.resourceIdZ5),
		new Emoticon(new String[] {":-\""},
		ResourceIds.resourceIdA1,ResourceIds.resourceIdB1,ResourceIds4.resourceIdY6),
		new Emoticon(new String[] {"I-'", "(rolleyes)", "(ROLLEYES)", ":rolleyes:", "8-|"},
		ResourceIds.resourceIdW0,ResourceIds.resourceIdX0,ResourceIds4.resourceIdJ6),
		new Emoticon(new String[] {":\">", ":-\">", "(blush)"},
		ResourceIds.resourceIdLowerM,ResourceIds.resourceIdLowerN,ResourceIds4.resourceIdQ5),
		new Emoticon(new String[] {":-<"},
		ResourceIds.resourceIdQ,ResourceIds.resourceIdR,ResourceIds4.resourceIdLowerG6),
		new Emoticon(new String[] {":-o", "=-o"},
		ResourceIds.resourceIdU,ResourceIds.resourceIdV,ResourceIds4.resourceIdLowerI6),
		new Emoticon(new String[] {"%-)", "(drunk)", "(DRUNK)"},
		ResourceIds.resourceIdO,ResourceIds.resourceIdP,ResourceIds4.resourceIdLowerF6),
		new Emoticon(new String[] {":-#"},
		ResourceIds.resourceIdLowerE1,ResourceIds.resourceIdLowerF1,ResourceIds4.resourceIdN6),
		new Emoticon(new String[] {"8-B", "(geek)", "(GEEK)", "B-B"},
		ResourceIds.resourceIdE0,ResourceIds.resourceIdF0,ResourceIds4.resourceIdA6),
		new Emoticon(new String[] {"(t)", "(T)"},
		ResourceIds.resourceIdG0,ResourceIds.resourceIdH0,ResourceIds4.resourceIdB6),
		new Emoticon(new String[] {"<:)", "<:-)"},
		ResourceIds.resourceIdI0,ResourceIds.resourceIdJ0,ResourceIds4.resourceIdC6),
		new Emoticon(new String[] {"O:)", "O:-)", "(a)", "(angel)"},
		ResourceIds.resourceIdLowerG,ResourceIds.resourceIdLowerH,ResourceIds4.resourceIdN5),
		new Emoticon(new String[] {"(devil)", "(devilh)", "(6)", "(DEVIL)"},
		ResourceIds.resourceIdI,ResourceIds.resourceIdJ,ResourceIds4.resourceIdLowerC6),
		new Emoticon(new String[] {"(y)", "(Y)", "(yes)", "(YES)"},
		ResourceIds.resourceIdLowerS1,ResourceIds.resourceIdLowerT1,ResourceIds4.resourceIdU6),
		new Emoticon(new String[] {"(n)", "(N)", "(no)", "(NO)"},
		ResourceIds.resourceIdLowerQ1,ResourceIds.resourceIdLowerR1,ResourceIds4.resourceIdT6),
		new Emoticon(new String[] {"(l)", "<3", "(L)"},
		ResourceIds.resourceIdLowerG0,ResourceIds.resourceIdLowerH0,ResourceIds4.resourceIdLowerO6),
		new Emoticon(new String[] {"(u)", "</3", "(U)"},
		ResourceIds.resourceIdLowerO,ResourceIds.resourceIdLowerP,ResourceIds4.resourceIdR5),
		new Emoticon(new String[] {"(k)", "(K)"},
		ResourceIds.resourceIdLowerO0,ResourceIds.resourceIdLowerP0,ResourceIds4.resourceIdLowerU6),
		new Emoticon(new String[] {"(f)", "(F)", "(flower)", "(FLOWER)", "@};-"},
		ResourceIds.resourceIdY0,ResourceIds.resourceIdZ0,ResourceIds4.resourceIdK6),
		new Emoticon(new String[] {"(w)", "(W)", "(wilt)", "(WILT)"},
		ResourceIds.resourceIdC1,ResourceIds.resourceIdD1,ResourceIds4.resourceIdZ6),
		new Emoticon(new String[] {"(*)"},
		ResourceIds.resourceIdLowerK1,ResourceIds.resourceIdLowerL1,ResourceIds4.resourceIdQ6),
		new Emoticon(new String[] {"(#)"},
		ResourceIds.resourceIdLowerM1,ResourceIds.resourceIdLowerN1,ResourceIds4.resourceIdR6),
		new Emoticon(new String[] {"(S)", "(s)"},
		ResourceIds.resourceIdLowerY0,ResourceIds.resourceIdLowerZ0,ResourceIds4.resourceIdLowerX6),
		new Emoticon(new String[] {"(@)", "(cat)", "(CAT)"},
		ResourceIds.resourceIdLowerU,ResourceIds.resourceIdLowerV,ResourceIds4.resourceIdU5),
		new Emoticon(new String[] {"(&)", "(dog)", "(DOG)"},
		ResourceIds.resourceIdK,ResourceIds.resourceIdL,ResourceIds4.resourceIdLowerD6),
		new Emoticon(new String[] {"(bunny)"},
		ResourceIds.resourceIdS0,ResourceIds.resourceIdT0,ResourceIds4.resourceIdH6),
		new Emoticon(new String[] {"(robot)","(ROBOT)","[..]","[:]"},
		ResourceIds.resourceIdU0,ResourceIds.resourceIdV0,ResourceIds4.resourceIdI6),
		new Emoticon(new String[] {"(g)", "(G)"},
		ResourceIds.resourceIdW,ResourceIds.resourceIdX,ResourceIds4.resourceIdLowerJ6),
		new Emoticon(new String[] {"(8)"},
		ResourceIds.resourceIdC0,ResourceIds.resourceIdD0,ResourceIds4.resourceIdLowerZ6),
		new Emoticon(new String[] {"(i)", "(I)"},
		ResourceIds.resourceIdLowerM0,ResourceIds.resourceIdLowerN0,ResourceIds4.resourceIdLowerT6),
		new Emoticon(new String[] {"(c)", "(C)", "(coffee)", "(COFFEE)"},
		ResourceIds.resourceIdA,ResourceIds.resourceIdB,ResourceIds4.resourceIdX5),
		new Emoticon(new String[] {"(b)", "(B)"},
		ResourceIds.resourceIdLowerK,ResourceIds.resourceIdLowerL,ResourceIds4.resourceIdP5),
		new Emoticon(new String[] {"(d)", "(D)"},
		ResourceIds.resourceIdLowerY,ResourceIds.resourceIdLowerZ,ResourceIds4.resourceIdW5),
		new Emoticon(new String[] {"(^)", "(cake)", "(CAKE)"},
		ResourceIds.resourceIdLowerQ,ResourceIds.resourceIdLowerR,ResourceIds4.resourceIdS5),
		new Emoticon(new String[] {"(pi)", "(PI)", "(pizza)", "(PIZZA)"},
		ResourceIds.resourceIdM0,ResourceIds.resourceIdN0,ResourceIds4.resourceIdE6),
		new Emoticon(new String[] {"(p)", "(P)"},
		ResourceIds.resourceIdLowerS,ResourceIds.resourceIdLowerT,ResourceIds4.resourceIdT5),
		new Emoticon(new String[] {"(mp)", "(mobile)", "(MOBILE)", "(MP)"},
		ResourceIds.resourceIdK0,ResourceIds.resourceIdL0,ResourceIds4.resourceIdD6),
		new Emoticon(new String[] {"(o)", "(O)", "(clock)", "(CLOCK)", "(wait)", "(WAIT)", "(idle)", "(IDLE)"},
		ResourceIds.resourceIdLowerW,ResourceIds.resourceIdLowerX,ResourceIds4.resourceIdV5),
		new Emoticon(new String[] {"(e)", "(E)"},
		ResourceIds.resourceIdLowerW0,ResourceIds.resourceIdLowerX0,ResourceIds4.resourceIdLowerW6),
		new Emoticon(new String[] {"(~)", "(film)", "(FILM)", "(movie)", "(MOVIE)"},
		ResourceIds.resourceIdA0,ResourceIds.resourceIdB0,ResourceIds4.resourceIdLowerY6),
		new Emoticon(new String[] {"(?)"},
		ResourceIds.resourceIdQ0,ResourceIds.resourceIdR0,ResourceIds4.resourceIdG6),
		new Emoticon(new String[] {"(dance)"},
		-1,-1,SharedResourceIds.resIdSecond,ResourceIds4.resourceIdLowerB6),
		};

	/**
	 * One emoticon: its accepted text codes, icon resource ids and category. Instances live only
	 * in emoticonTable and are shared by every lookup.
	 */
	public static final class Emoticon
	{
		/**
		 * Alternative spellings; index x lines up with codeLengths[x] and is what selectedIndex
		 * refers to.
		 */
		public String[] codes;
		/**
		 * Id decoded by getBitmap; a value of 0 or below means no static image, as for the last
		 * table row, which passes -1.
		 */
		public int iconId;
		/**
		 * Animated icon id, -1 when the entry is built through the four-argument constructor.
		 */
		public int iconIdAnim;
		public int iconIdAlt;
		public int categoryId;
		/**
		 * Index into codes of the code that the last successful findEmoticonAt or findEmoticon
		 * matched on this entry; every match overwrites it, so read it right after the lookup.
		 */
		public int selectedIndex;
		/**
		 * Lengths of codes, computed once in the constructor so findEmoticonAt need not call
		 * length() on each comparison.
		 */
		public int[] codeLengths;
		/**
		 * Lazily decoded image, null until getBitmap decodes one.
		 */
		private Bitmap bitmap;
		
		/**
		 * Decodes iconId through ThemeResources2 on the first call and caches the result. When
		 * iconId is not positive it returns null without decoding; if decoding yields null, the
		 * next call tries again because the cache check is bitmap == null.
		 */
		final public Bitmap getBitmap()
		{
			if(bitmap == null && iconId > 0)
			{
				bitmap = ThemeResources2.getInstance().decodeBitmap(iconId);
			}
			return bitmap;
		}
		
		/**
		 * Leaves the animated icon at -1 by delegating to the five-argument form.
		 */
		private Emoticon(String[] codes, int iconIdDefault, int iconIdAlternate, int categoryId) {
			this(codes, iconIdDefault, iconIdAlternate, -1, categoryId);
		}
		/**
		 * codes must be non-null with non-null elements, since each length is read here. For
		 * {":-)", ":)"} codeLengths becomes {3, 2}.
		 */
		private Emoticon(String[] codes, int iconIdDefault, int iconIdAlternate, int iconIdAnimated, int categoryId) {
			this.iconId = iconIdDefault;
			this.iconIdAlt = iconIdAlternate;
			this.iconIdAnim = iconIdAnimated;
			this.codes = codes;
			this.categoryId = categoryId;
			int len = codes.length;
			this.codeLengths = new int[len];
			for(int x=0; x<len; x++)
			{
				this.codeLengths[x] = this.codes[x].length();
			}
		}
	}

	/**
	 * Delegates with alternate set to false; since resolveSmileyStub returns -1 for every input,
	 * so does this.
	 */
	public static final int getSmileyId(String smiley, boolean isGroupchat) {
		return resolveSmileyStub(smiley, false, isGroupchat);
	}
	/**
	 * Ignores all three arguments and returns -1.
	 */
	public static final int resolveSmileyStub(String smiley, boolean alternate, boolean isGroupchat) {
		return -1;
	}
	public static final int getDefaultSmileyIcon()
	{
		return ResourceIds.resourceIdLowerV2;
	}
	
	/**
	 * Ignores icon and returns the same id for every input.
	 */
	public static final int getSmileyIconFor(String icon)
	{
		return ResourceIds.resourceIdE2;
	}
	
	public static final int getDefaultIcon()
	{
		return getDefaultSmileyIcon();
	}

	public static final int getMediumTypeId(String medium) {
		// Built on the first call only; later calls reuse the filled table.
		if(mediumIcons == null)
		{
			mediumIcons = new Hashtable(10);
			mediumIcons.put("blank", Integer.valueOf(ResourceIds.resourceIdM1));
			mediumIcons.put("ASTRA", Integer.valueOf(ResourceIds.resourceIdL1));
			mediumIcons.put("JABBER", Integer.valueOf(ResourceIds.resourceIdN1));
			mediumIcons.put("OLARK", Integer.valueOf(ResourceIds.resourceIdO1));
		}
		Integer id = null;
		try {
			// Lookup is exact and case-sensitive: "JABBER" gives its id, "jabber" gives null. A
			// null medium makes Hashtable.get throw NullPointerException, which is caught and
			// logged here.
			id = (Integer)mediumIcons.get(medium);
		} catch(Throwable thw) {
			LogFile.GetInstance().Write("Images.GetHelperMediumIcon Exception: . Medium: "+medium+" What(): "+thw.toString());
		}
		// An unknown medium, and a null one after the caught exception, both yield -1.
		return id != null ? id.intValue() : -1;
	}

	/**
	 * Returns the first table entry that has a code starting exactly at offset in buffer, or null
	 * if none. Example: buffer "ok :D" at offset 3 fails both codes of the first entry, then ":-D"
	 * of the second, then matches ":D", so the second entry returns with selectedIndex 1.
	 */
	public static final Emoticon findEmoticonAt(String buffer, int offset)
	{
		for (int i = 0, n = emoticonTable.length; i < n; ++i) {
			Emoticon e = emoticonTable[i];
			for (int x = 0, l = e.codes.length; x < l; x++)
			{
				String smiley = e.codes[x];
				int length = e.codeLengths[x];
				// ignoreCase is false, so matching is case-sensitive; regionMatches returns false
				// rather than throwing when the code would run past the end of buffer or when
				// offset is negative, so callers can probe any offset. A null buffer throws.
				if(buffer.regionMatches(false, offset, smiley, 0, length))
				{
					e.selectedIndex = x;
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Whole-string match: ":)" returns the first entry with selectedIndex 1, while ":) " or "x:)"
	 * returns null. Table order decides which entry wins for a code listed in more than one entry.
	 */
	public static final Emoticon findEmoticon(String smiley) {
		if (smiley == null) return null;

		for (int i = 0, n = emoticonTable.length; i < n; ++i) {
			Emoticon e = emoticonTable[i];
			for (int x = 0, l = e.codes.length; x < l; x++)
			{
				// compareTo returning 0 means exact, case-sensitive equality.
				if (smiley.compareTo(e.codes[x]) == 0)
				{
					e.selectedIndex = x;
					return e;
				}
			}
		}

		return null;
	}
}
