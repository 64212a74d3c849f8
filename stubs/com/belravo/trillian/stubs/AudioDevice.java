package com.belravo.trillian.stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stands in for the device's audio hardware as the platform describes it: the output sample rate and
 * frames per buffer that AudioManager.getProperty answers on a device (Robolectric answers null). The
 * call code sizes its player and recorder buffers from them. Register it with
 * {@code @Config(shadows = AudioDevice.class)}; the rest is Robolectric's own audio manager.
 */
@Implements(AudioManager.class)
public class AudioDevice extends ShadowAudioManager {
	public static final String SAMPLE_RATE = "48000";
	public static final String FRAMES_PER_BUFFER = "240";

	@Implementation
	protected String getProperty(String key) {
		if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key))
			return SAMPLE_RATE;
		if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key))
			return FRAMES_PER_BUFFER;
		return null;
	}
}
