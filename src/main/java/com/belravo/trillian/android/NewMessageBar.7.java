package com.belravo.trillian.android;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class NewMessageBar extends LinearLayout
	implements MessageWindows.EventListener
{
	private static final int DIALOG_EMOTICON_ID = ActivityQueue.BuildUniqueDialogID();
	
	private MessageContainer textContainer_ = new MessageContainer(false);
	private MessageContainer imageContainer_ = new MessageContainer(false);

	private static final class SendingFileInfo
	{
		int id;
        String fileDisplayName;
		String mimeType;
		String path;
		Uri uriToDeleteOnCancel;
		Bitmap bmp;
		boolean isVideoThumbnailSetToRealVideoFrame = false;

		boolean shouldSendHttpLinkIfHave = false;
		String httpLink;

		ExoPlayer video_exoPlayer = null;

		/**
		 * Stop and release each have their own try, so a failing stop still releases. Nulling the
		 * field makes repeat calls no-ops.
		 */
		void Release()
		{
			try
			{
				if(video_exoPlayer != null)
					video_exoPlayer.stop();
			}
			catch(final Throwable ex)
			{
			}
			try
			{
				if(video_exoPlayer != null)
					video_exoPlayer.release();
			}
			catch(final Throwable ex)
			{
			}
			video_exoPlayer = null;
		}
	}
    public final static class PendingFile
    {
        String fileDisplayName;
        String mimeType;
        String path;
        boolean shouldSendHttpLinkIfHave = false;

        String httpLink;

        /**
         * Copies only the send fields. The bitmap, player and delete-on-cancel URI are left
         * behind.
         */
        public PendingFile(final SendingFileInfo sendingFileInfo)
        {
            this.path = sendingFileInfo.path;
            this.mimeType = sendingFileInfo.mimeType;
            this.fileDisplayName = sendingFileInfo.fileDisplayName;
            this.shouldSendHttpLinkIfHave = sendingFileInfo.shouldSendHttpLinkIfHave;
            this.httpLink = sendingFileInfo.httpLink;
        }
    }
    /**
     * Pending attachments shared by every bar, keyed by lowercased medium + contact name. All
     * access synchronizes on this map.
     */
    private final static Hashtable<String, Vector<SendingFileInfo>> sendingFileInfoContactToList_ = new Hashtable<String, Vector<SendingFileInfo>>();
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
					((wnd_.GetRemoteContact().GetMedium() + wnd_.GetRemoteContact().GetName()).toLowerCase(Locale.US))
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

	public static interface EventListener
	{
		public void OnMessageBeforeSending();
		public void OnAudioVideoMessageBeforeSending(final String audio_file_path);
		public boolean OnImageAdd();
		public void OnNewMessageEditOnFocusChange(final boolean gotFocus);
	}
	private EventListener eventListener_;
	
	private ImageButton buttonLeftUrgent_;
	private ImageButton buttonUrgent_;
    private ViewGroup sendingImageListContainer_;
    private EditText newMessage_;
	
	MessageWindows.MessageWindow wnd_;
	int newMessageDefaultInputType_;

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
		if(w.ShouldAddDisclaimerTextMessage() && !w.GetRemoteContact().IsGroupChat())
		{
			w.SetHasAddedDisclaimerTextMessage(true);
			final String disclaimerText = Utils.NullForEmptyString(AstraAccountsStorage.GetInstance().GetCurrentAccount().GetDomainPolicyItemString("trillian.history.disclaimer.text"));
			SendMessageHelper(((disclaimerText == null)? ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__DefaultTextDisclaimer) : disclaimerText), mc, w, 0); // the disclaimer is never sent as urgent
		}
		
        try
        {
            synchronized(sendingFileInfoContactToList_)
            {
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get((w.GetRemoteContact().GetMedium() + w.GetRemoteContact().GetName()).toLowerCase(Locale.US));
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
		if(wnd_.ShouldAddDisclaimerTextMessage() && !wnd_.GetRemoteContact().IsGroupChat())
		{
			wnd_.SetHasAddedDisclaimerTextMessage(true);
			final String disclaimerText = Utils.NullForEmptyString(AstraAccountsStorage.GetInstance().GetCurrentAccount().GetDomainPolicyItemString("trillian.history.disclaimer.text"));
			SendMessageHelper(((disclaimerText == null)? ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__DefaultTextDisclaimer) : disclaimerText), 0); // the disclaimer is never sent as urgent
		}
		
        try
        {
            synchronized(sendingFileInfoContactToList_)
            {
				final Vector<SendingFileInfo> list = sendingFileInfoContactToList_.get((wnd_.GetRemoteContact().GetMedium() + wnd_.GetRemoteContact().GetName()).toLowerCase(Locale.US));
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

						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().AddMessageBatch(r.data, r.length, 8, ConnectionManager.GetInstance().GetPrimaryIdentityDisplayName(), null, null, TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, urgent, false);

						boolean sendPendingNow = true;

						final MessageEntry m = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInOurChatBeforeSend);
						if(m != null)
						{
							m.SetTimestampForUI(System.currentTimeMillis());
							if(m.GetMediaServerObjectEntry() != null)
							{
								// An entry that already has a media server object is not sent from
								// here.
								sendPendingNow = false;
							}
						}
						wnd.GetMessagesViewStuff().FinishAddMessageBatch();

						if(!sendPendingNow)
							readyToSendMsgToTrillianNow = false;
					}
				}
				else if(MessageWindows.GetInstance().IsTrillianBotChatEchoCommandSupportedForChat(msgStrFinal, wnd.GetRemoteContact().GetName(), wnd.GetRemoteContact().GetMedium()))
				{
					// The bot window comes from the first ASTRA contact with the bot's name.
					final MessageWindows.MessageWindow ww_bot = MessageWindows.GetInstance().RequestForWindow(ContactList.getInstance().getContacts("ASTRA", MessageWindows.GetInstance().GetTrillianBotContactName()).entries.firstElement());

					if((wnd.GetCapabilities() & 4) != 0 && !justSendToServer)
					{
						// add to message database
						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().AddMessageBatch(msg.data, msg.length, 8, ConnectionManager.GetInstance().GetPrimaryIdentityDisplayName(), null, ww_bot.GetRemoteContact().GetName(), TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, 0, false);
						
						final MessageEntry echoFromOctopusBotEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInOurChatBeforeSend);
						if(echoFromOctopusBotEntry != null)
						{
							echoFromOctopusBotEntry.SetTimestampForUI(System.currentTimeMillis());
						}
							
						wnd.GetMessagesViewStuff().FinishAddMessageBatch();
					}

					int msgIDInBotChat = -1;

					if((ww_bot.GetCapabilities() & 4) != 0 && !justSendToServer)
					{
						// add to message database
						msgIDInBotChat = ww_bot.GetMessagesViewStuff().AddMessageBatch(msg.data, msg.length, 8, ConnectionManager.GetInstance().GetPrimaryIdentityDisplayName(), null, ww_bot.GetRemoteContact().GetName(), TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, 0, false);
						
						final MessageEntry echoFromOctopusBotEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInBotChat);
						if(echoFromOctopusBotEntry != null)
						{
							echoFromOctopusBotEntry.SetTimestampForUI(System.currentTimeMillis());
						}
							
						ww_bot.GetMessagesViewStuff().FinishAddMessageBatch();
						
						final MessageEntry echoFromBotEntry = ww_bot.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInBotChat);
						MessageEntry wnd_msgEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInOurChatBeforeSend);
						if(echoFromBotEntry != null && wnd_msgEntry != null)
						{
							// Links the bot-chat entry back to the entry in our chat.
							echoFromBotEntry.SetInReplyToStuffOutgoingEchoedEntry(wnd_msgEntry);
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
						msgIDInOurChatBeforeSend = wnd.GetMessagesViewStuff().AddMessageBatch(msg.data, msg.length, 8, ConnectionManager.GetInstance().GetPrimaryIdentityDisplayName(), null, null, TrillianAPI.GetInstance().GetLastServerUTC(), 0L, TrillianAPI.GetInstance().GetNextInOrderXSequence(), 0L, urgent, false);
						
						final MessageEntry msgEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(msgIDInOurChatBeforeSend);

						if(msgEntry != null)
						{
							msgEntry.SetTimestampForUI(System.currentTimeMillis());
							MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle(msgStrFinal);
						}
							
						wnd.GetMessagesViewStuff().FinishAddMessageBatch();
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
}
