/*
 * Holds one lazily created shared instance and defines four integer alert codes, for contacts
 * going online or offline and inbound or outbound messages, that are passed to PlayAlert.
 */
package com.belravo.trillian.android;

public class SoundAlert {
	private static SoundAlert singelton_ = null;
	
	public static final int AT_CONTACTS_ONLINE = 1;
	public static final int AT_CONTACTS_OFFLINE = 2;
	public static final int AT_MESSAGE_INBOUND = 3;
	public static final int AT_MESSAGE_OUTBOUND = 4;
	
	private SoundAlert() {
	}
	
	public static SoundAlert GetInstance() {
		if (singelton_ == null) {
			singelton_ = new SoundAlert();
		}
		
		return singelton_;
	}

	public void PlayAlert(int alertType) {
	}
}
