/*
 * Renders a chat bubble whose rows include downloadable media attachments, keeping drawing
 * resources in static fields shared by every bubble. MediaItem is one attachment row and listens
 * to MediaServerDownloader. Its callbacks (onInfoReceived, onThumbnailReceived,
 * onDownloadComplete, onError) move the integer state2, choose between the full-size PreviewItem
 * and a small thumbnail, and call scheduleUpdate on the enclosing view. Nearly every step first
 * calls getMediaType, which classifies the row from the view's cursor, rowKey and downloadInfo, so
 * each decision can change as soon as downloadInfo is replaced. The MediaListener is notified
 * through tasks posted to ActivityQueue.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.TextureView;
import android.view.animation.Transformation;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Per-bubble state (message, listener, touch and inset values) sits in instance fields. Bitmaps,
 * rects and sizes are static, so every bubble shares and overwrites the same objects.
 */
public class ChatBubbleView extends ItemListLayout
{
    private static TextureView videoView;
    private static Bitmap cacheBitmap;
    private static Canvas cacheCanvas;
    private static Paint clipPaint = new Paint(7);
    /**
     * Read from app resources during class initialisation, so the application context must exist
     * before this class is first touched.
     */
    private static int activeColor = TrillianApplication.getAppContext().getResources().getColor(ColorIds.accent);
    private static int baseColor = activeColor;
    /**
     * Half of the smaller screen side, so it is the same in portrait and landscape; a 1080x1920
     * screen gives 540.
     */
    private static int deviceWidth = (int)(Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 0.5);
    /**
     * Seventy percent of deviceWidth; with deviceWidth 540 this is (int)378.0 = 378.
     */
    private static int bodyWidth = (int)(deviceWidth * 0.7);
    /**
     * Decoded once when the class loads; the casts assume each of these resources resolves to a
     * BitmapDrawable.
     */
    private static Bitmap statusIconAlt = ((BitmapDrawable)TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.resourceIdF2)).getBitmap();
    private static Bitmap statusIcon = ((BitmapDrawable)TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.resourceIdG2)).getBitmap();
    private static Bitmap statusIconMono = ((BitmapDrawable)TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.resourceIdA2)).getBitmap();
    /**
     * Compared by reference against preview.getBitmap() after a load; a match makes the item fall
     * back to the file icon.
     */
    private static Bitmap blankBitmap10 = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    /**
     * Returned by getThumbnailBitmap when no usable thumbnail exists, so callers get a bitmap
     * rather than null in the finished states.
     */
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private static Rect srcRect;
    private static Rect dstRect;
    private static RenderItem sharedTitleItem;
    private static int bubbleMinWidth;
    private static int bubbleMinHeight;
    private static int textPadding;
    private static int iconSize;
    private static int iconPadding;
    private static RenderItem sharedSizeItem;
    private static Transformation transformation;
    private static MediaPlayer activeMedia;
    private static int thumbnailPadding;
    private static Rect iconSrcRect;
    private static Rect iconDstRect;
    private static Drawable bubbleBackground;
    /**
     * May be null; every call on it is null-checked and wrapped in a try that swallows any
     * exception.
     */
    private MediaListener mediaListener;
    /**
     * Weak reference to the message shown in the bubble; get() may return null, and the code reads
     * it cast to ChatMessageItem.
     */
    private WeakReference messageRef;
    private int selectedIndex;
    /**
     * Files whose rowKey comes from this host skip the 5242880-byte size limit in onInfoReceived.
     */
    private String baseUrl;
    RenderItem renderItem;
    public final int bubbleType;
    private BubbleHandler handler;
    private boolean pressed;
    private boolean highlighted;
    private int touchX;
    private long touchTime;
    private boolean longPressHandled;
    private long lastClickTime;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private float[] cornerRadii;
    private int thumbnailSize;
    /**
     * When true, onThumbnailReceived also downloads audio whose reported size is zero or unknown,
     * as long as it stays below 5242880.
     */
    private boolean autoDownloadAudio;
    private String[] labels;

    /**
     * Each callback runs inside a task posted to ActivityQueue, not on the thread that delivered
     * the downloader event.
     */
    public interface MediaListener
    {
        void onMediaOpened(MediaItem item);

        void onMediaLoaded(MediaItem item);

        void onMediaKeyChanged(MediaItem item, String key);
    }

    /**
     * Pairs a byte array with a separate int length field.
     */
    public static class ByteChunk
    {
        public byte[] data;
        public int length;
    }

    /**
     * One attachment row. Fetching happens in stages: info, then thumbnail, then the file. The
     * downloader calls back into this object, and each callback sets state2 and asks the enclosing
     * view to redraw.
     */
    protected class MediaItem extends ItemListLayout.Item implements MediaServerDownloader.Listener
    {
        Hashtable attributes;
        /**
         * Null until onInfoReceived stores it; onError clears it again on a not-found error.
         * getMimeType, getFilePath and getMediaType all check for null first.
         */
        MediaServerDownloader.FileInfo downloadInfo;
        ImageBuffer thumbnail = new ImageBuffer();
        Rect frameRect = new Rect();
        RectF imageRect = new RectF();
        RectF borderRect = new RectF();
        boolean visible = true;
        /**
         * Created per item with a null owner; an item only counts as showing it when
         * setOwner(this) has been called, as isPreviewOwner checks.
         */
        PreviewItem preview = new PreviewItem(null, true);
        float progress = 0.0F;
        int progressAngle = 0;
        Path clipPath = new Path();
        Paint paint = new Paint(7);
        boolean userRequested = false;
        /**
         * Fetch state. getThumbnailBitmap treats 0, 1, 4 and 7 as in progress and 3, 6, 8 and 10
         * as failed. onError maps 1 to 3, 4 to 6 and 7 to 8. onInfoReceived sets 2,
         * onThumbnailReceived sets 5, and onDownloadComplete or a blocked file sets 9.
         */
        int state2 = 0;
        /**
         * Key or URL that MediaServerDownloader classifies. onInfoReceived can replace it with the
         * server key for GIF commands.
         */
        String rowKey;
        RenderItem titleItem;
        RenderItem sizeItem;
        String fileName;

        /**
         * With no downloadInfo or no local path the rowKey is returned. Absolute paths and file,
         * content, http and https URIs are returned as they are. A relative one such as
         * "media/a.jpg" goes through Storage.getFullPath.
         */
        public String getFilePath()
        {
            getMediaType();
            MediaServerDownloader.FileInfo info = downloadInfo;
            if(info == null)
            {
                return rowKey;
            }
            String path = info.localPath;
            if(path == null)
            {
                return rowKey;
            }
            // Relative paths are resolved against the app's storage
            if(!path.startsWith("/") && !downloadInfo.localPath.startsWith("file:/") && !downloadInfo.localPath.startsWith("content:/")
                    && !downloadInfo.localPath.startsWith("http:/") && !downloadInfo.localPath.startsWith("https:/"))
            {
                return Storage.getInstance().getFullPath(downloadInfo.localPath);
            }
            return downloadInfo.localPath;
        }

        /**
         * Gives the preview only while this item owns it and is an image (0) or animated link (7);
         * every other case returns null.
         */
        public ImageBuffer getPreviewImage()
        {
            int type = getMediaType();
            if(isPreviewOwner() && (type == 0 || type == 7))
            {
                return preview.getImage();
            }
            return null;
        }

        public String getRowKey()
        {
            return rowKey;
        }

        public final MediaServerDownloader.FileInfo getDownloadInfo()
        {
            return downloadInfo;
        }

        /**
         * Maps a failed request onto a failure state. Blocked or auth-failed files are then forced
         * to the file icon. Finally the cursor is reset and a redraw is scheduled.
         */
        @Override
        public void onError(MediaServerDownloader.FileInfo info, MediaServerDownloader.ErrorCode error)
        {
            // Checked before the generic mapping: once state2 is 10 the 1→3 mapping below no
            // longer applies. downloadInfo becomes null, so getMediaType falls back to
            // rowKey-based types or 3.
            if(state2 == 1 && error == MediaServerDownloader.ErrorCode.ERR_Server_FileNotFound)
            {
                downloadInfo = null;
                state2 = 10;
            }
            // In-progress states move to their failure counterparts: 1→3, 4→6, 7→8; any other
            // value is left alone.
            int current = state2;
            if(current == 1)
            {
                state2 = 3;
            } else if(current == 4)
            {
                state2 = 6;
            } else if(current == 7)
            {
                state2 = 8;
            }
            boolean authFailed = false;
            if(error == MediaServerDownloader.ErrorCode.ERR_Auth_Token_Request_fail)
            {
                String key = rowKey;
                // Only keys from the "ASTRA" host count. The failure also needs link info that is
                // missing or not marked isOurMediaServer, and an Astra login that is currently
                // active.
                if(key != null && MediaServerDownloader.isFromHost(key, "ASTRA"))
                {
                    Utils.DNSSRVRecord linkInfo = MediaServerDownloader.getLinkInfo(rowKey, null);
                    authFailed = (linkInfo == null || !linkInfo.isOurMediaServer) && TrillianAPI.GetInstance().IsAstraLoggedIn();
                }
            }
            // Overrides whatever state was set above, so a blocked key always ends in state 9 with
            // the file icon.
            if(MediaServerDownloader.isBlocked(rowKey) || authFailed)
            {
                state2 = 9;
                showFileIcon();
            }
            // The cursor is reset before the redraw so the update starts from the first row.
            ChatBubbleView.this.getCursor().resetTo(0);
            ChatBubbleView.this.scheduleUpdate(true, this, 0);
        }

        public final String getMimeType()
        {
            MediaServerDownloader.FileInfo info = downloadInfo;
            if(info == null)
            {
                return null;
            }
            return info.mimeType;
        }

        /**
         * The anonymous Runnable is run at once on the calling thread, so the whole body executes
         * synchronously inside this callback.
         */
        @Override
        public void onInfoReceived(final MediaServerDownloader.FileInfo info)
        {
            new Runnable() {
                @Override
                public void run()
                {
                    // downloadInfo is stored before getMediaType runs, so the new mimeType and
                    // fileName take part in the classification.
                    state2 = 2;
                    downloadInfo = info;
                    int type = getMediaType();
                    // A GIF command swaps rowKey for the server key. The listener learns of it
                    // later through a posted task that reads the field, so it gets the current
                    // rowKey at that time.
                    if(type == 7 && MediaServerDownloader.isGifCommand(rowKey))
                    {
                        rowKey = downloadInfo.key;
                        ActivityQueue.getInstance().post(new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    if(ChatBubbleView.this.mediaListener != null)
                                    {
                                        ChatBubbleView.this.mediaListener.onMediaKeyChanged(MediaItem.this, rowKey);
                                    }
                                }
                                catch(Throwable ignored) { }
                            }
                        });
                    }
                    // Images and videos with a server thumbnail go through the size rule and take
                    // the preview path. Without a thumbnail id they fall through to the type
                    // checks below.
                    if(type == 0 || type == 1)
                    {
                        MediaServerDownloader.FileInfo current = downloadInfo;
                        if(current.thumbnailId != null)
                        {
                            long size = current.fileSize;
                            // && binds tighter than ||: the file qualifies if its size is above 0
                            // and below 5242880, or if it comes from baseUrl's host. A 0-byte
                            // report from another host therefore gets the file icon.
                            if(size > 0L && size < 5242880L || MediaServerDownloader.isFromHost(rowKey, ChatBubbleView.this.baseUrl))
                            {
                                attachPreview();
                                preview.setOwner(MediaItem.this);
                                startDownload(false);
                                ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                                return;
                            }
                            state2 = 9;
                            showFileIcon();
                            ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                            return;
                        }
                    }
                    // Videos reach here only without a thumbnail id. They detach the preview and
                    // download directly under the same size rule.
                    if(type == 1)
                    {
                        long size = downloadInfo.fileSize;
                        if(size > 0L && size < 5242880L || MediaServerDownloader.isFromHost(rowKey, ChatBubbleView.this.baseUrl))
                        {
                            detachPreview();
                            startDownload(false);
                        } else
                        {
                            state2 = 9;
                            showFileIcon();
                        }
                    } else if(type == 2)
                    {
                        long size = downloadInfo.fileSize;
                        if(size > 0L && size < 5242880L || MediaServerDownloader.isFromHost(rowKey, ChatBubbleView.this.baseUrl))
                        {
                            startDownload(false);
                        } else
                        {
                            state2 = 9;
                            showFileIcon();
                        }
                    } else
                    {
                        // Animated links need at least one of a local path, URL or positive
                        // dimension. With only dimensions, url stays null and the preview is
                        // attached without loading anything.
                        if(type == 7)
                        {
                            String url = info.localPath;
                            if(url != null || info.staticUrl != null || info.animationUrl != null || info.width > 0 || info.height > 0)
                            {
                                // Prefer the local file, then the animated, then the static source
                                if(url == null && info.animationUrl != null)
                                {
                                    url = info.animationUrl;
                                } else if(url == null && info.staticUrl != null)
                                {
                                    url = info.staticUrl;
                                }
                                // Playback is stopped before the preview is attached and reloaded
                                // with the new source.
                                stopPlayback();
                                attachPreview();
                                preview.setOwner(MediaItem.this);
                                if(url != null)
                                {
                                    preview.loadFile(url, false);
                                }
                                ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                                return;
                            }
                        }
                        // Every type not handled above, including 4, 5, 6 and type 7 without any
                        // source, reaches this branch. Only type 3 with downloads disabled gets
                        // the icon; the rest download.
                        if(type == 3 && MediaServerDownloader.isDownloadDisabled(rowKey))
                        {
                            state2 = 9;
                            showFileIcon();
                        } else
                        {
                            detachPreview();
                            startDownload(false);
                        }
                    }
                    ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                }
            }.run();
        }

        // 0 image, 1 video, 2 audio, 3 other file, 4 and 5 special links, 6 progress row shown, 7 animated link
        public final int getMediaType()
        {
            // Order decides ties. A ProgressItem in cursor slot 0 or 1 wins first, then the rowKey
            // checks, then mime prefixes in the order image, audio, video, then a ".webp" file
            // name. For example, "video/mp4" gives 1, while a null mime type with "x.webp" gives
            // 0.
            if(ChatBubbleView.this.getCursor().size() >= 1 && ChatBubbleView.this.getCursor().get(0) instanceof ProgressItem)
            {
                return 6;
            }
            if(ChatBubbleView.this.getCursor().size() >= 2 && ChatBubbleView.this.getCursor().get(1) instanceof ProgressItem)
            {
                return 6;
            }
            if(MediaServerDownloader.isGifCommand(rowKey))
            {
                return 7;
            }
            if(MediaServerDownloader.isTenorUrl(rowKey))
            {
                return 7;
            }
            if(MediaServerDownloader.isEmbedLink(rowKey))
            {
                return 4;
            }
            if(MediaServerDownloader.isActionLink(rowKey))
            {
                return 5;
            }
            MediaServerDownloader.FileInfo info = downloadInfo;
            if(info != null)
            {
                String mimeType = info.mimeType;
                if(mimeType != null && mimeType.startsWith("image"))
                {
                    return 0;
                }
            }
            info = downloadInfo;
            if(info != null)
            {
                String mimeType = info.mimeType;
                if(mimeType != null && mimeType.startsWith("audio"))
                {
                    return 2;
                }
            }
            info = downloadInfo;
            if(info != null)
            {
                String mimeType = info.mimeType;
                if(mimeType != null && mimeType.startsWith("video"))
                {
                    return 1;
                }
            }
            info = downloadInfo;
            if(info != null)
            {
                String name = info.fileName;
                if(name != null && name.endsWith(".webp"))
                {
                    return 0;
                }
            }
            return 3;
        }

        /**
         * Returns null while a fetch runs (starting the progress spinner) and null after a failure
         * (stopping it). Otherwise it stops the spinner and returns the scaled thumbnail.
         */
        protected Bitmap getThumbnailBitmap()
        {
            int current = state2;
            if(current != 0 && current != 1 && current != 4 && current != 7)
            {
                if(current != 3 && current != 6 && current != 8 && current != 10)
                {
                    ChatBubbleView.this.stopProgress(this);
                    // Target side is thumbnailSize plus padding on both sides, minus 7 dp. With
                    // thumbnailSize 100, padding 8 and 7 dp = 14 px, that is 100 + 16 - 14 = 102.
                    int inset = (int)ResourceProvider.getInstance().dpToPx(7.0F);
                    int width = ChatBubbleView.this.thumbnailSize + ChatBubbleView.thumbnailPadding * 2 - inset;
                    int height = ChatBubbleView.this.thumbnailSize + ChatBubbleView.thumbnailPadding * 2 - inset;
                    Bitmap bitmap = thumbnail.getScaledBitmap(width, height, width / 2, true, true);
                    // A missing bitmap, or one no larger than 10 px on either side, is swapped for
                    // blankBitmap5.
                    if(bitmap != null && bitmap.getWidth() > 10 && bitmap.getHeight() > 10)
                    {
                        return bitmap;
                    }
                    return ChatBubbleView.blankBitmap5;
                }
                ChatBubbleView.this.stopProgress(this);
                return null;
            }
            ChatBubbleView.this.startProgress(this);
            return null;
        }

        /**
         * Chooses where a received thumbnail goes: the small thumbnail, the preview via a cached
         * file, or the preview via raw bytes. It then decides in the trailing Runnable whether to
         * fetch the full file.
         */
        @Override
        public void onThumbnailReceived(MediaServerDownloader.FileInfo info, byte[] data)
        {
            int type = getMediaType();
            // False when the bubble has no message reference or it has been collected.
            boolean isNew = ChatBubbleView.this.messageRef != null && ChatBubbleView.this.messageRef.get() != null
                    ? ((ChatMessageItem)ChatBubbleView.this.messageRef.get()).isNewMessage() : false;
            boolean autoDownload = false;
            boolean smallImage;
            // Parsed as (!blocked && type not 0 and not 1) || no thumbnail id. Unblocked
            // non-image, non-video rows and any row without a thumbnail id use the small
            // thumbnail.
            if(!MediaServerDownloader.isBlocked(rowKey) && type != 1 && type != 0 || info.thumbnailId == null)
            {
                if(info.thumbnailPath != null)
                {
                    thumbnail.loadFile(Storage.getInstance().getCachePath(info.thumbnailPath), false, false);
                } else if(data != null)
                {
                    thumbnail.loadBytes(data);
                }
                refreshThumbnail();
                smallImage = false;
            } else if(info.thumbnailPath != null)
            {
                attachPreview();
                // An image at most 200x200 and under 5242880 bytes counts as small. The full file
                // is then fetched instead of showing the cached thumbnail in the preview.
                if(type == 0 && !MediaServerDownloader.isBlocked(rowKey))
                {
                    Rect rect = new Rect();
                    StringUtils.getImageSize(Storage.getInstance().getCachePath(info.thumbnailPath), rect);
                    smallImage = rect.width() >= 0 && rect.width() <= 200 && rect.height() >= 0 && rect.height() <= 200
                            && downloadInfo.fileSize < 5242880L;
                    // Decide from the account's auto-download settings whether the full image loads now
                    try
                    {
                        // An exception anywhere in this block (missing setting, null condition,
                        // bad number) leaves autoDownload at whatever it held when the exception
                        // was thrown.
                        long newImagesSize = Storage.getInstance().getLong("Account.AutoDownloadNewImagesSize");
                        long oldImagesSize = Storage.getInstance().getLong("Account.AutoDownloadOldImagesSize");
                        String condition = Storage.getInstance().getString("Account.OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION");
                        if(ChatBubbleView.this.messageRef.get() != null)
                        {
                            if(isNew)
                            {
                                // The size must be positive and strictly below the new-images
                                // limit; a limit of 0 turns auto-download off.
                                autoDownload = newImagesSize > 0L && downloadInfo.fileSize > 0L && downloadInfo.fileSize < newImagesSize;
                            } else
                            {
                                // Old messages must first pass the size limit; the age condition
                                // below can then only turn autoDownload back off.
                                autoDownload = oldImagesSize > 0L && downloadInfo.fileSize > 0L && downloadInfo.fileSize < oldImagesSize;
                                if(autoDownload && ChatBubbleView.this.messageRef != null && ChatBubbleView.this.messageRef.get() != null)
                                {
                                    ChatMessageItemBase message = (ChatMessageItem)ChatBubbleView.this.messageRef.get();
                                    if(condition.startsWith("current_day:"))
                                    {
                                        // "current_day:" is 12 characters, so "current_day:2"
                                        // gives days = 2. With today the 10th, messages sent from
                                        // the start of the 8th onward qualify.
                                        long days = Long.parseLong(condition.substring(12));
                                        Calendar sent = Calendar.getInstance();
                                        Calendar now = Calendar.getInstance();
                                        sent.setTimeInMillis(message.timestamp);
                                        now.setTimeInMillis(System.currentTimeMillis());
                                        now.set(Calendar.HOUR_OF_DAY, 0);
                                        now.set(Calendar.MINUTE, 0);
                                        now.set(Calendar.SECOND, 0);
                                        now.set(Calendar.MILLISECOND, 0);
                                        now.add(Calendar.DAY_OF_YEAR, (int)-days);
                                        autoDownload = !sent.before(now);
                                    } else
                                    {
                                        // Any other condition is a maximum age in milliseconds.
                                        // With maxAge 3600000, a message sent 30 minutes ago
                                        // qualifies and one sent 2 hours ago does not.
                                        long maxAge = Long.parseLong(condition);
                                        autoDownload = message.timestamp + maxAge >= System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                    catch(Throwable ignored) { }
                } else
                {
                    smallImage = false;
                }
                boolean smallVideo;
                // A small video thumbnail goes into the small thumbnail and clears the preview
                // owner. A larger one takes the preview below.
                if(type == 1 && !MediaServerDownloader.isBlocked(rowKey))
                {
                    Rect rect = new Rect();
                    StringUtils.getImageSize(Storage.getInstance().getCachePath(info.thumbnailPath), rect);
                    smallVideo = rect.width() >= 0 && rect.width() <= 200 && rect.height() >= 0 && rect.height() <= 200;
                    if(smallVideo)
                    {
                        detachPreview();
                        preview.setOwner(null);
                        if(info.thumbnailPath != null)
                        {
                            thumbnail.loadFile(Storage.getInstance().getCachePath(info.thumbnailPath), false, false);
                        } else if(data != null)
                        {
                            thumbnail.loadBytes(data);
                        }
                        refreshThumbnail();
                    }
                } else
                {
                    smallVideo = false;
                }
                if(!smallVideo)
                {
                    preview.setOwner(this);
                }
                // Small images skip the thumbnail preview because the full file will be requested
                // in the Runnable.
                if(!smallImage && !smallVideo)
                {
                    preview.loadFile(Storage.getInstance().getCachePath(info.thumbnailPath), false);
                }
                // Loading into the preview yielded the blank sentinel, so the file icon is shown
                // and the cursor redrawn from the top.
                if(!smallImage && !smallVideo && preview.getBitmap() == ChatBubbleView.blankBitmap10)
                {
                    showFileIcon();
                    ChatBubbleView.this.scheduleUpdate(true, this, 0);
                }
            } else
            {
                // No cached path: raw bytes go to the preview. With no bytes, animated links (7)
                // are left untouched and other types refresh the small thumbnail.
                if(data != null)
                {
                    attachPreview();
                    preview.setOwner(this);
                    preview.loadBytes(data, 0, data.length);
                    if(preview.getBitmap() == ChatBubbleView.blankBitmap10)
                    {
                        showFileIcon();
                        ChatBubbleView.this.scheduleUpdate(true, this, 0);
                    }
                } else if(type != 7)
                {
                    refreshThumbnail();
                }
                smallImage = false;
            }
            // Copied into finals so the anonymous Runnable can read them; it runs immediately on
            // this thread.
            final boolean loadImage = smallImage;
            final boolean loadAuto = autoDownload;
            new Runnable() {
                @Override
                public void run()
                {
                    state2 = 5;
                    int currentType = getMediaType();
                    MediaServerDownloader.FileInfo current = downloadInfo;
                    if(current != null)
                    {
                        if(currentType == 2)
                        {
                            long size = current.fileSize;
                            // Audio downloads when its size is above 0 and below 5242880. With
                            // autoDownloadAudio set, any size below 5242880 counts, including 0.
                            // This branch returns early after clearing userRequested.
                            if(size > 0L && size < 5242880L || ChatBubbleView.this.autoDownloadAudio && downloadInfo.fileSize < 5242880L)
                            {
                                startDownload(false);
                                userRequested = false;
                                ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                                return;
                            }
                        }
                        // Other rows download only for a small image, a user request, an
                        // auto-download match, or types 4, 5 and 7. userRequested is then cleared,
                        // so a request counts once.
                        if(loadImage || userRequested || loadAuto || currentType == 5 || currentType == 4 || currentType == 7)
                        {
                            startDownload(false);
                        }
                    }
                    userRequested = false;
                    ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                }
            }.run();
        }

        /**
         * Without verify, it reports whether a local path is recorded. With verify it checks the
         * file on disk, and if the file has vanished it resets the download so it can run again.
         * Types 4, 5, 6 and a missing downloadInfo always give false.
         */
        public final boolean checkLocalFile(boolean verify)
        {
            int type = getMediaType();
            MediaServerDownloader.FileInfo info = downloadInfo;
            if(info == null)
            {
                return false;
            }
            if(type != 4 && type != 5 && type != 6)
            {
                if(verify)
                {
                    boolean exists;
                    try
                    {
                        // Any exception while checking the path counts as the file being absent.
                        exists = info != null && info.localPath != null && getLocalPath() != null && StringUtils.fileExists(getLocalPath());
                    }
                    catch(Throwable ignored)
                    {
                        exists = false;
                    }
                    if(!exists)
                    {
                        MediaServerDownloader.FileInfo current = downloadInfo;
                        if(current.localPath != null)
                        {
                            // The downloaded file is gone: fall back to the cached thumbnail and reset the download
                            boolean thumbnailExists;
                            try
                            {
                                thumbnailExists = current.thumbnailPath != null
                                        && StringUtils.fileExists(Storage.getInstance().getCachePath(downloadInfo.thumbnailPath));
                            }
                            catch(Throwable ignored)
                            {
                                thumbnailExists = false;
                            }
                            if(thumbnailExists)
                            {
                                // The thumbnail is reloaded into the preview if any item owns it,
                                // otherwise into the small thumbnail, and state2 returns to 5.
                                try
                                {
                                    state2 = 5;
                                    if(preview.getOwner() != null)
                                    {
                                        preview.loadFile(Storage.getInstance().getCachePath(downloadInfo.thumbnailPath), false);
                                    } else
                                    {
                                        thumbnail.loadFile(Storage.getInstance().getCachePath(downloadInfo.thumbnailPath), false, false);
                                    }
                                }
                                catch(Throwable ignored) { }
                            } else if(downloadInfo.thumbnailId == null)
                            {
                                state2 = 5;
                            } else
                            {
                                state2 = 2;
                            }
                            // Progress, byte count and local path are cleared, so later checks
                            // without verify report false until a new download completes.
                            MediaServerDownloader.FileInfo reset = downloadInfo;
                            reset.progressPercent = 0;
                            reset.bytesDownloaded = 0L;
                            reset.localPath = null;
                            try
                            {
                                // For images the message's progress flag follows the account
                                // setting, where any non-zero value means true.
                                if(getMediaType() == 0 && ChatBubbleView.this.messageRef.get() != null)
                                {
                                    ((ChatMessageItem)ChatBubbleView.this.messageRef.get())
                                            .setShowDownloadProgress(Storage.getInstance().getInt("Account.ShowProgressForAutoDownloadedImagme") != 0);
                                }
                            }
                            catch(Throwable ignored) { }
                        }
                    }
                    return exists;
                }
                if(info != null && info.localPath != null)
                {
                    return true;
                }
            }
            return false;
        }

        public final boolean isPreviewOwner()
        {
            return preview.getOwner() == this;
        }

        public boolean isPreviewAnimating()
        {
            return preview.isAnimating();
        }

        /**
         * Loads the finished file into the preview according to type, with every failure
         * swallowed. It then always sets state 9, may move the row, schedules a redraw and
         * notifies the listener.
         */
        @Override
        public void onDownloadComplete(MediaServerDownloader.FileInfo info, byte[] data)
        {
            try
            {
                int type = getMediaType();
                if(type == 0)
                {
                    attachPreview();
                    preview.setOwner(this);
                    preview.loadFile(info.localPath, false);
                } else if(type == 7 && (info.localPath != null || info.staticUrl != null || info.animationUrl != null))
                {
                    String url = info.localPath;
                    if(url == null && info.animationUrl != null)
                    {
                        url = info.animationUrl;
                    } else if(url == null && info.staticUrl != null)
                    {
                        url = info.staticUrl;
                    }
                    attachPreview();
                    preview.setOwner(this);
                    if(url != null)
                    {
                        preview.loadFile(url, false);
                        if(preview.getBitmap() == ChatBubbleView.blankBitmap10)
                        {
                            showFileIcon();
                            ChatBubbleView.this.scheduleUpdate(true, this, 0);
                        }
                    }
                } else if(type == 1 && info.localPath != null && !preview.hasFrame(true))
                {
                    // Build a thumbnail from the first frame of the downloaded video
                    ParcelFileDescriptor descriptor;
                    // Content URIs are opened as given; other paths are first expanded through
                    // Storage.getFullPath and then parsed as a Uri.
                    if(info.localPath.startsWith("content://"))
                    {
                        descriptor = TrillianApplication.getAppContext().getContentResolver()
                                .openFileDescriptor(Uri.parse(info.localPath), "r");
                    } else
                    {
                        descriptor = TrillianApplication.getAppContext().getContentResolver()
                                .openFileDescriptor(Uri.parse(Storage.getInstance().getFullPath(info.localPath)), "r");
                    }
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    byte[] thumbnailData = null;
                    Bitmap frame = null;
                    try
                    {
                        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                        retriever.setDataSource(fileDescriptor);
                        // Takes the sync frame closest to time 0. A null descriptor or a failing
                        // data source leaves frame null and is caught here.
                        frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                    catch(Throwable ignored) { }
                    // Release and close each have their own try, so a failure in one still lets
                    // the other run.
                    try
                    {
                        retriever.release();
                    }
                    catch(Throwable ignored) { }
                    try
                    {
                        descriptor.close();
                    }
                    catch(Throwable ignored) { }
                    Bitmap scaled;
                    try
                    {
                        // Scaled so neither side exceeds the API's maximum video thumbnail size;
                        // if scaling throws, the unscaled frame is used.
                        scaled = StringUtils.scaleBitmap(frame, TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(),
                                TrillianAPI.GetInstance().GetMaxFileThumbnailVideoWidthHeight(), false, null);
                    }
                    catch(Throwable ignored)
                    {
                        scaled = frame;
                    }
                    try
                    {
                        thumbnailData = StringUtils.compressBitmap(scaled, StringUtils.compressFormat);
                    }
                    catch(Throwable ignored) { }
                    try
                    {
                        // The scaled bitmap is recycled once compressed. The frame is recycled
                        // separately only when it is a different object, so one bitmap is never
                        // recycled twice.
                        scaled.recycle();
                    }
                    catch(Throwable ignored) { }
                    if(scaled != frame)
                    {
                        try
                        {
                            frame.recycle();
                        }
                        catch(Throwable ignored) { }
                    }
                    // The preview is attached only when compression produced bytes; otherwise the
                    // item keeps its current image.
                    if(thumbnailData != null)
                    {
                        attachPreview();
                        preview.setOwner(this);
                        preview.loadBytes(thumbnailData, 0, thumbnailData.length);
                    }
                }
            }
            catch(Throwable ignored) { }
            // Set even when loading failed above, since the exceptions were swallowed.
            state2 = 9;
            final int finalType = getMediaType();
            if(finalType == 3)
            {
                refreshThumbnail();
            }
            new Runnable() {
                @Override
                public void run()
                {
                    // Only audio rows or rows owning the preview, and only when the cursor holds
                    // at least two items, are moved. The moved row is index 1 when slot 0 holds a
                    // MediaItem, otherwise index 0.
                    if(finalType != 3 && finalType != 6 && (finalType == 2 || isPreviewOwner()) && ChatBubbleView.this.getCursor().size() >= 2)
                    {
                        ChatBubbleView.this.getCursor().moveItem(ChatBubbleView.this.getCursor().size() > 0
                                && ChatBubbleView.this.getCursor().get(0) instanceof MediaItem ? 1 : 0, -1);
                    }
                    ChatBubbleView.this.scheduleUpdate(true, MediaItem.this, 2);
                    // The listener hears onMediaLoaded only after the redraw has been scheduled,
                    // through a posted task.
                    ActivityQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if(ChatBubbleView.this.mediaListener != null)
                                {
                                    ChatBubbleView.this.mediaListener.onMediaLoaded(MediaItem.this);
                                }
                            }
                            catch(Throwable ignored) { }
                        }
                    });
                }
            }.run();
        }
    }
}
