package com.belravo.trillian.android;

/** Named styleable arrays and their attribute indexes, read from R. */
public final class StyleableAttrs {
	public static int[] flowLayout = R.styleable.FlowLayout;
	public static int flowLayoutHorizontalSpacing = R.styleable.FlowLayout_horizontalSpacing;
	public static int flowLayoutVerticalSpacing = R.styleable.FlowLayout_verticalSpacing;
}
