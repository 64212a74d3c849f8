/*
 * Keeps per-account settings and media policy for the signed-in account, and manages the local
 * image cache plus copies of files in public storage. GetInstance lazily creates one shared
 * object, whose constructor registers it with AstraAccountsStorage for account callbacks and with
 * ActivityBaseStuff for activity results. Option reads and writes go to the account named by
 * TrillianAPI when signed in, else to lastLoadedSessionAccountName_, which the session-loading
 * callback sets and OnLoggedOff clears; every write and batch end is passed to the static listener
 * vector. The cache methods share one folder under the app cache directory and a static name
 * counter guarded by the singleton's monitor. The document-picker save keeps a static pending path
 * until onActivityResult consumes it.
 */
package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Acts as the account-storage listener (session option loading) and the activity-result listener
 * (completing document-picker saves); most other account callbacks are left empty.
 */
public class AstraAccountProfile implements
 AstraAccountsStorage.AccountListener,
 ActivityBaseStuff.OnActivityResultListener
{
	
	/**
	 * Option keys, passed as the name argument of GetOption/SetOption and their typed variants,
	 * under which per-account values are stored.
	 */
	public final static String
		OPTION_WIZARD_WAS_RUN = "Account.WizardWasRun";
	
	 public final static String  OPTION_NOTIFICATIONS_ONGOING = "Account.Notifications_Ongoing";
	 public final static String  OPTION_MESSAGE = "Account.Message";
	 
	 public final static String OPTION_CALL_PERMISSION_DIALOG_WAS_RUN = "Account.CallPermissionsDialogWasRun";
	 
	 public final static String OPTION_POST_NOTIFICATION_PERMISSION_DIALOG_WAS_RUN = "Account.PostNotificationPermissionsDialogWasRun";
	 
	 public final static String OPTION_CALL_SCREEN_SHOW_BOTTOM_BUTTONS_BAR_EXPANDED_ON_FIRST_RUN = "Account.OPTION_CALL_SCREEN_SHOW_BOTTOM_BUTTONS_BAR_EXPANDED_ON_FIRST_RUN";
	  
	 public final static String
		OPTION_SET_AWAY = "Account.Set_Away";
	 
	public final static String
	 	OPTION_ACCOUNT_IGNORE_LIST = "Account.IgnoreList";
	 	
	public final static String
		OPTION_LAST_STATUS = "Account.LastStatus";
	 
	public final static String
		OPTION_SHOW_AVATAR = "Account.ShowAvatar";
	 
	public final static String
		OPTION_USE_ADDRESS_BOOK_AVATAR = "Account.UseAddressBookAvatar";
	 
	public final static String
		OPTION_CONTACT_LIST_TREE_SHOW_GROUPS = "Account.ContactListTree.ShowGroups";
	 
	  public final static String
	 	OPTION_CONTACT_LIST_TREE_SHOW_OFFLINE_CONTACTS = "Account.ContactListTree.ShowOfflineContacts";
	 
	  public final static String
	 	OPTION_CONTACT_LIST_TREE_SORT_CONTACTS = "Account.ContactListTree.SortContacts";
	 
	  public final static String
	 	OPTION_ANIMATE_IMAGES_IN_CHAT = "Account.AnimateImagesInChat";
	  
	  public final static String
		OPTION_SHOW_PROGRESS_FOR_AUTO_DOWNLOADED_IMAGE = "Account.ShowProgressForAutoDownloadedImagme";
  
	  public final static String
		OPTION_AUTO_DOWNLOAD_NEW_IMAGES_SIZE = "Account.AutoDownloadNewImagesSize";
	
	  public final static String
		OPTION_ASK_FOR_PHONE_EXISTING_USER_WAS_RUN = "Account.AskForPhoneWasRun";
	  
	  public final static String
		OPTION_AUTO_DOWNLOAD_OLD_IMAGES_SIZE = "Account.AutoDownloadOldImagesSize"; 
	  
	  public final static String	
		OPTION_KEYBOARD_SEND_BUTTON = "Account.KeyboardSendButton";
	  
	  public final static String
		OPTION_SHOW_READ_RECEIPTS = "Account.ShowReadReceipts";
	  
	  public final static String
		OPTION_SAVE_OUTGOING_IMAGES = "Account.SaveOutgoingImages";
	  
	  public final static String
		OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION = "Account.OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION";
		
 public final static String
 	OPTION_NOTIFICATIONS_LED =  "Account.Notifications_LED";
 
 public final static String
 	OPTION_NOTIFICATIONS_SOUND_FILE =  "Account.Notifications_Sound_File";
 	
 public final static String
 	OPTION_NOTIFICATIONS_VIBRATE =  "Account.Notifications_Vibrate";
 	
 public final static String
 	OPTION_NOTIFICATIONS_SHOW_MESSAGE_PREVIEW =  "Account.Notifications_ShowMessagePreview";
 	
 public final static String
	 OPTION_NOTIFICATIONS_SOUND =  "Account.Notifications_Sound";
 
 public final static String
 OPTION_MOBILE_INDICATOR = "Account.Mobile_Indicator";
 	
  /**
   * Values stored under OPTION_NOTIFICATIONS_LED.
   */
  public final static String
	 	VALUE_OPTION_NOTIFICATIONS_LED__Default = "Default";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Red = "Red";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Orange = "Orange";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Yellow = "Yellow";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Green = "Green";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Blue = "Blue";
  public final static String
	VALUE_OPTION_NOTIFICATIONS_LED__Indigo = "Indigo";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Violet = "Violet";
  public final static String
 	VALUE_OPTION_NOTIFICATIONS_LED__Off = "Off";
 
 /**
  * Values stored under OPTION_CONTACT_LIST_TREE_SORT_CONTACTS; the two groups below are for the
  * show-groups and show-offline-contacts options.
  */
 public final static String
 	VALUE_OPTION_SORT_CONTACTS__NAME = "name";
 public final static String  VALUE_OPTION_SORT_CONTACTS__LAST_NAME = "last_name";
 public final static String  VALUE_OPTION_SORT_CONTACTS__STATUS = "status";
 
 public final static String
 	VALUE_OPTION_SHOW_GROUPS__NONE = "none";
 public final static String  VALUE_OPTION_SHOW_GROUPS__GROUP = "group";
 public final static String  VALUE_OPTION_SHOW_GROUPS__SERVICE = "service";
 
 public final static String
 	VALUE_OPTION_SHOW_OFFLINE_CONTACTS__HIDE = "hide";
 public final static String  VALUE_OPTION_SHOW_OFFLINE_CONTACTS__SHOW = "show";
 public final static String  VALUE_OPTION_SHOW_OFFLINE_CONTACTS__GROUP = "group";
 
 /**
  * Image auto-download thresholds, kept as decimal byte counts in strings so they can be stored
  * through SetOption; for example 5242880 = 5 * 1024 * 1024 and 52428800 = 50 * 1024 * 1024.
  */
 public final static String
 	VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__No = "0";
 public final static String  VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__5MB = "5242880";
 public final static String  VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__10MB = "10485760";
 public final static String  VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__20MB = "20971520";
 public final static String  VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__30MB = "31457280";
 public final static String  VALUE_OPTION_AUTO_DOWNLOAD_IMAGES_SIZE__50MB = "52428800";
 
 
 /*
  * Trillian Policy
  */
 
 public final static String DOMAIN_POLICY__POLICY_AND_MEDIUM_(String policy, String medium)
 {
	 // Builds a per-medium policy key as policy + "." + medium. JABBER and OLARK (any case) both
	 // map to "xmpp", so ("trillian.media", "Olark") gives "trillian.media.xmpp", while
	 // ("trillian.media", "ASTRA") gives "trillian.media.astra". A null medium that reaches the
	 // last branch throws NullPointerException.
	 String result;
	 if(Utils.strEqualIgnoreCase(medium, "JABBER"))
	 {
		 result = policy+".xmpp";
	 }
	 else if (Utils.strEqualIgnoreCase(medium, "OLARK"))
	 {
		 result = policy+".xmpp";
	 }
	 else
	 {
		 // Locale.US keeps the lowercase result the same on every device locale, so the key always
		 // matches the stored setting name.
		 result = policy+"."+medium.toLowerCase(Locale.US);
	 }
	 
	 return result;
 }//public final static String DOMAIN_POLICY__POLICY_AND_MEDIUM_(String policy, String medium)
 
	/**
	 * Domain-policy setting names, checked on the current account with hasSetting/getSetting;
	 * several have per-medium forms built by DOMAIN_POLICY__POLICY_AND_MEDIUM_.
	 */
	public final static String
	DOMAIN_POLICY_TRILLIAN_MESSAGES_ATTACHMENTS =
	"trillian.messages.attachments";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_MESSAGES_AUTH_NOT_REQUIRED =
	"trillian.messages.auth_not_required";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_MESSAGES_EDIT_WINDOW =
	"trillian.messages.edit_window";	
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_HISTORY_DISCLAIMER_TEXT =
	"trillian.history.disclaimer.text";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_HISTORY_DISCLAIMER_FREQUENCY =
	"trillian.history.disclaimer.frequency";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_CONTACTS_ADD_IMPP =
	"trillian.contacts.add.impp";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_CONTACTS_SEARCH_IMPP =
	"trillian.contacts.search.impp";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_GROUPCHAT_CREATE_IMPP =
	"trillian.groupchat.create.impp";	
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_TURN =
	"trillian.turn";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_TURN_AUTH_HOSTNAME =
	"trillian.turn.auth.hostname";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_TURN_AUTH_TOKEN =
	"trillian.turn.auth.token";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_TURN_HOSTNAME =
	"trillian.turn.hostname";	
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_VOICE =
	"trillian.voice";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_STATUS_MESSAGE =
	"trillian.status.message";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_DISPLAYNAME =
	"trillian.settings.displayname";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_AVATAR =
	"trillian.settings.avatar";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_STATUS =
	"trillian.settings.status";
	
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_EMAIL =
	"trillian.settings.email";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_PHONE =
	"trillian.settings.phone";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_CONTACTS_GROUPS =
	"trillian.settings.contacts.groups";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_GIF =
	"trillian.settings.gif";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_SETTINGS_GIF_RATING =
	"trillian.settings.gif.rating";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_MEDIA_AUTHENTICATION =
	"trillian.media.authentication";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_HISTORY_VIEWABLE_FOR =
	"trillian.history.viewable_for";	
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_HISTORY_DISCLAIMER =
	"trillian.history.disclaimer";
	
	public final static String
	DOMAIN_POLICY_TRILLIAN_NOTIFICATIONS_MOBILE =
	"trillian.notifications.mobile";
	
	public final static String
	VALUE_OPTION_TRILLIAN_NOTIFICATIONS_MOBILE__PRIVATE =
	"private";

	/**
	 * Allow-list key for file extensions. GetPolicy_AllowSendMediaForCurrentPolicy reads it both
	 * as a single value and as a multi-value list.
	 */
	public final static String
	DOMAIN_POLICY_EXTENSION_TEMPLATE_FOR_TRILLIAN_MEDIA_EXTENSION_ALLOW =
	"trillian.media.extension.allow";
	
	public final static String
	DOMAIN_POLICY_PLUGIN_TEMPLATE_FOR_TRILLIAN_PLUGIN = 
	"trillian.plugin";
 
	public final static String DOMAIN_POLICY_TRILLIAN_HISTORY_LOCAL =
	"trillian.history.local";
	
	public final static String DOMAIN_POLICY_TRILLIAN_HISTORY_CLOUD =
	"trillian.history.cloud";
	
	public final static String DOMAIN_POLICY_TRILLIAN_PASSWORD_POLICY =
	 "trillian.password.policy";
	 /**
	  * Password-policy flags are distinct bits (1, 2, 4, 8), so a combined value tests each with a
	  * bitwise AND; for example, 5 = REQUIRE_UPPER | REQUIRE_NUMBER.
	  */
	 public final static int
	 	VALUE_POLICY_TRILLIAN_PASSWORD_POLICY__REQUIRE_UPPER = 1;
	 public final static int
	 	VALUE_POLICY_TRILLIAN_PASSWORD_POLICY__REQUIRE_LOWER = 2;
	public final static int
		VALUE_POLICY_TRILLIAN_PASSWORD_POLICY__REQUIRE_NUMBER = 4;
	public final static int
		VALUE_POLICY_TRILLIAN_PASSWORD_POLICY__REQUIRE_SYMBOL = 8;
		
	public final static String DOMAIN_POLICY_TRILLIAN_PASSWORD_MINIMUM_LENGTH =
	 	"trillian.password.minimum_length";
	
	public final static String DOMAIN_POLICY_TRILLIAN_PASSWORD_ALLOW_CHANGING =
	 	"trillian.password.allow_changing";
	 
	public final static String DOMAIN_POLICY_TRILLIAN_PASSWORD_CHANGING =
	 	"trillian.password_changing";
		 
	/**
	 * Per-medium media key, for example "trillian.media.xmpp" for a JABBER contact. The static
	 * final String it reads is a compile-time constant, so declaring it further down makes no
	 * difference.
	 */
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA(String medium)
	{
		return DOMAIN_POLICY__POLICY_AND_MEDIUM_(DOMAIN_POLICY_TRILLIAN_MEDIA,
												medium);
	}
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA =
		"trillian.media";
	
	/**
	 * Per-medium plugin key, for example "trillian.plugin.astra" for medium "ASTRA".
	 */
	public final static String DOMAIN_POLICY_TRILLIAN_PLUGIN_(String medium)
	{
		return DOMAIN_POLICY__POLICY_AND_MEDIUM_(DOMAIN_POLICY_PLUGIN_TEMPLATE_FOR_TRILLIAN_PLUGIN,
												medium);
	}
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_CACHE =
		"trillian.media.cache";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_SHARING =
		"trillian.media.sharing";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_LOCALSTORAGE_MOBILE =
		"trillian.media.source.localstorage.mobile";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_CAMERA_MOBILE =
		"trillian.media.source.camera.mobile";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_MICROPHONE_MOBILE =
		"trillian.media.source.microphone.mobile";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_SCREENCAPTURE_MOBILE =
		"trillian.media.source.screencapture.mobile";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MESSAGES_URGENT =
		"trillian.messages.urgent";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_REQUIRE_FINGERPRINT_UNLOCK =
		"trillian.authentication.require_fingerprint_unlock";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_REQUIRE_LOCK_SCREEN =
		"trillian.authentication.require_lock_screen";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_REQUIRE_FDE =
		"trillian.authentication.require_fde";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_BLOCK_TAMPERED_DEVICES =
		"trillian.authentication.block_tampered_devices";
	
	public final static String OPTION_DOMAIN_POLICY__PINCODE_VALUE =
		"trillian.authentication.pincode.value";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_PINCODE =
		"trillian.authentication.pincode";
	
	public final static String DOMAIN_POLICY_TRILLIAN_AUTHENTICATION_PINCODE_NETWORK_WHITE_LIST =
		"trillian.authentication.pincode.network_whitelist";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MESSAGES_READ_RECEIPTS =
		"trillian.messages.read_receipts";
	
	public final static String DOMAIN_POLICY_TRILLIAN_MESSAGES_EDITING =
		"trillian.messages.editing";
	
 // Policy checks for sending media
 
 private static boolean IsDomainPolicyVersion6100OrNewer(AstraAccountsStorage.AstraAccount currentAccount)
 {
  // Both conditions are needed: an account without "trillian.policy.version" is treated as older
  // and goes through GetPolicy_AllowSendMediaForOldPolicy.
  return
   currentAccount.hasSetting("trillian.policy.version") &&
   currentAccount.getIntSetting("trillian.policy.version") >= 6100;
 }//private static boolean IsDomainPolicyVersion6100OrNewer(
 
 // Checks shared by all media kinds for policy version 6100 and newer
 private static boolean GetPolicy_AllowSendMediaForCurrentPolicy(
  AstraAccountsStorage.AstraAccount currentAccount,
  ContactList.Contact contact,
  String fileExtension,
  String sourcePolicyName
 )
 {
  // The rules run in order and the first failing one returns false. If the global "trillian.media"
  // key is present with any value other than "server" (case-insensitive), all media sending is
  // blocked.
  if(
   currentAccount.hasSetting(DOMAIN_POLICY_TRILLIAN_MEDIA) &&
   !Utils.strEqualIgnoreCase(currentAccount.getSetting(DOMAIN_POLICY_TRILLIAN_MEDIA), "server")
   )
   return false;
  
  // Per-service block: for a JABBER contact, "trillian.media.xmpp" = "0" forbids sending. A null
  // contact skips this rule and the authentication rule below.
  if(
   contact != null &&
   currentAccount.hasSetting(DOMAIN_POLICY_TRILLIAN_MEDIA(contact.getService())) &&
   Utils.strEqualIgnoreCase(currentAccount.getSetting(DOMAIN_POLICY_TRILLIAN_MEDIA(contact.getService())), "0")
   )
   return false;
  
  // The caller passes the source key (local storage, camera or microphone), so each source can be
  // switched off on its own by setting it to "0".
  if(
   currentAccount.hasSetting(sourcePolicyName) &&
   Utils.strEqualIgnoreCase(currentAccount.getSetting(sourcePolicyName), "0")
   )
   return false;
  
  // A null fileExtension skips the allow-list entirely; otherwise the extension must pass both the
  // single-value check and the multi-value check.
  if(
   fileExtension != null &&
   currentAccount.hasSetting(DOMAIN_POLICY_EXTENSION_TEMPLATE_FOR_TRILLIAN_MEDIA_EXTENSION_ALLOW)
   )
  {
   String allowedExtension =
    currentAccount.getSetting(DOMAIN_POLICY_EXTENSION_TEMPLATE_FOR_TRILLIAN_MEDIA_EXTENSION_ALLOW);
   // Single-value form: with "jpg" allowed, sending "png" is refused.
   if(
    allowedExtension != null &&
    !Utils.strEqualIgnoreCase(fileExtension, allowedExtension)
    )
    return false;
   
   // Multi-value form: once the setting has a value list, the extension must appear in it.
   if(
    currentAccount.getSettingValues(DOMAIN_POLICY_EXTENSION_TEMPLATE_FOR_TRILLIAN_MEDIA_EXTENSION_ALLOW) != null &&
    !currentAccount.hasSettingValue(DOMAIN_POLICY_EXTENSION_TEMPLATE_FOR_TRILLIAN_MEDIA_EXTENSION_ALLOW, fileExtension)
    )
    return false;
   
  }//if(fileExtension != null && ...)
  
  // Applies only when the server protocol version is below 12 and media authentication is "1". In
  // that case only ASTRA-service contacts whose name host part equals the account's host part
  // pass; a host of h1 against an account host of h2 fails, and a missing host part on either side
  // also fails.
  if(
   TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 &&
   contact != null &&
   currentAccount.hasSetting(DOMAIN_POLICY_TRILLIAN_MEDIA_AUTHENTICATION) &&
   Utils.strEqualIgnoreCase(currentAccount.getSetting(DOMAIN_POLICY_TRILLIAN_MEDIA_AUTHENTICATION), "1")
   )
  {
   // Only contacts of the same host are allowed
   if(!Utils.strEqualIgnoreCase(contact.getService(), "ASTRA"))
    return false;
   
   String contactHost = Utils.GetHostPartFromEmailName(contact.getName());
   String accountHost = Utils.GetHostPartFromEmailName(currentAccount.getAccountId());
   if(
    contactHost == null ||
    accountHost == null ||
    !Utils.strEqualIgnoreCase(contactHost, accountHost)
    )
    return false;
   
  }//if(
  
  // Every rule passed.
  return true;
 }//private static boolean GetPolicy_AllowSendMediaForCurrentPolicy(
 
 // Checks for policy versions older than 6100
 private static boolean GetPolicy_AllowSendMediaForOldPolicy(
  AstraAccountsStorage.AstraAccount currentAccount,
  ContactList.Contact contact,
  String policyName
 )
 {
  // Old-policy rule: when the given key is present, its value must be "server", otherwise sending
  // is refused.
  if(
   currentAccount.hasSetting(policyName) &&
   !Utils.strEqualIgnoreCase(currentAccount.getSetting(policyName), "server")
   )
   return false;
  
  // With no contact there is no service to look up, so the global check decides on its own.
  if(contact == null)
   return true;
  
  // For example, policyName "trillian.filetransfer" with service "JABBER" checks
  // "trillian.filetransfer.xmpp"; only an explicit "0" there refuses.
  String mediumPolicyName = DOMAIN_POLICY__POLICY_AND_MEDIUM_(policyName, contact.getService());
  return
   !currentAccount.hasSetting(mediumPolicyName) ||
   !Utils.strEqualIgnoreCase(currentAccount.getSetting(mediumPolicyName), "0");
 }//private static boolean GetPolicy_AllowSendMediaForOldPolicy(
 
 /**
  * Decides whether images picked from storage may be sent to contact. The result is false with no
  * current account, true whenever GetMembershipDqdSet is set, and otherwise comes from the new or
  * old policy check chosen by policy version.
  */
 boolean GetPolicy_AllowSendImagesFromStorage(ContactList.Contact contact, String fileExtension)
 {
  AstraAccountsStorage.AstraAccount currentAccount =
   AstraAccountsStorage.getInstance().getCurrentAccount();
  if(currentAccount == null)
   return false;
  
  if(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet())
   return true;
  
  // The extension is lowercased before it is compared with the allow-list values.
  if(fileExtension != null)
   fileExtension = fileExtension.toLowerCase();
  
  if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  {
   return
    GetPolicy_AllowSendMediaForCurrentPolicy(
     currentAccount,
     contact,
     fileExtension,
     DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_LOCALSTORAGE_MOBILE
    );
  }//if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  
  // Under the old policy, storage images are governed by the plain "trillian.media" key and its
  // per-medium form.
  return GetPolicy_AllowSendMediaForOldPolicy(currentAccount, contact, DOMAIN_POLICY_TRILLIAN_MEDIA);
 }//boolean GetPolicy_AllowSendImagesFromStorage(
 
 /**
  * Same flow as GetPolicy_AllowSendImagesFromStorage, but the new-policy check uses the camera
  * source key.
  */
 boolean GetPolicy_AllowSendImagesFromCamera(ContactList.Contact contact, String fileExtension)
 {
  AstraAccountsStorage.AstraAccount currentAccount =
   AstraAccountsStorage.getInstance().getCurrentAccount();
  if(currentAccount == null)
   return false;
  
  if(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet())
   return true;
  
  if(fileExtension != null)
   fileExtension = fileExtension.toLowerCase();
  
  if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  {
   return
    GetPolicy_AllowSendMediaForCurrentPolicy(
     currentAccount,
     contact,
     fileExtension,
     DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_CAMERA_MOBILE
    );
  }//if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  
  return GetPolicy_AllowSendMediaForOldPolicy(currentAccount, contact, DOMAIN_POLICY_TRILLIAN_MEDIA);
 }//boolean GetPolicy_AllowSendImagesFromCamera(
 
 /**
  * Same flow for arbitrary files, with one extra gate: the account must be pro or a business
  * account before any policy is consulted. The new policy uses the local-storage source key, and
  * the old policy uses "trillian.filetransfer".
  */
 boolean GetPolicy_AllowSendFilesFromStorage(ContactList.Contact contact, String fileExtension)
 {
  AstraAccountsStorage.AstraAccount currentAccount =
   AstraAccountsStorage.getInstance().getCurrentAccount();
  if(currentAccount == null)
   return false;
  
  if(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet())
   return true;
  
  if(fileExtension != null)
   fileExtension = fileExtension.toLowerCase();
  
  // Files can be sent by pro and business accounts only
  if(!currentAccount.isPro() && !TrillianAPI.GetInstance().IsBusinessAccount())
   return false;
  
  if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  {
   return
    GetPolicy_AllowSendMediaForCurrentPolicy(
     currentAccount,
     contact,
     fileExtension,
     DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_LOCALSTORAGE_MOBILE
    );
  }//if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  
  return GetPolicy_AllowSendMediaForOldPolicy(currentAccount, contact, "trillian.filetransfer");
 }//boolean GetPolicy_AllowSendFilesFromStorage(
 
 /**
  * Voice clips use the microphone source key under the new policy. Under the old policy they also
  * need server protocol version 4 or higher and are governed by "trillian.voiceclips".
  */
 boolean GetPolicy_AllowSendVoiceClips(ContactList.Contact contact, String fileExtension)
 {
  AstraAccountsStorage.AstraAccount currentAccount =
   AstraAccountsStorage.getInstance().getCurrentAccount();
  if(currentAccount == null)
   return false;
  
  if(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet())
   return true;
  
  if(fileExtension != null)
   fileExtension = fileExtension.toLowerCase();
  
  if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  {
   return
    GetPolicy_AllowSendMediaForCurrentPolicy(
     currentAccount,
     contact,
     fileExtension,
     DOMAIN_POLICY_TRILLIAN_MEDIA_SOURCE_MICROPHONE_MOBILE
    );
  }//if(IsDomainPolicyVersion6100OrNewer(currentAccount))
  
  if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 4)
   return false;
  
  return GetPolicy_AllowSendMediaForOldPolicy(currentAccount, contact, "trillian.voiceclips");
 }//boolean GetPolicy_AllowSendVoiceClips(
	
	/**
	 * Registers listener in the static vector shared by the class, skipping duplicates, so a
	 * listener is notified once per event even if it is added twice.
	 */
	public void AddListener(EventListener listener)
    {
    	if(!listeners_.contains(listener))
    		listeners_.addElement(listener);
    }//public void AddListener(EventListener listener)

    /**
     * Removing a listener that was never added leaves the vector unchanged.
     */
    public void RemoveListener(EventListener listener)
    {
    	listeners_.removeElement(listener);
    }//public void RemoveListener(EventListener listener)
	
    
    // EventListener interface
    
    private static Vector<Object> listeners_ = new Vector<>(3);
    
    /**
     * Callbacks fanned out by OnOptionSetValue and OnFinishBatchOptionSetValue. The batch flag is
     * true after a session's options finish loading and false after
     * MarkOnFinishBatchOptionSetValue.
     */
    public interface EventListener
    {
    	public void OnOptionSetValue(String option, String value);
    	
    	public void OnFinishBatchOptionSetValue(boolean accountSessionLoading);
    	
    }//public interface EventListener
	
	
	
	// Implementation of AstraAccountsStorage.EventListener interface
	
	public void onAccountAdded(AstraAccountsStorage.AstraAccount consistAccount)
 {

	}// public void OnAstraAccountAdd(AstraAccountsStorage.AstraAccount consistAccount)

	public void OnAstraAccountRemove(AstraAccountsStorage.AstraAccount consistAccount)
 {

	}// public void OnAstraAccountRemove(AstraAccountsStorage.AstraAccount consistAccount)
 
 /**
  * Account id from the last session-option load. Option and preference lookups fall back to it
  * when nobody is signed in, and OnLoggedOff resets it to null.
  */
 private String lastLoadedSessionAccountName_;
 public String GetLastLoadedSessionAccountName()
 {
  return lastLoadedSessionAccountName_;
 }//public String GetLastLoadedSessionAccountName()
 
	/**
	 * Drops the fallback account first, so option calls after logoff resolve no account. When
	 * asked, and only if the global GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF is "1", old media
	 * objects are trimmed. Any exception is swallowed.
	 */
	public void OnLoggedOff(boolean removeCachedContentFolder)
 {
   lastLoadedSessionAccountName_ = null;
   
   try
   {
    
    if(removeCachedContentFolder)
    {
     
     String optionKey = GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF");
     if(Utils.strEqualIgnoreCase(optionKey, "1"))
     {
      
      MediaServerDownloader.RemoveSomeMediaObjectsOptimizationForOldestObjects();
      
     }// if(Utils.strEqualIgnoreCase(optionKey, "1"))
     
    }// if(removeCachedContentFolder)
    
   }
   catch(Throwable t)
   {

   }

 }// public void OnLoggedOff(boolean removeCachedContentFolder)

	/**
	 * Chooses the cleanup mode from the current account's trillian.media.cache setting, read with
	 * hasIntSetting(..., 1). With no current account cleanUpOnLogOnly stays false, so the whole
	 * cache folder is removed.
	 */
	public final void RemoveAllFilesInCache(final boolean cacheDir)
 {
  try
  {
   boolean cleanUpOnLogOnly = false;
   
   if(AstraAccountsStorage.getInstance().getCurrentAccount() != null)
   {
    cleanUpOnLogOnly = AstraAccountsStorage.getInstance().getCurrentAccount().hasIntSetting(DOMAIN_POLICY_TRILLIAN_MEDIA_CACHE, 1);
   }//if(AstraAccountsStorage.getInstance().getCurrentAccount() != null)
   
   RemoveAllFilesInCache(cacheDir, cleanUpOnLogOnly);
   
  }//try
  catch(Throwable t)
  {

  }

 }//public final void RemoveAllFilesInCache(final boolean cacheDir)
	
 /**
  * Removes the whole cache folder when cacheDir is true or cleanUpOnLogOnly is false. Otherwise it
  * walks the folder, deleting .jpg/.jpeg/.png files older than 14 days and every other entry. The
  * extension test is case-sensitive, so "A.JPG" goes to the other branch and is removed regardless
  * of age.
  */
 public final void RemoveAllFilesInCache(final boolean cacheDir, final boolean cleanUpOnLogOnly)
 {
  String imageCacheFullPathLocal = GetImageCacheFullPath();
  
  try
  {

   if(cacheDir ||
    !cleanUpOnLogOnly
    )
   {
   
    Utils.RemoveDir(imageCacheFullPathLocal);
    
   }//if(cacheDir ||
   else
   {
    
    Utils.DirIterate(imageCacheFullPathLocal, true, new Utils.DirIterator()
    {
     public void OnEntry(String absolutePath, String fileName, File fileForPath)
      throws java.io.IOException
     {
      try
      {
       
       long fileDate = fileForPath.lastModified(); 
          
       // Entries that are not regular files never count as images, so they go to the branch that
       // calls RemoveFile.
       boolean isImage =
       fileForPath.isFile() &&
       (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png"))
       ; 
       
       if(
        isImage
        )
       {
 
        // Images older than 14 days
        // need to be removed from storage
        
        int daysKeeping = 14; 
        // 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in int, so the product
        // does not overflow before it widens to long.
        long keepItems = daysKeeping * 24 * 60 * 60 * 1000;
        
        long nowMs = System.currentTimeMillis();
        long fileAge = nowMs - fileDate;
        
        if(
         fileAge > keepItems
         )
        {
  
         Utils.RemoveFile(absolutePath);
         
        }//if(
       
       }
       else
       {
        
        // Everything else is removed
        
        Utils.RemoveFile(absolutePath);
        
       }//else
        
      }
      catch(Throwable t)
      {
 
      }//catch(Throwable t)
      
     }// public void OnEntry(String absolutePath, String fileName, File fileForPath)
     
    });//Utils.DirIterate(imageCacheFullPathLocal, true, new Utils.DirIterator();
    
   }//else
   
  }
  catch(Throwable t)
  {

  }//catch(Throwable t)
  
 }//public final void RemoveAllFilesInCache
 
	
 /**
  * Prunes the image cache. Files older than 14 days are deleted along with their media-object
  * entries. The rest are collected oldest first with their total size, and when space is short and
  * the cache exceeds 500 MiB, the older half of them that are over a day old are deleted. The
  * media-object cache is saved once, and storage is rescanned if anything was removed. With an
  * empty cache path it instead deletes files starting with IMAGE_CACHE_FILE_NAME_PREFIX from the
  * root folder "".
  */
 public final void ClearImageCacheFromUnnecessaryData()
  throws java.io.IOException
 {
 
  int CLEAN_ALL_DATA_LESS_THAN_DAYS = 14;
  String imageCacheFullPathLocal = GetImageCacheFullPath();
  
  if(imageCacheFullPathLocal.length() > 0)
  {
   
   // 500 * MEGA = 524,288,000 bytes; MEGA is long, so the product is computed in long.
   final long MEGA = 1024*1024;
   
   final class FileHolder
   {
    public long lastModified;
    public long fileSize;
    public String fullPath;
    public String entryName;
   }// final class FileHolder

   
   // Mutable holder for results, because the anonymous iterator below can only capture effectively
   // final locals and cannot assign to them.
   final class CleanRet
   {
    public boolean existRemovedImageFiles = false;
    
    public int existRemovedImageFilesInt = 0;
    
    public long totalFilesSize = 0;
    
    public boolean MediaObjectCacheHasRemoved = false;
    
   };// final class CleanRet
   
   final CleanRet cleanRet = new CleanRet();
   
   
   Vector filesList = new Vector();
   
   // Remaining files are kept sorted oldest ----> newest
   Utils.DirIterate(imageCacheFullPathLocal, true, new Utils.DirIterator()
   {
    public void OnEntry(String absolutePath, String fileName, File fileForPath)
     throws java.io.IOException
    {
     
     long fileDate = fileForPath.lastModified(); 
     
     long nowMs = System.currentTimeMillis();
     
     // The 14-day limit is 1,209,600,000 ms, still in int range. Only regular files are deleted
     // here; directories reach neither branch.
     if(nowMs - fileDate > CLEAN_ALL_DATA_LESS_THAN_DAYS * 24 * 60 * 60 * 1000
      && fileForPath.isFile())
     {
      //remove
      cleanRet.existRemovedImageFiles = true;

      Utils.RemoveFile(absolutePath);
      
      // RemoveMediaObjectForFilePath is on the left of || so it runs for every deleted file; with
      // the operands swapped, short-circuiting would skip it once the flag was already true.
      cleanRet.MediaObjectCacheHasRemoved =
       MediaServerDownloader.RemoveMediaObjectForFilePath(fileName, false) ||
       cleanRet.MediaObjectCacheHasRemoved;
      
     }
     else if(fileForPath.isFile())
     {
      //remain
      FileHolder newItem = new FileHolder();
      newItem.lastModified = fileDate;
      newItem.fullPath = absolutePath;
      newItem.fileSize = fileForPath.length();
      newItem.entryName = fileName;
      
      cleanRet.totalFilesSize += newItem.fileSize;
      
      
      // Inserts into filesList in ascending lastModified order, so index 0 is the oldest surviving
      // file; this is what makes the "older half" loop below pick the oldest files.
      Utils.SortUtils.AddInAscent(filesList,
      new Comparator()
      {
       public int compare(Object object1, Object object2)
       {
        FileHolder item1 = (FileHolder)object1;
        FileHolder item2 = (FileHolder)object2;
        
        int result = item1.lastModified < item2.lastModified ? -1 : 1;
        return result;
       }
       
       public boolean equals(Object obj)
       {
        return obj.equals(this);
       }
       
      }, newItem);
      
     }

    }// public void OnEntry(String absolutePath, String fileName, File fileForPath)
    
   });//Utils.DirIterate(imageCacheFullPathLocal, true, new Utils.DirIterator();
   

   // Low on space and the cache is too big: remove the older half of the files
   // that are more than a day old
   long fileSystemFreeSize = GetImageCacheFreeSpace();
   // Trims when free space is known and below 500 MiB while the cache is above 500 MiB. For
   // example, 300 MiB free with 600 MiB cached trims. It also trims when free space reads 0
   // (GetImageCacheFreeSpace returns 0 on failure) and the cache is above 500 MiB.
   if(
    (fileSystemFreeSize > 0 && fileSystemFreeSize < (500*MEGA) && cleanRet.totalFilesSize > (500*MEGA))
    ||
    (fileSystemFreeSize <= 0 && cleanRet.totalFilesSize > (500*MEGA))
    )
   {
   	// Integer halving: 7 surviving files give indexes 0-2, the three oldest.
   	int checkEntryItemListSize = 
   			filesList.size()/2;
   	for(int checkEntryItemIndex = 0; checkEntryItemIndex < checkEntryItemListSize; ++checkEntryItemIndex)
   	{
   	 FileHolder checkEntryItem = (FileHolder)filesList.elementAt(checkEntryItemIndex);
    
    long checkEntryItemAge = System.currentTimeMillis() - checkEntryItem.lastModified;
    // Files modified within the last 86,400,000 ms (one day) are kept even in the older half.
    if(
     checkEntryItemAge > 24 * 60 * 60 * 1000L
     )
    {
     
     cleanRet.existRemovedImageFiles = true;
     
     try{Utils.RemoveFile(checkEntryItem.fullPath);}catch(Throwable t){}
     //Remove image from media object cache
     cleanRet.MediaObjectCacheHasRemoved =
      MediaServerDownloader.RemoveMediaObjectForFilePath(checkEntryItem.entryName, false) ||
      cleanRet.MediaObjectCacheHasRemoved;
     
    }//if(
   	}//for(int checkEntryItemIndex = 0; ...)
   }
   

   // The media-object cache is written once after all removals, not once per file.
   if(
     cleanRet.MediaObjectCacheHasRemoved
    )
   {
 
    MediaServerDownloader.SaveMediaObjectCache(true);

   }//if(
   
   {
    
    // Rescanning is skipped when no file was deleted.
    if(cleanRet.existRemovedImageFiles)
    {

     try
     {
   
      Utils.ForceMediaScannerRescanExternalStorage();
      
     }
     catch(Throwable t)
     {
 
     }
    }
    
   }
   
  }//if(imageCacheFullPathLocal.length() > 0)
  else //if(imageCacheFullPathLocal.length() > 0)
  {
   // No cache folder: remove prefixed cache files from the root folder
   
   final String prefixLocal =
   IMAGE_CACHE_FILE_NAME_PREFIX;
   // A separate holder for the root-folder branch, because the iterator cannot assign to a
   // captured local.
   class CleanRet
   {
    public boolean existRemovedFiles = false;
   };// class CleanRet
   
   final CleanRet cleanRetOlder = new CleanRet();
   
   Utils.DirIterate("", false, new Utils.DirIterator()
   {
    public void OnEntry(String absolutePath, String fileName, File fileForPath)
     throws java.io.IOException
    {
     // Only names starting with "file_" are removed; other files in the root folder are left.
     if(fileName.startsWith(prefixLocal))
     {
      cleanRetOlder.existRemovedFiles = true;
      
      Utils.RemoveFile(absolutePath);
      
     }
    }// public void OnEntry(String absolutePath, String fileName, File fileForPath)
    
   });//Utils.DirIterate("", false, new Utils.DirIterator();
   
   {
    
    if(cleanRetOlder.existRemovedFiles)
    {

     try
     {
   
      Utils.ForceMediaScannerRescanExternalStorage();
      
     }
     catch(Throwable t)
     {
 
     }
    }
    
   }

  }//else
  
 }//public final void ClearImageCacheFromUnnecessaryData()


 /**
  * Moves cached files between base directories by reading each file fully into memory, writing it
  * under GetImageCacheFullPath(newBaseDir) with the same entry name, and then deleting the
  * original. Identical directories do nothing. A non-empty old directory is walked recursively,
  * and files from subfolders all land flat in the new folder. An empty old directory means
  * prefixed files are taken from the root folder "".
  */
 public final void MoveImageCacheContent
 (
  String oldBaseDir,
  String newBaseDir
 )
  throws java.io.IOException
 {

  
  if(
   Utils.strEqual(oldBaseDir, newBaseDir)
   )
   return;
  
  if(
   oldBaseDir.length() > 0
  )
  {
    // The anonymous iterator needs an effectively final copy of newBaseDir.
    String newBaseDirLocal = newBaseDir;
    Utils.DirIterate(oldBaseDir, true, new Utils.DirIterator()
    {
     public void OnEntry(String absolutePath, String entryName, File fileForPath)
       throws java.io.IOException
     {
           if(fileForPath.isFile())
           {
      
            // We have to move this file
            String newFullFilePath =
            GetImageCacheFullPath(newBaseDirLocal) +
            entryName;
            
            // The write happens before the delete, so a failed write throws out of the iteration
            // with the original still in place.
            byte[] dataFromOldPath =
             Utils.FileContentRead(absolutePath);
            Utils.FileContentWrite(
            newFullFilePath,
            dataFromOldPath,
            false
            );
            
            // Remove file from old location
            Utils.RemoveFile(absolutePath);
            
           }
       
     }// public void OnEntry(String absolutePath, String entryName, File fileForPath)
     
    });// Utils.DirIterate(oldBaseDir, true, new Utils.DirIterator()

  
  }//if(
  else //oldBaseDir.length() > 0
  {
   
   final String newBaseDirLocal = newBaseDir;
   final String prefixLocal = IMAGE_CACHE_FILE_NAME_PREFIX;

   
   //Need to move all files with image cache file prefix to new image cache location
   
   Utils.DirIterate("", false, new Utils.DirIterator()
   {
    public void OnEntry(String absolutePath, String entryName, File fileForPath)
      throws java.io.IOException
    {
     // Only regular files carrying the cache prefix are moved; everything else in the root folder
     // stays.
     if(
      fileForPath.isFile() &&
      entryName.startsWith(prefixLocal)
      )
     {
      String newFullFilePath =
      GetImageCacheFullPath(newBaseDirLocal) +
      entryName;

      byte[] dataFromOldPath =
        Utils.FileContentRead(entryName);
       Utils.FileContentWrite(
       newFullFilePath,
       dataFromOldPath,
       false
       );
      
      // Remove file from old location
      Utils.RemoveFile(absolutePath);
      
     }//if(
     
    }// public void OnEntry(String absolutePath, String entryName, File fileForPath)
    
   });//Utils.DirIterate("", false, new Utils.DirIterator()

  }//else //oldBaseDir.length() > 0
  
 }//public final void MoveImageCacheContent(String oldBaseDir, String newBaseDir)
 
  // Options and session
 public SharedPreferences GetCurrentAccountSharedPreferences()
 {
  // Returns the private preferences file named
  // "com.belravo.trillian.android.SharedPreferencesForAccount." plus the account name (mode 0 is
  // MODE_PRIVATE). The signed-in account wins, then the last loaded session account; with neither,
  // the result is null.
  SharedPreferences
   result = null;
  
  if(
   TrillianAPI.GetInstance().IsAstraLoggedIn()
   )
  {
   result =
   TrillianApplication.GetTrillianAppInstance().getSharedPreferences(
   "com.belravo.trillian.android.SharedPreferencesForAccount."+
   TrillianAPI.GetInstance().GetAstraAccountName(),
   0
   );
   
  }// if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  {
   
   if(
    lastLoadedSessionAccountName_ != null
    )
   {
    
    result =
    TrillianApplication.GetTrillianAppInstance().getSharedPreferences(
    "com.belravo.trillian.android.SharedPreferencesForAccount."+
    lastLoadedSessionAccountName_,
    0
    );
    
   }//if(lastLoadedSessionAccountName_ != null)
   
   
  }//else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  
  return result;
 }//public SharedPreferences GetCurrentAccountSharedPreferences()
 
 /**
  * Reads a stored option from the signed-in account or, failing that, the last loaded session
  * account. The result is null when neither exists or the option is not stored. findAccount's
  * result is used directly, so the name must resolve to a stored account.
  */
 public String GetOption(String name)
 {
  String result = null;
  
  // We will work with options for currently logging in account
  
  if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  {
   
   String currentAccountName = 
     TrillianAPI.GetInstance().GetAstraAccountName();
   
   result =
    AstraAccountsStorage.getInstance().
    findAccount(
     currentAccountName
     ).
     getStoredValue(name);
  }//if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  {
   
   if(
    lastLoadedSessionAccountName_ != null
    )
   {
    result =
     AstraAccountsStorage.getInstance().
     findAccount(
     lastLoadedSessionAccountName_
      ).
      getStoredValue(name);
   }//if(lastLoadedSessionAccountName_ != null)
   
  }//else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  
  return result;
 }// public String GetOption(String name)

 /**
  * Same account resolution as GetOption, returning that account's stored option keys, or null when
  * no account name is available.
  */
 public Enumeration<String> GetOptionsKeys()
 {
   Enumeration<String> result = null;
   
   // We will work with options for currently logging in account
   
   if(TrillianAPI.GetInstance().IsAstraLoggedIn())
   {
    
    String currentAccountName = 
      TrillianAPI.GetInstance().GetAstraAccountName();
    
    result =
     AstraAccountsStorage.getInstance().
     findAccount(
      currentAccountName
      ).
      getStoredKeys();
   }//if(TrillianAPI.GetInstance().IsAstraLoggedIn())
   else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
   {
    
    if(
     lastLoadedSessionAccountName_ != null
     )
    {
     result =
      AstraAccountsStorage.getInstance().
      findAccount(
      lastLoadedSessionAccountName_
       ).
       getStoredKeys();
    }//if(lastLoadedSessionAccountName_ != null)
    
   }//else //if(TrillianAPI.GetInstance().IsAstraLoggedIn())
   
   return result;
 }//public Enumeration<String> GetOptionsKeys()
 
 /**
  * A missing option gives 0; a stored value that is not an integer makes Integer.parseInt throw
  * NumberFormatException to the caller.
  */
 public int GetOptionInt(String name)
 {
  int result = 0;
  
  String value = GetOption(name);
  if(value == null)
   return 0;
  else
   result = Integer.parseInt(value);
  
  return result;
 }//public int GetOptionInt(String name)


 /**
  * Same as GetOptionInt but parsed as long, with the same 0-on-missing and exception-on-bad-text
  * rules.
  */
 public long GetOptionLong(String name)
 {
  long result = 0;

  String value = GetOption(name);
  if(value == null)
   return 0;
  else
   result = Long.parseLong(value);

  return result;
 }//public long GetOptionLong(String name)
 
 
 /**
  * Any non-zero integer is true: "2" and "-1" give true, "0" gives false, and a missing option
  * gives false.
  */
 public boolean GetOptionIntAsBool(String name)
 {
  boolean result = false;
  
  String value = GetOption(name);
  if(value == null)
   return false;
  else
   result = 0 != Integer.parseInt(value);
  
  return result;
 }//public boolean GetOptionIntAsBool(String name)
 
 /**
  * Parses the stored text with Utils.ParseIntArray; the matching writer is SetOption(String,
  * int[]).
  */
 public int[] GetOptionIntArray(String name)
 {
  return
  Utils.ParseIntArray(
  GetOption(name)
  );
 }//public int[] GetOptionIntArray
 
 public void SetOption(String name, int[] valueIntArray)
 {
  SetOption(name, Utils.IntArrayToString(valueIntArray));
 }//public void SetOption(String name, int[] valueIntArray)
 
 /**
  * Stores the value on the resolved account, then notifies listeners. The notification happens
  * even when no account resolves, so listeners may see a value that was never saved.
  */
 public void SetOption(String name, String value)
 {
  String currentAccountName = null;
  if(
   TrillianAPI.GetInstance().IsAstraLoggedIn()
   )
  {
    currentAccountName = 
      TrillianAPI.GetInstance().GetAstraAccountName();
  }//if(TrillianAPI.GetInstance().IsAstraLoggedIn())
  else
  {
   
   if(
    lastLoadedSessionAccountName_ != null
    )
   {
    currentAccountName = lastLoadedSessionAccountName_;
   }
   
  }
  if(currentAccountName != null)
  {
   
    AstraAccountsStorage.getInstance().
    findAccount(
    currentAccountName
     ).
     putSetting(name, value);
  
  }//if(currentAccountName != null)
  
  OnOptionSetValue(name, value);
  
 }//public void SetOption(String name, String value)

 /**
  * Saves only the signed-in account's session (the fallback account is not saved here), ignoring
  * any error. It then tells listeners a batch ended with accountSessionLoading false.
  */
 public void MarkOnFinishBatchOptionSetValue()
 {
   try{
   String currentAccountName = null;
   if(
    TrillianAPI.GetInstance().IsAstraLoggedIn()
    )
   {
     currentAccountName = 
       TrillianAPI.GetInstance().GetAstraAccountName();
   }//if(TrillianAPI.GetInstance().IsAstraLoggedIn())
   if(currentAccountName != null)
   {
    
    AstraAccountsStorage.getInstance().
     findAccount(
     currentAccountName
      ).
     saveSessionNow();
   
   }//if(currentAccountName != null)
   
   }
   catch(Throwable t)
   {
    
   }//catch(Throwable t)
   
   OnFinishBatchOptionSetValue(false);
 }//public void MarkOnFinishBatchOptionSetValue()
 
 /**
  * Each entry is Base64(network + userId), appended after a ";". Starting from no list, the first
  * entry gives ";" + entry, and the empty leading token is skipped when the list is read. Accounts
  * already listed are not added again.
  */
 public void AddAccountToIgnoreList(ConnectionManager.IdentityAccount account)
 {
  if(account == null)
   return;
  
  if(CheckAccountForIgnoreList(account))
   return;
  
  String storedList = GetOption(OPTION_ACCOUNT_IGNORE_LIST);
  if(storedList == null)
   storedList = "";
  
  String newEntry =
   account.getNetwork()+
   account.getUserId();
  
  newEntry = Utils.EncodeBase64(newEntry);
  
  storedList = storedList + ";" + newEntry;
  
  SetOption(OPTION_ACCOUNT_IGNORE_LIST, storedList);
  
 }//public void AddAccountToIgnoreList(ConnectionManager.IdentityAccount account)
 
 /**
  * Splits the list on ";" (TextUtils.split returns an empty array for an empty string). Each
  * non-empty token is decoded and compared case-insensitively with network + userId, stopping at
  * the first match.
  */
 public boolean CheckAccountForIgnoreList(ConnectionManager.IdentityAccount account)
 {
  boolean result = false;
  
  String storedList = GetOption(OPTION_ACCOUNT_IGNORE_LIST);
  if(storedList == null)
   storedList = "";
  
  String []tokens = 
   TextUtils.split(storedList, Pattern.compile(";"));
  
  if(tokens != null)
  for(int i=0; i<tokens.length; ++i)
  {
   
   if(
    tokens[i] != null && tokens[i].length() > 0
    &&
    Utils.strEqualIgnoreCase(
     Utils.DecodeBase64(tokens[i])
     ,
     account.getNetwork()+
     account.getUserId()
     )
    )
   {
    result = true;
    break;
   }//if
   
  }//for(int i=0; i<tokens.length; ++i)
  
  return result;
 }//public boolean CheckAccountForIgnoreList(ConnectionManager.IdentityAccount account)
 
 public void ClearAccountIgnoreList()
 {
  // Storing an empty string, rather than removing the key, leaves a list that
  // CheckAccountForIgnoreList reads as empty.
  SetOption(OPTION_ACCOUNT_IGNORE_LIST, "");
 }//public void ClearAccountIgnoreList()
 
 /**
  * Private so that GetInstance is the only way to create the object. The registrations here mean
  * the first GetInstance call also starts account and activity-result callbacks.
  */
 private AstraAccountProfile()
 {
  AstraAccountsStorage.getInstance().
  addListener(
  (AstraAccountsStorage.AccountListener) this);
  
  // Need to subscribe for activity result events
  // If activity result occur - this class will be notified
  ActivityBaseStuff.AddOnActivityResultListener(this);
  
 }// private AstraAccountProfile()
 
 /**
  * Creates the instance on first call; later calls return the same object.
  */
 public static AstraAccountProfile GetInstance()
 {
  if (singelton_ == null)
  {
   singelton_ = new AstraAccountProfile();

  }//if (singelton_ == null) 
  
  return singelton_;
 }//public static AstraAccountProfile GetInstance()
 
 private static AstraAccountProfile singelton_;
 
 // Account files
 
 public static String GetTrillianDir()
 {
  // Returns the stored global path unchanged. The helpers below concatenate onto it directly, so
  // the stored value must end with "/"; for example, "/base/" gives account dir "/base/acc/".
  return GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_TRILLIAN_FILE_PATH");
 }//public static String GetTrillianDir()
 
 public static String GetAccountDir(String accountName)
 {
  return GetTrillianDir() + accountName + "/";
 }//public static String GetAccountDir(String accountName)

 public static String GetTempDir()
 {
  return GetTrillianDir() + "tmp/";
 }//public static String GetTempDir()
 
 public static String GetContactAvatarCacheDir(String contact)
 {
  return GetTrillianDir() + "contacts_avatars/";
 }//public static String GetContactAvatarCacheDir(String contact)
 

 /**
  * Shared formatter used to stamp cache file names; the naming code formats inside
  * synchronized(GetInstance()), since DateFormat itself is not thread-safe.
  */
 private static DateFormat fileNameFormat_ =
  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

 /**
  * Name sequence number. It is incremented as each name is built and reset to 0 once it exceeds
  * 100, both under the singleton's monitor.
  */
 private static int counter_;
 private static String IMAGE_CACHE_FILE_NAME_PREFIX =
   "file_";
 /**
  * Gives "file_" + current account name + "_". Because this starts with
  * IMAGE_CACHE_FILE_NAME_PREFIX, the root-folder cleanup and move branches find these files.
  */
 private final String GetCachedImageFileNamePrefix()
 {
   return
     IMAGE_CACHE_FILE_NAME_PREFIX +
     TrillianAPI.GetInstance().GetAstraAccountName() +
     "_";
 }//private final String GetCachedImageFileNamePrefix()


 /**
  * Usable bytes on the app cache directory's volume. It returns 0 on any failure, which
  * ClearImageCacheFromUnnecessaryData treats as unknown free space.
  */
 private static final long GetImageCacheFreeSpace()
 {
  long result = 0;
  
  try
  {
		long cacheFolderRemaining =
		 TrillianApplication.GetTrillianAppInstance().
		 getCacheDir().
		 getUsableSpace();
		
		result = cacheFolderRemaining; 
  }
  catch(Throwable t)
  {

  }
  
  return result;
 }//private static final long GetImageCacheFreeSpace()

 private static String IMAGE_CACHE_FOLDER_NAME = "Trillian/media/Trillian/";
 /**
  * Cache folder under the app's internal cache directory, for example "/cachedir" becomes
  * "/cachedir/Trillian/media/Trillian/".
  */
 private final static String GetImageCacheFullPath()
 {
  String result = "";
  
  File internalDirectory =
  TrillianApplication.GetTrillianAppInstance().
  getCacheDir();
  
 result = internalDirectory.getAbsolutePath();

 
 return
 GetImageCacheFullPath(result);
  
 }//private final static String GetImageCacheFullPath()
 
 /**
  * Adds a "/" only when baseDirLocal lacks one, then the fixed subfolder. An empty base is
  * returned as "", which callers use to mean no cache folder.
  */
 private final static String GetImageCacheFullPath(String baseDirLocal)
 {

  String result = baseDirLocal;

  if(result.length() <= 0)
   return result;

  result =
    result +
    (result.endsWith("/") ? "" : "/") +
    IMAGE_CACHE_FOLDER_NAME
  ;

  return result;

 }//private final static String GetImageCacheFullPath(String baseDirLocal)
  
 /**
  * Content URIs pass through unchanged; a bare name gets the cache folder prepended; null gives
  * null.
  */
 public final String GetImageCacheFullPathForFileName(String fileName)
 {

  String result = null;

  if(fileName == null)
   return result;
  
  if(
    fileName.startsWith("content://")
  )
  {
    result = fileName;
  }//if
  else //if(fileName.startsWith("content://"))
  {
    String imageCacheFolder =
      GetImageCacheFullPath();

    result =
      imageCacheFolder +
        fileName;

  }//else //if(fileName.startsWith("content://"))

  return result;
 }//public final String GetImageCacheFullPathForFileName(String fileName)
 
 /**
  * Maps each content URI handed out by GetImageCacheFullPathForFileNameWorldReadable to the time
  * it was issued. CheckPermissionForWorldReadablePath reads it back.
  */
 private Hashtable<String, Long> worldReadableFilePermissionTimestamps_ =
  new Hashtable<>()
 ;

 /**
  * 60 * 10 * 1000 = 600,000 ms, that is, a ten-minute grant.
  */
 private static final long WORLD_READABLE_PERMISSION_TIMEOUT = 60 * 10 * 1000;
 
 public final String GetImageCacheFullPathForFileNameWorldReadable(String fileName)
 {

  String result = null;

  if(fileName == null)
   return result;

  if(
    fileName.startsWith("content://")
  )
  {
    result = fileName;
  }//if
  else //if(fileName.startsWith("content://"))
  {
   
   String world_readable_uri_local =
     MediaCacheContentProvider.BuildUriForMediaFile(fileName);
   
   // Pruning starts only above 500 entries, and only expired ones are removed, so the map can stay
   // above 500 if all entries are recent.
   if(worldReadableFilePermissionTimestamps_.size() > 500)
   {
    
    long timeNow = System.currentTimeMillis(); 
    
    // The iteration runs over a clone, so removing from the live table does not disturb the
    // iterator being walked.
    Hashtable<String, Long> worldReadableFilePermissionTimestamps_local =
     (Hashtable<String, Long>)worldReadableFilePermissionTimestamps_.clone()
    ;
    Iterator iList =
    worldReadableFilePermissionTimestamps_local.entrySet().iterator();
    while(iList.hasNext())
    {
     Map.Entry item =
     (Map.Entry)
     iList.next();
     
     Long timeLast = (Long)item.getValue();
     if((timeNow - timeLast.longValue()) > WORLD_READABLE_PERMISSION_TIMEOUT)
     {
      worldReadableFilePermissionTimestamps_.remove(item.getKey());
     }//if
     
    }//while(iList.hasNext())
    
   }//if(worldReadableFilePermissionTimestamps_.size() > 500)

   // Re-issuing the same URI refreshes its timestamp and restarts its ten-minute window.
   worldReadableFilePermissionTimestamps_.put(
     world_readable_uri_local
    ,
    System.currentTimeMillis()
   );
   
   result = world_readable_uri_local;
  }//else //if(fileName.startsWith("content://"))

  return result;

 }//public final String GetImageCacheFullPathForFileNameWorldReadable(String fileName)
 
 /**
  * An unknown path defaults to timestamp 0, giving an age far beyond ten minutes and so false. A
  * path issued 5 minutes ago gives true.
  */
 public boolean CheckPermissionForWorldReadablePath(String worldReadablePath)
 {
  boolean result = false;
  
  long timeLast =
  worldReadableFilePermissionTimestamps_.getOrDefault(worldReadablePath, 0l);
  if((System.currentTimeMillis() - timeLast) < WORLD_READABLE_PERMISSION_TIMEOUT)
  {
   result = true;
  }//if
  
  return result; 
 }//public boolean CheckPermissionForWorldReadablePath(String worldReadablePath)
 
 /**
  * Writes bytes data[offset, offset+length) into the cache folder and returns the bare file name,
  * not the full path. With useFileHashForName, the name is the SHA-1 of that range, so identical
  * content maps to one name; otherwise it is prefix + formatted time + "(counter)". The call
  * returns null when the local-history policy forbids caching or the write fails.
  */
 public String SaveImageToFileCache(
  byte[] data, int offset, int length,
  String etalonExt,
  boolean useFileHashForName
 )
 {
  
  if(!TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache())
   return null;
  
  String result = null;
  String tempImageCacheFullPath = null;
  String imageCacheFolder = null;

  try
  {
   
   // With no extension given, the file is named as a png.
   if(etalonExt == null)
    etalonExt = "png";
   
   String
    fileName = null;
   
   // The if has no braces, so it governs the synchronized block, and the else pairs with this if.
   if(!useFileHashForName)
   synchronized(GetInstance())
   {
   
    // Produces names such as "file_<account>_<formatted time>(7).png". The counter is incremented
    // before use, so the first name after a reset carries "(1)".
    fileName =
      GetCachedImageFileNamePrefix() +
      Utils.FixFileName(
        fileNameFormat_.format
        (
         System.currentTimeMillis()
         )
        )+
        "(" + ++counter_ + ")." +
        etalonExt;
    
   }// synchronized(GetInstance())
   else //if(!useFileHashForName)
   {
    fileName = Utils.SHA1Hash(data, offset, length) + "." + etalonExt;

   }//else //if(!useFileHashForName)

   // Wraps the counter: a name built with 101 leaves counter_ at 101, which becomes 0 here, so the
   // next name uses "(1)". Names stay distinct only while the formatted time and counter pair
   // differs.
   synchronized(GetInstance())
   {
    
    int localCounter = counter_;
    if(localCounter > 100)
     localCounter = 0;

    counter_ = localCounter;
    
   }// synchronized(GetInstance())

   {
    
    tempImageCacheFullPath =
        fileName;
    
    imageCacheFolder =
      GetImageCacheFullPath();

     Utils.FileContentWrite(
       imageCacheFolder +
         tempImageCacheFullPath,
         data,
         offset,
         length,
         0,
         false
     );
      
    // The media scanner is asked to index the new file on the UI thread; nothing waits for its
    // completion callback.
    if(
      imageCacheFolder.length() > 0
    )
    {
     
     final String fileFullPath = imageCacheFolder + tempImageCacheFullPath;

     ActivityQueue.GetInstance().PostToUIThread(
     new Runnable()
     {
      public void run()
      {
       try
       {

        MediaScannerConnection.
        scanFile(
          TrillianApplication.GetTrillianAppInstance(),
          new String[]{ fileFullPath },
          null,
          new MediaScannerConnection.OnScanCompletedListener()
         {
          public void onScanCompleted(String path, Uri uri)
          {
      
          }// public void onScanCompleted(String path, Uri uri)
        });// MediaScannerConnection.scanFile

       }
       catch(Throwable t)
       {
  
       }
      }//public void run()
      
     });// ActivityQueue.GetInstance().PostToUIThread(
     
    }//if(
       
   }
   
   result = tempImageCacheFullPath;
   
  }
  catch(Throwable t)
  {
 
   // If the failure happened before both parts of the path were known, RemoveFile receives null.
   try
   {
    Utils.RemoveFile(
     imageCacheFolder == null||
     tempImageCacheFullPath == null ? null :
     imageCacheFolder + tempImageCacheFullPath
    );
    
   }
   catch(Throwable t2)
   {
    
   }

   result = null;
   
   LogFile.GetInstance().Write("AstraAccountProfile.SaveImageToFileCache Exception: Can't create image file. What(): "+t.toString());
   
  }//catch(Throwable t)

  return result;
 }//public String SaveImageToFileCache(byte[] data, int offset, int length, String etalonExt, boolean useFileHashForName)

 /**
  * Uses the stream overload with no progress callback.
  */
 public String SaveImageToFileCache(InputStream is, String etalonExt)
 {
  return 
  SaveImageToFileCache(is, etalonExt, null);
 }//public String SaveImageToFileCache(InputStream is, String etalonExt)
 
 /**
  * Generates a cache file name the same way as SaveImageToFileCache without writing anything,
  * advancing and wrapping the shared counter. It returns null when the policy forbids caching.
  */
 public String CreateImageNameForFileCache(String etalonExt)
 {
   if(!TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache())
     return null;

   String result = null;
   String fileName = null;

   try
   {

     if(etalonExt == null)
       etalonExt = "png";

     synchronized(GetInstance())
     {

       fileName =
         GetCachedImageFileNamePrefix() +
           Utils.FixFileName(
             fileNameFormat_.format
               (
                 System.currentTimeMillis()
               )
           )+
           "(" + ++counter_ + ")." +
           etalonExt;


     }// synchronized(GetInstance())


     synchronized(GetInstance())
     {

       int localCounter = counter_;
       if(localCounter > 100)
         localCounter = 0;

       counter_ = localCounter;

     }// synchronized(GetInstance())

     {

       result = fileName;

     }

   }
   catch(Throwable t)
   {

   }

   return result;
 }//public String CreateImageNameForFileCache(String etalonExt)

 /**
  * Receives the running total of bytes written after each non-empty read.
  */
 interface SaveImageToFileCache_ProgressCallback
 {
  void onDataRead(long transferredByteLength);
 }

 /**
  * Names the file with CreateImageNameForFileCache, then streams into it.
  */
 public String SaveImageToFileCache(
  InputStream is,
  String etalonExt,
  SaveImageToFileCache_ProgressCallback progressCallback
 )
 {
   return
   SaveImageToFileCacheWithSpecifiedName(
     is,
     CreateImageNameForFileCache(etalonExt),
     progressCallback
   );
 }//public String SaveImageToFileCache(InputStream is, String etalonExt, SaveImageToFileCache_ProgressCallback progressCallback)

  /**
   * Copies the stream into cacheFolder + fileName in 200 KiB chunks, creating the folder first,
   * and returns fileName. The file is opened in append mode, so an existing file of that name
   * grows instead of being replaced. The input stream is left open for the caller. On failure, the
   * output is flushed and closed, and the partly written file remains.
   */
  public String SaveImageToFileCacheWithSpecifiedName(
   InputStream is,
   String fileName,
   SaveImageToFileCache_ProgressCallback progressCallback
   )
 {
  
  if(!TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache())
   return null;
  
  String result = null;
  String tempImageCacheFullPath = null;

  BufferedOutputStream os = null;
  
  try
  {
   
   String
    imageCacheFolder = GetImageCacheFullPath();
   
   new File(imageCacheFolder).mkdirs();
   
    {
     
     long transferredByteLength = 0; 
    
     int bufferSize = 200  * 1024;
     byte []buffer = new byte[bufferSize];
     int dataLength;
     
     os = new BufferedOutputStream(new FileOutputStream(imageCacheFolder + fileName, true), buffer.length);
     
     // read returning 0 writes nothing and loops again; only -1 ends the copy.
     while((dataLength = is.read(buffer)) >= 0)
     {
      
      if(dataLength > 0)
      {
       
       os.write(buffer, 0, dataLength);
       transferredByteLength += dataLength;
       
       if(progressCallback != null)
       {
        progressCallback.onDataRead(transferredByteLength);
       }
       
      }//if(dataLength > 0)
      
     }//while((dataLength = is.read(buffer)) >= 0)
     
     // Closing flushes the buffered bytes, so the file is complete before the media scan is
     // posted.
     os.close();

    }//
    
   {
    
    imageCacheFolder =
      GetImageCacheFullPath()
    ;
    
    tempImageCacheFullPath =
        fileName;



    if(
      imageCacheFolder.length() > 0
    )
    {

     final String fileFullPath = imageCacheFolder + tempImageCacheFullPath;

     ActivityQueue.GetInstance().PostToUIThread(
     new Runnable()
     {
      public void run()
      {
       try
       {

        MediaScannerConnection.
        scanFile(
          TrillianApplication.GetTrillianAppInstance(),
          new String[]{ fileFullPath },
          null,
          new MediaScannerConnection.OnScanCompletedListener()
         {
          public void onScanCompleted(String path, Uri uri)
          {

          }// public void onScanCompleted(String path, Uri uri)
        });// MediaScannerConnection.scanFile

       }
       catch(Throwable t)
       {

       }
      }//public void run()

     });// ActivityQueue.GetInstance().PostToUIThread(

    }//if(

   }
   
   result = tempImageCacheFullPath;
   
  }
  catch(Throwable t)
  {
 
   try
   {
    
    if(os != null)
    {
     
     try{os.flush();}catch(Throwable t2){}
     
    }//if(os != null) 
    
    if(os != null){try{os.close();}catch(Throwable t2){}} 


   }
   catch(Throwable t2)
   {
    
   }

   result = null;
   
   LogFile.GetInstance().Write("AstraAccountProfile.SaveImageToFileCache Exception: Can't create image file. What(): "+t.toString());
  }

  return result;
 }//public String SaveImageToFileCacheWithSpecifiedName(
 
 /**
  * Same naming, counter wrap and write as the byte-array SaveImageToFileCache, but the default
  * extension is "txt", no media scan is posted, and the failure log names this method.
  */
 public String SaveFileToFileCache(
  byte[] data, int offset, int length,
  String etalonExt,
  boolean useFileHashForName
 )
 {
  
  if(!TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache())
   return null;
  
  String result = null;
  String tempImageCacheFullPath = null;
  String imageCacheFolder = null;

  try
  {
   
   if(etalonExt == null)
    etalonExt = "txt";
   
   String
    fileName = null;
   
   if(!useFileHashForName)
   synchronized(GetInstance())
   {
   
    fileName =
      GetCachedImageFileNamePrefix() +
      Utils.FixFileName(
        fileNameFormat_.format
        (
         System.currentTimeMillis()
         )
        )+
        "(" + ++counter_ + ")." +
        etalonExt;
    
   }// synchronized(GetInstance())
   else //if(!useFileHashForName)
   {
    fileName = Utils.SHA1Hash(data, offset, length) + "." + etalonExt;
    
   }//else //if(!useFileHashForName)

   synchronized(GetInstance())
   {
    
    int localCounter = counter_;
    if(localCounter > 100)
     localCounter = 0;

    counter_ = localCounter;
    
   }// synchronized(GetInstance())

   {
    
    tempImageCacheFullPath =
        fileName;
    
    imageCacheFolder =
      GetImageCacheFullPath();

     Utils.FileContentWrite(
       imageCacheFolder +
         tempImageCacheFullPath,
         data,
         offset,
         length,
         0,
         false
     );
    
   }
   
   result = tempImageCacheFullPath;
   
  }
  catch(Throwable t)
  {
 
   try
   {
    Utils.RemoveFile(
     imageCacheFolder == null||
     tempImageCacheFullPath == null ? null :
     imageCacheFolder + tempImageCacheFullPath
    );
    
   }
   catch(Throwable t2)
   {
    
   }

   result = null;
   
   LogFile.GetInstance().Write("AstraAccountProfile.SaveFileToFileCache Exception: Can't create file. What(): "+t.toString());
   
  }//catch(Throwable t)

  return result;
 }//public String SaveFileToFileCache(
 
 /**
  * Copies the bundled urgent-notification sound and call ringtone to public storage once per app
  * version name. Permission counts as granted on SDK 33+ or when WRITE_EXTERNAL_STORAGE is held.
  * The version is recorded only when both copies succeed, so a partial failure is retried on the
  * next call.
  */
 public void SaveGeneralTrillianMediaFilesWeWantToShareWithUserToPublicFolder()
 {
  
  boolean permissionsGranted = false;
  
  if(
   Build.VERSION.SDK_INT >= 33
 ||
   ContextCompat.checkSelfPermission(
     TrillianApplication.GetTrillianAppInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
  PackageManager.PERMISSION_GRANTED
 )
 permissionsGranted = true;
  
  if(permissionsGranted)
  {
   
   SharedPreferences sharedPreferences =
   TrillianApplication.GetTrillianAppInstance().
   getSharedPreferences("SaveGeneralTrillianMediaFilesWeWantToShareWithUserToPublicFolder",
   Context.MODE_PRIVATE);
   String lastSavedAppVersion = null;
   lastSavedAppVersion =
   sharedPreferences.getString("lastAppVersion", null);
   String currentAppVersion =
   ResourcesStuff.GetInstance().GetApplicationVersionName();
   if(!Utils.strEqualIgnoreCase(lastSavedAppVersion, currentAppVersion))
   {
   
    boolean result1 = false;
    
    boolean result2 = false;
    // Saved as a notification sound in the notifications folder.
    result2 = SaveRingtoneToPublicFolder(
     "chat_urgent.mp3",
     "Trillian Urgent Notification",
     R.raw.chat_urgent,
     Environment.DIRECTORY_NOTIFICATIONS,
     true,
     false
    );
    
    // Saved as a ringtone in the ringtones folder.
    result1 = SaveRingtoneToPublicFolder(
    "call_ring.ogg",
    "Trillian Call Ringtone",
    R.raw.ring,
    Environment.DIRECTORY_RINGTONES,
    false,
    true
    );
    
    if(
     result1 &&
     result2
    )
    {
     
     SharedPreferences.Editor editor =
     sharedPreferences.edit();
     editor.putString("lastAppVersion", currentAppVersion); 
     editor.commit();
     
    }//if
    
   }
  
  }//if(permissionsGranted)
  
 }//public void SaveGeneralTrillianMediaFilesWeWantToShareWithUserToPublicFolder()
 
 /**
  * Copies a raw resource into public audio storage under "<typeCode>/Trillian/". On SDK 29+ it
  * reuses a MediaStore row with the same relative path and a matching title, or inserts a new one,
  * then overwrites its content from the resource. Below 29 it writes the file directly and inserts
  * a MediaStore row unless one with the same DATA path exists. Any exception gives false.
  */
 public boolean SaveRingtoneToPublicFolder(
  final String fileName,
  final String title,
  int rawResourceID,
  String typeCode,
  boolean isNotification,//android.media.RingtoneManager.TYPE_NOTIFICATION
  boolean isRingtone//android.media.RingtoneManager.TYPE_RINGTONE
 )
 {
  
  boolean result = false;
  
  try{

    
   ContentResolver resolver =
   TrillianApplication.GetTrillianAppInstance().
   getContentResolver();
   
   Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
  
   Cursor cur = null;
   {
    
    InputStream inputStreamRaw = null;
    OutputStream outputStream = null;
    Uri uri = null;
    if(Build.VERSION.SDK_INT >= 29)
    {
     
    final String directoryType = typeCode;
    StringBuilder store = new StringBuilder();
     store.append(directoryType);

     final String largestFolder = "/" + "Trillian" + "/";
     store.append(largestFolder);

    
    final String relativePath = store.toString();
    
    {
    
     ContentValues newItem = new ContentValues();
     newItem.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
     newItem.put(MediaStore.Audio.Media.TITLE, title);
     newItem.put(MediaStore.Audio.Media.MIME_TYPE, Utils.GetMimeType(fileName));
     newItem.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
     // On SDK 29+ only one flag is set, and the ringtone flag wins.
     if(isRingtone)
       newItem.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
     else if(isNotification)
       newItem.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
     
     // The query selects existing rows of the same kind, either ringtones or notifications.
     String isVaulue = isRingtone ? 
       MediaStore.Audio.Media.IS_RINGTONE + "=1" : MediaStore.Audio.Media.IS_NOTIFICATION + "=1";

      boolean ok = false;
      try
      {
        cur = resolver.query(
          contentUri,
          new String[]
              {
                  MediaStore.Audio.Media._ID,
                  MediaStore.Audio.Media.SIZE,
                  MediaStore.Audio.Media.DISPLAY_NAME,
                  MediaStore.Audio.Media.TITLE,
                  MediaStore.Audio.Media.RELATIVE_PATH
              },
          isVaulue,
          null,
          null);

        while (cur.moveToNext())
        {
          int nameColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);

          String displayName = cur.getString(nameColumnIndex);
          String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH));

          // The path must match the relative path, and the title may differ by a ".mp3" suffix on
          // either side; for example, title "T" matches display name "T.mp3".
          if (
              Utils.strEqualIgnoreCase(path, relativePath)
                  &&
                  (
                      Utils.strEqualIgnoreCase(title, displayName) ||
                          (displayName != null && Utils.strEqualIgnoreCase(title + ".mp3", displayName)) ||
                          (displayName != null && Utils.strEqualIgnoreCase(title, displayName + ".mp3"))
                  )
          )
          {

            // Reuse the existing media record
            uri = ContentUris.withAppendedId(contentUri, cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID)));
            ok = true;
            break;

          }

        }// while (cur.moveToNext())

      }
      finally
      {
        if (cur != null)
        {
          cur.close();
          cur = null;
        }
      }

      // A new row is inserted only when no match was found, so repeated calls keep writing into
      // one record.
      if(!ok)
      uri = resolver.insert(contentUri, newItem);
      
    }
    
    try
    {
     outputStream = resolver.openOutputStream(uri);
         
      inputStreamRaw =
      TrillianApplication.GetTrillianAppInstance().getResources().openRawResource(rawResourceID);
    
    // The resource bytes are written into the MediaStore row chosen above; the finally block
    // closes both streams even if the copy throws.
    Utils.FileStreamWrite(inputStreamRaw, outputStream);
      
      
    }
    finally
    {
     if(inputStreamRaw != null)
      inputStreamRaw.close();
     if(outputStream != null)
      outputStream.close();
    }
 
    }//if(Build.VERSION.SDK_INT >= 29)
    else//if(Build.VERSION.SDK_INT >= 29)
    {
 
    // Pre-29 path: writes straight into the public directory for typeCode plus "Trillian/".
    File rootFileFolder = Environment.getExternalStoragePublicDirectory(typeCode);
    
    String rootFileFolderPath = rootFileFolder.getAbsolutePath();
    
    String filePath =
    rootFileFolderPath +
    (rootFileFolderPath.endsWith("/") ? "" : "/") +
     "Trillian/"; 
 
   try
   {
    outputStream = Utils.OpenFileOutputStream(filePath+fileName);
        
     inputStreamRaw =
     TrillianApplication.GetTrillianAppInstance().getResources().openRawResource(rawResourceID);
   
   Utils.FileStreamWrite(inputStreamRaw, outputStream);
     
     
   }
   finally
   {
    if(inputStreamRaw != null)
     inputStreamRaw.close();
    if(outputStream != null)
     outputStream.close();
   }
    
 
   {
        
   ContentValues newItem = new ContentValues();
   newItem.put(MediaStore.Audio.Media.DISPLAY_NAME, title);
   newItem.put(MediaStore.Audio.Media.TITLE, title);
   newItem.put(MediaStore.Audio.Media.DATA, filePath + fileName);
   newItem.put(MediaStore.Audio.Media.MIME_TYPE, Utils.GetMimeType(fileName));
   if(isRingtone)
     newItem.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
   // Unlike the SDK 29+ branch, both flags can be set here when both arguments are true.
   if(isNotification)
     newItem.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
      
    // Nothing to insert if the media store already has this file
    try
    {
      String isVaulue = isRingtone ? MediaStore.Audio.Media.IS_RINGTONE + "=1" : MediaStore.Audio.Media.IS_NOTIFICATION + "=1";
      cur = resolver.query(
       contentUri,
       new String[]
       {
       MediaStore.Audio.Media._ID,
       MediaStore.Audio.Media.DATA,
       MediaStore.Audio.Media.SIZE,
       MediaStore.Audio.Media.DISPLAY_NAME,
       MediaStore.Audio.Media.TITLE
       },
       isVaulue,
       null,
       null);
      while (cur.moveToNext())
      {
       String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
       if (Utils.strEqualIgnoreCase(filePath+fileName, path))
       {
        // Returns early when the file is already indexed; the finally block still closes the
        // cursor before the method returns.
        return true;
       }
      }
    }
    finally
    {
     if(cur != null)cur.close();
     cur = null;
    }
    
   resolver.insert(contentUri, newItem);
   
   }
   
   }//else//if(Build.VERSION.SDK_INT >= 29)
    
  }
  
   result = true;
   
  }
  catch(Throwable t)
  {
   
   result = false;
  }
  
  
  return result;
 }//public boolean SaveRingtoneToPublicFolder(
 
/**
 * Request code generated once at class load; onActivityResult uses it to recognise the
 * document-picker result.
 */
private static final int
SaveMediaFileToTrillianPublicFolder__Intent_Request_ID_ =
 ActivityBaseStuff.GenerateActivityIntentRequestCode();
/**
 * Source path waiting for the document picker's destination. It is set just before the picker
 * starts and cleared on the next activity result.
 */
private static String SaveMediaFileToTrillianPublicFolder__Intent__PendingFilePathToSave;

/**
 * Exports a cached file to user-visible storage, doing nothing unless signed in and allowed by the
 * local-history policy. On SDK 29+, images go into MediaStore under Pictures/Trillian, and other
 * types open the system create-document picker, whose result onActivityResult completes. Below 29,
 * files are written into Downloads/Trillian or Pictures/Trillian with a collision-free name.
 * Failures are logged and reported with an error toast.
 */
public void SaveMediaFileToTrillianPublicFolder(String filePath, String fileName )
{
   
  try
  {
   if(!TrillianAPI.GetInstance().IsAstraLoggedIn())
    return;
   
   
   if(!TrillianApplication.GetTrillianAppInstance().PolicyLocalHistoryPermissionCanSaveToCache())
    return;
   
    boolean needToShowSuccess = false;
    
    
   //Android 10 and newer: MediaStore for images, document picker for other files
   if(Build.VERSION.SDK_INT >= 29)
   {
    
    String newMime = Utils.GetMimeType(filePath);
    String newFileName = fileName;
    
    // Without a supplied name, the source file's own name is used.
    if(newFileName == null || newFileName.length() <= 0)
    {
     newFileName = Utils.GetFileName(filePath);
    }//if(newFileName == null || newFileName.length() <= 0)
    
    if(
     newMime.startsWith("image")
     )
    {
    
     String directoryType = Environment.DIRECTORY_PICTURES;
     
     StringBuilder store = new StringBuilder();
     store.append(directoryType);
     final String slash  = "/";
     final String largestFolder = slash + "Trillian";
     store.append(largestFolder);
    
     final String relativePath = store.toString();
    
     ContentValues values = new ContentValues();
        
     values.put(MediaStore.Images.Media.DISPLAY_NAME, newFileName);
     values.put(MediaStore.Images.Media.MIME_TYPE, newMime);
     values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
     
     ContentResolver resolver =
     TrillianApplication.GetTrillianAppInstance().
     getContentResolver();

     Uri uri = 
     resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    
     InputStream inputStreamRaw = null;
     OutputStream outputStream = null;
     try
     {
      outputStream = resolver.openOutputStream(uri);
          
      inputStreamRaw = Utils.OpenFileInputStream(filePath);
    
    Utils.FileStreamWrite(inputStreamRaw, outputStream);
      
      
     }
     finally
     {
      if(inputStreamRaw != null)
       inputStreamRaw.close();
      if(outputStream != null)
       outputStream.close();
     }
    
     needToShowSuccess = true;
    
    
    }//if(newMime.startsWith("image"))
    else //if(newMime.startsWith("image"))
    {
    
    // Stored statically because the copy happens later, in onActivityResult.
    SaveMediaFileToTrillianPublicFolder__Intent__PendingFilePathToSave = filePath;
    
     Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
     createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
     createDocumentIntent.setType(newMime);
     createDocumentIntent.putExtra(Intent.EXTRA_TITLE, newFileName);
     
     // The picker starts from the foreground activity, so its result arrives through
     // ActivityBaseStuff to onActivityResult.
     Activity activity =
     ActivityQueue.GetInstance().GetForegroundActivity();
     activity.startActivityForResult(
     createDocumentIntent,
     SaveMediaFileToTrillianPublicFolder__Intent_Request_ID_
     );
    
    
    }//else //if(newMime.startsWith("image"))
   
   }//if(Build.VERSION.SDK_INT >= 29)
   else //if(Build.VERSION.SDK_INT >= 29)
   {
    
    String fullFilePathLocal = null;
    
    String rootStorageDir = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(rootStorageDir))
    {

     //Let's save into default Android folder Downloads
     String dirName = Environment.DIRECTORY_DOWNLOADS;
     
     {
      // Images go to Pictures; everything else, including files whose MIME lookup throws, goes to
      // Downloads.
      String mime = "*/*";
      try
      {
       mime =
       Utils.GetMimeType(filePath);
       if(mime.startsWith("image"))
       {
        
        dirName =
        Environment.DIRECTORY_PICTURES;
        
       }//if(mime.startsWith("image"))

      }
      catch(Throwable t)
      {

      }//catch(Throwable t)
      
     }
     
    File rootFileFolder = Environment.getExternalStoragePublicDirectory(dirName);
    

    String rootFileFolderPath = rootFileFolder.getAbsolutePath();
    
    String filePathLocal =
    rootFileFolderPath +
    (rootFileFolderPath.endsWith("/") ? "" : "/") +
     "Trillian/";
    
    String fileExt, fileBaseName;
     boolean cont;
   
    // A new name is generated when none was given or the given one is a SHA-1 hash name; it is the
    // formatted current time plus the source file's extension.
    if(
     !(
     fileName != null && fileName.length() > 0 &&
     !Utils.IsSHA1HashFileName(fileName)
     )
    )
    {
     
     fileExt =
     Utils.GetFileExtension(filePath);
     fileBaseName =
     Utils.FixFileName(fileNameFormat_.format(System.currentTimeMillis()));
    
     fileName =
     fileBaseName + "." + fileExt;
   
     // Collision loop: if "T.jpg" exists it tries "T(2).jpg", "T(3).jpg" and so on. Once the
     // counter reaches 100 the loop stops and that name is used whether or not it exists.
     int counter = 1;
    
     {
      
     cont = true;  
     while(cont)
     {
      
      String fileNameLocal = filePathLocal + fileName;
        
      if(Utils.IsFileExist(fileNameLocal))
      {
       
       ++counter;
       
       fileName =
       fileBaseName +
       "(" + counter + ")." + fileExt;
      
       cont = true && counter < 100;
      }//if(Utils.IsFileExist(fileNameLocal))
      else //if(Utils.IsFileExist(fileNameLocal))
      {
       
       cont = false;
       
      }//else //if(Utils.IsFileExist(fileNameLocal))
    
     }//while(cont)
    
     }
   
    }//if(
    else //if(fileName != null && fileName.length() > 0)
    {
     
     
     // A given name is kept unless a file of that name already exists, in which case the same
     // numbered-suffix loop runs.
     if(Utils.IsFileExist(filePathLocal + fileName))
     {
     
      fileExt = Utils.GetFileExtension(fileName);
      fileBaseName = Utils.GetFileNameWithoutExtension(fileName);
      
      int counter = 1;
      cont = true;  
      while(cont)
      {
       
       String fileNameLocal = filePathLocal + fileName;
         
       if(Utils.IsFileExist(fileNameLocal))
       {
        
        ++counter;
        
        fileName =
        fileBaseName +
        "(" + counter + ")." + fileExt;
       
        cont = true && counter < 100;
       }//if(Utils.IsFileExist(fileNameLocal))
       else //if(Utils.IsFileExist(fileNameLocal))
       {
        
        cont = false;
        
       }//else //if(Utils.IsFileExist(fileNameLocal))
     
      }//while(cont)
     }//if(Utils.IsFileExist(filePathLocal + fileName))

    }//else //if(fileName != null && fileName.length() > 0)
    
    String newFullFilePath =
     filePathLocal +
     fileName;
    
    fullFilePathLocal = newFullFilePath;
      
    // Writes the new file from the source path.
    Utils.FileContentWrite(
    newFullFilePath,
    filePath,
    false
    );
    
    needToShowSuccess = true;
     
    }//if(Environment.MEDIA_MOUNTED.equals(rootStorageDir))
    else //if(Environment.MEDIA_MOUNTED.equals(rootStorageDir))
    {
     ActivityQueue.GetInstance().PostToUIThread(
     new Runnable()
     {
      public void run()
      {

       Toast.makeText(
       TrillianApplication.GetTrillianAppInstance(),
       R.string.TEXT__MessageWindowScreen__Error__Save_File,
       Toast.LENGTH_SHORT
       ).show();
      }//public void run()
      
     });// ActivityQueue.GetInstance().PostToUIThread(
     
    }//else //if(Environment.MEDIA_MOUNTED.equals(rootStorageDir))
    
    // Only the pre-29 path sets fullFilePathLocal, so only files written directly are passed to
    // the media scanner here.
    if(
     fullFilePathLocal != null &&
     fullFilePathLocal.length() > 0
    )
    {
     
     final String fullFilePathLocalCopy = fullFilePathLocal; 
     
     ActivityQueue.GetInstance().PostToUIThread(
     new Runnable()
     {
      public void run()
      {
       try
       {
    
        MediaScannerConnection.
        scanFile(
          TrillianApplication.GetTrillianAppInstance(),
          new String[]{ fullFilePathLocalCopy },
          null,
          new MediaScannerConnection.OnScanCompletedListener()
         {
          public void onScanCompleted(String path, Uri uri)
          {
      
          }// public void onScanCompleted(String path, Uri uri)
         });// MediaScannerConnection.scanFile
       
       }
       catch(Throwable t)
       {
  
       }
       
      }//public void run()
      
     });// ActivityQueue.GetInstance().PostToUIThread(
     
    }//if(
    
   }//else//if(Build.VERSION.SDK_INT >= 29)
   
   
   // The success toast appears only for saves completed in this call; the document-picker route
   // shows none here.
   if(
    needToShowSuccess
    )
   {
    ActivityQueue.GetInstance().PostToUIThread(
    new Runnable()
    {
     public void run()
     {
    Toast.makeText(
    TrillianApplication.GetTrillianAppInstance(),
    R.string.TEXT__MessageWindowScreen__Success__Save_File,
    Toast.LENGTH_SHORT
    ).show();
     }//public void run()
     
    });// ActivityQueue.GetInstance().PostToUIThread(
    
   }//if(
   
  }
  catch(Throwable t)
  {
   
   
   LogFile.GetInstance().Write("AstraAccountProfile.SaveMediaFileToTrillianPublicFolder Exception: Can't save file. What(): "
   +t.toString());
   
   ActivityQueue.GetInstance().PostToUIThread(
   new Runnable()
   {
    public void run()
    {

    Toast.makeText(
    TrillianApplication.GetTrillianAppInstance(),
    R.string.TEXT__MessageWindowScreen__Error__Save_File,
    Toast.LENGTH_SHORT
    ).show();
    }//public void run()
    
   });// ActivityQueue.GetInstance().PostToUIThread(
   
  }//catch(Throwable t)
   
}//public void SaveMediaFileToTrillianPublicFolder(String filePath, String fileName)

public final String CheckFileNameInCache(String fileName, boolean checkFileExist)
 {
  String result = fileName;

  if(
    fileName == null
  )
  {
    result = null;
    return result;
  }

  if(!checkFileExist)
    return result;


  if(
    result != null &&
      result.length() > 0
  )
  {
   String fileNameLocal = fileName.indexOf('/') < 0 ?
     GetImageCacheFullPathForFileName(fileName) :
     fileName;

   try
   {
    boolean fileExist =
    Utils.IsFileExist(fileNameLocal);
    if(!fileExist)
     return null;

   }
   catch(Throwable t)
   {
    return null;

   }//catch(Throwable t)
   
   try
   {
    new java.io.File(fileNameLocal).setLastModified(System.currentTimeMillis());
   }
   catch(Throwable t)
   {
    
   }

  }//if(
  else
  {
   result = null;
  }

  return result;
 }// public final String CheckFileNameInCache(String fileName, boolean checkFileExist)




	/**
	 * Completes a document-picker save by copying the pending file into the URI the user chose,
	 * showing an error toast on failure. Results with other request codes, or a cancelled picker,
	 * copy nothing.
	 */
	@Override
	public void onActivityResult
	(
	 ActivityBaseStuff.OnActivityResultListener parent,
  Activity activity,
  int requestCode,
  int resultCode,
  Intent data
  )
	{
	 if(
	  requestCode ==
	   SaveMediaFileToTrillianPublicFolder__Intent_Request_ID_
	 )
	 {
	  
	  if(
	   SaveMediaFileToTrillianPublicFolder__Intent__PendingFilePathToSave != null &&
	   resultCode == Activity.RESULT_OK
	  )
	  {
	  
	   InputStream inputStreamRaw = null;
	   OutputStream outputStream = null;
	   try
	   {
	    
	    Uri uri = data.getData();
	    
	    ContentResolver resolver =
	    TrillianApplication.GetTrillianAppInstance().
	    getContentResolver();

	    outputStream = resolver.openOutputStream(uri);
	        
	    inputStreamRaw = Utils.OpenFileInputStream(
	     SaveMediaFileToTrillianPublicFolder__Intent__PendingFilePathToSave
	     );
	  
	    Utils.FileStreamWrite(inputStreamRaw, outputStream);
	    
	   }
	   catch(Throwable t)
	   {

	    LogFile.GetInstance().Write("AstraAccountProfile.SaveMediaFileToTrillianPublicFolder.onActivityResult Exception: Can't save file. What(): "
	    +t.toString());
	   
	    ActivityQueue.GetInstance().PostToUIThread(
	    new Runnable()
	    {
	     public void run()
	     {

	     Toast.makeText(
	     TrillianApplication.GetTrillianAppInstance(),
	     R.string.TEXT__MessageWindowScreen__Error__Save_File,
	     Toast.LENGTH_SHORT
	     ).show();
	     }//public void run()
	     
	    });// ActivityQueue.GetInstance().PostToUIThread(
	    
	   }//catch(Throwable t)
	   finally
	   {
	    if(inputStreamRaw != null)
	     try{inputStreamRaw.close();}catch(Throwable t){}
	    if(outputStream != null)
	     try{outputStream.close();}catch(Throwable t){}
	   }
	  
	  }// if(
	  
	 }// if(requestCode)

	 
 // Cleared after every result, including ones for other request codes, so a pending path never
 // survives past the next activity result.
 SaveMediaFileToTrillianPublicFolder__Intent__PendingFilePathToSave = null;
	 
	}//public void onActivityResult(
	
 
 @Override
 public void onRequestPermissionsResult
  (
   final ActivityBaseStuff.OnActivityResultListener parent,
   Activity activity,
   int requestCode,
   String[] permissions,
   int[] grantResults
  )
 {
  
  
 }//public void onRequestPermissionsResult(

 // Options
 
 public void onSessionOptionsLoading(
 AstraAccountsStorage.AstraAccount account, String option, String value)
 {
  // Called for each option as a session loads. It records that account as the fallback for option
  // lookups and passes the option straight to listeners.
  lastLoadedSessionAccountName_ = account.getAccountId();
  OnOptionSetValue(option, value);
 }

 /**
  * Signals listeners with accountSessionLoading true once all session options are delivered.
  */
 @Override
 public void onSessionOptionsFinished(AstraAccountsStorage.AstraAccount account)
 {
  // Now we can update UI
  OnFinishBatchOptionSetValue(true);
 }
 
 /**
  * The listener count is taken once before the loop. A listener that throws, or an index that
  * fails because the vector shrank during the loop, is logged and the loop continues.
  */
 private void OnOptionSetValue(String option, String value)
 {
  int count = listeners_.size();
  for (int i = 0; i < count; i++)
  {
   EventListener listener = null;
   try
   {
    listener = (EventListener) (listeners_.elementAt(i));
    listener.OnOptionSetValue(option, value);

   } catch (Throwable t)
   {
    LogFile.GetInstance().Write(
      "AstraAccountProfile.OnOptionSetValue Exception: " + t.toString());
   }
  }
 }

 /**
  * Same snapshot-and-log loop as OnOptionSetValue, delivering the batch-end flag.
  */
 private void OnFinishBatchOptionSetValue(boolean accountSessionLoading)
 {
  int count = listeners_.size();
  for (int i = 0; i < count; i++)
  {
   EventListener listener = null;
   try
   {
    listener = (EventListener) (listeners_.elementAt(i));
    listener.OnFinishBatchOptionSetValue(accountSessionLoading);

   } catch (Throwable t)
   {
    LogFile.GetInstance().Write("AstraAccountProfile.OnFinishBatchOptionSetValue Exception: "
      + t.toString());
   }
  }
 }
 
	public void onAccountUpdated(AstraAccountsStorage.AstraAccount consistAccount)
 {
		
	} ///public void OnAstraAccountUpdate(AstraAccountsStorage.AstraAccount consistAccount)


	public void onDomainPolicySet(AstraAccountsStorage.AstraAccount item)
 {
		
    
}// public void OnDomainPolicySet(AstraAccountsStorage.AstraAccount item)


	public void onLoggedInAndReady(
	 AstraAccountsStorage.AstraAccount item
 )
 {
	
}//public void OnAstraAccountLoggedInAndReady(AstraAccountsStorage.AstraAccount item)

	public void onAccountsCleared()
 {
		
		
	}
	
}
