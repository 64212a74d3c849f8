package com.belravo.trillian.android;

/** Named styleable arrays and their attribute indexes, read from R. */
public final class Styleables {
	public static int[] centeredImageTextButton = R.styleable.CenteredImageTextButton;
	public static int centeredImageTextButtonIconTint = R.styleable.CenteredImageTextButton_iconTint;
	public static int centeredImageTextButtonIconSize = R.styleable.CenteredImageTextButton_iconSize;
	public static int centeredImageTextButtonDrawablePadding = R.styleable.CenteredImageTextButton_android_drawablePadding;
}
