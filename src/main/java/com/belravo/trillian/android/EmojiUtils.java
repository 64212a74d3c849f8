/*
 * Finds emoji in text using a trie of code point sequences loaded once from the asset
 * emoji_unicode_list.txt. When no listed sequence ends at the start position, a fixed set of
 * single code points serves as a fallback. matchEmojiAt returns the exclusive end offset of the
 * longest match, or -1, and the other methods reach it through findEmoji. findEmojiSafe and
 * findEmojiOrSmiley also require EmojiStore to have an animated alias or an SVG replacement for
 * the span. countEmojis checks that a string is made only of emoji, and filterEmojis replaces
 * emoji the Paint cannot draw with a placeholder. The static initializer fills the trie, so the
 * asset is read when the class is first used.
 */
package com.belravo.trillian.android;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.text.TextUtils;

import androidx.core.graphics.PaintCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public abstract class EmojiUtils {

    /**
     * Each level maps an Integer code point to the Hashtable of the next level; the entry 1 -> 1
     * marks the sequence walked so far as a complete entry.
     */
    private static Hashtable emojiTrie; // <codepoint, Hashtable>

    static {
        emojiTrie = new Hashtable();
        AssetManager am = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // Reaches the assets through the application instance; any failure from here on is
            // caught and leaves the trie holding only what was added so far, possibly nothing.
            am = TrillianApplication.getInstance().getResources().getAssets();
            is = am.open("emoji_unicode_list.txt");
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            String line;
            // Each non-blank line is one sequence of hex code points separated by whitespace; for
            // example "2A 2B" creates or reuses the node for 42, then the node for 43 under it,
            // and marks the second node as an end.
            while ((line = br.readLine()) != null) {
                if (line.trim().length() > 0) {
                    Hashtable level = emojiTrie;

                    // The separator is a regular expression matching one whitespace char, so two
                    // spaces in a row produce an empty token; parseInt throws on it, and the outer
                    // catch ends the load at that line.
                    String codePoints[] = TextUtils.split(line, "\\s");
                    for(int i = 0; i < codePoints.length; ++i) {
                        int cp = Integer.parseInt(codePoints[i], 16);
                        Hashtable nextLevel = (Hashtable)level.get(cp);
                        // Sequences that share a start reuse the existing nodes, so they branch
                        // from one path.
                        if (nextLevel == null) {
                            nextLevel = new Hashtable();
                            level.put(cp, nextLevel);
                        }
                        level = nextLevel;
                    }
                    // terminate path
                    level.put(1, 1);
                }
            }
        } catch (Throwable t) {
        } finally {
            // Readers are closed from the outermost wrapper inward, each in its own try so that
            // one failed close does not skip the rest.
            if (br != null) try { br.close(); } catch (Throwable t) {}
            if (isr != null) try { isr.close(); } catch (Throwable t) {}
            if (is != null) try { is.close(); } catch (Throwable t) {}
        }
    }

    /**
     * Delegates directly; every other method in this class matches emoji through this entry point.
     */
    public static int findEmoji(CharSequence s, int start) {
        return matchEmojiAt(s, start);
    }

    // returns the offset to the first character after a possibly matching emoji, or -1
    public static int matchEmojiAt(CharSequence s, int start) {
        
    	// Null text, or a start outside 0..length-1, returns -1 before any lookup.
    	if(s == null)
    		return -1;
    	// bad parameters
        if(start < 0 || start >= s.length() || start >= s.length())
            return -1;
        
        // bestPos stays at start until a node holding the end marker is reached, and the fallback
        // below relies on that.
        int bestPos = start;
        int codePoint = Character.codePointAt(s, start);
        int codePointLength = Character.charCount(codePoint);
        // Lookups use boxed Integer keys, the same kind the loader put into the trie.
        Hashtable ht = (Hashtable)emojiTrie.get(codePoint);
        // This tracks whether any node reached on the walk ends a listed sequence.
        boolean maybeTerminate = false;
        if (ht != null) {
            maybeTerminate = ht.containsKey(1);
            int pos = start + codePointLength;
            if (maybeTerminate)
                bestPos = pos;
            // Example with the entries "2A" and "2A 2B" and text whose code points are 42, 43, 44:
            // the first node has the marker, so bestPos = start+1; 43 matches and has the marker,
            // so bestPos = start+2; 44 has no child, so the walk stops and the result is start+2.
            while (pos < s.length()) {
                int nextCodePoint = Character.codePointAt(s, pos);
                int nextCodePointLength = Character.charCount(nextCodePoint);
                Object next = ht.get(nextCodePoint);
                // A missing code point gives null, and code point 1 finds the end marker's Integer
                // value; neither is a Hashtable, so either one stops the walk.
                if (!(next instanceof Hashtable))
                    break;
                ht = (Hashtable)next;
                pos += nextCodePointLength;
                if (ht.containsKey(1)) {
                    maybeTerminate = true;
                    bestPos = pos;
                }
            }
            // bestPos covers the longest walked sequence whose node holds the terminator.
        }
        // Checked only when no node on the walk held the marker; bestPos still equals start then,
        // so the result covers just the first code point. For example, start 3 with a code point
        // in 0x1F300..0x1F321, which takes two UTF-16 chars, returns 5.
        if (!maybeTerminate && (codePoint == 0x00A9 ||              // 169
                codePoint == 0x00AE ||                              // 174
                codePoint == 0x203C ||                              // 8252
                codePoint == 0x2049 ||                              // 8265
                codePoint == 0x2122 ||                              // 8482
                codePoint == 0x2139 ||                              // 8505
                (codePoint >= 0x2194 && codePoint <= 0x2199) ||     // 8596-8601
                (codePoint >= 0x21A9 && codePoint <= 0x21AA) ||     // 8617-8618
                (codePoint >= 0x231A && codePoint <= 0x231B) ||     // 8986-8987
                codePoint == 0x2328 ||                              // 9000
                codePoint == 0x23CF ||                              // 9167
                (codePoint >= 0x23E9 && codePoint <= 0x23F3) ||     // 9193-9203
                (codePoint >= 0x23F8 && codePoint <= 0x23FA) ||     // 9208-9210
                codePoint == 0x24C2 ||                              // 9410
                (codePoint >= 0x25AA && codePoint <= 0x25AB) ||     // 9642-9643
                codePoint == 0x25B6 ||                              // 9654
                codePoint == 0x25C0 ||                              // 9664
                (codePoint >= 0x25FB && codePoint <= 0x25FE) ||     // 9723-9726
                (codePoint >= 0x2600 && codePoint <= 0x2604) ||     // 9728-9732
                codePoint == 0x260E ||                              // 9742
                codePoint == 0x2611 ||                              // 9745
                (codePoint >= 0x2614 && codePoint <= 0x2615) ||     // 9748-9749
                codePoint == 0x2618 ||                              // 9752
                codePoint == 0x261D ||                              // 9757
                codePoint == 0x2620 ||                              // 9760
                (codePoint >= 0x2622 && codePoint <= 0x2623) ||     // 9762-9763
                codePoint == 0x2626 ||                              // 9766
                codePoint == 0x262A ||                              // 9770
                (codePoint >= 0x262E && codePoint <= 0x262F) ||     // 9774-9775
                (codePoint >= 0x2638 && codePoint <= 0x263A) ||     // 9784-9786
                codePoint == 0x2640 ||                              // 9792
                codePoint == 0x2642 ||                              // 9794
                (codePoint >= 0x2648 && codePoint <= 0x2653) ||     // 9800-9811
                (codePoint >= 0x265F && codePoint <= 0x2660) ||     // 9823-9824
                codePoint == 0x2663 ||                              // 9827
                (codePoint >= 0x2665 && codePoint <= 0x2666) ||     // 9829-9830
                codePoint == 0x2668 ||                              // 9832
                codePoint == 0x267B ||                              // 9851
                (codePoint >= 0x267E && codePoint <= 0x267F) ||     // 9854-9855
                (codePoint >= 0x2692 && codePoint <= 0x2697) ||     // 9874-9879
                codePoint == 0x2699 ||                              // 9881
                (codePoint >= 0x269B && codePoint <= 0x269C) ||     // 9883-9884
                (codePoint >= 0x26A0 && codePoint <= 0x26A1) ||     // 9888-9889
                codePoint == 0x26A7 ||                              // 9895
                (codePoint >= 0x26AA && codePoint <= 0x26AB) ||     // 9898-9899
                (codePoint >= 0x26B0 && codePoint <= 0x26B1) ||     // 9904-9905
                (codePoint >= 0x26BD && codePoint <= 0x26BE) ||     // 9917-9918
                (codePoint >= 0x26C4 && codePoint <= 0x26C5) ||     // 9924-9925
                codePoint == 0x26C8 ||                              // 9928
                (codePoint >= 0x26CE && codePoint <= 0x26CF) ||     // 9934-9935
                codePoint == 0x26D1 ||                              // 9937
                (codePoint >= 0x26D3 && codePoint <= 0x26D4) ||     // 9939-9940
                (codePoint >= 0x26E9 && codePoint <= 0x26EA) ||     // 9961-9962
                (codePoint >= 0x26F0 && codePoint <= 0x26F5) ||     // 9968-9973
                (codePoint >= 0x26F7 && codePoint <= 0x26FA) ||     // 9975-9978
                codePoint == 0x26FD ||                              // 9981
                codePoint == 0x2702 ||                              // 9986
                codePoint == 0x2705 ||                              // 9989
                (codePoint >= 0x2708 && codePoint <= 0x270D) ||     // 9992-9997
                codePoint == 0x270F ||                              // 9999
                codePoint == 0x2712 ||                              // 10002
                codePoint == 0x2714 ||                              // 10004
                codePoint == 0x2716 ||                              // 10006
                codePoint == 0x271D ||                              // 10013
                codePoint == 0x2721 ||                              // 10017
                codePoint == 0x2728 ||                              // 10024
                (codePoint >= 0x2733 && codePoint <= 0x2734) ||     // 10035-10036
                codePoint == 0x2744 ||                              // 10052
                codePoint == 0x2747 ||                              // 10055
                codePoint == 0x274C ||                              // 10060
                codePoint == 0x274E ||                              // 10062
                (codePoint >= 0x2753 && codePoint <= 0x2755) ||     // 10067-10069
                codePoint == 0x2757 ||                              // 10071
                (codePoint >= 0x2763 && codePoint <= 0x2764) ||     // 10083-10084
                (codePoint >= 0x2795 && codePoint <= 0x2797) ||     // 10133-10135
                codePoint == 0x27A1 ||                              // 10145
                codePoint == 0x27B0 ||                              // 10160
                codePoint == 0x27BF ||                              // 10175
                (codePoint >= 0x2934 && codePoint <= 0x2935) ||     // 10548-10549
                (codePoint >= 0x2B05 && codePoint <= 0x2B07) ||     // 11013-11015
                (codePoint >= 0x2B1B && codePoint <= 0x2B1C) ||     // 11035-11036
                codePoint == 0x2B50 ||                              // 11088
                codePoint == 0x2B55 ||                              // 11093
                codePoint == 0x3030 ||                              // 12336
                codePoint == 0x303D ||                              // 12349
                codePoint == 0x3297 ||                              // 12951
                codePoint == 0x3299 ||                              // 12953
                (codePoint == 0x1F004) || 						    // 126980
                (codePoint == 0x1F0CF) ||                           // 127183
                (codePoint >= 0x1F170 && codePoint <= 0x1F171) ||   // 127344 - 127345
                (codePoint >= 0x1F17E && codePoint <= 0x1F17F) ||   // 127358 - 127359
                (codePoint == 0x1F18E) ||                           // 127374
                (codePoint >= 0x1F191 && codePoint <= 0x1F19A) ||   // 127377 - 127386
                (codePoint >= 0x1F201 && codePoint <= 0x1F202) ||   // 127489 - 127490
                (codePoint == 0x1F21A) ||                           // 127514
                (codePoint == 0x1F22F) ||                           // 127535
                (codePoint >= 0x1F232 && codePoint <= 0x1F23A) ||   // 127538 - 127546
                (codePoint >= 0x1F250 && codePoint <= 0x1F251) ||   // 127568 - 127569
                (codePoint >= 0x1F300 && codePoint <= 0x1F321) ||   // 127744 - 127777
                (codePoint >= 0x1F324 && codePoint <= 0x1F393) ||   // 127780 - 127891
                (codePoint >= 0x1F396 && codePoint <= 0x1F397) ||   // 127894 - 127895
                (codePoint >= 0x1F399 && codePoint <= 0x1F39B) ||   // 127897 - 127899
                (codePoint >= 0x1F39E && codePoint <= 0x1F3F0) ||   // 127902 - 127984
                (codePoint >= 0x1F3F3 && codePoint <= 0x1F3F5) ||   // 127987 - 127989
                (codePoint >= 0x1F3F7 && codePoint <= 0x1F4FD) ||   // 127991 - 128253
                (codePoint >= 0x1F4FF && codePoint <= 0x1F53D) ||   // 128255 - 128317
                (codePoint >= 0x1F549 && codePoint <= 0x1F54E) ||   // 128329 - 128334
                (codePoint >= 0x1F550 && codePoint <= 0x1F567) ||   // 128336 - 128359
                (codePoint >= 0x1F56F && codePoint <= 0x1F570) ||   // 128367 - 128368
                (codePoint >= 0x1F573 && codePoint <= 0x1F57A) ||   // 128371 - 128378
                codePoint == 0x1F587 ||                             // 128391
                (codePoint >= 0x1F58A && codePoint <= 0x1F58D) ||   // 128394 - 128397
                codePoint == 0x1F590 ||                             // 128400
                (codePoint >= 0x1F595 && codePoint <= 0x1F596) ||   // 128405 - 128406
                (codePoint >= 0x1F5A4 && codePoint <= 0x1F5A5) ||   // 128420 - 128421
                codePoint == 0x1F5A8 ||                             // 128424
                (codePoint >= 0x1F5B1 && codePoint <= 0x1F5B2) ||   // 128433 - 128434
                codePoint == 0x1F5BC ||                             // 128444
                (codePoint >= 0x1F5C2 && codePoint <= 0x1F5C4) ||   // 128450 - 128452
                (codePoint >= 0x1F5D1 && codePoint <= 0x1F5D3) ||   // 128465 - 128467
                (codePoint >= 0x1F5DC && codePoint <= 0x1F5DE) ||   // 128476 - 128478
                codePoint == 0x1F5E1 ||                             // 128481
                codePoint == 0x1F5E3 ||                             // 128483
                codePoint == 0x1F5E8 ||                             // 128488
                codePoint == 0x1F5EF ||                             // 128495
                codePoint == 0x1F5F3 ||                             // 128499
                (codePoint >= 0x1F5FA && codePoint <= 0x1F64F) ||   // 128506 - 128591
                (codePoint >= 0x1F680 && codePoint <= 0x1F6C5) ||   // 128640 - 128709
                (codePoint >= 0x1F6CB && codePoint <= 0x1F6D2) ||   // 128715 - 128722
                (codePoint >= 0x1F6D5 && codePoint <= 0x1F6D7) ||   // 128725 - 128727
                (codePoint >= 0x1F6DC && codePoint <= 0x1F6E5) ||   // 128732 - 128741
                codePoint == 0x1F6E9 ||                             // 128745
                (codePoint >= 0x1F6EB && codePoint <= 0x1F6EC) ||   // 128747 - 128748
                codePoint == 0x1F6F0 ||                             // 128752
                (codePoint >= 0x1F6F3 && codePoint <= 0x1F6FC) ||   // 128755 - 128764
                (codePoint >= 0x1F7E0 && codePoint <= 0x1F7EB) ||   // 128992 - 129003
                codePoint == 0x1F7F0 ||                             // 129008
                (codePoint >= 0x1F90C && codePoint <= 0x1F93A) ||   // 129292 - 129338
                (codePoint >= 0x1F93C && codePoint <= 0x1F945) ||   // 129340 - 129349
                (codePoint >= 0x1F947 && codePoint <= 0x1F9FF) ||   // 129351 - 129535
                (codePoint >= 0x1FA70 && codePoint <= 0x1FA7C) ||   // 129648 - 129660
                (codePoint >= 0x1FA80 && codePoint <= 0x1FA88) ||   // 129664 - 129672
                (codePoint >= 0x1FA90 && codePoint <= 0x1FABD) ||   // 129680 - 129725
                (codePoint >= 0x1FABF && codePoint <= 0x1FAC5) ||   // 129727 - 129733
                (codePoint >= 0x1FACE && codePoint <= 0x1FADB) ||   // 129742 - 129755
                (codePoint >= 0x1FAE0 && codePoint <= 0x1FAE8) ||   // 129760 - 129768
                (codePoint >= 0x1FAF0 && codePoint <= 0x1FAF8)      // 129776 - 129784
                )) {

            // no sequence from the emoji list matched, but the single code point counts as an emoji
            bestPos += codePointLength;
            maybeTerminate = true;
        }

        if (maybeTerminate)
            return bestPos;

        return -1;
    }

    /**
     * Keeps a match only when EmojiStore has an animated alias for text[pos, end); no match, no
     * alias or a throw from either call gives -1.
     */
    public static int findEmojiSafe(String text, int pos) {
        try {
            int end = findEmoji(text, pos);
            if (end >= 0 && EmojiStore.getInstance().hasAnimatedAlias(text, pos, end))
                return end;
        } catch (Throwable t) {
        }
        return -1;
    }

    /**
     * Tries emoji first and falls back to an emoticon at pos, ending at pos plus the length of its
     * selected code string; in either case the span counts only if EmojiStore has an SVG
     * replacement for it.
     */
    public static int findEmojiOrSmiley(String text, int pos) {
        try {
            int end = findEmoji(text, pos);
            if (end < 0) {
                ContactStatus.Emoticon em = ContactStatus.findEmoticonAt(text, pos);
                if (em != null)
                    end = em.codes[em.selectedIndex].length() + pos;
            }
            if (end >= 0 && EmojiStore.getInstance().hasSvgReplacement(text, pos, end))
                return end;
        } catch (Throwable t) {
        }
        return -1;
    }

    /**
     * Returns the count only when the whole string is emoji (space characters are skipped if
     * allowBlanksInBetween is set) and the count is within limit; otherwise it returns 0. With
     * limit 2, two emoji separated by a space give 2 when blanks are allowed and 0 when they are
     * not, and three emoji give 0; null or empty text gives 0.
     */
    public static int countEmojis(CharSequence str, int limit, boolean allowBlanksInBetween) {
        int count = 0;

        if (str == null)
            return 0;

        // A non-negative result from findEmoji always lies past n, so the loop always advances.
        for (int n = 0; n < str.length(); ) {
            if (allowBlanksInBetween && Character.isSpaceChar(str.charAt(n))) {
                n++;
                continue;
            }
            int nextN = findEmoji(str, n);
            if (nextN < 0)
                return 0;
            // Pre-increment: the match that would push the count to limit+1 returns 0 right away.
            if (++count > limit)
                return 0;
            n = nextN;
        }
        return count;
    }

    /**
     * Cuts prefix to at most text's length and then compares it with the whole text through
     * StringUtils.stringEquals: for text "ab" and prefix "abc" the compared strings are "ab" and
     * "ab", and for text "abc" and prefix "ab" they are "ab" and "abc".
     */
    public static boolean startsWithPrefix(String text, String prefix) {

        if(prefix == null || text == null)
        	return false;
        
        prefix = prefix.substring(0, Math.min(text.length(), prefix.length()));
        return StringUtils.stringEquals(prefix, text) ; 
    }

    /**
     * This copies s, keeping each emoji for which PaintCompat.hasGlyph(icon, e) returns
     * true and writing the literal "(emoji)" for the rest. It returns a StringBuilder, not a
     * String, and null input gives null.
     */
    public static CharSequence filterEmojis(Paint icon, CharSequence s) {
        if (s == null)
            return null;
        // The 20 extra chars of capacity leave room for the seven-char placeholder, which can be
        // longer than the emoji it replaces.
        StringBuilder sb = new StringBuilder(s.length() + 20);
        for (int n = 0; n < s.length(); ) {
            int nextN = findEmoji(s, n);
            if (nextN < 0) {
                // Text that is not emoji is copied one char at a time, so a surrogate pair that
                // does not match is copied as two halves over two passes.
                sb.append(s.charAt(n));
                ++n;
            }
            else {
                String e = s.subSequence(n, nextN).toString();
                // hasGlyph tests whether the Paint's typeface can draw the whole sequence as one
                // glyph.
                if (PaintCompat.hasGlyph(icon, e))
                    sb.append(s, n, nextN);
                else
                    sb.append("(emoji)");
                n = nextN;
            }
        }
        return sb;
    }

    // returns the text unchanged
    public static String passThrough(String text) {
        return text;
    }
}
