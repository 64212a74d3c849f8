/*
 * Text paint whose style is a bit set (1 bold, 2 italic, 4 underline), given as an int or parsed
 * from a tag string. Each shadow it is given is recorded so copyShadowFrom can copy it to another
 * paint, and it offers whole-pixel text measures.
 */
package com.belravo.trillian.android;

import android.graphics.Typeface;
import android.text.TextPaint;

public class StyledTextPaint extends FontPaint {
    private int styleFlags;
    private char[] textBuffer = new char[1];
    private float shadowRadius = 0.0f;
    private float shadowDx = 0.0f;
    private float shadowDy = 0.0f;
    private int shadowColor = 0;

    StyledTextPaint(float textSize, int color, int styleFlags) {
        // FontPaint sets the same anti-aliased paint, typeface, underline, colour and size.
        super(textSize, color, styleFlags);
        this.styleFlags = styleFlags;
        // Bits 1 and 2 map to Typeface styles: italic alone uses style 2 (ITALIC), both together
        // use 3 (BOLD_ITALIC).
        if ((styleFlags & 1) != 0 && (styleFlags & 2) == 0) {
            setTypeface(Typeface.DEFAULT_BOLD);
        } else if ((styleFlags & 2) != 0 && (styleFlags & 1) == 0) {
            setTypeface(Typeface.create((String) null, 2));
        } else if ((styleFlags & 1) != 0 && (styleFlags & 2) != 0) {
            setTypeface(Typeface.create((String) null, 3));
        } else {
            setTypeface(Typeface.DEFAULT);
        }
        setUnderlineText((styleFlags & 4) != 0);
        setColor(color);
        setTextSize(textSize);
    }

    StyledTextPaint(float textSize, int color, String styleTag) {
        this(textSize, color, parseStyleFlags(styleTag));
    }

    /**
     * Copies size, colour and style flags only; the shadow is not copied, nor is it by withStyle.
     */
    StyledTextPaint(StyledTextPaint other) {
        this(other.getTextSize(), other.getColor(), other.getStyleFlags());
    }

    private static int parseStyleFlags(String styleTag) {
        int flags = 0;
        // Substring matches, so "bold italic underlined" gives 7 and "bolder" also counts as bold;
        // a null tag throws.
        if (styleTag.indexOf("bold") >= 0) {
            flags = 1;
        }
        if (styleTag.indexOf("italic") >= 0) {
            flags |= 2;
        }
        if (styleTag.indexOf("underlined") >= 0) {
            return flags | 4;
        }
        return flags;
    }

    public static int parseBoldItalicFlags(String styleTag) {
        int flags = 0;
        if (styleTag.indexOf("bold") >= 0) {
            flags = 1;
        }
        // Same parse without underline: "bold underlined" gives 1.
        if (styleTag.indexOf("italic") >= 0) {
            return flags | 2;
        }
        return flags;
    }

    public final StyledTextPaint withStyle(int newStyleFlags) {
        return new StyledTextPaint(getTextSize(), getColor(), newStyleFlags);
    }

    public final int measureTextWidth(String text) {
        return (int) measureText(text);
    }

    public final int measureTextRange(String text, int start, int end) {
        // The third argument is a length: ("hello", 1, 3) measures "ell"; the width is truncated
        // to an int.
        return (int) measureText(text, start, end + start);
    }

    public final int getAscentPx() {
        // ascent() is negative, so the sign flip gives a positive height, e.g. -14.6 becomes 14.
        return (int) (-ascent());
    }

    public final int getStyleFlags() {
        return this.styleFlags;
    }

    public final int getTextSizePx() {
        return (int) getTextSize();
    }

    public void copyShadowFrom(StyledTextPaint source) {
        setShadowLayer(source.shadowRadius, source.shadowDx, source.shadowDy, source.shadowColor);
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        // Kept in fields because copyShadowFrom reads them back from the source paint.
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
        this.shadowColor = color;
        super.setShadowLayer(radius, dx, dy, color);
    }
}
