package com.belravo.trillian.android;

import android.graphics.Rect;
import java.util.HashMap;

class MessageEntry extends MessageEntryAbstract
{
	/**
	 * Public and mutable. Every entry reads these when it maps touch x positions into the bubble.
	 */
	public static int LEFT_BUBBLE_DX = 10;
	public static int RIGHT_BUBBLE_DX = 6;
	/**
	 * These values are converted once, when the class is first initialized, and the (int) cast
	 * drops any fractional pixel.
	 */
	private static int SENDER_NAME_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(3.0F);
	private static int SENDER_NAME_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(8.0F);
	private static int MESSAGE_STATUS_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0F);
	private static int MESSAGE_STATUS_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0F);
	private int bHeightOrig_;
	private int bWidthMaxInGroup_;
	private int bWidthOrig_;
	private FontPaint fontBigEmoji_;
	private FontPaint fontMediaObjectFileName_;
	private FontPaint fontMediaObjectFileSize_;
	private FontPaint fontReactionCount_;
	private FontPaint fontReadTimestampBold_;
	private FontPaint fontReadTimestamp_;
	private FontPaint fontSenderBOT_;
	private FontPaint fontSenderName_;
	private FontPaint fontSenderTimestampBold_;
	private FontPaint fontSenderTimestamp_;
	private FontPaint fontSenderURGENTLabel_;
	private int maxLineWidthOrig_;
	private int maxLineWidth_;
	private int msgDataLen_;
	private byte[] msgData_;
	private MessageEntry nextEntryInGroup_;
	private MessageWindows.MessageWindow.Nickname nickname_;
	private MessageEntry prevEntryInGroup_;
	private String uploadUrl_;
	private int BUBBLE_TOP_DY;
	private boolean hadUnreadStateInitially_;
	private int colorSentDeliveredOutgoingStateColor_;
	private MessageEntry startBlock_;
	private int style_;
	private long peerackedtimestamp_;
	private int sizeSenderAvatar_;
	private boolean isPushedDownState_;
	private boolean sendingCancelled_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private boolean uploadPaused_;
	private boolean showProgressForAutoDownloadedImage_;
	private int bubbleBackgroundColor_;
	private int bubbleUploadProgressBackgroundColor_;
	private boolean hasUrgentFlag_;
	private boolean hasUnread_;
	private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
	private boolean showMessageStatusIcon_;
	private boolean showMessageBottomLabel_;
	private boolean useSpecialBigEmojiMode_;
	private boolean cacheImages_;
	private MessageContainer messageContainerSenderName_;
	private MessageContainer messageContainerMessageStatus_;
	private Reactions reactions_;
	private int type_;
	private int typeOriginal_;
	private FontPaint defaultFont_;
	private FontPaint defaultFontUrlLinks_;
	private FontPaint fontMentionItems_;
	private FontPaint fontButton_;
	private int flags_;
	private MessageWindows.MessageWindow wnd_;
	private String senderName_;
	private int width_;
	private MessageContainer messageContainer_;
	private EventListener eventListener_;

	public final void SetReactionsFrom(MessageEntry me) {
		// me.reactions_ must be non-null. Unlike ResetReactions, this does not lay the entry out
		// again.
		reactions_ = me.reactions_.Clone();
	}
	public final void ResetReactions() {
		reactions_ = new Reactions();
		// A new set of reactions changes what is shown under the message, so the layout is
		// rebuilt.
		SetUpLayoutForContent();
	}

	public final MessageEntry Clone() {
		// Clone rebuilds its content from the message data and does not copy the sender-name
		// container, the status container or the group links. Those stay as the constructor leaves
		// them; use CloneShared when they have to carry over.
		MessageContainer.MessageData messageData = messageContainer_.GetMessage(false);
		MessageEntry me = new MessageEntry(eventListener_, messageData.data, messageData.length, type_, y_, defaultFont_, defaultFontUrlLinks_, maxLineWidthOrig_, 0, fontButton_, cacheImages_, wnd_, senderName_, timestamp, flags_);
		
		me.nickname_ = nickname_;
		me.typeOriginal_ = typeOriginal_;
		me.maxLineWidth_ = maxLineWidth_;
		me.maxLineWidthOrig_ = maxLineWidthOrig_;
		me.width_ = width_;
		me.fontSenderName_ = fontSenderName_;
		me.fontReactionCount_ = fontReactionCount_;
		me.fontSenderBOT_ = fontSenderBOT_;
		me.fontReadTimestamp_ = fontReadTimestamp_;
		me.fontReadTimestampBold_ = fontReadTimestampBold_;
		me.fontSenderTimestampBold_ = fontSenderTimestampBold_;
		
		me.fontSenderTimestamp_ = fontSenderTimestamp_;
		me.fontSenderURGENTLabel_ = fontSenderURGENTLabel_;

		me.fontMediaObjectFileName_ = fontMediaObjectFileName_;
		me.fontMediaObjectFileSize_ = fontMediaObjectFileSize_;
		me.fontBigEmoji_ = fontBigEmoji_;
		me.fontMentionItems_ = fontMentionItems_;
		me.colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor_;
		me.bWidthOrig_ = bWidthOrig_;
		me.bHeightOrig_ = bHeightOrig_;
		me.bWidthMaxInGroup_ = bWidthMaxInGroup_;
		me.style_ = style_;
		me.sizeSenderAvatar_ = sizeSenderAvatar_;
		me.sendingCancelled_ = sendingCancelled_;
		me.uploadProgressBytes_ = uploadProgressBytes_;
		me.uploadProgressTotalBytes_ = uploadProgressTotalBytes_;
		me.uploadPaused_ = uploadPaused_;
		me.uploadUrl_ = uploadUrl_;
		me.hadUnreadStateInitially_ = hadUnreadStateInitially_;
		me.showProgressForAutoDownloadedImage_ = showProgressForAutoDownloadedImage_;
		me.bubbleBackgroundColor_ = bubbleBackgroundColor_;
		me.bubbleUploadProgressBackgroundColor_ = bubbleUploadProgressBackgroundColor_;
		me.cacheImages_ = cacheImages_;
		
		me.y_ = y_;
		me.bHeight_ = bHeight_;
		me.bWidth_ = bWidth_;
		me.dyOffsetWithPreviousEntry_ = dyOffsetWithPreviousEntry_;
		me.xseqSortIndex = xseqSortIndex;
		
		me.timestamp = timestamp;
		me.timestampForUI = timestampForUI;
		me.msgID_ = msgID_;
		me.hasUrgentFlag_ = hasUrgentFlag_;
		me.hasUnread_ = hasUnread_;
		me.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
		me.peerackedtimestamp_ = peerackedtimestamp_;
		me.showMessageBottomLabel_ = showMessageBottomLabel_;
		me.showMessageStatusIcon_ = showMessageStatusIcon_;
		me.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;

		me.reactions_ = reactions_.Clone();
	  
		return me;
	}

	// Shares the message containers and group links with this entry instead of copying them
	public final MessageEntry CloneShared()
	{
		MessageEntry me = new MessageEntry(eventListener_, msgData_, msgDataLen_, type_, y_, defaultFont_, defaultFontUrlLinks_, maxLineWidthOrig_, 0, fontButton_, cacheImages_, wnd_, senderName_, timestamp, flags_);
		me.nickname_ = nickname_;
		me.typeOriginal_ = typeOriginal_;
		me.maxLineWidth_ = maxLineWidth_;
		me.maxLineWidthOrig_ = maxLineWidthOrig_;
		me.width_ = width_;
		me.fontSenderName_ = fontSenderName_;
		me.fontReactionCount_ = fontReactionCount_;

		me.fontSenderBOT_ = fontSenderBOT_;
		me.fontReadTimestamp_ = fontReadTimestamp_;
		me.fontReadTimestampBold_ = fontReadTimestampBold_;
		me.fontSenderTimestampBold_ = fontSenderTimestampBold_;
		
		me.fontSenderTimestamp_ = fontSenderTimestamp_;
		me.fontSenderURGENTLabel_ = fontSenderURGENTLabel_;

		me.fontMediaObjectFileName_ = fontMediaObjectFileName_;
		me.fontMediaObjectFileSize_ = fontMediaObjectFileSize_;
		me.fontBigEmoji_ = fontBigEmoji_;
		me.fontMentionItems_ = fontMentionItems_;
		me.colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor_;
		me.bWidthOrig_ = bWidthOrig_;
		me.bHeightOrig_ = bHeightOrig_;
		me.bWidthMaxInGroup_ = bWidthMaxInGroup_;
		me.style_ = style_;
		me.sizeSenderAvatar_ = sizeSenderAvatar_;
		me.sendingCancelled_ = sendingCancelled_;
		me.uploadProgressBytes_ = uploadProgressBytes_;
		me.uploadProgressTotalBytes_ = uploadProgressTotalBytes_;
		me.uploadPaused_ = uploadPaused_;
		me.uploadUrl_ = uploadUrl_;
		me.hadUnreadStateInitially_ = hadUnreadStateInitially_;
		me.showProgressForAutoDownloadedImage_ = showProgressForAutoDownloadedImage_;
		me.bubbleBackgroundColor_ = bubbleBackgroundColor_;
		me.bubbleUploadProgressBackgroundColor_ = bubbleUploadProgressBackgroundColor_;
		me.cacheImages_ = cacheImages_;

		me.messageContainerSenderName_ = messageContainerSenderName_;
		me.messageContainerMessageStatus_ = messageContainerMessageStatus_;
		me.messageContainer_ = messageContainer_;
		me.startBlock_ = startBlock_;
		me.nextEntryInGroup_ = nextEntryInGroup_;
		me.prevEntryInGroup_ = prevEntryInGroup_;

		me.y_ = y_;
		me.bHeight_ = bHeight_;
		me.bWidth_ = bWidth_;
		me.dyOffsetWithPreviousEntry_ = dyOffsetWithPreviousEntry_;
		me.xseqSortIndex = xseqSortIndex;
		
		me.timestamp = timestamp;
		me.timestampForUI = timestampForUI;
		me.msgID_ = msgID_;
		me.hasUrgentFlag_ = hasUrgentFlag_;
		me.hasUnread_ = hasUnread_;
		me.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
		me.peerackedtimestamp_ = peerackedtimestamp_;
		me.showMessageBottomLabel_ = showMessageBottomLabel_;
		me.showMessageStatusIcon_ = showMessageStatusIcon_;
		me.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;

		me.reactions_ = reactions_.Clone();
	  
		return me;
	}

	// Re-points group links to their clones, where the map has one
	public void CloneSharedFixLinks(HashMap<MessageEntry,MessageEntry> lookupMap)
	{
		MessageEntry value;
		
		value = lookupMap.get(startBlock_);
		if (value != null) startBlock_ = value;

		value = lookupMap.get(nextEntryInGroup_);
		if (value != null) nextEntryInGroup_ = value;

		value = lookupMap.get(prevEntryInGroup_);
		if (value != null) prevEntryInGroup_ = value;
	}

	public void SetMessageEntrySharedToPostAllEventListenerActionsFromThisObject(MessageEntry me) {
	    meSharedToPostAllEventListenerActions_ = me;
	}
	private MessageEntry meSharedToPostAllEventListenerActions_ = null;
	public final void SetEventListener(EventListener listener) { eventListener_ = listener; }
	public final void ReleaseLocal() { messageContainer_.ReleaseLocal(); }
	public void PrepareForUIRendering() { messageContainer_.PrepareForUIRendering(); }
	public void OnNotGoingToUIRenderAnymore() { messageContainer_.OnNotGoingToUIRenderAnymore(); }
	
	public final void SetStyle(int style) { style_ = style; }
	public final int GetStyle() { return style_; }
	public boolean ContainsMentionItems(String screenNameUTF8) { return messageContainer_.ContainsMentionItems(screenNameUTF8); }
	public final void SetSenderName(String senderName) { senderName_ = senderName; }

	public final void SetDrawClipRect(int x1, int y1, int x2, int y2)
	{
		int delta = 0;
		
		if (IsNeedToDrawBubble())
		{
			delta += BUBBLE_TOP_DY;
		}
		if (IsNeedToDrawSenderInfoName())
		{
			delta += SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			delta += messageContainerSenderName_.GetContentHeight();
		}
		if (showMessageBottomLabel_)
		{
			delta += MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
			delta += messageContainerMessageStatus_.GetContentHeight();
		}

		// Converts the clip rectangle to the content container's own coordinates. The y values are
		// shifted up by the entry's y_ and by every block counted in delta, so delta has to match
		// the offsets used when the entry is drawn.
		messageContainer_.SetDrawClipRect(x1, y1 - y_ - delta, x2, y2 - y_ - delta);
	}

	public boolean IsContentEqualed(MessageEntry me)
	{
		return me.messageContainer_.IsContentEqualed(messageContainer_);
	}
	public final boolean IsEmpty() { return messageContainer_.IsEmpty(); }
	public final String GetSenderName() { return senderName_; }
	public final MessageContainer GetMessageContainer() { return messageContainer_; }
	public final boolean GetPushDownState() { return isPushedDownState_; }
	public final void SetAnimateImages(boolean animate) { messageContainer_.SetAnimateImages(animate); }
	public final void RestoreFailedCacheState() { messageContainer_.RestoreFailedCacheState(); }
	/**
	 * The sender-name container is prepared together with the content, so both render together.
	 */
	public final void ForceStartingUIPreparations() {
		messageContainer_.ForceStartingUIPreparations();
		messageContainerSenderName_.ForceStartingUIPreparations();
	}
	public final void ForceStartingUIPreparationsForEmoticonsOnly(boolean forceStartingUIPreparations) {
		messageContainer_.ForceStartingUIPreparationsForEmoticonsOnly(forceStartingUIPreparations);
		messageContainerSenderName_.ForceStartingUIPreparationsForEmoticonsOnly(forceStartingUIPreparations);
	}
	public final void SetPushDownState(boolean newPushDownState)
	{
		// The bubble image is only rebuilt when the state actually changes.
		if (isPushedDownState_ != newPushDownState)
		{
			isPushedDownState_ = newPushDownState;
			SetBubbleImage();
		}		
	}
	
	public final void SetIgnoreLeadingLineSpaces(boolean yes) { messageContainer_.SetIgnoreLeadingLineSpaces(yes); }

	public final void SetImageElementIconSize(int nIconSize) { messageContainer_.SetImageElementIconSize(nIconSize); }	

	// Re-layout the content unless both the old and the new draw style are among styles 1, 5, 2, 6
	public final void SetImageElementDrawStyle(int nNewMode)
	{
		int nOldMode = messageContainer_.GetImageElementDrawStyle();
		if (nOldMode != nNewMode) 
		{
			messageContainer_.SetImageElementDrawStyle(nNewMode);
			boolean b = true;
			do
			{
				if (nOldMode == 1 || nOldMode == 5 || nOldMode == 2 || nOldMode == 6)
				{
					if (nNewMode == 1 || nNewMode == 5 || nNewMode == 2 || nNewMode == 6)
					{
						b = false;
						break;
					}
					break;
				}
			} while(false);
			if (b)
			{
				SetUpLayoutForContent();
			}
		}
	}

	public boolean MoveFocus(int lineDelta, int columnDelta)
	{
	  // The move extends a selection only when the text is focusable and a selection is already in
	  // progress.
	  return messageContainer_.GetCursor().Move(lineDelta, columnDelta, true, messageContainer_.GetFocusableText(), messageContainer_.GetFocusableText() && messageContainer_.GetCursor().IsInSelectingMode(), false);
	}

	public void SetFocusableText(boolean state)
	{
        // Only types 0 to 9 accept focusable text. For any other type the call changes nothing,
        // which matches IsFocusableType.
        if (type_ == 0
        	||
        	type_ == 1
        	||
        	type_ == 8
        	||
        	type_ == 9
        	||
        	type_ == 2
        	||
        	type_ == 3
        	||
        	type_ == 4
        	||
        	type_ == 5
        	||
        	type_ == 6
        	||
        	type_ == 7
        	)
        {
        	messageContainer_.SetFocusableText(state);
        }
	}
	public boolean IsFocusableType()
	{
        if (type_ == 0
        	||
        	type_ == 1
        	||
        	type_ == 8
        	||
        	type_ == 9
        	||
        	type_ == 2
        	||
        	type_ == 3
        	||
        	type_ == 4
        	||
        	type_ == 5
        	||
        	type_ == 6
        	||
        	type_ == 7
        	)
        {
        	return true;
        }
        return false;
	}

	public void OnSetFocus(int originX, int originY)
	{
	boolean fromTop;
	
	// A non-negative origin means focus comes in from above, so the cursor starts at the first
	// element and moves forward. A negative origin starts it at the end and moves backward.
	if (originX >= 0 && originY >= 0)
	{
		fromTop = true;
	}
	else
	{
		fromTop = false;
	}
	if (fromTop)
	{
		messageContainer_.GetCursor().SetCursorToElement(0, false, +1);
	}
	else
	{
		int nAnchorIndex;
		if (!messageContainer_.GetFocusableText())
		{
			nAnchorIndex = messageContainer_.GetCursor().GetElementsCount() - 1;
		}
		else
		{
			// With focusable text the anchor sits one past the last element, at the end of the
			// text. Otherwise it is the last element itself, and an empty container gives -1 here.
			nAnchorIndex = messageContainer_.GetCursor().GetElementsCount();
		}
		messageContainer_.GetCursor().SetCursorToElement(nAnchorIndex, false, -1);
	}
	}
	public void OnSetFocusXY(int originX, int originY)
	{
	BoxContainer.Cursor cursor = messageContainer_.GetCursor();
	int myX, myY;
	
	myX = originX - GetX();
	// An entry at x == 0 is treated as a left-side bubble and one at any other x as a right-side
	// bubble, because the two have different horizontal insets.
	if (GetX() == 0)
	{
		myX -= (IsNeedToDrawBubble() ? LEFT_BUBBLE_DX : 0);
	}
	else
	{
		myX -= (IsNeedToDrawBubble() ? RIGHT_BUBBLE_DX : 0);
	}
	
	if (IsNeedToDrawBubble())
	{
		myY = originY - BUBBLE_TOP_DY;		
	}
	else
	{
		myY = originY;
	}
	
	int dy = 0;
	
	if (IsNeedToDrawSenderInfoName())
	{
		dy += messageContainerSenderName_.GetContentHeight();
		dy += (SENDER_NAME_TOP_PADDING + SENDER_NAME_BOTTOM_PADDING);
	}
	
	myY -= dy;
	
	if (showMessageBottomLabel_)
	{
		dy = messageContainerMessageStatus_.GetContentHeight();
		dy += (MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING);
		myY += dy;
	}
	// The vertical position is made relative to the entry's y_ only at this point, after the
	// bubble and label offsets have been applied.
	cursor.MoveXY(myX, myY - y_, !messageContainer_.GetFocusableText());
	}

	  // Fills rect.top and rect.bottom with the vertical bounds of the next focusable element
	  public boolean GetNextFocusableElementSizes(Rect rect, int fromInclusive)
	  {
		BoxContainer.ContainerElement element = messageContainer_.GetCursor().GetNextFocusableElement(fromInclusive);
		int dy = 0;
		
		if (element != null)
		{
		  if (IsNeedToDrawBubble())
		  {
		    dy += BUBBLE_TOP_DY;
		  }
		  rect.top = y_ + dy;
		  rect.top += element.y_;
		  rect.bottom = rect.top + element.GetHeight();
		  return true;
		}
		return false;
	  }

	 public final String GetTextSnippet() {
		 return messageContainer_.GetTextSnippet(true);
	 }
	  
	public int GetCursoredElementYCoord()
	{
	int dy = 0;
	BoxContainer.ContainerElement element = messageContainer_.GetCursoredElement();
	
	if (element != null)
	{
	  if (IsNeedToDrawBubble())
	  {
	    dy += BUBBLE_TOP_DY;
	  }
	  return y_ + dy + element.y_;
	}
	else
	{
	  if (IsNeedToDrawBubble())
	  {
	    dy += BUBBLE_TOP_DY;
	  }
	return y_ + dy;
	}
	}
	
	public BoxContainer.ContainerElement GetCursoredElement()
	{
	  return messageContainer_.GetCursoredElement();
	}
	
	public void StartSelection() { messageContainer_.GetCursor().StartSelection(); }
    public void StartSelectionAt(boolean hasHitLeftBorderOfTheScreen) 	{
    	messageContainer_.GetCursor().StartSelectionAt(hasHitLeftBorderOfTheScreen);
	}
	public void CancelSelection() { messageContainer_.GetCursor().CancelSelection(); }
	public String GetCurrentSelectionText() { return messageContainer_.GetCursor().GetCurrentSelectionText(); }
	public boolean IsInSelectingMode() { return messageContainer_.GetCursor().IsInSelectingMode(); }

}
