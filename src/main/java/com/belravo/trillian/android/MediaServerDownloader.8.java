package com.belravo.trillian.android;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class MediaServerDownloader
{
	/**
	 * One pool of 20 connections shared by every instance.
	 */
	private static ConnectionThreadPool	conThreads_ = new ConnectionThreadPool(20);
	
	/**
	 * Every in-flight handler is listed here. Each removes itself on success, error or cancel.
	 * Access is always under this vector's lock.
	 */
	private final Vector <ConnectionThread.IConnectionHandler>	processingConnectionRequests_ = new Vector <ConnectionThread.IConnectionHandler>(1);
	/**
	 * Callbacks for download results, progress and errors for one media object.
	 */
	public interface RequestHandler
	{
		void OnError(MediaObjectInfo obj, ERR_Status_Code errorCode);
		void OnFileDownloadProgress(MediaObjectInfo obj, long downloadedBytes, long totalBytes);
		void OnResponseDownloadedFileObject(MediaObjectInfo obj, byte[] data);
		void OnResponseDownloadedThumbnail(MediaObjectInfo obj, byte[] data);
		void OnResponseHeadInfo(MediaObjectInfo obj);
	}
	interface IDownloadHandler
	{
		public RequestHandler GetRequestHandlerHandler();
		public MediaObjectInfo GetMediaObjectInfo();
	}
	interface IProtocol12_UploadTask
	{
		MessageEntry GetMessageEntry();
	}
	
	class PendingDownloadRequest
	{
		MediaObjectInfo	obj;
		RequestHandler	handler;
		boolean			cacheImage;
		PendingDownloadRequest(MediaObjectInfo obj, RequestHandler handler, boolean cacheImage){this.obj = obj; this.handler = handler; this.cacheImage = cacheImage;}
	}
	
	/**
	 * Upload requests waiting to run, keyed by the message entry they belong to.
	 */
	private final Hashtable <MessageEntry, PendingUploadRequest>	pendingUploadRequests_ = new Hashtable <MessageEntry, PendingUploadRequest>();
	class PendingUploadRequest
	{
		MessageEntry 	messageEntry;
		int				windowID;
		int				userMessageID;
		String			fileDisplayName;
		String			fileExtension;
		String			mimeType;
		byte 			data[];
		String			filePathForData;
		byte 			thumbnail[];
		int				imageWidth, imageHeight;
		int				urgent;
		String			owner;
		
		PendingUploadRequest (MessageEntry messageEntry, int windowID, int userMessageID, String fileDisplayName, String fileExtension, String mimeType, byte[] data, String filePathForData, byte[] thumbnail, int imageWidth, int imageHeight, int urgent, String owner)
		{
			this.messageEntry = messageEntry;
			this.windowID = windowID;
			this.userMessageID = userMessageID;
			this.fileDisplayName = fileDisplayName;
			this.fileExtension = fileExtension;
			this.mimeType = mimeType;
			this.data = data;
			this.filePathForData = filePathForData;
			this.thumbnail = thumbnail;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			this.urgent = urgent;
			this.owner = owner;
		}
	}
	
	/**
	 * Older single-step upload. Its response's Location header is the media URL delivered as the
	 * message.
	 */
	private class ProtocolOld_UploadTask_Uploading extends ConnectionThreadDefaultHandler implements IProtocol12_UploadTask
	{
		MediaObjectInfo 	obj_;
		int			windowID_;
		int			userMessageID_;
		int			urgent_;
		byte 		data_[];
		String		filePathForData_;
		long		alreadyUploadedSize_ = 0;
		int triesCount_;
		
		public ProtocolOld_UploadTask_Uploading(MediaObjectInfo obj, int windowID, int userMessageID, int urgent, byte[] data, String filePathForData, long alreadyUploadedSize)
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
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
			}
			catch (Throwable e)
			{
			}
			return null;
		}
		
		/**
		 * A paused upload is left alone. Only an upload that is not paused has its sending
		 * cancelled.
		 */
		private void HandleError()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
				{
					MessageEntry entry = msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
					if (entry != null && entry.GetUploadPaused())
						return;
					msgWnd.CancelMessageSending(userMessageID_);
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		public boolean OnResponseData(ConnectionThread con, int responseCode, Object tag, String url, Vector <String> vHeaders, InputStream ins)
		{
			// This older step also accepts 100 as success, not just 2xx.
			if (!((responseCode == 100) || (responseCode >= 200 && responseCode <= 299)))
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
			
			// Header names are lowercased so the "location" lookup ignores the server's casing.
			con.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			String uploadUrl = null;
			try
			{
				uploadUrl = httpHeaders_.get("location");
			}
			catch (Throwable e)
			{
			}
			
			if (uploadUrl != null && uploadUrl.length() > 0)
			{
				try
				{
					MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 1);
					if (msgWnd != null)
					{
						// The Location URL is sent as the message text and also stored as the
						// entry's initial media URL.
						byte[] t = Utils.GetBytesOfString(uploadUrl, "UTF-8");
						TrillianAPI.GetInstance().SendMessage(windowID_, userMessageID_, t, t.length, urgent_);
						GetMessageEntry().GetMediaServerObjectEntry().UpdateInitialMediaUrl(uploadUrl);
					}
				}
				catch (Throwable e)
				{
				}
			}
			else
				HandleError();
			
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			return true;
		}
		
		public boolean OnResponseException(ConnectionThread con, Object tag, Object exc)
		{
			try
			{
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
				HandleError();
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}
		
		public void OnRequestProgress(ConnectionThread con, Object tag, long readedBytes, long totalBytesToRead)
		{
			// Progress includes the bytes uploaded before resuming, so the total covers the whole
			// file. Example: 4000 already sent, 1000 of 6000 read reports 5000 of 10000.
			TrillianApplication.GetTrillianAppInstance().OnMessageSendingProgress(windowID_, userMessageID_, alreadyUploadedSize_ + readedBytes, alreadyUploadedSize_ + totalBytesToRead);
		}
		
		public boolean OnCancelledRequest(ConnectionThread con, Object tag)
		{
			try
			{
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
				HandleError();
			}
			catch (Throwable e)
			{
			}
			return true;
		}
		
		private Hashtable <String, String> httpHeaders_ = new Hashtable <String, String>();
	} // class ProtocolOld_UploadTask_Uploading
	
	/**
	 * Second step: a HEAD on the upload URL asks how many bytes the server already has, then
	 * starts a PUT from that offset.
	 */
	private class Protocol12_UploadTask_GetAlreadyUploadedDataSize extends ConnectionThreadDefaultHandler implements IProtocol12_UploadTask
	{
		MediaObjectInfo 	obj_;
		int					windowID_;
		int					userMessageID_;
		int					urgent_;
		byte 				data_[];
		String				filePathForData_;
		String				uploadUrl_;
		int triesCount_;
		
		public Protocol12_UploadTask_GetAlreadyUploadedDataSize(MediaObjectInfo obj, int windowID, int userMessageID, int urgent, byte[] data, String filePathForData, String uploadUrl)
		{
			obj_ = obj;
			windowID_ = windowID;
			userMessageID_ = userMessageID;
			urgent_ = urgent;
			data_ = data;
			filePathForData_ = filePathForData;
			uploadUrl_ = uploadUrl;
		}
		
		public MessageEntry GetMessageEntry()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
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
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
				{
					MessageEntry entry = msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
					if (entry != null && entry.GetUploadPaused())
						return;
					msgWnd.CancelMessageSending(userMessageID_);
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		public boolean OnResponseData(ConnectionThread con, int responseCode, Object tag, String url, Vector <String> vHeaders, InputStream ins)
		{
			if (!(responseCode >= 200 && responseCode <= 299))
			{
				try
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					MessageEntry msgEntry = GetMessageEntry();
					if (msgEntry != null)
						msgEntry.Protocol12_SetUploadUrl(null);
					HandleError();
					return true;
				}
				catch (Throwable e)
				{
				}
			}
			
			con.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			String indicatedUrl = uploadUrl_;
			String ccnFileUrlForDisplaying = null;
			long alreadyUploadedDataSize = 0;
			String sizeStr = null;
			try
			{
				sizeStr = httpHeaders_.get("trillian-media-received-size");
			}
			catch (Throwable e)
			{
			}
			if (sizeStr != null)
			{
				try
				{
					alreadyUploadedDataSize = Long.parseLong(sizeStr);
				}
				catch (Throwable e)
				{
				}
			}
			// With no received-size header, a trillian-media-url header means the upload is
			// already complete. The message is marked sent and that URL is sent as its text, with
			// no PUT. A received-size header that does not parse leaves the offset at 0, so the
			// upload restarts from the beginning.
			if (sizeStr == null)
			{
				try
				{
					ccnFileUrlForDisplaying = httpHeaders_.get("trillian-media-url");
				}
				catch (Throwable e)
				{
				}
				if (ccnFileUrlForDisplaying != null)
				{
					try
					{
						MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 1);
						if (msgWnd != null)
						{
							msgWnd.MarkMessageAsSent(userMessageID_);
							byte[] t = Utils.GetBytesOfString(ccnFileUrlForDisplaying, "UTF-8");
							TrillianAPI.GetInstance().SendMessage(windowID_, userMessageID_, t, t.length, urgent_);
						}
					}
					catch (Throwable e)
					{
					}
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					return true;
				}
			}
	
			String uploadUrl = indicatedUrl;
			// The resume offset goes into the query. Example: "…/x/" becomes "…/x/?offset=4096".
			// Any other URL gets "&offset=4096" appended.
			if (alreadyUploadedDataSize > 0)
			{
				if (uploadUrl.endsWith("/"))
					uploadUrl = uploadUrl + "?offset=" + String.valueOf(alreadyUploadedDataSize);
				else
					uploadUrl = uploadUrl + "&offset=" + String.valueOf(alreadyUploadedDataSize);
			}
			uploadUrl = GetTrillianMediaUrlWithPort(uploadUrl, true, false);
			if (uploadUrl != null && uploadUrl.length() > 0)
			{
				ConnectionThread connection = conThreads_.GetConnection();
				connection.Resume();
				
				final long alreadyUploadedSizeFinal = alreadyUploadedDataSize;
				Protocol12_UploadTask_Uploading newTask = new Protocol12_UploadTask_Uploading(obj_, windowID_, userMessageID_, urgent_, data_, filePathForData_, alreadyUploadedDataSize);
				// The next task is registered before SendRequest, so a callback removing it cannot
				// run before it is added.
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.add(newTask);
				}
				connection.SendRequest(
						new ConnectionThread.IRequestBodyStreamed()
						{
							InputStream inputStream_;
							// Counts from the resume offset, not 0, so the in-memory path indexes
							// data_ from the first byte the server has not received.
							long 		totalReadByteCount_ = alreadyUploadedSizeFinal;
							
							public long GetByteCount() throws IOException
							{
								long res = data_ != null ? data_.length : Utils.GetFileSize(filePathForData_);
								// Only the bytes still to send. Example: 10000-byte file, 4000
								// already received gives 6000. This is clamped at 0 if the server
								// reports more than the local size.
								return Math.max(0, res - alreadyUploadedSizeFinal);
							}
							
							public long WriteBytes(OutputStream os, long requestedCount, byte[] buf) throws IOException
							{
								// This is data passed by the calling side
								if (data_ != null)
								{
									long size = data_.length;
									if (requestedCount <= 0 || requestedCount >= buf.length)
										requestedCount = buf.length;
									// -1 marks the end of the body once the whole array has been
									// written.
									if (totalReadByteCount_ >= size)
										return -1;
									long readCount = Math.min(size - totalReadByteCount_, requestedCount);
									os.write(data_, (int)totalReadByteCount_, (int)readCount);
									totalReadByteCount_ += readCount;
									return readCount;
								}
	
								if (totalReadByteCount_ < 0)
									return -1;
								if (requestedCount <= 0 || requestedCount >= buf.length)
									requestedCount = buf.length;
								// Requests of zero or less, or at least the buffer length, are
								// capped at the buffer length before the 10 bytes are taken off.
								// Example: a 4096-byte buffer gives reads of at most 4086 bytes.
								requestedCount -= 10; // read 10 bytes less than the buffer allows
								if (inputStream_ == null){
									
									inputStream_ = new BufferedInputStream(Utils.OpenFileInputStream(filePathForData_), buf.length);

						            // The file stream is opened lazily and moved past the bytes
						            // the server already holds. After ResetPosition it is reopened
						            // and moved again, so a retried body restarts at the resume
						            // offset, not at byte 0.
						            inputStream_.skip(totalReadByteCount_);
								}
								int readedCount = inputStream_.read(buf, 0, (int)requestedCount);
								if (readedCount < 0)
									return -1;
								os.write(buf, 0, readedCount);
								totalReadByteCount_ += readedCount;
								return readedCount;
							}
							
							public void ResetPosition()
							{
								// Rewinds to the resume offset and drops the stream so the next
								// WriteBytes reopens it.
								totalReadByteCount_ = alreadyUploadedSizeFinal;
								try
								{
									if (inputStream_ != null)
										inputStream_.close();
									inputStream_ = null;
								}
								catch (Throwable e)
								{
								}
							}
						},
						newTask,
						uploadUrl,
						"PUT",
						false);
			}
			else
				HandleError();
					
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
						
			return true;
		}
		
		public boolean OnResponseException(ConnectionThread con, Object tag, Object exc)
		{
			// Retry after 3 seconds; give up after 3 tries
			try
			{
				MessageEntry msgEntry;
				triesCount_++;
				if (triesCount_ >= 3)
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					msgEntry = GetMessageEntry();
					// Sending is cancelled only when no pending upload request is queued for this
					// entry. Either way the queue for the entry is then processed.
					if (pendingUploadRequests_.get(msgEntry) == null)
						HandleError();
					ProcessPendingUploadRequests(msgEntry);
				}
				else
				{
					// Sleeps on the calling connection thread, which blocks it for the whole
					// delay.
					Thread.sleep(3000);
				}
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}
		
		public boolean OnCancelledRequest(ConnectionThread con, Object tag)
		{
			try
			{
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}

				MessageEntry msgEntry = GetMessageEntry();
				if (pendingUploadRequests_.get(msgEntry) == null)
					HandleError();
				ProcessPendingUploadRequests(msgEntry);
			}
			catch (Throwable e)
			{
			}
			return true;
		}
		
		private Hashtable <String, String> httpHeaders_ = new Hashtable <String, String>();
	} // class Protocol12_UploadTask_GetAlreadyUploadedDataSize

	/**
	 * First step: the response's Location header gives the upload URL, which is then checked with
	 * a HEAD request.
	 */
	private class Protocol12_UploadTask_GetUploadingUrl extends ConnectionThreadDefaultHandler implements IProtocol12_UploadTask
	{
		MediaObjectInfo 	obj_;
		int					windowID_;
		int					userMessageID_;
		int					urgent_;
		byte 				data_[];
		String				filePathForData_;
		int triesCount_;
		
		public Protocol12_UploadTask_GetUploadingUrl(MediaObjectInfo obj, int windowID, int userMessageID, int urgent, byte[] data, String filePathForData)
		{
			obj_ = obj;
			windowID_ = windowID;
			userMessageID_ = userMessageID;
			urgent_ = urgent;
			data_ = data;
			filePathForData_ = filePathForData;
		}
		
		public MessageEntry GetMessageEntry()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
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
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
				{
					MessageEntry entry = msgWnd.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID_);
					if (entry != null && entry.GetUploadPaused())
						return;
					msgWnd.CancelMessageSending(userMessageID_);
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		public boolean OnResponseData(ConnectionThread con, int responseCode, Object tag, String url, Vector <String> vHeaders, InputStream ins)
		{
			if (!(responseCode >= 200 && responseCode <= 299))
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
			con.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			String uploadUrl = null;
			try
			{
				uploadUrl = httpHeaders_.get("location");
			}
			catch (Throwable e)
			{
			}
			MessageEntry msgEntry = GetMessageEntry();
			// The URL is stored on the entry even when it is null or empty.
			if (msgEntry != null)
				msgEntry.Protocol12_SetUploadUrl(uploadUrl);
			if (uploadUrl != null && uploadUrl.length() > 0)
			{
				ConnectionThread connection = conThreads_.GetConnection();
				connection.Resume();
				Protocol12_UploadTask_GetAlreadyUploadedDataSize newTask = new Protocol12_UploadTask_GetAlreadyUploadedDataSize(obj_, windowID_, userMessageID_, urgent_, data_, filePathForData_, uploadUrl);
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.add(newTask);
				}
				// Empty body: the HEAD only reads the server's received-size and media-url
				// headers.
				connection.SendRequest(
						"",
						newTask,
						GetTrillianMediaUrlWithPort(uploadUrl, true, false),
						"HEAD",
						false);
			}
			else
				HandleError();
					
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
						
			return true;
		}
		
		public boolean OnResponseException(ConnectionThread con, Object tag, Object exc)
		{
			// Retry after 3 seconds; give up after 3 tries
			try
			{
				MessageEntry msgEntry;
				triesCount_++;
				if (triesCount_ >= 3)
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					msgEntry = GetMessageEntry();
					// Same rule as the HEAD step: cancel only when nothing is queued for this
					// entry, then process its queue.
					if (pendingUploadRequests_.get(msgEntry) == null)
						HandleError();
					ProcessPendingUploadRequests(msgEntry);
				}
				else
				{
					Thread.sleep(3000);
				}
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}
		
		public boolean OnCancelledRequest(ConnectionThread con, Object tag)
		{
			try
			{
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
				
				MessageEntry msgEntry = GetMessageEntry();
				if (pendingUploadRequests_.get(msgEntry) == null)
					HandleError();
				ProcessPendingUploadRequests(msgEntry);
			}
			catch (Throwable e)
			{
			}
			return true;
		}
		
		private Hashtable <String, String> httpHeaders_ = new Hashtable <String, String>();
	} // class Protocol12_UploadTask_GetUploadingUrl
		
	
} // class MediaServerDownloader
