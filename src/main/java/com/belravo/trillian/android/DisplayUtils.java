package com.belravo.trillian.android;

/** ThemeResources2 under the name the newest screens use, with their short getters. */
public final class DisplayUtils extends ThemeResources2 {
	private static DisplayUtils utils;

	private DisplayUtils() {
	}

	public static synchronized DisplayUtils getInstance() {
		if (utils == null) {
			utils = new DisplayUtils();
		}
		return utils;
	}

	public static DisplayUtils instance() {
		return getInstance();
	}

	public String getString(int id) {
		return getString2(id);
	}

	public String getStringRes(int id) {
		return getString2(id);
	}

	public CharSequence text(int id) {
		return TrillianApplication.getAppContext().getResources().getText(id);
	}

	public String format(int id, String[] args) {
		return getFormattedString(id, args);
	}

	/** A presence state's name in the app's language. */
	public String getLocalizedName(String status) {
		return localizeStatus(status);
	}

	public int getColor(int id) {
		return getColor2(id);
	}

	public float dimen(int id) {
		return getDimension2(id);
	}

	public int getDimensionPixels(int id) {
		return getDimensionPixelOffset2(id);
	}

	public boolean isDark() {
		return isDarkTheme();
	}

	public boolean isNightMode() {
		return isDarkTheme();
	}

	public int accentColor() {
		return getAccentColor();
	}

	/** The primary text colour of the current theme. */
	public int getTextColor() {
		return isDarkTheme() ? 0xFFFFFFFF : 0xDE000000;
	}

	public String getVersionName() {
		return getAppVersion();
	}
}
