package textutils;

/** Builds log messages: prefix, value, suffix. */
public final class StringBuilders {
	private StringBuilders() {
	}

	public static StringBuilder build(int value, String prefix, String suffix) {
		return new StringBuilder(prefix).append(value).append(suffix);
	}
}
