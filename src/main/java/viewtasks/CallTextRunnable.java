package viewtasks;

import com.belravo.trillian.android.AVCallStuff;
import com.belravo.trillian.android.HomeFragment;

/** Shows the active call's new status text in the home screen's call bar. */
public final class CallTextRunnable implements Runnable {
	private final HomeFragment.ActiveCallBar bar;
	private final int kind;

	public CallTextRunnable(HomeFragment.ActiveCallBar bar, int kind) {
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
