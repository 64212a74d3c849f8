package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import androidx.emoji2.text.EmojiCompat;

public class MessageContainer extends BoxContainer
{
	/**
	 * Shared by every container: 0 draws all layers, any other value draws only elements whose
	 * container prefers that layer.
	 */
	private static int layersToDraw_ = 0;

	
	//nested classes
	protected class TextElement extends ContainerElement
	{		
		protected StringBuilder textBlock_  = new StringBuilder(7);
		protected StringBuilder textBlockOrig_  = new StringBuilder(7);
		protected StringBuilder sbTmp_  = new StringBuilder(7);
		protected int fontColor_, backColor_;
		protected boolean fillBackground_ = false;				
		
		protected FontPaint font_;
		protected Paint backgroundPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		
		protected int cursorPos_;		
		
		protected int width_;
		
		protected int height_;
		protected int heightPossibleMax_;

		protected float backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_;

		protected Rect backgroundRoundRectMargin_ = new Rect();
		
		//cached larger text line parameters				
		private int maxFontBaseLine_;
		private int maxFontHeight_;
		
		//ascent and descent parameters for text only elements
		private int textAscent_;
		private int maxTextAscent_;		
		private int textDescent_;		
		private int maxTextDescent_;
		private int maxHeightForTextOnlyElements_;
				
		/**
		 * -1 means this element holds no selection start.
		 */
		private int ownSelectionStartIndex_ = -1;
		private boolean useBidiStuff_ = false;
		private int bidiDirectionLocal_ = 0; //LTR
		private int bidiDirectionInOriginalFullText_ = 0; //LTR
		private boolean hasEmojiInside_ = false;

		private int setSelectionStartIndex_, setSelectionEndIndex_;
		private Rect rectTmp_ = new Rect();
		private RectF rectTmpF_ = new RectF();		
		private boolean isInOptimizedRenderingChain_ = false;
		private StringBuilder textOptimizedRenderingChain_ = null;
		private StaticLayout textOptimizedRenderingChainLayout_ = null;
		
		private StaticLayout bidiLayout_ = null;
		private StaticLayout emojiCompatLayout = null;

		//returns the number of emoji chars if the text holds only emoji chars ignoring spaces, in other case 0 returned
		protected int IsContainsOnlyEmojiCharsIgnoringSpaces()
		{
			return countOfEmojiCharsAndContainsOnlyThat_; 
		}
		
		protected int countOfEmojiCharsAndContainsOnlyThat_ = 0;

		protected TextElement(FontPaint paint, int color, float round_rect_corner_rx, float round_rect_corner_ry, Rect backgroundRoundRectMargin)
		{
			this(paint, color, round_rect_corner_rx, round_rect_corner_ry, backgroundRoundRectMargin, false);
		}

		protected TextElement(FontPaint paint, int color, float round_rect_corner_rx, float round_rect_corner_ry, Rect backgroundRoundRectMargin, boolean useBidiStuff)
		{
			SetBidiSupport(useBidiStuff);
			SetFont(paint, color, round_rect_corner_rx, round_rect_corner_ry, backgroundRoundRectMargin, false);
		}

		MessageContainer.TextElement CreateInstance(FontPaint paint, int color)
		{
			return new TextElement(font_, backColor_, backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_, backgroundRoundRectMargin_, useBidiStuff_);
		}
		
		/**
		 * Copies only the bidi direction of the full text and the background flag; text, font and
		 * sizes stay as they are.
		 */
		void AssignInstanceState(MessageContainer.TextElement src)
		{
			bidiDirectionInOriginalFullText_ = src.bidiDirectionInOriginalFullText_;					
			SetBackgroundFilling(src.fillBackground_);
		}
				
		public final void SetBidiSupport(boolean useBidiStuff)
		{
			useBidiStuff_ = useBidiStuff;
		}
		
		/**
		 * Reads fields in exactly the order AppendDataToXML writes them; any field added to one
		 * side must be added to the other at the same place.
		 */
		@Override
	    protected void InitializeWithData(String container_data, int[] INOUT_current_pos, int version)
	    {
			super.InitializeWithData(container_data, INOUT_current_pos, version);
						
			textBlock_.setLength(0);
			textBlockOrig_.setLength(0);
	        textBlock_.append(Utils.BinaryReadBigStringNotNullable(container_data, INOUT_current_pos));
	        textBlockOrig_.append(Utils.BinaryReadBigStringNotNullable(container_data, INOUT_current_pos));
	        fontColor_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backColor_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        fillBackground_ = Utils.BinaryReadBoolean(container_data, INOUT_current_pos);
	        cursorPos_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        width_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        height_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        heightPossibleMax_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        maxFontBaseLine_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        maxFontHeight_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        
	        // Ascent and descent fields exist only from format version 21 on; older data leaves
	        // them at their current values. The writer always emits them.
	        if (version >= 21)
	        {
				textAscent_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        	maxTextAscent_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);	        	
				textDescent_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);	
	        	maxTextDescent_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        	maxHeightForTextOnlyElements_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        }
	        
	        useBidiStuff_ = Utils.BinaryReadBoolean(container_data, INOUT_current_pos);
	        bidiDirectionLocal_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        bidiDirectionInOriginalFullText_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        hasEmojiInside_ = Utils.BinaryReadBoolean(container_data, INOUT_current_pos);
	        
	        // Radii are stored as whole numbers, so a radius of 4.5 comes back as 4.
	        backgroundRoundRectCornerRx_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backgroundRoundRectCornerRy_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backgroundRoundRectMargin_.left = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backgroundRoundRectMargin_.top = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backgroundRoundRectMargin_.right = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	        backgroundRoundRectMargin_.bottom = Utils.BinaryReadInt32(container_data, INOUT_current_pos);

	        countOfEmojiCharsAndContainsOnlyThat_ = Utils.BinaryReadInt32(container_data, INOUT_current_pos);
	    }
		
		@Override
		protected void AppendDataToXML(StringBuilder builder)
		{
			super.AppendDataToXML(builder);
			Utils.BinaryWriteBigString(builder, textBlock_.toString());
			Utils.BinaryWriteBigString(builder, textBlockOrig_.toString());
			Utils.BinaryWriteInt32(builder, fontColor_);
			Utils.BinaryWriteInt32(builder, backColor_);
			Utils.BinaryWriteBoolean(builder, fillBackground_);
			Utils.BinaryWriteInt32(builder, cursorPos_);
			Utils.BinaryWriteInt32(builder, width_);
			Utils.BinaryWriteInt32(builder, height_);
			Utils.BinaryWriteInt32(builder, heightPossibleMax_);
			Utils.BinaryWriteInt32(builder, maxFontBaseLine_);
			Utils.BinaryWriteInt32(builder, maxFontHeight_);
			Utils.BinaryWriteInt32(builder, textAscent_);
			Utils.BinaryWriteInt32(builder, maxTextAscent_);
			Utils.BinaryWriteInt32(builder, textDescent_);
			Utils.BinaryWriteInt32(builder, maxTextDescent_);
			Utils.BinaryWriteInt32(builder, maxHeightForTextOnlyElements_);
			Utils.BinaryWriteBoolean(builder, useBidiStuff_);
			Utils.BinaryWriteInt32(builder, bidiDirectionLocal_);
			Utils.BinaryWriteInt32(builder, bidiDirectionInOriginalFullText_);
			Utils.BinaryWriteBoolean(builder, hasEmojiInside_);
			// Casting drops the fraction; see the matching read in InitializeWithData.
			Utils.BinaryWriteInt32(builder, (int)backgroundRoundRectCornerRx_);
			Utils.BinaryWriteInt32(builder, (int)backgroundRoundRectCornerRy_);
			Utils.BinaryWriteInt32(builder, backgroundRoundRectMargin_.left);
			Utils.BinaryWriteInt32(builder, backgroundRoundRectMargin_.top);
			Utils.BinaryWriteInt32(builder, backgroundRoundRectMargin_.right);
			Utils.BinaryWriteInt32(builder, backgroundRoundRectMargin_.bottom);
			Utils.BinaryWriteInt32(builder, countOfEmojiCharsAndContainsOnlyThat_);
		}

		/**
		 * Runs only when the zero-width state actually flips. Setting it collapses the element to
		 * 0x0; clearing it forces a full size recalculation from the font.
		 */
		@Override
		protected void SetZeroWidthFlag(boolean isAtEndOfLine, int lineIndex)
		{
			boolean wasFlags = HasZeroWidthFlags();
			super.SetZeroWidthFlag(isAtEndOfLine, lineIndex);
			boolean isFlags = HasZeroWidthFlags();
			if (wasFlags == isFlags)
				return; //hasn't changed
			
			if (isFlags)
			{
				width_ = 0;
				height_ = 0;
			}
			else
			{
				SetFont(font_, backColor_, backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_, backgroundRoundRectMargin_, true, true);
			}
		}
		
		protected void UpdateTextLayout()
		{
			SetFont(font_, backColor_, backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_, backgroundRoundRectMargin_, true, true);
		}

		protected boolean SetFont(FontPaint font, int backColor, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin, boolean overrideBackground)
		{
			return SetFont(font, backColor, backgroundRoundRectCornerRx, backgroundRoundRectCornerRy, backgroundRoundRectMargin, overrideBackground, false);
		}
		
		/**
		 * Returns true when sizes were recalculated, i.e. the font object or margins changed or a
		 * recalculation was forced. A null margin keeps the current one.
		 */
		protected boolean SetFont(FontPaint font, int backColor, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin, boolean overrideBackground, boolean forceFontRecalc)
		{
			FontPaint prevFont = font_;
			boolean fontsDiffer = prevFont != font;
			if (fontsDiffer)
			{
				//keep the previous font style on the new font
				if (overrideBackground && prevFont != null && font != null && font.getFontStyle() != font_.getFontStyle())
				{
					font = new FontPaint(font.getTextSize(), font.getColor(), font_.getFontStyle());
				}
			}
			font_ = font;
			fontColor_ = font!=null ? font.getColor() : 0;
			backColor_ = backColor;
			backgroundPaint_.setColor(backColor);

			boolean marginsDiffer;
			Rect savedBackMargin = backgroundRoundRectMargin_;
			backgroundRoundRectCornerRx_ = backgroundRoundRectCornerRx;
			backgroundRoundRectCornerRy_ = backgroundRoundRectCornerRy;
			backgroundRoundRectMargin_ = backgroundRoundRectMargin != null ? backgroundRoundRectMargin : savedBackMargin;
			marginsDiffer = fontsDiffer || !(backgroundRoundRectMargin_.equals(savedBackMargin));
			
			if (marginsDiffer || forceFontRecalc)
			{
				// With no font, sizes keep their old values.
				if (font_!=null)
				{
					// Bidi state must be ready before measuring, since the width and height below
					// read the cached layouts.
					InitBidiState();
					
					width_ = getTextDesiredWidth(textBlock_, 0, textBlock_.length());
					
					{
						height_ = 0;
						textAscent_ = 0;
						textDescent_ = 0;
						if (textBlock_.length()>0)
						{
							String s = textBlock_.toString();
							
							font_.getTextBounds(s, 0, s.length(), rectTmp_);
							height_ = rectTmp_.bottom-rectTmp_.top;
							textAscent_ = Math.abs(rectTmp_.top);
							textDescent_ = Math.abs(rectTmp_.bottom);
							// A cached layout, when present, gives the height of the text as laid
							// out, overriding the plain glyph bounds.
							if (bidiLayout_ != null)
							{
								height_ = bidiLayout_.getHeight();
							}
							else if (emojiCompatLayout != null)
							{
								height_ = emojiCompatLayout.getHeight();
							}
						}
						
						// Measures a fixed sample with tall and descending glyphs so
						// heightPossibleMax_ does not depend on the actual text; this also
						// replaces the ascent and descent taken from the text above.
						font_.getTextBounds("qPfgj,\"UO", 0, 9, rectTmp_);
						
						heightPossibleMax_ = Math.max(font_.getHeight(), rectTmp_.bottom-rectTmp_.top);
						textAscent_ = Math.abs(rectTmp_.top);
						textDescent_ = Math.abs(rectTmp_.bottom);
						
						if (backgroundRoundRectMargin_.left > 0
								|| backgroundRoundRectMargin_.top > 0
								|| backgroundRoundRectMargin_.right > 0
								|| backgroundRoundRectMargin_.bottom > 0)
						{
						}						
					}
				}
			}
			
			return marginsDiffer||forceFontRecalc;
		}

		protected void SetBackgroundFilling(boolean background)
		{
			fillBackground_ = background;
		}

		protected void Assign(String text)
		{
			Assign(text, false);
		}

		/**
		 * With skipEmojiCheck, textBlockOrig_ and the emoji count are left as they were, so only
		 * the shown text changes.
		 */
		protected void Assign(String text, boolean skipEmojiCheck)
		{
			textBlock_.setLength(0);
			textBlock_.append(text);
			if (!skipEmojiCheck)
			{
				textBlockOrig_.setLength(0);
				textBlockOrig_.append(textBlock_);
				countOfEmojiCharsAndContainsOnlyThat_ = EmojiHelper.IsContainsOnlyEmojiChars(textBlockOrig_, 10, true);
			}
			InitBidiState();
			
			width_ = getTextDesiredWidth(text);
			// Empty text leaves the cursor at -1.
			cursorPos_ = text.length() - 1;
			SetFont(font_, backColor_, backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_, backgroundRoundRectMargin_, false, true);
		}
		
		/**
		 * Requires font_ to be set; the advance is read from it directly.
		 */
		protected void Assign(char ch)
		{
			textBlock_.setLength(0);
			textBlock_.append(ch);
			
			textBlockOrig_.setLength(0);
			textBlockOrig_.append(textBlock_);
			countOfEmojiCharsAndContainsOnlyThat_ = 0;
			
			InitBidiState();
			
			width_ = font_.getAdvance(ch);
			cursorPos_ = 0;
			SetFont(font_, backColor_, backgroundRoundRectCornerRx_, backgroundRoundRectCornerRy_, backgroundRoundRectMargin_, false, true);
		}
		
		/**
		 * Returns 0 for null or empty text or end <= 0. The cached bidi or emoji layout is used
		 * only when the whole textBlock_ itself is asked for.
		 */
		protected final int getTextDesiredWidth(CharSequence text, int start, int end)
		{
			if (text == null || text.length() == 0 || end <= 0)
				return 0;
			
			int rv;
			if (text == textBlock_ && start == 0 && end == textBlock_.length() && bidiLayout_ != null)
			{
				rv = bidiLayout_.getWidth();
			}
			else if (text == textBlock_ && start == 0 && end == textBlock_.length() && emojiCompatLayout != null)
			{
				rv = emojiCompatLayout.getWidth();
			}
			else if (useBidiStuff_ || TrillianApplication.UseEmojiCompatLib())
			{
				if (hasEmojiInside_)
				{
					SpannableStringBuilder ssb = new SpannableStringBuilder(text, start, start + end);
					CharSequence s2 = EmojiCompat.get().process(ssb);
					// Rounded up so a fractional width never clips, e.g. 12.2 becomes 13.
					rv = (int) Math.ceil(StaticLayout.getDesiredWidth(s2, 0, s2.length(), font_));
				}
				else
					rv = (int) Math.ceil(StaticLayout.getDesiredWidth(text, start, start + end, font_));
			}
			else
			{
				rv = font_.getAdvance(text.toString(), start, end);
			}
			
			return rv;
		}

		boolean IsTextStyle()
		{
			return textBlock_.length() > 0 && !MessageContainer.this.IsSpaceChar(textBlock_.charAt(0));
		}
		
		boolean IsStyleEqual(MessageContainer.TextElement rhs)
		{
			// Elements with equal style may be treated as one run; a run of spaces and a run of
			// word characters never match.
			boolean equal_result = IsFontEqual(rhs) && bidiDirectionLocal_ == rhs.bidiDirectionLocal_ && bidiDirectionInOriginalFullText_ == rhs.bidiDirectionInOriginalFullText_;
			if (equal_result && textBlock_.length() > 0 && rhs.textBlock_.length() > 0)
			{
				equal_result = MessageContainer.this.IsSpaceChar(textBlock_.charAt(0))==MessageContainer.this.IsSpaceChar(rhs.textBlock_.charAt(0));
			}
			return equal_result;
		}
		
		boolean IsFontEqual(MessageContainer.TextElement value)
		{
			// Background color is ignored when this element does not fill its background. Only
			// this element's flag is checked, so the test is not symmetric.
			return this.font_ == value.font_
					&& (fontColor_ == value.fontColor_)
					&& (backColor_ == value.backColor_ || fillBackground_==false)
					&& backgroundRoundRectCornerRx_ == value.backgroundRoundRectCornerRx_
					&& backgroundRoundRectCornerRy_ == value.backgroundRoundRectCornerRy_
					&& backgroundRoundRectMargin_.equals(value.backgroundRoundRectMargin_)
					;
		}

		@Override
		protected boolean IsRTLElement() {
			// Direction 1 is right-to-left; 0 is left-to-right.
			return bidiDirectionLocal_ == 1;
		}
	}

	protected class EmoticonElement extends ContainerElement
	{
		private FontPaint font_;
		private AnimatedImage animatedImage_;
		private TrillianEmojiStore.StaticSVGImage staticSVG_;
		private Rect rSrc_;
		private Rect rDst_;
		private RectF rDstF_;
		private Paint paintImage_;

		@Override
		protected int GetPreferredLayerToDraw()
		{
			return 2;
		}

		@Override
		protected void Draw(Canvas canvas)
		{
			if (HasZeroWidthFlags())
				return;

			// The layer compared is the container's preference, not this element's.
			if (layersToDraw_==0 || layersToDraw_ == MessageContainer.this.GetPreferredLayerToDraw())
			{
				if (staticSVG_ != null)
				{
					int width = GetWidth();
					int height = GetHeight();
					// Centers the image vertically in the line, e.g. line height 30 and image
					// height 20 gives an offset of 5.
					rDstF_.set(lineCurrentFillWidth_, y_ + (maxHeight_-height)/2, 0, 0);
					rDstF_.set(rDstF_.left, rDstF_.top, rDstF_.left + width, rDstF_.top + height);
					
					//shrink the emoji around its center by the alpha factor
					if (applyAlphaToText_apply_)
					{
						rDstF_.set(
								rDstF_.centerX() - (rDstF_.width()/2) * applyAlphaToText_alpha_ / 255,
								rDstF_.centerY() - (rDstF_.height()/2) * applyAlphaToText_alpha_ / 255,
								rDstF_.centerX() + (rDstF_.width()/2) * applyAlphaToText_alpha_ / 255,
								rDstF_.centerY() + (rDstF_.height()/2) * applyAlphaToText_alpha_ / 255
								);
					}
					
					Bitmap bitmap = null;
					// At alpha 0 no bitmap is made and nothing is drawn.
					if (!applyAlphaToText_apply_ || applyAlphaToText_alpha_ > 0)
					{
						bitmap = staticSVG_.CreateBitmap(rDstF_.width(), rDstF_.height());
					}
					
					if (bitmap != null)
					{
						canvas.drawBitmap(bitmap, rDstF_.left, rDstF_.top, paintImage_);
					}
				}
				
				{
					Bitmap bitmap = GetEmoticonBitmap();
					if (bitmap!=null)
					{
						int width = GetWidth();
						int height = GetHeight();
						rSrc_.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						rDst_.set(lineCurrentFillWidth_, y_ + (maxHeight_-height)/2, 0, 0);
						rDst_.set(rDst_.left, rDst_.top, rDst_.left + width, rDst_.top + height);
						
						int alpha = 0;
						if (applyAlphaToText_apply_)
						{
							alpha = paintImage_.getAlpha();
							paintImage_.setAlpha(applyAlphaToText_alpha_);
						}
						
						canvas.drawBitmap(bitmap, rSrc_, rDst_, paintImage_);
						
						if (applyAlphaToText_apply_)
						{
							paintImage_.setAlpha(alpha);
						}
					}
					else
					{	
						// Falls back to drawing the Unicode text when there is no bitmap.
						if (animatedImage_!=null && animatedImage_.unicodeText!=null)
						{
							int originalColor = 0;
							if (applyAlphaToText_apply_)
							{
								originalColor = font_.getColor();
								// Keeps the RGB bits and replaces only the alpha byte; alpha must
								// be in 0..255 or it spills past the top byte.
								font_.setColor(originalColor & 0x00FFFFFF | (applyAlphaToText_alpha_ << 24));
							}
							
							canvas.drawText(
								animatedImage_.unicodeText,
								lineCurrentFillWidth_,
								y_ + (maxHeight_-GetHeight())/2 + font_.getBaseline() + 0 * GetHeight(),
								font_);

							if (applyAlphaToText_apply_)
							{
								// The font is restored because it may be reused by other elements.
								font_.setColor(originalColor);
							}
						}
					}
				}
			}
		}
				
		@Override
		protected void DrawSelection(Canvas canvas, int start, boolean isSelectMe, boolean isDrawBackRect)
		{
			if (HasZeroWidthFlags())
				return;
		}
			
		@Override
		protected String GetCurrentSelectionText(int start)
		{
			return GetPattern();
		}
		
		@Override
		protected void DrawCursor(Canvas canvas, int lineIndex)
		{			
		}
		
		@Override
		protected boolean IsFocusable()
		{
			// Emoticons follow the container-wide focus flag rather than their own state.
			return isTextFocusable_;
		}

		@Override
		protected void OnReleaseLocalResources()
		{
		}
	}

	private boolean isTextFocusable_;
	
	/**
	 * Used as a paint alpha, so it is expected to be in 0..255; read only while
	 * applyAlphaToText_apply_ is set.
	 */
	private int applyAlphaToText_alpha_;
	private boolean applyAlphaToText_apply_;
}
