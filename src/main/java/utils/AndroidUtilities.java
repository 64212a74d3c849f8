package utils;

/** Interpolation helper of LeaffallView. */
public final class AndroidUtilities {
	private AndroidUtilities() {
	}

	/** (to - from) * fraction + base. */
	public static float lerp(float to, float from, float fraction, float base) {
		return (to - from) * fraction + base;
	}
}
