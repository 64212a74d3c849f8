package com.belravo.trillian.android;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

/**
 * The session of the signed-in account on the session server (ConnectionState does the protocol):
 * hands the answers' events to TrillianAPI, keeps the reason the last session failed, and asks the
 * user about a server certificate the system does not trust.
 */
public class NetworkCommunicator extends ConnectionState
{
	private volatile String lastSessionFailure;

	private final SslCertificateHandler certificateHandler = new SslCertificateHandler()
	{
	};

	public static boolean TestConnectionToOctopus()
	{
		return isOctopusAvailable();
	}

	/**
	 * The sign-in may start without the password: the server's protocol is not known yet (the
	 * version request goes first) or it is 12 or later, which asks for the password itself. An
	 * earlier protocol, or a password the server refused, needs it in the form (isSessionLimited).
	 */
	public boolean usesNewProtocol()
	{
		return !isSessionLimited();
	}

	public void resetServerVersion()
	{
		resetProtocolVersion();
	}

	/** Lets the connections send what is queued (the sign-out, or nothing once a login is cancelled). */
	public void refresh()
	{
		setConnectionsPaused(false);
	}

	public boolean isBusy()
	{
		return hasPollRequest();
	}

	public String getLoginName()
	{
		return getUsername();
	}

	public String getLastSessionFailure()
	{
		return lastSessionFailure;
	}

	public void clearSessionFailure()
	{
		lastSessionFailure = null;
	}

	public void releaseWindow(int windowId)
	{
		removeHistoryRequests(windowId);
	}

	public String GetAstraAccountXToken()
	{
		return getToken();
	}

	public String GetAstraAccountXTokenScope()
	{
		return getTokenSecret();
	}

	public long GetAstraAccountXTokenExpiresAt()
	{
		return getLoginTime();
	}

	public String GetAstraAccountPassword()
	{
		return getPassword();
	}

	@Override
	public boolean onCertificate(X509Certificate certificate, ConnectionThread.CertificateInfo info)
	{
		return certificateHandler.acceptCertificate(null, certificate, info);
	}

	@Override
	public boolean onSslSession(SSLSession session, ConnectionThread.CertificateInfo info)
	{
		return certificateHandler.acceptSession(null, session, info);
	}

	@Override
	public void onLogout()
	{
		TrillianAPI.GetInstance().onSessionEnded();
		// Signed out: no session to take up again after a restart
		GlobalPersistentStorage.getInstance().setString(GlobalPersistentStorageOptions.GLOBAL_OPTION_LOGGED_IN_ACCOUNT, null, false);
		ShortLoginScreen.refreshLoginScreen();
		// The loading screen, when in front, leaves the launch pad for the start screen
		InitialAppLoadingScreen.postUpdateUI();
	}

	/** The login request gave up; a session error has already been reported and is not shown twice. */
	@Override
	public void onLoginFailed()
	{
		TrillianAPI.GetInstance().onSessionEnded();
		if (lastSessionFailure == null)
		{
			lastSessionFailure = ThemeResources2.getInstance().getString2(ResourceIds4.connectionError);
			ActivityQueue.showMessage(lastSessionFailure);
		}
		ShortLoginScreen.refreshLoginScreen();
	}

	@Override
	public void updateTurnConfig()
	{
		getTurnConfig().load(getToken(), getTokenSecret());
	}

	@Override
	public void onSessionCleared(String username)
	{
		clearPendingAuthRequests();
		// The session's identities, accounts and connections go with it, and its chat windows (the next
		// session, maybe another user's, numbers its windows anew)
		ConnectionManager.getInstance().clear();
		MessageWindows.getInstance().clearAllWindows(true);
		ShortLoginScreen.refreshLoginScreen();
	}

	@Override
	public void onRequestProgress(String request, int windowId, long position, long length)
	{
	}

	@Override
	public void onRequestRetry(String request, int windowId, int count)
	{
	}

	@Override
	public void onRequestComplete(String request, int windowId, ResponseCommands commands, int sequence)
	{
		TrillianAPI.GetInstance().onSessionEvents(commands);
		// A restored session is taken up again only when its saved queue ends at this sequence
		if (sequence > 0)
			GlobalPersistentStorage.getInstance().getSharedPreferences().edit().putLong("lastParsedOctopusXsequence", sequence).apply();
	}

	@Override
	public void onReconnect()
	{
		ShortLoginScreen.refreshLoginScreen();
	}

	@Override
	public void onReconnecting()
	{
		ShortLoginScreen.refreshLoginScreen();
	}

	/** reason: the server's session_error reason, or the text of an HTTP failure. */
	@Override
	public void onSessionError(String reason, boolean show, ResponseCommands commands, String username, String password)
	{
		String text = reason;
		if (StringUtils.safeEqualsIgnoreCase(reason, "password_invalid"))
			text = ThemeResources2.getInstance().getString2(ResourceIds4.invalidPassword);
		lastSessionFailure = text;
		TrillianAPI.GetInstance().onSessionEnded();
		// An expired password is changed in the login screen's dialog, which then signs in again
		if (StringUtils.safeEqualsIgnoreCase(reason, "password_expired"))
			ShortLoginScreen.setPendingPasswordChange(username, password);
		else if (show)
			ActivityQueue.showMessage(text);
		ShortLoginScreen.refreshLoginScreen();
	}

	@Override
	public void onSessionRetry()
	{
		TrillianAPI.GetInstance().isSessionReady_ = false;
	}

	@Override
	public void onSessionSuspend()
	{
		TrillianAPI.GetInstance().onSessionEnded();
	}

	/** Progress of the work backlog; cancelling an account's pending work clears it. */
	public final network.BacklogState backlog = new network.BacklogState();
}
