package com.belravo.trillian.android;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import androidx.emoji2.text.EmojiCompat;
import java.text.Bidi;

public class MessageContainer extends BoxContainer
{   
	/**
	 * Shared by every container. 0 draws all layers; any other value draws only the matching
	 * preferred layer.
	 */
	private static int layersToDraw_ = 0;

	/*####################################*
	 *####################################*
	 * Start of TextElement member 
	 *###################################*
	 *###################################*/

	static public interface IElementLayoutUpdate
	{
		void OnLayoutUpdate(int aWidth, int aHeight);
		void OnInvalidateUpdate(int aWidth, int aHeight);	
	}

	protected class TextElement extends ContainerElement
	{
		protected StringBuilder textBlock_ = new StringBuilder(7);
		protected int cursorPos_;
		protected FontPaint font_;	

		@Override
		protected void DrawCursor(Canvas aCanvas, int aLayerToDraw)
		{
		}

		@Override
		protected boolean PreferBreak()
		{
			return false;				
		}

		@Override
		protected void OnReleaseLocalResources()
		{
		}

		private int setSelectionStartIndex_;
		private int setSelectionEndIndex_;
		/**
		 * -1 means no selection was started in this element.
		 */
		private int ownSelectionStartIndex_ = -1;
		private boolean useBidiStuff_ = false;
		private int bidiDirectionLocal_ = 0; // 0 - ltr; 1 - rtl
		private int bidiDirectionInOriginalFullText_= 0;
		private boolean hasEmojiInside_ = false;
		private boolean isInOptimizedRenderingChain_ = false;
		private StringBuilder textOptimizedRenderingChain_ = null;
		private StaticLayout bidiLayout_;	
		private StaticLayout textOptimizedRenderingChainLayout_ = null;
		private StaticLayout emojiCompatLayout = null;

		@Override
		protected void StartSelection()
		{
			ownSelectionStartIndex_ = cursorPos_;
		}

		@Override
		protected void CancelSelection()
		{
			ownSelectionStartIndex_ = -1;
		}

		/**
		 * get current selection text to copy to clip board
		 * 
		 */
		@Override
		protected String GetCurrentSelectionText(int aSelectionDirection)
		{
			SetCurrentSelectionTextIndexes(aSelectionDirection);

			if (bidiDirectionLocal_ == 0)
			{
				return textBlock_.toString().substring(setSelectionStartIndex_, setSelectionEndIndex_);
			}

			// Right-to-left text mirrors the logical indices from the end of the block. For
			// example, with length 10, start 2 and end 5, this returns substring(5, 8).
			return textBlock_.toString().substring(textBlock_.length() - setSelectionEndIndex_, textBlock_.length() - setSelectionStartIndex_);                                
		}

		/**
		 * Fills the selection range with start <= end. A negative ownSelectionStartIndex_ means
		 * selection began in another element. Then, if the cursor is here, the range runs from 0
		 * to the cursor for a positive direction, or from the cursor to the end otherwise. If the
		 * cursor is elsewhere, the range is the whole block.
		 */
		private void SetCurrentSelectionTextIndexes(int aSelectionDirection)
		{ 			
			if (ownSelectionStartIndex_ < 0)
			{
				if (MessageContainer.this.GetCursor().GetElementAtCursor() == this)
				{
					if (aSelectionDirection > 0)
					{
						setSelectionStartIndex_ = 0;
						setSelectionEndIndex_ = cursorPos_;
						return;
					}
					else
					{
						setSelectionStartIndex_ = cursorPos_;
						setSelectionEndIndex_ = textBlock_.length();
						return;
					}					
				}
				else
				{
					setSelectionStartIndex_ = 0;
					setSelectionEndIndex_ = textBlock_.length();
					return;
				}                    
			}

			// Selection began in this element. With the cursor here too, the range is ordered
			// between anchor and cursor. Otherwise it extends from the anchor toward the end or
			// the start, according to direction.
			if (MessageContainer.this.GetCursor().GetElementAtCursor()== this)
			{

				if (cursorPos_ > ownSelectionStartIndex_)
				{
					setSelectionStartIndex_ = ownSelectionStartIndex_;
					setSelectionEndIndex_ = cursorPos_;
					return;
				}
				else
				{
					setSelectionStartIndex_ = cursorPos_;
					setSelectionEndIndex_ = ownSelectionStartIndex_;
					return;
				}
			}
			else
			{
				if (aSelectionDirection > 0)
				{
					setSelectionStartIndex_ = ownSelectionStartIndex_;
					setSelectionEndIndex_ = textBlock_.length();
				}
				else
				{
					setSelectionStartIndex_ = 0;
					setSelectionEndIndex_ = ownSelectionStartIndex_;
				}
				return;
			}
		}

		@Override
		protected void DrawSelection(Canvas aCanvas, int aSelectionDirection, boolean aSkipFirst, boolean aSkipLast)
		{
			SetCurrentSelectionTextIndexes(aSelectionDirection);     		   

			if (bidiDirectionLocal_ == 0)
			{
				MessageContainer.this.DrawSelectionStuff(aCanvas, lineCurrentFillWidth_ + getTextDesiredWidth(textBlock_, 0, setSelectionStartIndex_), y_, getTextDesiredWidth(textBlock_, setSelectionStartIndex_, setSelectionEndIndex_ - setSelectionStartIndex_), maxHeight_);
			}
			else
			{
				// Same mirroring as GetCurrentSelectionText. The x offset and width are measured
				// from the end of the block.
				MessageContainer.this.DrawSelectionStuff(aCanvas, lineCurrentFillWidth_ + getTextDesiredWidth(textBlock_, textBlock_.length() - setSelectionStartIndex_, setSelectionStartIndex_), y_, getTextDesiredWidth(textBlock_, textBlock_.length() - setSelectionStartIndex_ - (setSelectionEndIndex_ - setSelectionStartIndex_), setSelectionEndIndex_ - setSelectionStartIndex_), maxHeight_);
			} 			
		}  		
		
		/**
		 * Does nothing while font_ is null. Otherwise it drops earlier layouts and direction, so
		 * stale ones never survive a text change.
		 */
		private final void InitBidiState()
		{
			if (font_ == null) return; 

			bidiLayout_ = null;
			emojiCompatLayout = null;
			
			bidiDirectionLocal_ = 0;  
			hasEmojiInside_ = false;

			if (!useBidiStuff_) 
			{
				if (!TrillianApplication.UseEmojiCompatLib() || textBlock_.length() <= 0)
					return;
				
				CharSequence lTemp = null;
				// EmojiCompat failures are swallowed, and the plain text is used instead.
				try
				{
					SpannableStringBuilder lBuilder = new SpannableStringBuilder(textBlock_);
					lTemp = EmojiCompat.get().process(lBuilder);
				}
				catch (Throwable e)
				{ 					
				}

				if (lTemp == null)
				{
					lTemp = textBlock_;
				}
 					
				if ((lTemp instanceof Spannable) &&
					(((Spannable)lTemp).getSpanStart(Object.class) >= 0))
				{
					hasEmojiInside_ = true; 				
				}

				if (hasEmojiInside_)
				{
					// Width is the text's own desired width rounded up, so the layout keeps the
					// text on one line.
					emojiCompatLayout = new StaticLayout(lTemp, font_, 
							(int)Math.ceil(StaticLayout.getDesiredWidth(lTemp, 0, lTemp.length(), font_)), 
							Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);                	  
				} 				
				return; 
			}

			if (textBlock_.length() <= 0) return;
			
			// Paragraph direction comes from the first strong character, and defaults to
			// left-to-right when there is none.
			Bidi lBidi = new Bidi(textBlock_.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			
			// Mixed-direction text is treated as right-to-left. That switches selection to the
			// mirrored index math.
			boolean lIsRtl = (lBidi.isRightToLeft() || lBidi.isMixed()) ? true : false;

			bidiDirectionLocal_ = lIsRtl ? 1 : 0;

			CharSequence lTemp = textBlock_;
			if (TrillianApplication.UseEmojiCompatLib())
			{
				SpannableStringBuilder lBuilder = new SpannableStringBuilder(lTemp);
				lTemp = EmojiCompat.get().process(lBuilder);
				if ((lTemp instanceof Spannable) &&
					(((Spannable)lTemp).getSpanStart(Object.class) >= 0))
				{
					hasEmojiInside_ = true;
				}  				
			}

			bidiLayout_ = new StaticLayout(lTemp, font_, 
					(int)Math.ceil(StaticLayout.getDesiredWidth(lTemp, 0, lTemp.length(), font_)), 
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);              				
		} 		

		/**
		 * Ignored entirely while font_ is null, so chain state is not stored then. A chain layout
		 * exists only when text is given and the flag is set; any other call clears it.
		 */
		protected void SetOptimizedChainRendering(StringBuilder aRenderingChainText, boolean aIsInOptimizedRenderingChain)
		{
			if (font_ == null) return; 

			textOptimizedRenderingChain_ = aRenderingChainText;
			isInOptimizedRenderingChain_ = aIsInOptimizedRenderingChain;
			textOptimizedRenderingChainLayout_ = null;

			if (aRenderingChainText != null && aIsInOptimizedRenderingChain)
			{
				CharSequence lTemp = aRenderingChainText;
				if (TrillianApplication.UseEmojiCompatLib())
				{
					SpannableStringBuilder lBuilder = new SpannableStringBuilder(lTemp);
					lTemp = EmojiCompat.get().process(lBuilder);
				}

				textOptimizedRenderingChainLayout_ = new StaticLayout(lTemp, font_, 
						(int)Math.ceil(StaticLayout.getDesiredWidth(lTemp, 0, lTemp.length(), font_)), 
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false );
			}
		}  

		private void SetBidiDirectionInOriginalFullText(int aDirection)
		{
			bidiDirectionInOriginalFullText_ = aDirection;            	 
		}
	}

	/*####################################*
	 *####################################*
	 * End of TextElement member 
	 *###################################*
	 *###################################*/


	/*####################################*
	 *####################################*
	 * Start of ButtonElement member 
	 *###################################*
	 *###################################*/	

	protected class ButtonElement extends ContainerElement
	{
		int recommendedWidth_; 

		private String caption_;
		private FontPaint font_;
		int width_;
		int height_;
		int xCaption_;
		int yCaption_;

		ButtonElement(String aCaption, FontPaint aFont, int aRecommendedWidth)
		{
			caption_ = aCaption;
			font_ = aFont;
			recommendedWidth_ = aRecommendedWidth;

			int lOffsetOfTextBounds = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_BubbleButtonTextOffsetWithImage);
			Rect lRect = new Rect();
			font_.getTextBounds(aCaption, 0, aCaption.length(), lRect);		

			// Bounds plus padding on both sides, never narrower than the recommended width. For
			// example, with bounds width 40, offset 8 and recommended 100, width is 100 and
			// xCaption_ is (100-40)/2 = 30.
			width_ = Math.max((lRect.right + lOffsetOfTextBounds * 2 - lRect.left), recommendedWidth_);
			height_ = (lRect.bottom + lOffsetOfTextBounds * 2 - lRect.top);

			// center the caption
			xCaption_ = (width_ - (lRect.right - lRect.left)) / 2;

			// place the caption baseline inside the padded bounds
			yCaption_ = lOffsetOfTextBounds + lRect.bottom - lRect.top - (font_.getHeight() - font_.getBaseline());
		}

		@Override
		protected int GetWidth()
		{
			// Zero-width flags collapse the button to 0 by 0 without touching the stored size.
			return (HasZeroWidthFlags()) ? 0 : width_;
		}

		@Override
		protected int GetHeight()
		{
			return (HasZeroWidthFlags()) ? 0 : height_;
		}


		@Override
		protected void Draw(Canvas aCanvas)
		{
			if (layersToDraw_ == 0 || layersToDraw_ == MessageContainer.this.GetPreferredLayerToDraw())
			{
				aCanvas.drawText(caption_, lineCurrentFillWidth_ + xCaption_, y_ + yCaption_, font_);
			}
		}

		@Override
		protected void DrawCursor(Canvas aCanvas, int aLayerToDraw)
		{
			if (layersToDraw_ == 0 || layersToDraw_ == MessageContainer.this.GetPreferredLayerToDraw())
			{
				aCanvas.drawText(caption_, lineCurrentFillWidth_ + xCaption_, y_ + yCaption_, font_);
			}
		}

		@Override
		protected void DrawSelection(Canvas aCanvas, int aSelectionDirection, boolean aSkipFirst, boolean aSkipLast)
		{

		}

		@Override
		protected void OnReleaseLocalResources()
		{
		}

	}

	/*####################################*
	 *####################################*
	 * End of ButtonElement member
	 *###################################*
	 *###################################*/   

	private class ElementContext extends ContainerElementContext
	{    	
		/**
		 * Used only as an accumulator for line maxima; it is never drawn.
		 */
		private TextElement te_ = new TextElement(null, 0, 0, 0, null); ///< TextElement collecting the max values of the current line
		private int lineSpacing_ = 0;

		/**
		 * Resets all collected max values
		 */
		@Override
		protected void Init()
		{
			te_.maxFontBaseLine_ = 0;
			te_.maxFontHeight_ = 0;       	   
			
			te_.maxTextAscent_ = 0;
			te_.maxTextDescent_ = 0;
			
			te_.maxHeightForTextOnlyElements_ = 0;
			
			// 3dp is the floor. Fonts on the line can only raise it.
			lineSpacing_ = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3f);
		}

		@Override
		protected void EnumElementsFromCurrentLine(ContainerElement aE)
		{  
			// Non-text elements and text elements without a font leave the line metrics unchanged.
			if (!(aE instanceof TextElement)) return;

			TextElement lTe = (TextElement)aE;

			if (lTe.font_ == null) return;

			te_.maxFontBaseLine_ = Math.max(te_.maxFontBaseLine_, lTe.font_.getBaseline());
			te_.maxFontHeight_ = Math.max(te_.maxFontHeight_, lTe.font_.getHeight());
			
			te_.maxTextAscent_ = Math.max(te_.maxTextAscent_, lTe.textAscent_);
    	    te_.maxTextDescent_ = Math.max(te_.maxTextDescent_, lTe.textDescent_);
			
			te_.maxHeightForTextOnlyElements_ = Math.max(te_.maxHeightForTextOnlyElements_, lTe.GetHeight());
			
			// Extra spacing is the font spacing beyond its height, truncated to int.
			lineSpacing_ = (int)Math.max(lineSpacing_, (lTe.font_.getFontSpacing() - lTe.font_.getHeight()));   
		}

		@Override
		protected int GetElementLineSpacingForNextLine()
		{
			return lineSpacing_;
		}
	}

	/**
	 * Holds message bytes and their length
	 *
	 */	
	public static class MessageData
	{
		public byte[] data;
		public int length;    	    
	}

	private final class MyByteArrayBuffer
	{
		/**
		 * Starts with room for 100 bytes and grows on append.
		 */
		private ByteArrayBuffer bab_ = new ByteArrayBuffer(100);

		public final void append(byte [] aData)
		{
			bab_.append(aData, 0, aData.length);
		}

		public final int getLength()
		{
			return bab_.length();
		}

		public final byte[] getArray()
		{
			// Pair with getLength(); only that many bytes count.
			return bab_.buffer();
		}

		public final void append(MyByteArrayBuffer aData)
		{
			// Copies only the used length of the other buffer.
			bab_.append(aData.bab_.buffer(), 0, aData.bab_.length());
		}


	}

}
