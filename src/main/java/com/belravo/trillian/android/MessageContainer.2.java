package com.belravo.trillian.android;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.Vector;

public class MessageContainer extends BoxContainer
{
	/**
	 * Shared by all instances.
	 */
	static private Paint colorCursor = new Paint();
	static private boolean startedAnimationNewDrawFrame_ = false;
	static private MediaServerObjectElement sharedCurrentPlayingElm_ = null;
	static private int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5.0f);
	
	private MediaObjectEventListener mediaObjectEventListener_;
	private IElementLayoutUpdate onElementLayoutUpdate_;
	private ElementContext ctx_ = new ElementContext();
	private Vector<ContainerElement> replacement_ = new Vector<ContainerElement>(3);
	private String medium_;
	private boolean isTextFocusable_ = false;
	private boolean supportEmoticons_ = false;
	private boolean stopEmoticonAnimation_ = false;
	private boolean ignoreLeadingLineSpaces_ = false;
	private int uploadProgress_ = 100;
	private long uploadProgressBytes_ = 1;
	private long uploadProgressTotalBytes_ = 1;
	private boolean uploadPaused_ = false;
	private long uploadDownloadProgressLastUIUpdateTimestamp_ = 0;
	private int imageElementIconSize_ = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_ImageFrame_IconSize);
	private int imageElementDrawStyle_ = 1;
	private int imageElementCustomBackgroundColor_ = 0;
	private int imageElementCustomBackgroundDarkerColor_ = 0;
	private int imageElementCustomUploadProgressBackgroundColor_ = 0;
	private float[] floatHSVTmp_ = new float[3];
	private int mediaObjectIconSize_ = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Msg_SenderAvatarSize);
	private boolean mediaFilesAutoDownloadContent_ = false;
	/**
	 * Zero is the default emoticon size, and also the initial value of emoticonSize_.
	 */
	public final int EMOTICON_SIZE_DEFAULT = 0;
	private int emoticonSize_ = EMOTICON_SIZE_DEFAULT;
	
	private Rect drawRect_;
	private int maxNLines_;
	private static MessageContainer videoInBubble_messageContainer;
	private DownloadUploadMediaProgressState downloadUploadMediaProgressState_;
	private String[] res_array_4_items = new String[4];
	private boolean applyAlphaToText_apply_ = false;
	private int applyAlphaToText_alpha_ = 0;
	
	public interface IElementLayoutUpdate
	{
		void OnLayoutUpdate(int oldWidth, int oldHeight);
		void OnInvalidateUpdate(int width, int height);
	}
	
	public MessageContainer(boolean supportEmoticons)
	{
		drawRect_ = new Rect();
		maxNLines_ = -1;
		downloadUploadMediaProgressState_ = new DownloadUploadMediaProgressState();
		
		supportEmoticons_ = supportEmoticons;
		// colorCursor is static, so every new container resets the shared cursor color to white.
		colorCursor.setColor(Color.WHITE);
	}
	
	public final void SetMedium(String medium)
	{
		medium_ = medium;
	}
	
	public static final void AnimationStartDrawFrame()
	{
		startedAnimationNewDrawFrame_ = true;
	}
	
	public final void SetIsEmoticonSupport(boolean supportEmoticons)
	{
		supportEmoticons_ = supportEmoticons;
	}
	
	public final void StopEmoticonAnimation(boolean stop)
	{
		stopEmoticonAnimation_ = stop;
	}
	
	public final void SetDrawClipRect(int left, int top, int right, int bottom)
	{
		drawRect_.set(left, top, right, bottom);
	}
	
	/**
	 * Layout is recalculated only on an actual change, since RecalculateAtIndex(0) relays out
	 * every element.
	 */
	public final void SetEmoticonSize(int size)
	{
		if (emoticonSize_ != size)
		{
			emoticonSize_ = size;
			GetCursor().RecalculateAtIndex(0);
		}
	}
	
	public final void SetOnElementLayoutUpdateListener(IElementLayoutUpdate layoutUpdate)
	{
		onElementLayoutUpdate_ = layoutUpdate;
	}
	
	public final void SetMediaObjectEventListener(MediaObjectEventListener listener)
	{
		mediaObjectEventListener_ = listener;
	}
	
	public final void SetMediaFilesAutoDownloadContent(boolean autoDownload)
	{
		mediaFilesAutoDownloadContent_ = autoDownload;
	}
	
	/**
	 * The shared audio player is stopped only if this element is the one playing. In-bubble video
	 * is stopped only if this container owns it. Every Throwable is swallowed, so a failure leaves
	 * the remaining elements unvisited.
	 */
	public void OnNotGoingToUIRenderAnymore()
	{
		try
		{
			int count = GetCursor().GetElementsCount();
			for (int hj = 0; hj < count; ++hj)
			{
				ContainerElement elm = GetCursor().GetElementAtIndex(hj);
				if (elm instanceof MediaServerObjectElement)
				{
					if (sharedCurrentPlayingElm_ == elm)
						((MediaServerObjectElement)elm).StopAnyAudioObject();
					if (videoInBubble_messageContainer == this)
						((MediaServerObjectElement)elm).StopCurrentPlayingOfVideoInAnyBubble();
					((MediaServerObjectElement)elm).OnNotGoingToUIRenderAnymore();
				}
				else if (elm instanceof ImageElement)
				{
					((ImageElement)elm).OnNotGoingToUIRenderAnymore();
				}
			}
		}
		catch (Throwable e) {}
	}

	public final int GetImageElementDrawStyle()
	{
		return imageElementDrawStyle_;
	}
	
	public final void SetImageElementDrawStyle(int imageElementDrawStyle)
	{
		if (imageElementDrawStyle_ != imageElementDrawStyle)
		{
			imageElementDrawStyle_ = imageElementDrawStyle;
			GetCursor().RecalculateAtIndex(0);
		}
	}
	
	/**
	 * Derives a darker variant: value drops to 80% and saturation moves 5% of the way toward 1.
	 * For example, S=0.4, V=1.0 becomes S=0.43, V=0.8. Nothing is derived when the color is
	 * unchanged.
	 */
	public final void SetImageElementCustomBackgroundColor(int color)
	{
		if (imageElementCustomBackgroundColor_ != color)
		{
			imageElementCustomBackgroundColor_ = color;
			// floatHSVTmp_ is a reused scratch buffer, so this method is not reentrant across
			// threads.
			android.graphics.Color.colorToHSV(imageElementCustomBackgroundColor_, floatHSVTmp_);
			
			floatHSVTmp_[2] *= 0.8f; // V
			float k = (float)0.05f;
			floatHSVTmp_[1] += (float)((1.0f - floatHSVTmp_[1]) * k); // S
			// Clamps so rounding can never push saturation past 1.
			floatHSVTmp_[1] = Math.min(floatHSVTmp_[1], 1.0f);
			
			imageElementCustomBackgroundDarkerColor_ = android.graphics.Color.HSVToColor(floatHSVTmp_);
		}
	}

	public final void SetImageElementCustomUploadProgressBackgroundColor(int color)
	{
		if (imageElementCustomUploadProgressBackgroundColor_ != color)
		{
			imageElementCustomUploadProgressBackgroundColor_ = color;
		}
	}

	/**
	 * Zero or negative sizes are ignored and keep the previous size.
	 */
	public final void SetImageElementIconSize(int size)
	{
		if (size <= 0)
			return;
		if (imageElementIconSize_ != size)
		{
			imageElementIconSize_ = size;
			GetCursor().RecalculateAtIndex(0);
		}
	}
	
	/**
	 * On a change, it also rebuilds the thumbnail radius and all four audio duration fonts from
	 * resources, then relays out from the first element.
	 */
	public final void SetMediaObjectIconSize(int size)
	{
		if (mediaObjectIconSize_ != size)
		{
			mediaObjectIconSize_ = size;
			MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5.0f);
			
			AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_DARK = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeBlack),
				TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack),
				TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Style_ThemeBlack));
			AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_DARK = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeBlack),
				TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeBlack),
				TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeBlack));
			AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_LIGHT = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight),
					TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight),
					TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Style_ThemeLight));
			AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_LIGHT = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight),
					TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeLight),
					TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeLight));
			
			GetCursor().RecalculateAtIndex(0);
		}
	}
	
	/**
	 * An empty container returns false, because the result turns true only after at least one
	 * element has been checked.
	 */
	public final boolean IsTextOnlyContent()
	{
		boolean isTextOnlyContent = false;
		
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (!(elm instanceof TextElement) && !(elm instanceof LineBreakElement) &&
				!(elm instanceof EmoticonElement) && !(elm instanceof MentionItemTextElement))
			{
				isTextOnlyContent = false;
				break;
			}
			isTextOnlyContent = true;
		}
		
		return isTextOnlyContent;
	}
	
	/**
	 * True only for one to three emoji and nothing else. Plain-text elements with no text style,
	 * or with empty text, are skipped. An EmoticonElement counts only when its emoticon_ is null.
	 * Any other element, a fourth emoji, or a thrown exception gives false. On success it also
	 * marks the non-text-style text elements zero-width.
	 */
	public final boolean IsSpecialBigEmojiContent()
	{
		try
		{
			int count = GetCursor().GetElementsCount();
			int emojiNumber = 0;
			for (int hj = 0; hj < count; ++hj)
			{
				ContainerElement elm = GetCursor().GetElementAtIndex(hj);
				if (elm instanceof TextElement)
				{
					if (((TextElement)elm).IsTextStyle() && ((TextElement)elm).textBlockOrig_.length() > 0)
					{
						// A result of zero or less means the text holds something other than emoji
						// and spaces.
						int emojiInSequence = ((TextElement)elm).IsContainsOnlyEmojiCharsIgnoringSpaces();
						if (emojiInSequence > 0)
						{
							emojiNumber += emojiInSequence;
							if (emojiNumber > 3)
								return false;
						}
						else
						{
							return false;
						}
					}
				}
				else if (elm instanceof EmoticonElement)
				{
					if (((EmoticonElement)elm).emoticon_ == null)
					{
						++emojiNumber;
						if (emojiNumber > 3)
							return false;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			// A container of skipped elements only, or an empty one, has no emoji and is not
			// big-emoji content.
			if (!(emojiNumber > 0))
				return false;
			
			boolean needToUpdate = false;
			for (int hj = 0; hj < count; ++hj)
			{
				ContainerElement elm = GetCursor().GetElementAtIndex(hj);
				if (elm instanceof TextElement && (!((TextElement)elm).IsTextStyle()))
				{
					// Same as needToUpdate || !HasZeroWidthFlag(4). The layout is recalculated
					// only if at least one element lacked the flag, so repeat calls cost nothing.
					needToUpdate = !(!needToUpdate && elm.HasZeroWidthFlag(4));
					elm.SetZeroWidthFlag(true, 4);
				}
			}
			if (needToUpdate)
				GetCursor().RecalculateAtIndex(0);
			
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}
	
	/**
	 * The tag characters must match those written by AppendDataToXML. Each element is inserted
	 * before it reads its own payload from data at i[0]. An unknown tag, such as '_', consumes
	 * only its one character. The returned flag is the trailing boolean, true only if every
	 * element was written.
	 */
	protected boolean InitializeWithData(String data, int[] i, int ver)
	{
		// Recalculation is suspended during the bulk insert and resumed only if this call
		// suspended it, so a caller's own suspension stays in force.
		boolean stopCallingReCalculatePositions = GetStopCallingReCalculatePositions();
		if (!stopCallingReCalculatePositions)
			StopCallingReCalculatePositions();
		
		int elementsCount = Utils.BinaryReadInt32(data, i);
		for (int elmIndex = 0; elmIndex < elementsCount; ++elmIndex)
		{
			char ch = data.charAt(i[0]++);
			if (ch == 'u')
			{
				URLLinkTextElement elm = new URLLinkTextElement(null, 0);
				GetCursor().InsertElementAtTheEnd(elm);
				elm.InitializeWithData(data, i, ver);
			}
			else if (ch == 'g')
			{
				MentionItemTextElement elm = new MentionItemTextElement(null, null, 0);
				GetCursor().InsertElementAtTheEnd(elm);
				elm.InitializeWithData(data, i, ver);
			}
			else if (ch == 'b')
			{
				LineBreakElement elm = new LineBreakElement(0);
				GetCursor().InsertElementAtTheEnd(elm);
				elm.InitializeWithData(data, i, ver);
			}
			else if (ch == 'e')
			{
				EmoticonElement elm = new EmoticonElement((Images.Emoticon)null);
				GetCursor().InsertElementAtTheEnd(elm);
				elm.InitializeWithData(data, i, ver);
			}
			else if (ch == 't')
			{
				TextElement elm = new TextElement(null, 0, 0.0f, 0.0f, null);
				GetCursor().InsertElementAtTheEnd(elm);
				elm.InitializeWithData(data, i, ver);
			}
		}
		boolean closeByTagRead = Utils.BinaryReadBoolean(data, i);
		
		if (!stopCallingReCalculatePositions)
			ResumeCallingRecalculatePositions(false);
		
		return closeByTagRead;
	}
	
	/**
	 * Writes the element count, then one tag character plus payload per element, then a
	 * completeness flag. URL and mention elements are checked before plain TextElement, so a
	 * subtype is never written with the 't' tag.
	 */
	protected void AppendDataToXML(StringBuilder builder)
	{
		int count = GetCursor().GetElementsCount();
		Utils.BinaryWriteInt32(builder, count);
		// Stays true only if every element could be serialized
		boolean allElementsWritten = true;
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof URLLinkTextElement)
			{
				builder.append('u');
				elm.AppendDataToXML(builder);
			}
			else if (elm instanceof MentionItemTextElement)
			{
				builder.append('g');
				elm.AppendDataToXML(builder);
			}
			else if (elm instanceof LineBreakElement)
			{
				builder.append('b');
				elm.AppendDataToXML(builder);
			}
			else if (elm instanceof EmoticonElement)
			{
				builder.append('e');
				elm.AppendDataToXML(builder);
			}
			else if (elm instanceof TextElement)
			{
				builder.append('t');
				elm.AppendDataToXML(builder);
			}
			else
			{
				// The '_' tag has no payload and is skipped on reading, so the restored container
				// has fewer elements than the count written.
				builder.append('_');
				allElementsWritten = false;
			}
		}
		Utils.BinaryWriteBoolean(builder, allElementsWritten);
	}
	
	public final void RestoreFailedCacheState()
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof ImageElement)
				((ImageElement)elm).RestoreFailedCacheState();
			else if (elm instanceof MediaServerObjectElement)
				((MediaServerObjectElement)elm).RestoreFailedCacheState();
		}
	}
	
	public final void SetAnimateImages(boolean animateImages)
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof ImageElement)
				((ImageElement)elm).SetAnimateImages(animateImages);
			else if (elm instanceof MediaServerObjectElement)
				((MediaServerObjectElement)elm).SetAnimateImages(animateImages);
		}
	}
	
	/**
	 * Ignores the emoticon animation property by default.
	 */
	public final void ForceStartingUIPreparations()
	{
		ForceStartingUIPreparations(true);
	}
	public final void ForceStartingUIPreparations(boolean ignoreEmoticonAnimationProperty)
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof ImageElement)
				((ImageElement)elm).ForceStartingUIPreparations();
			else if (elm instanceof MediaServerObjectElement)
				((MediaServerObjectElement)elm).ForceStartingUIPreparations();
			else if (elm instanceof EmoticonElement)
				((EmoticonElement)elm).ForceStartingUIPreparations(ignoreEmoticonAnimationProperty);
		}
	}
	
	/**
	 * Leaves image and media elements untouched.
	 */
	public final void ForceStartingUIPreparationsForEmoticonsOnly(boolean ignoreEmoticonAnimationProperty)
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof EmoticonElement)
				((EmoticonElement)elm).ForceStartingUIPreparations(ignoreEmoticonAnimationProperty);
		}
	}
	
	/**
	 * True as soon as any image or media element is found.
	 */
	public final boolean IsContainsAnyMediaObject()
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof ImageElement)
				return true;
			else if (elm instanceof MediaServerObjectElement)
				return true;
		}
		return false;
	}
	
	public void PrepareForUIRendering()
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			elm.PrepareForUIRendering();
		}
	}
	
	/**
	 * Assumes every image or media element has its icon_ set.
	 */
	public final void ResetAllImageCaches()
	{
		int count = GetCursor().GetElementsCount();
		for (int hj = 0; hj < count; ++hj)
		{
			ContainerElement elm = GetCursor().GetElementAtIndex(hj);
			if (elm instanceof ImageElement)
				((ImageElement)elm).icon_.ResetCache();
			else if (elm instanceof MediaServerObjectElement)
				((MediaServerObjectElement)(elm)).imageElementImp_.icon_.ResetCache();
		}
	}
	
	/**
	 * Every flag starts false.
	 */
	class DownloadUploadMediaProgressState
	{
		boolean hasMediaObjectFileRequest;
		boolean hasMediaObjectOtherRequest;
		boolean hasMediaObjectAnyRequest;
		boolean hasMediaObjectFileRequestPaused;
		boolean hasMediaObjectInErrorState;
		boolean hasMediaObjectInFileErrorState;
		boolean hasUploadingNow;
		boolean hasUploadingPaused;
		boolean hasUploadInErrorState;
		boolean hasAnyDownloadOrUploadState;
		DownloadUploadMediaProgressState()
		{
			hasMediaObjectFileRequest = false;
			hasMediaObjectOtherRequest = false;
			hasMediaObjectAnyRequest = false;
			hasMediaObjectFileRequestPaused = false;
			hasMediaObjectInErrorState = false;
			hasMediaObjectInFileErrorState = false;
			hasUploadingNow = false;
			hasUploadingPaused = false;
			hasUploadInErrorState = false;
			hasAnyDownloadOrUploadState = false;
		}
	}
	
	public interface MediaObjectEventListener
	{
		void OnMediaObjectSearchGifRequestResolved(MediaServerObjectElement elm, String text);
		void OnMediaObjectPlayActionCompleted(MediaServerObjectElement elm);
		void OnMediaObjectFileDownloaded(MediaServerObjectElement elm);
	}
}
