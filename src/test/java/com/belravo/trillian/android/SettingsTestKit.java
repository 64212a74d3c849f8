package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.belravo.trillian.stubs.SessionServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the settings, status, passcode and billing tests. */
final class SettingsTestKit {

    private SettingsTestKit() {
    }

    /**
     * Waits for the application's start (its own thread reads the stored settings and fills in
     * their defaults) and then for the storage writes queued so far, so a test's own settings are
     * neither dropped by that read nor overwritten by those writes.
     */
    static void waitForStoredSettings() throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (TrillianApplication.getInstance().isStartingUp() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // The start's FlushUnsavedData runs on the default job thread and queues the write.
        drain(JobThreads.DEFAULT_THREAD_NAME);
        drain("GLOBAL_PERSISTENT_STORAGE_THREAD_NAME");
    }

    /** Waits until the jobs queued so far on a job thread (which runs them one after another) are done. */
    static void drain(String jobThread) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        JobThreads.Run(jobThread, done::countDown);
        done.await(60, TimeUnit.SECONDS);
    }

    static final String PASSWORD = "correct horse";

    /** The stand-in with these accounts; the app reaches it through its server override (certificate accepted before). */
    static SessionServer startServer(String... names) throws Exception {
        SessionServer server = new SessionServer();
        for (String name : names) {
            server.addAccount(name, PASSWORD);
        }
        SignInSupport.pointAppAt(server, true);
        return server;
    }

    /**
     * Signs in with the short login form, as the user does, and waits for the ready session; then
     * the app's start screen comes up (the launch pad), as after a sign-in.
     */
    static org.robolectric.android.controller.ActivityController<InitialAppLoadingScreen> signIn(String name) throws Exception {
        org.robolectric.android.controller.ActivityController<ShortLoginScreen> login = Robolectric.buildActivity(ShortLoginScreen.class).setup();
        ShortLoginScreen screen = login.get();
        SignInSupport.submit(screen, name, PASSWORD);
        if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady())) {
            throw new AssertionError(name + " is not signed in");
        }
        // The form closes itself once signed in.
        waitFor(screen::isFinishing);
        login.pause().stop().destroy();
        org.robolectric.android.controller.ActivityController<InitialAppLoadingScreen> home = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The screen the app asked to show (ActivityQueue starts screens with an intent), created and resumed. */
    static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> shown(Class<T> type) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent intent = Shadows.shadowOf((android.app.Application) TrillianApplication.getAppContext()).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = Shadows.shadowOf((android.app.Application) TrillianApplication.getAppContext()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A finger's tap on a view where the screen shows it: down and up at its middle, on its window. */
    static void touch(android.view.View target) {
        if (!target.isShown()) {
            throw new AssertionError("tapped a view not shown: " + target);
        }
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.View window = target.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The screen drawn frame by frame for a second, as a phone draws it (a page change or a scroll moves as frames are drawn). */
    static void frames(android.view.View screen) {
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            screen.draw(new android.graphics.Canvas(frame));
        }
    }

    /**
     * Signed out, the launcher shows the Welcome screen; its sign-in button opens the sign-in screen, whose
     * menu opens the app settings (a second later): those, as the user reaches them.
     */
    static ActivityController<GlobalPreferencesScreen> openPreferencesSignedOut() throws Exception {
        ActivityController<InitialAppLoadingScreen> start = SignInSupport.start();
        touch(start.get().findViewById(R.id.welcome_login_button));
        ActivityController<ShortLoginScreen> signIn = shown(ShortLoginScreen.class);
        start.pause().stop();
        java.util.ArrayList<android.view.View> more = new java.util.ArrayList<>();
        signIn.get().getWindow().getDecorView().findViewsWithText(more, signIn.get().getString(androidx.appcompat.R.string.abc_action_menu_overflow_description),
                android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        touch(more.get(0));
        android.widget.PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        touch(ContactsTestSupport.withText(menu.getContentView(), signIn.get().getString(ResourceIds4.preferences_menu_title)));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ActivityController<GlobalPreferencesScreen> controller = shown(GlobalPreferencesScreen.class);
        signIn.pause().stop();
        return controller;
    }

    /** The user taps a preference's row, scrolling the list to it first. */
    static void tapPreference(androidx.preference.PreferenceFragmentCompat screen, String key) {
        androidx.recyclerview.widget.RecyclerView list = screen.getListView();
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0) {
            throw new AssertionError("no preference " + key);
        }
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        touch(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The user presses the phone's Back key. */
    static void back(android.app.Activity screen) {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void stop(SessionServer server) {
        TrillianAPI.GetInstance().CancelAstraLogin();
        server.close();
    }

    /** The user signs in at another client (a session of its own on the server), so contacts see it online. */
    static void signInElsewhere(SessionServer server, String name) throws Exception {
        java.security.KeyStore trust = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("server", server.getCertificate());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://" + server.getAddress() + "/trillian").openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        c.setDoOutput(true);
        c.getOutputStream().write(("c=sessionLogin&protocol=11&platform=Other&xusername=" + java.net.URLEncoder.encode(name, "UTF-8")
                + "&xpassword=" + java.net.URLEncoder.encode(PASSWORD, "UTF-8")).getBytes("UTF-8"));
        c.getInputStream().readAllBytes();
        if (!server.isReady(name)) {
            throw new AssertionError(name + " is not signed in elsewhere");
        }
    }
}
