package com.belravo.trillian.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * An unread count in a rounded badge. Alone it fills its bounds (the home screen's chats tab); wrapped
 * around an icon it draws the icon and puts the badge at its top right (a chat's back button).
 * Nothing is drawn for a count of 0; a highlighted badge (a mention) takes a stronger colour.
 */
public class BadgeDrawable extends Drawable {
	private static final int BADGE_COLOR = 0xFFE53935;
	private static final int HIGHLIGHT_COLOR = 0xFFFF6F00;

	public int count = 0;
	public boolean highlighted = false;
	public float cornerRadius = 0;
	public float textSize = 0;

	private final Drawable icon;
	private final int badgeWidth;
	private final int badgeHeight;
	private final int padding;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF badge = new RectF();

	public BadgeDrawable() {
		this(null, 0, 0, 0);
	}

	public BadgeDrawable(Drawable icon, int badgeWidth, int badgeHeight, int padding) {
		this.icon = icon;
		this.badgeWidth = badgeWidth;
		this.badgeHeight = badgeHeight;
		this.padding = padding;
		text.setColor(0xFFFFFFFF);
		text.setTextAlign(Paint.Align.CENTER);
		text.setFakeBoldText(true);
	}

	private String label() {
		return count > 99 ? "99+" : Integer.toString(count);
	}

	/** The width the count text needs at the current text size. */
	public int measureWidth() {
		text.setTextSize(textSize > 0 ? textSize : getBounds().height() * 0.6f);
		return (int) Math.ceil(text.measureText(label()));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (icon != null) {
			icon.setBounds(b);
			icon.draw(canvas);
		}
		if (count <= 0) {
			return;
		}
		if (icon != null) {
			float w = Math.max(badgeWidth, measureWidth() + 2 * padding);
			badge.set(b.right - w, b.top, b.right, b.top + badgeHeight);
		} else {
			badge.set(b);
		}
		float radius = cornerRadius > 0 ? cornerRadius : badge.height() / 2;
		fill.setColor(highlighted ? HIGHLIGHT_COLOR : BADGE_COLOR);
		canvas.drawRoundRect(badge, radius, radius, fill);
		text.setTextSize(textSize > 0 ? textSize : badge.height() * 0.6f);
		float baseline = badge.centerY() - (text.descent() + text.ascent()) / 2;
		canvas.drawText(label(), badge.centerX(), baseline, text);
	}

	@Override
	public int getIntrinsicWidth() {
		return icon != null ? icon.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return icon != null ? icon.getIntrinsicHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		fill.setAlpha(alpha);
		text.setAlpha(alpha);
		if (icon != null) {
			icon.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (icon != null) {
			icon.setColorFilter(colorFilter);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
