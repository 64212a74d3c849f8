/*
 * A button that tints and resizes its compound drawables from styled attributes and pads itself so
 * the icon and label sit together in the middle rather than at the edges. init reads the
 * attributes, reworks the drawables and records the caller's left and right padding as a baseline.
 * Every later change that can move content (size, drawables, padding, text) goes through
 * centerContent. That method measures the widest text line with the button's Paint and sets
 * symmetric padding never below the baseline.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Button that supports compound drawable tinting and drawable size override, and also
 * centers the label text when used along with compound drawables.
 */

//=========================================================================================================
public class CenteredImageTextButton
    extends androidx.appcompat.widget.AppCompatButton
//=========================================================================================================
{
	private int iconTint = 0;       // Tint the button compound drawables with this color.  0 = no tint
	/**
	 * Pixel edge of a square icon; -1 when the attribute is absent, and only values above zero
	 * resize drawables.
	 */
	private int iconSize;
	/**
	 * Reused by getTextWidth so each measurement does not allocate a new Rect.
	 */
	private Rect textBounds;
	/**
	 * Padding chosen by XML or setPadding; centerContent never pads below it and writes through
	 * super.setPadding so these values are not overwritten.
	 */
	private int basePaddingLeft;
	private int basePaddingRight;

	//----------------------------------------------------------------------------------------------------
	public CenteredImageTextButton(Context context, AttributeSet attrs)
	//----------------------------------------------------------------------------------------------------
	{
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Returns the line that drives centering: text is split on newlines (StringTokenizer drops
	 * blank lines) and the longest line is kept. It is upper-cased when an all-caps transformation
	 * is active, so the measured width matches what is drawn.
	 */
	private String getDisplayedText()
	{
		String text = this.getText().toString();
		if (text.isEmpty())
			return "";

		List<String> lines = new ArrayList<String>();
		//--Separate by newlines
		StringTokenizer tokenizer = new StringTokenizer(text, "\n", false);
		while (tokenizer.hasMoreTokens())
			lines.add(tokenizer.nextToken());

		if (lines.isEmpty())
			return "";

		if (lines.size() == 1)
		{
			return isAllCaps() ? lines.get(0).toUpperCase() : lines.get(0);
		}
		else
		{
			//--Find longest line
			String string = lines.get(0);
			// Strict comparison keeps the earlier line on ties; for "OK\nCancel\nNo" the lengths
			// 2, 6, 2 leave "Cancel".
			for (int i=0;i<lines.size()-1;i++)
			{
				if (lines.get(i+1).length() > string.length() )
					string = lines.get(i+1);
			}
			return isAllCaps() ? string.toUpperCase() : string;
		}
	}

	private Drawable tintDrawable(final Drawable drawable)
	//----------------------------------------------------------------------------------------------------
	{
		// wrap plus mutate gives the drawable its own state, so the tint does not spread to other
		// users of the same resource.
		Drawable result = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();

		androidx.core.graphics.drawable.DrawableCompat.setTint(result, this.iconTint);

		return result;
	}

	//----------------------------------------------------------------------------------------------------
	private void init(final Context context, final AttributeSet attrs)
	//----------------------------------------------------------------------------------------------------
	{
		if (attrs != null)
		{
			TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.centeredImageTextButton);
			this.iconTint = typedArray.getColor(Styleables.centeredImageTextButtonIconTint, 0);
			this.iconSize = typedArray.getDimensionPixelSize(Styleables.centeredImageTextButtonIconSize, -1);

            // Drawable padding defaults to 4dp converted to pixels when the attribute is not set.
            float defaultCompoundDrawablePadding = ThemeResources2.getInstance().dpToPx(4.0F);
			setCompoundDrawablePadding((int) typedArray.getDimension(Styleables.centeredImageTextButtonDrawablePadding, defaultCompoundDrawablePadding));
			// Runs while iconTint and iconSize are already read and before the TypedArray is
			// recycled.
			this.applyCompoundDrawables();

			typedArray.recycle();
		}
		// Baseline padding is captured after attribute processing, and also when attrs is null.
		this.basePaddingLeft = getPaddingLeft();
		this.basePaddingRight = getPaddingRight();
	}

	//----------------------------------------------------------------------------------------------------
	private Drawable setIconBounds(final Drawable drawable)
	//----------------------------------------------------------------------------------------------------
	{
		// Sets the drawable's bounds, making it a square of iconSize by
		// iconSize.
		drawable.setBounds(0, 0, this.iconSize, this.iconSize);

		return drawable;
	}

	//----------------------------------------------------------------------------------------------------
	private void applyCompoundDrawables()
	//----------------------------------------------------------------------------------------------------
	{
		// Nothing is rebuilt unless a tint is set or a size attribute was supplied.
		if (this.iconTint != 0 || this.iconSize != -1)
		{
			Drawable[] compoundDrawables = getCompoundDrawables();

			if (compoundDrawables.length == 4)
			{
				Drawable[] modifiedDrawables = new Drawable[4];

				for (int index = 0; index < 4; index++)
				{
					Drawable drawable = compoundDrawables[index];

					if (drawable != null)
					{
						if (this.iconTint != 0)
						{
							drawable = this.tintDrawable(drawable);
						}
						if (this.iconSize > 0)
						{
							drawable = this.setIconBounds(drawable);
						}

						modifiedDrawables[index] = drawable;
					}
				}

				// With a size override the bounds just set must be kept, so setCompoundDrawables
				// is used; otherwise intrinsic bounds are applied to the tinted drawables.
				if (this.iconSize > 0)
				{
					setCompoundDrawables(modifiedDrawables[0], modifiedDrawables[1], modifiedDrawables[2], modifiedDrawables[3]);
				}
				else
				{
					setCompoundDrawablesWithIntrinsicBounds(modifiedDrawables[0], modifiedDrawables[1], modifiedDrawables[2], modifiedDrawables[3]);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------
	private void updateCenteringPadding()
	//----------------------------------------------------------------------------------------------------
	{
		// Uses the last measured width; before the first measure pass this is 0, centerContent
		// does nothing, and onSizeChanged does the first centering.
		this.centerContent(this.getMeasuredWidth());
	}

	//----------------------------------------------------------------------------------------------------
	private void centerContent(final int width)
	//----------------------------------------------------------------------------------------------------
	{
		if (width != 0)
		{
			Drawable[] compoundDrawables = this.getCompoundDrawables();

			// Supports only drawable[0] & drawable[2].
			if (compoundDrawables.length == 4)
			{
				Drawable leftDrawable = compoundDrawables[0];
				Drawable rightDrawable = compoundDrawables[2];

				if (leftDrawable != null || rightDrawable != null)
				{
					int textWidth = this.getTextWidth();
					// Drawable padding is counted as at least 1 px on each side of an icon.
					int compoundDrawablePadding = Math.max(this.getCompoundDrawablePadding(), 1);
					int leftWidth = leftDrawable == null ? 0 : leftDrawable.getBounds().width();
					int rightWidth = rightDrawable == null ? 0 : rightDrawable.getBounds().width();
					int padding;

					if (leftDrawable != null && rightDrawable != null)
					{
						// Example with one left icon: width 300, icon 24, drawable padding 8, text
						// 100 gives (300 - 24 - 16 - 100) / 2 = 80 px per side. With both icons,
						// both widths and four drawable paddings are subtracted instead.
						padding = (width - leftWidth - rightWidth - textWidth - compoundDrawablePadding * 4) / 2;
					}
					else
					{
						if(leftDrawable != null)
							padding = (width - leftWidth - compoundDrawablePadding * 2 - textWidth) / 2;
						else
							padding = (width - rightWidth - compoundDrawablePadding * 2 - textWidth) / 2;
					}

					// When content is wider than the view the result goes negative and Math.max
					// falls back to the baseline; super.setPadding leaves the baseline fields
					// untouched.
					super.setPadding(Math.max(this.basePaddingLeft, padding), this.getPaddingTop(), Math.max(padding, this.basePaddingRight), this.getPaddingBottom());
				}
			}
		}
	}

	/**
	 * Width of the tight bounding box of the displayed line under the current Paint, so font size
	 * and typeface are reflected.
	 */
	private int getTextWidth()
	{
		if (textBounds == null)
			textBounds = new Rect();

		final Paint paint = this.getPaint();
		final String displayedText = getDisplayedText();
		paint.getTextBounds(displayedText, 0, displayedText.length(), textBounds);
		return textBounds.width();
	}

	@Override
	public boolean isAllCaps()
	{
		TransformationMethod method = getTransformationMethod();
		if (method == null) return false;
		// All-caps is detected by the transformation's simple class name, so only a class with
		// exactly that name counts.
		return method.getClass().getSimpleName().equals("AllCapsTransformationMethod");
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	//----------------------------------------------------------------------------------------------------
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Recenters against the new width passed in.
		this.centerContent(w);
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom)
	//----------------------------------------------------------------------------------------------------
	{
		super.setCompoundDrawables(left, top, right, bottom);
		this.updateCenteringPadding();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom)
	//----------------------------------------------------------------------------------------------------
	{
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		this.updateCenteringPadding();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void setPadding(final int left, final int top, final int right, final int bottom)
	//----------------------------------------------------------------------------------------------------
	{
		super.setPadding(left, top, right, bottom);
		// Caller padding becomes the new baseline before recentering.
		this.basePaddingLeft = left;
		this.basePaddingRight = right;
		this.updateCenteringPadding();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void setText(final CharSequence text, final TextView.BufferType type)
	//----------------------------------------------------------------------------------------------------
	{
		// New text can change the widest line, so padding is recomputed.
		super.setText(text, type);
		this.updateCenteringPadding();
	}
}
