package com.belravo.trillian.android;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

/**
 * The activity base of the camelCase screens: ActivityBase (the PascalCase generation's base) with
 * the helpers those screens call. BaseActivity is the same base under its other name.
 */
public class HostActivityBase extends ActivityBase {

	/** Small helper over the support action bar, as the screens set it up in onCreate. */
	public final class ActionBarHelper {
		public void setHomeEnabled(boolean enabled) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(enabled);
			}
		}

		public void setBackgroundResource(int resId) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setBackgroundDrawable(getResources().getDrawable(resId, getTheme()));
			}
		}

		public void setBackgroundRes(int resId) {
			setBackgroundResource(resId);
		}

		public void setTitleResource(int resId) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setTitle(resId);
			}
		}

		public void setTitleRes(int resId) {
			setTitleResource(resId);
		}
	}

	private final ActionBarHelper actionBarHelper = new ActionBarHelper();

	public ActionBarHelper getToolbarHelper() {
		return actionBarHelper;
	}

	public ActionBarHelper getActionBarHelper() {
		return actionBarHelper;
	}

	public FragmentManager getFragmentManagerCompat() {
		return getSupportFragmentManager();
	}

	public boolean isDestroyedOrFinishing() {
		return isFinishing() || isDestroyed();
	}
}
