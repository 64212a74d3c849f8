/*
 * Manages a media cache under the application cache directory, along with the per-account options
 * that decide which media features are allowed. A lazily created singleton registers itself for
 * account and activity callbacks. It caches the account name seen while session options load and
 * relays option values and batch-end signals to a static listener list. Files enter the cache
 * through byte, image and stream writers that return only a generated or content-hashed name.
 * resolveFilePath and toCacheUri later map that name to a full path or content URI, and touchFile
 * refreshes timestamps so pruneCache and pruneOldFiles keep recently used entries. Saving to
 * public storage and installing bundled sounds go through MediaStore on API 29 and above and
 * through direct file paths below it; non-image saves make a document-picker round trip that ends
 * in onActivityResult.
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class is file cache
 */
public class MediaFileCache implements AstraAccountsStorage.AccountListener, ActivityBaseStuff.ActivityCallbackListener {
	// Files prefix
	private static String filePrefix = "file_";
	// Media cache subdirectory
	private static String mediaSubdir = "Trillian/media/Trillian/";
	// File counter
	private static int fileCounter = 0;
	// Singleton
	private static MediaFileCache instance = null;
	// Date formatter
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	// Listeners for account option notifications
	private static Vector listeners = new Vector(3);

	// Current account name
	private String accountName;

	// Activity request code for save files
	private static final int saveRequestCode = ActivityBaseStuff.nextRequestCode();
	// Contains path to file that will saving
	private static String pendingSavePath = null;

	// Timestamps of recently provided content URIs
	private Hashtable recentTimestamps = new Hashtable();


	/**
	 * Private so that getInstance is the only way to build the object. These registrations are
	 * what route session option callbacks and activity results to the singleton, and nothing in
	 * this class unregisters them.
	 */
	private MediaFileCache() {
		AstraAccountsStorage.getInstance().addListener(this);
		ActivityBaseStuff.addActivityListener(this);
	}

	public static String getTmpPath() {
		// Appends 'tmp/' directly to the base path without checking for a separator, so the stored
		// base path must end in a slash for this to name a subfolder.
		return MediaFileCache.getBasePath() + "tmp/";
	}

	public static String getBasePath() {
		// Reads the global option holding the base folder; getTmpPath, getAccountDir and
		// getAvatarDir all concatenate onto this value.
		return GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_TRILLIAN_FILE_PATH");
	}

	private void notifyBatchFinished(boolean success) {
		// The size is taken once before the loop and listeners are visited by index. Each
		// listener's failure is caught and logged so the remaining listeners are still called.
		int i = 0;
		final int count = listeners.size();
		while (i < count) {
			try {
				((MediaListener) listeners.elementAt(i)).onBatchFinished(success);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountProfile.OnFinishBatchOptionSetValue Exception: " + ex.toString());
			}
			i++;
		}
	}

	private void notifyOptionSet(String key, String value) {
		// Uses the same guarded loop as notifyBatchFinished, forwarding one key and value pair to
		// each listener in registration order.
		int i = 0;
		final int count = listeners.size();
		while (i < count) {
			try {
				((MediaListener) listeners.elementAt(i)).onOptionSet(key, value);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountProfile.OnOptionSetValue Exception: " + ex.toString());
			}
			i++;
		}
	}

	public static final String mediaOptionKey(String protocolName) {
		// Produces the per-protocol media switch that the is*Allowed checks compare against '0'.
		return MediaFileCache.buildOptionKey("trillian.media", protocolName);
	}

	public static final String pluginOptionKey(String protocolName) {
		return MediaFileCache.buildOptionKey("trillian.plugin", protocolName);
	}

	public static final String buildOptionKey(String optionName, String protocolName) {
		// The two protocol names tested here share the suffix 'xmpp'. Any other name is
		// lower-cased with the US locale, so option 'x.y' with protocol 'ABC' gives 'x.y.abc'. A
		// null protocolName fails both comparisons and then throws NullPointerException on
		// toLowerCase.
		if(StringUtils.isEqual(protocolName, "JABBER") || StringUtils.isEqual(protocolName, "OLARK")) {
			return optionName + "." + "xmpp";
		}
		return optionName + "." + protocolName.toLowerCase(Locale.US);
	}

	public static String getAccountDir(String accountName) {
		// Adds the account name and a trailing slash to the base path, e.g. base '/b/' and account
		// 'acct' give '/b/acct/'.
		return MediaFileCache.getBasePath() + accountName + "/";
	}

	// Returns the file name prefix for the current account.
	private final String getFilePrefixForAccount() {
		// For an account named 'acct' this yields 'file_acct_'. Every generated name therefore
		// starts with the bare 'file_' prefix that pruneOldFiles matches in its fallback branch.
		return MediaFileCache.filePrefix + TrillianAPI.GetInstance().GetAstraAccountName() + "_";
	}

	public static String getAvatarDir(String accountName) {
		// Returns the shared 'contacts_avatars/' folder under the base path; the accountName
		// argument does not enter the result.
		return MediaFileCache.getBasePath() + "contacts_avatars/";
	}

	private final static long getFreeCacheSpace() {
		// Returns the usable bytes on the volume holding the app cache directory. Any exception
		// yields 0, which pruneOldFiles treats as unknown free space.
		try {
			return TrillianApplication.getInstance().getCacheDir().getUsableSpace();

		} catch(Throwable ex) {
			return 0;
		}
	}

	private final static String getCacheDirPath() {
		// Every cache read and write uses this path: the app cache directory followed by the media
		// subdirectory, which already ends in '/'.
		return MediaFileCache.appendMediaSubdir(TrillianApplication.getInstance().getCacheDir().getAbsolutePath());
	}

	private final static String appendMediaSubdir(String path) {
		// An empty path is returned as is, without the subdirectory; writeStreamToFile,
		// saveImageToCache and pruneOldFiles test for that empty result.
		if(path.length() <= 0) {
			return path;
		}

		// A separator is added only when missing, so '/data/cache' and '/data/cache/' both become
		// '/data/cache/' followed by the media subdirectory.
		path = path + (path.endsWith("/") ? "" : "/") + MediaFileCache.mediaSubdir;
		return path;
	}

	// Getting of the singleton instance
	public static MediaFileCache getInstance() {
		// The first call creates the instance, and its constructor registers it for callbacks;
		// every later call returns that same object.
		if(MediaFileCache.instance == null) {
			MediaFileCache.instance = new MediaFileCache();
		}

		return MediaFileCache.instance;
	}

	public boolean getBooleanOption(String key) {
		// A missing option reads as false.
		String value = this.getAccountOption(key);
		if(value == null) {
			return false;
		}
		// '0' gives false and any other integer gives true; a non-numeric value throws
		// NumberFormatException to the caller.
		return Integer.parseInt(value) == 0 ? false : true;
	}

	public long getLongOption(String key) {
		// A missing option reads as 0; a non-numeric value throws NumberFormatException.
		String value = this.getAccountOption(key);
		if(value == null) {
			return 0;
		}
		return Long.parseLong(value);
	}

	@Override
	public void onAccountAdded(AstraAccountsStorage.AstraAccount account) {
	}

	public Enumeration getOptionNames() {
		// The signed-in account is preferred, then the name cached while session options loaded.
		// With neither, null is returned, which refresh handles.
		if(TrillianAPI.GetInstance().IsAstraLoggedIn()) {
			return AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getStoredKeys();
		}
		if(this.accountName != null) {
			return AstraAccountsStorage.getInstance().findAccount(this.accountName).getStoredKeys();
		}

		return null;
	}

	boolean isFileTransferAllowed(ContactList.Contact contact, String fileExtension) {
		// Decides whether the current account may send a file to the contact. Every later check
		// can only refuse, so reaching the end of either branch means allowed. With no current
		// account the answer is false. Otherwise a true GetMembershipDqdSet on the API's current
		// account returns true before any setting is read.
		final AstraAccountsStorage.AstraAccount currentAstraAccount = AstraAccountsStorage.getInstance().getCurrentAccount();
		if (currentAstraAccount == null) {
			return false;
		}
		if (TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet()) {
			return true;
		}

		String extension = fileExtension;
		if (extension != null) {
			// The extension is lower-cased with the default locale, so 'PNG' compares equal to an
			// allow value of 'png'; setting values are compared as stored.
			extension = extension.toLowerCase();
		}
		// Accounts whose stored policy version is at least 6100 use the media rules in this
		// branch. Accounts without the setting, or with a lower value, fall through to the older
		// file-transfer keys after it.
		if (currentAstraAccount.hasSetting("trillian.policy.version") && currentAstraAccount.getIntSetting("trillian.policy.version") >= 6100) {
			// Inside the policy branch only this check requires a pro or business account; the
			// camera, local storage and voice clip checks do not.
			if (!currentAstraAccount.isPro() && !TrillianAPI.GetInstance().IsBusinessAccount()) {
				return false;
			}
			if (currentAstraAccount.hasSetting("trillian.media")) {
				if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
					return false;
				}
			}
			if (contact != null) {
				// Per-service switch: exactly '0' under the service's media key refuses, while a
				// missing key or any other value allows.
				if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
					if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
						return false;
					}
				}
			}

			if (currentAstraAccount.hasSetting("trillian.media.source.localstorage.mobile")) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.source.localstorage.mobile"), "0")) {
					return false;
				}
			}

			if (extension != null) {
				// When the allow key exists, both of its forms are checked. The single stored
				// value must equal the extension, and if a list is stored the extension must also
				// be in it. For example 'JPG' becomes 'jpg', which passes a single value of 'jpg'
				// but fails one of 'png'. A null extension skips the whole block.
				if (currentAstraAccount.hasSetting("trillian.media.extension.allow")) {
					if (currentAstraAccount.getSetting("trillian.media.extension.allow") != null) {
						if (!StringUtils.isEqual(extension, currentAstraAccount.getSetting("trillian.media.extension.allow"))) {
							return false;
						}
					}

					if (currentAstraAccount.getSettingList("trillian.media.extension.allow") != null) {
						if (!currentAstraAccount.isInSettingList("trillian.media.extension.allow", extension)) {
							return false;
						}
					}
				}
			}

			// Applies only below server protocol version 12, with a contact given and
			// authentication set to '1'. The contact's service must equal the fixed service name
			// tested here, and its normalized name must equal the account's own. A null name on
			// either side refuses.
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && contact != null && currentAstraAccount.hasSetting("trillian.media.authentication") && StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.authentication"), "1")) {
				if (!StringUtils.isEqual(contact.getService(), "ASTRA")) {
					return false;
				}

				final String contactName = StringUtils.normalizeName(contact.getName());
				final String ownName = StringUtils.normalizeName(currentAstraAccount.getName());
				if (contactName != null && ownName != null) {
					if (!StringUtils.isEqual(contactName, ownName)) {
						return false;
					}

				} else {
					return false;
				}
			}

			return true;
		}

		// Older rules: pro or business is still required, and the global filetransfer setting must
		// be 'server' if present. The per-service filetransfer key refuses only on '0', and a null
		// contact skips that check.
		if (!currentAstraAccount.isPro() && !TrillianAPI.GetInstance().IsBusinessAccount()) {
			return false;
		}
		if (currentAstraAccount.hasSetting("trillian.filetransfer")) {
			if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.filetransfer"), "server")) {
				return false;
			}
		}
		if (contact != null) {
			if (currentAstraAccount.hasSetting(MediaFileCache.buildOptionKey("trillian.filetransfer", contact.getService()))) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.buildOptionKey("trillian.filetransfer", contact.getService())), "0")) {
					return false;
				}
			}
		}

		return true;
	}

	boolean isCameraMediaAllowed(ContactList.Contact contact, String fileExtension) {
		// Has the same shape as isFileTransferAllowed but no pro or business requirement in either
		// branch. It reads the camera source key in the policy branch and the media keys, not the
		// filetransfer keys, in the older branch.
		final AstraAccountsStorage.AstraAccount currentAstraAccount = AstraAccountsStorage.getInstance().getCurrentAccount();
		if (currentAstraAccount == null) {
			return false;
		}
		if (TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet()) {
			return true;
		}
		String extension = fileExtension;
		if (extension != null) {
			extension = extension.toLowerCase();
		}
		if (currentAstraAccount.hasSetting("trillian.policy.version") && currentAstraAccount.getIntSetting("trillian.policy.version") >= 6100) {
			if (currentAstraAccount.hasSetting("trillian.media")) {
				if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
					return false;
				}
			}
			if (contact != null) {
				if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
					if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
						return false;
					}
				}
			}
			// A camera source value of '0' refuses; a missing key or any other value allows.
			if (currentAstraAccount.hasSetting("trillian.media.source.camera.mobile")) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.source.camera.mobile"), "0")) {
					return false;
				}
			}

			if (extension != null) {
				if (currentAstraAccount.hasSetting("trillian.media.extension.allow")) {
					if (currentAstraAccount.getSetting("trillian.media.extension.allow") != null) {
						if (!StringUtils.isEqual(extension, currentAstraAccount.getSetting("trillian.media.extension.allow"))) {
							return false;
						}
					}

					if (currentAstraAccount.getSettingList("trillian.media.extension.allow") != null) {
						if (!currentAstraAccount.isInSettingList("trillian.media.extension.allow", extension)) {
							return false;
						}
					}
				}
			}

			if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && contact != null && currentAstraAccount.hasSetting("trillian.media.authentication") && StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.authentication"), "1")) {
				if (!StringUtils.isEqual(contact.getService(), "ASTRA")) {
					return false;
				}

				final String contactName = StringUtils.normalizeName(contact.getName());
				final String ownName = StringUtils.normalizeName(currentAstraAccount.getName());
				if (contactName != null && ownName != null) {
					if (!StringUtils.isEqual(contactName, ownName)) {
						return false;
					}

				} else {
					return false;
				}
			}

			return true;
		}

		// Older rules for camera media: the global media setting must be 'server' if present, and
		// the per-service media key refuses only on '0'.
		if (currentAstraAccount.hasSetting("trillian.media")) {
			if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
				return false;
			}
		}

		if (contact != null) {
			if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
					return false;
				}
			}
		}

		return true;
	}

	boolean isLocalStorageAllowed(ContactList.Contact contact, String fileExtension) {
		// Follows isCameraMediaAllowed step for step, except that the policy branch consults the
		// local storage source key. Its older branch uses only the media keys.
		final AstraAccountsStorage.AstraAccount currentAstraAccount = AstraAccountsStorage.getInstance().getCurrentAccount();
		if (currentAstraAccount == null) {
			return false;
		}
		if (TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet()) {
			return true;
		}

		String extension = fileExtension;
		if (extension != null) {
			extension = extension.toLowerCase();
		}
		if (currentAstraAccount.hasSetting("trillian.policy.version") && currentAstraAccount.getIntSetting("trillian.policy.version") >= 6100) {
			if (currentAstraAccount.hasSetting("trillian.media")) {
				if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
					return false;
				}
			}
			if (contact != null) {
				if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
					if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
						return false;
					}
				}
			}

			// A local storage source value of '0' refuses; this is the same key that
			// isFileTransferAllowed reads.
			if (currentAstraAccount.hasSetting("trillian.media.source.localstorage.mobile")) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.source.localstorage.mobile"), "0")) {
					return false;
				}
			}

			if (extension != null) {
				if (currentAstraAccount.hasSetting("trillian.media.extension.allow")) {
					if (currentAstraAccount.getSetting("trillian.media.extension.allow") != null) {
						if (!StringUtils.isEqual(extension, currentAstraAccount.getSetting("trillian.media.extension.allow"))) {
							return false;
						}
					}

					if (currentAstraAccount.getSettingList("trillian.media.extension.allow") != null) {
						if (!currentAstraAccount.isInSettingList("trillian.media.extension.allow", extension)) {
							return false;
						}
					}
				}
			}

			if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && contact != null && currentAstraAccount.hasSetting("trillian.media.authentication") && StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.authentication"), "1")) {
				if (!StringUtils.isEqual(contact.getService(), "ASTRA")) {
					return false;
				}

				final String contactName = StringUtils.normalizeName(contact.getName());
				final String ownName = StringUtils.normalizeName(currentAstraAccount.getName());
				if (contactName != null && ownName != null) {
					if (!StringUtils.isEqual(contactName, ownName)) {
						return false;
					}

				} else {
					return false;
				}
			}

			return true;
		}

		if (currentAstraAccount.hasSetting("trillian.media")) {
			if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
				return false;
			}
		}

		if (contact != null) {
			if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
					return false;
				}
			}
		}

		return true;
	}

	boolean isVoiceClipAllowed(ContactList.Contact contact, String fileExtension) {
		// The policy branch matches the other checks, using the microphone source key. The older
		// branch instead needs server protocol version 4 or higher and reads the voiceclips keys
		// rather than the media keys.
		final AstraAccountsStorage.AstraAccount currentAstraAccount = AstraAccountsStorage.getInstance().getCurrentAccount();
		if (currentAstraAccount == null) {
			return false;
		}
		if (TrillianAPI.GetInstance().GetCurrentAstraAccount().GetMembershipDqdSet()) {
			return true;
		}

		String extension = fileExtension;
		if (extension != null) {
			extension = extension.toLowerCase();
		}
		if (currentAstraAccount.hasSetting("trillian.policy.version") && currentAstraAccount.getIntSetting("trillian.policy.version") >= 6100) {
			if (currentAstraAccount.hasSetting("trillian.media")) {
				if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media"), "server")) {
					return false;
				}
			}
			if (contact != null) {
				if (currentAstraAccount.hasSetting(MediaFileCache.mediaOptionKey(contact.getService()))) {
					if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.mediaOptionKey(contact.getService())), "0")) {
						return false;
					}
				}
			}
			if (currentAstraAccount.hasSetting("trillian.media.source.microphone.mobile")) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.source.microphone.mobile"), "0")) {
					return false;
				}
			}

			if (extension != null) {
				if (currentAstraAccount.hasSetting("trillian.media.extension.allow")) {
					if (currentAstraAccount.getSetting("trillian.media.extension.allow") != null) {
						if (!StringUtils.isEqual(extension, currentAstraAccount.getSetting("trillian.media.extension.allow"))) {
							return false;
						}
					}

					if (currentAstraAccount.getSettingList("trillian.media.extension.allow") != null) {
						if (!currentAstraAccount.isInSettingList("trillian.media.extension.allow", extension)) {
							return false;
						}
					}
				}
			}

			if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && contact != null && currentAstraAccount.hasSetting("trillian.media.authentication") && StringUtils.isEqual(currentAstraAccount.getSetting("trillian.media.authentication"), "1")) {
				if (!StringUtils.isEqual(contact.getService(), "ASTRA")) {
					return false;
				}

				final String contactName = StringUtils.normalizeName(contact.getName());
				final String ownName = StringUtils.normalizeName(currentAstraAccount.getName());
				if (contactName != null && ownName != null) {
					if (!StringUtils.isEqual(contactName, ownName)) {
						return false;
					}

				} else {
					return false;
				}
			}

			return true;
		}

		// Under the older rules, a server reporting a protocol version below 4 refuses voice clips
		// regardless of any setting.
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 4) {
			return false;
		}

		if (currentAstraAccount.hasSetting("trillian.voiceclips")) {
			if (!StringUtils.isEqual(currentAstraAccount.getSetting("trillian.voiceclips"), "server")) {
				return false;
			}
		}
		if (contact != null) {
			// The per-service voiceclips key refuses only on '0'; a null contact skips it and the
			// answer is true.
			if (currentAstraAccount.hasSetting(MediaFileCache.buildOptionKey("trillian.voiceclips", contact.getService()))) {
				if (StringUtils.isEqual(currentAstraAccount.getSetting(MediaFileCache.buildOptionKey("trillian.voiceclips", contact.getService())), "0")) {
					return false;
				}
			}

			return true;
		}
		return true;
	}

	public void onSignOff() {
		// Saves the signed-in account's session immediately, then tells listeners the batch ended
		// with false. That value distinguishes sign-off from the true sent after options load or
		// on refresh. Save failures are swallowed, so the notification always happens.
		try {
			String accountId = null;
			if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
				accountId = TrillianAPI.GetInstance().GetAstraAccountName();
			}
			if (accountId != null) {
				AstraAccountsStorage.getInstance().findAccount(accountId).saveSessionNow();
			}
		} catch (Throwable ex) {
		}

		this.notifyBatchFinished(false);
	}

	public void onSessionEnded(boolean bForceExit) {
		// Forgets the cached account name, so option reads while signed out return null. Media
		// objects are trimmed only on a forced exit with the global clear-on-sign-off option equal
		// to '1'.
		try {
			this.accountName = null;
			if (bForceExit && StringUtils.isEqual(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF"), "1"))
				MediaServerDownloader.RemoveSomeMediaObjectsOptimizationForOldestObjects();
		} catch (Throwable ex) {
		}
	}

	@Override
	public void onAccountUpdated(AstraAccountsStorage.AstraAccount account) {
	}

	@Override
	public void onAccountsCleared() {
	}

	public final void cleanCacheIfEnabled(boolean force) {
		// Starts as false, so with no current account, or an exception while reading the setting,
		// pruneCache is told caching is off and deletes the whole media directory. With an
		// account, 1 is passed as the fallback for a missing media cache setting.
		boolean accountCacheEnabled = false;
		try {
			if(AstraAccountsStorage.getInstance().getCurrentAccount() != null) {
				accountCacheEnabled = AstraAccountsStorage.getInstance().getCurrentAccount().getBooleanSetting("trillian.media.cache", 1);
			}
		} catch(Throwable ex) {
		}

		this.pruneCache(force, accountCacheEnabled);
	}

	public final void pruneCache(boolean force, boolean cacheEnabled) {
		// Either wipes the media directory, when forced or when caching is disabled, or walks it
		// recursively. Unlike pruneOldFiles, it never calls MediaServerDownloader to remove media
		// objects.
		final String cacheDir = MediaFileCache.getCacheDirPath();
		try {
			if(force || !cacheEnabled) {
				StringUtils.deleteDirectory(cacheDir);
				return;
			}

			// Keep only images younger than 14 days
			StringUtils.enumerateFiles(cacheDir, true, new StringUtils.FileVisitor() {
				public void onFile(String filePath, String fileName, File file) {
					try {
						final long lastModified = file.lastModified();

						// Anything that is not a regular file, or whose name does not end in
						// '.jpg', '.jpeg' or '.png' (compared case-sensitively), is deleted. For
						// example, 'a.gif' and 'a.PNG' both go.
						if (!file.isFile() || !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg") && !fileName.endsWith(".png")) {
							StringUtils.deleteFile(filePath);
							return;
						}

						// 1209600000 ms is 14 days: a file modified 15 days ago is deleted and one
						// modified 13 days ago stays. Per-file errors are swallowed so the walk
						// continues.
						if (System.currentTimeMillis() - lastModified > 1209600000L) {
							StringUtils.deleteFile(filePath);
							return;
						}

					} catch (Throwable ex) {
					}
				}
			});
		} catch(Throwable ex) {
		}
	}

	public void removeListener(MediaListener m) {
		// Listeners live in a static vector shared by every instance; removal matches by equals,
		// as addListener's duplicate test does.
		MediaFileCache.listeners.removeElement(m);
	}

	public String saveFileToCache(byte[] data, int offset, int length, String extension, boolean contentBased) {
		// Writes length bytes of data, starting at offset, into the media directory and returns
		// only the file name. It returns null when storage is unavailable or writing throws.
		String fileName = null;
		String cacheDir = null;

		if(!TrillianApplication.getInstance().isStorageAvailable()) {
			return null;
		}

		try {
			if(extension == null) {
				// A missing extension becomes 'txt' here, whereas saveImageToCache and newFileName
				// default to 'png'.
				extension = "txt";
			}

			if(!contentBased) {
				synchronized (MediaFileCache.getInstance()) {
					// Builds names like 'file_acct_<safe date>(7).ext': the account prefix, the
					// short date-time with unsafe characters replaced, and the counter. The
					// counter is incremented under the singleton's lock to separate names sharing
					// one formatted time.
					fileName = this.getFilePrefixForAccount() + StringUtils.makeFileNameSafe(MediaFileCache.dateFormat.format(Long.valueOf(System.currentTimeMillis()))) + "(" + (++MediaFileCache.fileCounter) + ")." + extension;
				}
			}
			else {
				// A content-based name is the hash of the written bytes, so identical content
				// always maps to the same file name.
				fileName = StringUtils.hashBytes(data, offset, length) + "." + extension;
			}

			synchronized (MediaFileCache.getInstance()) {
				// The counter wraps once it exceeds 100. A counter of 100 is bumped to 101 and
				// used, then reset to 0, so names carry 1 through 101. newFileName and
				// saveImageToCache share this counter.
				if(MediaFileCache.fileCounter > 100) {
					MediaFileCache.fileCounter = 0;
				}
			}

			cacheDir = MediaFileCache.getCacheDirPath();
			StringUtils.writeBytesToFile(cacheDir + fileName, data, offset, length, 0, false);
			return fileName;
		}
		catch(Throwable ex) {
			try {
				// On failure any partial file is removed; if the name or directory was never
				// computed, a null path is passed instead.
				StringUtils.deleteFile(cacheDir != null && fileName != null ? cacheDir + fileName : null);

			} catch(Throwable ex1) {

			}

			LogFile.GetInstance().Write("AstraAccountProfile.SaveFileToFileCache Exception: Can't create file. What(): " + ex.toString());
			return null;
		}
	}

	public void installDefaultSounds() {
		// Runs on API 33 and above without a permission check, and below that only once external
		// write permission is granted. The installed app version is kept in private preferences,
		// so the sounds are reinstalled only when the version changes.
		if(Build.VERSION.SDK_INT >= 33 || androidx.core.content.ContextCompat.checkSelfPermission(TrillianApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			SharedPreferences sp = TrillianApplication.getInstance().getSharedPreferences("SaveGeneralTrillianMediaFilesWeWantToShareWithUserToPublicFolder", Context.MODE_PRIVATE);
			String lastVersion = sp.getString("lastAppVersion", null);
			String appVersion = ThemeResources2.getInstance().getAppVersion();
			if(!StringUtils.isEqual(lastVersion, appVersion)) {
				// Both installs run before their results are tested. The version is stored only
				// when both succeed, so one failure makes both retry on the next call.
				boolean urgentInstalled = this.installRawSound("chat_urgent.mp3", "Trillian Urgent Notification", SharedResourceIds.resIdFirst, Environment.DIRECTORY_NOTIFICATIONS, true, false);
				boolean ringInstalled = this.installRawSound("call_ring.ogg", "Trillian Call Ringtone", SharedResourceIds.resIdThird, Environment.DIRECTORY_RINGTONES, false, true);
				if(ringInstalled && urgentInstalled) {
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("lastAppVersion", appVersion);
					ed.commit();
				}
			}
		}
	}

	public String saveStream(InputStream inputStream, String fileName) {
		// Same as saveStreamWithProgress with no progress listener; the caller still owns and
		// closes inputStream.
		return this.saveStreamWithProgress(inputStream, fileName, null);

	}

	public String saveStreamWithProgress(InputStream inputStream, String fileName, ProgressListener progressListener) {
		// The fileName argument is passed to newFileName as its extension. The file written
		// therefore gets a generated, account-prefixed name ending in that string, and that
		// generated name is what is returned.
		return this.writeStreamToFile(inputStream, this.newFileName(fileName), progressListener);
	}

	public String saveImageToCache(byte[] data, int offset, int length, String extension, boolean contentBased) {
		// Uses the same naming and counter rules as saveFileToCache, with 'png' as the default
		// extension. After writing, it also queues a media scan of the full path.
		String fileName = null;
		String storagePath = null;

		if(!TrillianApplication.getInstance().isStorageAvailable()) {
			return null;
		}

		try {
			if(extension == null) {
				extension = "png";
			}

			if(!contentBased) {
				synchronized (MediaFileCache.getInstance()) {
					fileName = this.getFilePrefixForAccount() + StringUtils.makeFileNameSafe(MediaFileCache.dateFormat.format(Long.valueOf(System.currentTimeMillis()))) + "(" + (++MediaFileCache.fileCounter) + ")." + extension;
				}
			}
			else {
				fileName = StringUtils.hashBytes(data, offset, length) + "." + extension;
			}

			synchronized (MediaFileCache.getInstance()) {
				if(MediaFileCache.fileCounter > 100) {
					MediaFileCache.fileCounter = 0;
				}
			}

			storagePath = MediaFileCache.getCacheDirPath();
			StringUtils.writeBytesToFile(storagePath + fileName, data, offset, length, 0, false);
			// With an empty cache path no scan is queued and the bare name is returned.
			if(storagePath.length() <= 0) {
				return fileName;
			}

			final String fullPath = storagePath + fileName;
			// Let the media scanner know about the new file.
			ActivityQueue.getInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						MediaScannerConnection.scanFile(TrillianApplication.getInstance(), new String[] {fullPath}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {
									}
								});
					} catch (Throwable ex) {
					}
				}
			});

			return fileName;
		}
		catch(Throwable ex) {
			try {
				// Failure cleanup mirrors saveFileToCache: the partial file is removed when both
				// parts of its path are known.
				StringUtils.deleteFile(storagePath != null && fileName != null ? storagePath + fileName : null);

			} catch(Throwable ex1) {

			}

			LogFile.GetInstance().Write("AstraAccountProfile.SaveImageToFileCache Exception: Can't create image file. What(): " + ex.toString());
			return null;
		}
	}

	// Writes the InputStream to a local file using a chained BufferedOutputStream, and notifies a listener on every
	// write.  The calling method is responsible for closing the incoming InputStream.
	public String writeStreamToFile(InputStream inputStream, String fileName, ProgressListener progressListener) {
		// Returns null before touching the stream when storage is unavailable.
		if(!TrillianApplication.getInstance().isStorageAvailable()) {
			return null;
		}

		String storagePath = null;
		BufferedOutputStream outputStream = null;
		try {
			storagePath = MediaFileCache.getCacheDirPath();
			// Creates the cache directory tree if it is missing; mkdirs returns false without
			// throwing when the tree already exists.
			new File(storagePath).mkdirs();
			// The read array and the BufferedOutputStream both use 204800 bytes (200 KiB).
			byte[] bytes = new byte[204800];
			long currentBytes = 0;
			outputStream = new BufferedOutputStream(new FileOutputStream(storagePath + fileName, false), 204800);
			int count;

			// Reads until the stream reports end with -1, skipping zero-byte reads. The listener
			// gets the running total, so reads of 204800 and then 1000 bytes report 204800 and
			// then 205800.
			while ((count = inputStream.read(bytes)) >= 0) {
				if(count > 0) {
					outputStream.write(bytes, 0, count);
					currentBytes += count;
					if(progressListener != null) {
						progressListener.onProgress(currentBytes);
					}

				}
			}
			// Closing flushes the buffer before the scan is queued and the name is returned.
			outputStream.close();
			if(storagePath.length() <= 0) {
				return fileName;
			}

			final String fullPath = storagePath + fileName;
			// Let the media scanner know about the new file.
			ActivityQueue.getInstance().post(new Runnable() {
				@Override
				public void run() {
					try {
						MediaScannerConnection.scanFile(TrillianApplication.getInstance(), new String[] {fullPath}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {
									}
								});
					} catch (Throwable ex) {
					}
				}
			});

			return fileName;
		}
		catch(Throwable ex) {
			// On failure the output is flushed and closed, any bytes already written stay on disk,
			// and null is returned.
			if(outputStream != null) {
				try { outputStream.flush(); } catch(Throwable ignored) {}
				try { outputStream.close(); } catch(Throwable ignored) {}
			}

			LogFile.GetInstance().Write("AstraAccountProfile.SaveImageToFileCache Exception: Can't create image file. What(): " + ex.toString());
			return null;
		}
	}

	public void saveMediaToPublicFolder(String filePath, String fileName) {
		String fullPath = null;
		// Copies a cached file to shared storage and reports the outcome with a toast. It returns
		// silently when not signed in or when storage is unavailable. Any exception is logged and
		// ends in the failure toast.
		try {
			boolean loggedIn = TrillianAPI.GetInstance().IsAstraLoggedIn();
			if(loggedIn && TrillianApplication.getInstance().isStorageAvailable()) {

				// From API 29 the MIME type decides the route. A missing name is taken from the
				// last segment of the source path.
				if(Build.VERSION.SDK_INT >= 29) {
					boolean isImage;
					String fileMimeType = StringUtils.getMimeType(filePath);
					isImage = fileMimeType.startsWith("image");
					if(fileName == null || fileName.length() <= 0) {
						fileName = StringUtils.getFileName(filePath);
					}

					// Non-images go through the system document picker. The source path is held in
					// the static pendingSavePath and the intent starts on the top activity with
					// saveRequestCode. The method then returns before the success toast, leaving
					// the copy to onActivityResult.
					if(!isImage) {
						// Let the user pick the destination, the file is copied in onActivityResult
						int requestCode = MediaFileCache.saveRequestCode;
						MediaFileCache.pendingSavePath = filePath;
						Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
						saveIntent.setType(fileMimeType);
						saveIntent.putExtra(Intent.EXTRA_TITLE, fileName);
						Activity activity = ActivityQueue.getInstance().getTopActivity();
						activity.startActivityForResult(saveIntent, requestCode);
						return;
					}
					// Images are inserted into MediaStore under the Pictures directory's app
					// subfolder, and the source bytes are streamed into the returned URI.
					String relativePath = Environment.DIRECTORY_PICTURES + "/Trillian";
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
					values.put(MediaStore.MediaColumns.MIME_TYPE, fileMimeType);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
					ContentResolver contentResolver = TrillianApplication.getInstance().getContentResolver();
					Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					InputStream in = null;
					OutputStream out = null;
					try {
						out = contentResolver.openOutputStream(uri);
						in = StringUtils.openFileInputStream(filePath);
						StringUtils.copyStream(in, out);
					}
					finally {
						if(in != null) { in.close(); }
						if(out != null) { out.close(); }
					}
				}
				else {
					String savePath = null;
					// Below API 29 the copy goes to the public Downloads directory, or Pictures
					// for images, inside the app subfolder.
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						String saveLocation = Environment.DIRECTORY_DOWNLOADS;
						try {
							// Errors from the type lookup are swallowed, so an unknown MIME type
							// falls back to Downloads.
							boolean isImage = StringUtils.getMimeType(filePath).startsWith("image");
							if (isImage) {
								saveLocation = Environment.DIRECTORY_PICTURES;
							}

						} catch (Throwable ex) {
						}

						String sysFolder = Environment.getExternalStoragePublicDirectory(saveLocation).getAbsolutePath();
						fullPath = sysFolder + (sysFolder.endsWith("/") ? "" : "/") + "Trillian/";
						// A missing or invalid name is replaced by a date-based one carrying the
						// source file's extension. Either way, a clashing name gets a numbered
						// suffix: if 'pic.jpg' exists, 'pic(2).jpg', 'pic(3).jpg' and so on are
						// tried. After 'pic(100).jpg' the loop stops whether or not that file
						// exists.
						if(fileName == null || fileName.length() <= 0 || StringUtils.isInvalidFileName(fileName)) {
							String baseExt = StringUtils.getFileExtension(filePath);
							String baseFN = StringUtils.makeFileNameSafe(MediaFileCache.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
							fileName = baseFN + "." + baseExt;
							for (int i = 1; StringUtils.fileExists(fullPath + fileName) && i < 100; ) {
								++i;
								fileName = baseFN + "(" + i + ")." + baseExt;
							}
						}
						else {
							String baseExt = StringUtils.getFileExtension(fileName);
							String baseFN = StringUtils.getFileNameWithoutExtension(fileName);
							for(int i = 1; StringUtils.fileExists(fullPath + fileName) && i < 100; ) {
								++i;
								fileName = baseFN + "(" + i + ")." + baseExt;
							}
						}

						savePath = fullPath + fileName;
						StringUtils.copyFile(savePath, filePath, false);
					}
					else {
						// Card is not mounted.
						ActivityQueue.getInstance().post(new Runnable() {
							public void run() {
								Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.fileSaveFailed, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}

					if(savePath != null && savePath.length() > 0) {
						final String scanPath = savePath;
						// Let the media scanner know about the new file.
						ActivityQueue.getInstance().post(new Runnable() {
							@Override
							public void run() {
								try {
									MediaScannerConnection.scanFile(TrillianApplication.getInstance(), new String[] {scanPath}, null,
											new MediaScannerConnection.OnScanCompletedListener() {
												public void onScanCompleted(String path, Uri uri) {
												}
											});
								} catch (Throwable ex) {
								}
							}
						});
					}
				}

				// Saved
				ActivityQueue.getInstance().post(new Runnable() {
					// Reached on every successful route except the document picker, which returned
					// earlier.
					public void run() {
						Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.fileSaved, Toast.LENGTH_SHORT).show();
					}
				});
			}

		}
		catch(Throwable ex) {
			// Any exception on either route lands here and ends in the failure toast.
			LogFile.GetInstance().Write("AstraAccountProfile.SaveMediaFileToTrillianPublicFolder Exception: Can't save file. What(): " + ex.toString());
			ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.fileSaveFailed, Toast.LENGTH_SHORT).show();
                }
            });
		}
	}

	public boolean installRawSound(String fileName, String title, int resourceId, String type, boolean notification, boolean ringtone) {
		// Publishes a bundled raw resource as a shared audio file. rval stays true unless any step
		// throws, in which case the outer catch clears it.
		boolean rval = true;

		try {
			ContentResolver resolver = TrillianApplication.getInstance().getContentResolver();
			Uri audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			if(Build.VERSION.SDK_INT >= 29) {
				// The relative path is type followed by the app subfolder and a trailing slash. It
				// must equal the RELATIVE_PATH stored in MediaStore for the lookup below to find
				// an earlier copy.
				String relativePath = type + "/Trillian/";
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
				values.put(MediaStore.Audio.AudioColumns.TITLE, title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, StringUtils.getMimeType(fileName));
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				// Ringtone takes precedence: when ringtone is true, only IS_RINGTONE is set even
				// if notification is also true. Below API 29 both flags can be set.
				if(ringtone) {
					values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
				}
				else {
					if(notification) {
						values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
					}
				}
				Cursor cursor = null;
				try {
					// Only rows already carrying the same flag the new row will get are searched:
					// ringtones when ringtone is true, notifications otherwise.
					String isnotring = ringtone ? MediaStore.Audio.AudioColumns.IS_RINGTONE + "=" + "1" : MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=" + "1";
					cursor = resolver.query(audioContentUri, new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.AudioColumns.RELATIVE_PATH},
							isnotring, null, null);
					Uri uri = null;
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.RELATIVE_PATH));
						// A row matches when its relative path equals ours and its display name
						// equals the title, with '.mp3' possibly added on either side. For
						// example, title 'Sound' matches stored names 'Sound' and 'Sound.mp3'.
						if (StringUtils.isEqual(path, relativePath) && (StringUtils.isEqual(title, name)
								|| (name != null && StringUtils.isEqual(title + ".mp3", name))
								|| (name != null && StringUtils.isEqual(title, name + ".mp3")))) {
							// exists
							long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
							uri = ContentUris.withAppendedId(audioContentUri, id);
							break;
						}
					}
					// Closed and nulled here so the finally block does not close it again; that
					// block only acts if an exception left the cursor open.
					cursor.close();
					cursor = null;
					// An existing entry is reused rather than duplicated. New and existing entries
					// alike then receive the resource bytes.
					if(uri == null) {
						// add
						uri = resolver.insert(audioContentUri, values);
					}
					// The sound content is written to both new and existing entries
					InputStream in = null;
					OutputStream out = null;
					try {
						out = resolver.openOutputStream(uri);
						in = TrillianApplication.getInstance().getResources().openRawResource(resourceId);
						StringUtils.copyStream(in, out);
					}
					finally {
						if (in != null) { in.close(); }
						if (out != null) { out.close(); }
					}
				}
				finally {
					if(cursor != null) { cursor.close(); }
				}
			}
			else {
				// Below API 29 the resource is written straight into the public directory for
				// type, then registered with MediaStore by its absolute DATA path.
				String sdPath = Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
				String fullPath = sdPath + (sdPath.endsWith("/") ? "" : "/") + "Trillian/";
				String filePath = fullPath + fileName;
				InputStream in = null;
				OutputStream out = null;
				try {
					out = StringUtils.openFileOutputStream(filePath);
					in = TrillianApplication.getInstance().getResources().openRawResource(resourceId);
					StringUtils.copyStream(in, out);

				} finally {
					if (in != null) { in.close(); }
					if (out != null) { out.close(); }
				}
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
				values.put(MediaStore.Audio.AudioColumns.TITLE, title);
				values.put(MediaStore.MediaColumns.DATA, filePath);
				values.put(MediaStore.MediaColumns.MIME_TYPE, StringUtils.getMimeType(fileName));
				Cursor cursor = null;
				try {
					if (ringtone) {
						values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
					}
					if (notification) {
						values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
					}
					String isnotring = ringtone ? MediaStore.Audio.AudioColumns.IS_RINGTONE + "=" + "1" : MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=" + "1";
					cursor = resolver.query(
							audioContentUri,
							new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE},
							isnotring, null, null);

					// b stays true unless a row with the same flag already points at this path.
					// Repeated installs therefore overwrite the file without adding rows.
					boolean b = true;
					while (cursor.moveToNext()) {
						String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
						if (StringUtils.isEqual(filePath, data)) {
							b = false;
							break;
						}
					}
					if (b) {
						resolver.insert(audioContentUri, values);
					}
					cursor.close();
					cursor = null;
				}
				finally {
					if(cursor != null) { cursor.close(); }
				}
			}
		} catch(Throwable ex) {
			rval = false;
		}

		return rval;
	}

	public void setAccountOption(String key, String value) {
		String accountName = null;

		// Writes under the signed-in account or, while signed out, under the name cached from the
		// last session option load. With neither, nothing is stored, but listeners are still
		// notified with the key and value.
		if(TrillianAPI.GetInstance().IsAstraLoggedIn()) {
			accountName = TrillianAPI.GetInstance().GetAstraAccountName();
		}
		else {
			accountName = this.accountName;
		}
		if(accountName != null) {
			AstraAccountsStorage.getInstance().findAccount(accountName).putSetting(key, value);
		}

		this.notifyOptionSet(key, value);
	}

	@Override
	public void onRequestPermissionsResult(ActivityBaseStuff.ActivityCallbackListener caller, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onActivityResult(ActivityBaseStuff.ActivityCallbackListener caller, Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			// Only a successful result for this class's save request with a pending path copies
			// from pendingSavePath into the URI the user picked. A cancelled picker copies
			// nothing, and results for other request codes are ignored apart from the reset below.
			if (requestCode == saveRequestCode && pendingSavePath != null && resultCode == Activity.RESULT_OK) {
				InputStream in = null;
				OutputStream out = null;
				try {
					Uri fileUri = data.getData();
					out = TrillianApplication.getInstance().getContentResolver().openOutputStream(fileUri);
					in = StringUtils.openFileInputStream(pendingSavePath);
					StringUtils.copyStream(in, out);

				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				}
			}

		} catch (Throwable ex)  {
			// Failures while opening or copying are logged and shown as the failure toast.
			LogFile.GetInstance().Write("AstraAccountProfile.SaveMediaFileToTrillianPublicFolder.onActivityResult Exception: Can't save file. What(): " + ex.toString());
			ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.fileSaveFailed, Toast.LENGTH_SHORT).show();
                }
            });
		}

		// always reset
		pendingSavePath = null;
	}

	public void addToIgnoreList(ConnectionManager.IdentityAccount account) {
		// Null accounts and accounts already listed return early, so this method never appends a
		// duplicate entry.
		if(account == null || this.isIgnored(account)) {
			return;
		}

		String value = this.getAccountOption("Account.IgnoreList");
		if(value == null) {
			value = "";
		}
		// The list holds ';'-joined escaped items, each the network followed directly by the user
		// id. Starting from an empty value, network 'N' and id 'u1' give ';' plus the escaped
		// 'Nu1'. The leading empty item is skipped when the list is read back.
		value = value + ";" + StringUtils.escapeListItem(account.getNetwork() + account.getUserId());
		this.setAccountOption("Account.IgnoreList", value);
	}

	public void addListener(MediaListener m) {
		// Duplicate registrations are ignored, matched by equals, so each listener is called once
		// per notification.
		if(!MediaFileCache.listeners.contains(m)) {
			MediaFileCache.listeners.addElement(m);
		}
	}

	public boolean isIgnored(ConnectionManager.IdentityAccount account) {
		// A missing ignore list reads as empty.
		String value = this.getAccountOption("Account.IgnoreList");
		if(value == null) {
			value = "";
		}

		// TextUtils.split returns an empty array for an empty string, so an absent list matches
		// nothing.
		String[] values = TextUtils.split(value, Pattern.compile(";"));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				String u = values[i];
				// Items are unescaped before comparison with the same network-plus-user-id
				// concatenation that addToIgnoreList stores.
				if(u != null && u.length() > 0 && StringUtils.isEqual(StringUtils.unescapeListItem(values[i]), account.getNetwork() + account.getUserId())) {
					return true;
				}
			}
		}
		return false;
	}

	public final String touchFile(String filePathOrUri, boolean validateExists) {
		// Returns the argument when it is usable and null otherwise. With validateExists false the
		// value passes through without any check or timestamp update.
		if(filePathOrUri == null) {
			return null;
		}
		if(!validateExists) {
			return filePathOrUri;
		}

		if(filePathOrUri.length() <= 0) {
			return null;
		}

		String filePath = filePathOrUri;
		// A value without any '/' is treated as a bare cache file name and resolved into the media
		// directory; paths and content URIs are checked as given.
		if(filePath.indexOf('/') < 0) {
			// No slashes, must be raw filename.
			filePath = this.resolveFilePath(filePath);
		}

		try {
			if(!StringUtils.fileExists(filePath)) {
				return null;
			}

		} catch(Throwable ex) {
			return null;
		}

		try {
			// Setting the modification time to now keeps the file clear of the age limits in
			// pruneCache and pruneOldFiles for another 14 days. Failure here is ignored.
			new File(filePath).setLastModified(System.currentTimeMillis());
		} catch(Throwable ex) {}

		// The original argument is returned, not the resolved path.
		return filePathOrUri;
	}

	public boolean isRecentlyCached(String filePathOrUri) {
		// True only for keys recorded by toCacheUri within the last 600000 ms (10 minutes). An
		// unknown key defaults to 0, so the elapsed time is far above the limit and the answer is
		// false.
		if(System.currentTimeMillis() - (Long)this.recentTimestamps.getOrDefault(filePathOrUri, 0L) < 600000) {
			return true;
		}

		return false;
	}

	public final void pruneOldFiles() throws IOException {
		// A mutable holder lets the anonymous visitors update its fields through a final
		// reference. changed triggers a storage sync and purged triggers saving the media object
		// cache.
		class CacheStats {
			boolean changed;
			int count;
			long totalSize;
			boolean purged;

			CacheStats() {
				this.changed = false;
				this.count = 0;
				this.totalSize = 0;
				this.purged = false;
			}
		}

		final String cacheDir = MediaFileCache.getCacheDirPath();
		// A non-empty cache path runs age and size pruning. An empty one falls back to deleting
		// prefixed files found by enumerating an empty path.
		if(cacheDir.length() > 0) {
			final CacheStats cacheStats = new CacheStats();
			final Vector fileEntries = new Vector();

			StringUtils.enumerateFiles(cacheDir, true, new StringUtils.FileVisitor() {
				public void onFile(String filePath, String fileName, File file) {
					long lastModified = file.lastModified();

					// Files older than 14 days are removed along with their media objects. purged
					// records whether any object removal returned true, so the object cache is
					// saved once at the end.
					if(file.isFile() && System.currentTimeMillis() - lastModified > 1209600000L) {
						cacheStats.changed = true;
						StringUtils.deleteFile(filePath);
						cacheStats.purged = MediaServerDownloader.RemoveMediaObjectForFilePath(fileName, false) || cacheStats.purged;

					} else if(file.isFile()) {
						// Younger files are collected with their size and time, and their sizes
						// are summed for the space check below.
						FileCacheEntry fe = new FileCacheEntry(MediaFileCache.this);

						fe.path = filePath;
						fe.lastModified = lastModified;
						fe.size = file.length();
						fe.name = fileName;

						cacheStats.totalSize += fe.size;
						// Entries are kept sorted from oldest to newest
						StringUtils.SortedList.insertSorted(fileEntries, new Comparator() {
							public int compareEntries(FileCacheEntry lhs, FileCacheEntry rhs) {
								if (lhs.lastModified < rhs.lastModified) {
									return -1;
								}
								return 1;
							}

							public int compare(Object lhs, Object rhs) {
								return this.compareEntries((FileCacheEntry)lhs, (FileCacheEntry)rhs);
							}

							public boolean equals(Object object) {
								return object.equals(this);
							}
						}
						, fe);

					}
				}
			});

			// freeCacheSpace holds the summed size of the kept files; freeSpace is the usable
			// space reported for the cache volume, or 0 when unknown.
			long freeCacheSpace = cacheStats.totalSize;
			long freeSpace = MediaFileCache.getFreeCacheSpace();
			// Size pruning runs only when the kept files exceed 524288000 bytes (500 MiB) and free
			// space is either below that amount or unknown. For example, 600 MiB of cache with 300
			// MiB free qualifies; the same cache with 2 GiB free does not.
			if((freeSpace > 0 && freeSpace < 524288000 && freeCacheSpace > 524288000) || (freeSpace <= 0 && freeCacheSpace > 524288000)) {
				// Only the oldest half of the sorted entries is considered, and only files last
				// modified more than 86400000 ms (one day) ago are deleted. With 9 entries,
				// indices 0 to 3 are examined.
				for(int i = 0; i < fileEntries.size() / 2; ++i) {
					FileCacheEntry fileCacheEntry = (FileCacheEntry)fileEntries.elementAt(i);

					if(System.currentTimeMillis() - fileCacheEntry.lastModified > 86400000L) {
						cacheStats.changed = true;
						try { StringUtils.deleteFile(fileCacheEntry.path); } catch(Throwable ex) {}
						cacheStats.purged = MediaServerDownloader.RemoveMediaObjectForFilePath(fileCacheEntry.name, false) || cacheStats.purged;

					}
				}
			}

			if(cacheStats.purged) {
				// Persists the media object cache once, only if some object was actually removed.
				MediaServerDownloader.SaveMediaObjectCache(true);
			}

			if(cacheStats.changed) {
				// Syncs storage only when at least one file was deleted; sync errors are ignored.
				try { StringUtils.syncStorage(); } catch(Throwable ex) {}
			}

		}
		else {
			final CacheStats cacheStats = new CacheStats();
			final String prefix = MediaFileCache.filePrefix;
			// The fallback enumerates non-recursively and deletes every file whose name starts
			// with 'file_', the prefix every generated name begins with.
			StringUtils.enumerateFiles("", false, new StringUtils.FileVisitor() {
				public void onFile(String filePath, String fileName, File file) {
					if(fileName.startsWith(prefix)) {
						cacheStats.changed = true;
						StringUtils.deleteFile(filePath);

					}
				}
			});

			if(cacheStats.changed) {
				try { StringUtils.syncStorage(); } catch(Throwable ex) {}
			}
		}
	}

	public String newFileName(String extension) {
		String fileName = null;

		// Generates a fresh account-prefixed, time-stamped name with the shared counter, without
		// creating any file. It returns null when storage is unavailable or building the name
		// throws.
		if(!TrillianApplication.getInstance().isStorageAvailable()) {
			return null;
		}

		try {
			if (extension == null) {
				extension = "png";
			}

			synchronized (MediaFileCache.getInstance()) {
				fileName = this.getFilePrefixForAccount() + StringUtils.makeFileNameSafe(MediaFileCache.dateFormat.format(Long.valueOf(System.currentTimeMillis()))) + "(" + (++MediaFileCache.fileCounter) + ")." + extension;
			}

			synchronized (MediaFileCache.getInstance()) {
				if(MediaFileCache.fileCounter > 100) {
					MediaFileCache.fileCounter = 0;
				}
			}
		}
		catch(Throwable ex) {
			return null;
		}

		return fileName;
	}

	@Override
	public void onSessionOptionsLoading(AstraAccountsStorage.AstraAccount account, String key, String value) {
		// Each loaded option records the account's name, which serves option reads and writes
		// while signed out, and forwards the option to listeners.
		this.accountName = account.getName();
		this.notifyOptionSet(key, value);
	}

	@Override
	public void onSessionOptionsFinished(AstraAccountsStorage.AstraAccount account) {
		// Ends the loading batch with true, after every option has been forwarded through
		// onSessionOptionsLoading.
		this.notifyBatchFinished(true);
	}

	@Override
	public void onLoggedInAndReady(AstraAccountsStorage.AstraAccount account) {
	}

	public SharedPreferences getAccountPrefs() {
		// Per-account preferences live in a file named by a fixed prefix plus the account name.
		// The signed-in account is used first and the cached name second; with neither, the result
		// is null.
		if(TrillianAPI.GetInstance().IsAstraLoggedIn()) {
			return TrillianApplication.getInstance().getSharedPreferences("com.belravo.trillian.android.SharedPreferencesForAccount." + TrillianAPI.GetInstance().GetAstraAccountName(), Context.MODE_PRIVATE);
		}
		else {
			String rval = this.accountName != null ? "com.belravo.trillian.android.SharedPreferencesForAccount." + this.accountName : null;
			if(rval != null) {
				return TrillianApplication.getInstance().getSharedPreferences(rval, Context.MODE_PRIVATE);
			}
		}
		return null;
	}

	public final String resolveFilePath(String filePath) {
		// Maps a bare cache name to its full path: 'x.png' becomes the cache directory, then the
		// media subdirectory, then 'x.png'. Content URIs and null pass through unchanged.
		if(filePath == null) {
			return null;
		}

		// Already a full URI.
		if(filePath.startsWith("content://")) {
			return filePath;
		}

		return MediaFileCache.getCacheDirPath() + filePath;
	}

	public final String toCacheUri(String filePath) {
		if(filePath == null) {
			return null;
		}

		// Already a full URI.
		if(filePath.startsWith("content://")) {
			return filePath;
		}

		String uri = MediaCacheContentProvider.getContentUri(filePath);
		// Expired entries are swept only when the table holds more than 500, and only those older
		// than 600000 ms are dropped. The table can therefore grow past 500 while all its entries
		// are recent.
		if(this.recentTimestamps.size() > 500) {
			// iterate over a copy, otherwise we're modifying a collection while enumerating it
			long curTime = System.currentTimeMillis();
			for (Map.Entry entry : (Set<Map.Entry>) ((Hashtable)this.recentTimestamps.clone()).entrySet()) {
				if(curTime - (Long)entry.getValue() > 600000) {
					this.recentTimestamps.remove(entry.getKey());
				}
			}
		}
		// The key is the URI string, so isRecentlyCached must be asked with that same string.
		this.recentTimestamps.put(uri, System.currentTimeMillis());
		return uri;
	}

	@Override
	public void onDomainPolicySet(AstraAccountsStorage.AstraAccount account) {
	}

	public String getAccountName() {
		// Returns the name cached during session option loading; onSessionEnded sets it back to
		// null.
		return this.accountName;
	}

	public String getAccountOption(String key) {
		// Resolution order matches setAccountOption: the signed-in account, then the cached name,
		// else null. getBooleanOption, getIntOption and getLongOption build on this and read null
		// as false or 0.
		if(TrillianAPI.GetInstance().IsAstraLoggedIn()) {
			return AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getStoredValue(key);
		}
		if(this.accountName != null) {
			return AstraAccountsStorage.getInstance().findAccount(this.accountName).getStoredValue(key);
		}

		return null;
	}

	public int getIntOption(String key) {
		String value = this.getAccountOption(key);
		if(value == null) {
			return 0;
		}
		// A stored value that is not a decimal integer throws NumberFormatException to the caller.
		return Integer.parseInt(value);
	}


	/**
	 * Replays every stored option of the current account to the listeners, then ends the batch,
	 * so views built from the options rebuild.
	 */
	public void refresh() {
		// When no account resolves, getOptionNames returns null and only the batch-end call is
		// made.
		Enumeration en = this.getOptionNames();
		if(en != null) {
			while(en.hasMoreElements()) {
				String key = (String) en.nextElement();
				this.notifyOptionSet(key, this.getAccountOption(key));
			}
		}
		this.notifyBatchFinished(true);
	}

	// Listener notified when account options are set
	public static interface MediaListener {
		void onOptionSet(String key, String value);
		/**
		 * Receives true after session options finish loading or after refresh, and false from
		 * onSignOff.
		 */
		void onBatchFinished(boolean cached);
	}

	interface ProgressListener {
		/**
		 * Called synchronously by writeStreamToFile after every non-empty read, with the
		 * cumulative byte count.
		 */
		void onProgress(long currentBytes);
	}
}
