package com.belravo.trillian.android;

import android.graphics.Rect;
import java.text.Bidi;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Message body built from text, emoticon, link, mention, media and line-break elements. Emoticons
 * are substituted as text elements change.
 */
public class MessageContainer extends BoxContainer
{
    private boolean supportEmoticons_;
    private boolean stopEmoticonAnimation_;
    private boolean isTextFocusable_;
    private FontPaint maxNLinesEllipsisFont_;
    private int maxNLines_;

    private int emptyLineHeight_;

    private boolean ignoreLeadingLineSpaces_;

    private int uploadProgress_;
    private long uploadProgressBytes_;
    private long uploadProgressTotalBytes_;
    private boolean uploadPaused_;
    private long uploadDownloadProgressLastUIUpdateTimestamp_;

    private Vector<BoxContainer.ContainerElement> replacement_;
    private String medium_;
    /**
     * Corner radii for mention backgrounds: 8 dp converted to pixels once, when the class loads.
     */
    private static float MENTION_ITEM_RX = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
    private static float MENTION_ITEM_RY = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);

    @Override
    public void SetMaxLineWidth (int maxLineWidth)
    {
        if (GetMaxLineWidth() != maxLineWidth)
        {
            super.SetMaxLineWidth(maxLineWidth);

            int elementsCount = GetCursor().GetElementsCount();
            for (int i = 0; i < elementsCount; i++)
            {
                BoxContainer.ContainerElement element = GetCursor().GetElementAtIndex(i);
                // Elements are re-measured only for a positive width. The width is still stored
                // when it is zero or negative.
                if (maxLineWidth > 0)
                {
                    if (element instanceof MediaServerObjectElement)
                        ((MediaServerObjectElement)element).SetFileDescriptionUI();
                    else if (element instanceof TextElement)
                        ((TextElement)element).UpdateTextLayout();
                }
            }

            super.SetMaxLineWidth(maxLineWidth);
            // After the relayout, the leading-space handling, line limit and big-emoji check are
            // applied again.
            SetIgnoreLeadingLineSpaces(ignoreLeadingLineSpaces_, true);
            MakeNLineMessage(maxNLinesEllipsisFont_, maxNLines_);
            IsSpecialBigEmojiContent();
        }
    }

    @Override
    protected void OnElementChangeEvent (int index)
    {
        if (!supportEmoticons_)
            return;

        if (GetCursor().GetElementAtIndex(index) instanceof TextElement)
        {
            TextElement element = (TextElement)(GetCursor().GetElementAtIndex(index));
            TextElement textElement = element;

            if (textElement.IsTextStyle())
            {
                int cursoredElementIndex = GetCursor().GetCursoredElementIndex();
                // replaceCursorPos is only passed on when the cursor was in a replaced element;
                // otherwise -1 is passed.
                boolean updateCursor = (cursoredElementIndex == index) ? true : false;

                int elementsToReplace = 1;
                if (index > 0)
                {
                    if ((GetCursor().GetElementAtIndex(index - 1) instanceof TextElement) && (((TextElement)(GetCursor().GetElementAtIndex(index - 1))).IsTextStyle()))
                    {
                        textElement = ((TextElement)(GetCursor().GetElementAtIndex(index - 1)));
                        int lastTextElementIndex = index - 1;

                        // On a successful join the previous element holds the merged text, so the
                        // scan restarts from it. The cursor is carried over if it was in either
                        // element.
                        if (textElement.JoinElements(element, GetCursor().GetCursoredElementIndex() == lastTextElementIndex))
                        {
                            updateCursor = (updateCursor || (GetCursor().GetCursoredElementIndex() == lastTextElementIndex)) ? true : false;
                            // The previous element now holds both texts, so both get replaced.
                            elementsToReplace = 2;
                            index = lastTextElementIndex;
                        }
                        else
                            textElement = element;
                    }
                }

                String s = textElement.textBlock_.toString();

                replacement_.removeAllElements();

                int iStart = 0;
                int iStop = 0;
                int replaceCursorPos = -1;
                Images.Emoticon emoticon = null;

                for (iStop = 0; iStop <= s.length(); iStop++)
                {
                    int animatedEndPos = -1;
                    int staticEndPos = -1;

                    if (stopEmoticonAnimation_ == false)
                    {
                        animatedEndPos = EmojiHelper.CheckForAnimatedEmoji(s, iStop);
                        // Animated emoji take precedence: the static check is skipped when an
                        // animated match was found at this position.
                        staticEndPos = (animatedEndPos >= 0) ? -1 : EmojiHelper.CheckForStaticEmoji(s, iStop);
                    }
                    else
                    {
                        staticEndPos = EmojiHelper.CheckForStaticEmoji(s, iStop);
                    }

                    // The scan runs one step past the end so text after the last emoticon is
                    // flushed as its own element. At the end position with nothing replaced yet,
                    // the lookup runs as at any other position and normally continues, so
                    // replacement_ stays empty and the element is left untouched.
                    if ((iStop != s.length() || replacement_.size() <= 0))
                    {
                        emoticon = Images.IsEmoticon(s, iStop);
                        if (emoticon == null && animatedEndPos < 0 && staticEndPos < 0)
                            continue;
                    }

                    if (iStart < iStop)
                    {
                        TextElement text = textElement.CreateInstance(textElement.font_, textElement.backColor_);
                        text.Assign(s.substring(iStart, iStop));
                        text.SetBackgroundFilling(textElement.fillBackground_);
                        text.AssignInstanceState(textElement);
                        text.bidiDirectionInOriginalFullText_ = textElement.bidiDirectionInOriginalFullText_;
                        replacement_.addElement(text);

                        if (textElement.cursorPos_ >= iStart && textElement.cursorPos_ < iStop)
                        {
                            text.cursorPos_ = textElement.cursorPos_ - iStart;
                            replaceCursorPos = replacement_.size() - 1;
                        }
                    }

                    if (iStop >= s.length())
                        continue;

                    if (animatedEndPos >= 0)
                    {
                        AnimatedImage replacementElement = new AnimatedImage(s.substring(iStop, animatedEndPos), null, null, (long)0, 0, 0);
                        EmoticonElement emoticonElement = new EmoticonElement(replacementElement);
                        replacement_.addElement(emoticonElement);
                        emoticonElement.TextFontUpdated(textElement.font_);

                        // This test reduces to cursorPos_ < animatedEndPos. A cursor inside the
                        // emoji maps to the element after it, whose index is the current size once
                        // the emoticon is added.
                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + animatedEndPos - iStop)
                            replaceCursorPos = replacement_.size();

                        // The loop's own increment adds the last 1. For "ab:)" with a two-char
                        // emoticon at 2, "ab" and the emoticon are added, iStop goes to 3, then 4,
                        // and iStart becomes 4.
                        iStop += animatedEndPos - iStop - 1;
                        iStart = iStop + 1;
                    }

                    else if (staticEndPos >= 0)
                    {
                        TrillianEmojiStore.StaticSVGImage staticImage = TrillianEmojiStore.GetInstance().GetStaticEmoticonSVGImage(s, iStop, staticEndPos);
                        EmoticonElement staticEmoticonElement = new EmoticonElement(staticImage);
                        replacement_.addElement(staticEmoticonElement);
                        staticEmoticonElement.TextFontUpdated(textElement.font_);

                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + staticEndPos - iStop)
                            replaceCursorPos = replacement_.size();

                        iStop += staticEndPos - iStop - 1;
                        iStart = iStop + 1;
                    }

                    else if (emoticon != null)
                    {
                        EmoticonElement emoticonElement = new EmoticonElement(emoticon);
                        replacement_.addElement(emoticonElement);

                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + emoticon.patternsLength[emoticon.foundPatternIndex])
                            replaceCursorPos = replacement_.size();

                        iStop += emoticon.patternsLength[emoticon.foundPatternIndex] - 1;
                        iStart = iStop + 1;
                    }
                }

                // Elements are replaced only if at least one emoticon or emoji was found.
                if (replacement_.size() > 0)
                    GetCursor().ReplaceElements(index, elementsToReplace, replacement_, (updateCursor ? replaceCursorPos : -1));
            }
        }
    }

    public final void SetIgnoreLeadingLineSpaces (boolean ignore)
    {
        SetIgnoreLeadingLineSpaces(ignore, false);
    }

    public final void SetIgnoreLeadingLineSpaces (boolean ignore, boolean forceRelayout)
    {
        // Unchanged settings are skipped unless forced. SetMaxLineWidth forces this pass because
        // its relayout restores the full widths.
        if (ignoreLeadingLineSpaces_ == ignore && forceRelayout == false)
            return;

        ignoreLeadingLineSpaces_ = ignore;

        int totalEl = GetCursor().GetElementsCount();

        boolean leadingSpace = true;
        int leadingSpaceShifts = 0;
        boolean updateTextLayout = false;

        if (ignore)
        {
            for (int i = 0; i < totalEl; i++)
            {
                ContainerElement el = GetCursor().GetElementAtIndex(i);

                // A zero fill width marks an element that starts a line. The left shift collected
                // for the previous line is reset here.
                if (el.lineCurrentFillWidth_ == 0) // Line start.
                {
                    leadingSpace = true;
                    leadingSpaceShifts = 0;
                }

                // Every later element on the same line moves left by the width of zeroed leading
                // elements. A 10-pixel leading element makes each following element's fill width
                // 10 smaller.
                el.lineCurrentFillWidth_ -= leadingSpaceShifts;

                if (el instanceof TextElement && leadingSpace)
                {
                    TextElement text = (TextElement)el;

                    // A short non-text-style element at the line start gets zero width.
                    if (text.IsTextStyle() == false && text.textBlock_.length() <= 3)
                    {
                        leadingSpaceShifts += text.width_;
                        text.SetZeroWidthFlag(true, 2);
                        updateTextLayout = true;
                    }
                }

                // Only the first element of each line can be zeroed, because leadingSpace is
                // cleared after every element.
                leadingSpace = false;
            }

            // Layout is recalculated from the first element, and only when some width flag
            // changed.
            if (updateTextLayout)
                GetCursor().RecalculateAtIndex(0, true);
        }
        else
        {
            for (int i = 0; i < totalEl; i++)
            {
                ContainerElement el = GetCursor().GetElementAtIndex(i);

                if (el.HasZeroWidthFlag(2))
                    updateTextLayout = true;

                el.SetZeroWidthFlag(false, 2);

                if (el instanceof TextElement && el.HasZeroWidthFlag(2))
                {
                    el.SetZeroWidthFlag(false, 2);
                    el.lineCurrentFillWidth_ = 1;
                }
            }

            if (updateTextLayout)
                GetCursor().RecalculateAtIndex(0, true);
        }
    }

    public final boolean GetFocusableText()
    {
        return isTextFocusable_;
    }

    public final void SetFocusableText(boolean isTextFocusable)
    {
        isTextFocusable_ = isTextFocusable;
    }

    public void InsertChar (char ch, FontPaint font, int backColor, boolean fillBackground)
    {
        // With a right-to-left interface the cursor is set to element 0 before inserting.
        if (GetRTLType() == 1)
            GetCursor().SetCursorToElement(0, true, 1);

        emptyLineHeight_ = font.getHeight() + 1;

        // A newline is never stored as text; it becomes a line-break element.
        if (ch != '\n')
        {
            TextElement textElement = new TextElement(font, backColor, 0, 0, null);
            textElement.Assign(ch);
            textElement.SetBackgroundFilling(fillBackground);
            super.GetCursor().InsertElementBeforeCursor(textElement);
        }
        else
            InsertLineBreak();
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground)
    {
        InsertString(str, font, backColor, fillBackground, 0, 0, null, new TextElement(font, backColor, 0, 0, null));
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin)
    {
        InsertString(str, font, backColor, fillBackground, backgroundRoundRectCornerRx, backgroundRoundRectCornerRy, backgroundRoundRectMargin, new TextElement(font, backColor, backgroundRoundRectCornerRx, backgroundRoundRectCornerRy, backgroundRoundRectMargin));
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin, TextElement textElementTemplate)
    {
        // Null and empty strings insert nothing and leave emptyLineHeight_ and the rendering
        // direction unchanged.
        if (str == null)
            return;

        int strLen = str.length();
        if (strLen <= 0)
            return;
        int guiRTL = GetRTLType();

        if (guiRTL == 1)
            GetCursor().SetCursorToElement(0, true, 1);

        // Line breaks inserted later use this height, so it follows the last font used for
        // inserted text.
        emptyLineHeight_ = font.getHeight() + 1;
        // The whole string is split into bidi runs. Bidi handling is used only when the text is
        // mixed or fully right-to-left.
        Bidi strBidi = new Bidi(str, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        boolean useBidiSupport = strBidi.isMixed() || strBidi.isRightToLeft();
        SetDownToUpLineRendering(useBidiSupport || guiRTL == 1);

        int runCount = strBidi.getRunCount();
        boolean lastBidiRun = false;
        Bidi bidi = null;

        for (int run = 0; run < runCount; run++)
        {
            int limit = strBidi.getRunLimit(run);
            int start = strBidi.getRunStart(run);
            boolean RTL = false;
            if (useBidiSupport)
            {
                bidi = new Bidi (str.substring(start, limit), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                RTL = bidi.isRightToLeft();
                // lastBidiRun is taken from the first run only and stays for all later runs. If
                // the text starts right-to-left, every run is inserted from element 0.
                if (run == 0)
                    lastBidiRun = RTL;
            }

            if (lastBidiRun || guiRTL == 1)
                GetCursor().SetCursorToElement(0, true, 1);

            // Each run is split into alternating blank and non-blank chunks, and a newline always
            // ends a chunk. "hi there\nx" gives "hi", " ", "there", a line break, then "x".
            while (start < limit)
            {
                boolean isBlank = IsSpaceChar(str.charAt(start));

                int end = start;
                while (end < limit && IsSpaceChar(str.charAt(end)) == isBlank && str.charAt(end) != '\n')
                    end++;

                if (start < end)
                {
                    TextElement text = textElementTemplate.CreateInstance(font, backColor);
                    text.SetBidiSupport(useBidiSupport);
                    text.Assign(str.substring(start, end));
                    text.SetBackgroundFilling(fillBackground);
                    text.AssignInstanceState(textElementTemplate);
                    // These fields are set after AssignInstanceState so they override what was
                    // copied from the template.
                    text.backColor_ = backColor;
                    text.backgroundRoundRectCornerRx_ = backgroundRoundRectCornerRx;
                    text.backgroundRoundRectCornerRy_ = backgroundRoundRectCornerRy;
                    // A null margin becomes an empty Rect, so every inserted element has a margin
                    // object.
                    text.backgroundRoundRectMargin_ = backgroundRoundRectMargin == null ? new Rect() : backgroundRoundRectMargin;
                    text.SetBidiDirectionInOriginalFullText(RTL ? 1 : 0);

                    if (useBidiSupport)
                    {
                        if (bidi.isRightToLeft())
                            GetCursor().SetCursorToElement(0, true, 1);
                    }

                    GetCursor().InsertElementBeforeCursor(text);
                }

                if (end < limit && str.charAt(end) == '\n')
                {
                    InsertLineBreak();
                    end++;
                }

                start = end;
            }
        }

        return;
    }

    public boolean ContainsMentionItems(String currentUser)
    {
        int elementsCount = GetCursor().GetElementsCount();
        for (int i = 0; i < elementsCount; i++)
        {
            if (GetCursor().GetElementAtIndex(i) instanceof MentionItemTextElement)
            {
                // A null user matches any mention. Otherwise the name must equal the user or
                // "all", ignoring case.
                if (currentUser != null)
                {
                    MentionItemTextElement mentionElement = (MentionItemTextElement)(GetCursor().GetElementAtIndex(i));
                    if (Utils.strEqualIgnoreCase(mentionElement.username_, currentUser) || Utils.strEqualIgnoreCase(mentionElement.username_, "all"))
                        return true;
                }
                else
                    return true;
            }
        }

        return false;
    }

    public boolean ContainsMentionItems()
    {
        int elementsCount = GetCursor().GetElementsCount();
        for (int i = 0; i < elementsCount; i++)
        {
            if (GetCursor().GetElementAtIndex(i) instanceof MentionItemTextElement)
                return true;
        }

        return false;
    }

    public void InsertMentionItem (String str, FontPaint font, int backColor)
    {
        SetIsEmoticonSupport(false);
        MentionItemTextElement mentionElement = new MentionItemTextElement(str, font, backColor);
        String insertedUsername = str;
        try
        {
            String thisDomain = Utils.GetHostPartFromEmailName(TrillianAPI.GetInstance().GetAstraAccountName());
            if (thisDomain != null)
            {
                int atSignIndex = insertedUsername.indexOf("@" + thisDomain);
                if ((atSignIndex >= 0))
                {
                    insertedUsername = insertedUsername.substring(0, atSignIndex);
                }
            }
        }
        catch (Throwable e)
        {
            insertedUsername = str;
        }
        // If stripping leaves nothing, for example when str starts with "@domain", or if it fails,
        // the full string is shown.
        if (insertedUsername == null || insertedUsername.length() <= 0)
            insertedUsername = str;
        InsertString(insertedUsername, font, backColor, true, MENTION_ITEM_RX, MENTION_ITEM_RY, MENTION_ITEM_RECT, mentionElement);
    }

    public void InsertLineBreak()
    {
        if (GetRTLType() == 1)
            GetCursor().SetCursorToElement(0, true, 1);
        super.GetCursor().InsertElementBeforeCursor(new LineBreakElement(emptyLineHeight_));
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage)
    {
        InsertURLLinkString(text, textFont, mediaFont, backColor, fillBackground, isOutgoingMessage, null);
    }

    public static boolean IsSpecialMediaURLLink (String url, String medium)
    {
        if (url != null && (url.startsWith("http://ft.files.example") || url.startsWith("https://ft.files.example")))
            return true;

        if (MediaServerDownloader.IsTrillianMediaUrl(url) || MediaServerDownloader.IsGeneralTrillianMediaUrl(url, medium))
            return true;

        return MediaServerDownloader.IsSpecialMediaUrl(url);
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage, String linkURL)
    {
        InsertURLLinkString(text, textFont, mediaFont, backColor, fillBackground, isOutgoingMessage, linkURL, false);
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage, String linkURL, boolean asPlainLink)
    {
        // Media links are shown as images or media objects unless a plain link is requested.
        if (!asPlainLink)
        {
            if (linkURL != null && (linkURL.startsWith("http://ft.files.example") || linkURL.startsWith("https://ft.files.example")))
            {
                InsertImage(linkURL, isOutgoingMessage);
                return;
            }

            if (linkURL == null && text != null && (text.startsWith("http://ft.files.example") || text.startsWith("https://ft.files.example")))
            {
                InsertImage(text, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsTrillianMediaUrl(linkURL) || MediaServerDownloader.IsGeneralTrillianMediaUrl(linkURL, medium_))
            {
                InsertMediaServerObject(linkURL, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsTrillianMediaUrl(text) || MediaServerDownloader.IsGeneralTrillianMediaUrl(text, medium_))
            {
                InsertMediaServerObject(text, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsSpecialMediaUrl(linkURL))
            {
                InsertMediaServerObject(linkURL, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsSpecialMediaUrl(text))
            {
                InsertMediaServerObject(text, mediaFont, textFont, isOutgoingMessage);
                return;
            }
        }

        // Anything not treated as media becomes a plain link element carrying linkURL, which may
        // be null.
        SetIsEmoticonSupport(false);
        URLLinkTextElement linkElement = new URLLinkTextElement(textFont, backColor);
        linkElement.linkURL_ = linkURL;
        InsertString(text, textFont, backColor, fillBackground, 0, 0, null, linkElement);
    }

    public void UpdateMessageSendingProgress (long totalBytes, long bytes)
    {
        UpdateMessageSendingProgress(totalBytes, bytes, false);
    }

    public void UpdateMessageSendingProgress (long totalBytes, long bytes, boolean force)
    {
        if (force == false)
        {
            // Unforced updates are throttled to one per 500 ms. The first update and any where
            // bytes has reached totalBytes always pass.
            if (uploadDownloadProgressLastUIUpdateTimestamp_ > 0 && totalBytes > bytes && (System.currentTimeMillis() - uploadDownloadProgressLastUIUpdateTimestamp_) < 500)
                return;

            uploadDownloadProgressLastUIUpdateTimestamp_ = System.currentTimeMillis();
        }

        boolean sizeChanged = false;
        boolean updatePending = false;

        if (uploadProgressBytes_ != bytes || uploadProgressTotalBytes_ != totalBytes)
        {
            // Sizes are read before the recalculation so sizeChanged reflects growth or shrink
            // caused by the new progress values.
            int width = GetContentWidth();
            int height = GetContentHeight();
            uploadProgressBytes_ = bytes;
            uploadProgressTotalBytes_ = totalBytes;

            GetCursor().RecalculateAtIndex(0);

            sizeChanged = (width != GetContentWidth() || height != GetContentHeight());
            updatePending = true;
        }

        int newProgress = 0;

        // Progress is a percentage clamped to 0..100; 512 of 2048 bytes gives 25. A zero or
        // negative total gives 0.
        if (totalBytes > 0)
            newProgress = Math.min(Math.max(0, (int)((100 * bytes) / totalBytes)), 100);

        if (uploadProgress_ != newProgress)
        {
            updatePending = true;
            uploadProgress_ = newProgress;
        }

        if (updatePending || sizeChanged)
        {
            try
            {
                UpdateUIParentContainers(sizeChanged, null, 0);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void SetUploadPaused (boolean paused)
    {
        boolean sizeChanged = false;
        boolean updatePending = false;

        if (uploadPaused_ != paused)
        {
            int width = GetContentWidth();
            int height = GetContentHeight();

            uploadPaused_ = paused;

            // Pausing changes the layout, so sizes are compared before and after recalculating.
            GetCursor().RecalculateAtIndex(0);

            sizeChanged = (width != GetContentWidth() || height != GetContentHeight());
            updatePending = true;
        }

        if (updatePending || sizeChanged)
        {
            try
            {
                UpdateUIParentContainers(sizeChanged, null, 0);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void InsertMediaServerObject (String mediaUrl, FontPaint normalFont, FontPaint selectionFont, boolean isOutgoingMessage)
    {
        InsertMediaServerObject (mediaUrl, null, normalFont, selectionFont, (Hashtable<String, Integer>)null, isOutgoingMessage);
    }

    public void InsertMediaServerObject (String mediaUrl, FontPaint normalFont, FontPaint selectionFont, Hashtable<String, Integer> videoTimestamps, boolean isOutgoingMessage)
    {
        InsertMediaServerObject (mediaUrl, null, normalFont, selectionFont, videoTimestamps, isOutgoingMessage);
    }

    public void InsertMediaServerObject (String mediaUrl, String secondaryMediaUrl, FontPaint normalFont, FontPaint selectionFont, boolean isOutgoingMessage)
    {
        InsertMediaServerObject(mediaUrl, secondaryMediaUrl, normalFont, selectionFont, (Hashtable<String, Integer>) null, isOutgoingMessage);
    }
}
