/*
 * A TextPaint with anti-aliasing, built from a text size, a color and style bits (bold, italic,
 * underlined) given as flags or as a style string. It keeps the style bits and the shadow settings
 * it was given, so that derive and setShadowLayer(FontPaint) can rebuild them on another paint.
 * The measurement helpers cut float widths and heights down to int.
 */
package com.belravo.trillian.android;

import android.graphics.Typeface;
import android.text.TextPaint;

public class FontPaint extends TextPaint
{
	public static final int FS_Normal = 0;
	public static final int FS_Bold = 1;
	public static final int FS_Italic = 2;
	public static final int FS_Underlined = 4;

	/**
	 * One-character buffer reused by getAdvance(char), shared by all calls on this instance.
	 */
	private char [] tmpGetAdvance_ = new char [1];

	private int fontStyle_ ;

	private float shadowRadius_ = 0.f;
	private float shadowDx_ = 0.f;
	private float shadowDy_ = 0.f;
	private int shadowColor_ = 0;

	FontPaint (float textSize, int color, int fontStyle)
	{
		super(TextPaint.ANTI_ALIAS_FLAG);
		
		fontStyle_ = fontStyle;

		// Bits 1 and 2 select one of four typefaces; bit 4 only turns on underlining. For example,
		// style 5 (bold and underlined) gives the default bold typeface with underline.
		if ((fontStyle & 1) != 0 && (fontStyle & 2) == 0)
		{
			setTypeface(Typeface.DEFAULT_BOLD);
		}
		else if ((fontStyle & 1) == 0 && (fontStyle & 2) != 0)
		{
			setTypeface(Typeface.create((String) null, Typeface.ITALIC));
		}
		else if ((fontStyle & 1) != 0 && (fontStyle & 2) != 0)
		{
			setTypeface(Typeface.create((String) null, Typeface.BOLD_ITALIC));
		}
		else
		{
			setTypeface(Typeface.DEFAULT);
		}

		setUnderlineText ((fontStyle & FS_Underlined) == 0 ? false : true);
		
		setColor (color);
		setTextSize (textSize);
	}
	
	/**
	 * Copies size, color and style bits; the shadow layer is not part of this copy.
	 */
	FontPaint (FontPaint copyPaint)
	{
		this (copyPaint.getTextSize(), copyPaint.getColor(), copyPaint.getFontStyle());
	}

	/**
	 * Uses substring search, so "bold italic" gives FS_Bold | FS_Italic = 3.
	 */
	private static int StringStyleToIntStyle(String style)
	{
		int intStyle = 0;
		
		if (style.indexOf("bold") >= 0)
			intStyle |= FS_Bold;
		
		if (style.indexOf("italic") >= 0)
			intStyle |= FS_Italic;
		
		if (style.indexOf("underlined") >= 0)
			intStyle |= FS_Underlined;
		
		return intStyle;
	}

	FontPaint(float textSize, int color, String fontStyle)
	{
		this(textSize, color, StringStyleToIntStyle(fontStyle));
	}

	/**
	 * Returns Typeface style constants rather than FS_ flags; "bold italic" yields BOLD | ITALIC,
	 * which equals BOLD_ITALIC.
	 */
	public static int StringStyleToIntTypeface(String style)
	{
		int type = Typeface.NORMAL;

		if (style.indexOf("bold") >= 0)
			type = Typeface.BOLD;
		if (style.indexOf("italic") >= 0)
			type |= Typeface.ITALIC;

		return type;
	}

	// return the width of the chars
	public final int getAdvance (StringBuilder s, int offset, int charCount)
	{
		return (int)(measureText (s.toString(), offset, offset + charCount));
	}

	// return the width of the chars
	public final int getAdvance (String s, int offset, int charCount)
	{
		return (int)(measureText (s, offset, offset + charCount));
	}
	
	// return the width of the string
	public final int getAdvance (String string)
	{
		return (int)(measureText (string));
	}

	// return the width of the char
	public final int getAdvance (char chr)
	{
		tmpGetAdvance_[0] = chr;
		return (int)(measureText (tmpGetAdvance_, 0, 1));
	}

	// return line height
	public final int getHeight()
	{
		// Uses the text size, not the font metrics.
		return (int)(getTextSize());
	}

	// return the ascent value
	public final int getBaseline()
	{
		// ascent() is negative above the baseline, so negating it gives a positive distance.
		return (int)(-ascent());
	}

	public final FontPaint derive (int fontStyle)
	{
		return new FontPaint (getTextSize(), getColor(), fontStyle);
	}

	public final int getFontStyle ()
	{
		return fontStyle_;
	}

	/**
	 * The values are recorded so that setShadowLayer(FontPaint) can copy them to another paint.
	 */
	@Override public void setShadowLayer (float radius, float dx, float dy, int color)
	{
		shadowRadius_ = radius;
		shadowDx_ = dx;
		shadowDy_ = dy;
		shadowColor_ = color;

		super.setShadowLayer (radius, dx, dy, color);
	}

	public void setShadowLayer (FontPaint other)
	{
		setShadowLayer (other.shadowRadius_, other.shadowDx_, other.shadowDy_, other.shadowColor_);
	}
}
