package com.belravo.trillian.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shown by the loading screen while the application is starting. When the start is over it asks
 * the loading screen to choose the next screen.
 */
public class SplashScreenFragment extends Fragment {
	private static final long CHECK_INTERVAL_MS = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable startCheck = new Runnable() {
		@Override
		public void run() {
			if (!isResumed()) {
				return;
			}
			if (TrillianApplication.getInstance().isStartingUp()) {
				handler.postDelayed(this, CHECK_INTERVAL_MS);
			} else {
				InitialAppLoadingScreen.runUpdateUI();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LayoutIds.splash_screen, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.post(startCheck);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(startCheck);
		super.onPause();
	}
}
