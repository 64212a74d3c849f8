package com.belravo.trillian.android;

import android.graphics.Bitmap;
import java.util.Hashtable;
import java.util.Vector;

public class MediaServerDownloader {
	/**
	 * One pool of 20 connection threads is shared by every downloader instance, because the field
	 * is static.
	 */
	private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(20);
	/**
	 * Guarded by synchronizing on the vector itself. It holds the handlers whose requests may
	 * still be running, so a repeat request for the same object can join them.
	 */
	private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1);
	/**
	 * Keyed by the MediaObjectInfo instance. Only one pending request is kept per object, and a
	 * later put replaces the earlier handler.
	 */
	private final Hashtable<MediaObjectInfo, PendingDownloadRequest> pendingDownloadRequests_ = new Hashtable<MediaObjectInfo, PendingDownloadRequest>();
	
	enum DownloadHandlerRequestType
    {
    	Type_Thumbnail
    	,Type_File
    	,Type_Tenor_Big_Gif
    	,Type_Tenor_Tiny_Gif
    	
    }
	
	
	enum ERR_Status_Code
    {
    	ERR_Success 
    	,ERR_Head_fail 
    	,ERR_Thumbnail_fail 
    	,ERR_File_fail 
    	,ERR_Server_FileNotFound 
    	,ERR_Auth_Token_Request_fail 
    	,ERR_Protocol12_UploadingTask_GetUploadUrl_fail
    	,ERR_Protocol12_UploadingTask_Uploading_fail
    	
    }
	
	
	public interface RequestHandler
	{
		void OnResponseHeadInfo( MediaObjectInfo obj );
		void OnResponseDownloadedThumbnail( MediaObjectInfo obj, final byte[] responseBody );
		void OnResponseDownloadedFileObject( MediaObjectInfo obj, final byte[] responseBody );
		void OnFileDownloadProgress(MediaObjectInfo obj, long downloadProgressBytes, long objectFileSize );
		
		void OnError( MediaObjectInfo obj, ERR_Status_Code err);
		
	}
	
	
	class PendingDownloadRequest
    {
		PendingDownloadRequest( MediaObjectInfo objInfo, RequestHandler pExHandler, boolean cacheImage )
		{
			obj = objInfo;
			handler = pExHandler;
			this.cacheImage = cacheImage;
		}
       
		MediaObjectInfo obj;
		RequestHandler handler;
		boolean cacheImage;
    }
	
	
	/**
	 * Returns without any callback when obj is null or its URL is null or empty. Everything else
	 * runs synchronously on the calling thread. Callbacks that report a file with a null body mean
	 * the content is in the local cache file.
	 */
	public final void RequestFile( final MediaObjectInfo obj, final RequestHandler handler, final boolean cacheImage)
	{
		if( null == obj )
		{
			return;
		}
		if( obj.urlObject_ == null || obj.urlObject_.length() <= 0 )
		{
			return;
		}

		Init();

		// Clears the pause flag before the duplicate check, so a paused object restarts even when
		// it only joins a running download.
		obj.downloadPaused_ = false; // reset
		
		synchronized(processingConnectionRequests_)
		{ 
			// If the same object is still being downloaded, this request waits as a pending one for that download;
			// a handler whose request is no longer running is dropped from the processing list.
	        int i = 0; 
	        // Walks backwards so that remove(i) does not shift elements that are still to be
	        // visited.
	        for( i = this.processingConnectionRequests_.size()-1; i >= 0; --i )
	        {
	           ConnectionThread.IConnectionHandler processingConnection = (ConnectionThread.IConnectionHandler)this.processingConnectionRequests_.elementAt(i);
	           
	           if( processingConnection instanceof DownloadHandler )
	           {
	         	  DownloadHandler downloadHandler = (DownloadHandler)processingConnection;
	
	         	  // Compares by reference. A different MediaObjectInfo with the same URL is not
	         	  // merged and starts its own download.
	         	  if( downloadHandler.obj_ == obj )
	         	  {
	         		  // already processing the same download request at the moment ?
	     		      if( true == conThreads_.HasRequestByHandler(processingConnection) )
	     		      {
	     			     // that download request is already being executed, so this request is attached to it as pending
	                      PendingDownloadRequest pendingDownloadRequest = new PendingDownloadRequest( obj, handler, cacheImage );  
	                      
	                      pendingDownloadRequests_.put( obj, pendingDownloadRequest );
	
	                      return;
	     		      }
	     		      else
	     		      {
	     		         // The handler is no longer known to the pool, so it is dropped and a
	     		         // fresh download starts below.
	     		         this.processingConnectionRequests_.remove(i);
	     		      }
	         	  }
	           }
	        }
		}
		
		
		// runs directly on the calling thread
		class RequestFile_Threaded implements Runnable
	    {
	        public void run() 
	        {
	        	Hashtable<String,String> addtionalHeaders = null;
	        	long alreadyDownloadedSize = 0;
	        	
	        	try
	        	{ 
	        		// take over the cached info of this object, including its downloaded files
		        	MediaObjectInfo objCache = MediaServerDownloader.GetMediaObjectInCache(obj.urlObject_);
		        	
		        	if( objCache != null )
		        	{
		        		if( objCache.mimeType_ == null )
		        		{
		        			// try to calculate it:
		        			objCache.mimeType_ = GetMimeTypeFromTrillianMediaUrl(obj.urlObject_);
		        		}
		        		
		        		// Cached local names are copied first, so that CheckFileNameInCache below
		        		// validates the cached values.
		        		obj.urlObjectLocal_ = objCache.urlObjectLocal_;
		        		obj.urlObjectLocal_pendingDownload_ = objCache.urlObjectLocal_pendingDownload_;
		        		obj.mimeType_ = objCache.mimeType_;
		        		obj.mediaFileDuration_ = objCache.mediaFileDuration_;


		        		obj.urlObjectLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache( obj.urlObjectLocal_, true );
		        		obj.urlObjectLocal_pendingDownload_ = AstraAccountProfile.GetInstance().CheckFileNameInCache( obj.urlObjectLocal_pendingDownload_, true );
		        		
		        		try
		        		{ 
		        			obj.urlTenorBigGifLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache( obj.urlTenorBigGifLocal_, true );
		        		}
		        		catch (Throwable ex)
		                {
		        			// Do nothing
		                }
		        		try
		        		{ 
		        			obj.urlTenorTinyGifLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache( obj.urlTenorTinyGifLocal_, true );
		        		}
		        		catch (Throwable ex)
		                {
		        			// Do nothing
		                }
		        		
		        		// remove cached tenor files whose size doesn't match the expected one
		        		if( obj.urlTenorBigGifLocal_ != null )
		        		{
		        			String fullTenorFileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlTenorBigGifLocal_ );
		        			
		        			long fileSize = Utils.GetFileSize( fullTenorFileName );
		        			
		        			// A size of zero or less means unknown, and the local file is then
		        			// kept whatever its size.
		        			if( obj.urlTenorBigGifSize_ > 0 && obj.urlTenorBigGifSize_ != fileSize )
		        			{
		        				Utils.RemoveFile( fullTenorFileName );
		        			}
		        		}
		        		
		        		if( obj.urlTenorTinyGifLocal_ != null )
		        		{
		        			String fullTenorFileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlTenorTinyGifLocal_ );
		        			
		        			long fileSize = Utils.GetFileSize( fullTenorFileName );
		        			
		        			if( obj.urlTenorTinyGifSize_ > 0 && obj.urlTenorTinyGifSize_ != fileSize )
		        			{
		        				Utils.RemoveFile( fullTenorFileName );
		        			}
		        		}
		        		
		        		

		        	    // A negative duration means it has not been measured yet. If measuring
		        	    // throws, it stays negative and is retried on the next request.
		        	    if( objCache.mediaFileDuration_ < 0 && obj.urlObjectLocal_ != null && obj.mimeType_ != null )
		                {

		        		    if( obj.mimeType_.startsWith("audio/") || obj.mimeType_.startsWith("video/") )
		            	    {
		        		        try
		                        {
		        		            
		                            String fullFilePath = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable( obj.urlObjectLocal_ );

		                            objCache.mediaFileDuration_ = Utils.GetMediaFileDuration( fullFilePath );
		                        }
		                        catch (Throwable ex)
		                        {
		        			        // Do nothing
		                        }
		            
		        		         obj.mediaFileDuration_ = objCache.mediaFileDuration_;                         
		            	    }
		                }
		        		
		        		obj.urlThumbnailLocal_ = objCache.urlThumbnailLocal_;
		        		obj.urlThumbnail_ = objCache.urlThumbnail_;
		        		obj.objectFileNameDisplay_ = objCache.objectFileNameDisplay_;
		        		obj.objectFileSize_ = objCache.objectFileSize_;
		        		obj.urlTenorBigGif_ = objCache.urlTenorBigGif_;
		        		obj.urlTenorBigGifSize_ = objCache.urlTenorBigGifSize_;
		        		obj.urlTenorTinyGif_ = objCache.urlTenorTinyGif_;
		        		obj.urlTenorTinyGifSize_ = objCache.urlTenorTinyGifSize_;
		        		obj.useTenorBigGif_ = objCache.useTenorBigGif_;
		        		obj.downloadProgress_ = objCache.downloadProgress_;
				   	    obj.downloadProgressBytes_ = objCache.downloadProgressBytes_;
				   	    obj.downloadPaused_ = objCache.downloadPaused_;
				   	    obj.lastTouchedTimestamp_ = objCache.lastTouchedTimestamp_;
		
		        		if( null != obj.urlObjectLocal_pendingDownload_ )
		        		{
		        			try
			        		{ 
		        			     String fullFileName = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlObjectLocal_pendingDownload_ );
		        			     
		        			     long fileSize = Utils.GetFileSize( fullFileName );
		        		
			        			 // The partial file is discarded when it is larger than expected,
			        			 // when the total size is unknown, when the URL is special, or
			        			 // when the server cannot resume and the file is incomplete.
			        			 // Example: 12000 bytes on disk for a 10000-byte object is
			        			 // discarded.
			        			 if( fileSize > obj.objectFileSize_ || obj.objectFileSize_ <= 0 || IsSpecialMediaUrl( obj.urlObject_ ) || ( !IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume( obj.urlObject_ ) && fileSize != obj.objectFileSize_) )
			        			 {
			        				 // the partial download can't be resumed, so discard it
			        				 try
				        		     { 
				        				 Utils.RemoveFile( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlObjectLocal_pendingDownload_ ) );
				        			 }
			        				 catch( Throwable ex )
			        				 {
		        		              
			        				 }
				                     
			        				 obj.urlObjectLocal_pendingDownload_ = null;
			        			 }
			        		}
	        		        catch( Throwable ex )
			        		{
                                // Do nothing
		        		    }			        
		        		}
		                
		        		// The big gif is preferred when useTenorBigGif_ is positive and present
		        		// locally; otherwise the tiny one is used if present.
		        		if( IsSpecialMediaUrlTenorGifStyle( obj.urlObject_ ) )
		             	{
		        			// use an already downloaded tenor gif as the local object file
			                if( obj.useTenorBigGif_ > 0 && obj.urlTenorBigGifLocal_ != null )
			                {
			                	obj.urlObjectLocal_ = obj.urlTenorBigGifLocal_;
			                }
			                else if( obj.urlTenorTinyGifLocal_ != null )
			                {
			                	obj.urlObjectLocal_ = obj.urlTenorTinyGifLocal_;
			                }
		             	}
		        	}
	        	}
	        	catch( Throwable ex )
	        	{
	        		// Do nothing
	        	}
		        	
		        	
	        	// perhaps file is already in cache ?
	        	try
	        	{ 
	        		// Tenor objects are resolved in the special-URL branch below, which may still
	        		// have to fetch the gif.
	        		if( IsSpecialMediaUrlTenorGifStyle( obj.urlObject_ ) )
	            	{
	        			// needs additional processing later
	            	}
	            	else
	            	{
                       long fileSizeCached = 0;
	            	   try
	            	   {
	            		   fileSizeCached = Utils.GetFileSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlObjectLocal_ ) );
	            	   }
	            	   catch( Throwable ex )
	                   {
	            		   
	                   }
	            	   
	            	   // A cached file counts as complete when its size matches, or when the
	            	   // expected size is unknown (zero or less). If the size lookup threw,
	            	   // fileSizeCached stays 0.
	            	   if( obj.urlObjectLocal_ != null && ( fileSizeCached == obj.objectFileSize_ || obj.objectFileSize_ <= 0 ) )
	            	   {
	        	          try
                          {
		        	          handler.OnResponseDownloadedFileObject( obj, null );
                          }
		        	      catch (Throwable ex)
		                  {
        		             
		                  }
	        	          
	        	          return;
	            	   }
	            	}
	        	}
	        	catch( Throwable ex )
	            {
	        		
	            }
	        	
	        	
	        	if( IsSpecialMediaUrl(obj.urlObject_) == false)
	        	{
	        		DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_File, cacheImage );
	                
	                // Resume is attempted only with a partial file, a known total size and a URL
	                // whose server supports resuming.
	                if( obj.urlObjectLocal_pendingDownload_ != null && obj.objectFileSize_ > 0 && IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume(obj.urlObject_) )
	                {
	                	// let's give more info to download resume thing (if possible)
	                	try
	                	{
	                         alreadyDownloadedSize = Utils.GetFileSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_pendingDownload_) );
	                	}
	                	catch( Throwable ex )
	                	{
	                		
	                	}
	                	
	                	try
	                	{
	                         // Example: 4096 of 10000 bytes on disk gives the header "Range:
	                         // bytes=4096-9999".
	                         downloadHandler.alreadyDownloadedSize_ = alreadyDownloadedSize;
	                         
	                         addtionalHeaders = new Hashtable<String,String>();

	                         // Range: bytes={alreadyDownloadedBytes}-{totalFileSize-1}
	                         addtionalHeaders.put( "Range", "bytes=" + String.valueOf(alreadyDownloadedSize) + "-" + String.valueOf(obj.objectFileSize_-1) );
	                	}
	                	catch( Throwable ex )
	                	{
	                		
	                	}
	                }
	                
	            	ProcessMediaServerRequest( obj, handler, downloadHandler, obj.urlObject_, obj.urlObject_, "GET", "", cacheImage, addtionalHeaders );
	        	}
	        	else
	        	{
	        		if( IsSpecialMediaUrlTenorGifStyle( obj.urlObject_ ) )
	            	{
	            		// Fetches only the variant that is selected and not yet local. A present
	            		// but unselected variant does not trigger a fetch.
	            		if( obj.useTenorBigGif_ > 0 && obj.urlTenorBigGifLocal_ == null && obj.urlTenorBigGif_ != null )
	            		{
	            			// proceed to fetch it
	            			ConnectionThread threadToUse = conThreads_.GetConnection();
	                        
	              	        // resume the connection thread (must occur before "AcceptRequest" call!!)
	              	        threadToUse.Resume();
	              	
	              	        DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_Tenor_Big_Gif, cacheImage );
	              	   
	        	            synchronized(processingConnectionRequests_)
	        	            { 
	        		           // Registered before SendRequest, so a concurrent RequestFile for
	        		           // the same object finds it and waits as pending.
	        		           processingConnectionRequests_.add( downloadHandler );
	        	            }
	        	            
	        	            threadToUse.SendRequest( "", downloadHandler, obj.urlTenorBigGif_, "GET", cacheImage );
	            		}
	            		else if( obj.useTenorBigGif_ <= 0 && obj.urlTenorTinyGifLocal_ == null && obj.urlTenorTinyGif_ != null )
	            		{
	            			// proceed to fetch it
	        	  	        ConnectionThread threadToUse = conThreads_.GetConnection();
	        	                
	              	        // resume the connection thread (must occur before "AcceptRequest" call!!)
	              	        threadToUse.Resume();
	              	
	              	        DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_Tenor_Tiny_Gif, cacheImage );
	              	   
	        	            synchronized(processingConnectionRequests_)
	        	            { 
	        		           processingConnectionRequests_.add( downloadHandler );
	        	            }
	        	            
	        	            threadToUse.SendRequest( "", downloadHandler, obj.urlTenorTinyGif_, "GET", cacheImage );
	            		}
	        			else if( obj.urlObjectLocal_ != null )
	        			{
	        				try
	            	        {
	        	    	        handler.OnResponseDownloadedFileObject( obj, null );
	                        }
	            	        catch (Throwable ex)
	            	        {
	                		   
	            	        }
	        				
	        				return;
	        			}
	            		else
	            		{
	            			 try
	         	    	     {
	         	                 // Tenor object with neither a local gif nor a URL to fetch it
	         	                 // from.
	         	                 handler.OnError( obj, ERR_Status_Code.ERR_File_fail );
	         	    	     }
	         	    	     catch (Throwable ex)
	         	    	     {
	        	        			
	         	    	     }
	            		}
	            	}
	            	else if( IsSpecialMediaUrlDirectFileStyle( obj.urlObject_ ) )
	            	{
	            		// create thread + process
	          	        ConnectionThread threadToUse = conThreads_.GetConnection();
	                        
	              	    // resume the connection thread (must occur before "AcceptRequest" call!!)
	              	    threadToUse.Resume();
	              	
	              	    DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_File, cacheImage );
	              	   
	        	        synchronized(processingConnectionRequests_)
	        	        { 
	        		       processingConnectionRequests_.add( downloadHandler );
	        	        }
	        	            
	        	        threadToUse.SendRequest( "", downloadHandler, obj.urlObject_, "GET", cacheImage );
	            		
	            		return;
	            	}
	            	else
	            	{
	            		// Any other special URL is reported as finished without downloading
	            		// anything.
	            		try
	        	    	{
	        		        handler.OnResponseDownloadedFileObject( obj, null );
	        	    	}
	            	    catch (Throwable ex)
	        	        {
	        	        			
	        	        } 
	            	}
	        	}
	        }
	    }
		
		// Called directly, not handed to a thread, so all of the work above blocks the caller.
		new RequestFile_Threaded().run();
	}
	
	
	
	/**
	 * Builds a form-encoded upload body and posts it to the media server. Returns without any
	 * callback when the chat window is not found.
	 */
	public final void ProtocolOld_UploadMediaFile( final int chatWindowID, final int userMessageID, 
    		                                final String imageCdnSchemedUrl, 
    		                                final String optional_display_custom_ImageFileName, 
    		                                final String mimeType, final byte[] data_optional, 
    		                                final String filePath_optional, 
    		                                final byte[] thumbnail_optional, final int imageResizedWighth, final int imageResizedHeight,
    		                                final int uploadingPauseReasonCode, final String userOwnerToUploadFileTo )
    {
		// Looked up before the window check, so it runs even when the upload is abandoned.
		Utils.DNSSRVRecord GetOurTrillianMediaUrlServerInfo = GetOurTrillianMediaUrlServerInfo();
		
		final MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(chatWindowID, 0);
	       
    	if( null == wnd )
    	{
    	    return;	
    	}
    	
		MessageEntry msgEntry = wnd.GetMessagesViewStuff().GetMessageEntryByMsgID( userMessageID );
	  	
    	if( msgEntry != null )
    	{
    	   msgEntry.SetUploadPaused( false );
    	}
    	
        String USR = Utils.GetUsernamePartFromEmailName(wnd.GetRemoteContact().GetName() );
	    String DOM = Utils.GetHostPartFromEmailName( wnd.GetRemoteContact().GetName() );
	    
	    StringBuilder body = new StringBuilder();
        
        long fileSize = 0;
        try
        {
       	   // In-memory data takes precedence over the file path. If the size lookup throws, size=0
       	   // is sent.
       	   fileSize = data_optional != null ? data_optional.length : Utils.GetFileSize(filePath_optional );
        }
        catch (Throwable ex)
        {

        }

	    body.append("name=").append(Utils.ConvertToURLEncoding(imageCdnSchemedUrl)).append("&type=").append(Utils.ConvertToURLEncoding(mimeType)).append("&size=");
        body.append(String.valueOf(fileSize));


	    // Dimensions are sent only when both are positive.
	    if( imageResizedWighth > 0 && imageResizedHeight > 0 )
	    {
	    	body.append("&imagewidth=").append(String.valueOf(imageResizedWighth)).append("&imageheight=").append(String.valueOf(imageResizedHeight));
	    }


        byte[] thumbnail_resized = thumbnail_optional;

        // The temporary file name is made unique by the current time in milliseconds.
        if (thumbnail_optional == null) {
            // no thumbnail given: an empty bitmap encoded as JPEG is sent instead
            String strLocalJPegFileForConversionTo = AstraAccountProfile.GetTrillianDir() + "ImageTmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

            try {
                Bitmap img_empty = Utils.GetEmptyBitmap();

                // If compression throws, thumbnail_resized stays null and no thumbnail parameter
                // is sent.
                thumbnail_resized = Utils.CompressBitmapToBinaryEncodedFile( img_empty, strLocalJPegFileForConversionTo, Utils.IMAGE_FORMAT_JPEG, Bitmap.CompressFormat.JPEG, null, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload() );
            } catch (Throwable ex) {

            }
        }


	    if( thumbnail_resized != null && thumbnail_resized.length > 0 )
	    {
	    	body.append("&thumbnail=").append(Utils.EncodeBase64UrlEncoded(thumbnail_resized));
	    }
		          
	    // account names without a domain belong to trillian.im
	    String strToSend = TrillianAPI.GetInstance().GetAstraAccountName();
	      
	    if ( strToSend.contains("@") == false ) {
	    	  strToSend += "@trillian.im";
	    }

	    body.append("&im=").append(Utils.ConvertToURLEncoding(strToSend)).append("&owner=");
        
        // An owner without a domain gets the same "@trillian.im" suffix as the sender.
        if ( userOwnerToUploadFileTo.contains("@") == false ) {
	    	  body.append(Utils.ConvertToURLEncoding(userOwnerToUploadFileTo + "@trillian.im"));
	    }
        else {
          body.append(Utils.ConvertToURLEncoding(userOwnerToUploadFileTo));
        }
        
	    // now finally add password:
	    body.append("&password=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountPassword()));
	    
		ProtocolOld_UploadTask_Uploading uploadingTask = new ProtocolOld_UploadTask_Uploading( null, chatWindowID, userMessageID, uploadingPauseReasonCode, data_optional, filePath_optional, 0 );
		
    	// Only errors are acted on: the pending message is cancelled. The window is looked up
    	// again because it may have closed since the upload began.
    	RequestHandler handler = new RequestHandler() {
 		   
 		   @Override
 		   public void OnError( MediaObjectInfo objInfo, ERR_Status_Code err)
 		   {
 			  try
 			  {
 			      // Shadows the outer wnd so the callback does not hold a reference to a window
 			      // that may be gone.
 			      MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(chatWindowID, 0);
 			
 			      if( wnd != null )
 			      {
				     wnd.CancelMessageSending( userMessageID );
 			      }
 			  }
 			  catch( Throwable ex )
 			  {
 				  
 			  }
 		   } 

 		   @Override
 		   public void OnResponseHeadInfo(MediaObjectInfo obj)
 		   {
 		   }
 		   
 		   @Override
 		   public void OnFileDownloadProgress( MediaObjectInfo obj, long downloadedFileSize, long objectFileSize )
 		   {
 		   }
 		
 		   @Override
 		   public void OnResponseDownloadedThumbnail( MediaObjectInfo obj, final byte[] responseBody )
 		   {
 		   }
 		   
 		   @Override
 		   public void OnResponseDownloadedFileObject( MediaObjectInfo obj, byte[] responseBody )
 		   {
 		   }
		 };
		
		TrillianAPI.GetInstance().GetDomainOfAccount();
		
		String resourceUrl = "https://" + GetOurTrillianMediaUrlServerInfo.host + "/media/";
		
		ShouldRequestAuthToken( resourceUrl, null );

		GetTrillianMediaUrlServerInfo( resourceUrl, null );
		
		NetworkCommunicator.CompositeBody requestBody_ = new NetworkCommunicator.CompositeBody();
		
		// When both data and a file are given, only the in-memory data is sent.
		if( data_optional != null )
		{
			body.append("&data=").append( Utils.EncodeBase64UrlEncoded( data_optional ) );
			requestBody_.add( new NetworkCommunicator.StringBody( body.toString() ) );
		}
		else if( filePath_optional != null )
		{
			// the file content follows "&data=" base64 url encoded
			body.append("&data=");
			requestBody_.add( new NetworkCommunicator.StringBody( body.toString() ) );
			requestBody_.add( new NetworkCommunicator.HashedBase64Body( filePath_optional, null, null ) );
		}
		
		// No MediaObjectInfo is passed, and caching is off, since this request uploads rather than
		// downloads.
		ProcessMediaServerRequest( null, handler, uploadingTask, GetTrillianMediaUrlWithPort( resourceUrl, true, true ), resourceUrl, "POST", requestBody_, false, null );
    }
	
}
