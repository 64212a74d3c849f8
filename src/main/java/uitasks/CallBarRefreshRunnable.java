package uitasks;

import com.belravo.trillian.android.AVCallStuff;
import com.belravo.trillian.android.HomeFragment;

/** Redraws the home screen's active call bar from the current call (posted to the bar's thread). */
public final class CallBarRefreshRunnable implements Runnable {
	private final HomeFragment.ActiveCallBar bar;
	private final int kind;

	public CallBarRefreshRunnable(HomeFragment.ActiveCallBar bar, int kind) {
		this.bar = bar;
		this.kind = kind;
	}

	@Override
	public void run() {
		try {
			AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(bar);
		} catch (Throwable ignored) {
		}
	}
}
