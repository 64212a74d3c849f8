package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

public class MediaServerDownloader {

    enum DownloadHandlerRequestType {
        Type_Thumbnail,
        Type_File,
        Type_Tenor_Big_Gif,
        Type_Tenor_Tiny_Gif
    }

    enum ERR_Status_Code {
        ERR_Success,
        ERR_Head_fail,
        ERR_Thumbnail_fail,
        ERR_File_fail,
        ERR_Server_FileNotFound,
        ERR_Auth_Token_Request_fail,
        ERR_Protocol12_UploadingTask_GetUploadUrl_fail,
        ERR_Protocol12_UploadingTask_Uploading_fail
    };

    class PendingDownloadRequest {
        MediaObjectInfo obj;
        RequestHandler handler;
        boolean cacheImage;
        PendingDownloadRequest(MediaObjectInfo obj, RequestHandler handler, boolean cacheImage) {
            this.obj = obj;
            this.handler = handler;
            this.cacheImage = cacheImage;
        }
    };

    /**
     * Static, so this pool of 20 is shared by every MediaServerDownloader. ReleaseGlobalResources
     * clears pending requests for all of them.
     */
    private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(20);
    /**
     * 1000 * 60 * 60 = 3,600,000 ms.
     */
    private static long VALID_INTERVAL_FOR_AUTH_TOKEN_MS = 1000L * 60L * 60L; //1 HOUR
	/**
	 * Static cache shared by all instances, keyed by url or by the system icon key built in
	 * GetSystemFileIconForFile.
	 */
	private static Hashtable<String, MediaObjectInfo> keyObjectMap_ = new Hashtable<String, MediaObjectInfo>(10);

    /**
     * Holds every handler this instance submitted to the shared pool, so ReleaseLocalResources can
     * withdraw them. All access locks this vector.
     */
    private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1);
    public static final void ReleaseGlobalResources() {
        if(conThreads_ == null)
            return;
        conThreads_.ClearAllPendingRequests();
    }
    public final void ReleaseLocalResources() {
        try {
            synchronized(processingConnectionRequests_) {
                if(conThreads_ != null)
                    for(int i = (processingConnectionRequests_.size() - 1); i >= 0; i--)
                        try { conThreads_.RemoveRequestByHandler(processingConnectionRequests_.elementAt(i)); } catch(Throwable e) {}
                processingConnectionRequests_.removeAllElements();
            }
        } catch(Throwable e) {}
    }

    //
    // The payload after "/media/?m=" (Base64) or "/media/?q=" (Base58) is a comma separated list:
    // the second and third entries are the width and the height.
    //
    public static final Rect GetImageSizeFromTrillianMediaUrl(String mailLink) {
        if(mailLink == null)
            return null;
        try {
            String[] prefixes = new String[] { "/media/?m=", "/media/?q=" };
            for(int i = 0; i < prefixes.length; i++)  {
                String prefixToSearchFor = prefixes[i];
                int prefixPos = mailLink.indexOf(prefixToSearchFor);
                if(prefixPos < 0)
                    continue;
                // "m=" payloads are Base64 and "q=" payloads are Base58. The payload runs to the
                // end of the string, so anything after it is decoded too.
                String b64FormatDecoded = Utils.strEqual(prefixToSearchFor, "/media/?m=")?
                    Utils.DecodeBase64(mailLink.substring(prefixPos + prefixToSearchFor.length())) :
                    Utils.DecodeBase58(mailLink.substring(prefixPos + prefixToSearchFor.length()))
                ;
                // The pattern also drops whitespace around each comma, so "a , 10 , 20" gives "10"
                // and "20".
                String[] tokens = TextUtils.split(b64FormatDecoded, Pattern.compile("\\s*,\\s*"));
                if((tokens != null) && (tokens.length >= 3)) {
                    // Integer.decode also accepts hex ("0x1F", "#1F") and treats a leading 0 as
                    // octal. A non-number throws and the method returns null.
                    int width = Integer.decode(tokens[1]);
                    int height = Integer.decode(tokens[2]);
                    Rect rc = new Rect();
                    rc.set(0, 0, width, height);
                    return rc;
                }
            }
        } catch (Throwable e) { }
        return null;
    }
    /**
     * A null mailLink throws inside the try, so the result is null, the same as for a url with no
     * media payload.
     */
    public static final String GetMimeTypeFromTrillianMediaUrl(String mailLink) {
        try {
            String[] prefixes = new String[] { "/media/?m=", "/media/?q=" };
            for(int i = 0; i < prefixes.length; i++)  {
                String prefixToSearchFor = prefixes[i];
                int prefixPos = mailLink.indexOf(prefixToSearchFor);
                if(prefixPos < 0)
                    continue;
                String b64FormatDecoded = Utils.strEqual(prefixToSearchFor, "/media/?m=")?
                    Utils.DecodeBase64(mailLink.substring(prefixPos + prefixToSearchFor.length())) :
                    Utils.DecodeBase58(mailLink.substring(prefixPos + prefixToSearchFor.length()))
                ;
                // The MIME type is the text before the first comma. A payload that starts with a
                // comma or has no comma gives no result for that prefix.
                if(b64FormatDecoded.indexOf(',') > 0)
                    return b64FormatDecoded.substring(0, b64FormatDecoded.indexOf(','));
            }
        } catch (Throwable e) {  }
        return null;
    }
    public static final String GetSystemFileIconForFile(String filePathOrFileName) {
        if(filePathOrFileName == null)
            return null;
        try {
            String mimeType = Utils.GetMimeType(filePathOrFileName);
            if((mimeType == null) || (mimeType.length() <= 0))
                mimeType = "*/*";
            String iconMIMETypeKeyInCache = "___system_icon__" + mimeType;
            String keyCache = null;
            MediaObjectInfo iconFileRawInformation = GetMediaObjectInCache(iconMIMETypeKeyInCache);
            // The cached icon is reused only for image/ types. All other types redraw and save a
            // new icon on each call.
            if((iconFileRawInformation != null) && (iconFileRawInformation.urlObjectLocal_ != null) && mimeType.startsWith("image/"))
                keyCache = AstraAccountProfile.GetInstance().CheckFileNameInCache(iconFileRawInformation.urlObjectLocal_, true);
            //
            if(keyCache != null) {
                return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(keyCache);
            }
            //
            Drawable dr = Utils.GetSystemAppIconForFile(filePathOrFileName);
            // The generic file icon is used for unknown types and whenever the system has no icon
            // for the file.
            if(Utils.strEqualIgnoreCase(mimeType, "*/*") || (dr == null)) {
                dr = ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp);
                dr = ThemeUI.FixDrawableTintToTheme(dr, ThemeUI.GetTintColorStateListForMainColor(0xFF0080E0));
            }
            // Icons are always drawn at 128x128.
            Bitmap iconBitmap = Utils.CreateBitmapOptimal(128, 128, Bitmap.Config.ARGB_8888);
            Canvas drawIconOnCanvas = new Canvas(iconBitmap);
            if(dr != null) {
                dr.setBounds(0, 0, 128, 128);
                dr.draw(drawIconOnCanvas);
            }
            if(iconBitmap != null) {
                // The bitmap can be recycled right after this, because the JPEG bytes no longer
                // depend on it.
                byte[] bytes = Utils.EncodeBitmap(iconBitmap, Utils.IMAGE_FORMAT_JPEG);
                //
                iconBitmap.recycle();
                //
                String fileName = AstraAccountProfile.GetInstance().SaveImageToFileCache(bytes, 0, bytes.length, "jpg", true);
                MediaServerDownloader.AddMediaObjectToCache(iconMIMETypeKeyInCache, fileName);
                return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileName);
            }
        } catch (Throwable e) { }
        return null;
    }

    /**
     * Every call into a RequestHandler in this class is wrapped in try/catch, so an exception
     * thrown by a callback never reaches the caller.
     */
    public static interface RequestHandler {
        void OnResponseHeadInfo(MediaObjectInfo info);
        void OnResponseDownloadedThumbnail(MediaObjectInfo info, byte[] thumbbnail);
        void OnResponseDownloadedFileObject(MediaObjectInfo info, byte fileData[]);
        void OnFileDownloadProgress(MediaObjectInfo info, long dowloadedSize, long totalSize);
        void OnError(MediaObjectInfo info, ERR_Status_Code status);
    };
    private final Hashtable<MessageEntry, PendingUploadRequest> pendingUploadRequests_ = new Hashtable<MessageEntry, PendingUploadRequest>();
    private final Hashtable<MediaObjectInfo, PendingDownloadRequest> pendingDownloadRequests_ = new Hashtable<MediaObjectInfo, PendingDownloadRequest>();

    /**
     * Lookup order: Tenor search urls first, then the object cache, then a new network request. A
     * Tenor search url never reads from or writes to the cache.
     */
    public final void RequestHeadInfo(String url, Hashtable<String, Integer> searchParams, final RequestHandler handler) {
        if(url == null)
            return;
        Init();
        // Direct-file style urls are requested through their thumbnail url.
        String urlToRequest = IsSpecialMediaUrlDirectFileStyle(url) ? GetThumbnailUrlForSpecialMediaUrl(url) : url;
        if(IsSpecialMediaUrlTenorSearchGifRequestStyle(urlToRequest)) {
            String searchText = GetSpecialMediaUrlTenorSearchGifRequestText(urlToRequest);
            String searchURL = BuildTenorSearchURL(searchText);
            if(searchURL == null) {
                // A search that can't be turned into a url reports ERR_Head_fail with no
                // MediaObjectInfo, so handlers must accept a null info.
                try { handler.OnError(null, ERR_Status_Code.ERR_Head_fail); } catch(Throwable e) { }
                return;
            }
            ConnectionThread connThread = conThreads_.GetConnection();
            connThread.Resume();
            DownloadTenorMediaSearchRequestHandler searchHandler = new DownloadTenorMediaSearchRequestHandler(searchText, searchParams, handler);
            synchronized(processingConnectionRequests_) {
                processingConnectionRequests_.add(searchHandler);
            }
            connThread.SendRequest("", searchHandler, searchURL, "GET");
            return;
        }
        //
        try {
            MediaObjectInfo cached = GetMediaObjectInCache(urlToRequest);
            if(cached != null) {
                // The big-gif choice is reset on every cache hit.
                cached.useTenorBigGif_ = 0;
                cached.urlObjectLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(cached.urlObjectLocal_, false);
                cached.urlObjectLocal_pendingDownload_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(cached.urlObjectLocal_pendingDownload_, false);
                cached.urlTenorBigGifLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(cached.urlTenorBigGifLocal_, false);
                cached.urlTenorTinyGifLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(cached.urlTenorTinyGifLocal_, false);
                if((cached.urlTenorTinyGif_ != null) || (cached.urlTenorBigGif_ != null))
                    cached.objectFileSize_ = (cached.useTenorBigGif_ > 0) ? cached.urlTenorBigGifSize_ : cached.urlTenorTinyGifSize_;
                // Cached gif files whose size doesn't match the expected one are removed.
                if(cached.urlTenorBigGifLocal_ != null) {
                    String fullPath = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(cached.urlTenorBigGifLocal_);
                    long fileSize = Utils.GetFileSize(fullPath);
                    // An expected size of 0 or less counts as unknown, and the file is kept
                    // whatever its length.
                    if((cached.urlTenorBigGifSize_ > 0L) && (cached.urlTenorBigGifSize_ != fileSize))
                        Utils.RemoveFile(fullPath);
                }
                if(cached.urlTenorTinyGifLocal_ != null) {
                    String fullPath = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(cached.urlTenorTinyGifLocal_);
                    long fileSize = Utils.GetFileSize(fullPath);
                    if((cached.urlTenorTinyGifSize_ > 0L) && (cached.urlTenorTinyGifSize_ != fileSize))
                        Utils.RemoveFile(fullPath);
                }
                cached.downloadPaused_ = false;
                // A Tenor gif cache entry with neither gif url filled in is treated as a miss, so
                // the details request below runs again.
                if(!IsSpecialMediaUrlTenorGifStyle(urlToRequest) || (cached.urlTenorTinyGif_ != null) || (cached.urlTenorBigGif_ != null)) {
                    try { handler.OnResponseHeadInfo(cached); } catch(Throwable e) { }
                    return;
                }
            }
        } catch(Throwable e) { }
        //
        final MediaObjectInfo info = new MediaObjectInfo();
        info.urlObject_ = urlToRequest;
        info.useTenorBigGif_ = 0;
        if(IsSpecialMediaUrl(urlToRequest)) {
            if(IsSpecialMediaUrlTenorGifStyle(urlToRequest)) {
                // The gif id follows "-gif-" in the special url.
                String detailsURL = "https://api.tenor.com/v1/gifs?key=" + Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetTenorAPIKey()) + "&ids=" + urlToRequest.substring(urlToRequest.indexOf("-gif-") + 5);
                ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                DownloadTenorMediaDetailsHeadHandler detailsHandler = new DownloadTenorMediaDetailsHeadHandler(info, handler);
                synchronized(processingConnectionRequests_) {
                    processingConnectionRequests_.add(detailsHandler);
                }
                connThread.SendRequest("", detailsHandler, detailsURL, "GET");
            } else if(IsSpecialMediaUrlDirectFileStyle(urlToRequest)) {
                try { info.objectFileNameDisplay_ = Utils.GetFileName(urlToRequest); } catch(Throwable e) { }
                if(info.objectFileNameDisplay_ == null) {
                    try { handler.OnError(info, ERR_Status_Code.ERR_Head_fail); } catch(Throwable e) { }
                }
                ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                DownloadHeadHandler headHandler = new DownloadHeadHandler(info, handler);
                synchronized(processingConnectionRequests_) {
                    processingConnectionRequests_.add(headHandler);
                }
                connThread.SendRequest("", headHandler, urlToRequest, "HEAD");
            } else {
                info.urlThumbnail_ = GetThumbnailUrlForSpecialMediaUrl(urlToRequest);
                try { handler.OnResponseHeadInfo(info); } catch(Throwable e) { }
            }
        } else {
            // Plain (non-special) urls go through ProcessMediaServerRequest, which may fetch an
            // auth token before sending the HEAD.
            ProcessMediaServerRequest(info, handler, new DownloadHeadHandler(info, handler), urlToRequest, "HEAD", "");
        }
    }
    public void ProcessMediaServerRequest(final MediaObjectInfo obj, final RequestHandler handler, ConnectionThreadDefaultHandler connHandlerOrig, final String urlOrig, String httpRequestTypeOrig, String dataOrig) {
       // The request url also serves as the url the token is looked up for. No raw stream is
       // requested and no extra headers are sent.
       ProcessMediaServerRequest(obj, handler, connHandlerOrig, urlOrig, urlOrig, httpRequestTypeOrig, dataOrig, false, null);
    }
    public void FlushAllPendingPendingMediaObjectRequestsForMediaServer(Utils.DNSSRVRecord DNSSRV) {
        if(DNSSRV == null)
            return;
        ConnectionThread connThread = conThreads_.GetConnection();
        connThread.Resume();
        //
        for(Utils.PendingMediaObjectRequest r : DNSSRV.pendingMediaObjectRequests) {
            synchronized(processingConnectionRequests_) {
                processingConnectionRequests_.add(r.connHandlerOrig);
            }
            Object correctedData = r.dataOrig;
            // Only String payloads get the token appended, and only when they are non-empty and
            // the server has a token. Other payload types are sent unchanged.
            if(r.dataOrig instanceof String) {
                String requestDataInitial = (r.dataOrig instanceof String) ? ((String)r.dataOrig) : (String)null;
                if((requestDataInitial != null) && (requestDataInitial.length() > 0) && (DNSSRV.authToken != null))
                    correctedData = requestDataInitial + "&token=" + Utils.ConvertToURLEncoding(DNSSRV.authToken);
            }
            connThread.SendRequest(correctedData, r.connHandlerOrig, r.urlOrig, r.httpRequestTypeOrig, r.returnPureInputStream, r.requestHeaders);
        }
        //
        DNSSRV.pendingMediaObjectRequests.removeAllElements();
    }
    public void SetErrorState_AndShowAsTextUrl_ForAllPendingPendingMediaObjectRequestsForMediaServer(Utils.DNSSRVRecord DNSSRV) {
        if(DNSSRV == null)
            return;
        ConnectionThread connThread = conThreads_.GetConnection();
        connThread.Resume();
        //
        for(Utils.PendingMediaObjectRequest r : DNSSRV.pendingMediaObjectRequests) {
            FlushAllPendingPendingMediaObjectRequestsForMediaServer(DNSSRV);
        }
        //
        DNSSRV.pendingMediaObjectRequests.removeAllElements();
    }
    /**
     * All work runs on a job thread, not the caller's. Each request is either sent at once or
     * queued on the server's DNSSRV record while a token request is in flight.
     */
    public void ProcessMediaServerRequest(final MediaObjectInfo obj, final RequestHandler handler, final ConnectionThreadDefaultHandler connHandlerOrig, final String urlOrig, final String urlToRequestTokenFor, final String httpRequestTypeOrig, final Object dataOrig, final boolean returnPureInputStream, final Hashtable<String, String> requestHeadersOrig) {
        JobThreads.Run(new Runnable() {
            public void run() {
                final ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                //
                ShouldRequestAuthToken(urlToRequestTokenFor, null);
                final Utils.DNSSRVRecord DNSSRV = GetTrillianMediaUrlServerInfo(urlToRequestTokenFor, null);
                if(ShouldRequestAuthToken(urlToRequestTokenFor, null) && (DNSSRV != null)) {
                    // isRequestingRightNow lets only one token request per server start. Later
                    // requests for that server are queued below instead of starting another.
                    if(!DNSSRV.isRequestingRightNow) {
                        DNSSRV.isRequestingRightNow = true;
                        StringBuilder tokenRequestData = null;
                        // Servers below protocol 12 get a direct POST to /v1/tokens/. Protocol 12
                        // and above queue the request and ask TrillianAPI for a session token
                        // instead.
                        if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12) {
                            DownloadAuthTokenHandler authHandlerCustom = new DownloadAuthTokenHandler(obj, handler, connHandlerOrig, urlOrig, urlToRequestTokenFor, httpRequestTypeOrig, dataOrig, requestHeadersOrig);
                            //
                            String URLRequestToken = "https://" + DNSSRV.toString() + "/v1/tokens/"; 
                            tokenRequestData = new StringBuilder();
                            tokenRequestData.append("scope=").append(Utils.ConvertToURLEncoding("HEAD /media/,GET /media/")).append("&");
                            tokenRequestData.append("owner=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountName())).append("&");
                            // 60*60 = 3600 seconds, the same one hour as
                            // VALID_INTERVAL_FOR_AUTH_TOKEN_MS.
                            tokenRequestData.append("expiresin=").append(String.valueOf(60*60)).append("&");
                            tokenRequestData.append("im=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountName()));
                                // The account X-token is preferred. The password is sent only when
                                // there is no X-token, and neither is sent when both are empty.
                                if(!Utils.IsNullOrEmpty(TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountXToken())) {
                                    tokenRequestData.append("&token=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountXToken()));
                                } else {
                                    String password = TrillianAPI.GetInstance().GetAstraAccountPassword();
                                    if(!Utils.IsNullOrEmpty(password))
                                        tokenRequestData.append("&password=").append(Utils.ConvertToURLEncoding(password));
                                }
                            //
                            synchronized(processingConnectionRequests_) {
                                processingConnectionRequests_.add(authHandlerCustom);
                            }
                            connThread.SendRequest(tokenRequestData, authHandlerCustom, URLRequestToken, "POST", returnPureInputStream);
                        } else {
                            //Protocol v12
                            DNSSRV.pendingMediaObjectRequests.add(new Utils.PendingMediaObjectRequest(connHandlerOrig, urlOrig, httpRequestTypeOrig, dataOrig, returnPureInputStream, requestHeadersOrig));
                            TrillianAPI.GetInstance().SessionTokenRequest(DNSSRV.domainHostPart, null);
                        }
                    } else {
                        DNSSRV.pendingMediaObjectRequests.add(new Utils.PendingMediaObjectRequest(connHandlerOrig, urlOrig, httpRequestTypeOrig, dataOrig, returnPureInputStream, requestHeadersOrig));
                    }
                } else {
                    // Anything already queued for this server is sent before this request, so
                    // earlier requests keep their order.
                    FlushAllPendingPendingMediaObjectRequestsForMediaServer(DNSSRV); //this is to flush all the pending requests for web URLs. Even if DNSSRV != null.
                    synchronized(processingConnectionRequests_) {
                        processingConnectionRequests_.add(connHandlerOrig);
                    }
                    connThread.SendRequest(dataOrig, connHandlerOrig, urlOrig, httpRequestTypeOrig, returnPureInputStream, requestHeadersOrig);
                }
            }
        });
    }
    ////
    public final void RequestThumbnail(final MediaObjectInfo obj, final RequestHandler handler, final boolean cacheImage) {
        if(obj == null)
            return;
       // Nothing happens, and no callback fires, when the thumbnail url is null or empty.
       if(((obj.urlThumbnail_ != null) && (obj.urlThumbnail_.length() > 0))) {
            Init();
            obj.downloadPaused_ = false;
            // This Runnable runs at once on the calling thread, so callbacks can fire before
            // RequestThumbnail returns.
            new Runnable() { public void run() {
                try { obj.urlThumbnailLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(obj.urlThumbnailLocal_, true); } catch(Throwable e) { }
                // A thumbnail already in the cache is reported with null bytes. The handler has to
                // read it from urlThumbnailLocal_.
                if(obj.urlThumbnailLocal_ != null) {
                    try { handler.OnResponseDownloadedThumbnail(obj, null); } catch(Throwable e) { }
                    return;
                }
                if(MediaServerDownloader.IsSpecialMediaUrl(obj.urlObject_)) {
                    // Tenor gif and direct-file urls never download a thumbnail here; they report
                    // success with null bytes.
                    if(MediaServerDownloader.IsSpecialMediaUrlTenorGifStyle(obj.urlObject_)) {
                        try { handler.OnResponseDownloadedThumbnail(obj, null); } catch(Throwable e) { }
                    } else {
                        if(MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle(obj.urlObject_)) {
                            try { handler.OnResponseDownloadedThumbnail(obj, null); } catch(Throwable e) { }
                        } else {
                            if(obj.urlThumbnail_ == null) {
                                try { handler.OnError(obj, ERR_Status_Code.ERR_Thumbnail_fail); } catch(Throwable e) { }
                            } else {
                                ConnectionThread connThread = conThreads_.GetConnection();
                                connThread.Resume();
                                DownloadHandler downloadHandler = new DownloadHandler(obj, handler, DownloadHandlerRequestType.Type_Thumbnail, cacheImage);
                                synchronized(processingConnectionRequests_) {
                                    processingConnectionRequests_.add(downloadHandler);
                                }
                                connThread.SendRequest("", downloadHandler, obj.urlThumbnail_, "GET");
                            }
                        }
                    }
                } else {
                    DownloadHandler downloadHandler = new DownloadHandler(obj, handler, DownloadHandlerRequestType.Type_Thumbnail, cacheImage);
                    ProcessMediaServerRequest(obj, handler, downloadHandler, obj.urlThumbnail_, "GET", "");
                }
            }}.run();
        }
    }
}
