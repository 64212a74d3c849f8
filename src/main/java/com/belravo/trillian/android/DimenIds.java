package com.belravo.trillian.android;

/**
 * Named dimension resource ids.
 */
public class DimenIds {
	public static int keypadButtonSize = R.dimen.keypad_button_size;
	public static int keypadButtonTextSize = R.dimen.keypad_button_text_size;
}
