package com.belravo.trillian.android;

import java.util.Hashtable;

/**
 * Enter/exit animations registered for an activity class; whoever starts that activity plays them
 * (overridePendingTransition) instead of the default transition.
 */
final class ActivityTransitions {

	static final class Animations {
		final int enterAnim;
		final int exitAnim;

		Animations(int enterAnim, int exitAnim) {
			this.enterAnim = enterAnim;
			this.exitAnim = exitAnim;
		}
	}

	static final Hashtable<Class<?>, Animations> registered = new Hashtable<Class<?>, Animations>();

	private ActivityTransitions() {
	}
}
