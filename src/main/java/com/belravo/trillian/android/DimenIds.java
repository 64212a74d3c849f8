package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class DimenIds {
    public static int avatarSpacing = R.dimen.welcome_avatar_spacing;
    public static int avatarSize = R.dimen.welcome_avatar_size;
    public static int avatarStripHeight = R.dimen.welcome_avatar_strip_height;
    public static int inputFieldTopMargin = R.dimen.input_field_top_margin;
	public static int keypadButtonSize = R.dimen.keypad_button_size;
	public static int keypadButtonTextSize = R.dimen.keypad_button_text_size;
    public static int contactAvatarSize = R.dimen.contacts_contact_avatar_size;
    public static int contactDetailTextSize = R.dimen.contacts_contact_detail_text_size;
    public static int contactNameTextSize = R.dimen.contacts_contact_name_text_size;
    public static int sessionAvatarSize = R.dimen.contacts_session_avatar_size;
    public static int sessionDetailTextSize = R.dimen.contacts_session_detail_text_size;
    public static int sessionNameTextSize = R.dimen.contacts_session_name_text_size;
}
