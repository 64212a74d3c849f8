/*
 * Draws and controls the media parts of a chat message. Static paints, bitmaps and colours are
 * shared by every bubble, and so is a single slot for the playing item: activeList, audioSource,
 * videoView, mediaPlayer and activeState. MediaItem works out a media item's size from its URL or
 * cached metadata. It decides whether to download again or show a cached thumbnail, and it
 * measures and draws the badge with duration, size or progress text. startPlayback releases any
 * other player before it claims the shared slot. The surface and state callbacks then act only
 * while this view still owns that slot.
 */
package com.belravo.trillian.android;

import D0.E_2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ChatBubbleView extends ItemListLayout
{
  /**
   * Static, so one slot serves every ChatBubbleView; startPlayback releases whatever is here
   * before claiming playback.
   */
  private static MediaPlayer mediaPlayer2;
  private static K0.w_2 audioSource;
  private static TextureView videoView;
  /**
   * The bubble whose item owns playback; pausePlayback and the surface callback act only when this
   * equals the calling view.
   */
  private static ChatBubbleView activeList;
  private static Bitmap frameBitmap;

  private static Paint fillPaint = new Paint();
  private static Paint strokePaint = new Paint();
  /**
   * Shared by all bubbles, so drawDurationBadge resets path effect, colour, style and width before
   * each use instead of relying on the last state.
   */
  private static Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  private static Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

  /**
   * Read from application resources when the class initialises, so the application instance must
   * already exist by then.
   */
  private static int accentColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.ACCENT);
  private static int highlightColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.HIGHLIGHT);
  private static int defaultColor = ChatBubbleView.accentColor;

  /**
   * Half of the smaller screen side, e.g. 1080x1920 gives 540, and handleSize then becomes
   * (int)(540 * 0.7) = 378.
   */
  private static int halfScreenSize =
    (int)(Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 0.5);
  private static int handleSize = (int)(ChatBubbleView.halfScreenSize * 0.7);

  private static Bitmap avatarBitmap =
    ((BitmapDrawable)TrillianApplication.getInstance().getResources().getDrawable(ResourceIds.AVATAR)).getBitmap();

  /**
   * Compared by identity in hasCachedBitmap, so a load that returns this bitmap counts as not
   * cached.
   */
  private static Bitmap placeholderBitmap =
    ((BitmapDrawable)TrillianApplication.getInstance().getResources().getDrawable(ResourceIds.PLACEHOLDER)).getBitmap();

  /**
   * Like placeholderBitmap, treated by hasCachedBitmap as meaning no real image.
   */
  private static Bitmap blankBitmap10 =
    StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

  private static Bitmap blankBitmap5 =
    StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);

  private static Rect bounds2;
  private static Rect bounds3;

  private static StyledTextPaint previewSecond;
  private static StyledTextPaint bodyStyle;
  private static StyledTextPaint firstPaint;
  private static StyledTextPaint activeMedia;
  /**
   * The dark and light pairs are chosen by theme in drawDurationBadge; the Video variants apply
   * when columnIndex is 2 or 6.
   */
  private static int darkImageColor;
  private static int darkVideoColor;
  private static int lightImageColor;
  private static int lightVideoColor;
  private static int cachedWidth;
  private static int cachedHeight;
  private static StyledTextPaint defaultStyle;

  private static Paint antialiasPaint;
  private static PorterDuffXfermode srcInXfermode;
  private static PorterDuffXfermode clearMode;
  private static Vector pendingAnimations;

  private static Rect clipRect;
  private static MediaPlayer mediaPlayer;
  /**
   * The item tied to mediaPlayer; releaseSharedPlayer zeroes its progress fields and redraws it
   * before clearing both.
   */
  private static MediaItem activeState;

  // Set once the video surface has delivered a frame.
  private static boolean hasFocus;
  /**
   * drawDurationBadge draws only when this is 0 or 2; for other values it just measures.
   */
  private static int activeOwner;
  private static int margin;
  private static Rect defaultRect;

  private MediaItemListener listener;
  private StyledTextPaint activeIcon;
  /**
   * Holds the ChatMessageItem used to reach the chat root view; startPlayback casts get() to that
   * type.
   */
  private WeakReference viewRef;
  private int minWidth;
  private String baseUrl;
  StyledTextPaint currentAnimation;
  public final int maxWidth;
  private LineMetricsTracker animState;

  // The text segments.
  private Vector segments;

  private boolean cancelled;
  private boolean animating2;
  private boolean dirty;
  private boolean animating3;
  /**
   * alpha2, startTime and endTime are the default percent, bytes done and total size for the badge
   * when no download is shown.
   */
  private int alpha2;
  private long startTime;
  private long endTime;
  private boolean active;
  private long lastTouchTime;
  private int minWidth2;
  /**
   * Values 2 and 6 switch the badge to the video colour and text style.
   */
  private int columnIndex;
  /**
   * When non-zero, used as the badge text colour in every theme branch.
   */
  private int column;
  private float[] charWidths;
  /**
   * Together with twice margin it gives the badge row height.
   */
  private int caretPosition;
  private boolean autoplay;
  private int itemCount;
  private DisplayFlags flags2;
  /**
   * Reused as key/value pairs for getFormattedString, so it needs at least four slots.
   */
  private String[] labels;

  /**
   * Holds matrices for the animated icon: drawDurationBadge saves the canvas matrix in matrixC,
   * draws through drawMatrix, then restores matrixC.
   */
  class AnimationState
  {
    Matrix baseMatrix;
    Matrix drawMatrix;
    Matrix matrixC;
    MatrixSpinnerAnimation animation;
    Transformation transformation;

    AnimationState()
    {
      baseMatrix = new Matrix();
      drawMatrix = new Matrix();
      matrixC = new Matrix();
      animation = null;
      transformation = new Transformation();
    }
  }

  /**
   * Filled in by applyDisplayFlags just before each badge layout; the badge text and the icon
   * number depend on it.
   */
  class DisplayFlags
  {
    boolean hasCaption = false;
    boolean hasThumb = false;
    boolean isBubble = false;
    boolean hasFailed = false;
    boolean isExpanded = false;
    boolean isComplete = false;
    boolean isCancelled = false;
    boolean isError = false;
    boolean isHidden = false;
    boolean isFinished = false;
  }

  public static class ByteChunk
  {
    public byte[] data;
    public int length;
  }

  // Media (image, gif, audio or video) shown inside a chat message: tracks its thumbnail,
  // download progress and playback, and draws the duration/size badge.
  protected class MediaItem extends ItemListLayout.Item implements MediaServerDownloader.MediaCallback
  {
    /**
     * May be null; requestMediaLoad creates it for media-server URLs, and every reader checks for
     * null first.
     */
    MediaServerDownloader.MediaObject downloadInfo;
    AvatarImageHolder imageHolder;
    MediaServerDownloader downloader;
    Rect bounds;
    Rect innerBounds;
    RectF badgeRect;
    RectF fillRect;
    boolean canRestart;
    boolean isSelected;
    ImageItem controls;
    float progress;
    int lastPosition;
    long lastTickMs;
    Path clipPath;
    Paint arcPaint;
    /**
     * Load state that beginLoad reads: 0 and 2 go to the cached-bitmap check, 9 allows a new
     * download, and 5 or 2 are set when one starts.
     */
    int state2;
    /**
     * The item's source URL as given; used when downloadInfo is absent or has no URL.
     */
    String rowKey;
    StyledTextPaint primaryMedia;
    StyledTextPaint secondaryMedia;
    StyledTextPaint fallbackTarget;
    String alternateUrl;

    protected MediaItem()
    {
      super();
      imageHolder = new AvatarImageHolder();
      downloader = TrillianAPI.GetInstance().GetMediaServerDownloader();
      bounds = new Rect();
      innerBounds = new Rect();
      badgeRect = new RectF();
      fillRect = new RectF();
      canRestart = true;
      isSelected = false;
      controls = new ImageItem(null, true);
      progress = 0.0f;
      lastPosition = 0;
      lastTickMs = 0L;
      clipPath = new Path();
      arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      state2 = 0;
    }

    /**
     * Lays out and draws the badge row: the status icon on the left, a line, and a rounded label
     * on the right. clipBounds, if given, is set to the row size (availWidth by rowHeight). A null
     * canvas turns the call into measurement only. draw picks icon 7 over 6 when no flag matches.
     */
    private final void drawDurationBadge(Canvas canvas, Rect clipBounds, int iconPaintBegin, boolean draw)
    {
      if (clipBounds != null)
        clipBounds.setEmpty();

      StyledTextPaint text2;
      int stroke;

      if (ThemeResources2.getInstance().isDarkTheme())
      {
        if (ChatBubbleView.this.columnIndex != 2 && ChatBubbleView.this.columnIndex != 6)
        {
          stroke = ChatBubbleView.darkImageColor;
          text2 = ChatBubbleView.previewSecond;
        }
        else
        {
          stroke = ChatBubbleView.darkVideoColor;
          text2 = ChatBubbleView.bodyStyle;
          text2.setColor(ThemeResources2.getInstance().getAccentColor());
        }
      }
      else if (ChatBubbleView.this.columnIndex != 2 && ChatBubbleView.this.columnIndex != 6)
      {
        stroke = ChatBubbleView.lightImageColor;
        text2 = ChatBubbleView.firstPaint;

        // In the light, non-video case, a set primary style replaces the stroke colour with its
        // own.
        Paint primary = primaryMedia;

        if (primary != null)
        {
          stroke = primary.getColor();

          if (ChatBubbleView.this.column != 0)
            text2.setColor(ChatBubbleView.this.column);
        }
      }
      else
      {
        stroke = ChatBubbleView.lightVideoColor;
        text2 = ChatBubbleView.activeMedia;
        text2.setColor(ThemeResources2.getInstance().getAccentColor());
      }

      // Applied after the branches, so a non-zero column overrides every text colour chosen above,
      // the accent colour included.
      if (ChatBubbleView.this.column != 0)
        text2.setColor(ChatBubbleView.this.column);

      // The flags must be refreshed before use, because all the text and icon choices below read
      // them.
      ChatBubbleView.this.applyDisplayFlags(ChatBubbleView.this.flags2, this);

      DisplayFlags flags = ChatBubbleView.this.flags2;

      long duration = downloadInfo == null ? 0L : downloadInfo.mediaDuration;

      // Durations of 3600000 ms or more use an hour field. The value is clamped to at least 1000
      // ms, so 0 shows one second, and 75000 ms shows "01:15".
      String leftText = DateFormat.format(duration >= 3600000L ? "hh:mm:ss" : "mm:ss", Math.max(duration, 1000L)).toString();

      // A missing or negative duration shows dashes; for downloadInfo with a negative duration, a
      // known file size replaces them below.
      if (downloadInfo == null || downloadInfo.mediaDuration < 0L)
        leftText = "--:--";

      int progressPercent = ChatBubbleView.this.alpha2;
      long progress_bytes = ChatBubbleView.this.startTime;
      long file_size = ChatBubbleView.this.endTime;

      if (downloadInfo != null)
      {
        if (downloadInfo.mediaDuration < 0L)
        {
          long size = downloadInfo.fileSize;

          if (size >= 0L)
          {
            try
            {
              // A failure to format the size keeps the dashes.
              leftText = StringUtils.formatSize(size);
            }
            catch (Throwable error)
            {
            }
          }
        }

        // While bubble, failed or expanded is set, live download figures replace the view-level
        // defaults.
        if (flags.isBubble ||
            flags.hasFailed ||
            flags.isExpanded)
        {
          progressPercent = downloadInfo.downloadProgress;
          progress_bytes = downloadInfo.downloadProgressBytes;
          file_size = downloadInfo.fileSize;
        }

        // Progress text is shown for caption or failed states only once the total size is
        // positive, and always for expanded, cancelled, error or hidden.
        if ((flags.hasCaption ||
             flags.hasFailed) && file_size > 0L ||
            flags.isExpanded ||
            flags.isCancelled ||
            flags.isError ||
            flags.isHidden)
        {
          int id = ResourceIds4.PROGRESS_TEXT;

          // Error or failed uses a string chosen by server protocol version (12 or later versus
          // earlier); expanded or hidden uses the alternate string; everything else keeps
          // PROGRESS_TEXT.
          if (!flags.isError && !flags.hasFailed)
          {
            if (flags.isExpanded || flags.isHidden)
              id = ResourceIds4.PROGRESS_TEXT_ALT;
          }
          else
          {
            id = TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 ?
              ResourceIds4.PROGRESS_TEXT_V12 : ResourceIds4.PROGRESS_TEXT_LEGACY;
          }

          // Keys and values alternate: progress_size is the bytes done and size is the total, both
          // formatted.
          ChatBubbleView.this.labels[0] = "progress_size";
          ChatBubbleView.this.labels[1] = StringUtils.formatSize(progress_bytes);
          ChatBubbleView.this.labels[2] = "size";
          ChatBubbleView.this.labels[3] = StringUtils.formatSize(file_size);

          leftText = ThemeResources2.getInstance().getFormattedString(id, ChatBubbleView.this.labels);
        }
      }

      // The text is measured into the item's bounds rect, which is reused on every call.
      text2.getTextBounds(leftText, 0, leftText.length(), bounds);

      float extraX = ThemeResources2.getInstance().dpToPx(10.0f);
      float extraY = ThemeResources2.getInstance().dpToPx(5.0f);

      // Adds 10 dp on each side horizontally and 5 dp vertically; at density 2 a 60 px wide text
      // gives 60 + 40 = 100 px.
      float width = bounds.right - bounds.left + extraX * 2.0f;
      float height = bounds.bottom - bounds.top + extraY * 2.0f;

      int rowHeight = ChatBubbleView.this.caretPosition + ChatBubbleView.margin * 2;

      // Takes the larger of the view width minus bounds3's horizontal insets and 10 dp, and the
      // minimum the row needs: two row heights, the badge and the insets. With rowHeight 48, a
      // badge of 100 and insets of 20, the floor is 216.
      int availWidth = Math.max(ChatBubbleView.this.getWidth() - (ChatBubbleView.bounds3.left + ChatBubbleView.bounds3.right) - (int)ThemeResources2.getInstance().dpToPx(10.0f),
                                rowHeight * 2 + (int)width + (ChatBubbleView.bounds3.left + ChatBubbleView.bounds3.right));

      if (clipBounds != null)
        clipBounds.set(0, 0, availWidth, rowHeight);

      if (canvas != null)
      {
        ChatBubbleView.iconPaint.setPathEffect(null);
        ChatBubbleView.iconPaint.setColor(stroke);
        ChatBubbleView.iconPaint.setStyle(Paint.Style.STROKE);
        ChatBubbleView.iconPaint.setStrokeWidth(ThemeResources2.getInstance().dpToPx(3.0f));

        // inset is iconSize - iconSize, which is 0, so iconOffset is 0 and centerY equals half the
        // row height, e.g. 24 for a 48 px row.
        float iconSize = rowHeight;
        float inset = iconSize - iconSize;
        float iconOffset = inset / 2.0f;
        float halfIcon = iconSize / 2.0f;
        float centerY = halfIcon + iconOffset;

        if (ChatBubbleView.activeOwner == 0 || ChatBubbleView.activeOwner == 2)
        {
          int value;

          // Icon numbers: thumb 0, failed or error 5, caption 1, cancelled 3, hidden 4, expanded
          // 2; -1 means no flag matched.
          if (flags.hasThumb)
          {
            value = 0;
          }
          else if (!flags.hasFailed && !flags.isError)
          {
            if (flags.hasCaption)
              value = 1;
            else if (flags.isCancelled)
              value = 3;
            else if (flags.isHidden)
              value = 4;
            else if (flags.isExpanded)
              value = 2;
            else
              value = -1;
          }
          else
          {
            value = 5;
          }

          // The no-match case becomes 7 when draw is set and 6 otherwise, so value is never -1
          // after this.
          if (value == -1)
          {
            if (draw)
              value = 7;
            else
              value = 6;
          }

          int color = ChatBubbleView.this.resolveTint(stroke);

          ChatBubbleView.iconPaint.setPathEffect(null);

          if (value == -1)
            ChatBubbleView.iconPaint.setColor(stroke);
          else
            ChatBubbleView.iconPaint.setColor(color);

          Paint.Style style = Paint.Style.FILL_AND_STROKE;

          ChatBubbleView.iconPaint.setStyle(style);
          ChatBubbleView.iconPaint.setStrokeCap(Paint.Cap.SQUARE);
          ChatBubbleView.iconPaint.setStrokeWidth(ThemeResources2.getInstance().dpToPx(3.0f));

          // The line starts one stroke width past the icon's right edge, which is iconSize with a
          // zero offset, and runs at centerY to availWidth.
          float lineStart = centerY + halfIcon + ChatBubbleView.iconPaint.getStrokeWidth();
          float right = availWidth;

          canvas.drawLine(lineStart, centerY, right, centerY, ChatBubbleView.iconPaint);

          // The thumb icon is animated: the current canvas matrix is copied to matrixC and
          // concatenated after the offset into drawMatrix. matrixC is restored afterwards so later
          // drawing is not transformed.
          if (value == 0)
          {
            AnimationState anim = ChatBubbleView.this.getAnimationState(true, (int)iconSize, this);

            canvas.getMatrix(anim.matrixC);

            anim.drawMatrix.postTranslate(iconOffset, iconOffset);
            anim.drawMatrix.postConcat(anim.matrixC);

            canvas.setMatrix(anim.drawMatrix);

            ChatBubbleView.this.drawIcon(canvas, value, iconSize, progressPercent, stroke);

            canvas.setMatrix(anim.matrixC);
          }
          else
          {
            // The call is still made with false for the other icons, then the offset translation
            // is undone after drawing.
            ChatBubbleView.this.getAnimationState(false, (int)iconSize, this);

            canvas.translate(iconOffset, iconOffset);
            ChatBubbleView.this.drawIcon(canvas, value, iconSize, progressPercent, stroke);

            float back = -inset / 2.0f;
            canvas.translate(back, back);
          }

          // Rounded badge holding the duration or progress text.
          ChatBubbleView.iconPaint.setPathEffect(null);
          ChatBubbleView.iconPaint.setColor(stroke);
          ChatBubbleView.iconPaint.setStyle(style);
          ChatBubbleView.iconPaint.setStrokeWidth(ThemeResources2.getInstance().dpToPx(3.0f));

          // The badge sits flush with availWidth, centred on centerY; a radius of half its height
          // makes the ends fully round.
          float left = right - width;
          float corner_radius = height / 2.0f;
          float top = centerY - corner_radius;

          badgeRect.set(left, top, right, centerY + corner_radius);

          canvas.drawRoundRect(badgeRect, corner_radius, corner_radius, ChatBubbleView.iconPaint);

          if (leftText.length() > 0)
          {
            // The baseline sits extraY below the badge top plus the text size minus the descent,
            // keeping the text inside the top padding.
            canvas.drawText(leftText, left + extraX, top + extraY + text2.getTextSizePx() - text2.descent(), text2);
          }
        }
      }
    }

    /**
     * Checks the source in use: the file-backed controls when it has a file source, otherwise the
     * generated thumbnail. The bitmap must be loadable and not the placeholder or the blank image.
     */
    private boolean hasCachedBitmap()
    {
      if (controls.getFileSource() != null)
      {
        Bitmap b = controls.loadBitmap();

        if (controls.shouldFetch(false) && b != ChatBubbleView.placeholderBitmap && b != ChatBubbleView.blankBitmap10)
          return true;
      }
      else
      {
        Bitmap bmp = createThumbnail();

        if (imageHolder.hasLocalSource(false) && bmp != ChatBubbleView.placeholderBitmap && bmp != ChatBubbleView.blankBitmap10)
          return true;
      }

      return false;
    }

    /**
     * Only media-server URLs get a downloadInfo here. There the parsed id goes into mimeType, and
     * type 0 is dismissed even when no size was found, while type 1 needs one. Other URLs proceed
     * only for type 7 with known dimensions. Local paths (excluding "/gif " commands), file: and
     * content: URIs are then prepared as sources.
     */
    private void requestMediaLoad()
    {
      String url3 = rowKey;
      int type = getMediaType();

      if (!MediaServerDownloader.isOwnMediaServerUrl(url3) &&
          !MediaServerDownloader.isAstraMediaUrl(url3, "ASTRA"))
      {
        if (type == 7 && resolveDimensions())
        {
          tryDismiss();
          controls.setParentState(this);
        }
      }
      else
      {
        String id = MediaServerDownloader.parseMediaId(url3);

        if (id != null && id.length() > 0)
        {
          if (downloadInfo == null)
          {
            MediaServerDownloader.MediaObject info = new MediaServerDownloader.MediaObject();
            downloadInfo = info;
            info.objectUrl = url3;
            info.mimeType = id;
          }

          int currentType = getMediaType();

          if (currentType == 0)
          {
            resolveDimensions();
            tryDismiss();

            controls.setParentState(this);
          }
          else if (currentType == 1 && resolveDimensions())
          {
            tryDismiss();
            controls.setParentState(this);
          }
        }
      }

      if (url3 != null &&
          (url3.startsWith("/") && !url3.startsWith("/gif ") ||
           url3.startsWith("file:/") ||
           url3.startsWith("content:/")))
      {
        prepareSource(alternateUrl, url3, null);
      }
    }

    /**
     * A local thumbnail wider or taller than 10 px is kept. Otherwise the holder shows a file icon
     * for the cached local file, or for the file name. Any failure, a null downloadInfo included,
     * ends in the catch with nothing changed.
     */
    private void applyThumbnailUrl()
    {
      try
      {
        if (downloadInfo.localThumbnailUrl != null)
        {
          Rect bounds4 = new Rect();

          StringUtils.readImageBounds(StringUtils.openFile(MediaFileCache.getInstance().resolveFilePath(downloadInfo.localThumbnailUrl)),
                                      bounds4);

          // The thumbnail has valid bounds
          if (bounds4.right > 10 || bounds4.bottom > 10)
          {
            return;
          }
        }

        AvatarImageHolder holder = imageHolder;
        MediaServerDownloader.MediaObject info = downloadInfo;

        holder.setUrl(MediaServerDownloader.getFileIconUrl(info.localUrl != null ? MediaFileCache.getInstance().toCacheUri(downloadInfo.localUrl) : info.fileName), false, false);
      }
      catch (Throwable error)
      {
      }
    }

    /**
     * Sets controls.x and y from the first source that gives a size. The rect parsed from the
     * object URL comes first, needing positive width and height and using its right and bottom.
     * Next, for type 7 only, come the cached object's big or tiny gif sizes as useTenorBigGif
     * selects. Returns false when none applies.
     */
    private boolean resolveDimensions()
    {
      String url = rowKey;

      if (downloadInfo != null)
        url = downloadInfo.objectUrl;

      Rect rect = MediaServerDownloader.parseMediaRect(url);

      if (rect != null && rect.width() > 0 && rect.height() > 0)
      {
        controls.x = rect.right;
        controls.y = rect.bottom;

        return true;
      }

      if (getMediaType() == 7)
      {
        MediaServerDownloader.MediaObject info = downloadInfo;

        if (info == null && url != null)
          info = MediaServerDownloader.getCachedMediaObject(url);

        if (info != null)
        {
          if (info.useTenorBigGif != 0)
          {
            if (info.tenorBigGifWidth > 0 && info.tenorBigGifHeight > 0)
            {
              controls.x = info.tenorBigGifWidth;
              controls.y = info.tenorBigGifHeight;

              return true;
            }
          }
          else if (info.tenorTinyGifWidth > 0 && info.tenorTinyGifHeight > 0)
          {
            controls.x = info.tenorTinyGifWidth;
            controls.y = info.tenorTinyGifHeight;

            return true;
          }
        }
      }

      return false;
    }

    /**
     * Stop and release sit in separate try blocks so release still runs when stop throws. The
     * owning item is reset and redrawn before the static references are cleared.
     */
    private final void releaseSharedPlayer()
    {
      try
      {
        if (ChatBubbleView.mediaPlayer != null)
        {
          try
          {
            ChatBubbleView.mediaPlayer.stop();
          }
          catch (Throwable error)
          {
          }

          try
          {
            ChatBubbleView.mediaPlayer.release();
          }
          catch (Throwable error)
          {
          }

          ChatBubbleView.activeState.progress = 0.0f;
          ChatBubbleView.activeState.lastTickMs = 0L;
          ChatBubbleView.activeState.lastPosition = 0;

          ChatBubbleView.this.scheduleUpdate(false, ChatBubbleView.activeState, 2);

          ChatBubbleView.mediaPlayer = null;
          ChatBubbleView.activeState = null;
        }
      }
      catch (Throwable error)
      {
      }
    }

    public void setStyles(StyledTextPaint primary, StyledTextPaint secondary, StyledTextPaint fallback)
    {
      // Compared by identity; the timer is reset only when at least one of the three styles
      // changes.
      if (primaryMedia == primary && secondaryMedia == secondary && fallbackTarget == fallback)
        return;

      primaryMedia = primary;
      secondaryMedia = secondary;
      fallbackTarget = fallback;

      resetTimer();
    }

    @Override
    protected void prepare()
    {
      imageHolder.releaseResources();
      downloader.cancelAllRequests();
      controls.prepare();
    }

    @Override
    protected void resizeTo(int width)
    {
      controls.resizeTo(width);
    }

    @Override
    public void onRemove()
    {
      getAdvance();
    }

    // Toggles pause/play for the item that currently owns the shared player.
    public boolean pausePlayback()
    {
      // Only type 1 media can pause, and only while this view owns playback. pause() is called
      // when playing, otherwise e(); a redraw is scheduled even if that throws.
      if (getMediaType() != 1)
        return false;

      if (ChatBubbleView.activeList != ChatBubbleView.this)
        return false;

      try
      {
        if (ChatBubbleView.audioSource != null)
        {
          if (ChatBubbleView.audioSource.isPlaying())
            ChatBubbleView.audioSource.pause();
          else
            ChatBubbleView.audioSource.e();
        }
      }
      catch (Throwable eek)
      {
      }

      ChatBubbleView.this.scheduleUpdate(false, this, 2);
      return true;
    }

    /**
     * Refuses non-type-1 media, a view that already owns playback, or a failed requestDownload. It
     * then releases existing players and claims ownership only when the chat root view and its
     * context exist. Once ownership is claimed it returns true, even if setup fails, because the
     * catch clears all shared state.
     */
    public boolean startPlayback()
    {
      if (getMediaType() != 1)
        return false;

      if (ChatBubbleView.activeList == ChatBubbleView.this)
        return false;

      if (!requestDownload(true))
        return false;

      if (ChatBubbleView.mediaPlayer2 != null || ChatBubbleView.audioSource != null)
      {
        releasePlayers();
        ChatBubbleView.this.scheduleUpdate(false, this, 2);
      }

      releaseSharedPlayer();

      if (((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow().getChatLayout().getChatRootView() != null &&
          ((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow().getChatLayout().getChatRootView().getContext() != null)
      {
        ChatBubbleView.activeList = ChatBubbleView.this;

        try
        {
          E_2 mediaSource = E_2.d(Uri.parse(getSourcePath()));

          ChatBubbleView.audioSource = new K0.w_2.b_2(TrillianApplication.getInstance()).e();
          ChatBubbleView.audioSource.k(mediaSource);

          // On state 1 with a non-null b(), playback is released and the source path is shared as
          // text. On state 4 it is released, redrawn, and the view listener is told about the item
          // later on the activity queue.
          ChatBubbleView.audioSource.w(new D0.a0_2.d_2()
            {
              @Override
              public void X(int state)
              {
                D0.a0_2.d_2.super.X(state);

                if (state == 1)
                {
                  try
                  {
                    if (ChatBubbleView.audioSource.b() != null)
                    {
                      MediaItem.this.releasePlayers();

                      String url = MediaItem.this.getSourcePath();

                      StringUtils.shareText(MessageWindowsActivity.getInstance().getActivity(), url);
                      return;
                    }
                  }
                  catch (Throwable error)
                  {
                  }
                }
                else if (state == 4)
                {
                  MediaItem.this.releasePlayers();
                  ChatBubbleView.this.scheduleUpdate(false, MediaItem.this, 2);

                  ActivityQueue.getInstance().post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        try
                        {
                          if (ChatBubbleView.this.listener != null)
                            ChatBubbleView.this.listener.onItemSelected(MediaItem.this);
                        }
                        catch (Throwable error)
                        {
                        }
                      }
                    });
                }
              }
            });

          int cx = getAdvance();
          int cy = getLength();

          // The view is sized to the item's advance and length and left VISIBLE, with alpha 1e-6
          // so it draws almost nothing.
          ChatBubbleView.videoView = new TextureView(((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow().getChatLayout().getChatRootView().getContext());
          ChatBubbleView.videoView.setVisibility(View.VISIBLE);
          ChatBubbleView.videoView.setAlpha(1e-06f);

          ChatBubbleView.videoView.setLayoutParams(new FrameLayout.LayoutParams(cx, cy));

          // Added to the ancestor six parents above the chat root view, cast to FrameLayout; if
          // that cast fails, the outer catch resets playback state.
          if (ChatBubbleView.this.viewRef.get() != null &&
              ((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow() != null &&
              ((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow().getChatLayout().getChatRootView() != null)
          {
            ((FrameLayout)((ChatMessageItem)ChatBubbleView.this.viewRef.get()).getChatWindow().getChatLayout().getChatRootView().getParent().getParent().getParent()
              .getParent().getParent().getParent()).addView(ChatBubbleView.videoView);
          }

          ChatBubbleView.videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
            {
              @Override
              public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
              {
                // A later startPlayback on another view changes activeList, so a stale surface
                // callback attaches nothing.
                if (ChatBubbleView.activeList == ChatBubbleView.this)
                {
                  try
                  {
                    ChatBubbleView.audioSource.g(new Surface(surface));
                    ChatBubbleView.audioSource.c();
                    ChatBubbleView.audioSource.e();
                    return;
                  }
                  catch (Throwable error)
                  {
                    try
                    {
                      MediaItem.this.releasePlayers();
                      return;
                    }
                    catch (Throwable abc)
                    {
                      return;
                    }
                  }
                }
              }

              @Override
              public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
              {
                try
                {
                  MediaItem.this.releasePlayers();
                }
                catch (Throwable abc)
                {
                }

                return true;
              }

              @Override
              public void onSurfaceTextureUpdated(SurfaceTexture surface)
              {
                // Each new frame marks the surface as live and redraws the item, so the bubble
                // repaints once per video frame.
                ChatBubbleView.hasFocus = true;
                ChatBubbleView.this.scheduleUpdate(false, MediaItem.this, 2);
              }

              @Override
              public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
              {
              }
            });

          ChatBubbleView.this.scheduleUpdate(false, this, 2);
        }
        catch (Throwable error)
        {
          // Any setup failure releases what was made and clears every shared playback field, so no
          // view is left owning a half-built player.
          try
          {
            releasePlayers();
          }
          catch (Throwable abc)
          {
          }

          ChatBubbleView.mediaPlayer2 = null;
          ChatBubbleView.audioSource = null;
          ChatBubbleView.activeList = null;
          ChatBubbleView.videoView = null;
          ChatBubbleView.hasFocus = false;
        }

        return true;
      }

      return false;
    }

    /**
     * Marks the item visible and selected. States 0 and 2 fall back to the cached-bitmap check.
     * Other states act only for http(s) URLs in state 9 with a known local file. A download
     * restarts when the cache no longer has that file, or when an unpaused download's size differs
     * from the file on disk.
     */
    public final void beginLoad()
    {
      isSelected = true;
      controls.markVisible();

      int state = state2;

      if (state != 0 && state != 2)
      {
        String url = rowKey;

        if (url != null && (url.startsWith("http://") || rowKey.startsWith("https://")) && state2 == 9)
        {
          if (downloadInfo != null && downloadInfo.localUrl != null)
          {
            boolean auto_download = MediaFileCache.getInstance().touchFile(downloadInfo.localUrl, true) == null;

            try
            {
              if (!downloadInfo.downloadPaused)
              {
                long size = downloadInfo.fileSize;

                // For example, an expected fileSize of 2048 against 1024 bytes on disk forces the
                // download again.
                if (size > 0L && size != StringUtils.getFileSize(MediaFileCache.getInstance().resolveFilePath(downloadInfo.localUrl)))
                  auto_download = true;
              }
            }
            catch (Throwable error)
            {
            }

            if (auto_download)
            {
              boolean download = false;

              try
              {
                // If there is a thumbnail url, check to see if it's valid.
                //
                if (downloadInfo.localThumbnailUrl != null &&
                    StringUtils.isValidImage(MediaFileCache.getInstance().resolveFilePath(downloadInfo.localThumbnailUrl)))
                {
                  try
                  {
                    state2 = 5;

                    if (controls.getFileSource() != null)
                      controls.loadFromPath(MediaFileCache.getInstance().resolveFilePath(downloadInfo.localThumbnailUrl), false);
                    else
                      imageHolder.setUrl(MediaFileCache.getInstance().resolveFilePath(downloadInfo.localThumbnailUrl), false, false);
                  }
                  catch (Throwable done)
                  {
                  }

                  download = true;
                }
              }
              catch (Throwable error)
              {
              }

              // Without a usable local thumbnail, the state is 5 when there is no thumbnail URL to
              // fetch and 2 when there is.
              if (!download)
              {
                if (downloadInfo.thumbnailUrl == null)
                  state2 = 5;
                else
                  state2 = 2;
              }

              // Progress and localUrl are cleared so the badge and resolveSourceUrl no longer
              // point at the stale file.
              downloadInfo.downloadProgress = 0;
              downloadInfo.downloadProgressBytes = 0L;
              downloadInfo.localUrl = null;

              try
              {
                // For type 0 media, an account option decides whether the message shows progress
                // for this download.
                if (getMediaType() == 0 && ChatBubbleView.this.viewRef.get() != null)
                {
                  int value = MediaFileCache.getInstance().getIntOption("Account.ShowProgressForAutoDownloadedImagme");

                  ((ChatMessageItem)ChatBubbleView.this.viewRef.get()).setShowProgress(value != 0);
                }
              }
              catch (Throwable error)
              {
              }

              // requestMediaLoad runs only after the state and download fields above are reset,
              // and the redraw follows it.
              requestMediaLoad();
              ChatBubbleView.this.scheduleUpdate(true, this, 2);
            }
          }
        }
      }
      else if (!hasCachedBitmap())
      {
        // advance(false) runs only when neither the controls' bitmap nor the generated thumbnail
        // is a real loaded image.
        advance(false);
      }
    }

    public final String getFileName()
    {
      if (downloadInfo == null)
        return null;

      return downloadInfo.fileName;
    }

    /**
     * Returns rowKey when there is no downloadInfo or localUrl. Values starting with "/" or a
     * file, content, http or https scheme are returned as they are. Anything else is a
     * cache-relative name, e.g. "abc.jpg", and goes through resolveFilePath.
     */
    public String resolveSourceUrl()
    {
      getMediaType();

      if (downloadInfo == null)
      {
        return rowKey;
      }

      String source = downloadInfo.localUrl;

      if (source == null)
      {
        return rowKey;
      }

      if (!source.startsWith("/") &&
          !downloadInfo.localUrl.startsWith("file:/") &&
          !downloadInfo.localUrl.startsWith("content:/") &&
          !downloadInfo.localUrl.startsWith("http:/") &&
          !downloadInfo.localUrl.startsWith("https:/"))
      {
        return MediaFileCache.getInstance().resolveFilePath(downloadInfo.localUrl);
      }

      return downloadInfo.localUrl;
    }
  }
}
