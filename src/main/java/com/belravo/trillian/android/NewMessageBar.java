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
	
	public interface EventListener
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
	MessagesViewStuff messagesViewStuff_;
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

}
