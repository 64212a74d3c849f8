/*
 * Defines the key names and fixed values used with GlobalPersistentStorage, and seeds that storage
 * when the app starts. Initialize stores the app files path and forces the Wi-Fi and image-cache
 * options to "1" on every start. It fills the diagnostic log, cache path, theme and accent options
 * only when they are absent. When the stored options version differs from the current one, it
 * writes null to the saved DNS SRV server entries and records the new version, then flushes once.
 * The accent colour constants are looked up through ResourcesStuff.GetInstance() in the static
 * initializer, so the first use of this class performs those resource lookups.
 */
package com.belravo.trillian.android;

import android.os.Environment;

public class GlobalPersistentSrorageOptions {

	/**
	 * Private constructor, since the class only holds static members.
	 */
	private GlobalPersistentSrorageOptions(){}

	/**
	 * Each key is the literal text under which a value is stored, so renaming a key's string loses
	 * any value already saved under the old text.
	 */
	public static final String GLOBAL_OPTION_TRILLIAN_FILE_PATH = "GLOBAL_OPTION_TRILLIAN_FILE_PATH";
	public static final String GLOBAL_OPTION_SERVER_OVERRIDE = "GLOBAL_OPTION_SERVER_OVERRIDE";
	public static final String GLOBAL_OPTION_REGISTERED_FILES_IN_CACHE = "GLOBAL_OPTION_REGISTERED_FILES_IN_CACHE";
	public static final String GLOBAL_OPTION_DIAGNOSTIC_LOG = "GLOBAL_OPTION_Diagnostic_Log";
	public static final String GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE = "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE";
    public static final String GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION = "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION";
	public static final String GLOBAL_OPTION_TRILLIAN_CACHE_PATH = "GLOBAL_OPTION_TRILLIAN_CACHE_PATH";
	public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT";
    public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER";
    public static final String GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST = "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST";
	public static final String GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT = "GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT";
	public static final String GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF = "GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF";
	public static final String GLOBAL_OPTION_KEEP_USING_WIFI = "GLOBAL_OPTION_KEEP_USING_WIFI";
    public static final String GLOBAL_OPTION_ADS_FREE_PERIOD_START = "GLOBAL_OPTION_ADS_FREE_PERIOD_START";
    public static final String GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION = "GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION";
    public static final String GLOBAL_OPTION_LAST_VIRTUAL_KEYBOARD_HEIGHT = "GLOBAL_OPTION_LAST_VIRTUAL_KEYBOARD_HEIGHT";
    public static final String GLOBAL_OPTION_MEDIA_OBJECTS_CACHE = "GLOBAL_OPTION_MEDIA_OBJECTS_CACHE";
    public static final String GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION = "GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION";
    public static final String GLOBAL_OPTION_RATE_US_APP_VERSION = "GLOBAL_OPTION_RATE_US_APP_VERSION";
    public static final String GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME = "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME";
    public static final String GLOBAL_OPTION_APP_THEME = "GLOBAL_OPTION_APP_THEME";
    public static final String GLOBAL_OPTION_ACCENT_THEME_COLOR = "GLOBAL_OPTION_ACCENT_THEME_COLOR";
    /**
     * Values stored under GLOBAL_OPTION_APP_THEME; Initialize writes the light value when no theme
     * has been saved.
     */
    public static final String GLOBAL_VALUE_OPTION_APP_THEME_BLACK = "black";
    public static final String GLOBAL_VALUE_OPTION_APP_THEME_LIGHT = "light";

    /**
     * These are resolved colour ints, not resource IDs, fixed once at class initialization;
     * Initialize stores the chosen one as its decimal string via String.valueOf.
     */
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED = ResourcesStuff.GetInstance().GetColor(R.color.md_red_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK = ResourcesStuff.GetInstance().GetColor(R.color.md_pink_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE = ResourcesStuff.GetInstance().GetColor(R.color.md_purple_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE = ResourcesStuff.GetInstance().GetColor(R.color.md_deep_purple_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO = ResourcesStuff.GetInstance().GetColor(R.color.md_indigo_700);
    /**
     * Unlike the 700 shades around it this uses the 500 shade, and it is the default accent
     * Initialize writes.
     */
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE = ResourcesStuff.GetInstance().GetColor(R.color.md_cerulean_blue_500);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE = ResourcesStuff.GetInstance().GetColor(R.color.md_light_blue_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN = ResourcesStuff.GetInstance().GetColor(R.color.md_cyan_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL = ResourcesStuff.GetInstance().GetColor(R.color.md_teal_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN = ResourcesStuff.GetInstance().GetColor(R.color.md_green_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN = ResourcesStuff.GetInstance().GetColor(R.color.md_light_green_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME = ResourcesStuff.GetInstance().GetColor(R.color.md_lime_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW = ResourcesStuff.GetInstance().GetColor(R.color.md_yellow_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER = ResourcesStuff.GetInstance().GetColor(R.color.md_amber_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE = ResourcesStuff.GetInstance().GetColor(R.color.md_orange_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE = ResourcesStuff.GetInstance().GetColor(R.color.md_deep_orange_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN = ResourcesStuff.GetInstance().GetColor(R.color.md_brown_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY = ResourcesStuff.GetInstance().GetColor(R.color.md_grey_700);
    public static final int GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY = ResourcesStuff.GetInstance().GetColor(R.color.md_blue_grey_700);

	public static String GetTrillianImageCachePathForSDCardDefault()
	{
        // Worked example: "/storage/emulated/0" becomes "/storage/emulated/0/trillian/", and
        // "/mnt/sdcard/" becomes "/mnt/sdcard/trillian/" without a doubled slash; a null or empty
        // path yields "".
        final String baseCachePath = Environment.getExternalStorageDirectory().getPath();
		return (baseCachePath == null || baseCachePath.length() <= 0) 
					? "" 
					: (baseCachePath + (baseCachePath.endsWith("/") ? "trillian/" : "/trillian/"));
	}

	public static void Initialize()
	{
		// Raising this number makes the version-change block below run once more on every
		// installation that stored an older value.
		int GLOBAL_OPTIONS_VERSION = 3;
		final TrillianApplication application = TrillianApplication.GetTrillianAppInstance();

		String filesDir = application.getFilesDir().getAbsolutePath();
		// A trailing slash is ensured so stored paths can have file names appended directly, e.g.
		// ".../files" becomes ".../files/".
		filesDir = filesDir + (filesDir.endsWith("/") ? "" : "/");
        try {
            // Failure to create the directory is ignored; the path is stored regardless.
            Utils.MakeDir(filesDir);
        } catch (final Throwable opps) {}

		GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_FILE_PATH, filesDir, true);

		String value = GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_DIAGNOSTIC_LOG);
		// null means the option was never saved; the diagnostic log then defaults to "0", while an
		// existing choice is kept.
		if (value == null)	GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_DIAGNOSTIC_LOG, "0", true);

        // Written unconditionally, so any value saved earlier is reset to "1" on every start.
        GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_KEEP_USING_WIFI, "1", true);

		value = GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_TRILLIAN_CACHE_PATH);
		// A missing cache path is seeded as an empty string, distinct from null, so later reads
		// find it set.
		if (value == null) GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_CACHE_PATH, "", true);

        // Like the Wi-Fi option, this is forced to "1" on every start rather than only when
        // absent.
        GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF, "1", true);

		value = GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_APP_THEME);
		if (value == null) GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_APP_THEME, GLOBAL_VALUE_OPTION_APP_THEME_LIGHT, true);

        value = GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR);
        // The default accent is the cerulean blue colour int, saved as its decimal text.
        if (value == null) GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_ACCENT_THEME_COLOR, String.valueOf(GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE), true);

		// Compares the saved version text with the current number as text, ignoring case.
		if (Utils.strEqualIgnoreCase(GlobalPersistentStorage.GetInstance().GetOptionValue(GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION), String.valueOf(GLOBAL_OPTIONS_VERSION)) == false)
		{
			// The new version is recorded first, so this block runs only once per version bump.
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_TRILLIAN_GLOBAL_OPTIONS_VERSION, String.valueOf(GLOBAL_OPTIONS_VERSION), true);            //add new value here

			// Writes null to both DNS SRV entries so values saved under an older options version
			// are not reused.
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER, null, true);
			GlobalPersistentStorage.GetInstance().SetOptionValue(GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST, null, true);
		}

		// Flushes once after all the writes above instead of after each one.
		GlobalPersistentStorage.GetInstance().FlushUnsavedData();
	}

}
