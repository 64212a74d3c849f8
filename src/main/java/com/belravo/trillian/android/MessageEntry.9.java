package com.belravo.trillian.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

// Bubble drawing, error icon drawing, message parsing and sender and read-receipt display logic.
// Declared elsewhere in the class and used here:
//   public void UpdateMediaObjectFonts(FontPaint fontMediaObjectFileName_, FontPaint fontMediaObjectFileSize_)
//   private boolean IsKeepOriginalWidthEntry()
//   UpdateSenderNameFont
class MessageEntry extends MessageEntryAbstract {

	private static int sizeSenderAvatarDefault_ = -1;
	
	private static FontPaint BUBBLE_ERROR_ICON_FONT = null;

	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING=0;
	public static float BUBBLE_TRIANGLE_DW_SIZE=ResourcesStuff.GetInstance().ConvertDipToPixel(10);
	public static float BUBBLE_TRIANGLE_DH_SIZE=ResourcesStuff.GetInstance().ConvertDipToPixel(7);

	public static int GetArrowBottomOffset()
	{
		// Integer division truncates toward zero, so while the size is still -1 this returns 0 and
		// the arrow tip sits on the bubble's bottom edge.
		return (sizeSenderAvatarDefault_ / 2);
	}
	/**
	 * This leaves the caller's paint in STROKE style with the red border color and a 1dp stroke
	 * width.
	 */
	private void DrawBubbleErrorIcon(Canvas canvas, int x, int y, int fixedSize, Paint p) {
		if (canvas == null)
			return;
		
		// draw the border red line .....
		final float strokeW = ResourcesStuff.GetInstance().ConvertDipToPixel(1);
		p.setColor( (255<<24) | (0xEA) << 16 | (0x33<<8) | (0x23));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeW);
		float wHalfF=((float)fixedSize / 2f);
		canvas.drawCircle(wHalfF + x, wHalfF + y, wHalfF, p);		
		
		// The font is created once and shared, so its size comes from the first call's fixedSize;
		// later calls with another size still use that first size.
		if (BUBBLE_ERROR_ICON_FONT==null){
			BUBBLE_ERROR_ICON_FONT=new FontPaint(fixedSize*0.8f, (255<<24) | (0xFF) << 16, Typeface.NORMAL);
		}
		

		// This is a per-instance scratch rect, cleared before measuring because getTextBounds
		// writes into it.
		rectTmp1.set(0, 0, 0, 0);

		BUBBLE_ERROR_ICON_FONT.getTextBounds("!", 0, 1, rectTmp1);
		final float width = rectTmp1.right - rectTmp1.left, height = rectTmp1.bottom - rectTmp1.top;

		float xpos, ypos;
		
		// Subtracting the bounds' left offset centres the ink of "!" rather than its advance box.
		xpos = (float)x + (wHalfF - width / 2f - rectTmp1.left);
		// The baseline is set as the top of the vertically centred box plus the glyph height, so
		// the glyph bottom lands on the baseline. For example, fixedSize 20 and height 14 give a
		// baseline at y + 17.
		ypos = (float)y + (fixedSize - height )/2f + height;

		canvas.drawText("!", xpos, ypos, BUBBLE_ERROR_ICON_FONT);
		

	}
	
	private Rect rectTmp1 = new Rect();
	
	private int bWidthOrig_;
	private int bHeightOrig_;
	
	private int bWidthMaxInGroup_;
	
	private int BUBBLE_TOP_DY=0;
	private int BUBBLE_BOTTOM_DY=0;

	private FontPaint fontSenderName_;
	private FontPaint fontSenderBOT_;
	private FontPaint fontSenderBOTName_;
	private FontPaint fontSenderTimestamp_;
	private FontPaint fontReadTimestamp_;
	
	private FontPaint fontMediaObjectFileName_;
	private FontPaint fontMediaObjectFileSize_;
	
	private MessageWindows.MessageWindow.Nickname nickname_;
	
	private String senderName_;
	private String remoteContactName_;
	private byte [] msgData_;
	private int msgDataLen_;
	private MessageContainer messageContainer_;
	private MessageContainer messageContainerSenderName_;
	private MessageContainer messageContainerMessageStatus_;
	
	private boolean cacheImages_;
	private boolean showMessageBottomLabel_;
	private boolean showMessageStatusIcon_;
	
	private int type_;
	private int maxLineWidth_;
	private FontPaint defaultFont_;
	private FontPaint defaultFontUrlLinks_;
	
	private MessageHtmlParser messageHtmlParser_;

	private int colorSentDeliveredOutgoingStateColor_;
	private long peerackedtimestamp_;
	
	private MessageWindows.MessageWindow wnd_;
	
	
	private void ParseMessage() {
		messageContainerMessageStatus_.RemoveAllElements();
		messageContainer_.RemoveAllElements();
		messageContainer_.SetMaxLineWidth(maxLineWidth_);
		messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
		messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);

		bWidth_=bHeight_=0;
		bWidthOrig_=bHeightOrig_=0;
		
		bWidthMaxInGroup_=0;
		
		messageHtmlParser_.ParseMessage(messageContainer_, wnd_, msgData_, msgDataLen_, defaultFont_, defaultFontUrlLinks_, cacheImages_, wnd_!=null ? wnd_.GetRemoteContact().GetMedium() : null);

		// Type 11 is collapsed to a single line. Other types drop leading spaces on each line.
		if (type_ == 11) {
			messageContainer_.MakeOneLineMessage(defaultFont_);
		}
		else {
			messageContainer_.SetIgnoreLeadingLineSpaces(true);
		}

		bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
		bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();
		
		// Entries that keep their original width add nothing to the group's maximum width.
		bWidthMaxInGroup_=IsKeepOriginalWidthEntry() ? 0 : bWidth_;

		// The raw message bytes are not kept once they have been parsed into the container.
		msgData_ = null;

		messageContainerSenderName_.RemoveAllElements();
		UpdateSenderNameFont(fontSenderName_, fontSenderBOT_, fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_, colorSentDeliveredOutgoingStateColor_);
		UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_);
		
		// This runs last because the padding depends on whether the parsed content contains
		// mentions.
		UpdateBubbleInternalPadding();
	}
	private void UpdateBubbleInternalPadding(){
		// Mentions get a fixed 5dp at the top and bottom. Other messages use the dimension
		// resources.
		if (messageContainer_.ContainsMentionItems()){
			BUBBLE_TOP_DY=(int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);
			BUBBLE_BOTTOM_DY=(int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);
		}
		else{
			BUBBLE_TOP_DY=(int) ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
			BUBBLE_BOTTOM_DY=(int) ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);
		}
	}
	
	public void MakeNLineMessage(FontPaint font, int cnt) {
		messageContainer_.MakeNLineMessage(font, cnt);
	}

	public final void SetEmoticonSize(int size) {
		messageContainer_.SetEmoticonSize(size);
	}

	private final MessageWindows.MessageWindow.Nickname GetNickname()
	{
		// The lookup is cached only when it finds something. A null result is retried on the next
		// call.
		if (nickname_==null && wnd_!=null && senderName_!=null){
			nickname_=wnd_.GetNickname(senderName_);
		}
		return nickname_;
	}
	public String GetBestDisplayNameForRemoteContact() {
		if (remoteContactName_==null)
			return null;
		
		// This expects wnd_ to be set whenever remoteContactName_ is. The first matching entry
		// wins, otherwise the raw name is returned.
		ContactList.ContactBucket entry=ContactList.getInstance().getContacts(wnd_.GetRemoteContact().GetMedium(), remoteContactName_);
		if (entry!=null && entry.entries.size()>0){
			return entry.entries.firstElement().GetDisplayName();
		}
		return remoteContactName_;
	}
	public String GetBestDisplayNameForSender(){
		if (type_ == 10) {
			return wnd_!=null ? wnd_.GetRemoteTypingListTextForTypingBubble() : null;
		}
		// The priority is a contact from our list, then the nickname's display name, then the
		// window's remote contact, then the raw sender name.
		final MessageWindows.MessageWindow.Nickname nickname=GetNickname();
		final ContactList.Contact contact=GetContactFromOurListForSender();
		if (contact!=null) {
			return PhoneCountryCodeList.GetBestPhoneContactDisplayName(contact.GetDisplayName(), contact.GetName());
		}
		else if (nickname!=null && nickname.displayname!=null){
			return nickname.displayname;
		}
		else if (wnd_!=null && wnd_.GetRemoteContact().IsContact() && wnd_.GetRemoteContact().GetDisplayName()!=null){
			return PhoneCountryCodeList.GetBestPhoneContactDisplayName(wnd_.GetRemoteContact().GetDisplayName(), wnd_.GetRemoteContact().GetName());
		}
		return senderName_;
	}	
	private ContactList.Contact GetContactFromOurListForSender() {
		MessageWindows.MessageWindow.Nickname nick=GetNickname();
		
		if (nick!=null) {
			// A contact found through the nickname wins over a lookup by sender name.
			ContactList.Contact contact = nick.GetContactFromOurListForNickname();
			if (contact != null) return contact;
		}
		
		if (senderName_!=null && wnd_!=null) {
			ContactList.Contact contact = ContactList.getInstance().lookupContact(wnd_.GetRemoteContact().GetIdentity(), wnd_.GetRemoteContact().GetMedium(), senderName_);
			if (contact != null) return contact;
		}
		
		return null;
	}


	public boolean UpdatePeerAckedTimestamp(long timestamp_) {
		boolean res = false;

		if (
				type_ == 8 ||
				type_ == 9 ||
				type_ == 1 ||
				type_ == 3 ||
				type_ == 5 ||
				type_ == 7
			) {
			// For these types, true means this entry's timestamp is at or before the acknowledged
			// one: 100 against 100 returns true. The acknowledged time is stored for every type.
			if (timestamp <= timestamp_) {
				res = true;
			}
		}
		peerackedtimestamp_ = timestamp_;
		

		return res;
	}
	
	public boolean SetShowMessageStatusIcon(final boolean newValue) {
		boolean res = false;
		
		// This returns true only when the value actually changes.
		if (showMessageStatusIcon_ != newValue) {
			res = true;
		}
		
		showMessageStatusIcon_ = newValue;

		return res;
	}
	public boolean SetShowReadReceiptInfoText(final boolean newValue){
		return SetShowMessageBottomLabel(newValue);
	}
	public boolean GetShowReadReceiptInfoText(){
		return showMessageBottomLabel_;
	}
	public boolean GetShowMessageBottomLabel() {
		return showMessageBottomLabel_;
	}
	public boolean SetShowMessageBottomLabel(final boolean newValue) {
		boolean res = false;

		if (showMessageBottomLabel_ != newValue) {
			res = true;
		}

		showMessageBottomLabel_ = newValue;

		if (res) {
			if (newValue) {
				// re-generate string
				messageContainerMessageStatus_.RemoveAllElements();
				
				if (wnd_ != null) {
					if (
						type_ == 8 ||
						type_ == 9 ||
						type_ == 1 ||
						type_ == 3 ||
						type_ == 5 ||
						type_ == 7) {
						final String displayText = wnd_.GetReadReceiptInfoText(timestamp);
						messageContainerMessageStatus_.InsertString(displayText, fontReadTimestamp_, 0, false);
					}
				}

				// When no text was produced (no window, or a type without read receipts), the
				// label stays off and false is returned, so callers see no change.
				if (messageContainerMessageStatus_.GetCursor().GetElementsCount() <= 0) {
					showMessageBottomLabel_ = false;
					res = false;
				}
			}
			else {
				messageContainerMessageStatus_.RemoveAllElements();
			}
		}

		return res;
	}
	
	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			RectF resultBubbleRectF
			) {
		// This uses a default corner radius of 4dp, and the bubble rect is returned through
		// resultBubbleRectF.
		DrawLeftBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				false,
				0,
				resultBubbleRectF
			);
	}


	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {
		DrawLeftBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				reDrawShadowOnly,
				maxShadowSize,
				resultShadowRect
			);
	}

	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x, int y,
			int w, int h, final float radiusRoundRect, boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		// The padding shifts the origin and is subtracted twice from the far edges, so it is
		// applied on both sides.
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		// Below this width nothing is drawn and neither output rect is set. The path has already
		// been reset, so it stays empty. With padding 0 and an arrow of 20px (10dp at density 2),
		// any w of 20 or less is skipped.
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		
		if (drawArrow) {			
			final float bLeft = x + BUBBLE_TRIANGLE_DW_SIZE;
			final int bRight = x + w, bTop = y, bBottom = y + h;

			final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
			
			bubbleContainerRectF.set(bLeft, bTop , bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			// With no canvas, the path also takes the rounded body, so it describes the whole
			// bubble shape. With a canvas, the path holds only the arrow and the body is filled
			// separately below.
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
			
			
			// The arrow is a closed triangle. Its tip is at x and its base is 2 * DH tall on the
			// body's left edge, centred bottomPadOffset above the body bottom. With y=0, h=100,
			// padding 0, offset 0 and DH=7, the base runs from 93 to 107.
			bubbleArrow.moveTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset + BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(x, bBottom-2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
			bubbleArrow.lineTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset - BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset + BUBBLE_TRIANGLE_DH_SIZE);

		}
		else {
			final float bLeft = x + BUBBLE_TRIANGLE_DW_SIZE;
			final int bRight = x + w, bTop = y, bBottom = y + h;
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
		}
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setShadowLayer(0f, 0f, 0f, 0);

		// With reDrawShadowOnly set, nothing is painted. Only the path and the two rects are
		// produced.
		if (canvas!=null && !reDrawShadowOnly)
			canvas.drawPath(bubbleArrow, paint);
		

		if (canvas!=null && !reDrawShadowOnly) {
			canvas.drawRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, paint);
			
		}


	}


	
	
	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			RectF resultBubbleRectF
			) {
		// This uses a default corner radius of 4dp, and the bubble rect is returned through
		// resultBubbleRectF.
		DrawRightBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				false,
				0,
				resultBubbleRectF
			);
	}


	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {
		DrawRightBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				reDrawShadowOnly,
				maxShadowSize,
				resultShadowRect
			);
	}

	

	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x, int y,
			int w, int h, final float radiusRoundRect, boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		if (drawArrow) {
			final int bLeft = x, bRight = x + w, bTop = y, bBottom = y + h;
			
			final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
			
			// The body stops DW short of the right edge, leaving that strip for the arrow tip.
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
			
			bubbleArrow.moveTo(bRight
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					- BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
			bubbleArrow.lineTo(bRight
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					+ BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					- BUBBLE_TRIANGLE_DH_SIZE);

		}
		else {
			final int bLeft = x, bRight = x + w, bTop = y, bBottom = y + h;
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
		}
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setShadowLayer(0f, 0f, 0f, 0);

		if (canvas!=null && !reDrawShadowOnly)
			canvas.drawPath(bubbleArrow, paint);
		

		if (canvas!=null && !reDrawShadowOnly) {
			canvas.drawRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, paint);
			
		}
		

	}
	

	public static void DrawRightBubbleArrow(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			Path bubbleArrow,
			Paint paint
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		final int bRight = x + w, bBottom = y + h;
		
		final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
		// This draws only the arrow. Its base is on the right edge and its tip points DW beyond x
		// + w: with x=0, w=100 and DW=10, the tip is at 110.
		bubbleArrow.moveTo(bRight
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING,
				bBottom
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				- BUBBLE_TRIANGLE_DH_SIZE);
		bubbleArrow.lineTo(bRight - 2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING+BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
		bubbleArrow.lineTo(bRight
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING,
				bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				+ BUBBLE_TRIANGLE_DH_SIZE);
		bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
				,
				bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				- BUBBLE_TRIANGLE_DH_SIZE);
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setShadowLayer(0f, 0f, 0f, 0);

		if (canvas!=null)
			canvas.drawPath(bubbleArrow, paint);
		
		

	}
	

	

}
