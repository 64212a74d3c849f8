package com.belravo.trillian.stubs;

import android.os.Bundle;

import com.belravo.trillian.android.FcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

/**
 * Stands in for Firebase Cloud Messaging's delivery from Google's servers to the device. The app's
 * receiving side is the real library's FirebaseMessagingService (the manifest's FcmListenerService
 * with the com.google.firebase.MESSAGING_EVENT filter); this hands it a data message the way the
 * library does, as a RemoteMessage built from the message's extras, on the app's own service
 * instance under Robolectric. A new registration token is handed over the same way (onNewToken).
 */
public final class PushRelay {
	private PushRelay() {
	}

	/** Delivers one data message (its key/value pairs) to the app's messaging service. */
	public static void deliver(Map<String, String> data) {
		Bundle extras = new Bundle();
		extras.putString("google.message_id", "0:" + System.nanoTime());
		extras.putString("google.delivered_priority", "high");
		for (Map.Entry<String, String> e : data.entrySet())
			extras.putString(e.getKey(), e.getValue());
		ServiceController<FcmListenerService> controller = Robolectric.buildService(FcmListenerService.class).create();
		try {
			controller.get().onMessageReceived(new RemoteMessage(extras));
		} finally {
			controller.destroy();
		}
	}

	/** Tells the app's messaging service that its registration token changed. */
	public static void newToken(String token) {
		ServiceController<FcmListenerService> controller = Robolectric.buildService(FcmListenerService.class).create();
		try {
			controller.get().onNewToken(token);
		} finally {
			controller.destroy();
		}
	}
}
