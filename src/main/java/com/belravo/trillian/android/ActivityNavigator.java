package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

/**
 * The newest generation's name for ActivityQueue: the same activity stack, dialogs and launches,
 * with that generation's method names and dialog factory shape.
 */
public final class ActivityNavigator {

	/** Builds a dialog for the host activity; it may set a dismiss listener on the host. */
	public interface DialogFactory {
		AlertDialog createDialog(HostActivityBase bridge, DialogHost host);
	}

	/** What a DialogFactory hands back besides the dialog. */
	public static final class DialogHost {
		public DialogInterface.OnDismissListener dismissListener;
	}

	public interface IntentConfigurer extends ActivityQueue.IntentConfigurer {
	}

	public static final ActivityNavigator instance = new ActivityNavigator();
	public static final ActivityNavigator ActivityTracker = instance;
	public static final ActivityNavigator activityTracker = instance;
	public static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** The queue's activity stack; its last element is the current activity. */
	public final Vector activities = ActivityQueue.getInstance().getActivityStack();

	private ActivityNavigator() {
	}

	/** Loads the queue, so its handler belongs to the calling (UI) thread. */
	public static void initialize() {
		ActivityQueue.getInstance();
	}

	// --- ids

	public static int generateId() {
		return ActivityQueue.nextRequestCode();
	}

	public static int newId() {
		return ActivityQueue.nextRequestCode();
	}

	public static int nextId() {
		return ActivityQueue.nextRequestCode();
	}

	// --- messages

	public static void showMessage(int messageResId, Runnable onDismiss) {
		ActivityQueue.showDialogWithAction(messageResId, onDismiss, null);
	}

	public static void showMessage(String text, Runnable onDismiss, Class forClass) {
		ActivityQueue.showMessageForClass(text, onDismiss, forClass);
	}

	public static void showAlert(int messageResId, Runnable onDismiss) {
		ActivityQueue.showDialogWithAction(messageResId, onDismiss, null);
	}

	public static void showAlert(int iconResId, int messageResId, Runnable onDismiss) {
		ActivityQueue.showTitledDialog(iconResId, messageResId, onDismiss, null);
	}

	public static void showAlert(String text, Runnable onDismiss, Class forClass) {
		ActivityQueue.showMessageForClass(text, onDismiss, forClass);
	}

	// --- activities

	public static void openActivity(Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		ActivityQueue.showActivityDirect(activityClass, isMainActivity, configurer);
	}

	public static void launch(Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		ActivityQueue.showActivityDirect(activityClass, isMainActivity, configurer);
	}

	/** Closes the current screen and starts the given one in its place. */
	public static void restart(Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		Activity current = instance.current();
		if (current != null) {
			current.finish();
		}
		ActivityQueue.postShowActivity(activityClass, isMainActivity, configurer);
	}

	public Activity current() {
		return ActivityQueue.getInstance().getTopActivity();
	}

	public Activity getCurrent() {
		return current();
	}

	public Activity getCurrentActivity() {
		return current();
	}

	// --- the UI thread

	public void post(Runnable r) {
		ActivityQueue.getInstance().post(r);
	}

	public void postDelayed(Runnable r, long delayMs) {
		ActivityQueue.getInstance().postDelayed(delayMs, r);
	}

	public void runOnUiThread(Runnable r) {
		ActivityQueue.getInstance().runOnUiThread(r);
	}

	// --- dialogs

	public int showDialog(int dialogId, final DialogFactory factory, Class forClass) {
		return ActivityQueue.getInstance().requestDialog(dialogId, new ActivityQueue.DialogFactory() {
			public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder holder) {
				DialogHost host = new DialogHost();
				AlertDialog dialog = factory.createDialog((HostActivityBase) activity, host);
				holder.dismissListener = host.dismissListener;
				return dialog;
			}
		}, forClass);
	}

	public void dismissDialog(int dialogId) {
		ActivityQueue.getInstance().removeDialog2(dialogId);
	}
}
