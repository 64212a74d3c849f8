package com.belravo.trillian.android;

import android.graphics.Typeface;

/**
 * A chat message entry. It holds the raw UTF-8 message bytes, the parsed body container, separate
 * containers for the sender line and the message status, and the fonts used to lay them out.
 */
class MessageEntry extends MessageEntryAbstract
{
    private MessageEntry startBlock_;
    private MessageContainer messageContainer_;
    private MessageContainer messageContainerSenderName_;
    private MessageContainer messageContainerMessageStatus_;

    private FontPaint fontSenderName_;
    private FontPaint fontSenderBOT_;
    private FontPaint fontSenderBOTName_;
    private FontPaint fontSenderTimestamp_;
    private FontPaint fontSenderTimestampBold_;
    private FontPaint fontSenderURGENTLabel_;
    private FontPaint fontReadTimestamp_;
    private FontPaint fontReadTimestampBold_;
    private FontPaint fontReactionCount_;
    private FontPaint fontBigEmoji_;

    private FontPaint fontMediaObjectFileName_;
    private FontPaint fontMediaObjectFileSize_;

    private int colorSentDeliveredOutgoingStateColor_;
    private int bubbleBackgroundColor_;
    private int type_;
    private byte[] msgData_;
    private int msgDataLen_;
    private FontPaint defaultFont_;
    private FontPaint defaultFontUrlLinks_;
    private FontPaint fontMentionItems_;
    private FontPaint fontButton_;
    private boolean useSpecialBigEmojiMode_;
    private int maxLineWidth_;

    private boolean useBackgroundForMention_;

    private int bWidthMaxInGroup_;

    private int bWidthOrig_;
    private int bHeightOrig_;
    private int maxLineWidthOrig_;

    private long inReplyToStuffTimestamp_;

    public boolean UpdateSenderNameFont(FontPaint fontSenderName, FontPaint fontSenderBOT, FontPaint fontSenderBOTName, FontPaint fontSenderTimestamp, FontPaint fontReadTimestamp, int colorSentDeliveredOutgoingStateColor)
    {
        boolean wasModified = false;
        // Measure before the sender line is cleared and rebuilt. The return value reports only a
        // change in the combined height of the sender and status containers, not a change in
        // width.
        int oldHeigth = (messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight());
        messageContainerSenderName_.RemoveAllElements();

        fontSenderName_ = fontSenderName;
        fontSenderBOT_ = fontSenderBOT;
        fontSenderBOTName_ = fontSenderBOTName;
        fontSenderTimestamp_ = fontSenderTimestamp;
        // The bold variants start as the plain fonts and are replaced below by bold copies of the
        // same size and colour. A null input leaves them null.
        fontSenderTimestampBold_ = fontSenderTimestamp;
        // The urgent label takes its size from the sender-name font but is drawn bold in the
        // bubble background colour.
        fontSenderURGENTLabel_ = fontSenderName;
        fontReadTimestamp_ = fontReadTimestamp;
        fontReadTimestampBold_ = fontReadTimestamp;

        // Reaction counts reuse the sender-name size and colour in a normal typeface. With a null
        // sender font, the previous reaction font is kept.
        if (fontSenderName_ != null)
            fontReactionCount_ = new FontPaint(fontSenderName_.getTextSize(), fontSenderName_.getColor(), Typeface.NORMAL);

        colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor;

        if (fontSenderURGENTLabel_ != null)
            fontSenderURGENTLabel_ = new FontPaint(fontSenderURGENTLabel_.getTextSize(), bubbleBackgroundColor_, Typeface.BOLD);

        if (fontSenderTimestampBold_ != null)
            fontSenderTimestampBold_ = new FontPaint(fontSenderTimestampBold_.getTextSize(), fontSenderTimestampBold_.getColor(), Typeface.BOLD);

        if (fontReadTimestampBold_ != null)
            fontReadTimestampBold_ = new FontPaint(fontReadTimestampBold_.getTextSize(), fontReadTimestampBold_.getColor(), Typeface.BOLD);

        messageContainerSenderName_.SetFontForAllTextParts(fontSenderName_, null, fontMentionItems_, true);

        String senderDisplayName = null;

        boolean isBO = IsTrillianBotIncomingMessage();
        if (isBO == true)
        {
            if (fontSenderName_ != null)
                messageContainerSenderName_.InsertString(GetBestDisplayNameForSender() + " ", fontSenderName_, 0, false);

            if (fontSenderBOT_ != null)
                messageContainerSenderName_.InsertString(ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__BOT), fontSenderBOT_, 0, false);
        }
        else
        {
            boolean isBOInReply = IsTrillianBotOutgoingMessage();
            if (isBOInReply == true)
            {
                String mainDisplayName = TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDisplayName();
                String botCommandName = GetBestDisplayNameForRemoteContact();
                if (botCommandName != null)
                    botCommandName += " ";

                if (fontSenderName_ != null)
                    messageContainerSenderName_.InsertString(mainDisplayName + " \u25b6/ ", fontSenderName_, 0, false);

                if (fontSenderBOTName_ != null)
                    messageContainerSenderName_.InsertString(botCommandName, fontSenderBOTName_, 0, false);
            }
            else
            {
                // These message types show no sender name
                if ((type_ == 8)
                || (type_ == 9)
                || (type_ == 1)
                || (type_ == 3)
                || (type_ == 5)
                || (type_ == 7))
                {
                    // Empty
                }
                else
                {
                    senderDisplayName = GetBestDisplayNameForSender();
                }
            }
        }

        if ((senderDisplayName != null)
        && (fontSenderName_ != null)
        && (IsNeedToDrawSenderInfoName() == true))
        {
            messageContainerSenderName_.InsertString(senderDisplayName, fontSenderName_, 0, false);
        }

        GetHasUrgentFlag();
        String strTimestamp = GetTimestampText(startBlock_.timestampForUI, startBlock_.timestampEditedAt);

        // Separate the timestamp from the name before it
        if (strTimestamp != null)
        {
            // One space follows a bot label, two follow a regular sender name, and none are added
            // otherwise. For a timestamp text "10:05" after a sender name, this gives "  10:05".
            String space = "";
            if (isBO == true) // Incoming bot message
            {
                space = " ";
            }
            else if (senderDisplayName != null)
            {
                space = "  ";
            }
            strTimestamp = space + strTimestamp;
        }

        // Type 10 never shows a timestamp on the sender line.
        if ((strTimestamp != null)
        && (fontSenderTimestamp_ != null)
        && (IsNeedToDrawSenderInfoName() == true)
        && (type_ != 10))
        {
            messageContainerSenderName_.InsertString(strTimestamp, fontSenderTimestamp_, 0, false);

            // The edited label uses the bold timestamp font. It is non-null here because it is
            // derived from fontSenderTimestamp_, which is checked above.
            if (startBlock_.timestampEditedAt > 0)
            {
                messageContainerSenderName_.InsertString(" " + ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp__Label_Edited), fontSenderTimestampBold_, 0, false);
            }
        }

        // The only-seen-by-you label is added only to incoming bot messages with a positive
        // inReplyToStuffTimestamp_.
        if ((isBO == true)
        && (inReplyToStuffTimestamp_ > 0)
        && (fontSenderBOT_ != null)
        && (IsNeedToDrawSenderInfoName() == true))
        {
            messageContainerSenderName_.InsertString(" " + ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__OnlySeenByYou), fontSenderBOT_, 0, false);
        }

        // The status container is only refonted here, not rebuilt, yet its height still counts
        // toward the result.
        messageContainerMessageStatus_.SetFontForAllTextParts(fontReadTimestamp_, null, fontMentionItems_, true);

        int newHeigth = (messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight());
        if (oldHeigth != newHeigth)
        {
            wasModified = true;
        }

        return wasModified;
    }

    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems)
    {
        // Computed before defaultFont_ is replaced, so the old and new defaults are compared by
        // reference. A null argument never counts as new.
        boolean isNewDefaultFont = ((defaultFont_ != fontDefault) && (fontDefault != null));

        // Until a default font arrives, the message has not been parsed, so the first call parses
        // it instead of refonting existing parts. If fontDefault is null here, the next call
        // parses again.
        if (defaultFont_ == null)
        {
            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            ParseMessage();
        }
        else
        {
            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            if ((useSpecialBigEmojiMode_ == true) && (messageContainer_.IsSpecialBigEmojiContent() == true))
            {
                if ((fontBigEmoji_ == null) || (isNewDefaultFont == true))
                {
                    // The big-emoji colour is the RGB inverse of the default text colour, forced
                    // opaque. For example, a default of 0xff202020 gives 0xffdfdfdf.
                    fontBigEmoji_ = new FontPaint(ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size), 0xff000000 | ((0xffffff - (defaultFont_.getColor() & 0xffffff))), Typeface.NORMAL);
                }

                messageContainer_.SetFontForAllTextParts(fontBigEmoji_, fontBigEmoji_, fontMentionItems_, false);
            }
            else
            {
                messageContainer_.SetFontForAllTextParts(fontDefault, defaultFontUrlLinks_, fontMentionItems_, true);
            }

            // The chained assignments keep the Orig copies equal to the freshly measured size.
            bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
            bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

            // Entries that keep their original width contribute 0 to the group's maximum width.
            bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
        }
    }

    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems, int neededWidth, int unusedParam, FontPaint fontButton)
    {
        // Delegates with updateAllTextParts set to true. unusedParam is not read on either path.
        UpdateFont(fontDefault, fontMarkdown, fontMentionItems, neededWidth, unusedParam, fontButton, true);
    }

    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems, int neededWidth, int unusedParam, FontPaint fontButton, boolean updateAllTextParts)
    {
        boolean isNewDefaultFont = ((defaultFont_ != fontDefault) && (fontDefault != null));

        // Zero or a negative width keeps the current line width. The unadjusted request is kept in
        // maxLineWidthOrig_ before FixMaxLineWidth changes it.
        if (neededWidth > 0)
        {
            maxLineWidthOrig_ = neededWidth;
            neededWidth = FixMaxLineWidth(neededWidth);
        }

        fontButton_ = fontButton;

        if (defaultFont_ == null)
        {
            // On the first call with no width given, the previously stored line width stays.
            maxLineWidth_ = (neededWidth > 0) ? neededWidth : maxLineWidth_;

            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            ParseMessage();
        }
        else
        {
            // Decide on relayout before the fields below are overwritten, because both tests
            // compare the incoming fonts with the stored ones by reference. A null argument never
            // triggers relayout.
            boolean neededUpdateEntryReLayout = (((fontDefault != null) && (defaultFont_ != fontDefault)) || ((fontMarkdown != null) && (defaultFontUrlLinks_ != fontMarkdown)));
            // A null fontDefault keeps the current default. fontMarkdown and fontMentionItems are
            // stored as given, even when null.
            defaultFont_ = (fontDefault != null) ? fontDefault : defaultFont_;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            // A new width is pushed to all three containers, so the body, the sender line and the
            // status line wrap at the same width.
            if ((neededWidth > 0) && (neededWidth != maxLineWidth_))
            {
                neededUpdateEntryReLayout = true;

                maxLineWidth_ = neededWidth;
                messageContainer_.SetMaxLineWidth(neededWidth);
                messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
                messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);
            }

            if ((useSpecialBigEmojiMode_ == true) && (messageContainer_.IsSpecialBigEmojiContent() == true))
            {
                if ((fontBigEmoji_ == null) || (isNewDefaultFont == true))
                {
                    // Same inverted, opaque colour as in the shorter overload: 0xff202020 becomes
                    // 0xffdfdfdf.
                    fontBigEmoji_ = new FontPaint(ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size), 0xff000000 | ((0xffffff - (defaultFont_.getColor() & 0xffffff))), Typeface.NORMAL);
                    // A newly built big-emoji font changes the text metrics, so the sizes must be
                    // re-measured.
                    neededUpdateEntryReLayout = true;
                }

                messageContainer_.SetFontForAllTextParts(fontBigEmoji_, fontBigEmoji_, fontMentionItems_, false);
            }
            else
            {
                messageContainer_.SetFontForAllTextParts(fontDefault, defaultFontUrlLinks_, fontMentionItems_, updateAllTextParts);
            }

            // Media object fonts are reapplied from the stored fields on every call, not from the
            // arguments.
            UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_);

            // Sizes are re-measured only when the default or markdown font, the line width or the
            // big-emoji font changed. A change of mention font alone leaves bWidth_ and bHeight_
            // at their old values.
            if (neededUpdateEntryReLayout == true)
            {
                bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
                bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

                bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
            }
        }
    }

    public void UpdateMessage(String fullMessageText)
    {
        // The string is stored as UTF-8 bytes, and the whole array length is used.
        byte[] messageContent = Utils.GetBytesOfString(fullMessageText, "UTF-8");
        UpdateMessage(messageContent, messageContent.length);

        // The current big-emoji mode is set again after the new content has been parsed.
        SetUseSpecialBigEmojiMode(useSpecialBigEmojiMode_);
    }

    public void UpdateMessage(byte[] fullMessageText, int fullMessageTextLen)
    {
        // The bytes are kept even when no font is set yet. Parsing waits for the first UpdateFont
        // call, which parses while defaultFont_ is still null. The length is stored separately
        // from the array length.
        msgData_ = fullMessageText;
        msgDataLen_ = fullMessageTextLen;

        if (defaultFont_ == null)
            return;

        ParseMessage();
    }

    public int GetMentionItemBackgroundColorForUs()
    {
        // 0 is returned when mention backgrounds are off or when the accent matches no case below.
        // As an ARGB colour, 0 has zero alpha.
        if (useBackgroundForMention_ == false) return 0;

        int backgroundColor = 0;

        // In the dark theme, accents from red to light green get the orange background, and
        // accents from lime to blue grey get the blue one.
        if (ResourcesStuff.GetInstance().IsThemeBlack() == true)
        {
            int themeAccentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
            if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_DARK)
            {
                backgroundColor = 0xffef6c00; // Mention background color - dark theme
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }

            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
        }
        else // White
        {
            // The light theme splits differently: light green to deep orange get blue and the rest
            // get orange, so light green differs between the two themes.
            int themeAccentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
            if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_LIGHT)
            {
                backgroundColor = 0xfff57c00; // Mention background color - light theme
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
        }

        return backgroundColor;
    }
}
