/*
 * Fetches media for chat messages (head info, thumbnails, whole files and Tenor gifs), uploads
 * files to a media server, and keeps a persisted cache of what it learned about each media url.
 * RequestHeadInfo, RequestThumbnail and RequestFile choose a path by the url's style. Web urls go
 * straight to a pooled ConnectionThread. Media-server urls pass through ProcessMediaServerRequest,
 * which may first get an auth token for the server record (ShouldRequestAuthToken,
 * DownloadAuthTokenHandler) or park the request on that record until a token arrives. Every
 * handler sent through the pool is added to processingConnectionRequests_ and removes itself when
 * it finishes, fails or is cancelled, and results reach callers through RequestHandler callbacks.
 * The static keyObjectMap_ cache is shared by all instances, trimmed by last-touched time and
 * saved with SaveMediaObjectCache; protocol 12 uploads chain a POST for an upload url, a HEAD for
 * the size already received, then a PUT from that offset.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.Iterator;
import java.util.Comparator;
import java.util.Map;
import java.io.InputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import android.util.Log;

/**
 * Static members hold the shared connection pool, the media object cache and the url helpers. Each
 * instance keeps its own list of running handlers and its own maps of parked download and upload
 * requests, so releasing one instance only cancels that instance's requests.
 */
public class MediaServerDownloader {

    /**
     * Tells DownloadHandler what it is fetching. Thumbnail results go to urlThumbnailLocal_ and
     * OnResponseDownloadedThumbnail, and their failures report ERR_Thumbnail_fail. The two gif
     * kinds also set urlObjectLocal_ and are saved as gif. Type_File runs the extension and
     * duration logic.
     */
    enum DownloadHandlerRequestType {
        Type_Thumbnail,
        Type_File,
        Type_Tenor_Big_Gif,
        Type_Tenor_Tiny_Gif
    }

    /**
     * Passed to RequestHandler.OnError. Head lookups report ERR_Head_fail. 404 and 400 answers
     * report ERR_Server_FileNotFound. ERR_Auth_Token_Request_fail comes from
     * DownloadAuthTokenHandler, or from DownloadHeadHandler when the server record is flagged
     * protocol12_failedToGetAuthToken.
     */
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

    /**
     * A RequestFile call that arrived while a DownloadHandler for the same MediaObjectInfo was
     * still running in the pool. It is stored in pendingDownloadRequests_ and replayed through
     * RequestFile by ProcessPendingDownloadRequests once that download ends.
     */
    class PendingDownloadRequest {
        MediaObjectInfo obj;
        RequestHandler handler;
        boolean cacheImage;
        PendingDownloadRequest(MediaObjectInfo obj, RequestHandler handler, boolean cacheImage) {
            this.obj = obj;
            this.handler = handler;
            this.cacheImage = cacheImage;
        }
}

    /**
     * One pool shared by every instance, created with 20. Each request path takes a thread with
     * GetConnection and calls Resume before SendRequest.
     */
    private static ConnectionThreadPool conThreads_ = new ConnectionThreadPool(20);
    /**
     * Fallback validity of a token from the pre-12 token request: 1000*60*60 = 3,600,000 ms.
     * DownloadAuthTokenHandler subtracts 300,000 ms, so a token is treated as valid for 55 minutes
     * unless the reply carries its own expiry.
     */
    private static long VALID_INTERVAL_FOR_AUTH_TOKEN_MS = 1000L * 60L * 60L; //1 HOUR
	/**
	 * Cache of MediaObjectInfo keyed by media url, shared by all instances and persisted as one
	 * option string. Every reader and writer synchronizes on the map itself. Hashtable is used
	 * because it also refuses null keys and values.
	 */
	private static Hashtable<String, MediaObjectInfo> keyObjectMap_ = new Hashtable<String, MediaObjectInfo>(10);

    /**
     * Handlers this instance has sent and not yet finished. It is also the lock for
     * pendingUploadRequests_ and pendingDownloadRequests_. The duplicate checks, the pause checks
     * and ReleaseLocalResources only see requests registered here.
     */
    private final Vector<ConnectionThread.IConnectionHandler> processingConnectionRequests_ = new Vector<ConnectionThread.IConnectionHandler>(1);
    /**
     * Drops every queued request in the shared pool, including requests made by other instances.
     * The per-instance lists are not touched.
     */
    public static final void ReleaseGlobalResources() {
        if(conThreads_ == null)
            return;
        conThreads_.ClearAllPendingRequests();
    }
    /**
     * Cancels only the handlers this instance registered. Each removal is wrapped in its own try,
     * so one failing handler doesn't stop the rest. Walking from the end keeps the indices valid
     * whatever the pool callbacks do.
     */
    public final void ReleaseLocalResources() {
        try {
            synchronized(processingConnectionRequests_) {
                if(conThreads_ != null)
                    for(int i = (processingConnectionRequests_.size() - 1); i >= 0; i--)
                        try { conThreads_.RemoveRequestByHandler(processingConnectionRequests_.elementAt(i)); } catch(Throwable e) {}
                // The list is emptied here because handlers removed from the pool may never call
                // back to remove themselves.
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
                String b64FormatDecoded = Utils.strEqual(prefixToSearchFor, "/media/?m=")?
                    Utils.DecodeBase64(mailLink.substring(prefixPos + prefixToSearchFor.length())) :
                    Utils.DecodeBase58(mailLink.substring(prefixPos + prefixToSearchFor.length()))
                ;
                // The separator pattern also eats spaces around commas. For example, decoded text
                // "image/png, 640 ,480" gives tokens image/png, 640 and 480.
                String[] tokens = TextUtils.split(b64FormatDecoded, Pattern.compile("\\s*,\\s*"));
                if((tokens != null) && (tokens.length >= 3)) {
                    // Integer.decode also accepts hex with a 0x or # prefix, and reads a leading 0
                    // as octal, so "010" becomes 8. A bad number throws and is caught below.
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
     * Same payload decoding as GetImageSizeFromTrillianMediaUrl. The mime type is taken as the
     * first comma-separated entry. A null url throws inside the try and also yields null.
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
                // A comma at index 0 means an empty mime type and is skipped. For example,
                // "image/png,640,480" returns "image/png".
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
            // One cache entry per mime type, so every file of that type shares one rendered icon
            // file.
            String iconMIMETypeKeyInCache = "___system_icon__" + mimeType;
            String keyCache = null;
            MediaObjectInfo iconFileRawInformation = GetMediaObjectInCache(iconMIMETypeKeyInCache);
            // A cached icon is reused only for image/ mime types, and only while
            // CheckFileNameInCache still returns a name. Other types render a fresh icon on each
            // call.
            if((iconFileRawInformation != null) && (iconFileRawInformation.urlObjectLocal_ != null) && mimeType.startsWith("image/"))
                keyCache = AstraAccountProfile.GetInstance().CheckFileNameInCache(iconFileRawInformation.urlObjectLocal_, true);
            //
            if(keyCache != null) {
                return AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(keyCache);
            }
            //
            Drawable dr = Utils.GetSystemAppIconForFile(filePathOrFileName);
            if(Utils.strEqualIgnoreCase(mimeType, "*/*") || (dr == null)) {
                dr = ResourcesStuff.GetInstance().GetDrawable(R.drawable.ic_insert_drive_file_white_48dp);
                dr = ThemeUI.FixDrawableTintToTheme(dr, ThemeUI.GetTintColorStateListForMainColor(0xFF0080E0));
            }
            // The canvas is built before the null check on iconBitmap. A failed allocation throws
            // there and the method returns null from the catch.
            Bitmap iconBitmap = Utils.CreateBitmapOptimal(128, 128, Bitmap.Config.ARGB_8888);
            Canvas drawIconOnCanvas = new Canvas(iconBitmap);
            if(dr != null) {
                dr.setBounds(0, 0, 128, 128);
                dr.draw(drawIconOnCanvas);
            }
            if(iconBitmap != null) {
                // The bitmap is recycled right after encoding, once its pixels are no longer
                // needed. The saved JPEG's name is then registered as the local file for the mime
                // key.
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
     * Callbacks for a media request, invoked from connection or job threads. A null byte array in
     * the thumbnail or file callback means the data was saved to the cache instead, and the local
     * name is in the MediaObjectInfo fields. Every call site wraps these calls in try/catch, so an
     * exception in a handler can't break a connection thread.
     */
    public static interface RequestHandler {
        void OnResponseHeadInfo(MediaObjectInfo info);
        void OnResponseDownloadedThumbnail(MediaObjectInfo info, byte[] thumbbnail);
        void OnResponseDownloadedFileObject(MediaObjectInfo info, byte fileData[]);
        void OnFileDownloadProgress(MediaObjectInfo info, long dowloadedSize, long totalSize);
        void OnError(MediaObjectInfo info, ERR_Status_Code status);
}
    /**
     * At most one parked upload per message entry: a second put for the same entry replaces the
     * first. ProcessPendingUploadRequests replays it through Protocol12_UploadMediaFile.
     */
    private final Hashtable<ChatMessageItem, PendingUploadRequest> pendingUploadRequests_ = new Hashtable<ChatMessageItem, PendingUploadRequest>();
    /**
     * At most one parked download per MediaObjectInfo instance, keyed by identity of the object as
     * put by RequestFile.
     */
    private final Hashtable<MediaObjectInfo, PendingDownloadRequest> pendingDownloadRequests_ = new Hashtable<MediaObjectInfo, PendingDownloadRequest>();

    /**
     * Fills in size, name, mime type and thumbnail url for a url and reports through
     * OnResponseHeadInfo or OnError. A "/gif " text becomes a Tenor search whose first chosen
     * result re-enters this method. A cached entry is returned at once. Tenor view urls query the
     * Tenor gif details. Direct file urls get a HEAD. Thumbnail-style urls answer immediately with
     * a derived thumbnail url. Media server urls go through ProcessMediaServerRequest for a HEAD
     * with optional token.
     */
    public final void RequestHeadInfo(String url, Hashtable<String, Integer> searchParams, final RequestHandler handler) {
        if(url == null)
            return;
        Init();
        // Direct-file style urls are requested through their thumbnail url.
        String urlToRequest = IsSpecialMediaUrlDirectFileStyle(url) ? GetThumbnailUrlForSpecialMediaUrl(url) : url;
        // searchParams maps search text to the next result index, so repeating the same "/gif"
        // text steps through different results.
        if(IsSpecialMediaUrlTenorSearchGifRequestStyle(urlToRequest)) {
            String searchText = GetSpecialMediaUrlTenorSearchGifRequestText(urlToRequest);
            String searchURL = BuildTenorSearchURL(searchText);
            // BuildTenorSearchURL returns null when a business account's gif setting is "0". That
            // case is reported as a head failure with a null info.
            if(searchURL == null) {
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
            // A cache hit is refreshed before use: local names are passed through
            // CheckFileNameInCache, and gif files whose size differs from the expected one are
            // deleted.
            MediaObjectInfo cached = GetMediaObjectInCache(urlToRequest);
            if(cached != null) {
                // Forcing useTenorBigGif_ to 0 makes the next line pick the tiny gif size as
                // objectFileSize_.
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
                // A cached Tenor view url that never received its gif urls is looked up again.
                // Every other cache hit is returned without any network request.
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
                // The handler is registered in processingConnectionRequests_ before SendRequest,
                // so ReleaseLocalResources and the pause checks can find it even if the response
                // comes quickly. This order is repeated on every direct-send path.
                ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                DownloadTenorMediaDetailsHeadHandler detailsHandler = new DownloadTenorMediaDetailsHeadHandler(info, handler);
                synchronized(processingConnectionRequests_) {
                    processingConnectionRequests_.add(detailsHandler);
                }
                connThread.SendRequest("", detailsHandler, detailsURL, "GET");
            } else if(IsSpecialMediaUrlDirectFileStyle(urlToRequest)) {
                // The display name comes from the url's last segment. Without it no HEAD is sent
                // and the caller gets ERR_Head_fail.
                try { info.objectFileNameDisplay_ = Utils.GetFileName(urlToRequest); } catch(Throwable e) { }
                if(info.objectFileNameDisplay_ == null) {
                    try { handler.OnError(info, ERR_Status_Code.ERR_Head_fail); } catch(Throwable e) { }
                    return;
                }
                ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                DownloadHeadHandler headHandler = new DownloadHeadHandler(info, handler);
                synchronized(processingConnectionRequests_) {
                    processingConnectionRequests_.add(headHandler);
                }
                connThread.SendRequest("", headHandler, urlToRequest, "HEAD");
            } else {
                // Thumbnail-style urls (image hosts and video links) need no request: the derived
                // thumbnail url is handed back right away, and RequestThumbnail fetches it later.
                info.urlThumbnail_ = GetThumbnailUrlForSpecialMediaUrl(urlToRequest);
                try { handler.OnResponseHeadInfo(info); } catch(Throwable e) { }
            }
        } else {
            // Plain and media server urls both take the token-aware path. The same url is used as
            // the target and as the url to request a token for.
            ProcessMediaServerRequest(info, handler, new DownloadHeadHandler(info, handler), urlToRequest, "HEAD", "");
        }
    }
    /**
     * Short form that sends no request headers and doesn't ask for a raw input stream. The url
     * doubles as the token lookup url.
     */
    public void ProcessMediaServerRequest(final MediaObjectInfo obj, final RequestHandler handler, ConnectionThreadDefaultHandler connHandlerOrig, final String urlOrig, String httpRequestTypeOrig, String dataOrig) {
       ProcessMediaServerRequest(obj, handler, connHandlerOrig, urlOrig, urlOrig, httpRequestTypeOrig, dataOrig, false, null);
    }
    /**
     * Sends every request parked on a server record once a token is known or no token is needed,
     * then empties the list. Non-empty String bodies get the record's token appended. For example,
     * body "name=a" with token T becomes "name=a&token=T", while an empty GET body stays empty.
     */
    public void FlushAllPendingPendingMediaObjectRequestsForMediaServer(Utils.DNSSRVRecord DNSSRV) {
        if(DNSSRV == null)
            return;
        ConnectionThread connThread = conThreads_.GetConnection();
        connThread.Resume();
        //
        for(Utils.PendingMediaObjectRequest r : DNSSRV.pendingMediaObjectRequests) {
            synchronized(processingConnectionRequests_) {
                processingConnectionRequests_.add((ConnectionThread.IConnectionHandler) r.connHandlerOrig);
            }
            // Only String bodies can carry the token. Other body types, such as composite upload
            // bodies, are sent unchanged.
            Object correctedData = r.dataOrig;
            if(r.dataOrig instanceof String) {
                String requestDataInitial = (r.dataOrig instanceof String) ? ((String)r.dataOrig) : (String)null;
                if((requestDataInitial != null) && (requestDataInitial.length() > 0) && (DNSSRV.authToken != null))
                    correctedData = requestDataInitial + "&token=" + Utils.ConvertToURLEncoding(DNSSRV.authToken);
            }
            connThread.SendRequest(correctedData, (ConnectionThread.IConnectionHandler) r.connHandlerOrig, r.urlOrig, r.httpRequestTypeOrig, r.returnPureInputStream, r.requestHeaders);
        }
        //
        DNSSRV.pendingMediaObjectRequests.removeAllElements();
    }
    /**
     * Failure path for a server record whose token request failed. Every parked request is
     * cancelled through its handler's OnCancelledRequest, so each reports its own error, and the
     * list is cleared.
     */
    public void SetErrorState_AndShowAsTextUrl_ForAllPendingPendingMediaObjectRequestsForMediaServer(Utils.DNSSRVRecord DNSSRV) {
        if(DNSSRV == null)
            return;
        ConnectionThread connThread = conThreads_.GetConnection();
        connThread.Resume();
        //
        for(Utils.PendingMediaObjectRequest r : DNSSRV.pendingMediaObjectRequests) {
            // The handler's OnCancelledRequest removes it from processingConnectionRequests_ and
            // calls its RequestHandler.OnError.
            try { ((ConnectionThreadDefaultHandler) r.connHandlerOrig).OnCancelledRequest(connThread, null); } catch(Throwable e) { }
        }
        //
        DNSSRV.pendingMediaObjectRequests.removeAllElements();
    }
    /**
     * Runs on a job thread because ShouldRequestAuthToken may do DNS SRV lookups. If a token is
     * needed and no token request is running for the server record, one is started. Before
     * protocol 12 that is a POST whose DownloadAuthTokenHandler resends the original request. From
     * protocol 12 the request is parked on the record and SessionTokenRequest is called. While a
     * token request is already running, the request is parked. Otherwise parked requests are
     * flushed and this one is sent as is.
     */
    public void ProcessMediaServerRequest(final MediaObjectInfo obj, final RequestHandler handler, final ConnectionThreadDefaultHandler connHandlerOrig, final String urlOrig, final String urlToRequestTokenFor, final String httpRequestTypeOrig, final Object dataOrig, final boolean returnPureInputStream, final Hashtable<String, String> requestHeadersOrig) {
        JobThreads.Run(new Runnable() {
            public void run() {
                final ConnectionThread connThread = conThreads_.GetConnection();
                connThread.Resume();
                //
                ShouldRequestAuthToken(urlToRequestTokenFor, null);
                // The discarded ShouldRequestAuthToken call just above can add a new server record
                // to the media server list, so this lookup finds a record even for a server not
                // seen before.
                final Utils.DNSSRVRecord DNSSRV = GetTrillianMediaUrlServerInfo(urlToRequestTokenFor, null);
                // The token check is repeated after the record lookup. For protocol 12 it can also
                // store the account's X token on the record and return false, which sends the
                // request directly.
                if(ShouldRequestAuthToken(urlToRequestTokenFor, null) && (DNSSRV != null)) {
                    // isRequestingRightNow lets only one token request run per server. Requests
                    // arriving meanwhile go to pendingMediaObjectRequests and are flushed by
                    // DownloadAuthTokenHandler when the token arrives.
                    if(!DNSSRV.isRequestingRightNow) {
                        DNSSRV.isRequestingRightNow = true;
                        StringBuilder tokenRequestData = null;
                        if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12) {
                            DownloadAuthTokenHandler authHandlerCustom = new DownloadAuthTokenHandler(obj, handler, connHandlerOrig, urlOrig, urlToRequestTokenFor, httpRequestTypeOrig, dataOrig, requestHeadersOrig);
                            authHandlerCustom.returnPureInputStream_ = returnPureInputStream;
                            //
                            String URLRequestToken = "https://" + DNSSRV.toString() + "/v1/tokens/"; 
                            tokenRequestData = new StringBuilder();
                            // Form body for the pre-12 token endpoint: scope, owner, expiresin and
                            // im, then either the account X token or, when that is empty, the
                            // password.
                            tokenRequestData.append("scope=").append(Utils.ConvertToURLEncoding("HEAD /media/,GET /media/")).append("&");
                            tokenRequestData.append("owner=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountName())).append("&");
                            // 60*60 = 3600 seconds, matching the one-hour
                            // VALID_INTERVAL_FOR_AUTH_TOKEN_MS used as fallback when the reply has
                            // no expiry.
                            tokenRequestData.append("expiresin=").append(String.valueOf(60*60)).append("&");
                            tokenRequestData.append("im=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountName()));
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
                            // The final false is passed as the stream flag, so the token reply is
                            // delivered as text that DownloadAuthTokenHandler parses.
                            connThread.SendRequest(tokenRequestData, authHandlerCustom, URLRequestToken, "POST", false);
                        } else {
                            //Protocol v12
                            DNSSRV.pendingMediaObjectRequests.add(new Utils.PendingMediaObjectRequest(connHandlerOrig, urlOrig, httpRequestTypeOrig, dataOrig, returnPureInputStream, requestHeadersOrig));
                            // The request was parked on the record just above. Nothing in this
                            // method sends it after SessionTokenRequest returns.
                            TrillianAPI.GetInstance().SessionTokenRequest(DNSSRV.domainHostPart, null);
                        }
                    } else {
                        // Another token request for this server is in flight; this one waits on
                        // the record and is sent with the new token.
                        DNSSRV.pendingMediaObjectRequests.add(new Utils.PendingMediaObjectRequest(connHandlerOrig, urlOrig, httpRequestTypeOrig, dataOrig, returnPureInputStream, requestHeadersOrig));
                    }
                } else {
                    FlushAllPendingPendingMediaObjectRequestsForMediaServer(DNSSRV); //this is to flush all the pending requests for web URLs. Even if DNSSRV != null.
                    synchronized(processingConnectionRequests_) {
                        processingConnectionRequests_.add(connHandlerOrig);
                    }
                    // Registered before sending so it can be cancelled or checked for pause while
                    // in flight.
                    connThread.SendRequest(dataOrig, connHandlerOrig, urlOrig, httpRequestTypeOrig, returnPureInputStream, requestHeadersOrig);
                }
            }
        });
    }
    ////
    public final void RequestThumbnail(final MediaObjectInfo obj, final RequestHandler handler, final boolean cacheImage) {
        // Delivers a thumbnail for an object that already has urlThumbnail_. Nothing happens when
        // there is no thumbnail url. A valid cached thumbnail answers with null data. Tenor and
        // direct file urls also answer with null data and leave the thumbnail to the caller. Other
        // special urls fetch urlThumbnail_ directly, and media server urls go through the token
        // path.
        if(obj == null)
            return;
       if(((obj.urlThumbnail_ != null) && (obj.urlThumbnail_.length() > 0))) {
            Init();
            obj.downloadPaused_ = false;
            // The anonymous Runnable is run directly on the calling thread, not on a job thread.
            new Runnable() { public void run() {
                // CheckFileNameInCache runs first, so a thumbnail file deleted from the cache
                // leads to a new download instead of a callback naming a missing file.
                try { obj.urlThumbnailLocal_ = AstraAccountProfile.GetInstance().CheckFileNameInCache(obj.urlThumbnailLocal_, true); } catch(Throwable e) { }
                if(obj.urlThumbnailLocal_ != null) {
                    try { handler.OnResponseDownloadedThumbnail(obj, null); } catch(Throwable e) { }
                    return;
                }
                if(MediaServerDownloader.IsSpecialMediaUrl(obj.urlObject_)) {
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
                    // Media server thumbnails need the token check, so they go through
                    // ProcessMediaServerRequest like the head and file requests.
                    DownloadHandler downloadHandler = new DownloadHandler(obj, handler, DownloadHandlerRequestType.Type_Thumbnail, cacheImage);
                    ProcessMediaServerRequest(obj, handler, downloadHandler, obj.urlThumbnail_, "GET", "");
                }
            }}.run();
        }
    }
	
	
	/**
	 * Downloads the object behind obj.urlObject_ or reports a file that is already cached. A
	 * second call for an object still being downloaded is parked and replayed when the first
	 * download ends. Before choosing a path it merges the cached MediaObjectInfo into obj,
	 * discards partial files that can't be resumed, and adds a Range header when a media server
	 * download can be resumed.
	 */
	public final void RequestFile( final MediaObjectInfo obj, final RequestHandler handler, final boolean cacheImage)
	{
		if( null == obj )
		{
			return;
		}
		// Without an object url there is nothing to fetch, and the handler isn't called at all.
		if( obj.urlObject_ == null || obj.urlObject_.length() <= 0 )
		{
			return;
		}

		Init();

		obj.downloadPaused_ = false; // reset
		
		synchronized(processingConnectionRequests_)
		{ 
			// If the same object is still being downloaded, this request waits as a pending one for that download;
			// a handler whose request is no longer running is dropped from the processing list.
	        int i = 0; 
	        for( i = this.processingConnectionRequests_.size()-1; i >= 0; --i )
	        {
	           ConnectionThread.IConnectionHandler processingConnection = (ConnectionThread.IConnectionHandler)this.processingConnectionRequests_.elementAt(i);
	           
	           if( processingConnection instanceof DownloadHandler )
	           {
	         	  DownloadHandler downloadHandler = (DownloadHandler)processingConnection;
	
	         	  if( downloadHandler.obj_ == obj )
	         	  {
	         		  // already processing the same download request at the moment ?
	     		      if( true == conThreads_.HasRequestByHandler(processingConnection) )
	     		      {
	     			     // that download request is already being executed, so this request is attached to it as pending
	                      PendingDownloadRequest pendingDownloadRequest = new PendingDownloadRequest( obj, handler, cacheImage );  
	                      
	                      // The handler of the running download isn't told about this caller. This
	                      // one gets its callback only after ProcessPendingDownloadRequests
	                      // replays the request, usually finding the file cached.
	                      pendingDownloadRequests_.put( obj, pendingDownloadRequest );
	
	                      return;
	     		      }
	     		      else
	     		      {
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
		        	
		        	// The cached entry is the source of truth for local files and sizes.
		        	// Everything from the earlier head lookup, progress and paused state is copied
		        	// from it into the caller's object.
		        	if( objCache != null )
		        	{
		        		// The mime type is worked out from the url payload and stored back into
		        		// the cache entry, so later calls don't decode it again.
		        		if( objCache.mimeType_ == null )
		        		{
		        			// try to calculate it:
		        			objCache.mimeType_ = GetMimeTypeFromTrillianMediaUrl(obj.urlObject_);
		        		}
		        		
		        		obj.urlObjectLocal_ = objCache.urlObjectLocal_;
		        		obj.urlObjectLocal_pendingDownload_ = objCache.urlObjectLocal_pendingDownload_;
		        		obj.mimeType_ = objCache.mimeType_;
		        		obj.mediaFileDuration_ = objCache.mediaFileDuration_;


		        		// Local names are revalidated, so names of files removed from the cache
		        		// directory don't count as downloaded.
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
		        			
		        			// A gif whose size on disk differs from the size the Tenor details
		        			// reported is treated as damaged and deleted. A size of 0 means
		        			// unknown and skips the check.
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
		        		
		        		

		        	    // mediaFileDuration_ below 0 means not measured yet. The duration is
		        	    // measured once from the world-readable path and stored in both the cache
		        	    // entry and obj.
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
		        		
		        		// The copy happens after the duration step, so these fields are taken from
		        		// the cache and not left over from obj.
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
		        		
			        			 // A partial file is discarded when it is larger than expected,
			        			 // the expected size is unknown, the url is special, or the url
			        			 // can't resume and the sizes differ. For example, expected 1000
			        			 // bytes with 400 on disk: kept for a "/media/?q=" url, deleted
			        			 // for a "/media/?m=" url.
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
		                
		        		// For a Tenor view url the local object is whichever gif variant is
		        		// already on disk, big when useTenorBigGif_ is above 0, otherwise tiny.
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
	        		// Tenor urls skip this check because the gif fields are chosen further below.
	        		if( IsSpecialMediaUrlTenorGifStyle( obj.urlObject_ ) )
	            	{
	        			// needs additional processing later
	            	}
	            	else
	            	{
                       long fileSizeCached = 0;
	            	   try
	            	   {
	            		   // A null local name throws inside this try and leaves fileSizeCached at
	            		   // 0, but the check below still needs urlObjectLocal_ to be non-null.
	            		   fileSizeCached = Utils.GetFileSize( AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName( obj.urlObjectLocal_ ) );
	            	   }
	            	   catch( Throwable ex )
	                   {
	            		   
	                   }
	            	   
	            	   // A cached file counts as complete when its size equals objectFileSize_ or
	            	   // the expected size is unknown (0 or below). In that case the handler gets
	            	   // null data and must read urlObjectLocal_.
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
	        	
	        	
	        	// Anything that isn't a special url, including media server urls, is downloaded
	        	// through ProcessMediaServerRequest so it can get a token first.
	        	if( IsSpecialMediaUrl(obj.urlObject_) == false)
	        	{
	        		DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_File, cacheImage );
	                
	                // Resuming needs a partial file, a known total size and a "/media/?q=" url.
	                // Otherwise the whole file is requested.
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
	                         // alreadyDownloadedSize_ makes DownloadHandler report progress as
	                         // offset plus newly received bytes.
	                         downloadHandler.alreadyDownloadedSize_ = alreadyDownloadedSize;
	                         
	                         addtionalHeaders = new Hashtable<String,String>();

	                         // Range: bytes={alreadyDownloadedBytes}-{totalFileSize-1}
	                         addtionalHeaders.put( "Range", "bytes=" + String.valueOf(alreadyDownloadedSize) + "-" + String.valueOf(obj.objectFileSize_-1) );
	                	}
	                	catch( Throwable ex )
	                	{
	                		
	                	}
	                }
	                
	            	// cacheImage is passed into the stream flag position. The same flag also tells
	            	// DownloadHandler whether to save the result to the cache.
	            	ProcessMediaServerRequest( obj, handler, downloadHandler, obj.urlObject_, obj.urlObject_, "GET", "", cacheImage, addtionalHeaders );
	        	}
	        	else
	        	{
	        		// Only the variant chosen by useTenorBigGif_ is fetched, and only when it
	        		// isn't on disk and its url is known. With a local object already set the file
	        		// is reported at once; otherwise ERR_File_fail is reported.
	        		if( IsSpecialMediaUrlTenorGifStyle( obj.urlObject_ ) )
	            	{
	            		if( obj.useTenorBigGif_ > 0 && obj.urlTenorBigGifLocal_ == null && obj.urlTenorBigGif_ != null )
	            		{
	            			// proceed to fetch it
	            			ConnectionThread threadToUse = conThreads_.GetConnection();
	                        
	              	        // resume the connection thread (must occur before "AcceptRequest" call!!)
	              	        threadToUse.Resume();
	              	
	              	        // The gif url is fetched directly with no token step, since Tenor gif
	              	        // urls aren't media server urls.
	              	        DownloadHandler downloadHandler = new DownloadHandler( obj, handler, DownloadHandlerRequestType.Type_Tenor_Big_Gif, cacheImage );
	              	   
	        	            synchronized(processingConnectionRequests_)
	        	            { 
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
	        				// A gif chosen earlier from a variant already on disk is reported
	        				// without a request.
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
	            			 // Reached when the chosen variant has no url, for example before the
	            			 // Tenor details arrived, or when the other variant is cached but not
	            			 // the chosen one.
	            			 try
	         	    	     {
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
	              	
	              	    // Direct file urls are downloaded as a normal file whether or not a
	              	    // partial file exists, with no Range header.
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
	            		// Thumbnail-style urls have no file to fetch, so the handler is told the
	            		// object is done with null data.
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
		
		new RequestFile_Threaded().run();
	}
	
	
	
	/**
	 * Old-protocol upload: one POST of a form body holding name, type, size, optional image size,
	 * a thumbnail, the sender and owner names, the password and the file data in base64. The POST
	 * goes to the account's own media server. ProtocolOld_UploadTask_Uploading handles the reply
	 * and sends the returned location as the chat message. The local handler only cancels the
	 * message's sending on error.
	 */
	public final void ProtocolOld_UploadMediaFile( final int chatWindowID, final int userMessageID, 
    		                                final String imageCdnSchemedUrl, 
    		                                final String optional_display_custom_ImageFileName, 
    		                                final String mimeType, final byte[] data_optional, 
    		                                final String filePath_optional, 
    		                                final byte[] thumbnail_optional, final int imageResizedWighth, final int imageResizedHeight,
    		                                final int uploadingPauseReasonCode, final String userOwnerToUploadFileTo )
    {
		// This expects a server record flagged isOurMediaServer in the media server list; its host
		// forms the POST url below.
		Utils.DNSSRVRecord GetOurTrillianMediaUrlServerInfo = GetOurTrillianMediaUrlServerInfo();
		
		final MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(chatWindowID, 0);
	       
    	if( null == wnd )
    	{
    	    return;	
    	}
    	
		ChatMessageItem msgEntry = wnd.GetMessagesViewStuff().findItemById( userMessageID );
	  	
    	if( msgEntry != null )
    	{
    	   // setSending(false) clears the message's paused marker. The upload handlers'
    	   // HandleError skips cancelling while isSending() is true.
    	   msgEntry.setSending( false );
    	}
    	
        String USR = Utils.GetUsernamePartFromEmailName(wnd.GetRemoteContact().getName() );
	    String DOM = Utils.GetHostPartFromEmailName( wnd.GetRemoteContact().getName() );
	    
	    StringBuilder body = new StringBuilder();
        
        long fileSize = 0;
        try
        {
       	   // When data_optional is null the size is read from the file. A failure leaves 0 in the
       	   // body.
       	   fileSize = data_optional != null ? data_optional.length : Utils.GetFileSize(filePath_optional );
        }
        catch (Throwable ex)
        {

        }

	    // The display name given as imageCdnSchemedUrl goes in as "name". Every value is
	    // url-encoded, since the body is a form string.
	    body.append("name=").append(Utils.ConvertToURLEncoding(imageCdnSchemedUrl)).append("&type=").append(Utils.ConvertToURLEncoding(mimeType)).append("&size=");
        body.append(String.valueOf(fileSize));


	    // The image size is sent only when both sides are positive, so a failed resize leaves it
	    // out.
	    if( imageResizedWighth > 0 && imageResizedHeight > 0 )
	    {
	    	body.append("&imagewidth=").append(String.valueOf(imageResizedWighth)).append("&imageheight=").append(String.valueOf(imageResizedHeight));
	    }


        byte[] thumbnail_resized = thumbnail_optional;

        if (thumbnail_optional == null) {
            // no thumbnail given: an empty bitmap encoded as JPEG is sent instead
            String strLocalJPegFileForConversionTo = AstraAccountProfile.GetTrillianDir() + "ImageTmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

            try {
                Bitmap img_empty = Utils.GetEmptyBitmap();

                thumbnail_resized = Utils.CompressBitmapToBinaryEncodedFile( img_empty, strLocalJPegFileForConversionTo, Utils.IMAGE_FORMAT_JPEG, Bitmap.CompressFormat.JPEG, null, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload() );
            } catch (Throwable ex) {

            }
        }


	    // A thumbnail that is missing or fails to compress is simply left out of the body.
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
        
        // The owner gets the same default domain as the sender when it has no '@' part.
        if ( userOwnerToUploadFileTo.contains("@") == false ) {
	    	  body.append(Utils.ConvertToURLEncoding(userOwnerToUploadFileTo + "@trillian.im"));
	    }
        else {
          body.append(Utils.ConvertToURLEncoding(userOwnerToUploadFileTo));
        }
        
	    // now finally add password:
	    body.append("&password=").append(Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetAstraAccountPassword()));
	    
		// Offset 0: the old protocol always uploads the whole file.
		ProtocolOld_UploadTask_Uploading uploadingTask = new ProtocolOld_UploadTask_Uploading( null, chatWindowID, userMessageID, uploadingPauseReasonCode, data_optional, filePath_optional, 0 );
		
    	// Only OnError does anything: it cancels the message's sending if the window still exists.
    	// The success path is handled by uploadingTask.
    	RequestHandler handler = new RequestHandler() {
 		   
 		   @Override
 		   public void OnError( MediaObjectInfo objInfo, ERR_Status_Code err)
 		   {
 			  try
 			  {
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
		
		// The POST url is built from our server's host with the "/media/" path, then passed
		// through GetTrillianMediaUrlWithPort for the port and token.
		String resourceUrl = "https://" + GetOurTrillianMediaUrlServerInfo.host + "/media/";
		
		// Both results are discarded. The calls are made for their side effect of adding or
		// updating the server record that ProcessMediaServerRequest looks up on its job thread.
		ShouldRequestAuthToken( resourceUrl, null );

		GetTrillianMediaUrlServerInfo( resourceUrl, null );
		
		NetworkCommunicator.CompositeBody requestBody_ = new NetworkCommunicator.CompositeBody();
		
		// Data in memory is encoded into the string at once. A file is appended as a second body
		// part after "&data=", so it isn't loaded here. With neither, the body stays empty.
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
		
		// The plain resource url is passed for the token lookup, while the ported url is the one
		// requested.
		ProcessMediaServerRequest( null, handler, uploadingTask, GetTrillianMediaUrlWithPort( resourceUrl, true, true ), resourceUrl, "POST", requestBody_, false, null );
    }
	
	/**
	 * Implemented by every upload handler, so duplicate checks and pause checks can match a
	 * running upload to its chat message entry.
	 */
	interface IProtocol12_UploadTask {
		ChatMessageItem GetMessageEntry();
}

	/**
	 * Implemented by the download handlers, so CanPauseDownload can match a running request by its
	 * MediaObjectInfo or by its RequestHandler.
	 */
	interface IDownloadHandler {
		MediaObjectInfo GetMediaObjectInfo();
		RequestHandler GetRequestHandlerHandler();
}

	/**
	 * Protocol 12 upload. If an upload for the same message is running in the pool, this call is
	 * parked and replayed later. If the message already holds an upload url in its extra text, the
	 * upload is resumed with a HEAD for the received size. Otherwise a form describing the file is
	 * POSTed to either the contact domain's channel or the account's own user media path. The
	 * Location in the reply starts the HEAD and PUT chain.
	 */
	public final void Protocol12_UploadMediaFile(int windowID,int userMessageID,String fileDisplayName,String fileExtension,String mimeType,byte data[],String filePathForData,byte thumbnail[],int imageWidth,int imageHeight,int urgent,String owner) {
		Utils.DNSSRVRecord ourMediaServerErl = GetOurTrillianMediaUrlServerInfo();
		MessageWindows.MessageWindow w = MessageWindows.GetInstance().GetWindowByWindowID(windowID,0);
		if (w == null)
			return;
		ChatMessageItem msgEntry = w.GetMessagesViewStuff().findItemById(userMessageID);
		if (msgEntry != null) {		
			// Clears the paused marker set by CanPauseAndHavePausedUpload before restarting.
			msgEntry.setSending(false);
			synchronized(this.processingConnectionRequests_) {
				// search if we have any request for this, and if it is still running mark this one as pending; it is restarted through this method when the running one is finished
				{ // check if there is such request
					int i=processingConnectionRequests_.size()-1;
					for(;i>=0;i--) {
						ConnectionThread.IConnectionHandler o = processingConnectionRequests_.elementAt(i);
						if (o instanceof IProtocol12_UploadTask) {
							IProtocol12_UploadTask handler = (IProtocol12_UploadTask)o;
							if (msgEntry == handler.GetMessageEntry()) {
								if (conThreads_.HasRequestByHandler(o)) {
									// The parked copy holds every argument, so
									// ProcessPendingUploadRequests can call this method again
									// unchanged.
									PendingUploadRequest pendingRequest = new PendingUploadRequest(msgEntry,windowID,userMessageID,fileDisplayName,fileExtension,mimeType,data,filePathForData,thumbnail,imageWidth,imageHeight,urgent,owner);
									// A put for the same entry replaces any earlier parked
									// request.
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
			if (! Utils.IsNullOrEmpty(msgEntry.getExtraText())) { // fetch HEAD for the already started upload to find out how much has been uploaded
				// The extra text is the upload url saved by Protocol12_UploadTask_GetUploadingUrl.
				// It is cleared when the HEAD fails, so the next attempt starts over with a new
				// POST.
				ProcessMediaServerRequest(null,null,new Protocol12_UploadTask_GetAlreadyUploadedDataSize(null,windowID,userMessageID,urgent,data,filePathForData,msgEntry.getExtraText()),GetTrillianMediaUrlWithPort(msgEntry.getExtraText(),true,false),"HEAD","");
				
				return;
			}
		}
		
		String username = Utils.GetUsernamePartFromEmailName(w.GetRemoteContact().getName());
		String domain = Utils.GetHostPartFromEmailName(w.GetRemoteContact().getName());
		// The username and domain come from the remote contact's name.
		if (domain == null)
			domain = "trillian.im"; // in case host part is not set, then just assume the domain
		// The form holds metadata only. The file bytes go later in the PUT. A file whose size
		// can't be read is announced with size 0.
		StringBuilder tosign = new StringBuilder();
		tosign.append("name=").append(Utils.ConvertToURLEncoding(fileDisplayName));
		tosign.append("&type=").append(Utils.ConvertToURLEncoding(mimeType));
		long dataFileSize = 0;
		// For an in-memory array the length can't fail; the try only mirrors the file branch.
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
		if (imageWidth>0 && imageHeight>0)
			tosign.append("&imagewidth=").append(String.valueOf(imageWidth)).append("&imageheight=").append(String.valueOf(imageHeight));
		if (thumbnail != null && thumbnail.length > 0)
			tosign.append("&thumbnail=").append(Utils.EncodeBase64UrlEncoded(thumbnail));
		
		// Carries the data or file path through to the final PUT task.
		Protocol12_UploadTask_GetUploadingUrl task = new Protocol12_UploadTask_GetUploadingUrl(null,windowID,userMessageID,urgent,data,filePathForData);
		// Success is handled by the task chain; this handler only cancels sending on error.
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
		// When the owner isn't the current account, the file goes to the contact domain's channel
		// path and the token check is keyed by that domain.
		if (! Utils.strEqualIgnoreCase(owner, TrillianAPI.GetInstance().GetAstraAccountName())) { // send to the domain's channel
			shouldRequestAuthToken = ShouldRequestAuthToken(null, domain);
			// GetTrillianMediaUrlServerInfo with only a domain falls back to our own server when
			// no record matches, so this host lookup still yields a host.
			msRequestUrl = "https://"+GetTrillianMediaUrlServerInfo(null,domain).host + "/v4/"+Utils.ConvertToURLEncoding(domain) + "/channels/" + Utils.ConvertToURLEncoding(username) + "/media/";
		} else { // send to our media server, for the current account
			// Missing account domains fall back to the same default domain as the contact side.
			String effectiveAstraDomain = TrillianAPI.GetInstance().GetDomainOfAccount();
			if (effectiveAstraDomain == null)
				effectiveAstraDomain = "trillian.im"; // in case the domain is not set, then just assume the domain

			msRequestUrl = "https://"+ourMediaServerErl.host + "/v4/"+Utils.ConvertToURLEncoding(effectiveAstraDomain) + "/users/" + Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount()) + "/media/";
			shouldRequestAuthToken = ShouldRequestAuthToken(msRequestUrl, null);
		}
		
		// The record is looked up by the final url. When a valid token is held and no new one is
		// needed, it travels inside the form body.
		Utils.DNSSRVRecord erl = GetTrillianMediaUrlServerInfo(msRequestUrl,null);
		if (erl != null && erl.authToken != null && ! shouldRequestAuthToken) {
			tosign.append("&token=").append(Utils.ConvertToURLEncoding(erl.authToken));
		}
		
		// A record that already failed to get a token makes the upload cancel at once instead of
		// sending a request that can't be authorized.
		if (erl != null && erl.protocol12_failedToGetAuthToken) {
			try {
				w.CancelMessageSending(userMessageID);
			} catch (Throwable t) {}
			return;
		}
		// The request url is passed for the token lookup so a token request, if any, targets the
		// same server.
		ProcessMediaServerRequest(null,uploadRequestHandler,task,GetTrillianMediaUrlWithPort(msRequestUrl,true,true),msRequestUrl,"POST",tosign.toString(),false, null);
	}
	
	/**
	 * True when a download tied to the message's link item is running and the object isn't already
	 * paused. It only checks; nothing is changed.
	 */
	public boolean CanPauseDownload(ChatMessageItem msgEntry) {
		try {
			if (this.conThreads_ != null) {
				synchronized(this.processingConnectionRequests_) {
					int i=this.processingConnectionRequests_.size()-1;
					for(;i>=0;i--) {
						Object o = this.processingConnectionRequests_.elementAt(i);
						if (o instanceof IDownloadHandler) {
							IDownloadHandler handler = (IDownloadHandler)o;
							boolean found=false;
							// A handler matches either by the same MediaObjectInfo instance or
							// when its RequestHandler is the message's link item.
							if ((msgEntry.getLinkItem() != null && msgEntry.getLinkItem().GetMediaObjectInfo() != null && handler.GetMediaObjectInfo() == msgEntry.getLinkItem().GetMediaObjectInfo()) || (msgEntry.getLinkItem() != null && handler.GetRequestHandlerHandler() == msgEntry.getLinkItem())) {
								found = true;
							}
							if (found) {
								// downloadPaused_ is the pause flag. A matching but already paused
								// download can't be paused again.
								if (msgEntry.getLinkItem().GetMediaObjectInfo() != null && msgEntry.getLinkItem().GetMediaObjectInfo().downloadPaused_)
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
	 * Pauses the matching download: sets downloadPaused_, reports ERR_File_fail to the handler so
	 * the UI leaves its loading state, drops any parked request for the object, then removes the
	 * request from the pool. Returns false when no match is found or the object is already paused.
	 */
	public boolean CanPauseAndHavePausedDownload(ChatMessageItem msgEntry) {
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
								if ((msgEntry.getLinkItem() != null && msgEntry.getLinkItem().GetMediaObjectInfo() != null && handler.GetMediaObjectInfo() == msgEntry.getLinkItem().GetMediaObjectInfo()) || (msgEntry.getLinkItem() != null && handler.GetRequestHandlerHandler() == msgEntry.getLinkItem())) {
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
				if (msgEntry.getLinkItem().GetMediaObjectInfo() != null) {
					if (msgEntry.getLinkItem().GetMediaObjectInfo().downloadPaused_)
						return false; // already paused
					// Setting the flag before removal means the later cancel path sees the object
					// as paused. RequestFile and RequestHeadInfo clear it when the user starts
					// again.
					msgEntry.getLinkItem().GetMediaObjectInfo().downloadPaused_ = true;
				}

				{ // report finishing
					// The error goes out before the pool removal, so the caller hears about the
					// pause even if the removal fails.
					if (((IDownloadHandler)currentConnectionThreadHandler).GetRequestHandlerHandler() != null)
						((IDownloadHandler)currentConnectionThreadHandler).GetRequestHandlerHandler().OnError(((IDownloadHandler)currentConnectionThreadHandler).GetMediaObjectInfo(),ERR_Status_Code.ERR_File_fail);
				}
				if (msgEntry.getLinkItem().GetMediaObjectInfo() != null) {
					// A parked RequestFile for this object would restart the download right away,
					// so it is dropped.
					this.pendingDownloadRequests_.remove(msgEntry.getLinkItem().GetMediaObjectInfo());
				}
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
	 * True when an upload task for this exact message entry is running and the message isn't
	 * already marked as paused. For uploads, isSending() true is the paused marker.
	 */
	public boolean CanPauseUpload(ChatMessageItem msgEntry) {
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

				// The pause marker is checked outside the lock, after the running task was found.
				if (msgEntry.isSending())
					return false; // already paused
				
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}
	
	/**
	 * Pauses an upload by marking the message with setSending(true), dropping any parked upload
	 * for it, and removing the running task from the pool. The tasks' HandleError returns early
	 * while isSending() is true, so the paused message isn't cancelled.
	 */
	public boolean CanPauseAndHavePausedUpload(ChatMessageItem msgEntry) {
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
				if (msgEntry.isSending())
					return false; // already paused
				// Marks the message as paused; Protocol12_UploadMediaFile clears it on resume.
				msgEntry.setSending(true);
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
	 * Replays, on a job thread, the upload parked for this message, if any. Upload handlers call
	 * it after their request ends so a waiting retry can start.
	 */
	private void ProcessPendingUploadRequests(ChatMessageItem responsibleMessageEntryForTheRequest) {
		if (responsibleMessageEntryForTheRequest==null)
			return;
		
		JobThreads.Run(new Runnable() { public void run() {  
			// search for pending requests that have to be continued now
			PendingUploadRequest pendingRequest = null;
			{
				// The parked request is removed under the same lock the duplicate check uses, so
				// one waiting request is replayed once.
				synchronized(processingConnectionRequests_) {
					Iterator<PendingUploadRequest> it = pendingUploadRequests_.values().iterator();
					for(;it.hasNext();) {
						PendingUploadRequest curPendingRequest = (PendingUploadRequest)it.next();
						if (curPendingRequest.messageEntry == responsibleMessageEntryForTheRequest) {
							pendingRequest = curPendingRequest;
							pendingUploadRequests_.remove(pendingRequest.messageEntry);
							break;
						}
					}
				}
			}
			if (pendingRequest != null) { // if we found pending request, then process it
				// Protocol12_UploadMediaFile runs the duplicate check again; the finished task has
				// already removed itself, so the replay proceeds.
				Protocol12_UploadMediaFile(pendingRequest.windowID,pendingRequest.userMessageID,pendingRequest.fileDisplayName,pendingRequest.fileExtension,pendingRequest.mimeType,pendingRequest.data,pendingRequest.filePathForData,pendingRequest.thumbnail,pendingRequest.imageWidth,pendingRequest.imageHeight,pendingRequest.urgent,pendingRequest.owner);
			}
		}});
	}
	
	/**
	 * Replays, on the calling thread, the RequestFile parked for this exact object.
	 * DownloadHandler calls it when a download ends or fails, and the replay usually finds the
	 * file already cached.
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
			// Called outside the lock, because RequestFile takes it again.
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
				pathStartIndex = url.indexOf(mediaPathValuesToRemove[1]);
			
			if (pathStartIndex < 0)
				return null;
			
			// Without "://" the text is taken from index 0.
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
	 * Tells whether content at this url is fetched with a media auth token. Before protocol 12
	 * that holds only for our own server, known from DNS, with the account setting
	 * "trillian.media.authentication" equal to "1". From protocol 12 on, it holds for any url with
	 * a known server record.
	 */
	public static boolean WeKnowThatWeNeedToUseMediaAuthTokenToGetContent(String urlForInternetMediaObject) {
		Utils.DNSSRVRecord erl = GetTrillianMediaUrlServerInfo(urlForInternetMediaObject,null);
		if (erl == null)
			return false;
		// Before protocol 12, records that didn't come from a DNS lookup never use tokens.
		if (! erl.receivedFromDNSRequest && TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
			return false; // the server info was not received from a DNS request
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && IsTrillianMediaUrl(urlForInternetMediaObject) && erl.isOurMediaServer) {
			if (Utils.strEqualIgnoreCase(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.media.authentication"), "1"))
				return true;
			return false;
		}
		
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12)
			return true; // protocol 12 and higher always use the auth token
		
		return false;
	}
    //******************


    private static boolean ShouldRequestAuthToken
    (
        String ThisAndroidTrillianMediaURL,
        String domainUsedForDNSLookup
    )
    {
        // Pre-12 rule: a token is needed only for a record found via DNS, when the account setting
        // is "1" and the stored token is missing, has no validity time, or has expired.
        if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
        {

        Utils.DNSSRVRecord dnssrvRecord =
            GetTrillianMediaUrlServerInfo
            (
                ThisAndroidTrillianMediaURL,
                domainUsedForDNSLookup
            );

        if(dnssrvRecord == null)
            return false;

        if(dnssrvRecord.receivedFromDNSRequest == false)
            return false;

        String domainPolicyMediaAuthentication =
            TrillianAPI
                .GetInstance()
                .GetCurrentAstraAccount()
                    .getSetting("trillian.media.authentication");


        // A validity of 0 or less counts as no token, so a record never filled in asks for one.
        if
        (
            Utils.strEqualIgnoreCase(domainPolicyMediaAuthentication, "1") &&
            (
                dnssrvRecord.authToken == null ||
                dnssrvRecord.authTokenTimestampValidTill <= 0 ||
                System.currentTimeMillis() > dnssrvRecord.authTokenTimestampValidTill
            )
        )
            return true;

            return false;
        }


        Utils.DNSSRVRecord dnssrvRecord_ThisExactURL =
            GetTrillianMediaUrlServerInfo
            (
                ThisAndroidTrillianMediaURL,
                domainUsedForDNSLookup
            );

        if(dnssrvRecord_ThisExactURL != null)
        {
            boolean useXTokenForOurServer = false;

            // Non-business accounts and hosted business accounts may also use the X token on the
            // two fixed default domains; in-house business accounts only on their own domain,
            // checked next.
            if
            (
                (TrillianAPI.GetInstance().IsBusinessAccount() && !TrillianAPI.GetInstance().IsBusinessInHouseAccount())   ||
                 !TrillianAPI.GetInstance().IsBusinessAccount()
            )
            {
                if
                (
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount()) ||

                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, "trillian.im") ||
                    Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, "trillian.media")
                )
                {
                    String XTokenScope =
                        TrillianAPI
                            .GetInstance()
                            .GetNetworkCommunicator()
                                .GetAstraAccountXTokenScope();

                    if
                    (
                        Utils.IsNullOrEmpty(XTokenScope) ||
                        Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				   )
                    {
                        useXTokenForOurServer = true;
                    }
                }
            }

            // The account's own domain may use the X token for every account kind, as long as its
            // scope allows media.
            if(Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
               Utils.strEqualIgnoreCase(dnssrvRecord_ThisExactURL.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                String XTokenScope =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenScope();

                if
                (
                    Utils.IsNullOrEmpty(XTokenScope) ||
                    Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
                )
                {
                    useXTokenForOurServer = true;
                }
            }

            // Using the X token stores it on the record as a token that needs no request. An
            // expiry of 0 or less becomes Long.MAX_VALUE, so it never expires here.
            // isRequestingRightNow is cleared, so parked requests can be flushed.
            if(useXTokenForOurServer)
            {
                String XToken =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXToken();

                long XTokenExpiresAt =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenExpiresAt();

                dnssrvRecord_ThisExactURL.authToken = XToken;
                dnssrvRecord_ThisExactURL.authTokenTimestampValidTill =
                    XTokenExpiresAt > 0 ?
                    XTokenExpiresAt :
                    Long.MAX_VALUE;
                dnssrvRecord_ThisExactURL.isRequestingRightNow = false;

                return false;
            }

            // A missing or expired token needs a request, unless an earlier protocol 12 token
            // request failed; in that case false is returned and callers send without a token.
            if
            (
                dnssrvRecord_ThisExactURL.authToken == null ||
                dnssrvRecord_ThisExactURL.authTokenTimestampValidTill <= 0 ||
                System.currentTimeMillis() > dnssrvRecord_ThisExactURL.authTokenTimestampValidTill
            )
            {
                // protocol12_failedToGetAuthToken stops endless token requests; the head handler
                // and the upload turn it into an error instead.
                if
                (
                    dnssrvRecord_ThisExactURL.protocol12_failedToGetAuthToken
                )
                {
                    return false;
                }


                return true;
            }

            return false;
        }

        // Domain-only lookup, used by uploads to a contact's channel. A new SRV record is added to
        // the server list as not ours; a failed lookup falls back to our own server.
        if(domainUsedForDNSLookup != null)
        {
            Utils.DNSSRVRecord srvRecord;

            if
            (
                Utils.strEqualIgnoreCase(domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                srvRecord = GetOurTrillianMediaUrlServerInfo();
            }
            else
            {
                srvRecord =
                    Utils.DNSResolveSRV
                    (
                        "_impp-media._tcp." + domainUsedForDNSLookup
                    );

                if(srvRecord == null)
                {
                    srvRecord = GetOurTrillianMediaUrlServerInfo();
                }
                else
                {
                    srvRecord.domainUsedForDNSLookup = domainUsedForDNSLookup;
                    srvRecord.isOurMediaServer = false;

                    TrillianAPI.GetInstance().GetMediaServerList().add(srvRecord);
                }
            }

            // Domain records go straight to the expiry check. The X token shortcut isn't applied
            // here.
            if(srvRecord.authToken == null || srvRecord.authTokenTimestampValidTill <= 0 || System.currentTimeMillis() > srvRecord.authTokenTimestampValidTill)
                return true;

            return false;
        }

        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false ||
           ThisAndroidTrillianMediaURL.startsWith("https://") == false ||
           ThisAndroidTrillianMediaURL.equals("https://"))
        {
            return false;
        }

        int iPos = 0;

        String ServerDomainWithPort = ThisAndroidTrillianMediaURL.substring("https://".length());
        String PortNumberPart = "";

        // Only a slash after the first character ends the host part. A leading slash leaves the
        // text as it is.
        iPos = ServerDomainWithPort.indexOf('/');

        if(iPos > 0)
            ServerDomainWithPort = ServerDomainWithPort.substring(0, iPos);

        int iPort = -1;

        iPos = ServerDomainWithPort.indexOf(':');

        if(iPos > 0)
        {
            int iLen = ServerDomainWithPort.length();

            if(iLen > 0)
            {
                if(iPos + 1 < iLen)
                {
                    // A non-numeric port fails the parse and iPort stays -1, but the text after
                    // ':' is still cut from the host.
                    PortNumberPart = ServerDomainWithPort.substring(iPos + 1, iLen);

                    try
                    {
                        iPort = Integer.parseInt(PortNumberPart);
                    }
                    catch(Throwable tParse)
                    {
                    }

                    ServerDomainWithPort = ServerDomainWithPort.substring(0, iPos);
                }
            }
        }


        // The SRV lookup uses the host after
        // RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan with 3, not the full host.
        String DomainForDNSLookup =
            Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
            (
                ServerDomainWithPort,
                3
            );


        Utils.DNSSRVRecord srvRecord =
            Utils.DNSResolveSRV
            (
                "_impp-media._tcp." + DomainForDNSLookup
            );

        if(srvRecord == null)
        {
            // Without an SRV answer the url's own host and port form the record.
            srvRecord = new Utils.DNSSRVRecord(ServerDomainWithPort, iPort);
        }

        srvRecord.domainUsedForDNSLookup = DomainForDNSLookup;



        // An existing record for the same host wins, so tokens and parked requests are kept on one
        // record per server and repeated calls add no duplicates.
        Utils.DNSSRVRecord AlreadyKnownSrvRecord = 
            GetTrillianMediaUrlServerInfo
            (
                "https://" + srvRecord.host + "/media/?m=",
                null
            );

        boolean addNewEntryToMediaServerList = false;

        if(AlreadyKnownSrvRecord == null)
        {
            addNewEntryToMediaServerList = true;
        }
        else
        {
            srvRecord = AlreadyKnownSrvRecord;
        }

        if(addNewEntryToMediaServerList)
        {
            srvRecord.isOurMediaServer = false;

            // New records are marked as not ours and added to the shared list that
            // GetTrillianMediaUrlServerInfo and GetTrillianMediaUrlWithPort search.
            TrillianAPI.GetInstance().GetMediaServerList().add(srvRecord);
        }

        //-------------------------------------------------------------------------------------

        {
            // Same X token rules as for known records above, applied to the record just resolved
            // or found.
            boolean useXTokenForOurServer = false;

            if
            (
                (TrillianAPI.GetInstance().IsBusinessAccount() && !TrillianAPI.GetInstance().IsBusinessInHouseAccount())   ||
                 !TrillianAPI.GetInstance().IsBusinessAccount()
            )
            {
                if
                (
                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                    Utils.strEqualIgnoreCase(srvRecord.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount()) ||

                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, "trillian.im") ||
                    Utils.strEqualIgnoreCase(srvRecord.domainHostPart, "trillian.media")
                )
                {
                    String XTokenScope =
                        TrillianAPI
                            .GetInstance()
                            .GetNetworkCommunicator()
                                .GetAstraAccountXTokenScope();

                    if
                    (
                        Utils.IsNullOrEmpty(XTokenScope) ||
                        Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				   )
                    {
                        useXTokenForOurServer = true;
                    }
                }
            }

            if(
                Utils.strEqualIgnoreCase(srvRecord.domainHostPart, TrillianAPI.GetInstance().GetDomainOfAccount()) ||
                Utils.strEqualIgnoreCase(srvRecord.domainUsedForDNSLookup, TrillianAPI.GetInstance().GetDomainOfAccount())
            )
            {
                String XTokenScope =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenScope();

                if
                (
                    Utils.IsNullOrEmpty(XTokenScope) ||
                    Utils.strEqualIgnoreCase(XTokenScope, "* media:///*")
				)
                {
                    useXTokenForOurServer = true;
                }
            }


            if(useXTokenForOurServer)
            {
                String XToken =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXToken();

                long XTokenExpiresAt =
                    TrillianAPI
                        .GetInstance()
                        .GetNetworkCommunicator()
                            .GetAstraAccountXTokenExpiresAt();

                srvRecord.authToken = XToken;
                srvRecord.authTokenTimestampValidTill =
                    XTokenExpiresAt > 0 ?
                    XTokenExpiresAt :
                    Long.MAX_VALUE;
                srvRecord.isRequestingRightNow = false;

                return false;
            }

            // Unlike known records, this path doesn't check protocol12_failedToGetAuthToken.
            if(srvRecord.authToken == null || srvRecord.authTokenTimestampValidTill <= 0 || System.currentTimeMillis() > srvRecord.authTokenTimestampValidTill)
                return true;

            return false;
        }
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        // Short form that adds the token and only rewrites urls recognised as media urls.
        return
            GetTrillianMediaUrlWithPort
            (
                ThisAndroidTrillianMediaURL,
                false
            );
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL,
        boolean skip_AddAuthToken
    )
    {
        // Short form without forceCheck.
        return
            GetTrillianMediaUrlWithPort
            (
                ThisAndroidTrillianMediaURL,
                false,
                skip_AddAuthToken
            );
    }


    //******************


    public static final String GetTrillianMediaUrlWithPort
    (
        String ThisAndroidTrillianMediaURL,
        boolean forceCheck,
        boolean skip_AddAuthToken
    )
    {
        // Rewrites a url to the matching server record's host, adds the record's port when it
        // isn't 0 or 443, and appends its token unless told not to or one is already present. For
        // example, with record host h, port 8443 and token T, the url path "/media/?q=X" on host h
        // becomes "h:8443/media/?q=X&token=T". Urls matching no record come back unchanged.
        if(ThisAndroidTrillianMediaURL == null)
            return null;

        // forceCheck lets "/v4/" and plain "/media/" upload urls through, which
        // IsGeneralTrillianMediaUrl would reject.
        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false && forceCheck == false)
            return ThisAndroidTrillianMediaURL;

        // Matching uses the url without its port, so a url that already carries a port still
        // matches its record's host.
        String urlWithoutPort =
            Utils.RemoveUrlPort
            (
                ThisAndroidTrillianMediaURL
            );

        String ThisAndroidTrillianMediaURL_ToReturn = ThisAndroidTrillianMediaURL;

        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            String[] pathPossibilities = new String[]
            {
                "/media/?m=",
                "/media/?q=",
                "/v4/",
                "/media/"
            };

            for(String pathPossibility : pathPossibilities)
            {
                // Each record is tried with each path in order, first on the exact host, then with
                // both sides trimmed by RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                // with 3. The first match rebuilds the url.
                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + pathPossibility) ||

                    Utils
                        .RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                            "https://" +

                            (
                                Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                                (
                                    srvRecord.host,
                                    3
                                )
                            )
                            +

                            pathPossibility
                        )
                )
                {
                    // The path is cut from the original url at the first occurrence of the matched
                    // path, so the query, including any earlier token, is kept.
                    if(srvRecord.port > 0 && srvRecord.port != 443)
                    {
                        ThisAndroidTrillianMediaURL_ToReturn =
                            "https://" +
                                srvRecord.host +
                                ":" +
                                String.valueOf(srvRecord.port) +
                                ThisAndroidTrillianMediaURL.substring(ThisAndroidTrillianMediaURL.indexOf(pathPossibility));
                    }
                    else
                    {
                        ThisAndroidTrillianMediaURL_ToReturn =
                            "https://" +
                                srvRecord.host +
                                ThisAndroidTrillianMediaURL.substring(ThisAndroidTrillianMediaURL.indexOf(pathPossibility));
                    }

                    // Without a token on the record the rebuilt url is returned as it is.
                    // GetTrillianMediaUrlWithPort never fetches a token.
                    if
                    (
                        skip_AddAuthToken == true ||
                        srvRecord == null ||
                        srvRecord.authToken == null
                    )
                    {
                        return ThisAndroidTrillianMediaURL_ToReturn;
                    }

                    // A url ending in '/' has no query yet, so the token starts one with
                    // "?token="; otherwise "&token=" assumes a query already exists.
                    if(ThisAndroidTrillianMediaURL_ToReturn.charAt(ThisAndroidTrillianMediaURL_ToReturn.length() - 1) == '/')
                    {
                        if
                        (
                            ThisAndroidTrillianMediaURL_ToReturn.contains("?token=") ||
                            ThisAndroidTrillianMediaURL_ToReturn.contains("&token=")
                        )
                        {
                            return ThisAndroidTrillianMediaURL_ToReturn;
                        }

                        ThisAndroidTrillianMediaURL_ToReturn =
                            ThisAndroidTrillianMediaURL_ToReturn +
                                "?token=" +
                                    Utils.ConvertToURLEncoding(srvRecord.authToken);
                    }
                    else
                    {
                        if
                        (
                            ThisAndroidTrillianMediaURL_ToReturn.contains("?token=") ||
                            ThisAndroidTrillianMediaURL_ToReturn.contains("&token=")
                        )
                        {
                            return ThisAndroidTrillianMediaURL_ToReturn;
                        }

                        ThisAndroidTrillianMediaURL_ToReturn =
                            ThisAndroidTrillianMediaURL_ToReturn +
                                "&token=" +
                                    Utils.ConvertToURLEncoding(srvRecord.authToken);
                    }

                    return ThisAndroidTrillianMediaURL_ToReturn;
                }
            }
        }

        // Reached when no record matched: the original url, port and all.
        return ThisAndroidTrillianMediaURL_ToReturn;
    }


    //******************


    public static final Utils.DNSSRVRecord GetOurTrillianMediaUrlServerInfo()
    {
        // Returns the first record flagged isOurMediaServer, or null when none is in the list.
        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            if(srvRecord.isOurMediaServer)
                return srvRecord;
        }

        return null;
    }


    //******************


    public static final Utils.DNSSRVRecord GetTrillianMediaUrlServerInfo
    (
        String ThisAndroidTrillianMediaURL,
        String domainUsedForDNSLookup
    )
    {
        // Finds the server record for a url by host prefix with "/media/?m=", "/media/?q=" or
        // "/v4/", each also tried after subdomain trimming. Without a url it matches the record's
        // domainUsedForDNSLookup. When a domain was given and nothing matched, our own server is
        // returned, so domain lookups never give null while that record exists.
        if
        (
            ThisAndroidTrillianMediaURL == null &&
            domainUsedForDNSLookup == null
        )
        {
            return null;
        }

        // The url's port is removed first, so "h:8443" and "h" find the same record.
        String urlWithoutPort =
            Utils.RemoveUrlPort(ThisAndroidTrillianMediaURL);

        for(Utils.DNSSRVRecord srvRecord : TrillianAPI.GetInstance().GetMediaServerList())
        {
            if(urlWithoutPort != null)
            {
                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/media/?m=")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                            "https://" +
                            Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                            (
                                srvRecord.host,
                                3
                            )
                            + "/media/?m="
                        )
                )
                {
                    return srvRecord;
                }

                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/media/?q=")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                         "https://" +
                         Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                         (
                             srvRecord.host,
                             3
                         )
                         + "/media/?q="
                        )
                )
                {
                    return srvRecord;
                }

                if
                (
                    urlWithoutPort.startsWith("https://" + srvRecord.host + "/v4/")
                )
                {
                    return srvRecord;
                }

                if
                (
                    Utils.
                        RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                        (
                            urlWithoutPort,
                            3
                        ).startsWith
                        (
                         "https://" +
                         Utils.RemoveLeftSubdomainIfSubdomainsCountGreaterOrEqualThan
                         (
                             srvRecord.host,
                             3
                         )
                         + "/v4/"
                        )
                )
                {
                    return srvRecord;
                }
            }
            else
            {
                // The domain is compared only when no url is given; with a url the domain serves
                // only as the fallback trigger below.
                if
                (
                    domainUsedForDNSLookup != null &&
                    Utils.strEqualIgnoreCase(domainUsedForDNSLookup, srvRecord.domainUsedForDNSLookup)
                )
                {
                    return srvRecord;
                }
            }
        }

        if(domainUsedForDNSLookup != null)
        {
            return GetOurTrillianMediaUrlServerInfo();
        }

        return null;
    }


    //******************


    public static final boolean IsTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        // True only for media urls whose server record is flagged as ours.
        if(ThisAndroidTrillianMediaURL == null)
        {
            return false;
        }

        if(IsGeneralTrillianMediaUrl(ThisAndroidTrillianMediaURL) == false)
        {
            return false;
        }

        Utils.DNSSRVRecord srvRecord =
            GetTrillianMediaUrlServerInfo
            (
                Utils.RemoveUrlPort(ThisAndroidTrillianMediaURL),
                null
            );

        if
        (
            srvRecord != null &&
            srvRecord.isOurMediaServer
        )
        {
            return true;
        }

        return false;
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        // Uses the "ASTRA" target of the two-argument form.
        return
            IsGeneralTrillianMediaUrl
            (
                ThisAndroidTrillianMediaURL,
                "ASTRA"
            );
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl
    (
        String ThisAndroidTrillianMediaURL,
        String target
    )
    {
        if(ThisAndroidTrillianMediaURL == null)
            return false;

        if
        (
            Utils.strEqualIgnoreCase("ASTRA", "ASTRA")
        )
        {
            if
            (
                ThisAndroidTrillianMediaURL.startsWith("https://") &&
                (
                    (
                        ThisAndroidTrillianMediaURL.contains("/media/?m=") ||
                        ThisAndroidTrillianMediaURL.contains("/media/?q=")
                    )
                )
            )
            {
                return true;
            }
        }

        return false;
    }


    //******************


    public static final boolean IsGeneralTrillianMediaUrl_ThatSupportsDownloadResume
    (
        String ThisAndroidTrillianMediaURL
    )
    {
        // Only the "/media/?q=" form can resume with a Range header. RequestFile keeps partial
        // files only for it.
        return
            (
                IsGeneralTrillianMediaUrl
                (
                    ThisAndroidTrillianMediaURL,
                    "ASTRA"
                ) &&
                ThisAndroidTrillianMediaURL.contains("/media/?q=")
            );
    }


    //******************


    public static final boolean IsSpecialMediaUrl(String url)
    {
        // Any of the five special styles makes a url special. A null url throws inside each check
        // and ends up false.
        try
        {
            if
            (
                IsSpecialMediaUrlTenorGifStyle(url) ||

                IsSpecialMediaUrlTenorSearchGifRequestStyle(url) ||

                IsSpecialMediaUrlThumbnailImageStyle(url) ||

                IsSpecialMediaUrlThumbnailVideoStyle(url) ||

                IsSpecialMediaUrlDirectFileStyle(url)
            )
            {
                return true;
            }
        }
        catch(Throwable tParse)
        {
        }

        return false;
    }


    //******************


    public static final boolean IsSpecialMediaUrlThumbnailImageStyle(String url)
    {
        // An image-host url counts as special only when GetThumbnailUrlForSpecialMediaUrl can
        // derive a thumbnail. For example, a giphy category url gives null and so isn't special.
        boolean returnVal = false;

        try
        {
            if
            (

                (
                    url.startsWith("http://") ||
                    url.startsWith("https://")
                )
                &&

                (
                    url.contains("flic.kr/p/") ||
                    url.contains("instagram.com/") ||
                    url.contains("i.imgur.com/") ||
                    url.contains("i.stack.imgur.com/") ||
                    url.contains("imgur.com/") ||
                    url.contains("p.twimg.com/") ||
                    url.contains("giphy.com/gifs/")
                )
            )
            {
                if(GetThumbnailUrlForSpecialMediaUrl(url) != null)
                    returnVal = true;
            }
        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlThumbnailVideoStyle(String url)
    {
        // Video links count only when a video id can be cut from them.
        boolean returnVal = false;

        try
        {
            if
            (
                (
                    url.startsWith("http://") ||
                    url.startsWith("https://")
                )
                &&

                (
                    url.contains("youtube.com/") ||
                    url.contains("youtu.be/")
                )
            )
            {
                if(GetThumbnailUrlForSpecialMediaUrl(url) != null)
                    returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlDirectFileStyle(String url)
    {
        // A direct file is an http or https url ending in a known video or image extension, or
        // with an image extension followed by a query. A ".mp4?" url is not matched.
        boolean returnVal = false;

        try
        {
            if
            (
                url.startsWith("http://") ||
                url.startsWith("https://")
            )
            {
                if
                (
                    url.endsWith(".3gp") ||
                    url.endsWith(".mp4") ||
                    url.endsWith(".webm") ||
                    url.endsWith(".mkv") ||

                    url.endsWith(".jpg") ||
                    url.endsWith(".gif") ||
                    url.endsWith(".png") ||
                    url.endsWith(".webp") ||

                    url.contains(".jpg?") ||
                    url.contains(".gif?") ||
                    url.contains(".png?") ||
                    url.contains(".webp?")

                )
                {
                    returnVal = true;
                }
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlTenorGifStyle(String url)
    {
        boolean returnVal = false;

        try
        {
            if
            (
                url.startsWith("https://tenor.com/view/") &&
                url.contains("-gif-")
            )
            {
                returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final boolean IsSpecialMediaUrlTenorSearchGifRequestStyle(String url)
    {
        // A "/gif " chat command, not a url. The check on a length of 5 is already met by the
        // prefix itself.
        if(url == null)
        {
            return false;
        }

        boolean returnVal = false;

        try
        {
            if
            (
                url.length() >= 5 &&
                url.startsWith("/gif ")
            )
            {
                returnVal = true;
            }

        }
        catch(Throwable tParse)
        {
        }

        return returnVal;
    }


    //******************


    public static final String GetSpecialMediaUrlTenorSearchGifRequestText(String url)
    {
        // Returns the text after "/gif " with surrounding spaces removed, or null when nothing is
        // left. BuildTenorSearchURL turns null into a trending request.
        try
        {
            if(IsSpecialMediaUrlTenorSearchGifRequestStyle(url))
            {
                String searchTerms = url.substring(5);
                searchTerms = Utils.RemoveBoundedSpaces(searchTerms);
                if(searchTerms != null && searchTerms.length() > 0)
                    return searchTerms;
            }
        }
        catch(Throwable tParse)
        {
        }

        return null;
    }


    //******************


    public static final String BuildTenorSearchURL(String searchTerms)
    {
        // Builds a Tenor v1 search url for the lowercased terms, or a trending url without terms,
        // with the API key and a content filter. Business accounts get null when their
        // "trillian.settings.gif" setting is "0". Their filter becomes "medium" unless the max
        // rating setting is "R"; everyone else gets "off".
        String requestParameters;

        String SafeSearch = "off";

        if(TrillianAPI.GetInstance().IsBusinessAccount())
        {
            String GifSearchAllowed =
                AstraAccountsStorage
                    .getInstance()
                    .getCurrentAccount()
                        .getSetting("trillian.settings.gif");

            if(Utils.strEqualIgnoreCase(GifSearchAllowed, "0"))
                return null;

            String MaxRating =
                AstraAccountsStorage
                    .getInstance()
                    .getCurrentAccount()
                        .getSetting("trillian.settings.gif.rating");

            if(!Utils.strEqualIgnoreCase(MaxRating, "R"))
            {
                SafeSearch = "medium";
            }
        }

        if(searchTerms != null && searchTerms.length() > 0)
        {
            requestParameters =
                "https://api.tenor.com/" +
                    "v1/search?q=" +
                        Utils.ConvertToURLEncoding(searchTerms.toLowerCase()) +
                            "&key=" +
                                Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetTenorAPIKey());
        }
        else
        {
            requestParameters =
                "https://api.tenor.com/" +
                    "v1/trending?key=" +
                        Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetTenorAPIKey());
        }


        // SafeSearch is always "off" or "medium" here, so the content filter is always appended.
        if(SafeSearch.length() > 0)
        {
            requestParameters +=
                "&contentfilter=" +
                    Utils.ConvertToURLEncoding(SafeSearch);
        }


        return requestParameters;
    }

	/**
	 * Maps a special url to a thumbnail image url, host by host, in a fixed order: dropbox direct
	 * files, flickr short links, video links, instagram, the three imgur forms, twitter images,
	 * giphy. A url matching none comes back unchanged. A host whose url can't be mapped returns
	 * null, and any exception also gives null.
	 */
	private static String GetThumbnailUrlForSpecialMediaUrl(String originalUrl)
	{
		try
		{
			// Dropbox direct files are used as their own thumbnail with raw=1 added, as a query
			// start or an extra parameter, unless already present.
			if (MediaServerDownloader.IsSpecialMediaUrlDirectFileStyle(originalUrl) && 
				(originalUrl.startsWith("http://www.dropbox.com") || originalUrl.startsWith("https://www.dropbox.com")))
			{
				if (originalUrl.indexOf("raw=1")<0)
				{
					if (originalUrl.indexOf('?')<0)
						originalUrl = originalUrl + "?raw=1";
					else originalUrl = originalUrl + "&raw=1";
				}
				return originalUrl;
			}
			
			{
				int replacementIndex = -1;
				replacementIndex = originalUrl.indexOf("flic.kr/p/");
				if (replacementIndex>=0)
				{
					replacementIndex += ("flic.kr/p/").length();
					String tempRemainderString = originalUrl.substring(replacementIndex);
					if (!tempRemainderString.isEmpty())
					{
						// A short link becomes the image path "flic.kr/p/img/<rest>_m.jpg"; links
						// already containing "img/" are used unchanged. An empty remainder gives
						// null.
						if (tempRemainderString.indexOf("img/")<0)
							return "https://flic.kr/p/img/" + tempRemainderString + "_m.jpg";
						else return originalUrl;
					}
					return null;
				}
			}
			
			{
				int replacementIndexEnd_Default = -1;
				int replacementIndexEnd1 = -1;
				int replacementIndexEnd2 = -1;
				int replacementIndexEnd3 = -1;
				int replacementIndexStart = -1;
				
				replacementIndexStart = originalUrl.indexOf("youtube.com/");
				if (replacementIndexStart>=0)
				{
					// The id runs from after "watch?v=" to the first '&', '?' or '#' after it, or
					// to the end of the url. For example, "watch?v=abc#t" gives "abc", and the
					// thumbnail is the id's "/0.jpg" image on the video image host.
					replacementIndexStart = originalUrl.indexOf("watch?v=");
					if (replacementIndexStart>=0)
					{
						replacementIndexStart += ("watch?v=").length();
						// the video id ends at the first '&', '?' or '#' after it
						replacementIndexEnd1 = originalUrl.indexOf("&", replacementIndexStart);
						// The three min steps pick the smallest of the delimiter positions found,
						// ignoring the -1 of those not found. With none found the index stays -1
						// and the rest of the url is taken.
						replacementIndexEnd1 = Math.min(replacementIndexEnd1, (replacementIndexEnd1>=0)?replacementIndexEnd1:replacementIndexEnd_Default);
						replacementIndexEnd2 = originalUrl.indexOf("?", replacementIndexStart);
						replacementIndexEnd2 = Math.min((replacementIndexEnd1<0)?replacementIndexEnd2:replacementIndexEnd1, (replacementIndexEnd2>=0)?replacementIndexEnd2:replacementIndexEnd1);
						replacementIndexEnd3 = originalUrl.indexOf("#", replacementIndexStart);
						replacementIndexEnd3 = Math.min((replacementIndexEnd2<0)?replacementIndexEnd3:replacementIndexEnd2, (replacementIndexEnd3>=0)?replacementIndexEnd3:replacementIndexEnd2);
						String fixedUrl = "https://img.youtube.com/vi/" + ((replacementIndexEnd3>=0)?originalUrl.substring(replacementIndexStart, replacementIndexEnd3):originalUrl.substring(replacementIndexStart)) + "/0.jpg";
						return fixedUrl;
					}
					// A link already on the video image host is kept only if it contains ".jpg".
					// Any other page of the video site gives null.
					replacementIndexStart = originalUrl.indexOf("img.youtube.com/");
					if (replacementIndexStart>=0)
					{
						replacementIndexEnd1 = originalUrl.indexOf(".jpg");
						if (replacementIndexEnd1>=0)
							return originalUrl;
					}
					return null;
				}
				else
				{
					replacementIndexStart = originalUrl.indexOf("youtu.be/");
					if (replacementIndexStart>=0)
					{
						// For the short video host the id starts after the slash that follows the
						// host, with the same delimiter rules as above.
						replacementIndexStart = originalUrl.indexOf("/", replacementIndexStart);
						if (replacementIndexStart>=0)
						{
							replacementIndexStart += 1;
							replacementIndexEnd1 = originalUrl.indexOf("&", replacementIndexStart);
							replacementIndexEnd1 = Math.min(replacementIndexEnd1, (replacementIndexEnd1>=0)?replacementIndexEnd1:replacementIndexEnd_Default);
							replacementIndexEnd2 = originalUrl.indexOf("?", replacementIndexStart);
							replacementIndexEnd2 = Math.min((replacementIndexEnd1<0)?replacementIndexEnd2:replacementIndexEnd1, (replacementIndexEnd2>=0)?replacementIndexEnd2:replacementIndexEnd1);
							replacementIndexEnd3 = originalUrl.indexOf("#", replacementIndexStart);
							replacementIndexEnd3 = Math.min((replacementIndexEnd2<0)?replacementIndexEnd3:replacementIndexEnd2, (replacementIndexEnd3>=0)?replacementIndexEnd3:replacementIndexEnd2);
							String fixedUrl = "https://img.youtube.com/vi/" + ((replacementIndexEnd3>=0)?originalUrl.substring(replacementIndexStart, replacementIndexEnd3):originalUrl.substring(replacementIndexStart)) + "/0.jpg";
							return fixedUrl;
						}
						return null;
					}
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				// Instagram links drop their query and get "/media/?size=t" appended, without a
				// second slash when the url already ends in '/'. Links already containing
				// "media/?size=t" are only stripped of the query.
				replacementIndexStart = originalUrl.indexOf("instagram.com/");
				if (replacementIndexStart<0)
					replacementIndexStart = originalUrl.indexOf("instagr.am/");
				if (replacementIndexStart>=0)
				{
					replacementIndexEnd1 = originalUrl.indexOf("?");
					String fixedUrl = (replacementIndexEnd1>=0) ? originalUrl.substring(0, replacementIndexEnd1) : originalUrl;
					if (originalUrl.indexOf("media/?size=t")<0)
						fixedUrl = fixedUrl + ((fixedUrl.charAt(fixedUrl.length()-1)!='/')?"/media/?size=t":"media/?size=t");
					return fixedUrl;
				}
			}

			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("i.imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "i.imgur.com/".length();
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					if (!tempRemainderString.isEmpty())
					{
						// An 'h' is put before the first '.' after the host path unless one is
						// already there. For example, "abc.jpg" becomes "abch.jpg". Without a dot
						// the result is null.
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							// insert 'h' before the extension unless already there
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}

			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				// Same 'h' rule as for the plain image host above.
				replacementIndexStart = originalUrl.indexOf("i.stack.imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "i.stack.imgur.com/".length();
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					if (!tempRemainderString.isEmpty())
					{
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("imgur.com/");
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "imgur.com/".length();
					replacementIndexEnd1 = originalUrl.indexOf("/", replacementIndexStart);
					String tempRemainderString = originalUrl.substring(replacementIndexStart);
					// Bare host links are handled only with a single path segment. Albums or
					// galleries with a further '/' give null.
					if (!tempRemainderString.isEmpty() && replacementIndexEnd1<0)
					{
						//create fixed imgur media url
						replacementIndexEnd1 = tempRemainderString.indexOf(".");
						if (replacementIndexEnd1>=0)
						{
							if (tempRemainderString.charAt(replacementIndexEnd1-1)!='h')
							{
								String tempRemainderString2 = "h";
								tempRemainderString2 += originalUrl.substring(replacementIndexStart+replacementIndexEnd1);
								originalUrl = originalUrl.substring(0, replacementIndexStart+replacementIndexEnd1) + tempRemainderString2;
							}
							return originalUrl;
						}
					}
					return null;
				}
			}
			
			{
				int replacementIndexStart = -1;
				replacementIndexStart = originalUrl.indexOf("p.twimg.com/");													//twitter image url: using :thumb at the end of the url
				if (replacementIndexStart>=0)
				{
					replacementIndexStart += "p.twimg.com/".length();
					// Everything from the first ':' after the host is replaced with ":thumb", so
					// ":large" becomes ":thumb"; without a ':' it is appended.
					int replacementIndexEnd1 = originalUrl.indexOf(":", replacementIndexStart);
					if (replacementIndexEnd1<0)
						originalUrl += ":thumb";
					else originalUrl = originalUrl.substring(0, replacementIndexEnd1) + ":thumb";
					return originalUrl;
				}
			}
			
			{
				int replacementIndexStart = -1;
				int replacementIndexEnd1 = -1;
				replacementIndexStart = originalUrl.indexOf("giphy.com/gifs/");
				if (replacementIndexStart>=0)
				{
					// The id is whatever follows the last '-' of the whole url, sent to the image
					// host as "<id>.gif".
					replacementIndexEnd1 = originalUrl.lastIndexOf("-");
					if (replacementIndexEnd1>=0)
						return "https://i.giphy.com/" + originalUrl.substring(replacementIndexEnd1+1) + ".gif";
					// Without a '-', a further '/' after "/gifs/" marks a category page, which
					// gives null. Otherwise the whole remainder is used as the id.
					replacementIndexEnd1 = originalUrl.indexOf("/", originalUrl.indexOf("/gifs/")+"/gifs/".length());
					if (replacementIndexEnd1>=0)
						return null;								//> media url was from category! not supporting category gifs!
					return "https://i.giphy.com/" + originalUrl.substring(originalUrl.indexOf("/gifs/")+"/gifs/".length()) + ".gif";
				}
			}
			
			return originalUrl;
		}
		catch (Throwable e) { }
		return null;
	}
	
	/**
	 * Lookup that also refreshes lastTouchedTimestamp_, so read entries are evicted last by both
	 * trimming methods.
	 */
	public static final MediaObjectInfo GetMediaObjectInCache(String key)
	{
		synchronized (keyObjectMap_)
		{
			MediaObjectInfo meta = keyObjectMap_.get(key);
			if (meta!=null) meta.lastTouchedTimestamp_ = System.currentTimeMillis();
			return meta;
		} 
	}
	
	/**
	 * Registers a url with a local file name. An existing entry is returned with only its
	 * timestamp refreshed; its local name is not replaced. New entries trigger trimming, and the
	 * cache is saved only when the trim removed nothing, because the trim saves on its own.
	 */
	public static final MediaObjectInfo AddMediaObjectToCache(String urlObject_, String urlObjectLocal_)
	{
		if (urlObject_==null) return null;
		synchronized (keyObjectMap_)
		{
			MediaObjectInfo meta = keyObjectMap_.get(urlObject_);
			if (meta!=null)
			{
				meta.lastTouchedTimestamp_ = System.currentTimeMillis();
				return meta;
			}
			else
			{
				meta = new MediaObjectInfo();
				meta.urlObject_ = urlObject_;
				meta.urlObjectLocal_ = urlObjectLocal_;
				meta.lastTouchedTimestamp_ = System.currentTimeMillis();
				keyObjectMap_.put(meta.urlObject_, meta);
			}
			if (!RemoveSomeMediaObjectsOptimizationForMaxCount())
				SaveMediaObjectCache(true);
			return meta;
		}
	}
	
	/**
	 * Stores a filled MediaObjectInfo, replacing any entry for the same url. The head and download
	 * handlers call it to record their results.
	 */
	private final void AddMediaObjectToCache(MediaObjectInfo meta)
	{
		if (meta==null || meta.urlObject_==null) return;
		synchronized (keyObjectMap_)
		{
			meta.lastTouchedTimestamp_ = System.currentTimeMillis();
			// The trim and save run outside the lock; both take it again themselves.
			keyObjectMap_.put(meta.urlObject_, meta);
		}
		if (!RemoveSomeMediaObjectsOptimizationForMaxCount())
			SaveMediaObjectCache(true);
	}

	/**
	 * Empties the cache and overwrites the saved copy with an empty string. The false forcedSave
	 * flag is handed to GlobalPersistentStorage unchanged.
	 */
	public static void RemoveAllImportantSensitiveData()
	{
		synchronized (keyObjectMap_)
		{
			keyObjectMap_.clear();
			SaveMediaObjectCache(false);
		}
	}
	
	/**
	 * Runs when the cache holds more than 120 entries. Entries are sorted by last touch and up to
	 * 50 of the oldest are removed along with their local files. For example, 121 entries drop to
	 * 71. It saves and returns true when anything was removed.
	 */
	private static boolean RemoveSomeMediaObjectsOptimizationForMaxCount()
	{
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			int max_check_times = 120;
			
			int objs = keyObjectMap_.size();
			
			if (objs > max_check_times)
			{
				Vector<String> arrayListOfObjsToRemove = new Vector<String>();
				Vector<MediaObjectInfo> arrayListOfObjsForSortingByLastTouchedTimestamp = new Vector<MediaObjectInfo>();
				
				Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
				while (it1.hasNext())
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
					String key = meh.getKey();
					MediaObjectInfo obj = meh.getValue();
					// AddInAscent inserts each entry in order using the comparator below. Equal
					// timestamps never compare as equal, so ties keep no fixed order.
					Utils.SortUtils.AddInAscent(arrayListOfObjsForSortingByLastTouchedTimestamp, new Comparator<MediaObjectInfo> () {

						@Override
						public int compare(MediaObjectInfo lhs, MediaObjectInfo rhs) {
							return (lhs.lastTouchedTimestamp_ < rhs.lastTouchedTimestamp_) ? -1 : 1;
						}
						
						@Override
						public boolean equals(
								Object object) {
							return (object.equals(this));
						}
						
					}, obj);
				}
				
				// drop at most 50 of the least recently touched objects
				int removedCounter = 0;
				// The loop stops after 50 removals. The bound of 120 is never reached, because the
				// list holds more than 120 entries here.
				for (int i = 0; i < max_check_times; i++)
				{
					if (removedCounter < 50 && removedCounter < arrayListOfObjsForSortingByLastTouchedTimestamp.size())
					{
						MediaObjectInfo obj = arrayListOfObjsForSortingByLastTouchedTimestamp.elementAt(i);
						if (obj!=null)
						{
							
							// Every local variant is deleted on its own, so a missing file doesn't
							// stop deletion of the others. Thumbnail files are not deleted.
							try { if (obj.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_)); } catch (Throwable e) { }
							try { if (obj.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
							try { if (obj.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
							try { if (obj.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorBigGifLocal_)); } catch (Throwable e) { }
							
							arrayListOfObjsToRemove.add(obj.urlObject_);
							removedCounter++;
							
						}
					}
					else break;
				}
				
				// Keys are removed after the loop, not while iterating over the entry set.
				for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
				{
					String element = arrayListOfObjsToRemove.elementAt(i);
					keyObjectMap_.remove(element);
					return_removedSomeMedia = true;
				}
				arrayListOfObjsToRemove.clear();
				arrayListOfObjsForSortingByLastTouchedTimestamp.clear();
				
			}
		}
		
		if (return_removedSomeMedia)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Removes every entry last touched more than 7 days ago, with its local files, after asking
	 * the profile to clear unneeded cache data. It saves and returns true when anything was
	 * removed.
	 */
	public static boolean RemoveSomeMediaObjectsOptimizationForOldestObjects()
	{
		
		try { AstraAccountProfile.GetInstance().ClearImageCacheFromUnnecessaryData(); } catch (Throwable e) { }
		
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			
			// 86,400,000 ms per day times 7 = 604,800,000 ms. The product still fits in an int
			// before it is widened to long.
			long lowest_random_launch_diff_object_lastTouchedTimestamp = 86400000 * 7; //7 days
			
			Vector<String> arrayListOfObjsToRemove = new Vector<String>();
			Vector<MediaObjectInfo> arrayListOfObjsForSortingByLastTouchedTimestamp = new Vector<MediaObjectInfo>();
			
			Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
			while (it1.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
				String key = meh.getKey();
				MediaObjectInfo obj = meh.getValue();
				Utils.SortUtils.AddInAscent(arrayListOfObjsForSortingByLastTouchedTimestamp, new Comparator<MediaObjectInfo> () {

					@Override
					public int compare(MediaObjectInfo lhs, MediaObjectInfo rhs) {
						return (lhs.lastTouchedTimestamp_ < rhs.lastTouchedTimestamp_) ? -1 : 1;
					}
					
					@Override
					public boolean equals(
							Object object) {
						return (object.equals(this));
					}
					
				}, obj);
			}
			
			int objs = arrayListOfObjsForSortingByLastTouchedTimestamp.size();
			
			for (int i = 0; i < objs && i < arrayListOfObjsForSortingByLastTouchedTimestamp.size(); i++)
			{
				MediaObjectInfo obj = arrayListOfObjsForSortingByLastTouchedTimestamp.elementAt(i);
				if (obj!=null)
				{
					
					// Entries with timestamp 0, such as those loaded without a saved timestamp,
					// are always older than the limit and get removed.
					if ( (System.currentTimeMillis() - obj.lastTouchedTimestamp_) > lowest_random_launch_diff_object_lastTouchedTimestamp)
					{
						
						try { if (obj.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_)); } catch (Throwable e) { }
						try { if (obj.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
						try { if (obj.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
						try { if (obj.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(obj.urlTenorBigGifLocal_)); } catch (Throwable e) { }
						
						arrayListOfObjsToRemove.add(obj.urlObject_);
						
					}
				}
			}

			for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
			{
				String element = arrayListOfObjsToRemove.elementAt(i);
				keyObjectMap_.remove(element);
				return_removedSomeMedia = true;
			}
			arrayListOfObjsToRemove.clear();
			arrayListOfObjsForSortingByLastTouchedTimestamp.clear();
			
		}
		
		if (return_removedSomeMedia)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Forgets a local file name wherever an entry uses it. Entries left with no object, pending or
	 * gif file are dropped from the cache; a thumbnail alone doesn't keep them. forceBreak decides
	 * whether the change is saved now.
	 */
	public static boolean RemoveMediaObjectForFilePath(String localFilePath, boolean forceBreak)
	{
		
		boolean return_removedSomeMedia = false;
		
		synchronized (keyObjectMap_)
		{
			
			Vector<MediaObjectInfo> arrayListOfObjsToRemove = new Vector<MediaObjectInfo>();
			
			Iterator<?> it1 = keyObjectMap_.entrySet().iterator();
			while (it1.hasNext())
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, MediaObjectInfo> meh = (Map.Entry<String, MediaObjectInfo>)it1.next();
				String key = meh.getKey();
				MediaObjectInfo obj = meh.getValue();
				if (Utils.strEqual(obj.urlObjectLocal_,localFilePath))
					obj.urlObjectLocal_ = null;
				if (Utils.strEqual(obj.urlObjectLocal_pendingDownload_,localFilePath))
					obj.urlObjectLocal_pendingDownload_ = null;
				if (Utils.strEqual(obj.urlThumbnailLocal_,localFilePath))
					obj.urlThumbnailLocal_ = null;
				if (Utils.strEqual(obj.urlTenorTinyGifLocal_,localFilePath))
					obj.urlTenorTinyGifLocal_ = null;
				if (Utils.strEqual(obj.urlTenorBigGifLocal_,localFilePath))
					obj.urlTenorBigGifLocal_ = null;
				// objects left without any local file are dropped from the cache
				if (obj.urlObjectLocal_==null && obj.urlObjectLocal_pendingDownload_==null && obj.urlTenorTinyGifLocal_==null && obj.urlTenorBigGifLocal_==null)
				{
					arrayListOfObjsToRemove.add(obj);
				}
			}
			
			for (int i = 0; i < arrayListOfObjsToRemove.size(); i++)
			{
				MediaObjectInfo meh = arrayListOfObjsToRemove.elementAt(i);
				try { if (meh.urlObjectLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlObjectLocal_)); } catch (Throwable e) { }
				try { if (meh.urlObjectLocal_pendingDownload_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlObjectLocal_pendingDownload_)); } catch (Throwable e) { }
				try { if (meh.urlTenorTinyGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlTenorTinyGifLocal_)); } catch (Throwable e) { }
				try { if (meh.urlTenorBigGifLocal_!=null) Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(meh.urlTenorBigGifLocal_)); } catch (Throwable e) { }
				keyObjectMap_.remove(meh.urlObject_);
				return_removedSomeMedia = true;
			}
			arrayListOfObjsToRemove.clear();
			
		}
		
		// Without forceBreak the in-memory cache changes but the saved copy waits for the next
		// save.
		if (return_removedSomeMedia && forceBreak)
			SaveMediaObjectCache(true);
		
		return return_removedSomeMedia;
		
	}
	
	/**
	 * Fills the cache from the saved option string, but only when the cache is still empty, so a
	 * second call can't overwrite live entries.
	 */
	public static final void LoadMediaObjectCache()
	{
		try
		{
			
			synchronized (keyObjectMap_) 
			{
				
				if (!(keyObjectMap_.isEmpty()))
					return;
				
				String str = GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_MEDIA_OBJECTS_CACHE");
				if (str==null || str.length()<=0)
				{
					return;
				}

				// The string alternates base64 keys and base64 field tables, separated by ';'. A
				// trailing key without a value is skipped by the i + 1 check.
				String[] arr = TextUtils.split(str, ";");
				if (arr!=null)
				{
					for (int i = 0; i < arr.length; i+=2)
					{
						if (i + 1 < arr.length)
						{
							String k = Utils.DecodeBase64(arr[i]);
							String v = Utils.DecodeBase64(arr[i+1]);
							Hashtable<String, String> info = Utils.ConvertToHashtable(v);
							MediaObjectInfo obj = new MediaObjectInfo();
							obj.urlObject_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObject_")));
							obj.urlThumbnail_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlThumbnail_")));
							// The display name and the size are read on one line. Each numeric
							// field is parsed in its own try, so a bad value keeps that field's
							// default, -1 for the size.
							obj.objectFileNameDisplay_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("objectFileNameDisplay_")));							try { obj.objectFileSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("objectFileSize_")))); } catch (Throwable e) { }
							obj.mimeType_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("mimeType_")));
							try { obj.mediaFileDuration_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("mediaFileDuration_")))); } catch (Throwable e) { }
							obj.urlObjectLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObjectLocal_")));
							obj.urlObjectLocal_pendingDownload_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlObjectLocal_pendingDownload_")));
							obj.urlThumbnailLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlThumbnailLocal_")));
							obj.urlTenorBigGif_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGif_")));
							try { obj.urlTenorBigGifSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifSize_")))); } catch (Throwable e) { }
							try { obj.urlTenorBigGifWidth_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifWidth_")))); } catch (Throwable e) { }
							try { obj.urlTenorBigGifHeight_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifHeight_")))); } catch (Throwable e) { }
							obj.urlTenorTinyGif_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGif_")));
							try { obj.urlTenorTinyGifSize_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifSize_")))); } catch (Throwable e) { }
							try { obj.urlTenorTinyGifWidth_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifWidth_")))); } catch (Throwable e) { }
							try { obj.urlTenorTinyGifHeight_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifHeight_")))); } catch (Throwable e) { }
							obj.urlTenorBigGifLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorBigGifLocal_")));
							obj.urlTenorTinyGifLocal_ = Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("urlTenorTinyGifLocal_")));
							try { obj.useTenorBigGif_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("useTenorBigGif_")))); } catch (Throwable e) { }
							try { obj.lastTouchedTimestamp_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("lastTouchedTimestamp_")))); } catch (Throwable e) { }
							try { obj.downloadProgress_ = Integer.parseInt(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadProgress_")))); } catch (Throwable e) { }
							try { obj.downloadProgressBytes_ = Long.parseLong(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadProgressBytes_")))); } catch (Throwable e) { }
							try { obj.downloadPaused_ = Boolean.parseBoolean(Utils.ConvertFromURLEncoding(Utils.NullForEmptyString(info.get("downloadPaused_")))); } catch (Throwable e) { }
							// The decoded key, not urlObject_, becomes the map key.
							// SaveMediaObjectCache writes the same key it read.
							keyObjectMap_.put(k, obj);
						}
					}
				}
				else return;

			}
		}
		catch (Throwable e) { }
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
		 * -1 means size unknown. RequestFile treats 0 or below as "accept any cached size" and
		 * skips resuming.
		 */
		long objectFileSize_ = -1;
		String mimeType_;
		/**
		 * Below 0 means not measured. RequestFile and DownloadHandler measure it for audio and
		 * video files.
		 */
		long mediaFileDuration_ = -1;
		/**
		 * File name inside the image cache directory, turned into a path with
		 * GetImageCacheFullPathForFileName.
		 */
		String urlObjectLocal_;
		/**
		 * Name of a partial download kept for resuming. It is cleared when the download completes
		 * or the partial file is found unusable.
		 */
		String urlObjectLocal_pendingDownload_;
		/**
		 * Cached thumbnail file name. RemoveMediaObjectForFilePath doesn't count it as keeping an
		 * entry alive.
		 */
		String urlThumbnailLocal_;
		
		
		/**
		 * Gif variant urls, sizes and dimensions from the Tenor details reply. A size of 0 means
		 * unknown and skips the size check on cached files.
		 */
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
		 * Above 0 selects the big gif variant; RequestHeadInfo resets it to 0, so the tiny one is
		 * the default.
		 */
		int useTenorBigGif_ = 0;

		/**
		 * Percentage from 0 to 100, worked out from alreadyDownloadedSize_ plus new bytes over
		 * objectFileSize_, or fixed at 30 when the size is unknown.
		 */
		int downloadProgress_ = 0;
		long downloadProgressBytes_ = 0;
		/**
		 * Set by CanPauseAndHavePausedDownload and cleared when a request starts or a download
		 * completes.
		 */
		boolean downloadPaused_ = false;
		
		// service fields
		private long lastTouchedTimestamp_ = 0;
	}

	private final void Init()
	{
	}
	
	/**
	 * Writes the whole cache as base64(key);base64(fields); pairs, the format LoadMediaObjectCache
	 * reads. Null strings are written as empty and read back as null. A failure is only logged.
	 * The forcedSave flag goes straight to GlobalPersistentStorage.
	 */
	public final static void SaveMediaObjectCache(boolean forcedSave)
	{
		synchronized(MediaServerDownloader.keyObjectMap_)
		{
		try
		{
			final StringBuilder sbuff = new StringBuilder();
			Hashtable<String, String> prms = new Hashtable<String, String>();
			// The cache is rebuilt in full on every save, so the time taken grows with the number
			// of entries, which AddMediaObjectToCache keeps near 120.
			for (Map.Entry<String, MediaObjectInfo> entry : keyObjectMap_.entrySet())
			{
				final String strKey = entry.getKey();
				final MediaObjectInfo obj = entry.getValue();
				
				prms.clear();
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
				
				// Keys and field tables are base64-encoded so ';' inside a url or field can't
				// break the pair format.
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
	}

	/**
	 * Handles the Tenor search reply for a "/gif" command. It picks one result, moves the rank for
	 * that search text on by one, and posts a RequestHeadInfo for the result's item url to the UI
	 * thread. The final head info or error reaches the caller's handler. It has no
	 * MediaObjectInfo, so the pause checks match it only by handler.
	 */
	private class DownloadTenorMediaSearchRequestHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler
	{
		RequestHandler handler_;
		String searchText_;
		/**
		 * Map shared with the caller, from search text to the next result index. Later searches
		 * for the same text pick later results.
		 */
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
			return null;
		}
				
		//ConnectionThread.IConnectionHandler implementation
		public boolean OnResponseData(ConnectionThread connobj, int statusCode, Object connparam, String data, Vector<String> headers, final InputStream is)
		{
			try
			{
				// Any status other than 200 ends the search with ERR_Head_fail and a null object.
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
				// A missing or negative rank starts at index 0.
				if (searchRequestRanks_ != null && searchText_ != null)
					if (this.searchRequestRanks_.get(searchText_) != null)
						idx_obj = this.searchRequestRanks_.get(searchText_);
				idx_obj = Math.max(idx_obj, 0);
			}catch(Throwable ex){}
			try
			{
				// The rank is stored before parsing, so even a failed reply moves the next search
				// on.
				this.searchRequestRanks_.put(searchText_, idx_obj + 1);
			}catch(Throwable ex){}

			try
			{
				final JSONObject jsRoot = new JSONObject(data);
				final JSONArray jsResults = jsRoot.getJSONArray("results");

				// The rank wraps around the number of results. For example, rank 5 with 3 results
				// picks index 2. An empty result list divides by zero and lands in the error path
				// below.
				idx_obj %= jsResults.length();

				if (idx_obj < jsResults.length())
				{
					final JSONObject jsonEntry = jsResults.getJSONObject(idx_obj);
	
					final String urlToSend = jsonEntry.getString("itemurl");

					// The follow-up head request is posted to the UI thread instead of being run
					// on this connection thread.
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
				// Bad JSON, an empty list or a missing "itemurl" all report ERR_Head_fail.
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
		
		/**
		 * The first two failures sleep 3 seconds on the connection thread and return false to
		 * retry. The third gives up, removes the handler and reports ERR_Head_fail.
		 */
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
							handler_.OnError(null, ERR_Status_Code.ERR_Head_fail);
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
		
		/**
		 * Cancellation reports the same error as a failed search, so the caller always hears back.
		 */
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
	 * Reads the Tenor details reply for one gif id into obj_: big and tiny gif urls, dimensions
	 * and sizes, mime type "image/gif", and objectFileSize_ matching useTenorBigGif_. It stores
	 * obj_ in the cache and reports OnResponseHeadInfo, even when the JSON couldn't be read.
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
				// A non-2xx status on a special url ends with ERR_Head_fail and nothing is cached.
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

				// Every result and media entry is read in turn and each overwrites the same
				// fields, so the last one wins.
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
						
						// The expected size is picked again after each entry, so it always belongs
						// to the variant selected by useTenorBigGif_.
						this.obj_.objectFileSize_ = (this.obj_.useTenorBigGif_ > 0) ? this.obj_.urlTenorBigGifSize_ : this.obj_.urlTenorTinyGifSize_;
						this.obj_.mimeType_ = "image/gif";
					}//end for(jsMedia)
				}//end for(jsResults)
			}catch(Throwable ex)
			{
			}//_try(json)

			// Cached before the callback, so the RequestFile that usually follows finds the gif
			// urls in the cache.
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
		
		/**
		 * Same retry rule as the search handler: two 3-second retries, then ERR_Head_fail.
		 */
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
		
		/**
		 * Cancellation reports ERR_Head_fail for obj_.
		 */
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
	}

	/**
	 * Reads a HEAD reply into obj_. Special urls use the standard content-length and content-type
	 * headers. Media server urls use their own media headers for name, size and thumbnail, and get
	 * the mime type from the url payload. The result is cached and reported through
	 * OnResponseHeadInfo. Error statuses report a typed error and cache nothing.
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
				// Special urls accept only 200. Media urls map 404 and 400 to
				// ERR_Server_FileNotFound and any other non-200 to a head or token error.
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
						// A server record flagged as having failed its token request reports
						// ERR_Auth_Token_Request_fail. A null record throws here and falls through
						// to ERR_Head_fail.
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
			
			// Header names are lowercased into httpHeaders_, which is why every lookup below uses
			// lowercase keys.
			thread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
			
			if (IsSpecialMediaUrl(obj_.urlObject_)) {
				try {
					// A missing or bad content-length leaves the size unchanged, usually -1.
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
					// A missing size header throws in Long.parseLong and leaves objectFileSize_ as
					// it was.
					obj_.objectFileSize_ = Long.parseLong(httpHeaders_.get("trillian-media-size"));
				} catch (Throwable e) {}
				
				obj_.urlThumbnail_ = httpHeaders_.get("trillian-media-thumbnail");
				String auth_token_og = ExtractMediaServerFromTrillianMediaUrl(obj_.urlObject_);
				
				if (obj_.urlThumbnail_ != null && obj_.urlThumbnail_.length() > 0 && auth_token_og != null && auth_token_og.length() > 0) {
					
					// A bare thumbnail id from the header becomes a "/media/?m=" url on the same
					// host and port as the object url, using
					// ExtractMediaServerFromTrillianMediaUrl.
					obj_.urlThumbnail_ = "https://"+auth_token_og+"/media/?m="+Utils.ConvertToURLEncoding(obj_.urlThumbnail_);
				}
				
				{
					// A full thumbnail url header, when present, replaces the url built above.
					String urlThumbnail3 = httpHeaders_.get("trillian-media-thumbnail-url");
					if (urlThumbnail3 != null) obj_.urlThumbnail_ = urlThumbnail3;
				}// more specific url thumbnail
				
				// The mime type comes from the url payload first. The display name's extension is
				// used only when the payload gives none.
				obj_.mimeType_ = GetMimeTypeFromTrillianMediaUrl(obj_.urlObject_);
				
				if (obj_.mimeType_ == null && obj_.objectFileNameDisplay_ != null) {
					obj_.mimeType_ = Utils.GetMimeType(obj_.objectFileNameDisplay_);
				}
				
				// A "text/plain" type for a name ending in .mov, .mp4 or .avi is replaced by the
				// type for that extension, so such videos aren't shown as text.
				if (Utils.strEqualIgnoreCase(obj_.mimeType_, "text/plain")) {
					if (obj_.objectFileNameDisplay_ != null && (obj_.objectFileNameDisplay_.toLowerCase().endsWith(".mov") || obj_.objectFileNameDisplay_.toLowerCase().endsWith(".mp4") || obj_.objectFileNameDisplay_.toLowerCase().endsWith(".avi"))) {
						obj_.mimeType_ = Utils.GetMimeType(obj_.objectFileNameDisplay_);
					}
				}
			}
			
			// Cached before the callback, so a following RequestFile reuses the name, size and
			// thumbnail.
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
		
		/**
		 * Two 3-second retries on the connection thread; the third failure removes the handler and
		 * reports ERR_Head_fail.
		 */
		@Override
		public boolean OnResponseException(ConnectionThread thread, Object extraParams, Object exceptionObject) {
			// do retry a few times
			try {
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
		
		/**
		 * Cancellation reports ERR_Head_fail for obj_.
		 */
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
	 * Downloads a thumbnail, a file or a gif variant. It follows 301 and 302 redirects with a
	 * fresh handler. With caching on it saves either the body text or the streamed input to the
	 * image cache and records the local name in the field matching type_. It then reports the
	 * data, or null, to the handler and replays any RequestFile parked for the same object.
	 */
	private class DownloadHandler extends ConnectionThreadDefaultHandler implements IDownloadHandler {
		MediaObjectInfo obj_;
		RequestHandler handler_;
		DownloadHandlerRequestType type_;
		boolean cacheImages_;
		/**
		 * Bytes already on disk from a resumed download. Set by RequestFile along with the Range
		 * header and added to every progress value.
		 */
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
				// 404 and 400 mean the object is gone. No parked request is replayed on this path.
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
					
					// The redirect is followed with a new handler sharing obj_, handler_, type_
					// and the cache flag; this one has already left the processing list. An empty
					// Location ends the request with no callback.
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
					// Any other status reports the error matching type_: thumbnail or file.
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
				
				// The body text is turned back into bytes with ISO-8859-1, which maps each char to
				// one byte. When the connection delivered a stream instead, fileData stays null
				// and the stream branch below saves it.
				byte[] fileData = Utils.GetBytesOfString(responseData, "ISO-8859-1");
				
				// With caching off nothing is written to disk and the bytes reach the handler only
				// through the callback.
				if (cacheImages_) {
					String localSaveFileName = null;
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						String responseContentType = null;
						try {
							responseContentType = httpHeaders_.get("content-type");
						} catch (Throwable e1) { responseContentType = null; }
						// A special-url thumbnail must come back with an image/ content type.
						// Anything else is turned into ERR_Thumbnail_fail by the catch below.
						if (IsSpecialMediaUrl(obj_.urlThumbnail_) && (responseContentType == null || !responseContentType.startsWith("image/"))) {
							throw new Exception("Not a image mime-type for thumbnail");
						}

						// The extension comes from the image bytes, falling back to jpg for
						// thumbnails.
						localSaveFileName = Utils.GetBestExtensionForImageBinaryData(fileData);
						if (TextUtils.isEmpty(localSaveFileName)) localSaveFileName = "jpg";
					} 
					else if (type_ == DownloadHandlerRequestType.Type_Tenor_Big_Gif || type_ == DownloadHandlerRequestType.Type_Tenor_Tiny_Gif) {
						// Gif variants are always saved with the gif extension.
						localSaveFileName = "gif";
					}
					else {
						// Files take the extension from their bytes, then from the display name's
						// last '.', and finally txt.
						localSaveFileName = Utils.GetBestExtensionForImageBinaryData(fileData);
						if (localSaveFileName == null || localSaveFileName.length() <= 0) {
							String origFileName = obj_.objectFileNameDisplay_;
							if (origFileName != null) {
								int zIdx = origFileName.lastIndexOf('.');
								if (zIdx > 0) {
									localSaveFileName = origFileName.substring(zIdx+1);
								}
							}
						}
					}
					if (localSaveFileName == null || localSaveFileName.length() <= 0) localSaveFileName = "txt";
					
					// Text bodies are saved in one call. Streamed bodies are written as they
					// arrive, with progress reported through the lambda.
					if (fileData != null) {
						localSaveFileName = AstraAccountProfile.GetInstance().SaveImageToFileCache(fileData, 0, fileData.length, localSaveFileName, false);
					} else {
						String localFileNameHint = "";
						// Thumbnails always get a new cache name. Files reuse
						// urlObjectLocal_pendingDownload_, so a resumed download writes to the
						// partial file that RequestFile measured.
						if (this.type_ == DownloadHandlerRequestType.Type_Thumbnail) {
							localFileNameHint = AstraAccountProfile.GetInstance().CreateImageNameForFileCache(localSaveFileName);
						} else {
							if (obj_.urlObjectLocal_pendingDownload_ == null) {
								obj_.urlObjectLocal_pendingDownload_ = AstraAccountProfile.GetInstance().CreateImageNameForFileCache(localSaveFileName);
							}
							localFileNameHint = obj_.urlObjectLocal_pendingDownload_;
						}
						// The lambda receives the running count of new bytes. Progress adds
						// alreadyDownloadedSize_ and caps at 100. For example, 400 resumed plus
						// 100 new of 1000 gives 50 percent; with size unknown it shows 30.
						localSaveFileName = AstraAccountProfile.GetInstance().SaveImageToFileCacheWithSpecifiedName(inputStream, localFileNameHint, newTotalDownloadedBytes -> {
							long totalBytesDownloaded = 0;
							if (obj_ != null) {
								totalBytesDownloaded = obj_.objectFileSize_;
								int downloadProgress = Math.min(Math.max(0, obj_.objectFileSize_ > 0 ? (int)((alreadyDownloadedSize_+newTotalDownloadedBytes)*100/obj_.objectFileSize_) : 30), 100);
								obj_.downloadProgress_ = downloadProgress;
								obj_.downloadProgressBytes_ = alreadyDownloadedSize_+newTotalDownloadedBytes;
							}
							if (handler_ != null) {
							try {
								// The third argument is the expected total file size.
								handler_.OnFileDownloadProgress(obj_, alreadyDownloadedSize_+newTotalDownloadedBytes, totalBytesDownloaded);
							} catch (Throwable tt){}}
						});
					}
					// A failed save is reported as a download error by the catch below.
					if (localSaveFileName == null) throw new Exception("Failed to save file to cache");
					
					// Each type fills its own field. Gif variants also become the object file and
					// clear any partial name.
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
						// A completed file replaces the partial name. Its mime type is worked out
						// from the saved file if still unknown, and audio or video gets its
						// duration measured.
						obj_.urlObjectLocal_ = localSaveFileName;
						obj_.urlObjectLocal_pendingDownload_ = null;
						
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
					// A completed download is no longer paused. Storing it in the cache lets later
					// RequestFile calls report it without downloading.
					obj_.downloadPaused_ = false;

					AddMediaObjectToCache(obj_);
				}
				
				synchronized (processingConnectionRequests_) {
					processingConnectionRequests_.remove(this);
				}
				if (handler_ != null) {
				try
				{
					// Thumbnails report through the thumbnail callback, everything else through
					// the file callback. fileData is null for streamed bodies.
					if (type_ == DownloadHandlerRequestType.Type_Thumbnail) {
						handler_.OnResponseDownloadedThumbnail(obj_, fileData);	
					} else {
						handler_.OnResponseDownloadedFileObject(obj_, fileData); 
					}
				}
				catch (Throwable t)
				{
				}}
				// Replaying the parked request after the callback lets a second caller of
				// RequestFile find the file now cached.
				ProcessPendingDownloadRequests(obj_);
			} catch (Throwable t) {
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
		
		/**
		 * Progress from the connection for text bodies, computed like the stream callback. It runs
		 * only when a handler is set, so obj_'s progress fields aren't updated otherwise.
		 */
		@Override
		public void OnDownloadProgress(ConnectionThread thread, Object extraParams, long bytesUploaded, long bytesDownloaded) {
			
			if (handler_ != null) {
			{
				long totalBytesDownloaded = 0;
				if (obj_ != null) {
					totalBytesDownloaded = obj_.objectFileSize_;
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
		
		/**
		 * Two 3-second retries; the third failure removes the handler, replays any parked request,
		 * then reports the typed error.
		 */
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
		
		/**
		 * Also runs on pause, when CanPauseAndHavePausedDownload removes the request. The parked
		 * request was already dropped there, so the replay finds nothing.
		 */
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
	/**
	 * Every argument of a Protocol12_UploadMediaFile call, parked while an upload for the same
	 * message entry runs. ProcessPendingUploadRequests passes the fields back in the same order.
	 */
	class PendingUploadRequest
	{
		ChatMessageItem 	messageEntry;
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
		
		PendingUploadRequest (ChatMessageItem messageEntry, int windowID, int userMessageID, String fileDisplayName, String fileExtension, String mimeType, byte[] data, String filePathForData, byte[] thumbnail, int imageWidth, int imageHeight, int urgent, String owner)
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
	 * Handles the old-protocol upload POST. On 100 or 2xx with a Location, it sends that url as
	 * the chat message and updates the message's link item. On failure it cancels the message's
	 * sending unless the message is marked paused. It implements IProtocol12_UploadTask so
	 * duplicate and pause checks can find it.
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
		
		/**
		 * The message is looked up on each call from the window and message ids, so a closed
		 * window gives null.
		 */
		public ChatMessageItem GetMessageEntry()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
			}
			catch (Throwable e)
			{
			}
			return null;
		}
		
		/**
		 * isSending() true marks a paused upload, and then the message is left as it is instead of
		 * being cancelled.
		 */
		private void HandleError()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
				{
					ChatMessageItem entry = msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
					if (entry != null && entry.isSending())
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
			// 100 Continue is accepted along with 2xx. Anything else removes the handler and
			// cancels the message's sending.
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
			
			// Header names are lowercased, so "location" matches any case the server used.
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
						// The location url is sent as the chat message text in UTF-8 bytes. The
						// link item is updated so the local message shows the server copy.
						byte[] t = Utils.GetBytesOfString(uploadUrl, "UTF-8");
						TrillianAPI.GetInstance().SendMessage(windowID_, userMessageID_, t, t.length, urgent_);
						GetMessageEntry().getLinkItem().UpdateInitialMediaUrl(uploadUrl);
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
		
		/**
		 * Unlike the download handlers, upload failures are not retried.
		 */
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
		
		/**
		 * Progress adds alreadyUploadedSize_, always 0 for this protocol, to the values from the
		 * connection.
		 */
		public void OnRequestProgress(ConnectionThread con, Object tag, long readedBytes, long totalBytesToRead)
		{
			TrillianApplication.GetTrillianAppInstance().OnMessageSendingProgress(windowID_, userMessageID_, alreadyUploadedSize_ + readedBytes, alreadyUploadedSize_ + totalBytesToRead);
		}
		
		/**
		 * Cancellation cancels the message's sending unless it is marked paused.
		 */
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
	 * HEAD on a saved upload url to learn how many bytes the server holds. If the server reports
	 * the upload complete through its media url header, the message is sent at once. Otherwise a
	 * PUT with an offset query streams the rest of the data or file. On failure it clears the
	 * saved url so the next try starts over, and replays any parked upload.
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
		
		/**
		 * Same lookup as the other upload tasks: the message entry is found again from its ids on
		 * each call.
		 */
		public ChatMessageItem GetMessageEntry()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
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
					ChatMessageItem entry = msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
					if (entry != null && entry.isSending())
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
					// Clearing the saved url sends the next Protocol12_UploadMediaFile down the
					// fresh POST path instead of this HEAD again.
					ChatMessageItem msgEntry = GetMessageEntry();
					if (msgEntry != null)
						msgEntry.setExtraText(null);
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
				// A received-size header means the upload is unfinished. A missing header together
				// with a media url header means the server already has the whole file.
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
			if (sizeStr == null)
			{
				try
				{
					ccnFileUrlForDisplaying = httpHeaders_.get("trillian-media-url");
				}
				catch (Throwable e)
				{
				}
				// The finished upload's url is sent as the chat message, and this handler ends
				// without a PUT.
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
			// The offset is added only when the server already holds bytes. For example, 4096
			// received turns an upload url ending in '/' into ".../?offset=4096".
			if (alreadyUploadedDataSize > 0)
			{
				if (uploadUrl.endsWith("/"))
					uploadUrl = uploadUrl + "?offset=" + String.valueOf(alreadyUploadedDataSize);
				else
					uploadUrl = uploadUrl + "&offset=" + String.valueOf(alreadyUploadedDataSize);
			}
			// The PUT url gets the record's port and token like every other media server request.
			uploadUrl = GetTrillianMediaUrlWithPort(uploadUrl, true, false);
			if (uploadUrl != null && uploadUrl.length() > 0)
			{
				ConnectionThread connection = conThreads_.GetConnection();
				connection.Resume();
				
				// The offset is copied into a final local for the anonymous stream body below.
				final long alreadyUploadedSizeFinal = alreadyUploadedDataSize;
				// The new task carries the offset so its progress reports count the bytes sent
				// earlier.
				Protocol12_UploadTask_Uploading newTask = new Protocol12_UploadTask_Uploading(obj_, windowID_, userMessageID_, urgent_, data_, filePathForData_, alreadyUploadedDataSize);
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.add(newTask);
				}
				connection.SendRequest(
						new ConnectionThread.StreamBody()
						{
							InputStream inputStream_;
							long 		totalReadByteCount_ = alreadyUploadedSizeFinal;
							
							public long getLength() throws IOException
							{
								// The body length is what remains after the offset, never below 0.
								long res = data_ != null ? data_.length : Utils.GetFileSize(filePathForData_);
								return Math.max(0, res - alreadyUploadedSizeFinal);
							}
							
							public long writeChunk(OutputStream os, long requestedCount, byte[] buf) throws IOException
							{
								// This is data passed by the calling side
								if (data_ != null)
								{
									// In-memory data is written straight from the array at the
									// current position. For example, 10,000 bytes with offset
									// 4,000 and an 8,192-byte buffer write 6,000 bytes at once,
									// then return -1.
									long size = data_.length;
									if (requestedCount <= 0 || requestedCount >= buf.length)
										requestedCount = buf.length;
									if (totalReadByteCount_ >= size)
										return -1;
									long readCount = Math.min(size - totalReadByteCount_, requestedCount);
									os.write(data_, (int)totalReadByteCount_, (int)readCount);
									totalReadByteCount_ += readCount;
									return readCount;
								}
	
								// A negative position ends the body at once.
								if (totalReadByteCount_ < 0)
									return -1;
								if (requestedCount <= 0 || requestedCount >= buf.length)
									requestedCount = buf.length;
								requestedCount -= 10; // read 10 bytes less than the buffer allows
								if (inputStream_ == null){
									
									// The file stream is opened on the first write.
									inputStream_ = new BufferedInputStream(Utils.OpenFileInputStream(filePathForData_), buf.length);

						            // The file stream is opened lazily and moved past the bytes
						            // the server already holds. After reset it is reopened
						            // and moved again, so a retried body restarts at the resume
						            // offset, not at byte 0.
						            inputStream_.skip(totalReadByteCount_);
								}
								// At the end of the file the stream is closed and cleared, and -1
								// tells the connection that the body is complete.
								int readedCount = inputStream_.read(buf, 0, (int)requestedCount);
								if (readedCount < 0)
								{
									try
									{
										inputStream_.close();
									}
									catch (Throwable e)
									{
									}
									inputStream_ = null;
									return -1;
								}
								os.write(buf, 0, readedCount);
								totalReadByteCount_ += readedCount;
								return readedCount;
							}
							
							public void reset()
							{
								// Rewinds to the resume offset and drops the stream so the next
								// writeChunk reopens it.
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
				ChatMessageItem msgEntry;
				triesCount_++;
				if (triesCount_ >= 3)
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					msgEntry = GetMessageEntry();
					// Cancelling is skipped when another upload for the message is parked, since
					// that one will retry it.
					if (pendingUploadRequests_.get(msgEntry) == null)
						HandleError();
					ProcessPendingUploadRequests(msgEntry);
				}
				else
				{
					// Sleeps on the calling connection thread, which blocks it for the whole
					// delay; false keeps the request queued, so it is sent again.
					Thread.sleep(3000);
					return false;
				}
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}
		
		/**
		 * Cancellation also skips the cancel when an upload is parked, then replays it.
		 */
		public boolean OnCancelledRequest(ConnectionThread con, Object tag)
		{
			try
			{
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}

				ChatMessageItem msgEntry = GetMessageEntry();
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
	 * Handles the reply to the protocol 12 upload POST. The Location is saved as the message's
	 * extra text so an interrupted upload can resume, and it starts
	 * Protocol12_UploadTask_GetAlreadyUploadedDataSize with a HEAD on it. On failure it cancels
	 * the message's sending unless the message is marked paused.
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
		
		public ChatMessageItem GetMessageEntry()
		{
			try
			{
				MessageWindows.MessageWindow msgWnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (msgWnd != null)
					return msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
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
					ChatMessageItem entry = msgWnd.GetMessagesViewStuff().findItemById(userMessageID_);
					if (entry != null && entry.isSending())
						return;
					msgWnd.CancelMessageSending(userMessageID_);
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		/**
		 * A non-2xx reply cancels the upload; the saved url isn't touched.
		 */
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
			// The location is stored even when null, so a reply without one also clears any old
			// upload url.
			ChatMessageItem msgEntry = GetMessageEntry();
			if (msgEntry != null)
				msgEntry.setExtraText(uploadUrl);
			if (uploadUrl != null && uploadUrl.length() > 0)
			{
				ConnectionThread connection = conThreads_.GetConnection();
				connection.Resume();
				// The HEAD task inherits the data or file path so the PUT that follows can send
				// it.
				Protocol12_UploadTask_GetAlreadyUploadedDataSize newTask = new Protocol12_UploadTask_GetAlreadyUploadedDataSize(obj_, windowID_, userMessageID_, urgent_, data_, filePathForData_, uploadUrl);
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.add(newTask);
				}
				// Even a new upload url goes through the HEAD first, which gives offset 0 when the
				// server holds nothing yet.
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
		
		/**
		 * Two 3-second retries; on the third failure the handler is removed, sending is cancelled
		 * unless an upload is parked, and the parked upload is replayed.
		 */
		public boolean OnResponseException(ConnectionThread con, Object tag, Object exc)
		{
			// Retry after 3 seconds; give up after 3 tries
			try
			{
				ChatMessageItem msgEntry;
				triesCount_++;
				if (triesCount_ >= 3)
				{
					synchronized (processingConnectionRequests_)
					{
						processingConnectionRequests_.remove(this);
					}
					msgEntry = GetMessageEntry();
					if (pendingUploadRequests_.get(msgEntry) == null)
						HandleError();
					ProcessPendingUploadRequests(msgEntry);
				}
				else
				{
					Thread.sleep(3000);
					return false;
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
				
				ChatMessageItem msgEntry = GetMessageEntry();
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
		/**
		 * Set by ProcessMediaServerRequest after construction and passed on when the original
		 * request is resent.
		 */
		boolean returnPureInputStream_;
		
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
		
		/**
		 * Reports ERR_Auth_Token_Request_fail to the original caller's handler, if it has one.
		 */
		private void NotifyError()
		{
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
		
		/**
		 * On 200 or 201 it reads the token and its expiry from the reply text, stores both on the
		 * server record, resends the original request with the token and flushes the record's
		 * parked requests. Any other status cancels the parked requests through their handlers and
		 * reports a token error.
		 */
		public boolean OnResponseData(ConnectionThread conThread, int responseCode, Object responseData, String responseText, Vector<String> responseHeaders, InputStream is) 
		{
			String token = null;
			// The record is looked up by the token url passed to ProcessMediaServerRequest, the
			// same key used when the request was parked.
			Utils.DNSSRVRecord msgServerRec = GetTrillianMediaUrlServerInfo(urlToRequestTokenFor_, null);
			try
			{
				if (responseCode == 200 || responseCode == 201)
				{
					conThread.GetHttpHeadersWithLowercasedKeys(httpHeaders_);
					
					// The token is the text between `token name="` and the next `">`; 12 is the
					// length of the opening marker. A marker at index 0 is not accepted by the > 0
					// check.
					int tokenStart = responseText.indexOf("token name=\"");
					if (tokenStart > 0)
					{
						int tokenEnd = responseText.indexOf("\">", tokenStart);
						if (tokenEnd > 0)
						{
							token = responseText.substring(tokenStart + 12, tokenEnd);
						}
					}
					
					// default validity, 5 minutes shorter than the token interval
					long validTill = System.currentTimeMillis() + VALID_INTERVAL_FOR_AUTH_TOKEN_MS - 300000L;
					// The expiry is the number after "<expiresAt>" (11 characters), taken up to
					// the next '<' and read as seconds. A parse failure keeps the 55-minute
					// default.
					int expiresStart = responseText.indexOf("<expiresAt>");
					if (expiresStart > 0)
					{
						int expiresEnd = responseText.indexOf("<", expiresStart + 1);
						if (expiresEnd > 0)
						{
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
					
					// A reply without a token stores null, so ShouldRequestAuthToken asks again
					// next time.
					msgServerRec.authToken = token;
					msgServerRec.authTokenTimestampValidTill = validTill;
					msgServerRec.isRequestingRightNow = false;
					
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
					
					// Only non-empty String bodies get "&token=" appended. GET requests with an
					// empty body rely on GetTrillianMediaUrlWithPort having put the token in the
					// url.
					Object dataToSend = dataOrig_;
					if (dataToSend instanceof String)
					{
						String strData = (String)dataToSend;
						if (strData.length() > 0 && msgServerRec.authToken != null)
						{
							dataToSend = strData + "&token=" + Utils.ConvertToURLEncoding(msgServerRec.authToken);
						}
					}
					
					newConThread.SendRequest(dataToSend, connHandlerOrig_, urlOrig_, httpRequestTypeOrig_, returnPureInputStream_, requestHeadersOrig_);
					
					// Parked requests are sent after the original one, all on the same record's
					// token.
					FlushAllPendingPendingMediaObjectRequestsForMediaServer(msgServerRec);
					return true;
				}
				
				// Clearing isRequestingRightNow lets the next request start a new token attempt.
				msgServerRec.isRequestingRightNow = false;
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
				SetErrorState_AndShowAsTextUrl_ForAllPendingPendingMediaObjectRequestsForMediaServer(msgServerRec);
			}
			catch (Throwable e)
			{
				// A parse or send failure frees the record for another attempt but leaves its
				// parked requests waiting.
				msgServerRec.isRequestingRightNow = false;
				synchronized (processingConnectionRequests_)
				{
					processingConnectionRequests_.remove(this);
				}
			}
			
			NotifyError();
			return true;
		}
		
		/**
		 * Two 3-second retries; the third failure clears isRequestingRightNow on the record found
		 * by the original url and reports a token error.
		 */
		public boolean OnResponseException(ConnectionThread conThread, Object requestData, Object e)
		{
			try
			{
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
				return false;
			}
			
			NotifyError();
			return true;
		}
		
		/**
		 * Cancellation reports a token error but leaves isRequestingRightNow as it was.
		 */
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
	
	/**
	 * Handles the protocol 12 PUT that uploads the data. When the reply carries a Location, that
	 * url is sent as the chat message and stored on the message's link item. Failures cancel the
	 * message's sending unless it is paused or another upload is parked, and a parked upload is
	 * then replayed.
	 */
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

		/**
		 * Looked up again from the ids on each call, so a closed window gives null.
		 */
		public ChatMessageItem GetMessageEntry()
		{
		    try
			{
				MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
		    	if (wnd != null)
		    	{
		    		ChatMessageItem retval = wnd.GetMessagesViewStuff().findItemById(userMessageID_);
		    		return retval;
		    	}
			}
			catch (Throwable e)
			{
			}

			return null;
		}
		
		/**
		 * A message marked paused (isSending() true) is left alone so it can resume later.
		 */
		private void HandleError()
		{
			try
			{
				MessageWindows.MessageWindow wnd = MessageWindows.GetInstance().GetWindowByWindowID(windowID_, 0);
				if (wnd != null)
				{
					ChatMessageItem msgEntry = wnd.GetMessagesViewStuff().findItemById(userMessageID_);
					if (msgEntry != null)
					{
						if (msgEntry.isSending())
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
				// A 100 status skips this check and falls through to the Location lookup below.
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
				
			// Header names are lowercased, matching the "location" key below.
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
						// The server's url for the uploaded file becomes the sent message text in
						// UTF-8.
						TrillianAPI.GetInstance().SendMessage(windowID_, userMessageID_, dataToSend, dataToSend.length, this.urgent_);
						
						ChatMessageItem msgEntry = GetMessageEntry();						
						msgEntry.getLinkItem().UpdateInitialMediaUrl(location);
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

		/**
		 * Upload PUT failures are not retried here; a parked request, if any, takes over.
		 */
		public boolean OnResponseException(ConnectionThread conThread, Object requestData, Object e)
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
				
				ChatMessageItem msgEntry = GetMessageEntry();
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
			// Progress adds the offset already on the server to both values from the connection,
			// so a resumed upload shows its true position.
			app.OnMessageSendingProgress(windowID_, userMessageID_, alreadyUploadedSize_ + total, alreadyUploadedSize_ +  currentPos);
		};

		/**
		 * Cancellation, including a pause, skips the cancel when an upload is parked and then
		 * replays it.
		 */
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
				
				ChatMessageItem msgEntry = GetMessageEntry();
				ProcessPendingUploadRequests(msgEntry);
			}
			catch (Throwable e)
			{
			}
			
			return true;
		}	
	}


    //******************
//end class DownloadTenorMediaDetailsHeadHandler
 // class Protocol12_UploadTask_GetUploadingUrl
		
	
}
