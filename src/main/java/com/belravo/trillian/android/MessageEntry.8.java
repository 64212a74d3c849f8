package com.belravo.trillian.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * A single message row in the conversation view, which lays out and draws the bubble, sender
 * avatar, sender name, BOT badge, delivery icon, status label and reactions. Types 1, 3, 5, 7, 8
 * and 9 are laid out against the right edge. Types 0, 2, 4, 6 and 10 are laid out after the avatar
 * column on the left. Types 100, 150 and 200 get no bubble inset.
 */
class MessageEntry extends MessageEntryAbstract {
	public static int RIGHT_BUBBLE_DX = 6;
	public static int LEFT_BUBBLE_DX = 10;
	public static int BUBBLE_ERROR_ICON_DX = 5;
	/**
	 * These pixel sizes are computed when the class loads, so ResourcesStuff must already be
	 * usable by then.
	 */
	public static int BUBBLE_ERROR_ICON_WIDTH = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(24.0f);
	private static int LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING = 0;
	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;
	private static int AVATAR_BUBBLE_LEFT_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(6.0f);
	private static int SENDER_NAME_BOTTOM_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
	private static int SENDER_NAME_TOP_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
	private static int MESSAGE_STATUS_TOP_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
	/**
	 * The path and paints are static and shared by every entry. Each draw sets the state it needs
	 * (color, alpha) before use, and drawing must stay on one thread.
	 */
	private static Path bubblePath_ = new Path();
	private static Paint bubblePaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private static Paint errorIconPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private static Rect senderAvatarBounds_ = new Rect();
	public static float BUBBLE_TRIANGLE_DW_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
	private int type_;
	private int width_;
	private int bWidthOrig_;
	private int bWidthMaxInGroup_;
	private String senderName_;
	private FontPaint fontSenderName_;	
	private FontPaint fontSenderBOT_;	
	private FontPaint fontSenderTimestamp_;	
	private MessageWindows.MessageWindow wnd_;
	private MessageContainer messageContainerSenderName_;
	private MessageContainer messageContainerMessageStatus_;
	private MessageWindows.MessageWindow.Nickname nickname_;
	private MessageContainer messageContainer_;
	private Reactions reactions_;
	private RectF previouslyUsed_bubbleRectWithoutArrow_;
	boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_;
	int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_;
	boolean drawingMode_ApplyAlphaToSenderName__apply_;
	int drawingMode_ApplyAlphaToSenderName__alpha_;
	boolean drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_;
	int drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_;
	private int BUBBLE_TOP_DY;
	private int BUBBLE_BOTTOM_DY;	
	private MessageEntry startBlock_;
	private int sizeSenderAvatar_;
	private static int sizeSenderAvatarDefault_ = -1;
	private boolean sendingCancelled_;
	private int colorSentDeliveredOutgoingStateColor_;
	boolean skipDrawing_;
	private long peerackedtimestamp_;
	private int bubbleBackgroundColor_;
	private boolean hasUrgentFlag_;
	private boolean showMessageStatusIcon_;
	private boolean showMessageBottomLabel_;
	private boolean useSpecialBigEmojiMode_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private int bubbleUploadProgressBackgroundColor_;
	private RectF rectFTmp1_;
	private Rect rectTmp1;
	private static float BIG_EMOJI_DW_OFFSET;
	ContactListTreeHelper.AvatarDrawable avatarTypingBubbleDrawable_;
	ContactListTreeHelper.UrgentIconDrawable urgentIconDrawable_;
	/**
	 * The same method serves both for layout and for painting. With a null canvas it still
	 * computes positions, the reactions height and the recorded bubble rect, but paints nothing.
	 */
	@Override
	protected void Draw(Canvas canvas, boolean drawCursor, boolean drawSelection) {
		// Nulling the canvas keeps all layout side effects while suppressing output, because every
		// paint call below is guarded by canvas != null.
		if (skipDrawing_) {
			if (canvas != null) {
				canvas = null;
			}
		}

		int layerOfContent = messageContainer_.GetPreferredLayerToDraw();

		boolean isNeedToDrawBubble = IsNeedToDrawBubble();
		boolean isKeepOriginalWidth = IsKeepOriginalWidthEntry();		
		boolean isInError = false;
		if (IsImageEntry() && GetImageEntry().IsImageInLoadingErrorState()) {
			isInError = true;
		} else {
			if (IsMediaServerObjectEntry() && GetMediaServerObjectEntry().IsObjectInLoadingErrorState()) {
				isInError = true;
			}
		}

		boolean isInBigEmojiMode = messageContainer_.IsSpecialBigEmojiContent();
		boolean isInDownloadPausedMode = false;
		if (GetMediaObjectInfo() != null) {
			isInDownloadPausedMode = GetMediaObjectInfo().downloadPaused_;
		}

		// A positive default avatar size overrides both this entry and its group's start block, so
		// the whole group shares one avatar column width.
		if (sizeSenderAvatarDefault_ > 0) {
			if (startBlock_ != null) {
				startBlock_.sizeSenderAvatar_ = sizeSenderAvatarDefault_;
			}
			sizeSenderAvatar_ = sizeSenderAvatarDefault_;
		}

		int drawingX = 0;
		int drawingY = y_;
		int rightDrawingXForBubble = 0;
		
		int localLeftBubbleX = LEFT_BUBBLE_DX;
		// Keep this set of outgoing types in step with the identical checks further down the
		// method.
		if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
			// outgoing messages are aligned to the right edge
			int rightDrawingXForBubble_Inside = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			// Right-aligned start of this entry's own bubble. For example, width_ 400 with
			// bWidthOrig_ 200 and the 10 + 6 bubble insets gives 184, then minus the 2dp inset.
			int rightSideOrigModePos = width_ - bWidthOrig_ - (isNeedToDrawBubble ? (LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) : 0);
			localLeftBubbleX = RIGHT_BUBBLE_DX;
			// Outside keep-original-width mode, every bubble in a group is as wide as the group's
			// widest one. This path requires startBlock_ to be non-null.
			int rightSideGroupModePos = isKeepOriginalWidth ? rightSideOrigModePos : width_ - startBlock_.bWidthMaxInGroup_ - (isNeedToDrawBubble ? (LEFT_BUBBLE_DX + localLeftBubbleX) : 0);
			if (IsNeedToDrawSenderInfoName()) {
				drawingY += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			}
			rightDrawingXForBubble = rightSideGroupModePos - rightDrawingXForBubble_Inside;
			drawingX = rightSideOrigModePos - rightDrawingXForBubble_Inside;
		} else if (type_ == 4 || type_ == 2 || type_ == 0 || type_ == 10 || type_ == 6) {
			int leftMargin = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(11.0f);
			// Incoming entries always read startBlock_, so it must be set before drawing.
			int avatarSpace = startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() ? startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING : 0;
			if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
				if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar()) {
					// Slides the content left as the avatar fades. Alpha 255 shifts by 0, and
					// alpha 0 removes the whole avatar column plus the bubble arrow width.
					avatarSpace += -(int)((1.0f - ((float)drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_/255.0f)) * (startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING + BUBBLE_TRIANGLE_DW_SIZE));
				}
			}
			if (IsNeedToDrawSenderInfoName()) {
				drawingY += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			}
			localLeftBubbleX = LEFT_BUBBLE_DX;
			drawingX = avatarSpace + leftMargin;
			rightDrawingXForBubble = drawingX;
		} else if (type_ == 100 || type_ == 150 || type_ == 200) {
			// Types 100, 150 and 200 keep drawingX at 0 and get no horizontal bubble inset.
			localLeftBubbleX = 0;
		}

		int reactions_height_ = 0;
		int bubbleY = drawingY;
		// First pass with a null canvas only measures the reactions height, so the bubble can be
		// pushed down below the reactions.
		if (!(reactions_.allList.isEmpty()) && !IsMultipleReactionsMode()) {
			reactions_height_ = DrawReactions(null, 0, (float)0.0, (float)0.0, (float)0.0);
			bubbleY += reactions_height_;
		}
		// True only when total exceeds bytes, so a total of 0 never reaches the divisions below.
		boolean isUploadingInProgress = uploadProgressBytes_ < uploadProgressTotalBytes_;

		if (isNeedToDrawBubble && !IsNeedToUseTransparentBubble()) {
			if (type_ == 4 || type_ == 2 || type_ == 0 || type_ == 10 || type_ == 6) {
				// A layer value of 0 means draw all layers. Otherwise the bubble is drawn only in
				// the pass matching the content's preferred layer.
				if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
					if (isKeepOriginalWidth) {
						DrawLeftBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, bWidthOrig_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							// The multiplication happens in long before dividing, so the fraction
							// is not truncated to zero. For example, a 216px bubble with 50 of 200
							// bytes sent gives a 54px overlay.
							DrawLeftBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((bWidthOrig_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					} else {
						DrawLeftBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawLeftBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					}
				}
			}

			else if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7
					|| type_ == 11) {
				if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
					if (isKeepOriginalWidth) {
						DrawRightBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, bWidth_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawRightBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((bWidth_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					} else {
						DrawRightBubble(canvas, bubbleBackgroundColor_, rightDrawingXForBubble, bubbleY, startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawRightBubble(canvas, bubbleUploadProgressBackgroundColor_, rightDrawingXForBubble, bubbleY, (int)((startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					}
				}
			}
		}
		if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
			// The avatar appears only beside the last entry of a group, bottom-aligned with its
			// bubble, to the left of drawingX.
			if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() && IsLastElementInGroup()) {
				int oldAlpha = 0;
				if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
					// The image paint is shared, so its alpha is saved here and restored after the
					// avatar is drawn.
					oldAlpha = Utils.GetImageTransformBestPaint().getAlpha();
					Utils.GetImageTransformBestPaint().setAlpha(drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_);
				}
				boolean avatarFetchOK = false;
				// The bottom expression reduces to top + sizeSenderAvatar_, so the bounds form a
				// square of the avatar size.
				senderAvatarBounds_.set(drawingX - sizeSenderAvatar_ - AVATAR_BUBBLE_LEFT_PADDING, bubbleY + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - sizeSenderAvatar_, drawingX - AVATAR_BUBBLE_LEFT_PADDING, bubbleY + sizeSenderAvatar_ + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - sizeSenderAvatar_);
				// Avatar sources are tried in order: the typing drawable for type 10, then the
				// nickname's overloaded avatar, then the best contact tile avatar, then a
				// generated placeholder.
				if (wnd_ != null && type_ == 10) {
					
					avatarTypingBubbleDrawable_.SetUp(true, null, null, null, sizeSenderAvatar_, false, wnd_, true);
					avatarTypingBubbleDrawable_.setBounds(senderAvatarBounds_);
				
					if (canvas != null) {
						avatarTypingBubbleDrawable_.draw(canvas);
					}
					avatarFetchOK = true;
				}
				if (GetNickname() != null) {
					Bitmap avatar = GetNickname().GetOverloadedAvatar(sizeSenderAvatar_);								
					if (avatar != null) {
						if (canvas != null) {
							canvas.drawBitmap(avatar, senderAvatarBounds_.left, senderAvatarBounds_.top, Utils.GetImageTransformBestPaint());
						}
						avatarFetchOK = true;
					}
				}
				if (!avatarFetchOK) {
					ContactList.Contact contactEntry = GetContactFromOurListForSender();
					contactEntry = ContactListTreeView.GetTileBestAvatarContactEntrySync(contactEntry);
					if (contactEntry != null) {
						Bitmap avatar = contactEntry.GetAvatar(sizeSenderAvatar_, -1, true, true);
						if (avatar != null) {
							if (canvas != null) {
								canvas.drawBitmap(avatar, senderAvatarBounds_.left, senderAvatarBounds_.top, Utils.GetImageTransformBestPaint());
							}
							avatarFetchOK = true;
						}
					}						
				}
				if (!avatarFetchOK) {
					// Square destination rect at the avatar position. The placeholder bitmap is
					// scaled into it.
					rectTmp1.set(senderAvatarBounds_.left, senderAvatarBounds_.top, 0, 0);
					rectTmp1.right = rectTmp1.left + sizeSenderAvatar_;
					rectTmp1.bottom = rectTmp1.top + sizeSenderAvatar_;
					int contactListMainName_BackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
					ContactList.Contact contactEntry = GetContactFromOurListForSender();
					if (canvas != null) {
						canvas.drawBitmap(
								ContactListTreeHelper.CreateEmptyContactAvatar(
										GetBestDisplayNameForSender(),											
										(contactEntry!=null)?contactEntry.GetFirstnameTeamAPI():null,
										(contactEntry!=null)?contactEntry.GetLastnameTeamAPI():null,
										contactListMainName_BackgroundColor_, 
										-1, sizeSenderAvatar_, true, 
										false
										),
								null, rectTmp1, Utils.GetImageTransformBestPaint()
						);
					}
				}
				if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
					Utils.GetImageTransformBestPaint().setAlpha(oldAlpha);
				}
			}
			if (IsNeedToDrawSenderInfoName()) {
				int rightDrawingX_Inside = drawingX + localLeftBubbleX;
				boolean leftJustifySenderInfo = true;
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					// Outgoing sender names are right-aligned to the view width instead of
					// following the bubble.
					rightDrawingX_Inside = width_ - messageContainerSenderName_.GetContentWidth() - RIGHT_BUBBLE_DX * 2;
					leftJustifySenderInfo = false;
				}
				// The name sits above the bubble and above any reactions, which is why the
				// reactions height is subtracted back out.
				int rightDrawingY_Inside = bubbleY + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - messageContainerSenderName_.GetContentHeight() - SENDER_NAME_BOTTOM_PADDING - reactions_height_;
				if (GetHasUrgentFlag()) {
					if (fontSenderName_ != null) {
						int iconSize = fontSenderName_.getHeight() + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
						if (leftJustifySenderInfo) {
							// The first setBounds fixes left and top, and the second sizes the
							// icon to iconSize square (font height + 4dp). When the name is
							// left-justified, the name then shifts right by the icon width plus
							// 3dp.
							urgentIconDrawable_.setBounds(rightDrawingX_Inside, rightDrawingY_Inside + messageContainerSenderName_.GetContentHeight() - iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(1.0f), 0, 0);
							urgentIconDrawable_.setBounds(urgentIconDrawable_.getBounds().left, urgentIconDrawable_.getBounds().top, urgentIconDrawable_.getBounds().left + iconSize, urgentIconDrawable_.getBounds().top + iconSize);
							rightDrawingX_Inside += iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
						} else {
							// When the name is right-justified, the icon goes 3dp to the left of
							// the name and the name does not move.
							urgentIconDrawable_.setBounds(rightDrawingX_Inside - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f) - iconSize, rightDrawingY_Inside + messageContainerSenderName_.GetContentHeight() - iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(1.0f), 0, 0);
							urgentIconDrawable_.setBounds(urgentIconDrawable_.getBounds().left, urgentIconDrawable_.getBounds().top, urgentIconDrawable_.getBounds().left + iconSize, urgentIconDrawable_.getBounds().top + iconSize);
						}
						if (canvas != null) {
							int oldAlpha = 0;
							if (drawingMode_ApplyAlphaToSenderName__apply_) {	
								// The drawable is shared across entries, so its alpha is restored
								// after drawing.
								oldAlpha = urgentIconDrawable_.getAlpha();
								urgentIconDrawable_.setAlpha(drawingMode_ApplyAlphaToSenderName__alpha_);
							}
							urgentIconDrawable_.draw(canvas);
							if (drawingMode_ApplyAlphaToSenderName__apply_) {
								urgentIconDrawable_.setAlpha(oldAlpha);
							}
						}
					}
				}					
				if (canvas != null) {
					// The BOT badge coordinates below are relative to the name's origin. This
					// translate must be undone by the matching one after the badge.
					canvas.translate(rightDrawingX_Inside, rightDrawingY_Inside);
				}						
				if (canvas != null) {
					messageContainerSenderName_.Draw(canvas);						
				}
				// The badge is shown for a nickname flagged as bot, or for the bot chat contact
				// whose name matches the window's remote contact case-insensitively.
				if (fontSenderBOT_ != null && ((nickname_ != null && nickname_.bot) || (senderName_ != null && wnd_ != null && MessageWindows.GetInstance().IsTrillianBotChatContact(senderName_, wnd_.GetRemoteContact().GetMedium()) && Utils.strEqualIgnoreCase(senderName_, wnd_.GetRemoteContact().GetName())))) {
					String BOTLabel = ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__BOT);
					fontSenderBOT_.getTextBounds(BOTLabel, 0, BOTLabel.length(), rectTmp1);
					int box_padding_x = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
					int box_padding_y = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
					int draw_positionX = messageContainerSenderName_.GetContentWidth() + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
					int draw_positionY = -box_padding_y + (messageContainerSenderName_.GetContentHeight() - fontSenderBOT_.getHeight()) / 2;
					// Badge box: text bounds plus 3dp padding on each side, placed 5dp after the
					// name and centered vertically on it.
					rectFTmp1_.set(
							draw_positionX,
							draw_positionY, 
							rectTmp1.right - rectTmp1.left + draw_positionX + box_padding_x * 2,
							rectTmp1.bottom - rectTmp1.top + draw_positionY + box_padding_y * 2
					);
					// This overwrites the shared bubble paint color; later bubble draws set their
					// own.
					bubblePaint_.setColor(bubbleBackgroundColor_);
					if (canvas != null) {
						canvas.drawRoundRect(rectFTmp1_, ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f), ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f), bubblePaint_);
						canvas.drawText(
								BOTLabel,
								draw_positionX + box_padding_x,
								draw_positionY + box_padding_y + fontSenderBOT_.getHeight() - fontSenderBOT_.descent(),
								fontSenderBOT_
						);
					}
				}				
				if (canvas != null) {
					canvas.translate(-rightDrawingX_Inside, -rightDrawingY_Inside);
				}	
			}
		}	
		// Delivery icons are drawn only when the account's read-receipt option is non-zero.
		boolean drawReadReceiptsStatus = (AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowReadReceipts") != 0);
		if (peerackedtimestamp_ > 0 && showMessageStatusIcon_ && drawReadReceiptsStatus) {
			Resources res = TrillianApplication.GetTrillianAppInstance().getResources();
			float multi = 1;
			BitmapDrawable d = null;
			// Original types 1, 3, 5 and 7 acknowledged by the peer (timestamp at or before the
			// ack) get a double check in the accent color, or red when urgent. mutate() keeps the
			// color filter from affecting other users of the same drawable resource.
			if ((GetMessageTypeOriginal() == 7 || GetMessageTypeOriginal() == 5 || GetMessageTypeOriginal() == 3 || GetMessageTypeOriginal() == 1) && timestamp <= peerackedtimestamp_)  {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_all_white_24dp).mutate();
				if (hasUrgentFlag_) {
					d.setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(ResourcesStuff.GetInstance().GetThemeAccentColor(), PorterDuff.Mode.MULTIPLY);
				}
			} else if (GetMessageTypeOriginal() == 7 || GetMessageTypeOriginal() == 5 || GetMessageTypeOriginal() == 3 || GetMessageTypeOriginal() == 1) {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_all_white_24dp).mutate();
				if (colorSentDeliveredOutgoingStateColor_ != 0) {
					d.setColorFilter(colorSentDeliveredOutgoingStateColor_, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(fontSenderTimestamp_.getColor(), PorterDuff.Mode.MULTIPLY);
				}
			} else if (GetMessageTypeOriginal() == 9) {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_white_24dp).mutate();
				if (colorSentDeliveredOutgoingStateColor_ != 0) {
					d.setColorFilter(colorSentDeliveredOutgoingStateColor_, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(fontSenderTimestamp_.getColor(), PorterDuff.Mode.MULTIPLY);
				}
			}
			if (d != null) {
				// The icon is scaled to 80%, placed 12dp left of the bubble, and bottom-aligned
				// with the content area, excluding the bottom bubble inset.
				int left = drawingX - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(12.0f) - (int)(d.getBitmap().getWidth() * multi);
				int top = bubbleY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_BOTTOM_DY) - (int)(d.getBitmap().getHeight() * multi);
				d.setBounds(left, top, left + (int)(d.getBitmap().getWidth() * multi), top + (int)(d.getBitmap().getHeight() * multi));
				if (canvas != null) {
					int oldAlpha = 0;
					if (drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_) {	
						oldAlpha = d.getAlpha();
						d.setAlpha(drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_);
					}
					d.draw(canvas);
					if (drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_) {
						d.setAlpha(oldAlpha);
					}
				}
			}
		}
		
		int content_draw_positionX = drawingX + localLeftBubbleX;
		int content_draw_positionY = bubbleY + BUBBLE_TOP_DY;
		
		if (!isNeedToDrawBubble) {

			content_draw_positionX = drawingX;
			// With no bubble, big emoji content is offset by BIG_EMOJI_DW_OFFSET: leftward for
			// outgoing types, rightward for the others.
			if (useSpecialBigEmojiMode_ && isInBigEmojiMode) {
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					content_draw_positionX = (int)(drawingX - BIG_EMOJI_DW_OFFSET);
				} else {
					content_draw_positionX = (int)(drawingX + BIG_EMOJI_DW_OFFSET);
				}
			}
			
			content_draw_positionY = bubbleY;
		}
	
		if (canvas != null) {
			canvas.translate(content_draw_positionX, content_draw_positionY);			
			// In no-bubble mode the content, cursor and selection are all skipped.
			if (!(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.Draw(canvas);				
			}
		}
		
		// With no bubble drawn, the recorded rect comes from the content bounds. Otherwise the
		// same rect object is handed to the bubble draw calls. The reactions at the end position
		// themselves from it.
		if (!isNeedToDrawBubble) {			
			previouslyUsed_bubbleRectWithoutArrow_.set(
					content_draw_positionX,
					content_draw_positionY,
					content_draw_positionX + bWidth_,
					content_draw_positionY + bHeight_
			);
		}
		
		if (drawCursor) {
			if (canvas != null && !(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.GetCursor().DrawCursor(canvas);	
			}
		}
		if (drawSelection && HasFocus()) {	
			if (canvas != null && !(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.GetCursor().DrawSelection(canvas);	
			}
		}			
		// Error icons are drawn only in layer 2 or in an all-layers pass.
		if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == 2) {
			if (sendingCancelled_) {
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					if (isKeepOriginalWidth) {
						// Coordinates are relative to the translated content origin, hence the
						// subtraction of content_draw_positionX and content_draw_positionY. The
						// icon is centered vertically: for example, an 80px bubble with a 48px
						// icon gives a 16px offset.
						int bubbleErrorIcon_X = drawingX - content_draw_positionX - BUBBLE_ERROR_ICON_DX - BUBBLE_ERROR_ICON_WIDTH;
						int bubbleErrorIcon_Y = bubbleY - content_draw_positionY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_ERROR_ICON_WIDTH) / 2;
						if (canvas != null) {
							DrawBubbleErrorIcon(canvas, bubbleErrorIcon_X, bubbleErrorIcon_Y, BUBBLE_ERROR_ICON_WIDTH, errorIconPaint_);
						}
					} else {
						// These reduce to rightDrawingXForBubble and drawingY, so this branch uses
						// the group-width bubble position and the Y value from before reactions
						// were added.
						int bubbleErrorIcon_X = drawingX + (rightDrawingXForBubble - drawingX) - content_draw_positionX - BUBBLE_ERROR_ICON_DX - BUBBLE_ERROR_ICON_WIDTH;
						int bubbleErrorIcon_Y = bubbleY + (drawingY - bubbleY) - content_draw_positionY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_ERROR_ICON_WIDTH) / 2;
						if (canvas != null) {
							DrawBubbleErrorIcon(canvas, bubbleErrorIcon_X, bubbleErrorIcon_Y, BUBBLE_ERROR_ICON_WIDTH, errorIconPaint_);
						}
					}				
				}		
			}		
		}
		// Restores absolute coordinates before the status label and reactions, which compute their
		// own positions.
		if (canvas != null) {
			canvas.translate(-content_draw_positionX, -content_draw_positionY);
		}		
		if ((type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7)) {
			if (showMessageBottomLabel_) {
				// The status label is right-aligned below the bubble with a 5dp gap, raised 2dp in
				// big emoji mode.
				int messageStatus_Draw_positionX = width_ - messageContainerMessageStatus_.GetContentWidth() - RIGHT_BUBBLE_DX * 2;
				int messageStatus_Draw_positionY = bubbleY + MESSAGE_STATUS_TOP_PADDING + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) + (isInBigEmojiMode?-(int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f):0);			
				if (canvas != null) {
					canvas.translate(messageStatus_Draw_positionX, messageStatus_Draw_positionY);
					messageContainerMessageStatus_.Draw(canvas);
					canvas.translate(-messageStatus_Draw_positionX, -messageStatus_Draw_positionY);
				}
			}			
		}		
		// Called even with a null canvas, so reactions stay consistent with the rect recorded
		// above.
		DrawReactions(
				canvas,
				previouslyUsed_bubbleRectWithoutArrow_.left,
				previouslyUsed_bubbleRectWithoutArrow_.top,
				previouslyUsed_bubbleRectWithoutArrow_.width(),
				previouslyUsed_bubbleRectWithoutArrow_.height()
		);		
	}
	
}
