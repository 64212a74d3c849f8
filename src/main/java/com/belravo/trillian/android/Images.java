/*
 * Holds a fixed, ordered table of emoticons, finds them in text, and hands out drawable resource
 * ids for avatars, status icons and helper-medium icons. IsEmoticon looks for the longest pattern
 * that starts at a given text position, while GetEmoticon needs the whole string to equal one
 * pattern. Both store the matched pattern's index in foundPatternIndex on the shared Emoticon
 * instance, so a caller should read that field right after the lookup. The helper-medium icon map
 * and the icon size are built on first use and kept in static fields. Each emoticon loads its
 * small bitmap on its first GetBitmap call and keeps it.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * Operations with Trillian image.
 */
public final class Images {

  /**
   * Returns the static table itself rather than a copy. Changing its entries or their order
   * changes what IsEmoticon and GetEmoticon return for every caller.
   */
  static public final Emoticon[] GetEmoticons() {
    return emoticons_;
  }

  /**
   * Checks whether an emoticon pattern starts at the given position of the string.
   *
   * @param str
   * @param position
   * @return {@link Emoticon} or null if no emoticon starts there.
   */
  static public final Emoticon IsEmoticon(final String str, final int position) {
    // str must be non-null, because the scan calls methods on it directly. Unlike GetEmoticon,
    // this method has no null check.
    int count = emoticons_.length;

    // The longest matching pattern wins. Among patterns of equal length, the first match in array
    // order wins, both across emoticons and across one emoticon's patterns. Reordering emoticons_
    // or its pattern lists changes which emoticon a given text resolves to.
    Emoticon best = null;
    // bestLength starts at 0, so any pattern of one or more characters can become the first
    // candidate. An empty pattern could never win, since 0 is not greater than 0.
    int bestIndex = -1;
    int bestLength = 0;
    for (int i = 0; i < count; ++i) {
      Emoticon e = emoticons_[i];
      int count1 = e.patterns.length;
      for (int j = 0; j < count1; ++j) {
        // regionMatches with ignoreCase false compares case-sensitively. It returns false instead
        // of throwing when the pattern would run past the end of str or when position is negative.
        // Example: for "x:-))" at position 1, Smile's ":-)" matches first with length 3. Later,
        // LOL's ":-))" with length 4 beats it, so LOL is returned with foundPatternIndex 3.
        if (e.patternsLength[j] > bestLength
            && str.regionMatches(false, position, e.patterns[j], 0, e.patternsLength[j])) {
          best = e;
          bestIndex = j;
          bestLength = e.patternsLength[j];
        }
      }
    }
    // foundPatternIndex is written only on a hit. When null is returned, every emoticon keeps the
    // index from its last successful lookup.
    if (best != null) {
      best.foundPatternIndex = bestIndex;
    }
    return best;
  }

  /**
   * Checks if the given char sequence is a string and returns an emoticon object. Checks on the pattern
   *  is allways for a char for char match.
   *
   * @param str
   * @return {@link Images.Emoticon} or null if it isn't an emoticon.
   */
  static public final Emoticon GetEmoticon(final String str) {
    // A null string is treated as no emoticon rather than throwing.
    if (str == null)
      return null;

    int count = emoticons_.length;
    for (int i = 0; i < count; ++i) {
      Emoticon e = emoticons_[i];
      int count1 = e.patterns.length;
      for (int j = 0; j < count1; ++j) {
        // compareTo returning 0 means the two strings are equal character for character, including
        // case. The first equal pattern in array order is returned. For example, ">:(" appears
        // under Grumpy before Angry, so it resolves to Grumpy.
        if (str.compareTo(e.patterns[j]) == 0) {
          e.foundPatternIndex = j;
          return e;
        }
      }
    }
    return null;
  }

  /**
   * @return The default avatar for subtabs.
   */
  final static public int GetSubBarDefaultTrillianBlankAvatar() {
    // Delegates to the launchpad avatar, so this method, GetContactTrillianBlankAvatar and
    // GetLaunchpadTrillianBlankAvatar all return the same drawable id.
    return GetLaunchpadTrillianBlankAvatar();
  }

  /**
   * @return icon-id of generic background avatar for contact in chat window.
   */
  final static public int GetContactTrillianBlankAvatar() {
    // Shares the same blank avatar drawable as the launchpad and sub-bar getters.
    return GetLaunchpadTrillianBlankAvatar();
  }

  /**
   * Retrives the default status icon for a contact.
   *
   * @param contactname
   * @param isMobileDevice
   * @return
   */
  final static public int GetContactStatusIcon(final String contactname,
                                               boolean isMobileDevice) {

    // Forwards with requestedForSubBar false. Since GetLaunchpadStatusIcon returns -1, so does
    // this method.
    return GetLaunchpadStatusIcon(contactname, false, isMobileDevice);
  }

  /**
   * Retrives the default status icon for an account.
   *
   * @param accountname
   * @return
   */
  final static public int GetAccountStatusIcon(final String accountname) {
    // Forwards as a non-mobile, non-sub-bar request, and so also yields -1.
    return GetLaunchpadStatusIcon(accountname, false, false);
  }

  /**
   * Returns the resid of the image corresponding to medium in helpers api. Used
   * for tabs etc.
   *
   * @param medium
   * @return Resource id or -1 if unknown medium asked.
   */
  final static public int GetHelperMediumIcon(final String medium) {
    // The map is built on the first call and reused afterwards. Keys are matched case-sensitively,
    // so "astra" finds nothing while "ASTRA" does.
    if (helperMediumIcons_ == null) {
      helperMediumIcons_ = new Hashtable<String, Integer>(10);
      helperMediumIcons_.put("blank", Integer.valueOf(R.drawable.hs_blank));
      helperMediumIcons_.put("ASTRA", Integer.valueOf(R.drawable.hs_astra));
      helperMediumIcons_.put("JABBER", Integer.valueOf(R.drawable.hs_jabber));
      helperMediumIcons_.put("OLARK", Integer.valueOf(R.drawable.hs_olark));
    }

    Integer value = null;
    // Hashtable.get throws NullPointerException for a null key. That is caught and logged here, so
    // a null medium ends up returning -1.
    try {
      value = helperMediumIcons_.get(medium);
    } catch (Throwable e) {
      LogFile.GetInstance().Write("Images.GetHelperMediumIcon Exception: . Medium: " + medium + " What(): " + e.toString());
    }

    // Any medium not among the four keys falls through to -1.
    if (value != null) {
      return value.intValue();
    }

    return -1;
  }

  /**
   * Returns the size in pixels of the icon returned by GetHelperMediumIcon.
   *
   * @param medium
   * @return Size in pixels.
   */
  final static public int GetHelperMediumIconSize(final String medium) {
    // A value of -1 means the size has not been measured yet. The first call decodes hs_astra,
    // keeps its pixel width and recycles that bitmap. The same width is then returned for every
    // medium.
    if (helperMediumIconSize_ < 0) {
      // Measured once from a sample helper icon.
      Bitmap b = ResourcesStuff.GetInstance().GetBitmap(R.drawable.hs_astra);
      helperMediumIconSize_ = b.getWidth();
      b.recycle();
    }

    return helperMediumIconSize_;
  }

  /**
   * Status icons are not provided.
   *
   * @return Always -1.
   */
  @SuppressWarnings("UnusedParameters")
  final static public int GetLaunchpadStatusIcon(final String accountName, final boolean requestedForSubBar,
                                                 final boolean isMobileDevice) {
    // Every caller gets -1, so the contact and account status getters never yield a drawable.
    return -1;
  }


  /**
   * @return Resource id of the blank trillian avatar.
   */
  public static final int GetLaunchpadTrillianBlankAvatar() {
    // The single blank-avatar drawable that the sub-bar and contact avatar getters also return.
    return R.drawable.launch_pad__blank_avatar;
  }

  /**
   * Returns the same online notification drawable whatever status name is passed.
   */
  @SuppressWarnings("UnusedParameters")
  static public final int GetNotificationOngoingIconResourceId(String statusName) {
    return R.drawable.notification_online;
  }

  /**
   * Emoticon class
   */
  public static final class Emoticon {
    /**
     * Index into patterns of the pattern most recently matched for this emoticon by IsEmoticon or
     * GetEmoticon. It is 0 before any match. Instances live in the static table, so every caller
     * shares this field.
     */
    public int foundPatternIndex;

    /**
     * For emoticons with no raw resource: bmpRawResId becomes -1.
     */
    private Emoticon(final String[] patterns, final int bmpResId, final int bmpLargeResId, final int displayNameResourceId) {
      this(patterns, bmpResId, bmpLargeResId, -1, displayNameResourceId);
    }

    /**
     * @param patterns
     * @param bmpResId
     * @param bmpLargeResId
     * @param bmpRawResId   	The resid of the raw resource if one available, -1 otherwise.
     * @param displayNameResourceId
     */
    private Emoticon(final String[] patterns, final int bmpResId, final int bmpLargeResId, final int bmpRawResId, final int displayNameResourceId) {
      // The patterns array is stored by reference, not copied. Every element must be non-null,
      // because its length is read below.
      this.bmpResId = bmpResId;
      this.bmpLargeResId = bmpLargeResId;

      this.bmpRawResId = bmpRawResId;
      this.patterns = patterns;
      this.displayNameResourceId = displayNameResourceId;

      //Precalculate length of the patterns for speed:
      //These are used by IsEmoticon().
      final int count = patterns.length;
      // patternsLength runs parallel to patterns: patternsLength[i] equals patterns[i].length().
      // If patterns is changed later, the lengths go stale and IsEmoticon compares the wrong
      // spans.
      this.patternsLength = new int[count];
      for (int i = 0; i < count; ++i) {
        // For example, ":-)" stores 3 and ":)" stores 2.
        this.patternsLength[i] = this.patterns[i].length();
      }

    }


    /**
     * Loads the small bitmap on the first call and caches it in bmp. Later calls return the same
     * Bitmap object.
     */
    public final Bitmap GetBitmap() {
      // The bmpResId > 0 guard skips entries built with -1, such as the raw-only "(dance)"
      // emoticon, so GetBitmap returns null for them on every call.
      if (this.bmp == null && this.bmpResId > 0)
        this.bmp = ResourcesStuff.GetInstance().GetBitmap(this.bmpResId);

      return this.bmp;
    }

    /**
     * @return Resource id of the large (32dp) image of this emoticon.
     */
    public final int GetLargeImageResId() {
      // Returns -1 for the raw-only emoticon, which has no large drawable.
      return this.bmpLargeResId;
    }

    /**
     * Drawable id of the small image; -1 when the emoticon exists only as a raw resource.
     */
    public int bmpResId;
    private Bitmap bmp; /* the small image of this emoticon. */
    /**
     * Drawable id of the large image; -1 for raw-only entries.
     */
    public int bmpLargeResId;
    /**
     * Raw resource id; -1 for every entry built through the four-argument constructor.
     */
    public int bmpRawResId;

    public String[] patterns; /* String representations of this emoticon. */

    public int[] patternsLength; /** The length of the string patterns that make this emoticon. */

    /**
     * String resource id of the emoticon's display name.
     */
    public int displayNameResourceId;
  }

  // The emoticons already saved as resources to be used by android.
  static private Emoticon[] emoticons_ =
          {
                  new Emoticon(new String[]{":-)", ":)"}, R.drawable.emo_smile, R.drawable.emo_smile_32dp, R.string.TEXT__Emoticon__DisplayName__Smile),
                  new Emoticon(new String[]{":-D", ":D", "8-D"}, R.drawable.emo_happy, R.drawable.emo_happy_32dp, R.string.TEXT__Emoticon__DisplayName__Happy),
                  new Emoticon(new String[]{";-)", ";)"}, R.drawable.emo_wink, R.drawable.emo_wink_32dp, R.string.TEXT__Emoticon__DisplayName__Wink),
                  new Emoticon(new String[]{">-D", ">:-D", "(grin)", "(GRIN)"}, R.drawable.emo_grin, R.drawable.emo_grin_32dp, R.string.TEXT__Emoticon__DisplayName__Grin),
                  new Emoticon(new String[]{"LOL", "(lol)", "(LOL)", ":-))", ":))"}, R.drawable.emo_lol, R.drawable.emo_lol_32dp, R.string.TEXT__Emoticon__DisplayName__LOL),
                  new Emoticon(new String[]{"LMAO", "ROFL", "(rofl)", "(ROFL)", "(lmao)", "(LMAO)", "X-D", "x-D", "xD"}, R.drawable.emo_lmao, R.drawable.emo_lmao_32dp, R.string.TEXT__Emoticon__DisplayName__LMAO),
                  new Emoticon(new String[]{"8-o", "8-0", "8-O", "(eek)", "(EEK)", ":eek:"}, R.drawable.emo_scream, R.drawable.emo_scream_32dp, R.string.TEXT__Emoticon__DisplayName__Scream),
                  new Emoticon(new String[]{":-(", ":("}, R.drawable.emo_sad, R.drawable.emo_sad_32dp, R.string.TEXT__Emoticon__DisplayName__Sad),
                  new Emoticon(new String[]{":'(", ":'-(", ":'<", ":'-<"}, R.drawable.emo_cry, R.drawable.emo_cry_32dp, R.string.TEXT__Emoticon__DisplayName__Cry),
                  new Emoticon(new String[]{">-(", ">-(", ">:(", ">:-(", ">:(", "<:-("}, R.drawable.emo_grumpy, R.drawable.emo_grumpy_32dp, R.string.TEXT__Emoticon__DisplayName__Grumpy),
                  new Emoticon(new String[]{">-o", ">:-0", ">-0", ">-@", ">-O", ">:0"}, R.drawable.emo_upset, R.drawable.emo_upset_32dp, R.string.TEXT__Emoticon__DisplayName__Upset),
                  new Emoticon(new String[]{">:("}, R.drawable.emo_angry, R.drawable.emo_angry_32dp, R.string.TEXT__Emoticon__DisplayName__Angry),
                  new Emoticon(new String[]{"I-)"}, R.drawable.emo_yawn, R.drawable.emo_yawn_32dp, R.string.TEXT__Emoticon__DisplayName__Yawn),
                  new Emoticon(new String[]{"(tired)"}, R.drawable.emo_sleepy, R.drawable.emo_sleepy_32dp, R.string.TEXT__Emoticon__DisplayName__Sleepy),
                  new Emoticon(new String[]{":|", ":-I", ":-|"}, R.drawable.emo_indifferent, R.drawable.emo_indifferent_32dp, R.string.TEXT__Emoticon__DisplayName__Indifferent),
                  new Emoticon(new String[]{":-/"}, R.drawable.emo_unsure, R.drawable.emo_unsure_32dp, R.string.TEXT__Emoticon__DisplayName__Unsure),
                  new Emoticon(new String[]{":-S", ":S", ":-s", ":s"}, R.drawable.emo_worried, R.drawable.emo_worried_32dp, R.string.TEXT__Emoticon__DisplayName__Worried),
                  new Emoticon(new String[]{":?", ":-?", "(confused)", "(CONFUSED)"}, R.drawable.emo_confused, R.drawable.emo_confused_32dp, R.string.TEXT__Emoticon__DisplayName__Confused),
                  new Emoticon(new String[]{"l:)", "l:-)", "l-)"}, R.drawable.emo_lovestruck, R.drawable.emo_lovestruck_32dp, R.string.TEXT__Emoticon__DisplayName__Lovestruck),
                  new Emoticon(new String[]{";;)", ";;>"}, R.drawable.emo_flirt, R.drawable.emo_flirt_32dp, R.string.TEXT__Emoticon__DisplayName__Flirt),
                  new Emoticon(new String[]{":-*"}, R.drawable.emo_kiss, R.drawable.emo_kiss_32dp, R.string.TEXT__Emoticon__DisplayName__Kiss),
                  new Emoticon(new String[]{":-9", ":9", ":-q", ":q", "(yum)", "(YUM)", "(yummy)", "(YUMMY)"}, R.drawable.emo_tasty, R.drawable.emo_tasty_32dp, R.string.TEXT__Emoticon__DisplayName__Tasty),
                  new Emoticon(new String[]{":-P", ":-p", ":P", ":p"}, R.drawable.emo_tongue_out, R.drawable.emo_tongue_out_32dp, R.string.TEXT__Emoticon__DisplayName__TongueOut),
                  new Emoticon(new String[]{"(drool)", "(DROOL)"}, R.drawable.emo_drool, R.drawable.emo_drool_32dp, R.string.TEXT__Emoticon__DisplayName__Drool),
                  new Emoticon(new String[]{":-&", ":&"}, R.drawable.emo_grossed_out, R.drawable.emo_grossed_out_32dp, R.string.TEXT__Emoticon__DisplayName__GrossedOut),
                  new Emoticon(new String[]{"(puke)", "(PUKE)"}, R.drawable.emo_puke, R.drawable.emo_puke_32dp, R.string.TEXT__Emoticon__DisplayName__Puke),
                  new Emoticon(new String[]{"8-)", "B-)", "8)", "B)"}, R.drawable.emo_cool, R.drawable.emo_cool_32dp, R.string.TEXT__Emoticon__DisplayName__Cool),
                  new Emoticon(new String[]{":-\""}, R.drawable.emo_whistle, R.drawable.emo_whistle_32dp, R.string.TEXT__Emoticon__DisplayName__Whistle),
                  new Emoticon(new String[]{"I-'", "(rolleyes)", "(ROLLEYES)", ":rolleyes:", "8-|"}, R.drawable.emo_rolling_eyes, R.drawable.emo_rolling_eyes_32dp, R.string.TEXT__Emoticon__DisplayName__RollingEyes),
                  new Emoticon(new String[]{":\">", ":-\">", "(blush)"}, R.drawable.emo_blush, R.drawable.emo_blush_32dp, R.string.TEXT__Emoticon__DisplayName__Blush),
                  new Emoticon(new String[]{":-<"}, R.drawable.emo_embarassed, R.drawable.emo_embarassed_32dp, R.string.TEXT__Emoticon__DisplayName__Embarassed),
                  new Emoticon(new String[]{":-o", "=-o"}, R.drawable.emo_gasp, R.drawable.emo_gasp_32dp, R.string.TEXT__Emoticon__DisplayName__Gasp),
                  new Emoticon(new String[]{"%-)", "(drunk)", "(DRUNK)"}, R.drawable.emo_drunk, R.drawable.emo_drunk_32dp, R.string.TEXT__Emoticon__DisplayName__Drunk),
                  new Emoticon(new String[]{":-#"}, R.drawable.emo_silenced, R.drawable.emo_silenced_32dp, R.string.TEXT__Emoticon__DisplayName__Silenced),
                  new Emoticon(new String[]{"8-B", "(geek)", "(GEEK)", "B-B"}, R.drawable.emo_nerd, R.drawable.emo_nerd_32dp, R.string.TEXT__Emoticon__DisplayName__Nerd),
                  new Emoticon(new String[]{"(t)", "(T)"}, R.drawable.emo_on_the_phone, R.drawable.emo_on_the_phone_32dp, R.string.TEXT__Emoticon__DisplayName__OnThePhone),
                  new Emoticon(new String[]{"<:)", "<:-)"}, R.drawable.emo_party, R.drawable.emo_party_32dp, R.string.TEXT__Emoticon__DisplayName__Party),
                  new Emoticon(new String[]{"O:)", "O:-)", "(a)", "(angel)"}, R.drawable.emo_angel, R.drawable.emo_angel_32dp, R.string.TEXT__Emoticon__DisplayName__Angel),
                  new Emoticon(new String[]{"(devil)", "(devilh)", "(6)", "(DEVIL)"}, R.drawable.emo_devil, R.drawable.emo_devil_32dp, R.string.TEXT__Emoticon__DisplayName__Devil),
                  new Emoticon(new String[]{"(y)", "(Y)", "(yes)", "(YES)"}, R.drawable.emo_thumbs_up, R.drawable.emo_thumbs_up_32dp, R.string.TEXT__Emoticon__DisplayName__ThumbsUp),
                  new Emoticon(new String[]{"(n)", "(N)", "(no)", "(NO)"}, R.drawable.emo_thumbs_down, R.drawable.emo_thumbs_down_32dp, R.string.TEXT__Emoticon__DisplayName__ThumbsDown),
                  new Emoticon(new String[]{"(l)", "<3", "(L)"}, R.drawable.emo_heart, R.drawable.emo_heart_32dp, R.string.TEXT__Emoticon__DisplayName__Heart),
                  new Emoticon(new String[]{"(u)", "</3", "(U)"}, R.drawable.emo_broken_heart, R.drawable.emo_broken_heart_32dp, R.string.TEXT__Emoticon__DisplayName__BrokenHeart),
                  new Emoticon(new String[]{"(k)", "(K)"}, R.drawable.emo_lips, R.drawable.emo_lips_32dp, R.string.TEXT__Emoticon__DisplayName__Lips),
                  new Emoticon(new String[]{"(f)", "(F)", "(flower)", "(FLOWER)", "@};-"}, R.drawable.emo_rose, R.drawable.emo_rose_32dp, R.string.TEXT__Emoticon__DisplayName__Rose),
                  new Emoticon(new String[]{"(w)", "(W)", "(wilt)", "(WILT)"}, R.drawable.emo_wilted_rose, R.drawable.emo_wilted_rose_32dp, R.string.TEXT__Emoticon__DisplayName__WiltedRose),
                  new Emoticon(new String[]{"(*)"}, R.drawable.emo_star, R.drawable.emo_star_32dp, R.string.TEXT__Emoticon__DisplayName__Star),
                  new Emoticon(new String[]{"(#)"}, R.drawable.emo_sun, R.drawable.emo_sun_32dp, R.string.TEXT__Emoticon__DisplayName__Sun),
                  new Emoticon(new String[]{"(S)", "(s)"}, R.drawable.emo_moon, R.drawable.emo_moon_32dp, R.string.TEXT__Emoticon__DisplayName__Moon),
                  new Emoticon(new String[]{"(@)", "(cat)", "(CAT)"}, R.drawable.emo_cat, R.drawable.emo_cat_32dp, R.string.TEXT__Emoticon__DisplayName__Cat),
                  new Emoticon(new String[]{"(&)", "(dog)", "(DOG)"}, R.drawable.emo_dog, R.drawable.emo_dog_32dp, R.string.TEXT__Emoticon__DisplayName__Dog),
                  new Emoticon(new String[]{"(bunny)"}, R.drawable.emo_rabbit, R.drawable.emo_rabbit_32dp, R.string.TEXT__Emoticon__DisplayName__Rabbit),
                  new Emoticon(new String[]{"(robot)", "(ROBOT)", "[..]", "[:]"}, R.drawable.emo_robot, R.drawable.emo_robot_32dp, R.string.TEXT__Emoticon__DisplayName__Robot),
                  new Emoticon(new String[]{"(g)", "(G)"}, R.drawable.emo_gift, R.drawable.emo_gift_32dp, R.string.TEXT__Emoticon__DisplayName__Gift),
                  new Emoticon(new String[]{"(8)"}, R.drawable.emo_music, R.drawable.emo_music_32dp, R.string.TEXT__Emoticon__DisplayName__Music),
                  new Emoticon(new String[]{"(i)", "(I)"}, R.drawable.emo_lightbulb, R.drawable.emo_lightbulb_32dp, R.string.TEXT__Emoticon__DisplayName__Lightbulb),
                  new Emoticon(new String[]{"(c)", "(C)", "(coffee)", "(COFFEE)"}, R.drawable.emo_coffee, R.drawable.emo_coffee_32dp, R.string.TEXT__Emoticon__DisplayName__Coffee),
                  new Emoticon(new String[]{"(b)", "(B)"}, R.drawable.emo_beer, R.drawable.emo_beer_32dp, R.string.TEXT__Emoticon__DisplayName__Beer),
                  new Emoticon(new String[]{"(d)", "(D)"}, R.drawable.emo_cocktail, R.drawable.emo_cocktail_32dp, R.string.TEXT__Emoticon__DisplayName__Cocktail),
                  new Emoticon(new String[]{"(^)", "(cake)", "(CAKE)"}, R.drawable.emo_cake, R.drawable.emo_cake_32dp, R.string.TEXT__Emoticon__DisplayName__Cake),
                  new Emoticon(new String[]{"(pi)", "(PI)", "(pizza)", "(PIZZA)"}, R.drawable.emo_pizza, R.drawable.emo_pizza_32dp, R.string.TEXT__Emoticon__DisplayName__Pizza),
                  new Emoticon(new String[]{"(p)", "(P)"}, R.drawable.emo_camera, R.drawable.emo_camera_32dp, R.string.TEXT__Emoticon__DisplayName__Camera),
                  new Emoticon(new String[]{"(mp)", "(mobile)", "(MOBILE)", "(MP)"}, R.drawable.emo_phone, R.drawable.emo_phone_32dp, R.string.TEXT__Emoticon__DisplayName__Phone),
                  new Emoticon(new String[]{"(o)", "(O)", "(clock)", "(CLOCK)", "(wait)", "(WAIT)", "(idle)", "(IDLE)"}, R.drawable.emo_clock, R.drawable.emo_clock_32dp, R.string.TEXT__Emoticon__DisplayName__Clock),
                  new Emoticon(new String[]{"(e)", "(E)"}, R.drawable.emo_mail, R.drawable.emo_mail_32dp, R.string.TEXT__Emoticon__DisplayName__Mail),
                  new Emoticon(new String[]{"(~)", "(film)", "(FILM)", "(movie)", "(MOVIE)"}, R.drawable.emo_movie, R.drawable.emo_movie_32dp, R.string.TEXT__Emoticon__DisplayName__Movie),
                  new Emoticon(new String[]{"(?)"}, R.drawable.emo_question, R.drawable.emo_question_32dp, R.string.TEXT__Emoticon__DisplayName__Question),
                  new Emoticon(new String[]{"(dance)"}, -1, -1, R.raw.emo_dance, R.string.TEXT__Emoticon__DisplayName__Dance)
          };

  /** Maps helper medium names to their icon resource ids. */
  static private Hashtable<String, Integer> helperMediumIcons_ = null;

  /**
   * Holds -1 until GetHelperMediumIconSize measures the icon, then keeps that width.
   */
  static private int helperMediumIconSize_ = -1;
}
