package com.belravo.trillian.android;

/** ThemeResources2 under the name the account and favourites screens use. */
public final class GroupNameResolver extends ThemeResources2 {
	private static GroupNameResolver resolver;

	private GroupNameResolver() {
	}

	public static synchronized GroupNameResolver getInstance() {
		if (resolver == null) {
			resolver = new GroupNameResolver();
		}
		return resolver;
	}

	public String getString(int id) {
		return getString2(id);
	}

	public String resolveString(int id) {
		return getString2(id);
	}

	public String getStringWithArgs(int id, String[] args) {
		return getFormattedString(id, args);
	}

	/** The display name of a network (service) name, as the contact groups are named. */
	public String resolve(String service) {
		return localizeNetworkName(service);
	}

	public String resolveName(String medium) {
		return localizeNetworkName(medium);
	}

	/** The secondary text colour of the current theme. */
	public int resolveColor() {
		return isDarkTheme() ? 0xFF9E9E9E : 0xFF757575;
	}

	/** The card colour behind an avatar in the current theme. */
	public int getAvatarBackground() {
		return isDarkTheme() ? 0xFF4C4C4C : 0xFFE0E0E0;
	}
}
