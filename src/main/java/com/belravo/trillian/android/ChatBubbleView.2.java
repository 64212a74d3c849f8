/*
 * Draws and serializes one chat message bubble built from the ordered items of the inherited
 * cursor, such as text runs, emoji, newlines, images, links and media. Paints, bitmaps, icon path
 * and animation objects are static, so every bubble shares them, while width, anchor, theme style
 * and listeners belong to each instance. Setters that affect geometry (setAnchor, setWidth,
 * applyTheme, setExpanded) call getCursor().setWidth(0) only when their value actually changes.
 * toHtml and getTextSnippet walk the same items, walking them backwards when a right-to-left text
 * item is present. drawStatusIcon paints vector status glyphs laid out on a 60-unit grid.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.animation.Transformation;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every method here reads content through the inherited cursor, treating its items as one ordered
 * sequence indexed from 0.
 */
public class ChatBubbleView extends ItemListLayout {

	/**
	 * Values compared against ListItem.direction and getDirectionFlag(); only DIRECTION_RTL
	 * reverses the walk order in toHtml and getTextSnippet.
	 */
	private static final int DIRECTION_ANY = 0;
	private static final int DIRECTION_RTL = 1;
	private static Paint fillPaint = new Paint();
	private static Paint strokePaint = new Paint();
	private static Paint antialiasPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Shared by every drawStatusIcon call, which resets its path effect, style and cap first
	 * because a previous icon may have left FILL style or a corner effect on it.
	 */
	private static Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private static int secondaryTextColor = TrillianApplication.getApplication().getResources().getColor(ColorIds.secondaryText);
	private static int primaryTextColor = TrillianApplication.getApplication().getResources().getColor(ColorIds.primaryText);
	private static Bitmap altBitmap = ((BitmapDrawable) TrillianApplication.getApplication().getResources().getDrawable(ResourceIds.resourceIdG2)).getBitmap();
	private static Bitmap scratchBitmap = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	private static StyledTextPaint firstPaint;
	private static StyledTextPaint previewSecond;
	private static StyledTextPaint bodyStyle;
	private static StyledTextPaint activeMedia;
	private static int layoutWidth;
	private static int layoutHeight;
	/**
	 * Items whose animations are running; removeAnimatingItem stops the shared spin and swing
	 * animations once this becomes empty.
	 */
	private static Vector animatingItems;
	private static SpinAnimation spinAnimation;
	private static Transformation animationTransformation;
	private static Matrix drawMatrix;
	private static Matrix tempMatrix;
	private static SwingAnimation swingAnimation;
	private static Hashtable imageCache;
	private static Rect clipRect;
	private static Rect boundsRect;
	private static int frameCounter;
	private static boolean resourcesLoaded;
	/**
	 * Reused for each play triangle and reset before use, so drawing avoids allocating a new Path.
	 */
	private static Path iconPath = new Path();
	/**
	 * Cached together with cornerRadius and rebuilt only when half the current ring width differs
	 * from the cached radius.
	 */
	private static CornerPathEffect cornerEffect;
	private static float cornerRadius;
	private static MediaPlayer mediaPlayer;
	/**
	 * Set by applyTheme to 5sp converted to pixels, shared by all bubbles.
	 */
	private static int margin;
	private static Rect cachedBounds;
	private static Drawable background;
	private SizeListener sizeListener;
	private MediaItemListener listener;
	private StyledTextPaint activeIcon;
	/**
	 * Weak, so this bubble does not keep its ChatWindow reachable; updateHighlightState checks
	 * that the referent is still present.
	 */
	private WeakReference viewRef;
	private String baseUrl;
	public final int maxWidth;
	private MessageCursor cursor;
	private Vector pendingItems;
	private boolean selected;
	private boolean showReceipts;
	private boolean highlighted;
	private long timestamp;
	private boolean expanded;
	private int width;
	private int anchor;
	private int columnIndex;
	private float[] cornerRadii;
	/**
	 * Holds the last style passed to applyTheme; an equal style makes applyTheme a no-op.
	 */
	private int emojiSize;
	private boolean autoplay;
	private int caretPosition;
	private int alpha;
	private HighlightState flags2;
	private String[] labels;
	private boolean pressed;
	private int pressedIndex;

	/**
	 * Registered through setListener to receive selection, activation and link clicks for media
	 * items.
	 */
	public interface MediaItemListener {

		void onItemSelected(MediaItem uhdItem);

		void onItemActivated(MediaItem uhdItem);

		void onLinkClicked(MediaItem selected, String link);
	}

	/**
	 * The different states the bubble and its media item can have
	 */
	class HighlightState {
		/**
		 * Every flag is overwritten by updateHighlightState, so earlier values never carry over.
		 */
		boolean hasCaption = false;
		boolean hasThumb = false;
		boolean isBubble = false;
		boolean hasFailed = false;
		boolean isExpanded = false;
		boolean isComplete = false;
		boolean isCancelled = false;
		boolean isError = false;
		boolean isHidden = false;
		/**
		 * True when any of isBubble, hasFailed, isExpanded, isCancelled, isError or isHidden is
		 * set; isComplete does not count.
		 */
		boolean isFinished = false;
	}

	/**
	 * Registered through setSizeListener.
	 */
	public interface SizeListener {

		void onHeightChanged(int oldHeight, int newHeight);

		void onSizeChanged(int oldWidth, int oldHeight);
	}

	/**
	 * Result of toHtml; data stays null and length 0 when building fails before either assignment.
	 */
	public static class ByteChunk {
		public byte[] data;
		public int length;
	}

	/**
	 * Growable byte sink over a ByteBuilder with an initial capacity of 100; toHtml keeps one for
	 * markup and one for binary image data.
	 */
	private final class ByteStreamBuffer {

		private ByteBuilder buffer = new ByteBuilder(100);

		public final void appendFrom(ByteStreamBuffer otherBuffer) {
			// Copies only the first size() bytes of the other buffer, which is how the binary
			// section is appended after the HTML.
			buffer.append(otherBuffer.buffer.toByteArray(), 0, otherBuffer.buffer.size());
		}

		public final void write(byte[] data) {
			buffer.append(data, 0, data.length);
		}

		public final byte[] toByteArray() {
			return buffer.toByteArray();
		}

		public final int size() {
			return buffer.size();
		}
	}

	/**
	 * Draws glyph number icon inside the square from (0,0) to (size,size); icon -1 draws nothing,
	 * and the first matching branch returns so exactly one glyph is painted.
	 */
	void drawStatusIcon(Canvas canvas, int icon, float size, int progress, int color) {
		if (icon != -1) {
			iconPaint.setPathEffect(null);
			iconPaint.setStyle(Paint.Style.STROKE);
			Paint.Cap cap = Paint.Cap.ROUND;
			iconPaint.setStrokeCap(cap);
			float ringWidth;
			float lineWidth;
			// Icons at most 32dp get a 3dp ring and 2dp glyph strokes; larger ones use 4dp for
			// both.
			if (size <= ThemeResources2.getInstance().dpToPx(32.0F)) {
				ringWidth = ThemeResources2.getInstance().dpToPx(3.0F);
				lineWidth = ThemeResources2.getInstance().dpToPx(2.0F);
				iconPaint.setStrokeWidth(ringWidth);
			} else {
				ringWidth = ThemeResources2.getInstance().dpToPx(4.0F);
				iconPaint.setStrokeWidth(ringWidth);
				lineWidth = ringWidth;
			}
			// The background ring uses the glyph colour at reduced alpha, see toTranslucent.
			int trackColor = toTranslucent(color);
			float radius = size / 2.0F;
			// Icons 8 and 9 paint their own filled disc, so they skip the track ring.
			if (icon != 8 && icon != 9) {
				iconPaint.setColor(trackColor);
				canvas.drawCircle(radius, radius, radius, iconPaint);
			}
			// Icon 0 is a single quarter arc starting at -45 degrees and sweeping 90 degrees
			// counterclockwise, drawn over the track and without a glyph.
			if (icon == 0) {
				iconPaint.setColor(color);
				canvas.drawArc(0.0F, 0.0F, size, size, -45.0F, -90.0F, false, iconPaint);
				return;
			}
			if (icon == 9) {
				// filled disc with a down arrow
				iconPaint.setColor(-860572492);
				Paint.Style style = Paint.Style.FILL_AND_STROKE;
				iconPaint.setStyle(style);
				canvas.drawCircle(radius, radius, radius, iconPaint);
				iconPaint.setColor(-1);
				iconPaint.setStrokeCap(cap);
				iconPaint.setStyle(style);
				iconPaint.setStrokeWidth(lineWidth);
				// Glyph coordinates sit on a 60x60 grid; with size 120 px, unit is 2, so the stem
				// runs from (60,36) to (60,84).
				float unit = size / 60.0F;
				float center = unit * 30.0F;
				float bottom = unit * 42.0F;
				canvas.drawLine(center, unit * 18.0F, center, bottom, iconPaint);
				float wingY = unit * 35.0F;
				canvas.drawLine(center, bottom, unit * 22.0F, wingY, iconPaint);
				canvas.drawLine(center, bottom, unit * 38.0F, wingY, iconPaint);
				return;
			}
			if (icon == 8) {
				// filled disc with a play triangle
				iconPaint.setColor(-860572492);
				Paint.Style style = Paint.Style.FILL_AND_STROKE;
				iconPaint.setStyle(style);
				canvas.drawCircle(radius, radius, radius, iconPaint);
				iconPaint.setColor(-1);
				iconPaint.setStrokeCap(cap);
				iconPaint.setStyle(style);
				// Corners of the filled triangle are rounded by half the ring width; the effect is
				// rebuilt only if that width changed.
				if (cornerEffect == null || cornerRadius != ringWidth / 2.0F) {
					cornerRadius = ringWidth / 2.0F;
					cornerEffect = new CornerPathEffect(cornerRadius);
				}
				iconPaint.setPathEffect(cornerEffect);
				float unit = size / 60.0F;
				iconPath.reset();
				float left = unit * 24.0F;
				float top = unit * 20.0F;
				iconPath.moveTo(left, top);
				float extent = unit * 40.0F;
				iconPath.lineTo(extent, unit * 30.0F);
				iconPath.lineTo(left, extent);
				iconPath.lineTo(left, top);
				iconPath.close();
				canvas.drawPath(iconPath, iconPaint);
				return;
			}
			iconPaint.setColor(color);
			// The progress arc starts at the top (-90 degrees) and sweeps progress percent of a
			// full turn, so progress 25 gives 90 degrees; it is drawn only for server protocol
			// version 12 or later.
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12) {
				canvas.drawArc(0.0F, 0.0F, size, size, -90.0F, progress * 360.0F / 100.0F, false, iconPaint);
			}
			// Switching to the glyph width only after the arc keeps the arc at ring width.
			iconPaint.setStrokeWidth(lineWidth);
			if (icon == 1) {
				// down arrow
				float unit = size / 60.0F;
				float center = unit * 30.0F;
				float bottom = unit * 42.0F;
				canvas.drawLine(center, unit * 18.0F, center, bottom, iconPaint);
				float wingY = unit * 35.0F;
				canvas.drawLine(center, bottom, unit * 22.0F, wingY, iconPaint);
				canvas.drawLine(center, bottom, unit * 38.0F, wingY, iconPaint);
				return;
			}
			if (icon == 2) {
				// exclamation mark
				iconPaint.setStrokeCap(Paint.Cap.SQUARE);
				float unit = size / 60.0F;
				float center = unit * 30.0F;
				float bottom = unit * 42.0F;
				canvas.drawCircle(center, bottom, 0.5F, iconPaint);
				// The stem stops 1.7 ring widths above the dot's centre so the two parts stay
				// separate.
				canvas.drawLine(center, unit * 18.0F, center, bottom - 0.7F * ringWidth - ringWidth, iconPaint);
				return;
			}
			if (icon == 3) {
				// up arrow
				float unit = size / 60.0F;
				float center = unit * 30.0F;
				float top = unit * 18.0F;
				canvas.drawLine(center, unit * 42.0F, center, top, iconPaint);
				float wingY = unit * 25.0F;
				canvas.drawLine(center, top, unit * 22.0F, wingY, iconPaint);
				canvas.drawLine(center, top, unit * 38.0F, wingY, iconPaint);
				return;
			}
			if (icon == 5 || icon == 4) {
				// circular arrow
				float unit = size / 60.0F;
				// A near-full arc plus two lines meeting at grid point (36,19), which form the
				// arrowhead; icons 4 and 5 share this glyph.
				canvas.drawArc(17.996397F * unit, 19.01244F * unit, 41.9964F * unit, 43.01244F * unit, 23.513386F, 265.976F,
						false, iconPaint);
				float tipX = unit * 36.0F;
				float tipY = unit * 19.0F;
				float wingX = unit * 30.0F;
				canvas.drawLine(tipX, tipY, wingX, unit * 13.0F, iconPaint);
				canvas.drawLine(tipX, tipY, wingX, unit * 25.0F, iconPaint);
				return;
			}
			if (icon == 6) {
				// play triangle
				iconPaint.setStrokeCap(cap);
				iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (cornerEffect == null || cornerRadius != ringWidth / 2.0F) {
					cornerRadius = ringWidth / 2.0F;
					cornerEffect = new CornerPathEffect(cornerRadius);
				}
				iconPaint.setPathEffect(cornerEffect);
				float unit = size / 60.0F;
				iconPath.reset();
				float left = unit * 24.0F;
				float top = unit * 20.0F;
				iconPath.moveTo(left, top);
				float extent = unit * 40.0F;
				iconPath.lineTo(extent, unit * 30.0F);
				iconPath.lineTo(left, extent);
				iconPath.lineTo(left, top);
				iconPath.close();
				canvas.drawPath(iconPath, iconPaint);
				return;
			}
			if (icon == 7) {
				// pause bars
				iconPaint.setStyle(Paint.Style.FILL);
				iconPaint.setStrokeCap(Paint.Cap.SQUARE);
				float padding = ThemeResources2.getInstance().dpToPx(2.0F);
				// Pause bars use a grid of 20 units plus padding on both sides; with padding 4 px
				// and size 56 px, unit is 2, and the first bar spans x 18 to 24 and y 16 to 40.
				float unit = size / (2.0F * padding + 20.0F);
				float top = (4.0F + padding) * unit;
				float bottom = (16.0F + padding) * unit;
				canvas.drawRect((5.0F + padding) * unit, top, (8.0F + padding) * unit, bottom, iconPaint);
				canvas.drawRect((12.0F + padding) * unit, top, (padding + 15.0F) * unit, bottom, iconPaint);
			}
		}
	}

	public final void setColumnIndex(int index) {
		if (columnIndex != index) {
			columnIndex = index;
		}
	}

	/**
	 * Only a changed anchor triggers the cursor width reset.
	 */
	public final void setAnchor(int anchor) {
		if (this.anchor != anchor) {
			this.anchor = anchor;
			getCursor().setWidth(0);
		}
	}

	/**
	 * Passes true, so images and media stop while emoji keep animating.
	 */
	public final void stopAllAnimations() {
		stopAllAnimations(true);
	}

	/**
	 * Zero, negative and unchanged widths are ignored, leaving the cursor untouched.
	 */
	public final void setWidth(int width) {
		if (width > 0 && this.width != width) {
			this.width = width;
			getCursor().setWidth(0);
		}
	}

	/**
	 * The flag only reaches EmojiSegment items; image animation and media playback are stopped
	 * whatever its value.
	 */
	public final void stopAllAnimations(boolean enabled) {
		int count = getCursor().getItemCount();
		for (int i = 0; i < count; i++) {
			ItemListLayout.Item item = getCursor().getItem(i);
			if (item instanceof ImageItem) {
				((ImageItem) item).stopAnimation();
			} else if (item instanceof MediaItem) {
				((MediaItem) item).stopPlayback();
			} else if (item instanceof EmojiSegment) {
				((EmojiSegment) item).setAnimationEnabled(enabled);
			}
		}
	}

	public final void setReceiptsEnabled(boolean val) {
		showReceipts = val;
	}

	public final void setEmojiAnimationEnabled(boolean enabled) {
		int count = getCursor().getItemCount();
		for (int i = 0; i < count; i++) {
			ItemListLayout.Item item = getCursor().getItem(i);
			if (item instanceof EmojiSegment) {
				((EmojiSegment) item).setAnimationEnabled(enabled);
			}
		}
	}

	public ItemListLayout.Item getRootItem() {
		return super.getCursor().getFirstItem();
	}

	public final void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	/**
	 * Recomputes all flags of state for item; hasFailed, isCancelled and isError come from
	 * isDownloadFinished, isVideoPlaying and isFinished, and a null item leaves the media flags
	 * false.
	 */
	void updateHighlightState(HighlightState state, MediaItem item) {
		state.hasCaption = false;
		state.hasThumb = false;
		state.isBubble = false;
		state.hasFailed = isDownloadFinished();
		state.isExpanded = false;
		state.isComplete = false;
		state.isCancelled = isVideoPlaying();
		state.isError = isFinished();
		state.isHidden = false;
		state.isFinished = false;
		if (item != null) {
			int type = item.mediaType;
			// Media types 0, 1 and 4 count as thumbnails, 7 as a caption and 8 as complete; any
			// other type sets none of these.
			if (type == 0 || type == 1 || type == 4) {
				state.hasThumb = true;
			}
			if (type == 7) {
				state.hasCaption = true;
			}
			if (type == 8) {
				state.isComplete = true;
			}
			state.isBubble = state.hasThumb || state.hasCaption;
			state.isExpanded = item.isExpanded();
		}
		// isHidden reflects ChatWindow.isActive only while the weak reference still holds a
		// window; otherwise it stays false.
		Reference ref = viewRef;
		if (ref != null && ref.get() != null) {
			state.isHidden = ((ChatWindow) viewRef.get()).isActive();
		}
		state.isFinished = state.isBubble || state.hasFailed || state.isExpanded || state.isCancelled || state.isError
				|| state.isHidden;
	}

	public final void setListener(MediaItemListener listener) {
		this.listener = listener;
	}

	public final boolean isSelected() {
		return selected;
	}

	/**
	 * Rebuilds the four shared static paints from resources, so a style change here affects text
	 * in every bubble.
	 */
	public final void applyTheme(int style) {
		if (this.emojiSize != style) {
			this.emojiSize = style;
			margin = (int) ThemeResources2.getInstance().spToPx(5.0F);
			firstPaint = new StyledTextPaint(TrillianApplication.getApplication().getResources().getDimension(DimenIds.primaryTextSize),
					TrillianApplication.getApplication().getResources().getColor(ColorIds.primaryText),
					TrillianApplication.getApplication().getResources().getString(ResourceIds4.primaryFont));
			previewSecond = new StyledTextPaint(TrillianApplication.getApplication().getResources().getDimension(DimenIds.primaryTextSize),
					TrillianApplication.getApplication().getResources().getColor(ColorIds.primaryTextAlt),
					TrillianApplication.getApplication().getResources().getString(ResourceIds4.primaryFontAlt));
			bodyStyle = new StyledTextPaint(TrillianApplication.getApplication().getResources().getDimension(DimenIds.secondaryTextSize),
					TrillianApplication.getApplication().getResources().getColor(ColorIds.secondaryText),
					TrillianApplication.getApplication().getResources().getString(ResourceIds4.secondaryFont));
			activeMedia = new StyledTextPaint(TrillianApplication.getApplication().getResources().getDimension(DimenIds.secondaryTextSize),
					TrillianApplication.getApplication().getResources().getColor(ColorIds.secondaryTextAlt),
					TrillianApplication.getApplication().getResources().getString(ResourceIds4.secondaryFontAlt));
			getCursor().setWidth(0);
		}
	}

	public final int getAnchor() {
		return anchor;
	}

	public final void setTitle(String url) {
		baseUrl = url;
	}

	public void setChatWindow(ChatWindow window) {
		viewRef = new WeakReference<>(window);
	}

	/**
	 * Two passes: a bubble whose first item is a MediaItem returns a short form, and any exception
	 * there falls through to the generic item-by-item HTML.
	 */
	public ByteChunk toHtml(boolean includeImageData) {
		ByteChunk chunk = new ByteChunk();
		ByteStreamBuffer data = new ByteStreamBuffer();
		ByteStreamBuffer binary = new ByteStreamBuffer();
		try {
			if (getCursor().getItemCount() > 0) {
				ItemListLayout.Item first = getCursor().getItem(0);
				if (first instanceof MediaItem) {
					MediaItem uhdInfo = (MediaItem) first;
					String value = uhdInfo.rowKey;
					// && binds tighter than ||, so this matches paths starting with "/" but not
					// "/gif ", or any "file:/" or "content:/" URI.
					if (value.startsWith("/") && !value.startsWith("/gif ") ||
							value.startsWith("file:/") ||
							value.startsWith("content:/")) {
						String fileName = uhdInfo.downloadInfo.fileName;
						if (fileName != null && fileName.length() > 0) {
							// For rowKey "file:/a.jpg" and file name "a.jpg" this yields
							// <HTML><BODY><MEDIA url="file:/a.jpg" fnd="a.jpg"/></BODY></HTML>.
							data.write("<HTML><BODY><MEDIA url=\"".getBytes("UTF-8"));
							data.write(StringUtils.escapeHtml(value).getBytes("UTF-8"));
							data.write("\" fnd=\"".getBytes("UTF-8"));
							data.write(StringUtils.escapeHtml(uhdInfo.downloadInfo.fileName).getBytes("UTF-8"));
							data.write("\"/></BODY></HTML>".getBytes("UTF-8"));
							chunk.data = data.toByteArray();
							chunk.length = data.size();
							return chunk;
						}
					}
					// Other media rows, or local ones without a file name, return the raw rowKey
					// bytes with no markup.
					data.write(value.getBytes("UTF-8"));
					chunk.data = data.toByteArray();
					chunk.length = data.size();
					return chunk;
				}
			}
		} catch (Throwable th) {
			// falls back to the generic representation below
		}
		try {
			data.write("<HTML><BODY>".getBytes("UTF-8"));
			int imageCounter = 1;
			String idString;
			int flag = DIRECTION_ANY;
			int count = getCursor().getItemCount();
			// Scans backwards and stops at the first RTL ListItem; without one, flag ends as the
			// direction of the lowest-indexed ListItem, or DIRECTION_ANY if there is none.
			for (int i = count - 1; i >= 0; i--) {
				ItemListLayout.Item item = getCursor().getItem(i);
				if (item instanceof ListItem) {
					flag = ((ListItem) item).direction;
					if (flag == DIRECTION_RTL) {
						break;
					}
				}
			}
			int startIndex, step;
			if (flag == DIRECTION_RTL) {
				step = -1; startIndex = count - 1;
			} else {
				step = 1; startIndex = 0;
			}
			boolean linkOpened = false;
			// Both bounds are checked because step may be -1.
			for (int i = startIndex; i < count && i >= 0; i += step) {
				ItemListLayout.Item item = getCursor().getItem(i);
				boolean isLink = item instanceof LinkItem;
				// Consecutive LinkItems share one anchor using the first item's URL; the closing
				// tag goes out before the first non-link item's content.
				if (!linkOpened && isLink) {
					String link = ((LinkItem) item).url;
					if (link != null) {
						data.write("<a href='".getBytes("UTF-8"));
						data.write(StringUtils.escapeHtml(((LinkItem) item).url).getBytes("UTF-8"));
						data.write("'>".getBytes("UTF-8"));
						linkOpened = true;
					}
				} else if (linkOpened && !isLink) {
					data.write("</a>".getBytes("UTF-8"));
					linkOpened = false;
				}
				if (item instanceof ListItem) {
					// In RTL order, a neutral, column-free item starting with a letter triggers
					// writing the run of neutral items before it in ascending order, so mixed text
					// keeps its logical order.
					if (flag == DIRECTION_RTL &&
							((ListItem) item).direction == DIRECTION_ANY &&
							((ListItem) item).columnCount == 0 &&
							((ListItem) item).startsWithLetter()) {
						// write the preceding run of neutral text in its logical order
						int previousItem = i - 1;
						while (previousItem >= 0) {
							ItemListLayout.Item prevItem = getCursor().getItem(previousItem);
							// Short-circuiting keeps the ListItem cast from running on any other
							// item type.
							if (!(prevItem instanceof ListItem) ||
									(linkOpened && !(prevItem instanceof LinkItem)) ||
									((ListItem) prevItem).direction != DIRECTION_ANY) {
								break;
							}
							previousItem--;
						}
						previousItem++;
						while (previousItem <= i && !((ListItem) getCursor().getItem(previousItem)).startsWithLetter()) previousItem++;
						if (previousItem > i) previousItem = i;
						for (int counter = previousItem; counter <= i; counter++) {
							ItemListLayout.Item test = getCursor().getItem(counter);
							data.write(StringUtils.escapeHtml(((ListItem) test).primaryText.toString()).getBytes("UTF-8"));
						}
						// After the loop adds step, the walk resumes at previousItem - 1; for run
						// items 4 and 5 with item 3 skipped, items 4 and 5 are written and item 3
						// is handled next on its own.
						i = previousItem;
						continue;
					}
					data.write(StringUtils.escapeHtml(((ListItem) item).primaryText.toString()).getBytes("UTF-8"));
				} else if (item instanceof EmojiSegment) {
					data.write(StringUtils.escapeHtml(((EmojiSegment) item).getText()).getBytes("UTF-8"));
				} else if (item instanceof NewlineSegment) {
					data.write("<br>".getBytes("UTF-8"));
				} else if (item instanceof ImageItem) {
					ImageItem sceItem = (ImageItem) item;
					// Image ids start at 1 and count only ImageItems, so each IMG ID matches its
					// DATA ID in the binary section.
					idString = String.valueOf(imageCounter);
					data.write("<IMG SRC=\"".getBytes("UTF-8"));
					if (sceItem.getSource() != null) {
						data.write(StringUtils.escapeHtml(sceItem.getSource()).getBytes("UTF-8"));
					} else {
						data.write("noname.png".getBytes("UTF-8"));
					}
					data.write("\" ID=\"".getBytes("UTF-8"));
					data.write(idString.getBytes("UTF-8"));
					// DATASIZE and SIZE both give the length of the encoded bytes, not the raw
					// image.
					if (includeImageData) {
						byte[] imageBytes = sceItem.imageSource.getImageBytes();
						imageBytes = StringUtils.encodeImage(imageBytes, null);
						String sizeString = String.valueOf(imageBytes.length);
						data.write("\" DATASIZE=\"".getBytes("UTF-8"));
						data.write(sizeString.getBytes("UTF-8"));
						data.write("\">".getBytes("UTF-8"));
						binary.write("<DATA ID=\"".getBytes("UTF-8"));
						binary.write(idString.getBytes("UTF-8"));
						binary.write("\" SIZE=\"".getBytes("UTF-8"));
						binary.write(sizeString.getBytes("UTF-8"));
						binary.write("\">".getBytes("UTF-8"));
						binary.write(imageBytes);
						binary.write("</DATA>".getBytes("UTF-8"));
					} else {
						data.write("\">".getBytes("UTF-8"));
					}
					imageCounter++;
				}
			}
			if (linkOpened) {
				data.write("</a>".getBytes("UTF-8"));
			}
			data.write("</BODY></HTML>".getBytes("UTF-8"));
			// The BINARY block follows the closing HTML tags and appears only when at least one
			// image contributed data.
			if (binary.size() > 0) {
				data.write("<BINARY>".getBytes("UTF-8"));
				data.appendFrom(binary);
				data.write("</BINARY>".getBytes("UTF-8"));
			}
			chunk.data = data.toByteArray();
			chunk.length = data.size();
		} catch (Throwable th) {
			// On failure the chunk is still returned, with whatever data and length had been
			// assigned, possibly none.
			LogFile.GetInstance().Write("MessageContainer.GetMessage Exception: during creation of html representation. What(): " + th.toString());
		}
		return chunk;
	}

	public final void setSizeListener(SizeListener listener) {
		this.sizeListener = listener;
	}

	/**
	 * Returns 2 if any item reports layout type 2, otherwise 1, which is also the result when
	 * iteration throws.
	 */
	protected int getLayoutType() {
		try {
			int count = getCursor().getItemCount();
			for (int i = 0; i < count; i++) {
				if (getCursor().getItem(i).getLayoutType() == 2) {
					return 2;
				}
			}
		} catch (Throwable th) {
		}
		return 1;
	}

	/**
	 * Measures content width and edge offset before and after the change, and passes needsUpdate =
	 * true to scheduleUpdate only when either changed; nothing is scheduled if the value is
	 * unchanged.
	 */
	public void setExpanded(boolean expanded) {
		boolean needsUpdate = false, needsRefresh = false;
		if (this.expanded != expanded) {
			int oldWidth = getContentWidth();
			int oldHeight = getEdgeOffset();
			this.expanded = expanded;
			getCursor().setWidth(0);
			int newWidth = getContentWidth();
			int newHeight = getEdgeOffset();
			needsRefresh = true;
			needsUpdate = (newWidth != oldWidth || newHeight != oldHeight);
		}
		if (needsRefresh || needsUpdate) {
			try {
				scheduleUpdate(needsUpdate, null, 0);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Gets a plain text body from the message bubble if any.
	 * @return a plain text body from the message bubble
	 */
	public String getTextSnippet(boolean trim) {
		try {
			int startPos, id;
			StringBuilder normalChars = new StringBuilder();
			StringBuilder boldChars = new StringBuilder();
			// Runs of items sharing one isLocked state collect in normalChars; when that state
			// flips, the finished run moves to boldChars, and the result is boldChars followed by
			// the last run.
			int count = getCursor().getItemCount();
			int flag = getDirectionFlag();
			if (flag == DIRECTION_RTL) {
				startPos = count - 1; id = -1;
			} else {
				id = 1; startPos = 0;
			}
			boolean isBold = false;
			for (int i = startPos; i < count && i >= 0; i += id) {
				ItemListLayout.Item item = getCursor().getItem(i);
				boolean itemBold = item.isLocked();
				// The first item sets the starting state, so no empty run is flushed at the start.
				if (i == startPos) isBold = itemBold;
				if (isBold != itemBold) {
					boldChars.append(normalChars);
					normalChars.setLength(0);
					isBold = itemBold;
				}
				if (item instanceof ListItem) {
					if (flag == DIRECTION_RTL && !itemBold) {
						// Walking RTL backwards, unlocked items are prepended, which restores
						// reading order: items A then B, visited as B then A, give "AB"; locked
						// items are appended instead.
						normalChars.insert(0, ((ListItem) item).originalText.toString());
					} else {
						normalChars.append(((ListItem) item).originalText.toString());
					}
				} else if (item instanceof EmojiSegment) {
					EmojiSegment segment = (EmojiSegment) item;
					if (flag == DIRECTION_RTL && !itemBold) {
						normalChars.insert(0, segment.getText());
					} else {
						normalChars.append(segment.getText());
					}
				} else if (item instanceof NewlineSegment) {
					// Newlines become a single space, and images become the placeholder string
					// unless trim is true; any other item type adds nothing.
					if (flag == DIRECTION_RTL && !itemBold) {
						normalChars.insert(0, " ");
					} else {
						normalChars.append(" ");
					}
				} else if (!trim && item instanceof ImageItem) {
					if (flag == DIRECTION_RTL && !itemBold) {
						normalChars.insert(0, ThemeResources2.getInstance().getString2(ResourceIds4.imagePlaceholderText));
					} else {
						normalChars.append(ThemeResources2.getInstance().getString2(ResourceIds4.imagePlaceholderText));
					}
				}
			}
			String output = boldChars.append(normalChars).toString();
			return output;
		} catch (Throwable th) {
			LogFile.GetInstance().Write("MessageContainer.GetTextSnippet Exception: during creation. What(): " + th.toString());
			// Any failure is logged and yields null instead of a partial snippet.
			return null;
		}
	}

	public final void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Keeps the RGB bits and forces alpha to 0x60 (96 of 255); for example 0xFF112233 becomes
	 * 0x60112233.
	 */
	int toTranslucent(int color) {
		return color & 0xffffff | 0x60000000;
	}

	/**
	 * Once the last animating item is removed, the shared spin and swing animations are cancelled
	 * and reset if they are running, posted as scheduler tasks instead of run inline.
	 */
	protected void removeAnimatingItem(ItemListLayout.Item item) {
		animatingItems.remove(item);
		if (animatingItems.isEmpty()) {
			if (spinAnimation.hasStarted() && !spinAnimation.hasEnded()) {
				TaskScheduler.getInstance().post(new Runnable() {
					@Override
					public void run() {
						ChatBubbleView.spinAnimation.cancel();
						ChatBubbleView.spinAnimation.reset();
					}
				});
			}
			if (swingAnimation.hasStarted() && !swingAnimation.hasEnded()) {
				TaskScheduler.getInstance().post(new Runnable() {
					@Override
					public void run() {
						ChatBubbleView.swingAnimation.cancel();
						ChatBubbleView.swingAnimation.reset();
					}
				});
			}
		}
	}
}
