package com.belravo.trillian.android;

import java.util.Hashtable;

public class MessageContainer extends BoxContainer
{
	private int emptyLineHeight_;
	
	private int maxNLines_ = 0;
	
	private FontPaint maxNLinesEllipsisFont_;
	
	public void InsertMediaServerObject(String url, String fileNameDisplayForImage, FontPaint font, FontPaint fontForInitialText, Hashtable<String, Integer> gifSearchUrlRanks, boolean sticker){
		if(GetRTLType() == 1)
			GetCursor().SetCursorToElement(0, true, 1);	
		
		// Emoticon support is switched off for this container once a media object is inserted.
		SetIsEmoticonSupport(false);
		final MediaServerObjectElement retMObj = new MediaServerObjectElement(url, fileNameDisplayForImage, font, fontForInitialText, sticker);
		retMObj.SetTenorGifSearchRequestRanks(gifSearchUrlRanks);
		// The media object always goes before the first element.
		GetCursor().SetCursorToElement(0, true, 1);
		GetCursor().InsertElementBeforeCursor(retMObj);
		retMObj.SetFileDescriptionUI();
	}
	
	public ImageElement InsertImage(String filename, boolean autoAddNewLines)
	{
		if(GetRTLType() == 1)
			GetCursor().SetCursorToElement(0, true, 1);
		
		ImageElement element = (ImageElement)GetCursor().InsertElementBeforeCursor(new ImageElement(filename, autoAddNewLines));
		return element;
	}
	
    public ImageElement InsertImage(String filename, boolean autoAddNewLines, boolean sticker)
    {
        if(GetRTLType() == 1)
            GetCursor().SetCursorToElement(0, true, 1);

        ImageElement element = (ImageElement)GetCursor().InsertElementBeforeCursor(new ImageElement(filename, autoAddNewLines, sticker));
        return element;
    }
	
	public void UpdateImage(ImageElement imageElement, String filename)
	{
		imageElement.UpdateImage(filename, false);
		// Layout is recalculated from this element on, since the new image may change its size.
		GetCursor().RecalculateAtIndex(GetCursor().GetElementIndex(imageElement));
	}
	
	public void UpdateImage(ImageElement imageElement, byte[] imageData, int width, int height) 
	{
		imageElement.UpdateImage(imageData, width, height);
		GetCursor().RecalculateAtIndex(GetCursor().GetElementIndex(imageElement));
	}
	
	public void InsertButton(String buttonText, FontPaint font, int backColor)
	{
		if(GetRTLType() == 1)
			GetCursor().SetCursorToElement(0, true, 1);	
		
		// The line break puts the button on its own line.
		super.GetCursor().InsertElementBeforeCursor(new LineBreakElement(emptyLineHeight_));
		super.GetCursor().InsertElementBeforeCursor(new ButtonElement(buttonText, font, backColor));
	}
	
	public void RemoveButton()
	{
		if(super.GetCursor().GetElementAtCursor() instanceof ButtonElement)
		{
			// This undoes InsertButton: it removes the button, steps back, then removes the line
			// break inserted before it.
			super.GetCursor().RemoveElementAtCursor();
			super.GetCursor().Move(-1, 0, false, true, true, true);
			super.GetCursor().RemoveElementAtCursor();
		}
	}
	
	public ContainerElement GetCursoredElement()
	{
		return super.GetCursor().GetElementAtCursor();
	}
	
	public boolean IsContentEqualed(MessageContainer messageToCompare_)
	{
		StringBuilder contentOfThis = null;
		StringBuilder contentOfCompare = null;

		try
		{
			// Media or image messages are compared by URL alone, ignoring case. Other messages
			// compare their flattened text, where images add nothing. Any exception makes the
			// result false.
			if(GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement && messageToCompare_.GetCursor().GetElementsCount() > 0 && messageToCompare_.GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)
			{
				if(((MediaServerObjectElement)GetCursor().GetElementAtIndex(0)).mediaObject_ != null && ((MediaServerObjectElement)messageToCompare_.GetCursor().GetElementAtIndex(0)).mediaObject_ != null && Utils.strEqualIgnoreCase(((MediaServerObjectElement)GetCursor().GetElementAtIndex(0)).mediaObject_.urlObject_, ((MediaServerObjectElement)messageToCompare_.GetCursor().GetElementAtIndex(0)).mediaObject_.urlObject_) == true)
					return true;
				else if(Utils.strEqualIgnoreCase(((MediaServerObjectElement)GetCursor().GetElementAtIndex(0)).GetInitialMediaUrl(), ((MediaServerObjectElement)messageToCompare_.GetCursor().GetElementAtIndex(0)).GetInitialMediaUrl()) == true)
					return true;
				else
					return false;
			}
			else if(GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof ImageElement && messageToCompare_.GetCursor().GetElementsCount() > 0 && messageToCompare_.GetCursor().GetElementAtIndex(0) instanceof ImageElement)
			{
				if(Utils.strEqualIgnoreCase(((ImageElement)this.GetCursor().GetElementAtIndex(0)).GetOrigUrl(),((ImageElement)messageToCompare_.GetCursor().GetElementAtIndex(0)).GetOrigUrl()) == true)
					return true;
				else
					return false;
			}
			else
			{
				contentOfThis = new StringBuilder();
				for(int i = 0, countI = GetCursor().GetElementsCount(); i < countI; i++)
				{
					ContainerElement element = GetCursor().GetElementAtIndex(i);
					// Link elements are tested before plain text, since a link element also passes
					// the TextElement test. It contributes its URL followed by its text.
					if(element instanceof URLLinkTextElement)
					{
						if(((URLLinkTextElement)element).linkURL_ != null)
							contentOfThis.append(((URLLinkTextElement)element).linkURL_);
						
						if(((URLLinkTextElement)element).textBlock_ != null)
							contentOfThis.append(((URLLinkTextElement)element).textBlock_);
					}
					else if(element instanceof TextElement)
					{
						if(((TextElement)element).textBlock_ != null)
							contentOfThis.append(((TextElement)element).textBlock_);		
					}
					else if(element instanceof EmoticonElement)
					{
						contentOfThis.append(((EmoticonElement)element).GetPattern());
					}
					else if(element instanceof LineBreakElement)
					{
						contentOfThis.append("<br>");
					}
				}

				contentOfCompare = new StringBuilder();
				for(int i = 0, countI = messageToCompare_.GetCursor().GetElementsCount(); i < countI; i++)
				{
					ContainerElement element = messageToCompare_.GetCursor().GetElementAtIndex(i);
					if(element instanceof URLLinkTextElement)
					{
						if(((URLLinkTextElement)element).linkURL_ != null)
							contentOfCompare.append(((URLLinkTextElement)element).linkURL_);
						
						if(((URLLinkTextElement)element).textBlock_ != null)
							contentOfCompare.append(((URLLinkTextElement)element).textBlock_);				
					}
					else if(element instanceof TextElement)
					{
						if(((TextElement)element).textBlock_ != null)
							contentOfCompare.append(((TextElement)element).textBlock_);						
					}
					else if(element instanceof EmoticonElement)
					{
						contentOfCompare.append(((EmoticonElement)element).GetPattern());
					}
					else if(element instanceof LineBreakElement)
					{
						contentOfCompare.append("<br>");
					}
				}
				
				if(Utils.strEqual(contentOfThis.toString(), contentOfCompare.toString()))
					return true;
				else
					return false;
			}
		}
		catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * This is a growable byte buffer that starts with a capacity of 100.
	 */
	private final class MyByteArrayBuffer
	{
		private ByteArrayBuffer bab_ = new ByteArrayBuffer(100);
			
		public final void append(byte[] buf)
		{
			bab_.append(buf, 0, buf.length);
		}
			
		public final int getLength()
		{
			return bab_.length();
		}
			
		public final byte[] getArray()
		{
			return bab_.buffer();
		}
		
		public final void append(MyByteArrayBuffer sourceMyBab)
		{
			// Only the valid bytes of the source are copied, not its whole backing array.
			bab_.append(sourceMyBab.bab_.buffer(), 0, sourceMyBab.bab_.length());
		}
	}

	/**
	 * The array may be larger than the content, so length gives the number of valid bytes.
	 */
	public static class MessageData
	{
		public byte[] data;
		public int length;
	}
	
	public MessageData GetMessage(boolean includeImageData)
	{
		final MessageData retData = new MessageData();
		final MyByteArrayBuffer bab = new MyByteArrayBuffer();
		final MyByteArrayBuffer binaryBab = new MyByteArrayBuffer();

		try
		{
			if(GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)
			{
				MediaServerObjectElement mObjElem = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
				final String retStr = mObjElem.urlOrig_;
				// Local paths (a leading slash other than a "/gif " command, file:/ or content:/)
				// that have a display name are wrapped in a MEDIA tag. Anything else is sent as
				// the raw string.
				if(((retStr.startsWith("/") && retStr.startsWith("/gif ") == false) || retStr.startsWith("file:/") || retStr.startsWith("content:/")) && mObjElem.mediaObject_.objectFileNameDisplay_ != null && mObjElem.mediaObject_.objectFileNameDisplay_.length() > 0)
				{
					bab.append(("<HTML><BODY><MEDIA url=\"").getBytes("UTF-8"));
					bab.append((Utils.ConvertToXML(retStr)).getBytes("UTF-8"));
					bab.append(("\" fnd=\"").getBytes("UTF-8"));
					bab.append((Utils.ConvertToXML(mObjElem.mediaObject_.objectFileNameDisplay_)).getBytes("UTF-8"));
					bab.append(("\"/></BODY></HTML>").getBytes("UTF-8"));
					
					// Only the first length bytes of data are message content.
					retData.data = bab.getArray();
					retData.length = bab.getLength();

					return retData;
				}
				else
				{
					bab.append(retStr.getBytes("UTF-8"));
					
					retData.data = bab.getArray();
					retData.length = bab.getLength();

					return retData;
				}
			}
		}
		catch(Throwable t)
		{
			
		}
		
		try
		{
			bab.append(("<HTML><BODY>").getBytes("UTF-8"));

			// Direction values: 0 = left to right, 1 = right to left
			int rtlDirection = 0;
			final int elemCount = GetCursor().GetElementsCount();
			// Scanning from the end and stopping at the first right-to-left text gives 1 whenever
			// any text element is right to left.
			for(int i = elemCount - 1; i >= 0; i--)
			{
				ContainerElement elem = GetCursor().GetElementAtIndex(i);
				if(elem instanceof TextElement)
				{
					rtlDirection = ((TextElement)elem).bidiDirectionLocal_;
					if(rtlDirection == 1)
						break;
				}
			}
			boolean linkCreated = false;
			final int startVal = rtlDirection == 1 ? elemCount - 1 : 0;
			final int stopVal = rtlDirection == 1 ? -1 : elemCount;
			final int addVal = rtlDirection == 1 ? -1 : 1;
			int imageNr = 1;
			for(int i = startVal; i != stopVal && i >= 0; i+=addVal)
			{
				ContainerElement element = GetCursor().GetElementAtIndex(i);
				final boolean elementIsURL = element instanceof URLLinkTextElement;
				// One anchor spans consecutive link elements. It opens only for a link element
				// with a non-null URL and closes at the first non-link element.
				if(linkCreated == false && elementIsURL == true)
				{
					if(((URLLinkTextElement)element).linkURL_ != null)
					{
						bab.append(("<a href='").getBytes("UTF-8"));
						bab.append((Utils.ConvertToXML(((URLLinkTextElement)element).linkURL_)).getBytes("UTF-8"));
						bab.append(("'>").getBytes("UTF-8"));
						linkCreated = true;
					}
				}
				else if(linkCreated == true && elementIsURL == false)
				{
					bab.append(("</a>").getBytes("UTF-8"));
					linkCreated = false;
				}
				
				if(element instanceof TextElement)
				{
					// Inside a right-to-left message the loop runs backwards, so a run of
					// left-to-right styled text is written here in its forward order. It walks
					// back over neighbouring left-to-right text elements (only link elements while
					// an anchor is open) to the run's start. For example, with i = 5 and elements
					// 3 to 5 in the run, it writes 3, 4, 5.
					if(rtlDirection == 1 && ((TextElement)element).bidiDirectionLocal_ == 0 && ((TextElement)element).bidiDirectionInOriginalFullText_ == 0 && ((TextElement)element).IsTextStyle() == true)
					{
						int tempStartVal = i - 1;
						while(tempStartVal >= 0)
						{
							ContainerElement prevElem = GetCursor().GetElementAtIndex(tempStartVal);
							if(prevElem instanceof TextElement && (linkCreated == false || prevElem instanceof URLLinkTextElement) && ((TextElement)prevElem).bidiDirectionLocal_ == 0)
								tempStartVal--;
							else
								break;
						}
	
						tempStartVal++;
						// Leading elements that are not text style are skipped, and if none remain
						// only element i itself is written.
						while(tempStartVal <= i && !((TextElement)GetCursor().GetElementAtIndex(tempStartVal)).IsTextStyle())
							tempStartVal++;
				
						if(!(tempStartVal <= i))
							tempStartVal = i;
						
						for(int j = tempStartVal; j <= i; j++)
						{
							final ContainerElement rightElement = GetCursor().GetElementAtIndex(j);
							bab.append((Utils.ConvertToXML(((TextElement)rightElement).textBlock_.toString())).getBytes("UTF-8"));
						}
	
						// Jumping to the run start means the loop's step continues just before the
						// run, so no element is written twice. The i >= 0 loop guard also covers
						// this jump.
						i = tempStartVal;
					}
					else
						bab.append((Utils.ConvertToXML(((TextElement)element).textBlock_.toString())).getBytes("UTF-8"));
				}
				else if(element instanceof EmoticonElement)
					bab.append((Utils.ConvertToXML(((EmoticonElement)element).GetPattern())).getBytes("UTF-8"));
				else if(element instanceof LineBreakElement)
					bab.append(("<br>").getBytes("UTF-8"));
				else if(element instanceof ImageElement)
				{
					ImageElement imgElem = (ImageElement)element;
					final String imageNrStr = String.valueOf(imageNr);
					imageNr++;
					
					bab.append(("<IMG SRC=\"").getBytes("UTF-8"));
					bab.append((imgElem.GetFileName() != null ? imgElem.GetFileName() : "noname.png").getBytes("UTF-8"));
					bab.append(("\" ID=\"").getBytes("UTF-8"));
					bab.append((imageNrStr).getBytes("UTF-8"));
					// The ID ties this IMG tag to its DATA block in the binary section; numbering
					// starts at 1 per message.
					if(includeImageData == true)
					{
						byte[] pngData = Utils.CreateResizedEncodedImageWithDefaultScale(imgElem.icon_.GetImageData(), null);
						final String dataLengthStr = String.valueOf(pngData.length);

						bab.append(("\" DATASIZE=\"").getBytes("UTF-8"));
						bab.append((dataLengthStr).getBytes("UTF-8"));
						bab.append(("\">").getBytes("UTF-8"));

						// Insert into special data block
						binaryBab.append(("<DATA ID=\"").getBytes("UTF-8"));
						binaryBab.append((imageNrStr).getBytes("UTF-8"));
						binaryBab.append(("\" SIZE=\"").getBytes("UTF-8"));
						binaryBab.append((dataLengthStr).getBytes("UTF-8"));
						binaryBab.append(("\">").getBytes("UTF-8"));
						binaryBab.append(pngData);
						binaryBab.append(("</DATA>").getBytes("UTF-8"));
					}
					else
						bab.append(("\">").getBytes("UTF-8"));
				}
			}

			bab.append(("</BODY></HTML>").getBytes("UTF-8"));

			// The BINARY section follows the closing HTML tag and is added only when image data
			// was written.
			if(binaryBab.getLength() > 0)
			{
				bab.append(("<BINARY>").getBytes("UTF-8"));
				bab.append(binaryBab);
				bab.append(("</BINARY>").getBytes("UTF-8"));
			}

			retData.data = bab.getArray();
			retData.length = bab.getLength();
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("MessageContainer.GetMessage Exception: during creation of html representation. What(): " + t.toString());
		}

		return retData;
	}
	
	public String GetTextSnippet(boolean filterOutImageReplacer) 
	{
		try
		{

			final StringBuilder textBlockToReturn = new StringBuilder();
			final StringBuilder textBlock = new StringBuilder();
			boolean lastWasRightToLeft = false;
			final int myCount = GetCursor().GetElementsCount();
			
			final int rtlType = GetRTLType();
			final int startVal = rtlType == 1 ? myCount - 1 : 0;
			final int stopVal = rtlType == 1 ? -1 : myCount;
			final int addVal = rtlType == 1 ? -1 : 1;
			for(int i = startVal; i != stopVal && i >= 0; i+=addVal)
			{
				ContainerElement element = GetCursor().GetElementAtIndex(i);
				final boolean elementIsRightToLeft = element.IsRTLElement();
				
				if(i == startVal)
					lastWasRightToLeft = elementIsRightToLeft;
				
				// Text is grouped into runs of one direction, and each run is flushed when the
				// direction changes.
				if(lastWasRightToLeft != elementIsRightToLeft)
				{
					textBlockToReturn.append(textBlock);
					textBlock.setLength(0);
	
					lastWasRightToLeft = elementIsRightToLeft;
				}
	
				if(element instanceof TextElement)
				{
					// In a right-to-left container the walk is backwards, so left-to-right pieces
					// are put at the front of the current run to keep their forward order.
					// Elements B then A give "AB".
					if(rtlType == 1 && elementIsRightToLeft == false)
						textBlock.insert(0, ((TextElement)element).textBlockOrig_.toString());
					else
						textBlock.append(((TextElement)element).textBlockOrig_.toString());
				}
				else if(element instanceof EmoticonElement)
				{
					final EmoticonElement emoticonElem = (EmoticonElement)element;
					if(rtlType == 1 && elementIsRightToLeft == false)
						textBlock.insert(0, emoticonElem.GetPattern());
					else
						textBlock.append(emoticonElem.GetPattern());
				}
				else if(element instanceof LineBreakElement)
				{
					// Line breaks become a single space, so the snippet stays on one line.
					if(rtlType == 1 && elementIsRightToLeft == false)
						textBlock.insert(0, " ");
					else
						textBlock.append(" ");
				}
				else if(filterOutImageReplacer == false && element instanceof ImageElement)
				{
					if(rtlType == 1 && elementIsRightToLeft == false)
						textBlock.insert(0, ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__ImageTextReplacer));
					else
						textBlock.append(ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__ImageTextReplacer));
				}
			}
	
			textBlockToReturn.append(textBlock);
	
			return textBlockToReturn.toString();
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("MessageContainer.GetTextSnippet Exception: during creation. What(): " + t.toString());
		}
		
		// Null is returned only when building the snippet threw.
		return null;
	}
	
	public final boolean IsContainMultipleLines()
	{
		// Fewer than two elements always count as one line. Otherwise the y of the first and last
		// elements is compared.
		if(GetCursor().GetElementsCount() < 2)
			return false;
		ContainerElement e1 = GetCursor().GetElementAtIndex(0);
		ContainerElement e2 = GetCursor().GetElementAtIndex(GetCursor().GetElementsCount() - 1);
		if(e1.y_ != e2.y_)
			return true;
		else
			return false;
	}
	
	public void MakeOneLineMessage(FontPaint ellipsisFont)
	{
		MakeNLineMessage(ellipsisFont, 1);
	}
	
	public void MakeNLineMessage(FontPaint ellipsisFont, int nRows)
	{
		// A non-positive row count or a container without a known line width leaves the message
		// unchanged.
		if(nRows <= 0)
			return;
		
		int maxWidth_ = super.GetMaxLineWidth();
		
		if(maxWidth_ <= 0)
			return;
		
		maxNLines_ = nRows;
		maxNLinesEllipsisFont_ = ellipsisFont;
		
		int addValue = 0;
		
		int pixelsNeededForEllipsis = ellipsisFont.getAdvance("...");
		int widthOfChar = ellipsisFont.getAdvance("a");

		int lineWidth = 0;
		int currentY = 0;
		int rowNr = 1;

		final int myCount = GetCursor().GetElementsCount();
		final int startVal = GetRTLType() == 1 ? myCount - 1 : 0;
		final int stopVal = GetRTLType() == 1 ? -1 : myCount;
		final int addVal = GetRTLType() == 1 ? -1 : 1;
		for(int i = startVal; i != stopVal && i >= 0; i+=addVal)
		{
			int newLineWidth = 0;
			ContainerElement element = GetCursor().GetElementAtIndex(i);
			if(i == startVal)
				currentY = element.y_;

			if(element instanceof TextElement)
			{
				TextElement textElement_ = (TextElement)element;

				// Text shortened by an earlier call is restored from its original, so repeated
				// calls always start from the full text.
				if(Utils.strEqual(textElement_.textBlock_.toString(), textElement_.textBlockOrig_.toString()) == false)
					textElement_.Assign(textElement_.textBlockOrig_.toString());
			}
			
			// Zero-width flags from an earlier truncation are cleared before measuring.
			element.SetZeroWidthFlag(false, 1);
			newLineWidth = lineWidth + element.GetWidth();
			// The last allowed row reserves room for the ellipsis. With maxWidth_ 200 and an
			// ellipsis of 12 the budget is 188. The addValue term stays 0. An element on a new y
			// also ends the row.
			if(newLineWidth > (maxWidth_ - (rowNr == maxNLines_ ? pixelsNeededForEllipsis : 0) - (widthOfChar * addValue)) || element.y_ != currentY)
			{
				if(rowNr >= (maxNLines_ - 1))
				{
					// This is the special ellipsis adding
					for(int j = i + addVal; j != stopVal && j >= 0; j+=addVal)
					{
						ContainerElement setZeroWidth = GetCursor().GetElementAtIndex(j);
						setZeroWidth.SetZeroWidthFlag(true, 1);
					}
					
					if(maxWidth_ <= 0)
					{
						element.SetZeroWidthFlag(true, 1);
						GetCursor().RecalculateAtIndex(0, true);
						return;
					}
					
					if(i >= 0 && i < myCount)
					{
						ContainerElement breakElement = GetCursor().GetElementAtIndex(i);
						if(breakElement instanceof TextElement)
						{
							TextElement textElement_ = (TextElement)breakElement;
							
							if(textElement_.GetWidth() > pixelsNeededForEllipsis)
							{
								// This is the room left on this line after the ellipsis, e.g. 200
								// - 150 - 12 = 38.
								final int availableWidthForTextOfThisLine = maxWidth_ - lineWidth - pixelsNeededForEllipsis;
								if(availableWidthForTextOfThisLine > 0)
								{
									focusAfterBreak_.onRestElement = false;
									final ContainerElement cutPart = textElement_.BreakElement(maxWidth_, availableWidthForTextOfThisLine, focusAfterBreak_);
									// If nothing could be cut off, the whole text is replaced by
									// the ellipsis.
									if(cutPart == null)
									{
										textElement_.textBlock_.setLength(0);
										textElement_.textBlock_.append("...");
										textElement_.Assign(textElement_.textBlock_.toString(), true);
										
										GetCursor().RecalculateAtIndex(0, true);
										return;
									}
			
									textElement_.textBlock_.append("...");
									textElement_.Assign(textElement_.textBlock_.toString(), true);
									
									GetCursor().RecalculateAtIndex(0, true);
									return;
								}
							}
							
							textElement_.textBlock_.setLength(0);
							textElement_.textBlock_.append("...");
							textElement_.Assign(textElement_.textBlock_.toString(), true);
							
							GetCursor().RecalculateAtIndex(0, true);
							return;
						}
						else
						{
							breakElement.SetZeroWidthFlag(true, 1);
		
							InsertString("...", ellipsisFont, -1, false);
							
							// Clearing the original text of the added ellipsis element means a
							// later call resets it to empty instead of keeping a stale ellipsis.
							if(GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(GetCursor().GetElementsCount() - 1) instanceof TextElement)
								((TextElement)(GetCursor().GetElementAtIndex(GetCursor().GetElementsCount() - 1))).textBlockOrig_.setLength(0);
		
							GetCursor().RecalculateAtIndex(0, true);
							return;
						}
					}
					else
					{
						super.RemoveAllElements();
						InsertString("...", ellipsisFont, -1, false);
						
						if(GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(GetCursor().GetElementsCount() - 1) instanceof TextElement)
							((TextElement)(GetCursor().GetElementAtIndex(GetCursor().GetElementsCount() - 1))).textBlockOrig_.setLength(0);
		
						GetCursor().RecalculateAtIndex(0, true);
						return;
					}
				}
				else
				{
					rowNr++;
					currentY = element.y_;

					newLineWidth = 0;
				}
			}

			lineWidth = newLineWidth;
		}
		
		GetCursor().RecalculateAtIndex(0, true);
		return;
	}
}
