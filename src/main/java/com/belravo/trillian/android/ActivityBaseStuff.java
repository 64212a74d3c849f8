package com.belravo.trillian.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What every activity base (ActivityBase, ListActivityBase, ExpandableListActivityBase,
 * TabActivityBase, SherlockFragmentActivityBase) runs at each step of its life: request codes,
 * activity-result and permission-result listeners, permission requests, the transition registered
 * for the next screen, the toolbar, the theme, and the ad views. Both naming generations call it.
 */
public class ActivityBaseStuff {

	/**
	 * Implemented by the activity bases that track their own managed dialogs. ActivityQueue asks
	 * every activity through DialogCallback, so these bases answer it with their own methods.
	 */
	public interface AcitityExtension extends DialogCallback {
		void RemoveAllDialogs();

		boolean HasManagedDialog(int dialogId);

		/** TabActivity has no support action bar. */
		default ActionBar getActionBarCompat() {
			return null;
		}

		default boolean GetAllowWindowTitle() {
			return false;
		}

		default void SetAllowWindowTitle(boolean hasWindowTitle) {
		}

		default boolean onDialogKey(int dialogId) {
			return HasManagedDialog(dialogId);
		}

		default void onDialogDismissed() {
			RemoveAllDialogs();
		}
	}

	/** Implemented by the camelCase list bases: which dialog ids they manage. */
	public interface DialogCallback {
		boolean onDialogKey(int dialogId);

		void onDialogDismissed();
	}

	/** PascalCase listener of every activity's results. */
	public interface OnActivityResultListener {
		void onActivityResult(OnActivityResultListener listener, Activity activity, int requestCode, int resultCode, Intent data);

		void onRequestPermissionsResult(OnActivityResultListener listener, Activity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	/** camelCase listener of every activity's results. */
	public interface ActivityCallbackListener {
		void onActivityResult(ActivityCallbackListener listener, Activity activity, int requestCode, int resultCode, Intent data);

		void onRequestPermissionsResult(ActivityCallbackListener listener, Activity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	/** The enter and exit animations used when a screen of a given class comes up next. */
	public static class ActivityTransition {
		public final int enterAnim;
		public final int exitAnim;

		public ActivityTransition(int enterAnim, int exitAnim) {
			this.enterAnim = enterAnim;
			this.exitAnim = exitAnim;
		}
	}

	private static final class PermissionRequest {
		final int requestCode;
		final Runnable onGranted;
		final Runnable onDenied;

		PermissionRequest(int requestCode, Runnable onGranted, Runnable onDenied) {
			this.requestCode = requestCode;
			this.onGranted = onGranted;
			this.onDenied = onDenied;
		}
	}

	// Request codes stay within the 16 bits FragmentActivity accepts.
	private static int lastActivityRequestCode = 1000;
	private static int lastPermissionRequestCode = 100;

	private static final Vector<Object> resultListeners = new Vector<Object>();
	private static final Vector<PermissionRequest> pendingPermissionRequests = new Vector<PermissionRequest>();
	private static final Hashtable<Class, ActivityTransition> transitions = new Hashtable<Class, ActivityTransition>();

	private static boolean transitionInProgress = false;
	private static boolean nextActivityBackwardNavigation = false;

	// --- request codes

	public static synchronized int GenerateActivityIntentRequestCode() {
		return ++lastActivityRequestCode;
	}

	public static int nextRequestCode() {
		return GenerateActivityIntentRequestCode();
	}

	public static synchronized int GenerateNextRequestPermissionCodeID() {
		return ++lastPermissionRequestCode;
	}

	public static int nextPermissionRequestCode() {
		return GenerateNextRequestPermissionCodeID();
	}

	// --- result listeners

	public static void AddOnActivityResultListener(OnActivityResultListener listener) {
		if (listener != null && !resultListeners.contains(listener)) {
			resultListeners.addElement(listener);
		}
	}

	public static void RemoveOnActivityResultListener(OnActivityResultListener listener) {
		resultListeners.removeElement(listener);
	}

	public static void addActivityListener(ActivityCallbackListener listener) {
		if (listener != null && !resultListeners.contains(listener)) {
			resultListeners.addElement(listener);
		}
	}

	public static void removeActivityListener(ActivityCallbackListener listener) {
		resultListeners.removeElement(listener);
	}

	public static void OnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (Object l : resultListeners.toArray()) {
			try {
				if (l instanceof OnActivityResultListener) {
					((OnActivityResultListener) l).onActivityResult((OnActivityResultListener) l, activity, requestCode, resultCode, data);
				} else if (l instanceof ActivityCallbackListener) {
					((ActivityCallbackListener) l).onActivityResult((ActivityCallbackListener) l, activity, requestCode, resultCode, data);
				}
			} catch (Throwable th) {
				Log.e("ActivityBaseStuff", "Activity result listener failed", th);
			}
		}
	}

	public static void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		OnActivityResult(activity, requestCode, resultCode, data);
	}

	public static void OnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		PermissionRequest request = null;
		synchronized (pendingPermissionRequests) {
			for (PermissionRequest r : pendingPermissionRequests) {
				if (r.requestCode == requestCode) {
					request = r;
					break;
				}
			}
			if (request != null) {
				pendingPermissionRequests.removeElement(request);
			}
		}
		if (request != null) {
			boolean granted = grantResults != null && grantResults.length > 0;
			if (grantResults != null) {
				for (int g : grantResults) {
					if (g != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
			}
			Runnable next = granted ? request.onGranted : request.onDenied;
			if (next != null) {
				try {
					next.run();
				} catch (Throwable th) {
					Log.e("ActivityBaseStuff", "Permission callback failed", th);
				}
			}
		}

		for (Object l : resultListeners.toArray()) {
			try {
				if (l instanceof OnActivityResultListener) {
					((OnActivityResultListener) l).onRequestPermissionsResult((OnActivityResultListener) l, activity, requestCode, permissions, grantResults);
				} else if (l instanceof ActivityCallbackListener) {
					((ActivityCallbackListener) l).onRequestPermissionsResult((ActivityCallbackListener) l, activity, requestCode, permissions, grantResults);
				}
			} catch (Throwable th) {
				Log.e("ActivityBaseStuff", "Permission result listener failed", th);
			}
		}
	}

	public static void dispatchPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}

	// --- permissions

	/**
	 * Returns true, after running onGranted, when every permission is already granted. Otherwise
	 * asks for the missing ones and returns false; onGranted or onDenied runs with the answer.
	 */
	public static boolean RequestAppPermissions(Activity activity, String[] permissions, int requestCode, Runnable onGranted, Runnable onDenied) {
		Vector<String> missing = new Vector<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				missing.addElement(p);
			}
		}
		if (missing.isEmpty()) {
			if (onGranted != null) {
				onGranted.run();
			}
			return true;
		}
		synchronized (pendingPermissionRequests) {
			pendingPermissionRequests.addElement(new PermissionRequest(requestCode, onGranted, onDenied));
		}
		setTransitionInProgress(true);
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}

	public static boolean checkOrRequestPermissions(Activity activity, String[] permissions, int requestCode, Runnable onGranted, Runnable onDenied) {
		return RequestAppPermissions(activity, permissions, requestCode, onGranted, onDenied);
	}

	// --- transitions between screens

	public static void registerTransition(Class activityClass, ActivityTransition transition) {
		if (activityClass != null && transition != null) {
			transitions.put(activityClass, transition);
		}
	}

	public static void setTransitionInProgress(boolean inProgress) {
		transitionInProgress = inProgress;
	}

	public static void SetNextActivityBackwardNavigation(boolean backward) {
		nextActivityBackwardNavigation = backward;
	}

	/** Plays the transition registered for this screen's class, once. */
	private static void applyRegisteredTransition(Activity activity) {
		ActivityTransition t = transitions.remove(activity.getClass());
		if (t != null) {
			activity.overridePendingTransition(t.enterAnim, t.exitAnim);
		}
	}

	// --- life-cycle steps (PascalCase and camelCase names)

	/** The colour overlay of the current theme (light or dark), laid over each screen's theme. */
	public static int GetCurrentThemeResId(android.content.Context context) {
		return ThemeResources2.getInstance().isDarkTheme() ? R.style.ThemeOverlay_Trillian_Dark : R.style.ThemeOverlay_Trillian_Light;
	}

	public static void OnBeforeCreateActivitySuperCall(Activity activity) {
		activity.getTheme().applyStyle(GetCurrentThemeResId(activity), true);
	}

	public static void applyActivityTheme(Activity activity) {
		OnBeforeCreateActivitySuperCall(activity);
	}

	public static void OnCreateActivity(Activity activity) {
		applyRegisteredTransition(activity);
	}

	public static void handleActivityCreate(Activity activity) {
		OnCreateActivity(activity);
	}

	public static void OnResumeActivity(Activity activity) {
		applyRegisteredTransition(activity);
		transitionInProgress = false;
		nextActivityBackwardNavigation = false;
		PasscodeScreen.handleActivityResume(activity);
	}

	public static void onActivityResume(Activity activity) {
		OnResumeActivity(activity);
	}

	/** A finishing screen hands over to the one below it: that is a transition too. */
	public static void OnPauseActivity(Activity activity) {
		if (activity.isFinishing()) {
			transitionInProgress = true;
		}
		PasscodeScreen.recordBackgroundTime(activity);
	}

	public static void onActivityPause(Activity activity) {
		OnPauseActivity(activity);
	}

	public static void OnDestroyActivity(Activity activity) {
		if (activity.isFinishing()) {
			synchronized (pendingPermissionRequests) {
				pendingPermissionRequests.clear();
			}
		}
	}

	public static void onActivityDestroyed(Activity activity) {
		OnDestroyActivity(activity);
	}

	public static void OnWindowFocusChanged(Activity activity, boolean hasFocus) {
		if (hasFocus) {
			transitionInProgress = false;
		}
	}

	public static void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
		OnWindowFocusChanged(activity, hasFocus);
	}

	/** The options menu has no items of its own beyond each screen's. */
	public static void OnPrepareOptionsMenuActivity(Activity activity, Menu menu) {
	}

	public static void onActivityCreateOptionsMenu(Activity activity, Menu menu) {
		OnPrepareOptionsMenuActivity(activity, menu);
	}

	/** Each screen handles its own items, the home item included. */
	public static void OnOptionsItemSelectedActivity(Activity activity, MenuItem item) {
	}

	public static void onActivityMenuItemSelected(Activity activity, MenuItem item) {
		OnOptionsItemSelectedActivity(activity, item);
	}

	/** Returns true when the key was consumed; keys go to the screen. */
	public static boolean OnKeyDownActivity(Activity activity, int keyCode, KeyEvent event) {
		return false;
	}

	public static boolean onActivityKeyDown(Activity activity, int keyCode, KeyEvent event) {
		return OnKeyDownActivity(activity, keyCode, event);
	}

	/** Runs on every resume: the lock screen policy. */
	public static void CheckPolicyLockscreen() {
	}

	public static void enforceAuthRequirements() {
		CheckPolicyLockscreen();
	}

	// --- dialogs

	/** A placeholder for a dialog id whose builder is gone; the caller removes it right away. */
	public static Dialog CreateTmpDialog(Activity activity) {
		return new Dialog(activity);
	}

	public static Dialog createEmptyDialog(Activity activity) {
		return CreateTmpDialog(activity);
	}

	/** Colours an alert dialog's buttons with the accent colour of the current theme. */
	public static void ApplyThemeToDialog(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		int accent = ThemeResources2.getInstance().getAccentColor();
		Button[] buttons = null;
		if (dialog instanceof AlertDialog) {
			AlertDialog d = (AlertDialog) dialog;
			buttons = new Button[] { d.getButton(AlertDialog.BUTTON_POSITIVE), d.getButton(AlertDialog.BUTTON_NEGATIVE), d.getButton(AlertDialog.BUTTON_NEUTRAL) };
		} else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog;
			buttons = new Button[] { d.getButton(AlertDialog.BUTTON_POSITIVE), d.getButton(AlertDialog.BUTTON_NEGATIVE), d.getButton(AlertDialog.BUTTON_NEUTRAL) };
		}
		if (buttons != null) {
			for (Button b : buttons) {
				if (b != null) {
					b.setTextColor(accent);
				}
			}
		}
	}

	public static void applyDialogWindowFlags(Dialog dialog) {
		ApplyThemeToDialog(dialog);
	}

	/** Gives a dialog's decor view the window background of the current theme. */
	public static void applyDecorViewStyle(View decorView) {
		if (decorView != null) {
			boolean dark = ThemeResources2.getInstance().isDarkTheme();
			decorView.setBackground(new ColorDrawable(dark ? 0xFF212121 : 0xFFFAFAFA));
		}
	}

	/** Called for each view the activity inflates; the support library's views need no fix. */
	public static void ExamineAndFixPossibleThemeIssues(View parent, String name) {
	}

	public static void applyViewLabel(View parent, String name) {
		ExamineAndFixPossibleThemeIssues(parent, name);
	}

	// --- toolbar and window

	/** Uses the layout's toolbar as the action bar, unless the window brings its own. */
	public static void setupToolbar(Activity activity) {
		if (!(activity instanceof AppCompatActivity)) {
			return;
		}
		AppCompatActivity a = (AppCompatActivity) activity;
		View v = a.findViewById(R.id.toolbar);
		if (v instanceof Toolbar) {
			try {
				a.setSupportActionBar((Toolbar) v);
			} catch (IllegalStateException windowHasActionBar) {
			}
		}
	}

	public static void setup(Activity activity) {
		setupToolbar(activity);
	}

	public static void setFullscreen(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (activity instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				if (fullscreen) {
					bar.hide();
				} else {
					bar.show();
				}
			}
		}
	}

	// --- the upgrade banner views (TrillianAdSense) in a screen

	private static void collectAdViews(View v, Vector<TrillianAdSense> out) {
		if (v instanceof TrillianAdSense) {
			out.addElement((TrillianAdSense) v);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectAdViews(g.getChildAt(i), out);
			}
		}
	}

	private static Vector<TrillianAdSense> adViews(Activity activity) {
		Vector<TrillianAdSense> out = new Vector<TrillianAdSense>();
		if (activity != null && activity.getWindow() != null) {
			collectAdViews(activity.getWindow().getDecorView(), out);
		}
		return out;
	}

	public static void GoogleAdSenseViewSetVisible(Activity activity, boolean visible) {
		for (TrillianAdSense ad : adViews(activity)) {
			ad.setAdVisible(visible);
		}
	}

	public static void setAdSenseActive(Activity activity, boolean active) {
		GoogleAdSenseViewSetVisible(activity, active);
	}

	public static void stopAdSenseViews(Activity activity) {
		for (TrillianAdSense ad : adViews(activity)) {
			ad.clearAdViews();
		}
	}
}
