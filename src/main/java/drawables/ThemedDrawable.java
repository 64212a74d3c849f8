/*
 * Draws a resource bitmap stretched over the drawable's bounds. Its intrinsic size is the bitmap's
 * size, and 0 until setResourceId has loaded one. draw picks the paint's colour filter on every
 * call: a tint filter built from tintColor when tinted is true, otherwise the filter last passed
 * to setColorFilter.
 */
package drawables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.belravo.trillian.android.TrillianApplication;

/** A bitmap icon from the app's resources, drawn in a tint colour when tinted is set. */
public class ThemedDrawable extends android.graphics.drawable.Drawable {
	public int tintColor;
	public boolean tinted;

	private Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private ColorFilter externalColorFilter;

	public void setResourceId(int resId) {
		bitmap = BitmapFactory.decodeResource(TrillianApplication.getAppContext().getResources(), resId);
		invalidateSelf();
	}

	public int getWidth() {
		// 0 before any resource is set, or when the resource could not be decoded.
		return bitmap != null ? bitmap.getWidth() : 0;
	}

	public int getHeight() {
		return bitmap != null ? bitmap.getHeight() : 0;
	}

	@Override
	public int getIntrinsicWidth() {
		return getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		// SRC_IN keeps the bitmap's alpha but replaces its colours with tintColor, which gives a
		// one-colour silhouette; building the filter here means changes to tintColor or tinted
		// show on the next draw.
		paint.setColorFilter(tinted ? new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN) : externalColorFilter);
		canvas.drawBitmap(bitmap, null, getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// The filter is also kept in a field because draw overwrites the paint's filter each time,
		// and switching tinted off must bring this one back.
		externalColorFilter = colorFilter;
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
