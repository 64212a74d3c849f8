package com.belravo.trillian.android;
import android.text.TextUtils;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Looks up media objects with a HEAD-style request and downloads thumbnails, files and Tenor GIFs.
 * Results go to a RequestHandler, which may be null.
 */
public class MediaServerDownloader {

	enum DownloadHandlerRequestType {
		Type_Thumbnail,
		Type_File,
		Type_Tenor_Big_Gif,
		Type_Tenor_Tiny_Gif,
	}
	
	enum ERR_Status_Code {
		ERR_Success,
		ERR_Head_fail,
		ERR_Thumbnail_fail,
		ERR_File_fail,
		ERR_Server_FileNotFound,
		ERR_Auth_Token_Request_fail,
		ERR_Protocol12_UploadingTask_GetUploadUrl_fail,
		ERR_Protocol12_UploadingTask_Uploading_fail,
	}
	
	public interface RequestHandler {
		void OnResponseHeadInfo(final MediaObjectInfo obj);
		void OnResponseDownloadedThumbnail(final MediaObjectInfo obj, byte[] thumbnailData);
		void OnResponseDownloadedFileObject(final MediaObjectInfo obj, byte[] fileData);
		void OnError(final MediaObjectInfo obj, final ERR_Status_Code errorCode);
		void OnFileDownloadProgress(final MediaObjectInfo obj, long downloadProgressBytes, long totalFileSize);
	}
	
	interface IDownloadHandler {
		RequestHandler GetRequestHandlerHandler();
		MediaObjectInfo GetMediaObjectInfo();
	}

	/**
	 * Shared by every instance. The pool holds 20 connection threads.
	 */
	private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(20);
	/**
	 * Holds each handler while its request is in flight. Every final path removes the handler
	 * before the last callback, and the vector also serves as the lock for this list.
	 */
	private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>( 1 );

	/**
	 * Fills in name, size, MIME type and thumbnail URL for one media object from the response
	 * headers.
	 */
	private class DownloadHeadHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler {
		MediaObjectInfo obj_;
		RequestHandler handler_;
		private Hashtable<String, String> httpHeaders_ = new Hashtable<String, String>();
		int triesCount_;
		
		public DownloadHeadHandler(MediaObjectInfo obj, RequestHandler handler) {
			obj_ = obj;
			handler_ = handler;
		}

		@Override
		public RequestHandler GetRequestHandlerHandler() { return handler_; }
		@Override
		public MediaObjectInfo GetMediaObjectInfo() { return obj_; }
		
		@Override
		public boolean OnResponseData(ConnectionThread thread, int statusCode, Object extraParams, String httpHeadersInString, Vector<String> responseCookies, InputStream inputStream) {
			try {
				// Special media URLs accept only 200. Other URLs map 404 and 400 to file not
				// found, and any other non-200 status to a head failure.
				if (IsSpecialMediaUrl(obj_.urlObject_)) {
					if (statusCode != 200) 
					{
						synchronized (processingConnectionRequests_) {
							processingConnectionRequests_.remove(this);
						}
						if (handler_ != null) {
						try {
							handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail); } catch (Throwable t) {}}
						return true;
					} else {
						// everything fine
					}
				} else if (statusCode == 404 || statusCode == 400) 
				{
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					if (handler_ != null) {
					try {
						handler_.OnError(obj_, ERR_Status_Code.ERR_Server_FileNotFound); } catch (Throwable t) {}}
					return true;
				}
				else if (statusCode != 200) 
				{
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					
					try {
						// Reports the more specific auth token error when the server info says
						// token fetch failed. If the lookup throws, the plain head failure is
						// reported instead.
						if (MediaServerDownloader.GetTrillianMediaUrlServerInfo(obj_.urlObject_, null).protocol12_failedToGetAuthToken) {
							if (handler_ != null) {
							try {
								handler_.OnError(obj_, ERR_Status_Code.ERR_Auth_Token_Request_fail); } catch (Throwable t) {}}
							return true;
						}
					} catch (Throwable t) {}
					
					if (handler_ != null) {
					try {
						handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail); } catch (Throwable t) {}}
					return true;
				}
			} catch (Throwable ttt) {
			}
			
			// Header keys are lowercased, so every lookup below must use lowercase names.
			thread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			
			if (IsSpecialMediaUrl(obj_.urlObject_)) {
				try {
					obj_.objectFileSize_ = Long.parseLong(httpHeaders_.get("content-length"));
				} catch (Throwable e) {}
				
				try {
					obj_.mimeType_ = httpHeaders_.get("content-type");
				} catch (Throwable e) {}
				
				if (obj_.mimeType_ == null && obj_.objectFileNameDisplay_ != null) {
					obj_.mimeType_ = Utils.GetMimeType(obj_.objectFileNameDisplay_);
				}
			} else {
				obj_.objectFileNameDisplay_ = httpHeaders_.get("trillian-media-name");
				
				try {
					obj_.objectFileSize_ = Long.parseLong(httpHeaders_.get("trillian-media-size"));
				} catch (Throwable e) {}
				
				obj_.urlThumbnail_ = httpHeaders_.get("trillian-media-thumbnail");
				String auth_token_og = ExtractMediaServerFromTrillianMediaUrl(obj_.urlObject_);
				
				if (obj_.urlThumbnail_ != null && obj_.urlThumbnail_.length() > 0 && auth_token_og != null && auth_token_og.length() > 0) {
					
					obj_.urlThumbnail_ = "https://"+auth_token_og+"/media/?m="+Utils.ConvertToURLEncoding(obj_.urlThumbnail_);
				}
				
				{
					// When this header is present it replaces the URL built above, even if that
					// one was set.
					String urlThumbnail3 = httpHeaders_.get("trillian-media-thumbnail-url");
					if (urlThumbnail3 != null) obj_.urlThumbnail_ = urlThumbnail3;
				}// more specific url thumbnail
				
				obj_.mimeType_ = GetMimeTypeFromTrillianMediaUrl(obj_.urlObject_);
				
				if (obj_.mimeType_ == null && obj_.objectFileNameDisplay_ != null) {
					obj_.mimeType_ = Utils.GetMimeType(obj_.objectFileNameDisplay_);
				}
				
				// A text/plain type is replaced by the type of a .mov, .mp4 or .avi display name.
				if (Utils.strEqualIgnoreCase(obj_.mimeType_, "text/plain")) {
					if (obj_.objectFileNameDisplay_ != null && (obj_.objectFileNameDisplay_.toLowerCase().endsWith(".mov") || obj_.objectFileNameDisplay_.toLowerCase().endsWith(".mp4") || obj_.objectFileNameDisplay_.toLowerCase().endsWith(".avi"))) {
						obj_.mimeType_ = Utils.GetMimeType(obj_.objectFileNameDisplay_);
					}
				}
			}
			
			// The object is cached before the handler is told, so the callback can find it.
			AddMediaObjectToCache(obj_);
			
			synchronized (processingConnectionRequests_) {
				processingConnectionRequests_.remove(this);
			}
			
			if (handler_ != null) {
			try
			{
				handler_.OnResponseHeadInfo(obj_);
			}
			catch (Throwable t){}}
			return true;
		}
		
		@Override
		public boolean OnResponseException(ConnectionThread thread, Object extraParams, Object exceptionObject) {
			// do retry a few times
			try {
				// The count rises before the test, so attempts 1 and 2 sleep 3 s on this thread
				// and retry. The third attempt gives up.
				if (++triesCount_ < 3) {
					Thread.sleep(3*1000);
					return false;   // Retry
				} else {
					// failed finally
				}
			} catch (Throwable t) {
				return false;
			}
			
			synchronized (processingConnectionRequests_) {
				processingConnectionRequests_.remove(this);
			}
			if (handler_ != null) {
			try {
				handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail); } catch (Throwable t) {}}
			return true;
		}
		
		@Override
		public boolean OnCancelledRequest(ConnectionThread thread, Object extraParams) {
			synchronized (processingConnectionRequests_) {
				processingConnectionRequests_.remove(this);
			}
			
			if (handler_ != null) {
			try {
				handler_.OnError(obj_, ERR_Status_Code.ERR_Head_fail); } catch (Throwable t) {}}
			return true;
		}
	}
	
	/**
	 * Downloads a thumbnail, file or Tenor GIF. When cacheImages_ is set, it saves the result in
	 * the profile's file cache and records the local name on obj_.
	 */
	private class DownloadHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler {
		MediaObjectInfo obj_;
		RequestHandler handler_;
		DownloadHandlerRequestType type_;
		boolean cacheImages_;
		long alreadyDownloadedSize_;
		private Hashtable<String, String> httpHeaders_ = new Hashtable<String, String>();
		int triesCount_;
		
		public DownloadHandler(MediaObjectInfo obj, RequestHandler handler, DownloadHandlerRequestType type, boolean cacheImages) {
			obj_ = obj;
			handler_ = handler;
			type_ = type;
			cacheImages_ = cacheImages;
			alreadyDownloadedSize_ = 0;
		}

		@Override
		public RequestHandler GetRequestHandlerHandler() { return handler_; }
		@Override
		public MediaObjectInfo GetMediaObjectInfo() { return obj_; }

		@Override
		public boolean OnResponseData(ConnectionThread thread, int statusCode, Object extraParams, String responseData, Vector<String> responseCookies, InputStream inputStream) {
			try {
				if (statusCode == 404 || statusCode == 400) {
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					if (handler_ != null) {
					try {
						handler_.OnError(obj_, ERR_Status_Code.ERR_Server_FileNotFound); } catch (Throwable t) {}}
					return true;
				} else 
				if (statusCode == 301 || statusCode == 302) {
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					
					thread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
					String locationRedirect = null;
					try {
						locationRedirect = httpHeaders_.get("location");
					} catch (Throwable e1) {}
					
					if (!TextUtils.isEmpty(locationRedirect)) {
						ConnectionThread con = conThreads_.GetConnection();
						con.Resume();
	
						DownloadHandler handler2 = new DownloadHandler(obj_, handler_, type_, cacheImages_);
						synchronized (processingConnectionRequests_) {
							processingConnectionRequests_.add(handler2);
						}
						con.SendRequest("", handler2, locationRedirect, "GET", cacheImages_ ? true : false);
					}
					return true;
				} else if (statusCode >= 200 && statusCode <= 299) 
				{
					// ok fine
				} else {
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					if (handler_ != null) {
					try {
						if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
							handler_.OnError(obj_, ERR_Status_Code.ERR_Thumbnail_fail); 
						} else {
							handler_.OnError(obj_, ERR_Status_Code.ERR_File_fail); 
						}
					} catch (Throwable t) {}}
					return true;
				}
				
				
				thread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
				
				// ISO-8859-1 maps chars 0 to 255 to single bytes, so a binary body held in a
				// String comes back byte for byte.
				byte[] fileData = Utils.GetBytesOfString(responseData, "ISO-8859-1");
				
				if (cacheImages_) {
					String localSaveFileName = null;
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						String responseContentType = null;
						try {
							responseContentType = httpHeaders_.get("content-type");
						} catch (Throwable e1) { responseContentType = null; }
						// For special URLs, a thumbnail without an image/ content type throws
						// here, which ends in ERR_Thumbnail_fail.
						if (IsSpecialMediaUrl(obj_.urlThumbnail_) && (responseContentType == null || !responseContentType.startsWith("image/"))) {
							throw new Exception("Not a image mime-type for thumbnail");
						}

						localSaveFileName = Utils.GetBestExtensionForImageBinaryData(fileData);
						if (TextUtils.isEmpty(localSaveFileName)) localSaveFileName = "jpg";
					} 
					else if (type_ == DownloadHandlerRequestType.Type_Tenor_Big_Gif || type_ == DownloadHandlerRequestType.Type_Tenor_Tiny_Gif) {
						localSaveFileName = "gif";
					}
					else {
						localSaveFileName = Utils.GetBestExtensionForImageBinaryData(fileData);
						if (localSaveFileName == null || localSaveFileName.length() <= 0) {
							String origFileName = obj_.objectFileNameDisplay_;
							if (origFileName != null) {
								int zIdx = origFileName.lastIndexOf('.');
								// Requiring an index above 0 ignores names that only start with a
								// dot. "clip.mp4" gives "mp4", while ".profile" falls back to
								// "txt".
								if (zIdx > 0) {
									localSaveFileName = origFileName.substring(zIdx+1);
								}
							}
						}
					}
					if (localSaveFileName == null || localSaveFileName.length() <= 0) localSaveFileName = "txt";
					
					if (fileData != null) {
						localSaveFileName = AstraAccountProfile.GetInstance().SaveImageToFileCache(fileData, 0, fileData.length, localSaveFileName, false);
					} else {
						// When no bytes are given, the body is streamed from inputStream into the
						// cache.
						String localFileNameHint = "";
						if (this.type_ == DownloadHandlerRequestType.Type_Thumbnail) {
							localFileNameHint = AstraAccountProfile.GetInstance().CreateImageNameForFileCache(localSaveFileName);
						} else {
							// A file download reuses its pending name, so a repeated download of
							// the same object writes to the same cache name. The name is cleared
							// once the file is stored.
							if (obj_.urlObjectLocal_pendingDownload_ == null) {
								obj_.urlObjectLocal_pendingDownload_ = AstraAccountProfile.GetInstance().CreateImageNameForFileCache(localSaveFileName);
							}
							localFileNameHint = obj_.urlObjectLocal_pendingDownload_;
						}
						localSaveFileName = AstraAccountProfile.GetInstance().SaveImageToFileCacheWithSpecifiedName(inputStream, localFileNameHint, newTotalDownloadedBytes -> {
							long totalBytesDownloaded = 0;
							if (obj_ != null) {
								totalBytesDownloaded = obj_.downloadProgressBytes_;
								// Percent is clamped to 0 to 100, and 30 is used when the size is
								// unknown. With alreadyDownloadedSize_ 0, 250 bytes of 1000 gives
								// 25.
								int downloadProgress = Math.min(Math.max(0, obj_.objectFileSize_ > 0 ? (int)((alreadyDownloadedSize_+newTotalDownloadedBytes)*100/obj_.objectFileSize_) : 30), 100);
								obj_.downloadProgress_ = downloadProgress;
								obj_.downloadProgressBytes_ = alreadyDownloadedSize_+newTotalDownloadedBytes;
							}
							if (handler_ != null) {
							try {
								// The third argument is the byte count from the previous update,
								// read before it is overwritten.
								handler_.OnFileDownloadProgress(obj_, alreadyDownloadedSize_+newTotalDownloadedBytes, totalBytesDownloaded);
							} catch (Throwable tt){}}
						});
					}
					// A failed save throws, and the catch below reports the error for this type.
					if (localSaveFileName == null) throw new Exception("Failed to save file to cache");
					
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						obj_.urlThumbnailLocal_ = localSaveFileName;
					} else 
					if (type_ == DownloadHandlerRequestType.Type_Tenor_Big_Gif) {
						obj_.urlTenorBigGifLocal_ = localSaveFileName;
						obj_.urlObjectLocal_ = localSaveFileName;
						obj_.urlObjectLocal_pendingDownload_ = null;
					}
					else if (type_ == DownloadHandlerRequestType.Type_Tenor_Tiny_Gif) {
						obj_.urlTenorTinyGifLocal_ = localSaveFileName;
						obj_.urlObjectLocal_ = localSaveFileName;
						obj_.urlObjectLocal_pendingDownload_ = null;
					}
					else {
						obj_.urlObjectLocal_ = localSaveFileName;
						obj_.urlObjectLocal_pendingDownload_ = null;
						
						// When the headers gave no type, it is taken from the saved file's path.
						// Audio and video types then also get a duration.
						if (obj_.mimeType_ == null) {
							try {
								obj_.mimeType_ = Utils.GetMimeType(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(localSaveFileName));
							} catch (Throwable ee) {}
						}
						
						if (obj_.mimeType_ != null) {
							if (obj_.mimeType_.startsWith("audio/") || obj_.mimeType_.startsWith("video/")) {
								try {
									obj_.mediaFileDuration_ = Utils.GetMediaFileDuration(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileNameWorldReadable(localSaveFileName));
								} catch (Throwable thr) {}
							}
						}
					}
					obj_.downloadPaused_ = false;

					AddMediaObjectToCache(obj_);
				}
				
				synchronized (processingConnectionRequests_) {
					processingConnectionRequests_.remove(this);
				}
				if (handler_ != null) {
				try
				{
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						handler_.OnResponseDownloadedThumbnail(obj_, fileData);	
					} else {
						handler_.OnResponseDownloadedFileObject(obj_, fileData); 
					}
				}
				catch (Throwable t)
				{
				}}
			} catch (Throwable t) {
				// Every exception above ends here, including sniffing and save failures and the
				// thumbnail type check.
				synchronized (processingConnectionRequests_) {
					processingConnectionRequests_.remove(this);
				}
				if (handler_ != null) {
				try
				{
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						handler_.OnError(obj_, ERR_Status_Code.ERR_Thumbnail_fail);
					} else {
						handler_.OnError(obj_, ERR_Status_Code.ERR_File_fail);
					}
				} catch (Throwable e1) {}}
				return true;
			}
			
			return true;
		}
		
		@Override
		public void OnDownloadProgress(ConnectionThread thread, Object extraParams, long bytesUploaded, long bytesDownloaded) {
			
			// Progress fields on obj_ are updated only when a handler is set.
			if (handler_ != null) {
			{
				long totalBytesDownloaded = 0;
				if (obj_ != null) {
					totalBytesDownloaded = obj_.downloadProgressBytes_;
					int downloadProgress = Math.min(Math.max(0, obj_.objectFileSize_ > 0 ? (int)((alreadyDownloadedSize_+bytesDownloaded)*100/obj_.objectFileSize_) : 30), 100);
					obj_.downloadProgress_ = downloadProgress;
					obj_.downloadProgressBytes_ = alreadyDownloadedSize_+bytesDownloaded;
				}
				try
				{
					handler_.OnFileDownloadProgress(obj_, alreadyDownloadedSize_+bytesDownloaded, totalBytesDownloaded);
				}
				catch (Throwable t2){}
			}}
		}
		
		@Override
		public boolean OnResponseException(ConnectionThread thread, Object extraParams, Object exceptionObject) {
			
			// do retry a few times
			try {
				if (++triesCount_ < 3) {
					Thread.sleep(3*1000);
					return false;   // Retry
				} else {
					// failed finally
					synchronized (processingConnectionRequests_) {
						processingConnectionRequests_.remove(this);
					}
					// Runs after this request is removed from the in-flight list, before the error
					// is reported.
					ProcessPendingDownloadRequests(obj_);
				}
			} catch (Throwable t) {
				return false;
			}

			if (handler_ != null) {
				try {
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						handler_.OnError(obj_, ERR_Status_Code.ERR_Thumbnail_fail); 
					} else {
						handler_.OnError(obj_, ERR_Status_Code.ERR_File_fail);
					}
				}
				catch (Throwable t){}
			}
			return true;
		}
		
		@Override
		public boolean OnCancelledRequest(ConnectionThread thread, Object extraParams) {
			synchronized (processingConnectionRequests_) {
				processingConnectionRequests_.remove(this);
			}
			ProcessPendingDownloadRequests(obj_);

			if (handler_ != null) {
			try {
				if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
					handler_.OnError(obj_, ERR_Status_Code.ERR_Thumbnail_fail);
				} else {
					handler_.OnError(obj_, ERR_Status_Code.ERR_File_fail);
				}
			}
			catch (Throwable t){} }
			return true;
		}
	}
	
}
