package com.belravo.trillian.android;

import android.os.Looper;

import com.belravo.trillian.stubs.SessionServer;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;

/** Shared set-up of the contact tests: the stand-in server, a signed-in session, waiting. */
final class ContactsTestSupport
{
	static final String PASSWORD = "correct horse";
	static final String ALICE = "alice@trillian.im";
	static final String BOB = "bob@trillian.im";
	static final String CAROL = "carol@trillian.im";

	private ContactsTestSupport()
	{
	}

	/** Each test's end: signs out and stops the server. */
	static void stop(SessionServer server)
	{
		signOut();
		server.close();
	}

	/** Signs in through the app's own session API and waits until the session is ready. */
	static boolean signIn(String name) throws Exception
	{
		// the account is stored as the sign-in screen stores it, then signed in as the app signs in
		AstraAccountsStorage.getInstance().addAccount(name, name, PASSWORD, null, false, true, false);
		TrillianApplication.GetTrillianAppInstance().AstraLogin(name, PASSWORD, false, false, null);
		return waitFor(() -> TrillianAPI.GetInstance().IsSessionReady());
	}

	/** The app's start (the launcher activity) once the session is ready: it shows the launch pad. Activities started later are the test's. */
	static InitialAppLoadingScreen startApp() throws Exception
	{
		InitialAppLoadingScreen screen = org.robolectric.Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
		waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
		idle();
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return screen;
	}

	static androidx.fragment.app.Fragment content(InitialAppLoadingScreen screen)
	{
		return screen.getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
	}

	/** The contact of the signed-in account's list with this name, as the app keeps it. */
	static ContactList.Contact contact(String name)
	{
		ContactList.ContactBucket bucket = ContactList.getInstance().getContacts("ASTRA", name);
		return bucket == null || bucket.contacts.isEmpty() ? null : (ContactList.Contact) bucket.contacts.firstElement();
	}

	/** The contact trees under a view (the launch pad's favourites and contacts pages). */
	static java.util.List<ContactListTreeView> trees(android.view.View root)
	{
		java.util.List<ContactListTreeView> out = new java.util.ArrayList<>();
		if (root instanceof ContactListTreeView)
			out.add((ContactListTreeView) root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				out.addAll(trees(((android.view.ViewGroup) root).getChildAt(i)));
		return out;
	}

	/** The text shown in a view and everything under it. */
	static String text(android.view.View root)
	{
		StringBuilder b = new StringBuilder();
		if (root instanceof android.widget.TextView && root.getVisibility() == android.view.View.VISIBLE)
			b.append(((android.widget.TextView) root).getText()).append('\n');
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				b.append(text(((android.view.ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	/** The user taps the chat's title (the contact shown in the action bar): the contact's details open. */
	static TrillianActivity openDetailsFromTitle(MessageWindowsActivity chat) throws Exception
	{
		if (!waitFor(() -> chat.findViewById(R.id.Contact_Name) != null))
			throw new AssertionError("the chat shows no contact in its title");
		android.view.View title = chat.findViewById(R.id.Contact_Name);
		while (!title.hasOnClickListeners())
			title = (android.view.View) title.getParent();
		SignInSupport.tap(title);
		return nextActivity(TrillianActivity.class);
	}

	/** The activity the app asked to start last, started the way Android starts it. */
	static <T extends android.app.Activity> T nextActivity(Class<T> type) throws Exception
	{
		android.content.Intent[] next = new android.content.Intent[1];
		waitFor(() -> (next[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (next[0] == null || !type.getName().equals(next[0].getComponent().getClassName()))
			throw new AssertionError("started " + (next[0] == null ? null : next[0].getComponent()));
		return org.robolectric.Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** The row of a contact tree that shows this text (the tree lays its rows out first). */
	static android.view.View row(ContactListTreeView tree, String shown)
	{
		for (int i = 0; i < tree.getChildCount(); i++)
			if (text(tree.getChildAt(i)).contains(shown))
				return tree.getChildAt(i);
		return null;
	}

	/** The user long-presses a view and picks the item of the context menu that it shows. */
	static boolean pickContextMenuItem(android.view.View view, int id) throws Exception
	{
		if (!view.isShown())
			return false;
		// a finger held on the view's middle past the long-press time, then lifted
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
		view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// the menu pops up where the finger is
		android.widget.PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing())
			return false;
		android.widget.ListView menu = descendant(popup.getContentView(), android.widget.ListView.class);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getItemAtPosition(menu.getFirstVisiblePosition() + i) instanceof android.view.MenuItem
					&& ((android.view.MenuItem) menu.getItemAtPosition(menu.getFirstVisiblePosition() + i)).getItemId() == id)
			{
				SettingsTestKit.touch(menu.getChildAt(i));
				return true;
			}
		return false;
	}

	/** The text view under root that shows exactly this text. */
	static android.widget.TextView withText(android.view.View root, String shown)
	{
		if (root instanceof android.widget.TextView && shown.equals(((android.widget.TextView) root).getText().toString()))
			return (android.widget.TextView) root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
			{
				android.widget.TextView v = withText(((android.view.ViewGroup) root).getChildAt(i), shown);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The first view of this type under root. */
	static <T extends android.view.View> T descendant(android.view.View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
			{
				T v = descendant(((android.view.ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}

	static void signOut()
	{
		TrillianAPI.GetInstance().CancelAstraLogin();
		// the next test's session numbers its windows from 1 again
		MessageWindows.getInstance().clearAllWindows(true);
	}

	static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		return waitFor(condition, 20000);
	}

	static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception
	{
		// the main looper's clock moves on with the wait, so the app's delayed tasks run
		return SignInSupport.waitFor(condition, millis, 25);
	}
}
