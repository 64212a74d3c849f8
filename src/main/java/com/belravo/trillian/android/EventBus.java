package com.belravo.trillian.android;

/** The app's event bus: greenrobot's EventBus, one default instance shared with EventDispatcher. */
public class EventBus extends org.greenrobot.eventbus.EventBus {
	public static EventBus getDefault() {
		return EventDispatcher.getDefault();
	}
}
