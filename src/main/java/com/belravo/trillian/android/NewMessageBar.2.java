package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
	private static final class SendingFileInfo
	{
		String path;
		Uri uriToDeleteOnCancel;
		Bitmap bmp;
		ExoPlayer video_exoPlayer;
		boolean isVideoThumbnailSetToRealVideoFrame = false;
		int id;
		String fileDisplayName;
		String mimeType;
		boolean shouldSendHttpLinkIfHave = false;
		String httpLink;
		
		/**
		 * Stop and release each get their own try, so a failing stop still lets release run.
		 * Clearing the field afterwards turns a second call into a no-op.
		 */
		void Release()
		{
			try
			{
				if (video_exoPlayer != null) video_exoPlayer.stop();
			}
			catch (final Throwable e)
			{
			}
			
			try
			{
				if (video_exoPlayer != null) video_exoPlayer.release();
			}
			catch (final Throwable e)
			{
			}
			
			video_exoPlayer = null;
		}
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
	 * Shared by every bar instance and guarded by locking on the map itself. The "___default___"
	 * key holds files picked while no window is bound. Every other key is the contact's medium
	 * followed by its name, lowercased.
	 */
	private static final Hashtable<String, Vector<SendingFileInfo>> sendingFileInfoContactToList_ = new Hashtable<>();
	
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
			return wnd_.GetRemoteContact().GetMedium();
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
					final String contact = (wnd_.GetRemoteContact().GetMedium() + wnd_.GetRemoteContact().GetName()).toLowerCase(Locale.US);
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
	
	// Layout ======================================================================================================
	
	MessageWindows.MessageWindow wnd_;
	
	private ViewGroup activityRootGroup_;
	
	private NewMessageFrame newMessageFrameGroup_;
	
	private EditText newMessage_;
	
	private ViewGroup newMessageEditBoxGroup_;
	
	int newMessageDefaultInputType_;
	
	private ImageButton sendButton_;
	
	private BarContainer barContainer_;
	private ViewGroup picturesBar_;
	private ViewGroup gifsBar_;
	private MentionsList mentionsList_;
	private MentionsListAdapter mentionsListAdapter_;
	private MentionsList trillianBotServiceList_;
	private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;
	
	private boolean isTopButtonsBarExpanded_ = true;
	private OrientationEventListener orientationEventListener_ = null;
	private int orientationDegrees_ = 0;
	
	private LinearLayout leftButtonsGroup_;
	private LinearLayout topButtonsGroup_;
	private LinearLayout newMessageBorderGroup_;
	
	private ImageButton buttonPlus_;
	private ImageButton buttonLeftCamera_;
	private ImageButton buttonLeftPictures_;
	private ImageButton buttonLeftUrgent_;
	
	private ImageButton buttonCamera_;
	private ImageButton buttonPictures_;
	private ImageButton buttonGifs_;
	private ImageButton buttonFiles_;
	private ImageButton buttonUrgent_;
	private ImageButton buttonMention_;
	private ImageButton buttonTrillianBotServiceList_;
	
	private Drawable drawableNewMessageBorderBack_;
	private Drawable drawableNewMessageBorderUrgentBack_;
	private Drawable drawableSendButton_;
	private Drawable drawableSendButtonUrgent_;
	private Drawable drawableAudioRecordButton_;
	private Drawable drawableAudioRecordButtonUrgent_;
	
	private AudioRecordButtonsBarContainer recordAudioBar_;
	private NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_;
	
	// send image list
	private View sendingImageList_;
	private ViewGroup sendingImageListContainer_;
	
	// video
	private ViewGroup videoSurfaceViewContainer_;
	
	private MessageContainer textContainer_ = new MessageContainer(false);
	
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
	 * Edit-box text plus selection range kept so they can be put back for a contact.
	 */
	private class HistoryEditBoxInfo
	{
		private CharSequence previousActiveNewMessageEditTextToRestore_;
		private int previousActiveNewMessageEditTextSelectionStartToRestore_;
		private int previousActiveNewMessageEditTextSelectionEndToRestore_;
	}
	
	/**
	 * Static like the pending-file map, so saved edit text outlives a single bar. It uses the same
	 * "___default___" key for the unbound case.
	 */
	private static Hashtable<String, HistoryEditBoxInfo> historyEditBoxInfoContactToList_ = new Hashtable<>();
	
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
	
	public static interface EventListener
	{
		boolean OnImageAdd();
		
		void OnAudioVideoMessageBeforeSending(String fullPathToFile);
		
		void OnMessageBeforeSending();
		
		void OnNewMessageEditOnFocusChange(boolean isFocused);
	}
}
