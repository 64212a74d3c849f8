/*
 * Lays out a chat message as a list of text and media items, shortens that list to a set number of
 * lines ending in "...", and draws media attachments as an icon next to a file name and a size or
 * progress line. fitToLines walks the items in layout order and hides or cuts them once the line
 * budget runs out. setWidth tells the items about the new width and then runs the fit again with
 * the stored paint and line count. Media items fill one view-wide DisplayFlags object through
 * updateDisplayFlags before they measure or draw. Paints, bitmaps and spinner animations are
 * static, so every instance shares them.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

public class ChatBubbleView extends ItemListLayout
{
	private static CacheHolder.ColorScheme	colorScheme;
	private static ChatBubbleView	activeList;			// The list that is currently displaying media items
	private static Bitmap			cacheBitmap;
	private static Canvas			cacheCanvas;
	private static Paint			fillPaint			= new Paint();
	private static Paint			strokePaint			= new Paint();
	private static Paint			bubblePaint			= new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private static Paint			iconPaint			= new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private static int				accentColor			= TrillianApplication.getContext().getResources().getColor(ColorIds.accent);
	private static int				highlightColor		= TrillianApplication.getContext().getResources().getColor(ColorIds.highlight);
	private static Bitmap			placeholderBitmap	= ((BitmapDrawable)TrillianApplication.getContext().getResources().getDrawable(ResourceIds.placeholderImage))
			.getBitmap();
	private static Bitmap			blankBitmap10		= StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	private static Bitmap			blankBitmap5		= StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
	private static Rect				clipBounds;
	private static StyledTextPaint	titleTextPaint;
	private static StyledTextPaint	bodyTextPaint;
	private static StyledTextPaint	detailTextPaint;
	private static int				darkIconColor;
	private static int				darkIconColorAlt;
	private static int				lightIconColor;
	private static int				lightIconColorAlt;
	private static int				bubbleMargin;
	private static int				bubblePadding;
	private static int				lightFrameColor;
	private static int				lightFrameShadowColor;
	private static Paint			maskPaint;
	private static PorterDuffXfermode maskXfermode;
	private static PorterDuffXfermode clearXfermode;
	private static PorterDuffXfermode overlayXfermode;
	/**
	 * Items registered by queueAnimation; the contains check keeps each item in the list at most
	 * once.
	 */
	private static Vector			pendingAnimations	= new Vector();
	private static Matrix			drawMatrix;
	private static MatrixSpinnerAnimation openAnimation = new MatrixSpinnerAnimation();
	private static Transformation	transformation		= new Transformation();
	private static SpinAnimation	spinAnimation		= new SpinAnimation();
	private static Transformation	closeTransformation	= new Transformation();
	private static Rect				textBounds			= new Rect();
	private static MediaItem		activeState;
	private static int				iconPadding;
	private static Rect				iconRect;
	/**
	 * fitPaint and fitLines keep the last fitToLines arguments so setWidth can fit again after a
	 * resize; fitLines stays 0 until the first fit.
	 */
	private StyledTextPaint			fitPaint;
	private WeakReference			viewRef;
	private int						status;
	private String					text;
	StyledTextPaint					paint;
	public int						maxWidth;
	private BubbleRows				rows;
	private Vector					segments;
	private boolean					active;
	private boolean					expanded;
	private boolean					selected;
	private boolean					highlighted;
	private int						progress;
	private long					progressBytes;
	private long					totalBytes;
	private boolean					animating;
	private long					startTime;
	private int						bubbleStyle;
	private int						borderWidth;
	private int						cornerRadius;
	private int						shadowSize;
	private int						iconSize;
	private boolean					dirty;
	private Rect					contentInsets		= new Rect();
	private int						fitLines;
	/**
	 * One object per view, overwritten for each media item by updateDisplayFlags; values are only
	 * valid straight after that call.
	 */
	private DisplayFlags			displayFlags		= new DisplayFlags();
	/**
	 * Reused as alternating key and value pairs for getFormattedString, so two placeholders fill
	 * four slots.
	 */
	private String[]				formatArgs			= new String[4];
	private boolean					cancelled;

	class AnimationState
	{
		Matrix					baseMatrix		= new Matrix();
		Matrix					drawMatrix		= new Matrix();
		Matrix					savedMatrix		= new Matrix();
		MatrixSpinnerAnimation	animation		= null;
		Transformation			transformation	= new Transformation();
	}

	class DisplayFlags
	{
		boolean downloading	= false;
		boolean pending		= false;
		boolean transferring	= false;
		boolean uploading	= false;
		boolean paused		= false;
		boolean ready		= false;
		boolean completed	= false;
		boolean sending		= false;
		boolean stopped		= false;
		boolean playing		= false;
	}

	public static class ByteChunk
	{
		public byte[]	data;
		public int		length;
	}

	// Shortens the items so that they fit into the given number of lines, ending with "..."
	public void fitToLines(StyledTextPaint paint, int maxLines)
	{
		// A maxLines of zero or less, or a width of zero or less, leaves the items as they are;
		// this is why setWidth may call in here with a null fitPaint before any fit.
		if (maxLines > 0) {
			int width = super.getWidth();
			if (width > 0) {
				fitLines = maxLines;
				fitPaint = paint;
				// The ellipsis width is reserved only on the last allowed line, where "..." may
				// have to be appended.
				int ellipsisWidth = paint.measureWidth("...");
				paint.measureWidth("a");
				int count = getItems().size();
				int step;
				int first;
				// Direction 1 walks from the last item back to the first; any other direction
				// walks forward. The loop condition stops at either end.
				if (getDirection() == 1) {
					first = count - 1;
					step = -1;
				} else {
					step = 1;
					first = 0;
				}
				int lineNumber = 1;
				int lineWidth = 0;
				int currentLine = 0;
				for (int index = first; index < count && index >= 0; index += step) {
					ItemListLayout.Item item = getItems().get(index);
					if (index == first) {
						currentLine = item.line;
					}
					if (item instanceof TextSegment) {
						TextSegment segment = (TextSegment) item;
						// Puts back the full text removed by an earlier fit, so each fit starts
						// from the original content.
						if (!StringUtils.stringsEqual(segment.displayText.toString(), segment.fullText.toString())) {
							segment.setText(segment.fullText.toString());
						}
					}
					// Unhides every visited item before measuring, which undoes hiding from a
					// previous fit.
					item.setHidden(false, 1);
					int newWidth = item.getWidth() + lineWidth;
					// An item fits when the running width stays within the limit and it sits on
					// the same layout line. Example: width 200, ellipsis 12, last line, lineWidth
					// 150, item 40 gives 190 > 188, so it overflows.
					if (newWidth <= width - (lineNumber == maxLines ? ellipsisWidth : 0) && item.line == currentLine) {
						lineWidth = newWidth;
					} else {
						// On the last allowed line an overflow cuts the text; on earlier lines it
						// only moves the count on to the next line.
						if (lineNumber >= maxLines) {
							// Hide everything after the last line that fits
							for (int rest = index + step; rest < count && rest >= 0; rest += step) {
								getItems().get(rest).setHidden(true, 1);
							}
							if (width <= 0) {
								item.setHidden(true, 1);
								getItems().relayout(0, true);
								return;
							}
							if (index >= 0 && index < count) {
								ItemListLayout.Item lastItem = getItems().get(index);
								if (lastItem instanceof TextSegment) {
									TextSegment segment = (TextSegment) lastItem;
									// Only a text segment wider than the ellipsis is worth
									// splitting to keep part of its text.
									if (segment.getWidth() > ellipsisWidth) {
										// Example: width 200, lineWidth 150, ellipsis 12 leaves 38
										// pixels for the kept part of the segment.
										int available = width - lineWidth - ellipsisWidth;
										if (available > 0) {
											ItemListLayout.Item.SplitOptions options = splitOptions;
											options.split = false;
											// A null split result means no part fits, so the whole
											// segment shows only "...".
											if (segment.split(width, available, options) == null) {
												segment.displayText.setLength(0);
												segment.displayText.append("...");
												segment.setDisplayText(segment.displayText.toString(), true);
												getItems().relayout(0, true);
												return;
											}
											// When the split succeeds, "..." is appended to the
											// display text that split left in the segment.
											segment.displayText.append("...");
											segment.setDisplayText(segment.displayText.toString(), true);
											getItems().relayout(0, true);
											return;
										}
									}
									// If the segment is too narrow or no room is left, the whole
									// segment is replaced by "...".
									segment.displayText.setLength(0);
									segment.displayText.append("...");
									segment.setDisplayText(segment.displayText.toString(), true);
									getItems().relayout(0, true);
									return;
								}
								// Other item types can't be cut, so the item is hidden and a new
								// "..." text item is added with the same paint.
								lastItem.setHidden(true, 1);
								addText("...", paint, -1, false);
								// With its full text cleared, the added ellipsis is reset to an
								// empty string by the restore check on the next fit.
								if (getItems().size() > 0 && getItems().get(getItems().size() - 1) instanceof TextSegment) {
									((TextSegment) getItems().get(getItems().size() - 1)).fullText.setLength(0);
								}
								getItems().relayout(0, true);
								return;
							}
							super.removeLastItem();
							addText("...", paint, -1, false);
							if (getItems().size() > 0 && getItems().get(getItems().size() - 1) instanceof TextSegment) {
								((TextSegment) getItems().get(getItems().size() - 1)).fullText.setLength(0);
							}
							getItems().relayout(0, true);
							return;
						}
						// Starts counting a new line at the overflowing item's layout line, with
						// its width reset to zero.
						lineNumber++;
						currentLine = item.line;
						lineWidth = 0;
					}
				}
				// Every item fitted, so only a relayout is needed after the unhiding above.
				getItems().relayout(0, true);
				return;
			}
		}
	}

	public void fitToSingleLine(StyledTextPaint paint)
	{
		fitToLines(paint, 1);
	}

	/**
	 * Releases every media and image item. A media item first gives up the static active media
	 * when it is the active one, and gives up the active list when this view holds it. Any
	 * exception is swallowed, so releasing goes no further once one item fails.
	 */
	public void releaseMedia()
	{
		try {
			int count = getItems().size();
			for (int index = 0; index < count; index++) {
				ItemListLayout.Item item = getItems().get(index);
				if (item instanceof MediaItem) {
					if (activeState == item) {
						((MediaItem) item).releaseActiveMedia();
					}
					if (activeList == this) {
						((MediaItem) item).releaseActiveList();
					}
					((MediaItem) item).release();
				} else if (item instanceof ImageItem) {
					((ImageItem) item).release();
				}
			}
		} catch (Throwable t) {}
	}

	/**
	 * Recycles every item in order; the items stay in the list.
	 */
	public void recycleItems()
	{
		int count = getItems().size();
		for (int index = 0; index < count; index++) {
			getItems().get(index).recycle();
		}
	}

	// Registers an item for the shared spinner animations and starts them on the UI thread if needed
	protected void queueAnimation(ItemListLayout.Item item)
	{
		// Each item is registered once, however often it asks for animation.
		if (!pendingAnimations.contains(item)) {
			pendingAnimations.add(item);
		}
		// The shared open animation is restarted only when it never started or has finished. The
		// restart is posted to the UI thread, and getTransformation records its state at the
		// current animation time.
		if (!openAnimation.hasStarted() || openAnimation.hasEnded()) {
			UiHandler.getInstance().post(new Runnable() {
				@Override
				public void run() {
					ChatBubbleView.openAnimation.startNow();
					ChatBubbleView.openAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), ChatBubbleView.transformation);
				}
			});
		}
		// While the spin animation runs, returning here avoids posting a second restart.
		if (spinAnimation.hasStarted() && !spinAnimation.hasEnded()) {
			return;
		}
		UiHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				ChatBubbleView.spinAnimation.startNow();
				ChatBubbleView.spinAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), ChatBubbleView.closeTransformation);
			}
		});
	}

	@Override
	public void setWidth(int width)
	{
		// Returns at once when the width hasn't changed, so repeated calls don't trigger a
		// relayout and a new fit.
		if (getWidth() != width) {
			super.setWidth(width);
			int count = getItems().size();
			for (int index = 0; index < count; index++) {
				ItemListLayout.Item item = getItems().get(index);
				// Items hear about the width change only when the new width is positive.
				if (width > 0) {
					if (item instanceof MediaItem) {
						((MediaItem) item).onWidthChanged();
					} else if (item instanceof TextSegment) {
						((TextSegment) item).onWidthChanged();
					}
				}
			}
			super.setWidth(width);
			// The layout is rebuilt before the fit so the fit measures items at the new width; a
			// fitLines of 0 makes the fit return at once.
			updateLayout(highlighted, true);
			fitToLines(fitPaint, fitLines);
			remeasure();
		}
	}

	public final void stopItems()
	{
		// Stops every item; any exception ends the loop quietly.
		try {
			int count = getItems().size();
			for (int index = 0; index < count; index++) {
				getItems().get(index).stop();
			}
		} catch (Throwable t) {}
	}

	/**
	 * Media items fetch through the image holder of their controls, not through their own
	 * imageHolder field.
	 */
	public final void fetchImages()
	{
		int count = getItems().size();
		for (int index = 0; index < count; index++) {
			ItemListLayout.Item item = getItems().get(index);
			if (item instanceof ImageItem) {
				((ImageItem) item).imageHolder.fetchRemote();
			} else if (item instanceof MediaItem) {
				((MediaItem) item).controls.imageHolder.fetchRemote();
			}
		}
	}

	/**
	 * Refreshes image and media items and skips the rest.
	 */
	public final void refreshImages()
	{
		int count = getItems().size();
		for (int index = 0; index < count; index++) {
			ItemListLayout.Item item = getItems().get(index);
			if (item instanceof ImageItem) {
				((ImageItem) item).refresh();
			} else if (item instanceof MediaItem) {
				((MediaItem) item).refresh();
			}
		}
	}

	/**
	 * Passes the pause state to image and media items only.
	 */
	public final void setImagesPaused(boolean paused)
	{
		int count = getItems().size();
		for (int index = 0; index < count; index++) {
			ItemListLayout.Item item = getItems().get(index);
			if (item instanceof ImageItem) {
				((ImageItem) item).setPaused(paused);
			} else if (item instanceof MediaItem) {
				((MediaItem) item).setPaused(paused);
			}
		}
	}

	public final void setContentInsets(int left, int top, int right, int bottom)
	{
		contentInsets.set(left, top, right, bottom);
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	// Fills flags for item field for field as MessageContainer's DownloadUploadMediaProgressState:
	// every flag is reset first, so the one view-wide object carries nothing over from another item
	void updateDisplayFlags(DisplayFlags flags, MediaItem item)
	{
		// uploading, completed and sending come from view-wide methods and do not depend on the
		// item, so they hold even when item is null.
		flags.downloading = false;
		flags.pending = false;
		flags.transferring = false;
		flags.uploading = isDownloadFinished();
		flags.paused = false;
		flags.ready = false;
		flags.completed = isVideoPlaying();
		flags.sending = isFinished();
		flags.stopped = false;
		if (item != null) {
			// States 0, 1 and 4 are other requests, 7 the file request, 8 a file error; 3, 6, 8
			// and 10 are the loading errors.
			flags.pending = item.state == 0 || item.state == 1 || item.state == 4;
			flags.downloading = item.state == 7;
			flags.ready = item.state == 8;
			// transferring is true for any pending or downloading state.
			flags.transferring = flags.pending || flags.downloading;
			// State 8 sets both ready and paused.
			flags.paused = item.state == 3 || item.state == 6 || item.state == 8 || item.state == 10;
		}
		// A cancelled send of the owning message counts as an upload error.
		if (viewRef != null && viewRef.get() != null) {
			flags.stopped = ((ChatMessageItem) viewRef.get()).isReceiptSent();
		}
		// playing is true if any of these flags is set; downloading and pending count through
		// transferring.
		flags.playing = flags.transferring || flags.uploading || flags.paused || flags.completed || flags.sending || flags.stopped;
	}

	/**
	 * Callbacks for selection, activation and link clicks on media items.
	 */
	public interface MediaItemListener
	{
		void onItemSelected(MediaItem item);

		void onItemActivated(MediaItem item);

		void onLinkClicked(MediaItem item, String url);
	}

	/**
	 * One media attachment in the list. state drives the display flags, transferInfo supplies the
	 * name, size and progress, and controls holds the image holder used by fetchImages.
	 */
	protected class MediaItem extends ItemListLayout.Item implements MediaServerDownloader.MediaCallback
	{
		Hashtable							properties;
		MediaServerDownloader.TransferInfo	transferInfo;
		AvatarImageHolder					imageHolder		= new AvatarImageHolder();
		MediaServerDownloader				downloader		= TrillianAPI.GetInstance().GetMediaServerDownloader();
		Rect								srcRect			= new Rect();
		Rect								dstRect			= new Rect();
		RectF								arcRect			= new RectF();
		RectF								fillRect		= new RectF();
		boolean								showProgress	= true;
		boolean								busy			= false;
		ImageItem							controls		= new ImageItem(null, true);
		float								radians			= 0.0F;
		int									arcThickness	= 0;
		long								time			= 0L;
		Path								path			= new Path();
		Paint								maskPaint		= new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		boolean								selected		= false;
		int									state			= 0;
		String								url;
		StyledTextPaint						namePaint;
		StyledTextPaint						detailPaint;
		StyledTextPaint						captionPaint;
		String								mediaKey;

		/**
		 * The name paint also serves as the detail paint until something changes detailPaint.
		 */
		MediaItem(String url, String mediaKey, StyledTextPaint namePaint, StyledTextPaint captionPaint, boolean showProgress)
		{
			this.url = url;
			this.namePaint = namePaint;
			detailPaint = namePaint;
			this.captionPaint = captionPaint;
			this.showProgress = showProgress;
			this.mediaKey = mediaKey;
			initialize();
		}

		// Measures the item into rect (when given) and draws it onto canvas (when given)
		private final void measureAndDraw(Canvas canvas, Rect rect)
		{
			// Either argument may be null: with only rect it measures, with only canvas it draws.
			// A given rect is cleared first.
			if (rect != null) {
				rect.setEmpty();
			}
			int viewWidth = ChatBubbleView.this.getWidth();
			// The icon area is square, for example iconSize 40 and padding 4 give 48 pixels.
			int iconArea = ChatBubbleView.this.iconSize + ChatBubbleView.iconPadding * 2;
			int lineGap = (int) ThemeResources2.getInstance().dpToPx(2.0F);
			int textGap = (int) ThemeResources2.getInstance().dpToPx(8.0F);
			ChatBubbleView view = ChatBubbleView.this;
			// The flags are shared across the view, so they are refilled for this item before any
			// use.
			view.updateDisplayFlags(view.displayFlags, this);
			DisplayFlags flags = ChatBubbleView.this.displayFlags;
			int iconType;
			// Icon choice in order of precedence: pending 0, uploading or sending 5, downloading
			// 1, completed 3, stopped 4, paused 2, else -1 for a thumbnail.
			if (flags.pending) {
				iconType = 0;
			} else if (!flags.uploading && !flags.sending) {
				if (flags.downloading) {
					iconType = 1;
				} else if (flags.completed) {
					iconType = 3;
				} else if (flags.stopped) {
					iconType = 4;
				} else if (flags.paused) {
					iconType = 2;
				} else {
					iconType = -1;
				}
			} else {
				iconType = 5;
			}
			int progress = ChatBubbleView.this.progress;
			long progressBytes = ChatBubbleView.this.progressBytes;
			long totalBytes = ChatBubbleView.this.totalBytes;
			MediaServerDownloader.TransferInfo info = transferInfo;
			// Progress from transferInfo replaces the view-level values only while transferring,
			// uploading or paused.
			if (info != null && (flags.transferring || flags.uploading || flags.paused)) {
				progress = info.progress;
				progressBytes = info.transferredBytes;
				totalBytes = info.fileSize;
			}
			int detailHeight;
			String name;
			String detail;
			int nameHeight;
			int nameWidth;
			int detailWidth;
			if (info != null) {
				long fileSize = info.fileSize;
				// A negative file size means no size line, unless the progress template below sets
				// one.
				if (fileSize >= 0L) {
					try {
						detail = StringUtils.formatSize(fileSize);
					} catch (Throwable t) {
						detail = null;
					}
				} else {
					detail = null;
				}
				// The progress template is used when downloading or uploading with a known total,
				// or whenever paused, completed, sending or stopped; otherwise only the file size
				// is shown.
				if ((flags.downloading || flags.uploading) && totalBytes > 0L || flags.paused || flags.completed || flags.sending || flags.stopped) {
					int templateId = StringIds.transferProgress;
					if (!flags.sending && !flags.uploading) {
						if (flags.paused || flags.stopped) {
							templateId = StringIds.transferProgressPaused;
						}
					} else {
						// Protocol version 12 or higher picks a different upload template.
						templateId = TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 ? StringIds.transferProgressUpload : StringIds.transferProgressUploadLegacy;
					}
					ChatBubbleView.this.formatArgs[0] = "progress_size";
					ChatBubbleView.this.formatArgs[1] = StringUtils.formatSize(progressBytes);
					ChatBubbleView.this.formatArgs[2] = "size";
					ChatBubbleView.this.formatArgs[3] = StringUtils.formatSize(totalBytes);
					detail = ThemeResources2.getInstance().getFormattedString(templateId, ChatBubbleView.this.formatArgs);
				}
				StyledTextPaint sizePaint = detailPaint;
				if (sizePaint != null && detail != null) {
					// Room left for text beside the icon, for example 300 − 48 − 16 = 236 pixels;
					// a failed ellipsize keeps the full string.
					float maxTextWidth = viewWidth - iconArea - textGap;
					try {
						detail = TextUtils.ellipsize(detail, sizePaint, maxTextWidth, TextUtils.TruncateAt.MIDDLE).toString();
					} catch (Throwable t) {}
					detailPaint.getTextBounds(detail, 0, detail.length(), ChatBubbleView.textBounds);
					detailWidth = ChatBubbleView.textBounds.width();
					detailHeight = detailPaint.getLineHeight();
				} else {
					detailWidth = 0;
					detailHeight = 0;
				}
				// Reads the field directly, which is the same object as info here.
				name = transferInfo.fileName;
				StyledTextPaint fileNamePaint;
				if (name != null && (fileNamePaint = namePaint) != null) {
					float maxTextWidth = viewWidth - iconArea - textGap;
					try {
						name = TextUtils.ellipsize(name, fileNamePaint, maxTextWidth, TextUtils.TruncateAt.MIDDLE).toString();
					} catch (Throwable t) {}
					namePaint.getTextBounds(name, 0, name.length(), ChatBubbleView.textBounds);
					nameWidth = ChatBubbleView.textBounds.width();
					nameHeight = namePaint.getLineHeight();
				} else {
					nameWidth = 0;
					nameHeight = 0;
					name = null;
				}
			} else {
				detailWidth = 0;
				nameWidth = 0;
				nameHeight = 0;
				detail = null;
				detailHeight = 0;
				name = null;
			}
			// Height is the largest of the icon area, the text block and minHeight. The line gap
			// counts only when both lines have width: name 20 + detail 16 + gap 2 = 38, so an icon
			// area of 48 wins.
			int height = Math.max(Math.max(iconArea, (nameWidth > 0 && detailWidth > 0 ? 1 : 0) * lineGap + nameHeight + detailHeight), minHeight);
			if (rect != null) {
				rect.set(0, 0, viewWidth, height);
			}
			if (canvas != null) {
				if (ChatBubbleView.this.bubbleStyle != 2) {
					int style = ChatBubbleView.this.bubbleStyle;
				}
				int iconColor;
				// In the dark theme styles 2 and 6 take the alternate icon colour. In the light
				// theme other styles take the name paint's colour when there is one.
				if (ThemeResources2.getInstance().isDarkTheme()) {
					iconColor = ChatBubbleView.this.bubbleStyle != 2 && ChatBubbleView.this.bubbleStyle != 6 ? ChatBubbleView.darkIconColor : ChatBubbleView.darkIconColorAlt;
				} else if (ChatBubbleView.this.bubbleStyle != 2 && ChatBubbleView.this.bubbleStyle != 6) {
					iconColor = ChatBubbleView.lightIconColor;
					Paint textPaint = namePaint;
					if (textPaint != null) {
						iconColor = textPaint.getColor();
					}
				} else {
					iconColor = ChatBubbleView.lightIconColorAlt;
				}
				if (ThemeResources2.getInstance().isDarkTheme()) {
					int bubbleColor = ChatBubbleView.highlightColor;
					ThemeResources2.getInstance().getThemeColor();
				} else {
					int bubbleColor = ChatBubbleView.accentColor;
					ThemeResources2.getInstance().getThemeColor();
					int frameColor = ChatBubbleView.lightFrameColor;
					int frameShadowColor = ChatBubbleView.lightFrameShadowColor;
					if (ChatBubbleView.this.borderWidth != 0) {
						int borderX = ChatBubbleView.this.borderWidth;
						int borderY = ChatBubbleView.this.borderWidth;
						int radius = ChatBubbleView.this.cornerRadius;
						int shadowX = ChatBubbleView.this.shadowSize;
						int shadowY = ChatBubbleView.this.shadowSize;
					}
				}
				ChatBubbleView.iconPaint.setPathEffect(null);
				ChatBubbleView.iconPaint.setStyle(Paint.Style.FILL);
				ChatBubbleView.iconPaint.setColor(iconColor);
				// With no status icon, a filled circle is drawn and the thumbnail is centred on
				// it, unless it is the placeholder or a blank bitmap.
				if (iconType == -1) {
					float radius = iconArea / 2.0F;
					canvas.drawCircle(radius, (height - iconArea) / 2.0F + radius, radius, ChatBubbleView.iconPaint);
					Bitmap bitmap = getThumbnail();
					if (bitmap != null && bitmap != ChatBubbleView.placeholderBitmap && bitmap != ChatBubbleView.blankBitmap10) {
						srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						// Only left and top are set here, to centre the bitmap; the next line sets
						// right and bottom so it is drawn at its natural size.
						dstRect.set((iconArea - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, 0, 0);
						Rect target = dstRect;
						int left = target.left;
						target.set(left, target.top, bitmap.getWidth() + left, dstRect.top + bitmap.getHeight());
						canvas.drawBitmap(bitmap, srcRect, dstRect, ChatBubbleView.iconPaint);
					}
				} else if (iconType == 0) {
					// The pending icon is drawn through the animation state's matrix, joined to
					// the canvas's current matrix, and the saved matrix is put back afterwards.
					AnimationState animationState = ChatBubbleView.this.getAnimationState(true, iconArea, this);
					canvas.getMatrix(animationState.savedMatrix);
					animationState.drawMatrix.postTranslate(0.0F, (height - iconArea) / 2.0F);
					animationState.drawMatrix.postConcat(animationState.savedMatrix);
					canvas.setMatrix(animationState.drawMatrix);
					ChatBubbleView.this.drawMediaIcon(canvas, iconType, iconArea, progress, iconColor);
					canvas.setMatrix(animationState.savedMatrix);
				} else {
					ChatBubbleView.this.getAnimationState(false, iconArea, this);
					int offset = height - iconArea;
					// Other icons are shifted down to the vertical centre and shifted back after
					// drawing, so later drawing keeps the original origin.
					canvas.translate(0.0F, offset / 2.0F);
					ChatBubbleView.this.drawMediaIcon(canvas, iconType, iconArea, progress, iconColor);
					canvas.translate(0.0F, -offset / 2.0F);
				}
				float textX = iconArea + textGap;
				// Centres the text block vertically; the gap counts whenever a name line exists.
				float textY = (height - (nameHeight + (nameHeight > 0 ? 1 : 0) * lineGap + detailHeight)) / 2.0F;
				StyledTextPaint fileNamePaint = namePaint;
				if (fileNamePaint != null && name != null) {
					// The baseline is the top of the line plus the line height minus the descent,
					// so descenders stay inside the line.
					canvas.drawText(name, textX, fileNamePaint.getLineHeight() + textY - namePaint.descent(), namePaint);
					textY += (float) (lineGap + nameHeight);
				}
				StyledTextPaint sizePaint = detailPaint;
				if (sizePaint != null && detail != null) {
					canvas.drawText(detail, textX, textY + sizePaint.getLineHeight() - detailPaint.descent(), detailPaint);
				}
			}
		}
	}
}
