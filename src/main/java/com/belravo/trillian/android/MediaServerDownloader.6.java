package com.belravo.trillian.android;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaServerDownloader
{
	/**
	 * Callbacks come from connection threads, and any exception they throw is caught and dropped
	 * by the callers.
	 */
	public static interface RequestHandler
	{
		public void OnError(MediaObjectInfo obj, ERR_Status_Code status);
		
		public void OnResponseHeadInfo(MediaObjectInfo response);
		
		public void OnResponseDownloadedFileObject(MediaObjectInfo obj, byte[] response);

		public void OnResponseDownloadedThumbnail(MediaObjectInfo obj, byte[] response);
		
		public void OnFileDownloadProgress(MediaObjectInfo obj, long partSize, long allLength);
	}
	
	/**
	 * General structure of the media server info 
	 */
	public static class MediaObjectInfo
	{
		String urlObject_;
		String urlThumbnail_;
		String objectFileNameDisplay_;
		/**
		 * -1 means the size is unknown.
		 */
		long objectFileSize_ = -1;
		String mimeType_;
		/**
		 * -1 means the duration is unknown.
		 */
		long mediaFileDuration_ = -1;
		String urlObjectLocal_;
		String urlObjectLocal_pendingDownload_;
		String urlThumbnailLocal_;
		
		
		String urlTenorBigGif_;
		long urlTenorBigGifSize_;
		int urlTenorBigGifWidth_;
		int urlTenorBigGifHeight_;
		String urlTenorTinyGif_;
		long urlTenorTinyGifSize_;
		int urlTenorTinyGifWidth_;
		int urlTenorTinyGifHeight_;
		String urlTenorBigGifLocal_;
		String urlTenorTinyGifLocal_;
		/**
		 * Any value above 0 selects the big gif, otherwise the tiny gif is used.
		 */
		int useTenorBigGif_ = 0;

		int downloadProgress_ = 0;
		long downloadProgressBytes_ = 0;
		boolean downloadPaused_ = false;
		
		// service fields
		private long lastTouchedTimestamp_ = 0;
	};
	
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
	};
	
	/**
	 * Holds the handlers of requests in flight. Every handler removes itself on success, on final
	 * failure and on cancel.
	 */
	private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1);

	private static Hashtable<String, MediaObjectInfo> keyObjectMap_ = new Hashtable(10);

	private final void Init()
	{
	}
	
	/**
	 * Writes each entry as Base64(key) ';' Base64(encoded params) ';'. An empty map stores an
	 * empty string. On any exception the error is logged and nothing is stored.
	 */
	public final static void SaveMediaObjectCache(boolean forcedSave)
	{
		// Iterating a Hashtable is not atomic, so code that changes keyObjectMap_ must lock the
		// same object to avoid a ConcurrentModificationException here.
		synchronized(MediaServerDownloader.keyObjectMap_)
		{
		try
		{
			final StringBuilder sbuff = new StringBuilder();
			Hashtable<String, String> prms = new Hashtable<String, String>();
			for (Map.Entry<String, MediaObjectInfo> entry : keyObjectMap_.entrySet())
			{
				final String strKey = entry.getKey();
				final MediaObjectInfo obj = entry.getValue();
				
				prms.clear();
				// Each value is URL-encoded before ConvertFromHashtable joins the params, so
				// separator characters inside values survive the round trip.
				prms.put("urlObject_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlObject_)));
				prms.put("urlThumbnail_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlThumbnail_)));
				prms.put("objectFileNameDisplay_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.objectFileNameDisplay_)));
				prms.put("objectFileSize_", Utils.ConvertToURLEncoding(String.valueOf(obj.objectFileSize_)));
				prms.put("mimeType_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.mimeType_)));
				prms.put("mediaFileDuration_", Utils.ConvertToURLEncoding(String.valueOf(obj.mediaFileDuration_)));
				prms.put("urlObjectLocal_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlObjectLocal_)));
				prms.put("urlObjectLocal_pendingDownload_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlObjectLocal_pendingDownload_)));
				prms.put("urlThumbnailLocal_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlThumbnailLocal_)));
				
				
				// tenor fields
				prms.put("urlTenorBigGif_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlTenorBigGif_)));
				prms.put("urlTenorBigGifSize_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorBigGifSize_)));
				prms.put("urlTenorBigGifWidth_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorBigGifWidth_)));
				prms.put("urlTenorBigGifHeight_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorBigGifHeight_)));
				prms.put("urlTenorTinyGif_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlTenorTinyGif_)));
				prms.put("urlTenorTinyGifSize_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorTinyGifSize_)));
				prms.put("urlTenorTinyGifWidth_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorTinyGifWidth_)));
				prms.put("urlTenorTinyGifHeight_", Utils.ConvertToURLEncoding(String.valueOf(obj.urlTenorTinyGifHeight_)));
				prms.put("urlTenorBigGifLocal_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlTenorBigGifLocal_)));
				prms.put("urlTenorTinyGifLocal_", Utils.ConvertToURLEncoding(Utils.NotNullForEmptyString(obj.urlTenorTinyGifLocal_)));
				prms.put("useTenorBigGif_", Utils.ConvertToURLEncoding(String.valueOf(obj.useTenorBigGif_)));
				
				prms.put("lastTouchedTimestamp_", Utils.ConvertToURLEncoding(String.valueOf(obj.lastTouchedTimestamp_)));
				
				prms.put("downloadProgress_", Utils.ConvertToURLEncoding(String.valueOf(obj.downloadProgress_)));
				prms.put("downloadProgressBytes_", Utils.ConvertToURLEncoding(String.valueOf(obj.downloadProgressBytes_)));
				prms.put("downloadPaused_", Utils.ConvertToURLEncoding(String.valueOf(obj.downloadPaused_)));
				
				sbuff.append(Utils.EncodeBase64(strKey));
				sbuff.append(';');
				sbuff.append(Utils.EncodeBase64(Utils.ConvertFromHashtable(prms)));
				sbuff.append(';');
			}
			
			GlobalPersistentStorage.GetInstance().SetOptionValue("GLOBAL_OPTION_MEDIA_OBJECTS_CACHE", sbuff.toString(), forcedSave);
		}catch(Throwable ex)
		{
			LogFile.GetInstance().Write("MediaServerDownloader.SaveMediaObjectCache exception: " + ex.toString());
		}//_try
		}//end synchronized(...)
	}//end SaveMediaObjectCache(...)
	
	interface IDownloadHandler
	{
		public RequestHandler GetRequestHandlerHandler();
						
		public MediaObjectInfo GetMediaObjectInfo();
	}

	/**
	 * Picks one result from a Tenor search response by a per-text rank, then starts a head request
	 * for that result's "itemurl".
	 */
	private class DownloadTenorMediaSearchRequestHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler
	{
		RequestHandler handler_;
		String searchText_;
		Hashtable<String, Integer> searchRequestRanks_;
		int triesCount_;//avoid infinite loop
		
		public DownloadTenorMediaSearchRequestHandler(final String searchText, final Hashtable<String, Integer> searchRequestRanks, final RequestHandler handler)
		{
			searchText_ = searchText;
			searchRequestRanks_ = searchRequestRanks;
			handler_ = handler;
		}

		public RequestHandler GetRequestHandlerHandler()
		{
			return this.handler_;
		}
		
		public MediaObjectInfo GetMediaObjectInfo()
		{
			// A search is not bound to one media object, so its errors are reported with a null
			// object.
			return null;
		}
				
		//ConnectionThread.IConnectionHandler implementation
		public boolean OnResponseData(ConnectionThread connobj, int statusCode, Object connparam, String data, Vector<String> headers, final InputStream is)
		{
			try
			{
				// Search accepts only exactly 200, while the details handler accepts any 2xx.
				if (statusCode != 200)
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					if (handler_ != null)
					{
						try
						{
							handler_.OnError(null, ERR_Status_Code.ERR_Head_fail);
						}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
					}//_if
					
					//and at last
					return true;
				}//_if
			}catch(Throwable ex){}

			
			int idx_obj = 0;
			try
			{
				if (searchRequestRanks_ != null && searchText_ != null)
					if (this.searchRequestRanks_.get(searchText_) != null)
						idx_obj = this.searchRequestRanks_.get(searchText_);
				// A missing rank starts at 0, and a negative stored rank is clamped to 0, which
				// keeps the modulo below non-negative.
				idx_obj = Math.max(idx_obj, 0);
			}catch(Throwable ex){}
			try
			{
				// The rank is advanced before the response is parsed, so the next search for the
				// same text picks the next result even if this parse fails. A null rank table
				// throws here, and that is ignored.
				this.searchRequestRanks_.put(searchText_, idx_obj + 1);
			}catch(Throwable ex){}

			try
			{
				final JSONObject jsRoot = new JSONObject(data);
				final JSONArray jsResults = jsRoot.getJSONArray("results");

				// Wraps the stored rank around the result count, so repeated searches cycle
				// through results: rank 7 with 5 results picks index 2. An empty "results" array
				// divides by zero, and the catch below reports ERR_Head_fail.
				idx_obj %= jsResults.length();

				if (idx_obj < jsResults.length())
				{
					final JSONObject jsonEntry = jsResults.getJSONObject(idx_obj);
	
					final String urlToSend = jsonEntry.getString("itemurl");

					// The follow-up head request is started from the UI thread, not from this
					// connection callback.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable()
					{
						public void run()
						{
							RequestHeadInfo(urlToSend, null, handler_);
						}
					});
				}//_if
			}catch(Throwable ex)
			{
				if (handler_ != null)
				{
					try
					{
						handler_.OnError(null, ERR_Status_Code.ERR_Head_fail);
					}catch(Throwable e) {/*it avoids stopping further working of the application*/}
				}//_if
			}//_try(json)

			// remove from processing list
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			return true;
		}//end OnResponseData(...)
		
		public boolean OnResponseException(ConnectionThread connthread, Object connparam, Object exObj)
		{
			try
			{
				triesCount_ += 1;
				
				// The first two failures sleep 3 seconds on the calling thread and return false,
				// so the request stays queued. The third failure removes it and reports
				// ERR_Head_fail.
				if (triesCount_ < 3)
				{
					// sleep and don't remove the connection from list queue
					Thread.sleep(3 * 1000);
					
					return false;
				} else
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					if (handler_ != null)
					{
						try
						{
							handler_.OnError(null, ERR_Status_Code.ERR_Head_fail);
						}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
					}//_if
					
					//and at last, if we have tried to send some data 3 times and none of them has been successfully
					return true;//we'll inform that we won't want to try again
				}//_if
			}catch(Throwable ex)
			{
				// Any throw here, including an interrupted sleep, returns false without removing
				// the request or notifying the handler.
				return false;
			}//_try
		}//end OnResponseException(...)
		
		public boolean OnCancelledRequest(ConnectionThread connthread, Object connparam)
		{
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			if (handler_ != null)
			{
				try
				{
					handler_.OnError(null, ERR_Status_Code.ERR_Head_fail);
				}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
			}//_if
			
			return true;
		}//end OnCancelledRequest(...)
	}//end class DownloadTenorMediaSearchRequestHandler
	
	/**
	 * Fills the Tenor gif fields of obj_ from a details response, caches the object and hands it
	 * to OnResponseHeadInfo.
	 */
	private class DownloadTenorMediaDetailsHeadHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler
	{
		MediaObjectInfo obj_;
		RequestHandler handler_;
		int triesCount_;//avoid infinite loop
		
		public DownloadTenorMediaDetailsHeadHandler(final MediaObjectInfo obj, final RequestHandler handler)
		{
			obj_ = obj;
			handler_ = handler;
		}

		public RequestHandler GetRequestHandlerHandler()
		{
			return this.handler_;
		}
		
		public MediaObjectInfo GetMediaObjectInfo()
		{
			return this.obj_;
		}
				
		//ConnectionThread.IConnectionHandler implementation
		public boolean OnResponseData(ConnectionThread connobj, int statusCode, Object connparam, String data, Vector<String> headers, final InputStream is)
		{
			try
			{
				// A non-2xx status is fatal only for URLs that IsSpecialMediaUrl accepts. For
				// other URLs the body is still parsed below.
				if (IsSpecialMediaUrl(obj_.urlObject_) && !((statusCode >= 200) && (statusCode <= 299)))
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					if (handler_ != null)
					{
						try
						{
							handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail);
						}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
					}//_if
					
					//and at last
					return true;
				}//_if
			}catch(Throwable ex){}

			try
			{
				final JSONObject jsRoot = new JSONObject(data);

				final JSONArray jsResults = jsRoot.getJSONArray("results");

				// Every media entry overwrites the same fields, so the last entry of the last
				// result wins. A missing "dims" or "size" keeps the earlier value, which starts at
				// 0.
				for (int i=0; i < jsResults.length(); ++i)
				{
					final JSONObject jsonEntry = jsResults.getJSONObject(i);
	
					// each result holds "itemurl" and a "media" array whose entries have "gif" and "tinygif"
					// objects with "url", "dims" ([width, height]) and "size"
					jsonEntry.getString("itemurl");
					
					final JSONArray jsMedia = jsonEntry.getJSONArray("media");
	
					for (int j=0; j < jsMedia.length(); ++j)
					{
						final JSONObject jsonMedia = jsMedia.getJSONObject(j);
						
						final JSONObject jsonGif = jsonMedia.getJSONObject("gif");
						this.obj_.urlTenorBigGif_ = jsonGif.getString("url");
						try
						{
							final JSONArray jsonGif_dims = jsonGif.getJSONArray("dims");
							this.obj_.urlTenorBigGifWidth_ = jsonGif_dims.getInt(0);
							this.obj_.urlTenorBigGifHeight_ = jsonGif_dims.getInt(1);
						}catch(Throwable ex){}
						try
						{
							this.obj_.urlTenorBigGifSize_ = jsonGif.getLong("size");
						}catch(Throwable ex){}

						final JSONObject jsonTinyGif = jsonMedia.getJSONObject("tinygif");
						this.obj_.urlTenorTinyGif_ = jsonTinyGif.getString("url");
						try
						{
							final JSONArray jsonTinyGif_dims = jsonTinyGif.getJSONArray("dims");
							this.obj_.urlTenorTinyGifWidth_ = jsonTinyGif_dims.getInt(0);
							this.obj_.urlTenorTinyGifHeight_ = jsonTinyGif_dims.getInt(1);
						}catch(Throwable ex){}
						try
						{
							this.obj_.urlTenorTinyGifSize_ = jsonTinyGif.getLong("size");
						}catch(Throwable ex){}
						
						// The reported file size follows the variant that will be used: the big
						// gif when useTenorBigGif_ > 0, else the tiny gif.
						this.obj_.objectFileSize_ = (this.obj_.useTenorBigGif_ > 0) ? this.obj_.urlTenorBigGifSize_ : this.obj_.urlTenorTinyGifSize_;
						this.obj_.mimeType_ = "image/gif";
					}//end for(jsMedia)
				}//end for(jsResults)
			}catch(Throwable ex)
			{
			}//_try(json)

			// This runs even if JSON parsing failed. The object is cached and OnResponseHeadInfo
			// still fires, with whatever fields were filled.
			AddMediaObjectToCache(this.obj_);

			// remove from processing list
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			if (handler_ != null)
			{
				try
				{
					handler_.OnResponseHeadInfo(obj_);
				}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
			}//_if
			
			//and at last
			return true;
		}//end OnResponseData(...)
		
		public boolean OnResponseException(ConnectionThread connthread, Object connparam, Object exObj)
		{
			try
			{
				triesCount_ += 1;
				
				if (triesCount_ < 3)
				{
					// sleep and don't remove the connection from list queue
					Thread.sleep(3 * 1000);
					
					return false;
				} else
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					
					if (handler_ != null)
					{
						try
						{
							handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail);
						}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
					}//_if
					
					//and at last, if we have tried to send some data 3 times and none of them has been successfully
					return true;//we'll inform that we won't want to try again
				}//_if
			}catch(Throwable ex)
			{
				return false;
			}//_try
		}//end OnResponseException(...)
		
		public boolean OnCancelledRequest(ConnectionThread connthread, Object connparam)
		{
			synchronized (processingConnectionRequests_)
			{
				processingConnectionRequests_.remove(this);
			}
			
			if (handler_ != null)
			{
				try
				{
					handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail);
				}catch(Throwable ex) {/*it avoids stopping further working of the application*/}
			}//_if
			
			return true;
		}//end OnCancelledRequest(...)
	}//end class DownloadTenorMediaDetailsHeadHandler
}
