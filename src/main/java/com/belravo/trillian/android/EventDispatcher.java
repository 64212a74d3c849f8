package com.belravo.trillian.android;

/** EventBus under the name the settings screens use; getDefault() is the same bus. */
public final class EventDispatcher extends EventBus {
	private static final EventDispatcher defaultBus = new EventDispatcher();

	public static EventDispatcher getDefault() {
		return defaultBus;
	}
}
