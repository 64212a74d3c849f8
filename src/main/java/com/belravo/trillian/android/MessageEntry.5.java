package com.belravo.trillian.android;

class MessageEntry extends MessageEntryAbstract {

	private static int AVATAR_BUBBLE_LEFT_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(6);
	
	private static int SENDER_NAME_BOTTOM_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3);
	private static int SENDER_NAME_TOP_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(8);
	
	private static int MESSAGE_STATUS_TOP_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5);
	private static int MESSAGE_STATUS_BOTTOM_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5);	
		
    public static int LEFT_BUBBLE_DX = 10;
    public static int RIGHT_BUBBLE_DX = 6;

    private MessageContainer messageContainer_;
    private MessageContainer messageContainerSenderName_; 
    private MessageContainer messageContainerMessageStatus_;
    private int type_;
    private int typeOriginal_;
    private int width_;
    private MessageWindows.MessageWindow wnd_;
    private int maxLineWidth_;
    private int maxLineWidthOrig_;
    

	private int style_;
	private MessageEntry startBlock_;
    
    private FontPaint defaultFont_;
    private FontPaint defaultFontUrlLinks_;
    private FontPaint fontMentionItems_;
    private FontPaint fontButton_;
    
    private FontPaint fontSenderTimestamp_;
    private FontPaint fontReadTimestamp_;
    private FontPaint fontSenderName_;
    private FontPaint fontSenderBOT_;
    private FontPaint fontSenderBOTName_;    
    private int colorSentDeliveredOutgoingStateColor_;
    
    private FontPaint fontMediaObjectFileName_;
    private FontPaint fontMediaObjectFileSize_;   

    private int bWidthOrig_;
    private int bHeightOrig_;  
    private int bWidthMaxInGroup_;
    
    private boolean useSpecialBigEmojiMode_;
    private boolean hasUrgentFlag_;
    private boolean showMessageBottomLabel_;
    private Reactions reactions_;
    
	private String senderName_;
	private String remoteContactName_;
    
    private int BUBBLE_TOP_DY;
    private int BUBBLE_BOTTOM_DY;
    
	public static int BUBBLE_ERROR_ICON_DX = 5;
	public static int BUBBLE_ERROR_ICON_WIDTH = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(24);
	private static int LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING = 0;
	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;
	
    // Image and media-server entries drawn with styles 1, 2, 5 or 6 and big emoji content have no bubble
    private boolean IsNeedToDrawBubble()
    {
    	// Types 0 to 11 are the bubble-capable ones. A lone image element, or a first media-server
    	// element that does not need an external bubble, drawn with image style 1, 2, 5 or 6, is
    	// shown bare.
    	return (
    				(type_ == 0 ||
					type_ == 1 ||
	    			type_ == 8 ||
	    			type_ == 9 ||
	    			type_ == 10 ||
	    			type_ == 11 ||
					type_ == 2 ||
					type_ == 3 ||
					type_ == 4 ||
					type_ == 5 ||
					type_ == 6 ||
					type_ == 7 )
						
				&&
				 
				!(messageContainer_.GetCursor().GetElementsCount() == 1 && 
				(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement) && 
				(
				messageContainer_.GetImageElementDrawStyle() == 1 ||
				messageContainer_.GetImageElementDrawStyle() == 2 ||
				messageContainer_.GetImageElementDrawStyle() == 5 ||
				messageContainer_.GetImageElementDrawStyle() == 6
						)) 
				
				&&
				
				!(useSpecialBigEmojiMode_ && messageContainer_.IsSpecialBigEmojiContent())
				
				&& 
				 
				!(messageContainer_.GetCursor().GetElementsCount() >= 1 && 
				(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement) && 
				!((MessageContainer.MediaServerObjectElement) messageContainer_.GetCursor().GetElementAtIndex(0)).IsRequireExternalBubble()	&&
						
				(
				messageContainer_.GetImageElementDrawStyle() == 1 ||
				messageContainer_.GetImageElementDrawStyle() == 2 ||
				messageContainer_.GetImageElementDrawStyle() == 5 ||
				messageContainer_.GetImageElementDrawStyle() == 6
					)) 				
							
								
				);
	}
    
    public boolean IsNeedToDrawSenderInfoAvatar()
    {
    	// The avatar space is decided by the group's start block, but the avatar itself is drawn
    	// only on the group's last entry.
    	return startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() && IsLastElementInGroup();
    }	
	
	private boolean IsNeedToAddSpaceForSenderInfoAvatar()
	{
		// Bit 0 of style_ turns off the avatar space for every type.
		if ((style_ & 0x01) == 1) return (false);
		
		// Only incoming types 0, 2, 4, 6 and 10 reserve avatar space, and only on the entry that
		// starts its block.
		int tp = type_;
		if (tp == 4 || tp == 6)
		{
			if (startBlock_ == this) return (true);
		}

		if (tp == 2 ||
			tp == 0 ||
			tp == 10)
		{
			if (startBlock_ == this) return (true);
		}
			
		return (false);
	}
	
    private boolean IsNeedToDrawSenderInfoName()
    {
		// The name is shown only on the start block, for types 0 to 10; type 11 never shows it,
		// and bit 0 of style_ hides it.
		if ((style_ & 0x01) == 1) return (false);

		int tp = type_;
		if (tp == 4 || tp == 6)
		{
			if (startBlock_ == this) return (true);
		}

    	if (
    		tp == 2 ||
			tp == 0
			)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	if (
    		tp == 8 ||
			tp == 9 ||
			tp == 3 ||
			tp == 1 ||
			tp == 7 ||
			tp == 5
			)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	if (tp == 10)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	return (false);
    }
    
    public int GetSenderInfoNamePartHeight()
    {
    	int ret = 0;
    	if (IsNeedToDrawSenderInfoName())
    	{
    		ret += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;    		
    	}
    	
    	// Reactions are counted either here, above the message, or in GetBottomPartHeight, below
    	// it, depending on IsMultipleReactionsMode, so they are never counted twice.
    	if (!IsMultipleReactionsMode())
    	{
	    	if (reactions_.allList.size() > 0)
	    	{
	    		// DrawReactions with a null canvas is used only to measure the reactions' height.
	    		ret += DrawReactions(null, 0, 0, 0, 0);
	    	}
    	}
    	
    	return (ret); 
    }
    
    public int GetBottomPartHeight()
    {
    	int ret = 0;
    	if (showMessageBottomLabel_) 
    	{
    		ret += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
    	}
    	
    	if (IsMultipleReactionsMode())
    	{
	    	if (reactions_.allList.size() > 0)
	    	{
	    		ret += DrawReactions(null, 0, 0, 0, 0);
	    	}
    	}
    	
    	return (ret);
    }    
    
    @Override
    public int GetOrigHeight()
    {
    	// Types outside 0 to 11 have no bubble, name, status or reactions, so their height is the
    	// bare content height.
    	if (type_ != 0 &&
    			type_ != 1 && 
    			type_ != 8 && 
    			type_ != 9 && 
    			type_ != 10 && 
    			type_ != 11 &&
    			type_ != 2 &&
    			type_ != 3 &&
    			type_ != 4 &&
    			type_ != 5 &&
    			type_ != 6 &&
    			type_ != 7)    		
    	{
    		return (bHeightOrig_);
    	}
    	
   		// This sum must stay in step with the one in GetBottomLine, or entries will overlap or
   		// leave gaps.
   		int ret = bHeightOrig_;
   		if (IsNeedToDrawBubble())
   		{
   			ret += BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY;
   		}
   		
   		if (IsNeedToDrawSenderInfoName())
   		{
   			ret += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
   		}
   		
   		if (showMessageBottomLabel_)
   		{
   			ret += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
   		}

    	if (reactions_.allList.size() > 0)
    	{
    		ret += DrawReactions(null, 0, 0, 0, 0);
    	}
   		
   		return (ret);
    }
    
    @Override
	protected int GetBottomLine()
    {
		// This starts from the current bHeight_, whereas GetOrigHeight starts from bHeightOrig_.
		int ret = y_; 
		ret += bHeight_;
		
    	if (type_ == 0 ||
    	    type_ == 1 || 
    	    type_ == 8 || 
    		type_ == 9 || 
    		type_ == 10 || 
    		type_ == 11 ||
    		type_ == 2 ||
    		type_ == 3 ||
    		type_ == 4 ||
    		type_ == 5 ||
    		type_ == 6 ||
    		type_ == 7)    		
    	{
    		int h = 0;

    		if (IsNeedToDrawBubble())
    		{
    			h += BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY;
    		}
    		
    		if (IsNeedToDrawSenderInfoName())
    		{
    			h += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
    		}
    		
    		if (showMessageBottomLabel_)
    		{
    			h += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
    		}
    		
    		ret += h;
    		
        	if (reactions_.allList.size() > 0)
        	{
        		ret += DrawReactions(null, 0, 0, 0, 0);
        	}
    	}
    	
    	return ret;
    }
    	
    public int GetX()
    {
    	int ret = 0;
    	
    	int tp = type_;
    	// Outgoing types are right-aligned. With width_ 400, bWidth_ 200, a 48 px error icon and a
    	// bubble, x is 400 - 200 - 16 - (5 + 48 + 0) = 131.
    	if (tp == 8 ||
    		tp == 9 ||
    		tp == 1 || 
    		tp == 3 || 
			tp == 5 ||
			tp == 7)
    	{
    		ret = width_ - bWidth_;
    		if (IsNeedToDrawBubble())
    		{
    			ret -= LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX;
    		}

			// Room for the error icon is always kept on outgoing entries, even when no error is
			// shown.
			ret -= BUBBLE_ERROR_ICON_DX + BUBBLE_ERROR_ICON_WIDTH + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
			
    	} else
    	if (tp == 4 ||
    		tp == 2 ||
    		tp == 0 || 
    		tp == 6 || 
			tp == 10)
    	{
   			// Incoming entries start at the left edge and shift right by the start block's avatar
   			// when the group reserves one. Type 11 matches neither branch and stays at 0.
   			ret = 0;
   			if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
			{
				ret += startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING;
			}
    	}
    	
    	return ret;
    }
    
    public int GetEntryWidth()
    {
    	int ret = bWidth_;
    	if (IsNeedToDrawBubble())
    	{
    		ret += LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX;
    	}
    	
    	if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
		{
			ret += startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING;
		}
    	
    	// Every type except 100 and 150 reserves the error icon width.
    	if (type_ != 100 && type_ != 150)
    	{
    		ret += BUBBLE_ERROR_ICON_DX + BUBBLE_ERROR_ICON_WIDTH + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
    	}    	
    	
    	return ret;
    }
    
    private long uploadProgressTotalBytes_;
    private long uploadProgressBytes_;
    private boolean sendingCancelled_;
    
	public long GetUploadProgressTotalBytes() 
	{
		return (uploadProgressTotalBytes_);
	}

	public boolean UpdateMessageSendingProgress(long totalBytes, long bytes)
	{
		return (UpdateMessageSendingProgress(totalBytes, bytes, false));
	}		

	public boolean UpdateMessageSendingProgress(long totalBytes, long bytes, boolean force)
	{
		uploadProgressBytes_ = bytes;
		uploadProgressTotalBytes_ = totalBytes;
		messageContainer_.UpdateMessageSendingProgress(totalBytes, bytes, force);
		// This always returns false, whatever the progress.
		return (false);
	}	
	
	private boolean uploadPaused_;
	
	public boolean GetUploadPaused() 
	{
		return (uploadPaused_);
	}	

	public void SetUploadPaused(boolean val) 
	{
		uploadPaused_ = val;
		messageContainer_.SetUploadPaused(val);
	}
	
	private String uploadUrl_;
	public String Protocol12_GetUploadUrl()
	{
		return (uploadUrl_);
	}	

	public void Protocol12_SetUploadUrl(String val)
	{
		uploadUrl_ = val;
	}	
	
	public void SetCancelledSendingOfMessage(boolean cancel)
	{
		// Both branches push the current pause state back to the container after changing the
		// cancelled flag.
		if (cancel)
		{
			sendingCancelled_ = true;
			messageContainer_.SetUploadPaused(uploadPaused_);
		} else
		{
			sendingCancelled_ = false;
			messageContainer_.SetUploadPaused(uploadPaused_);
		}
	}
	
	public boolean GetCancelledSendingOfMessage()
	{
		return (sendingCancelled_);
	}	    

    public void SetWidth(int w_)
    {
    	width_ = w_;
    }  
    
    public int FixMaxLineWidth(int maxLineWidth)
    {
    	int ret = maxLineWidth;
       	int dx = 0;
	
    	// The avatar deduction takes precedence. Outgoing types only lose the image padding, which
    	// is 0 here. For example, 300 with a 40 px avatar and 12 px padding gives 248.
    	if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
		{
    		ret -= startBlock_.sizeSenderAvatar_;
    		dx = AVATAR_BUBBLE_LEFT_PADDING;
    		ret -= dx;
		} else    
    	if (type_ == 5 ||
   			type_ == 3 ||
   			type_ == 1 ||
   			type_ == 7 ||
   			type_ == 8 ||
   			type_ == 9)
    	{
			dx = LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;    		
	      	ret -= dx;
    	}
    	
    	// The result is clamped so a narrow parent never yields a negative line width.
    	ret = Math.max(ret, 0);
		return ret;
    }

    public void SetMaxLineWidth(int maxWidth)
    {
    	// Non-positive widths are ignored, and the previous layout is kept.
    	if (maxWidth <= 0)
    	{
    		return;
    	}
    	
    	// backup
    	maxLineWidthOrig_ = maxWidth;

    	maxLineWidth_ = maxWidth;
    	maxLineWidth_ = FixMaxLineWidth(maxWidth);
    	
        // All three containers must get the width before the content size is read below, since
        // that size depends on it.
        messageContainer_.SetMaxLineWidth(maxLineWidth_);
        messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
        messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);
    	
        bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
        bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

        // Entries that keep their original width report 0, so they do not widen the group.
        bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
    }

    public int GetParentControlWidth()
    {
    	return (width_);
    }
        
    public int GetMessageType()
    {
        return (type_);
    }
    
    public int GetMessageTypeOriginal()
    {
        return (typeOriginal_);
    }  
    
    public MessageContainer.MessageData GetMessageData(boolean noBB)
    {
    	return messageContainer_.GetMessage(noBB);
    }
    
    public boolean IsImageEntry()
    {
    	// An image entry has exactly one element. A media-server entry, by contrast, only needs
    	// its first element to be one.
    	return messageContainer_.GetCursor().GetElementsCount() == 1 &&
    	(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement);
    }
    
    public MessageContainer.ImageElement GetImageEntry()
    {
    	if (IsImageEntry())
    	{
    		return (MessageContainer.ImageElement) messageContainer_.GetCursor().GetElementAtIndex(0);
    	} else
    	{
    		return (null);
    	}
    }
    
    public byte[] GetImageData()
    {
    	try
		{	
	    	if (IsImageEntry() == false)
	    	{
	    		return (null);
	    	}

		    MessageContainer.ImageElement ie = (MessageContainer.ImageElement) messageContainer_.GetCursor().GetElementAtIndex(0);		    
	    	// Any failure while reading or resizing the file yields null rather than an exception.
	    	byte []val = Utils.CreateResizedEncodedImageWithDefaultScale(ie.GetFileFullPath(), wnd_.GetRemoteContact());
		    return val;
        } catch (Throwable e)
        {	
        	// This catches Throwable, so errors as well as exceptions end up as a null result.
        	return (null);
        }
    }

    public final boolean IsContainsAnyMediaObject()
    {
    	return messageContainer_.IsContainsAnyMediaObject();
    }
    
    public boolean IsMediaServerObjectEntry()
    {
    	return messageContainer_.GetCursor().GetElementsCount() >= 1 &&
    	(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement);
    }
    
    public MessageContainer.MediaServerObjectElement GetMediaServerObjectEntry()
    {
    	if (IsMediaServerObjectEntry())
    	{
    		return (MessageContainer.MediaServerObjectElement) messageContainer_.GetCursor().GetElementAtIndex(0);
    	} else
    	{
    		return (null);
    	}
    }
    
    public MediaServerDownloader.MediaObjectInfo GetMediaObjectInfo()
    {
    	MessageContainer.MediaServerObjectElement elem = GetMediaServerObjectEntry();
    	if (elem != null)
    	{
    		return (elem.GetMediaObjectInfo());
    	} else
    	{
    		return (null);
    	}
    }    
        
    public void SetMessageOriginalType(int type)
    {
        typeOriginal_ = type;
    }       
    
    public void SetMessageType(int type, boolean setOriginal) 
    {
        // type_ must be set before SetBubbleImage, because the bubble choice depends on it.
        type_ = type;
        
        if (setOriginal)
        {
        	typeOriginal_ = type;
        }
        
        if (useSpecialBigEmojiMode_ && messageContainer_.IsSpecialBigEmojiContent())
        {
            // Big emoji content depends on the message type, so the fonts are reapplied against
            // the original, unadjusted width.
            UpdateFont(defaultFont_, defaultFontUrlLinks_, fontMentionItems_, maxLineWidthOrig_, 0, fontButton_, true);
        }        
            
        SetBubbleImage();
        
        if (hasUrgentFlag_)
        {
        	UpdateSenderNameFont(fontSenderName_, fontSenderBOT_,fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_,
        			colorSentDeliveredOutgoingStateColor_);
        }
    }
    
    public void UpdateMediaObjectFonts(FontPaint fontMediaObjectFileName, FontPaint fontMediaObjectFileSize)
    {
    	fontMediaObjectFileName_ = fontMediaObjectFileName;
    	fontMediaObjectFileSize_ = fontMediaObjectFileSize;
    	messageContainer_.UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_, defaultFontUrlLinks_);
    }

    public boolean IsTrillianBotMessage()
    {
    	return IsTrillianBotIncomingMessage() || IsTrillianBotOutgoingMessage();
    }

    public boolean IsTrillianBotIncomingMessage()
    {
    	// This applies only to incoming types. A sender whose name matches the window's remote
    	// contact, ignoring case, is not treated as a bot message.
    	return 	type_ != 8 &&
    			type_ != 9 && 
    	    	type_ != 1 && 
    	    	type_ != 3 && 
	    	    type_ != 5 && 
	    	    type_ != 7 && 
				senderName_ != null &&
				MessageWindows.GetInstance().IsTrillianBotChatContact(senderName_, wnd_.GetRemoteContact().GetMedium()) &&
				!Utils.strEqualIgnoreCase(senderName_, wnd_.GetRemoteContact().GetName());
    }
    
    public boolean IsTrillianBotOutgoingMessage()
    {
    	return 	(type_ == 8 ||
			type_ == 9 || 
	    	type_ == 1 || 
	    	type_ == 3 || 
    	    type_ == 5 ||
    	    type_ == 7) &&
    	    remoteContactName_ != null &&
    	    wnd_ != null &&
    		MessageWindows.GetInstance().IsTrillianBotChatContact(remoteContactName_, wnd_.GetRemoteContact().GetMedium()) &&
    		!Utils.strEqualIgnoreCase(remoteContactName_, wnd_.GetRemoteContact().GetName());
    }

    public boolean IsOutgoingMessage()
	{
    	return type_ == 8 || 	type_ == 9 || type_ == 1 ||
    	type_ == 3 || type_ == 5 || type_ == 7;
	}
    
    public boolean UpdateMentionItemsFont(FontPaint fontMentionItems, int selMentionItemIndexImage, int selMentionItemIndexNumber)
    {
		// The return value reports whether the sender-name and status heights changed, so the
		// caller knows to re-lay out. The main content's height is not compared.
		int h_old = messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight();		
		fontMentionItems_ = fontMentionItems;
        messageContainer_.UpdateMentionItemsFont(fontMentionItems, selMentionItemIndexImage, selMentionItemIndexNumber);
        return (h_old != messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight());
    }
    
}
