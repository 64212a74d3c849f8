/*
 * Acts as the entry screen and decides what its content frame shows: a splash fragment while the
 * application starts up, a launch pad once the account session is ready, or otherwise a welcome
 * screen followed by the short login activity. Static helpers let other code reach whichever
 * instance is on top of ActivityQueue: they can queue an activity to show, ask for a finish on the
 * next resume, or request a new routing pass. onResume checks the finish and theme flags, adjusts
 * the layout, then calls updateUI. updateUI routes by session state, forwards message-window and
 * outgoing-call intents, and handles "imto" SENDTO deep links. uiState records the last route so
 * repeated updates don't rebuild the same fragment.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public final class InitialAppLoadingScreen extends BaseActivity {
    /**
     * Activity class that the next updateUI shows instead of routing. It is cleared right after
     * being shown, so each value is acted on at most once.
     */
    private static Class pendingClass = null;
    /**
     * Taken from ActivityQueue once, when the class loads, so every instance uses the same id for
     * the account chooser dialog.
     */
    private static final int spinnerDialogId = ActivityQueue.nextRequestCode();

    /**
     * Captured in onCreate together with themeIsBlack; onResume compares both with the current
     * theme values to detect a theme change.
     */
    private int themeAccentColor;
    private boolean themeIsBlack;

    /**
     * Guards chooseStartScreen against reentry: a nested call made while a screen is being shown
     * returns at once, and the finally block resets the flag even when showing fails.
     */
    private boolean routingInProgress = false;

    private final int stateStart = 0;
    private final int stateLaunchPad = 1;
    private final int stateWelcome = 2;
    /**
     * Starts at stateStart. updateUI moves it to stateLaunchPad when the session is ready and to
     * stateWelcome when it routes to the start screens. The show methods read it to pick
     * animations, and isReadyToShow reads it to hold back readiness.
     */
    private int uiState = stateStart;
    /**
     * True only while the welcome fragment sits hidden behind the short login flow;
     * tryShowShortLogin acts only when this is set and shortLoginStarted is still false.
     */
    public boolean welcomeShown = false;
    public boolean shortLoginStarted = false;

    /**
     * When true, showWelcomeAndShortLogin opens ShortLoginScreen only if waitForSessionReady
     * returns true; when false, it opens it unconditionally.
     */
    public static boolean shortLoginWaitsForSession = true;

    /**
     * Holds whether the previous updateUI saw an account name. The contacts refresh therefore gets
     * true only on the update where the name went from present to absent. Because it starts true,
     * the first update with no account also passes true.
     */
    private static boolean hadAstraAccount = true;

    /**
     * Returns the LaunchPadScreen in the content frame only when the top activity is this class.
     * Any other top activity, any other fragment, or any thrown error yields null.
     */
    public static final LaunchPadScreen getLaunchPadScreen() {
        try {
            Activity a = ActivityQueue.getInstance().getTopActivity();
            if (a instanceof InitialAppLoadingScreen) {
                Fragment f = ((InitialAppLoadingScreen)a).getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
                if (f instanceof LaunchPadScreen) {
                    LaunchPadScreen lps = (LaunchPadScreen)f;
                    return lps;
                }
            }

        } catch (Throwable th) {

        }
        return null;
    };

    /**
     * Same lookup as getLaunchPadScreen, for WelcomeScreen; isReadyToShow uses it to require a
     * resumed welcome fragment.
     */
    public static final WelcomeScreen getWelcomeScreen() {
        try {
            Activity a = ActivityQueue.getInstance().getTopActivity();
            if (a instanceof InitialAppLoadingScreen) {
                Fragment f = ((InitialAppLoadingScreen)a).getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
                if (f instanceof WelcomeScreen) {
                    WelcomeScreen ws = (WelcomeScreen)f;
                    return ws;
                }
            }

        } catch (Throwable th) {

        }
        return null;
    };

    /**
     * Synchronized on the class, like setPendingClass, so a check and a concurrent set don't
     * interleave.
     */
    public static final synchronized boolean hasPendingClass() {
        return pendingClass != null;
    }

    /**
     * Does nothing once the activity is destroyed or finishing. Routing takes the first match: a
     * pending class, then the splash while starting up, then the launch pad when logged in with a
     * ready session, no 2FA request and no session failure, and otherwise the welcome flow.
     */
    private void updateUI() {
        final InitialAppLoadingScreen loadActivity = this;

        if (!isDestroyedOrFinishing()) {
            ContactsSync.refreshContacts(loadActivity,
                    TrillianAPI.GetInstance().GetAstraAccountName() == null  &&  hadAstraAccount);
            hadAstraAccount = (TrillianAPI.GetInstance().GetAstraAccountName() != null);
            // The return skips the deep-link handling below, so a link in the intent waits for a
            // later updateUI.
            if (pendingClass != null) {
                ActivityQueue.showActivity(pendingClass);
                pendingClass = null;
                return;

            } else if (TrillianApplication.getInstance().isStartingUp()) {
                // uiState is left unchanged here, so the first update after startup still routes
                // from the start state with its fade animation.
                FragmentTransaction ft = loadActivity.getSupportFragmentManager().beginTransaction();
                SplashScreenFragment f = new SplashScreenFragment();
                ft.replace(ResourceIds2.contentFrame, f, "SplashScreenFragment");
                ft.commit();
                // Running the commit immediately lets findFragmentById see the new fragment
                // straight after this call.
                loadActivity.getSupportFragmentManager().executePendingTransactions();

            } else {
                final InitialAppLoadingScreen loadingActivity = loadActivity;
                if (TrillianAPI.GetInstance().IsAstraLoggedIn()   &&   TrillianAPI.GetInstance().IsSessionReady()   &&
                    TrillianAPI.GetInstance().GetSession2FARequest() == null   &&
                        TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure() == null) {
                    // The side panel exists only in some layouts. When the session is ready, it is
                    // shown and the side padding that onResume applied to the content frame is
                    // removed.
                    if (loadActivity.findViewById(ResourceIds2.sidePanel) != null) {
                        loadActivity.findViewById(ResourceIds2.sidePanel).setVisibility(View.VISIBLE);
                        loadActivity.findViewById(ResourceIds2.contentFrame).setPadding(0, 0, 0, 0);
                    }

                    // Only switches when not already on the launch pad, so repeated updates keep
                    // the existing fragment and its state.
                    if (uiState != stateLaunchPad) {
                        loadActivity.showLaunchPad();
                        uiState = stateLaunchPad;
                    }

                    // For a message-window intent, the window is selected now and opened one
                    // second later, but only if the activity is not finishing by then. The intent
                    // is captured in a local because onNewIntent can replace getIntent() in the
                    // meantime.
                    if (MessageWindowsActivity.isMessageWindowIntent(loadActivity.getIntent())) {
                        int windowId = MessageWindowsActivity.getWindowId(loadActivity.getIntent());
                        final Intent intent = loadActivity.getIntent();
                        ActivityQueue.getInstance().postDelayed(1000, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!loadingActivity.isFinishing()) {
                                        MessageWindowsActivity.openFromIntent(intent);
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        });
                        MessageWindowsActivity.selectWindow(windowId);

                    }

                    // The username is read first and the intent requests are reset before the call
                    // starts, so a later updateUI on the same intent does not place the call
                    // again.
                    if (AVCallStuff.HasIntentRequestToStartOutgoingCall(loadActivity.getIntent())) {
                        String strUname = AVCallStuff.GetUsernameFromIntentRequest(loadActivity.getIntent());
                        AVCallStuff.ResetIntentRequests(loadActivity.getIntent());
                        AVCallStuff.GetInstance().ActionStartOutgoingCall(strUname, false);
                    }

                } else if (uiState == stateWelcome  &&  TrillianAPI.GetInstance().GetSession2FARequest() == null   &&
                        TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure() == null) {
                } else {
                    // Reached when the session isn't ready and either the screen is not yet in the
                    // welcome state or a 2FA request or session failure is pending. The empty
                    // branch above leaves a running welcome flow untouched when neither error
                    // exists.
                    loadActivity.chooseStartScreen();
                    uiState = stateWelcome;
                }
            }

            // Handle Deep link
            try {
                if (StringUtils.safeEquals(Intent.ACTION_SENDTO, loadActivity.getIntent().getAction())  &&
                        StringUtils.safeEquals("imto", loadActivity.getIntent().getScheme())) {
                    String uri = loadActivity.getIntent().getDataString();
                    final String service = ContactsSync.normalizeService(StringUtils.urlDecode(
                            uri.substring(uri.indexOf("://") + 3, uri.lastIndexOf('/'))));
                    final String handle = StringUtils.urlDecode(uri.substring(uri.lastIndexOf('/') + 1));
                    // Acts only when logged in with a ready session. The intent is not cleared
                    // here, so each later updateUI with the same intent repeats this handling.
                    if (TrillianAPI.GetInstance().IsAstraLoggedIn()   &&   TrillianAPI.GetInstance().IsSessionReady()) {
                        int accountCount = ConnectionManager.getInstance().countConnections(service);
                        // An existing contact opens a window for its first entry. Otherwise,
                        // exactly one account for the service opens a window through that account,
                        // several accounts bring up a chooser, and zero accounts do nothing.
                        if (ContactList.getInstance().getContacts(service,
                                handle) != null) {
                            MessageWindows.getInstance()
                                    .getOrOpenWindow(
                                            (com.belravo.trillian.android.ContactList.Contact)ContactList.getInstance().getContacts(service, handle).contacts.firstElement())
                                    .show();
                        } else if (accountCount == 1) {
                            final ConnectionManager.Connection2 connection = ConnectionManager.getInstance().getFirstConnection(service);
                            MessageWindows.getInstance().openWindowForContact(
                                    service,
                                    connection.getDisplayName(),
                                    handle,
                                    String.valueOf(connection.getId())).show();
                        } else if (accountCount > 1) {
                            // The factory builds the chooser when ActivityQueue creates dialog
                            // spinnerDialogId; this class is passed along with the request.
                            ActivityQueue.getInstance().requestDialog(
                                    spinnerDialogId, new ActivityQueue.DialogFactory() {
                                        @Override
                                        public Dialog createDialog(int dialogId, final Activity activity,
                                                ActivityQueue.DismissListenerHolder dismissListener) {
                                            final Spinner spinner = new Spinner(activity);
                                            // Both arrays are sized by accountCount from the
                                            // earlier count. The loop fills them in connection
                                            // order with only the connections on this service, and
                                            // any error stops filling and leaves the rest null.
                                            final String[] contacts = new String[accountCount];
                                            final ConnectionManager.Connection2[] connections = new ConnectionManager.Connection2[accountCount];
                                            try {
                                                int connectionCount = ConnectionManager.getInstance().getConnectionCount();
                                                int s = 0;
                                                // s is the next free slot, so contacts[s] and
                                                // connections[s] stay aligned and a spinner position
                                                // maps back to its connection.
                                                for (int i = 0; i < connectionCount; i++) {
                                                    ConnectionManager.Connection2 connection = ConnectionManager.getInstance().getConnectionAt(i);
                                                    if (!StringUtils.safeEquals(service, connection.getNetwork()))
                                                        continue;

                                                    contacts[s] = connection.getDisplayName();
                                                    connections[s] = connection;
                                                    s++;

                                                }
                                            } catch (Throwable th) {

                                            }
                                            // Spinner labels are the account display names, using
                                            // the platform's stock spinner item and dropdown
                                            // layouts.
                                            final ArrayAdapter<String> ad = new ArrayAdapter<String>(activity,
                                                    android.R.layout.simple_spinner_item, contacts);
                                            ad
                                                    .setDropDownViewResource(
                                                            android.R.layout.simple_spinner_dropdown_item);
                                            spinner.setAdapter(ad);
                                            // OK opens the chat through the chosen account; cancel
                                            // passes a null listener and only closes the dialog.
                                            return DialogUtils.createViewDialog(activity,
                                                    ThemeResources2.getInstance().getString2(ResourceIds4.chooseAccountTitle), spinner,
                                                    activity.getResources().getText(ResourceIds4.okText),
                                                    activity.getResources().getText(ResourceIds4.cancelText),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // The selected spinner position indexes connections,
                                                                // which lines up with the labels built above; any
                                                                // failure leaves the dialog without opening a
                                                                // window.
                                                                final ConnectionManager.Connection2 selectedConnection
                                                                        = connections[spinner.getSelectedItemPosition()];
                                                                MessageWindows.getInstance()
                                                                        .openWindowForContact(service,
                                                                                selectedConnection.getDisplayName(),
                                                                                handle,
                                                                                String.valueOf(selectedConnection.getId()))
                                                                        .show();
                                                            } catch (Throwable th) {
                                                            }
                                                        }
                                                    },
                                                    null);

                                        }
                                    },
                                    InitialAppLoadingScreen.class);
                        }
                    }
                }
            } catch (Throwable th) {

            }
        }
    }

    /**
     * Read and cleared by updateUI, which shows this class on its next pass instead of routing.
     */
    public static final synchronized void setPendingClass(Class c) {
        pendingClass = c;
    }

    /**
     * Set when the app suspends its session and leaves: the next resume closes this screen instead
     * of showing it.
     */
    private static boolean finishOnResume = false;

    /**
     * Synchronized on the class; onResume reads and clears the flag inside a block synchronized on
     * the same class.
     */
    public static final synchronized void SetFinishOnResume(boolean finish) {
        finishOnResume = finish;
    }

     /**
      * Defers runUpdateUI through ActivityQueue.post, so the routing happens on a later pass
      * rather than inside the caller.
      */
     public static void postUpdateUI() {
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                runUpdateUI();
            }
        });
    }

    /**
     * Acts only when the top activity is this class. It logs, routes through updateUI, then hands
     * the instance to PasscodeScreen.handleActivityResume.
     */
    public static void runUpdateUI() {
        if (ActivityQueue.getInstance().getTopActivity() instanceof InitialAppLoadingScreen) {
            InitialAppLoadingScreen me = (InitialAppLoadingScreen)ActivityQueue.getInstance().getTopActivity();
            LogFile.GetInstance().Write("InitialAppLoadingScreen.UpdateUI");
            me.updateUI();

            PasscodeScreen.handleActivityResume(me);
        }
    }

    /** The passcode screen has closed: the loading screen, when in front, chooses its screen again. */
    public static void onPasscodeDismissed() {
        runUpdateUI();
    }

    /**
     * Needs a hidden welcome backdrop and no short login started yet. forceStart skips the session
     * wait; otherwise the start depends on waitForSessionReady with error checks off.
     */
    public void tryShowShortLogin(boolean forceStart) {
        if (!welcomeShown  ||  shortLoginStarted) {
            return;
        }

        if (forceStart  ||  waitForSessionReady(false)) {
            showWelcomeAndShortLogin();
        }
    }

    /**
     * Clears both welcome flags, so tryShowShortLogin does nothing while the launch pad is up. The
     * fade animation applies only when coming from the start or welcome state.
     */
    public void showLaunchPad() {
        welcomeShown = false;
        shortLoginStarted = false;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (uiState == stateStart) {
            ft.setCustomAnimations(android.R.anim.fade_in, AnimIds.fragmentExit);

        } else if (uiState == stateWelcome) {
            ft.setCustomAnimations(android.R.anim.fade_in, AnimIds.fragmentExit);
        }

        LaunchPadScreen lps = new LaunchPadScreen();
        ft.replace(ResourceIds2.contentFrame, lps, "LaunchPadScreen");
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

            // After 250 ms the whole view tree is refreshed; errors there are ignored.
            ActivityQueue.getInstance().postDelayed(250, new Runnable() {
                @Override
                public void run() {
                    try {
                        StringUtils.refreshViewTree(getWindow().getDecorView());
                    } catch (Throwable th) {
                    }
                }
            });

    }

    /**
     * Any of the three stored account keys holding a non-empty string leads to the welcome plus
     * short login flow. For example, with only the previously logged-in key set to "x", the second
     * check fails and the third passes. With all three null or empty, the plain welcome screen is
     * shown.
     */
    public void chooseStartScreen() {
        if (routingInProgress) {
            return;
        }
        routingInProgress = true;
        try {
            if ((GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LOGGED_IN_ACCOUNT") != null
                    &&
                    GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LOGGED_IN_ACCOUNT")
                            .length() > 0)  ||

                (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION")
                        != null  &&
                GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION").
                        length() > 0)  ||

                (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT")
                        != null  &&
                GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT")
                        .length() > 0))  {

                showWelcomeAndShortLogin();

            } else {
                showWelcomeScreen();
            }

        } finally {
            routingInProgress = false;
        }
    }

    /**
     * Sets welcomeShown before anything else so tryShowShortLogin can later finish a start that
     * waitForSessionReady held back. refreshLoginScreen runs in every case, including when no
     * login screen was opened.
     */
    public void showWelcomeAndShortLogin() {
        welcomeShown = true;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        WelcomeScreen ws = new WelcomeScreen();
        ft.replace(ResourceIds2.contentFrame, ws, "WelcomeScreen");
        // The welcome fragment stays hidden as a backdrop; onResume shows it when this activity
        // comes back to the front.
        ft.hide(ws);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

        // Uses push animations when coming from the launch pad and a fade in every other state.
        if (uiState == stateLaunchPad) {
            ActivityBaseStuff.registerTransition(ShortLoginScreen.class,
                    new ActivityBaseStuff.ActivityTransition(AnimIds.pushEnter, AnimIds.pushExit));
        } else {
            ActivityBaseStuff.registerTransition(ShortLoginScreen.class,
                    new ActivityBaseStuff.ActivityTransition(android.R.anim.fade_in, android.R.anim.fade_out));
        }

        // shortLoginStarted is set only when ShortLoginScreen is actually opened, so a held-back
        // start can be retried through tryShowShortLogin.
        if (InitialAppLoadingScreen.shortLoginWaitsForSession) {
            if (waitForSessionReady(false)) {
                shortLoginStarted = true;
                ActivityQueue.showActivityDirect(ShortLoginScreen.class, false, null);
            }
        } else {
            shortLoginStarted = true;
            ActivityQueue.showActivityDirect(ShortLoginScreen.class, false, null);
        }

        ShortLoginScreen.refreshLoginScreen();
    }

    /**
     * Shows the welcome fragment visibly and clears both flags, so no short login follows this
     * path.
     */
    public void showWelcomeScreen() {
        welcomeShown = false;
        shortLoginStarted = false;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        WelcomeScreen ws = new WelcomeScreen();
        ft.replace(ResourceIds2.contentFrame, ws, "WelcomeScreen");
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();

        ActivityQueue.getInstance().postDelayed(250, new Runnable() {
            @Override
            public void run() {
                StringUtils.refreshViewTree(getWindow().getDecorView());
            }
        });
    }

    /**
     * Mutable box that lets the background lambda hand its boolean back to the waiting thread.
     */
    private class BooleanHolder {
        boolean value = false;
    }

    /**
     * Runs isReadyToShow as a background job and blocks the calling thread for at most 1000 ms on
     * waiterObject. If the job hasn't stored a value within that time, the default false is
     * returned. An interrupt or other error in the wait is swallowed.
     */
    public boolean waitForSessionReady(final boolean showSessionErrors) {
        final InitialAppLoadingScreen me = this;

        final Object waiterObject = new Object();
        final BooleanHolder result = new BooleanHolder();

        JobScheduler.runInBackground(() -> {
                    result.value = me.isReadyToShow(showSessionErrors);
                    synchronized (waiterObject) {
                        waiterObject.notify();
                    }
        });

        synchronized (waiterObject) {
            try {
                waiterObject.wait(1000);

            } catch (Throwable th) {
            }
        }

        return result.value;
    }

    /**
     * Combines the session flags into one decision. The session-error checks can only turn the
     * result to false, while the ten-second rule at the end can only turn it to true.
     */
    public boolean isReadyToShow(boolean handleSessionErrorUIChecks) {
        boolean sessionReady = TrillianAPI.GetInstance().IsSessionReady();

        // With the checks on, a pending session UI that isn't ready makes the session count as not
        // ready. In the launch pad state, a missing or non-resumed launch pad does the same.
        if (handleSessionErrorUIChecks) {
            if (TrillianApplication.getInstance().hasPendingSessionUI()) {
                if (!TrillianApplication.getInstance().isSessionUIReady()) {
                    sessionReady = false;
                }

                if (uiState == stateLaunchPad) {
                    LaunchPadScreen lps = getLaunchPadScreen();
                    if (lps == null  ||  !lps.isResumed()) {
                        sessionReady = false;
                    }
                }
            }
        }

        boolean result = false;
        // While the application is starting up the result is false, though the ten-second rule
        // below can still override it.
        if (TrillianApplication.getInstance().isStartingUp()) {
            result = false;

        } else if (TrillianAPI.GetInstance().IsAstraLoggedIn()  &&  sessionReady  &&
            TrillianAPI.GetInstance().GetSession2FARequest() == null  &&
                TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure() == null) {
            result = true;
        }
        else if (TrillianAPI.GetInstance().GetSession2FARequest() == null  &&
                TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure() == null) {
            // No 2FA request or session failure, but not fully ready. A busy communicator gives
            // false; a pending login with a non-empty name, or a reconnect, gives true. Logged in
            // with the session not ready gives false, and any other case gives true.
            if (TrillianAPI.GetInstance().GetNetworkCommunicator().isBusy()) {
                result = false;
            } else if ((TrillianAPI.GetInstance().GetNetworkCommunicator().isLoginPending()
                        &&  StringUtils.isNotEmpty(
                    TrillianAPI.GetInstance().GetNetworkCommunicator().getLoginName()))  ||
                (TrillianAPI.GetInstance().GetNetworkCommunicator().isReconnecting())) {
                result = true;

            } else if (TrillianAPI.GetInstance().IsAstraLoggedIn()  &&  !sessionReady) {
                result = false;

            } else {
                if (TrillianAPI.GetInstance().GetNetworkCommunicator().isBusy()) {
                    result = true;

                } else {
                    result = true;
                }
            }
        } else {
            // A pending 2FA request or a session failure makes the result true.
            result = true;
        }

        if (handleSessionErrorUIChecks) {
            // With the checks on, the welcome state without the hidden backdrop needs a resumed
            // WelcomeScreen, and the start state always yields false.
            if (uiState == stateWelcome  &&  !welcomeShown) {
                WelcomeScreen ws = getWelcomeScreen();
                if (ws == null  ||  !ws.isResumed()) {
                    result = false;
                }
            }

            if (uiState == stateStart) {
                result = false;
            }
        }

        // Stop waiting once 10 seconds have passed since the application start time.
        if (!result  &&  (System.currentTimeMillis() - TrillianApplication.getInstance().getStartTime()) >= 10000) {
            // For example, with the start time at t, a check at t + 9,999 ms keeps false and one
            // at t + 10,000 ms turns it true. This happens whatever the other checks said.
            result = true;
        }

        return result;
    }


    /**
     * The launch pad gets the first chance to consume Back; when it returns false, or any error
     * occurs, the default handling runs.
     */
    @Override
    public void onBackPressed() {
        try {
            Fragment f = (Fragment) getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
            if (f instanceof LaunchPadScreen) {
                LaunchPadScreen lps = (LaunchPadScreen) f;
                if (lps.handleBackPress()) {
                    return;
                }
            }
        } catch (Throwable th) {
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When launched by ActivityQueue while ShareActivity is the current class and the queue
        // isn't finishing, the extra is cleared and the activity finishes. finish() does not
        // return early, so the layout below is still set up.
        if (getIntent().getBooleanExtra("RAN_BY_ACTIVITY_QUEUE", false)  &&
            ActivityQueue.getInstance().getCurrentClass() != null  &&
            ActivityQueue.getInstance().getCurrentClass().equals(ShareActivity.class)  &&
            !ActivityQueue.getInstance().isFinishing()) {
            getIntent().putExtra("RAN_BY_ACTIVITY_QUEUE", false);
            LogFile.GetInstance().Write("InitialAppLoadingScreen: finish() reason: if (/*TrillianAPI.GetInstance().IsAstraLoggedIn()  &&*/"+
                "                getIntent().getBooleanExtra(ActivityQueue.RAN_BY_ACTIVITY_QUEUE, false)  &&"+
                "                ActivityQueue.GetInstance().GetCurrentAcitivityClass() != null  &&"+
                "                ActivityQueue.GetInstance().GetCurrentAcitivityClass().equals(ShareWithScreen.class)  &&"+
                "                !ActivityQueue.GetInstance().GetLastActivityIsFinishingState()) "+this);
            finish();
        }

        // Launched from the recent tasks list.
        try {
            // Launched from the recent tasks list, the intent is handed to MessageWindowsActivity
            // to reopen its window; errors are ignored.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                MessageWindowsActivity.openFromIntent(getIntent());
            }
        } catch (Throwable th) {
        }

        setContentView(LayoutIds.initial_loading_screen);

        ActivityBaseStuff.setupToolbar(this);

        // Theme values are captured at creation so that onResume can detect a later theme change
        // and restart.
        themeIsBlack = ThemeResources2.getInstance().isDarkTheme();
        themeAccentColor = ThemeResources2.getInstance().getAccentColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // When the account's screen-capture setting exists and equals 0, FLAG_SECURE keeps the
            // window out of screenshots and recordings. Any failure, such as no current account,
            // is ignored.
            if (TrillianAPI.GetInstance().GetCurrentAstraAccount().hasSetting("trillian.media.source.screencapture.mobile")  &&
                    TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.media.source.screencapture.mobile")
                            == 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Throwable th) {
        }

        // Keep the current message window intent when a plain launcher intent arrives.
        if (Intent.ACTION_MAIN.equals(intent.getAction())  &&
            !MessageWindowsActivity.isMessageWindowIntent(intent)  &&
                MessageWindowsActivity.isMessageWindowIntent(getIntent())) {
            // A plain ACTION_MAIN intent without a window keeps a stored message-window intent, so
            // the pending window isn't lost.
            return;
        }

        // Storing the new intent lets the next updateUI see its message-window, call or deep-link
        // requests.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When the contacts permission is granted, contacts are refreshed and an on-screen
        // WelcomeScreen redraws its avatars; a denial or empty result does nothing.
        if (requestCode == ContactsSync.permissionRequestCode) {
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    ContactsSync.refreshContacts(this, true);
                    if (getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame) instanceof WelcomeScreen) {
                        ((WelcomeScreen)getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame)).refreshAvatars();
                    }
                } catch (Throwable th) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        synchronized (InitialAppLoadingScreen.class) {
            // A pending finish request is consumed here and closes the screen before anything else
            // runs.
            if (finishOnResume) {
                finishOnResume = false;
                finish();
                return;
            }
        }

        TrillianApplication.getInstance().onActivityResumed();

        // When a message window is pending, PasscodeScreen is told to return to
        // MessageWindowsActivity.
        if (MessageWindowsActivity.isMessageWindowIntent(getIntent())) {
            PasscodeScreen.setReturnScreen(MessageWindowsActivity.class);
        }

        // Returning from the registration wizard, or from short login while not logged in, uses
        // pop animations. Returning from short login while logged in uses push animations.
        if (ActivityQueue.getInstance().getCurrentClass() != null) {
            if (ActivityQueue.getInstance().getCurrentClass().equals(RegisterScreenWizardMe.class)  ||
                (ActivityQueue.getInstance().getCurrentClass().equals(ShortLoginScreen.class)  &&
                        !TrillianAPI.GetInstance().IsAstraLoggedIn())) {
                ActivityBaseStuff.registerTransition(InitialAppLoadingScreen.class,
                        new ActivityBaseStuff.ActivityTransition(AnimIds.popEnter, AnimIds.popExit));
            }
        }

        if (ActivityQueue.getInstance().getCurrentClass() != null
                  &&  ActivityQueue.getInstance().getCurrentClass().equals(ShortLoginScreen.class)
                  &&  TrillianAPI.GetInstance().IsAstraLoggedIn()) {
            ActivityBaseStuff.registerTransition(InitialAppLoadingScreen.class,
                    new ActivityBaseStuff.ActivityTransition(AnimIds.pushEnter, AnimIds.pushExit));
        }


        // Restart the activity when the theme changed.
        try {
            // On a theme change the activity finishes and, after 100 ms, relaunches itself as a
            // launcher task with the task cleared. The return skips the rest of the resume.
            if (themeIsBlack != ThemeResources2.getInstance().isDarkTheme()  ||
                themeAccentColor  != ThemeResources2.getInstance().getAccentColor()) {
                LogFile.GetInstance().Write("InitialAppLoadingScreen: finish() reason: if (themeIsBlack_ != ResourcesStuff.GetInstance().IsThemeBlack()  ||  themeAccentColor_ != ResourcesStuff.GetInstance().GetThemeAccentColor()) "+this);
                finish();
                ActivityQueue.getInstance().postDelayed(100, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent nextIntent = new Intent(Intent.ACTION_VIEW);
                            nextIntent.setClass(TrillianApplication.getInstance(), InitialAppLoadingScreen.class);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            nextIntent.setAction(Intent.ACTION_MAIN);
                            nextIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            TrillianApplication.getInstance().startActivity(nextIntent);
                        } catch (Throwable th) {
                        }
                    }
                });
                return;
            }
        } catch (Throwable th) {
        }

        if (findViewById(ResourceIds2.sidePanel) != null) {
            findViewById(ResourceIds2.sidePanel).setVisibility(View.GONE);
            // Hides the side panel and pads the content with a quarter of the larger screen side.
            // For example, 1920 by 1080 gives 480 pixels on each side. updateUI removes this
            // padding when it shows the launch pad.
            int padding = Math.max(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) / 4;
            findViewById(ResourceIds2.contentFrame).setPadding(padding, 0, padding, 0);
        }

        try {
            // A welcome fragment hidden by showWelcomeAndShortLogin is made visible again, then
            // the view tree is refreshed after 250 ms.
            Fragment f = getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
            if (f instanceof WelcomeScreen) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.show(f);
                ft.commit();
                getSupportFragmentManager().executePendingTransactions();

                ActivityQueue.getInstance().postDelayed(250, new Runnable() {
                    @Override
                    public void run() {
                        StringUtils.refreshViewTree(getWindow().getDecorView());
                    }
                });
            }
        } catch (Throwable th) {
        }

        MessageWindowsActivity.isMessageWindowIntent(getIntent());

        // updateUI runs last, after the finish and theme checks have passed and the layout has
        // been set for this resume.
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // A fixed key and value are stored, along with uiState under "lastUIState_". Any
            // exception, including one from the superclass call, is swallowed.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

            outState.putInt("lastUIState_", uiState);

            super.onSaveInstanceState(outState);

        } catch (Throwable th) {
        }
    }
}
