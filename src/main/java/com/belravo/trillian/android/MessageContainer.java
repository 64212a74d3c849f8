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
		public void OnLayoutUpdate(int dx, int dy);
		public void OnInvalidateUpdate(int dx, int dy);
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
	}
	
	/**
	 * Compile-time constant; the ExoPlayer and MediaPlayer fields below are kept side by side for
	 * the two playback paths.
	 */
	private static final boolean USE_EXO_PLAYER_WAY = true;
	private static ExoPlayer videoInBubble_exoPlayerWay_exoPlayer;
	private static MediaPlayer videoInBubble_mediaPlayer;
	private static MessageContainer videoInBubble_messageContainer;
	private static TextureView videoInBubble_textureView;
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
	 * Each cast assumes the drawable resource decodes to a BitmapDrawable. Any other drawable type
	 * throws ClassCastException during class initialization.
	 */
	private static Bitmap IMAGE_LOADING_SPINNER_16_INNER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.spinner_16_inner_holo)).getBitmap();
	private static Bitmap IMAGE_LOADING_SPINNER_16_OUTER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.spinner_16_outer_holo)).getBitmap();
	private static Bitmap IMAGE_LOADING_SPINNER = ((BitmapDrawable)TrillianApplication.GetTrillianAppInstance().getResources().getDrawable(R.drawable.message_screen__image_loading_spinner)).getBitmap();
	/**
	 * Created as blank bitmaps of fixed small size, independent of any resource.
	 */
	private static Bitmap IMAGE_ERROR_ICON = Utils.CreateBitmapOptimal(10, 10, Bitmap.Config.ARGB_8888);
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
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeBlack);
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeBlack);
	private static int AUDIO_LEFT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextIncoming_Color_ThemeLight);
	private static int AUDIO_RIGHT_BUBBLE_GRAPHICS_COLOR_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Color_ThemeLight);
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
	private static Matrix spinnerAnimationMatrix_ = new Matrix();
	private static Matrix spinnerAnimationTransformFinal_ = new Matrix();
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
	private static Rect rectTmp1_ = new Rect();
	private static Rect rectTmp2_ = new Rect();
	private static int imageElementImagePadding_ = TrillianApplication.GetTrillianAppInstance().getResources().getDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_ImageFrame_Padding);
	private static boolean startedAnimationNewDrawFrame_ = false;
	private static Path helperPath_ = new Path();
	/**
	 * Starts with no effect and a radius of 0.
	 */
	private static CornerPathEffect cornerPathEffect_= null;
	private static float cornerPathEffectRadius_ = 0.f;	
	private static MediaPlayer sharedMediaPlayer_ = null;
	private static MediaServerObjectElement sharedCurrentPlayingElm_ = null;
	private static boolean videoInBubble_textureView_ready = false;
	/**
	 * Starts at 0 until SetLayersToDraw is called.
	 */
	private static int layersToDraw_ = 0;
	private static int MEDIA_BUBBLE_THUMBNAIL_OVERSIZE_RADIUS_DH = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(5);
	private static float MENTION_ITEM_RX = ResourcesStuff.GetInstance().ConvertDipToPixel(8);
	private static float MENTION_ITEM_RY = ResourcesStuff.GetInstance().ConvertDipToPixel(8);
	/**
	 * All-zero insets, so a mention can be drawn with no padding.
	 */
	private static Rect MENTION_ITEM_RECT_NULL = new Rect();
	/**
	 * Used as insets, not a position: 7 dip horizontally and 5 dip vertically around a mention.
	 */
	private static Rect MENTION_ITEM_RECT = new Rect((int)ResourcesStuff.GetInstance().ConvertDipToPixel(7), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7), (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5));
	private static Drawable IMAGE_TENOR_LABEL = ResourcesStuff.GetInstance().GetDrawable(R.drawable.tenor);
	
	public final int EMOTICON_SIZE_DEFAULT;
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
	private MediaObjectEventListener mediaObjectEventListener_;
	private IElementLayoutUpdate onElementLayoutUpdate_;
	private boolean ignoreLeadingLineSpaces_;
	private int emptyLineHeight_;
	private int uploadProgress_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private boolean uploadPaused_;
	private WeakReference<MessageEntry> messageEntry_;
	private boolean isTextFocusable_;
	private boolean supportEmoticons_;
	private long uploadDownloadProgressLastUIUpdateTimestamp_;	
	private boolean stopEmoticonAnimation_;
	private String medium_;
	private ElementContext ctx_;
	private int imageElementIconSize_;
	private int imageElementDrawStyle_;
	private int imageElementCustomBackgroundColor_;
	private int imageElementCustomBackgroundDarkerColor_;
	private int imageElementCustomUploadProgressBackgroundColor_;
	private float[] floatHSVTmp_;
	private int mediaObjectIconSize_;
	private boolean mediaFilesAutoDownloadContent_;
	private int emoticonSize_;
	private Vector<ContainerElement> replacement_;
	private Rect drawRect_;
	private int maxNLines_;
	private FontPaint maxNLinesEllipsisFont_;
	private String[] res_array_4_items;
	private boolean applyAlphaToText_apply_;
	private int applyAlphaToText_alpha_;
	
	/**
	 * Per-item spinner state, so one spinner's matrices and transformation are not shared with
	 * another's. The animation stays null until one is assigned; the matrices and transformation
	 * are created up front.
	 */
	class SpinnerAnimationItem 
	{
		Matrix spinnerAnimationMatrix_;
		Matrix spinnerAnimationTransformFinal_;
		Matrix canvasOriginalMatrix_;
		SpinnerAnimation spinnerAnimation_;
		Transformation spinnerAnimationTransform_;
		
		SpinnerAnimationItem()
		{
			spinnerAnimationMatrix_ = new Matrix();
			spinnerAnimationTransformFinal_ = new Matrix();
			canvasOriginalMatrix_ = new Matrix();
			spinnerAnimation_ = null;
			spinnerAnimationTransform_ = new Transformation();
		}
	}
	
}
