/*
 * Defines the string keys under which app-wide options are kept in GlobalPersistentStorage, along
 * with two accent colour palettes resolved from resources. The palettes are built once, when the
 * class loads, and are read by index through a lookup that falls back to a default entry.
 * Initialize writes the file path, seeds defaults for keys that are still missing, forces a few
 * fixed values and resets server data when the stored options version changes. It then flushes
 * storage so everything it wrote is saved in one step. A helper builds the default image cache
 * folder under external storage.
 */
package com.belravo.trillian.android;

import android.os.Build;
import android.os.Environment;

/**
 * Every member is static. The first use of any member runs all the static initializers below, and
 * those call ResourcesStuff, so the resources must be reachable before this class is first
 * touched.
 */
public class GlobalPersistentStorageOptions {
	/**
	 * The private constructor blocks instances, so the class acts only as a holder of constants
	 * and static helpers.
	 */
	private GlobalPersistentStorageOptions() {}
	
	/**
	 * Each key's string literal is what storage actually looks up, not the constant's name.
	 * Changing a literal means values saved under the old text are no longer found.
	 */
	public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT";
	public static final String GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT = "GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT";
	public static final String GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION = "GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION";
	public static final String GLOBAL_OPTION_MEDIA_OBJECTS_CACHE = "GLOBAL_OPTION_MEDIA_OBJECTS_CACHE";
	public static final String GLOBAL_OPTION_TRILLIAN_FILE_PATH = "GLOBAL_OPTION_TRILLIAN_FILE_PATH";	
	/**
	 * Unlike the other keys, this literal is mixed case. Storage sees only the literal, so keep it
	 * exactly as written.
	 */
	public static final String GLOBAL_OPTION_DIAGNOSTIC_LOG = "GLOBAL_OPTION_Diagnostic_Log";
	public static final String GLOBAL_OPTION_KEEP_USING_WIFI = "GLOBAL_OPTION_KEEP_USING_WIFI";
	public static final String GLOBAL_OPTION_TRILLIAN_CACHE_PATH = "GLOBAL_OPTION_TRILLIAN_CACHE_PATH";
	public static final String GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF = "GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF";
	public static final String GLOBAL_OPTION_APP_THEME = "GLOBAL_OPTION_APP_THEME";
	/**
	 * Initialize writes only LIGHT or FOLLOW_SYSTEM as a default theme. BLACK is offered here as
	 * another value that may be stored under the theme key.
	 */
	public static final String GLOBAL_VALUE_OPTION_APP_THEME_LIGHT = "light";
	public static final String GLOBAL_VALUE_OPTION_APP_THEME_FOLLOW_SYSTEM = "follow_system";
	public static final String GLOBAL_VALUE_OPTION_APP_THEME_BLACK = "black";
	/**
	 * These two keys hold a position in the light or dark palette below, stored as a decimal
	 * string such as "5". Initialize seeds them with "5" and "14".
	 */
	public static final String GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME = "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME";
	public static final String GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME = "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME";
	/**
	 * Each colour is resolved once, while the class loads, into a final int. A resource that
	 * changes later, for example after a configuration change, is not picked up until the process
	 * starts again.
	 */
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_red_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_pink_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_purple_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_deep_purple_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_indigo_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_cerulean_blue_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_light_blue_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_cyan_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_teal_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_green_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_light_green_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_lime_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_yellow_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_amber_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_orange_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_deep_orange_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_brown_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_grey_light);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_blue_grey_light);
	/**
	 * The dark variants follow the same order of hues as the light variants above, so the light
	 * and dark palette arrays can be built in matching order.
	 */
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_red_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_pink_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_purple_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_deep_purple_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_indigo_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_cerulean_blue_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_light_blue_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_cyan_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_teal_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_green_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_light_green_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_lime_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_yellow_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_amber_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_orange_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_deep_orange_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_brown_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_grey_dark);
	public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_DARK = ResourcesStuff.GetInstance().GetColor(R.color.theme_accent_blue_grey_dark);
	
	/**
	 * Java runs static initializers in textual order, so the colour constants above already hold
	 * their values when this array is built. Index order matters: stored accent indices point into
	 * this array, so reordering entries changes the colour shown for a saved index. With 19
	 * entries, index 5 is cerulean and index 14 is orange.
	 */
	public static final AccentColorElement[] GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT = { 
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Red)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Pink)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Purple)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__DeepPurple)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Indigo)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Cerulean)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__LightBlue)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Cyan)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Teal)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Green)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__LightGreen)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Lime)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Yellow)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Amber)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Orange)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__DeepOrange)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Brown)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Grey)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__BlueGrey)),
	};
	/**
	 * Both palettes use the same order and the same display names. A saved index therefore selects
	 * the same hue in light and dark themes, for example index 14 is orange in both.
	 */
	public static final AccentColorElement[] GLOBAL_ACCENT_THEME_COLOR_LIST_DARK = { 
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Red)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Pink)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Purple)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__DeepPurple)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Indigo)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Cerulean)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__LightBlue)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Cyan)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Teal)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Green)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__LightGreen)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Lime)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Yellow)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Amber)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Orange)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__DeepOrange)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Brown)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__Grey)),
		new AccentColorElement(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_DARK, ResourcesStuff.GetInstance().GetString(R.string.TEXT__GlobalPreferencesScreen__AccentColor__BlueGrey)),
	};
	
	/**
	 * Pairs a resolved colour value with the localised name shown for it. The fields are
	 * package-private and are set only by the constructor.
	 */
	public static class AccentColorElement {
		public AccentColorElement(int color, String name) {
			this.color = color;
			this.name = name;
		}
		
		/**
		 * The colour value as returned by ResourcesStuff.GetColor, read by
		 * GetCurrentAccentThemeColor.
		 */
		int color;
		@SuppressWarnings({"FieldCanBeLocal", "unused"}) String name;
	}
	/**
	 * Resolves an index straight to its colour value, using the same fallback as
	 * GetCurrentAccentThemeElement for an index out of range.
	 */
	public static int GetCurrentAccentThemeColor(AccentColorElement[] accentColorList, int selectedAccentColorIndex) {
		return GetCurrentAccentThemeElement(accentColorList, selectedAccentColorIndex).color;
	}
	/**
	 * The array access throws for an index below 0 or at or past the length, and the catch then
	 * picks a replacement. For example, index 25 in a 19-entry list falls back to index 5, and in
	 * a 3-entry list it falls back to index 0. An empty or null list makes the fallback itself
	 * throw, and that exception leaves the method.
	 */
	public static AccentColorElement GetCurrentAccentThemeElement(AccentColorElement[] accentColorList, int selectedAccentColorIndex) {
		try {
			return accentColorList[selectedAccentColorIndex];
		} catch (Throwable err) {
			// Index 5 is used when the list is long enough to hold it. Otherwise the first entry
			// is the last resort.
			if (GLOBAL_VALUE_OPTION_DEFAULT_ACCENT_COLOR_INDEX < accentColorList.length) {
				return accentColorList[GLOBAL_VALUE_OPTION_DEFAULT_ACCENT_COLOR_INDEX];
			} else {
				return accentColorList[0];
			}
		}
	}
	/**
	 * Initialize clears this key to null on every start, so whatever it held never carries over
	 * between runs.
	 */
	public static final String GLOBAL_OPTION_REGISTERED_FILES_IN_CACHE = "GLOBAL_OPTION_REGISTERED_FILES_IN_CACHE";
	
	public static final String GLOBAL_OPTION_SERVER_OVERRIDE = "GLOBAL_OPTION_SERVER_OVERRIDE";
	/**
	 * Holds the options version as a string. Initialize compares it, ignoring case, with "4" and
	 * rewrites it when they differ.
	 */
	public static final String GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION = "GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION";
	/**
	 * This key and the media server list key below are cleared to null whenever the stored options
	 * version is not "4".
	 */
	public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER";
	public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST";
	public static final String GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE = "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE";
	public static final String GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION = "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION";
	/**
	 * Defaults to "0" when missing.
	 */
	public static final String GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP = "GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP";
	
	/**
	 * Defaults to "1" when missing.
	 */
	public static final String GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS = "GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS";
	/**
	 * Only the key text is defined here. Initialize writes no default for this key or for the keys
	 * below it.
	 */
	public static final String GLOBAL_OPTION_ADS_FREE_PERIOD_START = "GLOBAL_OPTION_ADS_FREE_PERIOD_START";
	public static final String GLOBAL_OPTION_LAST_VIRTUAL_KEYBOARD_HEIGHT = "GLOBAL_OPTION_LAST_VIRTUAL_KEYBOARD_HEIGHT";
	
	public static final String GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME = "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME";
	public static final String GLOBAL_OPTION_RATE_US_APP_VERSION = "GLOBAL_OPTION_RATE_US_APP_VERSION";
	
	/**
	 * A compile-time constant, so it is inlined where it is used above even though it is declared
	 * later. It serves as both the default light accent index and the fallback in
	 * GetCurrentAccentThemeElement, and it points at cerulean in both palettes.
	 */
	private static final int GLOBAL_VALUE_OPTION_DEFAULT_ACCENT_COLOR_INDEX = 5;

	/**
	 * Needs the application instance from TrillianApplication to find the files directory. Values
	 * written with SetOptionValue are only saved together when FlushUnsavedData runs at the end.
	 * Some keys are filled only when GetOptionValue returns null, while others are overwritten on
	 * every call.
	 */
	public static void Initialize() {
		// Uses the app's private files directory as the base path stored under
		// GLOBAL_OPTION_TRILLIAN_FILE_PATH.
		String filesDir = TrillianApplication.GetTrillianAppInstance().getFilesDir().getAbsolutePath();
		// Ensures exactly one trailing slash. For example "/data/x/files" becomes
		// "/data/x/files/", and a path already ending in "/" is kept as is.
		filesDir = filesDir+(filesDir.endsWith("/") ? "" : "/");
		// Any failure from MakeDir is swallowed, so the path is stored whether or not the
		// directory could be created.
		try {
			Utils.MakeDir(filesDir);
		} catch (Throwable err) {}
		// Written on every call, so the stored path always matches the current files directory.
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_FILE_PATH, filesDir, true);
		// A null result means the key has never been set. An existing value, including a user's
		// choice, is left untouched.
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_DIAGNOSTIC_LOG) == null) {
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_DIAGNOSTIC_LOG, "0", true);
		}
		// Unlike the null-checked defaults, this key is set to "1" on every call, replacing any
		// stored value.
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_KEEP_USING_WIFI, "1", true);
		// Seeds an empty string when the key is missing.
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_TRILLIAN_CACHE_PATH) == null) {
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_CACHE_PATH, "", true);
		}
		// Also forced to "1" on every call rather than only when missing.
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF, "1", true);
		// The theme default depends on the platform. API level 29 and above gets FOLLOW_SYSTEM,
		// while older levels get LIGHT. A theme already stored is kept.
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_APP_THEME) == null) {
			if (Build.VERSION.SDK_INT >= 29) {
				GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_APP_THEME, GLOBAL_VALUE_OPTION_APP_THEME_FOLLOW_SYSTEM, true);
			} else {
				GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_APP_THEME, GLOBAL_VALUE_OPTION_APP_THEME_LIGHT, true);
			}
		}
		// Seeds the light accent with index 5, which is cerulean in the light palette.
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME) == null) {
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME, String.valueOf(GLOBAL_VALUE_OPTION_DEFAULT_ACCENT_COLOR_INDEX), true);
		}
		// Seeds the dark accent with index 14, which is orange in the dark palette.
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME) == null) {
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME, String.valueOf(14), true);
		}
		// warning: don't modify the values below - or, in case you do have to modify, increase the saved version as well
	
		if (!Utils.strEqualIgnoreCase(GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION), String.valueOf(4))) {
			// Runs when the stored version is missing or is anything other than "4". It stores
			// "4", so the next start skips this block, and clears both DNS SRV keys.
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION, String.valueOf(4), true);
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER, null, true);
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST, null, true);
		}
		
		// If any of the settings below doesn't exist in Global storage, set its default value
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP) == null) {
			// Seeds "0" when the key is missing, so code reading the timestamp finds a number
			// instead of null.
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP, String.valueOf(0), true);
		}
		if (GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS) == null) {
			// Voice and video calls default to on ("1") when the key is missing.
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ENABLE_VOICE_AND_VIDEO_CALLS, "1", true);
		}
		// This and the next two lines write back each key's current value unchanged. Any effect
		// comes from SetOptionValue itself running on these keys with true on every start.
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_APP_THEME, GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_APP_THEME), true);
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME, GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME), true);
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME, GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME), true);
		// Clears the list of registered cache files on every start, before the flush below saves
		// it.
		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_REGISTERED_FILES_IN_CACHE, null, true);
		
		// Saves every SetOptionValue write made above in one step.
		GlobalPersistentStorage.GetInstance().FlushUnsavedData();
	}
	/**
	 * Builds "<external storage root>/trillian/", adding a slash only when the root lacks one. For
	 * example "/storage/emulated/0" gives "/storage/emulated/0/trillian/". An empty root gives ""
	 * instead of a bare "trillian/".
	 */
	public static String GetTrillianImageCachePathForSDCardDefault() {
		String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
		// The null check keeps the length test from throwing, and an empty root is treated like a
		// missing one.
		if ((externalStorageRoot != null) && (externalStorageRoot.length() > 0)) {
			return ""+externalStorageRoot+(externalStorageRoot.endsWith("/") ? "" : "/")+"trillian/";
		} else {
			return "";
		}
	}
}
