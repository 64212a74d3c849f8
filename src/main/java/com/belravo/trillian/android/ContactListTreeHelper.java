package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Contact-row and avatar helpers shared by the contact list, the chat window and the account
 * screens: round and square avatars, letter avatars, and the small views a contact row is made of.
 */
public final class ContactListTreeHelper
{
	private ContactListTreeHelper()
	{
	}

	/**
	 * The two avatars of a group chat shown as a pair, with the names they stand for.
	 */
	public static class AvatarSources
	{
		public AvatarImageHolder avatarA;
		public String nameA;
		public String firstNameA;
		public String lastNameA;
		public AvatarImageHolder avatarB;
		public String nameB;
		public String firstNameB;
		public String lastNameB;
	}

	/**
	 * Crops the middle square of bitmap to a circle. With border set, a ring of borderColor is
	 * drawn round the edge. A null bitmap gives null.
	 */
	public static Bitmap cropToCircle(Bitmap bitmap, int borderColor, boolean border)
	{
		if (bitmap == null)
		{
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (size <= 0)
		{
			return null;
		}
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		if (border)
		{
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			float width = Math.max(1f, size / 32f);
			ring.setStrokeWidth(width);
			ring.setColor(borderColor);
			canvas.drawCircle(r, r, r - width / 2f, ring);
		}
		return out;
	}

	/**
	 * Puts bitmap on a background of bgColor (seen through its transparent parts) and, with circle
	 * set, crops the result to a circle.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int bgColor, boolean circle)
	{
		if (bitmap == null)
		{
			return null;
		}
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(bgColor);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return circle ? cropToCircle(out, bgColor, false) : out;
	}

	/**
	 * The letters an avatar shows: the first letters of first and last name when either is set,
	 * otherwise the first letter of name, otherwise "?".
	 */
	static String initials(String name, String firstName, String lastName)
	{
		StringBuilder sb = new StringBuilder(2);
		if (firstName != null && firstName.trim().length() > 0)
		{
			sb.append(firstName.trim().charAt(0));
		}
		if (lastName != null && lastName.trim().length() > 0)
		{
			sb.append(lastName.trim().charAt(0));
		}
		if (sb.length() == 0 && name != null && name.trim().length() > 0)
		{
			sb.append(name.trim().charAt(0));
		}
		if (sb.length() == 0)
		{
			sb.append('?');
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Draws a size x size avatar of the name's initials on bgColor. textColor -1 picks white or
	 * black, whichever reads on the background; round crops it to a circle; a group shows the
	 * first letter of its name only.
	 */
	public static Bitmap renderInitialsAvatar(String name, String firstName, String lastName, int bgColor, int textColor, int size,
			boolean round, boolean group, boolean bold)
	{
		if (size <= 0)
		{
			return null;
		}
		String text = group ? initials(name, null, null) : initials(name, firstName, lastName);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		bg.setColor(bgColor);
		if (round)
		{
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
		}
		else
		{
			canvas.drawRect(0, 0, size, size, bg);
		}
		Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (textColor == -1)
		{
			double lum = (0.299 * Color.red(bgColor) + 0.587 * Color.green(bgColor) + 0.114 * Color.blue(bgColor)) / 255;
			textColor = lum > 0.6 ? Color.BLACK : Color.WHITE;
		}
		fg.setColor(textColor);
		fg.setTextAlign(Paint.Align.CENTER);
		fg.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		fg.setTextSize(size * (text.length() > 1 ? 0.38f : 0.45f));
		Rect bounds = new Rect();
		fg.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, fg);
		return out;
	}

	/**
	 * A letter avatar for a message sender: the avatar text when the contact has one, else the
	 * initials of name.
	 */
	public static Bitmap createLetterAvatar(String name, String avatarText, String avatarId, int bgColor, int textColor, int size,
			boolean round, boolean group)
	{
		if (avatarText != null && avatarText.trim().length() > 0)
		{
			return renderInitialsAvatar(avatarText, null, null, bgColor, textColor, size, round, true, true);
		}
		return renderInitialsAvatar(name, null, null, bgColor, textColor, size, round, group, true);
	}

	/**
	 * Loads the avatar of avatarContact (round when round is set) at size pixels and, with
	 * setImage, shows it in view. Returns the bitmap, or null while it is still loading.
	 */
	public static Bitmap loadAvatar(ImageView view, boolean round, ContactList.Contact contact, ContactList.Contact avatarContact,
			Object source, int size, boolean setImage, boolean grayscale)
	{
		ContactList.Contact c = avatarContact != null ? avatarContact : contact;
		Bitmap bitmap = null;
		if (c != null && size > 0)
		{
			bitmap = c.loadAvatar(size, round ? -size : size, true, false);
		}
		if (setImage && view != null)
		{
			view.setImageBitmap(bitmap);
			if (grayscale)
			{
				android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
				cm.setSaturation(0);
				view.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
			}
			else
			{
				view.clearColorFilter();
			}
		}
		return bitmap;
	}

	/**
	 * The round status dot next to a contact's name, coloured by presence.
	 */
	public static class StatusIcon extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String status;

		public StatusIcon(Context context)
		{
			super(context);
		}

		public StatusIcon(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setStatus(boolean large, int size, String status, boolean groupChat)
		{
			setStatus(large, size, status, groupChat, false);
		}

		/**
		 * Shows status; a group chat has no presence of its own, so its dot is hidden.
		 */
		public void setStatus(boolean large, int size, String status, boolean groupChat, boolean mobile)
		{
			this.status = status;
			setVisibility(groupChat ? View.GONE : View.VISIBLE);
			invalidate();
		}

		public String getStatus()
		{
			return status;
		}

		static int colorFor(String status)
		{
			if (status == null || !ContactList.isOnlineStatus(status) || "invisible".equalsIgnoreCase(status))
			{
				return 0xFF9E9E9E;
			}
			if ("away".equalsIgnoreCase(status) || "idle".equalsIgnoreCase(status))
			{
				return 0xFFFFB300;
			}
			if ("dnd".equalsIgnoreCase(status) || "busy".equalsIgnoreCase(status))
			{
				return 0xFFE53935;
			}
			return 0xFF43A047;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			float r = Math.min(w, h) / 2f;
			if (r <= 0)
			{
				return;
			}
			paint.setColor(colorFor(status));
			canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, r, paint);
		}
	}

	/**
	 * The image view a contact's avatar is shown in.
	 */
	public static class AvatarImageView extends AppCompatImageView
	{
		public AvatarImageView(Context context)
		{
			super(context);
		}

		public AvatarImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
	}

	/**
	 * The text view of a contact's name. It can shrink to its text, and in header style it is
	 * bold.
	 */
	public static class TextViewName extends AppCompatTextView
	{
		private boolean fitToText;

		public TextViewName(Context context)
		{
			super(context);
		}

		public TextViewName(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public void setFitToText(boolean fit)
		{
			this.fitToText = fit;
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (fit && lp != null)
			{
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				setLayoutParams(lp);
			}
			requestLayout();
		}

		public boolean isFitToText()
		{
			return fitToText;
		}

		public void setHeaderStyle(boolean header)
		{
			setTypeface(getTypeface(), header ? Typeface.BOLD : Typeface.NORMAL);
		}

		public void refreshText()
		{
			setText(getText());
			requestLayout();
		}

		public void refresh(boolean relayout)
		{
			if (relayout)
			{
				requestLayout();
			}
			invalidate();
		}
	}
}
