package com.belravo.trillian.android;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Tracks running media-server connections and queues at most one pending upload per MessageEntry
 * and one pending download per MediaObjectInfo. A newer request for the same key replaces the
 * queued one.
 */
public class MediaServerDownloader {

	enum ERR_Status_Code {
		ERR_Success, // no error
		ERR_Head_fail,
		ERR_Thumbnail_fail,
		ERR_File_fail,
		ERR_Server_FileNotFound,
		ERR_Auth_Token_Request_fail,
		ERR_Protocol12_UploadingTask_GetUploadUrl_fail,
		ERR_Protocol12_UploadingTask_Uploading_fail
	}

	public interface RequestHandler {
		void OnError(MediaObjectInfo obj, ERR_Status_Code statusCode);
		void OnFileDownloadProgress(MediaObjectInfo obj, long bytesReceived, long totalFileLength);
		void OnResponseDownloadedFileObject(MediaObjectInfo obj, byte[] data);
		void OnResponseDownloadedThumbnail(MediaObjectInfo obj, byte[] data);
		void OnResponseHeadInfo(MediaObjectInfo obj);
	}
	
	class PendingDownloadRequest {
		MediaObjectInfo obj;
		RequestHandler handler;
		boolean cacheImage;
		
		PendingDownloadRequest(MediaObjectInfo obj,RequestHandler handler,boolean cacheImage) {
			this.obj = obj;
			this.handler = handler;
			this.cacheImage = cacheImage;
		}
	}
	
	interface IProtocol12_UploadTask {
		MessageEntry GetMessageEntry();
	}

	interface IDownloadHandler {
		MediaObjectInfo GetMediaObjectInfo();
		RequestHandler GetRequestHandlerHandler();
	}

	// if we have a thread for given request, then schedule it as pending and when a thread is done, then take the pending request and initiate its processing
	private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1); // dont allocate more memory by default
	private final Hashtable<MessageEntry,PendingUploadRequest> pendingUploadRequests_ = new Hashtable<MessageEntry,PendingUploadRequest>(); // keyed by MessageEntry, only the last one is kept
	private final Hashtable<MediaObjectInfo,PendingDownloadRequest> pendingDownloadRequests_ = new Hashtable<MediaObjectInfo,PendingDownloadRequest>(); // keyed by MediaObjectInfo, only the last one is kept
	
	/**
	 * Static, so every MediaServerDownloader instance shares this one pool.
	 */
	private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(20);

	/**
	 * When an upload task for the same message entry is still running in the pool, this call is
	 * queued and replayed later by ProcessPendingUploadRequests. When an upload URL is already
	 * stored, the upload resumes through a HEAD request. Otherwise a new upload URL is requested
	 * with a POST.
	 */
	public final void Protocol12_UploadMediaFile(int windowID,int userMessageID,String fileDisplayName,String fileExtension,String mimeType,byte data[],String filePathForData,byte thumbnail[],int imageWidth,int imageHeight,int urgent,String owner) {
		Utils.DNSSRVRecord ourMediaServerErl = GetOurTrillianMediaUrlServerInfo();
		MessageWindows.MessageWindow w = MessageWindows.GetInstance().GetWindowByWindowID(windowID,0);
		if (w == null)
			return;
		MessageEntry msgEntry = w.GetMessagesViewStuff().GetMessageEntryByMsgID(userMessageID);
		if (msgEntry != null) {		
			// Any fresh call to this method clears the paused flag, so resuming a paused upload
			// goes through here.
			msgEntry.SetUploadPaused(false);
			synchronized(this.processingConnectionRequests_) {
				// search if we have any request for this, and if it is still running mark this one as pending; it is restarted through this method when the running one is finished
				{ // check if there is such request
					// Walk backwards so that remove(i) does not shift elements that have not been
					// visited yet.
					int i=processingConnectionRequests_.size()-1;
					for(;i>=0;i--) {
						ConnectionThread.IConnectionHandler o = processingConnectionRequests_.elementAt(i);
						if (o instanceof IProtocol12_UploadTask) {
							IProtocol12_UploadTask handler = (IProtocol12_UploadTask)o;
							if (msgEntry == handler.GetMessageEntry()) {
								// A handler that is listed here but no longer in the pool is
								// treated as finished and dropped. Only a live one causes
								// queueing.
								if (conThreads_.HasRequestByHandler(o)) {
									PendingUploadRequest pendingRequest = new PendingUploadRequest(msgEntry,windowID,userMessageID,fileDisplayName,fileExtension,mimeType,data,filePathForData,thumbnail,imageWidth,imageHeight,urgent,owner);
									this.pendingUploadRequests_.put(msgEntry, pendingRequest);
									return; // we will continue the processing from the pending request (using this same method)
								} else {
									processingConnectionRequests_.remove(i); // remove handler - that should have been finished
								}
							}
						}
					}
				}
			}
			// The HEAD response tells how much was already uploaded. The form POST below is
			// skipped entirely in this case.
			if (! Utils.IsNullOrEmpty(msgEntry.Protocol12_GetUploadUrl())) { // fetch HEAD for the already started upload to find out how much has been uploaded
				ProcessMediaServerRequest(null,null,new Protocol12_UploadTask_GetAlreadyUploadedDataSize(null,windowID,userMessageID,urgent,data,filePathForData,msgEntry.Protocol12_GetUploadUrl()),GetTrillianMediaUrlWithPort(msgEntry.Protocol12_GetUploadUrl(),true,false),"HEAD","");
				
				return;
			}
		}
		
		// w is non-null from here on. When msgEntry is null, no pending or resume check is made
		// and a new upload is started.
		String username = Utils.GetUsernamePartFromEmailName(w.GetRemoteContact().GetName());
		String domain = Utils.GetHostPartFromEmailName(w.GetRemoteContact().GetName());
		if (domain == null)
			domain = "trillian.im"; // in case host part is not set, then just assume the domain
		StringBuilder tosign = new StringBuilder();
		tosign.append("name=").append(Utils.ConvertToURLEncoding(fileDisplayName));
		tosign.append("&type=").append(Utils.ConvertToURLEncoding(mimeType));
		// Size stays 0 when the file size cannot be read. The request is still sent.
		long dataFileSize = 0;
		if (data != null) {
			try {
				dataFileSize = data.length;
			} catch (Throwable t) {}
		} else {
			try {
				dataFileSize = Utils.GetFileSize(filePathForData);
			} catch (Throwable t) {}
		}
		tosign.append("&size=").append(String.valueOf(dataFileSize));
		// Dimensions are sent only when both are positive. Width 0 with height 480 sends neither.
		if (imageWidth>0 && imageHeight>0)
			tosign.append("&imagewidth=").append(String.valueOf(imageWidth)).append("&imageheight=").append(String.valueOf(imageHeight));
		if (thumbnail != null && thumbnail.length > 0)
			tosign.append("&thumbnail=").append(Utils.EncodeBase64UrlEncoded(thumbnail));
		
		Protocol12_UploadTask_GetUploadingUrl task = new Protocol12_UploadTask_GetUploadingUrl(null,windowID,userMessageID,urgent,data,filePathForData);
		RequestHandler uploadRequestHandler = new RequestHandler() {
			@Override
			public void OnResponseHeadInfo(MediaObjectInfo obj) {}
			@Override
			public void OnError(MediaObjectInfo obj, ERR_Status_Code statusCode) { // cancel sending on failure
				try {
					MessageWindows.MessageWindow w = MessageWindows.GetInstance().GetWindowByWindowID(windowID,0);
					if (w != null)
						w.CancelMessageSending(userMessageID);
				} catch (Throwable t) {}
			}
			@Override
			public void OnResponseDownloadedThumbnail(MediaObjectInfo obj, byte[] data) {}
			@Override
			public void OnResponseDownloadedFileObject(MediaObjectInfo obj, byte[] data) {}
			@Override
			public void OnFileDownloadProgress(MediaObjectInfo obj, long bytesReceived, long totalFileLength) {}
		};
		
		String msRequestUrl;
		boolean shouldRequestAuthToken;
		// Case-insensitive. Any owner other than our account, including a null owner, targets the
		// remote contact's domain channel instead of our user media path.
		if (! Utils.strEqualIgnoreCase(owner, TrillianAPI.GetInstance().GetAstraAccountName())) { // send to the domain's channel
			shouldRequestAuthToken = ShouldRequestAuthToken(null, domain);
			msRequestUrl = "https://"+GetTrillianMediaUrlServerInfo(null,domain).host + "/v4/"+Utils.ConvertToURLEncoding(domain) + "/channels/" + Utils.ConvertToURLEncoding(username) + "/media/";
		} else { // send to our media server, for the current account
			String effectiveAstraDomain = TrillianAPI.GetInstance().GetDomainOfAccount();
			if (effectiveAstraDomain == null)
				effectiveAstraDomain = "trillian.im"; // in case the domain is not set, then just assume the domain

			msRequestUrl = "https://"+ourMediaServerErl.host + "/v4/"+Utils.ConvertToURLEncoding(effectiveAstraDomain) + "/users/" + Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount()) + "/media/";
			shouldRequestAuthToken = ShouldRequestAuthToken(msRequestUrl, null);
		}
		
		Utils.DNSSRVRecord erl = GetTrillianMediaUrlServerInfo(msRequestUrl,null);
		// A cached token is sent only when no new token has to be requested first.
		if (erl != null && erl.authToken != null && ! shouldRequestAuthToken) {
			tosign.append("&token=").append(Utils.ConvertToURLEncoding(erl.authToken));
		}
		
		// After an earlier failure to get an auth token, sending is cancelled here instead of
		// posting.
		if (erl != null && erl.protocol12_failedToGetAuthToken) {
			try {
				w.CancelMessageSending(userMessageID);
			} catch (Throwable t) {}
			return;
		}
		ProcessMediaServerRequest(null,uploadRequestHandler,task,GetTrillianMediaUrlWithPort(msRequestUrl,true,true),msRequestUrl,"POST",tosign.toString(),false, null);
	}
	
	/**
	 * Matches a running download either by the same MediaObjectInfo instance or by the entry's
	 * media server object being the request handler. Any exception, including a null msgEntry,
	 * yields false. Pool membership is not checked.
	 */
	public boolean CanPauseDownload(MessageEntry msgEntry) {
		try {
			if (this.conThreads_ != null) {
				synchronized(this.processingConnectionRequests_) {
					int i=this.processingConnectionRequests_.size()-1;
					for(;i>=0;i--) {
						Object o = this.processingConnectionRequests_.elementAt(i);
						if (o instanceof IDownloadHandler) {
							IDownloadHandler handler = (IDownloadHandler)o;
							boolean found=false;
							if ((msgEntry.GetMediaServerObjectEntry() != null && msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo() != null && handler.GetMediaObjectInfo() == msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo()) || (msgEntry.GetMediaServerObjectEntry() != null && handler.GetRequestHandlerHandler() == msgEntry.GetMediaServerObjectEntry())) {
								found = true;
							}
							if (found) {
								if (msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo() != null && msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo().downloadPaused_)
									return false; // already paused
								return true;
							}
						}
					}
				}
			}
		} catch (Throwable t) {}
		return false;
	}
			
	/**
	 * Pausing means flagging the object paused, reporting ERR_File_fail to its handler, dropping
	 * any queued retry, and then cancelling the pool request. Returns false when nothing is
	 * running or it is already paused.
	 */
	public boolean CanPauseAndHavePausedDownload(MessageEntry msgEntry) {
		ConnectionThread.IConnectionHandler currentConnectionThreadHandler = null;
		try {
			if (this.conThreads_ == null)
				return false;
			{
				synchronized(this.processingConnectionRequests_) {
					boolean found=false;
					{ // check if there is such request
						int i=this.processingConnectionRequests_.size()-1;
						for(;i>=0;i--) {
							Object o = this.processingConnectionRequests_.elementAt(i);
							if (o instanceof IDownloadHandler) {
								IDownloadHandler handler = (IDownloadHandler)o;
								if ((msgEntry.GetMediaServerObjectEntry() != null && msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo() != null && handler.GetMediaObjectInfo() == msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo()) || (msgEntry.GetMediaServerObjectEntry() != null && handler.GetRequestHandlerHandler() == msgEntry.GetMediaServerObjectEntry())) {
									found=true;
									currentConnectionThreadHandler = (ConnectionThread.IConnectionHandler)o;
									break;
								}
							}
						}
					}
					if (! found)
						return false;
				}
			}

			{
				// Without a MediaObjectInfo there is no paused flag to set. The handler is still
				// notified and the request is still cancelled.
				if (msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo() != null) {
					if (msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo().downloadPaused_)
						return false; // already paused
					msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo().downloadPaused_ = true;
				}

				{ // report finishing
					// Handlers are told of the stop before the connection is cancelled.
					if (((IDownloadHandler)currentConnectionThreadHandler).GetRequestHandlerHandler() != null)
						((IDownloadHandler)currentConnectionThreadHandler).GetRequestHandlerHandler().OnError(((IDownloadHandler)currentConnectionThreadHandler).GetMediaObjectInfo(),ERR_Status_Code.ERR_File_fail);
				}
				if (msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo() != null) {
					// Dropping the queued request keeps a finishing connection from restarting the
					// paused download.
					this.pendingDownloadRequests_.remove(msgEntry.GetMediaServerObjectEntry().GetMediaObjectInfo());
				}
			}
		} catch (Throwable t) {
			return false;
		}
		
		try {
			// Runs outside the lock. A failed cancel still reports the pause as done.
			conThreads_.RemoveRequestByHandler(currentConnectionThreadHandler); // remove and cancel the handler
		} catch (Throwable t) {}
		
		return true;
	}

	/**
	 * Unlike CanPauseDownload, an entry already flagged paused reports false even while its task
	 * is listed.
	 */
	public boolean CanPauseUpload(MessageEntry msgEntry) {
		try {
			if (this.conThreads_ != null) {
				{
					synchronized(this.processingConnectionRequests_) {
						boolean found=false;
						{ // check if there is such request
							int i=this.processingConnectionRequests_.size()-1;
							for(;i>=0;i--) {
								Object o = this.processingConnectionRequests_.elementAt(i);
								if (o instanceof IProtocol12_UploadTask) {
									IProtocol12_UploadTask handler = (IProtocol12_UploadTask)o;
									if (msgEntry == handler.GetMessageEntry()) {
										found=true;
										break;
									}
								}
							}
						}
						if (! found)
							return false;
					}
				}

				if (msgEntry.GetUploadPaused())
					return false; // already paused
				
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}
	
	/**
	 * Same pattern as CanPauseAndHavePausedDownload, but no error callback is sent. The paused
	 * flag stays set until Protocol12_UploadMediaFile is called again.
	 */
	public boolean CanPauseAndHavePausedUpload(MessageEntry msgEntry) {
		ConnectionThread.IConnectionHandler currentConnectionThreadHandler = null;
		try {
			if (this.conThreads_ == null)
				return false;
			{
				synchronized(this.processingConnectionRequests_) {
					boolean found=false;
					{ // check if there is such request
						int i=this.processingConnectionRequests_.size()-1;
						for(;i>=0;i--) {
							Object o = this.processingConnectionRequests_.elementAt(i);
							if (o instanceof IProtocol12_UploadTask) {
								IProtocol12_UploadTask handler = (IProtocol12_UploadTask)o;
								if (msgEntry == handler.GetMessageEntry()) {
									found=true;
									currentConnectionThreadHandler = (ConnectionThread.IConnectionHandler)o;
									break;
								}
							}
						}
					}
					if (! found)
						return false;
				}
			}

			{
				if (msgEntry.GetUploadPaused())
					return false; // already paused
				msgEntry.SetUploadPaused(true);
				// Without this, a queued upload would be replayed once the cancelled connection
				// finishes.
				this.pendingUploadRequests_.remove(msgEntry);
			}
		} catch (Throwable t) {
			return false;
		}
		try {
			conThreads_.RemoveRequestByHandler(currentConnectionThreadHandler); // remove and cancel the handler
		} catch (Throwable t) {}
		
		return true;
	}

	
	
	/**
	 * The replay runs on a job thread, so Protocol12_UploadMediaFile, which may re-queue, is not
	 * re-entered on the finishing connection's thread.
	 */
	private void ProcessPendingUploadRequests(MessageEntry responsibleMessageEntryForTheRequest) {
		if (responsibleMessageEntryForTheRequest==null)
			return;
		
		JobThreads.Run(new Runnable() { public void run() {  
			// search for pending requests that have to be continued now
			PendingUploadRequest pendingRequest = null;
			{
				synchronized(processingConnectionRequests_) {
					Iterator<PendingUploadRequest> it = pendingUploadRequests_.values().iterator();
					for(;it.hasNext();) {
						PendingUploadRequest curPendingRequest = (PendingUploadRequest)it.next();
						if (curPendingRequest.messageEntry == responsibleMessageEntryForTheRequest) {
							pendingRequest = curPendingRequest;
							// Removing under the lock means a queued upload is replayed only once.
							// The break right after removal keeps the fail-fast iterator from
							// being used on the modified table.
							pendingUploadRequests_.remove(pendingRequest.messageEntry);
							break;
						}
					}
				}
			}
			if (pendingRequest != null) { // if we found pending request, then process it
				Protocol12_UploadMediaFile(pendingRequest.windowID,pendingRequest.userMessageID,pendingRequest.fileDisplayName,pendingRequest.fileExtension,pendingRequest.mimeType,pendingRequest.data,pendingRequest.filePathForData,pendingRequest.thumbnail,pendingRequest.imageWidth,pendingRequest.imageHeight,pendingRequest.urgent,pendingRequest.owner);
			}
		}});
	}
	
	/**
	 * Unlike uploads, the queued download is restarted synchronously on the caller's thread.
	 */
	private void ProcessPendingDownloadRequests(MediaObjectInfo responsibleObjectForTheRequest) {
		if (responsibleObjectForTheRequest==null)
			return;
		
		// search for pending requests that have to be continued now
		PendingDownloadRequest pendingRequest = null;
		{
			synchronized(processingConnectionRequests_) {
				Iterator<PendingDownloadRequest> it = pendingDownloadRequests_.values().iterator();
				for(;it.hasNext();) {
					PendingDownloadRequest curPendingRequest = (PendingDownloadRequest)it.next();
					if (curPendingRequest.obj == responsibleObjectForTheRequest) {
						pendingRequest = curPendingRequest;
						pendingDownloadRequests_.remove(pendingRequest.obj);
						break;
					}
				}
			}
		}
		if (pendingRequest != null) { // if we found pending request, then process it
			RequestFile(pendingRequest.obj,pendingRequest.handler,pendingRequest.cacheImage);
		}
	}
	
	private String ExtractMediaServerFromTrillianMediaUrl(String url) {
		if (url == null)
			return null;
		try {
			final String mediaPathValuesToRemove[] = {"/media/?m=","/media/?q="};
			int pathStartIndex = url.indexOf(mediaPathValuesToRemove[0]);
			
			if (pathStartIndex < 0)
				return null;
			
			int domainStartPos = url.indexOf("://");
			if (domainStartPos < 0)
				domainStartPos = 0;
			else // domainStartPos >= 0
				domainStartPos += 3; // skip ://
			
			return url.substring(domainStartPos,pathStartIndex);
		} catch (Throwable t2) {
		}
		return null;
	}

	/**
	 * Returns false when no server record is known. Below protocol 12, true only for a
	 * DNS-received record of our own media server, a Trillian media URL, and the domain policy
	 * "trillian.media.authentication" equal to "1". From protocol 12 on, any known record means
	 * true.
	 */
	public static boolean WeKnowThatWeNeedToUseMediaAuthTokenToGetContent(String urlForInternetMediaObject) {
		Utils.DNSSRVRecord erl = GetTrillianMediaUrlServerInfo(urlForInternetMediaObject,null);
		if (erl == null)
			return false;
		if (! erl.receivedFromDNSRequest && TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
			return false; // the server info was not received from a DNS request
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && IsTrillianMediaUrl(urlForInternetMediaObject) && erl.isOurMediaServer) {
			if (Utils.strEqualIgnoreCase(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.media.authentication"), "1"))
				return true;
			return false;
		}
		
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
			return true; // protocol 12 and higher always use the auth token
		
		return false;
	}			
}
