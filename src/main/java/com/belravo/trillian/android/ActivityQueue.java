/*
 * Tracks the resumed activity and holds back activity launches, dialog displays and dialog
 * removals until a suitable activity resumes. Callers reach the process-wide singleton through
 * static show methods. These either start an intent or open a managed dialog on the top activity
 * right away, or store a PendingActivity, a PendingDialog or a dialog id in a queue. Activities
 * have to report onActivityResume and onActivityPause: resume pushes the activity, drains the
 * three queues against it and notifies listeners, while pause takes it off the stack. Dialog
 * factories are kept in a SparseArray keyed by dialog id for getDialogFactory, and the PascalCase
 * methods forward to the camelCase ones.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;

import java.util.Vector;

/**
 * ActivityQueue - Manages activity lifecycle and dialog queue.
 */
public class ActivityQueue {

	/**
	 * A launch waiting for an activity to resume; targetClass, when set, names the only activity
	 * class allowed to start it, and null lets any resumed activity start it.
	 */
	private static class PendingActivity {
		final Intent intent;
		final Class targetClass;
		final IntentConfigurer configurer;

		PendingActivity(Intent i, Class c, IntentConfigurer config) {
			intent = i;
			targetClass = c;
			configurer = config;
		}
	}

	/**
	 * A dialog waiting to be shown; a null targetClass lets any resumed activity show it, provided
	 * that activity is not the loading screen.
	 */
	private static class PendingDialog {
		final int id;
		final Class targetClass;
		final DialogFactory factory;

		PendingDialog(int i, Class c, DialogFactory f) {
			id = i;
			targetClass = c;
			factory = f;
		}
	}

	public static interface ActivityListener {
		void onActivityPaused(Activity activity);
		void onActivityResumed(Activity activity);
	}

	public static interface DialogFactory {
		Dialog createDialog(int dialogId, Activity activity, DismissListenerHolder holder);
	}

	/**
	 * Slot a DialogFactory can fill with a listener for its dialog's dismissal.
	 */
	public static final class DismissListenerHolder {
		DialogInterface.OnDismissListener dismissListener;
	}

	public static interface IntentConfigurer {
		void configure(Intent intent);
	}

	private static ActivityQueue instance;
	private static int idCounter;
	private static int requestCounter;

	/**
	 * Listeners notified in insertion order on every pause and resume; addListener keeps this free
	 * of duplicates.
	 */
	private Vector listeners;
	/**
	 * Activities between their resume and pause calls; the last element is the top activity that
	 * dialogs and launches target, and an empty stack means nothing is in the foreground.
	 */
	private Vector activityStack;
	private Vector pendingDialogs;
	/**
	 * Boxed dialog ids whose removal was asked for while no activity could take it; they are
	 * retried on each later resume.
	 */
	private Vector pendingRemovals;
	private Vector pendingActivities;
	private SparseArray dialogFactories;

	private boolean launching;
	private Class previousClass;
	private Class currentClass;
	/**
	 * Created without a Looper argument, so it uses the looper of the thread running the static
	 * initializer that builds the singleton; post, postDelayed and runOnUiThread all go through
	 * it.
	 */
	private Handler handler;
	/**
	 * Starts true, then holds the isFinishing() value of the most recently paused activity.
	 */
	private boolean finishing;

	static {
		instance = new ActivityQueue();
		idCounter = 1;
		requestCounter = 51;
	}

	protected ActivityQueue() {
		super();
		launching = false;
		previousClass = null;
		currentClass = null;
		finishing = true;
		listeners = new Vector(3);
		activityStack = new Vector();
		pendingDialogs = new Vector(5);
		pendingRemovals = new Vector(5);
		pendingActivities = new Vector(5);
		dialogFactories = new SparseArray(10);
		handler = new Handler();
	}

	/**
	 * The count is read once before the loop and each listener's exceptions are swallowed, so one
	 * failing listener cannot stop the others from being told.
	 */
	private void notifyListenersPaused(Activity activity) {
		int i = 0;
		int count = listeners.size();
		while (i < count) {
			try {
				((ActivityListener) listeners.elementAt(i)).onActivityPaused(activity);
			} catch (Throwable t) {}
			i++;
		}
	}

	private void notifyListenersResumed(Activity activity) {
		int i = 0;
		int count = listeners.size();
		while (i < count) {
			try {
				((ActivityListener) listeners.elementAt(i)).onActivityResumed(activity);
			} catch (Throwable t) {}
			i++;
		}
	}

	/**
	 * Ids cycle within 1..49: the counter starts at 1, so the first call returns 2 and calls go up
	 * to 49, then the next call turns 50 back into 1 and the one after returns 2 again. An id can
	 * therefore come back while its old factory is still registered, and requestDialog then
	 * replaces that factory.
	 */
	private static synchronized int nextDialogId() {
		idCounter++;
		if (idCounter < 50) {
			return idCounter;
		}
		idCounter = 1;
		return idCounter;
	}

	/**
	 * Builds a VIEW intent for activityClass and either starts it from the top activity now or
	 * queues it as a PendingActivity. A main-activity request for any class other than
	 * InitialAppLoadingScreen is redirected: the class becomes the loading screen's pending class
	 * and the loading screen is shown instead. The intent is queued when nothing is resumed, when
	 * the loading screen still has a pending class and this is not the loading screen, or when
	 * targetActivity is given and differs from the top activity's class.
	 */
	public static final synchronized void showActivityInCurrentThread(Class activityClass, boolean isMainActivity, IntentConfigurer configurer, Class targetActivity) {
		if (activityClass == null) {
			return;
		}

		// Don't show the loading screen over the share screen while the session isn't ready
		if (getInstance().getTopActivity() != null && (getInstance().getTopActivity() instanceof ShareActivity) && !TrillianAPI.GetInstance().IsSessionReady() && activityClass.equals(InitialAppLoadingScreen.class) && targetActivity == null) {
			return;
		}

		LogFile.GetInstance().Write("ShowActivityInCurrentThread: " + activityClass);

		getInstance().launching = true;
		Intent i = new Intent("android.intent.action.VIEW");
		i.setClass(TrillianApplication.getAppContext(), activityClass);
		// SINGLE_TOP lets an instance of the same class that is already on top receive the intent
		// instead of a new copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The configurer runs before the main-activity flags are added, and the same configurer is
		// stored with a queued launch.
		if (configurer != null) {
			configurer.configure(i);
		}

		if (isMainActivity) {
			if (!activityClass.equals(InitialAppLoadingScreen.class)) {
				InitialAppLoadingScreen.setPendingClass(activityClass);
				showActivityDirect(InitialAppLoadingScreen.class, true, null);
				return;
			}

			// Only the loading screen reaches here as a main activity; CLEAR_TOP drops any
			// activities above an existing instance, and the RAN_BY_ACTIVITY_QUEUE extra marks the
			// intent as built here.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("RAN_BY_ACTIVITY_QUEUE", true);
			i.setAction("android.intent.action.MAIN");
			i.addCategory("android.intent.category.LAUNCHER");
		}

		if (getInstance().getTopActivity() == null || (InitialAppLoadingScreen.hasPendingClass() && !activityClass.equals(InitialAppLoadingScreen.class)) || (targetActivity != null && !getInstance().getTopActivity().getClass().equals(targetActivity))) {
			getInstance().pendingActivities.addElement(new PendingActivity(i, targetActivity, configurer));
		} else {
			getInstance().getTopActivity().startActivity(i);
		}
	}

	public static final void showDialog(int messageResId) {
		showDialogForClass(messageResId, null);
	}

	/**
	 * Allocates a fresh id and registers a factory that builds a non-cancelable AlertDialog with
	 * the message and an OK button, whose click runs dismissAction with its exceptions swallowed.
	 * A nonzero iconResId is passed to setTitle, and forClass limits which activity may show the
	 * dialog, with null meaning any.
	 */
	public static final void showTitledDialog(int iconResId, int messageResId, final Runnable dismissAction, Class forClass) {
		// Copied into a final local so the anonymous factory can capture it.
		final int resId = messageResId;
		DialogFactory factory = new DialogFactory() {
			public Dialog createDialog(int dialogId, Activity activity, DismissListenerHolder holder) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
				builder.setMessage(resId).setCancelable(false).setPositiveButton(activity.getResources().getText(ResourceIds4.dialogButtonOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dismissAction != null) {
							try {
								dismissAction.run();
							} catch (Throwable t) {}
						}
					}
				});
				if (iconResId != 0) {
					builder.setTitle(iconResId);
				}
				return builder.create();
			}
		};

		getInstance().requestDialog(nextDialogId(), factory, forClass);
	}

	public static final void showDialogForClass(int resId, Class forClass) {
		showDialogWithAction(resId, null, forClass);
	}

	public static final void showDialogWithAction(int resId, Runnable action, Class forClass) {
		showTitledDialog(0, resId, action, forClass);
	}

	public static final void showMessage(String text) {
		showMessageWithAction(text, null);
	}

	public static final void showMessageWithAction(String text, Runnable action) {
		showMessageForClass(text, action, null);
	}

	public static final void showMessageForClass(final String text, final Runnable dismissAction, Class forClass) {
		DialogFactory factory = new DialogFactory() {
			public Dialog createDialog(int dialogId, Activity activity, DismissListenerHolder holder) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
				builder.setMessage(text).setCancelable(false).setPositiveButton(activity.getResources().getText(ResourceIds4.dialogButtonOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dismissAction != null) {
							try {
								dismissAction.run();
							} catch (Throwable t) {}
						}
					}
				});
				return builder.create();
			}
		};

		getInstance().requestDialog(nextDialogId(), factory, forClass);
	}

	public static final boolean isLaunching() {
		return getInstance().launching;
	}

	/**
	 * The counter starts at 51, so the first call returns 52 and each later call is one higher;
	 * unlike dialog ids it is never reset.
	 */
	public static final synchronized int nextRequestCode() {
		requestCounter++;
		return requestCounter;
	}

	public static final void showActivity(Class activityClass) {
		postShowActivity(activityClass, false, null);
	}

	/**
	 * Defers showActivityDirect to the handler's thread, so it can be called from any thread; a
	 * null class is dropped before anything is posted.
	 */
	public static final synchronized void postShowActivity(final Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		if (activityClass == null) {
			return;
		}

		final boolean isMain = isMainActivity;
		final IntentConfigurer cfg = configurer;

		getInstance().post(new Runnable() {
			public void run() {
				showActivityDirect(activityClass, isMain, cfg);
			}
		});
	}

	/**
	 * Like postShowActivity but keeps targetActivity, so the launch waits until an activity of
	 * that class is on top.
	 */
	public static final synchronized void postShowActivityForClass(final Class activityClass, boolean isMainActivity, IntentConfigurer configurer, final Class targetActivity) {
		if (activityClass == null) {
			return;
		}

		final boolean isMain = isMainActivity;
		final IntentConfigurer cfg = configurer;

		getInstance().post(new Runnable() {
			public void run() {
				showActivityInCurrentThread(activityClass, isMain, cfg, targetActivity);
			}
		});
	}

	public static final synchronized void showActivityDirect(Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		showActivityInCurrentThread(activityClass, isMainActivity, configurer, null);
	}

	public static final ActivityQueue getInstance() {
		return instance;
	}

	/**
	 * Asks the activity's managed-dialog mechanism to show the id on its UI thread; the activity
	 * builds the dialog on first show and reuses it until removeDialog is called for that id.
	 */
	private synchronized void showDialogNow(final int dialogId, final DialogFactory factory, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.showDialog(dialogId);
			}
		});
	}

	private synchronized int registerDialogFactory(int dialogId, DialogFactory factory) {
		dialogFactories.put(dialogId, factory);
		return dialogId;
	}

	/**
	 * Registers factory under dialogId, replacing any earlier one, then either shows the dialog
	 * now or queues it. It is queued when nothing is resumed, or when forClass is set and differs
	 * from the top activity's class; queuing also cancels a pending removal of the same id,
	 * because the id is wanted again. When shown at once over an existing factory, the cached
	 * dialog is removed first so the next show builds from the new factory.
	 */
	public synchronized int requestDialog(final int dialogId, final DialogFactory factory, final Class forClass) {
		// Read before registerDialogFactory overwrites the entry, otherwise the replacement case
		// could not be detected.
		DialogFactory oldFactory = getDialogFactory(dialogId);
		boolean hadOldFactory = oldFactory != null;
		final boolean removeOld = hadOldFactory;
		final int existingId = registerDialogFactory(dialogId, factory);

		if (getTopActivity() == null || (forClass != null && !getTopActivity().getClass().equals(forClass))) {
			// Not ready to show, queue it
			pendingDialogs.addElement(new PendingDialog(existingId, forClass, factory));

			// Remove from pending removals if it was queued there
			for (int i = 0, count = pendingRemovals.size(); i < count; i++) {
				if (((Integer) pendingRemovals.elementAt(i)).intValue() == existingId) {
					pendingRemovals.removeElementAt(i);
					break;
				}
			}
			return existingId;
		}

		// Can show immediately
		if (removeOld) {
			final Activity top = getTopActivity();
			// This and showDialogNow both use runOnUiThread, which runs at once on the UI thread
			// and posts in order from other threads, so the removal comes before the show.
			top.runOnUiThread(new Runnable() {
				public void run() {
					top.removeDialog(dialogId);
				}
			});
		}

		showDialogNow(existingId, factory, getTopActivity());
		return existingId;
	}

	/**
	 * If the top activity reports the id through onDialogKey, the dialog and its factory are
	 * removed on the UI thread. Otherwise a still-queued request for the id is dropped, or,
	 * failing that, a registered id waits in pendingRemovals for the next resumed activity that
	 * reports it. The top activity has to implement ActivityBaseStuff.DialogCallback for the cast
	 * to succeed.
	 */
	public synchronized void removeDialog2(final int dialogId) {
		if (getTopActivity() != null && ((ActivityBaseStuff.DialogCallback) getTopActivity()).onDialogKey(dialogId)) {
			final Activity activity = getTopActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						activity.removeDialog(dialogId);
					} catch (Throwable t) {}
					removeDialogFactory(dialogId);
				}
			});
		} else {
			// Check if waiting to show, remove it
			for (int i = 0, count = pendingDialogs.size(); i < count; i++) {
				if (((PendingDialog) pendingDialogs.elementAt(i)).id == dialogId) {
					pendingDialogs.removeElementAt(i);
					// Only the first queued entry with this id is dropped.
					return;
				}
			}

			// Queue for removal if exists
			if (getDialogFactory(dialogId) != null) {
				pendingRemovals.addElement(dialogId);
			}
		}
	}

	public synchronized void removeDialogFactory(int dialogId) {
		dialogFactories.remove(dialogId);
	}

	/**
	 * Only logs; the stack itself is changed by onActivityResume and onActivityPause.
	 */
	public final synchronized void addActivity(Activity activity) {
		LogFile.GetInstance().Write("ActivityQueue.AddActivity(): " + activity.getClass().toString());
	}

	public void addListener(ActivityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public final Class getCurrentClass() {
		return currentClass;
	}

	public final Vector getActivityStack() {
		return activityStack;
	}

	public synchronized DialogFactory getDialogFactory(int dialogId) {
		return (DialogFactory) dialogFactories.get(dialogId);
	}

	public final Activity getTopActivity() {
		return activityStack.size() > 0 ? (Activity) activityStack.lastElement() : null;
	}

	public final int getStackSize() {
		return activityStack.size();
	}

	public final boolean isFinishing() {
		return finishing;
	}

	/**
	 * Records whether the pausing activity is finishing and removes every occurrence of it from
	 * the stack, walking backwards so a removal does not shift entries still to be checked, then
	 * notifies listeners.
	 */
	public synchronized void onActivityPause(Activity activity) {
		LogFile.GetInstance().Write("ActivityQueue.OnActivityPause(): " + activity.getClass().toString());

		finishing = activity.isFinishing();

		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.elementAt(i) == activity) {
				activityStack.remove(i);
			}
		}

		notifyListenersPaused(activity);
	}

	/**
	 * Pushes the activity so it becomes the top, then drains queued work against it in order
	 * (dialog removals, then dialogs, then launches) and finally notifies listeners. Queued items
	 * that do not match stay queued for a later resume.
	 */
	public synchronized void onActivityResume(final Activity activity) {
		LogFile.GetInstance().Write("ActivityQueue.OnActivityResume(): " + activity.getClass().toString());

		previousClass = currentClass;
		currentClass = activity.getClass();
		activityStack.add(activity);

		// Process pending removals
		if (!pendingRemovals.isEmpty()) {
			// After a removal, i and count step back so the element shifted into slot i is
			// examined next.
			for (int i = 0, count = pendingRemovals.size(); i < count; i++) {
				final int dialogId = ((Integer) pendingRemovals.elementAt(i)).intValue();
				// The activity has to implement ActivityBaseStuff.DialogCallback; ids it does not
				// report stay queued.
				if (((ActivityBaseStuff.DialogCallback) activity).onDialogKey(dialogId)) {
					post(new Runnable() {
						public void run() {
							try {
								activity.removeDialog(dialogId);
							} catch (Throwable t) {}
							removeDialogFactory(dialogId);
						}
					});
					pendingRemovals.removeElementAt(i);
					i--;
					count--;
				}
			}
		}

		// Process pending dialogs
		if (!pendingDialogs.isEmpty() && !getTopActivity().getClass().equals(InitialAppLoadingScreen.class)) {
			Class activityClass = activity.getClass();
			for (int i = 0, count = pendingDialogs.size(); i < count; i++) {
				if (((PendingDialog) pendingDialogs.elementAt(i)).targetClass == null || ((PendingDialog) pendingDialogs.elementAt(i)).targetClass.equals(activityClass)) {
					PendingDialog pd = (PendingDialog) pendingDialogs.elementAt(i);
					showDialogNow(pd.id, pd.factory, activity);
					pendingDialogs.removeElementAt(i);
					i--;
					count--;
				}
			}
		}

		// Process pending activities
		if (!pendingActivities.isEmpty()) {
			// Launches are tried against the original list while the started ones are removed from
			// the copy, which then becomes the queue, so removals never disturb the loop.
			Vector pendingCopy = (Vector) pendingActivities.clone();

			for (int i = 0, count = pendingActivities.size(); i < count; i++) {
				PendingActivity pa = (PendingActivity) pendingActivities.elementAt(i);

				// While loading, only the loading screen itself may start, and only from another screen
				boolean canShow = true;
				// While the loading screen holds a pending class, an entry may start only if its
				// intent targets InitialAppLoadingScreen and the resumed activity is not the
				// loading screen itself; all other entries stay queued.
				if (InitialAppLoadingScreen.hasPendingClass() && !(StringUtils.isSameValue(pa.intent.getComponent().getClassName(), InitialAppLoadingScreen.class.getName()) && !getTopActivity().getClass().equals(InitialAppLoadingScreen.class))) {
					canShow = false;
				}

				// An entry with targetClass set starts only when an activity of exactly that class
				// resumes; with null it starts on the first resume that passes the loading-screen
				// check.
				if (canShow && (pa.targetClass == null || activity.getClass().equals(pa.targetClass))) {
					pendingCopy.removeElement(pa);
					activity.startActivity(pa.intent);
				}
			}

			pendingActivities.clear();
			pendingActivities = pendingCopy;
		}

		notifyListenersResumed(activity);
	}

	public final void postDelayed(long delayMs, Runnable runnable) {
		handler.postDelayed(runnable, delayMs);
	}

	public final void post(Runnable runnable) {
		handler.post(runnable);
	}

	public final synchronized void removeActivity(Activity activity) {
		LogFile.GetInstance().Write("ActivityQueue.RemoveActivity(): " + activity.getClass().toString());

		((ActivityBaseStuff.DialogCallback) activity).onDialogDismissed();
	}

	public void removeListener(ActivityListener listener) {
		listeners.removeElement(listener);
	}

	// --- camelCase helpers the navigator names (ActivityNavigator, DialogManager, ActivityTracker)

	/** Runs now on the UI thread, or posts to it from another thread. */
	public final void runOnUiThread(Runnable runnable) {
		// Compares the calling thread's looper with the handler's, so code already on that thread
		// runs synchronously instead of waiting behind posted work.
		if (android.os.Looper.myLooper() == handler.getLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public final Activity getCurrentActivity() {
		return getTopActivity();
	}

	// --- The PascalCase generation's names for the same queue

	public static final String RAN_BY_ACTIVITY_QUEUE = "RAN_BY_ACTIVITY_QUEUE";

	/** PascalCase counterpart of DialogFactory. */
	public static interface DialogBuilder {
		Dialog Create(int dialogId, Activity activity, ExtendedDialogBuilderData data);
	}

	/** What a DialogBuilder hands back besides the dialog: a listener for its dismissal. */
	public static final class ExtendedDialogBuilderData {
		public DialogInterface.OnDismissListener onDismiss;
	}

	/** A DialogBuilder registered as a factory; the holder gets the builder's dismiss listener. */
	private static final class BuilderFactory implements DialogFactory {
		final DialogBuilder builder;

		BuilderFactory(DialogBuilder builder) {
			this.builder = builder;
		}

		/**
		 * Each dialog gets fresh data, and the holder's listener is overwritten with
		 * data.onDismiss even when the builder leaves it null.
		 */
		public Dialog createDialog(int dialogId, Activity activity, DismissListenerHolder holder) {
			ExtendedDialogBuilderData data = new ExtendedDialogBuilderData();
			Dialog dialog = builder.Create(dialogId, activity, data);
			holder.dismissListener = data.onDismiss;
			return dialog;
		}
	}

	public static final ActivityQueue GetInstance() {
		return getInstance();
	}

	/**
	 * Same sequence as nextDialogId, so ids run 2 to 49 and then restart at 1.
	 */
	public static final int BuildUniqueDialogID() {
		return nextDialogId();
	}

	public static final void ShowActivity(Class activityClass) {
		showActivity(activityClass);
	}

	public static final void ShowActivity(Class activityClass, boolean isMainActivity, IntentConfigurer configurer) {
		postShowActivity(activityClass, isMainActivity, configurer);
	}

	public static final void ShowAlertDialog(int messageResId) {
		showDialog(messageResId);
	}

	public static final void ShowAlertDialog(String text) {
		showMessage(text);
	}

	public final void AddActivity(Activity activity) {
		addActivity(activity);
	}

	public final void RemoveActivity(Activity activity) {
		removeActivity(activity);
	}

	public final void OnActivityPause(Activity activity) {
		onActivityPause(activity);
	}

	public final void OnActivityResume(Activity activity) {
		onActivityResume(activity);
	}

	public final void PostToUIThread(Runnable runnable) {
		post(runnable);
	}

	public final Activity GetForegroundActivity() {
		return getTopActivity();
	}

	/**
	 * Wraps builder so it is stored like any DialogFactory; GetManagedDialogBuilder unwraps it
	 * again.
	 */
	public final int ShowDialog(int dialogId, DialogBuilder builder, Class forClass) {
		return requestDialog(dialogId, new BuilderFactory(builder), forClass);
	}

	public final void CloseDialog(int dialogId) {
		removeDialog2(dialogId);
	}

	public final void UnregisterManagedDialog(int dialogId) {
		removeDialogFactory(dialogId);
	}

	/**
	 * The builder for a managed dialog id: the registered one, or a registered DialogFactory
	 * seen as a builder.
	 */
	public final DialogBuilder GetManagedDialogBuilder(int dialogId) {
		final DialogFactory factory = getDialogFactory(dialogId);
		if (factory == null) {
			return null;
		}
		if (factory instanceof BuilderFactory) {
			return ((BuilderFactory) factory).builder;
		}
		// A plain DialogFactory is wrapped so that its holder's dismiss listener ends up in
		// data.onDismiss.
		return new DialogBuilder() {
			public Dialog Create(int id, Activity activity, ExtendedDialogBuilderData data) {
				DismissListenerHolder holder = new DismissListenerHolder();
				Dialog dialog = factory.createDialog(id, activity, holder);
				data.onDismiss = holder.dismissListener;
				return dialog;
			}
		};
	}
}
