package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.TextureView;
import android.view.animation.Transformation;
import androidx.media3.exoplayer.ExoPlayer;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.http.util.ByteArrayBuffer;
import android.graphics.Color;
import java.text.Bidi;
import android.view.animation.AnimationUtils;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import java.util.Calendar;
import com.caverock.androidsvg.RenderOptions;
import android.graphics.Point;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import androidx.emoji2.text.EmojiCompat;
import java.io.ByteArrayOutputStream;
import android.text.Spannable;

public class MessageContainer extends BoxContainer 
{
	private static ResourcesStuff.EventListener themeChangedListener_;
	
	public static final void SetLayersToDraw(int layers)
	{
		MessageContainer.layersToDraw_ = layers;
	}

	public static final int GetLayersToDraw()
	{
		return (MessageContainer.layersToDraw_);
	}
	
	/**
	 * Cleanup is posted to the UI thread rather than run here, so this returns before the list is
	 * cleared and the spinners stop. Callers must not assume the static animation state is already
	 * reset.
	 */
	public static final void ReleaseGlobal()
	{
		ActivityQueue.GetInstance().PostToUIThread(
			new Runnable()
			{
				@Override
				public void run() {
					
					registeredImagesToAnimate_.clear();
					
					// Animation.cancel() exists only from API level 8, so older devices skip it.
					// reset() still runs on every device, so both spinners return to their initial
					// state either way.
					if (Build.VERSION.SDK_INT >= 8)
					{
						spinnerAnimation_.cancel();
						spinner16Animation_.cancel();
					}
					spinnerAnimation_.reset();
					spinner16Animation_.reset();
				}				
			}
		);
	}
	
	/**
	 * Returns 2 as soon as any element prefers layer 2, otherwise 1. An empty cursor gives 1, and
	 * so does any exception while reading elements, including a missing cursor.
	 */
	protected int GetPreferredLayerToDraw()
	{
		try
		{
			int count = GetCursor().GetElementsCount();
			int i;
			ContainerElement elm;
			
			for (i=0; i<count; i++)
			{
				elm = GetCursor().GetElementAtIndex(i);
				if (elm.GetPreferredLayerToDraw()==2)
					return (2);
			}
		}
		catch (Throwable tr)
		{
		}
		return (1);
	}
	
	/**
	 * Asks each element to drop its local resources. Any exception is swallowed; if one element
	 * throws, the loop ends there and the remaining elements are not visited.
	 */
	public final void ReleaseLocal()
	{
		try
		{
			int count = GetCursor().GetElementsCount();
			for (int i=0; i<count; i++)
				GetCursor().GetElementAtIndex(i).OnReleaseLocalResources();
		}
		catch (Throwable tr)
		{
		}
	}
	
	/**
	 * Callback that receives a layout or invalidate change as offsets dx and dy.
	 */
	public static interface IElementLayoutUpdate
	{
         void OnLayoutUpdate(int index, int fieldsToUpdate); // called to notify of a layout update
         void OnInvalidateUpdate(int index, int fieldsToUpdate); // called to notify of an invalidate-draw update
    }
	
	
	public static interface MediaObjectEventListener
	{
		public void OnMediaObjectFileDownloaded(MediaServerObjectElement mseo);
		public void OnMediaObjectSearchGifRequestResolved(MediaServerObjectElement mseo, String animatedGifUrl);
		public void OnMediaObjectPlayActionCompleted(MediaServerObjectElement mseo);
}
	
	/**
	 * Every flag starts false, so a fresh state means no download or upload activity of any kind.
	 */
	class DownloadUploadMediaProgressState 
	{
		boolean hasMediaObjectFileRequest = false;
		boolean hasMediaObjectOtherRequest = false;
		boolean hasMediaObjectAnyRequest = false;
		boolean hasMediaObjectFileRequestPaused = false;
		boolean hasMediaObjectInErrorState = false;
		boolean hasMediaObjectInFileErrorState = false;
		boolean hasUploadingNow = false;
		boolean hasUploadingPaused = false;
		boolean hasUploadInErrorState = false;
		boolean hasAnyDownloadOrUploadState = false;        
      
        public DownloadUploadMediaProgressState()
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
	
	/**
	 * Compile-time constant; the ExoPlayer and MediaPlayer fields below are kept side by side for
	 * the two playback paths.
	 */
	private static final boolean USE_EXO_PLAYER_WAY = true;
    private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer = null;
	private static MediaPlayer videoInBubble_mediaPlayer = null;
    private static MessageContainer videoInBubble_messageContainer = null;
	private static TextureView videoInBubble_textureView = null;
	private static Paint colorSelection_ = new Paint();
	private static Paint colorCursor = new Paint();
	/**
	 * Bitmap filtering, dithering and anti-aliasing are all enabled because scaled or transformed
	 * images look jagged without them.
	 */
	private static Paint paintImageTransform_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private static Paint paintThumbnail_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * These static fields are resolved when the class loads. The application instance and its
	 * resources must already exist at that point, or class initialization fails.
	 */
	private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
	private static int IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);
	/**
	 * Starts as the light-theme left bubble colour.
	 */
	private static int IMAGE_BUBBLE_COLOR_MASK = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
	/**
	 * Half the shorter display side, with height at 70% of that width. For example, a 1080x1920
	 * display gives 540 wide and 378 high.
	 */
	private static int IMAGE_BUBBLE_DEFAULT_WIDTH = (int)(Math.min(Utils.GetDisplayWidth(), Utils.GetDisplayHeight()) * 0.5);
	private static int IMAGE_BUBBLE_DEFAULT_HEIGHT = (int)(IMAGE_BUBBLE_DEFAULT_WIDTH * 0.7);
	/**
	 * These loads need the application instance and its resources ready when the class is first
	 * loaded.
	 */
	private static Bitmap IMAGE_LOADING_SPINNER_16_INNER  = ( (BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable( R.drawable.spinner_16_inner_holo ) ).getBitmap();
	private static Bitmap IMAGE_LOADING_SPINNER_16_OUTER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.spinner_16_outer_holo)).getBitmap();

	private static Bitmap IMAGE_LOADING_SPINNER = ( (BitmapDrawable) TrillianApplication.GetTrillianAppInstance().getResources().getDrawable( R.drawable.message_screen__image_loading_spinner ) ).getBitmap();
		private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10,10, android.graphics.Bitmap.Config.ARGB_8888);
	private static Bitmap IMAGE_DEFAULT_FILE_THUMB = Utils.CreateBitmapOptimal(5, 5, Bitmap.Config.ARGB_4444);
	private static Rect IMAGE_LEFT_BUBBLE_CONTENT_PADDING = new Rect(TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Left_Bubble_Dx), TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy), TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Right_Bubble_Dx), TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy));
	/**
	 * Mirror of the left padding: left and right are swapped, while top and bottom stay the same.
	 */
	private static Rect IMAGE_RIGHT_BUBBLE_CONTENT_PADDING = new Rect(IMAGE_LEFT_BUBBLE_CONTENT_PADDING.right, IMAGE_LEFT_BUBBLE_CONTENT_PADDING.top, IMAGE_LEFT_BUBBLE_CONTENT_PADDING.left, IMAGE_LEFT_BUBBLE_CONTENT_PADDING.bottom);
	/**
	 * In the left bubble the larger inset is on the left (20 vs 13 dip); in the right bubble it is
	 * on the right (10 vs 23 dip). Both total 33 dip horizontally, so content width matches on
	 * either side.
	 */
	private static Rect AUDIO_LEFT_BUBBLE_CONTENT_PADDING = new Rect((int)ResourcesStuff.GetInstance().ConvertDipToPixel(20), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(13), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10));
	private static Rect AUDIO_RIGHT_BUBBLE_CONTENT_PADDING = new Rect((int)ResourcesStuff.GetInstance().ConvertDipToPixel(10), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(23), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10));
	private static FontPaint AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_DARK = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeBlack), TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack), TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Style_ThemeBlack));
	private static FontPaint AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_DARK = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeBlack), TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeBlack), TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeBlack));
	private static FontPaint AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_LIGHT = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight), TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight), TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Style_ThemeLight));
	private static FontPaint AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_LIGHT = new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension(R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight), TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeLight), TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeLight));
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeBlack );
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeBlack );
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeLight );
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor( R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeLight );
	private static int AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftAudioBubblePlayProgressBack_Color_ThemeBlack);
	private static int AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightAudioBubblePlayProgressBack_Color_ThemeBlack);
	private static int AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftAudioBubblePlayProgressBack_Color_ThemeLight);
	private static int AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightAudioBubblePlayProgressBack_Color_ThemeLight);
	private static FontPaint FILE_RIGHT_BUBBLE_UPLOAD_PROGRESS_FONT_THEME_DARK = new FontPaint(ResourcesStuff.GetInstance().ConvertSpToPixel(10), 0, "normal");
	FontPaint fontUploadDownloadSize_;
	private static Bitmap audioBubbleBmpCache_;
	private static Canvas audioBubbleBmpCacheCanvas_;
	private static Paint paint_audioBubbleBmpCache_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private static PorterDuffXfermode xferSrcOver_ = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	private static PorterDuffXfermode xferDstIn_ = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private static PorterDuffXfermode xferSrcIn_ = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private static Vector<ContainerElement> registeredImagesToAnimate_ = new Vector<ContainerElement>();

	private static android.graphics.Matrix spinnerAnimationMatrix_ = new android.graphics.Matrix();
	private static android.graphics.Matrix spinnerAnimationTransformFinal_ = new android.graphics.Matrix();
	private static SpinnerAnimation spinnerAnimation_ = new SpinnerAnimation();
	private static Transformation spinnerAnimationTransform_ = new Transformation();
	private static Matrix spinner16AnimationMatrix_ = new Matrix();
	private static Matrix spinner16AnimationTransformFinal_ = new Matrix();
	private static Spinner16Animation spinner16Animation_ = new Spinner16Animation();
	private static Transformation spinner16AnimationTransform_ = new Transformation();
	/**
	 * Keyed by an Integer so each spinner can have its own matrices and animation, separate from
	 * the two shared spinner animations above.
	 */
	private static Hashtable<Integer, SpinnerAnimationItem> spinnerAnimationItems_ = new Hashtable<Integer, SpinnerAnimationItem>();

    private static Rect
        rectTmp1_ = new Rect()
        ;
	private static Rect rectTmp2_ = new Rect();
	private static int imageElementImagePadding_ = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_ImageFrame_Padding);
	private static boolean startedAnimationNewDrawFrame_ = false;
	private static Path helperPath_ = new Path();
	/**
	 * One cached effect is shared by all instances. It is rebuilt only when the needed corner
	 * radius changes.
	 */
	private static CornerPathEffect cornerPathEffect_ = null;
	private static float cornerPathEffectRadius_ = 0.0f;	
	private static MediaPlayer sharedMediaPlayer_ = null;
	private static MediaServerObjectElement sharedCurrentPlayingElm_ = null;
	private static boolean videoInBubble_textureView_ready = false;
	/**
	 * Starts at 0 until SetLayersToDraw is called.
	 */
	private static int layersToDraw_ = 0;
	static private int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5.0f);
    /**
     * Corner radii for mention backgrounds: 8 dp converted to pixels once, when the class loads.
     */
    private static float MENTION_ITEM_RX = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
    private static float MENTION_ITEM_RY = ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
	/**
	 * All-zero insets, so a mention can be drawn with no padding.
	 */
	private static Rect MENTION_ITEM_RECT_NULL = new Rect();
	/**
	 * Used as insets, not a position: 7 dip horizontally and 5 dip vertically around a mention.
	 */
	private static Rect MENTION_ITEM_RECT = new Rect((int)ResourcesStuff.GetInstance().ConvertDipToPixel(7), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5));
	private static Drawable IMAGE_TENOR_LABEL = ResourcesStuff.GetInstance().GetDrawable(R.drawable.tenor);
	/**
	 * Zero is the default emoticon size, and also the initial value of emoticonSize_.
	 */
	public final int EMOTICON_SIZE_DEFAULT = 0;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_FRAME = 0;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_BUBBLE_LEFT = 1;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_BUBBLE_RIGHT = 2;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_NO_FRAME = 3;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_NO_FRAME_SCALED = 4;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_BUBBLE_NO_ARROW_LEFT = 5;
	public static final int IMAGE_ELEMENT_DRAW_STYLE_BUBBLE_NO_ARROW_RIGHT = 6;

	/**
	 * None is -1 so it stays distinct from Spinner, which is 0. Values 0 to 9 each select one
	 * progress or overlay style.
	 */
	static final int MediaDownloadUploadProgressUI_None = -1;	
	static final int MediaDownloadUploadProgressUI_Spinner = 0;
	static final int MediaDownloadUploadProgressUI_Download = 1;
	static final int MediaDownloadUploadProgressUI_Download_Error = 2;
	static final int MediaDownloadUploadProgressUI_Upload = 3;
	static final int MediaDownloadUploadProgressUI_Upload_Error = 4;
	static final int MediaDownloadUploadProgressUI_Retry = 5;
	static final int MediaDownloadUploadProgressUI_Play = 6;
	static final int MediaDownloadUploadProgressUI_Pause = 7;
	static final int MediaDownloadUploadProgressUI_Play_Overlay = 8;
	static final int MediaDownloadUploadProgressUI_Download_Overlay = 9;
	
	private DownloadUploadMediaProgressState downloadUploadMediaProgressState_;
	private MessageContainer.MediaObjectEventListener mediaObjectEventListener_;
	private IElementLayoutUpdate onElementLayoutUpdate_;
	private boolean ignoreLeadingLineSpaces_ = false;
	private int emptyLineHeight_;
	private int uploadProgress_ = 100;
	private long uploadProgressBytes_ = 1;
	private long uploadProgressTotalBytes_ = 1;
	private boolean uploadPaused_ = false;
	private WeakReference<MessageEntry> messageEntry_;
	private WeakReference<ChatMessageItem> owner_;
	private boolean isTextFocusable_ = false;
	private boolean supportEmoticons_ = false;
	private long uploadDownloadProgressLastUIUpdateTimestamp_ = 0;
	private boolean stopEmoticonAnimation_ = false;
	private String medium_;
	private ElementContext ctx_ = new ElementContext();
	private int imageElementIconSize_ = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_ImageFrame_IconSize);
	private int imageElementDrawStyle_ = 1;
	private int imageElementCustomBackgroundColor_ = 0;
	private int imageElementCustomBackgroundDarkerColor_ = 0;
	private int imageElementCustomUploadProgressBackgroundColor_ = 0;
	private float[] floatHSVTmp_ = new float[3];
	private int mediaObjectIconSize_ = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Msg_SenderAvatarSize);
	private boolean mediaFilesAutoDownloadContent_ = false;
	private int emoticonSize_ = EMOTICON_SIZE_DEFAULT;
	private Vector<ContainerElement> replacement_ = new Vector<ContainerElement>(3);
	private Rect drawRect_;
	
	private int maxNLines_ = 0;
	private FontPaint maxNLinesEllipsisFont_;
	private String[] res_array_4_items = new String[4];
	private boolean applyAlphaToText_apply_ = false;
	private int applyAlphaToText_alpha_ = 0;
	
	/**
	 * Per-item spinner state, so one spinner's matrices and transformation are not shared with
	 * another's. The animation stays null until one is assigned; the matrices and transformation
	 * are created up front.
	 */
	class SpinnerAnimationItem 
	{
        Matrix                                  spinnerAnimationMatrix_ = new Matrix();
        Matrix                                  spinnerAnimationTransformFinal_ = new Matrix();
        Matrix                                  canvasOriginalMatrix_ = new Matrix();
        SpinnerAnimation                        spinnerAnimation_ = null;
        Transformation                          spinnerAnimationTransform_ = new Transformation();
		
		SpinnerAnimationItem()
		{
			spinnerAnimationMatrix_ = new Matrix();
			spinnerAnimationTransformFinal_ = new Matrix();
			canvasOriginalMatrix_ = new Matrix();
			spinnerAnimation_ = null;
			spinnerAnimationTransform_ = new Transformation();
		}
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

    @Override
    public void SetMaxLineWidth (int maxLineWidth)
    {
        if (GetMaxLineWidth() != maxLineWidth)
        {
            super.SetMaxLineWidth(maxLineWidth);

            int elementsCount = GetCursor().GetElementsCount();
            for (int i = 0; i < elementsCount; i++)
            {
                BoxContainer.ContainerElement element = GetCursor().GetElementAtIndex(i);
                // Elements are re-measured only for a positive width. The width is still stored
                // when it is zero or negative.
                if (maxLineWidth > 0)
                {
                    if (element instanceof MediaServerObjectElement)
                        ((MediaServerObjectElement)element).SetFileDescriptionUI();
                    else if (element instanceof TextElement)
                        ((TextElement)element).UpdateTextLayout();
                }
            }

            super.SetMaxLineWidth(maxLineWidth);
            // After the relayout, the leading-space handling, line limit and big-emoji check are
            // applied again.
            SetIgnoreLeadingLineSpaces(ignoreLeadingLineSpaces_, true);
            MakeNLineMessage(maxNLinesEllipsisFont_, maxNLines_);
            IsSpecialBigEmojiContent();
        }
    }

    @Override
    protected void OnElementChangeEvent (int index)
    {
        if (!supportEmoticons_)
            return;

        if (GetCursor().GetElementAtIndex(index) instanceof TextElement)
        {
            TextElement element = (TextElement)(GetCursor().GetElementAtIndex(index));
            TextElement textElement = element;

            if (textElement.IsTextStyle())
            {
                int cursoredElementIndex = GetCursor().GetCursoredElementIndex();
                // replaceCursorPos is only passed on when the cursor was in a replaced element;
                // otherwise -1 is passed.
                boolean updateCursor = (cursoredElementIndex == index) ? true : false;

                int elementsToReplace = 1;
                if (index > 0)
                {
                    if ((GetCursor().GetElementAtIndex(index - 1) instanceof TextElement) && (((TextElement)(GetCursor().GetElementAtIndex(index - 1))).IsTextStyle()))
                    {
                        textElement = ((TextElement)(GetCursor().GetElementAtIndex(index - 1)));
                        int lastTextElementIndex = index - 1;

                        // On a successful join the previous element holds the merged text, so the
                        // scan restarts from it. The cursor is carried over if it was in either
                        // element.
                        if (textElement.JoinElements(element, GetCursor().GetCursoredElementIndex() == lastTextElementIndex))
                        {
                            updateCursor = (updateCursor || (GetCursor().GetCursoredElementIndex() == lastTextElementIndex)) ? true : false;
                            // The previous element now holds both texts, so both get replaced.
                            elementsToReplace = 2;
                            index = lastTextElementIndex;
                        }
                        else
                            textElement = element;
                    }
                }

                String s = textElement.textBlock_.toString();

                replacement_.removeAllElements();

                int iStart = 0;
                int iStop = 0;
                int replaceCursorPos = -1;
                Images.Emoticon emoticon = null;

                for (iStop = 0; iStop <= s.length(); iStop++)
                {
                    int animatedEndPos = -1;
                    int staticEndPos = -1;

                    if (stopEmoticonAnimation_ == false)
                    {
                        animatedEndPos = EmojiHelper.CheckForAnimatedEmoji(s, iStop);
                        // Animated emoji take precedence: the static check is skipped when an
                        // animated match was found at this position.
                        staticEndPos = (animatedEndPos >= 0) ? -1 : EmojiHelper.CheckForStaticEmoji(s, iStop);
                    }
                    else
                    {
                        staticEndPos = EmojiHelper.CheckForStaticEmoji(s, iStop);
                    }

                    // The scan runs one step past the end so text after the last emoticon is
                    // flushed as its own element. At the end position with nothing replaced yet,
                    // the lookup runs as at any other position and normally continues, so
                    // replacement_ stays empty and the element is left untouched.
                    if ((iStop != s.length() || replacement_.size() <= 0))
                    {
                        emoticon = Images.IsEmoticon(s, iStop);
                        if (emoticon == null && animatedEndPos < 0 && staticEndPos < 0)
                            continue;
                    }

                    if (iStart < iStop)
                    {
                        TextElement text = textElement.CreateInstance(textElement.font_, textElement.backColor_);
                        text.Assign(s.substring(iStart, iStop));
                        text.SetBackgroundFilling(textElement.fillBackground_);
                        text.AssignInstanceState(textElement);
                        text.bidiDirectionInOriginalFullText_ = textElement.bidiDirectionInOriginalFullText_;
                        replacement_.addElement(text);

                        if (textElement.cursorPos_ >= iStart && textElement.cursorPos_ < iStop)
                        {
                            text.cursorPos_ = textElement.cursorPos_ - iStart;
                            replaceCursorPos = replacement_.size() - 1;
                        }
                    }

                    if (iStop >= s.length())
                        continue;

                    if (animatedEndPos >= 0)
                    {
                        AnimatedImage replacementElement = new AnimatedImage(s.substring(iStop, animatedEndPos), null, null, (long)0, 0, 0);
                        EmoticonElement emoticonElement = new EmoticonElement(replacementElement);
                        replacement_.addElement(emoticonElement);
                        emoticonElement.TextFontUpdated(textElement.font_);

                        // This test reduces to cursorPos_ < animatedEndPos. A cursor inside the
                        // emoji maps to the element after it, whose index is the current size once
                        // the emoticon is added.
                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + animatedEndPos - iStop)
                            replaceCursorPos = replacement_.size();

                        // The loop's own increment adds the last 1. For "ab:)" with a two-char
                        // emoticon at 2, "ab" and the emoticon are added, iStop goes to 3, then 4,
                        // and iStart becomes 4.
                        iStop += animatedEndPos - iStop - 1;
                        iStart = iStop + 1;
                    }

                    else if (staticEndPos >= 0)
                    {
                        TrillianEmojiStore.StaticSVGImage staticImage = TrillianEmojiStore.GetInstance().GetStaticEmoticonSVGImage(s, iStop, staticEndPos);
                        EmoticonElement staticEmoticonElement = new EmoticonElement(staticImage);
                        replacement_.addElement(staticEmoticonElement);
                        staticEmoticonElement.TextFontUpdated(textElement.font_);

                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + staticEndPos - iStop)
                            replaceCursorPos = replacement_.size();

                        iStop += staticEndPos - iStop - 1;
                        iStart = iStop + 1;
                    }

                    else if (emoticon != null)
                    {
                        EmoticonElement emoticonElement = new EmoticonElement(emoticon);
                        replacement_.addElement(emoticonElement);

                        if (textElement.cursorPos_ >= iStop && textElement.cursorPos_ < iStop + emoticon.patternsLength[emoticon.foundPatternIndex])
                            replaceCursorPos = replacement_.size();

                        iStop += emoticon.patternsLength[emoticon.foundPatternIndex] - 1;
                        iStart = iStop + 1;
                    }
                }

                // Elements are replaced only if at least one emoticon or emoji was found.
                if (replacement_.size() > 0)
                    GetCursor().ReplaceElements(index, elementsToReplace, replacement_, (updateCursor ? replaceCursorPos : -1));
            }
        }
    }

    public final void SetIgnoreLeadingLineSpaces (boolean ignore)
    {
        SetIgnoreLeadingLineSpaces(ignore, false);
    }

    public final void SetIgnoreLeadingLineSpaces (boolean ignore, boolean forceRelayout)
    {
        // Unchanged settings are skipped unless forced. SetMaxLineWidth forces this pass because
        // its relayout restores the full widths.
        if (ignoreLeadingLineSpaces_ == ignore && forceRelayout == false)
            return;

        ignoreLeadingLineSpaces_ = ignore;

        int totalEl = GetCursor().GetElementsCount();

        boolean leadingSpace = true;
        int leadingSpaceShifts = 0;
        boolean updateTextLayout = false;

        if (ignore)
        {
            for (int i = 0; i < totalEl; i++)
            {
                ContainerElement el = GetCursor().GetElementAtIndex(i);

                // A zero fill width marks an element that starts a line. The left shift collected
                // for the previous line is reset here.
                if (el.lineCurrentFillWidth_ == 0) // Line start.
                {
                    leadingSpace = true;
                    leadingSpaceShifts = 0;
                }

                // Every later element on the same line moves left by the width of zeroed leading
                // elements. A 10-pixel leading element makes each following element's fill width
                // 10 smaller.
                el.lineCurrentFillWidth_ -= leadingSpaceShifts;

                if (el instanceof TextElement && leadingSpace)
                {
                    TextElement text = (TextElement)el;

                    // A short non-text-style element at the line start gets zero width.
                    if (text.IsTextStyle() == false && text.textBlock_.length() <= 3)
                    {
                        leadingSpaceShifts += text.width_;
                        text.SetZeroWidthFlag(true, 2);
                        updateTextLayout = true;
                    }
                }

                // Only the first element of each line can be zeroed, because leadingSpace is
                // cleared after every element.
                leadingSpace = false;
            }

            // Layout is recalculated from the first element, and only when some width flag
            // changed.
            if (updateTextLayout)
                GetCursor().RecalculateAtIndex(0, true);
        }
        else
        {
            for (int i = 0; i < totalEl; i++)
            {
                ContainerElement el = GetCursor().GetElementAtIndex(i);

                if (el.HasZeroWidthFlag(2))
                    updateTextLayout = true;

                el.SetZeroWidthFlag(false, 2);

                if (el instanceof TextElement && el.HasZeroWidthFlag(2))
                {
                    el.SetZeroWidthFlag(false, 2);
                    el.lineCurrentFillWidth_ = 1;
                }
            }

            if (updateTextLayout)
                GetCursor().RecalculateAtIndex(0, true);
        }
    }

    public final boolean GetFocusableText()
    {
        return isTextFocusable_;
    }

    public final void SetFocusableText(boolean isTextFocusable)
    {
        isTextFocusable_ = isTextFocusable;
    }

    public void InsertChar (char ch, FontPaint font, int backColor, boolean fillBackground)
    {
        // With a right-to-left interface the cursor is set to element 0 before inserting.
        if (GetRTLType() == 1)
            GetCursor().SetCursorToElement(0, true, 1);

        emptyLineHeight_ = font.getHeight() + 1;

        // A newline is never stored as text; it becomes a line-break element.
        if (ch != '\n')
        {
            TextElement textElement = new TextElement(font, backColor, 0, 0, null);
            textElement.Assign(ch);
            textElement.SetBackgroundFilling(fillBackground);
            super.GetCursor().InsertElementBeforeCursor(textElement);
        }
        else
            InsertLineBreak();
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground)
    {
        InsertString(str, font, backColor, fillBackground, 0, 0, null, new TextElement(font, backColor, 0, 0, null));
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin)
    {
        InsertString(str, font, backColor, fillBackground, backgroundRoundRectCornerRx, backgroundRoundRectCornerRy, backgroundRoundRectMargin, new TextElement(font, backColor, backgroundRoundRectCornerRx, backgroundRoundRectCornerRy, backgroundRoundRectMargin));
    }

    public void InsertString (String str, FontPaint font, int backColor, boolean fillBackground, float backgroundRoundRectCornerRx, float backgroundRoundRectCornerRy, Rect backgroundRoundRectMargin, TextElement textElementTemplate)
    {
        // Null and empty strings insert nothing and leave emptyLineHeight_ and the rendering
        // direction unchanged.
        if (str == null)
            return;

        int strLen = str.length();
        if (strLen <= 0)
            return;
        int guiRTL = GetRTLType();

        if (guiRTL == 1)
            GetCursor().SetCursorToElement(0, true, 1);

        // Line breaks inserted later use this height, so it follows the last font used for
        // inserted text.
        emptyLineHeight_ = font.getHeight() + 1;
        // The whole string is split into bidi runs. Bidi handling is used only when the text is
        // mixed or fully right-to-left.
        Bidi strBidi = new Bidi(str, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        boolean useBidiSupport = strBidi.isMixed() || strBidi.isRightToLeft();
        SetDownToUpLineRendering(useBidiSupport || guiRTL == 1);

        int runCount = strBidi.getRunCount();
        boolean lastBidiRun = false;
        Bidi bidi = null;

        for (int run = 0; run < runCount; run++)
        {
            int limit = strBidi.getRunLimit(run);
            int start = strBidi.getRunStart(run);
            boolean RTL = false;
            if (useBidiSupport)
            {
                bidi = new Bidi (str.substring(start, limit), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                RTL = bidi.isRightToLeft();
                // lastBidiRun is taken from the first run only and stays for all later runs. If
                // the text starts right-to-left, every run is inserted from element 0.
                if (run == 0)
                    lastBidiRun = RTL;
            }

            if (lastBidiRun || guiRTL == 1)
                GetCursor().SetCursorToElement(0, true, 1);

            // Each run is split into alternating blank and non-blank chunks, and a newline always
            // ends a chunk. "hi there\nx" gives "hi", " ", "there", a line break, then "x".
            while (start < limit)
            {
                boolean isBlank = IsSpaceChar(str.charAt(start));

                int end = start;
                while (end < limit && IsSpaceChar(str.charAt(end)) == isBlank && str.charAt(end) != '\n')
                    end++;

                if (start < end)
                {
                    TextElement text = textElementTemplate.CreateInstance(font, backColor);
                    text.SetBidiSupport(useBidiSupport);
                    text.Assign(str.substring(start, end));
                    text.SetBackgroundFilling(fillBackground);
                    text.AssignInstanceState(textElementTemplate);
                    // These fields are set after AssignInstanceState so they override what was
                    // copied from the template.
                    text.backColor_ = backColor;
                    text.backgroundRoundRectCornerRx_ = backgroundRoundRectCornerRx;
                    text.backgroundRoundRectCornerRy_ = backgroundRoundRectCornerRy;
                    // A null margin becomes an empty Rect, so every inserted element has a margin
                    // object.
                    text.backgroundRoundRectMargin_ = backgroundRoundRectMargin == null ? new Rect() : backgroundRoundRectMargin;
                    text.SetBidiDirectionInOriginalFullText(RTL ? 1 : 0);

                    if (useBidiSupport)
                    {
                        if (bidi.isRightToLeft())
                            GetCursor().SetCursorToElement(0, true, 1);
                    }

                    GetCursor().InsertElementBeforeCursor(text);
                }

                if (end < limit && str.charAt(end) == '\n')
                {
                    InsertLineBreak();
                    end++;
                }

                start = end;
            }
        }

        return;
    }

    public boolean ContainsMentionItems(String currentUser)
    {
        int elementsCount = GetCursor().GetElementsCount();
        for (int i = 0; i < elementsCount; i++)
        {
            if (GetCursor().GetElementAtIndex(i) instanceof MentionItemTextElement)
            {
                // A null user matches any mention. Otherwise the name must equal the user or
                // "all", ignoring case.
                if (currentUser != null)
                {
                    MentionItemTextElement mentionElement = (MentionItemTextElement)(GetCursor().GetElementAtIndex(i));
                    if (Utils.strEqualIgnoreCase(mentionElement.username_, currentUser) || Utils.strEqualIgnoreCase(mentionElement.username_, "all"))
                        return true;
                }
                else
                    return true;
            }
        }

        return false;
    }

    public boolean ContainsMentionItems()
    {
        int elementsCount = GetCursor().GetElementsCount();
        for (int i = 0; i < elementsCount; i++)
        {
            if (GetCursor().GetElementAtIndex(i) instanceof MentionItemTextElement)
                return true;
        }

        return false;
    }

    public void InsertMentionItem (String str, FontPaint font, int backColor)
    {
        SetIsEmoticonSupport(false);
        MentionItemTextElement mentionElement = new MentionItemTextElement(str, font, backColor);
        String insertedUsername = str;
        try
        {
            String thisDomain = Utils.GetHostPartFromEmailName(TrillianAPI.GetInstance().GetAstraAccountName());
            if (thisDomain != null)
            {
                int atSignIndex = insertedUsername.indexOf("@" + thisDomain);
                if ((atSignIndex >= 0))
                {
                    insertedUsername = insertedUsername.substring(0, atSignIndex);
                }
            }
        }
        catch (Throwable e)
        {
            insertedUsername = str;
        }
        // If stripping leaves nothing, for example when str starts with "@domain", or if it fails,
        // the full string is shown.
        if (insertedUsername == null || insertedUsername.length() <= 0)
            insertedUsername = str;
        InsertString(insertedUsername, font, backColor, true, MENTION_ITEM_RX, MENTION_ITEM_RY, MENTION_ITEM_RECT, mentionElement);
    }

    public void InsertLineBreak()
    {
        if (GetRTLType() == 1)
            GetCursor().SetCursorToElement(0, true, 1);
        super.GetCursor().InsertElementBeforeCursor(new LineBreakElement(emptyLineHeight_));
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage)
    {
        InsertURLLinkString(text, textFont, mediaFont, backColor, fillBackground, isOutgoingMessage, null);
    }

    public static boolean IsSpecialMediaURLLink (String url, String medium)
    {
        if (url != null && (url.startsWith("http://ft.files.example") || url.startsWith("https://ft.files.example")))
            return true;

        if (MediaServerDownloader.IsTrillianMediaUrl(url) || MediaServerDownloader.IsGeneralTrillianMediaUrl(url, medium))
            return true;

        return MediaServerDownloader.IsSpecialMediaUrl(url);
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage, String linkURL)
    {
        InsertURLLinkString(text, textFont, mediaFont, backColor, fillBackground, isOutgoingMessage, linkURL, false);
    }

    public void InsertURLLinkString (String text, FontPaint textFont, FontPaint mediaFont, int backColor, boolean fillBackground, boolean isOutgoingMessage, String linkURL, boolean asPlainLink)
    {
        // Media links are shown as images or media objects unless a plain link is requested.
        if (!asPlainLink)
        {
            if (linkURL != null && (linkURL.startsWith("http://ft.files.example") || linkURL.startsWith("https://ft.files.example")))
            {
                InsertImage(linkURL, isOutgoingMessage);
                return;
            }

            if (linkURL == null && text != null && (text.startsWith("http://ft.files.example") || text.startsWith("https://ft.files.example")))
            {
                InsertImage(text, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsTrillianMediaUrl(linkURL) || MediaServerDownloader.IsGeneralTrillianMediaUrl(linkURL, medium_))
            {
                InsertMediaServerObject(linkURL, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsTrillianMediaUrl(text) || MediaServerDownloader.IsGeneralTrillianMediaUrl(text, medium_))
            {
                InsertMediaServerObject(text, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsSpecialMediaUrl(linkURL))
            {
                InsertMediaServerObject(linkURL, mediaFont, textFont, isOutgoingMessage);
                return;
            }

            if (MediaServerDownloader.IsSpecialMediaUrl(text))
            {
                InsertMediaServerObject(text, mediaFont, textFont, isOutgoingMessage);
                return;
            }
        }

        // Anything not treated as media becomes a plain link element carrying linkURL, which may
        // be null.
        SetIsEmoticonSupport(false);
        URLLinkTextElement linkElement = new URLLinkTextElement(textFont, backColor);
        linkElement.linkURL_ = linkURL;
        InsertString(text, textFont, backColor, fillBackground, 0, 0, null, linkElement);
    }

    public void UpdateMessageSendingProgress (long totalBytes, long bytes)
    {
        UpdateMessageSendingProgress(totalBytes, bytes, false);
    }

    public void UpdateMessageSendingProgress (long totalBytes, long bytes, boolean force)
    {
        if (force == false)
        {
            // Unforced updates are throttled to one per 500 ms. The first update and any where
            // bytes has reached totalBytes always pass.
            if (uploadDownloadProgressLastUIUpdateTimestamp_ > 0 && totalBytes > bytes && (System.currentTimeMillis() - uploadDownloadProgressLastUIUpdateTimestamp_) < 500)
                return;

            uploadDownloadProgressLastUIUpdateTimestamp_ = System.currentTimeMillis();
        }

        boolean sizeChanged = false;
        boolean updatePending = false;

        if (uploadProgressBytes_ != bytes || uploadProgressTotalBytes_ != totalBytes)
        {
            // Sizes are read before the recalculation so sizeChanged reflects growth or shrink
            // caused by the new progress values.
            int width = GetContentWidth();
            int height = GetContentHeight();
            uploadProgressBytes_ = bytes;
            uploadProgressTotalBytes_ = totalBytes;

            GetCursor().RecalculateAtIndex(0);

            sizeChanged = (width != GetContentWidth() || height != GetContentHeight());
            updatePending = true;
        }

        int newProgress = 0;

        // Progress is a percentage clamped to 0..100; 512 of 2048 bytes gives 25. A zero or
        // negative total gives 0.
        if (totalBytes > 0)
            newProgress = Math.min(Math.max(0, (int)((100 * bytes) / totalBytes)), 100);

        if (uploadProgress_ != newProgress)
        {
            updatePending = true;
            uploadProgress_ = newProgress;
        }

        if (updatePending || sizeChanged)
        {
            try
            {
                UpdateUIParentContainers(sizeChanged, null, 0);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void SetUploadPaused (boolean paused)
    {
        boolean sizeChanged = false;
        boolean updatePending = false;

        if (uploadPaused_ != paused)
        {
            int width = GetContentWidth();
            int height = GetContentHeight();

            uploadPaused_ = paused;

            // Pausing changes the layout, so sizes are compared before and after recalculating.
            GetCursor().RecalculateAtIndex(0);

            sizeChanged = (width != GetContentWidth() || height != GetContentHeight());
            updatePending = true;
        }

        if (updatePending || sizeChanged)
        {
            try
            {
                UpdateUIParentContainers(sizeChanged, null, 0);
            }
            catch (Throwable e)
            {
            }
        }
    }

    public void InsertMediaServerObject (String mediaUrl, FontPaint normalFont, FontPaint selectionFont, boolean isOutgoingMessage)
    {
        InsertMediaServerObject (mediaUrl, null, normalFont, selectionFont, (Hashtable<String, Integer>)null, isOutgoingMessage);
    }

    public void InsertMediaServerObject (String mediaUrl, FontPaint normalFont, FontPaint selectionFont, Hashtable<String, Integer> videoTimestamps, boolean isOutgoingMessage)
    {
        InsertMediaServerObject (mediaUrl, null, normalFont, selectionFont, videoTimestamps, isOutgoingMessage);
    }

    public void InsertMediaServerObject (String mediaUrl, String secondaryMediaUrl, FontPaint normalFont, FontPaint selectionFont, boolean isOutgoingMessage)
    {
        InsertMediaServerObject(mediaUrl, secondaryMediaUrl, normalFont, selectionFont, (Hashtable<String, Integer>) null, isOutgoingMessage);
    }
	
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
		imageElement.UpdateImage(imageData, 0, imageData != null ? imageData.length : 0);
		GetCursor().RecalculateAtIndex(GetCursor().GetElementIndex(imageElement));
	}
	
	public void InsertButton(String buttonText, FontPaint font, int backColor)
	{
		if(GetRTLType() == 1)
			GetCursor().SetCursorToElement(0, true, 1);	
		
		// The line break puts the button on its own line.
		super.GetCursor().InsertElementBeforeCursor(new LineBreakElement(emptyLineHeight_));
		super.GetCursor().InsertElementBeforeCursor(new ButtonElement(buttonText, font, 0));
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
					bab.append((Utils.ConvertToXML(imgElem.GetFileName() != null ? imgElem.GetFileName() : "noname.png")).getBytes("UTF-8"));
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
			if(linkCreated == true)
				bab.append(("</a>").getBytes("UTF-8"));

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
				if(rowNr >= maxNLines_)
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

    /**
     * The first matching instanceof wins, so the mention and link checks must stay ahead of the
     * TextElement check for any subclass of TextElement.
     */
    public void SetFontForAllTextParts(FontPaint font, FontPaint fontLinkInText, FontPaint fontPrivate, boolean setCorrectFontColor) {
        boolean MustRecalculateAll = false;

        int elementsCount = GetCursor().GetElementsCount();

        for (int i = 0; i < elementsCount; i++) {
            ContainerElement container = GetCursor().GetElementAtIndex(i);

            if (container instanceof MentionItemTextElement) {
                MentionItemTextElement element = (MentionItemTextElement)container;
                // The flag goes after the call, so SetFont runs on every element even once a
                // change is found. Swapping the operands would short-circuit and leave later
                // elements with the old font.
                MustRecalculateAll = element.SetFont(fontPrivate, element.backColor_, element.backgroundRoundRectCornerRx_,
                        element.backgroundRoundRectCornerRy_, element.backgroundRoundRectMargin_, setCorrectFontColor) || MustRecalculateAll;
            }
            else if (container instanceof URLLinkTextElement) {
                URLLinkTextElement element = (URLLinkTextElement)container;
                // Links fall back to the body font when no link font is given.
                MustRecalculateAll = element.SetFont(fontLinkInText != null ? fontLinkInText : font, 0, 0, 0, null, setCorrectFontColor) || MustRecalculateAll;
            }
            else if (container instanceof TextElement) {
                TextElement element = (TextElement)container;
                
                MustRecalculateAll = element.SetFont(font, 0, 0, 0, null, setCorrectFontColor) || MustRecalculateAll;
            } else if (container instanceof EmoticonElement) {
                EmoticonElement element = (EmoticonElement)container;
                MustRecalculateAll = element.TextFontUpdated(font) || MustRecalculateAll;
            }
        }

        // A single recalculation from index 0 after the loop, instead of one per changed element.
        if (MustRecalculateAll) {
            // calculate from the start, so that all elements are moved into their correct place
            super.GetCursor().RecalculateAtIndex(0);
        }
    }

    /**
     * A mention is highlighted when it names "all" or the username part of the current account,
     * compared without case. A color of 0 means no highlight, so the corner radii become 0 and the
     * empty rect is used.
     */
    public void UpdateMentionItemsFont(FontPaint fontLinkInText, int newTextColorIfAllOrMyUsermetioned, int newTextColor) {
        boolean MustRecalculateAll = false;

        int elementsCount = GetCursor().GetElementsCount();

        for (int i = 0; i < elementsCount; i++) {
            ContainerElement container = GetCursor().GetElementAtIndex(i);

            if (container instanceof MentionItemTextElement) {
                MentionItemTextElement element = (MentionItemTextElement)container;
                
                final boolean userMentioned =
                        Utils.strEqualIgnoreCase("all", element.username_) ||
                        Utils.strEqualIgnoreCase(Utils.GetUsernamePartFromEmailName(TrillianAPI.GetInstance().GetAstraAccountName()), element.username_);
                final int color = userMentioned ? newTextColorIfAllOrMyUsermetioned : newTextColor;
                final float rx = (color != 0) ? MENTION_ITEM_RX : 0;
                final float ry = (color != 0) ? MENTION_ITEM_RY : 0;
                final Rect backgroundRect = (color != 0) ? MENTION_ITEM_RECT : MENTION_ITEM_RECT_NULL;
                boolean setFontRet = element.SetFont(fontLinkInText, color,
                        rx, ry, backgroundRect, false);
                MustRecalculateAll = setFontRet || MustRecalculateAll;
            }
        }

        if (MustRecalculateAll) {
            // calculate from the start, so that all elements are moved into their correct place
            super.GetCursor().RecalculateAtIndex(0);
        }
    }

    public void UpdateMediaObjectFonts(FontPaint timestampFont, FontPaint downloadSizeFont, FontPaint bottomFont) {

        // Only the element at index 0 is checked for a media object.
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof  MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            mediaObjectElement.UpdateMediaObjectFonts(timestampFont, downloadSizeFont, bottomFont);
            if (timestampFont != null) {
                // Icons take the timestamp font's color.
                mediaObjectElement.imageElementImp_.SetColorIcons(timestampFont.getColor());
            }
            super.GetCursor().RecalculateAtIndex(0);
        }
        
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof  ImageElement) {
            ImageElement imageElement = (ImageElement)GetCursor().GetElementAtIndex(0);
            if (timestampFont != null) {
                imageElement.SetColorIcons(timestampFont.getColor());
            }
        }

        // Keeps a new FontPaint built from the given font rather than the caller's instance; null
        // is stored as null.
        fontUploadDownloadSize_ = downloadSizeFont;
        if (fontUploadDownloadSize_ != null) {
            fontUploadDownloadSize_ = new FontPaint(fontUploadDownloadSize_);
        }

    }
    
    /**
     * Covers both Java whitespace and Unicode space characters; the no-break space U+00A0 passes
     * only the second test.
     */
    private boolean IsSpaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    @Override protected ContainerElementContext GetDefaultContainerElementContext() {
        return ctx_;
    }
    /**
     * Static, so this is true while any container is playing through one of the three players.
     */
    public static final boolean IsPlayingAnyMediaObject() {
        return (sharedMediaPlayer_ != null) || videoInBubble_mediaPlayer != null || videoInBubble_exoPlayerWay_exoPlayer != null;
    }

    /**
     * True only with a media object that is not paused and an element in state 7.
     */
    public boolean IsDownloadingMedia() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (mediaObjectElement.mediaObject_ == null) {
                return false;
            }
            if (mediaObjectElement.mediaObject_.downloadPaused_) {
                return false; // download is paused
            }
            return mediaObjectElement.state_ == 7;
        }
        return false;
    }

    public boolean IsDownloadingMediaPaused() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (mediaObjectElement.mediaObject_ == null) {
                return false;
            }
            return mediaObjectElement.mediaObject_.downloadPaused_;
        }
        return false;
    }

    /**
     * Pause and cancellation are checked first. After them, only message type 8 counts as
     * uploading. If the entry was collected, the result is false.
     */
    public boolean IsUploadingMedia() {
        if (GetCursor().GetElementsCount() > 0 && GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement) {
            MediaServerObjectElement mediaObjectElement = (MediaServerObjectElement)GetCursor().GetElementAtIndex(0);
            if (uploadPaused_) {
                return false; // upload is paused
            }
            if (ownerSendingCancelled()) {
                return false; // the upload message was cancelled
            }
            if (ownerMessageType() == 8) {
                return true;
            }
        }
        return false;
    }

    public boolean IsUploadingMediaPaused() {
        return uploadPaused_;
    }

    /**
     * Held weakly so this container does not keep the message entry alive.
     */
    public void SetMessageEntry(MessageEntry messageEntry) {
        messageEntry_ = new WeakReference<>(messageEntry);
    }

    /** The camel generation's entry (ChatMessageItem) that shows this container; held weakly too. */
    public void setOwner(ChatMessageItem owner) {
        owner_ = new WeakReference<>(owner);
    }

    // The entry of either generation: what the container reads from and tells its entry.
    private MessageEntry entry() { return messageEntry_ != null ? messageEntry_.get() : null; }
    private ChatMessageItem owner() { return owner_ != null ? owner_.get() : null; }
    final boolean hasOwner() { return entry() != null || owner() != null; }
    final boolean ownerSendingCancelled() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.GetCancelledSendingOfMessage() : o != null && o.isReceiptSent(); }
    final int ownerMessageType() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.GetMessageType() : o != null ? o.getMessageType() : -1; }
    final MessageWindows.MessageWindow ownerWindow() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.GetMessageWindow() : o != null ? o.getWindow() : null; }
    final long ownerTimestamp() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.timestamp : o != null ? o.messageTime : 0L; }
    final boolean ownerHadUnread() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.GetHadUnreadStateInitially() : o != null && o.isBlocked(); }
    final void ownerSetHadUnread(boolean value) { MessageEntry e = entry(); ChatMessageItem o = owner(); if (e != null) e.SetHadUnreadStateInitially(value); else if (o != null) o.setBlocked(value); }
    final boolean ownerShowProgress() { MessageEntry e = entry(); ChatMessageItem o = owner(); return e != null ? e.GetShowProgressForAutoDownloadedImage() : o != null && o.showsProgress(); }
    final void ownerSetShowProgress(boolean value) { MessageEntry e = entry(); ChatMessageItem o = owner(); if (e != null) e.SetShowProgressForAutoDownloadedImage(value); else if (o != null) o.setShowProgress(value); }

    /**
     * Recalculates from index 0 before OnLayoutUpdate, so the listener sees final positions.
     * OnInvalidateUpdate is sent whether or not a recalculation ran. Each listener call has its
     * own catch, so a throwing layout callback does not stop the invalidate callback.
     */
    private void UpdateUIParentContainersHelper(final boolean recalculate, final ContainerElement element, final int fieldsToUpdate) {

        if (recalculate) {
            // calculate from the start, so that all elements are moved into their correct place
            GetCursor().RecalculateAtIndex(0);

            try {
                if (onElementLayoutUpdate_ != null) {
                    onElementLayoutUpdate_.OnLayoutUpdate(GetCursor().GetElementIndex(element), fieldsToUpdate);
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            if (onElementLayoutUpdate_ != null) {
                onElementLayoutUpdate_.OnInvalidateUpdate(GetCursor().GetElementIndex(element), fieldsToUpdate);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at once on the main thread; from any other thread the work is posted to the UI thread,
     * and anything thrown there is swallowed.
     */
    private void UpdateUIParentContainers(final boolean recalculate, final ContainerElement element, final int fieldsToUpdate) {
        if (!Utils.IsMainThread()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UpdateUIParentContainersHelper(recalculate, element, fieldsToUpdate);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            UpdateUIParentContainersHelper(recalculate, element, fieldsToUpdate);
        }
    }

    /**
     * A timeout of 0 or less behaves like the overload without delay. A positive timeout posts the
     * update to the UI thread after that many milliseconds.
     */
    private void UpdateUIParentContainers(final boolean recalculate, final long millisecondsTimeoutToUpdate, final ContainerElement element, final int fieldsToUpdate) {

        if (millisecondsTimeoutToUpdate <= 0) {
            UpdateUIParentContainers(recalculate, element, fieldsToUpdate);
        } else {
            ActivityQueue.GetInstance().postDelayed(millisecondsTimeoutToUpdate, new Runnable() {
                @Override
                public void run() {
                    UpdateUIParentContainers(recalculate, element, fieldsToUpdate);
                }
            });
        }
    }

    /**
     * The shared spinners stop only when the last registered element leaves. Stopping is posted to
     * the UI thread. cancel() is called only on FROYO or later, while reset() always runs.
     */
    protected void UnregisterFromSpinnerAnimation(ContainerElement element) {
        registeredImagesToAnimate_.remove(element);
        if (registeredImagesToAnimate_.isEmpty()) {
            // stop the spinner animation
            if (spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded()) {
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // run on the ui thread
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
                            spinnerAnimation_.cancel(); // stop the animation
                        }
                        spinnerAnimation_.reset();
                    }
                });
            }
            if (spinner16Animation_.hasStarted() && !spinner16Animation_.hasEnded()) {
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // run on the ui thread
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
                            spinner16Animation_.cancel(); // stop the animation
                        }
                        spinner16Animation_.reset();
                    }
                });
            }
        }
    }

    /**
     * Registering twice adds the element once. Each shared animation is started on the UI thread
     * only if it is idle or has ended.
     */
    protected void RegisterForSpinnerAnimation(ContainerElement element) {
        if (!registeredImagesToAnimate_.contains(element)) {
            registeredImagesToAnimate_.add(element);
        }
        // start the animations on the ui thread
        if (!spinnerAnimation_.hasStarted() || spinnerAnimation_.hasEnded()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    spinnerAnimation_.startNow(); // sets mStartTime to current time
                    // Takes a first transformation right after startNow, so the transform holds a
                    // current frame before the first draw.
                    spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinnerAnimationTransform_);
                }
            });
        }
        if (!spinner16Animation_.hasStarted() || spinner16Animation_.hasEnded()) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    spinner16Animation_.startNow(); // sets mStartTime to current time
                    spinner16Animation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinner16AnimationTransform_);
                }
            });
        }
    }

    /**
     * Looks up the spinner item for this identifier in the static table, so one identifier shares
     * one item across all containers. A new item is made only when registering; otherwise null is
     * returned if none exists, and an existing item is still refreshed.
     */
    private SpinnerAnimationItem UpdateSpinnerAnimationItemFor(boolean registerForSpinnerAnimation, int animationItemIdentifier, ContainerElement element) {
        SpinnerAnimationItem image = spinnerAnimationItems_.get(animationItemIdentifier);
        if (image == null) {
            if (registerForSpinnerAnimation) {
                image = new SpinnerAnimationItem();
                image.spinnerAnimation_ = new SpinnerAnimation(animationItemIdentifier, animationItemIdentifier, image);
                spinnerAnimationItems_.put(animationItemIdentifier, image);
            }
        }
        if (image != null) {
            // Restarts only when not yet started or already ended, so repeated calls during a
            // running spin keep the start time and the spinner does not jump back.
            if (registerForSpinnerAnimation && (!image.spinnerAnimation_.hasStarted() || image.spinnerAnimation_.hasEnded())) {
                image.spinnerAnimation_.startNow(); // sets mStartTime to current time
                image.spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), image.spinnerAnimationTransform_);
            }

            image.spinnerAnimationTransformFinal_.reset();

            // While running and registered, the next frame is requested below, which brings the
            // draw that calls this again. Once it stops or is unregistered, the matrix is reset to
            // identity.
            if (image.spinnerAnimation_.hasStarted() && !image.spinnerAnimation_.hasEnded()) {
                // start the next draw item animation..
                if (registerForSpinnerAnimation) {
                    // Only an invalidate is asked for (recalculate false), with field mask 2; the
                    // layout is not recalculated for a spinner frame.
                    startedAnimationNewDrawFrame_ = false;
                    UpdateUIParentContainers(false, element, 2);
                    image.spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), image.spinnerAnimationTransform_);
                }
            } else {
                // reset the matrix
                image.spinnerAnimationMatrix_.reset();
            }
            // The final matrix is rebuilt from spinnerAnimationMatrix_ on every call, after the
            // reset above.
            image.spinnerAnimationTransformFinal_.set(image.spinnerAnimationMatrix_);
        }
        return image;
    }

    /**
     * Every field is reset first, so a reused ret object carries nothing over from an earlier
     * element. With a null element only the pause, upload and cancel fields can be set. The
     * download-paused flag reads the element at index 0, not the one passed in.
     */
    void GetDownloadUploadMediaProgressState(DownloadUploadMediaProgressState ret, MediaServerObjectElement mediaObjectElement) {
        ret.hasMediaObjectFileRequest = false;
        ret.hasMediaObjectOtherRequest = false;
        ret.hasMediaObjectAnyRequest = false;
        ret.hasMediaObjectFileRequestPaused = IsDownloadingMediaPaused();
        ret.hasMediaObjectInErrorState = false; // no error
        ret.hasMediaObjectInFileErrorState = false; // no error
        ret.hasUploadingNow = IsUploadingMedia();
        ret.hasUploadingPaused = IsUploadingMediaPaused();
        ret.hasUploadInErrorState = false; // no error
        ret.hasAnyDownloadOrUploadState = false; // not downloading nor uploading anything

        if (mediaObjectElement != null) {
            // States 0, 1 and 4 count as other requests, state 7 as a file request and state 8 as
            // a file error.
            ret.hasMediaObjectOtherRequest =
                    (mediaObjectElement.state_ == 0) ||
                            (mediaObjectElement.state_ == 1) ||
                            (mediaObjectElement.state_ == 4);
            ret.hasMediaObjectFileRequest = mediaObjectElement.state_ == 7;
            ret.hasMediaObjectInFileErrorState = mediaObjectElement.state_ == 8;
            ret.hasMediaObjectAnyRequest = ret.hasMediaObjectOtherRequest || ret.hasMediaObjectFileRequest;
            ret.hasMediaObjectInErrorState = mediaObjectElement.IsObjectInLoadingErrorState();
        }

        if (hasOwner()) {
            // A cancelled send is reported as an upload error.
            ret.hasUploadInErrorState = ownerSendingCancelled();
        }

        ret.hasAnyDownloadOrUploadState =
                ret.hasMediaObjectAnyRequest ||
                        ret.hasMediaObjectFileRequestPaused ||
                        ret.hasMediaObjectInErrorState ||
                        ret.hasUploadingNow ||
                        ret.hasUploadingPaused ||
                        ret.hasUploadInErrorState;
    }
	
	void DrawMediaDownloadUploadProgressUI(Canvas canvas, final int state, float sza, final int progressPercentage, final int argbToUse) {
		// State -1 draws nothing.
		if (state == -1)
			return;
		
		final int COLOR_MEDIA_DOWNLOAD_PROGRESS_BG_DEFAULT = Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(argbToUse);
		
		// paintThumbnail_ is static and shared, so the corner effect left by a previous
		// failed-state draw must be cleared before any circle or arc is stroked.
		paintThumbnail_.setPathEffect(null);
		paintThumbnail_.setStyle(Paint.Style.STROKE);
		paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
		
		final float strPencilCircle;
		final float szBitmapWithProgress;
		final float strMaxCircleFont;
		// Icons up to 32dp use a 3dp ring with 2dp glyph strokes. Larger icons use 4dp for both.
		if (sza <= ResourcesStuff.GetInstance().ConvertDipToPixel(32.0f)) {
			strPencilCircle = ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
			strMaxCircleFont = ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			paintThumbnail_.setStrokeWidth(strPencilCircle);
			szBitmapWithProgress = sza;
		}
		else {
			strPencilCircle = ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
			paintThumbnail_.setStrokeWidth(strPencilCircle);
			strMaxCircleFont = strPencilCircle;
			szBitmapWithProgress = sza;
		}
		
		// Finished and file-failed states draw a filled disc instead of the faint background ring.
		if (state != MediaServerObjectElement.ST_FINISHED && state != MediaServerObjectElement.ST_FETCHING_FILE_FAILED) {
			paintThumbnail_.setColor(COLOR_MEDIA_DOWNLOAD_PROGRESS_BG_DEFAULT);
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_);
		}
		
		if (state == MediaServerObjectElement.ST_INITIAL) {
			paintThumbnail_.setColor(argbToUse);
			// Angles are in degrees, clockwise from 3 o'clock. This draws a quarter arc from -45
			// to -135, across the top.
			canvas.drawArc(0, 0, szBitmapWithProgress, szBitmapWithProgress, -45, -90, false, paintThumbnail_);
		}
		else if (state == MediaServerObjectElement.ST_FINISHED) {
			final int idxBlack1 = 0xccb4b4b4;
			paintThumbnail_.setColor(idxBlack1);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE); 
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_); 
			paintThumbnail_.setColor(0xffffffff);
			paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
			paintThumbnail_.setStrokeWidth(strMaxCircleFont);
			
			// Glyphs are laid out on a 60-unit grid. With sza=120, sC=2, so the arrow shaft runs
			// from (60,36) to (60,84).
			final float sC = szBitmapWithProgress / 60f;
			
			final float xCrossFirst_childLTPoint = 18f * sC;
			canvas.drawLine(30f * sC, xCrossFirst_childLTPoint, 
							30f * sC, 42f * sC, paintThumbnail_);
			canvas.drawLine(30f * sC, 42f * sC, 
							22f * sC, 35f * sC, paintThumbnail_);
			canvas.drawLine(30f * sC, 42f * sC, 
							38f * sC, 35f * sC, paintThumbnail_);
		}
		else if (state == MediaServerObjectElement.ST_FETCHING_FILE_FAILED) {
			final int idxBlack1 = 0xccb4b4b4;
			paintThumbnail_.setColor(idxBlack1);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE); 
			canvas.drawCircle(szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, szBitmapWithProgress / 2f, paintThumbnail_); 
			
			paintThumbnail_.setColor(0xffffffff);
			paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
			paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
		
			// The radius is half the ring stroke: 1.5dp or 2dp in pixels. The effect is only
			// recreated when the icon switches between the two size classes.
			if(cornerPathEffect_==null || cornerPathEffectRadius_!=strPencilCircle/2.0f)
			{
				cornerPathEffectRadius_=strPencilCircle/2.0f;
				cornerPathEffect_=new CornerPathEffect(cornerPathEffectRadius_);	
			}
			paintThumbnail_.setPathEffect(cornerPathEffect_);
		
			final float sC = szBitmapWithProgress / 60f;
			// Closed triangle pointing right, inside the 60-unit grid.
			helperPath_.reset();
			helperPath_.moveTo(24f * sC, 20f * sC);
			helperPath_.lineTo(40f * sC, 30f * sC);
			helperPath_.lineTo(24f * sC, 40f * sC);
			helperPath_.lineTo(24f * sC, 20f * sC);
			helperPath_.close();
			canvas.drawPath(helperPath_, paintThumbnail_);
		}
		else {
			paintThumbnail_.setColor(argbToUse);
			// only draw download progress if server support versions >= 12
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
			{				
				// The sweep starts at 12 o'clock. For example, 25% gives 25*360/100 = 90 degrees.
				// The value is not clamped.
				canvas.drawArc(0, 0, szBitmapWithProgress, szBitmapWithProgress, -90, progressPercentage * 360f / 100f, false, paintThumbnail_);
			}
			// Set after the arc, so the arc keeps the ring width and only the glyphs below use the
			// glyph width.
			paintThumbnail_.setStrokeWidth(strMaxCircleFont);
			
			if (state == MediaServerObjectElement.ST_FETCHING_INFO) {
				final float sC = szBitmapWithProgress / 60f;
				
				final float xCrossFirst_childLTPoint = 18f * sC;
				canvas.drawLine(30f * sC, xCrossFirst_childLTPoint, 
						30f * sC, 42f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 42f * sC, 
						22f * sC, 35f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 42f * sC, 
						38f * sC, 35f * sC, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_INFO_SUCCEED) {
				
				final float sC = szBitmapWithProgress / 60f;
				paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
				// The dot radius is a fixed 0.5 pixel and is not scaled by sC.
				canvas.drawCircle(30f * sC, 42f * sC, .5f, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
						30f * sC, 42f * sC - .7f * strPencilCircle - strPencilCircle, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_INFO_FAILED) {
				
				final float sC = szBitmapWithProgress / 60f;
				canvas.drawLine(30f * sC, 42f * sC, 
								30f * sC, 18f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
								22f * sC, 25f * sC, paintThumbnail_);
				canvas.drawLine(30f * sC, 18f * sC, 
								38f * sC, 25f * sC, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL_SUCCEED
					|| state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL)
			{
				final float sC = szBitmapWithProgress / 60f;

				// Open circle with an arrowhead at its gap, drawn with the glyph stroke.
				canvas.drawArc(17.996397f * sC, 19.01244f * sC, 41.9964f * sC, 43.01244f * sC,
							   23.513386f, 265.976f, false, paintThumbnail_);
				
				float x0 = 36.0f * sC;
				float y0 = 19f * sC;
				canvas.drawLine(x0, y0, 
								30.0f * sC, 13.0f * sC, paintThumbnail_);				
				canvas.drawLine(x0, y0, 
								30.0f * sC, 25.0f * sC, paintThumbnail_);				
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_THUMBNAIL_FAILED) {
				// Same triangle as the file-failed state, but without the grey disc. The progress
				// arc drawn above stays visible.
				paintThumbnail_.setStrokeCap(Paint.Cap.ROUND);
				
				paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
				if(cornerPathEffect_==null || cornerPathEffectRadius_!=strPencilCircle/2.0f)
				{
					cornerPathEffectRadius_=strPencilCircle/2.0f;
					cornerPathEffect_=new CornerPathEffect(cornerPathEffectRadius_);	
				}
				paintThumbnail_.setPathEffect(cornerPathEffect_);
				
				final float sC = szBitmapWithProgress / 60f;
				
				helperPath_.reset();
				helperPath_.moveTo(24f * sC, 20f * sC);
				helperPath_.lineTo(40f * sC, 30f * sC);
				helperPath_.lineTo(24f * sC, 40f * sC);
				helperPath_.lineTo(24f * sC, 20f * sC);
				helperPath_.close();
				canvas.drawPath(helperPath_, paintThumbnail_);
			}
			else if (state == MediaServerObjectElement.ST_FETCHING_FILE) {
				paintThumbnail_.setStyle(Paint.Style.FILL);
				paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
				float wStr = ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
				
				// Two vertical bars on a grid 2*wStr+20 wide. For example, wStr=4px gives a
				// 28-unit grid, and with sza=56 that makes sC=2, so the left bar spans x 18..24.
				final float sC = szBitmapWithProgress / 
							((wStr + wStr + 20f));
				
				// left |
				canvas.drawRect(sC * (wStr + 5f), sC * (wStr + 4f),
								sC * (wStr + 8f), sC * (wStr + 16f), paintThumbnail_);
				canvas.drawRect(sC * (wStr + 12f), sC * (wStr + 4f),
								sC * (wStr + 15f), sC * (wStr + 16f), paintThumbnail_);
			}
		}
	}
	
	private void DrawSelectionStuff(Canvas canvas, int yP, int mLetterW,
			int letterXP, int letterXZoomP) {
	}
	
	private void DrawTextCursorStuff(Canvas canvas, 
			int yP, int mLetterW, int x0P, int x0ZoomP, Paint paint) {
	}
	
	@Override
	protected void OnAfterRecalculateLayout() {
	}
	
	@Override
	protected void DrawCursorAtTheEnd(Canvas canvas) {
	}
	
	public void ApplyAlphaToText(boolean enabled, int value) {
		// Only a real change triggers a refresh. Any Throwable from the refresh is ignored, and
		// the new values stay stored either way.
		final boolean invalidate = applyAlphaToText_apply_ != enabled || applyAlphaToText_alpha_ != value; 
		applyAlphaToText_apply_ = enabled;
		applyAlphaToText_alpha_ = value;
		
		if (invalidate)
			try {
				UpdateUIParentContainers(false, null, 0);
			} catch (Throwable t) {}
	}
	
	int Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(int progressArgb) {
		// & binds before |, so the RGB is kept and alpha is forced to 0x60. For example,
		// 0xff2196f3 becomes 0x602196f3.
		return progressArgb & 0x00ffffff | 0x60000000;
	}

	protected class MediaServerObjectElement extends BoxContainer.ContainerElement
	                                         implements MediaServerDownloader.RequestHandler {

		/**
		 * Drawing compares states only for equality. ST_FILE_NOT_FOUND falls to the generic branch
		 * and gets a ring and arc but no glyph.
		 */
		static final int ST_INITIAL = 0; 
		static final int ST_FETCHING_INFO = 1;
		static final int ST_FETCHING_INFO_SUCCEED = 2;
		static final int ST_FETCHING_INFO_FAILED = 3;
		static final int ST_FETCHING_THUMBNAIL = 4;
		static final int ST_FETCHING_THUMBNAIL_SUCCEED = 5;
		static final int ST_FETCHING_THUMBNAIL_FAILED = 6;
		static final int ST_FETCHING_FILE = 7;
		static final int ST_FETCHING_FILE_FAILED = 8;
		static final int ST_FINISHED = 9;
		static final int ST_FILE_NOT_FOUND = 10;
		
		String fileNameDisplay_;
		ImageCache icon_ = new ImageCache();
		MediaServerDownloader mediaDownloader_ = TrillianAPI.GetInstance().GetMediaServerDownloader();
		MediaServerDownloader.MediaObjectInfo mediaObject_;
		String urlOrig_; 
		Rect rSrc_ = new Rect();
		Rect rDst_ = new Rect();
		RectF rectFTmp_ = new RectF();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
		boolean cacheImages_ = true;
		boolean forcedStartingUIPreparations_ = false;
		
		public static final int TYPE_IMAGE_DIRECT = 0;
		public static final int TYPE_VIDEO_DIRECT = 1;
		public static final int TYPE_AUDIO_DIRECT = 2;
		public static final int TYPE_FILE_DIRECT = 3;
		public static final int TYPE_IMAGE_URL_THUMB = 4;
		public static final int TYPE_VIDEO_URL_THUMB = 5;
		public static final int TYPE_URL = 6;
		public static final int TYPE_IMAGE_TENOR_GIF = 7;

		ImageElement imageElementImp_ = new ImageElement( null, cacheImages_ );
		
		float audioFilePlayingFillValue_ = 0.0f;
		int audioFilePlayingLastPositionHack_ = 0;
		long audioFilePlayingLastPositionTimestampHack_ = 0;
		Path bubblePath_ = new Path();
		Paint bubblePaint_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		boolean autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;
		int state_=ST_INITIAL;
		Paint cursorPaint_;
		FontPaint fontFileName_;
		FontPaint fontFileSize_;
		FontPaint fontUrl_;
		Hashtable<String, Integer> tenorGifSearchRequestRanks_;
		
		MediaServerObjectElement(String objectName, 
								FontPaint textFounterForName,
								FontPaint textFounterForDetails,
								boolean cacheImages) {
			// The object name is used as the URL, with no display name.
			this(objectName, null, textFounterForName, textFounterForDetails, cacheImages);
		}
    	MediaServerObjectElement(String urlOrigPath_,
    							 String objectFileNameDisplay_, 
								FontPaint textFounterForName,
								FontPaint textFounterForDetails,
								boolean cacheImages) {
    		urlOrig_ = urlOrigPath_;
    		
    		fontFileName_ = textFounterForName;
			fontFileSize_ = textFounterForName;
			fontUrl_ = textFounterForDetails; 
			
			this.cacheImages_ = cacheImages;
			this.fileNameDisplay_ = objectFileNameDisplay_;
			// Runs last because it reads urlOrig_ and fileNameDisplay_, which must already be
			// assigned.
			ReInitState();
		}
		
		public void OnNotGoingToUIRenderAnymore() {
			this.icon_.OnNotGoingToUIRenderAnymore();
			this.imageElementImp_.OnNotGoingToUIRenderAnymore();
		}
		
		// takes the predefined image size from the media url, or for Tenor gifs from the media object info
		private boolean SetUpPredefinedElementSize() {
			{
				// The media object's URL takes precedence over the original URL.
				String urlUsed = urlOrig_;  
				MediaServerDownloader.MediaObjectInfo mediaObjectUsed = mediaObject_;
				if (mediaObjectUsed != null)
					urlUsed = mediaObjectUsed.urlObject_;
				
				final Rect optWidthAndHeight = MediaServerDownloader.GetImageSizeFromTrillianMediaUrl(urlUsed);
				// Accepted only when both dimensions are positive. Otherwise Tenor GIFs fall back
				// to the sizes stored in the object info.
				if (optWidthAndHeight != null && optWidthAndHeight.width() > 0 && optWidthAndHeight.height() > 0) {
						imageElementImp_.imageWidthPredefined_ = optWidthAndHeight.right;
						imageElementImp_.imageHeightPredefined_ = optWidthAndHeight.bottom;
						return true;
				}
				else {
					if (GetObjectType() == TYPE_IMAGE_TENOR_GIF) {
						
						// The cached lookup only fills the local variable. mediaObject_ itself is
						// left unchanged.
						if (mediaObject_ == null && urlUsed != null)
							mediaObjectUsed = MediaServerDownloader.GetMediaObjectInCache(urlUsed);
						
						if (mediaObjectUsed != null) {							
							
							// When the big GIF is selected but has no positive size, the method
							// returns false. It does not fall back to the tiny size.
							if (mediaObjectUsed.useTenorBigGif_ != 0) {
								if (mediaObjectUsed.urlTenorBigGifWidth_ > 0 && mediaObjectUsed.urlTenorBigGifHeight_ > 0) {
									imageElementImp_.imageWidthPredefined_ = mediaObjectUsed.urlTenorBigGifWidth_;
									imageElementImp_.imageHeightPredefined_ = mediaObjectUsed.urlTenorBigGifHeight_;
									return true;
								}
							}
							else {
								if (mediaObjectUsed.urlTenorTinyGifWidth_ > 0 && mediaObjectUsed.urlTenorTinyGifHeight_ > 0) {
									imageElementImp_.imageWidthPredefined_ = mediaObjectUsed.urlTenorTinyGifWidth_;
									imageElementImp_.imageHeightPredefined_ = mediaObjectUsed.urlTenorTinyGifHeight_;
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
	    
		private void ReInitState() {
			String urlOrig = urlOrig_;
			int mediaObjectType = GetObjectType();

			final boolean isTrillianMediaUrl =  MediaServerDownloader.IsTrillianMediaUrl(urlOrig) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig, "ASTRA");
			if (isTrillianMediaUrl) {
				String mimeType = MediaServerDownloader.GetMimeTypeFromTrillianMediaUrl(urlOrig);
				if (mimeType != null && mimeType.length() > 0) {
					// An existing mediaObject_ is kept. One is only created from the URL and its
					// mime type when it is absent.
					if (mediaObject_ == null) {
						mediaObject_ = new MediaServerDownloader.MediaObjectInfo();
						mediaObject_.urlObject_ = urlOrig;
						mediaObject_.mimeType_ = mimeType;
					}
					
					// Read again after mediaObject_ may have been created above.
					mediaObjectType = GetObjectType();
					if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_IMAGE_DIRECT) {
						this.SetUpPredefinedElementSize();
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(this);
					}
					else
					if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_VIDEO_DIRECT) {
						// Videos switch to the image style only when a predefined size is known.
						// Images switch to it unconditionally.
						final boolean justFixIconSize = this.SetUpPredefinedElementSize();
						if (justFixIconSize) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(this);
						}
					}
				}
			}
			else if (mediaObjectType == MessageContainer.MediaServerObjectElement.TYPE_IMAGE_TENOR_GIF && this.SetUpPredefinedElementSize()) {
				SetUpSpecialMediaUrlImageUIStyle();
				imageElementImp_.SetAttachedUIElement(this);
			}
			if (urlOrig != null)
			{
				// local paths and file/content uris, but not "/gif " commands
				if (urlOrig.startsWith("/") && !urlOrig.startsWith("/gif ") || urlOrig.startsWith("file:/") || urlOrig.startsWith("content:/")) {
				   	SetUpWithLocalObject(fileNameDisplay_, urlOrig, null);
				}
			}
		}
		
		
		public final void SetTenorGifSearchRequestRanks(
				Hashtable<String, Integer> tenorGifSearchRequestRanks) {
			this.tenorGifSearchRequestRanks_ = tenorGifSearchRequestRanks;
		}
		
		public void UpdateMediaObjectFonts(FontPaint newFontFileName, FontPaint newFontSizeAndURl, FontPaint newFontURl) {
			// Fonts are compared by reference. The description UI is rebuilt only when at least
			// one font object differs.
			if (this.fontFileName_ != newFontFileName || this.fontFileSize_ != newFontSizeAndURl || this.fontUrl_ != newFontURl) {
				this.fontFileName_ = newFontFileName;
				this.fontFileSize_ = newFontSizeAndURl;
				this.fontUrl_ = newFontURl;
				
				SetFileDescriptionUI();
			}
		}
		
		@Override
		protected void OnReleaseLocalResources() {
			icon_.ReleaseLocalResources();
			mediaDownloader_.ReleaseLocalResources();
			imageElementImp_.OnReleaseLocalResources();
		}
		public final void SetAnimateImages(boolean enabled) {
			imageElementImp_.SetAnimateImages(enabled);
		}
		public final void RestoreFailedCacheState() {
			imageElementImp_.RestoreFailedCacheState();
		}
		
		public boolean IsInImageRenderingErrorState() {
			return imageElementImp_.IsInImageRenderingErrorState();
		}
		
		private boolean HasUserVisuallyThumbnailCorrectStateNow() {
			boolean hasUserVisuallyThumbnailCorrectStateNow = false;
			{
				ContainerElement imgElm = imageElementImp_.GetAttachedUIElement();
				if (imgElm != null) {
					final Bitmap bmp = imageElementImp_.GetPreparedImage();
					// A downloaded image counts only when the prepared bitmap is neither the
					// spinner nor the error placeholder.
					hasUserVisuallyThumbnailCorrectStateNow = imageElementImp_.HasDownloadedImageObject(false) && bmp != IMAGE_LOADING_SPINNER && bmp != IMAGE_ERROR_ICON;
				}
				else {
					// With no attached image element, the element's own icon_ is checked instead.
					final Bitmap bmp = GetPreparedImage();
					hasUserVisuallyThumbnailCorrectStateNow = MessageContainer.MediaServerObjectElement.this.icon_.HasImageData(false) && bmp != IMAGE_LOADING_SPINNER && bmp != IMAGE_ERROR_ICON;
				}
			}
			return hasUserVisuallyThumbnailCorrectStateNow;
		}
		
		/**
		 * States 0 and 2 go to the preparation path below. Other states return early, and only
		 * state 9 with an http(s) origin is checked here for a cached file that is missing or has
		 * the wrong size.
		 */
		public final void ForceStartingUIPreparations()
		{
			forcedStartingUIPreparations_ = true;
			imageElementImp_.ForceStartingUIPreparations();
			
			if (state_ != 0 && state_ != 2)
			{
				if (urlOrig_ == null || !(urlOrig_.startsWith("http://") || urlOrig_.startsWith("https://"))) {
					return;
				}
				
				if (state_ == 9)
				{
					if (mediaObject_ != null && mediaObject_.urlObjectLocal_ != null)
					{
						boolean hasFile = (AstraAccountProfile.GetInstance().CheckFileNameInCache(mediaObject_.urlObjectLocal_, true) != null);
						boolean prepareAgainCauseCheckSum = false;
						
						// the cached file must also have the expected size
						try {
							// Sizes are compared only when the download is not paused and the
							// expected size is known, above zero. If the size can't be read, the
							// file is taken as matching.
							if (mediaObject_.downloadPaused_ == false && mediaObject_.objectFileSize_ > 0)
							{
								long objectFileSize = Utils.GetFileSize(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlObjectLocal_));
								if (mediaObject_.objectFileSize_ != objectFileSize)
								{
									prepareAgainCauseCheckSum = true;
								}
							}
						} catch (Throwable ee) {	
						}
						
						if (hasFile == false || prepareAgainCauseCheckSum)
						{
							// if the attachment has a thumbnail too,
							// use that as the starting point to indicate.
							boolean isShowingThumbPerspective = false;
							
							try {
								if (mediaObject_.urlThumbnailLocal_ != null && Utils.IsFileExist(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_))) {
									isShowingThumbPerspective = true;
									
									// With a cached thumbnail, state 5 is used and the thumbnail
									// is shown while the object downloads again.
									state_ = 5;
									
									if (imageElementImp_.GetAttachedUIElement() != null)
									{
										imageElementImp_.UpdateImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false);
									}
									else
									{
										// no view attached yet, so set the icon directly
										icon_.SetImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false, false);
									}
								}
							} catch (Throwable e) {

							}
							
							if (isShowingThumbPerspective == false)
							{
								// without a thumbnail, fall back to the flat icon
								if (mediaObject_.urlThumbnail_ == null)
								{
									// Without a cached thumbnail, a missing remote thumbnail gives
									// state 5; otherwise state 2 fetches it.
									state_ = 5;
								}
								else
								{
									state_ = 2;
								}
							}
							
							mediaObject_.downloadProgress_ = 0;
							mediaObject_.downloadProgressBytes_ = 0;
							// Clearing the local path before ReInitState makes the element start
							// the download again rather than reuse the stale file.
							mediaObject_.urlObjectLocal_ = null;
							
							// refresh progress state
							try {
								if (GetObjectType() == 0) // image
								{
									if (hasOwner())
									{
										ownerSetShowProgress(AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0);
									}
								}
							} catch (Throwable e) {}
							
							// refresh state
							ReInitState();
							UpdateUIParentContainers(true /*in case height had changed*/, this, 2);
						}
					}
				}
				
				return;
			}
			
			// If the thumbnail shown already matches the state, preparation is not restarted.
			if (HasUserVisuallyThumbnailCorrectStateNow() == true)
			{
				// no need to restart the preparation action now
				return;
			}
			
			PerformNextPreparationAction(false);
		}
		
		@Override
		public void PrepareForUIRendering()
		{
			GetWidth();
		}
		
		/**
		 * Marks a local file as already delivered: state 9 and progress 100 make it look like a
		 * finished download.
		 */
		public final void SetUpWithLocalObject(String objectFileNameDisplay, String objectFullPathLocal_, String thumbnailPathLocal)
		{
			mediaObject_ = new MediaServerDownloader.MediaObjectInfo();
			
			state_ = 9;
			
			if (thumbnailPathLocal == null)
			{
				// fall back to the system icon for this file
				try {
					thumbnailPathLocal = MediaServerDownloader.GetSystemFileIconForFile(objectFullPathLocal_);
				} catch (Throwable e2) {
				}
			}
			
			// slightly hacking the mechanism used in normal resource downloading here
			mediaObject_.downloadProgress_ = 100; // for ui sake
			mediaObject_.objectFileNameDisplay_ = objectFileNameDisplay;
			mediaObject_.urlObjectLocal_ = objectFullPathLocal_;
			mediaObject_.urlThumbnailLocal_ = thumbnailPathLocal;
			
			mediaObject_.mimeType_ = Utils.GetMimeType(objectFullPathLocal_);
			if (mediaObject_.mimeType_ != null)
			{
				if (mediaObject_.mimeType_.startsWith("audio/") || mediaObject_.mimeType_.startsWith("video/"))
				{
					mediaObject_.mediaFileDuration_ = Utils.GetMediaFileDuration(objectFullPathLocal_);
				}
			}
			
			// Stays -1 when the size can't be read; objectFileSize_ then keeps its default.
			long fileSize = -1;
			
			try {
				fileSize = Utils.GetFileSize(objectFullPathLocal_);
			} catch (Throwable e) {
			}
			
			if (fileSize >= 0)
			{
				mediaObject_.objectFileSize_ = fileSize;
			}
			
			// show just like a download complete packet
			if (uploadProgressTotalBytes_ != fileSize) {
				UpdateMessageSendingProgress(fileSize, 0, true);
			}
			
			icon_.SetImage(thumbnailPathLocal, false, false);
			
			// Test if we can immediately determine the local object
			int objType = GetObjectType();
			// Images and videos with a known size above zero are handled at once; otherwise the
			// handler is deferred to the "default" looper after the description UI is set.
			if (objType == 0 || objType == 1) // image or video
			{
				if (mediaObject_.objectFileSize_ > 0)
				{
					OnResponseDownloadedFileObject(mediaObject_, null);
				}
				else
				{
					SetFileDescriptionUI();
					JobThreads.RunLooper("default", new Runnable() {
						@Override
						public void run()
						{
							OnResponseDownloadedFileObject(mediaObject_, null);
						}
					});
				}
			}
		}
		
		/**
		 * Runs on the job thread. Any clip already playing, even another element's, is stopped and
		 * released before the new player is created, so only one player ever exists.
		 */
		public final void PlayAudioOblect()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					if (mediaObject_.urlObjectLocal_ == null) return;
					
					try {
						if (sharedMediaPlayer_ != null)
						{
							try {
							    sharedMediaPlayer_.stop();
							} catch (Throwable e2) { }
							try {
							    sharedMediaPlayer_.release();
							} catch (Throwable e2) { }
							
							sharedMediaPlayer_ = null;
							sharedCurrentPlayingElm_ = null;
						    audioFilePlayingFillValue_ = 0.0f;
						    audioFilePlayingLastPositionTimestampHack_ = 0;
						    audioFilePlayingLastPositionHack_ = 0;
						    
						    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
						}
					    
						// stop possible playing of video too
					    StopCurrentPlayingOfVideoInAnyBubble();
					    
					    // MediaPlayer.create returns null when the file can't be opened; the
					    // following call then throws, and the catch below clears both statics.
					    sharedMediaPlayer_ = MediaPlayer.create(TrillianApplication.GetTrillianAppInstance(), 
  						                                        Uri.parse(GetFileFullPathWorldReadable()));
						sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer p) {
							    // The player may already have been released by a stop call; only a
							    // player still held is stopped here.
							    if (sharedMediaPlayer_ != null)
							    {
									try {
									    sharedMediaPlayer_.stop();
									} catch (Throwable e2) { }
									try {
									    sharedMediaPlayer_.release();
									} catch (Throwable e2) { }
									
									sharedMediaPlayer_ = null;
									sharedCurrentPlayingElm_ = null;
								    audioFilePlayingFillValue_ = 0.0f;
								    audioFilePlayingLastPositionTimestampHack_ = 0;
								    audioFilePlayingLastPositionHack_ = 0;
							    }
								
							    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
								
								// The listener is called on the UI thread, never from the player's
								// callback thread.
								ActivityQueue.GetInstance().PostToUIThread(new Runnable()
								{
									@Override
									public void run()
									{
										try {
											if (mediaObjectEventListener_ != null)
											{
												mediaObjectEventListener_.OnMediaObjectPlayActionCompleted(MediaServerObjectElement.this);
											}
										}
										catch (Throwable e) { }
									}
								});
							}
						});
						
						// The owner is recorded before start(), so IsPlayingAudioObject is already
						// true when the UI refresh below runs.
						sharedCurrentPlayingElm_ = MediaServerObjectElement.this;
					    audioFilePlayingFillValue_ = 0.0f;
					    audioFilePlayingLastPositionTimestampHack_ = 0;
					    audioFilePlayingLastPositionHack_ = 0;
					    
					    sharedMediaPlayer_.start();
					    
					    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
					}
					catch (Throwable e) {
						try {
						    if (sharedMediaPlayer_ != null)
						    {
						    	sharedMediaPlayer_.release();
						    }
						} catch (Throwable e2) { }
						sharedMediaPlayer_ = null;
						sharedCurrentPlayingElm_ = null;
					}
				}
			});
		}

		/**
		 * Does nothing unless this element is the current owner, so it never stops another
		 * element's clip.
		 */
		public final void StopAudioObject()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					
					try {
						if (sharedMediaPlayer_ == null) return;
						if (sharedCurrentPlayingElm_ != MediaServerObjectElement.this) return;
				    
						try {
						    sharedMediaPlayer_.stop();
						} catch (Throwable e2) { }
						try {
						    sharedMediaPlayer_.release();
						} catch (Throwable e2) { }
						sharedMediaPlayer_ = null;
						sharedCurrentPlayingElm_ = null;
					    audioFilePlayingFillValue_ = 0.0f;
					    audioFilePlayingLastPositionTimestampHack_ = 0;
					    audioFilePlayingLastPositionHack_ = 0;
					    
					    UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
					}
					catch (Throwable e) { }
				}
			});
		}

		/**
		 * Stops whatever clip is playing, whichever element owns it, and runs on the caller's
		 * thread. The owner's progress fields are reset before sharedCurrentPlayingElm_ is
		 * cleared, because they are reached through it.
		 */
		private final void StopAnyAudioObject()
		{
			try {
				if (sharedMediaPlayer_ == null) return;
				
				try {
				    sharedMediaPlayer_.stop();
				} catch (Throwable e2) { }
				try {
				    sharedMediaPlayer_.release();
				} catch (Throwable e2) { }
				
				sharedCurrentPlayingElm_.audioFilePlayingFillValue_ = 0.0f;
				sharedCurrentPlayingElm_.audioFilePlayingLastPositionTimestampHack_ = 0;
				sharedCurrentPlayingElm_.audioFilePlayingLastPositionHack_ = 0;
			    UpdateUIParentContainers(false, sharedCurrentPlayingElm_, 2);
				
				sharedMediaPlayer_ = null;
				sharedCurrentPlayingElm_ = null;
			}
			catch (Throwable e) { }
		}

		public final boolean IsPlayingAudioObject()
		{
			return sharedMediaPlayer_ != null && sharedCurrentPlayingElm_ == MediaServerObjectElement.this;
		}
		
		public final void PlayStopPauseAudioObjectAction()
		{
			JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
				@Override
				public void run()
				{
					if (GetObjectType() != 2) return; // audio
					
					// The owner toggles pause and resume; any other element starts its own clip,
					// which replaces the current one.
					if (sharedCurrentPlayingElm_ == MediaServerObjectElement.this)
					{
						// pause
						try {
							if (sharedMediaPlayer_.isPlaying())
							{
								sharedMediaPlayer_.pause();
								
								// reset the playing position tracking
								audioFilePlayingLastPositionTimestampHack_ = 0;
								audioFilePlayingLastPositionHack_ = 0;
							}
							else
							{
								sharedMediaPlayer_.start();
							}
						}
						catch (Throwable ee) { }
					}
					else
					{
						PlayAudioOblect();
					}
				}
			});
		}
		
		/**
		 * Despite its name, this call starts playback. It returns false, without playing, for
		 * non-video objects, for a container already playing, for files not fully downloaded, or
		 * when no view is attached. Before the view check it stops any other bubble video and any
		 * audio.
		 */
		public boolean CanPlayVideoInBubble()
		{
			if (GetObjectType() != 1) return false; // video
			
			if (videoInBubble_messageContainer == MessageContainer.this) return false; // already playing
			
			if (HasDownloadedFileObject(true) == false) return false;
			
			if (videoInBubble_mediaPlayer != null || videoInBubble_exoPlayerWay_exoPlayer != null) // something is already playing any where
			{
				StopCurrentPlayingOfVideoInAnyBubble();
				
				UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
			}
			
			
			StopAnyAudioObject();
			
			if (ownerWindow() == null || ownerWindow().getMessageList().getMessagesView() == null ||
		    	ownerWindow().getMessageList().getMessagesView().getContext() == null)
			{
				return false;
			}
			
		    // play!
			videoInBubble_messageContainer = MessageContainer.this;
		    try {
	            String msg_uri = GetFileFullPathWorldReadable();
	            
	            MediaItem md = MediaItem.fromUri(Uri.parse(msg_uri));
	    		videoInBubble_exoPlayerWay_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
	    		videoInBubble_exoPlayerWay_exoPlayer.setMediaItem(md);
	    		videoInBubble_exoPlayerWay_exoPlayer.addListener(new Player.Listener() {
	    			@Override
	    			public void onPlaybackStateChanged(int playbackState)
	    			{
	    				Player.Listener.super.onPlaybackStateChanged(playbackState);
	    				
	    				if (playbackState == ExoPlayer.STATE_IDLE)
	    				{
	    					try {
	    		    			// STATE_IDLE with no player error is ignored; only a real error
	    		    			// tears the bubble down and hands the file to the system viewer.
	    		    			if (videoInBubble_exoPlayerWay_exoPlayer.getPlayerError() != null)
	    		    			{
	    		    				// we cannot play this for some reason.
	    		    				
	    		    				// revert all our effort and open the file in the system's viewer
	    		    				StopCurrentPlayingOfVideoInAnyBubble();
	    		    				
	    		    				String msg_uri = GetFileFullPathWorldReadable();
	    		    				Utils.OpenViewImageUI(MessageWindowsActivity.GetCurrentMessageWindowActivity().getActivity(), msg_uri);
	    		    			}
	    					} catch (Throwable e2) { }
	    				}
	    				else if (playbackState == ExoPlayer.STATE_ENDED)
	    				{
	    					StopCurrentPlayingOfVideoInAnyBubble(); // reset all stuff!
	    					
	    					UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
							
							ActivityQueue.GetInstance().PostToUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									try {
										if (mediaObjectEventListener_ != null)
										{
											mediaObjectEventListener_.OnMediaObjectPlayActionCompleted(MediaServerObjectElement.this);
										}
									}
									catch (Throwable e) { }
								}
							});
	    				}
	    			}
	    		});
	    		
	    		
	            int width = GetWidth();
	            int height = GetHeight();
	    		videoInBubble_textureView = new TextureView(ownerWindow().getMessageList().getMessagesView().getContext());
	    		videoInBubble_textureView.setVisibility(View.VISIBLE);
	    		// The view starts almost fully transparent; videoInBubble_textureView_ready is set
	    		// only when the first frame arrives in onSurfaceTextureUpdated.
	    		videoInBubble_textureView.setAlpha(0.000001f);
	    		
	    		videoInBubble_textureView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	    		
	            if (ownerWindow() != null && ownerWindow().getMessageList().getMessagesView() != null)
	            {
	    			// Climbs six parents up from the attached view and expects a FrameLayout
	    			// there; any other layout throws ClassCastException, which the outer catch
	    			// turns into a full reset of the bubble statics.
	    			FrameLayout the_nice_list_view = (FrameLayout) ownerWindow().getMessageList().getMessagesView().getParent().getParent().getParent().getParent().getParent().getParent();
	    			
	    			the_nice_list_view.addView(videoInBubble_textureView);
	            }
	    		
	    		// start playing once the surface is ready
	    		videoInBubble_textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
	    			@Override
	    			public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height)
	    			{
	    				// Another container may have taken over the bubble before the surface came
	    				// up; its player must not be attached to this surface.
	    				if (videoInBubble_messageContainer != MessageContainer.this) return; // not the same element now.
	    				
	    				try {
	    			        videoInBubble_exoPlayerWay_exoPlayer.setVideoSurface(new Surface(st));
	    			        videoInBubble_exoPlayerWay_exoPlayer.prepare();
	    			        videoInBubble_exoPlayerWay_exoPlayer.play();
	    				} catch (Throwable e2) {
	    					try {
	    						StopCurrentPlayingOfVideoInAnyBubble();
	    					} catch(Throwable e3) {	}
	    				}
	    			}
	    			@Override
	    			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height)
	    			{
	    				
	    			}
	    			@Override
	    			public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
	    			{
	    				try {
	    				    StopCurrentPlayingOfVideoInAnyBubble();
	    				}
	    				catch (Throwable e) { }
	    				
	    				return true;
	    			}
	    			@Override
	    			public void onSurfaceTextureUpdated(SurfaceTexture st)
	    			{
	    				videoInBubble_textureView_ready = true;
	    				
	    				UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
	    			}
	    		});
	    			
	            UpdateUIParentContainers(false, MediaServerObjectElement.this, 2);
		    }
		    catch (Throwable e)
		    {
				try {
			    	StopCurrentPlayingOfVideoInAnyBubble();
				}
				catch (Throwable e2) { }
				videoInBubble_mediaPlayer = null;
				videoInBubble_exoPlayerWay_exoPlayer = null;
				videoInBubble_messageContainer = null;
				
				videoInBubble_textureView = null;
				videoInBubble_textureView_ready = false;
			}
				
		    return true;
		}

        /**
         * With a null canvas this only measures and stores the bubble size in rectSize. With a
         * canvas it also draws the thumbnail or progress UI and the two text lines.
         */
        private final void CreateFileUIObjectThumbnail(Canvas canvas, Rect rectSize)
        {
            if (rectSize != null)
                rectSize.setEmpty();

            final int rightBorderSpacingPx = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(2);
            final int thumbnailRightSpacingPx = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(8);

            int result_width = MessageContainer.this.GetMaxLineWidth();

            // Thumbnail column size is the icon plus the oversize radius on both sides, e.g. icon
            // 40 px and radius 5 px give 50 px.
            final int MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS = mediaObjectIconSize_ + MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2;

            String
                fileSizeString = null
                , fileNameString = null
            ;

            int
                fileSizeMetricsSingle = 0
                , fileSizeMetricsDH = 0
                , fileNameMetricsSingle = 0
                , fileNameMetricsSingleDH = 0
                , fileNameMetricsDH = 0
                , L_tmpResult_height = 0
            ;

            // This fills the shared downloadUploadMediaProgressState_ field, and downStat is only
            // an alias for it, so it holds this element's state only until the next call.
            GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, this);

            DownloadUploadMediaProgressState
                downStat = downloadUploadMediaProgressState_;

            // -1: no transfer, 0: other request, 1: file download, 2: download error,
            // 3: uploading, 4: upload error, 5: paused
            int uploadOrDownloadStat = -1;
            int downloadUploadProgress = -1;

            // The order of this chain sets precedence. Another pending request beats a pause, a
            // pause beats an active download, and an active upload beats either error state.
            if (downStat.hasMediaObjectOtherRequest)
            {
                uploadOrDownloadStat = 0;
            }
            else if (downStat.hasMediaObjectFileRequestPaused || downStat.hasUploadingPaused)
            {
                uploadOrDownloadStat = 5;
            }
            else if (downStat.hasMediaObjectFileRequest)
            {
                uploadOrDownloadStat = 1;
            }
            else if (downStat.hasUploadingNow)
            {
                uploadOrDownloadStat = 3;
            }
            else if (downStat.hasUploadInErrorState)
            {
                uploadOrDownloadStat = 4;
            }
            else if (downStat.hasMediaObjectInErrorState)
            {
                uploadOrDownloadStat = 2;
            }

            // Upload figures are the default. They are replaced below by the media object's
            // download figures whenever a download request, a paused download or a download error
            // exists.
            long transferBytesAbsoluteProgress = uploadProgressBytes_;
            long transferBytesAbsoluteTotal = uploadProgressTotalBytes_;

            downloadUploadProgress = uploadProgress_;

            // With no media object there is no name or size text, so the height comes only from
            // the thumbnail and maxHeight_.
            if (mediaObject_ != null)
            {
                if (downStat.hasMediaObjectAnyRequest
                    || downStat.hasMediaObjectFileRequestPaused
                    || downStat.hasMediaObjectInErrorState)
                {
                    downloadUploadProgress = mediaObject_.downloadProgress_;
                    transferBytesAbsoluteProgress = mediaObject_.downloadProgressBytes_;
                    transferBytesAbsoluteTotal = mediaObject_.objectFileSize_;
                }

                try
                {
                    // A negative file size means no plain size text. A failure while formatting
                    // also leaves it null.
                    if (mediaObject_.objectFileSize_ >= 0)
                        fileSizeString = Utils.GetHumanReadableSizeString(mediaObject_.objectFileSize_);
                }
                catch (Throwable ignored) {}

                // Because && binds tighter than ||, the "total > 0" check only gates the download
                // and paused-download cases. Error and upload states always replace the plain size
                // with the progress label, even when the total is zero.
                if (
                    (downStat.hasMediaObjectFileRequest || downStat.hasMediaObjectFileRequestPaused)
                    && transferBytesAbsoluteTotal > 0
                    || downStat.hasMediaObjectInErrorState
                    || downStat.hasUploadingNow
                    || downStat.hasUploadingPaused
                    || downStat.hasUploadInErrorState
                    )
                {
                    int progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;

                    if (downStat.hasUploadingPaused
                        || downStat.hasMediaObjectFileRequestPaused)
                    {
                        // Servers at protocol version 12 or above support pausing. Older ones get
                        // the tap-to-retry wording.
                        if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
                            progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused;
                        else
                            progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
                    }
                    else if (downStat.hasMediaObjectInErrorState
                        || downStat.hasUploadInErrorState)
                        progressTemplateResourceId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;

                    // The template takes key/value pairs, so the array needs at least four slots.
                    // It is a field reused by every call, so all four entries are rewritten each
                    // time.
                    res_array_4_items[0] = "progress_size";
                    res_array_4_items[1] = Utils.GetHumanReadableSizeString(transferBytesAbsoluteProgress);
                    res_array_4_items[2] = "size";
                    res_array_4_items[3] = Utils.GetHumanReadableSizeString(transferBytesAbsoluteTotal);
                    fileSizeString = ResourcesStuff.GetInstance().GetString(progressTemplateResourceId, res_array_4_items);
                }

                if (fileSizeString != null && fontFileSize_ != null)
                {
                    int
                        fileSizeMetricsSingleHeight = 0
                        , fileSizeMetricsWidth = result_width - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - thumbnailRightSpacingPx
                    ;

                    try
                    {
                        // If ellipsizing throws, the untruncated string is kept and may overrun
                        // the width.
                        fileSizeString = TextUtils.ellipsize(fileSizeString, fontFileSize_, fileSizeMetricsWidth, TextUtils.TruncateAt.MIDDLE).toString();
                    }
                    catch (Throwable ignored) {}

                    // rectTmp1_ is a static scratch rect, so its value is only valid right after
                    // this call.
                    fontFileSize_.getTextBounds(fileSizeString, 0, fileSizeString.length(), rectTmp1_);

                    fileSizeMetricsSingle = rectTmp1_.width();

                    fileSizeMetricsSingleHeight = fontFileSize_.getHeight();

                    fileSizeMetricsDH = fileSizeMetricsSingleHeight;
                }

                if (mediaObject_.objectFileNameDisplay_ != null && fontFileName_ != null)
                {
                    int
                        fileNameHeight_ = 0
                        , fileNameMetricsWidth = result_width - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - thumbnailRightSpacingPx
                    ;

                    fileNameString = mediaObject_.objectFileNameDisplay_;

                    try
                    {
                        fileNameString = TextUtils.ellipsize(fileNameString, fontFileName_, fileNameMetricsWidth, TextUtils.TruncateAt.MIDDLE).toString();
                    }
                    catch (Throwable ignored) {}

                    fontFileName_.getTextBounds(fileNameString, 0, fileNameString.length(), rectTmp1_);

                    fileNameMetricsSingle = rectTmp1_.width();

                    fileNameHeight_ = fontFileName_.getHeight();
                    fileNameMetricsSingleDH = fileNameHeight_;

                    fileNameMetricsDH = fileNameHeight_;
                }
            }

            // Height is the largest of the thumbnail, the text block and maxHeight_. The 2 dp gap
            // counts only when both lines have width, e.g. max(50, 20 + 2 + 16) = 50 when
            // maxHeight_ is smaller.
            L_tmpResult_height = Math.max(
                Math.max(
                    MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS
                    , ((fileNameMetricsSingle > 0 && fileSizeMetricsSingle > 0) ? 1 : 0) * rightBorderSpacingPx
                    + fileNameMetricsDH
                    + fileSizeMetricsDH
                    )
                , maxHeight_
                );

            final int result_height = L_tmpResult_height;

            final boolean borderEffectNeedsDraw = downStat.hasAnyDownloadOrUploadState;

            // The size is set before the canvas check so measure-only calls still get a result.
            if (rectSize != null)
                rectSize.set(0, 0, result_width, result_height);

            if (canvas == null)
                return;

            final int imageBubbleColor = ResourcesStuff.GetInstance().IsThemeBlack() ?
                IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK
                :
                IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT
                ;

            final int
                themeAccentColor
                = ResourcesStuff.GetInstance().IsThemeBlack() ?
                ResourcesStuff.GetInstance().GetThemeAccentColor()
                :
                ResourcesStuff.GetInstance().GetThemeAccentColor()
                ;

            int font_fileName_color = AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;

            // Draw styles 2 and 6 take the outgoing (right bubble) colors, and every other style
            // takes the incoming ones.
            if (imageElementDrawStyle_ == 2
                || imageElementDrawStyle_ == 6
                )
                font_fileName_color = AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;

            if (ResourcesStuff.GetInstance().IsThemeBlack())
            {
                font_fileName_color
                    = imageElementDrawStyle_ == 2
                    || imageElementDrawStyle_ == 6
                    ?
                        AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK
                        : AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK
                    ;
            }
            else if (imageElementDrawStyle_ != 2
                && imageElementDrawStyle_ != 6)
            {
                if (fontFileName_ != null)
                    font_fileName_color = fontFileName_.getColor();
            }

            // paintThumbnail_ is static and shared, so the path effect and style are reset before
            // every use.
            paintThumbnail_.setPathEffect(null);
            paintThumbnail_.setStyle(Paint.Style.FILL);
            paintThumbnail_.setColor(font_fileName_color);

            int curLeftPixels = 0;

            boolean drawBitmap = false;
            // The thumbnail is drawn only when there is no transfer state. Otherwise the progress
            // UI takes its place.
            if (uploadOrDownloadStat == -1)
            {
                // draw media object thumbnail
                drawBitmap = true;
            }

            if (drawBitmap)
            {
                final float thumbnailRadius = MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS / 2f;
                // The background circle is centred vertically in the bubble and fills the
                // thumbnail column.
                canvas.drawCircle(thumbnailRadius, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS) / 2f + thumbnailRadius, thumbnailRadius, paintThumbnail_);

                final Bitmap img = GetPreparedImage();

                // The loading-spinner and error placeholders are compared by identity and never
                // drawn here. Only a real image is.
                if (img != null && img != IMAGE_LOADING_SPINNER && img != IMAGE_ERROR_ICON)
                {
                    rSrc_.set(0, 0, img.getWidth(), img.getHeight());
                    // The bitmap is drawn unscaled and centred, e.g. a 40 px image in a 50 px
                    // column starts at left 5.
                    rDst_.set(
                        (MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS - img.getWidth()) / 2
                        , (L_tmpResult_height - img.getHeight()) / 2
                        + 0
                        , 0, 0);

                    rDst_.set(rDst_.left, rDst_.top
                        , rDst_.left + img.getWidth()
                        , rDst_.top + img.getHeight());

                    canvas.drawBitmap(img, rSrc_, rDst_, paintThumbnail_);
                }
            } else if(uploadOrDownloadStat == 0){
                // For another pending request, the spinner's own transform is moved down to centre
                // it and then combined with the canvas matrix, so the rotation applies in local
                // space.
                SpinnerAnimationItem
                    sti = UpdateSpinnerAnimationItemFor(
                        true
                        , MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS
                        , this
                        );

                canvas.getMatrix(sti.canvasOriginalMatrix_);
                sti.spinnerAnimationTransformFinal_.postTranslate(curLeftPixels, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f );
                sti.spinnerAnimationTransformFinal_.postConcat(sti.canvasOriginalMatrix_);

                canvas.setMatrix(sti.spinnerAnimationTransformFinal_);

                DrawMediaDownloadUploadProgressUI(canvas, uploadOrDownloadStat, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, downloadUploadProgress, font_fileName_color);

                // The saved matrix must be restored, or the text drawn next would inherit the
                // spinner's rotation.
                canvas.setMatrix(sti.canvasOriginalMatrix_);
            }
            else
            {
                // Passing false lets the spinner state for this element be updated as inactive.
                // The translate is undone by the same amount afterwards.
                UpdateSpinnerAnimationItemFor(false, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, this);
                canvas.translate(0f, (L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f);

                DrawMediaDownloadUploadProgressUI(canvas, uploadOrDownloadStat, MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS, downloadUploadProgress, font_fileName_color);

                canvas.translate(0f, -(L_tmpResult_height - MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS)/2f);
            }

            curLeftPixels += MEDIA_BUBBLE_THUMBNAIL_SIZE_PART_OF_THIS + thumbnailRightSpacingPx;

            float curTop = 0;

            // This centres the text block vertically, e.g. (50 - (20 + 2 + 16)) / 2 = 6.
            curTop = (L_tmpResult_height - (fileNameMetricsDH + ((fileNameMetricsDH <= 0 ? 0 : 1) * rightBorderSpacingPx) + fileSizeMetricsDH)) / 2f;

            if (fontFileName_ != null && fileNameString != null)
            {
                // Baseline is the line top plus font height minus descent, so descenders stay
                // inside the line.
                canvas.drawText(fileNameString, curLeftPixels, curTop + fontFileName_.getHeight() - fontFileName_.descent(), fontFileName_);
                curTop += (fileNameMetricsSingleDH + rightBorderSpacingPx);
            }

            if (fontFileSize_ != null && fileSizeString != null)
                canvas.drawText(fileSizeString, curLeftPixels, curTop + fontFileSize_.getHeight() - fontFileSize_.descent(), fontFileSize_);
        }

        /**
         * Returns false unless this is object type 1 and this container owns the current video.
         * Otherwise it toggles ExoPlayer playback, returns true even when no player exists, and
         * requests a redraw.
         */
        public boolean CanPlayPauseVideoInBubble() {
            if (GetObjectType() != 1)
                return false;

            if (videoInBubble_messageContainer != MessageContainer.this)
                return false;

            try
                {
                if (videoInBubble_exoPlayerWay_exoPlayer != null)
                {
                    if (videoInBubble_exoPlayerWay_exoPlayer.isPlaying())
                        videoInBubble_exoPlayerWay_exoPlayer.pause();
                    else
                        videoInBubble_exoPlayerWay_exoPlayer.play();
                }
            } catch (Throwable ignored){}

            {
                UpdateUIParentContainers(false, this, 2);
            }

            return true;
        }

        /**
         * Video playback state is static, so at most one bubble plays at a time across all
         * containers. Nothing happens when neither player exists.
         */
        public void StopCurrentPlayingOfVideoInAnyBubble() {
            if (videoInBubble_mediaPlayer != null
                || videoInBubble_exoPlayerWay_exoPlayer != null
                ) {
                // Each stop and release is guarded on its own, so a failure in one does not skip
                // the remaining cleanup.
                videoInBubble_textureView_ready = false;

                videoInBubble_messageContainer = null;

                if (videoInBubble_mediaPlayer != null) {
                    try {
                        videoInBubble_mediaPlayer.stop();
                    } catch (Throwable ignored) {
                    }

                    try {
                        videoInBubble_mediaPlayer.release();
                    } catch (Throwable ignored) {
                    }

                    videoInBubble_mediaPlayer = null;
                }

                if (videoInBubble_exoPlayerWay_exoPlayer != null) {
                    try {
                        videoInBubble_exoPlayerWay_exoPlayer.stop();
                    } catch (Throwable ignored) {
                    }

                    try {
                        videoInBubble_exoPlayerWay_exoPlayer.release();
                    } catch (Throwable ignored) {
                    }

                    videoInBubble_exoPlayerWay_exoPlayer = null;
                }

                if (videoInBubble_textureView != null) {
                    if (videoInBubble_textureView.getParent() != null) {
                        final TextureView textureView_ = videoInBubble_textureView;

                        videoInBubble_textureView = null;

                        ((ViewGroup) textureView_.getParent()).removeView(textureView_);
                    }
                    videoInBubble_textureView = null;
                }

                UpdateUIParentContainers(false, this, 2);
            }
        }
		
		// Measures the audio bubble content into calculatedMaxWidth; when canvas is not null it also draws
		// the progress/play icon, the track line and the duration, size or progress label.
		final private void CreateSoundRecordObjectThumbnail(Canvas canvas, Rect calculatedMaxWidth, int thumbnailPadding, boolean hasCustomFortStyle)
		{
			if(calculatedMaxWidth != null)
			{
				//Marked as not valid
				calculatedMaxWidth.setEmpty();
			}
		
			int lightBubbleColor;
			FontPaint bubbleDurationFont;
			// Draw styles 2 and 6 use the right (outgoing) bubble colors
			if(ResourcesStuff.GetInstance().IsThemeBlack())
			{
				if(imageElementDrawStyle_ != 2 
						&& imageElementDrawStyle_ != 6)
				{
					lightBubbleColor = MessageContainer.AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK;
					bubbleDurationFont = MessageContainer.AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_DARK;
				}
				else
				{
					lightBubbleColor = MessageContainer.AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK;
					bubbleDurationFont = MessageContainer.AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_DARK;	
					bubbleDurationFont.setColor(ResourcesStuff.GetInstance().GetThemeAccentColor());
				}
			}
			else
			{
				if(imageElementDrawStyle_ != 2 
						&& imageElementDrawStyle_ != 6)
				{
					lightBubbleColor = MessageContainer.AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;
					bubbleDurationFont = MessageContainer.AUDIO_LEFT_BUBBLE_DURATION_FONT_THEME_LIGHT;	
	
					if(fontFileName_ != null)
					{
						lightBubbleColor = fontFileName_.getColor();
						
						if(imageElementCustomBackgroundColor_ != 0)
						{
							bubbleDurationFont.setColor(imageElementCustomBackgroundColor_);
						}
					}	
				}
				else
				{
					lightBubbleColor = MessageContainer.AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT;
					bubbleDurationFont = MessageContainer.AUDIO_RIGHT_BUBBLE_DURATION_FONT_THEME_LIGHT;	
					bubbleDurationFont.setColor(ResourcesStuff.GetInstance().GetThemeAccentColor());
				}
			}

			// A non-zero custom background color wins over every font color chosen above. The
			// color set here stays on the shared static font after this call.
			if(imageElementCustomBackgroundColor_ != 0)
			{
				bubbleDurationFont.setColor(imageElementCustomBackgroundColor_);
			}
			
	    	// The state is written into the one member instance and read back through mediaState_,
	    	// so it reflects this element only until the next call.
	    	MessageContainer.this.GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, this);
	    	DownloadUploadMediaProgressState mediaState_ = downloadUploadMediaProgressState_;
	    	
	    	String mediaStatusLabel;
	         
			// Durations of one hour or more use the "hh:mm:ss" pattern. The value is clamped to at
			// least 1000 ms, so a zero duration shows as 00:01. For example, 65000 ms becomes
			// "01:05".
			if(mediaObject_ != null && mediaObject_.mediaFileDuration_ >= DateUtils.HOUR_IN_MILLIS)
	    	{
	    		mediaStatusLabel = DateFormat.format("hh:mm:ss", Math.max(mediaObject_ != null?mediaObject_.mediaFileDuration_ : 0, 1 * 1000)).toString();
	    	}
	    	else
	    	{
	    		mediaStatusLabel = DateFormat.format("mm:ss", Math.max(mediaObject_ != null?mediaObject_.mediaFileDuration_ : 0, 1 * 1000)).toString();
	    	}
			
			// A missing media object or a negative duration shows "--:--". For a negative
			// duration, the file size below replaces this when the size is known.
			if(mediaObject_ == null || mediaObject_.mediaFileDuration_ < 0)
			{
				mediaStatusLabel = "--:--";
			}
			
			int lmediaUploadProgress_ = uploadProgress_;
			long lmediaUploadProgressBytes_ = uploadProgressBytes_;
		    long lmediaUploadProgressTotalBytes_ = uploadProgressTotalBytes_;

			if(mediaObject_ != null)
			{
				// While any download request, paused file request or error exists, the download
				// figures of the media object replace the upload figures.
				if(mediaState_.hasMediaObjectAnyRequest || mediaState_.hasMediaObjectFileRequestPaused || mediaState_.hasMediaObjectInErrorState)
				{
					// While downloading, the progress comes from the media object itself
                    lmediaUploadProgress_ = mediaObject_.downloadProgress_;
                    lmediaUploadProgressBytes_ = mediaObject_.downloadProgressBytes_;
                    lmediaUploadProgressTotalBytes_ = mediaObject_.objectFileSize_;
				}
			
				if(mediaObject_.mediaFileDuration_ < 0)
				{
					try
					{
						if(mediaObject_.objectFileSize_ >= 0)
						{
							mediaStatusLabel = Utils.GetHumanReadableSizeString(mediaObject_.objectFileSize_);
						}
					}
					catch(Throwable thr)
					{
					}
				}
			    // && binds tighter than ||, so the check for a positive total applies only to the
			    // active and paused file-request cases. Error and upload states show the progress
			    // label even when the total is zero.
			    if((mediaState_.hasMediaObjectFileRequest || mediaState_.hasMediaObjectFileRequestPaused) && lmediaUploadProgressTotalBytes_ > 0 
					|| mediaState_.hasMediaObjectInErrorState || mediaState_.hasUploadingNow || mediaState_.hasUploadingPaused || mediaState_.hasUploadInErrorState)
    			{
			    	int resTextId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;
			    	
    				if(mediaState_.hasUploadingPaused || mediaState_.hasMediaObjectFileRequestPaused)
    				{
    					// Paused transfers show "Paused" only when the server protocol version is
    					// 12 or higher. Older servers get the tap-to-retry text instead.
    					resTextId = 
    						TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12?
    						R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused
    						:R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
    				}
    				else if(mediaState_.hasMediaObjectInErrorState || mediaState_.hasUploadInErrorState)
    				{
    					resTextId = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;
    				}

					// The array is filled as placeholder-name/value pairs for GetString. It is
					// reused across calls, so all four slots are overwritten each time.
					res_array_4_items[0] = "progress_size";
					res_array_4_items[1] = Utils.GetHumanReadableSizeString(lmediaUploadProgressBytes_); 
					res_array_4_items[2] = "size";
					res_array_4_items[3] = Utils.GetHumanReadableSizeString(lmediaUploadProgressTotalBytes_);
					
					mediaStatusLabel = ResourcesStuff.GetInstance().GetString(resTextId, res_array_4_items);    
				} 
			}
			
			bubbleDurationFont.getTextBounds(mediaStatusLabel, 0, mediaStatusLabel.length(), rSrc_);
			
			float sideLeftPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
			float topLeftPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
			
			//Dimensions of rect
			float calculatedWidth = ((float) rSrc_.right - (float) rSrc_.left) + sideLeftPadding*2;
			float calculatedHeight = ((float) rSrc_.bottom - (float) rSrc_.top) + topLeftPadding*2;

			// The icon box is the icon size plus the oversize radius on both sides. For an icon
			// size of 40 and an oversize of 5, it is 50.
			int thumbnailWidth = mediaObjectIconSize_ + MessageContainer.MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2;
			int allowedRenderBuble = MessageContainer.this.GetMaxLineWidth()                                    
                    				 - (MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left + MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right)
                    				 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
			
			// The bubble is never narrower than two thumbnails plus the label plus the left and
			// right padding, even when the line width allows less.
			int finalWidthAvailableInBubble = Math.max(allowedRenderBuble, thumbnailWidth*2 + (int)calculatedWidth + (MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left + MessageContainer.AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right));
			
			if(calculatedMaxWidth != null)
			{
				// The height equals thumbnailWidth, so the measured box is as tall as the icon.
				calculatedMaxWidth.set(0, 0, finalWidthAvailableInBubble, thumbnailWidth);
			}
			
			// A null canvas means a measure-only pass. Nothing below runs, and paintThumbnail_ is
			// left unchanged.
			if(canvas == null)
			{
				return;
			}
			
			paintThumbnail_.setPathEffect(null);
			paintThumbnail_.setColor(lightBubbleColor);
			paintThumbnail_.setStyle(Paint.Style.STROKE);
			paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
			
			//Icon geometry
			float thumbnailSize = thumbnailWidth;
			float halfThumbnail = thumbnailSize / 2.0f;
			float iconExtra = thumbnailSize - thumbnailSize;
			float iconOffset = iconExtra / 2.0f;
			float centerY = halfThumbnail + iconOffset;
			
		    if(MessageContainer.layersToDraw_ == 0 || MessageContainer.layersToDraw_ == 2)   
			{
				// Icon state passed to DrawMediaDownloadUploadProgressUI
				int progressState;
    			// Order sets priority: any other request shows the spinner first, a paused state
    			// outranks an active file request, and an upload error outranks a media-object
    			// error.
    			if(mediaState_.hasMediaObjectOtherRequest)
				{
					progressState = 0;
				}
				else if(mediaState_.hasMediaObjectFileRequestPaused || mediaState_.hasUploadingPaused)
				{
					progressState = 5;
				}
				else if(mediaState_.hasMediaObjectFileRequest)
				{
					progressState = 1;
				}
				else if(mediaState_.hasUploadingNow)
				{
					progressState = 3;
				}
				else if(mediaState_.hasUploadInErrorState)
				{
					progressState = 4;
				}
				else if(mediaState_.hasMediaObjectInErrorState)
				{
					progressState = 2;
				}
				else
				{
					progressState = -1;
				}
				
				// When no transfer state applies, the idle icon is 7 for a custom font style and 6
				// otherwise.
				if(progressState == -1)
				{
					if(hasCustomFortStyle)
					{
						progressState = 7;
					}
					else
					{
						progressState = 6;
					}
				}
				
				int progressFillColor = MessageContainer.this.Get_DrawMediaDownloadUploadProgressUI_ColorUnfilled(lightBubbleColor);
				 
				paintThumbnail_.setPathEffect(null);     	
		    	if(progressState == -1)
				{
					paintThumbnail_.setColor(lightBubbleColor);
				}
		    	else
				{
		    		paintThumbnail_.setColor(progressFillColor);
				}
		    	paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
		    	paintThumbnail_.setStrokeCap(Paint.Cap.SQUARE);
		    	paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
				
				// The track line starts just right of the icon, past one stroke width, and runs to
				// the right edge of the bubble.
				canvas.drawLine(centerY + halfThumbnail + paintThumbnail_.getStrokeWidth(), centerY, finalWidthAvailableInBubble, centerY, paintThumbnail_);
			
				if(progressState == 0)
				{
					// Spinner state: the spinner matrix is composed with the canvas's current
					// matrix. The original matrix is restored after drawing, so later drawing is
					// not rotated.
					SpinnerAnimationItem p = MessageContainer.this.UpdateSpinnerAnimationItemFor(true, thumbnailWidth, this);
		        	canvas.getMatrix(p.canvasOriginalMatrix_);
		        	p.spinnerAnimationTransformFinal_.postTranslate(iconOffset, iconOffset);
		            p.spinnerAnimationTransformFinal_.postConcat(p.canvasOriginalMatrix_);
		            canvas.setMatrix(p.spinnerAnimationTransformFinal_);  
		            MessageContainer.this.DrawMediaDownloadUploadProgressUI(canvas, progressState, thumbnailSize, lmediaUploadProgress_, lightBubbleColor);	
		            //Restore Matrix
		            canvas.setMatrix(p.canvasOriginalMatrix_);
				}
	            else 
	            {
		        	MessageContainer.this.UpdateSpinnerAnimationItemFor(false, thumbnailWidth, this);
		        	canvas.translate(iconOffset, iconOffset);
	                MessageContainer.this.DrawMediaDownloadUploadProgressUI(canvas, progressState, thumbnailSize, lmediaUploadProgress_, lightBubbleColor);
	                canvas.translate(-iconExtra / 2.0f, -iconExtra / 2.0f);
	            }	
	    	
	    		paintThumbnail_.setPathEffect(null);
				paintThumbnail_.setColor(lightBubbleColor);
				paintThumbnail_.setStyle(Paint.Style.FILL_AND_STROKE);
				paintThumbnail_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f));
				
				// The label pill is right-aligned to the bubble and centred on the icon's vertical
				// centre. A corner radius of half its height gives round ends.
				rectFTmp_.set(finalWidthAvailableInBubble - calculatedWidth, centerY - calculatedHeight/2, finalWidthAvailableInBubble, centerY + calculatedHeight/2);
						
				canvas.drawRoundRect(rectFTmp_, calculatedHeight/2, calculatedHeight/2, paintThumbnail_);
							
				//Paint the label inside the rounded rect
				if(mediaStatusLabel != null && mediaStatusLabel.length()>0)
				{		
					// Baseline = pill top + top padding + font height - descent, which places the
					// text inside the pill.
					canvas.drawText(mediaStatusLabel, finalWidthAvailableInBubble - calculatedWidth + sideLeftPadding, centerY - calculatedHeight/2 + topLeftPadding + bubbleDurationFont.getHeight() - bubbleDurationFont.descent(), 
							bubbleDurationFont);
				}
			}
		}
		
		public final boolean HasDownloadedFileObject(boolean checkFile)
		{
	    	int objectType = GetObjectType();
			if(mediaObject_ == null)
			{
				return false;
			}
			
	    	// Thumbnail-style URLs (4, 5) and link elements (6) never count as having a downloaded
	    	// file.
	    	if(objectType == 4 
	    			|| objectType == 5
	    			|| objectType == 6)
			{
	    		return false;
			}
	    	else if(!checkFile)
	    	{
	    		// Without checkFile, only the recorded local URL is tested, not the disk.
	    		return mediaObject_.urlObjectLocal_ != null;	
	    	}
	    	
			boolean hasDownloadedFile_ = false; // result of "was the original file (mediaObject_->urlObjectLocal_) downloaded AND saved on disk?"
			try
			{
				hasDownloadedFile_ = mediaObject_ != null 
						&& mediaObject_.urlObjectLocal_ != null
						&& GetFileFullPath() != null
						&& Utils.IsFileExist(GetFileFullPath());
			}
			catch(Throwable thr)
			{
				
			}
            // if file is gone, but download URL is still active
			if(!hasDownloadedFile_ && mediaObject_.urlObjectLocal_ != null)
            {
				boolean hasAnyThumbnailNow_ = false;
				try
				{
                	if(mediaObject_.urlThumbnailLocal_ != null && Utils.IsFileExist(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_)))
                	{             
                		hasAnyThumbnailNow_ = true;
                		try
	                	{
                			// A cached thumbnail on disk gives state 5. It goes to the attached
                			// image element when one exists, otherwise to icon_.
                			state_ = 5;
                			if(imageElementImp_.GetAttachedUIElement() != null)
                        	{    	                		
                				imageElementImp_.UpdateImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false);
                        	}
                            else
                            {
                            	//Set new thumbnail/preview
                            	icon_.SetImage(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_), false, false);
                            }
	                	}
	                	catch(Throwable thr)
	                	{
	                	}
                	}
 	    		}
	    		catch(Throwable thr)
	    		{
	    			hasAnyThumbnailNow_ = false;
	    		}
            		
            	if(!hasAnyThumbnailNow_)
            	{
					// With no cached thumbnail, state 2 is used only when a remote thumbnail URL
					// exists. Otherwise state is 5.
					state_ = mediaObject_.urlThumbnail_ == null?5:2;
                }
                // remove local copy/record of *full-size* file
                mediaObject_.downloadProgress_ = 0;
                mediaObject_.downloadProgressBytes_ = 0;
                mediaObject_.urlObjectLocal_ = null;
                                
	    		try
	        	{
    				// Only image objects reset the auto-download progress flag, and only while the
    				// message entry is still reachable.
    				if(GetObjectType() == 0 && hasOwner())
    				{
    					ownerSetShowProgress(AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0);
    				}
	        	}
	        	catch(Throwable thr)
	    		{
	    			
	    		}
            }
      
		    return hasDownloadedFile_;
		}
		
		public final boolean IsObjectInLoadingErrorState()
		{
			boolean hasErrorState = false;
 			// States 3, 6, 8 and 10 are the error states. Every other value, including the initial
 			// 0, is not.
 			if(state_ == 3 
 					|| state_ == 6 
 					|| state_ == 8
 					|| state_ == 10)
			{
 				hasErrorState = true;
			}
  
			return hasErrorState;
		}
		
		public final String GetMimeType()  
		{
	    	if(mediaObject_ == null)
			{
				return null;
			}
    		
	    	return mediaObject_.mimeType_;		
		}
		
		public final String GetFileDisplayName()  
		{
			if(mediaObject_ == null)
			{
				return null;
			}
			return mediaObject_.objectFileNameDisplay_;
		}
		
		public final MediaServerDownloader.MediaObjectInfo GetMediaObjectInfo()
		{
			return mediaObject_;
		}
		
		/**
		 * Checks run in order and the first match wins. A link text element at cursor index 0 or 1
		 * gives 6 before the URL or MIME type is looked at.
		 */
		public final int GetObjectType() 
		{
			if(MessageContainer.this.GetCursor().GetElementsCount() >= 1 
					&& MessageContainer.this.GetCursor().GetElementAtIndex(0) instanceof URLLinkTextElement)
			{
				return 6;
			}
			else if(MessageContainer.this.GetCursor().GetElementsCount() >= 2 
					&& MessageContainer.this.GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement)
			{
				return 6;
			}
			
			// URL-style checks use urlOrig_ and apply even when mediaObject_ is null.
			if(MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(urlOrig_))
			{
				return 7;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle(urlOrig_))
			{
				return 7;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlThumbnailImageStyle(urlOrig_))
			{
				return 4;
			}
			else if(MediaServerDownloader.IsSpecialMediaUrlThumbnailVideoStyle(urlOrig_))
			{
				return 5;
			}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("image"))
			{	
				return 0;
			}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("audio"))
    		{
    			return 2;
    		}
	    	else if(mediaObject_ != null 
	    			&& mediaObject_.mimeType_ != null 
	    			&& mediaObject_.mimeType_.startsWith("video"))
    		{
    			return 1;
    		}
			else if(mediaObject_ != null 
					&& mediaObject_.objectFileNameDisplay_ != null 
					&& mediaObject_.objectFileNameDisplay_.endsWith(".webp"))
    		{
    			return 0;
    		} 
	    	else
			{
				// Anything unmatched, including a null mediaObject_, is type 3.
				return 3;
			}
		}
 
		public final boolean IsImageObjectForwarding()
		{
			// True only when the image element is attached to this element itself.
			return imageElementImp_.GetAttachedUIElement() == this;
		}
		
		public final boolean IsRequireExternalBubble()
		{
			int objectType = GetObjectType();
			
			// Audio (type 2) and forwarding images draw inside the message bubble; every other
			// object needs an external one.
			return !IsImageObjectForwarding() && objectType != 2;
		}
		public final void PerformNextPreparationAction(boolean autoContinue) {
			GetObjectType();
			if( state_ == 0 || state_ == 3) {
				// The state is set before the request so that a synchronous reply, which moves it
				// to 2, is still visible in the check below.
				state_ = 1;
				mediaDownloader_.RequestHeadInfo(urlOrig_, tenorGifSearchRequestRanks_, this);
				// the head info may already have been delivered synchronously
				if( state_ == 2 && autoContinue) {
					PerformNextPreparationAction(autoContinue);
				}
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
				return;
			}
			if( (state_ == 2 || state_ == 6) && mediaObject_ != null && mediaObject_.urlThumbnail_ != null) {
				state_ = 4;
				if( autoContinue) {
					// The file downloads by itself after the thumbnail only when continuing
					// automatically and the user already saw a correct thumbnail. A manual step
					// always clears this.
					autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = HasUserVisuallyThumbnailCorrectStateNow();
				} else {
					autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;
				}
				mediaDownloader_.RequestThumbnail(mediaObject_, this, true);
				// the thumbnail may already have been delivered synchronously
				if( state_ == 5 && autoContinue) {
					PerformNextPreparationAction(autoContinue);
				}
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
				return;
			}
			// Only state 2 takes this path. A thumbnail that will never arrive counts as received,
			// so the next call goes straight to the file request.
			if( state_ == 2 && mediaObject_ != null && mediaObject_.urlThumbnail_ == null) {
				// no thumbnail available, act as if an empty one was downloaded
				state_ = 5;
				OnResponseDownloadedThumbnail(mediaObject_, null);
				return;
			}
			if( state_ == 5 || state_ == 8) {
				// States 5 and 8 both lead to the file request. State 7 marks it as in flight.
				state_ = 7;
				if( autoContinue) {
					try {
						if( hasOwner()) {
							ownerSetShowProgress(true);
						}
					} catch( Throwable e) {
						// showing the progress is optional
					}
				}
				mediaDownloader_.RequestFile(mediaObject_, this, cacheImages_);
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
			}
		}
		public String GetInitialMediaUrl() { return urlOrig_; }
		public void UpdateInitialMediaUrl(String replacementOfArigURl) {
			String oldUrl = urlOrig_;
			urlOrig_ = replacementOfArigURl;
			if( mediaObject_ != null) {
				// The object URL follows the original only while the two still matched. A URL the
				// downloader replaced is kept.
				if( Utils.strEqual(oldUrl, mediaObject_.urlObject_)) {
					mediaObject_.urlObject_ = replacementOfArigURl;
				}
			}
		}
		public String GetFileFullPath() {
			GetObjectType();
			// With no local copy yet, the original URL is returned.
			if( mediaObject_ == null || mediaObject_.urlObjectLocal_ == null) {
				return urlOrig_;
			}
			String localUrl = mediaObject_.urlObjectLocal_;
			// a bare file name is resolved inside the image cache
			if( !localUrl.startsWith("/") && !localUrl.startsWith("file:/") && !localUrl.startsWith("content:/")
					&& !localUrl.startsWith("http:/") && !localUrl.startsWith("https:/")) {
				return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(localUrl);
			}
			return localUrl;
		}
		public String GetFileFullPathWorldReadable() {
			GetObjectType();
			if( mediaObject_ == null || mediaObject_.urlObjectLocal_ == null) {
				return urlOrig_;
			}
			String localUrl = mediaObject_.urlObjectLocal_;
			// a bare file name is resolved inside the image cache
			if( !localUrl.startsWith("/") && !localUrl.startsWith("file:/") && !localUrl.startsWith("content:/")
					&& !localUrl.startsWith("http:/") && !localUrl.startsWith("https:/")) {
				return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(localUrl);
			}
			return localUrl;
		}
		public ImageCache GetImageCacheForImage() {
			int objType = GetObjectType();
			if( IsImageObjectForwarding()) {
				if( objType == 0 ||
					objType == 7) {
						return imageElementImp_.GetImageCacheForImage();
				}
			}
			return null;
		}
			@Override
		protected int GetWidth() {
			if( HasZeroWidthFlags()) {
				return 0;
			}
			int mediaObjectTypeLocal = GetObjectType();
			if( IsImageObjectForwarding()) {
				return imageElementImp_.GetWidth();
			} else {
				if( mediaObjectTypeLocal == 6 ) {
					return 0;
				}
			}
			Bitmap outerImage = GetPreparedImage();
			if( imageElementDrawStyle_ == 4) {
				// The icon gets the oversize radius on both sides. For example, an icon size of 40
				// with a radius of 5 gives a width of 50.
				return mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
			}
			if( (outerImage == IMAGE_LOADING_SPINNER) || (outerImage == IMAGE_ERROR_ICON)) {
				int defaultVal = mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
				if( outerImage != null) {
					// A placeholder bitmap wider than the padded icon sets the width.
					defaultVal = Math.max(defaultVal, outerImage.getWidth());
				}
				return defaultVal;
			} else if (mediaObjectTypeLocal == 2) {
				// With a null first argument this only measures. Only rSrc_.right is used, so the
				// left padding is added separately.
				CreateSoundRecordObjectThumbnail(null, rSrc_, 0, false);
				return AUDIO_LEFT_BUBBLE_CONTENT_PADDING.left+AUDIO_LEFT_BUBBLE_CONTENT_PADDING.right+rSrc_.right;
			}
			CreateFileUIObjectThumbnail(null, rSrc_);
			return rSrc_.width();
		}
			@Override
		protected int GetHeight() {
			if( HasZeroWidthFlags()) {
				return 0;
			}
			int mediaObjectTypeLocal = GetObjectType();
			if( IsImageObjectForwarding()) {
				return imageElementImp_.GetHeight();
			} else {
				if( mediaObjectTypeLocal == 6 ) {
					return 0;
				}
			}
			Bitmap outerImage = GetPreparedImage();
			if( imageElementDrawStyle_ == 4) {
				// Unlike the width, the height in this style gets no oversize padding.
				return mediaObjectIconSize_;
			}
			if( (outerImage == IMAGE_LOADING_SPINNER) || (outerImage == IMAGE_ERROR_ICON)) {
				int defaultVal = mediaObjectIconSize_+(MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2);
				// only the spinner may enlarge the height
				if( outerImage == IMAGE_LOADING_SPINNER && outerImage != null) {
					defaultVal = Math.max(defaultVal, outerImage.getHeight());
				}
				return defaultVal;
			} else if (mediaObjectTypeLocal == 2) {
				CreateSoundRecordObjectThumbnail(null, rSrc_, 0, false);
				return AUDIO_LEFT_BUBBLE_CONTENT_PADDING.top+AUDIO_LEFT_BUBBLE_CONTENT_PADDING.bottom+rSrc_.bottom;
			}
			CreateFileUIObjectThumbnail(null, rSrc_);
			return rSrc_.height();
		}
			@Override
		protected void OnSetMaxLineWidth(int maxImageWidth) {
			imageElementImp_.OnSetMaxLineWidth(maxImageWidth);
		}

			/**
			 * Draws the media element for the current layer pass. Image forwarding, icon style,
			 * video, audio and file objects each take their own path.
			 */
			@Override
			protected void Draw(Canvas canvas)
			{
				final int objectTypeNoFile = GetObjectType();
				boolean imageDrawnAbove = false;
				if (IsImageObjectForwarding())
				{
					imageElementImp_.Draw(canvas);
					// Any Tenor URL, big or tiny, marks the object as Tenor and adds the label.
					boolean isTenorObj = mediaObject_!=null ? mediaObject_.urlTenorBigGif_ != null || mediaObject_.urlTenorTinyGif_ != null : false;
					if (isTenorObj)
					{
						// Tenor label in the bottom left corner of the image
						float x = ResourcesStuff.GetInstance().ConvertDipToPixel(10);
						float y = ResourcesStuff.GetInstance().ConvertDipToPixel(10);
						Drawable tenorDrawable = IMAGE_TENOR_LABEL;
						final int w = imageElementImp_.GetWidth();
						final int h = imageElementImp_.GetHeight();
						// The label is anchored 10 dp from the left and bottom edges of the image
						// element, measured upward from its bottom edge.
						y = h - y;
						tenorDrawable.setBounds((int)x,(int)(y - tenorDrawable.getIntrinsicHeight()),(int)(x+tenorDrawable.getIntrinsicWidth()),(int)y);
						tenorDrawable.draw(canvas);						
					}
					imageDrawnAbove = true;
				}
				Bitmap img = GetPreparedImage();
				// Style 4 draws only an icon-sized thumbnail. No bubble, play button or progress
				// UI is drawn for it.
				if (imageElementDrawStyle_ == 4)
				{
					if (img == IMAGE_LOADING_SPINNER || img == IMAGE_ERROR_ICON)
					{
						if (img == IMAGE_LOADING_SPINNER)
						{
							// The shared spinner animation is sampled only while it runs, and each
							// such draw requests another parent update. Otherwise the matrix is
							// reset and the spinner is drawn still.
							if (this.forcedStartingUIPreparations_ && spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded() && img == IMAGE_LOADING_SPINNER)
							{
								startedAnimationNewDrawFrame_ = false;
								UpdateUIParentContainers(false,20,this,2);
								long currentTime = AnimationUtils.currentAnimationTimeMillis();
								spinnerAnimation_.getTransformation(currentTime, spinnerAnimationTransform_);
							}
							else
							{
								spinnerAnimationMatrix_.reset(); 
							}
							spinnerAnimationTransformFinal_.set(spinnerAnimationMatrix_);
							// Centres the bitmap in the icon square with integer division: icon 48
							// and bitmap 32 give an offset of 8.
							spinnerAnimationTransformFinal_.postTranslate(lineCurrentFillWidth_+(imageElementIconSize_-img.getWidth())/2, y_+(imageElementIconSize_-img.getHeight())/2);
						}
						else
						{
							// IMAGE_ERROR_ICON
							spinnerAnimationTransformFinal_.reset();
						}
						// Layer 0 means draw every layer. Otherwise the spinner or error icon is
						// drawn only on layer 2.
						if (layersToDraw_==0 || layersToDraw_==2)
							canvas.drawBitmap(img, spinnerAnimationTransformFinal_, paintImageTransform_);
					}
					else
					{
						float maxSize = (float)(mediaObjectIconSize_);
						if (img!=null)
						{
							float scaleW = maxSize / img.getWidth();
							float scaleH = maxSize / img.getHeight();
							// The larger ratio is used, so the shorter side reaches maxSize, and
							// the scale is never below 1, so images are never shrunk. For example,
							// maxSize 64 and a 32x16 image give scales 2 and 4, so the image is
							// drawn at 128x64.
							float scale = Math.max(1.0f, Math.max(scaleW,scaleH));
							rDst_.set(
										lineCurrentFillWidth_,
										y_,
										lineCurrentFillWidth_+(int)(img.getWidth()*scale),
										y_+(int)(img.getHeight()*scale));
							// Drawn only on this element's preferred layer, unless all layers are
							// being drawn.
							if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw())
								canvas.drawBitmap(img, null, rDst_, paintImageTransform_);
						}
					}
				}
				else
				{
					// Refreshes the shared state object for this element before it is read below.
					GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_,this);
					final DownloadUploadMediaProgressState downloadUploadMediaProgressState = downloadUploadMediaProgressState_;
					// These object types are drawn as images in a bubble when forwarding to the
					// image element.
					if (IsImageObjectForwarding() && 
							(objectTypeNoFile==1 ||
						     objectTypeNoFile==5 ||
						     objectTypeNoFile==4 ||
						     objectTypeNoFile==7 ||
						     objectTypeNoFile==0))
					{
					    if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw())
                        {
                            final int w = GetWidth();
                            final int h = GetHeight();
                            rSrc_.set(0, 0, w, h);
                            rDst_.set(0, 0, w, h);
                            // If the image element has data it was already drawn at the top of
                            // this method. Otherwise the prepared bitmap is stretched to the
                            // element's full size.
                            if (imageElementImp_.icon_.HasImageData()) {
                                // already drawn above
                                if (!imageDrawnAbove)
                                    imageElementImp_.Draw(canvas);
                            } else {
                                if (img != null) {
                                    rSrc_.set(0, 0, img.getWidth(), img.getHeight());
                                    canvas.drawBitmap(img, rSrc_, rDst_, null);
                                }
                            }

                            // video playing inside the bubble, clipped to the bubble shape
                            if (videoInBubble_textureView != null && videoInBubble_messageContainer == MessageContainer.this && videoInBubble_textureView_ready) {
                                // Save and restore bracket the clip so it does not leak into later
                                // drawing. If building the path or clipping throws, the video is
                                // still drawn, unclipped, and restore still runs.
                                canvas.save();
                                try {
                                    // Styles 2 and 6 draw a right bubble. Styles 5 and 6 draw it
                                    // without an arrow. The same rules are used for the audio
                                    // bubble below.
                                    boolean leftBubble = imageElementDrawStyle_ != 2 && imageElementDrawStyle_ != 6;
                                    boolean useArrow = imageElementDrawStyle_ != 5 && imageElementDrawStyle_ != 6;
                                    if (leftBubble)
                                        MessageEntry.DrawLeftBubble(null, -1, 0, 0, w, h, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                    else
                                        MessageEntry.DrawRightBubble(null, -1, 0, 0, w, h, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);

                                    canvas.clipPath(bubblePath_);
                                } catch (Throwable e) {
                                }
                                videoInBubble_textureView.draw(canvas);
                                canvas.restore();
                            }
                            {
                                float paddingFromRight = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
                                // The play button shows only when there is no spinner, the upload
                                // is complete, and no download or upload is in progress. Type 5
                                // always gets it. Type 1 gets it unless this container's in-bubble
                                // video is playing.
                                if (img != IMAGE_LOADING_SPINNER && (uploadProgress_ >= 100 || uploadProgressBytes_ >= uploadProgressTotalBytes_) && !downloadUploadMediaProgressState.hasAnyDownloadOrUploadState && (objectTypeNoFile == 1 && (videoInBubble_messageContainer != MessageContainer.this || videoInBubble_mediaPlayer != null && !videoInBubble_mediaPlayer.isPlaying() || videoInBubble_exoPlayerWay_exoPlayer != null && !videoInBubble_exoPlayerWay_exoPlayer.isPlaying()) || objectTypeNoFile == 5))
                                {
                                    // show play button
                                    float buttonRadius = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(50.0f);
                                    float buttonRadiusHalf = buttonRadius / 2;
                                    // Centres the button in the area left of the right padding.
                                    // Styles 1 and 5 shift it into the area right of the padding.
                                    // For example, w = 400 and padding 30 give x = 185, or 215 for
                                    // those styles.
                                    float x = (float) (w - paddingFromRight) / 2;
                                    if (imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5)
                                        x += paddingFromRight;
                                    float y = h / 2;
                                    UpdateSpinnerAnimationItemFor(false, (int) buttonRadius, this);
                                    // The progress UI is drawn at the origin, so the canvas is
                                    // moved to the button's top-left corner. The translate is
                                    // undone right after, leaving the canvas as the caller passed
                                    // it.
                                    canvas.translate(x - buttonRadiusHalf, y - buttonRadiusHalf);
                                    DrawMediaDownloadUploadProgressUI(canvas, 8, buttonRadius, 100, -1);
                                    canvas.translate(-(x - buttonRadiusHalf), -(y - buttonRadiusHalf));
                                }
                            }
                        }
					}
					else if (objectTypeNoFile==2)
					{
					    if (layersToDraw_==0 || layersToDraw_==2)
                        {
                        	// draw audio bubble with progress if playing!
                            float playPercent = 0;
                            boolean isPlaying = false;
                            try
                            {
                                if (sharedMediaPlayer_ != null && sharedCurrentPlayingElm_ == this) {
                                    int currentPosition = sharedMediaPlayer_.getCurrentPosition();
                                    long currentTimestamp = System.currentTimeMillis();
                                    // Seeds the timestamp on first use so the first elapsed-time
                                    // step is 0 and not the whole epoch.
                                    if (this.audioFilePlayingLastPositionTimestampHack_ <= 0)
                                        this.audioFilePlayingLastPositionTimestampHack_ = currentTimestamp;
                                    if (sharedMediaPlayer_.isPlaying()) {
                                        // While playing, a reported position that has not moved
                                        // past the last one is advanced by the wall-clock time
                                        // since the previous draw. For example, last 2000 ms,
                                        // reported 2000 ms and 40 ms since the last frame gives
                                        // 2040 ms, so the fill keeps moving between coarse player
                                        // updates.
                                        if (currentPosition <= this.audioFilePlayingLastPositionHack_)
                                            currentPosition = this.audioFilePlayingLastPositionHack_;
                                        if (currentPosition == this.audioFilePlayingLastPositionHack_) {
                                            currentPosition += currentTimestamp - this.audioFilePlayingLastPositionTimestampHack_;
                                        }
                                        this.audioFilePlayingLastPositionTimestampHack_ = currentTimestamp;
                                        this.audioFilePlayingLastPositionHack_ = currentPosition;
                                    }
                                    // Integer division, so the percent is truncated: 4500 ms
                                    // played of 9000 ms gives 450000 / 9000 = 50. If the duration
                                    // is 0 the division throws, the catch below swallows it, and
                                    // the fill stays at 0 with isPlaying false.
                                    playPercent = currentPosition * 100 / sharedMediaPlayer_.getDuration();
                                    playPercent = Math.min(100, Math.max(playPercent, 0));
                                    // The fill never moves backwards while playing. When paused it
                                    // keeps the last stored value instead of the reported
                                    // position.
                                    if (sharedMediaPlayer_.isPlaying()) {
                                        playPercent = playPercent < audioFilePlayingFillValue_ ? audioFilePlayingFillValue_ : playPercent;
                                        audioFilePlayingFillValue_ = playPercent;
                                    } else {
                                        playPercent = audioFilePlayingFillValue_;
                                    }
                                    isPlaying = sharedMediaPlayer_.isPlaying();
                                }
                            }
                            catch (Throwable e)
                            {
                            }

                            int width = GetWidth();
                            int height = GetHeight();
                            boolean leftBubble = imageElementDrawStyle_ != 2 && imageElementDrawStyle_ != 6;
                            boolean useArrow = imageElementDrawStyle_ != 5 && imageElementDrawStyle_ != 6;
                            int leftBubbleColor = -1;
                            int rightBubbleColor = -1;
                            int leftBubblePlayProgressBackColor = -1;
                            int rightBubblePlayProgressBackColor = -1;
                            int leftBubbleUploadProgressColor = -1;
                            int rightBubbleUploadProgressColor = -1;
                            if (ResourcesStuff.GetInstance().IsThemeBlack()) {
                                leftBubbleColor = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
                                rightBubbleColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
                                leftBubblePlayProgressBackColor = AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK;
                                rightBubblePlayProgressBackColor = AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_DARK;
                                leftBubbleUploadProgressColor = leftBubbleColor;
                                rightBubbleUploadProgressColor = rightBubbleColor;
                            } else {
                                leftBubbleColor = IMAGE_BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
                                rightBubbleColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
                                leftBubblePlayProgressBackColor = AUDIO_LEFT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT;
                                rightBubblePlayProgressBackColor = AUDIO_RIGHT_BUBBLE_PROGRESS_BACK_COLOR_THEME_LIGHT;
                                leftBubbleUploadProgressColor = leftBubbleColor;
                                rightBubbleUploadProgressColor = rightBubbleColor;
                                // The custom colours apply only in the light theme. The right
                                // bubble's play-progress colour keeps its theme value.
                                if (imageElementCustomBackgroundColor_ != 0) {
                                    leftBubbleColor =
                                    rightBubbleColor = imageElementCustomBackgroundColor_;
                                    leftBubblePlayProgressBackColor = imageElementCustomBackgroundDarkerColor_;
                                    leftBubbleUploadProgressColor =
                                    rightBubbleUploadProgressColor = imageElementCustomUploadProgressBackgroundColor_;
                                }
                            }
                            Rect padding = null;
                            if (leftBubble) {
                                padding = AUDIO_LEFT_BUBBLE_CONTENT_PADDING;
                                MessageEntry.DrawLeftBubble(canvas, leftBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                            } else {
                                padding = AUDIO_RIGHT_BUBBLE_CONTENT_PADDING;
                                MessageEntry.DrawRightBubble(canvas, rightBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                            }
                            // Upload progress replaces playback progress while an upload is
                            // running or paused.
                            if (IsUploadingMedia() || IsUploadingMediaPaused()) {
                                // while uploading the fill shows the upload progress
                                playPercent = uploadProgress_;
                            }
                            // The progress fill is composed off-screen. The bitmap is cleared to
                            // transparent with SRC, the bubble shape is drawn, and then the SRC_IN
                            // rectangle keeps only the pixels inside that shape. The result is
                            // drawn over the bubble already on the canvas.
                            if (playPercent > 0 && playPercent <= 100) {
                                // Created once from the display width and the height of the first
                                // element that reaches here, then reused by every element. Only
                                // its top-left width by height area is copied out.
                                if (audioBubbleBmpCache_ == null) {
                                    audioBubbleBmpCache_ = Utils.CreateBitmapOptimal(Utils.GetDisplayWidth(), GetHeight() + 10, Bitmap.Config.ARGB_8888);
                                    audioBubbleBmpCacheCanvas_ = new Canvas(audioBubbleBmpCache_);
                                }
                                // The paint is shared, so its transfer mode is reset to SRC_OVER
                                // before and after the SRC_IN step. Otherwise a later draw would
                                // inherit SRC_IN.
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcOver_);
                                audioBubbleBmpCacheCanvas_.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
                                if (leftBubble) {
                                    padding = AUDIO_LEFT_BUBBLE_CONTENT_PADDING;
                                    MessageEntry.DrawLeftBubble(audioBubbleBmpCacheCanvas_, leftBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                } else {
                                    padding = AUDIO_RIGHT_BUBBLE_CONTENT_PADDING;
                                    MessageEntry.DrawRightBubble(audioBubbleBmpCacheCanvas_, rightBubbleColor, 0, 0, width, height, useArrow, bubblePath_, rectFTmp_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
                                }

                                // fill the progress part of the bubble shape only
                                if (IsUploadingMedia() || IsUploadingMediaPaused()) {
                                    paint_audioBubbleBmpCache_.setColor(leftBubble ? leftBubbleUploadProgressColor : rightBubbleUploadProgressColor);
                                } else {
                                    paint_audioBubbleBmpCache_.setColor(leftBubble ? leftBubblePlayProgressBackColor : rightBubblePlayProgressBackColor);
                                }
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcIn_);
                                // Fill width is proportional to the percent: a 300 px bubble at 50
                                // gives a 150 px fill.
                                audioBubbleBmpCacheCanvas_.drawRect(0, 0, width * playPercent / 100, height, paint_audioBubbleBmpCache_);
                                paint_audioBubbleBmpCache_.setXfermode(xferSrcOver_);

                                rectTmp1_.set(0, 0, width, height);
                                rectTmp2_.set(0, 0, width, height);
                                canvas.drawBitmap(audioBubbleBmpCache_, rectTmp1_, rectTmp2_, paint_audioBubbleBmpCache_);
                            }
                            // Both bubble branches set padding, so it is never null here. The
                            // translation is undone after the thumbnail is drawn.
                            canvas.translate(padding.left, padding.top);
                            CreateSoundRecordObjectThumbnail(canvas, null, (int) playPercent, isPlaying);
                            canvas.translate(-padding.left, -padding.top);
                            // While a shared player exists, every draw requests another parent
                            // update so the fill keeps advancing.
                            if (sharedMediaPlayer_ != null) {
                                startedAnimationNewDrawFrame_ = false;
                                UpdateUIParentContainers(false, 20, this, 2);
                            }
                        }
					}
					else
					{
						// The generic file thumbnail is drawn only when this is the only element
						// in the cursor.
						if (!IsImageObjectForwarding() && GetCursor().GetElementsCount()==1)
						{
                            if (layersToDraw_==0 || layersToDraw_==GetPreferredLayerToDraw()) {
                                CreateFileUIObjectThumbnail(canvas, rSrc_);
                            }
						}
					}
				}
			}

		protected Bitmap GetPreparedImage() {
			// States 0, 1, 4 and 7 keep the spinner. States 3, 6, 8 and 10 show no image and stop
			// it. Any other state stops it and builds the thumbnail.
			if ( state_ == 0 || state_ == 1 || state_ == 4 || state_ == 7 ) {
				RegisterForSpinnerAnimation(this);
				return null;
			} else if ( state_ == 3 || state_ == 6 || state_ == 8 || state_ == 10 ) {
				UnregisterFromSpinnerAnimation(this);
				return null;
			} else {
				UnregisterFromSpinnerAnimation(this);
			}
			// Side equals icon size plus twice the oversize radius minus 7dp. If 5sp is 10 px and
			// 7dp is 14 px, a 48 px icon gives 48 + 20 - 14 = 54 px.
			int targetSize = mediaObjectIconSize_ + MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH*2 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7);
			Bitmap iconPrepared = icon_.GetImage(targetSize, targetSize, targetSize/2, true, true);
			// The 10x10 IMAGE_ERROR_ICON falls inside this test, so an image at most 10 px on
			// either side is replaced by the default thumb.
			if ( iconPrepared == null || iconPrepared.getWidth() <= 10 || iconPrepared.getHeight() <= 10 ) {
				return IMAGE_DEFAULT_FILE_THUMB;
			} else {
				return iconPrepared;
			}
		}

		public void SetFileDescriptionUI() {
			GetCursor().RecalculateAtIndex(0);
		}
		
		public boolean SetUpSpecialMediaUrlUrlUIStyle() {
			/* removes first N elements and setup URL processing for one line to render */
			if ( GetCursor().GetElementsCount() >= 2 &&  GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement ) {
				return false;
			}
			// Keeps the first element only when it is a MediaServerObjectElement.
			GetCursor().RemoveElements((GetCursor().GetElementsCount() > 0) && (GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)?(1):(0), -1);
			GetCursor().Move(1, 1, false, true, true, true);
			// Derived once, only when fontFileName_ exists, by adding style bit 4. Otherwise the
			// URL is drawn with a null fontUrl_.
			if ( fontUrl_ == null && fontFileName_ != null ) {
				fontUrl_ = fontFileName_.derive(fontFileName_.getFontStyle() | 4);
				fontUrl_.setShadowLayer(fontFileName_);
			}
			// Detached so the image element stops reporting into this element once it shows text.
			imageElementImp_.SetAttachedUIElement(null);
			InsertURLLinkString(urlOrig_, fontUrl_, fontFileName_, 0, false, false, urlOrig_, true);
			return true;
		}
		
		public boolean SetUpSpecialMediaUrlImageUIStyle() {
			/* removes first N elements and setup image icon UI for prepared images */
			if ( GetCursor().GetElementsCount() >= 2 && GetCursor().GetElementAtIndex(1) instanceof URLLinkTextElement ) {
				// Undoes the URL style by keeping only the first element; returns false when that
				// style is not active.
				GetCursor().RemoveElements(1, GetCursor().GetElementsCount() - 1);
				imageElementImp_.SetAttachedUIElement(this);
				return true;
			}
			return false;
		}

		public void OnResponseHeadInfo(final MediaServerDownloader.MediaObjectInfo obj) {
			// Runs at once on the calling thread; only the listener callback is posted to the UI
			// thread.
			new Runnable() {
				public void run() {
					state_ = 2;
					mediaObject_ = obj;
					int type = GetObjectType();
					// urlOrig_ is replaced before the callback is posted, so the listener receives
					// the resolved GIF url.
					if ( type == 7 && MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(urlOrig_) ) {
						/* search request resolved to the actual GIF url */
						urlOrig_ = mediaObject_.urlObject_;
						ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
							public void run() {
								try {
									if ( mediaObjectEventListener_ != null ) {
										mediaObjectEventListener_.OnMediaObjectSearchGifRequestResolved(MediaServerObjectElement.this, urlOrig_);
									}
								} catch (Throwable t) { }
							}
						});
					}
					if ( (type == 0 || type == 1) && mediaObject_.urlThumbnail_ != null ) {
						// A size of 5 * 1024 * 1024 = 5,242,880 bytes or more, or a size of zero
						// or below, shows only the URL. The exception is a general media URL.
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 1 ) {
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							SetFileDescriptionUI();
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 2 ) {
						if ( (mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5 * (1024*1024)) || MediaServerDownloader.IsGeneralTrillianMediaUrl(urlOrig_, medium_) ) {
							PerformNextPreparationAction(false);
						} else {
							state_ = 9;
							SetUpSpecialMediaUrlUrlUIStyle();
						}
					} else if ( type == 7 && (obj.urlObjectLocal_ != null || obj.urlTenorTinyGifLocal_ != null || obj.urlTenorBigGifLocal_ != null || obj.urlTenorBigGifWidth_ > 0 || obj.urlTenorTinyGifWidth_ > 0) ) {
						// Prefers the local object, then the big GIF, then the tiny GIF.
						String fitImageUrl = ((obj.urlObjectLocal_ == null) && (obj.urlTenorBigGifLocal_ != null))?(obj.urlTenorBigGifLocal_):((obj.urlObjectLocal_ == null) && (obj.urlTenorTinyGifLocal_ != null))?(obj.urlTenorTinyGifLocal_):(obj.urlObjectLocal_);
						SetUpPredefinedElementSize();
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
						if ( fitImageUrl != null ) {
							imageElementImp_.UpdateImage(fitImageUrl, false);
						} else {
							// not in the cache yet: fetched as the other pictures are (thumbnail step, then the file)
							PerformNextPreparationAction(false);
						}
					} else if ( type == 3 && MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle(urlOrig_) ) {
						state_ = 9;
						SetUpSpecialMediaUrlUrlUIStyle();
					} else {
						SetFileDescriptionUI();
						PerformNextPreparationAction(false);
					}
					// Parent containers are refreshed after every branch.
					UpdateUIParentContainers(true, MediaServerObjectElement.this, 2);
				}
			}.run();
		}
		
		private void SetBestThumbnail() {
			try {
				boolean setDefaultThumb = true;
				if ( mediaObject_.urlThumbnailLocal_ != null ) {
					Rect thumbnailImageSize = new Rect();
					Utils.GetImageSize(Utils.FileContentRead(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObject_.urlThumbnailLocal_)), thumbnailImageSize);
					// Unlike GetPreparedImage, one side above 10 px is enough to keep the
					// thumbnail.
					if ( thumbnailImageSize.right > 10 || thumbnailImageSize.bottom > 10 ) {
						setDefaultThumb = false;
					}
				}
				if ( setDefaultThumb ) {
					// Uses the downloaded file when present, otherwise only the display file name.
					icon_.SetImage(MediaServerDownloader.GetSystemFileIconForFile((mediaObject_.urlObjectLocal_ != null)?(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(mediaObject_.urlObjectLocal_)):(mediaObject_.objectFileNameDisplay_)), false, false);
				}
			} catch (Throwable t) { }
		}

		public void OnResponseDownloadedFileObject(final MediaServerDownloader.MediaObjectInfo info, byte[] infoExtended) {
			try {
				// The whole block needs API 8. The video frame branch also needs API 10.
				if ( Build.VERSION.SDK_INT >= 8 ) {
					int type = GetObjectType();
					if ( type == 0 ) {
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
						imageElementImp_.UpdateImage(info.urlObjectLocal_, false);
					} else if ( type == 7 ) {
						if ( info.urlObjectLocal_ != null || info.urlTenorTinyGifLocal_ != null || info.urlTenorBigGifLocal_ != null ) {
							String fitImageUrl = ((info.urlObjectLocal_ == null) && (info.urlTenorBigGifLocal_ != null))?(info.urlTenorBigGifLocal_):((info.urlObjectLocal_ == null) && (info.urlTenorTinyGifLocal_ != null))?(info.urlTenorTinyGifLocal_):(info.urlObjectLocal_);
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							if ( fitImageUrl != null ) {
								imageElementImp_.UpdateImage(fitImageUrl, false);
								// A failed decode is detected by identity with IMAGE_ERROR_ICON.
								// The element then falls back to the plain URL line.
								if ( imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON ) {
									SetUpSpecialMediaUrlUrlUIStyle();
									UpdateUIParentContainers(true, MediaServerObjectElement.this, 0);
								}
							}
						}
					} else if ( type == 1 && info.urlObjectLocal_ != null && !imageElementImp_.HasDownloadedImageObject(true) && Build.VERSION.SDK_INT >= 10 ) {
						/* try take thumb from downloaded video file in API 10+ */
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						FileDescriptor fd = null;
						ParcelFileDescriptor fdp = null;
						if ( info.urlObjectLocal_.startsWith("content://") ) {
							fdp = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(info.urlObjectLocal_), "r");
							fd = fdp.getFileDescriptor();
						} else {
							String fullPathLocalised = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(info.urlObjectLocal_);
							fdp = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(fullPathLocalised), "r");
							fd = fdp.getFileDescriptor();
						}
						try {
							mmr.setDataSource(fd);
						} catch (RuntimeException t) {
							try {
								mmr.release();
							} catch (Throwable t2) { }
							if ( fdp != null ) {
								try {
									fdp.close();
								} catch (Throwable t2) { }
							}
							throw t;
						}
						Bitmap bmpFrame = null, bmpFinalThumb = null;
						try {
							bmpFrame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						} catch (Throwable t) { }
						try {
							// Released and closed even when no frame could be read.
							mmr.release();
						} catch (Throwable t) { }
						if ( fdp != null ) {
							try {
								fdp.close();
							} catch (Throwable t) { }
						}
						try {
							// On a resize failure the original frame is kept as the thumbnail.
							bmpFinalThumb = Utils.CreateResizedBitmap(bmpFrame, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(), false, null);
						} catch (Throwable t) {
							bmpFinalThumb = bmpFrame;
						}
						byte[] bmpBytesJPEG = null;
						try {
							bmpBytesJPEG = Utils.EncodeBitmap(bmpFinalThumb, Utils.IMAGE_FORMAT_JPEG);
						} catch ( Throwable t) { }
						try {
							// Only the JPEG bytes are kept, so both bitmaps are recycled.
							bmpFinalThumb.recycle();
						} catch (Throwable t) { }
						// If resizing failed, both names hold the same bitmap, so it is recycled
						// only once.
						if ( bmpFinalThumb != bmpFrame ) {
							try {
								bmpFrame.recycle();
							} catch (Throwable t) { }
						}
						// If encoding failed, no image is set.
						if ( bmpBytesJPEG != null ) {
							SetUpSpecialMediaUrlImageUIStyle();
							imageElementImp_.SetAttachedUIElement(MediaServerObjectElement.this);
							imageElementImp_.UpdateImage(bmpBytesJPEG, 0, (bmpBytesJPEG != null)?(bmpBytesJPEG.length):(0));
						}
					}
				}
			} catch (Throwable t) { }
			state_ = 9;
			final int type = GetObjectType();
			if ( type == 3 ) {
				SetBestThumbnail();
			}
			new Runnable() {
				public void run() {
					if ( type != 3 && type != 6 && (type == 2 || IsImageObjectForwarding()) ) {
						// Trimming happens only when more than one element exists.
						if ( GetCursor().GetElementsCount() >= 2 ) {
							GetCursor().RemoveElements((GetCursor().GetElementsCount() > 0) && (GetCursor().GetElementAtIndex(0) instanceof MediaServerObjectElement)?(1):(0), -1);
						}
					}
					UpdateUIParentContainers(true, MediaServerObjectElement.this, 2);
					
					// Listener errors are swallowed so they cannot break the UI queue.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
						public void run() {
							try {
								if ( mediaObjectEventListener_ != null ) {
									mediaObjectEventListener_.OnMediaObjectFileDownloaded(MediaServerObjectElement.this);
								}
							} catch (Throwable t) { }
						}
					});

				}
			}.run();
		}

		@Override
		protected int GetPreferredLayerToDraw()
		{
			return 2;
		}

		@Override
		public void OnError( final MediaServerDownloader.MediaObjectInfo mi, final MediaServerDownloader.ERR_Status_Code code )
		{
			boolean probalyMediaServerUrlWerentyh = false;
			// A missing file in state 1 drops the media object and moves to 10, so the 1→3 step
			// below no longer applies; only the special-URL check can still change it.
			if( state_ == 1 && code == MediaServerDownloader.ERR_Status_Code.ERR_Server_FileNotFound ) {
				mediaObject_ = null;
				state_ = 10;
			}
			// Failures map 1→3, 4→6 and 7→8; any other state, including 10, stays as it is.
			if ( state_ == 1 )
				state_ = 3;
			else if ( state_ == 4 )
				state_ = 6;
			else if ( state_ == 7 )
				state_ = 8;
			// An auth token failure on an "ASTRA" media URL whose host is unknown or is not our
			// media server, while the connection test still passes, is handled like a special URL.
			if( code == MediaServerDownloader.ERR_Status_Code.ERR_Auth_Token_Request_fail && urlOrig_ != null && MediaServerDownloader.IsGeneralTrillianMediaUrl( urlOrig_, "ASTRA" ) )
			{
				Utils.DNSSRVRecord dns = MediaServerDownloader.GetTrillianMediaUrlServerInfo( urlOrig_, null );
				if( ( dns == null || ! dns.isOurMediaServer ) && NetworkCommunicator.TestConnectionToOctopus() == true )
					probalyMediaServerUrlWerentyh = true;
			}
			// State 9 with the URL style wins over every state set above, 10 included.
			if( MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) || probalyMediaServerUrlWerentyh == true )
			{
				state_ = 9;
				SetUpSpecialMediaUrlUrlUIStyle();
			}
			// Layout is recalculated before the parents are refreshed, so they see the new size.
			MessageContainer.this.GetCursor().RecalculateAtIndex( 0 );
			MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
		}

		@Override
		public void OnFileDownloadProgress ( final MediaServerDownloader.MediaObjectInfo aobji, long progressValue, long progressMax ) {
			// Throttle UI updates to one per 500 ms
			if (uploadDownloadProgressLastUIUpdateTimestamp_ > 0 && System.currentTimeMillis() - uploadDownloadProgressLastUIUpdateTimestamp_ < 500)
				return;

			uploadDownloadProgressLastUIUpdateTimestamp_ = System.currentTimeMillis();

			int w1 = MessageContainer.this.GetContentWidth();
			int h1 = MessageContainer.this.GetContentHeight();

			MessageContainer.this.GetCursor().RecalculateAtIndex(0);

			int w2 = MessageContainer.this.GetContentWidth();
			int h2 = MessageContainer.this.GetContentHeight();

			boolean contentSizeHadChange = ! ( w1 == w2 && h1 == h2 );

			// With progressValue equal to progressMax (0 of 0 too) and no size change, parents are
			// not refreshed.
			boolean uploadValQuiteComlpete = progressValue == progressMax;
			boolean reUpdateUIParentContainers = ! uploadValQuiteComlpete;
			if (reUpdateUIParentContainers || contentSizeHadChange)
				try {
					// Failures of the refresh are dropped so the download is not interrupted.
					MessageContainer.this.UpdateUIParentContainers( contentSizeHadChange, null, 0 );
				} catch ( Throwable a ) {}
		}

		@Override
		public void OnResponseDownloadedThumbnail( final MediaServerDownloader.MediaObjectInfo aobji, final byte[] bytes )
		{
			final int objectType = GetObjectType();
			final boolean oldWeirdStyle_imageFileWillBeDownloadedFinal;
			// A cleared weak reference counts as "not unread".
			final boolean messageHadUnreadStateWhenWeStartedItsLifecycle = ownerHadUnread();
			boolean autoDownloadImageBySettings = false;
			// Non-special URLs of types other than 0 and 1, and objects without a thumbnail URL,
			// only get an icon.
			if ( ( ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) && objectType != 1 && objectType != 0 ) || aobji.urlThumbnail_ == null )
			{
				if ( aobji.urlThumbnailLocal_ != null )
				{
					icon_.SetImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false, false );
				}
				else
					if ( bytes != null )
						icon_.SetImage( bytes );
				SetBestThumbnail();
				oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
			}
			else
				if ( aobji.urlThumbnailLocal_ != null )
				{
					Rect r = new Rect();
					boolean imageFileWillBeDownloaded = false;
					boolean mediaObjectBigEnoughToDownloadFile = false;
					SetUpSpecialMediaUrlImageUIStyle();
					if ( objectType == 0 && ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) )
					{
						Utils.GetImageSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), r );
						// Small thumbnail (up to 200x200) of a file under 5 MB
						imageFileWillBeDownloaded = r.width() >= 0 && r.width() <= 200 && r.height() >= 0 && r.height() <= 200 && mediaObject_.objectFileSize_ < 5242880L;
						try
						{
							// Any failure here, such as a missing option or a bad number, is
							// caught below and keeps whatever autoDownloadImageBySettings already
							// holds.
							long sizeSettingOnChatWithAnyUnReadBilledMessage = AstraAccountProfile.GetInstance().GetOptionLong( "Account.AutoDownloadNewImagesSize" );
							long sizeSettingOnChatWithAllNoNUnreadMessages = AstraAccountProfile.GetInstance().GetOptionLong( "Account.AutoDownloadOldImagesSize" );
							String optionAutoDownloadOldImageCondition = AstraAccountProfile.GetInstance().GetOption( "Account.OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION" );
							if ( hasOwner() )
							{
								// A limit of 0 or less turns auto download off; a file of unknown
								// (0) size is never auto downloaded, and the size must be strictly
								// below the limit.
								if( messageHadUnreadStateWhenWeStartedItsLifecycle == true )
									autoDownloadImageBySettings = sizeSettingOnChatWithAnyUnReadBilledMessage > 0 && mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < sizeSettingOnChatWithAnyUnReadBilledMessage;
								else
								{
									autoDownloadImageBySettings = sizeSettingOnChatWithAllNoNUnreadMessages > 0 && mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < sizeSettingOnChatWithAllNoNUnreadMessages;

									if ( autoDownloadImageBySettings )// Now check if we need to auto download only images of certain age
									{
										if ( hasOwner() )
										{
											long messageTimestamp = ownerTimestamp();
											boolean passed = false;
											if ( optionAutoDownloadOldImageCondition.startsWith( "current_day:" ) )
											{
												// "current_day:" is 12 characters. With
												// "current_day:2" and today the 10th, messages dated
												// from the start of the 8th on pass.
												long countDays = Long.parseLong( optionAutoDownloadOldImageCondition.substring( 12 ) );// "current_day:0" means only images of the current day
												Calendar messageCalendar = Calendar.getInstance();
												Calendar currentCalendar = Calendar.getInstance();
												messageCalendar.setTimeInMillis( messageTimestamp );
												currentCalendar.setTimeInMillis( System.currentTimeMillis() );
												currentCalendar.set( currentCalendar.get( Calendar.YEAR ), currentCalendar.get( Calendar.MONTH ), currentCalendar.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
												currentCalendar.set( Calendar.MILLISECOND, 0 );
												currentCalendar.add( Calendar.DAY_OF_YEAR, (int) -countDays );
												passed = ! messageCalendar.before( currentCalendar );// Message day is today or at most countDays before it
											}
											else
											{
												// Passes while messageTimestamp plus this many seconds,
												// converted to milliseconds, is not earlier than
												// System.currentTimeMillis().
												long ageInSecFromSettings = Long.parseLong( optionAutoDownloadOldImageCondition );
												passed = messageTimestamp + ageInSecFromSettings * 1000L >= System.currentTimeMillis();
											}
											autoDownloadImageBySettings &= passed;
										}
									}
								}
							}
						}
						catch ( Throwable a ) {}
					}

					if ( objectType == 1 && ! MediaServerDownloader.IsSpecialMediaUrl( urlOrig_ ) )
					{
						Utils.GetImageSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), r );
						// A thumbnail of up to 200x200 on type 1 becomes the file icon and the
						// image element is detached; larger ones are shown as the image.
						mediaObjectBigEnoughToDownloadFile = r.width() >= 0 && r.width() <= 200 && r.height() >= 0 && r.height() <= 200;
						if ( mediaObjectBigEnoughToDownloadFile )// Small TN is shown as the file icon
						{
							SetFileDescriptionUI();
							imageElementImp_.SetAttachedUIElement( null );
							if ( aobji.urlThumbnailLocal_ != null )
							{
								icon_.SetImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false, false );
							}
							else
								if ( bytes != null )
									icon_.SetImage( bytes );
							SetBestThumbnail();
						}
					}
					if ( ! mediaObjectBigEnoughToDownloadFile )
						imageElementImp_.SetAttachedUIElement( this );

					// The thumbnail is shown as the image only when no file download will replace
					// it and it is not used as an icon.
					if ( ! imageFileWillBeDownloaded && ! mediaObjectBigEnoughToDownloadFile )
						imageElementImp_.UpdateImage( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( aobji.urlThumbnailLocal_ ), false );
					// The error icon is compared by reference, so only that exact bitmap means
					// loading failed.
					if ( ! imageFileWillBeDownloaded && ! mediaObjectBigEnoughToDownloadFile && imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON )// TN couldn't be loaded so revert state
					{
						SetUpSpecialMediaUrlUrlUIStyle();
						MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
					}
					oldWeirdStyle_imageFileWillBeDownloadedFinal = imageFileWillBeDownloaded;
				}
				else
					if ( bytes != null )// So bytes only... no thumbnail
					{
						SetUpSpecialMediaUrlImageUIStyle();
						imageElementImp_.SetAttachedUIElement( this );
						imageElementImp_.UpdateImage( bytes, 0, bytes != null ? bytes.length : 0 );
						if ( imageElementImp_.GetPreparedImage() == IMAGE_ERROR_ICON )
						{
							SetUpSpecialMediaUrlUrlUIStyle();
							MessageContainer.this.UpdateUIParentContainers( true, this, 0 );
						}
						oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
					}
					else
					{
						// Type 7 keeps its current look without a thumbnail.
						if ( objectType != 7 )
							SetBestThumbnail();
						oldWeirdStyle_imageFileWillBeDownloadedFinal = false;
					}

			final boolean autoDownloadImageBySettingsFinal = autoDownloadImageBySettings;
			// Runs at once on the calling thread; state_ becomes 5 even if the branches above
			// reverted the UI.
			new Runnable() { public void run()
			{
				state_ = 5;
				int objectType = GetObjectType();
				if ( mediaObject_ != null )
				{
					// Types 4, 5 and 7 always continue. Type 2 continues under 5 MB if its size is
					// known, or at any size under 5 MB (0 included) when content auto-download is
					// on.
					if ( ( objectType == 2 && ( ( mediaObject_.objectFileSize_ > 0 && mediaObject_.objectFileSize_ < 5242880L ) || ( mediaFilesAutoDownloadContent_ && mediaObject_.objectFileSize_ < 5242880L ) ) ) || oldWeirdStyle_imageFileWillBeDownloadedFinal || autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ || autoDownloadImageBySettingsFinal || objectType == 5 || objectType == 4 || objectType == 7 )
						PerformNextPreparationAction( false );
				}

				// Cleared whether or not the download started, so one click triggers at most one
				// file download.
				autoDownloadFile_reason_userHadThumbnailInBitampCacheSoClickingOnBubbleForHimMeansToDownloadFileAfterWeDownloadedThumbnail_ = false;// One-shot flag

				MessageContainer.this.UpdateUIParentContainers( true, MediaServerObjectElement.this, 2 );
			} }.run(); }

		@Override
		protected void DrawSelection( Canvas c, int scrollVal, final boolean cursorAtThisFlag, final boolean forceDrawingCursorAndSelection )
		{
		}

		@Override
		protected void DrawCursor( Canvas c, int scrollVal )
		{
		}

		/**
		 * True when the object's file is a video stream (e.g. a GIF that came as an MP4), which a
		 * media player plays from its buffer; the image viewer shows only pictures.
		 */
		public final boolean isBuffered()
		{
			String mimeType = GetMimeType();
			return mimeType != null && mimeType.toLowerCase(java.util.Locale.US).startsWith("video/");
		}
}

	// Endless rotation of the small (16) spinner; the current matrix is shared through spinner16AnimationMatrix_.
	public static class Spinner16Animation extends RotateAnimation
	{
		public Spinner16Animation()
		{
			// Integer division: a 15 pixel wide bitmap pivots at 7.
			super( 0.0f, 360.0f, MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth() / 2, MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight() / 2 );
			initialize( MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER_16_INNER.getHeight() );
			setInterpolator( new LinearInterpolator() );
			setDuration( 2000 );
			// -1 equals Animation.INFINITE, so the animation never ends by itself.
			setRepeatCount( -1 );
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation transformation )
		{
			super.applyTransformation( interpolatedTime, transformation );
			// All instances write the same static field, so the last one applied decides what is
			// drawn.
			MessageContainer.spinner16AnimationMatrix_ = transformation.getMatrix();
		}
	}

	// Endless rotation of the loading spinner; the matrix goes to the item if there is one, otherwise to spinnerAnimationMatrix_.
	public static class SpinnerAnimation extends RotateAnimation
	{
		SpinnerAnimationItem spinnerAnimationItem;

		public SpinnerAnimation( int width, int height, SpinnerAnimationItem spinnerAnimationItem )
		{
			super( 0.0f, 360.0f, width / 2, height / 2 );
			this.spinnerAnimationItem = spinnerAnimationItem;
			initialize( width, height, width, height );
			// Unlike the 16 spinner, this one eases in and out on each turn.
			setInterpolator( new AccelerateDecelerateInterpolator() );
			setDuration( 2000 );
			setRepeatCount( -1 );
		}

		public SpinnerAnimation()
		{
			super( 0.0f, 360.0f, MessageContainer.IMAGE_LOADING_SPINNER.getWidth() / 2, MessageContainer.IMAGE_LOADING_SPINNER.getHeight() / 2 );
			initialize( MessageContainer.IMAGE_LOADING_SPINNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER.getHeight(), MessageContainer.IMAGE_LOADING_SPINNER.getWidth(), MessageContainer.IMAGE_LOADING_SPINNER.getHeight() );
			setInterpolator( new AccelerateDecelerateInterpolator() );
			setDuration( 2000 );
			setRepeatCount( -1 );
		}

		@Override
		protected void applyTransformation( float interpolatedTime, Transformation transformation )
		{
			super.applyTransformation( interpolatedTime, transformation );
			SpinnerAnimationItem item = this.spinnerAnimationItem;
			// Each item gets its own matrix; without an item, the static one is shared by all.
			if ( item != null )
				item.spinnerAnimationMatrix_ = transformation.getMatrix();
			else
				MessageContainer.spinnerAnimationMatrix_ = transformation.getMatrix();
		}
	}

	protected class ImageElement extends ContainerElement implements ImageCache.EventListener
	{
		// Runs once the image is created: remembers the cached file name and refreshes the UI.
		private class RunOnImageCreate implements Runnable
		{
			@Override
			public void run()
			{
				if ( icon_.GetCachedImageFileName() != null )
					imageFileName_ = icon_.GetCachedImageFileName();
				// The next post-processing pass also updates the parents' layout, since the image
				// size may have changed.
				updateUIParentContainersLayoutOnNextPostImageProcess_ = true;
				GetPreparedImage( true, true );
				// When attached, the owner element is refreshed instead, because it is the one
				// that draws the image.
				if ( attachedUIElement_ != null )
					MessageContainer.this.UpdateUIParentContainers( true, attachedUIElement_, 2 );
				else
					MessageContainer.this.UpdateUIParentContainers( true, ImageElement.this, 2 );
			}
}

		Animation animationApply_;

		BoxContainer.ContainerElement attachedUIElement_;
		Bitmap bmpLastOutIfExists1_;
		Bitmap bmpLastOutIfExists2_;
		Canvas bmpLastOutIfExistsCanvas1_;
		Canvas bmpLastOutIfExistsCanvas2_;
		Paint cursorPaint_;
		Bitmap imageBitmap_;
		String imageFileNameOrigUrl_;
		String imageFileName_;
		private boolean updateUIParentContainersLayoutOnNextPostImageProcess_ = false;
		int colorIcons_ = Color.BLACK;
		ImageCache icon_ = new ImageCache();
		/**
		 * -1 means the size is not known yet.
		 */
		int originalImageWidth = -1;
		int originalImageHeight = -1;
		Rect rSrc_ = new Rect();
		Rect rDst_ = new Rect();
		RunOnImageCreate runOnImageCreate_ = new RunOnImageCreate();
		boolean cacheImages_ = true;
		boolean forcedStartingUIPreparations_ = false;
		Transformation animationApplyTransform_ = new Transformation();
		Matrix animationApplyMatrix_ = new Matrix();
		int imageWidthPredefined_ = 0;
		int imageHeightPredefined_ = 0;
		Rect rectTmp1_ = new Rect();
		Rect rectRes_PostImageProcess = new Rect();
		Rect rectRes_GetWidthHeight = new Rect();
		RectF rectFTmp1_ = new RectF();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
		PorterDuffXfermode porterDuffSrcIn_ = new PorterDuffXfermode( PorterDuff.Mode.SRC_IN );
		PorterDuffXfermode porterDuffMultiply_ = new PorterDuffXfermode( PorterDuff.Mode.MULTIPLY );
		Paint paintImageToBubbleQuality_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);// anti-alias, filter bitmap, dither
		Paint paintImageToBubble_ = new Paint( 0 );
		Paint paintProgressBar_ = new Paint( 7 );
		Path bubblePath_ = new Path();

		Paint bubblePaint_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		Path postImageProcess_bubblePath_ = new Path();
		Paint postImageProcess_bubblePaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		RectF postImageProcess_rectFTmp1_ = new RectF();

		ImageElement( String imageFileName, boolean cacheImages )
		{
			// SRC_IN draws the image only where the bubble shape already has pixels.
			paintImageToBubble_.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			this.cacheImages_ = cacheImages;
			UpdateImage( imageFileName, false );
		}

		ImageElement( String imageFileName, boolean cacheImages, boolean updateOption )
		{
			paintImageToBubble_.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			this.cacheImages_ = cacheImages;
			UpdateImage( imageFileName, updateOption );
		}  // reused by GetWidth/GetHeight to avoid allocations

		// --
		
		public void OnNotGoingToUIRenderAnymore() {
			// Drops the cached output bitmaps and canvases once the element is no longer rendered.
			this.icon_.OnNotGoingToUIRenderAnymore(); 
			bmpLastOutIfExists1_ = null;
			bmpLastOutIfExists2_ = null;
			bmpLastOutIfExistsCanvas1_ = null;
			bmpLastOutIfExistsCanvas2_ = null;
		}

		public void SetColorIcons(int col) {
			colorIcons_ = col;
		}
		
		@Override
		protected void OnReleaseLocalResources()
		{
			this.icon_.ReleaseLocalResources();
		}
		
		public String GetFileName() {
			return imageFileName_;
		}

		public boolean IsInImageRenderingErrorState() {
			return icon_.IsAnimatedImageAndFailedToRender() || (IsImageInLoadingErrorState() && HasDownloadedImageObject(false));
		}
		
		public boolean IsURLRemoteImage() {
			// Only the prefix is checked, so "http:/" with a single slash also counts as remote.
			if ((imageFileName_ != null) && (imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/"))) return true; 
			if ((imageFileNameOrigUrl_ != null) && (imageFileNameOrigUrl_.startsWith("http:/") || imageFileNameOrigUrl_.startsWith("https:/"))) return true; 
			return false; 
		}

		public boolean IsImageInLoadingErrorState() {
			// This runs the full preparation, so it can decode the image and change spinner
			// registration.
			return GetPreparedImage(false, true) == IMAGE_ERROR_ICON;
		}

		public final boolean HasDownloadedImageObject(boolean checkImageExists) {
			if (imageFileName_ == null) return false;
			// Stays false until ForceStartingUIPreparations has been called, whatever icon_ holds.
			return !icon_.IsImageBeeingDownloaded() && forcedStartingUIPreparations_ && icon_.HasImageData(checkImageExists);
		}
		
		public final boolean IsDownloadingNowImageObject() {
			return icon_.IsImageBeeingDownloaded() && forcedStartingUIPreparations_;
		}
		
		public final void RetryImageDownloading() {
			if (imageFileNameOrigUrl_ == null) {
				return;
			}
			
			// Re-decodes from the original URL. The relayout starts at the attached element when
			// there is one.
			UpdateImage(imageFileNameOrigUrl_, false);
			if (attachedUIElement_ != null) {
				MessageContainer.this.UpdateUIParentContainers(true, attachedUIElement_, 2);
			} else {
				MessageContainer.this.UpdateUIParentContainers(true, this, 2);
			}
		}

		public final void SetAnimateImages(boolean enable) {
			icon_.SetAnimateImages(enable);
		}
		
		public final void RestoreFailedCacheState() {
			if (imageFileNameOrigUrl_ == null) return;
			// Unlike IsURLRemoteImage, this requires the full "//" prefix.
			if (imageFileNameOrigUrl_.startsWith("http://") || imageFileNameOrigUrl_.startsWith("https://")) {
				if (!HasDownloadedImageObject(false)) return;
				// The existence check runs on a job thread; only the state change is posted back
				// to the UI thread.
				JobThreads.Run(new Runnable() {
					@Override
					public void run() {
						if (!icon_.HasImageData(true)) {
							ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
								@Override
								public void run() {
									// Points the element back at its original URL and relays out
									// starting from this element.
									imageFileName_ = imageFileNameOrigUrl_;
									icon_.SetImage(imageFileNameOrigUrl_, cacheImages_, false);
									MessageContainer.this.UpdateUIParentContainers(true, ImageElement.this, 2);
								}									
							});
						}
					}
				});
			}
		}
		
		public final void ForceStartingUIPreparations() {
			forcedStartingUIPreparations_ = true;
		}
		
		public String GetFileFullPath() {
			// Absolute paths and URIs are returned unchanged; other names are resolved inside the
			// account's image cache.
			return (imageFileName_ == null ? null : (imageFileName_.startsWith("/") || imageFileName_.startsWith("file:/") || imageFileName_.startsWith("content:/") || imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/") ? imageFileName_ : AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(imageFileName_)));
		}

		public String GetFileFullPathWorldReadable() {
			return (imageFileName_ == null ? null : (imageFileName_.startsWith("/") || imageFileName_.startsWith("file:/") || imageFileName_.startsWith("content:/") || imageFileName_.startsWith("http:/") || imageFileName_.startsWith("https:/") ? imageFileName_ : AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(imageFileName_)));
		}

		public ImageCache GetImageCacheForImage() {
			return icon_;
		}

		public String GetOrigUrl() {
			return imageFileNameOrigUrl_;
		}

		protected void UpdateImage(byte[] imageData, int offs, int len) {
			imageFileName_ = null;
			imageFileNameOrigUrl_ = null;
			icon_.SetImage(imageData, offs, len);
		}
		
		protected void UpdateImage(Bitmap bitmap) {
			imageFileName_ = null;
			imageFileNameOrigUrl_ = null;
			icon_.SetImage(null);
			imageBitmap_ = bitmap;
		}

		protected void UpdateImage(String imageFileName, boolean noDecode) {
			imageFileName_ = imageFileName;
			// Keeps the name as the original URL only when it is remote.
			imageFileNameOrigUrl_ = (IsURLRemoteImage() ? imageFileName_ : null); 
			// With noDecode, originalImageWidth and originalImageHeight keep their previous
			// values.
			if (noDecode) {
				icon_.SetImage(null, cacheImages_, false);
			} else {
				icon_.SetImage(GetFileFullPath(), cacheImages_, false);
				Rect bitmapFileSize = new Rect();
				Utils.GetImageSize(GetFileFullPath(), bitmapFileSize);
				originalImageWidth = bitmapFileSize.width();
				originalImageHeight = bitmapFileSize.height();
			}
		}

		public void SetAttachedUIElement(ContainerElement attachedUIElement) {
			attachedUIElement_ = attachedUIElement;
		}

		public ContainerElement GetAttachedUIElement() {
			return attachedUIElement_;
		}

		public void ApplyAnimation(Animation anim) {
			animationApply_ = anim;
		}
		
		@Override
		public void PrepareForUIRendering() {
			GetPreparedImage();
		}
		
		// -- 
		
		protected Bitmap GetPreparedImage() {
			return GetPreparedImage(false, true);
		}

		protected Bitmap GetPreparedImage(boolean forceGifImagePreparation, boolean allowImageDecode) {
			// A bitmap set through UpdateImage(Bitmap) is returned ahead of anything held in
			// icon_.
			Bitmap bitmapRet = imageBitmap_;
			if (bitmapRet == null) {
				// Remote images are not decoded until ForceStartingUIPreparations has been called.
				if (!IsURLRemoteImage() || forcedStartingUIPreparations_) {
					if (!icon_.IsImageBeeingDownloaded() || forceGifImagePreparation || icon_.IsAnimatedImageFormat()) {    // download not in progress, or preparation forced, or animated image
						// Bounds the decode to imageElementIconSize_ wide and twice that high.
						bitmapRet = icon_.GetImage(imageElementIconSize_, 2 * imageElementIconSize_, 0, false, false, runOnImageCreate_, this, allowImageDecode);
					}
				} 
			}
			
			boolean showThumbnailLoadingIndicator = false;
			if (attachedUIElement_ instanceof MediaServerObjectElement) {
				int state = ((MediaServerObjectElement) attachedUIElement_).state_;
				if (state == 0 ||
					state == 1 ||
					state == 4 ||
					state == 7)
				{
					showThumbnailLoadingIndicator = true;
				}
			}
			
			// if prepared bitmap is null at this point, it might be in net loading state or error state
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				if (bitmapRet == null) {
					// Before preparations are forced, the spinner is shown but not registered for
					// animation. Once they are forced, an image that is not loading falls through
					// to the error icon.
					if (showThumbnailLoadingIndicator || icon_.IsImageBeeingDownloaded() || icon_.IsGettingNextFrameForAnimatedImage() || !forcedStartingUIPreparations_) {
						if (forcedStartingUIPreparations_) {
							MessageContainer.this.RegisterForSpinnerAnimation(this);
						}
						return IMAGE_LOADING_SPINNER;
					} else {    // signal error
						bitmapRet = IMAGE_ERROR_ICON;
					}
				}
			}  else if (imageElementDrawStyle_ == 3 ||
					    imageElementDrawStyle_ == 4) {
				if (bitmapRet == null) {
					if (showThumbnailLoadingIndicator || icon_.IsImageBeeingDownloaded() || icon_.IsGettingNextFrameForAnimatedImage() || !forcedStartingUIPreparations_) {
						if (forcedStartingUIPreparations_) {
							MessageContainer.this.RegisterForSpinnerAnimation(this);
						}
						return IMAGE_LOADING_SPINNER;
					} else {    // signal error
						bitmapRet = IMAGE_ERROR_ICON;
					}
				}
			}
			
			// Reached on every non-spinner result, including the error icon and draw styles that
			// have no spinner.
			MessageContainer.this.UnregisterFromSpinnerAnimation(this);    // not in loading state anymore
			
			return bitmapRet;
		}

		/**
		 * Fits an image into a bubble box and writes the result to resImageRect. Example: 200x100
		 * with min 540x378, max 600x1200 and line width 500. The fit step leaves it unchanged. The
		 * minimum scale max(2.7, 3.78) gives 756x378, which is stored in left/top. The clamp gives
		 * 600x378, and the line limit gives 500x315. Float scaling truncates to int.
		 */
		protected void MatchImageSizeToBestBoxForBubble(int originalImageWidth, int originalImageHeight, int minw, int minh, int maxw, int maxh, Rect resImageRect) {
			int imageWidth = originalImageWidth;
			int imageHeight = originalImageHeight;
			// see if we need to scale bounding box proportions for this specific known element
			if (attachedUIElement_ != null) {
				if (attachedUIElement_ instanceof MediaServerObjectElement) {
					MediaServerObjectElement attachedUIElementMediaServer = (MediaServerObjectElement) attachedUIElement_;
					// Object type 7 is first scaled up so its width reaches maxw; the fit step
					// below may then shrink it again by height.
					if (attachedUIElementMediaServer.GetObjectType() == 7) {
						if (maxw > 0 && maxh > 0 && imageWidth > 0 && imageHeight > 0) {
							float forceMaxScale_xy = maxw / (float) imageWidth;    // scale up to the maximum width
							if (forceMaxScale_xy > 1.0f) {
								imageWidth *= forceMaxScale_xy;
								imageHeight *= forceMaxScale_xy;
							}
						}
					}

				}
			}
			
			// limit size to maximum width,height
			if (maxw > 0 && maxh > 0 && imageWidth > 0 && imageHeight > 0) {
				float downScaleXY = Math.min(maxw / (float) imageWidth, maxh / (float) imageHeight);    // to fit box limits
				if (downScaleXY < 1.0f) {
					imageWidth *= downScaleXY;
					imageHeight *= downScaleXY;
				}
			}
			// make sure we're crossing over minw,minh
			if (minw > 0 && minh > 0 && imageWidth > 0 && imageHeight > 0) {
				float forceMinScale_xy = Math.max(minw / (float) imageWidth, minh / (float) imageHeight);    // expand image to cross over minimum size
				if (forceMinScale_xy > 1.0f) {
					imageWidth *= forceMinScale_xy;
					imageHeight *= forceMinScale_xy;
				}
				// left/top receive the size after the minimum scale-up but before the clamp below;
				// right/bottom receive the final size. The clamp works per axis, so it can change
				// the aspect ratio.
				resImageRect.left = imageWidth;
				resImageRect.top = imageHeight;
				imageWidth = Math.min(imageWidth, maxw);
				imageHeight = Math.min(imageHeight, maxh);
			}
			
			int maxLineWidth = MessageContainer.this.GetMaxLineWidth();    // fit scaling to max. size we can draw on this line
			if (maxLineWidth > 0 && imageWidth > maxLineWidth) {
				imageHeight = imageHeight * maxLineWidth / imageWidth;
				imageWidth = maxLineWidth;
			}
			
			resImageRect.right = imageWidth;
			resImageRect.bottom = imageHeight;
		}

		@Override
		protected int GetWidth() {
			// Zero-width flags collapse both width and height to 0.
			if (HasZeroWidthFlags()) return 0;
			
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 3 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				
				// A predefined size wins over the real bitmap, so the reported size does not
				// depend on load state. Both dimensions must be positive.
				if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
					// GetHeight must pass the same arguments, since both methods read the one
					// shared rectangle.
					MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
					return rectRes_GetWidthHeight.right;
				} else {
					// In these draw styles GetPreparedImage never returns null, so bmp needs no
					// null check.
					Bitmap bmp = GetPreparedImage();
					if (bmp == IMAGE_LOADING_SPINNER || bmp == IMAGE_ERROR_ICON) {    // no bitmap available; use last image size if known
						if (icon_.GetLastReturnedImageWidth() > 0) {
							return icon_.GetLastReturnedImageWidth();
						}
						
						if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
							MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
							return rectRes_GetWidthHeight.right;
						} else {
							return IMAGE_BUBBLE_DEFAULT_WIDTH;    // use placeholder size while loading
						}
					} else if (bmp.getWidth() > 1) {
						return bmp.getWidth();    // real image bitmap
					} else {
						return IMAGE_BUBBLE_DEFAULT_WIDTH;    // use placeholder size while loading
					}
				}
			} else if (imageElementDrawStyle_ == 4) {
				GetPreparedImage();    // still prepares the image (and spinner state)
				return imageElementIconSize_;
			} else {
				// Draw styles outside 1 to 6 get no spinner or error icon, so null can come back
				// here.
				Bitmap bmp = GetPreparedImage();
				if (bmp == null && icon_.GetLastReturnedImageWidth() > 0) {    // use last fetched size if still loading bitmap
					return icon_.GetLastReturnedImageWidth();
				} else if (bmp != null) {
					return bmp.getWidth();
				} else {    // still inside loading state 
					return imageElementIconSize_;    // minimum non zero size
				}
			}
		}

		@Override
		protected int GetHeight() {
			if (HasZeroWidthFlags()) return 0;
			
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 3 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6) {
				
				if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
					MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
					return rectRes_GetWidthHeight.bottom;
				} else {
					Bitmap bmp = GetPreparedImage();
					if (bmp == IMAGE_LOADING_SPINNER || bmp == IMAGE_ERROR_ICON) {    // no bitmap available; use last image size if known
						if (icon_.GetLastReturnedImageHeight() > 0) {
							return icon_.GetLastReturnedImageHeight();
						}

						if (imageWidthPredefined_ > 0 && imageHeightPredefined_ > 0) {
							MatchImageSizeToBestBoxForBubble(imageWidthPredefined_, imageHeightPredefined_, IMAGE_BUBBLE_DEFAULT_WIDTH, IMAGE_BUBBLE_DEFAULT_HEIGHT, imageElementIconSize_, 2*imageElementIconSize_, rectRes_GetWidthHeight);
							return rectRes_GetWidthHeight.bottom;
						} else {
							return IMAGE_BUBBLE_DEFAULT_HEIGHT;    // use placeholder size while loading
						}
					} else if (bmp.getHeight() > 1) {
						return bmp.getHeight();    // real image bitmap
					} else {
						return IMAGE_BUBBLE_DEFAULT_HEIGHT;    // use placeholder size while loading
					}
				}
			} else if (imageElementDrawStyle_ == 4) {
				GetPreparedImage();    // still prepares the image (and spinner state)
				return imageElementIconSize_;
			} else {
				Bitmap bmp = GetPreparedImage();
				if (bmp == null && icon_.GetLastReturnedImageHeight() > 0) {    // use last fetched size if still loading bitmap
					return icon_.GetLastReturnedImageHeight();
				} else if (bmp != null) {
					return bmp.getHeight();
				} else {    // still inside loading state 
					return imageElementIconSize_;    // minimum non zero size
				}
			}
		}

		@Override
		protected void Draw(Canvas c)
		{
			// The entry is weakly held, so it can be gone. That case is treated as having no
			// entry.
			boolean hasEntry = hasOwner();

			if (hasEntry && ownerHadUnread())
			{
				MediaServerObjectElement attachedUIElement = (attachedUIElement_ instanceof MediaServerObjectElement) ? (MediaServerObjectElement)attachedUIElement_ : null;
				// The unread flag is cleared only once the attached media has a local object URL.
				if (attachedUIElement != null && attachedUIElement.mediaObject_ != null && attachedUIElement.mediaObject_.urlObjectLocal_ != null)
				{
					// Mark as read in UI immediately
					ownerSetHadUnread(false);
				}
			}

			boolean drawTextQuotes = false;

			// drawTextQuotes is still false here, so both arguments are always false; setting it
			// to true further down does not change this call.
			Bitmap image = GetPreparedImage(drawTextQuotes, drawTextQuotes);

			GetDownloadUploadMediaProgressState(downloadUploadMediaProgressState_, (attachedUIElement_ instanceof MediaServerObjectElement) ? (MediaServerObjectElement)attachedUIElement_ : null);

			// Bubble styles: 1 - left, 2 - right, 5 - left without arrow, 6 - right without arrow
			if (imageElementDrawStyle_ == 1 ||
					imageElementDrawStyle_ == 2 ||
					imageElementDrawStyle_ == 5 ||
					imageElementDrawStyle_ == 6)
			{
				int width = GetWidth();
				int height = GetHeight();

				// The background bubble is drawn only behind placeholders, because a real image is
				// stretched over the whole element.
				if (image == IMAGE_LOADING_SPINNER || image == IMAGE_ERROR_ICON)
				{
					boolean bubbleWithArrow = !(imageElementDrawStyle_ == 5 || imageElementDrawStyle_ == 6);

					int bubbleColor = GetImageBubbleBackgroundColor();

					boolean bubbleLeft = !(imageElementDrawStyle_ == 2 || imageElementDrawStyle_ == 6);

					// 0 draws every layer; any other value draws only the elements whose preferred
					// layer matches.
					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
					{
						if (bubbleLeft)
							MessageEntry.DrawLeftBubble(c, bubbleColor, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
						else
							MessageEntry.DrawRightBubble(c, bubbleColor, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
					}
				}

				if (image != null && image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON)
				{
					rSrc_.set(0, 0, image.getWidth(), image.getHeight()); 
					rDst_.set(0, 0, width, height);

					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
						c.drawBitmap(image, rSrc_, rDst_, null);
				}

				if (image != IMAGE_LOADING_SPINNER && !(IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState))
				{
					drawTextQuotes = true;
				}

				// Darken the image while a download/upload is in progress
				boolean drawProgressBubble = (image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON && image != null && downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState);

				boolean hideProgressUI = false;
				// Auto-downloaded files hide all progress UI unless the entry asks to show it.
				// hideProgressUI later forces the state to -1 and suppresses the label.
				if (drawProgressBubble && downloadUploadMediaProgressState_.hasMediaObjectFileRequest && hasEntry && !ownerShowProgress())
				{
					hideProgressUI = true;
					drawProgressBubble = false;
				}

				if (drawProgressBubble)
				{
					boolean bubbleWithArrow = !(imageElementDrawStyle_ == 5 || imageElementDrawStyle_ == 6);

					boolean bubbleLeft = !(imageElementDrawStyle_ == 2 || imageElementDrawStyle_ == 6);

					if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
					{
						if (bubbleLeft)
							MessageEntry.DrawLeftBubble(c, 0xB2000000, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
						else
							MessageEntry.DrawRightBubble(c, 0xB2000000, 0, 0, width, height, bubbleWithArrow, bubblePath_, rectFTmp1_, bubblePaint_, previouslyUsed_bubbleRectWithoutArrow_);
					}
				}

				float padding = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);

				int progressPercent = uploadProgress_;
				long progressBytes = uploadProgressBytes_;
				long progressTotalBytes = uploadProgressTotalBytes_;

				// Truncated to whole pixels so the (int) casts below are exact.
				float iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(50.0f);
				float iconSizeHalf = iconSize / 2.0f;
				float availableWidth = width - padding;
				// Icon center for a 300px width with 20px padding: availableWidth is 280, so the
				// center is 140. Left-bubble styles (1, 5) shift it by the padding, giving 160.
				float iconCenterX = availableWidth / 2.0f + ((imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5) ? padding : 0.0f);
				// Integer division happens before widening, so a height of 101 gives 50.0.
				float iconCenterY = height / 2;

				int iconColor;
				if (!drawProgressBubble)
					iconColor = colorIcons_;
				else
					iconColor = -1;

				// Keeps the icon's RGB and forces alpha to 0xA0, so 0xFF000000 becomes 0xA0000000.
				int labelColor = iconColor & 0xFFFFFF | 0xA0000000;

				int stateColor = -2240187;
				// Paused states keep the default color. Errors get the other constant, and
				// everything else uses the icon color.
				if (!downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused && !downloadUploadMediaProgressState_.hasUploadingPaused)
				{
					if ((IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectInErrorState)
						stateColor = -1428701;
					else
						stateColor = iconColor;
				}

				if (drawProgressBubble)
					labelColor = stateColor & 0xFFFFFF | 0xA0000000;

				MediaServerDownloader.MediaObjectInfo mediaObject;
				mediaObject = (attachedUIElement_ instanceof MediaServerObjectElement) ? ((MediaServerObjectElement)attachedUIElement_).mediaObject_ : null;
				// While the media object has a request, a pause or an error, download figures
				// replace the upload figures.
				if (mediaObject != null && (downloadUploadMediaProgressState_.hasMediaObjectAnyRequest || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused || downloadUploadMediaProgressState_.hasMediaObjectInErrorState))
				{
					// Download progress
					progressPercent = mediaObject.downloadProgress_;
					progressBytes = mediaObject.downloadProgressBytes_;
					progressTotalBytes = mediaObject.objectFileSize_;
				}

				// State passed to DrawMediaDownloadUploadProgressUI(), -1 means nothing to draw
				int progressUIState;
				// First match wins. 8 is a rendering error with no transfer, or an animated format
				// while animation is off. 0 is the spinner. 1 to 4 and 2 cover active and error
				// states. 5 covers any paused state. -1 draws nothing.
				if ((IsInImageRenderingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || (!icon_.GetAnimateImages() && icon_.IsAnimatedImageFormat()))
				{
					progressUIState = 8;
				}
				else if ((image == IMAGE_LOADING_SPINNER && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectOtherRequest)
				{
					progressUIState = 0;
				}
				else if (!downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused && !downloadUploadMediaProgressState_.hasUploadingPaused)
				{
					if (downloadUploadMediaProgressState_.hasMediaObjectFileRequest)
						progressUIState = 1;
					else if (downloadUploadMediaProgressState_.hasUploadingNow)
						progressUIState = 3;
					else if (downloadUploadMediaProgressState_.hasUploadInErrorState)
						progressUIState = 4;
					else if ((IsImageInLoadingErrorState() && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState) || downloadUploadMediaProgressState_.hasMediaObjectInErrorState)
						progressUIState = 2;
					else
						progressUIState = -1;
				}
				else
				{
					progressUIState = 5;
				}

				if (hideProgressUI)
					progressUIState = -1;

				// State 9 applies only when nothing else would be drawn, the original size is
				// unknown (1 or less), and only the thumbnail is stored locally.
				if (progressUIState == -1 && mediaObject != null && originalImageWidth <= 1 && originalImageHeight <= 1 && !downloadUploadMediaProgressState_.hasAnyDownloadOrUploadState && mediaObject.urlThumbnailLocal_ != null && mediaObject.urlObjectLocal_ == null)
				{
					progressUIState = 9;
				}

				// Active transfers show the size label only once the total is known (above 0).
				// Paused and error states show it even without sizes.
				if (!hideProgressUI && (((downloadUploadMediaProgressState_.hasMediaObjectFileRequest || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused) && progressTotalBytes > 0 && progressBytes >= 0) ||
						downloadUploadMediaProgressState_.hasMediaObjectInErrorState ||
						(downloadUploadMediaProgressState_.hasUploadingNow && progressTotalBytes > 0 && progressBytes >= 0) ||
						downloadUploadMediaProgressState_.hasUploadingPaused ||
						downloadUploadMediaProgressState_.hasUploadInErrorState))
				{
					// Status string
					res_array_4_items[0] = "progress_size";
					res_array_4_items[1] = Utils.GetHumanReadableSizeString(progressBytes);
					res_array_4_items[2] = "size";
					res_array_4_items[3] = Utils.GetHumanReadableSizeString(progressTotalBytes);

					int textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel;
					if (downloadUploadMediaProgressState_.hasUploadingPaused || downloadUploadMediaProgressState_.hasMediaObjectFileRequestPaused)
					{
						// Servers below protocol 12 get the "tap to retry" wording instead of
						// "paused".
						if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Paused;
						else
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_TapToRetry;
					}
					else
					{
						if (IsImageInLoadingErrorState() || downloadUploadMediaProgressState_.hasMediaObjectInErrorState || downloadUploadMediaProgressState_.hasUploadInErrorState)
							textResource = R.string.TEXT__MessageWindowScreen__UploadDownloadProgressLabel_Error;
					}
					String statusString = ResourcesStuff.GetInstance().GetString(textResource, res_array_4_items);

					if (statusString != null && fontUploadDownloadSize_ != null)
					{
						fontUploadDownloadSize_.setColor(labelColor);

						float progressStatusLabelPadding = ResourcesStuff.GetInstance().ConvertDipToPixel(9.0f);
						float progressStatusLabelAvailableWidth = availableWidth - progressStatusLabelPadding*2.0f;
						try
						{
							statusString = TextUtils.ellipsize(statusString, fontUploadDownloadSize_, progressStatusLabelAvailableWidth, TextUtils.TruncateAt.MIDDLE).toString();
						}
						catch (Throwable e2)
						{
						}

						// The height terms cancel, so the baseline is height - padding - descent.
						// The descent therefore sits one padding above the bottom edge.
						c.drawText(statusString, (availableWidth - fontUploadDownloadSize_.getAdvance(statusString))/2.0f + ((imageElementDrawStyle_ == 1 || imageElementDrawStyle_ == 5) ? padding : 0.0f), height - fontUploadDownloadSize_.getHeight() - progressStatusLabelPadding + fontUploadDownloadSize_.getHeight() - fontUploadDownloadSize_.descent(), fontUploadDownloadSize_);
					}
				}

				if (progressUIState == 0)
				{
					// Animated spinner: drawn through the canvas matrix of its animation item
					SpinnerAnimationItem item = UpdateSpinnerAnimationItemFor(true, (int)iconSize, attachedUIElement_ == null ? this : attachedUIElement_);
					// Save the canvas matrix, move the item's animation transform to the icon's
					// top-left, then append the canvas matrix so the spinner is drawn in element
					// coordinates. The translation must come before postConcat, and the item's
					// matrix must be fresh for this frame or the offsets pile up. The saved matrix
					// is restored right after drawing.
					c.getMatrix(item.canvasOriginalMatrix_);
					item.spinnerAnimationTransformFinal_.postTranslate(iconCenterX - iconSizeHalf, iconCenterY - iconSizeHalf);
					item.spinnerAnimationTransformFinal_.postConcat(item.canvasOriginalMatrix_);
					c.setMatrix(item.spinnerAnimationTransformFinal_);
					DrawMediaDownloadUploadProgressUI(c, progressUIState, iconSize, progressPercent, stateColor);
					c.setMatrix(item.canvasOriginalMatrix_);
				}
				else
				{
					// The item is updated with false in every non-spinner state too.
					UpdateSpinnerAnimationItemFor(false, (int)iconSize, attachedUIElement_ == null ? this : attachedUIElement_);
					float iconOffsetX = iconCenterX - iconSizeHalf;
					float iconOffsetY = iconCenterY - iconSizeHalf;
					// The progress UI draws from (0,0) to iconSize, so the canvas is shifted to
					// the icon box and then shifted back.
					c.translate(iconOffsetX, iconOffsetY);
					DrawMediaDownloadUploadProgressUI(c, progressUIState, iconSize, progressPercent, stateColor);
					c.translate(-iconOffsetX, -iconOffsetY);
				}
			}
			else
				if (imageElementDrawStyle_ == 3)
				{
					if (animationApply_ != null)
					{
						// Update animation state
						if (animationApply_.hasStarted() && !animationApply_.hasEnded())
						{
							// While the animation runs, another redraw is requested 20 ms out.
							// Once it ends, no more frames are scheduled.
							startedAnimationNewDrawFrame_ = false;
							if (attachedUIElement_ != null)
								UpdateUIParentContainers(false, 20L, attachedUIElement_, 2);
							else
								UpdateUIParentContainers(false, 20L, this, 2);
						}
						// Evaluated even after the end, so the final transform stays applied.
						animationApply_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationApplyTransform_);
						animationApplyMatrix_.set(animationApplyTransform_.getMatrix());
						animationApplyMatrix_.postTranslate(lineCurrentFillWidth_, y_);

						// Transformed images draw only on layer 2 (or all layers), not on the
						// preferred layer.
						if (layersToDraw_ == 0 || layersToDraw_ == 2)
							c.drawBitmap(image, animationApplyMatrix_, paintImageTransform_);
					}
					else if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
						c.drawBitmap(image, lineCurrentFillWidth_, y_, null);
				}
				else if (imageElementDrawStyle_ == 4)
				{
					if (image != IMAGE_LOADING_SPINNER && image != IMAGE_ERROR_ICON)
					{
						// Scale is at least 1, so images are enlarged until both sides reach the
						// icon size and are never shrunk. A 20x40 image with a 60px icon gets
						// scale 3 and is drawn at 60x120.
						float scale = Math.max(1.0f, Math.max((float)imageElementIconSize_ / image.getWidth(), (float)imageElementIconSize_ / image.getHeight()));
						rDst_.set(lineCurrentFillWidth_, y_, lineCurrentFillWidth_ + (int)(image.getWidth() * scale), y_ + (int)(image.getHeight() * scale));

						if (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw())
							c.drawBitmap(image, null, rDst_, paintImageTransform_);
					}
					else
					{
						// The spinner turns only after UI preparations were forced and while the
						// shared animation is running. Otherwise its matrix is reset.
						if (forcedStartingUIPreparations_ && spinnerAnimation_.hasStarted() && !spinnerAnimation_.hasEnded() && image == IMAGE_LOADING_SPINNER)
						{
							startedAnimationNewDrawFrame_ = false;

							if (attachedUIElement_ != null)
								UpdateUIParentContainers(false, 20L, attachedUIElement_, 2);
							else
								UpdateUIParentContainers(false, 20L, this, 2);

							spinnerAnimation_.getTransformation(AnimationUtils.currentAnimationTimeMillis(), spinnerAnimationTransform_);
						}
						else
						{
							spinnerAnimationMatrix_.reset();
						}

						spinnerAnimationTransformFinal_.set(spinnerAnimationMatrix_);
						// Centers the placeholder in the icon box: a 48px box and a 32px bitmap
						// give an 8px offset.
						spinnerAnimationTransformFinal_.postTranslate(lineCurrentFillWidth_ + (imageElementIconSize_ - image.getWidth())/2, y_ + (imageElementIconSize_ - image.getHeight())/2);

						if (layersToDraw_ == 0 || layersToDraw_ == 2)
							c.drawBitmap(image, spinnerAnimationTransformFinal_, paintImageTransform_);
					}
				}
				else if (image != null && (layersToDraw_ == 0 || layersToDraw_ == GetPreferredLayerToDraw()))
						c.drawBitmap(image, lineCurrentFillWidth_ + imageElementImagePadding_, y_ + imageElementImagePadding_, null);
		}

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

		/**
		 * True when the image should be fetched from its local source: it has one (force also
		 * checks that the file exists) and is not being downloaded now.
		 */
		public final boolean shouldFetch(boolean force)
		{
			return imageFileName_ != null && !icon_.IsImageBeeingDownloaded() && icon_.HasImageData(force);
		}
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
	//**************************************************************************
	/** Emoticon element inside the container
	 */
	protected class EmoticonElement extends ContainerElement
	{
		private FontPaint				   					font_ 								= null;
		private int					   	   					heightRequestedFromTextFont_		= 0;
		private int				 			   				heightRequested_ 					= 0;
		private boolean					   					forcedStartingUIPreparations_		= false;
		private boolean					   					requestedAnimatedEmojiLoading_		= false;
		private AnimatedImage				   				animatedImage_ 						= null;
		private TrillianEmojiStore.StaticSVGImage			staticSVG_							= null;
		RenderOptions 										renderOptions_						= null;
		private Rect			   			   				animatedImageTextReplacerRect_ 		= new Rect();
		private Rect				   			   			rSrc_							   	= new Rect();
		private Rect				   			   			rDst_							   	= new Rect();
		private RectF					   		   			rDstF_							   	= new RectF();
		private Paint				 		   	  			paintImage_						   	= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		private ImageCache					imageCache_							   				= new ImageCache();
		private boolean						hasTriedToDecodeBinaryData_			   				= false;
		private float						dpiScaleFactorForRawImage_							= 1.0f;
		ImageCache.ImageCopyHelper		   	imageCopyHelper_									= new ImageCache.ImageCopyHelper();
		Runnable							runOnImageCreate_									= new Runnable()
        {
               	@Override
               	public void run() 
               	{
               		// Once the image loads, the parent containers need a new layout
               		UpdateUIParentContainers(true, EmoticonElement.this, 0);
               	}
        };
        ImageCache.EventListener			eventListener_										= new ImageCache.EventListener() 
        {
			@Override
			public String PostImageProcessId() 
			{
				return "QuickCopyBitmap";
			}
			
			/**
			 * Invoked when the cached image asks to be drawn again;
			 *  the parent containers are redrawn without a new layout.
			 */
        	@Override
        	public void InvalidateRequest() 
        	{
        		UpdateUIParentContainers(false, EmoticonElement.this, 0);
        	}
    		
        	@Override
        	public void OnPostImageProcessFinished() 
        	{
    			// Nothing
        	}

    		@Override
    		public Bitmap PostImageProcess(Bitmap bitmap, Bitmap bitmapOut,	boolean outIsCopyOfInput) 
    		{
    			// Copies into the provided output bitmap so the cache can reuse it.
    			return imageCopyHelper_.QuickCopyBitmap(bitmap, bitmapOut);
    		}
        };
        private Images.Emoticon	emoticon_	   	   								= null;
        private int  		patternIndex_											= 0;
		
        EmoticonElement(AnimatedImage animatedEmoji) 
        {
        	animatedImage_	= animatedEmoji;
		}

        EmoticonElement(TrillianEmojiStore.StaticSVGImage staticSVGemoji) 
        {
        	staticSVG_ = staticSVGemoji;
		}

        EmoticonElement(Images.Emoticon emoticon) 
        {
        	emoticon_ 		= emoticon;
        	// With no emoticon the index defaults to 0.
        	patternIndex_ 	= ((emoticon != null) ? emoticon_.foundPatternIndex : 0);
		}

        @Override
        public void PrepareForUIRendering()
        {
        	// GetWidth forces certain proportions to be detected
        	//  before the UI content itself is transported
        	GetWidth();
        }
        
        @Override
        protected void InitializeWithData(String data, int[] offset, int version)
        {	
        	super.InitializeWithData(data, offset, version);
		       	
        	if (Utils.BinaryReadBoolean(data, offset))
        	{
	    		// The index is read before the pattern string, matching AppendDataToXML.
	    		patternIndex_ 	= Utils.BinaryReadInt32(data, offset);
	    		emoticon_		= Images.GetEmoticon(Utils.BinaryReadSmallStringOrNull(data, offset));
        	}
    		
        	if (Utils.BinaryReadBoolean(data, offset))
    		{
        		String unicodeText_ = Utils.BinaryReadSmallStringOrNull(data, offset);
        		
        		animatedImage_ = new AnimatedImage(unicodeText_, null, null, 0, 0, 0);
    		}

        	// The SVG block exists only from data version 17 on; older data ends after the
        	// animated-image block and must not be read further.
        	if (version >= 17)
        	{
        		if (Utils.BinaryReadBoolean(data, offset))
        		{
        			staticSVG_ = new TrillianEmojiStore.StaticSVGImage();
        			
        			staticSVG_.emoji = Utils.BinaryReadBigStringOrNull(data, offset);
        		}
        	}
        }
        
        @Override
        protected void AppendDataToXML(StringBuilder sb)
        {
        	super.AppendDataToXML(sb);
        	
			// The write order here (emoticon flag, index, pattern; animated flag, text; SVG flag,
			// emoji) must match the read order in InitializeWithData exactly, or every later field
			// is misread.
			Utils.BinaryWriteBoolean(sb, emoticon_ != null);
			
			if (emoticon_ != null)
			{
				Utils.BinaryWriteInt32(sb, patternIndex_);
				// The pattern text is written so that reading can look the emoticon up again;
				// patternIndex_ must stay a valid index into emoticon_.patterns.
				Utils.BinaryWriteSmallString(sb, emoticon_.patterns[patternIndex_]);
			}
			
			Utils.BinaryWriteBoolean(sb, animatedImage_ != null);
			
			if (animatedImage_ != null)
			{
				Utils.BinaryWriteSmallString(sb, animatedImage_.unicodeText);
			}
			
			Utils.BinaryWriteBoolean(sb, staticSVG_ != null);
			
			if (staticSVG_ != null)
			{
				Utils.BinaryWriteBigString(sb, staticSVG_.emoji);
			}
        }
        
        
        /**
         * Returns the current pattern assigned, if any
         */
        protected String GetPattern()
        {
        	// Precedence is emoticon pattern, then animated text, then SVG emoji.
        	if (emoticon_ != null)
			{
        		return emoticon_.patterns[patternIndex_];
			}
        	else
        	{
        		if (animatedImage_ != null)
        		{
        			return animatedImage_.unicodeText;
        		}
        		else
        		{
        			if (staticSVG_ != null)
        			{
        				return staticSVG_.emoji;
        			}
        			else
        			{
        				return null;
        			}
        		}
        	}
        }

    	/**
    	 * Method invoked to determine if the size of the font has updated
    	 *  and images that have been loaded and rendered from a previous
    	 *  pass are stale
    	 */
    	protected boolean TextFontUpdated(FontPaint fontP)
    	{
    		return TextFontUpdatedHelper(fontP, true);
    	}

    	/**
    	 * Method invoked to determine if the size of the font has updated
    	 *  and images that have been loaded and rendered from a previous
    	 *  pass are stale
    	 */
    	protected boolean TextFontUpdatedHelper(FontPaint fontP, boolean runInBackgroundThread)
    	{
    		// Only animated and SVG emoji depend on the font; a null font leaves the state
    		// untouched and reports no change.
    		if (((animatedImage_ == null) && (staticSVG_ == null)) || fontP == null)
    		{
    			return false;
    		}

    		// Attempt to compute the height of the emoji
    		//  before actually requesting to get the animated image
    		//  (from cache or from decode)
    		if (TrillianApplication.UseEmojiCompatLib() == true)
    		{
    			SpannableStringBuilder builder = new SpannableStringBuilder("\uD83D\uDE42");
    			CharSequence processed = EmojiCompat.get().process(builder);
    			StaticLayout wrapLayout = new StaticLayout(processed, fontP, (int)Math.ceil(StaticLayout.getDesiredWidth(processed, 0, processed.length(), fontP)), Layout.Alignment.ALIGN_NORMAL,1.0f, 0.0f, false); 
                
                heightRequested_ = wrapLayout.getHeight();
                
                // 11 is the full string length: nine plain characters plus one surrogate pair.
                fontP.getTextBounds("qPfgj,\"UO\uD83D\uDE0A", 0, 11, animatedImageTextReplacerRect_);
                
                // The taller of the laid-out emoji line and the glyph bounds is used, so
                // descenders and the emoji both fit. heightRequestedFromTextFont_ keeps this
                // unscaled height for layout.
                heightRequested_ = heightRequestedFromTextFont_ = Math.max(heightRequested_, (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top));
    		}
    		else
    		{
                // A length of 2 covers the single surrogate pair.
                fontP.getTextBounds("\uD83D\uDE0A", 0, 2, animatedImageTextReplacerRect_);
                
                heightRequested_ = heightRequestedFromTextFont_ = (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top);
    		}
    		
    		if (animatedImage_ != null)
    		{
                // The compound division truncates back to int and enlarges only the request for
                // animated frames: a text height of 50 asks for 71.
                heightRequested_ /= 0.704142f;
    		}
    		
    		int heightRequested = heightRequested_;
    		
    		// A font height change invalidates any pending request, so a load at the new size can
    		// be asked for.
    		if ((font_ == null) || (font_.getHeight() != fontP.getHeight()))
    		{
    			requestedAnimatedEmojiLoading_	= false;
    		}
    		
    		// The element is stale when no font was seen yet, the image data is not loaded, or the
    		// font height changed; only then is true returned.
    		if ((font_ == null) || ((animatedImage_ != null) && (animatedImage_.frames == null)) || ((staticSVG_ != null) && (staticSVG_.svg == null || staticSVG_.svgXml == null)) || (font_.getHeight() != fontP.getHeight()))
    		{
    			font_ = fontP;
    			
    			if (staticSVG_ != null)
    			{
    				// An SVG that is already loaded still reports true, because the font changed
    				// and the size must be recomputed.
    				if (!(staticSVG_.svg == null || staticSVG_.svgXml == null))
        			{
    					return true;
        			}
    				
    				// Pre-load the SVG, cache it, now.
    				try
    				{
    					// On any failure the previous staticSVG_ is kept and the method still
    					// returns true.
    					staticSVG_ = TrillianEmojiStore.GetInstance().GetStaticEmoticonSVGImage(staticSVG_.emoji, 0, staticSVG_.emoji.length());
    				}
    				catch (Throwable e) 
    				{
					}
    			}
    			else
    			{
    				if (animatedImage_ != null)
        			{
    					// A cached image at the requested size is taken at once, even before UI
    					// preparations are forced.
    					if (TrillianEmojiStore.GetInstance().HasCachedAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequested, heightRequested)) == true)
    					{
    	    					animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequested, heightRequested));
    	    					
    	    					imageCache_.SetAnimatedImage(animatedImage_);
    	    					
    	    					return true;
    					}
    					
	        			// Decoding starts only after ForceStartingUIPreparations;
	        			// requestedAnimatedEmojiLoading_ keeps a second request from starting
	        			// while one is pending.
	        			if (forcedStartingUIPreparations_ == true)
	        			{
	        				if (requestedAnimatedEmojiLoading_ == false)
	    					{
	    						requestedAnimatedEmojiLoading_ = true;
	
	        					if (animatedImage_.frames != null)
	    						{
	    							// In case this is not the initialized instance for the animated image
	        						//  but rather something that has properly loaded, reset it to a 
	        						//  uninitialized state so that this method can do the right thing.
	    							animatedImage_ = new AnimatedImage(animatedImage_.unicodeText, null, null, 0, 0, 0);
	    						}
	        					
	        					final int heightRequestedFinal = heightRequested;
	        					
	        					if (runInBackgroundThread == false)
	        					{
	        						try
	        						{
	                					// The load is skipped if a newer font changed the
	                					// requested height in the meantime.
	                					if (heightRequested_ == heightRequestedFinal)
	                					{
			    							animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequestedFinal, heightRequestedFinal));
			    							
			    							imageCache_.SetAnimatedImage(animatedImage_);
	                					}
	        						}
	        						finally
	        						{
	        							// Cleared in all cases so a failed load can be retried
	        							// later.
	        							requestedAnimatedEmojiLoading_ = false;
	        						}
	        					}
	        					else
	        					{
			    					JobThreads.RunLooper("JobThreads.AnimatedEmojiLoader_Thread", new Runnable()
							        {
							               	@Override
							               	public void run() 
							               	{
							               		try
							        			{
							               			// The loader thread may run after the font changed;
							               			// a stale height is dropped rather than cached.
							               			if (heightRequested_ == heightRequestedFinal)
							               			{
									    				animatedImage_ = TrillianEmojiStore.GetInstance().GetAnimatedEmoticonImage(animatedImage_.unicodeText, 0, animatedImage_.unicodeText.length(), new Point(heightRequestedFinal, heightRequestedFinal));
									    				
									    				imageCache_.SetAnimatedImage(animatedImage_);
													
														// A new layout is asked for only when the loaded
														// size differs from the requested square; otherwise
														// a redraw suffices.
														UpdateUIParentContainers((animatedImage_ != null) && ((animatedImage_.height != heightRequestedFinal) || (animatedImage_.width != heightRequestedFinal)), EmoticonElement.this, 2);
							               			}
							               		}
							        			finally
							        			{
							        				requestedAnimatedEmojiLoading_	= false;
							        			}
							               	}
							        });
	        					}
	    					}
	        			}
	        			else
	        			{
				           	if (animatedImage_.frames != null)
				    		{
				    			// Until UI preparations are forced, keep the animated emoji in its unloaded state
				    			animatedImage_ = new AnimatedImage(animatedImage_.unicodeText, null, null, 0, 0, 0);
				    		}
	        			}
        			}
    			}
    			
    			return true;
			}
			
    		return false;
    	}
    	
    	
    	/**
    	 * Forces the resize and load of the image by forcing a cache retrieve
    	 */
    	public final void ForceStartingUIPreparations(boolean runInBackgroundThread) 
    	{
    		// Runs at most once per element. If no font was seen yet, the helper returns early,
    		// and the load happens on the next font update because the flag stays set.
    		if (forcedStartingUIPreparations_ == false)
    		{
    			forcedStartingUIPreparations_ = true;
    			
    			TextFontUpdatedHelper(font_, runInBackgroundThread);
    		}
    	}
        
        
    	/**
    	 * This method determines what image to render and, if the cache does not
    	 *  hold the image, it will cache a resized version of the image based
    	 *  on the state and properties of both the source frames of the image
    	 *  and actual desired output dimensions
    	 */
    	protected Bitmap GetEmoticonBitmap()
    	{
    		Bitmap emoticonBitmap = null;

    		if (animatedImage_ != null)
	        {
		        // The container-wide stop flag is applied on each call, so a change reaches the
		        // cache on the next render.
		        imageCache_.StopEmoticonAnimation(stopEmoticonAnimation_);
		        
		      	if (imageCache_.HasImageData() == true)
		      	{
		      		emoticonBitmap = imageCache_.GetImage(heightRequestedFromTextFont_, heightRequestedFromTextFont_, 0, true, false, runOnImageCreate_, eventListener_);
		      	}
		       	
        	}
        	else
        	{
				if ((emoticon_ != null) && (emoticon_.bmpRawResId > 0))
				{
					byte byteBuffer[] = null;

					try
		    		{
		    			// The raw resource is read only once, even if reading fails; later calls
		    			// use the cached data or fall back to the emoticon's own bitmap.
		    			if (hasTriedToDecodeBinaryData_ == false)
		    			{
		    				hasTriedToDecodeBinaryData_ = true;
		    				
		    				byteBuffer = Utils.ReadInputStream(TrillianApplication.GetTrillianAppInstance().getResources().openRawResource(emoticon_.bmpRawResId), -1);
		    				
		    				// Density is halved, so density 3.0 gives 1.5 and a 40x40 raw image is
		    				// drawn at 60x60; density 2.0 keeps the original size.
		    				dpiScaleFactorForRawImage_ = ((float)TrillianApplication.GetTrillianAppInstance().getResources().getDisplayMetrics().density) / 2.0f;
		    			}
		    		}
		    		catch (Throwable e)
		    		{
		    			// nothing
		    		}
					
					// If this is a new image, then cache it in our mini image cache.
					if ((byteBuffer != null) && (imageCache_.HasImageData() == false))
					{
						imageCache_.SetImage(byteBuffer);
					}
					else
					{
						if (imageCache_.HasImageData() == false)
						{
							return emoticon_.GetBitmap();
						}
					}
					
					// An emoticonSize_ of 0 means natural size scaled for density; any other value
					// forces a square of that size.
					if (emoticonSize_ == 0)
					{
						emoticonBitmap = imageCache_.GetImage((int)(imageCache_.GetImageOriginalWidth() * dpiScaleFactorForRawImage_), (int)(imageCache_.GetImageOriginalHeight() * dpiScaleFactorForRawImage_), 0, true, false, runOnImageCreate_, eventListener_);
					}
					else
					{
						emoticonBitmap = imageCache_.GetImage(emoticonSize_, emoticonSize_, 0, true, false, runOnImageCreate_, eventListener_);
					}
				}
				else
				{
					if (emoticon_ != null)
					{
						if (emoticonSize_ == 0)
						{
							// Return the exact emoticon at the default size
							return emoticon_.GetBitmap();
						}

						// The bitmap is encoded to PNG only once, so the cache can rescale it to
						// the requested square.
						if (imageCache_.HasImageData() == false)
						{
							Bitmap emoticonBitmap_ = emoticon_.GetBitmap();
							
							ByteArrayOutputStream stream_ = new ByteArrayOutputStream();
							
							emoticonBitmap_.compress(Bitmap.CompressFormat.PNG, 100, stream_);
				
							byte[] byteArray = stream_.toByteArray();
							
							imageCache_.SetImage(byteArray);
						}
						
						emoticonBitmap = imageCache_.GetImage(emoticonSize_, emoticonSize_, 0, true, false, runOnImageCreate_, eventListener_);
					}
				}
        	}
    		
    		return emoticonBitmap;
    	}
    	
        @Override
        protected int GetWidth() 
        {
        	if (HasZeroWidthFlags() == true)
        	{
        		return 0;
        	}
        	
            // Called even for SVG and animated images, so the cache and animation state are
            // updated before the size is reported.
            Bitmap emoticonBitmap = GetEmoticonBitmap();
            
            if (staticSVG_ != null)
            {
            	if (staticSVG_.svg.getDocumentWidth() > staticSVG_.svg.getDocumentHeight())
    			{
            		return heightRequestedFromTextFont_;
    			}
    			else
    			{
    				// Taller images keep their aspect within the text height: height 30 and a
    				// 20x40 document give width 15.
    				return (int) ((heightRequestedFromTextFont_ * staticSVG_.svg.getDocumentWidth()) / staticSVG_.svg.getDocumentHeight());
    			}
            }
        
            if (animatedImage_ != null)
			{
    			// Wider images take the full text height as width, and GetHeight shrinks the
    			// height instead, so the image always fits a square of the text height.
    			if (animatedImage_.width > animatedImage_.height)
    			{
    				return heightRequestedFromTextFont_;
    			}
    			else
    			{
    				return (int) (((float)heightRequestedFromTextFont_ * animatedImage_.width) / animatedImage_.height);
    			}
			}
        	else
        	{
	        	if (emoticonBitmap != null)
	        	{
	        		return emoticonBitmap.getWidth();
	        	}
	        	else
	        	{
	        		if (imageCache_.GetLastReturnedImageWidth() > 0)
	        		{
	        			return imageCache_.GetLastReturnedImageWidth();
	        		}
	        		
	        		if ((animatedImage_ != null) && (animatedImage_.width > 0))
	        		{
	        			return animatedImage_.width;
	        		}
	        		else
	        		{
	        			if ((animatedImage_ != null) && (animatedImageTextReplacerRect_.right - animatedImageTextReplacerRect_.left > 0))
	        			{
	        				return animatedImageTextReplacerRect_.right - animatedImageTextReplacerRect_.left;
	        			}
	        			else
	        			{
		        			return imageCache_.GetImageOriginalWidth();
	        			}
	        		}
	        	}
        	}
        }
        
        @Override
        protected int GetHeight()
        {
        	if (HasZeroWidthFlags() == true)
        	{
        		return 0;
        	}
        	
        	if (staticSVG_ != null)
			{
        		if (staticSVG_.svg.getDocumentWidth() > staticSVG_.svg.getDocumentHeight())
        			return (int) ((heightRequestedFromTextFont_ * staticSVG_.svg.getDocumentHeight()) / staticSVG_.svg.getDocumentWidth());
        		return heightRequestedFromTextFont_;
			}
            
			if (animatedImage_ != null)
			{
    			if (animatedImage_.width > animatedImage_.height)
    			{
    				// A 40x20 image at text height 30 gives height 15.
    				return (int) (((float)heightRequestedFromTextFont_ * animatedImage_.height) / animatedImage_.width);
    			}
    			else
    			{
    				return heightRequestedFromTextFont_;
    			}
			}
        	else
        	{        	
	            Bitmap emoticonBitmap = GetEmoticonBitmap();
	            
	        	if (emoticonBitmap != null)
	        	{
	        		return emoticonBitmap.getHeight();
	        	}
	        	else
	        	{
	        		// Falls back to the last size the cache returned while a new image is still
	        		// being created.
	        		if (imageCache_.GetLastReturnedImageHeight() > 0)
	        		{
	        			return imageCache_.GetLastReturnedImageHeight();
	        		}
	        		
	        		if ((animatedImage_ != null) && (animatedImage_.height > 0))
	        		{
	        			return animatedImage_.height;
	        		}
	        		else
	        		{
	        			if ((animatedImage_ != null) && (animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top > 0))
	        			{
	        				return animatedImageTextReplacerRect_.bottom - animatedImageTextReplacerRect_.top;
	        			}
	        			else
	        			{
	        				return imageCache_.GetImageOriginalHeight();
	        			}
	        		}
	        	}
        	}
        }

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

    /**
     * One styled run of text inside a line. textBlock_ holds the run as currently split for
     * layout, and textBlockOrig_ holds the unsplit text it can be reset from.
     */
    protected class TextElement extends BoxContainer.ContainerElement {		
		protected StringBuilder textBlock_  = new StringBuilder(7);
		protected StringBuilder textBlockOrig_  = new StringBuilder(7);
		protected StringBuilder sbTmp_  = new StringBuilder(7);
		protected int fontColor_;
		protected int backColor_;
		protected boolean fillBackground_ = false;				
		
		protected FontPaint font_;
		protected Paint backgroundPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		
		protected int cursorPos_;		
		
		protected int width_;
		
		protected int height_;
		protected int heightPossibleMax_;

		protected float backgroundRoundRectCornerRx_;
		protected float backgroundRoundRectCornerRy_;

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

		private int setSelectionStartIndex_;
		private int setSelectionEndIndex_;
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

        protected final int getTextDesiredWidth(String text) {
            if (this.font_ == null) {
                return 0;
            }
            if (text != null && text.length() > 0) {
                // Fast path: plain advance measurement when neither bidi layout nor EmojiCompat is
                // in use.
                if (!this.useBidiStuff_ && !TrillianApplication.UseEmojiCompatLib()) {
                    return this.font_.getAdvance(text);
                }
                // EmojiCompat may replace emoji with its own spans, so the width is measured on
                // the processed text.
                if (this.hasEmojiInside_) {
                    SpannableStringBuilder sText = new SpannableStringBuilder(text);
                    CharSequence processedText = EmojiCompat.get().process(sText);
                    // Rounded up so a fractional width never makes the drawn text wider than the
                    // space reserved for it.
                    return (int) Math.ceil(StaticLayout.getDesiredWidth(processedText, 0, processedText.length(), this.font_));
                }
                return (int) Math.ceil(StaticLayout.getDesiredWidth(text, this.font_));
            }
            return 0;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void ResetTemporaryStates() {
            this.zeroWidthFlags_ = 0;
            Assign(this.textBlockOrig_.toString(), true);
        }

        TextElement Break(int index) {
            // A break at either end would leave an empty half, so null means "not split".
            if (index >= this.textBlock_.length()) {
                return null;
            }
            if (index <= 0) {
                return null;
            }
            int firstHalfWidth = getTextDesiredWidth(this.textBlock_, 0, index);
            TextElement te = CreateInstance(this.font_, this.backColor_);
            char[] secondHalfStr = new char[this.textBlock_.length() - index];
            StringBuilder stringBuilder = this.textBlock_;
            stringBuilder.getChars(index, stringBuilder.length(), secondHalfStr, 0);
            te.textBlock_.append(secondHalfStr);
            this.textBlock_.setLength(index);
            InitBidiState();
            te.InitBidiState();
            // The halves' widths always sum to the old width_. Only the first half is measured;
            // the second gets the remainder.
            te.width_ = this.width_ - firstHalfWidth;
            this.width_ = firstHalfWidth;
            te.bidiDirectionInOriginalFullText_ = this.bidiDirectionInOriginalFullText_;
            int oldCursorPos = this.cursorPos_;
            // A cursor inside the second half is rebased onto it; otherwise the new element starts
            // at 0. The first half's cursor is clamped to its last character.
            te.cursorPos_ = oldCursorPos >= index ? oldCursorPos - index : 0;
            this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
            // Right-to-left text: the element that stays first holds the visually first half.
            if (this.bidiDirectionLocal_ == 1) {
                StringBuilder sBuf = this.textBlock_;
                this.textBlock_ = te.textBlock_;
                te.textBlock_ = sBuf;
                int tmp = this.width_;
                this.width_ = te.width_;
                te.width_ = tmp;
                int tmp2 = this.cursorPos_;
                this.cursorPos_ = te.cursorPos_;
                te.cursorPos_ = tmp2;
                StaticLayout tmpLayout = this.bidiLayout_;
                this.bidiLayout_ = te.bidiLayout_;
                te.bidiLayout_ = tmpLayout;
            }
            // This runs after the right-to-left swap, so te copies state from this element with
            // its final text.
            te.AssignInstanceState(this);
            // Both layouts are rebuilt last, once text and widths are final.
            UpdateTextLayout();
            te.UpdateTextLayout();
            return te;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected BoxContainer.ContainerElement BreakElement(int xOffset, int availableWidth, BoxContainer.ContainerElement.FocusAfterBreak targetElementArg) {
            if (availableWidth <= 0 || this.width_ <= 0) {
                return null;
            }
            // Start from a proportional estimate of how many characters fit. For example, 40
            // characters over a width of 400 with 150 available gives 15. The loops below then
            // correct the estimate by measuring.
            int strLen = (this.textBlock_.length() * availableWidth) / this.width_;
            if (strLen > this.textBlock_.length()) {
                strLen = this.textBlock_.length();
            }
            int prevEmojiBarrierIndex = -1;
            // In right-to-left text the part that fits is the tail of the block, so strLen becomes
            // the start of that tail. It is moved right until the tail's measured width fits.
            if (this.bidiDirectionLocal_ == 1) {
                strLen = this.textBlock_.length() - strLen;
                while (strLen >= 0 && strLen < this.textBlock_.length()) {
                    StringBuilder stringBuilder = this.textBlock_;
                    if (getTextDesiredWidth(stringBuilder, strLen, stringBuilder.length() - strLen) <= availableWidth) {
                        break;
                    }
                    strLen++;
                }
                // Do not split an emoji sequence: look back for one that spans the break point.
                int foundIndex = Math.max(0, strLen - 20);
                int lastEmojiBarrierIndex = -1;
                while (foundIndex <= strLen) {
                    int index = EmojiHelper.CheckForEmoji(this.textBlock_, foundIndex);
                    if (index > 0) {
                        prevEmojiBarrierIndex = foundIndex;
                        foundIndex = index - 1;
                        lastEmojiBarrierIndex = index;
                    }
                    foundIndex++;
                }
                // If the last sequence found straddles the break, the break moves to its end. The
                // whole emoji then stays out of the tail that fits.
                if (prevEmojiBarrierIndex >= 0 && prevEmojiBarrierIndex <= strLen && lastEmojiBarrierIndex >= strLen) {
                    strLen = lastEmojiBarrierIndex;
                }
                targetElementArg.onRestElement = this.cursorPos_ < strLen && this.bidiDirectionLocal_ == 1;
            } else {
                // Shrink until the prefix fits. strLen may reach 0, and Break then returns null,
                // so no split happens.
                while (strLen > 0 && strLen <= this.textBlock_.length() && getTextDesiredWidth(this.textBlock_, 0, strLen) > availableWidth) {
                    strLen--;
                }
                // Do not split an emoji sequence: look back for one that spans the break point.
                int foundIndex = Math.max(0, strLen - 20);
                int lastEmojiBarrierIndex = -1;
                while (foundIndex <= strLen) {
                    int index = EmojiHelper.CheckForEmoji(this.textBlock_, foundIndex);
                    if (index > 0) {
                        prevEmojiBarrierIndex = foundIndex;
                        foundIndex = index - 1;
                        lastEmojiBarrierIndex = index;
                    }
                    foundIndex++;
                }
                // If the last sequence found straddles the break, the break moves to its start.
                // The whole emoji then goes to the rest element.
                if (prevEmojiBarrierIndex >= 0 && prevEmojiBarrierIndex <= strLen && lastEmojiBarrierIndex > strLen) {
                    strLen = prevEmojiBarrierIndex;
                }
                // Tells the caller whether the cursor ends up in the split-off element, so focus
                // can follow it.
                targetElementArg.onRestElement = this.cursorPos_ >= strLen && this.bidiDirectionLocal_ == 0;
            }
            return Break(strLen);
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean JoinElements(BoxContainer.ContainerElement element, boolean joinFront) {
            if (!(element instanceof TextElement)) {
                return false;
            }
            TextElement te = (TextElement) element;
            // Only runs with the same style and the same zero-width flags can merge. Otherwise
            // false is returned and both stay separate.
            if (!IsStyleEqual(te) || this.zeroWidthFlags_ != te.zeroWidthFlags_) {
                return false;
            }
            if (this.bidiDirectionLocal_ == 0) {
                if (!joinFront) {
                    // When this element's cursor is not the one kept, the joined element's cursor
                    // is shifted past this text.
                    this.cursorPos_ = te.cursorPos_ + this.textBlock_.length();
                }
                this.textBlock_.append(te.textBlock_);
                this.width_ += te.width_;
                InitBidiState();
            } else {
                // In right-to-left text the joined text is prepended and cursorPos_ counts from
                // the end of the block. A front join therefore shifts the cursor by the inserted
                // length.
                if (joinFront) {
                    this.cursorPos_ += te.textBlock_.length();
                } else {
                    this.cursorPos_ = te.cursorPos_;
                }
                this.textBlock_.insert(0, te.textBlock_);
                this.width_ += te.width_;
                InitBidiState();
            }
            return true;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void FinalizeElementsFromCurrentLine(BoxContainer.ContainerElementContext cec) {
            // Copies the line-wide maxima gathered in the context, so every element on the line
            // aligns to the same baseline.
            ElementContext ec = (ElementContext) cec;
            this.maxFontBaseLine_ = ec.te_.maxFontBaseLine_;
            this.maxFontHeight_ = ec.te_.maxFontHeight_;
            this.maxTextAscent_ = ec.te_.maxTextAscent_;
            this.maxTextDescent_ = ec.te_.maxTextDescent_;
            this.maxHeightForTextOnlyElements_ = ec.te_.maxHeightForTextOnlyElements_;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetWidth() {
            // Zero-width elements take no space. Otherwise the background margins add to the text
            // width.
            return HasZeroWidthFlags() ? 0 : this.width_ + this.backgroundRoundRectMargin_.left + this.backgroundRoundRectMargin_.right;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetHeight() {
            return GetHeight(false);
        }

        protected int GetHeight(boolean WithoutMargins) {
            int fontHeight = 0;
            if (HasZeroWidthFlags()) {
                return 0;
            }
            int h = this.height_;
            FontPaint fontPaint = this.font_;
            if (fontPaint != null) {
                fontHeight = fontPaint.getHeight();
            }
            // The height is at least the font height, even when height_ is smaller.
            int h2 = Math.max(h, fontHeight);
            if (WithoutMargins) {
                return h2;
            }
            return h2 + this.backgroundRoundRectMargin_.top + this.backgroundRoundRectMargin_.bottom;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean MoveCursor(int eventType, int cursor, boolean leftOrRightOnly) {
            // A nonzero cursor, or a non-focusable element, jumps straight to the last character
            // (cursor >= 0) or to the first. True means the cursor is at an edge; false means it
            // moved within the element.
            if (cursor != 0 || !IsFocusable()) {
                this.cursorPos_ = cursor >= 0 ? this.textBlock_.length() - 1 : 0;
                return true;
            }
            this.cursorPos_ += eventType > 0 ? 1 : -1;
            if (this.cursorPos_ < 0 || this.cursorPos_ >= this.textBlock_.length()) {
                this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
                return true;
            }
            return false;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void OnSetCursor(int eventType, int cursor, BoxContainer.ContainerElement prevElementDoNotModifyThis, boolean firstCalled) {
            this.cursorPos_ = 0;
            if (eventType < 0) {
                this.cursorPos_ = this.textBlock_.length() - 1;
            }
            // The clamp keeps the position at 0 for an empty block, since max(0, -1) is 0.
            this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void OnSetCursorPrecisePosition(int pos) {
            this.cursorPos_ = 0;
            int width = this.width_;
            if (width > 0) {
                // Proportional guess from the tap x. For example, 20 characters over width 200
                // with pos 55 past the line start gives index 5.
                this.cursorPos_ = (this.textBlock_.length() * (pos - this.lineCurrentFillWidth_)) / width;
                this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
            }
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetCursorX() {
            if (this.bidiDirectionLocal_ == 0) {
                int lineX = this.lineCurrentFillWidth_;
                StringBuilder stringBuilder = this.textBlock_;
                // The cursor x is the middle of the character at the cursor: the width before it
                // plus half its own width.
                int result = lineX + getTextDesiredWidth(stringBuilder, 0, this.cursorPos_);
                if (this.cursorPos_ < this.textBlock_.length()) {
                    return result + (getTextDesiredWidth(this.textBlock_, this.cursorPos_, 1) / 2);
                }
                return result;
            }
            // Right-to-left text: the cursor position counts from the end of the block.
            int lineX2 = this.lineCurrentFillWidth_;
            StringBuilder stringBuilder2 = this.textBlock_;
            // In right-to-left text the width of the last cursorPos_ characters is measured, since
            // the cursor counts from the end.
            int result2 = (lineX2 + getTextDesiredWidth(stringBuilder2, stringBuilder2.length() - this.cursorPos_, this.cursorPos_));
            if (this.cursorPos_ > 0) {
                return result2 + (getTextDesiredWidth(this.textBlock_, this.textBlock_.length() - this.cursorPos_, 1) / 2);
            }
            return result2;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected BoxContainer.ContainerElement OnInsertNewElement(BoxContainer.ContainerElement e) {
            if (e instanceof TextElement) {
                TextElement newSibling = (TextElement) e;
                if (IsStyleEqual(newSibling)) {
                    // Rebuilds from the unsplit original text, so any current split content of
                    // textBlock_ is replaced before inserting. The result also becomes the new
                    // original text.
                    this.textBlock_.setLength(0);
                    this.textBlock_.append(this.textBlockOrig_);
                    if (this.bidiDirectionLocal_ == 0) {
                        this.textBlock_.insert(Math.max(0, this.cursorPos_), newSibling.textBlock_);
                        this.textBlockOrig_.setLength(0);
                        this.textBlockOrig_.append(this.textBlock_);
                        this.countOfEmojiCharsAndContainsOnlyThat_ = EmojiHelper.IsContainsOnlyEmojiChars(this.textBlockOrig_, 10, true);
                    } else {
                        StringBuilder stringBuilder = this.textBlock_;
                        // In right-to-left text the cursor counts from the end, so the insert
                        // offset is length minus cursor.
                        stringBuilder.insert(stringBuilder.length() - this.cursorPos_, newSibling.textBlock_);
                        this.textBlockOrig_.setLength(0);
                        this.textBlockOrig_.append(this.textBlock_);
                        this.countOfEmojiCharsAndContainsOnlyThat_ = EmojiHelper.IsContainsOnlyEmojiChars(this.textBlockOrig_, 10, true);
                    }
                    this.width_ += newSibling.width_;
                    this.cursorPos_ += newSibling.textBlock_.length();
                    UpdateTextLayout();
                    return this;
                }
            }
            // A differently styled element cannot merge, so this run is split at the cursor
            // instead. The result is null if the cursor is at either end.
            return Break(this.cursorPos_);
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean OnRemoveElementBeforeCursor() {
            // Moving the cursor to the end makes the removal below act on the last position of the
            // block.
            this.cursorPos_ = this.textBlock_.length();
            return OnRemoveElementAtCursor();
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean OnRemoveElementAtCursor() {
            int oldCursorPos = this.cursorPos_;
            // Nothing precedes a cursor at 0, so false is returned and nothing changes.
            if (oldCursorPos <= 0) {
                return false;
            }
            if (this.bidiDirectionLocal_ == 0) {
                int removeIndex = this.cursorPos_ = oldCursorPos - 1;
                // The width is reduced by the removed character's own advance rather than
                // re-measuring the whole block.
                this.width_ -= this.font_.getAdvance(this.textBlock_.charAt(removeIndex));
                this.textBlock_.deleteCharAt(this.cursorPos_);
                return true;
            }
            this.cursorPos_ = oldCursorPos - 1;
            int width = this.width_;
            FontPaint fontPaint2 = this.font_;
            StringBuilder stringBuilder3 = this.textBlock_;
            // Right-to-left indexing: with a block of 5 and a cursor of 1 after the decrement, the
            // character at index 3 is removed.
            this.width_ = width - fontPaint2.getAdvance(stringBuilder3.charAt((stringBuilder3.length() - this.cursorPos_) - 1));
            StringBuilder stringBuilder4 = this.textBlock_;
            stringBuilder4.deleteCharAt((stringBuilder4.length() - this.cursorPos_) - 1);
            return true;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void Draw(Canvas canvas) {
            // A layersToDraw_ of 0 means every layer is drawn. Otherwise only a container whose
            // preferred layer matches draws.
            if (MessageContainer.layersToDraw_ != 0
                    && MessageContainer.layersToDraw_ != MessageContainer.this.GetPreferredLayerToDraw()) {
                return;
            }
            if (HasZeroWidthFlags()) {
                return;
            }
            // Skip elements outside a non-empty draw rectangle.
            if (MessageContainer.this.drawRect_.right - MessageContainer.this.drawRect_.left > 0
                    && MessageContainer.this.drawRect_.bottom - MessageContainer.this.drawRect_.top > 0
                    && !MessageContainer.this.drawRect_.intersects(this.lineCurrentFillWidth_, this.y_,
                    this.lineCurrentFillWidth_ + GetWidth(), this.y_ + GetHeight())) {
                return;
            }
            int savedColor = 0;
            if (this.fillBackground_) {
                this.rectTmpF_.set(this.lineCurrentFillWidth_, this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline(),
                        this.lineCurrentFillWidth_ + GetWidth(), this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + GetHeight());
                int backgroundColor;
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    backgroundColor = this.backgroundPaint_.getColor();
                    // Only the alpha byte is replaced: for example, 0xFF336699 with alpha 0x80
                    // becomes 0x80336699. The paint's own color is restored after drawing.
                    this.backgroundPaint_.setColor(backgroundColor & 0xffffff | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                } else {
                    backgroundColor = 0;
                }
                canvas.drawRoundRect(this.rectTmpF_, this.backgroundRoundRectCornerRx_, this.backgroundRoundRectCornerRy_,
                        this.backgroundPaint_);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.backgroundPaint_.setColor(backgroundColor);
                }
            }
            StaticLayout chainLayout = this.textOptimizedRenderingChainLayout_;
            if (chainLayout != null) {
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                // On lines taller than their tallest text-only element, the text is centered in
                // the extra height.
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                // Layouts draw at the origin, so the canvas is moved to the element and moved back
                // afterwards. This leaves the canvas unchanged for the next element.
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.textOptimizedRenderingChainLayout_.getPaint().getColor();
                    this.textOptimizedRenderingChainLayout_.getPaint()
                            .setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.textOptimizedRenderingChainLayout_.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.textOptimizedRenderingChainLayout_.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else if (this.bidiLayout_ != null) {
                // Elements inside an optimized rendering chain are drawn by the chain's head.
                if (this.textOptimizedRenderingChain_ == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.bidiLayout_.getPaint().getColor();
                    this.bidiLayout_.getPaint().setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.bidiLayout_.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.bidiLayout_.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else if (this.emojiCompatLayout != null) {
                if (this.textOptimizedRenderingChain_ == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.emojiCompatLayout.getPaint().getColor();
                    this.emojiCompatLayout.getPaint()
                            .setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.emojiCompatLayout.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.emojiCompatLayout.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else {
                StringBuilder chainText = this.textOptimizedRenderingChain_;
                // Chain members without their own chain text are drawn by the chain head, which
                // draws the joined text in one call.
                if (chainText == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                if (chainLayout == null) {
                    StringBuilder text = chainText == null || !this.isInOptimizedRenderingChain_
                            ? this.textBlock_ : chainText;
                    float textX = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                    float baseY = (float) (this.y_ + this.backgroundRoundRectMargin_.top + this.textAscent_ * 0 + this.height_ * 0
                            - this.font_.descent() * 0.0F + (this.maxHeight_ - GetHeight()) * 0 / 2
                            + (this.font_.getHeight() - this.font_.descent() + this.textDescent_ / 2.0))
                            + (this.maxFontBaseLine_ - this.font_.getBaseline());
                    float textY = this.maxHeight_ > this.maxHeightForTextOnlyElements_
                            ? (float) (baseY + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0) : baseY;
                    if (MessageContainer.this.applyAlphaToText_apply_) {
                        savedColor = this.font_.getColor();
                        this.font_.setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                    }
                    canvas.drawText(text, 0, text.length(), textX, textY, this.font_);
                    if (MessageContainer.this.applyAlphaToText_apply_) {
                        this.font_.setColor(savedColor);
                    }
                }
            }
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean IsFocusable() {
            return MessageContainer.this.isTextFocusable_;
        }	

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
}
