package com.belravo.trillian.android;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

class MessageEntry extends MessageEntryAbstract {
    public static class Reactions {
        /**
         * These pixel sizes are fixed when the class is first loaded, so ResourcesStuff must
         * already be usable at that point.
         */
        static final float DP_MultipleReactions_BetweenCountAndBorder = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        /**
         * This spacing is negative, 2dp times -1, so it pulls the count toward its emoji instead
         * of pushing it away.
         */
        static final float DP_MultipleReactions_BetweenCountAndEmoji = (ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f) * -1.0f);
        static final float DP_MultipleReactions_BetweenItems = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        static final float DY_OverlapBubble = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        public static final int TYPE_ATTACHMENT_EMOJI = 1;
        Vector<Vector<ReactionInfo>> allList;
        Hashtable<Long, ReactionInfo> historyCache_;
        Vector<ReactionInfo> ourList;
        Vector<Vector<ReactionInfo>> remoteList;

        Reactions() {
            this.allList = new Vector<>();
            this.ourList = new Vector<>();
            this.remoteList = new Vector<>();
            this.historyCache_ = new Hashtable<>();
        }

        /**
         * Each inner Vector is copied, so adding or removing reactions in the clone leaves the
         * original lists alone. The ReactionInfo objects themselves are shared by both.
         * historyCache_ is not copied, so the clone starts with an empty cache from the
         * constructor.
         */
        Reactions Clone() {
            Reactions clonedRreactions = new Reactions();
            clonedRreactions.allList = new Vector<>();
            for (Vector<ReactionInfo> list : this.allList) {
                clonedRreactions.allList.add((Vector) list.clone());
            }
            clonedRreactions.ourList = (Vector) this.ourList.clone();
            clonedRreactions.remoteList = new Vector<>();
            for (Vector<ReactionInfo> list : this.remoteList) {
                clonedRreactions.remoteList.add((Vector) list.clone());
            }
            return clonedRreactions;
        }
    }

    /**
     * This is an inner class and needs an enclosing MessageEntry. Its constructor reads that
     * entry's defaultFont_, so the font must be set before any reaction is created.
     */
    public class ReactionInfo {
        long attachmenttimestamp = 0;
        String emoji;
        MessageContainer emojiMessageContainer;
        String from;
        boolean isOurReaction;
        int type = 1;

        ReactionInfo(String emoji_) {
            this.emojiMessageContainer = new MessageContainer(true);
            this.emoji = emoji_;
            this.emojiMessageContainer.StopEmoticonAnimation(true);
            this.emojiMessageContainer.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate() {
                @Override
                public void OnLayoutUpdate(int y, int mcUpdatedElementsCnt) {
                    // Each listener call has its own try/catch. A throw from the entry's listener
                    // still lets the shared entry be notified, and no exception gets back into the
                    // MessageContainer.
                    try {
                        if (MessageEntry.this.eventListener_ != null) {
                            // The entry, not the emoji container, is reported as the source, so
                            // listeners see a change in the whole message.
                            MessageEntry.this.eventListener_.OnLayoutUpdate(MessageEntry.this, mcUpdatedElementsCnt);
                        }
                    } catch (Throwable th) {
                    }
                    if (MessageEntry.this.meSharedToPostAllEventListenerActions_ != null && MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                        try {
                            if (MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                                // The shared entry is passed as the source, so its own listener
                                // gets the event as if its own layout had changed.
                                MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_.OnLayoutUpdate(MessageEntry.this.meSharedToPostAllEventListenerActions_, mcUpdatedElementsCnt);
                            }
                        } catch (Throwable th2) {
                        }
                    }
                }

                @Override
                public void OnInvalidateUpdate(int y, int mcUpdatedElementsCnt) {
                    try {
                        if (MessageEntry.this.eventListener_ != null) {
                            MessageEntry.this.eventListener_.OnInvalidateUpdate(MessageEntry.this, mcUpdatedElementsCnt);
                        }
                    } catch (Throwable th) {
                    }
                    if (MessageEntry.this.meSharedToPostAllEventListenerActions_ != null && MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                        try {
                            if (MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                                MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_.OnInvalidateUpdate(MessageEntry.this.meSharedToPostAllEventListenerActions_, mcUpdatedElementsCnt);
                            }
                        } catch (Throwable th2) {
                        }
                    }
                }
            });
            // The order matters: clear, insert the emoji, prepare for rendering, then place the
            // cursor and measure. GetWidth and GetHeight rely on the content having been measured
            // here.
            this.emojiMessageContainer.RemoveAllElements();
            // The very wide limit keeps a single emoji from wrapping onto a second line.
            this.emojiMessageContainer.SetMaxLineWidth(10000);
            this.emojiMessageContainer.InsertString(this.emoji, MessageEntry.this.defaultFont_, 0, false);
            this.emojiMessageContainer.ForceStartingUIPreparations();
            this.emojiMessageContainer.PrepareForUIRendering();
            this.emojiMessageContainer.GetCursor().RecalculateAtIndex(0);
            this.emojiMessageContainer.GetContentWidth();
        }

        /**
         * The result is the larger of the padded width and the padded height, so the box is always
         * square. For example, content 20 wide and 24 high with 4px internal padding gives max(28,
         * 32) = 32. The value is truncated to int before being returned as a float.
         */
        float GetHeight() {
            return (int) Math.max(this.emojiMessageContainer.GetContentWidth() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f), this.emojiMessageContainer.GetContentHeight() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f));
        }

        /**
         * This uses the same formula as GetHeight, so both sides of the square match.
         */
        float GetWidth() {
            return (int) Math.max(this.emojiMessageContainer.GetContentWidth() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f), this.emojiMessageContainer.GetContentHeight() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f));
        }
    }

    private FontPaint defaultFont_;
    boolean drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_;
    int drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_;
    boolean drawingMode_ApplyAlphaToBottomStatus__apply_;
    int drawingMode_ApplyAlphaToBottomStatus__alpha_;
    boolean drawingMode_ApplyAlphaToReactions__apply_;
    int drawingMode_ApplyAlphaToReactions__alpha_;
    boolean drawingMode_ApplyAlphaToSenderName__apply_;
    int drawingMode_ApplyAlphaToSenderName__alpha_;
    boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_;
    int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_;
    private MessageEntryAbstract.EventListener eventListener_;
    private FontPaint fontMediaObjectFileName_;
    private FontPaint fontMediaObjectFileSize_;
    private FontPaint fontReadTimestamp_;
    private FontPaint fontSenderBOTName_;
    private FontPaint fontSenderBOT_;
    private FontPaint fontSenderName_;
    private FontPaint fontSenderTimestamp_;
    private boolean hadUnreadStateInitially_;
    private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    private boolean hasUnread_;
    private boolean hasUrgentFlag_;
    private long inReplyToStuffTimestamp_;
    private int maxLineWidth_;
    private int maxLineWidthOrig_;
    private MessageContainer messageContainerMessageStatus_;
    private MessageContainer messageContainerSenderName_;
    private MessageContainer messageContainer_;
    private String remoteContactName_;
    private Reactions reactions_;
    private String senderName_;
    private int style_;
    private int type_;
    private int typeOriginal_;
    private int flags_;
    private int colorSentDeliveredOutgoingStateColor_;
    private boolean useBackgroundForMention_;
    boolean skipDrawing_;
    private boolean useSpecialBigEmojiMode_;
    private boolean showProgressForAutoDownloadedImage_;
    private boolean showMessageStatusIcon_;
    private boolean showMessageBottomLabel_;
    private MessageEntry meSharedToPostAllEventListenerActions_ = null;
    private int bHeightOrig_;
    private int bWidthOrig_;
    private int bWidthMaxInGroup_;
    private long peerackedtimestamp_;
    private boolean sendingCancelled_;
    private long uploadProgressBytes_;
    private long uploadProgressTotalBytes_;
    private String uploadUrl_;
    private boolean uploadPaused_;
    private int width_;
    private StringBuilder sbTmp_ = new StringBuilder();

    // Serializes the entry into sbTmp_ and appends it to sb_ as a length-prefixed block.
    public final void AppendDataToXML(StringBuilder sb_) {
        // sbTmp_ is a field reused on every call, so it is cleared here and again at the end.
        // Calls on the same entry must not overlap, or their fields would mix in one buffer.
        this.sbTmp_.setLength(0);
        // The write order below is the record layout. Any field added, removed or reordered here
        // must change the matching reader in the same way.
        Utils.BinaryWriteInt32(this.sbTmp_, this.y_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidth_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bHeight_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.dyOffsetWithPreviousEntry_);
        Utils.BinaryWriteLong(this.sbTmp_, this.xseqSortIndex);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestamp);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestampForUI);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestampEditedAt);
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.allList.size());
        for (Vector<ReactionInfo> v : this.reactions_.allList) {
            Utils.BinaryWriteInt32(this.sbTmp_, v.size());
            for (ReactionInfo info : v) {
                WriteReactionInfoToXml(this.sbTmp_, info);
            }
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.ourList.size());
        for (ReactionInfo info : this.reactions_.ourList) {
            WriteReactionInfoToXml(this.sbTmp_, info);
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.remoteList.size());
        for (Vector<ReactionInfo> v2 : this.reactions_.remoteList) {
            Utils.BinaryWriteInt32(this.sbTmp_, v2.size());
            for (ReactionInfo info : v2) {
                WriteReactionInfoToXml(this.sbTmp_, info);
            }
        }
        // Hashtable iteration order is unspecified, so the order of cache entries can differ
        // between writes. Each key is written next to its value so the reader does not depend on
        // that order.
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.historyCache_.size());
        for (Map.Entry<Long, ReactionInfo> e : this.reactions_.historyCache_.entrySet()) {
            Utils.BinaryWriteLong(this.sbTmp_, e.getKey().longValue());
            WriteReactionInfoToXml(this.sbTmp_, e.getValue());
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.msgID_);
        this.messageContainer_.AppendDataToXML(this.sbTmp_);
        this.messageContainerMessageStatus_.AppendDataToXML(this.sbTmp_);
        this.messageContainerSenderName_.AppendDataToXML(this.sbTmp_);
        MessageContainer.MessageData msgData = this.messageContainer_.GetMessage(false);
        // The byte length is written separately from the string. When data is null or empty,
        // utfStr stays null and that null is what gets written.
        Utils.BinaryWriteInt32(this.sbTmp_, msgData.length);
        String utfStr = null;
        if (msgData.data != null && msgData.length > 0) {
            // ISO-8859-1 maps each byte to exactly one char from 0 to 255. The raw message bytes
            // therefore survive as a string whatever their real encoding.
            utfStr = Utils.ConvertToString(msgData.data, "ISO-8859-1");
        }
        Utils.BinaryWriteBigString(this.sbTmp_, utfStr);
        Utils.BinaryWriteSmallString(this.sbTmp_, this.senderName_);
        Utils.BinaryWriteSmallString(this.sbTmp_, this.remoteContactName_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.type_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.typeOriginal_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.maxLineWidth_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.maxLineWidthOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.width_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidthOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bHeightOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidthMaxInGroup_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.style_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.flags_);
        Utils.BinaryWriteLong(this.sbTmp_, this.peerackedtimestamp_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.sendingCancelled_);
        Utils.BinaryWriteLong(this.sbTmp_, this.uploadProgressBytes_);
        Utils.BinaryWriteLong(this.sbTmp_, this.uploadProgressTotalBytes_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.uploadPaused_);
        Utils.BinaryWriteBigString(this.sbTmp_, this.uploadUrl_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hadUnreadStateInitially_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showProgressForAutoDownloadedImage_);
        Utils.BinaryWriteLong(this.sbTmp_, this.inReplyToStuffTimestamp_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasUrgentFlag_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasUnread_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showMessageStatusIcon_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showMessageBottomLabel_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.useSpecialBigEmojiMode_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.useBackgroundForMention_);
        // The block length is written into sb_ before the block itself, and it counts the chars
        // held in sbTmp_. A reader can use it to skip or bound one entry without parsing the
        // fields.
        Utils.BinaryWriteInt32(sb_, this.sbTmp_.length());
        sb_.append(this.sbTmp_);
        this.sbTmp_.setLength(0);
    }

    /**
     * Padding and max line width are applied first, because the content size read below depends on
     * them.
     */
    public void SetUpLayoutForContent() {
        UpdateBubbleInternalPadding();
        this.messageContainer_.SetMaxLineWidth(this.maxLineWidth_);
        this.messageContainer_.SetIgnoreLeadingLineSpaces(true);
        UpdateMediaObjectFonts(this.fontMediaObjectFileName_, this.fontMediaObjectFileSize_);
        // The current size and the Orig copy both start from this fresh measurement.
        this.bWidthOrig_ = this.bWidth_ = this.messageContainer_.GetContentWidth();
        this.bHeightOrig_ = this.bHeight_ = this.messageContainer_.GetContentHeight();
        if (IsKeepOriginalWidthEntry()) {
            this.bWidthMaxInGroup_ = 0;
        } else {
            this.bWidthMaxInGroup_ = this.bWidth_;
        }
    }

    public void StopCallingReCalculatePositions() {
        this.messageContainer_.StopCallingReCalculatePositions();
        this.messageContainerSenderName_.StopCallingReCalculatePositions();
        this.messageContainerMessageStatus_.StopCallingReCalculatePositions();
    }

    /**
     * This must follow StopCallingReCalculatePositions. The content may have changed while
     * recalculation was paused, so the sizes are measured again here.
     */
    public void ResumeCallingRecalculatePositions(boolean updateNow_) {
        this.messageContainer_.ResumeCallingRecalculatePositions(updateNow_);
        this.messageContainerSenderName_.ResumeCallingRecalculatePositions(updateNow_);
        this.messageContainerMessageStatus_.ResumeCallingRecalculatePositions(updateNow_);
        this.bWidthOrig_ = this.bWidth_ = this.messageContainer_.GetContentWidth();
        this.bHeightOrig_ = this.bHeight_ = this.messageContainer_.GetContentHeight();
        if (IsKeepOriginalWidthEntry()) {
            this.bWidthMaxInGroup_ = 0;
        } else {
            this.bWidthMaxInGroup_ = this.bWidth_;
        }
    }

    public boolean GetHadUnreadStateInitially() {
        return this.hadUnreadStateInitially_;
    }

    public void SetHadUnreadStateInitially(boolean b) {
        this.hadUnreadStateInitially_ = b;
    }

    public boolean GetShowProgressForAutoDownloadedImage() {
        return this.showProgressForAutoDownloadedImage_;
    }

    public void SetShowProgressForAutoDownloadedImage(boolean b) {
        this.showProgressForAutoDownloadedImage_ = b;
    }

    public void SetSkipDrawing(boolean b) {
        this.skipDrawing_ = b;
    }

    /**
     * This sets alpha only on the sender name and status text. The main message container is not
     * touched here.
     */
    public void ApplyDrawingMode_NoBubbleAndApplyAlphaToTheRest(boolean apply_, int alpha_) {
        this.drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ = apply_;
        this.drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ = alpha_;
        this.messageContainerSenderName_.ApplyAlphaToText(apply_, alpha_);
        this.messageContainerMessageStatus_.ApplyAlphaToText(apply_, alpha_);
    }

    public void ApplyDrawingMode_ApplyAlphaToSenderName(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToSenderName__apply_ = apply_;
        this.drawingMode_ApplyAlphaToSenderName__alpha_ = alpha_;
        this.messageContainerSenderName_.ApplyAlphaToText(apply_, alpha_);
    }

    public void ApplyDrawingMode_ApplyAlphaToBottomStatus(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToBottomStatus__apply_ = apply_;
        this.drawingMode_ApplyAlphaToBottomStatus__alpha_ = alpha_;
        this.messageContainerMessageStatus_.ApplyAlphaToText(apply_, alpha_);
    }

    /**
     * This only records the flag and alpha. Nothing is changed in the containers; the values are
     * kept for later use.
     */
    public void ApplyDrawingMode_ApplyAlphaToReactions(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToReactions__apply_ = apply_;
        this.drawingMode_ApplyAlphaToReactions__alpha_ = alpha_;
    }

    public void ApplyDrawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_ = apply_;
        this.drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_ = alpha_;
    }

    public void SetTimestampEditedAt(long timestampEditedAt_) {
        this.timestampEditedAt = timestampEditedAt_;
        // The header is rebuilt with the cached fonts and colour so that it reflects the new
        // edited timestamp.
        UpdateSenderNameFont(this.fontSenderName_, this.fontSenderBOT_, this.fontSenderBOTName_, this.fontSenderTimestamp_, this.fontReadTimestamp_, this.colorSentDeliveredOutgoingStateColor_);
    }

    private boolean IsKeepOriginalWidthEntry() {
        return true;
    }

    private boolean IsNeedToUseTransparentBubble() {
        return false;
    }

    public boolean HasFocus() {
        return true;
    }
}
