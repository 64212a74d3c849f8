/*
 * Gives the passcode screen, message bubbles, the IM accounts list, call feedback and image
 * loading their string resource ids through named static fields. The fields are public, static and
 * not final, so each value is copied from R when the class is first initialized. As a result they
 * are not compile-time constants and cannot be switch case labels. Assigning a field also changes
 * what every later reader gets.
 */
package com.belravo.trillian.android;

/**
 * Named string resource ids.
 */
public class StringIds {
	/**
	 * Passcode texts: the title, the validation errors, the three field hints, and the forgot,
	 * logout and save texts.
	 */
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
	/**
	 * The Java names differ from the resource keys they point to, so a rename has to be searched
	 * for under both names.
	 */
	public static int editedSuffix = R.string.TEXT__MessageWindowScreen__Label__Timestamp__Label_Edited;
	public static int privateSeen = R.string.TEXT__MessageWindowScreen__Label__OnlySeenByYou;
	public static int timeToday = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Today;
	public static int timeYesterday = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Yesterday;
	public static int timeThisWeek = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Day;
	public static int timeDate = R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full;
    /**
     * These snake_case names match their resource names minus the accounts_im_ prefix. The
     * exception is cancel, which points to accounts_cancel.
     */
    public static int accounts_title = R.string.accounts_im_accounts_title;
    public static int add_account = R.string.accounts_im_add_account;
    public static int connect = R.string.accounts_im_connect;
    public static int disconnect = R.string.accounts_im_disconnect;
    public static int remove = R.string.accounts_im_remove;
    public static int connect_all = R.string.accounts_im_connect_all;
    public static int disconnect_all = R.string.accounts_im_disconnect_all;
    public static int connect_all_confirm = R.string.accounts_im_connect_all_confirm;
    public static int disconnect_all_confirm = R.string.accounts_im_disconnect_all_confirm;
    public static int connect_account_confirm = R.string.accounts_im_connect_account_confirm;
    public static int disconnect_account_confirm = R.string.accounts_im_disconnect_account_confirm;
    public static int remove_account_confirm = R.string.accounts_im_remove_account_confirm;
    public static int edit_account = R.string.accounts_im_edit_account;
    public static int remove_account = R.string.accounts_im_remove_account;
    public static int cancel = R.string.accounts_cancel;
	/**
	 * Buttons that move through the call feedback steps.
	 */
	public static int call_feedback_next = R.string.call_feedback_next;
	public static int call_feedback_skip = R.string.call_feedback_skip;
	public static int call_feedback_submit = R.string.call_feedback_submit;
	/**
	 * The five rating labels sit in separate fields numbered 1 to 5 and no array here orders them,
	 * so a caller has to map a numeric rating to a field itself.
	 */
	public static int call_rating_1 = R.string.call_rating_1;
	public static int call_rating_2 = R.string.call_rating_2;
	public static int call_rating_3 = R.string.call_rating_3;
	public static int call_rating_4 = R.string.call_rating_4;
	public static int call_rating_5 = R.string.call_rating_5;
	/**
	 * The seven negative and seven positive feedback options are numbered 1 to 7 in the same way
	 * as the ratings.
	 */
	public static int call_feedback_negative_1 = R.string.call_feedback_negative_1;
	public static int call_feedback_negative_2 = R.string.call_feedback_negative_2;
	public static int call_feedback_negative_3 = R.string.call_feedback_negative_3;
	public static int call_feedback_negative_4 = R.string.call_feedback_negative_4;
	public static int call_feedback_negative_5 = R.string.call_feedback_negative_5;
	public static int call_feedback_negative_6 = R.string.call_feedback_negative_6;
	public static int call_feedback_negative_7 = R.string.call_feedback_negative_7;
	public static int call_feedback_positive_1 = R.string.call_feedback_positive_1;
	public static int call_feedback_positive_2 = R.string.call_feedback_positive_2;
	public static int call_feedback_positive_3 = R.string.call_feedback_positive_3;
	public static int call_feedback_positive_4 = R.string.call_feedback_positive_4;
	public static int call_feedback_positive_5 = R.string.call_feedback_positive_5;
	public static int call_feedback_positive_6 = R.string.call_feedback_positive_6;
	public static int call_feedback_positive_7 = R.string.call_feedback_positive_7;
	/**
	 * One id per call outcome, as named in each field.
	 */
	public static int call_status_busy = R.string.call_status_busy;
	public static int call_status_dnd = R.string.call_status_dnd;
	public static int call_status_declined = R.string.call_status_declined;
	public static int call_status_hangup = R.string.call_status_hangup;
	public static int call_status_timed_out = R.string.call_status_timed_out;
	public static int call_status_no_video = R.string.call_status_no_video;
	/**
	 * The only upper-case field name here; it points to image_load_error.
	 */
	public static int IMAGE_LOAD_ERROR = R.string.image_load_error;
}
