package com.belravo.trillian.android;

import android.util.Log;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MediaServerDownloader
{
	/**
	 * This static pool of 20 connections is shared by every instance.
	 */
	private static ConnectionThreadPool	conThreads_ = new ConnectionThreadPool(20);

	private static long VALID_INTERVAL_FOR_AUTH_TOKEN_MS  = 3600 * 1000L;

	/**
	 * This holds the handlers whose requests are in flight. Every finishing path removes its
	 * handler while synchronized on this vector.
	 */
	private final Vector< ConnectionThread.IConnectionHandler >	processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1);
	private final Hashtable< MessageEntry, PendingUploadRequest > pendingUploadRequests_ = new Hashtable<MessageEntry,MediaServerDownloader.PendingUploadRequest>();

	enum ERR_Status_Code 
	{
		ERR_Success,
		ERR_Head_fail,
		ERR_Thumbnail_fail,
		ERR_File_fail,
		ERR_Server_FileNotFound,
		ERR_Auth_Token_Request_fail,
		ERR_Protocol12_UploadingTask_GetUploadUrl_fail,
		ERR_Protocol12_UploadingTask_Uploading_fail
	}

	public interface RequestHandler
	{
		void OnError(MediaObjectInfo obj, ERR_Status_Code statusCode);

		void OnFileDownloadProgress(MediaObjectInfo obj, long totalSize, long downloadedSize);

		void OnResponseDownloadedFileObject(MediaObjectInfo obj, byte[] data);

		void OnResponseDownloadedThumbnail(MediaObjectInfo obj, byte[] data);

		void OnResponseHeadInfo(MediaObjectInfo obj);
	}
		
	interface IProtocol12_UploadTask
	{
		public MessageEntry GetMessageEntry();
	}

	// Requests an auth token for a media server and then resends the original request with it
	private class DownloadAuthTokenHandler extends ConnectionThreadDefaultHandler
	{
		int triesCount_;
		private Hashtable<String,String> httpHeaders_ = new Hashtable<String,String>();
		
		MediaObjectInfo obj_;
		RequestHandler handler_;
		ConnectionThreadDefaultHandler connHandlerOrig_;
		String urlOrig_;
		String urlToRequestTokenFor_;
		String httpRequestTypeOrig_;
		Object dataOrig_;
		Hashtable<String,String> requestHeadersOrig_;
		
		public DownloadAuthTokenHandler(MediaObjectInfo obj, RequestHandler handler, ConnectionThreadDefaultHandler connHandlerOrig, String urlOrig, String urlToRequestTokenFor, String httpRequestTypeOrig, Object dataOrig, Hashtable<String,String> requestHeadersOrig)
		{
			obj_ = obj;
			handler_ = handler;
			connHandlerOrig_ = connHandlerOrig;
			urlOrig_ = urlOrig;
			urlToRequestTokenFor_ = urlToRequestTokenFor;
			httpRequestTypeOrig_ = httpRequestTypeOrig;
			dataOrig_ = dataOrig;
			requestHeadersOrig_ = requestHeadersOrig;
		}
		
		private void NotifyError()
		{
			// The callback is wrapped so that an exception from it cannot escape the response
			// path.
			RequestHandler h = handler_;
			if (h != null)
			{
				try
				{
					h.OnError(obj_, ERR_Status_Code.ERR_Auth_Token_Request_fail);
				}
				catch (Throwable e)
				{
				}
			}
		}
		
		public boolean OnResponseData(ConnectionThread conThread, int responseCode, Object responseData, String responseText, Vector<String> responseHeaders, InputStream is) 
		{
			String token = null;
			Utils.DNSSRVRecord msgServerRec = GetTrillianMediaUrlServerInfo(urlToRequestTokenFor_, null);
			try
			{
				if (responseCode == 200 || responseCode == 201)
				{
					conThread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
					
					int tokenStart = responseText.indexOf("token name=\"");
					if (tokenStart > 0)
					{
						int tokenEnd = responseText.indexOf("\">", tokenStart);
						if (tokenEnd > 0)
						{
							// The offset 12 is the length of `token name="`, so the substring
							// starts at the token's first character and stops before the closing
							// `">`.
							token = responseText.substring(tokenStart + 12, tokenEnd);
						}
					}
					
					// default validity, 5 minutes shorter than the token interval
					long validTill = System.currentTimeMillis() + VALID_INTERVAL_FOR_AUTH_TOKEN_MS - 300000L;
					// The default is now + 3600000 - 300000 ms, which is 3300000 ms or 55 minutes
					// ahead.
					int expiresStart = responseText.indexOf("<expiresAt>");
					if (expiresStart > 0)
					{
						int expiresEnd = responseText.indexOf("<", expiresStart + 1);
						if (expiresEnd > 0)
						{
							// The offset 11 skips `<expiresAt>`. The server value is in seconds
							// and is scaled to milliseconds, so "120" becomes 120000. If parsing
							// fails, the 55-minute default is kept.
							try
							{
								// server gives seconds
								validTill = 1000L * Long.parseLong(responseText.substring(expiresStart + 11, expiresEnd));
							}
							catch (Throwable e)
							{
							}
						}
					}
					
					msgServerRec.authToken = token;
					msgServerRec.authTokenTimestampValidTill = validTill;
					msgServerRec.isRequestingRightNow = false;
					
					// This handler is swapped for the original one in the tracking list, so the
					// resent request stays tracked once the token fetch is done.
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					ConnectionThread newConThread = conThreads_.GetConnection();
					newConThread.Resume();
					
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.add(connHandlerOrig_);
					}
					
					Object dataToSend = dataOrig_;
					// The token is appended, URL-encoded, only to a non-empty String payload.
					// Other payload types and empty strings are resent unchanged.
					if (dataToSend instanceof String)
					{
						String strData = (String)dataToSend;
						if (strData.length() > 0 && msgServerRec.authToken != null)
						{
							dataToSend = strData + "&token=" + Utils.ConvertToURLEncoding(msgServerRec.authToken);
						}
					}
					
					newConThread.SendRequest(dataToSend, connHandlerOrig_, urlOrig_, httpRequestTypeOrig_, false, requestHeadersOrig_);
					
					// Requests that were queued for this server while the token was being fetched
					// are released only after the token is stored.
					FlushAllPendingPendingMediaObjectRequestsForMediaServer(msgServerRec);
					return true;
				}
				
				// For any status other than 200 or 201, the flag is cleared so a later request can
				// fetch a token again, and the handler reports an error.
				msgServerRec.isRequestingRightNow = false;
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
			}
			catch (Throwable e)
			{
				msgServerRec.isRequestingRightNow = false;
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
			}
			
			NotifyError();
			return true;
		}
		
		public boolean OnResponseException(ConnectionThread conThread, Object requestData, Object e)
		{
			try
			{
				// The first two exceptions sleep 3 s on the calling thread and return false. The
				// third clears the requesting flag, drops the handler and reports an error.
				if (++triesCount_ < 3)
				{
					Thread.sleep(3000L);
					return false;
				}
				
				GetTrillianMediaUrlServerInfo(urlOrig_, null).isRequestingRightNow = false;
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
			}
			catch (Throwable e1)
			{
				// If the sleep or cleanup throws, the handler still returns false and reports
				// nothing.
				return false;
			}
			
			NotifyError();
			return true;
		}
		
		public boolean OnCancelledRequest(ConnectionThread conThread, Object requestData)
		{
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			NotifyError();
			return true;
		}
	}

	enum DownloadHandlerRequestType
	{
		Type_Thumbnail,
		Type_File,
		Type_Tenor_Big_Gif,
		Type_Tenor_Tiny_Gif
	}
	
	private class Protocol12_UploadTask_Uploading extends ConnectionThreadDefaultHandler implements MediaServerDownloader.IProtocol12_UploadTask
	{
		MediaObjectInfo obj_;
		int windowID_;
		int userMessageID_;
		int urgent_;
		int triesCount_;
		
		long alreadyUploadedSize_ = 0;
		
		byte[] data_;
		String filePathForData_;
		
		public Protocol12_UploadTask_Uploading(MediaObjectInfo obj, int windowID, int userMessageID, int urgent, byte[] data, String filePathForData, long alreadyUploadedSize)
		{
			obj_ = obj;
			windowID_ = windowID;
			userMessageID_ = userMessageID;
			urgent_ = urgent;
			data_ = data;
			filePathForData_ = filePathForData;
			
			alreadyUploadedSize_ = alreadyUploadedSize;
		}

		public MessageEntry GetMessageEntry()
		{
		    // This returns null when the window is gone or the lookup throws.
		    try
			{
				MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
		    	if (wnd != null)
		    	{
		    		MessageEntry retval = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
		    		return retval;
		    	}
			}
			catch (Throwable e)
			{
			}

			return null;
		}
		
		private void HandleError()
		{
			try
			{
				MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (wnd != null)
				{
					MessageEntry msgEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
					if (msgEntry != null)
					{
						// A paused upload is left alone, so the message is not cancelled.
						if (msgEntry.GetUploadPaused())
						{
							return;
						}
					}
					
					wnd.CancelMessageSending(userMessageID_);
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		public boolean OnResponseData(ConnectionThread conThread, int responseCode, Object responseData, String statusText, Vector<String> responseHeaders, InputStream is) 
		{
			// a successful upload returns the media url in the Location header
			
			if (responseCode != 100)
			{
				if (responseCode < 200 || responseCode > 299)
				{
					try
					{
						synchronized (processingConnectionRequests_)
						{				
							processingConnectionRequests_.remove(this);
						}

						HandleError();
						
						return true;
					}
					catch (Throwable e)
					{					
					}
				}
			}
				
			conThread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			
			String location = null;
			try
			{
				location = httpHeaders_.get("location");
			}
			catch (Throwable e)
			{
			}
			
			if (location != null && location.length() > 0)
			{
				try
				{
					MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 1);
					if (wnd != null)
					{
						byte[] dataToSend = Utils.GetBytesOfString(location, "UTF-8");
						// The media URL from Location is sent as the UTF-8 message body, and the
						// entry then records it as its initial media URL.
						TrillianAPI.GetInstance().SendMessage(windowID_, userMessageID_, dataToSend, dataToSend.length, this.urgent_);
						
						MessageEntry msgEntry = GetMessageEntry();						
						msgEntry.GetMediaServerObjectEntry().UpdateInitialMediaUrl(location);
					}
				}
				catch (Throwable e)
				{
				}
			}
			else
			{
				HandleError();
			}

			{							
				synchronized (processingConnectionRequests_)
				{				
					processingConnectionRequests_.remove(this);
				}
			}
			
			return true;
		}

		private Hashtable<String,String> httpHeaders_ = new Hashtable<String,String>();

		public boolean OnResponseException(ConnectionThread conThread, Object requestData, Object e)
		{
			try
			{			
				synchronized (processingConnectionRequests_)
				{				
					processingConnectionRequests_.remove(this);
				}
				
				// Sending is cancelled only when no pending upload is queued for this entry. In
				// either case the pending uploads are processed next.
				if (pendingUploadRequests_.get(GetMessageEntry()) == null)
				{
					HandleError();
				}
				
				MessageEntry msgEntry = GetMessageEntry();
				ProcessPendingUploadRequests(msgEntry);
			}
			catch (Throwable e1)
			{							
			}
			
			return true;
		}

		public void OnRequestProgress(ConnectionThread conThread, Object requestData, long total, long currentPos)
		{
			Log.d("55555777", "OnRequestProgress totalBytes = " + total + " sentBytes = " + currentPos);
			
			TrillianApplication app = TrillianApplication.GetTrillianAppInstance();
			// Bytes from earlier attempts are added so progress covers the whole file. With 4000
			// already uploaded and 1000 of 6000 sent, it reports 5000 of 10000.
			app.OnMessageSendingProgress(windowID_, userMessageID_, alreadyUploadedSize_ + total, alreadyUploadedSize_ +  currentPos);
		};

		public boolean OnCancelledRequest(ConnectionThread conThread, Object requestData)
		{
			try
			{			
				synchronized (processingConnectionRequests_)
				{				
					processingConnectionRequests_.remove(this);
				}

				if (pendingUploadRequests_.get(GetMessageEntry()) == null)
				{
					HandleError();
				}
				
				MessageEntry msgEntry = GetMessageEntry();
				ProcessPendingUploadRequests(msgEntry);
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}	
	};
}
