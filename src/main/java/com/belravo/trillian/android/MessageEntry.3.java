package com.belravo.trillian.android;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class MessageEntry extends MessageEntryAbstract {

    private int width_;

    /**
     * When set, layout, invalidate and media events are also reported to this entry's listener,
     * with that entry as the source.
     */
    private MessageEntry meSharedToPostAllEventListenerActions_ = null;
    boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ = false;
    int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToSenderName__apply_ = false;
    int drawingMode_ApplyAlphaToSenderName__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToBottomStatus__apply_ = false;
    int drawingMode_ApplyAlphaToBottomStatus__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToReactions__apply_ = false;
    int drawingMode_ApplyAlphaToReactions__alpha_ = 0;

    boolean drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_ = false;
    int drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_ = 0;

    boolean skipDrawing_ = false;

    /**
     * These defaults hold only until the constructor reads the real sizes from resources.
     */
    private int BUBBLE_TOP_DY = 6;
    private int BUBBLE_BOTTOM_DY = 6;

    /**
     * These statics are shared by every entry and are rewritten from resources on each
     * construction.
     */
    public static int LEFT_BUBBLE_DX = 10;
    public static int RIGHT_BUBBLE_DX = 6;

    public static int BUBBLE_ERROR_ICON_DX = 5;


    private boolean hadUnreadStateInitially_ = false;

    private int colorSentDeliveredOutgoingStateColor_ = 0;


    /**
     * An entry starts as its own block start.
     */
    private MessageEntry startBlock_ = this;


    private int style_ = 0;


    private long peerackedtimestamp_ = 0;

    private int sizeSenderAvatar_ = 24;


    private MessageHtmlParser messageHtmlParser_ = new MessageHtmlParser();

    private boolean isPushedDownState_ = false;

    private boolean sendingCancelled_ = false;

    private long uploadProgressBytes_ = 1;
    private long uploadProgressTotalBytes_ = 1;
    private boolean uploadPaused_ = false;
    private boolean showProgressForAutoDownloadedImage_ = true;


    private int bubbleBackgroundColor_ = 0;
    private int bubbleUploadProgressBackgroundColor_ = 0;


    private boolean hasUrgentFlag_ = false;
    private boolean hasUnread_ = false;


    private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = false;


    private boolean showMessageStatusIcon_ = false;
    private boolean showMessageBottomLabel_ = false;

    private boolean useSpecialBigEmojiMode_ = false;
    private boolean useBackgroundForMention_ = true;

    private Rect rectTmp1 = new Rect();

    private RectF rectFTmp1_ = new RectF();

    private boolean cacheImages_ = true;

    private MessageContainer messageContainerSenderName_ = new MessageContainer(false);
    private MessageContainer messageContainerMessageStatus_ = new MessageContainer(false);


    private RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();


    ContactListTreeHelper.AvatarDrawable avatarTypingBubbleDrawable_ = new ContactListTreeHelper.AvatarDrawable();

    ContactListTreeHelper.UrgentIconDrawable urgentIconDrawable_ = new ContactListTreeHelper.UrgentIconDrawable();

    private Reactions reactions_ = new Reactions();
    private boolean isTextAlertForAddedReaction_ = false;

    private MessageContainer messageContainer_ = new MessageContainer(true) {
        @Override
        public void Draw(Canvas canvas) {
            // Types 100 and 150 draw each line centered; all other types use the container's
            // normal drawing. The same two types also get no emoticon support in the constructor.
            if (MessageEntry.this.type_ != 100 && MessageEntry.this.type_ != 150) {
                super.Draw(canvas);
            } else {
                // center every line horizontally inside the entry width
                int lastLineWidth = -1;
                int elementsCount = GetCursor().GetElementsCount();
                int offsetX = 0;
                for (int index = 0; index < elementsCount; index++) {
                    BoxContainer.ContainerElement element = GetCursor().GetElementAtIndex(index);
                    if (element != null) {
                        if (lastLineWidth != element.lineWidth_) {
                            lastLineWidth = element.lineWidth_;
                            canvas.translate(-offsetX, 0.0F);
                            offsetX = Math.max(0, MessageEntry.this.width_ - lastLineWidth) / 2;
                            canvas.translate(offsetX, 0.0F);
                        }
                        element.Draw(canvas);
                    }
                }
                // Undoes the last line's offset, so the caller gets the canvas back untranslated.
                canvas.translate(-offsetX, 0.0F);
            }
        }
    };
    private MessageEntryAbstract.EventListener eventListener_;
    private int type_;
    private int typeOriginal_;
    private FontPaint defaultFont_;
    private FontPaint defaultFontUrlLinks_;
    private FontPaint fontMentionItems_;
    private FontPaint fontButton_;
    private int flags_;
    private MessageWindows.MessageWindow wnd_;
    private String senderName_;


    public ReactionInfo AddReaction(String emoji_, String from_, long attachmenttimestamp_) {

        // A reaction counts as ours when the sender equals the account name, ignoring case.
        boolean ourReaction = Utils.strEqualIgnoreCase(from_, TrillianAPI.singelton_.GetAstraAccountName());

        ReactionInfo reactionInfo = new ReactionInfo(emoji_);
        reactionInfo.isOurReaction = ourReaction;
        reactionInfo.type = 1;
        reactionInfo.from = from_;
        reactionInfo.attachmenttimestamp = attachmenttimestamp_;

        boolean alreadyAddedInThisEmojiList = false;

        Vector<ReactionInfo> existingReactionsForSameEmoji = null;

        // allList holds one vector per emoji. Every vector must be non-empty because firstElement
        // is read. The removal methods drop a vector once it becomes empty, which keeps this true.
        for (Vector<ReactionInfo> reactions: reactions_.allList) {
            if (Utils.strEqual(reactions.firstElement().emoji, emoji_)) {
                existingReactionsForSameEmoji = reactions;
                break;
            }
        }

        if (existingReactionsForSameEmoji != null) {
            for (ReactionInfo existingReaction: existingReactionsForSameEmoji) {
                // A sender is matched case-insensitively and gets only one entry per emoji. A
                // repeat just moves the stored timestamp, and the returned object is then not the
                // one kept in the list.
                if (Utils.strEqualIgnoreCase(existingReaction.from, reactionInfo.from)) {
                    existingReaction.attachmenttimestamp = attachmenttimestamp_;
                    alreadyAddedInThisEmojiList = true;
                    break;
                }
            }
            if (!alreadyAddedInThisEmojiList)
                existingReactionsForSameEmoji.add(reactionInfo);
        } else {

            existingReactionsForSameEmoji = new Vector<>();
            existingReactionsForSameEmoji.add(reactionInfo);

            // predefined emojis come first in bar order, all others after them ordered by their character sum
            Utils.SortUtils.AddInAscent(reactions_.allList, new Comparator<Vector<ReactionInfo>>() {
                @Override
                public int compare(Vector<ReactionInfo> object1, Vector<ReactionInfo> object2) {

                    String emojiBar[] = MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr;

                    // Bar emojis rank by their bar index. Any other emoji ranks by the sum of its
                    // chars plus 100. For example, two chars summing to 500 rank as 600, which
                    // puts it after a bar emoji at index 2.
                    int index1 = Utils.GetStringIndex(emojiBar, object1.firstElement().emoji, -1);
                    if (index1 < 0) {
                        index1 = 0;
                        for (int counterChc = 0; counterChc < object1.firstElement().emoji.length(); counterChc++)
                            index1 += object1.firstElement().emoji.charAt(counterChc);
                        if (index1 < 0)
                            index1 = -index1;

                        index1 += 100;
                    }

                    int index2 = Utils.GetStringIndex(emojiBar, object2.firstElement().emoji, -1);
                    if (index2 < 0) {
                        index2 = 0;
                        for (int counterChc = 0; counterChc < object2.firstElement().emoji.length(); counterChc++)
                            index2 += object2.firstElement().emoji.charAt(counterChc);
                        if (index2 < 0)
                            index2 = -index2;

                        index2 += 100;
                    }


                    return Integer.compare(index1, index2);
                }
            }, existingReactionsForSameEmoji);
        }


        // ourList is keyed by sender and emoji. A repeat updates the timestamp instead of adding a
        // second entry.
        if (ourReaction) {

            ReactionInfo existingOur = null;
            for (ReactionInfo infoCandidate : reactions_.ourList) {
                if (Utils.strEqualIgnoreCase(infoCandidate.from, reactionInfo.from) && Utils.strEqual(infoCandidate.emoji, reactionInfo.emoji)) {

                    existingOur = infoCandidate;
                    break;
                }
            }

            if (existingOur != null) {
                existingOur.attachmenttimestamp = attachmenttimestamp_;

            } else
                reactions_.ourList.add(reactionInfo);

        } else {

            // put all without ourOnes in new list
            Vector<Vector<ReactionInfo>> remoteListMinusOurs = new Vector<>();
            // remoteList is rebuilt only when a remote reaction arrives. It holds the same vector
            // objects as allList, not copies, and skips any group whose first entry is ours.
            for (Vector<ReactionInfo> subList : reactions_.allList) {
                if (!subList.firstElement().isOurReaction)
                    remoteListMinusOurs.add(subList);
            }
            reactions_.remoteList = remoteListMinusOurs;
        }
        return reactionInfo;
    }


    /**
     * Removes every reaction carrying this timestamp from all three lists. When several match, the
     * one found last is returned, or null if none.
     */
    public ReactionInfo RemoveReaction(long attachmentTimestamp_) {
        ReactionInfo removedReaction = null;

        // remove from all
        {
            // The lists are walked backwards, so removing by index does not skip the next element.
            for (int counter = reactions_.allList.size() - 1; counter >= 0; counter--) {
                Vector<ReactionInfo> vector = reactions_.allList.elementAt(counter);
                for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                    if (vector.elementAt(counterChc).attachmenttimestamp == attachmentTimestamp_) {

                        removedReaction = vector.elementAt(counterChc);

                        vector.remove(counterChc);
                    }
                }
                if (vector.isEmpty()) {
                    reactions_.allList.remove(counter);
                }
            }
        }

        // remove from ours
        {
            for (int counter = reactions_.ourList.size() - 1; counter >= 0; counter--) {
                ReactionInfo reactionInfo = reactions_.ourList.elementAt(counter);
                if (reactionInfo.attachmenttimestamp == attachmentTimestamp_) {
                    reactions_.ourList.remove(counter);
                    removedReaction = reactionInfo;
                }
            }
        }

        // remove from remote
        {
            // Groups shared with allList are already emptied by the first pass. This pass mostly
            // drops those empty groups.
            for (int counter = reactions_.remoteList.size() - 1; counter >= 0; counter--) {
                Vector<ReactionInfo> vector = reactions_.remoteList.elementAt(counter);
                for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                    if (vector.elementAt(counterChc).attachmenttimestamp == attachmentTimestamp_) {

                        removedReaction = vector.elementAt(counterChc);

                        vector.remove(counterChc);
                    }
                }
                if (vector.isEmpty()) {
                    reactions_.remoteList.remove(counter);
                }
            }
        }

        return removedReaction;
    }


    /**
     * Matching here is case-sensitive on both sender and emoji. Each hit is removed through the
     * timestamp overload, so every list is updated.
     */
    public void RemoveReaction(String from_, String emoji_) {

        for (int counter = reactions_.allList.size() - 1; counter >= 0; counter--) {
            Vector<ReactionInfo> vector = reactions_.allList.elementAt(counter);

            for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                ReactionInfo reactionInfo = vector.elementAt(counterChc);

                if (Utils.strEqual(from_, reactionInfo.from) && Utils.strEqual(emoji_, reactionInfo.emoji)) {
                    RemoveReaction(reactionInfo.attachmenttimestamp);
                }
            }
        }
    }


    public void RemoveReactionFromHistoryCache(long attachmentTimestamp_) {
        reactions_.historyCache_.remove(attachmentTimestamp_);
    }

    public void RemoveReactionFromHistoryCache(String from_, String emoji_) {
        Hashtable htNew = (Hashtable)reactions_.historyCache_.clone();

        // iterate over a copy so entries can be removed from the original table
        Iterator it = htNew.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            if (Utils.strEqual(((ReactionInfo)pair.getValue()).from, from_) &&
                    Utils.strEqual(((ReactionInfo)pair.getValue()).emoji, emoji_)) {
                // The removal uses the entry's own attachmenttimestamp, not the map key, so that
                // timestamp must be the key it was stored under.
                reactions_.historyCache_.remove(((ReactionInfo) pair.getValue()).attachmenttimestamp);
            }
        }
    }

    public ReactionInfo GetReactionFromHistory(long attachmentTimestamp_) {
        return reactions_.historyCache_.get(attachmentTimestamp_);
    }

    public void SetIsTextAlertForAddedReaction(boolean isTextAlertForAddedReaction_) {
        this.isTextAlertForAddedReaction_ = isTextAlertForAddedReaction_;
    }

    public boolean IsTextAlertForAddedReaction() {
        return isTextAlertForAddedReaction_;
    }

    public MessageEntry(EventListener eventListener_, byte[] notSplitTextData_, int notSplitTextLength_, int type_, int y_, FontPaint defaultFont_, FontPaint defaultFontUrlLinks_, int externalMaxLineWidth_, int arg3_, FontPaint fontButton_, boolean cacheImages, MessageWindows.MessageWindow sourceWnd, String senderName_, long timestamp) {
        // Same as the full constructor with flags set to 0.
        this(eventListener_, notSplitTextData_, notSplitTextLength_, type_, y_, defaultFont_, defaultFontUrlLinks_, externalMaxLineWidth_, arg3_, fontButton_, cacheImages, sourceWnd, senderName_, timestamp, 0);
    }

    public MessageEntry(EventListener eventListener_, byte[] notSplitTextData_, int notSplitTextLength_, int type_, int y_, FontPaint defaultFont_, FontPaint defaultFontUrlLinks_, int externalMaxLineWidth_, int arg3_, FontPaint fontButton_, boolean cacheImages, MessageWindows.MessageWindow sourceWnd, String senderName_, long timestamp, int flags_) {

        this.eventListener_ = eventListener_;
        this.y_ = y_;
        this.type_ = type_;
        this.typeOriginal_ = type_;
        this.defaultFont_ = defaultFont_;
        this.defaultFontUrlLinks_ = defaultFontUrlLinks_;
        this.fontMentionItems_ = defaultFont_;
        this.fontButton_ = fontButton_;
        this.cacheImages_ = cacheImages;

        this.timestamp = timestamp;
        timestampForUI = timestamp;
        this.flags_ = flags_;

        this.wnd_ = sourceWnd;
        this.senderName_ = senderName_;

        sizeSenderAvatar_ = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Msg_SenderAvatarSize);

        // The container is linked to this entry before any listener is attached, so callbacks can
        // already reach it.
        this.messageContainer_.SetMessageEntry(this);

        // If the option cannot be read, the default of true is kept and the error is ignored.
        try {
            showProgressForAutoDownloadedImage_ = AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0;
        } catch (Throwable exc) {
        }

        if (this.wnd_ != null) {
            this.messageContainer_.SetMedium(this.wnd_.GetRemoteContact().GetMedium());
        }

        this.messageContainer_.SetIsEmoticonSupport(this.type_ != 100 && this.type_ != 150);

        this.messageContainer_.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate() {
            @Override
            public void OnLayoutUpdate(int width_, int height_) {
                // Content layout is redone before listeners are told, so they see the new size.
                SetUpLayoutForContent();

                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnLayoutUpdate(MessageEntry.this, height_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnLayoutUpdate(meSharedToPostAllEventListenerActions_, height_);
            }

            @Override
            public void OnInvalidateUpdate(int width_, int height_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnInvalidateUpdate(MessageEntry.this, height_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnInvalidateUpdate(meSharedToPostAllEventListenerActions_, height_);
            }

        });


        this.messageContainer_.SetMediaObjectEventListener(new MessageContainer.MediaObjectEventListener() {
            @Override
            public void OnMediaObjectPlayActionCompleted(MessageContainer.MediaServerObjectElement mediaObjectElement_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectPlayActionCompleted(MessageEntry.this, mediaObjectElement_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectPlayActionCompleted(meSharedToPostAllEventListenerActions_, mediaObjectElement_);
            }

            @Override
            public void OnMediaObjectFileDownloaded(MessageContainer.MediaServerObjectElement mediaObjectElement_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectFileDownloaded(MessageEntry.this, mediaObjectElement_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectFileDownloaded(meSharedToPostAllEventListenerActions_, mediaObjectElement_);
            }

            @Override
            public void OnMediaObjectSearchGifRequestResolved(MessageContainer.MediaServerObjectElement mediaObjectElement_, String searchGifRequest_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectSearchGifRequestResolved(MessageEntry.this, mediaObjectElement_, searchGifRequest_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectSearchGifRequestResolved(meSharedToPostAllEventListenerActions_, mediaObjectElement_, searchGifRequest_);
            }

        });


        Resources res = TrillianApplication.GetTrillianAppInstance().getResources();

        LEFT_BUBBLE_DX = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Left_Bubble_Dx);
        RIGHT_BUBBLE_DX = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Right_Bubble_Dx);

        BUBBLE_ERROR_ICON_DX = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);


        BUBBLE_TOP_DY = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
        BUBBLE_BOTTOM_DY = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);

        int iconSize = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(20);
        this.messageContainer_.SetMediaObjectIconSize(iconSize);

        // Type 8 starts with sending progress set up before the bubble and the text are built.
        if (this.type_ == 8) {
            UpdateMessageSendingProgress(1, 0, true);
        }


        // The bubble comes first, then the text is parsed, then the max line width is set. This is
        // the order the last two steps run in.
        SetBubbleImage();


        UpdateMessage(notSplitTextData_, notSplitTextLength_);

        SetMaxLineWidth(externalMaxLineWidth_);
    }
}
