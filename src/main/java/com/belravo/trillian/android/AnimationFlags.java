package com.belravo.trillian.android;

import android.animation.ValueAnimator;

/**
 * Whether the newest screens navigate with the shared-axis transitions: only while the system's
 * animations are on (they are off when the user or a test turns the animator scale to 0).
 */
public final class AnimationFlags {
	public static boolean enabled = ValueAnimator.areAnimatorsEnabled();
	public static boolean useTransitions = enabled;

	private AnimationFlags() {
	}
}
