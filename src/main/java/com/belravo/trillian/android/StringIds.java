package com.belravo.trillian.android;

/**
 * Named string resource ids.
 */
public class StringIds {
	public static int passcodeTitle = R.string.passcode_title;
	public static int passcodeTooShort = R.string.passcode_too_short;
	public static int passcodesDoNotMatch = R.string.passcodes_do_not_match;
	public static int wrongPasscode = R.string.wrong_passcode;
	public static int currentPasscodeHint = R.string.current_passcode_hint;
	public static int newPasscodeHint = R.string.new_passcode_hint;
	public static int confirmPasscodeHint = R.string.confirm_passcode_hint;
	public static int forgotPasscodeText = R.string.forgot_passcode_text;
	public static int logoutText = R.string.passcode_logout_text;
	public static int saveText = R.string.passcode_save_text;
	// Message bubbles (ChatMessageItem).
	public static int privateBadge = R.string.TEXT__MessageWindowScreen__Label__BOT;
	public static int editedSuffix = R.string.TEXT__MessageWindowScreen__Label__Timestamp__Label_Edited;
	public static int privateSeen = R.string.TEXT__MessageWindowScreen__Label__OnlySeenByYou;
	public static int timeToday = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Today;
	public static int timeYesterday = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Yesterday;
	public static int timeThisWeek = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Day;
	public static int timeDate = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full;
	public static int IMAGE_LOAD_ERROR = R.string.image_load_error;
}
