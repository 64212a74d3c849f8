package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.widget.SearchView;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Hashtable;
import java.util.Vector;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.util.Locale;
import android.view.inputmethod.InputMethodManager;
import androidx.dynamicanimation.animation.DynamicAnimation;
import android.Manifest;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.util.Log;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.BufferedInputStream;
import android.database.Cursor;
import android.view.TextureView;
import android.widget.ImageView;
import androidx.media3.common.MediaItem;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AlphaAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import java.util.TimerTask;
import android.content.res.TypedArray;
import android.text.Html;
import androidx.annotation.NonNull;
import java.util.Comparator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import pl.droidsonroids.gif.GifDrawable;
import android.graphics.Matrix;
import java.io.InputStream;
import java.net.HttpURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import androidx.media3.common.Player;
import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener

{	
	private static final class SendingFileInfo
	{
		String fileDisplayName;
		String path;
		Uri uriToDeleteOnCancel;
		
		int id;
		
		boolean isVideoThumbnailSetToRealVideoFrame = false;
		boolean shouldSendHttpLinkIfHave = false;
		
		ExoPlayer video_exoPlayer;
		
		Bitmap bmp;
		String mimeType;
		
		String httpLink;
		
		void Release()
		{
			// Stop and release sit in separate try blocks so a failure in stop still lets release
			// run.
			try {if (video_exoPlayer != null) video_exoPlayer.stop();} catch (Throwable ex) {}
			try {if (video_exoPlayer != null) video_exoPlayer.release();} catch (Throwable ex) {}
			
			// The player is cleared so a second Release call does nothing.
			video_exoPlayer = null;
		}
}
	
	public static class BarBlackOverlay extends View
	{

		public BarBlackOverlay(Context context)
		{
			super(context);
		}

		public BarBlackOverlay(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			Init();
		}

		public BarBlackOverlay(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			Init();
		}
		
		
		private final void Init()
		{
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Touches are swallowed while the overlay is visible and not fully transparent, so
			// views beneath it get no taps; when hidden or at alpha 0 they fall through.
			if (getVisibility() == View.VISIBLE && getAlpha() > 0)
			{
				return true;
			}
			
			return super.onTouchEvent(event);
		}
}
	
	public static interface EventListener
	{
		void OnAudioVideoMessageBeforeSending(String mimeType);
		boolean OnImageAdd ();
		void OnNewMessageEditOnFocusChange(boolean hasFocus);
		void OnMessageBeforeSending();
}
	
	private class HistoryEditBoxInfo
	{
		private int previousActiveNewMessageEditTextSelectionEndToRestore_;
		private int previousActiveNewMessageEditTextSelectionStartToRestore_;
		private CharSequence previousActiveNewMessageEditTextToRestore_;
}

	/**
	 * Capability values are single bits and combine with bitwise OR.
	 */
	public final static int CAPABILITY_IMAGES = 0x1;
	public final static int CAPABILITY_BUZZ = 0x2;
	public final static int CAPABILITY_ECHO = 0x4;
	
	private final static String DEFAULT_CONTACT_REPLACER_KEY = "___default___";

	/**
	 * -1 has every bit set, so a bitwise test of any UI_ flag against it succeeds.
	 */
	public final static int UI_DEFAULT = -1;
	public final static int UI_SEND_IMAGE = 0x1;
	public final static int UI_EMOTICON_BUTTON = 0x2;
	public final static int UI_SEND_AUDIO = 0x4;
	
	/**
	 * Opaque ARGB greys used as image button tints for the black and light themes.
	 */
	public final static int IMAGE_BUTTON_COLOR_BLACK_THEME = 0xFF5A5A5A;
	public final static int IMAGE_BUTTON_COLOR_LIGHT_THEME = 0xFFB4B4B4;
	
	/**
	 * Request and dialog IDs are generated once at class load, so each is distinct from the others
	 * the generators hand out.
	 */
	private final static int ACTIVITY_REQUEST_BROWSE_IMAGE = ActivityBaseStuff.GenerateActivityIntentRequestCode();
	private final static int ACTIVITY_REQUEST_TAKE_IMAGE = ActivityBaseStuff.GenerateActivityIntentRequestCode();
	
	private final static int DIALOG_EMOTICON_ID = ActivityQueue.BuildUniqueDialogID();
	private final static int DIALOG_PICK_IMAGE_FOR_SENDING_ID = ActivityQueue.BuildUniqueDialogID();
	
	private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AND_CAMERA = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
	private final static int PERMISSIONS_REQUEST_RECORD_AUDIO = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
	
	private static long lastImageIDInMediaStore_;
	private static Uri takenImageUri_;
	
	/**
	 * Shared by all bars and keyed by contact; the loop that releases and clears it holds its
	 * lock.
	 */
	private final static Hashtable<String, Vector<SendingFileInfo>> sendingFileInfoContactToList_ = new Hashtable<>();
	/**
	 * IDs for sending files start at 1.
	 */
	private static int sendingFileInfoListID_ = 1;
	private static Hashtable<String, HistoryEditBoxInfo> historyEditBoxInfoContactToList_ = new Hashtable<>();

	/**
	 * Margins are converted from dip to pixels once, at class load.
	 */
	private static int bottomMargin_leftButtons_ = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(9);
	private static int bottomMargin_sendButton_ = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(2);
	/**
	 * -1 marks that no font size has been used yet.
	 */
	private static float bottomMargin_lastUsedEditFontSize_ = -1;
	private static int bottomMargin_newMessageEditBoxGroup_;
	private static int bottomMargin_lastUsedSendButtonHeight_;
	private static int bottomMargin_newMessageBorderGroup_;
	
	Activity activity_;
	MessageStore messagesViewStuff_;
	MessageWindows.MessageWindow wnd_;
	private EventListener eventListener_;
	
	String pendingFutureUsageForMedium_;
	boolean pendingFutureUsageForIsGroupChat_;

	private BarBlackOverlay barBlackOverlay_;
	private BarContainer barContainer_;
	private ViewGroup barContainerContent_;
	private View barContainerPadding_;
	private View barContainerHeader_;
	private ImageButton barContainerHeaderCloseButton_;
	private BarGroup barGroup_;
	private ViewGroup picturesBar_;
	private PicturesBarList picturesBarList_;
	private PicturesBarListAdapter picturesBarListAdapter_;
	private ImageButton picturesBarImagePickerButton_;
	private ViewGroup gifsBar_;
	private GifsBarList gifsBarList_;
	private GifsBarListAdapter gifsBarListAdapter_;
	private SearchView gifsBarSearchEdit_;
	private ProgressBar gifsBarSearchSpinner_;
	private static int TASK_QUEUE_ID__GIFS_BAR_SEARCH = DelayedQueue.GetInstance().BuildNextTaskID();
	
	private ImageButton buttonLeftPictures_;
	private ImageButton buttonLeftCamera_;
	private ImageButton buttonLeftUrgent_;
	private ImageButton buttonFiles_;
	private ImageButton buttonGifs_;
	private ImageButton buttonCamera_;
	private ImageButton buttonPictures_;
	private ImageButton buttonUrgent_;
	private ImageButton buttonMention_;
	private ImageButton buttonTrillianBotServiceList_;
	private ImageButton buttonPlus_;
	
	private Drawable drawableSendButton_;
	private Drawable drawableSendButtonUrgent_;
	private Drawable drawableNewMessageBorderBack_;
	private Drawable drawableNewMessageBorderUrgentBack_;
	private Drawable drawableAudioRecordButton_;
	private Drawable drawableAudioRecordButtonUrgent_;
	
	private LinearLayout leftButtonsGroup_;
	private boolean isLeftButtonsBarExpanded_ = true;
	private Vector<SpringAnimation> currentAnimationsForLeftButtonsBar_ = null;
	private boolean requestImmediateAnimationForUpcomingKeyboardUp_ = false;
	
	private LinearLayout topButtonsGroup_;
	private MentionsList mentionsList_;
	private MentionsListAdapter mentionsListAdapter_;
	private MentionsList trillianBotServiceList_;
	private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;
			
	private LinearLayout newMessageBorderGroup_;
	private NewMessageFrame newMessageFrameGroup_;
	private EditText newMessage_;
	int newMessageDefaultInputType_;
	private ViewGroup newMessageEditBoxGroup_;
	private ImageButton sendButton_;

	private View activityContentView_;
	private ViewGroup activityRootGroup_;
	private ViewGroup videoSurfaceViewContainer_;
	private SurfaceViewExt videoSurfaceView_;
	private TextureViewExt videoTextureView_;
	private View sendingImageList_;
	private ViewGroup sendingImageListContainer_;
	
	private boolean isTopButtonsBarExpanded_ = true;
	private boolean lastUIDisabledState_ = false;
	
	private AudioRecordButtonsBarContainer recordAudioBar_;
	private NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_;
	private String mediaRecorderRecordingFilaNameInCache_;
	private String mediaRecorderRecordingFilaNameInCacheCurrentPending_;
	private String mediaRecorderRecordingWorldReadableUri_;
	private String mediaRecorderRecordingWorldReadableUriCurrentPending_;
	private ParcelFileDescriptor mediaRecorderRecordingPfd_;
	
	private final static int MENU_SEND_AS_URGENT = Menu.FIRST;
	
	private TextWatcher textWatcherForNewMessageEdit_ = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// Each step has its own try block so a failure in font sizing does not skip the button
			// update or the typing state.
			try
			{
				final float fontSize = ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_Size);
				final int dInPixels = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);
				
				final float emojiFontSize = ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size);
				
				if (EmojiHelper.IsContainsOnlyEmojiChars(s, 3, true) > 0)
				{
					// The size is compared first so that the size and padding are set only when
					// switching modes, not on every keystroke.
					if (newMessage_.getTextSize() != emojiFontSize)
					{
						newMessage_.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiFontSize);
						// Emoji-only text gets zero padding; other text gets 5 dip on every side.
						newMessage_.setPadding(0,0,0,0);
					}
				}
				else
				{
					if (newMessage_.getTextSize() != fontSize)
					{
						newMessage_.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						newMessage_.setPadding(dInPixels,dInPixels,dInPixels,dInPixels);
					}
				}
			} catch (Throwable ex) {}
			
			try
			{
				if (sendButton_ != null)
				{
					UpdateButtonsStateDueToDomainPolicy();
				}
			} catch (Throwable ex) {}
			
			try
			{
				if (wnd_ != null)
				{
					// Local typing is reported as on whenever the edit box holds at least one
					// character.
					wnd_.SetIsLocalTyping(newMessage_.getText().length() > 0);
				}
			} catch (Throwable ex) {}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
	};
	
	private MediaRecorder mediaRecorderCurrent_ = null;
	private Camera mediaRecorderCameraCurrent_ = null;
	private CamcorderProfile mediaRecorderProfile_ = null;
	private OrientationEventListener orientationEventListener_ = null;
	private int orientationDegrees_ = 0;
	private long startRecordingTimestamp_ = 0;
	private int isAwaitingTooltipAutoResetCurIndex_ = 0;
	private MessageContainer textContainer_ = new MessageContainer(false);
	private MessageContainer imageContainer_ = new MessageContainer(false);
	private int uiState_ = UI_DEFAULT;
	
	public void setVisibleEnabledState(final boolean isVisible)
	{
		// Enabled state and visibility change at once on the calling thread, while the child views
		// are updated later on the UI thread.
		super.setEnabled(isVisible);

		// The child views are changed on the UI thread.
		ActivityQueue.GetInstance().PostToUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				newMessage_.setEnabled(isVisible);
				newMessage_.setFocusable(isVisible);
				newMessage_.setClickable(isVisible);
				newMessage_.setActivated(isVisible);
				
				sendButton_.setEnabled(isVisible);
				recordAudioBar_.setEnabled(isVisible);
				
				UpdateButtonsStateDueToDomainPolicy();
			}
		});

		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	
	public void Initialize (Activity activity, MessageWindows.MessageWindow wnd)
	{
		activity_ = activity;
		wnd_ = wnd;
		
		// A real window replaces any pending future usage settings.
		pendingFutureUsageForMedium_ = null;
		pendingFutureUsageForIsGroupChat_ = false;
		
		// With a null window, messagesViewStuff_ keeps its previous value.
		if (wnd_ != null) {
			messagesViewStuff_ = wnd_.GetMessagesViewStuff();
		}
		UpdateButtonsStateDueToDomainPolicy();
	}

	public void InitializeForFutureUsageFor (Activity activity, String medium, boolean isGroupChat)
	{
		activity_ = activity;
		// No window exists yet, so the medium and group flag are kept for the button policy to
		// use.
		wnd_ = null;
		
		pendingFutureUsageForMedium_ = medium;
		pendingFutureUsageForIsGroupChat_ = isGroupChat;
		
		UpdateButtonsStateDueToDomainPolicy();
	}

	public static void OnLoggedOff ()
	{
		// Every pending file's player, across all contacts, is released before the map is cleared.
		synchronized (sendingFileInfoContactToList_)
		{
			for (Vector<SendingFileInfo> el : sendingFileInfoContactToList_.values())
			{
				for (SendingFileInfo info : el)
				{
					info.Release();
				}
			}
			
			sendingFileInfoContactToList_.clear();
		}
		
		historyEditBoxInfoContactToList_.clear();
	}
	
	public boolean OnHandleTouchEventOutsideView(MotionEvent ev)
	{
		// Returning true while the audio record bar is shown tells the caller the touch is
		// handled; otherwise the mentions list is hidden and the touch is passed on.
		if (recordAudioBar_.IsShown())
		{
			return true;
		}
		
		mentionsListAdapter_.Hide();
		
		return false;
	}
	
	private boolean isSoftKeyboardShown_ = false;
	
	private void OnSoftKeyboardShowChanged(boolean nowShown)
	{
		if (nowShown)
		{
			// The pending request for an immediate animation is used up once the keyboard actually
			// shows.
			requestImmediateAnimationForUpcomingKeyboardUp_ = false;
		}
		
		isSoftKeyboardShown_ = nowShown;
		barContainer_.OnSoftKeyboardShowChanged(nowShown);
		UpdateLeftButtonsBarExpandedState();
	}
	
	public boolean onBackPressed()
	{
		// Each back press undoes one level: the mentions list first, then an expanded bar
		// collapses, then a displayed bar is hidden.
		if (mentionsListAdapter_.IsDisplayed())
		{
			mentionsListAdapter_.Hide();
			return true;
		}
		
		if (barContainer_.IsDisplayedInExpandedState(null))
		{
			barContainer_.ShowAnim(false);
			return true;
		}
		
		if (barContainer_.IsDisplayed(null))
		{
			HideBarContainer();
			return true;
		}
		
		return false;
	}
	
	public void SetEventListener (EventListener listener)
	{
		eventListener_ = listener;
	}
	
	public void OnClickBarContainerHeaderCloseButton()
	{
		// If the keyboard was up before the bar opened, it is shown again; otherwise the edit box
		// only regains focus.
		if (barContainer_.wasKeyboardPreviouslyUp_)
		{
			barContainer_.wasKeyboardPreviouslyUp_ = false;
			Utils.ShowHideVirtualKeyboardForUiThread(true, newMessage_);
		}
		else
		{
			newMessage_.requestFocus();
		}
	}
	
	public void InitializeAudioRecordControls(ViewGroup videoSurfaceViewContainer, View sendingImageList, ViewGroup sendingImageListContainer, ViewGroup rootGroup, View contentView)
	{
		// The keyboard watcher is registered only when the root group changes, so repeated calls
		// with the same root add no duplicate listeners; this check must come before
		// activityRootGroup_ is reassigned below.
		if (activityRootGroup_ != rootGroup)
		{
			Utils.WatchForVirtualKeyboardHeight((Activity)getContext(), rootGroup, new Utils.WatchForVirtualKeyboardHeightListener()
			{
				@Override
				public void OnSoftKeyboardShowChanged(boolean nowShown)
				{
					NewMessageBar.this.OnSoftKeyboardShowChanged(nowShown);
				}
			});
		}
		
		activityRootGroup_ = rootGroup;
		activityContentView_ = contentView;
		videoSurfaceViewContainer_ = videoSurfaceViewContainer;
		sendingImageList_ = sendingImageList;
		sendingImageListContainer_ = sendingImageListContainer;
		
		if (newAudioVideoMessageFrameHelperBar_ != null)
		{
			newAudioVideoMessageFrameHelperBar_.BindToHelperUI(recordAudioBar_, rootGroup, newMessageBorderGroup_, barContainer_);
		}
		
		// The bar group and its overlay live in the root group, outside this view.
		barGroup_ = (BarGroup) rootGroup.findViewById(R.id.NewMessageBar_BarGroup);
		barGroup_.Init(this);
		
		barBlackOverlay_ = (BarBlackOverlay) rootGroup.findViewById(R.id.NewMessageBar_BarGroup_BlackOverlay);

		barContainerHeader_ = rootGroup.findViewById(R.id.NewMessageBar_BarContainer_Header);
		barContainerHeaderCloseButton_ = (ImageButton) rootGroup.findViewById(R.id.NewMessageBar_BarContainer_HeaderCloseButton);
		
		{
			Drawable drawable = barContainerHeaderCloseButton_.getDrawable();
			// The close button tint follows the current theme's grey.
			drawable = ThemeUI.FixDrawableTintToTheme(
			drawable,
			ThemeUI.GetTintColorStateListForImageButton(
				ResourcesStuff.GetInstance().IsThemeBlack() ? NewMessageBar.IMAGE_BUTTON_COLOR_BLACK_THEME : NewMessageBar.IMAGE_BUTTON_COLOR_LIGHT_THEME
			));
			
			barContainerHeaderCloseButton_.setImageDrawable(drawable);
		}
		

		barContainer_ = (BarContainer) rootGroup.findViewById(R.id.NewMessageBar_BarContainer);
		barContainer_.Init(this);
		
		{
			View v = rootGroup.findViewById(R.id.NewMessageBar_BarContainer_HeaderDragButton);
			Drawable drawable = v.getBackground();
			drawable = ThemeUI.FixDrawableTintToTheme(
			drawable,
			ThemeUI.GetTintColorStateListForMainColor(
				ResourcesStuff.GetInstance().IsThemeBlack() ? IMAGE_BUTTON_COLOR_BLACK_THEME : IMAGE_BUTTON_COLOR_LIGHT_THEME
			));
			v.setBackground(drawable);
		}
		
		barContainerContent_ = (ViewGroup) rootGroup.findViewById(R.id.NewMessageBar_BarContainerContent);
		

		// This padding view is looked up inside this bar, not in the root group.
		barContainerPadding_ = findViewById(R.id.NewMessageBar_BarContainerPadding);
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        // Inflated without attaching so the parent's layout params apply, then added by hand and
        // kept hidden until chosen.
        picturesBar_ = (ViewGroup) inflater.inflate(R.layout.new_message_bar_pictures_bar, barContainerContent_, false);
		barContainerContent_.addView(picturesBar_);
		picturesBar_.setVisibility(View.GONE);
		
		picturesBarList_ = (PicturesBarList) picturesBar_.findViewById(R.id.NewMessageBar_Pictures_Bar_List);
		picturesBarImagePickerButton_ = (ImageButton) picturesBar_.findViewById(R.id.NewMessageBar_Pictures_Bar_ImagePickerButton);
		
		picturesBarList_.Init(this);
	
		picturesBarList_.setHasFixedSize(false);
		// A span count of 1 with horizontal orientation gives a single row of pictures.
		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
		layoutManager.setOrientation(RecyclerView.HORIZONTAL);
		picturesBarList_.setLayoutManager(layoutManager);
		
		picturesBarListAdapter_ = new PicturesBarListAdapter();
		picturesBarList_.setAdapter(picturesBarListAdapter_);
        
        {
			StateListDrawable drawable = new StateListDrawable();
			
			Drawable pressed = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_photo_picker);
			// The pressed image is drawn at alpha 125 of 255, about half opacity.
			pressed.setAlpha(125);
			
			// The pressed entry must be added before the empty state set, because
			// StateListDrawable uses the first matching entry and an empty set matches every
			// state.
			drawable.addState(new int[] {
				android.R.attr.state_enabled,
				android.R.attr.state_pressed
			}, pressed);
			
			Drawable normal = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_photo_picker);
			
			drawable.addState(new int[] {
			}, normal);
			
			picturesBarImagePickerButton_.setImageDrawable(drawable);
        }
        
        
		picturesBarImagePickerButton_.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MenuActionBrowseForImage();
				SetTopButtonsBarExpanded(false);
			}
		});

		
		gifsBar_ = (ViewGroup) inflater.inflate(R.layout.new_message_bar_gifs_bar, barContainerContent_, false);
		barContainerContent_.addView(gifsBar_);
		gifsBar_.setVisibility(View.GONE);
		
		gifsBarList_ = (GifsBarList) gifsBar_.findViewById(R.id.NewMessageBar_Gifs_Bar_List);
		
		gifsBarList_.Init(this);
		gifsBarList_.setHasFixedSize(false);
        // The GIF grid scrolls vertically in three columns.
        GridLayoutManager gifsLayoutManager = new GridLayoutManager(getContext(), 3);
        gifsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gifsBarList_.setLayoutManager(gifsLayoutManager);
        
        gifsBarListAdapter_ = new GifsBarListAdapter();
        gifsBarList_.setAdapter(gifsBarListAdapter_);
        
        
        gifsBarSearchEdit_ = (SearchView) gifsBar_.findViewById(R.id.NewMessageBar_Gifs_Bar_SearchEdit);
        gifsBarSearchSpinner_ = (ProgressBar) gifsBar_.findViewById(R.id.NewMessageBar_Gifs_Bar_SearchSpinner);
        gifsBar_.findViewById(R.id.NewMessageBar_Gifs_Bar_SearchGroup);

        
        gifsBarSearchEdit_.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false lets SearchView perform its default submit action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				try
				{
					// The GIF list is rebuilt on every query change; returning true marks the
					// change as handled.
					gifsBarListAdapter_.RebuildList(newText, true);
				} catch (Throwable tt) {}
				return true;
			}
		});
        
        gifsBarSearchEdit_.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On gaining focus the bar waits for the layout pass after the keyboard comes up
				// before expanding the GIF bar; on losing focus it does so only if the bar is
				// already expanded.
				if (hasFocus)
				{
					barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = true;
					barContainer_.RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
				}
				else
				{
					if (barContainer_.IsDisplayedInExpandedState(null))
					{
						barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = true;
						barContainer_.RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
					}
				}
			}
		});
        

		// Not iconified, so the search field stays open instead of showing only an icon.
		gifsBarSearchEdit_.setIconifiedByDefault(false);
		gifsBarSearchEdit_.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// NO_EXTRACT_UI keeps the keyboard from opening a full-screen edit field in landscape.
		gifsBarSearchEdit_.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE);
	}
	
	/**
	 * Detached copy of a pending file's path, type, name and link fields. The bitmap, player and
	 * id are not carried over, so holders of a PendingFile never own a player.
	 */
	public static final class PendingFile
	{
		public PendingFile(final SendingFileInfo sfi)
		{
			path = sfi.path;
			mimeType = sfi.mimeType;
			fileDisplayName = sfi.fileDisplayName;
			shouldSendHttpLinkIfHave = sfi.shouldSendHttpLinkIfHave;
			httpLink = sfi.httpLink;
		}
		
		String path;
		String mimeType;
		boolean shouldSendHttpLinkIfHave = false;
		String httpLink;
		String fileDisplayName;
};
	
	/**
	 * Players are released before the list is emptied. The emptied list stays in the map under the
	 * default key.
	 */
	public void ResetDefaultPendingImages()
	{
		synchronized (sendingFileInfoContactToList_)
		{
			try
			{
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get("___default___");
				
				if (list != null && list.size() > 0)
				{
					for (final SendingFileInfo sfi : list)
					{
						sfi.Release();
					}
					
					list.removeAllElements();
				}
			}
			catch (final Throwable e)
			{
			}
		}
	}
	
	/**
	 * Returns null whenever no window is bound.
	 */
	private String GetMediumFromWindowOrNull()
	{
		if (wnd_ != null)
		{
			return wnd_.GetRemoteContact().getGroup();
		}
		
		return null;
	}
	
	/**
	 * Does nothing, not even the button refresh, until a window is bound.
	 */
	public void ApplyDefaultPendingImagesToCurrentWindow()
	{
		if (wnd_ == null) return;
		
		synchronized (sendingFileInfoContactToList_)
		{
			try
			{
				final Vector<SendingFileInfo> defList = sendingFileInfoContactToList_.get("___default___");
				
				if (defList != null && defList.size() > 0)
				{
					// Lowercasing with Locale.US keeps the key the same whatever the device locale
					// is. For example, medium "AB" and name "Cd" give the key "abcd".
					final String contact = (wnd_.GetRemoteContact().getGroup() + wnd_.GetRemoteContact().getName()).toLowerCase(Locale.US);
					Vector<SendingFileInfo> listAtCurrentContact = sendingFileInfoContactToList_.get(contact);
					
					if (listAtCurrentContact == null)
					{
						listAtCurrentContact = new Vector<>();
						sendingFileInfoContactToList_.put(contact, listAtCurrentContact);
					}
					
					// Transfer default pending files to current contact
					final int sz = defList.size();
					
					// The same SendingFileInfo objects are moved, not copied. They are appended
					// after any files the contact already had, in their original order.
					for (int i = 0; i < sz; i++)
					{
						listAtCurrentContact.add(defList.elementAt(i));
					}
					
					// Emptying the default list hands ownership to the contact's list. Releasing
					// the default list afterwards will no longer touch these players.
					defList.removeAllElements();
				}
			}
			catch (final Throwable e)
			{
			}
		}
		
		// Runs outside the lock. It also runs when there was nothing to transfer, but not when no
		// window is bound.
		UpdateButtonsStateDueToDomainPolicy();
	}
	
	/**
	 * Never returns null. An absent or empty default list, or any failure, yields an empty vector.
	 */
	public Vector<PendingFile> GetDefaultPendingImages()
	{
		final Vector<PendingFile> ret = new Vector<>();
		synchronized (sendingFileInfoContactToList_)
		{
			try
			{
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get("___default___");
				
				if (list != null && list.size() > 0)
				{
					for (final SendingFileInfo sfi : list)
					{
						ret.add(new PendingFile(sfi));
					}
				}
			}
			catch (final Throwable e)
			{
			}
		}
		return ret;
	}
	
	// Initialization =============================================================================================
	
	public NewMessageBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_init(context, attrs);
	}
	
	public NewMessageBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_init(context, attrs);
	}
	
	// =============================================================================================================
	
	private void _init(Context this_context, AttributeSet attrs)
	{
		// The context must be an Activity. This cast sits outside the try, so any other context
		// throws here.
		Activity this_activity = (Activity) this_context;
		
		// Attributes are read from the empty namespace with 0 as the fallback id. Any failure is
		// swallowed, leaving these fields null.
		try
		{
			newAudioVideoMessageFrameHelperBar_ = (NewAudioVideoMessageFrameHelperBar) this_activity.findViewById(attrs.getAttributeResourceValue("", "newAudioVideoMessageFrameHelperBar", 0));
			
			videoSurfaceViewContainer_ = (ViewGroup) this_activity.findViewById(attrs.getAttributeResourceValue("", "videoSurfaceViewContainer", 0));
			sendingImageList_ = this_activity.findViewById(attrs.getAttributeResourceValue("", "sendingImageList", 0));
			sendingImageListContainer_ = (ViewGroup) this_activity.findViewById(attrs.getAttributeResourceValue("", "sendingImageListContainer", 0));
		}
		catch (final Throwable e)
		{
		}
		
		final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this means the returned root is the bar itself, so lookups below search the
		// inflated children.
		final ViewGroup newMessageBarContainer = (ViewGroup) layoutInflater.inflate(R.layout.message_window_shared_new_message_edit, this, true);
		
		newMessageFrameGroup_ = newMessageBarContainer.findViewById(R.id.MessageWindowScreen_NewMessageFrame);
		newMessageFrameGroup_.Init(this);
		newMessage_ = (EditText) newMessageBarContainer.findViewById(R.id.MessageWindowScreen_NewMessage);
		newMessageEditBoxGroup_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_NewMessageEditBoxGroup);
		// Captured right after inflation, before anything in this method alters the edit box.
		newMessageDefaultInputType_ = newMessage_.getInputType();
		
		if (newMessage_ instanceof EditTextNewMessage)
		{
			((EditTextNewMessage) newMessage_).SetNewMessageBar(this);
		}
		
		sendButton_ = (ImageButton) newMessageBarContainer.findViewById(R.id.MessageWindowScreen_Button_Send);
		// Without focus the button cannot take focus away from the edit box when tapped.
		sendButton_.setFocusable(false);
		
		final boolean isThemeBlack = ResourcesStuff.GetInstance().IsThemeBlack();
		
		final int idImageIconTint = isThemeBlack ? 0xFF5A5A5A : 0xFFB4B4B4;
		final int idTrillianUrgentBack = ResourcesStuff.GetInstance().IsThemeBlack() ? ResourcesStuff.GetInstance().GetColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeBlack) : ResourcesStuff.GetInstance().GetColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeLight);
		
		// Normal and urgent variants of the record and send icons are built up front, so switching
		// urgency only swaps drawables.
		drawableAudioRecordButton_ = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_audio), ThemeUI.GetTintColorStateListForImageButton(idImageIconTint));
		drawableAudioRecordButtonUrgent_ = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_audio), ThemeUI.GetTintColorStateListForImageButton(idTrillianUrgentBack));
		drawableSendButton_ = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send), ThemeUI.GetTintColorStateListForImageButton(idImageIconTint));
		drawableSendButtonUrgent_ = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send), ThemeUI.GetTintColorStateListForImageButton(idTrillianUrgentBack));
		
		drawableNewMessageBorderBack_ = ResourcesStuff.GetInstance().GetDrawable(getContext(), R.drawable.new_message_border_group_back);
		drawableNewMessageBorderUrgentBack_ = ResourcesStuff.GetInstance().GetDrawable(getContext(), R.drawable.new_message_border_group_urgent_back);
		
		leftButtonsGroup_ = newMessageBarContainer.findViewById(R.id.MessageWindowScreen_NewMessage_LeftButtonsGroup);
		topButtonsGroup_ = newMessageBarContainer.findViewById(R.id.MessageWindowScreen_NewMessage_TopButtonsGroup);
		newMessageBorderGroup_ = newMessageBarContainer.findViewById(R.id.MessageWindowScreen_NewMessage_BorderGroup);
		
		buttonPlus_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Plus);
		buttonLeftCamera_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Left_Button_Camera);
		buttonLeftPictures_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Left_Button_Pictures);
		buttonLeftUrgent_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Left_Button_Urgent);
		
		buttonCamera_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Camera);
		buttonPictures_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Pictures);
		buttonGifs_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Gifs);
		buttonFiles_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Files);
		buttonUrgent_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Urgent);
		
		buttonMention_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_Mention);
		buttonTrillianBotServiceList_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_Button_TrillianBotServiceList);
		
		final Drawable plusDrawable = ThemeUI.FixDrawableTintToTheme(buttonPlus_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4));
		final Drawable cameraDrawable = ThemeUI.FixDrawableTintToTheme(buttonCamera_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4));
		final Drawable filesDrawable = ThemeUI.FixDrawableTintToTheme(buttonFiles_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4));
		
		final int idColorImageIconTint = ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4;
		final int idColorImageIconTintAccent = ResourcesStuff.GetInstance().GetThemeAccentColor();
		final Drawable mentionDrawable = ThemeUI.FixDrawableTintToTheme(buttonMention_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(idColorImageIconTint, idColorImageIconTintAccent));
		final Drawable trillianBotServiceDrawable = ThemeUI.FixDrawableTintToTheme(buttonTrillianBotServiceList_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(idColorImageIconTint, idColorImageIconTintAccent));
		
		final int idColorImageIconTintBrightest = ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4;
		final Drawable buttonLeftUrgentDrawable = ThemeUI.FixDrawableTintToTheme(buttonUrgent_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(idColorImageIconTintBrightest, idTrillianUrgentBack));
		
		final int idColorImageIconTintPictures = ResourcesStuff.GetInstance().IsThemeBlack() ? 0xFF5A5A5A : 0xFFB4B4B4;
		final int idColorImageIconTintAccentPictures = ResourcesStuff.GetInstance().GetThemeAccentColor();
		final Drawable picturesDrawable = ThemeUI.FixDrawableTintToTheme(buttonPictures_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(idColorImageIconTintPictures, idColorImageIconTintAccentPictures));
		final Drawable gifsDrawable = ThemeUI.FixDrawableTintToTheme(buttonGifs_.getDrawable(), ThemeUI.GetTintColorStateListForImageButton(idColorImageIconTintPictures, idColorImageIconTintAccentPictures));
		
		buttonPlus_.setImageDrawable(plusDrawable);
		buttonLeftCamera_.setImageDrawable(cameraDrawable);
		buttonCamera_.setImageDrawable(cameraDrawable);
		buttonLeftPictures_.setImageDrawable(picturesDrawable);
		buttonPictures_.setImageDrawable(picturesDrawable);
		buttonGifs_.setImageDrawable(gifsDrawable);
		buttonFiles_.setImageDrawable(filesDrawable);
		buttonLeftUrgent_.setImageDrawable(buttonLeftUrgentDrawable);
		buttonUrgent_.setImageDrawable(buttonLeftUrgentDrawable);
		
		buttonMention_.setImageDrawable(mentionDrawable);
		buttonTrillianBotServiceList_.setImageDrawable(trillianBotServiceDrawable);
		
		recordAudioBar_ = new AudioRecordButtonsBarContainer(this_context, null);
		// Replaces whatever was looked up from the layout attribute with the helper bar owned by
		// recordAudioBar_.
		newAudioVideoMessageFrameHelperBar_ = recordAudioBar_.GetNewAudioVideoMessageFrameHelperBar();
		recordAudioBar_.SetAnchorView(sendButton_);
		
		if (newAudioVideoMessageFrameHelperBar_ != null)
		{
			newAudioVideoMessageFrameHelperBar_.BindToHelperUI(recordAudioBar_, activityRootGroup_, newMessageBorderGroup_, barContainer_);
		}
		
		sendButton_.setFocusable(false);
		
		mentionsList_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_MentionsList);
		// The list height follows its content, so the size must not be treated as fixed.
		mentionsList_.setHasFixedSize(false);
		final LinearLayoutManager layoutManagerMentions = new LinearLayoutManager(this_context);
		layoutManagerMentions.setOrientation(LinearLayoutManager.VERTICAL);
		mentionsList_.setLayoutManager(layoutManagerMentions);
		mentionsListAdapter_ = new MentionsListAdapter();
		mentionsList_.setAdapter(mentionsListAdapter_);
		// Both pop-up lists start hidden and are shown only by their buttons.
		mentionsList_.setVisibility(GONE);
		mentionsList_.Init(newMessage_, newMessageEditBoxGroup_);
		
		trillianBotServiceList_ = newMessageBarContainer.findViewById(R.id.NewMessageBar_TrillianBotServiceList);
		trillianBotServiceList_.setHasFixedSize(false);
		final LinearLayoutManager layoutManagerBots = new LinearLayoutManager(this_context);
		layoutManagerBots.setOrientation(LinearLayoutManager.VERTICAL);
		trillianBotServiceList_.setLayoutManager(layoutManagerBots);
		trillianBotServiceListAdapter_ = new TrillianBotServiceListAdapter();
		trillianBotServiceList_.setAdapter(trillianBotServiceListAdapter_);
		trillianBotServiceList_.setVisibility(GONE);
		trillianBotServiceList_.Init(newMessage_, newMessageEditBoxGroup_);
		
		// If this fails, the keyboard keeps whatever action the layout defined.
		try
		{
			UpdateKeyboardSendButtonAction(this_activity);
		}
		catch (final Throwable e1)
		{
		}
		
		// The rate argument 3 equals SensorManager.SENSOR_DELAY_NORMAL.
		orientationEventListener_ = new OrientationEventListener(this_activity, 3)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// -1 is ORIENTATION_UNKNOWN, reported when the device lies flat. Skipping it keeps
				// the last real angle in the 0 to 359 range.
				if (orientation == -1) return;
				
				orientationDegrees_ = orientation;
			}
		};
		
		try
		{
			// If the sensor cannot be enabled, orientationDegrees_ simply stays at 0.
			orientationEventListener_.enable();
		}
		catch (final Throwable e)
		{
		}
		
		textContainer_.SetMaxLineWidth(1000000);
		
		buttonPlus_.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SetTopButtonsBarExpanded(!isTopButtonsBarExpanded_);
			}
		});
		
		final OnClickListener oclCamera = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The top bar collapses after the picker is launched, so the bar returns to its
				// compact form.
				MenuActionSendCameraPhoto();
				
				SetTopButtonsBarExpanded(false);
			}
		};
		
		buttonLeftCamera_.setOnClickListener(oclCamera);
		buttonCamera_.setOnClickListener(oclCamera);
		
		final OnClickListener oclPictures = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The same button both opens and closes the pictures bar. Closing hides the whole
				// container, not just this bar.
				if (!barContainer_.IsDisplayed(picturesBar_))
				{
					ShowPicturesBar();
				}
				else
				{
					HideBarContainer();
				}
			}
		};
		
		buttonLeftPictures_.setOnClickListener(oclPictures);
		buttonPictures_.setOnClickListener(oclPictures);
		
		buttonGifs_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!barContainer_.IsDisplayed(gifsBar_))
				{
					ShowGifsBar();
				}
				else
				{
					HideBarContainer();
				}
			}
		});
		
		buttonFiles_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MenuActionSendFile();
				
				SetTopButtonsBarExpanded(false);
			}
		});
		
		final View.OnClickListener oclUrgent = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each button flips its own state. They stay in agreement only as long as both
				// start with the same selection.
				buttonLeftUrgent_.setSelected(!buttonLeftUrgent_.isSelected());
				buttonUrgent_.setSelected(!buttonUrgent_.isSelected());
				
				// Policy and layout are refreshed after every urgency toggle, so the send and
				// border look follow the new state.
				UpdateButtonsStateDueToDomainPolicy();
				
				UpdateLeftButtonsBarExpandedState();
			}
		};
		
		buttonLeftUrgent_.setOnClickListener(oclUrgent);
		buttonUrgent_.setOnClickListener(oclUrgent);
		
		buttonMention_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!mentionsListAdapter_.IsDisplayed())
				{
					StartMentionsInput();
				}
				else
				{
					CancelMentionInput();
				}
			}
		});
		
		buttonTrillianBotServiceList_.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!trillianBotServiceListAdapter_.IsDisplayed())
				{
					StartTrillianBotServiceListInput();
				}
				else
				{
					CancelTrillianBotServiceListInput();
				}
			}
		});
		
		// Collapsed without animation, because the view has not been shown yet at construction
		// time.
		SetTopButtonsBarExpandedNoAnimation(false);
	}
	
	/**
	 * Clears the saved text and selection but keeps the entry in the map. Does nothing when no
	 * default entry exists.
	 */
	public void ResetDefaultEditBoxHistory()
	{
		synchronized (historyEditBoxInfoContactToList_)
		{
			try
			{
				HistoryEditBoxInfo info = historyEditBoxInfoContactToList_.get("___default___");
				
				if (info != null)
				{
					info.previousActiveNewMessageEditTextToRestore_ = null;
					info.previousActiveNewMessageEditTextSelectionStartToRestore_ = 0;
					info.previousActiveNewMessageEditTextSelectionEndToRestore_ = 0;
				}
			}
			catch (final Throwable e)
			{
			}
		}
	}

	/**
	 * Called when the activity is destroyed. Every step is guarded so one failure does not stop
	 * the rest of the teardown.
	 */
	public final void OnActivityOnDestroy(){
		try{orientationEventListener_.disable();}catch (Throwable f){}

		try{
			newAudioVideoMessageFrameHelperBar_.StopRecord(true);
		}catch (Throwable f){}

		try{
			newMessageBorderGroup_.setAlpha(1.0f);
		}catch (Throwable f){}

		try{
			recordAudioBar_.SetAnchorView(null);
		}catch (Throwable f){}

		mediaRecorderRecordingWorldReadableUriCurrentPending_=null;
		final String fileNameTmpCurrent=mediaRecorderRecordingFilaNameInCacheCurrentPending_;
		// The pending name is cleared before the delete is queued, so the file is removed at most
		// once through this path.
		if (fileNameTmpCurrent!=null){
			mediaRecorderRecordingFilaNameInCacheCurrentPending_=null;
			JobThreads.Run(new Runnable() {
				@Override
				public void run() {
					try{
						Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameTmpCurrent));
					}catch (Throwable f){}
				}
			});
		}

		if (mediaRecorderCurrent_!=null){
			JobThreads.Run(new Runnable() {
				@Override
				public void run() {
					// The name is copied before the fields are cleared so the file can still be
					// deleted after the recorder has been released on the UI thread.
					final String fileNameTmp=mediaRecorderRecordingFilaNameInCache_;
					mediaRecorderRecordingFilaNameInCache_=null;
					mediaRecorderRecordingWorldReadableUri_=null;

					// The recorder and camera are torn down on the UI thread, and the cached file
					// is removed on a job thread only after that.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
						@Override
						public void run() {
							try{
								if (mediaRecorderCurrent_!=null)
									mediaRecorderCurrent_.stop();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderCurrent_!=null)
									mediaRecorderCurrent_.release();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderRecordingPfd_!=null)
									mediaRecorderRecordingPfd_.close();
							}catch(Throwable e) {}
							mediaRecorderRecordingPfd_=null;
							mediaRecorderCurrent_=null;
							try{
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.stopPreview();
							}catch(Throwable e) {}
							try{
								// The camera is locked back before release so the recorder no
								// longer holds it; stop, release and close each sit in their own
								// try so one failure does not skip the rest.
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.lock();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.release();
							}catch(Throwable e) {}
							mediaRecorderCameraCurrent_=null;

							JobThreads.Run(new Runnable() {
								@Override
								public void run() {
									try{Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameTmp));}catch (Throwable f){}
								}
							});
						}
					});
				}
			});
		}
	}

	public final void UpdateKeyboardSendButtonAction(Activity activity){
		// With option 0 in portrait, the keyboard action is none; otherwise it is send. For
		// example, options 4 become 4 ^ 4 = 0, then 0 | 1 = 1.
		if (AstraAccountProfile.GetInstance().GetOptionInt("Account.KeyboardSendButton")==0 && Utils.IsPortraitMode(activity)){
			int currentImeOptions=newMessage_.getImeOptions();
			if ((currentImeOptions & EditorInfo.IME_ACTION_SEND)!=0)
				currentImeOptions=currentImeOptions ^ EditorInfo.IME_ACTION_SEND;
			newMessage_.setImeOptions(currentImeOptions|EditorInfo.IME_ACTION_NONE);
		}else{
			int currentImeOptions=newMessage_.getImeOptions();
			if ((currentImeOptions & EditorInfo.IME_ACTION_NONE)!=0)
				currentImeOptions=currentImeOptions ^ EditorInfo.IME_ACTION_NONE;
			newMessage_.setImeOptions(currentImeOptions|EditorInfo.IME_ACTION_SEND);
		}
		//restart input so the changed editor options take effect
		final InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Restarting only matters when the input method is currently attached to this edit.
		if (im.isActive(newMessage_)==true) {
			im.restartInput(newMessage_);
		}
	}

	private final void UpdateLeftButtonsBarExpandedState(){
		// Nothing is measured or animated while the bar or the plus button is not visible.
		if (getVisibility()!=View.VISIBLE)
			return;
		if (buttonPlus_.getVisibility()!=View.VISIBLE)
			return;
		// The bar collapses when there is text, the mentions list is shown, the top bar is
		// expanded, or the keyboard is up (or about to be) while the edit has focus.
		final boolean isLeftButtonsBarExpandedTmp = !(newMessage_.getText().length()>0 || mentionsListAdapter_.IsDisplayed() || isTopButtonsBarExpanded_ || (requestImmediateAnimationForUpcomingKeyboardUp_==true || (isSoftKeyboardShown_==true && newMessage_.isFocused()==true)));
		boolean somethingToDoAtMinimum=false;
		// Only checked while no animation is running. It flags children from index 3 onward whose
		// alpha disagrees with their target, so a refresh still happens even when the expanded
		// state has not changed.
		if (currentAnimationsForLeftButtonsBar_==null){
			for (int k=3; k<leftButtonsGroup_.getChildCount(); k++){
				View currentButton=leftButtonsGroup_.getChildAt(k);
				if ((currentButton.isSelected()==true && (currentButton.getAlpha()<0.5f && isTopButtonsBarExpanded_==false)) ||
						(currentButton.isSelected()==true && (currentButton.getAlpha()>0.5f && isTopButtonsBarExpanded_==true)) ||
						(currentButton.isSelected()==false && currentButton.getAlpha()>0.5f)
						)
						somethingToDoAtMinimum=true;
			}
		}
		if (isLeftButtonsBarExpanded_==isLeftButtonsBarExpandedTmp && somethingToDoAtMinimum==false)
			return;

		// Running springs are jumped to their end values before cancelling, so the new targets are
		// computed from settled positions rather than mid-flight ones.
		if (currentAnimationsForLeftButtonsBar_!=null){
			for (SpringAnimation springAnimation : currentAnimationsForLeftButtonsBar_){
				springAnimation.skipToEnd();
				springAnimation.cancel();
			}
			currentAnimationsForLeftButtonsBar_ = null;
		}
		isLeftButtonsBarExpanded_=isLeftButtonsBarExpandedTmp;


		// The step by which each shown selected button pushes the edit group right. For example,
		// width 48 plus a left margin of 8 gives 56.
		final int buttonPlusFullWidth = buttonPlus_.getWidth()+((LinearLayout.LayoutParams)buttonPlus_.getLayoutParams()).leftMargin;
		// Right edge of the last visible control; it starts at the plus button. For example, a
		// plus button at x 0 and width 48 gives 48; a visible child at left 96 and width 48 moves
		// it to 144.
		float lastSelectedComponentNullDefault=buttonPlus_.getX()+buttonPlus_.getWidth();
		if (isLeftButtonsBarExpanded_==true) {
			if (leftButtonsGroup_.getChildCount()>1){
				View lastSelectedComponent = null;
				Vector<SpringAnimation> currentAnimationsForLeftButtonsBarTmp = new Vector<SpringAnimation>();
				for (int i=1; i<leftButtonsGroup_.getChildCount(); i++) {
					View currentButton=leftButtonsGroup_.getChildAt(i);
					// Children 1 and 2 are always offered when expanded. Children from 3 onward
					// show only when selected and the top bar is collapsed; the others tuck behind
					// the plus button at alpha 0.
					if (i<3) {
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponentNullDefault=currentButton.getLeft()+currentButton.getWidth();
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, 0);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 1.0f);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						currentButton.setClickable(true);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}else{
						// Children beyond index 2 use getLeft, so the target translation is
						// measured from the laid-out position.
						float newX=lastSelectedComponentNullDefault-currentButton.getLeft();
						float newAlpha=0.0f;
						if (currentButton.isSelected()==true && isTopButtonsBarExpanded_==false){
							newX=lastSelectedComponentNullDefault-currentButton.getLeft();
							currentButton.setClickable(true);
							newAlpha=1.0f;
						}else{
							newX=buttonPlus_.getX()-currentButton.getLeft();
							currentButton.setClickable(false);
						}
						if (currentButton.getVisibility()==View.VISIBLE && newAlpha>0.5f)
							lastSelectedComponentNullDefault+=buttonPlusFullWidth;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}
				}
				// The edit group is moved so it starts at the right edge of the last shown button.
				SpringAnimation springAnimation=new SpringAnimation(newMessageBorderGroup_, DynamicAnimation.TRANSLATION_X, (lastSelectedComponentNullDefault-leftButtonsGroup_.getWidth()));
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
				final int editStartWidth=newMessageBorderGroup_.getWidth();
				final float editStartTranslationX=newMessageBorderGroup_.getTranslationX();
				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						// Keeps the right edge of the edit group fixed while it slides: the width
						// shrinks by as much as the translation grows. For example, a start width
						// of 300 at translation 0 and a value of 50 gives a width of 250. Weight
						// is zeroed so the explicit width is used.
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
						// Clearing this is what lets the next call run its alpha check again.
						currentAnimationsForLeftButtonsBar_ = null;
					}
				});
				// Nothing starts unless some child is visible, but the new expanded state has
				// already been stored.
				if (lastSelectedComponent!=null) {
					currentAnimationsForLeftButtonsBar_ = currentAnimationsForLeftButtonsBarTmp;
					for (SpringAnimation springAnimationTmp : currentAnimationsForLeftButtonsBar_)
						springAnimationTmp.start();
				}
			}
		}else{
			if (leftButtonsGroup_.getChildCount()>1) {
				View lastSelectedComponent = null;
				Vector<SpringAnimation> currentAnimationsForLeftButtonsBarTmp = new Vector<SpringAnimation>();
				for (int i=1; i<leftButtonsGroup_.getChildCount(); i++) {
					View currentButton=leftButtonsGroup_.getChildAt(i);
					if (i<3){
						float newX=buttonPlus_.getX()-currentButton.getX();
						float newAlpha=0.0f;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA,newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						currentButton.setClickable(false);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}else{
						float newX=lastSelectedComponentNullDefault-currentButton.getLeft();
						float newAlpha=0.0f;
						if (currentButton.isSelected()==true && isTopButtonsBarExpanded_==false){
							newX=lastSelectedComponentNullDefault-currentButton.getLeft();
							currentButton.setClickable(true);
							newAlpha=1.0f;
						}else{
							newX=buttonPlus_.getX()-currentButton.getLeft();
							currentButton.setClickable(false);
						}
						if (currentButton.getVisibility()==View.VISIBLE && newAlpha>0.5f)
							lastSelectedComponentNullDefault+=buttonPlusFullWidth;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA,newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}
				}
				SpringAnimation springAnimation=new SpringAnimation(newMessageBorderGroup_, DynamicAnimation.TRANSLATION_X, lastSelectedComponentNullDefault-leftButtonsGroup_.getWidth());
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
				final int editStartWidth=newMessageBorderGroup_.getWidth();
				final float editStartTranslationX=newMessageBorderGroup_.getTranslationX();
				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
						currentAnimationsForLeftButtonsBar_ = null;
					}
				});
				if (lastSelectedComponent!=null) {
					currentAnimationsForLeftButtonsBar_ = currentAnimationsForLeftButtonsBarTmp;
					for (SpringAnimation springAnimationTmp : currentAnimationsForLeftButtonsBar_)
						springAnimationTmp.start();
				}
			}
		}
	}

	/**
	 * Sets sizes directly: 0 hides the top buttons, WRAP_CONTENT shows them. Unlike the animated
	 * version it does not refresh the left bar.
	 */
	private final void SetTopButtonsBarExpandedNoAnimation(boolean isTopButtonsBarExpandedTmp){
		isTopButtonsBarExpanded_ = isTopButtonsBarExpandedTmp;
		for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
			View currentButton = topButtonsGroup_.getChildAt(i);
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)currentButton.getLayoutParams();
			if (isTopButtonsBarExpanded_==true){
				layoutParams.width=LinearLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height=LinearLayout.LayoutParams.WRAP_CONTENT;
			}else{
				layoutParams.width=0;
				layoutParams.height=0;
			}
		}
		topButtonsGroup_.requestLayout();
	}

	private final void SetTopButtonsBarExpanded(boolean isTopButtonsBarExpandedTmp){

		// Even when the state is unchanged, the left bar is refreshed because its own inputs may
		// have changed.
		if (isTopButtonsBarExpanded_==isTopButtonsBarExpandedTmp) {
			UpdateLeftButtonsBarExpandedState();
		}else{
			// Stored before the left bar update because that update reads this flag.
			isTopButtonsBarExpanded_ = isTopButtonsBarExpandedTmp;
			UpdateLeftButtonsBarExpandedState();

			View lastSelectedComponent = null;
			if (isTopButtonsBarExpanded_==true) {
				Vector<SpringAnimation> springAnimationsToRun = new Vector<SpringAnimation>();
				for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
					View currentButton=topButtonsGroup_.getChildAt(i);
					SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 1.0f);
					springAnimation.setMinValue(0.0f);
					springAnimation.setMaxValue(1.0f);
					springAnimationsToRun.add(springAnimation);
					if (currentButton.getVisibility()==View.VISIBLE)
						lastSelectedComponent = currentButton;
				}
				// TRANSLATION_Z of the urgent button only drives the size of the top buttons
				SpringAnimation springAnimation=new SpringAnimation(buttonUrgent_, DynamicAnimation.TRANSLATION_Z, buttonPlus_.getWidth());
				springAnimation.setStartValue(0);
				springAnimation.setMinValue(0);
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				springAnimationsToRun.add(springAnimation);

				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
							View currentButton = topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
							View currentButton = topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});

				// The plus button turns 45 degrees while the top bar is open and back to 0 when it
				// closes.
				springAnimation=new SpringAnimation(buttonPlus_, DynamicAnimation.ROTATION, 45);
				springAnimationsToRun.add(springAnimation);

				if (lastSelectedComponent!=null) {
					for (SpringAnimation springAnimationTmp : springAnimationsToRun)
						springAnimationTmp.start();
				}
			}else{
				Vector<SpringAnimation> springAnimationsToRun = new Vector<SpringAnimation>();
				for (int i = 0; i < topButtonsGroup_.getChildCount(); i++) {
					View currentButton=topButtonsGroup_.getChildAt(i);
					SpringAnimation springAnimation = new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 0.0f);
					springAnimation.setMinValue(0.0f);
					springAnimation.setMaxValue(1.0f);
					springAnimationsToRun.add(springAnimation);
					if (currentButton.getVisibility()==View.VISIBLE)
						lastSelectedComponent = currentButton;
				}
				// There is no end listener on collapse, so the last update value sets the final
				// size.
				SpringAnimation springAnimation=new SpringAnimation(buttonUrgent_, DynamicAnimation.TRANSLATION_Z, 0);
				springAnimation.setStartValue(buttonPlus_.getWidth());
				springAnimation.setMinValue(0);
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				springAnimationsToRun.add(springAnimation);

				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						for (int i = 0; i < topButtonsGroup_.getChildCount(); i++) {
							View currentButton=topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});
				springAnimation=new SpringAnimation(buttonPlus_, DynamicAnimation.ROTATION,0);
				springAnimationsToRun.add(springAnimation);

				if (lastSelectedComponent!=null) {
					for (SpringAnimation springAnimationTmp : springAnimationsToRun)
						springAnimationTmp.start();
				}

				// Collapsing the top bar also closes the mentions list and the bar container.
				if (mentionsListAdapter_.IsDisplayed()==true)
					mentionsListAdapter_.Hide();

				if (barContainer_.IsDisplayed(null)==true)
					HideBarContainer();
			}
		}

	}

	public final void UpdateDisabledStateFromMessageWindow(){
		UpdateButtonsStateDueToDomainPolicy();
	}

	private final void UpdateButtonsStateDueToDomainPolicy()
	{
		boolean isSendingToAstra = Utils.strEqualIgnoreCase("ASTRA", pendingFutureUsageForMedium_);
		boolean trillianBotServiceListButtonNeedToBeVisible = !MessageWindows.GetInstance().GetTrillianBotServiceList().isEmpty();

		boolean currentDisabledState = false;
		boolean canSendImagesFromCamera = false;
		boolean canSendImagesFromStorage = false;
		boolean canSendFilesFromStorage = false;
		boolean sendingGroup = false;
		boolean can_show_gifs = false;
		boolean is_urgent_allowed = false;

		if(wnd_ != null)
		{
			currentDisabledState = wnd_.GetDisabledState();

			if(!currentDisabledState)
			{
				canSendImagesFromCamera = AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromCamera(wnd_ != null ? wnd_.GetRemoteContact() : null, null);

				canSendImagesFromStorage = AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromStorage(wnd_ != null ? wnd_.GetRemoteContact() : null, null);

				canSendFilesFromStorage = AstraAccountProfile.GetInstance().GetPolicy_AllowSendFilesFromStorage(wnd_ != null ? wnd_.GetRemoteContact() : null, null);

				sendingGroup = wnd_ != null && wnd_.GetRemoteContact().isGroupChat();

				can_show_gifs = MediaServerDownloader.BuildTenorSearchURL(null) != null;

				// Urgent needs a business account, an ASTRA contact, and the urgent domain policy
				// item present and equal to 1.
				is_urgent_allowed = TrillianAPI.GetInstance().IsBusinessAccount() && Utils.strEqualIgnoreCase("ASTRA", wnd_.GetRemoteContact().getGroup()) &&
						TrillianAPI.GetInstance().GetCurrentAstraAccount().hasSetting("trillian.messages.urgent") &&
						TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.messages.urgent") == 1;

				// The membership flag turns urgent on even when the domain policy check above
				// failed.
				if(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet())
					is_urgent_allowed = true;
			}
		}
		else
			{
				// Without a window, attachment buttons appear only when the pending medium is
				// ASTRA (case-insensitive). Mention and urgent stay hidden.
				canSendImagesFromCamera = isSendingToAstra && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromCamera(null, null);

				canSendImagesFromStorage = isSendingToAstra && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromStorage(null, null);

				canSendFilesFromStorage = isSendingToAstra && AstraAccountProfile.GetInstance().GetPolicy_AllowSendFilesFromStorage(null, null);

				can_show_gifs = MediaServerDownloader.BuildTenorSearchURL(null) != null;
			}

		buttonCamera_.setVisibility(canSendImagesFromCamera ? View.VISIBLE : View.GONE);

		buttonLeftCamera_.setVisibility(canSendImagesFromCamera ? View.VISIBLE : View.GONE);

		buttonPictures_.setVisibility(canSendImagesFromStorage ? View.VISIBLE : View.GONE);

		buttonLeftPictures_.setVisibility(canSendImagesFromStorage ? View.VISIBLE : View.GONE);

		buttonGifs_.setVisibility(can_show_gifs ? View.VISIBLE : View.GONE);

		buttonFiles_.setVisibility(canSendFilesFromStorage ? View.VISIBLE : View.GONE);

		buttonMention_.setVisibility(sendingGroup ? View.VISIBLE : View.GONE);

		buttonTrillianBotServiceList_.setVisibility(trillianBotServiceListButtonNeedToBeVisible ? View.VISIBLE : View.GONE);

		buttonLeftUrgent_.setVisibility(is_urgent_allowed ? View.VISIBLE : View.GONE);
		buttonUrgent_.setVisibility(is_urgent_allowed ? View.VISIBLE : View.GONE);

		// With no extra actions, the plus button stays INVISIBLE rather than GONE and keeps a
		// fixed width, so it still holds its space in the layout.
		if(canSendImagesFromCamera || canSendImagesFromStorage || can_show_gifs || canSendFilesFromStorage || sendingGroup || is_urgent_allowed)
		{
			buttonPlus_.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

			buttonPlus_.setVisibility(View.VISIBLE);
		}
			else
			{
				buttonPlus_.getLayoutParams().width = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.Global__ButtonBottomBar_Button_Top_Offset);

				buttonPlus_.setVisibility(View.INVISIBLE);
			}

		buttonPlus_.requestLayout();

		// A disabled window never shows the urgent styling, even when urgent mode is set.
		boolean needToBeUrgent = IsUrgentState() != 0 && !currentDisabledState;
		newMessageBorderGroup_.setBackground(needToBeUrgent ? drawableNewMessageBorderUrgentBack_ : drawableNewMessageBorderBack_);

		if(sendButton_ != null)
		{
			if(IsSendButtonInAudioStateNow())
				sendButton_.setImageDrawable(needToBeUrgent ? drawableAudioRecordButtonUrgent_ : drawableAudioRecordButton_);
			else
				sendButton_.setImageDrawable(needToBeUrgent ? drawableSendButtonUrgent_ : drawableSendButton_);
		}

		// This block runs only when the disabled state changes. A window that starts out enabled
		// matches the initial false and skips it. Each change also cancels any pending audio
		// recording.
		if(lastUIDisabledState_ != currentDisabledState)
		{
			CancelPendingAudioRecord();

			if(currentDisabledState)
			{
				// currentDisabledState can only be true when wnd_ is set, so wnd_ is non-null
				// here.
				newMessage_.setHint(wnd_.GetDisabledStateMessage());

				newMessage_.setEnabled(false);
				newMessage_.setFocusable(false);
				newMessage_.setClickable(false);
				newMessage_.setActivated(false);

				sendButton_.setVisibility(View.GONE);
			}
				else
				{
					newMessage_.setHint(R.string.TEXT__MessageWindowScreen__NewMessageEdit_Hint);

					newMessage_.setEnabled(true);
					newMessage_.setFocusable(true);
					newMessage_.setClickable(true);
					newMessage_.setActivated(true);

					sendButton_.setVisibility(View.VISIBLE);
				}

			lastUIDisabledState_ = currentDisabledState;
		}
	}

	private boolean IsSendButtonInAudioStateNow()
	{
		// The send button records audio only when the text is empty, no images are queued, and mp4
		// voice clips are allowed.
		return newMessage_.getText().length() <= 0 && (sendingImageListContainer_ == null || sendingImageListContainer_.getChildCount() <= 0) && IsAudioRecordSupported();
	}

	private boolean IsAudioRecordSupported()
	{
		return AstraAccountProfile.GetInstance().GetPolicy_AllowSendVoiceClips(wnd_ != null ? wnd_.GetRemoteContact() : null, "mp4");
	}

	private final void StartTrillianBotServiceListInput()
	{
		try
		{
			// Replaces the whole text with "/", the leading character
			// CheckForTrillianBotServiceListInput looks for.
			newMessage_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			Editable editable = newMessage_.getText();

			editable.clear();

			editable.append("/");
		}
			catch(Throwable t)
			{
			}
	}

	public final void CheckForTrillianBotServiceListInput()
	{
		try
		{
			if(wnd_ == null)
				return;

			Editable editable = newMessage_.getText();

			boolean needToDisplay = false;
			String searchString = null;

			// The command list shows only while the text starts with '/'. The search is the text
			// after it, so "/" alone gives an empty search and "/we" gives "we".
			if(editable.length() > 0)
				if(editable.charAt(0) == '/')
				{
					needToDisplay = true;
					searchString = editable.subSequence(1, editable.length()).toString();
				}

			// Show and Hide are called only when visibility actually changes.
			boolean needToRebuildList = needToDisplay != trillianBotServiceListAdapter_.IsDisplayed();

			if(needToRebuildList)
			{
				if(needToDisplay)
					trillianBotServiceListAdapter_.Show();
				else
					trillianBotServiceListAdapter_.Hide();
			}

			// The list is rebuilt off the UI thread only when visibility changed or the search
			// text differs, ignoring case.
			if(needToRebuildList || !Utils.strEqualIgnoreCase(trillianBotServiceListAdapter_.searchText_, searchString))
			{
				// A plain multi-line text type is used while the command name is being typed. Once
				// a space appears or the list closes, the default type comes back.
				if(searchString == null || searchString.contains(" "))
					newMessage_.setInputType(newMessageDefaultInputType_);
					else
						newMessage_.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

				final String finalSearchString = searchString;

				JobThreads.Run(new Runnable()
				{
					public void run()
					{
						trillianBotServiceListAdapter_.RebuildListFromBackgroundThread(finalSearchString);
					}
				});
			}
		}
			catch(Throwable t)
			{
			}
	}

	private void FinilizeTrillianBotServiceListInput(final String messageToAppend)
	{
		try
		{
			// The default input type is restored before the chosen text replaces the whole
			// message.
			newMessage_.setInputType(newMessageDefaultInputType_);

			Editable editable = newMessage_.getText();

			editable.clear();

			editable.append(messageToAppend);

			newMessage_.setSelection(editable.length());

			JobThreads.Run(new Runnable()
			{
				public void run()
				{
					trillianBotServiceListAdapter_.RebuildListFromBackgroundThread(null);
				}
			});
		}
			catch(Throwable t)
			{
			}
	}

	private final void CancelTrillianBotServiceListInput()
	{
		try
		{
			newMessage_.setInputType(newMessageDefaultInputType_);

			Editable editable = newMessage_.getText();

			editable.clear();

			JobThreads.Run(new Runnable()
			{
				public void run()
				{
					trillianBotServiceListAdapter_.RebuildListFromBackgroundThread(null);
				}
			});
		}
			catch(Throwable t)
			{
			}
	}

	private final void StartMentionsInput()
	{
		try
		{
			int index = newMessage_.getSelectionStart();

			Editable editable = newMessage_.getText();

			// Adds a space when the cursor follows a non-space character. CheckForMentionsInput
			// only accepts an '@' that starts the text or follows whitespace.
			if(index > 0 && !Character.isWhitespace(editable.charAt(index - 1)))
				editable.insert(index, " @");
				else
					editable.insert(index, "@");
		}
			catch(Throwable t)
			{
			}
	}

	public final void CheckForMentionsInput()
	{
		try
		{
			if(wnd_ == null)
				return;

			if(!wnd_.GetRemoteContact().isGroupChat())
				return;

			int index = newMessage_.getSelectionStart();

			Editable editable = newMessage_.getText();

			// Walk back from the cursor to the '@' or whitespace that starts the current word
			int start = index - 1;

			while(start >= 0 && start < editable.length())
			{
				if(editable.charAt(start) == '@' || Character.isWhitespace(editable.charAt(start)))
					break;

				--start;
			}

			boolean needToDisplay = false;
			String searchString = null;

			// For "hi @jo" with the cursor at the end, start stops at the '@' at 3, so the search
			// is "jo". In "a@b" the '@' follows 'a', so no list appears.
			if(start >= 0 && start < editable.length())
				if(editable.charAt(start) == '@' && start < index)
					if(start <= 0 || Character.isWhitespace(editable.charAt(start - 1)))
					{
						needToDisplay = true;
						searchString = editable.subSequence(start + 1, index).toString();
					}

			boolean needToRebuildList = needToDisplay != mentionsListAdapter_.IsDisplayed();

			if(needToRebuildList)
			{
				if(needToDisplay)
					mentionsListAdapter_.Show();
				else
					mentionsListAdapter_.Hide();
			}

			if(needToRebuildList || !Utils.strEqualIgnoreCase(mentionsListAdapter_.searchText_, searchString))
			{
				final String finalSearchString = searchString;

				JobThreads.Run(new Runnable()
				{
					public void run()
					{
						mentionsListAdapter_.RebuildListFromBackgroundThread(finalSearchString);
					}
				});
			}
		}
			catch(Throwable t)
			{
			}
	}

	private void FinilizeMentionInput(final String lastWordInTheNewMessage)
	{
		try
		{
			int index = newMessage_.getSelectionStart();

			Editable editable = newMessage_.getText();

			int start = index - 1;

			// Moves index forward to the end of the current word, so the whole @word is replaced,
			// not just the part before the cursor.
			while(index >= 0 && index < editable.length())
			{
				if(Character.isWhitespace(editable.charAt(index)))
					break;

				++index;
			}

			while(start >= 0 && start < editable.length())
			{
				if(editable.charAt(start) == '@' || Character.isWhitespace(editable.charAt(start)))
					break;

				--start;
			}

			// Unlike CheckForMentionsInput, this does not require whitespace before the '@'.
			if(start >= 0 && start < editable.length())
				if(editable.charAt(start) == '@')
					if(start < index)
					{
						editable.replace(start, index, lastWordInTheNewMessage);

						// Puts the cursor just after the inserted text.
						newMessage_.setSelection(start + lastWordInTheNewMessage.length());
					}

			// Clears the list with a null search whether or not a replacement happened.
			JobThreads.Run(new Runnable()
			{
				public void run()
				{
					mentionsListAdapter_.RebuildListFromBackgroundThread(null);
				}
			});
		}
			catch(Throwable t)
			{
			}
	}

	private void CancelMentionInput()
	{
		try
		{
			int index = newMessage_.getSelectionStart();

			Editable editable = newMessage_.getText();

			int start = index - 1;

			while(index >= 0 && index < editable.length())
			{
				if(Character.isWhitespace(editable.charAt(index)))
					break;

				++index;
			}

			while(start >= 0 && start < editable.length())
			{
				if(editable.charAt(start) == '@' || Character.isWhitespace(editable.charAt(start)))
					break;

				--start;
			}

			if(start >= 0 && start < editable.length())
				if(editable.charAt(start) == '@')
					if(start < index)
					{
						// Removes the whole @word and leaves the cursor where it started.
						editable.replace(start, index, "");

						newMessage_.setSelection(start);
					}

			JobThreads.Run(new Runnable()
			{
				public void run()
				{
					mentionsListAdapter_.RebuildListFromBackgroundThread(null);
				}
			});
		}
			catch(Throwable t)
			{
			}
	}

	
	/**
	 * Registers the listeners that OnActivityOnPause removes. Calling it twice without a pause
	 * between adds the text watcher twice.
	 */
	public final void OnActivityOnResume(final boolean skipDelayedFocus) {
		MessageWindows.GetInstance().AddListener(this);
		
		newMessage_.addTextChangedListener(textWatcherForNewMessageEdit_);
		
		JobThreads.Run(new Runnable() {
			public void run() {
				mentionsListAdapter_.UpdateNicknamesFromBackgroundThread();
				trillianBotServiceListAdapter_.UpdateTrillianBotServiceListFromBackgroundThread();
			}
		});
		
		//
		try {
			TypedValue tv = new TypedValue();
	        if (activity_.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
	            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity_.getResources().getDisplayMetrics());
	            newMessageFrameGroup_.setMinimumHeight(actionBarHeight);
	        }
		} catch (Throwable ex) {}
		
		//
		sendingImageListContainer_.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			public void onChildViewRemoved(View parent, View child) {
				try {
					@SuppressWarnings("unused")
					String text = newMessage_.getText().toString();
					
					if (sendButton_ != null)
						UpdateButtonsStateDueToDomainPolicy();
				
					//
					sendingImageList_.setVisibility(sendingImageListContainer_.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
				} catch(Throwable e) {}
			}
			
			public void onChildViewAdded(View parent, View child) {
				try {
					if (sendButton_ != null)
						UpdateButtonsStateDueToDomainPolicy();
				} catch(Throwable e) {}
			}
		});
		
		//
		newMessage_.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // With the option on, the IME send action sends the message; otherwise a newline
			    // goes in at the cursor. The event is consumed only in portrait with a
			    // non-fullscreen IME, so the keyboard stays open; otherwise the default handling
			    // runs.
			    if(actionId == EditorInfo.IME_ACTION_SEND) 
			    {
			    	boolean sendViaKeyboardEnter = AstraAccountProfile.GetInstance().GetOptionInt("Account.KeyboardSendButton") != 0;
			    	
			    	if (sendViaKeyboardEnter)
			    		SendMessage(IsUrgentState());
			    	else
					{
						try {
							newMessage_.getText().insert(newMessage_.getSelectionStart(), "\n");
						} catch(Throwable e) {}
					}
					
					try {
						InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (!imm.isFullscreenMode() && Utils.IsPortraitMode(activity_))
							return true;
					}
					catch(Throwable e)  {}
			    }
			    
			    return false;
			  }
		});
		
		newMessage_.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean sendViaKeyboardEnter = AstraAccountProfile.GetInstance().GetOptionInt("Account.KeyboardSendButton") != 0;
		    	if (sendViaKeyboardEnter)
		    	{
					// If the event is a key-down event on the "enter" button
					if ((keyCode == KeyEvent.KEYCODE_ENTER)	&& (event.getAction() == KeyEvent.ACTION_DOWN))
					{
						SendMessage(IsUrgentState());
						return true;
					}
		    	}
				return false;
			}
		});		
		
		newMessage_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				//
				if (!isSoftKeyboardShown_) {
					// A touch while the soft keyboard is hidden marks the next keyboard-up for
					// immediate animation.
					requestImmediateAnimationForUpcomingKeyboardUp_ = true;
				}
				
				//
				if (!mentionsListAdapter_.IsDisplayed()) 
					SetTopButtonsBarExpanded(false);
				
				//
				return false;
		        }
			}
		);

		newMessage_.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == newMessage_) {
					try {
						if (eventListener_ != null)
							eventListener_.OnNewMessageEditOnFocusChange(hasFocus);
					} catch(Throwable e) {
					}
					
					UpdateLeftButtonsBarExpandedState();
					
					if (hasFocus)
							HideBarContainer();
				}
			}
		});
		
		//
		try { 
			// Setting the text to itself fires the text watcher just added, so state derived from
			// the current text is rebuilt on resume.
			newMessage_.setText(newMessage_.getText()); 
		} catch(Throwable e) {}

		//
		if (!skipDelayedFocus) {
			//
			ActivityQueue.GetInstance().postDelayed(500, () -> {
				// Checked again when the 500 ms delay ends, because the keyboard or visibility may
				// have changed since it was posted.
				if (Utils.IsHardwareKeyboardConnected() && getVisibility() == VISIBLE) {
					newMessage_.requestFocus();
				}
			});
		}

		//
		sendButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// While the record bar is up, its touch forwarding drives the button, so a click
				// must not also send.
				if (recordAudioBar_.IsShown()) {
					return;
				} 
				
				if (IsAudioRecordSupported()) {
					//text or images
					if (newMessage_.getText().length() > 0 || sendingImageListContainer_.getChildCount() > 0) {
						SendMessage(IsUrgentState());						
					} else {
						Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__AudioTooltip, Toast.LENGTH_SHORT).show();
					}
				} else {
					SendMessage(IsUrgentState());					
				}
			}
		});
		sendButton_.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// A long press records only when the text is empty, audio is supported and the
				// button is in its audio state.
				if (newMessage_.getText().length() > 0)
					return;

				if (IsAudioRecordSupported() == false) {
					return;
				}

				if (IsSendButtonInAudioStateNow())
				{
					//
					if (!ActivityBaseStuff.RequestAppPermissions(activity_, new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSIONS_REQUEST_RECORD_AUDIO, null, new Runnable() {
						public void run() {
							Snackbar snackbar = Snackbar.make(NewMessageBar.this, R.string.TEXT__MessageWindowScreen__Permission__Denied__RecordAudio, Snackbar.LENGTH_LONG);
							snackbar.setAction(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__Settings), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										Utils.StartInstalledAppDetailsActivity(TrillianApplication.GetTrillianAppInstance());
									} catch(Throwable e) {}
								}
							});
							 
							 ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
							 snackbar.show();
						}
					})) 
					{
						return;
					}
					
					//
					if (recordAudioBar_.IsShown() || (uiState_ & 4) == 0)
						return;

					recordAudioBar_.SetBackgrounColor(ResourcesStuff.GetInstance().GetColor(ResourcesStuff.GetInstance().IsThemeBlack() ? R.color.MessageWindowScreen_AudioRecordBar_Background_Color_ThemeBlack : R.color.MessageWindowScreen_AudioRecordBar_Background_Color_ThemeLight));
					
					//
					recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
							new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_STOP));
					// The bar is set up and shown, and the send button hidden, before recording
					// starts, so touches during recording go to the bar.
					newAudioVideoMessageFrameHelperBar_.ShowCancelRecordButton(false);
					recordAudioBar_.Show();
					sendButton_.setVisibility(View.INVISIBLE);
					
					//
					StartAudioRecord();
				}
			}
		});

		//
		if (IsAudioRecordSupported()) {
			//
			sendButton_.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Touches from the send button are passed to the record bar. False is returned
					// so the button's own click and long-press handling still run.
					if (v == sendButton_ && recordAudioBar_.IsShown()) {
						recordAudioBar_.DispatchOnTouchEventFromAnchorView(sendButton_, event);
					}
					
					//
					return false;
			        }
				}
			);
		}

		//
		newAudioVideoMessageFrameHelperBar_.SetEventListener(new NewAudioVideoMessageFrameHelperBar.EventListener() {
			public void OnPlayActionEvent(int action) {
				try {
					// Actions 0 and 3 show the pause image; every other action shows the play
					// image.
					if (action != 0 && action != 3) {
						recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
								new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_PLAY));
					} else {
						recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
								new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_PAUSE));
					}
				} catch(Throwable e) {}
			}
			
			public void OnButtonCancelRecordClick() {
				StopAudioRecord(true, false);
				
				newAudioVideoMessageFrameHelperBar_.StopAudioObject();
				recordAudioBar_.Hide();
				sendButton_.setVisibility(View.VISIBLE);
			}
		});
	
		//
		recordAudioBar_.SetEventListener(new AudioRecordButtonsBarContainer.EventListener() {
			public void OnButtonClick(int buttonCode) {
				//
				if (buttonCode == 0) {
					// Button 0 stops the recording and closes the bar. Button 2 stops it but keeps
					// the bar open for playback.
					StopAudioRecord(false, false);
					
					newAudioVideoMessageFrameHelperBar_.StopAudioObject();
					recordAudioBar_.Hide();
					sendButton_.setVisibility(View.VISIBLE);
				} else if (buttonCode == 2) {
					// Read before StopAudioRecord runs, so it reflects whether a recording was
					// pending when the button was pressed.
					boolean recordingReadyToPlay = mediaRecorderRecordingWorldReadableUriCurrentPending_ != null;
					StopAudioRecord(false, true);
					recordAudioBar_.SetUseButtonsHoverAnimation(false);
					newAudioVideoMessageFrameHelperBar_.ShowCancelRecordButton(true);
					recordAudioBar_.SetBackgrounColor(ResourcesStuff.GetInstance().GetColor(ResourcesStuff.GetInstance().IsThemeBlack() ? R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeBlack : R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeLight));
					if (recordingReadyToPlay) {
						if (newAudioVideoMessageFrameHelperBar_.IsPlayingAudioObject())
							recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
									new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_PLAY));
						else
							recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
								new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_PAUSE));
						//
						if (mediaRecorderCurrent_ == null) {
							if (mediaRecorderRecordingWorldReadableUriCurrentPending_ != null) {
								newAudioVideoMessageFrameHelperBar_.PlayStopPauseAudioObjectAction(mediaRecorderRecordingWorldReadableUriCurrentPending_);
							}
						} else {
							JobThreads.Run(new Runnable() {
								public void run() {
									//
									ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
										public void run() {
											if (mediaRecorderRecordingWorldReadableUriCurrentPending_ != null) {
												newAudioVideoMessageFrameHelperBar_.PlayStopPauseAudioObjectAction(mediaRecorderRecordingWorldReadableUriCurrentPending_);
											}
										}
									});
								}
							});
						}
					} else {
						recordAudioBar_.SetButtonImages(new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_ARROW), 
								new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_PLAY));
					}
				}
			}

			// Other touch events from the record bar are ignored.
			public void OnOtherTouchEvent(MotionEvent event) {
			}
		});

		//
		newMessageFrameGroup_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				//
				OnHandleTouchEventOutsideView(event);
				
				//
				return false;
			}			
		});
		
		//
		picturesBarListAdapter_.SetFinalImageWidth(GetBarContainerDefaultHeight());
		UpdateButtonsStateDueToDomainPolicy();
		UpdateImageListContainerUI();
		
		try {
			gifsBarListAdapter_.ResumeVideoPlaying();
		} catch (Throwable ex) {
		}
		
		//
		ProcessPendingSendRequestsForUpcomingNewGroupChat();		
	} 
	
	/**
	 * Undoes OnActivityOnResume. Each step is guarded separately so one failure does not skip the
	 * rest.
	 */
	public final void OnActivityOnPause() {
		MessageWindows.GetInstance().RemoveListener(this);
		
		try {
			newMessage_.removeTextChangedListener(textWatcherForNewMessageEdit_);
		} catch(Throwable e) {}
		
		//
		try {
			newAudioVideoMessageFrameHelperBar_.StopAudioObject();
		} catch(Throwable e) {}
		
		//
		try {
			if (wnd_ != null) {
				// Clears the local typing flag so the window does not stay marked as typing after
				// the screen pauses.
				wnd_.SetIsLocalTyping(false);
				wnd_.ResetTenorGifSearchRequestRanks();
			}
		} catch(Throwable e) {}
		
		//
		try {
			gifsBarListAdapter_.StopVideoPlaying();
		} catch (Throwable ex) {
		}
	}
	
	
	/**
	 * Does nothing while the record bar is hidden. Otherwise it runs the same discard steps as the
	 * cancel button.
	 */
	public void CancelPendingAudioRecord() {
		if (recordAudioBar_.IsShown()) {
			StopAudioRecord(true, false);
			
			newAudioVideoMessageFrameHelperBar_.StopAudioObject();
			recordAudioBar_.Hide();
			sendButton_.setVisibility(View.VISIBLE);
		}
	}

    private void StartAudioRecord () {
        try {
            if (!newAudioVideoMessageFrameHelperBar_.IsRecording()) {                
                isAwaitingTooltipAutoResetCurIndex_++;
                newAudioVideoMessageFrameHelperBar_.StartRecord(null);
                // Alpha 0 hides the border group while keeping its layout space; it returns to 1
                // when recording finishes.
                newMessageBorderGroup_.setAlpha(0);
                
                try {
                    // Locks the current portrait or landscape orientation while recording, still
                    // allowing the 180-degree sensor flip; StopAudioRecord restores UNSPECIFIED
                    // once recording is finished.
                    if (this.getResources().getConfiguration().orientation == 1)
                        activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (this.getResources().getConfiguration().orientation == 2)
                        activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                catch (Throwable e)
                { }
                
                startRecordingTimestamp_ = System.currentTimeMillis();
                
                JobThreads.Run(new Runnable() {            
                    @Override
                    public void run() {                     
                        try {                     
                            // Re-checked on the worker thread because the recording may have been
                            // stopped between scheduling and running.
                            if (!newAudioVideoMessageFrameHelperBar_.IsRecording ())
                                return;
                            
                            final String filename = "mp4";                    
                            // The cache file is created first so a world-readable URI exists for
                            // the recorder to write into; the returned name is kept to delete the
                            // file later.
                            mediaRecorderRecordingFilaNameInCache_ = AstraAccountProfile.GetInstance().SaveFileToFileCache(new byte[2], 0, 1, filename, false);                                    
                            mediaRecorderRecordingWorldReadableUri_ = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(mediaRecorderRecordingFilaNameInCache_);      
                                                        
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {                            
                                @Override
                                public void run() {
                                    try {                                  
                                        // Any previous recorder and camera are torn down before a
                                        // new recorder claims the microphone. Each step has its
                                        // own try so one failure does not skip the rest; the
                                        // camera is stopped, re-locked, then released.
                                        if (mediaRecorderCurrent_ != null) {
                                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e) { }   
                                        }
                                        if (mediaRecorderCurrent_ != null)
                                            try { mediaRecorderCurrent_.release (); } catch (Throwable e) { }
                                        
                                        mediaRecorderCurrent_ = null;
                                        
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e) { }
                                        
                                        mediaRecorderCameraCurrent_ = null;                             
                                        
                                        // "rwt" opens the cache file read-write and truncates it,
                                        // dropping the placeholder bytes written when the file was
                                        // created.
                                        mediaRecorderRecordingPfd_ = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(mediaRecorderRecordingWorldReadableUri_), "rwt");
                                        
                                        // MediaRecorder requires this order: audio source, then
                                        // output format, then encoder and output file, then
                                        // prepare, then start; reordering makes a call throw.
                                        mediaRecorderCurrent_ = new MediaRecorder();                                
                                        mediaRecorderCurrent_.setAudioSource(MediaRecorder.AudioSource.MIC);                                            
                                        mediaRecorderCurrent_.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                        mediaRecorderCurrent_.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                        mediaRecorderCurrent_.setOutputFile(mediaRecorderRecordingPfd_.getFileDescriptor());                                                                    
                                        mediaRecorderCurrent_.prepare();
                                        mediaRecorderCurrent_.start();   
                                        
                                        newAudioVideoMessageFrameHelperBar_.AttachMediaRecorder(mediaRecorderCurrent_);
                                    }
                                    catch (Throwable e) {
                                        if (mediaRecorderCurrent_ != null) {
                                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e1) { }   
                                        }
                                        if (mediaRecorderCurrent_ != null)
                                            try { mediaRecorderCurrent_.release (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderCurrent_ = null;
                                        
                                        if (mediaRecorderRecordingPfd_ != null)
                                            try { mediaRecorderRecordingPfd_.close (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderRecordingPfd_ = null;
                                        
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e1) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e1) { }
                                        if (mediaRecorderCameraCurrent_ != null)
                                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
                                        
                                        mediaRecorderCameraCurrent_ = null;  
                                        
                                        try {
                                            Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaRecorderRecordingFilaNameInCache_));
                                        }
                                        catch (Throwable e1) { }                                        
                                        mediaRecorderRecordingFilaNameInCache_ = null;
                                        mediaRecorderRecordingWorldReadableUri_ = null;
                                    }
                                }
                            });                    
                        }
                        catch (Throwable e) { }                                    
                    }
                });                
            }
        }
        catch (Throwable e) { }                                  
    }

    /**
     * cancel deletes any recording held for delayed sending; otherwise a held recording is sent
     * now unless delayedSending is set again. delayedSending keeps the new recording as pending
     * instead of sending it.
     */
    private void StopAudioRecord (final boolean cancel, final boolean delayedSending) {  
        if (cancel) {
            String mediaRecorderRecordingFilaNameInCacheCurrent = mediaRecorderRecordingFilaNameInCacheCurrentPending_;
            if (mediaRecorderRecordingFilaNameInCacheCurrent != null) {
                mediaRecorderRecordingFilaNameInCacheCurrentPending_ = null;
                mediaRecorderRecordingWorldReadableUriCurrentPending_ = null;
                
                JobThreads.Run(new Runnable() {            
                    @Override
                    public void run() {                     
                        try {
                            Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaRecorderRecordingFilaNameInCacheCurrent));                        
                        }
                        catch (Throwable e1) { }   
                    }
                });
            }
        }
        // A recording held from an earlier delayed stop is sent here when this stop is not itself
        // delayed.
        final String mediaRecorderRecordingWorldReadableUriCurrent = mediaRecorderRecordingWorldReadableUriCurrentPending_;
        if (mediaRecorderRecordingWorldReadableUriCurrent != null && !delayedSending) {
            try {
                if (eventListener_ != null)
                    eventListener_.OnAudioVideoMessageBeforeSending (mediaRecorderRecordingWorldReadableUriCurrent);
            }
            catch (Throwable e) { }
            
            JobThreads.Run(new Runnable() {            
                @Override
                public void run() {            
                    try {
                        if (wnd_ != null) {
                            messagesViewStuff_.SetMediaFilesAutoPlayFeature (true);
                            
                            SendMediaObject(mediaRecorderRecordingWorldReadableUriCurrentPending_, mediaRecorderRecordingFilaNameInCacheCurrentPending_, "audio/mp4", IsUrgentState ());
                        }
                    }
                    catch (Throwable e1) { }
                    
                    // Cleared on the worker thread after sending, so a failed send is not retried.
                    mediaRecorderRecordingWorldReadableUriCurrentPending_ = null;
                    mediaRecorderRecordingFilaNameInCacheCurrentPending_ = null;
                }
            });
        }          
        // The recording UI is finished unless the recording is kept for delayed sending
        final boolean finishRecording = !delayedSending || cancel;
        
        newAudioVideoMessageFrameHelperBar_.StopRecord(finishRecording);
        videoSurfaceViewContainer_.setVisibility(View.GONE);
        // Clears the surface-creation callback that SetUpCameraAndSurfaceView may have registered
        // on each view.
        if (videoSurfaceView_ != null)
            videoSurfaceView_.RunOnSurfaceCreation(null);
        if (videoTextureView_ != null)
            videoTextureView_.RunOnSurfaceCreation(null);
        
        // The orientation lock and the hidden message border stay in place while a recording is
        // held for delayed sending.
        if (finishRecording) {            
            try {
                activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);                            
            }
            catch (Throwable e)
            { }
            newMessageBorderGroup_.setAlpha(1);
        }
        
        // Recordings of 500 ms or less count as cancelled, e.g. a stop 400 ms after start discards
        // the file. This is measured before the one-second wait below, so that wait does not
        // count.
        boolean tooShort = (System.currentTimeMillis() - this.startRecordingTimestamp_ <= 500);       
        boolean toCancel = cancel || tooShort;
        if (finishRecording && !toCancel && IsUrgentState () != 0) { // only doing the set urgent status at this stage if sending step immediately
            buttonUrgent_.callOnClick();
        }
        final boolean toCancelFinal = toCancel;
        JobThreads.Run(new Runnable() {
            @Override
            public void run() {  
                // Snapshot the current recording into locals before clearing the fields, so the
                // later stages keep working on this file even if a new recording starts and
                // refills the fields.
                String fileNameForLater = mediaRecorderRecordingFilaNameInCache_;
                String mediaRecorderRecordingWorldReadableUriCurrent = mediaRecorderRecordingWorldReadableUri_;
                
                if (mediaRecorderRecordingWorldReadableUriCurrent != null && !toCancelFinal && delayedSending) {
                    mediaRecorderRecordingWorldReadableUriCurrentPending_ = mediaRecorderRecordingWorldReadableUriCurrent;
                    mediaRecorderRecordingFilaNameInCacheCurrentPending_ = fileNameForLater;
                }                
                
                mediaRecorderRecordingFilaNameInCache_ = null;
                mediaRecorderRecordingWorldReadableUri_ = null;                                                                           
                
                // The recorder is stopped only about 1000 ms after the stop request, so audio
                // keeps being captured for that extra second.
                Utils.Wait(1000);
                
                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {                
                    @Override
                    public void run() {
                        // Stopping and releasing happen on the UI thread, where the recorder was
                        // created and started.
                        if (mediaRecorderCurrent_ != null) {
                            try { mediaRecorderCurrent_.stop (); } catch (Throwable e1) { }   
                        }
                        if (mediaRecorderCurrent_ != null)
                            try { mediaRecorderCurrent_.release (); } catch (Throwable e1) { }
                        
                        if (mediaRecorderRecordingPfd_ != null)
                            try { mediaRecorderRecordingPfd_.close (); } catch (Throwable e1) { }
                        
                        mediaRecorderRecordingPfd_ = null;                               
                        
                        mediaRecorderCurrent_ = null;                                
                        
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e1) { }
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e1) { }
                        if (mediaRecorderCameraCurrent_ != null)
                            try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
                        
                        mediaRecorderCameraCurrent_ = null;  
                        
                        // The listener is told about a send only when this recording goes out
                        // immediately.
                        if (!delayedSending && !toCancelFinal) {
                            try {
                                if (eventListener_ != null)
                                    eventListener_.OnAudioVideoMessageBeforeSending (mediaRecorderRecordingWorldReadableUriCurrent);
                            }
                            catch (Throwable e) { }
                        }
                        
                        JobThreads.Run(new Runnable() {                
                            @Override
                            public void run() {                
                                // Cancelled or too-short recordings are deleted on a worker thread
                                // rather than the UI thread.
                                if (toCancelFinal) {
                                    try {
                                        Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameForLater));                                
                                    }
                                    catch (Throwable e2) { }
                                }
                                else if (!delayedSending && !toCancelFinal && wnd_ != null) {
                                    messagesViewStuff_.SetMediaFilesAutoPlayFeature (true);
                                    
                                    SendMediaObject(mediaRecorderRecordingWorldReadableUriCurrent, fileNameForLater, "audio/mp4", IsUrgentState ());
                                }                                
                            }
                        });
                    }
                });                                
            }
        });
    }        
    
    /**
     * Releases any open camera, opens the front camera or falls back to the default one, sizes and
     * rotates the preview, then attaches it to whichever preview view exists. callOnSurfaceReady
     * runs at once if that view's surface already exists, otherwise on its creation; on any
     * failure the camera is released and left null.
     */
    private void SetUpCameraAndSurfaceView (final Runnable callOnSurfaceReady) {
        try {
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.stopPreview (); } catch (Throwable e) { }
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.lock (); } catch (Throwable e) { }
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e) { }
            mediaRecorderCameraCurrent_ = null;
            
            mediaRecorderCameraCurrent_ = CameraHelper.getDefaultFrontFacingCameraInstance(); 
            int cameraId = CameraHelper.getDefaultFrontFacingCameraInstanceId();
            if (mediaRecorderCameraCurrent_ == null) {
                mediaRecorderCameraCurrent_ = CameraHelper.getDefaultCameraInstance();
                cameraId = CameraHelper.getDefaultCameraInstanceId();
            }

            Camera.CameraInfo info = CameraHelper.GetCameraInfo(cameraId);
            
            // The low-quality profile supplies the target frame size for choosing a preview size;
            // its container and codecs are overridden to MPEG-4, AAC and H.264.
            mediaRecorderProfile_ = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            mediaRecorderProfile_.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            mediaRecorderProfile_.audioCodec = MediaRecorder.AudioEncoder.AAC;
            mediaRecorderProfile_.videoCodec = MediaRecorder.VideoEncoder.H264;
            
            Camera.Parameters parameters = mediaRecorderCameraCurrent_.getParameters();
            Camera.Size pickedPreviewSize = CameraHelper.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), 
                                                                               mediaRecorderProfile_.videoFrameWidth, 
                                                                               mediaRecorderProfile_.videoFrameHeight);
            
            // Rounds orientationDegrees_ to the nearest multiple of 90, e.g. 130 gives (175 / 90)
            // * 90 = 90 and 140 gives 180; values from 315 up give 360, which the % 360 below
            // folds back to 0.
            int useOrientationDegrees = ((orientationDegrees_ + 45) / 90) * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                int camOrientation = (info.orientation - useOrientationDegrees + 360) % 360;
            }
            
            if (videoSurfaceView_ != null) {
                ViewGroup.LayoutParams videoSurfaceViewContainerLayoutParams = videoSurfaceView_.getLayoutParams();
                // Configuration orientation 1 is portrait and 2 is landscape. The view keeps the
                // preview size only when its long side already matches the screen's long side;
                // otherwise width and height are swapped, e.g. a 320x240 preview in portrait gets
                // a 240-wide, 320-tall view.
                if ((TrillianApplication.GetTrillianAppInstance().getResources().getConfiguration().orientation == 1 && pickedPreviewSize.width < pickedPreviewSize.height) ||
                    (TrillianApplication.GetTrillianAppInstance().getResources().getConfiguration().orientation == 2 && pickedPreviewSize.width > pickedPreviewSize.height)) {
                    videoSurfaceViewContainerLayoutParams.width = pickedPreviewSize.width;    
                    videoSurfaceViewContainerLayoutParams.height = pickedPreviewSize.height;
                }
                else {
                    videoSurfaceViewContainerLayoutParams.width = pickedPreviewSize.height;    
                    videoSurfaceViewContainerLayoutParams.height = pickedPreviewSize.width;
                }
                videoSurfaceView_.setLayoutParams(videoSurfaceViewContainerLayoutParams);
            }
            
            // The JPEG/recording rotation adds the sensor mounting angle to the rounded device
            // angle, e.g. sensor 270 with device 90 gives (270 + 90) % 360 = 0.
            parameters.setRotation((info.orientation + useOrientationDegrees) % 360);
            int degrees = 0;
            switch (activity_.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            int result;
            // Front cameras are mirrored, so the sum is negated; e.g. sensor 270 on a display
            // rotated 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back camera at 90
            // on an unrotated display gives (90 - 0 + 360) % 360 = 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            mediaRecorderCameraCurrent_.setDisplayOrientation(result);
            
            parameters.setPreviewSize(pickedPreviewSize.width, pickedPreviewSize.height);
            parameters.set("cam_mode", 1);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            
            mediaRecorderCameraCurrent_.setParameters(parameters);
            
            if (videoSurfaceView_ != null) {
                if (videoSurfaceView_.IsSurfaceCreated()) {
                    // The preview is attached only when both the view and its container are
                    // visible, but the callback runs either way.
                    if (videoSurfaceView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                        mediaRecorderCameraCurrent_.setPreviewDisplay(videoSurfaceView_.getHolder());   
                    if (callOnSurfaceReady != null)
                        callOnSurfaceReady.run();   
                }
                else {
                    // The surface does not exist yet, so attaching the preview and running the
                    // callback wait until it is created.
                    videoSurfaceView_.RunOnSurfaceCreation(new Runnable() {                
                        @Override
                        public void run() {
                            try {
                                if (videoSurfaceView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                                    mediaRecorderCameraCurrent_.setPreviewDisplay(videoSurfaceView_.getHolder());
                                if (callOnSurfaceReady != null)
                                    callOnSurfaceReady.run();
                            }
                            catch (Throwable e) { }   
                        }
                    });
                }
            }
            if (videoTextureView_ != null) {
                if (videoTextureView_.isAvailable()) {
                    if (videoTextureView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                        mediaRecorderCameraCurrent_.setPreviewTexture(videoTextureView_.getSurfaceTexture());
                    if (callOnSurfaceReady != null)
                        callOnSurfaceReady.run();     
                }
                else {
                    videoTextureView_.RunOnSurfaceCreation(new Runnable() {     
                            @Override
                            public void run() {
                                try {
                                    if (videoTextureView_.getVisibility() == View.VISIBLE && videoSurfaceViewContainer_.getVisibility() == View.VISIBLE)
                                        mediaRecorderCameraCurrent_.setPreviewTexture(videoTextureView_.getSurfaceTexture());
                                    if (callOnSurfaceReady != null)
                                        callOnSurfaceReady.run();
                                }
                                catch (Throwable e) { }   
                            }
                        });   
                }
            }
        }
        catch (Throwable e) {
            if (mediaRecorderCameraCurrent_ != null)
                try { mediaRecorderCameraCurrent_.release (); } catch (Throwable e1) { }
            mediaRecorderCameraCurrent_ = null;
        }           
    }
    /**
     * Rebuilds the attachment strip from the map. Any error leaves the strip as far as it got.
     */
    private void UpdateImageListContainerUI()
	{
        synchronized(sendingFileInfoContactToList_)
		{
			try
			{
				sendingImageListContainer_.removeAllViews();
				// With no window, the key "___default___" is used. The send paths always build the
				// contact key, so entries under this key are shown but never sent from here.
				final String wndKey = (wnd_ != null)?
					((wnd_.GetRemoteContact().getGroup() + wnd_.GetRemoteContact().getName()).toLowerCase(Locale.US))
					:
					("___default___");
                final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get(wndKey);
				if(list != null)
				{
					final int listSize = list.size();
					for(int i = 0; i < listSize; i++)
					{
						AddSendingImageElementUI(list.elementAt(i));
					}
				}
			}
			catch(final Throwable ex)
			{
			}
		}
	}

	// 0 - no, 1 - yes
	private int IsUrgentState()
	{
		if(wnd_ == null)
			return 0;
		if(buttonUrgent_.getVisibility() != View.VISIBLE)
			return 0;
		if(buttonUrgent_.isSelected())
			return 1;
		return 0;
	}
	
	// urgent: 0 - no, 1 - yes
	private final void SendMessage(final int urgent)
	{
		// A throwing listener must not stop the send.
		try
		{
			if(eventListener_ != null)
				eventListener_.OnMessageBeforeSending();
		}
		catch(final Throwable ex)
		{
		}
		SendPendingMessages(urgent);
	}
	
	public final static void SendPendingMessages(final int urgent, final MessageWindows.MessageWindow w)
	{
		if(w == null)
		{
			return;
		}
		
		// Each call gets its own container, so concurrent sends do not share one.
		final MessageContainer mc = new MessageContainer(false);
		mc.SetMaxLineWidth(1000000);

		// The disclaimer is sent once per window and never in group chats. The flag is set before
		// sending, so a failed send is not retried. An empty policy string falls back to the
		// default text.
		if(w.ShouldAddDisclaimerTextMessage() && !w.GetRemoteContact().isGroupChat())
		{
			w.SetHasAddedDisclaimerTextMessage(true);
			final String disclaimerText = Utils.NullForEmptyString(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.history.disclaimer.text"));
			SendMessageHelper(((disclaimerText == null)? ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__DefaultTextDisclaimer) : disclaimerText), mc, w, 0); // the disclaimer is never sent as urgent
		}
		
        try
        {
            synchronized(sendingFileInfoContactToList_)
            {
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get((w.GetRemoteContact().getGroup() + w.GetRemoteContact().getName()).toLowerCase(Locale.US));
				if(list != null)
				{
                    final int listSize = list.size();
					for(int i = 0; i < listSize; i++)
					{
                        final SendingFileInfo sendingFileInfo = list.elementAt(i);
                        // A link-style entry is sent as plain text. A null httpLink is dropped by
                        // the null check in SendMessageHelper.
                        if(sendingFileInfo.shouldSendHttpLinkIfHave)
                        {
                            SendMessageHelper(sendingFileInfo.httpLink, mc, w, urgent);
                        }
                        else
                        {
                            if((sendingFileInfo.mimeType != null) && sendingFileInfo.mimeType.startsWith("image/"))
                            {
                                SendPicture(sendingFileInfo.path, w, mc, urgent);
                            }
                            else
                            {
                                SendMediaObject(sendingFileInfo.path, sendingFileInfo.fileDisplayName, sendingFileInfo.mimeType, w, mc, urgent);
                            }
                        }
                    }
                    // Each entry's player is stopped and released before the list is emptied, so
                    // no player outlives its entry.
                    for(SendingFileInfo info: list)
						info.Release();
					// The list is emptied but its key stays in the map.
					list.removeAllElements();
				}
            }
        }
		catch(final Throwable ex)
		{
		}
		
		// Order is disclaimer, then attachments, then typed text, so the text arrives after its
		// files.
		final String msgStr = MessageWindowActivity.GetSendingTextMessageElementRequest(w);
		if((msgStr != null) && (msgStr.length() > 0))
		{
			// The request is reset before sending, so a second call does not send the same text
			// again.
			MessageWindowActivity.ResetSendingTextMessageElementRequest(w);
			SendMessageHelper(msgStr, mc, w, urgent);
		}
	}

	public final void SendPendingMessages(final int urgent)
	{
		if(wnd_ == null)
		{
			return;
		}
	
		// turn the urgent toggle off again on the UI thread
		if(urgent != 0)
		{
			ActivityQueue.GetInstance().PostToUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(IsUrgentState() != 0)
						buttonUrgent_.callOnClick();
				}
			});
		}
		
		// Same rule as the static path: once per window, never in group chats. An empty policy
		// string falls back to the default text.
		if(wnd_.ShouldAddDisclaimerTextMessage() && !wnd_.GetRemoteContact().isGroupChat())
		{
			wnd_.SetHasAddedDisclaimerTextMessage(true);
			final String disclaimerText = Utils.NullForEmptyString(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.history.disclaimer.text"));
			SendMessageHelper(((disclaimerText == null)? ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__DefaultTextDisclaimer) : disclaimerText), 0); // the disclaimer is never sent as urgent
		}
		
        try
        {
            synchronized(sendingFileInfoContactToList_)
            {
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get((wnd_.GetRemoteContact().getGroup() + wnd_.GetRemoteContact().getName()).toLowerCase(Locale.US));
				if(list != null)
				{
                    final int listSize = list.size();
					for(int i = 0; i < listSize; i++)
					{
                        final SendingFileInfo sendingFileInfo = list.elementAt(i);
                        if(sendingFileInfo.shouldSendHttpLinkIfHave)
                        {
                            SendMessageHelper(sendingFileInfo.httpLink, urgent);
                        }
                        else
                        {
                            if((sendingFileInfo.mimeType != null) && sendingFileInfo.mimeType.startsWith("image/"))
                            {
                                SendMediaObject(sendingFileInfo.path, sendingFileInfo.fileDisplayName, sendingFileInfo.mimeType, urgent);
                            }
                            else
                            {
                                SendMediaObject(sendingFileInfo.path, sendingFileInfo.fileDisplayName, sendingFileInfo.mimeType, urgent);
                            }
                        }
					}
					list.removeAllElements();
				}
				// The strip is cleared even when this contact has no list.
				sendingImageListContainer_.removeAllViews(); // remove all sending images from UI in any case
			}
        }
		catch(final Throwable ex)
		{
		}
		
		// Length is tested on the untrimmed text. Trimming happens later in SendMessageHelper.
		final String msgStr = newMessage_.getText().toString();
		if(msgStr.length() <= 0)
			return;
	
		// remove entered text and reset input type
		newMessage_.setText(null);
		newMessage_.setInputType(newMessageDefaultInputType_);

		SendMessageHelper(msgStr, urgent);
	}

	private final void SendMessageHelper(final String msgStr, final int urgent)
	{
		SendMessageHelper(msgStr, textContainer_, wnd_, urgent);
	}

	public final static void SendMessageHelper(final String msgStr, final MessageWindows.MessageWindow wnd, final int urgent)
	{
		final MessageContainer mc = new MessageContainer(false);
		mc.SetMaxLineWidth(1000000);
		SendMessageHelper(msgStr, mc, wnd, urgent);
	}
	
	public static final void SendMessageHelper(final String msgStr, final MessageWindows.MessageWindow wnd, final boolean justSendToServer, final int msgIDToOverride, final int urgent)
	{
		final MessageContainer mc = new MessageContainer(false);
		mc.SetMaxLineWidth(1000000);
		SendMessageHelper(msgStr, mc, wnd, justSendToServer, msgIDToOverride, urgent);
	}
	
	private final static void SendMessageHelper(final String msgStr, final MessageContainer mc, final MessageWindows.MessageWindow wnd, final int urgent)
	{
		SendMessageHelper(msgStr, mc, wnd, false, -1, urgent);
	}
	/**
	 * Core send. It stores the message locally when the window allows it, then sends it to the
	 * server unless a branch defers it. A null message is ignored.
	 */
	private final static void SendMessageHelper(final String initialMsgStr, final MessageContainer textContainer, final MessageWindows.MessageWindow wnd, final boolean justSendToServer, final int msgIDToOverride, final int urgent)
	{
		if(initialMsgStr == null)
			return;
		// trim, always
		final String msgStrFinal = initialMsgStr.trim();
		
		// All work runs on the named looper thread. The container is shared with the bar
		// (textContainer_), so it is emptied before the new text goes in.
		JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
		{
			@Override
			public void run()
			{
				textContainer.RemoveAllElements();
				textContainer.InsertString(msgStrFinal, wnd.GetMessagesViewStuff().GetBubbleIncomingTextFont(), 0, false);
				final MessageContainer.MessageData msg = textContainer.GetMessage(true);
				
				// Keeps msgIDToOverride (-1 by default) when nothing is stored locally, either
				// because justSendToServer is set or because capability bit 4 is off.
				int msgIDInOurChatBeforeSend = msgIDToOverride;
				boolean readyToSendMsgToTrillianNow = true;
				
				if(MediaServerDownloader.IsSpecialMediaUrlTenorSearchGifRequestStyle(msgStrFinal))
				{
					// Capability bit 4 decides whether the message is written to the local message
					// database before sending.
					final boolean meshModeOn = ((wnd.GetCapabilities() & 4) != 0);

					// add to message database
					if(meshModeOn && !justSendToServer)
					{
						final MessageContainer.MessageData r = new MessageContainer.MessageData();
						try
						{
							r.data = Utils.GetBytesOfString(msgStrFinal, "UTF-8");
						}
						catch(final Throwable ex)
						{
						}
						try
						{
							// If encoding failed, data is null and length keeps its default. The
							// exception is swallowed.
							r.length = r.data.length;
						}
						catch(final Throwable ex)
						{
						}

						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().addMessage(r.data, r.length, 8, ConnectionManager.getInstance().getCurrentIdentityDisplayName(), null, null, TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, urgent, false);

						boolean sendPendingNow = true;

						final ChatMessageItem m = wnd.GetMessagesViewStuff().findItemById(msgIDInOurChatBeforeSend);
						if(m != null)
						{
							m.setSortTime(System.currentTimeMillis());
							if(m.getLinkItem() != null)
							{
								// An entry that already has a media server object is not sent from
								// here.
								sendPendingNow = false;
							}
						}
						wnd.GetMessagesViewStuff().endBatch();

						if(!sendPendingNow)
							readyToSendMsgToTrillianNow = false;
					}
				}
				else if(MessageWindows.GetInstance().IsTrillianBotChatEchoCommandSupportedForChat(msgStrFinal, wnd.GetRemoteContact().getName(), wnd.GetRemoteContact().getGroup()))
				{
					// The bot window comes from the first ASTRA contact with the bot's name.
					final MessageWindows.MessageWindow ww_bot = MessageWindows.GetInstance().RequestForWindow((ContactList.Contact) ContactList.getInstance().getContacts("ASTRA", MessageWindows.GetInstance().GetTrillianBotContactName()).contacts.firstElement());

					if((wnd.GetCapabilities() & 4) != 0 && !justSendToServer)
					{
						// add to message database
						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().addMessage(msg.data, msg.length, 8, ConnectionManager.getInstance().getCurrentIdentityDisplayName(), null, ww_bot.GetRemoteContact().getName(), TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, 0, false);
						
						final ChatMessageItem echoFromOctopusBotEntry = wnd.GetMessagesViewStuff().findItemById(msgIDInOurChatBeforeSend);
						if(echoFromOctopusBotEntry != null)
						{
							echoFromOctopusBotEntry.setSortTime(System.currentTimeMillis());
						}
							
						wnd.GetMessagesViewStuff().endBatch();
					}

					int msgIDInBotChat = -1;

					if((ww_bot.GetCapabilities() & 4) != 0 && !justSendToServer)
					{
						// add to message database
						msgIDInBotChat = ww_bot.GetMessagesViewStuff().addMessage(msg.data, msg.length, 8, ConnectionManager.getInstance().getCurrentIdentityDisplayName(), null, ww_bot.GetRemoteContact().getName(), TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, 0, false);
						
						final ChatMessageItem echoFromOctopusBotEntry = wnd.GetMessagesViewStuff().findItemById(msgIDInBotChat);
						if(echoFromOctopusBotEntry != null)
						{
							echoFromOctopusBotEntry.setSortTime(System.currentTimeMillis());
						}
							
						ww_bot.GetMessagesViewStuff().endBatch();
						
						final ChatMessageItem echoFromBotEntry = ww_bot.GetMessagesViewStuff().findItemById(msgIDInBotChat);
						ChatMessageItem wnd_msgEntry = wnd.GetMessagesViewStuff().findItemById(msgIDInOurChatBeforeSend);
						if(echoFromBotEntry != null && wnd_msgEntry != null)
						{
							// Links the bot-chat entry back to the entry in our chat.
							echoFromBotEntry.linkParent(wnd_msgEntry);
						}
					}

					// Effectively final copy for capture by the runnable.
					final int msgIDInBotChatFinal = msgIDInBotChat;

					JobThreads.Run(new Runnable()
					{
						@Override
						public void run()
						{
							// A window without a real server ID queues the message. Otherwise it
							// goes straight to the server.
							if(ww_bot.HasFictionalWindowID())
								ww_bot.AddPendingMessage(msgIDInBotChatFinal, msg.data, msg.length, 0);
							else
								TrillianAPI.GetInstance().SendMessage(ww_bot.GetWindowID(), msgIDInBotChatFinal, msg.data, msg.length, 0);
							MessageWindows.GetInstance().OnWindowSend(ww_bot);
						}
					});

					// The text goes only to the bot chat. Nothing is sent from the original
					// window.
					readyToSendMsgToTrillianNow = false;
				}
				else
				{
					if((wnd.GetCapabilities() & 4) != 0 && !justSendToServer)
					{
						// add to message database
						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().addMessage(msg.data, msg.length, 8, ConnectionManager.getInstance().getCurrentIdentityDisplayName(), null, null, TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, urgent, false);
						
						final ChatMessageItem msgEntry = wnd.GetMessagesViewStuff().findItemById(msgIDInOurChatBeforeSend);

						if(msgEntry != null)
						{
							msgEntry.setSortTime(System.currentTimeMillis());
							MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle(msgStrFinal);
						}
							
						wnd.GetMessagesViewStuff().endBatch();
					}
				}
				
				// Skips the server send when a branch above deferred it.
				if(!readyToSendMsgToTrillianNow)
					return;
					
				final int msgIDInOurChatBeforeSendFinal = msgIDInOurChatBeforeSend;
				
				JobThreads.Run(new Runnable()
				{
					@Override
					public void run()
					{
						if(wnd.HasFictionalWindowID())
							wnd.AddPendingMessage(msgIDInOurChatBeforeSendFinal, msg.data, msg.length, urgent);
						else
							TrillianAPI.GetInstance().SendMessage(wnd.GetWindowID(), msgIDInOurChatBeforeSendFinal, msg.data, msg.length, urgent);
						MessageWindows.GetInstance().OnWindowSend(wnd);
					}
				});
			}
		});
	}

	public final void ProcessPendingSendRequestsForUpcomingNewGroupChat()
	{
		final Vector<MessageWindows.PendingSendRequestForUpcomingNewGroupChat> pendingSendRequestsForNewGroupChat = MessageWindows.GetInstance().GetPendingSendRequestsForUpcomingNewGroupChat();
		Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 1 " + pendingSendRequestsForNewGroupChat);
		if(pendingSendRequestsForNewGroupChat.size() > 0)
		{
			Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 2 ");
			// Hopping through a job thread and back delays processing until after the current UI
			// work. It then runs on the UI thread, where wnd_ and the views are used.
			JobThreads.Run(() -> {
				ActivityQueue.GetInstance().PostToUIThread(() -> {
					Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 3 " + pendingSendRequestsForNewGroupChat);
					try
					{
						for(final MessageWindows.PendingSendRequestForUpcomingNewGroupChat s: pendingSendRequestsForNewGroupChat)
						{
							Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 4.0 " + wnd_);
							Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 4.1 " + s.membersWithoutOurAccount);
							final MessageWindows.MessageWindow w = MessageWindows.GetInstance().RequestForGroupChatWindow(s.membersWithoutOurAccount, false, null, null, null, null, null);
							Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat 4 " + w + "   "  + wnd_);
							// Only requests whose group window is this bar's window are sent. The
							// whole vector is still cleared below, including skipped requests.
							if(wnd_ != w || w == null)
								continue;
							
							final int urgentToSet = s.urgent? 1 : 0;
	
							// Order is audio first, then files, then text.
							if(!Utils.IsNullOrEmpty(s.audioFilePath))
							{
								SendMediaObject(s.audioFilePath, Utils.GetFileName(s.audioFilePath), Utils.GetMimeType(s.audioFilePath), urgentToSet);
							}
	
							if((s.files != null) && (s.files.size() > 0))
							{
								for(PendingFile f: s.files)
								{
									SendMediaObject(f.path, f.fileDisplayName, f.mimeType, urgentToSet);
								}
							}
	
							if(!Utils.IsNullOrEmpty(s.msg))
							{
								Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat send msg");
								SendMessageHelper(s.msg, urgentToSet);
							}
						}
					}
					catch(final Throwable ex)
					{
					}
					// Runs even after an exception in the loop, so requests are dropped rather
					// than retried.
					pendingSendRequestsForNewGroupChat.clear();
					Log.d("55555777", "ProcessPendingSendRequestsForUpcomingNewGroupChat clear");
				});
			});
		}
	}

	public boolean HasUrgentToogleOn()
	{
		// Unlike IsUrgentState, this also counts the left button and ignores visibility.
		return (buttonLeftUrgent_.isSelected() || buttonUrgent_.isSelected());
	}

	private final void SendEmoticonClose()
	{
		ActivityQueue.GetInstance().CloseDialog(DIALOG_EMOTICON_ID);
	}
	
	public static void SendPictureToOctopus(final String filePath, final MessageWindows.MessageWindow wnd, final int origMsgLenHintForSendingFromMediaServerObjectEntry, final boolean sendingFromMediaServerObjectEntry, final int urgent)
	{
		final String mimeType = Utils.GetMimeType(filePath);
		SendMediaObjectToOctopus(filePath, Utils.GetFileName(filePath), mimeType, wnd, origMsgLenHintForSendingFromMediaServerObjectEntry, sendingFromMediaServerObjectEntry, urgent);
	}
	
	private void SendPicture(final String filePath, final int urgent)
	{
		// turn the urgent toggle off again on the UI thread
		if(urgent != 0)
		{
			ActivityQueue.GetInstance().PostToUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(IsUrgentState() != 0)
						buttonUrgent_.callOnClick();
				}
			});
		}
		SendPicture(filePath, wnd_, imageContainer_, urgent);
	}
	
	private static void SendPicture(final String filePath, final MessageWindows.MessageWindow wnd, final MessageContainer imageContainer, final int urgent)
	{
		// A null path is ignored.
		if(filePath == null)
			return;
		LogFile.GetInstance().Write("MessageWindowScreen.SendPicture start, path = " + filePath);
		LogFile.GetInstance().Write("MessageWindowScreen.SendPicture prepare for job threads pool");
		SendMediaObject(filePath, Utils.GetFileName(filePath), Utils.GetMimeType(filePath), wnd, imageContainer, urgent);
	}
	
	/**
	 * Used to tell a real video frame apart from a generic file icon.
	 */
	private static class FilePreviewThumbnailInfo
	{
		Bitmap bmp;
		boolean isVideoThumbnailSetToRealVideoFrame = false;//true when bmp is a real video frame
	
}
	
	/**
	 * Runs off the UI thread: builds a thumbnail and the media size, then sends or queues the
	 * object. A failure while building the thumbnail cancels the message. A failure while
	 * re-encoding the full image is ignored, and the send goes on with a null file array.
	 */
	public static void SendMediaObjectToOctopus(
			final String path,
			final String name,
			final String type,
			final MessageWindows.MessageWindow wnd,
			final int msgID,
			final boolean useUIAlerts,
			final int urgent)
	{
		// Extension is the text after the last '.', taken from name, or from path when name is
		// null. Without a dot lastIndexOf gives -1, so the whole string is used. Both null leaves
		// it null.
		String fileExt = null;
		try
		{
			if(name != null)
				fileExt = name.substring(name.lastIndexOf('.') + 1);
			else if(path != null)
				fileExt = path.substring(path.lastIndexOf('.') + 1);
		}
		catch(Throwable ex)//StringIndexOutOfBoundsException
		{
		}
		
		final String fileExtFinal = fileExt;
		
		JobThreads.Run
		(
			new Runnable()
			{
				public void run()
				{
					Rect imageSize = new Rect();
					String imageTruncatedOriginalPathOrNullIfAny = null;
					byte[] thumbarr = null;
					
					try
					{
						if(type != null && type.startsWith("image"))//octopus thumbnail :)
						{
							try
							{
								thumbarr = Utils.CreateResizedEncodedImage
								(
									path,
									TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(),
									TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(),
									true,
									TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(),
									TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(),
									Utils.IMAGE_FORMAT_JPEG
								);
							}
							catch(Throwable ex)
							{
							}
							
							if(type.startsWith("image/jpg"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/jpeg"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/png"))
								thumbarr = thumbarr;
							else if(type.startsWith("image/gif"))
								thumbarr = thumbarr;
							else
								thumbarr = thumbarr;
							
							//if thumb is greater than the max thumbnail size send null
							if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
								thumbarr = null;
						}
						else if(type != null && type.startsWith("video/"))
						{
							//Octopus thumbnail
							Bitmap bitmap = null;
							
							try
							{
								//always build the bitmap
								bitmap = Utils.GetVideoFrame(path, 0, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight());
							}
							catch(Throwable ex)
							{
							}
							
							// The frame size is used as the video size, so the metadata lookup
							// below can be skipped.
							if(bitmap != null)
							{
								imageSize.right = bitmap.getWidth();
								imageSize.bottom = bitmap.getHeight();
							}
							
							if(bitmap != null)
							{
								// The video frame is written to a unique temp file under the
								// Trillian dir. That path is sent as the truncated original.
								imageTruncatedOriginalPathOrNullIfAny = AstraAccountProfile.GetTrillianDir() + "ImageTmp_" + System.currentTimeMillis() + ".jpg";
								
								try
								{
									thumbarr = Utils.CompressBitmapToBinaryEncodedFile
									(
										bitmap,
										imageTruncatedOriginalPathOrNullIfAny,
										Utils.IMAGE_FORMAT_JPEG,
										Bitmap.CompressFormat.JPEG,
										null,
										TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(),
										TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload()
									);
								}
								catch(Throwable ex)
								{
								}
								
								// Recycled only after compression, since the encoder still reads
								// the pixels until then.
								bitmap.recycle();
							}
							
							//if thumb is greater than the max thumbnail size send null
							if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
								thumbarr = null;
						}
						else if(type != null)
						{
							//client thumbnail
							try
							{
								Bitmap thumb = GetFileThumbnail(path);
								
								if(thumb != null)
								{
									thumbarr = Utils.EncodeBitmap(thumb, Utils.IMAGE_FORMAT_JPEG);
									
									//if thumb is greater than the max thumbnail size send null
									if(thumbarr != null && thumbarr.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
										thumbarr = null;
								}
							}
							catch(Throwable ex)
							{
							}
						}
					}
					catch(Throwable ex)
					{
						//delete message from view
						wnd.CancelMessageSending(msgID);
						
						if(useUIAlerts)
						{
							//popup with error
							ActivityQueue.GetInstance().PostToUIThread
							(
								new Runnable()
								{
									public void run()
									{
										Toast.makeText
										(
											TrillianApplication.GetTrillianAppInstance(),
											R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing,
											Toast.LENGTH_SHORT
										)
										.show();
									}
								}
							);
						}
						
						//write to log
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject " + "Exception: " + ". Path: " + path + " What(): " + ex.toString());
						return;
					}
					
					byte[] filearr = null;
					
					try
					{
						if(type != null && type.startsWith("image"))
						{
							// The original size is read first. For jpg/jpeg it is replaced below
							// by the size of the re-encoded bytes, because those bytes are what
							// gets sent.
							Utils.GetImageSize(path, imageSize);
							
							if(type.contains("jpg") || type.contains("jpeg"))
							{
								try
								{
									filearr = Utils.CreateResizedEncodedImageWithDefaultScale(path, wnd.GetRemoteContact());
								}
								catch(Throwable ex)
								{
								}
								
								if(filearr != null)
									Utils.GetImageSize(filearr, imageSize);
							}
						}
						else if(type != null && type.startsWith("video"))
						{
							// Metadata is read only when no frame could be decoded, or the frame
							// had no area.
							if(imageSize.right <= 0 || imageSize.bottom <= 0)
							{
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								ParcelFileDescriptor descriptor = TrillianApplication.GetTrillianAppInstance().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
								
								retriever.setDataSource(descriptor.getFileDescriptor());

								try
								{
									imageSize.right = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
									imageSize.bottom = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
									
									//in case of vertical (portrait) orientation width and height should be swapped
									int videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
									
									// Rotated streams report their stored size. Swapping gives the
									// shown size, e.g. 1920x1080 at 90 degrees becomes 1080x1920.
									if(videoRotation == 90 || videoRotation == 270)
									{
										int temp = imageSize.right;
										imageSize.right = imageSize.bottom;
										imageSize.bottom = temp;
									}
								}
								catch(Throwable ex)
								{
									// Any missing or non-numeric key resets the size to 0x0, so a
									// half-read width is never sent.
									imageSize = new Rect();
								}
								
								try
								{
									retriever.release();
								}
								catch(Throwable ex)
								{
								}
								
								if(descriptor != null)
								{
									try
									{
										descriptor.close();
									}
									catch(Throwable ex)
									{
									}
								}
							}
						}
					}
					catch(Throwable ex)
					{
					}
					
					final byte[] finalfilearr = filearr;
					
					// Below protocol 4, images take the old path, which carries only the
					// re-encoded bytes: no thumbnail, name or size. While the window has a
					// fictional ID, sends are queued on the window rather than passed to the API.
					if(!(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) && type != null && type.startsWith("image"))
					{	
						//old image sending
						if(wnd.HasFictionalWindowID())
							wnd.AddPendingSendImageDirectViaOctopus(msgID, finalfilearr, urgent);
						else
							TrillianAPI.GetInstance().SendImageDirectViaOctopus(wnd.GetWindowID(), msgID, finalfilearr, urgent);
					}
					else
					{
						//new media object sending
						if(wnd.HasFictionalWindowID())
							wnd.AddPendingSendMediaObjectViaOctopus(msgID, name, fileExtFinal, type, finalfilearr, path, thumbarr, imageSize.right, imageSize.bottom, urgent, wnd.GetYourMessageOwner());
						else
							TrillianAPI.GetInstance().SendMediaObjectViaOctopus(wnd.GetWindowID(), msgID, name, fileExtFinal, type, finalfilearr, path, thumbarr, imageSize.right, imageSize.bottom, urgent, wnd.GetYourMessageOwner());
					}
				}
			}
		);
	}
	
	private void SendMediaObject(final String path, final String name, final String type, final int urgent)
	{
		//simulate urgent button pressing in order to switch back
		//to non urgent send state after sending current message
		if(urgent != 0)
		{
			// Posted to the UI thread; the state is checked again there, so the toggle only fires
			// if the bar is still urgent. The send itself keeps the urgent value passed in.
			ActivityQueue.GetInstance().PostToUIThread
			(
				new Runnable()
				{
					public void run()
					{
						if(IsUrgentState() != 0)
							buttonUrgent_.callOnClick();
					}
				}
			);
		}
		
		SendMediaObject(path, name, type, wnd_, imageContainer_, urgent);
	}

	private static void SendMediaObject(final String path, String name, final String type, final MessageWindows.MessageWindow wnd, final MessageContainer imageContainer, final int urgent)
	{
		// A null path sends nothing and adds no message.
		if(path == null)
			return;

		if(Utils.IsNullOrEmpty(name))
		{
			// Non-images keep their original file name. Images get a random hex name with ".jpg",
			// whatever their type.
			if(type == null || !type.startsWith("image/"))
			{
				//try to retrieve original file name if any
				name = Utils.GetFileName(path);
			}
			else
			{
				name = Utils.ConvertToHex(Utils.GetRandomBytes(20)) + ".jpg";
			}
		}

		LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject start, path = " + path);

		final String nameFinal = name;

		JobThreads.RunLooper
		(
			"JobThreads.ModalDialog_Stuff_Thread",
			new Runnable()
			{
				public void run()
				{
					try
					{
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject begin (from JobThreads)");

						// Cleared before use so no element left by an earlier failed send goes
						// into this message. It is cleared again after the send.
						imageContainer.RemoveAllElements();
						imageContainer.InsertMediaServerObject(path, nameFinal, null, null, false);
						MessageContainer.MessageData msgData = imageContainer.GetMessage(false);

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject before messages_.AddMessage() call");

						long timestampUTC = TrillianAPI.GetInstance().GetLastServerUTC();

						long timestamp = 0;
						long sortTimestampUTC = 0;
						long xSeq = TrillianAPI.GetInstance().GetNextInOrderXSequence();

						// The message is added to the view before the upload so a msgID exists. If
						// thumbnail processing fails, that ID is used to cancel it. Server
						// timestamp comes from the last server UTC; the local timestamps stay 0.
						int msgID = wnd.GetMessagesViewStuff().addMessage(
								msgData.data, msgData.length,
								8,
								null,
								null,
								null,
								timestampUTC,
								timestamp, xSeq, sortTimestampUTC, urgent, false);
						
						ChatMessageItem osme = wnd.GetMessagesViewStuff().findItemById(msgID);
						
						// Shows local send time in the UI until a server time is known.
						if(osme != null)
							osme.setSortTime(System.currentTimeMillis());
						
						// Must follow addMessage, or the batch is left open.
						wnd.GetMessagesViewStuff().endBatch();

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject after messages_.AddMessage() call");

						// Only queues a job and returns, so OnWindowSend runs before the upload
						// finishes.
						SendMediaObjectToOctopus(path, nameFinal, type, wnd, msgID, true, urgent);

						imageContainer.RemoveAllElements();

						MessageWindows.GetInstance().OnWindowSend(wnd);

						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject end");
					}
					catch(Throwable ex)
					{
						//popup with error
						ActivityQueue.GetInstance().PostToUIThread
						(
							new Runnable()
							{
								public void run()
								{
									Toast.makeText
									(
										TrillianApplication.GetTrillianAppInstance(),
										R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing,
										Toast.LENGTH_SHORT
									)
									.show();
								}
							}
						);

						//write to log
						LogFile.GetInstance().Write("MessageWindowScreen.SendMediaObject " + "Exception: " + ". Path: " + path + " What(): " + ex.toString());
					}
				}
			}
		);
	}

	private void MenuActionSendCameraPhoto()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		// FixFileName is applied because the time part contains ':' characters.
		String title = Utils.FixFileName(DateFormat.format("MM-dd-yy kk:mm:ss", System.currentTimeMillis()).toString());

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());

		// Read before the insert, so it reflects the store before this capture's row exists.
		lastImageIDInMediaStore_ = GetLastImageIdInMediaStore(context);
		// The empty MediaStore row gives the camera a target URI through EXTRA_OUTPUT. It is
		// static, so it is shared by every bar and holds at most one pending capture.
		takenImageUri_ = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		//start image capture intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra
		(
			MediaStore.EXTRA_OUTPUT,
			takenImageUri_
		);

		intent.putExtra
		(
			MediaStore.EXTRA_VIDEO_QUALITY,
			1
		);

		// Longer timeouts are set before leaving for the camera app, so they are in place while it
		// is open.
		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		// The current message window activity is preferred; activity_ is only the fallback.
		if(attached_activity != null)
			attached_activity.startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_IMAGE);
		else
			context.startActivityForResult(intent, ACTIVITY_REQUEST_TAKE_IMAGE);
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	private void MenuActionBrowseForImage()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		try
		{
			SharedPreferences prefs = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("requestedImageFromSystem", true);
			editor.commit();
		}
		catch(Throwable ex)
		{
		}

		// Cleared so a stale camera URI is not left set while a browse result is pending.
		takenImageUri_ = null;

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// EXTRA_ALLOW_MULTIPLE exists only from API 18.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		if(attached_activity != null)
		{
			attached_activity.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		else
		{
			context.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	/**
	 * Uses the same request code as image browsing, so both pickers report back through one result
	 * path.
	 */
	private void MenuActionSendFile()
	{
		if(!CheckMediaPermissions())
			return;

		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return;

		try
		{
			SharedPreferences prefs = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("requestedImageFromSystem", true);
			editor.commit();
		}
		catch(Throwable ex)
		{
		}

		takenImageUri_ = null;

		Intent intent = new Intent();
		//attach any file
		intent.setType("*/*");
		
		intent.setAction(Intent.ACTION_GET_CONTENT);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		PasscodeScreen.SetLongTimeoutForPinRequest();
		//set a bit longer concealment for a local history passcode permission
		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();

		if(attached_activity != null)
		{
			attached_activity.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		else
		{
			context.startActivityForResult
			(
				Intent.createChooser(intent, ResourcesStuff.GetInstance().GetString(R.string.TEXT__Intent_Chooser__Select_Picture)),
				ACTIVITY_REQUEST_BROWSE_IMAGE
			);
		}
		
		//returning from the system picker counts as backward navigation
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}

	private boolean CheckMediaPermissions()
	{
		Activity context = activity_;
		MessageWindowActivity attached_activity = MessageWindowsActivity.GetCurrentMessageWindowActivity();

		if(context == null && attached_activity == null)
			return false;

		String[] permissions;
		// From Android 13 the storage permissions are replaced by per-media read permissions, so a
		// different set is requested.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			permissions = new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA };
		}
		else
		{
			permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
		}

		// When permissions are not all granted yet, the action is abandoned. The Runnable shows a
		// snackbar with a shortcut to the app settings.
		if(!ActivityBaseStuff.RequestAppPermissions(activity_, permissions, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AND_CAMERA, null, new Runnable()
		{
			public void run()
			{
				Snackbar snackbar = Snackbar
					.make(NewMessageBar.this, R.string.TEXT__MessageWindowScreen__Permission__Denied__SendAttachment, Snackbar.LENGTH_LONG)
					.setAction(ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__Settings), new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						try
						{
							Utils.StartInstalledAppDetailsActivity(TrillianApplication.GetTrillianAppInstance());
						}
						catch(Throwable ex)
						{
						}
					}
				})
					;

				//allow long permission texts to be shown in full
				TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
				// Snackbars default to fewer lines, which cuts off long permission texts.
				textView.setMaxLines(10);

				snackbar.show();
			}
		}))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Returns a small preview bitmap for the sending element, or null on any exception. Images and
	 * video frames are cropped square at the large size, scaled to the small size and given 4dp
	 * rounded corners. Other files, and videos with no decodable frame, get an icon.
	 */
	private static FilePreviewThumbnailInfo GetFilePreviewThumbnail(String filePath)
	{
		try
		{
			FilePreviewThumbnailInfo result = new FilePreviewThumbnailInfo();
			ResourcesStuff db = ResourcesStuff.GetInstance();
			int largeSize = db.GetDimensionPixelOffset(com.belravo.trillian.android.R.dimen.MessageWindowScreen_SendingImageElement_Image_Size_Large);
			int smallSize = db.GetDimensionPixelOffset(com.belravo.trillian.android.R.dimen.MessageWindowScreen_SendingImageElement_Image_Size);
			String type = Utils.GetMimeType(filePath);
			Bitmap bmp;

			if(type == null || type.length() <= 0)
				type = "*/*";

			if(type.startsWith("image/"))
			{
				byte[] displayImage = Utils.FileContentRead(filePath);
				//load bitmap - large
				bmp = Utils.CreateResizedBitmap(displayImage, largeSize, largeSize, false, filePath);
				bmp = ImageCache.getSqaureCenteredBitmap(bmp, true, largeSize, largeSize);
				bmp = ImageCache.getExactlyScaledBitmap(bmp, true, smallSize, smallSize);
				bmp = ImageCache.getRoundedCornerBitmap(bmp, 0, 0, (int)db.ConvertDipToPixel(4));

				result.bmp = bmp;

				return result;
			}
			else if(type.startsWith("video/"))
			{
				bmp = null;

				try
				{
					//always build the bitmap
					bmp = Utils.GetVideoFrame(filePath, 0, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight());
				}
				catch(Throwable ex)
				{
				}

				if(bmp != null)
				{
					bmp = ImageCache.getSqaureCenteredBitmap(bmp, true, largeSize, largeSize);
					bmp = ImageCache.getExactlyScaledBitmap(bmp, true, smallSize, smallSize);
					bmp = ImageCache.getRoundedCornerBitmap(bmp, 0, 0, (int)db.ConvertDipToPixel(4));

					result.bmp = bmp;
					result.isVideoThumbnailSetToRealVideoFrame = true;
					return result;
				}
			}

			//try get the drawable from the system application
			Drawable drawable = Utils.GetSystemAppIconForFile(filePath);

			// The default icon is used both for unknown types and when no app icon is found.
			if(Utils.strEqualIgnoreCase(type, "*/*") || drawable == null)
			{
				//use default file icon
				drawable = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp), ThemeUI.GetTintColorStateListForMainColor(ResourcesStuff.GetInstance().GetThemeAccentColor()));
			}

			bmp = Utils.CreateBitmapOptimal(smallSize, smallSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			if(drawable != null)
			{
				//draw the icon over the middle half of the bitmap
				int d1 = (int)(smallSize * 0.25);
				int d2 = (int)(smallSize * 0.75);
				drawable.setBounds(d1, d1, d2, d2);
				drawable.draw(canvas);
			}

			result.bmp = bmp;
			return result;
		}
		catch(Throwable ex)
		{
		}

		return null;
	}

    private static Bitmap GetFileThumbnail(String path) {
        try {
            final int thumbnailResolution = 128;

            String mimeType = Utils.GetMimeType(path);
            mimeType = (mimeType != null && mimeType.length() > 0)?mimeType:"*/*";

            Drawable fileIcon = Utils.GetSystemAppIconForFile(path);

            if (Utils.strEqualIgnoreCase(mimeType, "*/*") || fileIcon == null)
                fileIcon = ThemeUI.FixDrawableTintToTheme(ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp), ThemeUI.GetTintColorStateListForMainColor(0xFF0080E0));

            final Bitmap bmp = Utils.CreateBitmapOptimal(thumbnailResolution, thumbnailResolution, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bmp);

            if (fileIcon != null) {
                fileIcon.setBounds(0, 0, thumbnailResolution, thumbnailResolution);
                fileIcon.draw(c);
            }

            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Checks a picked or captured file, optionally copies it into the image cache, builds a
     * preview on the looper, then adds it to the contact's send list on the UI thread. Every
     * failure ends in a toast or a log line; nothing is thrown to the caller.
     */
    public static final void AddSendingOfFileElementRequest(final NewMessageBar mb, final MessageWindows.MessageWindow wnd, final Uri fileUri, final String filePathParam, final String httpLinkForFile, final boolean copyFileToCache, boolean runOnLooper, final Uri fileUriToDeleteOnCancelParam, final boolean isCamerSource) {
        AddSendingOfFileElementRequest(mb, wnd, fileUri, filePathParam, httpLinkForFile, copyFileToCache, runOnLooper, fileUriToDeleteOnCancelParam, isCamerSource, null, null);
    }

    /** As above, with the file's name and a picture of it from where it came from (a share), each null when not known. */
    public static final void AddSendingOfFileElementRequest(final NewMessageBar mb, final MessageWindows.MessageWindow wnd, final Uri fileUri, final String filePathParam, final String httpLinkForFile, final boolean copyFileToCache, boolean runOnLooper, final Uri fileUriToDeleteOnCancelParam, final boolean isCamerSource, final String fileDisplayNameParam, final String thumbnailPathParam) {
        final Runnable run = new Runnable() {
            public void run() {
                String path = filePathParam;
                String realPathOrig_mimeType = null;

                // Nothing to do when neither a path nor a uri was given.
                if (path == null && fileUri == null)
                    return;

                if (path == null) {
                    // When no real path can be resolved, the uri string itself serves as the path.
                    path = getRealPathFromURI(fileUri);

                    if (path == null)
                        path = fileUri.toString();
                }

                // Read up front. It is used only to choose which error toast to show if no usable
                // path results.
                boolean canSaveToCacheDueToPoliceSecurity = TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache();

                String pathPickedResultOrOurTakenFinal = null;
                Uri fileUriToDeleteOnCancelFinal = null;

                String fileMimeTypeFinal = null;
                String fileExtensionFinal = null;
                String fileDisplayNameFinal = null;

                if (true) {
                    byte realFilePathFirstBytes[] = null;
                    // Path the first bytes were read from; null when they had to be read through fileUri
                    String realFilePath = null;

                    try {
                        realFilePathFirstBytes = Utils.FileContentRead(path, 20);
                        realFilePath = path;
                    } catch (Throwable e) {
                        realFilePathFirstBytes = null;
                    }

                    Uri fileInputStreamUri = null;

                    // Fall back to reading through fileUri. realFilePath is cleared so the size
                    // check and the cache copy use the uri, the same source the bytes came from.
                    if (realFilePathFirstBytes == null) {
                        if (fileUri != null) {
                            realFilePath = null;

                            try {
                                realFilePathFirstBytes = Utils.FileContentRead(fileUri, 20);
                                fileInputStreamUri = fileUri;
                            } catch (Throwable e) {
                                fileInputStreamUri = null;
                            }
                        }
                    }

                    String realPathOrigCopiedTo = null;
                    String extension = null;

                    try {
                        try {
                            realPathOrig_mimeType = Utils.GetMimeType(path);
                        } catch (Throwable eee) {
                            realPathOrig_mimeType = null;
                        }

                        if (realPathOrig_mimeType == null || Utils.strEqualIgnoreCase(realPathOrig_mimeType, "*/*")) {
                            try {
                                if (fileUri != null)
                                    realPathOrig_mimeType = Utils.GetMimeType(fileUri.toString());
                                // a content URI (the camera's shot, a provider's file) has no extension: its provider tells the type
                                String providerType = path.startsWith("content:") ? TrillianApplication.GetTrillianAppInstance().getContentResolver().getType(Uri.parse(path)) : null;
                                if (providerType != null)
                                    realPathOrig_mimeType = providerType;
                            } catch (Throwable eeeeee) {
                            }
                        }

                        // Content sniffing of the first 20 bytes comes first. The path extension,
                        // then the uri extension, are tried only when the bytes give no image
                        // type.
                        String b_ext = Utils.GetBestExtensionForImageBinaryData(realFilePathFirstBytes);
                        String e_ext = null;

                        if (b_ext == null) {
                            try {
                                e_ext = Utils.GetFileExtension(path);
                            } catch (Throwable eeeeeee) {
                                e_ext = null;
                            }

                            if (e_ext == null) {
                                if (fileUri != null) {
                                    try {
                                        e_ext = Utils.GetFileExtension(fileUri.toString());
                                    } catch (Throwable eeeeeeee) {
                                        e_ext = null;
                                    }
                                }
                            }
                        }

                        // "txt" is the fallback when neither the bytes nor the path or uri give an
                        // extension.
                        extension = b_ext != null ? b_ext : (e_ext != null ? e_ext : "txt");

                        extension = (extension != null) ? extension.toLowerCase() : extension;

                        fileDisplayNameFinal = !TextUtils.isEmpty(fileDisplayNameParam) ? fileDisplayNameParam : Utils.GetFileName(path);

                        if (fileDisplayNameFinal == null && fileUri != null)
                            fileDisplayNameFinal = Utils.GetFileName(fileUri.toString());

                        // The display name's own extension wins over the sniffed one when
                        // MimeTypeMap knows it. For example, a name "photo.JPG" yields "jpg" even
                        // if the bytes suggested another type. Because indexOf('.') must be
                        // greater than 0, a leading dot as in ".profile" is not taken as an
                        // extension.
                        if (!TextUtils.isEmpty(fileDisplayNameFinal)) {
                            if (fileDisplayNameFinal.indexOf('.') > 0) {
                                String mimeTypeFileName = fileDisplayNameFinal.substring(fileDisplayNameFinal.lastIndexOf('.') + 1).toLowerCase();

                                if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeFileName) != null)
                                    extension = mimeTypeFileName;
                            }
                        }

                        // Append the chosen extension only when the name has no dot at all. For
                        // example, "notes" with no sniffed or path extension becomes "notes.txt".
                        if (!TextUtils.isEmpty(extension) && !TextUtils.isEmpty(fileDisplayNameFinal)) {
                            if (fileDisplayNameFinal.indexOf('.') < 0)
                                fileDisplayNameFinal += "." + extension;
                        }

                        // Size comes from the same source the first bytes were read from. A size
                        // equal to the limit is rejected too, because the test is >=.
                        long fileSize = Utils.GetFileSize(fileInputStreamUri != null ? fileInputStreamUri.toString() : realFilePath);
                        if (fileSize >= TrillianAPI.GetInstance().GetMaxFileSizeToUpload(wnd != null ? wnd.GetRemoteContact() : null)) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_file_is_too_big_to_upload, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            return;
                        }

                        // Without a ready http link the domain policy decides whether images or other files may be sent
                        boolean isImage = realPathOrig_mimeType != null && realPathOrig_mimeType.startsWith("image");
                        // A non-empty http link skips all domain policy checks. Otherwise an image
                        // is any mime type starting with "image", and camera and storage images
                        // are checked against separate policies.
                        boolean proceed = httpLinkForFile != null && httpLinkForFile.length() > 0;

                        if (!proceed && isImage && !isCamerSource && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromStorage(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed && isImage && isCamerSource && AstraAccountProfile.GetInstance().GetPolicy_AllowSendImagesFromCamera(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed && !isImage && AstraAccountProfile.GetInstance().GetPolicy_AllowSendFilesFromStorage(wnd != null ? wnd.GetRemoteContact() : null, extension))
                            proceed = true;

                        if (!proceed) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_file_type_blocked_due_to_domain_policy, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            return;
                        }

                        // With no first bytes nothing is copied and path is cleared.
                        // pathPickedResultOrOurTakenFinal then stays null, and the error toast
                        // below is shown.
                        if (realFilePathFirstBytes != null) {
                            if (copyFileToCache) {
                                BufferedInputStream is = null;

                                try {
                                    is = (fileInputStreamUri != null) ? new BufferedInputStream(Utils.OpenFileInputStream(fileInputStreamUri.toString()), 100*1024) : null;
                                } catch (Throwable e_o_isuri) {
                                    is = null;
                                }

                                if (realFilePath != null && is == null) {
                                    try {
                                        is = new BufferedInputStream(Utils.OpenFileInputStream(realFilePath), 100*1024);
                                    } catch (Throwable fef) {
                                    }
                                }

                                realPathOrigCopiedTo = AstraAccountProfile.GetInstance().SaveImageToFileCache(is, extension);

                                if (is != null)
                                    is.close();

                                path = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(realPathOrigCopiedTo);
                                if (realPathOrig_mimeType == null || Utils.strEqualIgnoreCase(realPathOrig_mimeType, "*/*"))
                                    realPathOrig_mimeType = Utils.GetMimeType(path);
                                realPathOrig_mimeType = (realPathOrig_mimeType != null && realPathOrig_mimeType.length() > 0) ? realPathOrig_mimeType : "*/*";

                                pathPickedResultOrOurTakenFinal = path;
                                // The cache copy belongs to this code, so it becomes the uri
                                // deleted on cancel. In the branch without copying this stays
                                // null, so the user's own file is never marked for deletion.
                                fileUriToDeleteOnCancelFinal = (pathPickedResultOrOurTakenFinal != null) ? Uri.parse(pathPickedResultOrOurTakenFinal) : null;
                            } else {
                                if (realFilePath != null) {
                                    pathPickedResultOrOurTakenFinal = realFilePath;

                                    fileUriToDeleteOnCancelFinal = null;
                                } else {
                                    if (fileInputStreamUri != null)
                                        pathPickedResultOrOurTakenFinal = fileInputStreamUri.toString();
                                }
                            }
                        } else {
                            path = null;

                            LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest Can not read file data first 20 bytes");
                        }
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest Exception: " + e.toString());

                        fileUriToDeleteOnCancelFinal = null;
                        pathPickedResultOrOurTakenFinal = path;
                    }

                    fileMimeTypeFinal = realPathOrig_mimeType;
                    fileExtensionFinal = extension;
                }

                // A null result means nothing usable was found. The toast text depends on whether
                // the cache policy forbade saving locally.
                if (pathPickedResultOrOurTakenFinal == null) {
                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingOfFileElementRequest ERROR, going to show error alert to user: pathPickedResultOrOurTaken == null");

                    ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                        public void run() {
                            try {
                                if (!canSaveToCacheDueToPoliceSecurity)
                                    Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Error__Security_Issue_In_Cleared_Cache_State, Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing, Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {
                            }
                        }
                    });

                    return;
                }

                final String pathPickedResultOrOurTakenFinal_ = pathPickedResultOrOurTakenFinal;
                final String fileMimeTypeFinal_ = fileMimeTypeFinal;
                final String fileExtensionFinal_ = fileExtensionFinal;
                final Uri fileUriToDeleteOnCancelFinal_ = fileUriToDeleteOnCancelFinal;
                final String fileDisplayNameFinal_ = fileDisplayNameFinal;

                JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                    public void run() {
                        Bitmap bmp = null;

                        try {
                            final FilePreviewThumbnailInfo thumbnailInfo = GetFilePreviewThumbnail(thumbnailPathParam != null ? thumbnailPathParam : pathPickedResultOrOurTakenFinal_);

                            bmp = (thumbnailInfo != null) ? thumbnailInfo.bmp : null;

                            // A "mov" file reported as "audio/qt" is relabelled "video/qt" so it
                            // is treated as video.
                            final String mimeTypeFinal = (!TextUtils.isEmpty(fileExtensionFinal_) && Utils.strEqualIgnoreCase(fileExtensionFinal_, "mov") && Utils.strEqualIgnoreCase(fileMimeTypeFinal_, "audio/qt")) ? "video/qt" : fileMimeTypeFinal_;

                            // The generic icon is used when no real preview could be made.
                            if (bmp == null) {
                                bmp = GetFileThumbnail(pathPickedResultOrOurTakenFinal_);
                            }

                            final Bitmap bmpFinal = bmp;

                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The per-contact lists and the id counter are changed
                                        // only while holding this map's lock.
                                        synchronized (sendingFileInfoContactToList_) {
                                            SendingFileInfo sendingFileInfo = new SendingFileInfo();

                                            // A delete-on-cancel uri passed in by the caller takes
                                            // priority over the cache copy made here.
                                            sendingFileInfo.uriToDeleteOnCancel = (fileUriToDeleteOnCancelParam != null) ? fileUriToDeleteOnCancelParam : fileUriToDeleteOnCancelFinal_;
                                            sendingFileInfo.path = pathPickedResultOrOurTakenFinal_;
                                            sendingFileInfo.mimeType = mimeTypeFinal;
                                            sendingFileInfo.fileDisplayName = fileDisplayNameFinal_;
                                            sendingFileInfo.bmp = bmpFinal;
                                            sendingFileInfo.isVideoThumbnailSetToRealVideoFrame = (thumbnailInfo != null) ? thumbnailInfo.isVideoThumbnailSetToRealVideoFrame : false;
                                            sendingFileInfo.id = ++sendingFileInfoListID_;

                                            // A non-null link, even an empty one, marks the entry
                                            // to send the link.
                                            if (httpLinkForFile != null) {
                                                sendingFileInfo.httpLink = httpLinkForFile;
                                                sendingFileInfo.shouldSendHttpLinkIfHave = true;
                                            }

                                            // The key is the lower-cased medium plus contact name.
                                            // "___default___" holds files queued without a window.
                                            String contactNameForFileList = "___default___";

                                            if (wnd != null)
                                                contactNameForFileList = (wnd.GetRemoteContact().getGroup() + wnd.GetRemoteContact().getName()).toLowerCase(Locale.US);

                                            Vector<SendingFileInfo> sendingFiles = sendingFileInfoContactToList_.get(contactNameForFileList);
                                            if (sendingFiles == null) {
                                                sendingFiles = new Vector<SendingFileInfo>();
                                                sendingFileInfoContactToList_.put(contactNameForFileList, sendingFiles);
                                            }
                                            sendingFiles.add(sendingFileInfo);

                                            try {
                                                if (mb != null) {
                                                    // The entry is already in the per-contact list at
                                                    // this point, so it stays queued even when the
                                                    // listener declines the UI element or no bar can be
                                                    // found below.
                                                    final boolean addImage = mb.eventListener_ != null ? mb.eventListener_.OnImageAdd() : true;
                                                    if (addImage)
                                                        mb.AddSendingImageElementUI(sendingFileInfo);
                                                } else if (ActivityQueue.GetInstance().GetForegroundActivity() instanceof MessageWindowsActivity) {
                                                    if (MessageWindowsActivity.GetCurrentMessageWindowActivity().GetMessageWindow() == wnd)
                                                        MessageWindowsActivity.GetCurrentMessageWindowActivity().GetNewMessageBar().AddSendingImageElementUI(sendingFileInfo);
                                                }
                                            } catch (Throwable e) {
                                            }
                                        }
                                    } catch (Throwable e) {
                                        LogFile.GetInstance().Write("NewMessageBar.AddSendingOfFileElementRequest (Adding to arrays) Exception: . Path: " + pathPickedResultOrOurTakenFinal_ + " What(): " + e.toString());
                                    }
                                }
                            });
                        } catch (OutOfMemoryError e) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__System__OutOfMemory, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    try {
                                        Toast.makeText(TrillianApplication.GetTrillianAppInstance(), R.string.TEXT__MessageWindowScreen__Alert__Error_during_file_processing, Toast.LENGTH_SHORT).show();
                                    } catch (Throwable klmdkl) {
                                    }
                                }
                            });

                            LogFile.GetInstance().Write("NewMessageBar.AddSendingOfFileElementRequest.OnLoadImage Exception: . Path: " + pathPickedResultOrOurTakenFinal_ + " What(): " + e.toString());
                        }
                    }
                });
            }
        };

        // Only a cache copy requested with runOnLooper moves the reading and copying off the
        // calling thread. In every other case the file reads, size check and policy check run on
        // the caller's thread, and only the thumbnail step is moved to the looper.
        if (copyFileToCache && runOnLooper) {
            JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    run.run();
                }
            });
        } else {
            run.run();
        }
    }

    /**
     * This variant takes an already known path and does no size or policy checks. It drops the
     * file, with only a log line, when no preview bitmap can be made. wnd must be non-null because
     * its contact is used for the key.
     */
    public static final void AddSendingImageElementRequest5555555555555(final MessageWindows.MessageWindow wnd, final String path, final String httpLink, final Uri fileUriToDeleteOnCancel) {
        JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
            public void run() {
                Bitmap bmp = null;

                try {
                    final FilePreviewThumbnailInfo thumbnailInfo = GetFilePreviewThumbnail(path);

                    bmp = (thumbnailInfo != null) ? thumbnailInfo.bmp : null;

                    String mimeType = Utils.GetMimeType(path);
                    mimeType = (mimeType != null && mimeType.length() > 0)?mimeType:"*/*";

                    final String fileDisplayName = Utils.GetFileName(path);

                    if (bmp != null) {
                        final Bitmap bmpFinal = bmp;
                        final String mimeTypeFinal = mimeType;

                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            public void run() {
                                try {
                                    synchronized (sendingFileInfoContactToList_) {
                                        SendingFileInfo sendingFileInfo = new SendingFileInfo();

                                        sendingFileInfo.uriToDeleteOnCancel = fileUriToDeleteOnCancel;
                                        sendingFileInfo.path = path;
                                        sendingFileInfo.mimeType = mimeTypeFinal;
                                        sendingFileInfo.fileDisplayName = fileDisplayName;
                                        sendingFileInfo.bmp = bmpFinal;
                                        sendingFileInfo.id = ++sendingFileInfoListID_;

                                        if (httpLink != null) {
                                            sendingFileInfo.httpLink = httpLink;
                                            sendingFileInfo.shouldSendHttpLinkIfHave = true;
                                        }

                                        // The key is built the same way as in
                                        // AddSendingOfFileElementRequest, so both requests share
                                        // one list per contact.
                                        Vector<SendingFileInfo> sendingFiles = sendingFileInfoContactToList_.get((wnd.GetRemoteContact().getGroup() + wnd.GetRemoteContact().getName()).toLowerCase(Locale.US));
                                        if (sendingFiles == null) {
                                            sendingFiles = new Vector<SendingFileInfo>();
                                            sendingFileInfoContactToList_.put((wnd.GetRemoteContact().getGroup() + wnd.GetRemoteContact().getName()).toLowerCase(Locale.US), sendingFiles);
                                        }

                                        sendingFiles.add(sendingFileInfo);

                                        try {
                                            // Unlike the request above, the window shown by the
                                            // foreground activity is not compared with wnd.
                                            if (ActivityQueue.GetInstance().GetForegroundActivity() instanceof MessageWindowsActivity)
                                                MessageWindowsActivity.GetCurrentMessageWindowActivity().GetNewMessageBar().AddSendingImageElementUI(sendingFileInfo);
                                        } catch (Throwable e) {
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest Exception: . Path: " + path + " What(): " + e.toString());
                                }
                            }
                        });
                    } else {
                        LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest bmp is null");
                    }
                } catch (Throwable e) {
                    LogFile.GetInstance().Write("MessageWindowScreen.AddSendingImageElementRequest.OnLoadImage Exception: . Path: " + path + " What(): " + e.toString());
                }
            }
        });
    }
	
	/**
	 * A null element is ignored. View changes are posted to the UI thread because callers may be
	 * on any thread.
	 */
	private final void AddSendingImageElementUI( final SendingFileInfo si )
	{
		if ( si == null )
		{
			return;
		}
		try {
			// If the visible message window shows a different conversation, its list is refreshed
			// too.
			MessageWindowActivity wndActivity = MessageWindowsActivity.GetCurrentMessageWindowActivity();
			if ( wndActivity != null && wndActivity.GetMessageWindow() != wnd_ )
				wndActivity.GetNewMessageBar().UpdateImageListContainerUI();
		}
		catch ( Throwable ex ) { }
		
		if ( activity_ == null )
		{
			return;
		}
		
		activity_.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					try {
						// Tags are compared by identity, so adding the same element twice leaves
						// one view.
						for ( int i = 0; i < sendingImageListContainer_.getChildCount(); ++i )
						{
							if ( sendingImageListContainer_.getChildAt( i ).getTag() == si )
								return;
						}
						
						sendingImageList_.setVisibility( View.VISIBLE );
		        	
						final View elm = activity_.getLayoutInflater().inflate( R.layout.message_window_sending_image_element, sendingImageListContainer_, false );
		        	
						elm.setTag( si );
		        	
						final ImageView image_TMP = ( ImageView ) elm.findViewById( R.id.MessageWindowScreen_SendingImageElement_Image );
						image_TMP.setImageBitmap( si.bmp );

						// Non-image files get a light background and a name label. The label falls
						// back to the file name taken from the path.
						if ( si.mimeType != null && !si.mimeType.startsWith("image/") )
						{
							image_TMP.setBackgroundDrawable( ResourcesStuff.GetInstance().GetDrawable( R.drawable.message_window_sending_image_element_background_light ) );
							
							final TextView textFileName_TMP = ( TextView ) elm.findViewById( R.id.MessageWindowScreen_SendingImageElement_FileName );
							if ( si.fileDisplayName != null )
								textFileName_TMP.setText( si.fileDisplayName );
							else
								textFileName_TMP.setText( Utils.GetFileName(si.path) );
							textFileName_TMP.setVisibility( View.VISIBLE );
						}
						
						if ( si.mimeType != null && si.mimeType.startsWith("video/"))
						{
							// Releasing first means a rebuilt element never leaves an earlier
							// player running. Any failure leaves the static thumbnail in place.
							if (!si.isVideoThumbnailSetToRealVideoFrame) {

								final TextureView video_exoPlayer_uiComponentDisplayVideoControl = (TextureView) elm.findViewById(R.id.MessageWindowScreen_SendingImageElement_VideoTexture);
								try {
									si.Release();
									MediaItem mediaItem = MediaItem.fromUri(Uri.parse(si.path));
									si.video_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
									si.video_exoPlayer.setMediaItem(mediaItem);
									si.video_exoPlayer.setVideoTextureView(video_exoPlayer_uiComponentDisplayVideoControl);
								} catch (Throwable ex1) {
								}
							}
						}
						
                    	final ImageButton closeButton_TMP = ( ImageButton )elm.findViewById(R.id.MessageWindowScreen_SendingImageElement_Button_Close);
                    	
                    	closeButton_TMP.setOnClickListener( new OnClickListener()
                    	{
                    		@Override
                    		public void onClick( View v )
                    		{
                    			try {
                        			// The pending content is deleted before the view goes away.
                        			// Failures are ignored so the element is still removed.
                        			if ( si.uriToDeleteOnCancel != null )
                        				TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(si.uriToDeleteOnCancel, null, null);
								} catch ( Throwable ex ) { }
                    				
                    			try {
                        			sendingImageListContainer_.removeView(elm);
                        			
                        			// The list is hidden once its last element is removed.
                        			sendingImageList_.setVisibility( sendingImageListContainer_.getChildCount() <= 0 ? View.GONE : View.VISIBLE );
                        			si.Release();

                					// Locale.US keeps the key the same whatever the device locale
                					// is. "___default___" is used when there is no window.
                					String sendingFileInfoHashKey = ( "___default___" );

                					if (wnd_ != null)
                						sendingFileInfoHashKey = ( wnd_.GetRemoteContact().getGroup() + wnd_.GetRemoteContact().getName() ).toLowerCase( Locale.US );

               						synchronized (sendingFileInfoContactToList_) {

           								Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get( sendingFileInfoHashKey );
           								if ( list != null )
           								{
           									// jCount is read once, so the loop must stop right
           									// after the removal or it would index past the
           									// shortened list.
           									for ( int j = 0, jCount = list.size(); j < jCount; ++j  )
           									{
           										SendingFileInfo el = list.elementAt( j );
           										if ( el.id == si.id )
           										{
           											el.Release();
           											list.remove( j );
           											break;
           										}
           									}
           								}
								}
							} catch ( Throwable ex ) { }
						}
					});
                    	
						image_TMP.setOnClickListener( new OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								try
								{
									// Images open in the in-app viewer; other types go through
									// Utils.OpenViewImageUI.
									if ( si.mimeType != null && si.mimeType.startsWith("image/") )
									{
										ImageRenderingScreen.showPath( si.path );
									}
									else
									{
										Utils.OpenViewImageUI( activity_, si.path );
									}
								}
								catch ( Throwable ex ) { }
							}
						});
						
						sendingImageListContainer_.addView( elm );
					}
					catch ( Throwable ex ) { }
				}
			}
		);
	}
	
	/**
	 * Only RESULT_OK for the take and browse requests is handled here. Any other result of the
	 * camera request deletes the reserved image.
	 */
	public void OnActivityOnActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE || requestCode == ACTIVITY_REQUEST_BROWSE_IMAGE )
			{
				try {
					SharedPreferences prefs_ = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("log_extension", 0);
					SharedPreferences.Editor editor_ = prefs_.edit();
					editor_.putBoolean("requestedImageFromSystem", false);
					editor_.commit();				
				} catch ( Throwable ex1 ) { }

				TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionOnForegroundCall();
				TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermission_v2_OnForegroundCall();

				Vector<String> paths = new Vector<String>( 3 );
				Vector<Uri> uris = new Vector<Uri>( 3 );
				
				String pathPickedResultOrOurTaken = null;

				// ClipData needs API 16. When it holds items it takes precedence over getData.
				boolean isMultipleFilesResult = Build.VERSION.SDK_INT >= 16 && data != null && data.getClipData() != null && ( data.getClipData().getItemCount() > 0 );
				LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult isMultipleFilesResult = " + isMultipleFilesResult );
				{
					if ( data != null && data.getData() != null && !isMultipleFilesResult )
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 data.getData() != null, data = " + data + "data.getData() = " + data.getData() );

						pathPickedResultOrOurTaken = getRealPathFromURI( data.getData() );				
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 path2 = " + pathPickedResultOrOurTaken );					

						// Providers without a DATA column give no path, so the raw URI string is
						// used instead.
						if ( pathPickedResultOrOurTaken == null )
						{
							pathPickedResultOrOurTaken = data.getDataString();
							LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 1 path2 == null, " + " data.getDataString() = " + data.getDataString() );					
						}
						if (pathPickedResultOrOurTaken != null)
							paths.add(pathPickedResultOrOurTaken);
						uris.add(data.getData());
					}
					else if ( isMultipleFilesResult )
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 isMultipleFilesResult = " + isMultipleFilesResult );

						for (int i = 0; i < data.getClipData().getItemCount(); i++)
						{
							try {
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 i = " + i );
								Uri pathUri = data.getClipData().getItemAt(i).getUri();
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 itemUri = " + pathUri );
								String s = getRealPathFromURI(pathUri);
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 2 getRealPathFromURI(itemUri) = " + s );
								if (s == null)
								{
									s = pathUri.toString();
									LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 2 itemUri.toString() = " + s);
								}
								LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 2 pathUri = " + s);

								if (s != null) {
									paths.add(s);
								}
								uris.add(pathUri);
							} catch (Throwable tx) {
							}
						}
					}
					else
					{
						LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3 takenImageUri_ = " + takenImageUri_ );
						
						// Without a reserved camera URI there is nothing to attach, so the method
						// returns.
						if ( takenImageUri_ != null )
						{
							// -1 marks an unknown media ID, and the newer-image search below
							// depends on it.
							long takenImageUriID = -1;
							long takenImageUriSize = 0;
							
							Cursor cursor = null;
							try
							{					
								cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query
								(
									takenImageUri_,
									new String[] { "_id", MediaStore.Images.Media.DATA , MediaStore.Images.Media.SIZE},
									null,
									null,
									null
								);
								// A null cursor throws here; the outer catch logs it.
								if ( !cursor.moveToFirst() )
								{
									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1.2 cursor.moveToFirst() == false" );								
								}								
								else
								{
									try
									{ 
										takenImageUriID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
									}
									catch ( Throwable ex ) { }
									try
									{ 
										takenImageUriSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)); 
									}
									catch ( Throwable ex ) { }

									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1.1 takenImageUriID = " + takenImageUriID + " takenImageUriSize = " + takenImageUriSize );								
									
									// A size of 0 means the camera may not have written into the
									// reserved entry, so the size is read again through the media
									// URI.
									if (takenImageUriSize <= 0) {
										try {
											Uri uri = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											String path = uri.toString();
											takenImageUriSize = Utils.GetFileSize(path);
											LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 3.1.1.1 path = " + path + " takenImageUriSize = " + takenImageUriSize);

										}
										catch ( Throwable ex ) { }
									}

								}
							}
							catch ( Throwable ex ) { LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.1 Exception = " + ex.toString() ); }
							finally
							{
								if (cursor != null)
									try { cursor.close(); } catch ( Throwable ex ) { }
							}
							
							// The reserved entry is still empty, so the newest image whose ID is
							// above it is taken instead. The ID DESC order puts that image first.
							if ( takenImageUriSize <= 0  &&  takenImageUriID != -1 )
							{
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 takenImageUriSize <= 0  &&  takenImageUriID != -1");								
								
								try
								{
									cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query
									(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new String[] { "_id", MediaStore.Images.Media.DATA },
										"_id>?",
										new String[] {Long.toString(takenImageUriID)},
										MediaStore.Images.Media._ID + " DESC"
									);
									if ( !cursor.moveToFirst() )
									{
										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 imageCursor.moveToFirst() == false" );								
									}
									else
									{
										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 imageCursor.moveToFirst() == true" );								
										
										long id = cursor.getLong(cursor.getColumnIndex("_id"));
										Uri imageUriTMP = getUriForMediaImage(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										pathPickedResultOrOurTaken = imageUriTMP.toString();

										LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 pathOfCameraAppImage = " + pathPickedResultOrOurTaken );
										if (pathPickedResultOrOurTaken != null) {
											paths.add(pathPickedResultOrOurTaken);
											uris.add(imageUriTMP);
										}
									}
								}
								catch ( Throwable ex ) { LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 Exception = " + ex.toString() ); }
								finally
								{
									if (cursor != null)
										try { cursor.close(); } catch ( Throwable ex ) { }
								}
								
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1 pathes.isEmpty() = " + paths.isEmpty() );								
								// Last resort: the DATA path of the reserved entry, if it has one.
								if ( paths.isEmpty() )
								{
									pathPickedResultOrOurTaken = getRealPathFromURI( takenImageUri_ );
									Uri imageUriTMP = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

									LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.1.1 path2 = " + pathPickedResultOrOurTaken );
									if (pathPickedResultOrOurTaken != null) {
										paths.add(pathPickedResultOrOurTaken);
										uris.add(imageUriTMP);
									}
								}
							}
							else
							{
								// When the ID is -1, this builds a URI ending in "/-1".
								Uri uri = getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								String path = uri.toString();
								LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.2.2 path2 == " + path );
								if (path != null) {
									paths.add(path);
									uris.add(getUriForMediaImage(takenImageUriID, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
								}
							}
						}
						else
						{
							return;
						}
					}
					
					// Each path pairs with the URI at the same index; the URI is null when there
					// are fewer URIs than paths.
					for (int i = 0; i < paths.size(); i++)
					{
						pathPickedResultOrOurTaken = paths.elementAt(i);
						LogFile.GetInstance().Write("MessageWindowScreen.OnActivityOnActivityResult 3.3.1 Before AddSendingOfFileElementRequest: pathPickedResultOrOurTaken = " + pathPickedResultOrOurTaken + " uri = " + (i < uris.size() ? uris.elementAt(i) : null));
						try
						{
							AddSendingOfFileElementRequest(this, wnd_, i < uris.size() ? uris.elementAt(i) : null, pathPickedResultOrOurTaken, null, true, false, null, requestCode == ACTIVITY_REQUEST_TAKE_IMAGE );
						}
						catch ( Throwable ex )
						{
							LogFile.GetInstance().Write( "MessageWindowScreen.OnActivityOnActivityResult 3.3.1 Exception: " + ex.toString() );
						}

						// Save image to the Trillian public folder
						try
						{
							// Only camera photos are copied to the public folder, only when the
							// option is non-zero, and before the reserved entry is deleted.
							if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE  &&  AstraAccountProfile.GetInstance().GetOptionInt( "Account.SaveOutgoingImages" ) != 0 )
							{
								AstraAccountProfile.GetInstance().SaveMediaFileToTrillianPublicFolder( pathPickedResultOrOurTaken, null );
							}
						}
						catch ( Throwable ex ) { }
						
						// Delete the image
						try {											
							if ( takenImageUri_ != null )
								TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(takenImageUri_, null, null);
						} catch ( Throwable ex ) { }

						// Cleared after the first path, so later iterations do not try the delete
						// again.
						takenImageUri_ = null;
					}

					// When the current account's "trillian.history.local" policy is 0, images
					// added since the recorded baseline are removed.
					if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE )
					{
						if (AstraAccountsStorage.getInstance().getCurrentAccount() != null
								&& AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.local")
								&& AstraAccountsStorage.getInstance().getCurrentAccount().getIntSetting("trillian.history.local") == 0
								) {
							RemoveMediaStoreDuplicateImageForTakenPhoto();
						}
					}
				}
			}
		}
		else
		{
			if ( requestCode == ACTIVITY_REQUEST_TAKE_IMAGE )
			{
				try {											
					if ( takenImageUri_ != null )
						TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(takenImageUri_, null, null);
				} catch ( Throwable ex ) { }
				takenImageUri_ = null;

			}
		}
	}
	/**
	 * With image ID 42, the base URI gets "/42" appended.
	 */
	public static Uri getUriForMediaImage(long imageId, Uri baseUri) {
		return baseUri.buildUpon().appendPath(String.valueOf(imageId)).build();
	}

	/**
	 * Returns null on any failure, including a null cursor, no matching row, or a missing DATA
	 * column.
	 */
	public static String getRealPathFromURI(Uri contentUri)
	{
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = TrillianApplication.GetTrillianAppInstance().getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		catch ( Throwable ex ) { }
		finally
		{
			if (cursor != null)
			{
				try { cursor.close(); } catch (Throwable ex) { }
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for an empty store. Query failures are not caught here and pass to the caller.
	 */
	private long GetLastImageIdInMediaStore( Activity activity )
	{
		// Get the last added image from the media store
		Cursor lastImageInMediaStoreCursor = null;
		
		try
		{
			lastImageInMediaStoreCursor = activity.getContentResolver().query
			(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" },
				null,
				null,
				MediaStore.Images.Media._ID + " DESC"
			);
			
			if ( !lastImageInMediaStoreCursor.moveToFirst() )
			{
				return -1;
			}
			
	        long id = lastImageInMediaStoreCursor.getLong(lastImageInMediaStoreCursor.getColumnIndex("_id"));
	        
	        return id;
		}
    	finally
    	{
    		if ( lastImageInMediaStoreCursor != null )
    		{
    			try { lastImageInMediaStoreCursor.close(); } catch ( Throwable ex ) { }
    		}
    	}
	}
	
	private void RemoveMediaStoreDuplicateImageForTakenPhoto()
	{
		// 0 means no baseline was recorded, so nothing is deleted.
		if ( lastImageIDInMediaStore_ == 0 )
		{
			return;			
		}
		
		// This deletes every image with an ID above the baseline, not only the taken photo.
		TrillianApplication.GetTrillianAppInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id>?", new String[] {Long.toString(lastImageIDInMediaStore_)});
        
		// Resetting the baseline stops a second call from deleting again.
		lastImageIDInMediaStore_ = 0;
	}

    /**
     * Saves the current text and selection into the static table shared by all bars, so a draft
     * survives this view being recreated. The table itself is the lock for both save and restore.
     */
    public final void SaveEditBoxLastState()
	{
		synchronized(historyEditBoxInfoContactToList_)
		{
			HistoryEditBoxInfo f = null;
			try
			{
				// Edit box state is kept per contact (medium + name)
				String username = "___default___";
				if (wnd_!=null)
					username = (wnd_.GetRemoteContact().getGroup()+wnd_.GetRemoteContact().getName()).toLowerCase(Locale.US);
				f = historyEditBoxInfoContactToList_.get(username);
				if (f==null)
				{
					f = new HistoryEditBoxInfo();
					historyEditBoxInfoContactToList_.put(username, f);
				}
				f.previousActiveNewMessageEditTextToRestore_ = GetNewMessageEditViewCurrentText();
				f.previousActiveNewMessageEditTextSelectionStartToRestore_ = GetNewMessageEditViewCurrentTextSelectionStart();
				f.previousActiveNewMessageEditTextSelectionEndToRestore_ = GetNewMessageEditViewCurrentTextSelectionEnd();
				return;
			}
			catch(Throwable ex) { }
			// Reached only when something above threw. An entry that was already created is reset
			// (null text, -1 selections), so the next restore clears the box instead of applying a
			// partial state.
			if (f!=null)
			{
				f.previousActiveNewMessageEditTextToRestore_ = null;
				f.previousActiveNewMessageEditTextSelectionStartToRestore_ = -1;
				f.previousActiveNewMessageEditTextSelectionEndToRestore_ = -1;
			}
		}
	}

    /**
     * Restores the draft saved for the current contact. An entry is created if none exists, so a
     * contact with no saved draft gets an empty box.
     */
    public final void RestoreEditBoxLastState(boolean setFocus)
	{
		synchronized(historyEditBoxInfoContactToList_)
		{
			HistoryEditBoxInfo f = null;
			try
			{
				String username = "___default___";
				if (wnd_!=null)
					username = (wnd_.GetRemoteContact().getGroup()+wnd_.GetRemoteContact().getName()).toLowerCase(Locale.US);
				f = historyEditBoxInfoContactToList_.get(username);
				if (f==null)
				{
					f = new HistoryEditBoxInfo();
					historyEditBoxInfoContactToList_.put(username, f);
				}

				// A hidden bar must not take focus, whatever the caller asked for.
				if (getVisibility() != VISIBLE)
					setFocus = false;

				SetNewMessageEditViewCurrentText(f.previousActiveNewMessageEditTextToRestore_, f.previousActiveNewMessageEditTextSelectionStartToRestore_, f.previousActiveNewMessageEditTextSelectionEndToRestore_, setFocus);
			}
			catch(Throwable ex) { }
			// The saved text is restored only once. It is nulled even after a successful restore,
			// so a second restore without a save in between clears the box. The selection values
			// are kept.
			if (f!=null)
				f.previousActiveNewMessageEditTextToRestore_ = null;
		}

		// Runs outside the lock.
		UpdateButtonsStateDueToDomainPolicy();
	}

    public final String GetNewMessageEditViewCurrentText() { return newMessage_.getText().toString(); }

    public final int GetNewMessageEditViewCurrentTextSelectionStart() { return newMessage_.getSelectionStart(); }

    public final int GetNewMessageEditViewCurrentTextSelectionEnd() { return newMessage_.getSelectionEnd(); }

    public final void SetNewMessageEditViewCurrentText(CharSequence text, int selectionStart, int selectionEnd, boolean focus)
	{
		if (focus)
			newMessage_.requestFocus();

		// Null and empty text both end up as setText(null).
		if ((text!=null) && (text.length() > 0))
		{
			newMessage_.setText(text);
		}
		else
		{
			newMessage_.setText(null);
		}

		// Reapplied after every setText so the box always returns to its default input type.
		newMessage_.setInputType(newMessageDefaultInputType_);

		// Only selectionStart is applied, as a cursor position. A negative value leaves the cursor
		// where setText placed it.
		if (selectionStart >= 0)
			newMessage_.setSelection(selectionStart);
	}

	private void ShowPicturesBar()
	{
		// The permission check comes first, so nothing is rebuilt or shown without media access.
		if (!CheckMediaPermissions()) {
			return;
		}

		// Neither media bar opens while the mention list or the bot service list is selected.
		if (buttonMention_.isSelected() || buttonTrillianBotServiceList_.isSelected())
			return;

		// The image width is the bar's default height.
		picturesBarListAdapter_.SetFinalImageWidth(GetBarContainerDefaultHeight());
		picturesBarListAdapter_.RebuildList();
		picturesBarListAdapter_.notifyDataSetChanged();

		barContainer_.Show(picturesBar_);

		buttonLeftPictures_.setSelected(true);
		buttonPictures_.setSelected(true);
		buttonGifs_.setSelected(false);
	}

	private void ShowGifsBar()
	{
		if (buttonMention_.isSelected() || buttonTrillianBotServiceList_.isSelected())
			return;

		gifsBarSearchEdit_.setQuery("", true);
		gifsBarListAdapter_.RebuildList(null);
		gifsBarListAdapter_.notifyDataSetChanged();

		barContainer_.Show(gifsBar_);

		buttonLeftPictures_.setSelected(false);
		buttonPictures_.setSelected(false);
		buttonGifs_.setSelected(true);
	}

	private void HideBarContainer()
	{
		barContainer_.Hide(new Runnable() {
			public void run() {
				buttonLeftPictures_.setSelected(false);
				buttonPictures_.setSelected(false);
				buttonGifs_.setSelected(false);
				gifsBarListAdapter_.ClearList();
			}});
	}

	private int GetBarContainerDefaultHeight() {
		// In landscape the bar takes a third of the root view height, for example 0.33 * 1080 =
		// 356 px. In portrait, or without an activity, it matches the virtual keyboard height.
		if (activity_!=null)
			if (!Utils.IsPortraitMode(activity_))
				return (int) (0.33 * (double) activityRootGroup_.getRootView().getHeight());
		return Utils.GetVirtualKeyboardHeight();
	}

	private int GetBarContainerExpandedHeight() {
		// Container height minus half the toolbar, for example 1800 - 112/2 = 1744 px.
		return activityRootGroup_.getHeight() - activityRootGroup_.getRootView().findViewById(R.id.toolbar_group).getHeight()/2;
	}

	/**
	 * The adapter updates on the calling background thread. The view state changes are posted to
	 * the UI thread.
	 */
	public void OnNicklistBatchOperationsCompleted(MessageWindows.MessageWindow wnd) {
		mentionsListAdapter_.UpdateNicknamesFromBackgroundThread();
		ActivityQueue.GetInstance().PostToUIThread(new Runnable() { public void run() { UpdateDisabledStateFromMessageWindow(); } });
	}

	public void OnTrillianBotServiceListUpdated() {
		trillianBotServiceListAdapter_.UpdateTrillianBotServiceListFromBackgroundThread();
		ActivityQueue.GetInstance().PostToUIThread(new Runnable() { public void run() { UpdateButtonsStateDueToDomainPolicy(); } });
	}

	private final void SendEmoticon() {}

	public void OnHistorySet(String s, String s1, int i, int i1, String s2) {}

	public void OnLastActivity(MessageWindows.MessageWindow wnd) {}

	public void OnMessageSet(int i, int i1, int i2, int i3, int i4, String s) {}

	public void OnPeerAckedTimestampUpdate(MessageWindows.MessageWindow wnd) {}

	public void OnUnreadMessage(int i, byte[] bs, MessageEntry entry, MessageWindows.MessageWindow wnd, String s, boolean z, boolean z1, boolean z2, boolean z3, boolean z4) {}

	public void OnWindowCreate(MessageWindows.MessageWindow wnd) {}

	public void OnWindowIsPinnedStateChange(MessageWindows.MessageWindow wnd) {}

	public void OnWindowOpenedOnServerStatusChanged(MessageWindows.MessageWindow wnd) {}

	public void OnWindowRecieveBuzz(MessageWindows.MessageWindow wnd, boolean z) {}

	public void OnWindowSendProcessedByServer(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSetCapabilities(MessageWindows.MessageWindow wnd, int capabilities) {}

	public void OnWindowUniformOpenedStateChanged(MessageWindows.MessageWindow wnd, boolean z) {}

	public void OnWindowUpdateContact(MessageWindows.MessageWindow wnd) {}

	public static class BarGroup extends FrameLayout {

		/**
		 * Held weakly so this group never keeps the bar alive.
		 */
		WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

		public BarGroup(Context context)
		{
			super(context);
		}

		public BarGroup(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public BarGroup(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Must run before the first touch event, because gestureDetector_ is created only here.
		 * Later calls rebind the bar but keep the existing detector.
		 */
		public void Init(NewMessageBar f) {
			newMessageBar_ = new WeakReference<NewMessageBar>(f);
			if (gestureDetector_ == null)
				gestureDetector_ = new GestureSwypeListener();
		}

		// Drags the bar container by its header to expand or collapse it
		public class GestureSwypeListener {
			float xDown_ = 0f, yDown_ = 0f, yPrev_ = 0f, yBarContainerTop_ = 0f;
			int headerHeight_ = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(30);
			boolean cancelled_ = false, isInGesture_ = false;

			/**
			 * Reports true while a drag is running. It also reports true when the finger went down
			 * in the header strip, left of the close button. In the expanded state any point above
			 * the header's bottom counts.
			 */
			public boolean isInGesture() {
				NewMessageBar b = newMessageBar_.get();
				int headerHeight = headerHeight_;
				return
				(isInGesture_) ||
				(b.barContainer_.IsDisplayedInExpandedState(b.barContainer_.activeBarContent_) && (yDown_ <= b.barContainer_.getTop() + headerHeight && xDown_ < b.barContainerHeaderCloseButton_.getLeft())) ||
				(b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (yDown_ >= b.barContainer_.getTop() && yDown_ <= b.barContainer_.getTop()+headerHeight && xDown_ < b.barContainerHeaderCloseButton_.getLeft()));
			}

			public boolean onTouchEvent(MotionEvent event) {
				if (event == null) return false;

				NewMessageBar b = newMessageBar_.get();
				if ((b==null) || (b.barContainer_.activeBarContent_ == null)) return false;

				int action = event.getActionMasked();
				float x = event.getX(), y = event.getY();
				int headerHeight = headerHeight_;

				switch(action) {
					case MotionEvent.ACTION_DOWN: {
							xDown_ = x;
							yDown_ = yPrev_ = y;
							yBarContainerTop_ = b.barContainer_.getTop();
							// Replaces the 30dp default with the measured header height. This
							// event still uses the earlier value, captured above.
							headerHeight_ = b.barContainerHeader_.getMeasuredHeight();
							cancelled_ = false;
							isInGesture_ = false;
						} break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
							cancelled_ = false;
							isInGesture_ = false;
							// A tap in the header at or right of the close button's left edge
							// closes the bar. Either the down point or the up point can count.
							if (action == MotionEvent.ACTION_UP &&
								 ((b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (yDown_ >= b.barContainer_.getTop() && yDown_ <= b.barContainer_.getTop()+headerHeight && xDown_ >= b.barContainerHeaderCloseButton_.getLeft())) ||
								 (b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (y >= b.barContainer_.getTop() && y <= b.barContainer_.getTop()+headerHeight && x >= b.barContainerHeaderCloseButton_.getLeft()))
								))
								b.OnClickBarContainerHeaderCloseButton();
							else
								if (!cancelled_)
									b.barContainer_.ShowAnim();
						} break;
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_MOVE: {
							if (!cancelled_) {
								if (b.barContainer_.IsDisplayedInExpandedState(b.barContainer_.activeBarContent_)) {
									// Expanded: a drag that starts on the header resizes the bar
									// by the movement since the last event. A move upward (smaller
									// y) grows it.
									if ((yDown_ <= yBarContainerTop_ + headerHeight) && (y > 0)) {
										isInGesture_ = true;
										b.barContainer_.OnDragging((int)(yPrev_ - y));
										// Once the height strays 50dp from the expanded height,
										// dragging stops until the next down event, and the bar
										// animates to its collapsed state.
										if (Math.abs(b.barContainer_.getMeasuredHeight() - b.GetBarContainerExpandedHeight()) >= OFFSET_AFTER_EXPAND_COLLAPSE) {
											cancelled_ = true;
											b.barContainer_.ShowAnim(false);
										}
									}
								} else
									if ((yDown_ >= yBarContainerTop_) && (y < b.barContainer_.getTop())) {
										isInGesture_ = true;
										b.barContainer_.OnDragging(b.barContainer_.getTop() - (int) y);
										if (Math.abs(b.barContainer_.getMeasuredHeight() - b.GetBarContainerDefaultHeight()) >= OFFSET_AFTER_EXPAND_COLLAPSE) {
											cancelled_ = true;
											b.barContainer_.ShowAnim(true);
										}
									}
								yPrev_ = y;
							}
						} break;
				}
				// Every event that reaches the listener is reported as handled.
				return true;
			}
		}

		private GestureSwypeListener gestureDetector_;
		/**
		 * Converted from dp, so the snap threshold is the same physical distance on any screen
		 * density.
		 */
		private final int OFFSET_AFTER_EXPAND_COLLAPSE = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(50);

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			gestureDetector_.onTouchEvent(event);
			return gestureDetector_.isInGesture();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureDetector_.onTouchEvent(event);
			return gestureDetector_.isInGesture();
		}

	}

	public void OnWindowSetDisabledState(MessageWindows.MessageWindow wnd, boolean disabled, String reason) { }

	public void OnWindowMessageSent(MessageWindows.MessageWindow wnd) {}

	public void OnWindowRemove(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSend(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSetContactTyping(MessageWindows.MessageWindow wnd, boolean typingState) {}

	public void OnWindowRecieve(MessageWindows.MessageWindow wnd, boolean historyFlag) {}

	public void OnWindowSetAddRequestState(MessageWindows.MessageWindow wnd, boolean authorizationState) {}
    public static class MentionsList extends RecyclerView
    {
        public MentionsList(Context context) {
            super(context);
        }

        public MentionsList(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MentionsList(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        
        /**
         * Weak references keep the list from holding the edit box and its group alive.
         */
        public final void Init(EditText editBox, ViewGroup editBoxGroup) {
            newMessageEdit_= new WeakReference<EditText>(editBox);
            newMessageEditBoxGroup_= new WeakReference<ViewGroup>(editBoxGroup);
        }
        
        private WeakReference<EditText> newMessageEdit_;
        private WeakReference<ViewGroup> newMessageEditBoxGroup_;

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
        	try {
        		isInOnMeasure_= true;
	    		final int startHeight= getMeasuredHeight();

	    		// Height changes of the list are animated:
				//  0 - if we're in middle of animation ==> the animation drives the measured height
	        	//	1 - if the change of size is very small and doesn't stand too much at the eyes ==> we can just update the layout immediately
	        	//	2 - if the change of layout is bigger and visible and we can create animation ==> we're animating and will be called internally from animation change loop
				if (animationsLayout_ == null)
				{
					super.onMeasure(widthSpec, heightSpec);
					// maxHeight_ of 0 or less means no cap.
					if ( (maxHeight_> 0) && (getMeasuredHeight()> maxHeight_) )
						setMeasuredDimension(getMeasuredWidth(), maxHeight_);
				}
				else
					setMeasuredDimension(getMeasuredWidth(), (int)animationLayoutValue_);

				final int endHeight= getMeasuredHeight();

				if ( (isRequestedShowAnim_ == true) && (getMeasuredHeight()> 0) )
				{
					isRequestedShowAnim_= false;
					ShowAnim();

					// Skip the layout-change animation in the same pass that starts the show
					// animation.
					return;
				}

				if (USE_ANIMATION_FOR_LAYOUT_CHANGE == false)
					return;

				final int heightDiff= Math.abs(startHeight- endHeight);
				// MIN_DP_OFFSET_FOR_ANIMATION is in pixels. For example at density 2.0 it is 40
				// px, so a change from 300 to 330 px is applied at once.
				if (heightDiff<= MIN_DP_OFFSET_FOR_ANIMATION)
					return;

				if ( (animationsLayout_ != null) || (isInShowHideAnim_ == true) )
					return; // We will not allow doing a second animation over currently running one

				// The scroll bar would jump around as the height changes every frame, so it stays
				// off until the end listener turns it back on.
				setVerticalScrollBarEnabled(false);

				animationsLayout_= new Vector<SpringAnimation>();

				// Create animation and proxy values
				{
					SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, endHeight);
					storage.setStartValue(startHeight);
					storage.setMinValue(0f);
					storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
					animationsLayout_.add(storage);

					storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
					{
						@Override
						public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
						{
							animationLayoutValue_= value;

							LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
							params.height= (int)value;
							params.weight= 0.f;
							requestLayout();
						}
					});
					storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
					{
						@Override
						public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
						{
							animationLayoutValue_= value;

							setVerticalScrollBarEnabled(true);

							LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
							// animationsLayout_ goes back to null here, which is what lets
							// onMeasure measure normally and start a later animation.
							params.height= 0; // Return to weighted layout mode
							params.weight= 1.f;
							animationsLayout_= null;
							requestLayout();
						}
					});
				}

				// Freeze the list at its old height for this pass; the spring then moves it toward
				// endHeight frame by frame.
				animationLayoutValue_= startHeight;
				LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
				params.height= (int)startHeight;
				params.weight= 0.f;

				setMeasuredDimension(getMeasuredWidth(), (int)startHeight);

				for (DynamicAnimation aniamtionEntry: animationsLayout_)
					aniamtionEntry.start();
            }
            finally {
        	    isInOnMeasure_= false;
            }
        }
        
        private Vector<SpringAnimation> animationsLayout_= null;
        private float animationLayoutValue_= -1.f;

        private int MIN_DP_OFFSET_FOR_ANIMATION= (int)ResourcesStuff.GetInstance().ConvertDipToPixel(20);

        private boolean isInOnMeasure_= false;
        private boolean USE_ANIMATION_FOR_LAYOUT_CHANGE= true;

        private void ShowAnim()
        {
            if (getVisibility() != View.VISIBLE)
            {
    			setVisibility(View.VISIBLE);

    			// Restore the first item when the list reappears, before it is measured for the
    			// slide-up.
    			getLayoutManager().scrollToPosition(0);

    			isInShowHideAnim_ = true;
    			// With the list just made visible its height is often still 0, so the return below
    			// fires. This flag makes the next onMeasure with a positive height call ShowAnim
    			// again.
    			isRequestedShowAnim_= true;
            }

			// Inside onMeasure the new size is only in getMeasuredHeight(); getHeight() still
			// holds the size from the previous layout pass.
			final int endHeight= isInOnMeasure_ ? getMeasuredHeight() : getHeight();

			if (endHeight<= 0) // If size is 0, we can't animate our height. So we return until next layout.
				return;

    		setVerticalScrollBarEnabled(false);

			Vector<SpringAnimation> stackAnimations= new Vector<SpringAnimation>();

			// We need to show panel animation
			{
				// Start fully transparent so the panel does not flash at full opacity before the
				// fade-in spring runs.
				setAlpha(0.f);

				// Fade panel in
				{
					SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.ALPHA, 1);
					storage.setMinValue(0.f);
					storage.setMaxValue(1.f);
					stackAnimations.add(storage);
				}

				// Slide up panel
				final SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, endHeight);
				storage.setStartValue(0.f);
				storage.setMinValue(0f);
				storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
				stackAnimations.add(storage);

				storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
				{
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
					{
						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= (int)value;
						params.weight= 0.f;
						requestLayout();
					}
				});
				storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
				{
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
					{
	            		setVerticalScrollBarEnabled(true);

						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= 0; // Return to weighted layout mode
						params.weight= 1.f;
						requestLayout();

						isInShowHideAnim_= false; // Fully completed animation
					}
				});
			}

			// Collapse to zero height with no weight before starting, so the first frame grows
			// from 0 instead of showing the full list.
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
			params.height= 0;
			params.weight= 0.f;

	        // setMeasuredDimension is only allowed while inside onMeasure; elsewhere requestLayout
	        // below picks up the zero height.
	        if (isInOnMeasure_)
				setMeasuredDimension(getMeasuredWidth(), 0);
	        
			requestLayout();

			// Start all
			for (DynamicAnimation aniamtionEntry: stackAnimations)
				aniamtionEntry.start();
        }
        
        private void HideAnim()
        {
        	// Blocks layout-change animations in onMeasure until the hide finishes.
        	isInShowHideAnim_= true;

    		setVerticalScrollBarEnabled(false);
    		
    		Vector<SpringAnimation> stackAnimations= new Vector<SpringAnimation>();

			// Fade panel out
			{
				SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.ALPHA, 0);
				storage.setMinValue(0.f);
				storage.setMaxValue(1.f);
				stackAnimations.add(storage);
			}

			// Slide down panel
			{
				// The slide-down starts from the current laid-out height and springs to 0.
				final float startHeight= getHeight();

				final SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, 0);
				storage.setStartValue(startHeight);
				storage.setMinValue(0f);
				storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
				stackAnimations.add(storage);

				storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
				{
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
					{
						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= (int)value;
						params.weight= 0.f;
						requestLayout();
					}
				});
				storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
				{
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
					{
						setVerticalScrollBarEnabled(true);

						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= 0;
						params.weight= 1.f;
						requestLayout();

						// Only becomes GONE after the slide-down, so the collapse stays visible
						// while it runs.
						setVisibility(View.GONE);

						isInShowHideAnim_= false;
					}
				});
			}

			// Start all
			for (DynamicAnimation aniamtionEntry: stackAnimations)
				aniamtionEntry.start();
        }

        private boolean isRequestedShowAnim_= false;
        private boolean isInShowHideAnim_= false;

        private int maxHeight_= 0;
        
        /**
         * A value of 0 or less removes the cap. A layout is only requested when the value actually
         * changes.
         */
        public void SetMaxHeightByValue(int maxH) {
        	boolean toRequestLayout= false;
        	
        	if (maxHeight_!= maxH)
        		toRequestLayout= true;
        	
        	maxHeight_= maxH;
        	
        	if (toRequestLayout == true)
        		requestLayout();
        }
    }


    
    public class TextureViewExt extends TextureView implements TextureView.SurfaceTextureListener
    {
		public TextureViewExt(Context context)
		{
			super(context);
			setSurfaceTextureListener(this);
		}

		/**
		 * Only one callback is pending at a time, and a later call replaces an earlier one. Null
		 * clears it. The callback runs at most once, and anything it throws is swallowed.
		 */
		public final void RunOnSurfaceCreation(Runnable runnable)
		{
			if (runnable == null)
			{
				runOnSurfaceCreated_ = null;
				return;
			}
			if (isAvailable() == true)
			{
				try { runnable.run();	}
				catch (final Throwable ignored) {}
            }
            else
                runOnSurfaceCreated_ = runnable;
        }

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			try {
				if (runOnSurfaceCreated_ != null)
					runOnSurfaceCreated_.run();
            }
            catch (final Throwable ignored) {}

			runOnSurfaceCreated_= null;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
		{
		
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			// Returning false means the SurfaceTexture is not released by the view when it is
			// destroyed.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{
		
		}

		private Runnable runOnSurfaceCreated_= null;
	}


    public class SurfaceViewExt extends SurfaceView implements SurfaceHolder.Callback
    {
	    public SurfaceViewExt(Context context)
	    {
	        super(context);
	        getHolder().addCallback(this);
	        // This type only matters on old platform versions; newer ones set it automatically.
	        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

	    private boolean isSurfaceCreated_= false; // Tracks if there is surface created

	    public final boolean IsSurfaceCreated()
	    {
	    	return isSurfaceCreated_;
        }

	    /**
	     * Same one-shot rule as in TextureViewExt: null clears it, a later call replaces an
	     * earlier one, and exceptions are swallowed.
	     */
	    public final void RunOnSurfaceCreation(Runnable runnable)
	    {
	    	if (runnable == null)
	    	{
	    		runOnSurfaceCreated_= null;
	    		return;
            }
	    	if (IsSurfaceCreated() == true)
	    	{
	    		try { runnable.run(); }
	    		catch (final Throwable ignored) {}
            }
	    	else
                runOnSurfaceCreated_= runnable;
        }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder)
	    {
	    	// The created flag is set from surfaceChanged()
        }
	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	    {
	    	// Runs the pending callback once the surface has a size, not when it is first created.
	    	isSurfaceCreated_= true;
	    	try {
	    		  if (runOnSurfaceCreated_ !=null)
	    			 runOnSurfaceCreated_.run();
		    } catch (final Throwable ignored) {}

		    runOnSurfaceCreated_= null;
        }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder)
	    {
	      // Later RunOnSurfaceCreation calls wait for the next surfaceChanged again.
	      isSurfaceCreated_= false;
        }

	    private Runnable runOnSurfaceCreated_= null;
    }

    public static class NewAudioVideoMessageFrameHelperBar extends View
    {
		public static interface EventListener
		{
        	final static int PA_EVENT_StartPlaying= 0;
        	final static int PA_EVENT_StopPlaying= 1;
        	final static int PA_EVENT_PausePlaying= 2;
        	final static int PA_EVENT_ResumePlaying= 3;
        	final static int PA_EVENT_Error= 4;
    	
        	void OnPlayActionEvent(int eventCode);
        	
        	void OnButtonCancelRecordClick();
}
    	
        private final static int TYPE_NOT_RECORDING_STATE= 0;
        private final static int TYPE_RECORDING_STATE= 1;
    	
        private EventListener eventListener_;
    	
    	public void SetEventListener(EventListener eventListener) {
    		eventListener_= eventListener;
    	}

        private AlphaAnimation animHide_;
        private AlphaAnimation animShow_;
    	
        private MediaRecorder mediaRecorder_;
        private AudioRecordButtonsBarContainer recordAudioBar_;
        private View viewToTakeWidth_;
        private View viewToTakeHeight_;
        private View barContainer_;
        
        private String fileFullPathWorldReadableForPlaying_;
    	
        private boolean isInLayoutCall_= false; 
        
        private Paint paint_= new Paint(Utils.GetImageTransformBestPaint());
        
        private static int BUBBLE_PADDING= (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5);
        private int BUBBLE_BACKGROUND;
        private int BUBBLE_TEXT_COLOR;
        private int BUBBLE_PLAY_PLAYED_COLOR;
        private int BUBBLE_PLAY_UNPLAYED_COLOR;
        
        /**
         * -1 is neither state, so IsRecording() is false until StartRecord runs.
         */
        private int type_= -1;
        private long delay_= 0;

        private long recordStartTimestamp_;

        private int lastMicrophoneAmplitudeInPercents_= 0;
        private Rect rectTmp_= new Rect();
        private Vector<Integer> amplitudeVector_= new Vector<Integer>();
        private long amplitudeVectorLastElementTimestamp_;
        
        private MediaPlayer sharedMediaPlayer_= null;
        private TimerTask timerTask_;
        private int audioFilePlayingFillValue_= 0;
        private int audioFilePlayingLastPositionHack_= 0;
        private long audioFilePlayingLastPositionTimestampHack_= 0;

        private FontPaint FONT_DURATION_TEXT;
        
        private boolean showCancelRecordButton_= false;
        private boolean isCancelButtonHovered_= false;

        private Drawable cancelButtonBmp= new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_X);

    	private int[] statePressed_= new int[] {android.R.attr.state_pressed};
    	private int[] stateDefault_= new int[] {};

        Path bubblePath_= new Path();
        Paint bubblePaint_= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        RectF rectFTmp_ = new RectF();
        RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();

		public NewAudioVideoMessageFrameHelperBar(Context context) {
			super(context);
			_init(context);
		}

		public NewAudioVideoMessageFrameHelperBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			_init(context);
		}

		public NewAudioVideoMessageFrameHelperBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			_init(context);
        }
    	
        private void _init(Context context)
        {
        	final int currentapiVersion = Build.VERSION.SDK_INT;

        	setClickable(true);
        	setFocusable(true);
        	setFocusableInTouchMode(true);

    		BUBBLE_BACKGROUND= ResourcesStuff.GetInstance().GetColor(ResourcesStuff.GetInstance().IsThemeBlack() ? R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeBlack : R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeLight);
    		BUBBLE_TEXT_COLOR= Color.WHITE;
    		BUBBLE_PLAY_PLAYED_COLOR= Color.WHITE;
    		// White with alpha 0x8F out of 0xFF, about 56% opaque, so the unplayed part looks
    		// dimmer than the played part.
    		BUBBLE_PLAY_UNPLAYED_COLOR= 0x8fffffff;
    		
    		FONT_DURATION_TEXT= new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension( R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight), BUBBLE_TEXT_COLOR, TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeLight) );

    		animShow_= new AlphaAnimation(0.0f, 1.0f);
    		animHide_= new AlphaAnimation(1.0f, 0.0f);
    		
    		animShow_.setDuration(200);
    		animHide_.setDuration(200);
        }
        
        public void BindToHelperUI(AudioRecordButtonsBarContainer recordAudioBar, View viewToTakeWidth, View viewToTakeHeight, View barContainer)
        {
        	recordAudioBar_= recordAudioBar;
        	viewToTakeWidth_= viewToTakeWidth;
        	viewToTakeHeight_= viewToTakeHeight;
        	barContainer_= barContainer;
        }

        
        public void ShowCancelRecordButton(boolean visible)
        {
        	showCancelRecordButton_= visible;
        	
			invalidate();
        }
        
        /**
         * The start timestamp is only set when going from no recorder to a recorder. Re-attaching
         * does not restart the elapsed time, and attaching null just detaches.
         */
        public void AttachMediaRecorder(MediaRecorder recorder)
        {
        	// StartRecord, StopRecord and AttachMediaRecorder lock the same monitor, so the
        	// recorder, state and timestamps change together.
        	synchronized (this)
			{
        		if ( (mediaRecorder_ == null) && (recorder != null) )
        			recordStartTimestamp_= System.currentTimeMillis();
        		mediaRecorder_= recorder;
        		if (IsRecording())
        			invalidate();
            }
        }
        
        public void StartRecord(MediaRecorder recorder)
        {
        	synchronized (this)
        	{
            	// Ignores a second start so the running recording keeps its start time and
            	// amplitude history.
            	if (IsRecording())
            		return;
                mediaRecorder_= recorder;

            	delay_= 0;
	            recordStartTimestamp_ = System.currentTimeMillis();

            	lastMicrophoneAmplitudeInPercents_= 0;
            	amplitudeVector_.clear();
                amplitudeVectorLastElementTimestamp_= 0;
            	type_= TYPE_RECORDING_STATE;

            	setVisibility(View.VISIBLE);
            	startAnimation(animShow_);

            	if (IsRecording())
            		invalidate();
            }
        }
        
        public void StopRecord(boolean reset)
        {
        	synchronized (this)
        	{
            	try {
            		// timerTask_ may be null here; the try covers that case.
            		timerTask_.cancel();
	            } catch (final Throwable ignored) {}
            	timerTask_= null;

            	mediaRecorder_= null;

            	lastMicrophoneAmplitudeInPercents_= 0;
                amplitudeVectorLastElementTimestamp_= 0;
            	type_= TYPE_NOT_RECORDING_STATE;
            	
                // With reset false, the start time, delay and amplitudes stay and the bar stays
                // visible, so the finished recording can still be shown. With reset true,
                // everything is cleared and the bar is hidden.
                if (reset == true)
                {
                    recordStartTimestamp_= 0;
                	delay_= 0;
                	amplitudeVector_.clear();
                	
                	setVisibility(View.GONE);
                	startAnimation(animHide_);
                }
            }
        }
        
        
        public final boolean IsRecording() {
        	return type_ == TYPE_RECORDING_STATE;
        }

        /**
         * The synchronized lock covers only handing the job to JobThreads; the body runs later on
         * that thread without holding it. A null path returns before anything is touched, so any
         * current playback continues.
         */
        public final synchronized void PlayAudioOblect(final String fileFullPathWorldReadable) {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    // Ignore message without file in it
                    if (null == fileFullPathWorldReadable)
                        return;

                    // Ready to rock and roll
                    fileFullPathWorldReadableForPlaying_ = fileFullPathWorldReadable;

                    try {
                        // Very first clean previously allocated media player object
                        if (null != sharedMediaPlayer_) {
                            // Stop and release are wrapped separately so that an exception from
                            // stop(), thrown in some player states, does not skip release().
                            try {
                                sharedMediaPlayer_.stop();
                            } catch (Throwable t) { }

                            try {
                                sharedMediaPlayer_.release();
                            } catch (Throwable t) { }

                            sharedMediaPlayer_ = null;
                            audioFilePlayingFillValue_ = 0;
                            audioFilePlayingLastPositionTimestampHack_ = 0;
                            audioFilePlayingLastPositionHack_ = 0;

                            // invalidate() must run on the UI thread, and this code runs on a job
                            // thread, so the repaint is posted.
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                }
                            });
                        }

                        // MediaPlayer.create returns null when the file cannot be opened or
                        // prepared, so the next line throws and the outer catch reports
                        // PA_EVENT_Error.
                        sharedMediaPlayer_ = MediaPlayer.create(TrillianApplication.GetTrillianAppInstance(), Uri.parse(fileFullPathWorldReadableForPlaying_));

                        sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // Cleanup
                                if (null != sharedMediaPlayer_) {
                                    try {
                                        sharedMediaPlayer_.stop();
                                    } catch (Throwable t) { }

                                    try {
                                        sharedMediaPlayer_.release();
                                    } catch (Throwable t) { }

                                    sharedMediaPlayer_ = null;
                                    audioFilePlayingFillValue_ = 0;
                                    audioFilePlayingLastPositionTimestampHack_ = 0;
                                    audioFilePlayingLastPositionHack_ = 0;
                                    fileFullPathWorldReadableForPlaying_ = null;
                                }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });

                                // Listener exceptions are swallowed so they cannot escape into the
                                // MediaPlayer callback.
                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StopPlaying);
                                    }
                                } catch (Throwable t) { }
                            }   // end of part: public void onCompletion(MediaPlayer mp)
                        });     // end of declaration of part: sharedMediaPlayer_.setOnCompletionListener(new MediaPlayer.OnCompletionListener()

                        // The progress fields start at zero before start() so the first repaint
                        // shows no progress.
                        audioFilePlayingFillValue_ = 0;
                        audioFilePlayingLastPositionTimestampHack_ = 0;
                        audioFilePlayingLastPositionHack_ = 0;
                        sharedMediaPlayer_.start();

                        // StartPlaying is only sent after start() returns; if start() throws, the
                        // catch below sends PA_EVENT_Error instead.
                        try {
                            if (null != eventListener_) {
                                eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StartPlaying);
                            }
                        } catch (Throwable t) { }

                        // Force a new cycle of paint
                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            public void run() {
                                NewAudioVideoMessageFrameHelperBar.this.invalidate();
                            }
                        });
                    } catch (Throwable t) {
                        // Releases a partly set up player and clears the path, so the next toggle
                        // call for the same file starts fresh instead of resuming.
                        try {
                            if (null != sharedMediaPlayer_) {
                                sharedMediaPlayer_.release();
                            }
                        } catch (Throwable t1) { }

                        sharedMediaPlayer_ = null;
                        fileFullPathWorldReadableForPlaying_ = null;
                        try {
                            if (null != eventListener_) {
                                eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_Error);
                            }
                        } catch (Throwable t1) { }
                    }   // end of part: catch (Throwable t)
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        }

        /**
         * Does nothing when no player is loaded: no StopPlaying event and no repaint.
         */
        public final void StopAudioObject() {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {

                    try {
                        if (null != sharedMediaPlayer_) {
                            try {
                                sharedMediaPlayer_.stop();
                            } catch (Throwable t) { }
                            try {
                                sharedMediaPlayer_.release();
                            } catch (Throwable t) { }
                            sharedMediaPlayer_ = null;
                            audioFilePlayingFillValue_ = 0;
                            audioFilePlayingLastPositionTimestampHack_ = 0;
                            audioFilePlayingLastPositionHack_ = 0;
                            fileFullPathWorldReadableForPlaying_ = null;

                            try {
                                if (null != eventListener_) {
                                    eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_StopPlaying);
                                }
                            } catch (Throwable t1) { }

                            // Force a new cycle of paint
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                }
                            });
                        }
                    } catch (Throwable t) { }
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        }

        public final boolean IsPlayingAudioObject() {
            boolean result = false;
            try {
                // The field is read once into a local, so another thread clearing it after the
                // null check cannot cause a NullPointerException. isPlaying() on a released player
                // throws, and that is reported as false.
                MediaPlayer mediaPlayer = sharedMediaPlayer_;
                result = null != mediaPlayer && mediaPlayer.isPlaying();
            } catch (Throwable t) { }
            return result;
        }

        /**
         * The same path, compared ignoring case, with a loaded player toggles pause and resume.
         * Any other path replaces the current playback.
         */
        public final void PlayStopPauseAudioObjectAction(final String fileFullPathWorldReadableForPlaying) {
            JobThreads.Run("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
                public void run() {
                    // Same file already loaded: toggle pause/resume
                    if (null != sharedMediaPlayer_ && Utils.strEqualIgnoreCase(fileFullPathWorldReadableForPlaying_, fileFullPathWorldReadableForPlaying)) {
                        try {
                            if (sharedMediaPlayer_.isPlaying()) {
                                sharedMediaPlayer_.pause();
                                // Pausing clears the position fields, while resuming leaves them
                                // as they are.
                                audioFilePlayingLastPositionTimestampHack_ = 0;
                                audioFilePlayingLastPositionHack_ = 0;

                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_PausePlaying);
                                    }
                                } catch (Throwable t1) { }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });
                            } else {
                                sharedMediaPlayer_.start();

                                try {
                                    if (null != eventListener_) {
                                        eventListener_.OnPlayActionEvent(EventListener.PA_EVENT_ResumePlaying);
                                    }
                                } catch (Throwable t1) { }

                                // Force a new cycle of paint
                                ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                    public void run() {
                                        NewAudioVideoMessageFrameHelperBar.this.invalidate();
                                    }
                                });
                            }
                        } catch (Throwable t) { }
                    } else {
                        // This schedules a further job rather than playing inside this one.
                        PlayAudioOblect(fileFullPathWorldReadableForPlaying);
                    }
                }   // public void run()
            });     // JobThreads.Run(new Runnable() {
        };
		
		static
		{
			// This is computed once, when the class loads, so ResourcesStuff must already be
			// usable then.
			BUBBLE_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			int dwLeftPadding = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(11.0f) + BUBBLE_PADDING;
			int contentWidth = getMeasuredWidth() - recordAudioBar_.getWidth() - dwLeftPadding*2 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
			
			int contentHeight = getHeight();
			float radius = ResourcesStuff.GetInstance().ConvertDipToPixel(30.0f);
			MessageEntry.DrawRightBubble(canvas, BUBBLE_BACKGROUND, dwLeftPadding, 0, contentWidth, contentHeight, radius, false, this.bubblePath_, this.rectFTmp_, this.bubblePaint_, false, 0, previouslyUsed_bubbleRectWithoutArrow_);
			
			//	Draw cancel button sign if needed
			if (showCancelRecordButton_)
			{
				cancelButtonBmp.setBounds(dwLeftPadding+ BUBBLE_PADDING, BUBBLE_PADDING, dwLeftPadding+ BUBBLE_PADDING + contentHeight - 2 * BUBBLE_PADDING, contentHeight - BUBBLE_PADDING);
				cancelButtonBmp.setState(isCancelButtonHovered_ ? statePressed_ : stateDefault_);
				cancelButtonBmp.draw(canvas);
			}
			
			final int signalPercentsChange = 3;
			final int amplitudesMaxCacheSize = 200;
			final int delta = (int)ResourcesStuff.GetInstance().ConvertDipToPixel((float)signalPercentsChange);
			final int minAddCircleHeight = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);	//	when less amplitude, circle is not drawn at all 
			
			int shift = 0;
			long now = 0;
			
			//	When recording audio, add a "wave progress" trail at the end
			if (mediaRecorder_ != null)
			{
				now = System.currentTimeMillis();
				if (amplitudeVectorLastElementTimestamp_ == 0)
				{
					amplitudeVectorLastElementTimestamp_ = now;
				}
					
				// amplitudesMaxCacheSize acts here as a sampling interval in milliseconds, not a
				// count. Roughly one sample is kept every 200 ms, and the empty vector is polled
				// on every frame.
				if (now - amplitudeVectorLastElementTimestamp_ >= amplitudesMaxCacheSize || amplitudeVector_.isEmpty())
				{
					int amplitude = mediaRecorder_.getMaxAmplitude();
					int lastAmplitudePercentsRecalculated = 0;
					{	//	Convert the peak amplitude to a 0..100 level
						// Peak amplitude to a 0..100 level: dB above a 30 dB floor, with 80 dB
						// spanning the full range. For example, 32767 gives about 90 - 30 = 60 dB,
						// so 60 * 100 / 80 = 75. An amplitude of 0 gives negative infinity, which
						// the max with 0.0 turns into 0.
						double sampleLevelDb = 20 * Math.log10(amplitude / 1.0361106f) - 30;
			        	lastAmplitudePercentsRecalculated = Math.min(100, Math.max(0, (int)(Math.max(0.0, sampleLevelDb) * 100 / 80)));
			        }
					
					// A zero level is stored only once the full interval has passed. While the
					// vector is empty, a nonzero level is stored at once.
					if (now - amplitudeVectorLastElementTimestamp_ >= amplitudesMaxCacheSize || lastAmplitudePercentsRecalculated > 0)
					{
						lastMicrophoneAmplitudeInPercents_ = lastAmplitudePercentsRecalculated;
				        amplitudeVectorLastElementTimestamp_ = now;
				        amplitudeVector_.add( (Integer)lastAmplitudePercentsRecalculated);
					}
				}
				
				if (now - amplitudeVectorLastElementTimestamp_ > 0 && amplitudeVector_.size() > 0)
				{
					// This scrolls the trail left smoothly between samples. For example, 100 ms
					// after the last sample with delta = 9 px, shift = 100 * 9 / 200 = 4 px.
					shift = (int)(Math.min(amplitudesMaxCacheSize, now - amplitudeVectorLastElementTimestamp_) * delta / amplitudesMaxCacheSize);
				}
			}

			int fileProgressStrokeWidth = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
			int fileProgressY = (contentHeight - fileProgressStrokeWidth) / 2 + 0 * BUBBLE_PADDING;
			
			int progressPercents = 0;
			
			//	Draw time 
			String textToDraw = "00:00";
			
			//	Text is 5 characters - "xx:yy"
			FONT_DURATION_TEXT.getTextBounds(textToDraw, 0, 5, rectTmp_);
			float textOffsetX = BUBBLE_PADDING;
			float textOffsetY = ResourcesStuff.GetInstance().ConvertDipToPixel(0.0f); 
			// The width is reserved from "00:00", so it does not change as the digits change.
			float textWidth = (rectTmp_.right - rectTmp_.left) + (textOffsetX*2);
			float textHeight = (rectTmp_.bottom - rectTmp_.top) + (textOffsetY*2);

			if (mediaRecorder_ != null)
			{
				this.delay_ = now - recordStartTimestamp_;
				textToDraw = DateFormat.format("mm:ss", this.delay_).toString();
			}
			else
			if (sharedMediaPlayer_ != null)
			{
				try
				{
					int curPosition = 0;
					if (this.sharedMediaPlayer_ != null)
					{
						curPosition = this.sharedMediaPlayer_.getCurrentPosition();
						
						long now_ = System.currentTimeMillis();
						if (audioFilePlayingLastPositionTimestampHack_ <= 0)
						{
							audioFilePlayingLastPositionTimestampHack_ = now_;
						}
							
						if (this.sharedMediaPlayer_.isPlaying())
						{
							// While playing, the reported position never moves backwards. If it
							// has not advanced, it is extrapolated by the wall-clock time since
							// the previous frame.
							if (curPosition <= audioFilePlayingLastPositionHack_)
							{
								curPosition = audioFilePlayingLastPositionHack_;
							}
							if (curPosition == audioFilePlayingLastPositionHack_)
							{
								curPosition = (int)(curPosition + (now_ - audioFilePlayingLastPositionTimestampHack_));
							}
							
							audioFilePlayingLastPositionTimestampHack_ = now_;
							audioFilePlayingLastPositionHack_ = curPosition;
						}
					
						// A duration of 0 throws ArithmeticException here, and the catch below
						// then shows "00:00".
						progressPercents = 100 * curPosition / this.sharedMediaPlayer_.getDuration();
						progressPercents = Math.min(100, Math.max(progressPercents , 0) );
						if (this.sharedMediaPlayer_.isPlaying())
						{
							// While playing, the filled percentage only grows. When paused, the
							// last filled value is kept.
							if (progressPercents < audioFilePlayingFillValue_)
							{
								progressPercents = audioFilePlayingFillValue_;
							}
							audioFilePlayingFillValue_ = progressPercents;
						}
						else
						{
							progressPercents = audioFilePlayingFillValue_;
						}
					}
					
					// The shown time is derived from delay_, the recorded length, rather than from
					// the player. For example, delay_ = 20000 ms at 50% gives 10000 ms, shown as
					// "00:10".
					textToDraw = DateFormat.format("mm:ss", this.delay_ * progressPercents / 100).toString();
				}
				catch (Throwable e)
				{
					textToDraw = "00:00";
				}
			}
			else
			{
				textToDraw = DateFormat.format("mm:ss", this.delay_).toString();
			}
			{
				//	Draw it
				canvas.drawText(textToDraw,
						contentWidth - BUBBLE_PADDING * 1 - textWidth + textOffsetX,
						(float)fileProgressY - (textHeight/2) + textOffsetY + FONT_DURATION_TEXT.getHeight() - FONT_DURATION_TEXT.descent(), 
						FONT_DURATION_TEXT);
			}			

			// rightSide leaves room for the time text.
			int rightSide = contentWidth - (BUBBLE_PADDING*2) - (int)textWidth; 
			int startX = rightSide - shift;
			int leftSide = dwLeftPadding + BUBBLE_PADDING*3;
			if (showCancelRecordButton_)
			{
				// The waves start after the cancel button so they do not cover it.
				leftSide += BUBBLE_PADDING * 0 + (cancelButtonBmp.getBounds().right - cancelButtonBmp.getBounds().left);
			}
		
			if (mediaRecorder_ != null)
			{
		        paint_.setStyle(Paint.Style.STROKE);
		        paint_.setColor(BUBBLE_TEXT_COLOR);
		        paint_.setStrokeWidth(minAddCircleHeight);

		        // Samples are drawn newest first, from startX leftwards, one column every delta
		        // px. The loop stops before crossing leftSide.
		        for (int i = amplitudeVector_.size()-1; i >= 0; --i)
		        {
		        	if (startX < leftSide)
		        	{
		        		startX = leftSide - delta;
		        		break;
		        	}
		        	
		        	int amplitudeVectorValue = (int)amplitudeVector_.elementAt(i);

		        	// Columns are a percentage of the height inside the padding. For example, 120
		        	// px at 50% gives 60 px.
		        	int addCircleHeight = (contentHeight - 2*BUBBLE_PADDING) * amplitudeVectorValue / 100;
					if (minAddCircleHeight < addCircleHeight)
					{
						int y2 = (contentHeight - addCircleHeight) / 2 + 0 * BUBBLE_PADDING;
						canvas.drawLine(startX, y2,
										startX, y2 + addCircleHeight,  
										paint_);
					}
					
					startX -= delta;
		        }

				// startX + delta is the leftmost column reached, or leftSide after a break. A
				// centre baseline runs from there to rightSide.
				if (startX + delta < rightSide)
				{
					startX += delta;
					paint_.setStrokeWidth((float)fileProgressStrokeWidth);
					canvas.drawLine( startX, 0 + fileProgressY + fileProgressStrokeWidth/2, 
									 rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
									 paint_);
				}

				// This keeps the trail and timer animating while recording.
				if (IsRecording())
				{
					this.invalidate();
				}
			}
			else
			{
		        paint_.setStyle(Paint.Style.STROKE);
		        paint_.setColor(BUBBLE_TEXT_COLOR);
		        paint_.setStrokeWidth((float)minAddCircleHeight);

		        int contentWidth_ 		= contentWidth - leftSide - (BUBBLE_PADDING*2) - (int)textWidth; 
				
				if (this.amplitudeVector_.size() > 0)
				{
					boolean hasSomeColoredWaves = false;
					for (; startX >= leftSide; startX -= delta)
		        	{
						//	Time (counted back from the end) that this wave column stands for
						long timeFromEnd = Math.max(Math.min(this.delay_, (rightSide - startX) * this.delay_ / contentWidth_), 1L);
			        	int position = this.amplitudeVector_.size() - (int)(timeFromEnd / amplitudesMaxCacheSize);
			        	position = Math.max(Math.min(this.amplitudeVector_.size()-1, position ), 0);
			        	int amplitudeVectorValue = (int)this.amplitudeVector_.elementAt(position);
			        		
			        	int addCircleHeight = (contentHeight - 2*BUBBLE_PADDING) * amplitudeVectorValue / 100;
						if (this.sharedMediaPlayer_ != null)
						{
							// A column counts as played once the playback point has reached the
							// time it stands for.
							if (this.delay_ - timeFromEnd <= progressPercents * this.delay_ / 100)
							{
								paint_.setColor(this.BUBBLE_PLAY_PLAYED_COLOR);
							}
							else
							{
								paint_.setColor(this.BUBBLE_PLAY_UNPLAYED_COLOR);
							}
							hasSomeColoredWaves = true;
						}
						else
						{
							paint_.setColor(BUBBLE_TEXT_COLOR);
						}
						int y2 = (contentHeight - addCircleHeight) / 2 + 0 * BUBBLE_PADDING;
						canvas.drawLine(startX, y2, 
										startX, y2 + addCircleHeight, 
										paint_);
		        	}

					int progressBarCurPosition = startX + delta;
					if (progressBarCurPosition < rightSide)
					{
						// At 0% or 100% the line keeps whatever colour the last wave column set.
						if (progressPercents <= 0 || progressPercents >= 100)
						{
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							canvas.drawLine(progressBarCurPosition, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
						}
						else
						{
							paint_.setColor(this.BUBBLE_PLAY_PLAYED_COLOR);
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							int progressLineXEnd = progressBarCurPosition + (rightSide - progressBarCurPosition) * progressPercents / 100;
							canvas.drawLine(progressBarCurPosition, 0 + fileProgressY + fileProgressStrokeWidth/2,
											progressLineXEnd, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
							paint_.setColor(this.BUBBLE_PLAY_UNPLAYED_COLOR);
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							canvas.drawLine(progressLineXEnd, 0 + fileProgressY + fileProgressStrokeWidth/2,
											rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
						}
					}
					
					// The view redraws continuously only while a player exists, so the progress
					// keeps moving.
					if (hasSomeColoredWaves)
					{
						this.invalidate();
					}
				}
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// The measure specs are ignored and the size is copied from the reference views, which
			// must be set before measuring.
			int width = this.viewToTakeWidth_.getMeasuredWidth() - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			int height = this.viewToTakeHeight_.getMeasuredHeight() + 0 * ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.Global__ButtonBottomBar_Button_Top_Offset);

			setMeasuredDimension(width, height);
		}
		
		@Override
		protected  void 	onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			//	layout() below calls onLayout() again; that nested call goes straight to super
			if (this.isInLayoutCall_)
			{
				super.onLayout(changed, left, top, right, bottom);
				return;
			}
			
			// This aligns the bar's bottom with the bottom of viewToTakeWidth_, lifted above
			// barContainer_ when it is visible. The ancestor offsets are added to convert to this
			// view's parent coordinates. The loop stops at null if this parent is not an ancestor.
			int actualTop = (int)this.viewToTakeWidth_.getY() + this.viewToTakeWidth_.getHeight() - getMeasuredHeight(); 
			if (this.barContainer_ != null && this.barContainer_.getVisibility() == View.VISIBLE)
			{
				actualTop -= this.barContainer_.getMeasuredHeight();
			}
			
			View topParent = (View)getParent();
			View parent_ = (View)this.viewToTakeWidth_.getParent();
			while (parent_ != topParent)
			{
				actualTop += (int)parent_.getY();
				parent_ = (View)parent_.getParent();
				if (parent_ == null)
				{
					break;
				}
			}
			
			actualTop = (int)(actualTop - ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f));
			int actualBottom = actualTop + getMeasuredHeight();
			super.onLayout(changed, left, actualTop, right, actualBottom);
			
			// layout() moves this view to the computed top. The flag keeps the re-entrant onLayout
			// from recomputing it.
			this.isInLayoutCall_ = true;
			layout(left, actualTop, right, actualBottom);
			this.isInLayoutCall_ = false;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			// The hit area is the square from 0 to the view height on both axes.
			if (x >= 0 && y >= 0 && x <= this.getHeight() && y<= this.getHeight())
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					try
					{
						EventListener eventListener = eventListener_;
						if (eventListener != null)
						{
							// Exceptions from the listener are swallowed.
							eventListener.OnButtonCancelRecordClick();
						}
					}
					catch (Throwable ex)
					{
					}
				}
				else
				if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (!isCancelButtonHovered_)
					{	invalidate();
					}
					isCancelButtonHovered_ = true;
				}
			}
			else
			{
				if (isCancelButtonHovered_)
				{	invalidate();
				}
				
				isCancelButtonHovered_ = false;
			}
			
			// Hover is cleared at the end of every gesture, whether or not it ended inside.
			if(event.getAction() == MotionEvent.ACTION_UP ||
			   event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				isCancelButtonHovered_ = false;
			}
			
			// Always consuming keeps the rest of the gesture coming to this view.
			return true;
		}
}

    private class MentionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        MentionsListAdapter() {
            // Takes the text color from the status-message font style. If the style lacks the
            // attribute, getColor keeps the field's initial 0xff969696.
            final int[] attrs = new int[]{ android.R.attr.textColor };
            TypedArray ta = NewMessageBar.this.getContext().obtainStyledAttributes(R.style.ContactListScreen_ContactListTreeView_ContactStatusMessage_font, attrs);
            colorNickname_ = ta.getColor(0, colorNickname_);
            // The TypedArray must be recycled after use.
            ta.recycle();

            //add mention @all option on first position
            nicknameEntryAllMention_ = new NicknameEntry();
            String allDisplayName = ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Mention_All_DisplayName);
            // The @all row is backed by a made-up "online" contact so the shared contact-row
            // inflater has an entry to draw.
            nicknameEntryAllMention_.ce = new ContactList.Contact("", "all", "default", "All", null, null, "online", null, null);
            nicknameEntryAllMention_.displayName = allDisplayName;
            nicknameEntryAllMention_.displayNameLowercased = allDisplayName.toLowerCase();
            nicknameEntryAllMention_.mention = "@all";
            // Clicking a row inserts mentionLowercased, so this must hold the exact text to
            // insert.
            nicknameEntryAllMention_.mentionLowercased = "@all";
            nicknameEntryAllMention_.mentionInUI = "@all";
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class NicknameEntry {
            ContactList.Contact ce;
            MessageWindows.MessageWindow.Nickname nickname;
            String displayName;
            String displayNameLowercased;
            String mention;
            String mentionLowercased;
            String mentionInUI;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The holder starts without a contact. onBindViewHolder fills it and records the
            // adapter position the click handler reads.
            final ContactListTreeHelper.ContactRowHolder holder = (ContactListTreeHelper.ContactRowHolder)ContactListTreeHelper.createContactRow(
                    null,
                    false, null, parent, 0).getTag();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // holder.position comes from the last bind. If nicknames_ was swapped
                        // since then, the lookup can go out of range, and the catch below drops
                        // that click.
                        NicknameEntry v = nicknames_.elementAt(holder.position);
                        // The trailing space ends the mention token so typing carries on after it.
                        String s = v.mentionLowercased + " ";
                        FinilizeMentionInput(s);

                        mentionsListAdapter_.Hide();
                        SetTopButtonsBarExpanded(false);
                    } catch (Throwable ignore) { }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View convertView = holder.itemView;
            ViewGroup parent = (ViewGroup)holder.itemView.getParent();

            NicknameEntry nickname = nicknames_.elementAt(position);
            int flags;
            // The @all row differs from member rows only in the lowest flag bit.
            if (nickname == nicknameEntryAllMention_) {
                flags = 2064;
            }
            else {
                flags = 2065;
            }
            final ContactListTreeHelper.ContactRowHolder h = (ContactListTreeHelper.ContactRowHolder)ContactListTreeHelper.bindContactRow(
                    nickname.ce,
                    nickname.ce, nickname.displayName,
                    false, convertView, parent, flags, null).getTag();

            h.position = position;

            //displayName
            String sDisplayName ="";
            // toHexString of an opaque ARGB color gives 8 digits. Dropping the first two removes
            // the alpha, leaving RRGGBB for the font tag, e.g. 0xff969696 -> "ff969696" ->
            // "969696".
            String sDisplayNameAccent1 = Integer.toHexString(ResourcesStuff.GetInstance().GetThemeAccentColor());
            if(sDisplayNameAccent1.length() >= 8) {
                sDisplayNameAccent1 = sDisplayNameAccent1.substring(2);
            }
            String sDisplayNameAccent2 = Integer.toHexString(colorNickname_);
            if(sDisplayNameAccent2.length() >=8 ) {
                sDisplayNameAccent2 = sDisplayNameAccent2.substring(2);
            }

            // Highlights the first match of the search text in the accent color. The name's other
            // parts stay plain, and the mention's other parts use the nickname color.
            if(searchText_ != null && searchText_.length() > 0) {
                String itemSearchStringLowerCase = nickname.displayNameLowercased;
                String itemSearchString = nickname.displayName;
                if(itemSearchStringLowerCase != null) {
                    // Match indices come from the lowercased copy but are applied to the original
                    // name. If lowercasing changed the length, the indices would not line up, so
                    // the name is shown without a highlight.
                    if(itemSearchStringLowerCase.length() == itemSearchString.length()) {
                        // searchText_ is already lowercased by RebuildListFromBackgroundThread, so
                        // this match ignores case.
                        int iFindSearchTXt = itemSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sDisplayName += Utils.ConvertToXML(itemSearchString.substring(0, iFindSearchTXt));
                            }
                            sDisplayName += "<font color=#" + sDisplayNameAccent1 + ">";
                            sDisplayName += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sDisplayName += "</font>";
                            if (iFindSearchTXt + searchText_.length() < itemSearchString.length()) {
                                sDisplayName += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sDisplayName += Utils.ConvertToXML(itemSearchString);
                        }
                    }
                    else {
                        sDisplayName += Utils.ConvertToXML(itemSearchString);
                    }
                }
                sDisplayName += " ";

                //mention string
                String mentionSearchStringLowerCase = nickname.mentionInUI;
                String mentionSearchString = nickname.mentionInUI;
                if(mentionSearchStringLowerCase != null) {
                    int iFindSearchTXt = mentionSearchStringLowerCase.indexOf(searchText_);
                    if(iFindSearchTXt >= 0) {
                        if(iFindSearchTXt > 0) {
                            sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                            sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(0, iFindSearchTXt)) + "</font>";
                        }
                        sDisplayName += "<font color=#" + sDisplayNameAccent1 + ">";
                        sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length())) + "</font>";
                        if(iFindSearchTXt + searchText_.length() < mentionSearchString.length())
                        {
                            sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                            sDisplayName += Utils.ConvertToXML(mentionSearchString.substring(iFindSearchTXt + searchText_.length())) + "</font>";
                        }
                    }
                    else {
                        sDisplayName += "<font color=#" + sDisplayNameAccent2 + ">";
                        sDisplayName += Utils.ConvertToXML(mentionSearchString) + "</font>";
                    }
                }
            }
            else {
                // With no search text, the name is shown followed by the mention in the nickname
                // color.
                sDisplayName += Utils.ConvertToXML(nickname.displayName) + "<font color=#" + sDisplayNameAccent2 + "> " + Utils.ConvertToXML(nickname.mentionInUI) + "</font>";
            }

            h.nameView.setText(Html.fromHtml(sDisplayName));

        }

        @Override
        public int getItemCount() {
            return nicknames_.size();
        }

        /**
         * Rebuilds the full candidate list off the UI thread. Only group chats get candidates. The
         * chat's member list is used when it has entries; otherwise the window's nickname list is
         * used. Bots are skipped either way.
         */
        public void UpdateNicknamesFromBackgroundThread() {
            if (wnd_ == null)
                return;

            if (wnd_.GetRemoteContact().isGroupChat() == false)
                return;

            if (wnd_.GetRemoteContact().getMemberCount() > 0) {
                Vector<String> lst = wnd_.GetRemoteContact().getMemberNames();
                nicknamesAll_ = new Vector<>();
                for (String member : lst) {
                    if (MessageWindows.GetInstance().IsTrillianBotChatContact(member, wnd_.GetRemoteContact().getGroup()))
                        continue;
                    NicknameEntry ne = new NicknameEntry();
                    ne.nickname = null;
                    // A member missing from our contact list gets a synthetic offline entry so the
                    // row can still render.
                    ne.ce = ContactList.getInstance().lookupContact(wnd_.GetRemoteContact().getService(), wnd_.GetRemoteContact().getGroup(), member);
                    if(ne.ce == null) {
                        ne.ce = new ContactList.Contact(wnd_.GetRemoteContact().getGroup(), member, "default", ne.displayName, null, null, "offline", null);
                    }
                    ne.displayName = ne.ce.getDisplayText();
                    ne.displayNameLowercased = ne.displayName.toLowerCase();

                    String mentionTMP = member;
                    // Members in the same domain as the account are mentioned by the username part
                    // alone. Everyone else is mentioned by the full member name.
                    if(Utils.IsDomainUsersWithTheSameDomain(member, TrillianAPI.GetInstance().GetAstraAccountName())) {
                        mentionTMP = Utils.GetUsernamePartFromEmailName(member);
                    }
                    ne.mention = "@" + mentionTMP;
                    ne.mentionLowercased = ne.mention.toLowerCase();
                    ne.mentionInUI = ne.mentionLowercased;

                    // Inserting in order keeps nicknamesAll_ sorted by display name, ignoring
                    // case.
                    Utils.SortUtils.AddInAscent(nicknamesAll_, new Comparator<NicknameEntry>() {
                        @Override
                        public int compare(NicknameEntry o1, NicknameEntry o2) {
                            return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                        }
                    }, ne);

                }
            }
            else {
                Vector<MessageWindows.MessageWindow.Nickname> lst = wnd_.GetNicknameList();
                nicknamesAll_ = new Vector<>();
                for (MessageWindows.MessageWindow.Nickname n : lst) {
                    if (n.bot) {
                        // bot
                        continue;
                    }
                    NicknameEntry ne = new NicknameEntry();
                    ne.nickname = n;
                    ne.ce = wnd_.GetContactFromOurListForNickname(n.name);
                    ne.displayName = n.GetNicknameBestDisplayName();
                    ne.displayNameLowercased = ne.displayName.toLowerCase();

                    ne.mention = "@" + n.mention;
                    ne.mentionLowercased = ne.mention.toLowerCase();
                    ne.mentionInUI = ne.mentionLowercased;

                    if(ne.ce == null) {
                        ne.ce = new ContactList.Contact(wnd_.GetRemoteContact().getGroup(), n.name, "default", ne.displayName, null, null, "offline", null);
                    }

                    Utils.SortUtils.AddInAscent(nicknamesAll_, new Comparator<NicknameEntry>() {
                        @Override
                        public int compare(NicknameEntry o1, NicknameEntry o2) {
                            return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                        }
                    }, ne);

                }
            }

            // @all is added only when real members exist. An empty chat therefore keeps an empty
            // list, and Show() will refuse to open it.
            if(!nicknamesAll_.isEmpty()) {
                nicknamesAll_.insertElementAt(nicknameEntryAllMention_, 0);
            }

            // Reapplies the current filter to the fresh data.
            RebuildListFromBackgroundThread(searchText_);
        }

        private Vector<NicknameEntry> BuildListStatic(Vector<NicknameEntry> nicknamesAll0, String filter) {
            if(filter == null)
            {
                return (Vector<NicknameEntry>)nicknamesAll0.clone();
            }
            Vector<NicknameEntry> nicknames = new Vector<>();

            for(final NicknameEntry n : nicknamesAll0) {
                if(!n.displayNameLowercased.contains(filter) && !n.mentionLowercased.contains(filter)) {
                    continue;
                }
                // @all is never matched by the filter. It is put back at the top only when at
                // least one member matched.
                if(n == nicknameEntryAllMention_) {
                    continue;
                }

                Utils.SortUtils.AddInAscent(nicknames, new Comparator<NicknameEntry>() {
                    @Override
                    public int compare(NicknameEntry o1, NicknameEntry o2) {
                        return Utils.compareToIgnoreCase(o1.displayName, o2.displayName);
                    }
                }, n);

            }

            if(!nicknames.isEmpty()) {
                nicknames.insertElementAt(nicknameEntryAllMention_, 0);
            }
            return nicknames;
        }

        /**
         * Builds the filtered list on the calling thread. The UI thread then swaps in the result
         * and notifies in the same runnable, so nicknames_ only changes on the UI thread.
         * searchText_ is updated first, so a bind that runs before the swap already highlights
         * with the new text.
         */
        public void RebuildListFromBackgroundThread(String filter) {
            if(filter != null)
            {
                filter = filter.toLowerCase();
            }
            final Vector<NicknameEntry> nicknames = BuildListStatic(nicknamesAll_, filter);

            searchText_ = filter;

            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    MentionsListAdapter.this.nicknames_ = nicknames;
                    MentionsListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public boolean IsDisplayed() {
            return isDisplayed_;
        }

        /**
         * Opens only when there is something to show. It closes the service list so the two never
         * overlap.
         */
        public void Show() {
            if (!isDisplayed_ && !nicknames_.isEmpty()) {
                isDisplayed_ = (true);
                NewMessageBar.this.buttonMention_.setSelected(true);
                NewMessageBar.this.mentionsList_.ShowAnim();

                if(NewMessageBar.this.trillianBotServiceListAdapter_.IsDisplayed()) {
                    NewMessageBar.this.trillianBotServiceListAdapter_.Hide();
                }
            }
        }

        /**
         * Returns true only if the list was open and is now hidden.
         */
        public boolean Hide() {
            if (isDisplayed_) {
                isDisplayed_ = (false);
                NewMessageBar.this.buttonMention_.setSelected(false);
                NewMessageBar.this.mentionsList_.HideAnim();
                return (true);
            } else {
                return (false);
            }
        }

        private Vector<NicknameEntry> nicknamesAll_ = new Vector<>();
        private Vector<NicknameEntry> nicknames_ = new Vector<>();
        private String searchText_ = null;
        private boolean isDisplayed_ = false;
        private int colorNickname_ = 0xff969696;
        private NicknameEntry nicknameEntryAllMention_;
    }

    /**
     * Bot service commands, matched on their example text and description.
     */
    private class TrillianBotServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        TrillianBotServiceListAdapter() {
            final int[] attrs = new int[]{ android.R.attr.textColor };
            TypedArray ta = NewMessageBar.this.getContext().obtainStyledAttributes(R.style.ContactListScreen_ContactListTreeView_ContactStatusMessage_font, attrs);
            colorName_ = ta.getColor(0, colorName_);
            ta.recycle();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class ServiceEntry {
            ContactList.Contact ce;
            MessageWindows.TrillianBotService service;
            String exampleLowercased;
            String descriptionLowercased;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ContactListTreeHelper.ContactRowHolder holder = (ContactListTreeHelper.ContactRowHolder)ContactListTreeHelper.createContactRow(
                    null,
                    false, null, parent, 0).getTag();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A click inserts the service's command, not its example text.
                        ServiceEntry v = services_.elementAt(holder.position);
                        FinilizeTrillianBotServiceListInput(v.service.command);

                        trillianBotServiceListAdapter_.Hide();
                        SetTopButtonsBarExpanded(false);
                    } catch (Throwable ignore) { }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View convertView = holder.itemView;
            ViewGroup parent = (ViewGroup)holder.itemView.getParent();

            ServiceEntry service = services_.elementAt(position);
            final ContactListTreeHelper.ContactRowHolder h = (ContactListTreeHelper.ContactRowHolder)ContactListTreeHelper.bindContactRow(
                    service.ce,
                    service.ce, service.service.example,
                    false, convertView, parent,
                    16,
                    null).getTag();

            h.position = position;

            //example
            String sExample ="";
            String sDisplayNameAccent1 = Integer.toHexString(ResourcesStuff.GetInstance().GetThemeAccentColor());
            if(sDisplayNameAccent1.length() >= 8) {
                sDisplayNameAccent1 = sDisplayNameAccent1.substring(2);
            }
            String sDisplayNameAccent2 = Integer.toHexString(colorName_);
            if(sDisplayNameAccent2.length() >=8 ) {
                sDisplayNameAccent2.substring(2);
            }

            if(searchText_ != null && searchText_.length() > 0) {
                String itemSearchStringLowerCase = service.exampleLowercased;
                String itemSearchString = service.service.example;
                if(itemSearchStringLowerCase != null) {
                    if(itemSearchStringLowerCase.length() == itemSearchString.length()) {
                        int iFindSearchTXt = itemSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sExample += Utils.ConvertToXML(itemSearchString.substring(0, iFindSearchTXt));
                            }
                            sExample += "<font color=#" + sDisplayNameAccent1 + ">";
                            sExample += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sExample += "</font>";
                            if (iFindSearchTXt + searchText_.length() < itemSearchString.length()) {
                                sExample += Utils.ConvertToXML(itemSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sExample += Utils.ConvertToXML(itemSearchString);
                        }
                    }
                    else {
                        sExample += Utils.ConvertToXML(itemSearchString);
                    }
                }
                // The example and the description get their highlights separately, each on its own
                // line of the row.
                h.nameView.setText(Html.fromHtml(sExample));

                //description
                String sDescription ="";
                String descriptionSearchStringLowerCase = service.descriptionLowercased;
                String descriptionSearchString = service.service.description;
                if(descriptionSearchStringLowerCase != null) {
                    if(descriptionSearchStringLowerCase.length() == descriptionSearchString.length()) {
                        int iFindSearchTXt = descriptionSearchStringLowerCase.indexOf(searchText_);
                        if(iFindSearchTXt >= 0) {
                            if(iFindSearchTXt > 0) {
                                sDescription += Utils.ConvertToXML(descriptionSearchString.substring(0, iFindSearchTXt));
                            }
                            sDescription += "<font color=#" + sDisplayNameAccent1 + ">";
                            sDescription += Utils.ConvertToXML(descriptionSearchString.substring(iFindSearchTXt, iFindSearchTXt + searchText_.length()));
                            sDescription += "</font>";
                            if (iFindSearchTXt + searchText_.length() < descriptionSearchString.length()) {
                                sDescription += Utils.ConvertToXML(descriptionSearchString.substring(iFindSearchTXt + searchText_.length()));
                            }
                        }
                        else {
                            sDescription += Utils.ConvertToXML(descriptionSearchString);
                        }
                    }
                    else {
                        sDescription += Utils.ConvertToXML(descriptionSearchString);
                    }
                }
                h.detailTextView.setText(Html.fromHtml(sDescription));
            }
            else {
                // With no search text, both lines are set as plain text, not HTML.
                h.nameView.setText(service.service.example);
                h.detailTextView.setText(service.service.description);
            }
        }

        @Override
        public int getItemCount() {
            return services_.size();
        }

        /**
         * Like the mention list, this builds on a background thread and returns early while no
         * window is attached. Lowercased copies stay null when the source text is null.
         */
        public void UpdateTrillianBotServiceListFromBackgroundThread() {
            if (wnd_ == null)
                return;

            Vector<MessageWindows.TrillianBotService> lst = MessageWindows.GetInstance().GetTrillianBotServiceList();
            servicesAll_ = new Vector<>();
            for (MessageWindows.TrillianBotService s : lst) {
                ServiceEntry ne = new ServiceEntry();
                ne.service = s;
                ne.exampleLowercased = ne.service.example;
                ne.exampleLowercased = ne.exampleLowercased != null ? ne.exampleLowercased.toLowerCase() : ne.exampleLowercased;

                ne.descriptionLowercased = ne.service.description;
                ne.descriptionLowercased = ne.descriptionLowercased != null ? ne.descriptionLowercased.toLowerCase() : ne.descriptionLowercased;

                // A new ServiceEntry always has a null ce, so every service gets a synthetic
                // entry. Its status carries the description, which becomes the row's second line.
                if(ne.ce == null) {
                    ne.ce = new ContactList.Contact("ASTRA", ne.service.example, "default", ne.service.example, null, null, "offline", null);
                    ne.ce.setStatus("offline", ne.service.description);
                }

                Utils.SortUtils.AddInAscent(servicesAll_, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        return Utils.compareToIgnoreCase(o1.exampleLowercased, o2.exampleLowercased);
                    }
                }, ne);
            }

            RebuildListFromBackgroundThread(searchText_);
        }

        private Vector<ServiceEntry> BuildListStatic(Vector<ServiceEntry> servicesAll0, String filter) {
            if(filter == null)
            {
                return (Vector<ServiceEntry>)servicesAll0.clone();
            }
            Vector<ServiceEntry> services = new Vector<>();

            for(final ServiceEntry n : servicesAll0) {
                // strContains is used here because either lowercased field may be null.
                if(!Utils.strContains(n.exampleLowercased, filter) && !Utils.strContains(n.descriptionLowercased, filter)) {
                    continue;
                }

                Utils.SortUtils.AddInAscent(services, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        return Utils.compareToIgnoreCase(o1.exampleLowercased, o2.exampleLowercased);
                    }
                }, n);

            }

            return services;
        }

        /**
         * The filter is cut at the first space so only the command word is matched, and arguments
         * typed after it do not empty the list. For example, "abc def" becomes "abc".
         */
        public void RebuildListFromBackgroundThread(String filter) {
            if(filter != null)
            {
                filter = filter.toLowerCase();
            }

            if(filter != null && filter.contains(" ")) {
                filter = filter.substring(0, filter.indexOf(" "));
            }

            final Vector<ServiceEntry> services = BuildListStatic(servicesAll_, filter);

            searchText_ = filter;

            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    services_ = services;
                    TrillianBotServiceListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public boolean IsDisplayed() {
            return isDisplayed_;
        }

        public void Show() {
            // Opens whenever any service exists, even if the current filter matches none. It
            // closes the mention list so only one list is open.
            if (!isDisplayed_ && !servicesAll_.isEmpty()) {
                isDisplayed_ = (true);
                NewMessageBar.this.buttonTrillianBotServiceList_.setSelected(true);
                NewMessageBar.this.trillianBotServiceList_.ShowAnim();

                if(NewMessageBar.this.mentionsListAdapter_.IsDisplayed()) {
                    NewMessageBar.this.mentionsListAdapter_.Hide();
                }

            }
        }

        public boolean Hide() {
            if (isDisplayed_) {
                isDisplayed_ = (false);
                NewMessageBar.this.buttonTrillianBotServiceList_.setSelected(false);
                NewMessageBar.this.trillianBotServiceList_.HideAnim();
                return (true);
            } else {
                return (false);
            }
        }

        private Vector<ServiceEntry> servicesAll_ = new Vector<>();
        private Vector<ServiceEntry> services_ = new Vector<>();
        private String searchText_ = null;
        private boolean isDisplayed_ = false;
        private int colorName_ = 0xff969696;
    }

    /** Defines the main bar's container */
    public static class BarContainer extends FrameLayout
    {
        public BarContainer(Context context)
        {
            super(context);
        }

        public BarContainer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public BarContainer(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

        public void Init(NewMessageBar newMessageBar)
        {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        /**
         * Does not use the parameter: whenever any bar content is displayed, a focused message
         * edit loses focus, whether the keyboard is going up or down.
         */
        private void OnSoftKeyboardShowChanged(boolean showhow)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (IsDisplayed(activeBarContent_) &&
                newMessageBar.newMessage_.isFocused() )
            {
                // While the bar content is displayed the message edit should not keep the focus.
                newMessageBar.newMessage_.clearFocus();
            }
        }

        /**
         * Completes a transition left pending by Show or Hide once the layout reflects the new
         * keyboard state. showhow false means the keyboard went down, true means it came up. A
         * call matching neither pending flag does nothing.
         */
        private void OnSoftKeyboardShowChangedInternal(boolean showhow)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            // Keyboard is down after Show: the space it freed now goes to the bar at its default
            // height. Expanded state is not restored here.
            if (isWaitingForLayoutUpdateAfterKeyboardDownToShow_ &&
                !showhow )
            {
                isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;
                ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                // Show set the container height to 0; the content becomes visible only now so it
                // never draws in a zero-height container.
                newMessageBar.barContainer_.setAlpha(1);

                newMessageBar.barContainer_.getLayoutParams().height = newMessageBar.GetBarContainerDefaultHeight();
                newMessageBar.barContainer_.requestLayout();
                newMessageBar.barContainerPadding_.getLayoutParams().height = newMessageBar.GetBarContainerDefaultHeight();
                newMessageBar.barContainerPadding_.requestLayout();

                if (activeBarContent_ != null)
                    activeBarContent_.setVisibility(View.VISIBLE);
            }
            else
            if (isWaitingForLayoutUpdateAfterKeyboardUpToHide_ &&
                showhow )
            {
                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;
                ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                newMessageBar.barBlackOverlay_.setAlpha(0);

                newMessageBar.barContainerHeaderCloseButton_.getLayoutParams().width = 0;
                newMessageBar.barContainerHeaderCloseButton_.getLayoutParams().height = 0;
                newMessageBar.barContainerHeaderCloseButton_.requestLayout();

                newMessageBar.barContainer_.getLayoutParams().height = 0;
                newMessageBar.barContainer_.requestLayout();
                newMessageBar.barContainer_.setAlpha(0);
                newMessageBar.barContainerPadding_.getLayoutParams().height = 0;
                newMessageBar.barContainerPadding_.requestLayout();

                if (activeBarContent_ != null)
                {
                    activeBarContent_.setVisibility(View.GONE);
                    activeBarContent_ = null;
                }

                // The hide callback runs once and is then dropped, so a later fallback or layout
                // pass cannot run it again.
                if (runOnHide_ != null)
                {
                    runOnHide_.run();
                    runOnHide_ = null;
                }
            }
        }

        private boolean isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;

        /**
         * Passing null asks whether any content is displayed; passing a view asks whether that
         * exact view is the active content.
         */
        private boolean IsDisplayed(View anybarContent)
        {
            return isDisplayed_ &&
                   (   (activeBarContent_ == anybarContent)
                    || (anybarContent == null));
        }

        private boolean IsDisplayedInExpandedState(View anybarContent)
        {
            return
                IsDisplayed(anybarContent) &&
                isDisplayedExpanded_;
        }

        private View GetActiveBarContent()
        {
            return activeBarContent_;
        }

        private View activeBarContent_ = null;

        private boolean isDisplayed_ = false;
        private boolean isDisplayedExpanded_ = false;

        private Vector<SpringAnimation> currentAnimations_ = new Vector<SpringAnimation>();

        private boolean wasKeyboardPreviouslyUp_ = false;

        /**
         * Repeating Show with the content already displayed does nothing. Switching from one
         * content to another hides the previous view without animating it out. When the keyboard
         * is up, the bar first collapses to zero height and waits for the keyboard to go down.
         * Otherwise it animates in at default height.
         */
        private void Show(View barContent)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (isDisplayed_ &&
                activeBarContent_ == barContent)
                return;

            isDisplayed_ = true;

            if ((activeBarContent_ != null) &&
                (barContent != null))
                activeBarContent_.setVisibility(View.GONE);

            activeBarContent_ = barContent;

            if (newMessageBar.isSoftKeyboardShown_)
            {
                // Remembered so Hide can bring the keyboard back when the bar closes.
                wasKeyboardPreviouslyUp_ = true;
                isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = true;

                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                if (newMessageBar.newMessage_.isFocused())
                    newMessageBar.newMessage_.clearFocus();

                Utils.HideVirtualKeyboard(newMessageBar.newMessage_);

                newMessageBar.barContainer_.getLayoutParams().height = 0;
                newMessageBar.barContainer_.requestLayout();

                newMessageBar.barContainerPadding_.getLayoutParams().height = 0;
                newMessageBar.barContainerPadding_.requestLayout();
            }
            else
            {
                wasKeyboardPreviouslyUp_ = false;

                ShowAnim(false);
            }
        }

        private long isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = 0;

        /**
         * A non-zero timestamp marks a pending wait; Reset sets it to 0. If the layout update
         * arrives within 250 ms, the posted runnable finds 0 and does nothing. Otherwise it
         * completes the pending hide, show or expand itself, checked in that order.
         */
        private void RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown()
        {
            isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = System.currentTimeMillis();
            // Fallback in case the expected layout update after the keyboard change never arrives
            ActivityQueue.GetInstance().postDelayed(250, new Runnable()
            {
                @Override
                public void run()
                {
                    if (isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ <= 0)
                        return;

                    ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                    if (isWaitingForLayoutUpdateAfterKeyboardUpToHide_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;

                        // Unlike the layout path, the fallback runs the hide callback before the
                        // hide animation starts, not after an instant collapse.
                        if (runOnHide_ != null)
                        {
                            runOnHide_.run();
                            runOnHide_ = null;
                        }

                        HideAnim();
                    }
                    else
                    if (isWaitingForLayoutUpdateAfterKeyboardDownToShow_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;

                        ShowAnim();
                    }
                    else
                    if (isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ ||
                        isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
                        isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;

                        // Expansion always animates here.
                        ShowAnim(true, true);
                    }
                }
            });
        }

        private void ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown()
        {
            isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = 0;
        }

        private Runnable runOnHide_ = null;
        /**
         * Hiding an already hidden bar is ignored, and its callback is not stored or run. The
         * callback runs once: either right away before HideAnim, or when the keyboard-up layout
         * update or the 250 ms fallback arrives.
         */
        private void Hide(Runnable runOnHide)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (!isDisplayed_)
                return;

            isDisplayed_ = false;
            isDisplayedExpanded_ = false;

            // Any expand that is still waiting on the keyboard is dropped so it cannot reopen the
            // bar after this hide.
            newMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
            newMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;
            newMessageBar.barContainer_.ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

            runOnHide_ = runOnHide;

            // Read before the branch below; the branch depends on whether the keyboard is already
            // visible.
            boolean keyboardIsDisplayed = Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(newMessageBar.activityRootGroup_);

            if (wasKeyboardPreviouslyUp_ &&
                !keyboardIsDisplayed )
            {
                // The keyboard was up before the bar was shown: bring it back
                // and finish hiding after the next layout update.
                wasKeyboardPreviouslyUp_ = false;

                Utils.ShowHideVirtualKeyboardForUiThread(true, newMessageBar.newMessage_);

                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = true;
                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
            }
            else
            if (newMessageBar.newMessage_.isFocused() &&
                !keyboardIsDisplayed )
            {
                // The focused message edit may bring the keyboard up; finish hiding after the next layout update.
                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = true;
                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
            }
            else
            {
                if (runOnHide_ != null)
                {
                    runOnHide_.run();
                    runOnHide_ = null;
                }

                HideAnim();
            }
        }

        private void ShowAnim()
        {
            ShowAnim(isDisplayedExpanded_);
        }

        private void ShowAnim(boolean displayInFullHeight)
        {
            ShowAnim(displayInFullHeight, true);
        }

        /**
         * Returns without effect unless content is active and the bar is marked displayed. Heights
         * start from the current size, so a spring that replaces a running one continues from
         * where the bar is. Expanded: container goes to the expanded height, the overlay fades in,
         * and the close button grows to the plus button's size. Default: container goes to the
         * default height, the overlay fades out, and the close button shrinks to 0.
         */
        private void ShowAnim(final boolean isDisplayedExpanded_param, boolean isAnimated)
        {
            final NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            final View barContent = activeBarContent_;
            if (barContent == null)
                return;

            if (!isDisplayed_)
                return;

            // Stored before animating so a later ShowAnim() without arguments keeps the same
            // expanded state.
            this.isDisplayedExpanded_ = isDisplayedExpanded_param;

            barContent.setVisibility(View.VISIBLE);

            Vector<SpringAnimation> currentAnimations = new Vector<SpringAnimation>();

            float barContainerHeightStart = _this.barContainer_.getHeight();
            final float barContainerPaddingHeightFinal = _this.GetBarContainerDefaultHeight();

            float barContainerHeaderCloseButtonHeightStart = _this.barContainerHeaderCloseButton_.getMeasuredHeight();
            float barContainerHeaderCloseButtonHeightFinal;

            float barContainerHeightFinal;
            if (isDisplayedExpanded_param)
            {
                barContainerHeightFinal = _this.GetBarContainerExpandedHeight();
                barContainerHeaderCloseButtonHeightFinal = _this.buttonPlus_.getMeasuredHeight();
            }
            else
            {
                barContainerHeightFinal = _this.GetBarContainerDefaultHeight();
                barContainerHeaderCloseButtonHeightFinal = 0;
            }

            // Without animation, every final value is written directly and layout is requested
            // once.
            if (isAnimated == false)
            {
                _this.barContainer_.setAlpha(1);
                _this.barBlackOverlay_.setAlpha(isDisplayedExpanded_param ? 1 : 0);

                _this.barContainer_.getLayoutParams().height = (int)barContainerHeightFinal;
                _this.barContainer_.requestLayout();
                _this.barContainerPadding_.getLayoutParams().height = (int)barContainerPaddingHeightFinal;
                _this.barContainerPadding_.requestLayout();

                ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                lp.height = (int)barContainerHeaderCloseButtonHeightFinal;
                lp.width = lp.height;
                _this.barContainerHeaderCloseButton_.requestLayout();

                return;
            }

            {
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.ALPHA, 1);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            if (isDisplayedExpanded_param)
            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 1);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }
            else
            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                // TRANSLATION_Z only drives the spring; the value is applied as height in the listener
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.TRANSLATION_Z, barContainerHeightFinal);
                anim.setStartValue(barContainerHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                currentAnimations.add(anim);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        _this.barContainer_.getLayoutParams().height = (int)value;
                        _this.barContainer_.requestLayout();
                        // Padding never grows past the default height. Example: default 300,
                        // expanded 800, value 500 gives padding 300 and container 500.
                        _this.barContainerPadding_.getLayoutParams().height = (int)Math.min(value, barContainerPaddingHeightFinal);
                        _this.barContainerPadding_.requestLayout();
                    }
                });
            }

            {
                // Close button height animates from 0 and its width is set to the same value, so
                // it stays square.
                SpringAnimation anim = new SpringAnimation(_this.barContainerHeaderCloseButton_, DynamicAnimation.TRANSLATION_Z, barContainerHeaderCloseButtonHeightFinal);
                anim.setStartValue(barContainerHeaderCloseButtonHeightStart);
                anim.setMinValue(0);
                currentAnimations.add(anim);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                        lp.height = (int)value;
                        lp.width = lp.height;
                        _this.barContainerHeaderCloseButton_.requestLayout();
                    }
                });
            }

            for (SpringAnimation anim : currentAnimations)
            {
                anim.start();
            }
        }

        /**
         * Animates the bar out regardless of isDisplayed_. Container and padding shrink together
         * to 0 with a slight bounce, which setMinValue(0) keeps from going negative.
         */
        private void HideAnim()
        {
            final NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            Vector<SpringAnimation> currentAnimations = new Vector<SpringAnimation>();

            {
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                float barContainerHeightStart = _this.barContainer_.getHeight();
                // As in ShowAnim, the TRANSLATION_Z spring only carries the value; the listener
                // applies it as a height. The library also writes the value to the view's
                // translationZ.
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.TRANSLATION_Z, 0);
                anim.setStartValue(barContainerHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
                currentAnimations.add(anim);

                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        int barContainerHeight = (int)value;

                        _this.barContainer_.getLayoutParams().height = barContainerHeight;
                        _this.barContainer_.requestLayout();
                        _this.barContainerPadding_.getLayoutParams().height = barContainerHeight;
                        _this.barContainerPadding_.requestLayout();
                    }
                });

                // The active content is released only when the height spring ends. The canceled
                // flag is ignored, so a cancelled hide also clears it.
                anim.addEndListener(new DynamicAnimation.OnAnimationEndListener()
                {
                    @Override
                    public void onAnimationEnd(
                        DynamicAnimation animation,
                        boolean canceled,
                        float value,
                        float velocity)
                    {
                        if (activeBarContent_ != null)
                            activeBarContent_.setVisibility(View.GONE);
                        activeBarContent_ = null;
                    }
                });
            }

            {
                float barContainerHeaderCloseButtonHeightStart = _this.barContainerHeaderCloseButton_.getMeasuredHeight();

                SpringAnimation anim = new SpringAnimation(_this.barContainerHeaderCloseButton_,
                    DynamicAnimation.TRANSLATION_Z, 0);
                anim.setStartValue(barContainerHeaderCloseButtonHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                currentAnimations.add(anim);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                        lp.height = (int)value;
                        lp.width = lp.height;
                        _this.barContainerHeaderCloseButton_.requestLayout();
                    }
                });
            }

            for (SpringAnimation anim : currentAnimations)
            {
                anim.start();
            }
        }

        /**
         * y is a pixel delta added to the current container height. The result is clamped to the
         * default height from below and to the expanded height from above; if expanded is smaller,
         * expanded wins. Overlay alpha follows the position between the two heights. Example:
         * default 200, expanded 600, height 400 gives alpha 0.5.
         */
        private void OnDragging(int y)
        {
            NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            ViewGroup.LayoutParams lp = _this.barContainer_.getLayoutParams();

            {
                lp.height += y;
                lp.height = Math.max(lp.height, _this.GetBarContainerDefaultHeight());
                lp.height = Math.min(lp.height, _this.GetBarContainerExpandedHeight());

                if (_this.GetBarContainerExpandedHeight() > 0)
                {
                    float alpha = Math.max(0,
                        Math.min(1, ((float)lp.height - (float)_this.GetBarContainerDefaultHeight()) / ((float)_this.GetBarContainerExpandedHeight() - (float)_this.GetBarContainerDefaultHeight()))
                    );

                    _this.barBlackOverlay_.setAlpha(alpha);
                }
            }

            _this.barContainer_.requestLayout();
        }
    }

    /**
     * Holds the RecyclerView only weakly, and only while attached, so the adapter keeps no
     * detached view alive.
     */
    private class GifsBarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private WeakReference<RecyclerView> recyclerViewWR_;

        GifsBarListAdapter()
        {
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
            recyclerViewWR_ = new WeakReference<RecyclerView>(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView)
        {
            super.onDetachedFromRecyclerView(recyclerView);
            if (recyclerViewWR_ != null)
            {
                recyclerViewWR_.clear();
                recyclerViewWR_ = null;
            }
        }

        private class Item
        {
            /**
             * Ids are always positive. The counter starts at 1 and is incremented before use, so
             * the first id is 2. If it overflows to a negative value it restarts at 1, and it
             * never yields 0 or the -1 used by ViewHolderExt.
             */
            public Item()
            {
                super();

                itemIdGen_ ++;
                itemIdGen_ = itemIdGen_ > 0 ? itemIdGen_ : 1;
                itemId = itemIdGen_;
            }

            int itemId;

            String urlToShow;
            String urlToSend;

            GifDrawable gifDrawable;

            MediaServerDownloader.MediaObjectInfo mediaObjectInfo;
            boolean selected;

            int positionInAdapter;
            boolean prepareStarted = false;
}
        private String cacheName_ = "___default__";
        private Vector<Item> items_ = new Vector<Item>();

        private int finalImageWidth_ = 0;

        private StateListDrawable drawableButtonAdd_;

        MediaServerDownloader mediaServerDownloader_ =
            TrillianAPI.GetInstance().GetMediaServerDownloader();

        /**
         * Binds the item's GIF to the holder. If the GIF is not decoded yet but a local cache file
         * is known, the file is read and decoded on the executor. A null or unreadable file leaves
         * gifDrawable null, so the next bind tries again.
         */
        private void InitializeWithItem(ViewHolderExt holder, Item item)
        {
            if (holder == null ||
                item == null)
                return;

            // Setting a null drawable also clears a previous image from a recycled holder until
            // the decode finishes.
            holder.image.setImageDrawable(item.gifDrawable);

            if (item.gifDrawable == null &&
                item.mediaObjectInfo != null &&
                item.mediaObjectInfo.urlObjectLocal_ != null)
            {
                // Decode the cached GIF off the UI thread
                mExecutor_.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Checked again on the worker because an earlier queued task may
                            // already have decoded this item.
                            if (item.gifDrawable == null &&
                                item.mediaObjectInfo != null &&
                                item.mediaObjectInfo.urlObjectLocal_ != null)
                            {
                                String imagePath = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(item.mediaObjectInfo.urlObjectLocal_);

                                String cacheFileName = imagePath;
                                byte[] data = Utils.FileContentRead(cacheFileName);

                                final GifDrawable gifDrawable = new GifDrawable(data);
                                item.gifDrawable = gifDrawable;

                                // The view is updated only on the UI thread through post.
                                holder.image.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The holder may have been recycled for another item meanwhile
                                        if (holder.position == item.positionInAdapter)
                                            holder.image.setImageDrawable(gifDrawable);
                                    }
                                });
                            }
                        }
                        catch (Throwable t)
                        {

                        }
                    }
                });
            }
        }

        int itemIdGen_ = 1;
        private class ViewHolderExt extends RecyclerView.ViewHolder
        {
            ImageView image;
            View imageOverlay;

            ImageButton buttonAdd;
            int position;

            float defScaleX = 1.0f;
            float defScaleY = 1.0f;

            /**
             * -1 never equals an item id, so a new holder counts as not initialized for any item.
             */
            int fullyInitializedWithItemId = -1;

            public ViewHolderExt(View itemView)
            {
                super(itemView);
            }
}
        /**
         * One worker thread, so GIF decodes run one at a time in the order they were submitted.
         */
        ScheduledThreadPoolExecutor mExecutor_ = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.CallerRunsPolicy());

        private ViewHolderExt lastSelectedItemViewHolder_;
        private int lastSelectedItemPosition_ = -1;

        private void SetItemSelected(final ViewHolderExt visH, boolean selected, final boolean animate) {
            // Unselect the previously selected item
            if(selected) {
                // Another holder is deselected only if it is a different object and at a different
                // position. A recycled holder now showing this same item is left alone.
                if(lastSelectedItemViewHolder_ != null &&
                        lastSelectedItemViewHolder_ != visH && lastSelectedItemViewHolder_.position != visH.position) {
                    Item item_ = items_.elementAt(lastSelectedItemViewHolder_.position);
                    if(item_.selected) {
                        item_.selected = false;
                        SetItemSelected(lastSelectedItemViewHolder_, false, animate);
                    }
                }

                // The flag is also cleared by position, because the remembered holder may have
                // been rebound to another item since the selection.
                if(lastSelectedItemPosition_ >= 0 && lastSelectedItemPosition_ < getItemCount()) {
                    if(lastSelectedItemPosition_ != visH.position)
                        items_.elementAt(lastSelectedItemPosition_).selected = false;
                }

                lastSelectedItemViewHolder_ = visH;
                lastSelectedItemPosition_ = visH.position;
            }

            final ImageView image = visH.image;

            // Without animation, the final state is set directly. This is used when binding, so a
            // recycled view shows its item's selection state at once.
            if(!animate) {
                if (selected) {
                    visH.imageOverlay.setVisibility(VISIBLE);
                    visH.buttonAdd.setVisibility(VISIBLE);
                    visH.imageOverlay.setAlpha(1);
                    visH.buttonAdd.setScaleX(1);
                    visH.buttonAdd.setScaleY(1);
                    image.setScaleX(visH.defScaleX * 1.5f);
                    image.setScaleY(visH.defScaleY * 1.5f);
                } else {
                    visH.imageOverlay.setVisibility(GONE);
                    visH.buttonAdd.setVisibility(GONE);
                    image.setScaleX(visH.defScaleX * 1);
                    image.setScaleY(visH.defScaleY * 1);
                }
                return;
            }

            if(selected) {
                visH.imageOverlay.setVisibility(VISIBLE);
                visH.buttonAdd.setVisibility(VISIBLE);

                SpringAnimation animation_ = new SpringAnimation(visH.imageOverlay, DynamicAnimation.ALPHA, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setMinValue(0.0f);
                animation_.setMaxValue(1.0f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_X, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(0.0f);
                animation_.setMinValue(0.0f);
                // This second setDampingRatio call replaces the 0.875 set above, so the spring
                // runs at 0.5. The same holds for every block below that sets the ratio twice.
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_Y, 1);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(0.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_X, visH.defScaleX * 1.5f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_Y, visH.defScaleY * 1.5f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();
            } else {
                SpringAnimation animation_ = new SpringAnimation(visH.imageOverlay, DynamicAnimation.ALPHA, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setMinValue(0.0f);
                animation_.setMaxValue(1.0f);
                // The overlay and button are hidden only when the fade ends, so they stay visible
                // while shrinking.
                animation_.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        visH.imageOverlay.setVisibility(GONE);
                        visH.buttonAdd.setVisibility(GONE);
                    }
                });
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_X, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.75f);
                animation_.start();

                animation_ = new SpringAnimation(visH.buttonAdd, DynamicAnimation.SCALE_Y, 0);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.0f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.75f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_X, visH.defScaleX * 1.0f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.5f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();

                animation_ = new SpringAnimation(image, DynamicAnimation.SCALE_Y, visH.defScaleY * 1.0f);
                animation_.getSpring().setDampingRatio(0.875f);
                animation_.getSpring().setStiffness(850.0f);
                animation_.setStartValue(1.5f);
                animation_.setMinValue(0.0f);
                animation_.getSpring().setDampingRatio(0.5f);
                animation_.start();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.new_message_bar_gifs_bar_item, parent, false);
            final ViewHolderExt holder = new ViewHolderExt(v);

            holder.image = v.findViewById(R.id.NewMessageBar_Gifs_Bar_Image);
            holder.imageOverlay = v.findViewById(R.id.NewMessageBar_Gifs_Bar_ImageOverlay);
            holder.buttonAdd = v.findViewById(R.id.NewMessageBar_Gifs_Bar_Button_Send);

            drawableButtonAdd_ = new StateListDrawable();
            Drawable drawable = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send);
            // The pressed image is drawn at alpha 125 of 255, about half opacity.
            drawable.setAlpha(125);
            drawableButtonAdd_.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, drawable);
            drawable = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.button_image_send);
            // The empty state set matches every state, and a StateListDrawable uses the first
            // entry that matches, so this entry has to be added after the pressed one or the
            // pressed look would never show.
            drawableButtonAdd_.addState(new int[] {}, drawable);
            holder.buttonAdd.setImageDrawable(drawableButtonAdd_);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Item item = items_.elementAt(holder.position);
                        // Taps are ignored until preparation of the item has started.
                        if(!item.prepareStarted)
                            return;
                        item.selected = !item.selected;
                        SetItemSelected(holder, item.selected, true);

                        if(recyclerViewWR_ != null && recyclerViewWR_.get() != null)
                            ((RecyclerView)recyclerViewWR_.get()).getLayoutManager().smoothScrollToPosition(((RecyclerView)recyclerViewWR_.get()), null, holder.position);
                    } catch (Throwable ignored) {}
                }
            });

            holder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Item item = items_.elementAt(holder.position);
                        // The selection record is cleared before sending, so the deselect below
                        // does not touch any other item.
                        item.selected = false; lastSelectedItemPosition_ = -1; lastSelectedItemViewHolder_ = null;
                        SetItemSelected(holder, item.selected, true);
                        SendMessageHelper(item.urlToSend, IsUrgentState());
                        // An expanded bar is collapsed after a GIF is sent.
                        if(barContainer_.IsDisplayedInExpandedState(null))
                            barContainer_.ShowAnim(false);
                        Utils.ClearFocusForChildEditBox(gifsBarSearchEdit_);
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("NewMessageBar.GifsBarListAdapter.AddImage Exception: " + e.toString());
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
            ViewHolderExt holder = (ViewHolderExt) holder_;

            holder.position = position;

            Item item = items_.elementAt(position);

            RecyclerView recyclerView = recyclerViewWR_.get();
            if(recyclerView != null) {
                NewMessageBar newMessageBar = ((GifsBarList) recyclerView).newMessageBar_.get();

                if(newMessageBar != null) {
                    LinearLayoutManager layoutManager_ = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // In a horizontal list each cell is a square as tall as the bar minus its
                    // header. Otherwise it is a third of the list width, giving three squares per
                    // row.
                    if(layoutManager_.getOrientation() == LinearLayoutManager.HORIZONTAL)
                        this.finalImageWidth_ = newMessageBar.GetBarContainerDefaultHeight() - barContainerHeader_.getMeasuredHeight();
                    else
                        this.finalImageWidth_ = recyclerView.getMeasuredWidth() / 3;
                }
            }

            // If the RecyclerView or the bar is gone, the width computed for an earlier bind is
            // reused.
            int imageWidth = this.finalImageWidth_;

            // Layout is requested only when the size changes, so rebinding at the same size does
            // not trigger a layout pass.
            if(holder.itemView.getLayoutParams().width != imageWidth) {
                holder.itemView.getLayoutParams().width = imageWidth;
                holder.itemView.getLayoutParams().height = imageWidth;
                holder.itemView.requestLayout();

                View aspectRatioLayout = holder.image;

                aspectRatioLayout.getLayoutParams().width = imageWidth;
                aspectRatioLayout.getLayoutParams().height = imageWidth;
                aspectRatioLayout.requestLayout();
            }

            SetItemSelected(holder, item.selected, false);

            // Resetting to -1 makes InitializeWithItem treat the holder as not yet set up for this
            // item.
            holder.fullyInitializedWithItemId = -1;
            InitializeWithItem(holder, item);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder_) {
            ViewHolderExt holder = (ViewHolderExt) holder_;
            // Drops the GIF so the pooled view does not keep showing or holding it.
            holder.image.setImageDrawable(null);

            super.onViewRecycled(holder);
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            return super.onFailedToRecycleView((ViewHolderExt)holder);
        }

        @Override
        public int getItemCount() {
            return items_.size();
        }

        public void resetSelectedItem() {
            try {
                if (lastSelectedItemPosition_ >= 0) {
                    items_.elementAt(lastSelectedItemPosition_).selected = false;
                    ViewHolderExt tmp = lastSelectedItemViewHolder_;
                    lastSelectedItemPosition_ = -1;
                    lastSelectedItemViewHolder_ = null;
                    SetItemSelected(tmp, false, true);
                }
            } catch (Throwable e) {
                LogFile.GetInstance().Write("NewMessageBar.GifsBarListAdapter.resetSelectedItem Exception: " + e.toString());
            }
        }

        /**
         * Posted to the UI thread because it is called from the network callbacks.
         */
        public void ShowSearchSpinner(final boolean show) {
            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                @Override
                public void run() {
                    gifsBarSearchSpinner_.setVisibility(show ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
                }
            });
        }

        public void ClearList() {
            // Each GIF is recycled before the list is replaced, which frees its frame memory.
            for(Item item_ : items_) {
                if (item_.gifDrawable != null) {
                    item_.gifDrawable.recycle();
                    item_.gifDrawable.reset();
                    item_.gifDrawable = null;
                }
            }
            items_ = new Vector<>();
            notifyDataSetChanged();
        }

        /**
         * Scales the texture so the video keeps its proportions, fills the view and is centered,
         * cropping the overflow. Example: a 300x200 view with a 100x100 video gives aspectRatio
         * 1.0; 200 is not more than 300, so the width is filled: 300x300, yoff -50, scale (1,
         * 1.5), and 50 px are cropped at the top and at the bottom.
         */
        private void AdjustAspectRatio(TextureView textureView, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
            // Any zero or negative size resets the view to the identity transform instead of
            // dividing by zero.
            if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                textureView.setTransform(new Matrix());
                return;
            }

            double aspectRatio = (double) videoHeight / videoWidth;

            int newWidth, newHeight;
            if (viewHeight > (int) (viewWidth * aspectRatio)) {
                // view is taller than the scaled video; fill the height
                newHeight = viewHeight;
                newWidth = (int) (viewHeight / aspectRatio);
            } else {
                // fill the width
                newWidth = viewWidth;
                newHeight = (int) (viewWidth * aspectRatio);
            }
            int xoff = (viewWidth - newWidth) / 2;
            int yoff = (viewHeight - newHeight) / 2;

            Matrix txform = new Matrix();
            txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
            txform.postTranslate(xoff, yoff);
            textureView.setTransform(txform);
        }

        public void RebuildList(final String searchText) {
            RebuildListHelper(searchText);
        }

        public void RebuildList(final String searchText, boolean delayed_) {
            if(!delayed_)
                RebuildListHelper(searchText);
            else
                DelayedQueue.GetInstance().AddTask(TASK_QUEUE_ID__GIFS_BAR_SEARCH, 0, false, new Runnable() {
                    @Override
                    public void run() {
                        RebuildListHelper(searchText);
                    }
                }, 500, true);
        }

        public void RebuildListHelper(final String searchText) {
            String url = MediaServerDownloader.BuildTenorSearchURL(searchText);
            // With no search URL, nothing is requested and the spinner is left as it is.
            if(url == null)
                return;
            ShowSearchSpinner(true);

            mediaServerDownloader_.ReleaseLocalResources();
            final ConnectionThread thread = ConnectionThreadPool.GetInstance().GetConnection();
            thread.Resume();
            thread.SendRequest("", new ConnectionThreadDefaultHandler() {
                private int triesCount_ = 0;

                @Override
                public boolean OnResponseException(ConnectionThread connection, Object requestData, Object exception) {
                    LogFile.GetInstance().Write("ChatScreen.GifBarSearch.OnResponseException(): exception = " + exception.toString());
                    ++triesCount_;
                    if (triesCount_ < 3)
                        return false;
                    ShowSearchSpinner(false);
                    return true;
                }

                @Override
                public boolean OnResponseData(ConnectionThread connection, int responseCode, Object requestData,
                                              String responseString, Vector<String> cookies, InputStream inputStream) {
                    try {
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            ShowSearchSpinner(false);
                            return true;
                        }

                        // This local list shadows the adapter field until the UI-thread swap
                        // below.
                        Vector items_ = new Vector<Item>();
                        JSONArray results = new JSONObject(responseString).getJSONArray("results");
                        for (int i_ = 0; i_ < results.length(); ++i_) {
                            JSONObject itemInfo = results.getJSONObject(i_);

                            final Item itemFinal = new Item();
                            // The position is the index in the search results, which is also the
                            // item's index in the new list.
                            itemFinal.positionInAdapter = i_;
                            itemFinal.urlToSend = itemInfo.getString("itemurl");

                            JSONArray mediaArray = itemInfo.getJSONArray("media");
                            // Each pass overwrites urlToShow, so only the last media entry's
                            // tinygif url is kept.
                            for (int iMedia_ = 0; iMedia_ < mediaArray.length(); ++iMedia_) {
                                itemFinal.urlToShow = mediaArray.getJSONObject(iMedia_).getJSONObject("tinygif").getString("url");
                            }

                            // The single worker thread runs PrepareItem calls one at a time, in
                            // the order of the results. They are queued before the new list is put
                            // in place, so preparation can start while the old items are still
                            // shown.
                            mExecutor_.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PrepareItem(itemFinal, itemFinal.positionInAdapter);
                                    } catch (Throwable e) {
                                    }
                                }
                            });

                            items_.add(itemFinal);
                        }

                        // The swap runs on the UI thread because the adapter's list and its notify
                        // calls must not change under a layout pass. ClearList recycles the old
                        // GIFs first, then the new vector is assigned.
                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ClearList();
                                GifsBarListAdapter.this.items_ = items_;
                                GifsBarListAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } catch (Throwable e) {
                        LogFile.GetInstance().Write("ChatScreen.GifBarSearch.OnResponseData Exception: Error during processing of response. What(): " + e.toString());
                    }

                    // This line is reached after success and after a logged exception, so the
                    // spinner is hidden in both cases.
                    ShowSearchSpinner(false);
                    return true;
                }
            }, url, "GET");
        }

        private void PrepareItem(Item item, int positionInAdapter)
        {
            mediaServerDownloader_.RequestHeadInfo(item.urlToSend, null, new MediaServerDownloader.RequestHandler()
            {
                @Override
                public void OnResponseHeadInfo(MediaServerDownloader.MediaObjectInfo mediaObjectInfo)
                {
                    item.mediaObjectInfo = mediaObjectInfo;
                    // This is set on the shared info object before any thumbnail or file request
                    // uses it.
                    mediaObjectInfo.useTenorBigGif_ = 0;
                    // When a thumbnail exists it is fetched first, and the file is requested from
                    // its callback. Otherwise the file is requested straight away.
                    if (mediaObjectInfo.urlThumbnail_ != null)
                    {
                        mediaServerDownloader_.RequestThumbnail(mediaObjectInfo, this, true);
                    }
                    else
                    {
                        mediaServerDownloader_.RequestFile(mediaObjectInfo, this, true);
                    }
                }

                @Override
                public void OnResponseDownloadedThumbnail(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, byte[] thumbnail)
                {
                    mediaServerDownloader_.RequestFile(mediaObjectInfo, this, true);
                }

                @Override
                public void OnResponseDownloadedFileObject(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, byte[] fileData)
                {
                    // Decoding runs on the single executor thread, so files decode one at a time.
                    // CallerRunsPolicy makes a rejected task run on the calling thread instead of
                    // being dropped.
                    mExecutor_.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // This do/while(false) lets each break skip only the decode. The
                                // row is still refreshed below whether or not a GifDrawable was
                                // made.
                                do
                                {
                                    if (mediaObjectInfo.urlObjectLocal_ == null) break;
                                    // A callback that repeats for the same item must not decode
                                    // the file a second time.
                                    if (item.gifDrawable != null) break;

                                    String fileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(mediaObjectInfo.urlObjectLocal_);
                                    GifDrawable gifDrawable = new GifDrawable(Utils.FileContentRead(fileName));

                                    item.gifDrawable = gifDrawable;
                                }
                                while (false);
                            }
                            catch (Throwable ignored)
                            {
                            }
                            try
                            {
                                // The position was captured when the item was prepared. It is
                                // checked here and again on the UI thread because items_ can
                                // shrink before the posted runnable runs.
                                if (items_.size() > positionInAdapter)
                                {
                                    ActivityQueue.GetInstance().PostToUIThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // This is the second bounds check. It runs on the UI
                                            // thread just before notifying, so it covers removals
                                            // made after the post.
                                            if (items_.size()>positionInAdapter)
                                            {
                                                try
                                                {
                                                    notifyItemChanged(positionInAdapter);
                                                }
                                                catch (Throwable ignored)
                                                {
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                    });
                }

                @Override
                public void OnError(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, MediaServerDownloader.ERR_Status_Code errorCode)
                {
                    try
                    {
                        if (items_.size() > positionInAdapter)
                        {
                            ActivityQueue.GetInstance().PostToUIThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (items_.size()>positionInAdapter)
                                    {
                                        try
                                        {
                                            notifyItemChanged(positionInAdapter);
                                        }
                                        catch (Throwable ignored)
                                        {
                                        }
                                    }
                                }
                            });
                        }
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                @Override
                public void OnFileDownloadProgress(MediaServerDownloader.MediaObjectInfo mediaObjectInfo, long loaded, long total)
                {
                }
            });
            // This is set as soon as the request is issued, whatever the request later returns.
            item.prepareStarted = true;
        }
        
        private void SetFinalImageWidth(int width)
        {
            finalImageWidth_ = width;
        }

        public void ResumeVideoPlaying()
        {
        }

        public void StopVideoPlaying()
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row uses the same view type, 0.
            int itemType = 0;
            return itemType;
        }
}

	/**
	 * This RecyclerView forwards touches to the bar group and switches its grid layout to match
	 * its own aspect ratio.
	 */
	public static class PicturesBarList
            extends RecyclerView
	{
		public PicturesBarList(Context context)
		{
			super(context);
		}
	
		public PicturesBarList(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
	
		public PicturesBarList(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
	
		/**
		 * The list holds only a weak reference to the bar. Until Init is called this is empty, and
		 * touches and measuring fall through to plain RecyclerView behaviour.
		 */
		WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);
		public void Init(NewMessageBar messageBar)
		{
			newMessageBar_ = new WeakReference<NewMessageBar>(messageBar);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			NewMessageBar messageBar = newMessageBar_.get();
			if(messageBar == null)
			{
				return super.onTouchEvent(e);
			}
			// While the pictures bar is hidden, touches are not forwarded to the bar group.
			if(messageBar.picturesBar_.getVisibility() != VISIBLE)
			{
				return super.onTouchEvent(e);
			}
			// Forward the event to the bar's gesture detector in the bar group's coordinates
			MotionEvent barGroupEvent = MotionEvent.obtain(e.getDownTime(), e.getEventTime(), e.getAction(), e.getX()+messageBar.barContainer_.getLeft() + messageBar.barContainerContent_.getLeft(), e.getY()+messageBar.barContainer_.getTop() + messageBar.barContainerContent_.getTop(), e.getMetaState());
			boolean gestureProcessed = messageBar.barGroup_.gestureDetector_.onTouchEvent(barGroupEvent);
			// The gesture result does not change the return value. The list still handles every
			// event itself, so it scrolls while the bar group also sees the gesture.
			if(gestureProcessed)
			{
				return super.onTouchEvent(e);
			}
			return super.onTouchEvent(e);
		}

  int lastBarHeaderHeight_ = 0;
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if(getLayoutManager()==null
    || getAdapter() == null)
    {
        return;
    }

    NewMessageBar messageBar = newMessageBar_.get();
    if(messageBar == null)
    {
      return;
    }

    if(getMeasuredHeight() > 0)
    {
        boolean relayout = false;
        // The list counts as portrait when it is taller than wide. For example, 400x900 gives a
        // vertical grid with 3 columns, and 900x400 gives one horizontal row.
        boolean isPortrait = getMeasuredHeight() > getMeasuredWidth();
		// The layout manager must be a GridLayoutManager, or this cast throws.
		GridLayoutManager gridLayoutManager = (GridLayoutManager)getLayoutManager();

	    if(isPortrait && gridLayoutManager.getOrientation() != GridLayoutManager.VERTICAL)
	    {
		    gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
		    gridLayoutManager.setSpanCount(3);
            relayout = true;
	    }
	    else if(!isPortrait && gridLayoutManager.getOrientation() != GridLayoutManager.HORIZONTAL)
	    {
		    gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
		    gridLayoutManager.setSpanCount(1);
		    // The header height is tracked only in horizontal mode. A later change in it forces a
		    // rebind so the items resize.
		    lastBarHeaderHeight_ = messageBar.barContainerHeader_.getMeasuredHeight();
            relayout = true;
	    }
	    else if(lastBarHeaderHeight_ != messageBar.barContainerHeader_.getMeasuredHeight() && gridLayoutManager.getOrientation() == GridLayoutManager.HORIZONTAL)
	    {
		    lastBarHeaderHeight_ = messageBar.barContainerHeader_.getMeasuredHeight();
		    relayout = true;
	    }
	    if(relayout)
	    {
		    // Rebinding runs only when orientation, span count or header height actually changed.
		    // This avoids rebinding on every measure pass.
		    getAdapter().notifyDataSetChanged();
	    }
    }
  }
	}

	/**
	 * This adapter keeps at most one selected item, tracked by both holder and position.
	 */
	private class PicturesBarListAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private class Item
		{
			String path;
			String keyInCache;
			long id;
			String mimeType;
			long timestampAddedMs;
			long durationMs;

            boolean selected;
			int positionInAdapter;
}
		
		private Vector<Item> items_ = new Vector<Item>();
		private String cacheName_ = "___default__";
		private ViewHolderExt lastSelectedItemViewHolder_ = null;
		private WeakReference<RecyclerView> recyclerViewWR_ = null;
		private StateListDrawable drawableButtonAdd_;
		/**
		 * -1 means no item is selected.
		 */
		private int lastSelectedItemPosition_ = -1;
		private int finalImageWidth_ = 0;

		PicturesBarListAdapter()
		{
		}

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
	        recyclerViewWR_ = new WeakReference<RecyclerView>(recyclerView);
        }

      @Override
      public void onDetachedFromRecyclerView(RecyclerView recyclerView)
      {
        super.onDetachedFromRecyclerView(recyclerView);
	      // After detaching, the weak reference is dropped so clicks no longer try to scroll a
	      // detached list.
	      if(recyclerViewWR_ != null)
	      {
		      recyclerViewWR_.clear();
		      recyclerViewWR_ = null;
	      }
      }

	  private class ViewHolderExt
              extends RecyclerView.ViewHolder
	  {
		  ImageView image;
		  View imageOverlay;
          ImageButton buttonAdd;
          int position;
          ExoPlayer video_exoPlayer;
          TextureView video_textureView;
          TextView duration;

		  public ViewHolderExt(View itemView)
		  {
			  super(itemView);
		  }
}

	  private void SetItemSelected(final ViewHolderExt holder, boolean setSelected, boolean animate)
	  {
		  if(setSelected)
		  {
			  // Only a different holder at a different position gets deselected. The recursive
			  // call passes false, so it skips this branch and cannot recurse further.
			  if(lastSelectedItemViewHolder_ != null && lastSelectedItemViewHolder_ != holder && lastSelectedItemViewHolder_.position != holder.position)
			  {
				  Item item = items_.elementAt(lastSelectedItemViewHolder_.position);

				  if (item.selected)
				  {
					  item.selected = false;
					  SetItemSelected(lastSelectedItemViewHolder_, false, animate);
				  }
			  }


              // This clears the flag through the stored position as well, because the holder that
              // was selected may since have been rebound to another row. The bounds check guards
              // against a shrunk list.
              if(lastSelectedItemPosition_ >= 0 && lastSelectedItemPosition_ < getItemCount() && lastSelectedItemPosition_!=holder.position)
              {
                  Item item = items_.elementAt(lastSelectedItemPosition_);
                  item.selected = false;
              }
              
			  lastSelectedItemViewHolder_ = holder;
			  lastSelectedItemPosition_ = holder.position;
		  }

		  // The non-animated path jumps straight to the end state of the animations below.
		  if(!animate)
		  {
			  if (setSelected)
			  {
                  holder.imageOverlay.setVisibility(View.VISIBLE);
                  holder.buttonAdd.setVisibility(View.VISIBLE);

                  holder.imageOverlay.setAlpha(1.0f);

				  holder.buttonAdd.setScaleX(1.0f);
				  holder.buttonAdd.setScaleY(1.0f);

                  holder.image.setScaleX(1.5f);
                  holder.image.setScaleY(1.5f);
			  }
			  else
			  {
                  holder.imageOverlay.setVisibility(View.GONE);
                  holder.buttonAdd.setVisibility(View.GONE);

                  holder.image.setScaleX(1.0f);
                  holder.image.setScaleY(1.0f);
			  }
              return;
		  }

		  if(setSelected)
		  {
			  holder.imageOverlay.setVisibility(View.VISIBLE);
			  holder.buttonAdd.setVisibility(View.VISIBLE);

			  SpringAnimation springAnim1 = new SpringAnimation(holder.imageOverlay, DynamicAnimation.ALPHA, 1.0f);
			  springAnim1.getSpring().setDampingRatio(0.875f);
			  springAnim1.getSpring().setStiffness(850.0f);
			  // The alpha spring is clamped to the valid 0..1 range.
			  springAnim1.setMinValue(0.0f);
			  springAnim1.setMaxValue(1.0f);
			  springAnim1.start();

			  SpringAnimation springAnim2 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_X, 1.0f);
			  springAnim2.getSpring().setDampingRatio(0.875f);
			  springAnim2.getSpring().setStiffness(850.0f);
			  // The button scales up from 0 to full size.
			  springAnim2.setStartValue(0.0f);
			  springAnim2.setMinValue(0.0f);
			  // The later setDampingRatio call replaces the 0.875 set above, so this spring runs
			  // at 0.5 and bounces visibly.
			  springAnim2.getSpring().setDampingRatio(0.5f);
			  springAnim2.start();

			  SpringAnimation springAnim3 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_Y, 1.0f);
			  springAnim3.getSpring().setDampingRatio(0.875f);
			  springAnim3.getSpring().setStiffness(850.0f);
			  springAnim3.setStartValue(0.0f);
			  springAnim3.setMinValue(0.0f);
			  springAnim3.getSpring().setDampingRatio(0.5f);
			  springAnim3.start();

              // The selected image zooms from 1.0 to 1.5, a 50% enlargement.
              SpringAnimation springAnim4 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_X, 1.5f);
              springAnim4.getSpring().setDampingRatio(0.875f);
              springAnim4.getSpring().setStiffness(850.0f);
              springAnim4.setStartValue(1.0f);
              springAnim4.setMinValue(0.0f);
              springAnim4.getSpring().setDampingRatio(0.5f);
              springAnim4.start();

              SpringAnimation springAnim5 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_Y, 1.5f);
              springAnim5.getSpring().setDampingRatio(0.875f);
              springAnim5.getSpring().setStiffness(850.0f);
              springAnim5.setStartValue(1.0f);
              springAnim5.setMinValue(0.0f);
              springAnim5.getSpring().setDampingRatio(0.5f);
              springAnim5.start();
		  }
		  else
		  {
			  SpringAnimation springAnim1 = new SpringAnimation(holder.imageOverlay, DynamicAnimation.ALPHA, 0.0f);
			  springAnim1.getSpring().setDampingRatio(0.875f);
			  springAnim1.getSpring().setStiffness(850.0f);
			  springAnim1.setMinValue(0.0f);
			  springAnim1.setMaxValue(1.0f);
			  // Overlay and button are hidden only once the fade ends. The end listener also fires
			  // on cancel, so they are hidden either way.
			  springAnim1.addEndListener(new DynamicAnimation.OnAnimationEndListener()
			  {
				  @Override
				  public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
				  {
                      holder.imageOverlay.setVisibility(View.GONE);
                      holder.buttonAdd.setVisibility(View.GONE);
				  }
			  });
			  springAnim1.start();

			  SpringAnimation springAnim2 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_X, 0.0f);
			  springAnim2.getSpring().setDampingRatio(0.875f);
			  springAnim2.getSpring().setStiffness(850.0f);
			  springAnim2.setStartValue(1.0f);
			  springAnim2.setMinValue(0.0f);
			  springAnim2.getSpring().setDampingRatio(0.75f);
			  springAnim2.start();

			  SpringAnimation springAnim3 = new SpringAnimation(holder.buttonAdd, DynamicAnimation.SCALE_Y, 0.0f);
			  springAnim3.getSpring().setDampingRatio(0.875f);
			  springAnim3.getSpring().setStiffness(850.0f);
			  springAnim3.setStartValue(1.0f);
			  springAnim3.setMinValue(0.0f);
			  springAnim3.getSpring().setDampingRatio(0.75f);
			  springAnim3.start();

              SpringAnimation springAnim4 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_X, 1.0f);
              springAnim4.getSpring().setDampingRatio(0.875f);
              springAnim4.getSpring().setStiffness(850.0f);
              springAnim4.setStartValue(1.5f);
              springAnim4.setMinValue(0.0f);
              springAnim4.getSpring().setDampingRatio(0.5f);
              springAnim4.start();

              SpringAnimation springAnim5 = new SpringAnimation(holder.image, DynamicAnimation.SCALE_Y, 1.0f);
              springAnim5.getSpring().setDampingRatio(0.875f);
              springAnim5.getSpring().setStiffness(850.0f);
              springAnim5.setStartValue(1.5f);
              springAnim5.setMinValue(0.0f);
              springAnim5.getSpring().setDampingRatio(0.5f);
              springAnim5.start();
		  }
	  }

	  @Override
	  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	  {
		  LayoutInflater inflater = (LayoutInflater) parent.getContext()
				  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View v = inflater.inflate(R.layout.new_message_bar_pictures_bar_item, parent, false);
		  final ViewHolderExt holder = new ViewHolderExt(v);
          holder.image = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Image);
          holder.imageOverlay = v.findViewById(R.id.NewMessageBar_Pictures_Bar_ImageOverlay);
          holder.buttonAdd = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Button_Add);
          holder.duration = v.findViewById(R.id.NewMessageBar_Pictures_Bar_Duration);
          holder.video_textureView = v.findViewById(R.id.NewMessageBar_Pictures_Bar_VideoTexture);
          
            // Each new holder gets a fresh StateListDrawable and a clone of the icon. The pressed
            // state draws the icon at alpha 125 of 255, about half opacity.
            drawableButtonAdd_ = new StateListDrawable();
            Drawable d = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_add_image);
            d.setAlpha(125);
            drawableButtonAdd_.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, d);
            d = ResourcesStuff.GetInstance().GetDrawableClone(R.drawable.ic_nm_button_add_image);
            // StateListDrawable uses the first state that matches, so this empty catch-all state
            // must be added last.
            drawableButtonAdd_.addState(new int[]{}, d);
            holder.buttonAdd.setImageDrawable(drawableButtonAdd_);
            
            (holder.image.getLayoutParams()).width = finalImageWidth_;

		  holder.itemView.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View view)
			  {
                  try
                  {
                      // holder.position must already be set for this row. Any exception, such as
                      // an out-of-range index, drops the tap silently.
                      Item item = items_.elementAt(holder.position);

                      item.selected = !item.selected;
                      SetItemSelected(holder, item.selected, true);

                      // Scrolling happens only while the adapter is attached to a RecyclerView.
                      if(recyclerViewWR_ != null && recyclerViewWR_.get()!=null)
                      {
                      	// Scroll the tapped item into view
                          recyclerViewWR_.get().getLayoutManager().smoothScrollToPosition(recyclerViewWR_.get(), null, holder.position);
                      }
                  }
                  catch(Throwable ignored)
                  {
                  }
			  }
		  });

		  holder.buttonAdd.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View view)
			  {
                  try
                  {
                      Item item = items_.elementAt(holder.position);

                      item.selected = false;
                      // Clearing the bookkeeping first means the next selection will not try to
                      // deselect this item.
                      lastSelectedItemPosition_ = -1;
                      lastSelectedItemViewHolder_ = null;
                      SetItemSelected(holder, item.selected, true);

                      // The item's file path is queued for sending in the current message window.
                      AddSendingOfFileElementRequest(NewMessageBar.this, wnd_, null, item.path, null, false, false, null, false);
                  }
                  catch (Throwable e)
                  {
                      // Failures here are logged rather than thrown out of the click handler.
                      LogFile.GetInstance().Write("NewMessageBar.PicturesBarListAdapter.AddImage Exception: " + e.toString());
                  }
			  }
		  });

		  return holder;
	  }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position)
        {
            ViewHolderExt holder = (ViewHolderExt)holder_;

            holder.position = position;

            RecyclerView rv = recyclerViewWR_.get();
            if (rv != null)
            {
                NewMessageBar nmf = ((PicturesBarList) rv).newMessageBar_.get();
                if (nmf != null)
                {
                    // A horizontal strip makes square thumbnails as tall as the bar minus its
                    // header; a vertical grid makes three per row, so a 900 px wide list gives 300
                    // px cells.
                    if (((LinearLayoutManager) rv.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL)
                    {
                        finalImageWidth_ = nmf.GetBarContainerDefaultHeight() - barContainerHeader_.getMeasuredHeight();
                    }
                    else
                    {
                        finalImageWidth_ = rv.getMeasuredWidth() / 3;
                    }
                }
            }
            // If the list or the bar is gone, the width from the previous bind or from
            // SetFinalImageWidth is reused.
            final int finalImageWidth = finalImageWidth_;

            // Layout params are only touched when the size changes, so rebinding a recycled holder
            // of the same size triggers no extra layout pass.
            if (holder.itemView.getLayoutParams().width != finalImageWidth)
            {
                holder.itemView.getLayoutParams().width = finalImageWidth;
                holder.itemView.getLayoutParams().height = finalImageWidth;
                holder.itemView.requestLayout();

                holder.image.getLayoutParams().width = finalImageWidth;
                holder.image.getLayoutParams().height = finalImageWidth;
                holder.image.requestLayout();
            }

            Item item = items_.elementAt(position);
            SetItemSelected(holder, item.selected, false);

            // Videos show their duration; a negative duration means it is unknown
            if ((item.mimeType != null) && item.mimeType.startsWith("video/"))
            {
                // Durations of an hour or more get an hours field; for example 90000 ms shows as
                // 01:30.
                CharSequence s = DateFormat.format(item.durationMs >= 60*60*1000?"hh:mm:ss":"mm:ss", item.durationMs);
                if (item.durationMs < 0) {
                    s = "--:--";
                }
                holder.duration.setText(s.toString());
            }
            else
            {
                holder.duration.setText(null);
            }

            final Item fitem = item;
            // The width is part of the key, so thumbnails made for the strip and for the grid are
            // cached separately, e.g. "width:300key:PicturesBar.id_0_=42".
            final String imageKey = "width:"+finalImageWidth+"key:"+fitem.keyInCache;
            Bitmap bitmap = GlobalBitmapCache.GetBitmap(cacheName_, imageKey);
            if (bitmap == null)
            {
                holder.image.setImageBitmap(null);

                // Load the thumbnail in the background and show it if the holder still shows this item
                JobThreads.Run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Another job may have cached this key since the bind checked it, so
                            // the decode is skipped then.
                            Bitmap bitmap_ = GlobalBitmapCache.GetBitmap(cacheName_, imageKey);
                            if (bitmap_ != null) {
                                return;
                            }

                            boolean needToCache = false;

                            Bitmap bmp = null;

                            // Any player left from the item this holder showed before is released
                            // before a new thumbnail is loaded.
                            ResetVideoPlayer(holder);

                            if ((fitem.mimeType != null) && fitem.mimeType.startsWith("video/"))
                            {
                                // Thumbnails are decoded at twice the cell size, e.g. 600 x 600
                                // for a 300 px cell.
                                bmp = Utils.GetVideoFrame(fitem.path, 0, 2 * finalImageWidth);
                                if (bmp != null)
                                {
                                    needToCache = true;
                                }
                                else
                                {
                                    // No frame could be taken: use a preview thumbnail and let the player render the video
                                    NewMessageBar.FilePreviewThumbnailInfo fpti = GetFilePreviewThumbnail(fitem.path);
                                    if (fpti != null)
                                    {
                                        bmp = fpti.bmp;
                                    }
                                    else
                                    {
                                        bmp = null;
                                    }
                                    // The fallback thumbnail is not cached, so the next bind tries
                                    // again to take a real frame.
                                    needToCache = false;

                                    ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                        public void run()
                                        {
                                            // By the time this runs the holder may have been
                                            // recycled for another item; only the item it was
                                            // bound for gets the player.
                                            if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter)
                                            {
                                                try
                                                {
                                                    // The texture view stays hidden until the player
                                                    // reports STATE_READY, so the still thumbnail shows
                                                    // until a frame can be drawn.
                                                    holder.video_textureView.setVisibility(View.INVISIBLE);

                                                    MediaItem mediaItem = MediaItem.fromUri(Uri.parse(fitem.path));
                                                    holder.video_exoPlayer = new ExoPlayer.Builder(TrillianApplication.GetTrillianAppInstance()).build();
                                                    holder.video_exoPlayer.addListener(new Player.Listener() {
                                                        @Override
                                                        public void onPlaybackStateChanged(int playbackState)
                                                        {
                                                            Player.Listener.super.onPlaybackStateChanged(playbackState);

                                                            // Checked again because the holder can be rebound
                                                            // while the player prepares.
                                                            if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter)
                                                            {
                                                                if (playbackState == ExoPlayer.STATE_READY)
                                                                {
                                                                    try
                                                                    {
                                                                        holder.video_textureView.setVisibility(View.VISIBLE);
                                                                    }
                                                                    catch (Throwable t)
                                                                    {
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });

                                                    holder.video_exoPlayer.setMediaItem(mediaItem);
                                                    holder.video_exoPlayer.setVideoTextureView(holder.video_textureView);
                                                    holder.video_exoPlayer.prepare();
                                                }
                                                catch (Throwable t)
                                                {
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            else
                            {
                                byte[] encodedImage = Utils.CreateResizedEncodedImage(fitem.path, 2 * finalImageWidth, 2 * finalImageWidth, false, 0, 0, Utils.IMAGE_FORMAT_JPEG);
                                bmp = Utils.CreateResizedBitmap(encodedImage, 0, encodedImage.length, 2 * finalImageWidth, 2 * finalImageWidth, false, fitem.path);
                                needToCache = true;
                            }

                            if (needToCache)
                            {
                                if (bmp != null)
                                {
                                    GlobalBitmapCache.AddBitmap(cacheName_, imageKey, bmp);
                                }
                            }

                            // Posted even when bmp is null, which clears a stale image only if the
                            // holder still shows this item.
                            Bitmap finalBmp = bmp;

                            ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                                public void run() {
                                    if (holder.getAbsoluteAdapterPosition() == fitem.positionInAdapter) {
                                        holder.image.setImageBitmap(finalBmp);
                                    }
                                }
                            });
                        }
                        catch (Throwable t)
                        {

                        }
                    }
                });
            }
            else
            {
                ResetVideoPlayer(holder);

                holder.image.setImageBitmap(bitmap);
            }
        }

        /**
         * Stop and release are guarded separately so a failing stop still lets the player be
         * released, and the field is nulled either way.
         */
        private void ResetVideoPlayer(ViewHolderExt holder)
        {
            if (holder.video_exoPlayer != null)
            {
                try
                {
                    holder.video_exoPlayer.stop();
                }
                catch (Throwable t)
                {
                }

                try
                {
                    holder.video_exoPlayer.release();
                }
                catch (Throwable t)
                {
                }

                holder.video_exoPlayer = null;
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every cell uses the same view type.
            return 0;
        }

        @Override
        public int getItemCount()
        {
            int i = items_.size();
            return i;
        }

        public void resetSelectedItem()
        {
            try
            {
                if (lastSelectedItemPosition_ >= 0)
                {
                    items_.elementAt(lastSelectedItemPosition_).selected = false;

                    // The selection fields are cleared before SetItemSelected, so they stay reset
                    // even if it throws and the exception is only logged.
                    final ViewHolderExt prevSelectedItem = lastSelectedItemViewHolder_;
                    lastSelectedItemPosition_ = -1;
                    lastSelectedItemViewHolder_ = null;

                    SetItemSelected(prevSelectedItem, false, true);
                }
            }
            catch (Throwable t)
            {
                LogFile.GetInstance().Write("NewMessageBar.PicturesBarListAdapter.resetSelectedItem Exception: "+t.toString());
            }
        }

        // Queries images and videos from the media store, newest first, and replaces the list on the UI thread
        public void RebuildList()
        {
            JobThreads.Run(new Runnable() {
                @Override
                public void run() {
                    Vector<Item> items = new Vector<Item>();

                    Cursor cur = null;
                    try {
                        int index = 0;
                        for (Uri uri : new Uri[]{
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
                            String[] projection = null;
                            // The first URI queried is images, the second is videos; index also
                            // goes into keyInCache so an image and a video with the same _ID get
                            // different cache keys.
                            boolean forImages = (index == 0);
                            if (forImages) {
                                projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};
                            } else {
                                projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION};
                            }

                            cur = getContext().getContentResolver().query(uri, projection,
                                    null,
                                    null,
                                    MediaStore.MediaColumns._ID + " DESC"
                            );
                            // On an empty cursor isAfterLast is already true, so the loop adds
                            // nothing.
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                Item item = new Item();

                                item.id = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                                item.path = getUriForMediaImage(item.id, uri).toString();

                                item.keyInCache = "PicturesBar.id_"+ index +"_="+ item.id;

                                item.mimeType = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                                item.timestampAddedMs = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));

                                // Only videos read the DURATION column; images keep durationMs at
                                // 0.
                                if (!forImages)
                                {
                                    if ((item.mimeType != null) && item.mimeType.startsWith("video/"))
                                    {
                                        item.durationMs = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                                    }
                                }

                                // Items from both queries are merged into one list kept ordered by
                                // timestampAddedMs, so the _ID order of each query does not decide
                                // the final order.
                                Utils.SortUtils.AddInDescent(items,
                                        (Comparator<Item>) (i1, i2) -> i1.timestampAddedMs == i2.timestampAddedMs ? 0 : (i1.timestampAddedMs < i2.timestampAddedMs ? -1 : 1),
                                        item);

                                cur.moveToNext();
                            }

                            // The cursor is nulled after closing so the finally block does not
                            // close it again; the finally only closes a cursor left open by an
                            // exception.
                            try {
                                cur.close();
                                cur = null;
                            } catch (Throwable t) {
                            }

                            ++index;
                        }

                        // Positions are set only after every item is in, since each insertion can
                        // shift the ones after it; binds compare them with the holder's adapter
                        // position.
                        int index_ = 0;
                        for (Item item_ : items) {
                            item_.positionInAdapter = index_;
                            ++index_;
                        }

                        ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is built on a worker thread and swapped in whole on the
                                // UI thread, so the adapter never sees a partly filled list.
                                items_ = items;
                                notifyDataSetChanged();
                            }
                        });
                    } finally {
                        if (cur != null) {
                            try {
                                cur.close();
                            } catch (Throwable t) {
                            }
                            cur = null;
                        }
                    }
                }
            });
        }

        private void SetFinalImageWidth(int width)
        {
            finalImageWidth_ = width;
        }
}

    public static class GifsBarList extends RecyclerView
    {
        /**
         * Starts as an empty reference; until Init is called, touch and measure handling fall back
         * to the plain RecyclerView behaviour.
         */
        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

        public GifsBarList(Context context) {
            super(context);
        }

        public GifsBarList(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public GifsBarList(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void Init(NewMessageBar newMessageBar)
        {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            NewMessageBar nmf = newMessageBar_.get();
            if (nmf == null)
            {
                return super.onTouchEvent(e);
            }

            // Gestures are only forwarded while the GIF bar is shown.
            if (nmf.gifsBar_.getVisibility() != View.VISIBLE)
            {
                return super.onTouchEvent(e);
            }

            // Feed the bar group's gesture detector with coordinates relative to the bar group
            MotionEvent newe = MotionEvent.obtain(
                    e.getDownTime(),
                    e.getEventTime(),
                    e.getAction(),
                    e.getX() + nmf.barContainer_.getLeft() + nmf.barContainerContent_.getLeft(),
                    e.getY() + nmf.barContainer_.getTop() + nmf.barContainerContent_.getTop(),
                    e.getMetaState());

            // The detector is fed for its own tracking; the event is passed to the list whatever
            // it returns.
            if (nmf.barGroup_.gestureDetector_.onTouchEvent(newe))
            {
                return super.onTouchEvent(e);
            }

            return super.onTouchEvent(e);
        }

        int lastBarHeaderHeight_ = 0;

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            super.onMeasure(widthSpec, heightSpec);

            // Measuring can happen before the layout manager or adapter is attached, and both are
            // needed below.
            if ((getLayoutManager() == null) || (getAdapter() == null))
            {
                return;
            }

            if (true)
            {
                NewMessageBar nmf = newMessageBar_.get();
                if (nmf == null)
                {
                    return;
                }

                if (getMeasuredHeight() > 0)
                {
                    // The layout manager is expected to be a GridLayoutManager; any other type
                    // fails this cast.
                    GridLayoutManager span = (GridLayoutManager) getLayoutManager();
                    boolean redraw = false;

                    if (span.getOrientation() != LinearLayoutManager.VERTICAL)
                    {
                        // The first measure with a real height turns the list into a vertical grid
                        // of three columns.
                        span.setOrientation(LinearLayoutManager.VERTICAL);
                        span.setSpanCount(3);
                        redraw = true;
                    }
                    else if ((lastBarHeaderHeight_ != nmf.barContainerHeader_.getMeasuredHeight()) &&
                              (span.getOrientation() == LinearLayoutManager.HORIZONTAL))
                    {
                        lastBarHeaderHeight_ = nmf.barContainerHeader_.getMeasuredHeight();
                        redraw = true;
                    }

                    if (redraw)
                    {
                        // Rebinding makes the adapter recompute cell sizes for the new layout.
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    // ------------------------------------------------------------------------------------------

    public static class NewMessageFrame extends RelativeLayout {
        public NewMessageFrame(Context context) {
            super(context);
        }
        public NewMessageFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public NewMessageFrame(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * The bar is held weakly, so the frame does not keep it alive. Once it is collected,
         * onMeasure takes the plain path.
         */
        public void Init(NewMessageBar newMessageBar) {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            NewMessageBar pnewMessageBar = newMessageBar_.get();
            if (pnewMessageBar != null) {
                ViewGroup pcontent = (ViewGroup)pnewMessageBar.activityContentView_;
                int maxContentHeight, maxMentionsListHeight, maxTrillianBotsList;
                
                maxContentHeight = pnewMessageBar.activityContentView_.getMeasuredHeight();
                maxMentionsListHeight = maxContentHeight + pnewMessageBar.mentionsList_.getMeasuredHeight();
                maxMentionsListHeight = maxMentionsListHeight + 0;
                                                                   
                maxTrillianBotsList =  maxContentHeight + pnewMessageBar.trillianBotServiceList_.getMeasuredHeight();
                maxTrillianBotsList = maxTrillianBotsList + 0;
                
                // The cap is the larger of content height plus each list's current height. For
                // example, content 800, mentions 200 and bots 300 give max(1000, 1100) = 1100. It
                // is set before super.onMeasure so the children are measured against the new cap.
                pnewMessageBar.mentionsList_.SetMaxHeightByValue(Math.max(maxMentionsListHeight, maxTrillianBotsList));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // At most one keyboard transition is handled per measure pass. Each branch fires
                // only once the measured layout matches the keyboard state being waited for.
                if (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToShow_ && 
                    !Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent))
                {
                    pnewMessageBar.barContainer_.OnSoftKeyboardShowChangedInternal(false);
                } else if (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToHide_ && 
                    Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent)) 
                {
                    pnewMessageBar.barContainer_.OnSoftKeyboardShowChangedInternal(true);
                } else if ((pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ && Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent))
                    ||     (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ && !Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent)))
                {
                    // Finished waiting for a layout update here: cancel the requests.
                    // Then call an immediate ShowAnim() of the new message bar control, having the effect of expanding the gifs container bar.
                    pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ =
                        pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;
                    pnewMessageBar.barContainer_.ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();
                    // ShowAnim is posted rather than called, so it runs after this measure pass
                    // finishes instead of re-entering layout from inside onMeasure.
                    post(new Runnable() {
                        @Override public void run() {
                            pnewMessageBar.barContainer_.ShowAnim(true, true/*bImmediate*/);
                        }
                    });
                }
                
                // Margins are recomputed only while neither the mentions list nor the bot list is
                // displayed and both measure zero height. Otherwise the cached margins below are
                // reused.
                if (!pnewMessageBar.mentionsListAdapter_.IsDisplayed()           && pnewMessageBar.mentionsList_.getMeasuredHeight()           <= 0 &&
                    !pnewMessageBar.trillianBotServiceListAdapter_.IsDisplayed() && pnewMessageBar.trillianBotServiceList_.getMeasuredHeight() <= 0)
                {
                    final float editFontSize = ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_Size);
                    // Recomputation happens only while the edit box uses the standard font size,
                    // so the cache always describes that size.
                    if (pnewMessageBar.newMessage_.getTextSize() == editFontSize) {
                        if (pnewMessageBar.newMessage_.getText().length() <= 0 ||
                             editFontSize                 != bottomMargin_lastUsedEditFontSize_ ||
                             bottomMargin_lastUsedSendButtonHeight_ != pnewMessageBar.sendButton_.getMeasuredHeight())
                        {
                            // Reset the bottom margins and measure again before computing them.
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                            // Both margins are zeroed and the frame measured again, so the heights
                            // read below come from a pass without the previously applied margins.
                            lp.bottomMargin = 0;
                            lp = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                            lp.bottomMargin = 0;

                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                        
                        // && binds tighter than ||. The empty-text check gates only the two
                        // group-height comparisons; a font size or send button height change
                        // recomputes even with text present.
                        if (editFontSize != bottomMargin_lastUsedEditFontSize_ ||
                            bottomMargin_lastUsedSendButtonHeight_ != pnewMessageBar.sendButton_.getMeasuredHeight() ||
                            (bottomMargin_newMessageBorderGroup_ != pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight() ||
                             bottomMargin_newMessageEditBoxGroup_ != pnewMessageBar.newMessageEditBoxGroup_.getMeasuredHeight()) &&
                             pnewMessageBar.newMessage_.getText().length() <= 0)
                        {
                            bottomMargin_lastUsedEditFontSize_             = editFontSize;                             // new edit font size
                            bottomMargin_lastUsedSendButtonHeight_ = pnewMessageBar.sendButton_.getMeasuredHeight(); // new send/mic/video button set
                            bottomMargin_newMessageBorderGroup_ = pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight();

                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                            bottomMargin_newMessageEditBoxGroup_ = pnewMessageBar.newMessageEditBoxGroup_.getMeasuredHeight();
                            // Centers the send button against the edit box group. For example,
                            // group 56 and button 40 give (56-40)/2 = 8. A button taller than the
                            // group gives a negative margin.
                            lp.bottomMargin = (bottomMargin_newMessageEditBoxGroup_-pnewMessageBar.sendButton_.getMeasuredHeight())/2;
                            bottomMargin_sendButton_ = lp.bottomMargin;

                            // Center the left buttons vertically against the border group.
                            LinearLayout.LayoutParams lpbg = (LinearLayout.LayoutParams)pnewMessageBar.newMessageBorderGroup_.getLayoutParams();
                            LinearLayout.LayoutParams lpff = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                            // Centers the left buttons against the border group, offset by that
                            // group's own bottom margin. For example, margin 4, border 48 and
                            // buttons 32 give 4 + (48-32)/2 = 12.
                            lpff.bottomMargin = lpbg.bottomMargin + (pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight()-pnewMessageBar.leftButtonsGroup_.getMeasuredHeight())/2;
                            bottomMargin_leftButtons_ = lpff.bottomMargin;
                        }
                    }
                }
                
                // Set the bottom margins from the cached results.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                // Applied on every pass, whether or not the values were recomputed above. Because
                // the cache is static, all bars share the same margins.
                lp.bottomMargin = bottomMargin_sendButton_;
                lp = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                lp.bottomMargin = bottomMargin_leftButtons_;
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        /**
         * This starts as an empty reference, so measuring before Init falls back to a plain
         * super.onMeasure.
         */
        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

    }
    
    public static class RoundButtonAudioBarDrawable extends ColorDrawable {
        public RoundButtonAudioBarDrawable(int button) {
            button_ = button;
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                Rect rectBounds = getBounds();
                float fCenterX = rectBounds.left + (rectBounds.right -rectBounds.left)/2f;
                float fCenterY = rectBounds.top + (rectBounds.bottom-rectBounds.top )/2f;
                // The radius comes from the width only. Bounds taller than they are wide leave
                // space above and below the circle; bounds wider than they are tall are clipped.
                float radius = (rectBounds.right-rectBounds.left)/2f;
                float width  = (rectBounds.right-rectBounds.left);

                int clr = 0xFFFFFFFF;
                // Pressing lowers the fill alpha for every button except STOP, which shows its
                // press in the red square instead.
                if (ContainsState(android.R.attr.state_pressed) && (button_ != BUTTON_STOP))
                    clr = 0xa0FFFFFF;
                // This runs after the alpha change, so a pressed grey X ends up opaque light grey
                // rather than translucent white.
                if ((button_ == BUTTON_X_GREY) && ContainsState(android.R.attr.state_pressed))
                    clr = 0xFFCCCCCC;

                paint_.setColor(clr);
                paint_.setStyle(Paint.Style.FILL);

                canvas.drawCircle(fCenterX, fCenterY, radius, paint_);

                if (button_ == BUTTON_ARROW) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.ROUND);
                    // With width 100, the shaft runs from top+25 to bottom-25. The arms start at
                    // left+34 and right-34 at top+48 and meet the shaft's top end, forming an
                    // upward arrow.
                    float fInnerPadding = 0.25f*width;
                    float fOuterPadding = 0.34f*width;
                    float fArrowExtent  = 0.48f*width;

                    canvas.drawLine(fCenterX                , rectBounds.top   + fInnerPadding, fCenterX, rectBounds.bottom - fInnerPadding, paint_);   // | 
                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top + fArrowExtent, fCenterX, rectBounds.top + fInnerPadding, paint_);   //  \;
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top + fArrowExtent, fCenterX, rectBounds.top + fInnerPadding, paint_);   //  /

                } else if ((button_ == BUTTON_X) || (button_ == BUTTON_X_GREY)) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.ROUND);
                    // With width 100, the two strokes span x from 35 to 65 and y from top+30 to
                    // bottom-30.
                    float fInnerPadding = 0.30f*width;
                    float fOuterPadding = 0.35f*width;

                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.right - fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //  \;
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.left  + fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //  /

                } else if (button_ == BUTTON_PLAY) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.FILL);
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    float fInnerPadding = 0.25f*width;
                    path_.reset();
                    // A right-pointing triangle, shifted right of center so it looks balanced. The
                    // last lineTo returns to the start point to close the outline.
                    path_.moveTo(fCenterX - 0.18f*width, fCenterY - fInnerPadding);
                    path_.lineTo(fCenterX + 0.27f*width, fCenterY                );
                    path_.lineTo(fCenterX - 0.18f*width, fCenterY + fInnerPadding);
                    path_.lineTo(fCenterX - 0.18f*width, fCenterY - fInnerPadding);

                    canvas.drawPath(path_, paint_);

                } else if (button_ == BUTTON_STOP) {

                    // Pressing halves the red's alpha instead of changing the circle.
                    if (ContainsState(android.R.attr.state_pressed))
                        paint_.setColor(0x7FFF0000);
                    else
                        paint_.setColor(0xFFFF0000);

                    paint_.setStyle(Paint.Style.FILL);
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    // The square is inset 27% of the width on each side. Its corners use a fixed
                    // 2dp radius.
                    float fInnerPadding = 0.27f*width;
                    float radiusInner = ResourcesStuff.GetInstance().ConvertDipToPixel(2);

                    rect_.set(rectBounds.left+fInnerPadding, rectBounds.top +fInnerPadding,
                              rectBounds.right-fInnerPadding, rectBounds.bottom-fInnerPadding);
                    canvas.drawRoundRect(rect_, radiusInner, radiusInner, paint_);

                } else if (button_ == BUTTON_PAUSE) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    float fInnerPadding = 0.30f*width;
                    float fOuterPadding = 0.37f*width;

                    // The two bars sit 37% of the width in from each side.
                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.left  + fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   // .||
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.right - fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //   ||
                }

            } catch(Throwable t) {}
        }

        /**
         * A null or empty state array counts as not containing the state.
         */
        private boolean ContainsState(int t) {
            int[] states = getState();
            if ((states != null) && (states.length > 0))
                for (int i=0; i < states.length; ++i)
                    if (states[i] == t)
                        return true;

            return false;
        }

        /**
         * These values are passed to the constructor. Any other value draws only the circle.
         */
        public static int BUTTON_ARROW  = 0;
        public static int BUTTON_X      = 1;
        public static int BUTTON_PLAY   = 2;
        public static int BUTTON_STOP   = 3;
        public static int BUTTON_PAUSE  = 4;
        public static int BUTTON_X_GREY = 5;
        /**
         * Without a constructor argument changing it, the drawable draws an arrow.
         */
        private int button_ = BUTTON_ARROW; // what icon to draw.
        private Paint paint_ = new Paint(Utils.GetImageTransformBestPaint());
        private Path path_ = new Path();
        private RectF rect_ = new RectF();
    }

	/** Position 0 puts the bar back to its closed state: an open pictures or gifs bar is hidden. */
	public void setPosition(int position)
	{
		if (position == 0)
			HideBarContainer();
	}

	/**
	 * A plain view that FloatingScrollButton adds to the decor view next to itself (hidden at first).
	 */
	public static class CompanionView extends View
	{
		public CompanionView(Context context)
		{
			super(context);
		}
	}
}
