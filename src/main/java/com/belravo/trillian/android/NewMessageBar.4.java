package com.belravo.trillian.android;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
	public interface EventListener
	{
		void OnNewMessageEditOnFocusChange(boolean focused);
		void OnAudioVideoMessageBeforeSending(String path);
		void OnMessageBeforeSending();
		boolean OnImageAdd();
	}

	MessageWindows.MessageWindow wnd_;

	private LinearLayout newMessageBorderGroup_;
	private EditText newMessage_;
	private ImageButton sendButton_;
	private ImageButton buttonPlus_;
	private ViewGroup sendingImageListContainer_;
	private ImageButton buttonCamera_;
	private ImageButton buttonLeftCamera_;
	private ImageButton buttonPictures_;
	private ImageButton buttonLeftPictures_;
	private ImageButton buttonGifs_;
	private ImageButton buttonFiles_;
	private ImageButton buttonMention_;
	private ImageButton buttonTrillianBotServiceList_;
	private ImageButton buttonUrgent_;
	private ImageButton buttonLeftUrgent_;

	private Drawable drawableNewMessageBorderBack_;
	private Drawable drawableNewMessageBorderUrgentBack_;
	private Drawable drawableAudioRecordButton_;
	private Drawable drawableSendButton_;
	private Drawable drawableAudioRecordButtonUrgent_;
	private Drawable drawableSendButtonUrgent_;

	/**
	 * Restored whenever a bot command ends or its name is finished by a space.
	 */
	int newMessageDefaultInputType_;

	/**
	 * Starts false, so the first enabled update leaves the edit box and send button as they are.
	 */
	private boolean lastUIDisabledState_ = false;

	/**
	 * Medium of a chat that has no window yet. It is read only when wnd_ is null.
	 */
	String pendingFutureUsageForMedium_;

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

				sendingGroup = wnd_ != null && wnd_.GetRemoteContact().IsGroupChat();

				can_show_gifs = MediaServerDownloader.BuildTenorSearchURL(null) != null;

				// Urgent needs a business account, an ASTRA contact, and the urgent domain policy
				// item present and equal to 1.
				is_urgent_allowed = TrillianAPI.GetInstance().IsBusinessAccount() && Utils.strEqualIgnoreCase("ASTRA", wnd_.GetRemoteContact().GetMedium()) &&
						TrillianAPI.GetInstance().GetCurrentAstraAccount().HasDomainPolicyItem("trillian.messages.urgent") &&
						TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemInt("trillian.messages.urgent") == 1;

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

	private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;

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

	private MentionsListAdapter mentionsListAdapter_;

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

			if(!wnd_.GetRemoteContact().IsGroupChat())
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
}
