package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.RenderOptions;

public class MessageContainer extends BoxContainer {

	protected class ImageElement extends ContainerElement implements ImageCache.EventListener {

		ImageCache icon_ = new ImageCache();
		String imageFileName_;
		Bitmap bmpLastOutIfExists1_;
		Bitmap bmpLastOutIfExists2_;
		Canvas bmpLastOutIfExistsCanvas1_;
		Canvas bmpLastOutIfExistsCanvas2_;
		int imageWidthPredefined_ = 0;
		int imageHeightPredefined_ = 0;
		Rect rectTmp1_ = new Rect();
		Rect rectRes_PostImageProcess = new Rect();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
        PorterDuffXfermode porterDuffSrcIn_ = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		Paint paintImageToBubbleQuality_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		Paint paintImageToBubble_ = new Paint(0);
		Path postImageProcess_bubblePath_ = new Path();
		RectF postImageProcess_rectFTmp1_ = new RectF();
		Paint postImageProcess_bubblePaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		private boolean updateUIParentContainersLayoutOnNextPostImageProcess_ = false;
		
		private class RunOnImageCreate implements Runnable {

			@Override
            public void run() {
				
				// A null cached file name keeps the previous image file name.
				if(icon_.GetCachedImageFileName() != null)
					imageFileName_ = icon_.GetCachedImageFileName();
				
				updateUIParentContainersLayoutOnNextPostImageProcess_ = true;
				GetPreparedImage(true, true);
				
				// Updates go to the attached UI element when there is one, otherwise to this
				// element.
				if(attachedUIElement_!=null) UpdateUIParentContainers(true, attachedUIElement_, 2); else UpdateUIParentContainers(true, ImageElement.this, 2);
				
            }
	
		}

		BoxContainer.ContainerElement attachedUIElement_;

		private int GetImageBubbleBackgroundColor(){
			
			int backColor;
			int accentColor;
			if(ResourcesStuff.GetInstance().IsThemeBlack()){
				backColor = MessageContainer.IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
				accentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
			}
			else{
				backColor = MessageContainer.IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
				accentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
			}
			int maskColor = MessageContainer.IMAGE_BUBBLE_COLOR_MASK;
			
			// right bubbles (styles 2 and 6) use the theme accent color
			int styleColor = (imageElementDrawStyle_==2 || imageElementDrawStyle_==6)? accentColor : backColor;
			// A custom color of 0 means none is set, so fully transparent cannot be chosen as a
			// custom color.
			return (imageElementCustomBackgroundColor_!=0)? imageElementCustomBackgroundColor_ : styleColor;
		}

		protected int GetPreferredLayerToDraw(){
			return 2;
		}
		
		protected void DrawCursor(Canvas c, int cursorPosX){
		}

		protected void DrawSelection(Canvas c, int selectionPosX, boolean drawSelectionStart, boolean drawSelectionEnd){
		}
		
		/**
		 * A new max line width changes the bubble size, so the next finished post-process must
		 * relayout the parents.
		 */
		protected void OnSetMaxLineWidth(int maxLineWidth) {
			updateUIParentContainersLayoutOnNextPostImageProcess_ = true;
		}

		@Override
		public Bitmap PostImageProcess(Bitmap bmpInOriginal, Bitmap bmpInLastOutIfExists, boolean forDrawingPurposes) {
			
			// Without a source bitmap there is nothing to process, and null is returned for every
			// style.
			if(bmpInOriginal==null) return null;
			
			// draw styles 1, 2, 5 and 6 put the image into a bubble
			if(imageElementDrawStyle_==1 || imageElementDrawStyle_==2 || imageElementDrawStyle_==5 || imageElementDrawStyle_==6){
				
				// styles 5 and 6 draw the bubble without its arrow
				boolean shouldDrawArrow = (imageElementDrawStyle_!=5 && imageElementDrawStyle_!=6);
				
				int bubbleBackColor = GetImageBubbleBackgroundColor();
				int bubbleAccentColor = MessageContainer.IMAGE_BUBBLE_COLOR_MASK;
			    boolean leftBubble = true;
			    
				// styles 2 and 6 draw a right bubble
				if(imageElementDrawStyle_==2 || imageElementDrawStyle_==6){
					bubbleBackColor = GetImageBubbleBackgroundColor();
					leftBubble = false;
				}

			    
				int imgRealWidth = bmpInOriginal.getWidth();
				int imgRealHeight = bmpInOriginal.getHeight();
				
				// The predefined size is used only when both width and height are positive;
				// otherwise the bitmap's own size applies.
				if (imageWidthPredefined_>0 && imageHeightPredefined_>0) {
					imgRealWidth = imageWidthPredefined_;
					imgRealHeight = imageHeightPredefined_;
				}
				
				MatchImageSizeToBestBoxForBubble(imgRealWidth, imgRealHeight, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, imageElementIconSize_*2, rectRes_PostImageProcess);
				int bubbleWidth = rectRes_PostImageProcess.right;
				int bubbleHeight = rectRes_PostImageProcess.bottom;
				Bitmap bmpOut = null;
				Canvas useCanvas = null;
			
				// a reused output bitmap still holds its previous content and has to be cleared
				boolean cleanMedia = true;
				// The previous output is reused only when its size matches the new bubble exactly;
				// any other size gets a new ARGB_8888 bitmap.
				if(bmpInLastOutIfExists==null || bmpInLastOutIfExists.getWidth()!=bubbleWidth || bmpInLastOutIfExists.getHeight()!=bubbleHeight){
					
					cleanMedia = false;
					bmpOut = Utils.CreateBitmapOptimal(bubbleWidth,bubbleHeight,Bitmap.Config.ARGB_8888);
					
				}
				else bmpOut = bmpInLastOutIfExists;
				
				
				// Keeps up to two bitmap/canvas pairs so a reused output bitmap gets its existing
				// Canvas. When both slots hold other bitmaps, slot 1 takes the new bitmap and slot
				// 2 is emptied.
				if(bmpLastOutIfExists1_==bmpOut){ useCanvas = bmpLastOutIfExistsCanvas1_;} else 
				if(bmpLastOutIfExists2_==bmpOut){ useCanvas = bmpLastOutIfExistsCanvas2_;} else {
					if(bmpLastOutIfExists1_==null){ useCanvas = bmpLastOutIfExistsCanvas1_ = new Canvas(bmpLastOutIfExists1_ = bmpOut);} else
					if(bmpLastOutIfExists2_==null){ useCanvas = bmpLastOutIfExistsCanvas2_ = new Canvas(bmpLastOutIfExists2_ = bmpOut);} else {
							useCanvas = bmpLastOutIfExistsCanvas1_ = new Canvas(bmpLastOutIfExists1_ = bmpOut);
							bmpLastOutIfExists2_=null; bmpLastOutIfExistsCanvas2_=null;
						}
				}
				// Clearing to transparent with SRC replaces every pixel, so nothing from the
				// previous frame survives. A newly created bitmap skips this.
				if(cleanMedia) useCanvas.drawColor(0, PorterDuff.Mode.SRC);
			
				if(leftBubble){
					MessageEntry.DrawLeftBubble(useCanvas, bubbleBackColor, 0, 0, bubbleWidth, bubbleHeight, shouldDrawArrow, postImageProcess_bubblePath_, postImageProcess_rectFTmp1_, postImageProcess_bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
				}
				else{
					MessageEntry.DrawRightBubble(useCanvas, bubbleBackColor, 0, 0, bubbleWidth, bubbleHeight, shouldDrawArrow, postImageProcess_bubblePath_, postImageProcess_rectFTmp1_, postImageProcess_bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
				}
				
				
				//crop image
				Paint imgPaint = (forDrawingPurposes) ? paintImageToBubble_ : paintImageToBubbleQuality_;
				// SRC_IN keeps the image only where the bubble just drawn already has pixels, so
				// the bubble shape crops the image; the bubble must be drawn before this.
				imgPaint.setXfermode(porterDuffSrcIn_);

				rectTmp1_.left=rectTmp1_.top=0; rectTmp1_.right=bubbleWidth; rectTmp1_.bottom=bubbleHeight;
				// The image is drawn into a box whose width and height come from left/top of the
				// result rect, while right/bottom give the bubble size.
				rectTmp1_.left=rectTmp1_.top=0; rectTmp1_.right=rectRes_PostImageProcess.left; rectTmp1_.bottom=rectRes_PostImageProcess.top;
					
				useCanvas.drawBitmap(bmpInOriginal, null, rectTmp1_, imgPaint);
			
				return bmpOut;
				
			}
			else if(imageElementDrawStyle_==3 || imageElementDrawStyle_==4){
				
				// Styles 3 and 4, like any other style without a bubble, return the source bitmap
				// unchanged.
				return bmpInOriginal;
				
			}
			return bmpInOriginal;
			
		}

		@Override
		public String PostImageProcessId() {
			// Packs the draw style into the low 8 bits and the max line width above them. For
			// example, style 2 with width 600 gives 2 | (600<<8) = 153602. Styles above 255 would
			// overlap the width bits.
			return String.valueOf(imageElementDrawStyle_ | (MessageContainer.this.GetMaxLineWidth()<<8));
		}

		@Override
		public void OnPostImageProcessFinished(){
			// The flag is cleared before the update so one post-process triggers only one parent
			// layout refresh.
			if(updateUIParentContainersLayoutOnNextPostImageProcess_){
				updateUIParentContainersLayoutOnNextPostImageProcess_=false;
				if(attachedUIElement_!=null) UpdateUIParentContainers(true, attachedUIElement_, 2); else UpdateUIParentContainers(true, ImageElement.this, 2);
			}
		}

		@Override
		public void InvalidateRequest(){
			if(attachedUIElement_!=null) UpdateUIParentContainers(false, attachedUIElement_, 2); else UpdateUIParentContainers(false, ImageElement.this, 2);
		}

		
	}

	protected class EmoticonElement extends ContainerElement {

		private Images.Emoticon emoticon_;
		private int patternIndex_; 
		private FontPaint font_;
		private int heightRequestedFromTextFont_;

		private int heightRequested_;
		private boolean forcedStartingUIPreparations_;
    	private boolean requestedAnimatedEmojiLoading_;
    	private AnimatedImage animatedImage_;
    	private TrillianEmojiStore.StaticSVGImage staticSVG_;
		RenderOptions renderOptions_;
    	private Rect animatedImageTextReplacerRect_;
    	private Rect rSrc_;
    	private Rect rDst_;
    	private RectF rDstF_;
    	private Paint paintImage_;
    	private ImageCache imageCache_;
    	private boolean hasTriedToDecodeBinaryData_;
		private float dpiScaleFactorForRawImage_;
		ImageCache.ImageCopyHelper imageCopyHelper_;
		
		Runnable runOnImageCreate_;
		ImageCache.EventListener eventListener_;
		
	}
	
	protected class LineBreakElement extends ContainerElement {
		
		int width_;
		int emptyLineHeight_;
		
		LineBreakElement(int emptyLineHeight){
			super();
			this.emptyLineHeight_=emptyLineHeight;
		}

		@Override
		protected void InitializeWithData(String data, int[] srcOffset, int version) {
			super.InitializeWithData(data, srcOffset, version);
			// Fields are read in the same order AppendDataToXML writes them: empty line height,
			// then width.
			emptyLineHeight_=Utils.BinaryReadInt32(data, srcOffset);
			width_=Utils.BinaryReadInt32(data, srcOffset);
		}

		@Override
		protected void AppendDataToXML(StringBuilder xml) {
			super.AppendDataToXML(xml);
			Utils.BinaryWriteInt32(xml, emptyLineHeight_);
			Utils.BinaryWriteInt32(xml, width_);
		}

		protected int GetWidth() {
			// With zero-width flags set, the break takes no space in either direction.
			return HasZeroWidthFlags()? 0 : width_;
		}

		protected int GetHeight() {
			return HasZeroWidthFlags()? 0 : emptyLineHeight_;
		}

		protected void EnumElementsFirstInit(int maxLineWidth){
			
			// The break fills whatever is left of the current line. For example, width 500 with
			// 320 already filled gives 180.
			width_ = maxLineWidth - lineCurrentFillWidth_;
			
		}
		
		protected void DrawCursor(Canvas c, int cursorPosX){
		}

		protected void DrawSelection(Canvas c, int selectionPosX, boolean backwards, boolean lastRowOfSelectionSegement){
		}

		protected void Draw(Canvas c){
		}
		
		@Override
		protected String GetCurrentSelectionText(int partNumberFromZero) {
			return "\n";
		}

		protected boolean IsFocusable() {
			return isTextFocusable_;
		}
		
		protected boolean IsLineBreakElement(){
			return true;
		}
		
		@Override
		protected void OnReleaseLocalResources() {
		}
		
	}
	
	protected class  URLLinkTextElement extends TextElement {
	
		private String linkURL_;

		protected URLLinkTextElement(FontPaint font, int backColor, String linkURL){
			super(font, backColor,0,0,null);
			linkURL_ = linkURL;
		}

		protected URLLinkTextElement(FontPaint font, int backColor){
			super(font, backColor,0,0,null);
			linkURL_ =null;
		}

		protected void InitializeWithData(String data, int[] srcOffset, int version) {
			
			super.InitializeWithData(data, srcOffset, version);
			// Must stay after the base fields and mirror the write order in AppendDataToXML.
			linkURL_ =Utils.BinaryReadBigStringOrNull(data, srcOffset);
		
		}

		protected void AppendDataToXML(StringBuilder xml) {
			
			super.AppendDataToXML(xml);
			Utils.BinaryWriteBigString(xml, linkURL_);
		
		}

		/**
		 * Finds the contiguous run of link elements around this one. The first element in the run
		 * with its own URL decides the result; otherwise the texts of the whole run are joined.
		 */
		public final String GetURL(){
			
			int urlLinkElmStartIdx = GetCursor().GetElementIndex(this);
			int urlLinkElmEndIdx = GetCursor().GetElementsCount();
			
			for(;urlLinkElmStartIdx>=0;--urlLinkElmStartIdx){
				if(!(GetCursor().GetElementAtIndex(urlLinkElmStartIdx) instanceof URLLinkTextElement)){
					break;
				}
			}
			
			// The backward loop stops one before the run (or at -1), so stepping forward lands on
			// the run's first element.
			++urlLinkElmStartIdx;
			
			String asString = "";
			
			for(;urlLinkElmStartIdx<urlLinkElmEndIdx && (GetCursor().GetElementAtIndex(urlLinkElmStartIdx) instanceof URLLinkTextElement);++urlLinkElmStartIdx){
				String asSingleString = ((URLLinkTextElement)GetCursor().GetElementAtIndex(urlLinkElmStartIdx)).linkURL_;
				if(asSingleString!=null) return (asSingleString.contains("://") || asSingleString.startsWith("http"))? asSingleString : "http://"+asSingleString;
				asString += ((URLLinkTextElement)GetCursor().GetElementAtIndex(urlLinkElmStartIdx)).textBlock_.toString();
			}
			
			return (asString.contains("://") || asString.startsWith("http"))? asString : "http://"+asString;
		}

		TextElement CreateInstance(FontPaint font, int backColor){return new URLLinkTextElement(font_, backColor_);}
		void AssignInstanceState(TextElement copyFrom){linkURL_=((URLLinkTextElement)copyFrom).linkURL_;}
		protected boolean IsPartOfFocusedElements(int suriPosLinea, ContainerElement other){ return (other instanceof URLLinkTextElement); }
		protected boolean OnRemoveElementAtCursor(){return false;}
		protected boolean OnRemoveElementBeforeCursor(){return false;}
		protected ContainerElement OnInsertNewElement(ContainerElement newElementCopyInternally){return null;}
		/**
		 * Outside selection mode the move is reported as handled without moving the cursor.
		 */
		protected boolean MoveCursor(int linesAdder, int posXSugSetTo, boolean elementConsumesEvent){ if(GetCursor().IsInSelectingMode()) return super.MoveCursor(linesAdder, posXSugSetTo, elementConsumesEvent); else return true;}
		protected void DrawCursor(Canvas c, int cursorPosX){}   //never show cursor for URL segments!
		protected boolean IsFocusable(){return true;}
		boolean IsTextStyle(){return false;}
		
	}

	protected class  MentionItemTextElement extends TextElement {
	
		private String username_;

		protected MentionItemTextElement(String username, FontPaint font, int backColor){
			super(font, backColor,MENTION_ITEM_RX,MENTION_ITEM_RY,MENTION_ITEM_RECT);
			// One leading "@" is stripped; null is kept as null.
			username_ = username==null || !username.startsWith("@")? username : username.substring(1);
		}

		protected void InitializeWithData(String data, int[] srcOffset, int version) {
			
			super.InitializeWithData(data, srcOffset, version);
			username_ =Utils.BinaryReadBigStringOrNull(data, srcOffset);
		
		}

		protected void AppendDataToXML(StringBuilder xml) {
			
			super.AppendDataToXML(xml);
			Utils.BinaryWriteBigString(xml, username_);
		
		}

		TextElement CreateInstance(FontPaint font, int backColor){return new MentionItemTextElement(null, font_, backColor_);}
		void AssignInstanceState(TextElement copyFrom){username_=((MentionItemTextElement)copyFrom).username_;}
		/**
		 * Adjacent mention elements are treated as one focused unit.
		 */
		protected boolean IsPartOfFocusedElements(int suriPosLinea, ContainerElement other){ return (other instanceof MentionItemTextElement); }
		protected boolean OnRemoveElementAtCursor(){return false;}
		protected boolean OnRemoveElementBeforeCursor(){return false;}
		protected ContainerElement OnInsertNewElement(ContainerElement newElementCopyInternally){return null;}
		protected boolean MoveCursor(int linesAdder, int posXSugSetTo, boolean elementConsumesEvent){ if(GetCursor().IsInSelectingMode()) return super.MoveCursor(linesAdder, posXSugSetTo, elementConsumesEvent); else return true;}
		protected void DrawCursor(Canvas c, int cursorPosX){}   //never show cursor for mention items!
		protected boolean IsFocusable(){return true;}
		boolean IsTextStyle(){return false;}

	}

	private boolean isTextFocusable_;
	private int imageElementDrawStyle_;
	private int imageElementIconSize_;
	private int emptyLineHeight_;
	private int imageElementCustomBackgroundColor_;
    
    private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
    private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);
    private static int IMAGE_BUBBLE_COLOR_MASK = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
    /**
     * The default bubble is half the smaller display side, and its height is 70% of that. For
     * example, a 1080x1920 display gives 540x378.
     */
    private static int IMAGE_BUBBLE_DEFAULT_WIDTH = (int)(Math.min(Utils.GetDisplayWidth(), Utils.GetDisplayHeight()) * 0.5);
    private static int IMAGE_BUBBLE_DEFAULT_HEIGHT = (int)(IMAGE_BUBBLE_DEFAULT_WIDTH * 0.7);

    private static Rect rectTmp1_ = new Rect();
    
	private static float MENTION_ITEM_RX = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0F); 
	private static float MENTION_ITEM_RY = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0F); 

			
}
