package com.belravo.trillian.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Vector;

class MessageEntry extends MessageEntryAbstract {
    /**
     * Mutable and shared by every bubble drawn through DrawBottomBubble.
     */
    public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;
    private int bHeightOrig_;
    private int bWidthMaxInGroup_;
    private int bWidthOrig_;
    private FontPaint fontReadTimestamp_;
    private FontPaint fontSenderBOTName_;
    private FontPaint fontSenderBOT_;
    private FontPaint fontSenderName_;
    private FontPaint fontSenderTimestamp_;
    private int maxLineWidthOrig_;
    private int maxLineWidth_;
    private int msgDataLen_;
    private byte[] msgData_;
    private String remoteContactName_;
    private String uploadUrl_;
    private int width_;
    private boolean hadUnreadStateInitially_;
    private int colorSentDeliveredOutgoingStateColor_;
    private int style_;
    private long peerackedtimestamp_;
    private boolean sendingCancelled_;
    private long uploadProgressBytes_;
    private long uploadProgressTotalBytes_;
    private boolean uploadPaused_;
    private boolean showProgressForAutoDownloadedImage_;
    private boolean hasUrgentFlag_;
    private boolean hasUnread_;
    private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    private boolean showMessageStatusIcon_;
    private boolean showMessageBottomLabel_;
    private boolean useSpecialBigEmojiMode_;
    private boolean useBackgroundForMention_;
    private MessageContainer messageContainerSenderName_;
    private MessageContainer messageContainerMessageStatus_;
    private MessageContainer messageContainer_;
    private int type_;
    private int typeOriginal_;
    private FontPaint defaultFont_;
    private FontPaint defaultFontUrlLinks_;
    private FontPaint fontMentionItems_;
    private FontPaint fontButton_;
    private int flags_;
    private MessageWindows.MessageWindow wnd_;
    private String senderName_;

    /**
     * Converted once when the class loads; later density changes are not picked up.
     */
    public static float BUBBLE_TRIANGLE_DW_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0F);
    public static float BUBBLE_TRIANGLE_DH_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(7.0F);

    /**
     * Draws with a zero shadow.
     */
    public static void DrawBottomBubble(Canvas canvas_, int bgColor_, int bDx_, int bDy_, int bWidth_, int bHeight_, boolean innerStyle_,
                                         Path path_, RectF rectf_, Paint paint_)
    {
        DrawBottomBubble(canvas_, bgColor_, bDx_, bDy_, bWidth_, bHeight_, innerStyle_, 0, 0, 0, 0, path_, rectf_, paint_);
    }

    /**
     * The path is always reset first, so after an early return path_ is empty and paint_ is
     * untouched. Otherwise paint_ keeps the colour, style, stroke and shadow set below, which
     * matters when it is shared.
     */
    public static void DrawBottomBubble(
            Canvas canvas_, int bgColor_, int bDx_, int bDy_, int bWidth_, int bHeight_, boolean innerStyle_,
            float shadowRadius_, float shadowDx_, float shadowDy_, int shadowColor_, Path path_, RectF rectf_, Paint paint_)
    {
        path_.reset();

        final int leftShift_= LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
        // The padding shifts the origin and is subtracted twice from the size so the shape is
        // inset on both sides, e.g. padding 4 and width 100 span bDx+4 to bDx+96.
        bDx_ += leftShift_;
        bDy_ += leftShift_;

        // Too small to hold the triangle height or width: nothing is drawn. With padding 0 the
        // width must exceed one triangle half-width.
        if (bWidth_ <= leftShift_*2+BUBBLE_TRIANGLE_DW_SIZE || bHeight_<=leftShift_*2+BUBBLE_TRIANGLE_DH_SIZE)
        {
            return;
        }

        if (innerStyle_)
        {
            float x_= bDx_;
            float y_= bDy_;

            path_.moveTo(x_, y_);
            path_.lineTo(bDx_ + bWidth_ - leftShift_*2, y_);                                                  // line to top right corner

            float dh_ = MessageEntry.BUBBLE_TRIANGLE_DH_SIZE;
            float dw_ = MessageEntry.BUBBLE_TRIANGLE_DW_SIZE;

            path_.lineTo(bDx_ + bWidth_ - leftShift_*2, bDy_ + bHeight_ - leftShift_*2- dh_);             // line to bottom right corner

            // The triangle is centred on the inner width with a base of 2*dw and its tip dh below
            // the body, e.g. inner width 100 and dw 20 give a base from 30 to 70 and a tip at 50.
            path_.lineTo(bDx_ + (bWidth_-leftShift_*2)/2 + dw_, bDy_ + bHeight_ - leftShift_*2- dh_);     // line to right part of the triangle
            path_.lineTo(bDx_ + (bWidth_-leftShift_*2)/2, bDy_ + bHeight_ - leftShift_*2);                 // line to the point of the triangle
            path_.lineTo(bDx_ + (bWidth_ - leftShift_ * 2) / 2 - dw_, bDy_ + bHeight_ - leftShift_ * 2 - dh_);  // line to left part of the triangle

            path_.lineTo(x_, bDy_ + bHeight_ - leftShift_*2- dh_);                                        // line to bottom left corner

            path_.moveTo(x_, y_);
        }
        else
        {
            // The rectangle stops dh above the bottom, so both styles share the same body height.
            path_.addRect(bDx_, bDy_,
                    bDx_ + bWidth_ - leftShift_*2,
                    bDy_ + bHeight_ - leftShift_*2 - BUBBLE_TRIANGLE_DH_SIZE,
                    Path.Direction.CW);
        }
        paint_.setColor(bgColor_);
        paint_.setStyle(Paint.Style.FILL_AND_STROKE);
        // With FILL_AND_STROKE the stroke is centred on the outline and widens the shape by half a
        // pixel on each side.
        paint_.setStrokeWidth(1);

        // Always set, so the zero-shadow overload clears any shadow left on a reused paint.
        paint_.setShadowLayer(shadowRadius_, shadowDx_, shadowDy_, shadowColor_);
        // With a null canvas only path_ and paint_ are updated.
        if (canvas_!=null) {
            canvas_.drawPath(path_, paint_);
        }
    }

    // The current time is always taken from the system clock; the second argument is ignored.
    public String GetTimestampText(long msgTimestamp_, long unusedTimestamp_) {
        long curTime_= System.currentTimeMillis();
        long msgTime_= msgTimestamp_;
        Calendar cal_ = Calendar.getInstance();
        cal_.setTimeInMillis(msgTime_);
        Calendar calCur_ = Calendar.getInstance();
        calCur_.setTimeInMillis(curTime_);
        String timeString_;
        if (calCur_.get(Calendar.YEAR) == cal_.get(Calendar.YEAR) && calCur_.get(Calendar.DAY_OF_YEAR) == cal_.get(Calendar.DAY_OF_YEAR)) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(str_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Today,
                    new String[]{"ts", timeString_});
            return timeString_;
        } else if (calCur_.get(Calendar.YEAR)==cal_.get(Calendar.YEAR) && calCur_.get(Calendar.DAY_OF_YEAR) == cal_.get(Calendar.DAY_OF_YEAR)+1) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(str_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Yesterday,
                    new String[]{"ts", timeString_});

            return timeString_;
        } else if (calCur_.get(Calendar.YEAR)==cal_.get(Calendar.YEAR) && calCur_.get(Calendar.WEEK_OF_YEAR) == cal_.get(Calendar.WEEK_OF_YEAR)) {
            String time_str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                time_str_ = "k:mm";

            } else {
                time_str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(time_str_, msgTime_).toString();
            String dateString_= DateFormat.format("EEEE", msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Day,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;

        } else if (calCur_.get(Calendar.YEAR) == cal_.get(Calendar.YEAR)) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }

            String dateStr_;
            char[] dateOrder_ = DateFormat.getDateFormatOrder(TrillianApplication.GetTrillianAppInstance());
            // A null or empty order falls back to month first, e.g. "March 5" rather than "5
            // March".
            if (dateOrder_ != null && dateOrder_.length > 0 && dateOrder_[0] == 'd') {
                dateStr_ = "d MMMM";
            } else {
                dateStr_ = "MMMM d";
            }

            timeString_= DateFormat.format(str_, msgTime_).toString();

            String dateString_= DateFormat.format(dateStr_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;
        } else {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }

            String dateStr_;
            char[] dateOrder_ = DateFormat.getDateFormatOrder(TrillianApplication.GetTrillianAppInstance());
            if (dateOrder_ != null && dateOrder_.length > 0 && dateOrder_[0] == 'd') {
                dateStr_ = "d MMMM";
            } else {
                dateStr_ = "MMMM d";
            }
            dateStr_ += " yyyy";

            timeString_= DateFormat.format(str_, msgTime_).toString();
            String dateString_ = DateFormat.format(dateStr_, msgTime_).toString();

            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;
        }
    }

    private MessageEntry inReplyToStuffOutgoingEchoedEntry_;
    private long inReplyToStuffTimestamp_;

    public MessageWindows.MessageWindow GetMessageWindow() { return wnd_; }

    public void SetRemoteContactName(String remoteContactName_) {
        this.remoteContactName_ = remoteContactName_;
    }

    public String GetRemoteContactName() {
        return remoteContactName_;
    }

    private Reactions reactions_;

    /**
     * The bubble image is rebuilt only when the flag actually changes.
     */
    public void SetHasUrgentFlag(boolean hasUrgentFlag_) {
        boolean shouldUpdateBubble_ = this.hasUrgentFlag_ != hasUrgentFlag_;
        this.hasUrgentFlag_ = hasUrgentFlag_;
        if (shouldUpdateBubble_)
            SetBubbleImage();
    }

    public boolean GetHasUrgentFlag() {
        return hasUrgentFlag_;
    }

    public boolean GetHasUnreadFlag() {
        return hasUnread_;
    }

    public void SetHasUnreadFlag(boolean hasUnread_) {
        this.hasUnread_ = hasUnread_;
    }

    public boolean Get_hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat() {
        return hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    }

    public void Set_hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat(boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_) {
        this.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    }

    /**
     * The sender label fonts are reapplied with the same fonts and colour after the timestamp
     * changes.
     */
    public void SetTimestampForUI(long timestampForUI) {
        this.timestampForUI = timestampForUI;
        UpdateSenderNameFont(fontSenderName_, fontSenderBOT_, fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_, colorSentDeliveredOutgoingStateColor_);
    }

    public void SetUseSpecialBigEmojiMode(boolean useSpecialBigEmojiMode_) {
        this.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;
        UpdateFont(defaultFont_, defaultFontUrlLinks_, fontMentionItems_, maxLineWidthOrig_, 0, fontButton_, true);
        messageContainer_.IsSpecialBigEmojiContent();
        SetUpLayoutForContent();
    }

    /**
     * A relayout happens only when the mention font update reports a size change.
     */
    public void SetUseBackgroundForMention(boolean useBackgroundForMention_) {
        this.useBackgroundForMention_= useBackgroundForMention_;
        boolean needsRelayoutBecauseMentionTextChangedInSize_ = UpdateMentionItemsFont(fontMentionItems_, GetMentionItemBackgroundColorForUs(), GetMentionItemBackgroundColorForOthers());
        if (needsRelayoutBecauseMentionTextChangedInSize_)
            SetUpLayoutForContent();
    }

    /**
     * Must write in the same order ReadReactionInfoFromXml reads: emoji, type, from,
     * isOurReaction, attachmenttimestamp.
     */
    private void WriteReactionInfoToXml(StringBuilder builder_, ReactionInfo reactionInfo_) {
        Utils.BinaryWriteBigString(builder_, reactionInfo_.emoji);
        Utils.BinaryWriteInt32(builder_, reactionInfo_.type);
        Utils.BinaryWriteBigString(builder_, reactionInfo_.from);
        Utils.BinaryWriteBoolean(builder_, reactionInfo_.isOurReaction);
        Utils.BinaryWriteLong(builder_, reactionInfo_.attachmenttimestamp);
    }

    private ReactionInfo ReadReactionInfoFromXml(String str_, int[] offset_) {
        String emoji_= Utils.BinaryReadBigStringOrNull(str_, offset_);
        ReactionInfo reactionInfo_ = new ReactionInfo(emoji_);

        reactionInfo_.type = Utils.BinaryReadInt32(str_, offset_);
        reactionInfo_.from= Utils.BinaryReadBigStringOrNull(str_, offset_);
        reactionInfo_.isOurReaction= Utils.BinaryReadBoolean(str_, offset_);
        reactionInfo_.attachmenttimestamp= Utils.BinaryReadLong(str_, offset_);
        return reactionInfo_;
    }

    /**
     * Fields must be read in exactly the order and under the same version gates they were stored
     * with; one read too many or too few shifts every later field. The single-element array
     * carries the moving offset through the helpers, and the final offset is returned.
     */
    public final int InitializeWithData(String str, int offset_, int version_, boolean supressParse_) {
        int offset[] = {offset_};
        int maxIndex = 0;
        // From version 20 each record starts with its length, counted from just after that length
        // field. With supressParse_ the whole record is skipped, e.g. offset 100 after the length
        // and length 250 returns 350. Older versions cannot be skipped this way and are read in
        // full, only without UpdateMessage.
        if (version_ >= 20) {
            maxIndex = Utils.BinaryReadInt32(str, offset);
            if (supressParse_) {
                return offset[0] += maxIndex;
            }
        }
        y_ = Utils.BinaryReadInt32(str, offset);
        bWidth_ = Utils.BinaryReadInt32(str, offset);
        bHeight_ = Utils.BinaryReadInt32(str, offset);
        dyOffsetWithPreviousEntry_ = Utils.BinaryReadInt32(str, offset);
        xseqSortIndex = Utils.BinaryReadLong(str, offset);
        timestamp = Utils.BinaryReadLong(str, offset);
        timestampForUI = Utils.BinaryReadLong(str, offset);

        if (version_>=15) {
            timestampEditedAt = Utils.BinaryReadLong(str, offset);
        }

        // Reactions are replaced only for version 16 and later; older records leave reactions_ as
        // it was. Each group is a count followed by that many entries, and a count of zero or less
        // adds an empty group.
        if (version_>=16) {
            reactions_= new Reactions();
            int groups_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<groups_; i_++) {
                Vector<ReactionInfo> vn_= new Vector<>();
                reactions_.allList.add(vn_);
                int n_= Utils.BinaryReadInt32(str, offset);
                for (int index_=0; index_<n_; index_++) {
                    vn_.add(ReadReactionInfoFromXml(str, offset));
                }
            }

            int ourReactions_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<ourReactions_; i_++) {
                ReactionInfo ourReaction_= ReadReactionInfoFromXml(str, offset);
                reactions_.ourList.add(ourReaction_);
            }

            int remoteGroups_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<remoteGroups_; i_++) {
                Vector<ReactionInfo> vn_= new Vector<>();
                reactions_.remoteList.add(vn_);
                int n_= Utils.BinaryReadInt32(str, offset);
                for (int index_=0; index_<n_; index_++) {
                    vn_.add(ReadReactionInfoFromXml(str, offset));
                }
            }

            int historyCacheSize_= Utils.BinaryReadInt32(str, offset);
            for (int index_=0; index_<historyCacheSize_; index_++) {
                long t_= Utils.BinaryReadLong(str, offset);
                ReactionInfo reactionInfo_ = ReadReactionInfoFromXml(str, offset);
                reactions_.historyCache_.put(t_, reactionInfo_);
            }
        }

        msgID_ = Utils.BinaryReadInt32(str, offset);
        boolean had_= false;
        if (version_ >= 9) {
            had_= messageContainer_.InitializeWithData(str, offset, version_);
            messageContainerMessageStatus_.InitializeWithData(str, offset, version_);
            messageContainerSenderName_.InitializeWithData(str, offset, version_);
        }

        msgDataLen_ = Utils.BinaryReadInt32(str, offset);
        String msgDataStr_ = Utils.BinaryReadBigStringOrNull(str, offset);
        // A null or empty string leaves msgData_ as it was rather than clearing it. ISO-8859-1
        // maps each char to one byte, 0 to 255.
        if (msgDataStr_ != null && msgDataStr_.length() > 0) {
            msgData_ = Utils.GetBytesOfString(msgDataStr_, "ISO-8859-1");
        }

        // The raw message is parsed only when no container content was restored and parsing is not
        // suppressed, so restored records skip the costly rebuild.
        if (!had_ && !supressParse_) {
            UpdateMessage(msgData_, msgDataLen_);
        }

        senderName_ = Utils.BinaryReadSmallStringOrNull(str, offset);
        remoteContactName_ = Utils.BinaryReadSmallStringOrNull(str, offset);
        type_ = Utils.BinaryReadInt32(str, offset);
        typeOriginal_= Utils.BinaryReadInt32(str, offset);
        maxLineWidth_ = Utils.BinaryReadInt32(str, offset);
        maxLineWidthOrig_ = Utils.BinaryReadInt32(str, offset);
        width_ = Utils.BinaryReadInt32(str, offset);
        bWidthOrig_ = Utils.BinaryReadInt32(str, offset);
        bHeightOrig_ = Utils.BinaryReadInt32(str, offset);
        bWidthMaxInGroup_ = Utils.BinaryReadInt32(str, offset);
        style_ = Utils.BinaryReadInt32(str, offset);
        flags_ = Utils.BinaryReadInt32(str, offset);

        peerackedtimestamp_ = Utils.BinaryReadLong(str, offset);

        sendingCancelled_ = Utils.BinaryReadBoolean(str, offset);
        SetCancelledSendingOfMessage(sendingCancelled_);

        if (type_==8) {
            UpdateMessageSendingProgress(1L, 0L, true);
        }

        if (version_>=12) {
            uploadProgressBytes_ = Utils.BinaryReadLong(str, offset);
            uploadProgressTotalBytes_ = Utils.BinaryReadLong(str, offset);
            uploadPaused_ = Utils.BinaryReadBoolean(str, offset);

            uploadUrl_ = Utils.BinaryReadBigStringOrNull(str, offset);
            if (type_==8) {
                uploadPaused_= true;
            }
            // This overwrites the 1-of-0 progress set above, and type 8 is always forced to
            // paused, whatever was stored.
            UpdateMessageSendingProgress(uploadProgressTotalBytes_, uploadProgressBytes_, true);
            SetUploadPaused(uploadPaused_);
            hadUnreadStateInitially_= Utils.BinaryReadBoolean(str, offset);

            showProgressForAutoDownloadedImage_ = Utils.BinaryReadBoolean(str, offset);
            try {
                // The stored flag is still read so the offset stays aligned, but the account
                // option then replaces it; if the option lookup throws, the stored value is kept.
                showProgressForAutoDownloadedImage_= AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme")!=0;
            } catch (Throwable t_){
            }
        }

        // Only the reply timestamp is stored; the echoed entry reference is never restored here
        // and must be set again afterwards.
        inReplyToStuffOutgoingEchoedEntry_= null;
        inReplyToStuffTimestamp_= Utils.BinaryReadLong(str, offset);

        hasUrgentFlag_ = Utils.BinaryReadBoolean(str, offset);

        // Before version 20 both unread flags keep their current values.
        if (version_>=20) {
            hasUnread_= Utils.BinaryReadBoolean(str, offset);
            hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = Utils.BinaryReadBoolean(str, offset);
        }

        // These flags are assigned directly without their setters, so no font update or relayout
        // happens during loading.
        showMessageStatusIcon_ = Utils.BinaryReadBoolean(str, offset);
        showMessageBottomLabel_ = Utils.BinaryReadBoolean(str, offset);
        useSpecialBigEmojiMode_ = Utils.BinaryReadBoolean(str, offset);
        useBackgroundForMention_ = Utils.BinaryReadBoolean(str, offset);

         return offset[0];
    }


    public void SetInReplyToStuffOutgoingEchoedEntry(MessageEntry inReplyToStuffOutgoingEchoedEntry_) {
        this.inReplyToStuffOutgoingEchoedEntry_ = inReplyToStuffOutgoingEchoedEntry_;
    }

    public MessageEntry GetInReplyToStuffOutgoingEchoedEntry() {
        return inReplyToStuffOutgoingEchoedEntry_;
    }

    public void SetInReplyTo(long inReplyToStuffTimestamp_) {
        this.inReplyToStuffTimestamp_ = inReplyToStuffTimestamp_;
    }

    public long GetInReplyTo() {
        return this.inReplyToStuffTimestamp_;
    }

}
