package com.belravo.trillian.android;

/**
 * Resource ids in Android's packed layout: package 0x7f, type 0x0e, then the entry index. Each
 * field's suffix is its own value in hex, e.g. 0x7f0e001c = 2131623936 + 28 = 2131623964.
 */
public abstract class ResourceIds3
{
	/**
	 * The fields are not final, so they are not compile-time constants and cannot serve as switch
	 * case labels.
	 */
	public static int layout_7f0e001c = 2131623964;
	public static int layout_7f0e001d =                2131623965;
	public static int layout_7f0e001e = 2131623966;
	public static int layout_7f0e001f = 2131623967;
	public static int layout_7f0e0020 = 2131623968;
	public static int layout_7f0e0021 = 2131623969;
	public static int layout_7f0e0022 = 2131623970;
	public static int layout_7f0e0023 = 2131623971;
	public static int layout_7f0e0024 = 2131623972;
	public static int layout_7f0e0025 = 2131623973;
	public static int layout_7f0e0026 = 2131623974;
	public static int layout_7f0e0027 = 2131623975;
	public static int layout_7f0e0028 = 2131623976;
	public static int layout_7f0e0029 = 2131623977;
	public static int layout_7f0e002a = 2131623978;
	public static int layout_7f0e002b = 2131623979;
	public static int layout_7f0e003c = 2131623996;
	public static int layout_7f0e004c = 2131624012;
	public static int layout_7f0e004d = 2131624013;
	public static int layout_7f0e004e = 2131624014;
	public static int layout_7f0e004f = 2131624015;
	public static int layout_7f0e0050 = 2131624016;
	public static int layout_7f0e0051 = 2131624017;
	public static int layout_7f0e0052 = 2131624018;
	public static int layout_7f0e0053 = 2131624019;
	public static int layout_7f0e0055 = 2131624021;
	public static int layout_7f0e0058 = 2131624024;
	public static int layout_7f0e005a = 2131624026;
	public static int layout_7f0e005b = 2131624027;
	public static int layout_7f0e005c = 2131624028;
	public static int layout_7f0e005d = 2131624029;
	public static int layout_7f0e005e = 2131624030;
	public static int layout_7f0e005f = 2131624031;
	public static int layout_7f0e0060 = 2131624032;
	public static int layout_7f0e0061 = 2131624033;
	public static int layout_7f0e0062 = 2131624034;
	public static int layout_7f0e0063 = 2131624035;
	public static int layout_7f0e0064 = 2131624036;
	public static int layout_7f0e0065 = 2131624037;
	public static int layout_7f0e0066 = 2131624038;
	public static int layout_7f0e0067 = 2131624039;
	public static int layout_7f0e0068 = 2131624040;
	public static int layout_7f0e007c = 2131624060;
    public static int layout_7f0e007d = 2131624061;
    public static int layout_7f0e007e = 2131624062;
    public static int layout_7f0e007f = 2131624063;
    public static int layout_7f0e0080 = 2131624064;
    public static int layout_7f0e00a2 = 2131624098;
    public static int layout_7f0e00a3 = 2131624099;
    public static int layout_7f0e00a4 = 2131624100;
    public static int layout_7f0e00a5 = 2131624101;
    public static int layout_7f0e00a6 = 2131624102;
    public static int layout_7f0e00a9 = 2131624105;
    public static int layout_7f0e00b7 = 2131624119;
    public static int layout_7f0e00b8 = 2131624120;
    public static int layout_7f0e00c9 = 2131624137;
    public static int layout_7f0e00ca = 2131624138;
    public static int layout_7f0e00cb = 2131624139;
    public static int layout_7f0e00cc = 2131624140;
    public static int layout_7f0e00cd = 2131624141;
    public static int layout_7f0e00ce = 2131624142;
    public static int layout_7f0e00cf = 2131624143;
    public static int layout_7f0e00d0 = 2131624144;
    /**
     * The named entries fit the same sequence: activity_register_phone is 0x7f0e00d1 and home is
     * 0x7f0e00d5.
     */
    public static int activity_register_phone = 2131624145;
    public static int home = 2131624149;
    public static int layout_7f0e00d6 = 2131624150;
    public static int layout_7f0e00d7 = 2131624151;
    public static int layout_7f0e00d8 = 2131624152;
    public static int layout_7f0e00d9 = 2131624153;
    public static int layout_7f0e00da = 2131624154;
    public static int layout_7f0e00dd = 2131624157;
    public static int layout_7f0e00de = 2131624158;
    public static int layout_7f0e00df = 2131624159;
    public static int layout_7f0e00e0 = 2131624160;
    public static int layout_7f0e00e1 = 2131624161;
    public static int layout_7f0e00e2 = 2131624162;
    public static int layout_7f0e00e3 = 2131624163;
    public static int passcodeScreen = R.layout.passcode_keypad_screen;
    public static int accent_color_list_item = R.layout.accent_color_list_item;
    public static int accent_color_widget = R.layout.accent_color_widget;
    public static int globalPreferencesLayout = R.layout.global_preferences;
    public static int favoritesHeaderLayout = R.layout.favorites_header;
    public static int wizardFavoritesLayout = R.layout.wizard_favorites;
    public static int welcomeScreen = R.layout.welcome_screen;
    public static int inputDialogLayout = R.layout.input_dialog;
    public static int dialogEditTextLayout = R.layout.dialog_edit_text;
    public static int trillianAdSense = R.layout.trillian_ad_sense;
    public static int billingLayout = R.layout.billing_activity;
    public static int astraHeader = R.layout.astra_header;
    public static int contactsPage = R.layout.contacts_page;
    public static int favoritesPage = R.layout.favorites_page;
    public static int launchPadFragment = R.layout.launch_pad_fragment;
    public static int menuListItem = R.layout.menu_list_item;
    public static int menuPage = R.layout.menu_page;
    public static int statusListItem = R.layout.status_list_item;
    public static int deviceInfoScreen = R.layout.device_info_screen;
    public static int short_login_screen = R.layout.short_login_screen;
    public static int signupLayout = R.layout.register_wizard_account;
	public static int businessContactsGroup = R.string.contacts_group_business_contacts;
	public static int businessGroupChatsGroup = R.string.contacts_group_business_group_chats;
	public static int chatsGroup = R.string.contacts_group_chats;
	public static int defaultGroup = R.string.contacts_group_default;
	public static int domainContactsGroup = R.string.contacts_group_domain_contacts;
	public static int fontStyleBold = R.string.contacts_font_style_bold;
	public static int fontStyleLight = R.string.contacts_font_style_light;
	public static int fontStyleNormal = R.string.contacts_font_style_normal;
	public static int fontStyleSemiBold = R.string.contacts_font_style_semibold;
	public static int groupChatsGroup = R.string.contacts_group_group_chats;
	public static int menuAddToContacts = R.string.contacts_menu_add_to_contacts;
	public static int menuClose = R.string.contacts_menu_close;
	public static int menuCloseAlternate = R.string.contacts_menu_close_alternate;
	public static int menuGroupContacts = R.string.contacts_menu_group_contacts;
	public static int menuMarkPending = R.string.contacts_menu_mark_pending;
	public static int menuMute = R.string.contacts_menu_mute;
	public static int menuPrivacy = R.string.contacts_menu_privacy;
	public static int menuRemovePending = R.string.contacts_menu_remove_pending;
	public static int menuUnmute = R.string.contacts_menu_unmute;
	public static int offlineGroup = R.string.contacts_group_offline;
	public static int pendingGroup = R.string.contacts_group_pending;
	public static int phoneLabel = R.string.contacts_phone_label;
	public static int phoneNumbersGroup = R.string.contacts_group_phone_numbers;
	public static int searchResultsGroup = R.string.contacts_group_search_results;
	public static int teamContactsGroup = R.string.contacts_group_team_contacts;
	public static int teamGroupChatsGroup = R.string.contacts_group_team_group_chats;
	public static int teamGroupsGroup = R.string.contacts_group_team_groups;
    public static int layoutPrivacyScreen = R.layout.privacy_screen_activity;
    public static int layoutListItem = R.layout.privacy_list_item;
    public static int shareWithScreen = R.layout.share_with_screen;
	public static int callNotificationLayout = R.layout.call_notification;
	public static int inviteByPhoneList = R.layout.invite_by_phone_list;
	public static int wizardInviteLayout = R.layout.wizard_invite;
	public static int inviteContactByPhone = R.layout.invite_contact_by_phone;
	public static int layoutRequestItem = R.layout.add_request_item;
	public static int layoutAddRequest = R.layout.add_request;
	public static int layoutAddContact = R.layout.add_contact;
	public static int groupChatAddPeopleLayout = R.layout.group_chat_add_people;
    public static int registerMeLayout = R.layout.register_wizard_me;
    public static int registerConfirmPhoneLayout = R.layout.register_wizard_confirm_phone;
	public static int menuContactInfo = R.string.contacts_menu_contact_info;
    public static int wizardAccountsScreen = R.layout.wizard_accounts;
    public static int trillianScreenLayout = R.layout.trillian_screen;
    public static int meEntryLayout = R.layout.trillian_screen_me_entry;
    public static int deleteAccountLayout = R.layout.trillian_screen_delete_account;
    public static int statusOptionItem = R.layout.presence_status_option_item;
    public static int expiryOptionItem = R.layout.presence_expiry_option_item;
    public static int businessMessageItem = R.layout.presence_business_message_item;
    public static int presenceStatusLayout = R.layout.presence_status_screen;
}
