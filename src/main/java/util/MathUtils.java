package util;

/** Linear interpolation helpers of the seasonal effect views. */
public final class MathUtils {
	private MathUtils() {
	}

	/** (to - from) * fraction + base: e.g. a random value between min and max. */
	public static float interpolate(float to, float from, float fraction, float base) {
		return (to - from) * fraction + base;
	}

	/** (total - part) * fraction + base: e.g. the offset that centres part within total. */
	public static float scaledDifference(float total, float part, float fraction, float base) {
		return (total - part) * fraction + base;
	}
}
