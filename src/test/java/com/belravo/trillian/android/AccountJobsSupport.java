package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belravo.trillian.stubs.SessionServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the tests of registration, passwords, the account profile and other IM accounts: the
 * session server stand-in, with the app pointed at it through its server override and the REST
 * hosts (sign-up, user API, tokens) reached through it as the run's HTTP proxy; the stand-in's
 * certificate accepted as the user accepts it through the app's own dialog.
 */
final class AccountJobsSupport {

    private AccountJobsSupport() {
    }

    private static ProxySelector previous;

    /** The session server (through the override) and the REST hosts the jobs reach. */
    private static final String[] REST_HOSTS = { "127.0.0.1", "www.chatservice.example", "www.service.example",
            "www.messenger.example", "www.vendor.example", "www.app.example", "api.service.example", "api.tenor.com", "media.tenor.com",
            "api.example", "logs.example" };

    static SessionServer startServer() throws Exception {
        SessionServer server = new SessionServer();
        SignInSupport.pointAppAt(server, true);
        GlobalPersistentStorage storage = GlobalPersistentStorage.getInstance();
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        StringBuilder hosts = new StringBuilder();
        for (String host : REST_HOSTS) {
            hosts.append(fingerprint).append('|').append(StringUtils.encodeValue(host)).append(';');
        }
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION", hosts.toString(), false);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                boolean local = host == null || host.equals("127.0.0.1") || host.equals("localhost");
                return Collections.singletonList(local ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return server;
    }

    static void stopServer(SessionServer server) {
        ProxySelector.setDefault(previous);
        try {
            TrillianAPI.GetInstance().CancelAstraLogin();
        } catch (Throwable t) {
        }
        server.close();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForStart() throws Exception {
        waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
    }

    /** The activity the given one started last, built from its intent as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        return started(from, expected).get();
    }

    /** The same, with its controller, for a run that ends it (its onDestroy does the work). */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) throws Exception {
        // Other starts on the way (a system screen such as a permission request) are passed over.
        List<Intent> others = new java.util.ArrayList<>();
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            idle();
            Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(10);
            } else if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, intent).setup();
            } else {
                others.add(intent);
            }
        }
        throw new AssertionError("no " + expected.getSimpleName() + " started; started " + others);
    }

    /** The app's start, signed in as the user does it: Welcome screen, sign-in form, session ready, launch pad. */
    static InitialAppLoadingScreen signIn(String name, String password) throws Exception {
        ActivityController<InitialAppLoadingScreen> controller = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup();
        InitialAppLoadingScreen start = controller.get();
        waitForStart();
        start.findViewById(ResourceIds2.welcomeLoginButton).performClick();
        ShortLoginScreen login = next(start, ShortLoginScreen.class);
        controller.pause().stop();
        SignInSupport.submit(login, name, password);
        if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && login.isFinishing())) {
            throw new AssertionError("not signed in");
        }
        controller.restart().resume();
        if (!waitFor(() -> start.getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame) instanceof LaunchPadScreen)) {
            throw new AssertionError("no launch pad");
        }
        return start;
    }

    /** Taps the launch pad's menu entry that reads the given string, as the user does in its side menu. */
    static void tapMenuEntry(Activity activity, int stringId) {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(ResourceIds2.viewPager);
        // the Menu tab, the last
        SettingsTestKit.touch(((com.google.android.material.tabs.TabLayout) activity.findViewById(ResourceIds2.tabLayout)).getTabAt(pager.getAdapter().getCount() - 1).view);
        SettingsTestKit.frames(activity.getWindow().getDecorView());
        // the menu's list (the page that is no contact tree), scrolled to the entry: on a phone the last ones are below the fold
        androidx.recyclerview.widget.RecyclerView menu = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = ContactsTestSupport.descendant(pager.getChildAt(i), androidx.recyclerview.widget.RecyclerView.class);
            if (!(list instanceof ContactListTreeView)) {
                menu = (androidx.recyclerview.widget.RecyclerView) list;
            }
        }
        SignInSupport.tap(row(menu, activity.getResources().getText(stringId).toString()));
    }

    /** Taps the link in a text view where it is drawn (its movement method takes the touch). */
    static void tapLink(TextView view) {
        idle();
        android.text.Spannable text = (android.text.Spannable) view.getText();
        Object link = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0];
        int at = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        android.text.Layout layout = view.getLayout();
        if (!view.isShown() || layout == null) {
            throw new AssertionError("link not shown");
        }
        float x = layout.getPrimaryHorizontal(at) + view.getTotalPaddingLeft();
        int line = layout.getLineForOffset(at);
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the action bar's item with this title, as shown (and enabled) there. */
    static void tapAction(Activity activity, int titleId) {
        idle();
        View item = find(activity.getWindow().getDecorView(), activity.getString(titleId));
        if (item == null) {
            throw new AssertionError("no action " + activity.getString(titleId));
        }
        SignInSupport.tap(item);
    }

    /** Scrolls a list as the user drags it until the row showing this text is wholly in view; that row. */
    static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < 50; i++) {
            idle();
            View row = find(list, text);
            while (row != null && row.getParent() != list) {
                row = (View) row.getParent();
            }
            if (row != null && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                return row;
            }
            list.scrollBy(0, row != null && row.getTop() < 0 ? -list.getHeight() / 3 : list.getHeight() / 3);
        }
        throw new AssertionError("no row " + text);
    }

    static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
        SignInSupport.tap(row(list, text));
    }

    /** Picks the item with this text in the list of a menu the user opened (a popup or a dialog). */
    static void pick(String text) {
        idle();
        View item = null;
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (item == null && window.isShown()) {
                item = find(window, text);
            }
        }
        if (item == null) {
            throw new AssertionError("no menu item " + text);
        }
        while (!(item.getParent() instanceof android.widget.ListView)) {
            item = (View) item.getParent();
        }
        android.widget.ListView list = (android.widget.ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && text.equals(String.valueOf(((androidx.appcompat.view.menu.ActionMenuItemView) view).getItemData().getTitle()))) {
            return view;
        }
        // a text the view shows (a recycled row's hidden title may still hold an earlier row's text)
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
