package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class NewMessageBar extends LinearLayout implements
		MessageWindows.EventListener 
{
	/**
	 * Generated once when the class loads, so every bar shares one request code that differs from
	 * other permission requests built through the same generator.
	 */
	private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();

	
	Activity activity_;
	
	MessageWindows.MessageWindow wnd_;
	
	private PicturesBarListAdapter picturesBarListAdapter_;
	private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;
	private GifsBarListAdapter gifsBarListAdapter_;
	private MentionsListAdapter mentionsListAdapter_;
	private NewMessageFrame newMessageFrameGroup_;
	
	private boolean requestImmediateAnimationForUpcomingKeyboardUp_ = false;
	private boolean isSoftKeyboardShown_ = false;

	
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
			ActivityQueue.GetInstance().PostToUIThread(500, () -> {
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
	
	private EditText newMessage_;

	private View sendingImageList_;
	
	private ImageButton sendButton_; 
	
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
	
	private ViewGroup sendingImageListContainer_;
	
	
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

	private MediaRecorder mediaRecorderCurrent_ = null;
	private String mediaRecorderRecordingWorldReadableUriCurrentPending_;
	
	private NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_;
	
	public interface EventListener {
		public void OnMessageBeforeSending();
		public void OnAudioVideoMessageBeforeSending(String worldReadableUri);
		public boolean OnImageAdd();
		public void OnNewMessageEditOnFocusChange(boolean hasFocus);
	}
	private EventListener eventListener_;
	
	private AudioRecordButtonsBarContainer recordAudioBar_;
	
	/**
	 * -1 sets every bit, so any bit test on the state passes until a real state is assigned.
	 */
	private int uiState_ = -1;
	
}
