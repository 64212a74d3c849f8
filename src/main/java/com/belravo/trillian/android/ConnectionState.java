package com.belravo.trillian.android;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSession;

public abstract class ConnectionState
{
	private Utils.DNSSRVRecord server;		// Server hostname
	private String httpBaseUrl;	// HTTP server path
	private String httpsBaseUrl;// HTTPS server path
	private String ipAddress;

	private int pollInterval;					// Poll interval when polling in battery saving mode
	private int pollIntervalCount;				// Count of polls when polling in battery saving mode
	private long lastPollTime;					// Time of last poll from background

	private ResponseCommands lastResponse;	// Login server response

	private String cryptoSalt;
	private int cryptoIterations;
	private byte[] cryptoSaltBytes;
	private byte[] cryptoHash;

	// Pending PBKDF2 request (held in limited mode)
	private String pendingPbkdfSalt;
	private int pendingPbkdfIterations;
	private byte[] pendingPbkdfBytes;

	private boolean pendingWakeup;

	private ConnectionInfo serverInfo;

	private String transportHost;

	private String username;				// Login name
	private String password;			// Login password
	private PresenceState presence;		// Cached presence state sent to server
	private LoginRequest pendingLogin;	// Login request held until the protocol version is known

	private String identitiesHash;		// Cached identities hash sent to server
	private String contactListHash;		// Cached contact list hash sent to server

	private String session;				// Session ID from login response
	private String nonce;				// Nonce from login response
	private String token;				// Login token
	private String tokenSecret;			// Login token secret

	private long loginTime;
	private long loginTimeExtra;
	private String notificationToken;	// Push notification token

	private int sequence;				// Current sequence number

	private LoginConnectionHandler loginHandler = new LoginConnectionHandler();
	private SendConnectionHandler sendConnectionHandler = new SendConnectionHandler();

	// Sequence validation for server-time sync
	private long lastServerTime = 0L;
	private int serverTimeSync = 0;
	private long serverTimeSyncMillis = 0L;

	private boolean tlsEnabled = true;					// True if TLS is used for sending
	private ConnectionThread pollConnection = new ConnectionThread(sendConnectionHandler);		// HTTP connection thread for receiving
	private ConnectionThread pollConnectionAlt = new ConnectionThread(sendConnectionHandler);	// Alt HTTP connection thread for receiving
	private ConnectionThread sendConnection = new ConnectionThread(loginHandler);		// HTTPS connection thread for sending
	private ConnectionThread sendConnectionAlt = new ConnectionThread(loginHandler);	// Alt HTTPS connection thread for sending

	private boolean loggedIn = false;			// True if logged in
	private boolean sessionEndSent = false;	// Session logout sent
	private boolean logoutSent = false;		// Logout event sent
	private boolean reconnecting = false;		// True if reconnect underway
	private boolean cancelled = false;		// Login cancelled

	private Vector mediaServers = new Vector<>();			// List of media servers with direct access
	private RequestQueue requestQueue = new RequestQueue();	// Request queue

	private Vector recentRequests = new Vector<>();

	private XmlSessionHandler xmlSessionHandler = new XmlSessionHandler();
	private XmlParser xmlParser = new XmlParser();

	private boolean batterySaving = false;
	private boolean retryAllowed = true;		// Allow retrying for LoginFailed
	private boolean hasPendingHost = false;

	private TurnConfig turnConfig = new TurnConfig();

	private int serverProtocolVersion = -1;	// Octopus protocol version
	private boolean passwordInvalid = false;
	private boolean sessionActive = false;
	private final long dayMillis;

	private Mac hmac;

	public ConnectionState()
	{
		dayMillis = 86400000L;
		try
		{
			this.hmac = Mac.getInstance("HmacSHA1");
		}
		catch (NoSuchAlgorithmException e)
		{
		}

		this.updateBaseUrls();
		this.resetSessionState();
	}

	public static boolean isOctopusAvailable()
	{
		Vector<String> headers = new Vector<>();
		return ConnectionThread.checkUrlReachable("http://octopus.service.example/crossdomain.xml", headers)
				&& TrillianAPI.GetInstance().ContainsOctopusHeader(headers);
	}

	private final String signRequest(String request)
	{
		try
		{
			byte[] bytes = request.getBytes("UTF-8");
			hmac.update(bytes);
			byte[] digest = hmac.doFinal();
			return StringUtils.encodeBytes(digest, digest.length);
		}
		catch (Exception e)
		{
			LogFile.GetInstance()
					.Write("NetworkCommunicator.Hash Exception: during hash calculation.  What(): " + e.toString());
			return "";
		}
	}

	private void resetSessionState()
	{
		this.loggedIn = false;
		lastResponse = null;
		this.serverInfo = null;
		this.transportHost = null;
		this.hasPendingHost = false;
		this.serverProtocolVersion = -1;
		this.pendingLogin = null;
		this.passwordInvalid = false;
		this.sessionActive = false;
		this.server = null;
		this.ipAddress = null;
		this.mediaServers.clear();
		this.cryptoHash = null;
		this.cryptoSalt = null;
		this.cryptoIterations = 0;
		this.cryptoSaltBytes = null;
		this.pendingPbkdfSalt = null;
		this.pendingPbkdfIterations = 0;
		this.pendingPbkdfBytes = null;
		this.pendingWakeup = false;
		synchronized (requestQueue)
		{
			this.password = null;
			this.username = null;
			this.nonce = null;
			this.session = null;
			this.token = null;
			this.loginTime = 0L;
			this.loginTimeExtra = 0L;
			this.passwordInvalid = false;
			this.sessionActive = false;
			sendConnection.setExpectedHost(null);
			sendConnectionAlt.setExpectedHost(null);
			lastServerTime = 0L;
			serverTimeSync = 0;
			serverTimeSyncMillis = 0L;
			sequence = -1;
			tlsEnabled = true;
			requestQueue.removeAllElements();
			recentRequests.removeAllElements();
		}
	}

	private String buildRequestString(String s, String s1, int i, boolean flag)
	{
		boolean flag1 = tlsEnabled || flag;
		StringBuilder stringbuilder = new StringBuilder(s);
		if (session != null)
		{
			stringbuilder.append("&xsession=");
			stringbuilder.append(session);
		}
		if (!s.startsWith("c=sessionSuspend"))
		{
			stringbuilder.append("&xsequence=");
			stringbuilder.append(i);
		}
		if (s1 != null)
			stringbuilder.append(s1);
		if (!flag1)
		{
			String s2 = signRequest(stringbuilder.toString());
			stringbuilder.append("&xhmac=");
			stringbuilder.append(s2);
		}
		else
		{
			if (username != null)
			{
				stringbuilder.append("&xusername=");
				stringbuilder.append(StringUtils.urlEncode(username));
			}
			if (token != null)
			{
				stringbuilder.append("&xtoken=");
				stringbuilder.append(StringUtils.urlEncode(token));
			}
			if (password != null && serverProtocolVersion < 12)
			{
				stringbuilder.append("&xpassword=");
				stringbuilder.append(StringUtils.urlEncode(password));
			}
		}
		return stringbuilder.toString();
	}

	private void checkSessionError(int i, ResponseCommands responsecommands, String s, Object obj, Vector vector)
			throws StrongSessionErrorException
	{
		synchronized (requestQueue)
		{
			checkSessionErrorLocked(i, responsecommands, s, obj, vector);
		}
	}

	private synchronized void checkSessionErrorLocked(int i, ResponseCommands responsecommands, String s, Object obj, Vector vector)
			throws StrongSessionErrorException
	{
		// Value the reconnecting flag takes when this check ends
		boolean reconnect = false;
		try
		{
			String s1 = username;
			String s2 = password;
			String s3 = token;
			String s4 = this.tokenSecret;
			if (obj instanceof LoginRequest)
			{
				s1 = ((LoginRequest) obj).username;
				s2 = ((LoginRequest) obj).password;
				s3 = ((LoginRequest) obj).loginToken;
				s4 = ((LoginRequest) obj).loginTokenSecret;
			}

			String s5 = null;
			String s6 = null;
			int j = 0;
			try
			{
				j = Integer.parseInt(responsecommands.getParam("n"));
			}
			catch (Throwable throwable)
			{
			}

			for (int l = 0; l < j; ++l)
			{
				String s8 = responsecommands.getParam("e" + String.valueOf(l));
				if (s8 != null && s8.startsWith("session"))
				{
					String s7 = StringUtils.urlDecode(s8);
					if (s7.equals("session_error"))
					{
						s6 = StringUtils.urlDecode(responsecommands.getParam("reason" + String.valueOf(l)));
						s5 = s7;
					}
				}
			}

			if (!StringUtils.safeEquals(s5, "session_error") && i != 503)
			{
				boolean fromOctopus = TrillianAPI.GetInstance().ContainsOctopusHeader(vector);
				if (!fromOctopus)
				{
					try
					{
						fromOctopus = s.startsWith("n=");
					}
					catch (Throwable throwable)
					{
					}
				}

				// A first response without the Octopus header is likely injected by a Wi-Fi hotspot
				if (!fromOctopus && obj instanceof SendRequest && ((SendRequest) obj).retryCount <= 0)
				{
					throw new StrongSessionErrorException("Injected response! Try again it, no callback for wifi hotspot stuff! code: "
							+ i + " serverHeader: " + vector + " data: " + s);
				}

				if (i != 200 && i != 408 || !fromOctopus)
				{
					LogFile.GetInstance().Write("NetworkCommunicator.CheckResponseForSessionError responseCode = " + i);
					onLogout();
					resetSessionState();
					onSessionCleared(s1);
					onSessionError(ThemeResources2.getInstance().getFormattedString(ResourceIds4.connectionErrorCode, new String[]{"c", String.valueOf(i)}), true, responsecommands, s1, s2);
					throw new SessionErrorException();
				}

				if (i == 408)
				{
					throw new StrongSessionErrorException("We get 408 response code from octopus!");
				}

				String timeStamp = StringUtils.urlDecode(responsecommands.getParam("xtimestamp"));
				if (timeStamp != null && obj instanceof SendRequest)
				{
					try
					{
						long value = Long.parseLong(timeStamp);
						int currentSequence = ((SendRequest) obj).sequence;
						if (currentSequence > serverTimeSync)
						{
							serverTimeSync = currentSequence;
							serverTimeSyncMillis = System.currentTimeMillis();
							lastServerTime = value;
						}
					}
					catch (Throwable throwable)
					{
					}
				}
			}
			else
			{
				if (s6 == null)
					s6 = "server_not_started_yet";

				LogFile.GetInstance().Write("NetworkCommunicator.CheckResponseForSessionError reason = " + s6);
				if (StringUtils.safeEquals(s6, "command_not_implemented") && obj instanceof SendRequest
						&& ((SendRequest) obj).request.startsWith("c=versionRequest"))
				{
					setProtocolVersion(2);
					TrillianApplication.getInstance().onProtocolVersion(serverProtocolVersion);
				}
				else
				{
					boolean retryStarted = false;
					if (StringUtils.safeEquals(s6, "sequence_stale") || StringUtils.safeEquals(s6, "session_invalid") || i == 503
							|| StringUtils.safeEquals(s6, "session_abandoned") || StringUtils.safeEquals(s6, "sequence_out_of_range")
							|| StringUtils.safeEquals(s6, "token_invalid") || StringUtils.safeEquals(s6, "token_expired"))
					{
						this.onSessionRetry();
						reconnect = true;

						this.presence = TrillianApplication.getInstance().getPresence();
						this.setRetryAllowed(true);
						this.session = null;
						if (i == 503 || s6.compareTo("token_invalid") == 0 || s6.compareTo("token_expired") == 0 || s6.compareTo("session_abandoned") == 0)
						{
							this.token = null;
							this.tokenSecret = null;
							s3 = null;
							s4 = null;
						}

						final String v1 = s1;
						final String v2 = s2;
						final String v3 = s3;
						final String v4 = s4;
						if (s6.compareTo("sequence_out_of_range") == 0)
						{
							if (!StringUtils.isNullOrEmpty(s1) && (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 || !StringUtils.isNullOrEmpty(s2)))
							{
								BackgroundExecutor.post(() -> sendLoginRequest(v1, v2, v3, v4, false, identitiesHash, contactListHash, presence, false));
								retryStarted = true;
							}
						}
						else if (!StringUtils.isNullOrEmpty(s1) && (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 || !StringUtils.isNullOrEmpty(s2)))
						{
							BackgroundExecutor.post(() -> sendLoginRequest(v1, v2, v3, v4, false, identitiesHash, contactListHash, presence, true));
							retryStarted = true;
						}
					}

					if (!retryStarted)
					{
						boolean hadPendingHost = this.hasPendingHost;
						ShortLoginScreen.refreshLoginScreen();
						this.onLogout();
						this.resetSessionState();
						this.onSessionCleared(s1);
						if (StringUtils.safeEqualsIgnoreCase(s6, "password_invalid") && !hadPendingHost)
						{
							this.passwordInvalid = true;
						}
						this.onSessionError(s6, true, responsecommands, s1, s2);
						throw new SessionErrorException();
					}
				}
			}
		}
		catch (Throwable throwable)
		{
			boolean wasReconnecting = reconnecting;
			reconnecting = reconnect;
			if (!reconnect && wasReconnecting)
			{
				this.onReconnect();
			}
			else if (reconnect && !wasReconnecting)
			{
				this.onReconnecting();
			}
			throw rethrowUnchecked(throwable);
		}

		boolean wasReconnecting = reconnecting;
		reconnecting = reconnect;
		if (!reconnect && wasReconnecting)
		{
			this.onReconnect();
		}
		else if (reconnect && !wasReconnecting)
		{
			this.onReconnecting();
		}
	}

	private void handleLogoutSuspend(SendRequest sendrequest)
	{
		sendrequest.session = session;
		if (sendrequest.requestUrl.startsWith("c=sessionLogout"))
		{
			if (logoutSent)
			{
				String s = username;
				onLogout();
				resetSessionState();
				onSessionCleared(s);
			}
			logoutSent = true;
			return;
		}
		if (sendrequest.requestUrl.startsWith("c=sessionSuspend"))
		{
			if (logoutSent)
			{
				resetSessionState();
				onSessionSuspend();
			}
			logoutSent = true;
		}
	}

	private void checkSequenceState(ResponseCommands responsecommands)
	{
		synchronized (requestQueue)
		{
			String xack = responsecommands.getParam("xack");
			if (xack != null && !sessionEndSent)
			{
				LogFile.GetInstance().Write("NetworkCommunicator.CheckSequenceStateOnResponse xack = " + xack);
				// Resend the following request if it is still waiting
				int seq = Integer.parseInt(xack);
				SendRequest sendrequest = requestQueue.findBySequence(seq + 1);
				if (sendrequest != null && sendrequest.state == 3)
				{
					ConnectionThread connection = pickConnection(sendrequest);
					sendrequest.setState(2);
					sendrequest.linkedRequest = sendrequest;
					connection.sendBackgroundRequest(sendrequest, sendConnectionHandler);
				}

				// Ask the server to resend the acknowledged request's response
				SendRequest acked = requestQueue.findBySequence(seq);
				if (acked != null && acked.state == 3)
				{
					SendRequest sendrequest1 = new SendRequest(buildRequestString("c=sessionResend", "", acked.sequence, false), "c=sessionResend", acked, acked.sequence, false);
					sendrequest1.windowId = acked.windowId;
					sendrequest1.setState(2);
					pickConnection(sendrequest1).sendBackgroundRequest(sendrequest1, sendConnectionHandler);
				}
			}

			String xrack = responsecommands.getParam("xrack");
			if (xrack != null && !sessionEndSent)
			{
				LogFile.GetInstance().Write("NetworkCommunicator.CheckSequenceStateOnResponse xrack = " + xrack);

				// Find request and request resend if found
				int seq = Integer.parseInt(xrack);
				SendRequest sendrequest = requestQueue.findBySequence(seq);
				if (sendrequest != null && sendrequest.state == 3)
				{
					SendRequest sendrequest1 = new SendRequest(buildRequestString("c=sessionResend", "", sendrequest.sequence, false), "c=sessionResend", sendrequest, sendrequest.sequence, false);
					sendrequest1.windowId = sendrequest.windowId;
					sendrequest1.setState(2);
					pickConnection(sendrequest1).sendBackgroundRequest(sendrequest1, sendConnectionHandler);
				}
			}

			String xdisc = responsecommands.getParam("xdisc");
			if (xdisc != null)
			{
				LogFile.GetInstance().Write("NetworkCommunicator.CheckSequenceStateOnResponse xdisc = " + xdisc);
				int seq = Integer.parseInt(xdisc);
				SendRequest sendrequest = requestQueue.findBySequence(seq);
				if (sendrequest != null && sendrequest.state == 3)
				{
					sendrequest.setResponse(null);
				}
			}
		}
	}

	private final void backoffPollInterval()
	{
		if (pollInterval == 180000)
		{
			if (++pollIntervalCount < 5)
			{
				return;
			}
			pollInterval = 600000;
		}
		pollInterval = Math.min(600000, pollInterval + 60000);
	}

	private void resetForPoll(SendRequest sendrequest)
	{
		synchronized (requestQueue)
		{
			sendrequest.setState(3);
			sendrequest.secure = false;
			sendrequest.body.clear();
			sendrequest.request = "c=sessionPoll&xreceipt=1";
			sendrequest.requestUrl = buildRequestString("c=sessionPoll&xreceipt=1", null, sendrequest.sequence, false);
		}
	}

	private void initSession(boolean flag) throws UnsupportedEncodingException, InvalidKeyException
	{
		updateBaseUrls();
		sendConnection.clearQueues();
		sendConnectionAlt.clearQueues();
		pollConnection.clearQueues();
		pollConnectionAlt.clearQueues();
		SecretKeySpec secretkeyspec = new SecretKeySpec(nonce.getBytes("ISO-8859-1"), "HMAC");
		hmac.init(secretkeyspec);
		loggedIn = true;
		serverInfo = null;
		transportHost = null;
		pollConnection.wakeUp();
		pollConnectionAlt.wakeUp();
		sendConnection.wakeUp();
		sendConnectionAlt.wakeUp();
		updateTurnConfig();
		if (FcmStuff.hasToken() && !StringUtils.safeEquals(notificationToken, FcmStuff.getToken()))
		{
			notificationToken = FcmStuff.getToken();
			TrillianAPI.GetInstance().AstraSessionUpdate(-1, notificationToken, null);
		}
		scheduleStateUpdate(false);
		requestQueue.processQueue(true);
		if (flag)
		{
			onRequestComplete("", -1, new ResponseCommands("n=1&e0=session_ready"), -1);
			TrillianApplication.getInstance().onSessionReady();
		}
	}

	private void sendLoginRequest(String s, String s1, String s2, String s3, boolean flag, String s4, String s5, PresenceState presencestate, boolean flag1)
	{
		android.util.Log.d("55555777", "SendLoginRequest " + s + " " + presencestate);

		if (s1 != null && s1.length() <= 0)
		{
			s1 = null;
		}

		if (s2 != null && s2.length() <= 0)
		{
			s2 = null;
		}

		if (s3 != null && s3.length() <= 0)
		{
			s3 = null;
		}

		cancelled = false;
		sessionEndSent = false;
		logoutSent = false;
		presence = presencestate;
		identitiesHash = s4;
		contactListHash = s5;
		sendConnection.wakeUp();
		sendConnectionAlt.wakeUp();
		pollConnectionAlt.pause();
		pollConnection.pause();
		username = s;
		password = s1;
		token = s2;
		tokenSecret = s3;
		if (isSessionLimited() && s1 != null && pendingPbkdfBytes != null)
		{
			password = s1;
			TrillianApplication.getInstance().resumePbkdf2Request(pendingPbkdfSalt, pendingPbkdfIterations, pendingPbkdfBytes);
			pendingPbkdfSalt = null;
			pendingPbkdfIterations = 0;
			pendingPbkdfBytes = null;
		}
		else
		{
			if (isSessionLimited() && s1 != null && pendingWakeup)
			{
				password = s1;
				TrillianApplication.getInstance().resumePasswordRequest();
				pendingWakeup = false;
			}
			else
			{
				synchronized (requestQueue)
				{
					requestQueue.removeAllElements();
					recentRequests.removeAllElements();
				}

				pollConnectionAlt.clearQueues();
				pollConnection.clearQueues();
				sendConnection.clearQueues();
				sendConnectionAlt.clearQueues();
				if (!flag1)
				{
					loggedIn = false;
					lastResponse = null;
					serverInfo = null;
					transportHost = null;
					notificationToken = null;
				}

				try
				{
					ipAddress = null;
					String dnsServer = GlobalPersistentStorage.getInstance().getString3(s + "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_SERVER");
					String dnsMediaList = GlobalPersistentStorage.getInstance().getString3(s + "GLOBAL_OPTION_LOGGED_IN_ACCOUNT_DNS_SRV_MEDIA_SERVER_LIST");
					if (StringUtils.isNullOrEmpty(dnsServer) && StringUtils.isNullOrEmpty(dnsMediaList))
					{
						String primaryMediaThisExist = StringUtils.getDomainPart(s);
						if (primaryMediaThisExist != null)
						{
							if (isDirectSession())
							{
								server = StringUtils.resolveSrv("_impp-https._tcp." + primaryMediaThisExist);
								if (server != null)
								{
									server.domain = primaryMediaThisExist;
								}
							}

							if (!isDirectSession())
							{
								Utils.DNSSRVRecord primaryMediaServer = null;
								if (server != null)
								{
									primaryMediaServer = StringUtils.resolveSrv("_impp-media._tcp." + primaryMediaThisExist);
								}

								if (primaryMediaServer != null)
								{
									primaryMediaServer.isOurMediaServer = true;
									primaryMediaServer.directAccess = true;
									primaryMediaServer.domain = primaryMediaThisExist;
									mediaServers.add(primaryMediaServer);
								}
								else
								{
									final Utils.DNSSRVRecord p1 = new Utils.DNSSRVRecord("media.service.example");
									p1.isOurMediaServer = true;
									p1.directAccess = true;
									p1.domain = primaryMediaThisExist;
									mediaServers.add(p1);
									final Utils.DNSSRVRecord p2 = new Utils.DNSSRVRecord("media.example");
									p2.isOurMediaServer = true;
									p2.directAccess = true;
									p2.domain = primaryMediaThisExist;
									mediaServers.add(p2);
								}
							}
						}
						else
						{
							final Utils.DNSSRVRecord p1 = new Utils.DNSSRVRecord("media.service.example");
							p1.isOurMediaServer = true;
							p1.directAccess = true;
							p1.domain = "service.example";
							mediaServers.add(p1);
							final Utils.DNSSRVRecord p2 = new Utils.DNSSRVRecord("media.example");
							p2.isOurMediaServer = true;
							p2.directAccess = true;
							p2.domain = "service.example";
							mediaServers.add(p2);
						}

						if (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE") != null && GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE").length() > 0)
						{
							server = null;
							mediaServers.clear();
							server = new Utils.DNSSRVRecord(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));
							Utils.DNSSRVRecord urlinfo1 = new Utils.DNSSRVRecord(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));
							urlinfo1.isOurMediaServer = true;
							urlinfo1.directAccess = true;
							urlinfo1.domain = primaryMediaThisExist == null ? "service.example" : primaryMediaThisExist;
							mediaServers.add(urlinfo1);
						}
					}
					else
					{
						mediaServers.clear();

						if (!StringUtils.isNullOrEmpty(dnsServer))
						{
							server = new Utils.DNSSRVRecord();
							server.deserialize(dnsServer);
						}
						if (!StringUtils.isNullOrEmpty(dnsMediaList))
						{
							String aDnsMediaServerList[] = TextUtils.split(dnsMediaList, ";");
							for (int i = 0; i < aDnsMediaServerList.length; ++i)
							{
								if (aDnsMediaServerList[i] != null && aDnsMediaServerList[i].length() > 0)
								{
									Utils.DNSSRVRecord dnsMediaServer = new Utils.DNSSRVRecord();
									dnsMediaServer.deserialize(aDnsMediaServerList[i]);
									mediaServers.add(dnsMediaServer);
								}
							}
						}
					}
				}
				catch (Throwable loginInfoNoDataException)
				{
				}

				final String loginRequest = "c=sessionLogin&client=Trillian&version=" + StringUtils.urlEncode(ThemeResources2.getInstance().getAppVersion()) + "&platform=Android&protocol=2&lang=" + StringUtils.urlEncode(Locale.getDefault().getLanguage()) + "&device=" + StringUtils.urlEncode(StringUtils.getDeviceName()) + "&mobileindicator=" + (presencestate.mobileIndicator ? "on" : "off") + "&model=" + StringUtils.urlEncode(StringUtils.getDeviceModel()) + "&xusername=" + StringUtils.urlEncode(s);

				String loginRequestString = loginRequest;
				if (s1 != null && serverProtocolVersion < 12)
				{
					loginRequestString = loginRequestString + "&xpassword=" + StringUtils.urlEncode(s1);
				}

				if (token != null)
				{
					loginRequestString = loginRequestString + "&xtoken=" + StringUtils.urlEncode(token);
				}

				if (presencestate.invisible)
				{
					loginRequestString = loginRequestString + "&status=invisible";
				}

				if (s4 != null)
				{
					loginRequestString = loginRequestString + "&identitieshash=" + StringUtils.urlEncode(s4);
				}

				if (s5 != null)
				{
					loginRequestString = loginRequestString + "&contactlisthash=" + StringUtils.urlEncode(s5);
				}

				if (presencestate.away && presencestate.awayMessage != null && presencestate.awayMessage.length() > 0)
				{
					loginRequestString = loginRequestString + "&awaymsg=" + StringUtils.urlEncode(presencestate.awayMessage);
				}
				else
				{
					loginRequestString = loginRequestString + "&awaymsg=";
				}

				loginRequestString = loginRequestString + "&expire=" + Math.min(Math.max(presencestate.expireMinutes, 0), 4320);
				notificationToken = null;
				if (FcmStuff.hasToken())
				{
					loginRequestString = loginRequestString + "&ns=gcm";
					notificationToken = FcmStuff.getToken();
					loginRequestString = loginRequestString + "&nsdata=" + StringUtils.urlEncode(notificationToken);
				}
				else if (FcmStuff.isEnabled())
				{
					loginRequestString = loginRequestString + "&ns=gcm";
				}

				loginRequestString = loginRequestString + "&uuid=" + StringUtils.urlEncode(TrillianApplication.getInstance().getDeviceUuid());
				sendConnection.setExpectedHost(StringUtils.getDomainPart(s));
				sendConnectionAlt.setExpectedHost(StringUtils.getDomainPart(s));
				String currentLoginRequest = "https://octopus.service.example/trillian";
				if (server != null)
				{
					currentLoginRequest = "https://" + server + "/trillian";
				}

				if (isDirectSession())
				{
					// Ask for the protocol version first; the login itself is sent afterwards
					pendingLogin = new LoginRequest(s, s1, "", -1);
					pendingLogin.username = s;
					pendingLogin.password = s1;
					pendingLogin.loginToken = s2;
					pendingLogin.loginTokenSecret = s3;
					pendingLogin.hasCredentials = false;
					pendingLogin.identitiesHash = s4;
					pendingLogin.contactListHash = s5;
					pendingLogin.presence = presencestate;
					pendingLogin.retry = flag1;
					String versionRequest = "c=versionRequest&xusername=" + StringUtils.urlEncode(s);
					if (LogFile.GetInstance().IsInLoggedMode())
					{
						LogFile.GetInstance().Write("NetworkCommunicator.SendLoginRequest(): " + versionRequest);
					}

					sendConnection.sendRequestWithType(new LoginRequest(s, s1, versionRequest, 0), loginHandler, currentLoginRequest, "POST");
				}
				else
				{
					if (LogFile.GetInstance().IsInLoggedMode())
					{
						LogFile.GetInstance().Write("NetworkCommunicator.SendLoginRequest(): " + loginRequestString);
					}

					if (s1 != null)
					{
						sessionActive = true;
					}

					sendConnection.sendRequestWithType(new LoginRequest(s, s1, loginRequestString, 0), loginHandler, currentLoginRequest, "POST");
				}
			}
		}
	}

	// Picks the less busy of a connection pair; the alternate one is used while the first
	// is sending and the alternate holds an answered request
	private final ConnectionThread pickConnection(SendRequest sendrequest)
	{
		int i = -1;
		int k = 0;
		int j = 1;
		if (!sendrequest.secure && !tlsEnabled)
		{
			SendRequest sendrequest1 = (SendRequest) pollConnection.getBody();
			int l = sendrequest1 != null ? sendrequest1.sequence : -1;
			SendRequest sendrequest2 = (SendRequest) pollConnectionAlt.getBody();
			if (sendrequest2 != null)
			{
				i = sendrequest2.sequence;
			}
			if (sendrequest1 == null || sendrequest2 == null || sendrequest1.state != 2 || sendrequest2.state != 4)
			{
				if ((sendrequest1 == null || sendrequest2 == null || sendrequest2.state != 2 || sendrequest1.state != 4)
						&& pollConnection.getPendingCount() >= pollConnectionAlt.getPendingCount())
				{
					if (pollConnection.getPendingCount() <= pollConnectionAlt.getPendingCount())
					{
						j = i;
						k = l;
					}
					else
					{
						j = 0;
						k = 1;
					}
				}
			}
			else
			{
				j = 0;
				k = 1;
			}
			if (k < j)
			{
				return pollConnection;
			}
			return pollConnectionAlt;
		}

		SendRequest sendrequest1 = (SendRequest) sendConnection.getBody();
		int l = sendrequest1 != null ? sendrequest1.sequence : -1;
		SendRequest sendrequest2 = (SendRequest) sendConnectionAlt.getBody();
		if (sendrequest2 != null)
		{
			i = sendrequest2.sequence;
		}
		if (sendrequest1 == null || sendrequest2 == null || sendrequest1.state != 2 || sendrequest2.state != 4)
		{
			if ((sendrequest1 == null || sendrequest2 == null || sendrequest2.state != 2 || sendrequest1.state != 4)
					&& sendConnection.getPendingCount() >= sendConnectionAlt.getPendingCount())
			{
				if (sendConnection.getPendingCount() <= sendConnectionAlt.getPendingCount())
				{
					j = i;
					k = l;
				}
				else
				{
					j = 0;
					k = 1;
				}
			}
		}
		else
		{
			j = 0;
			k = 1;
		}
		if (k < j)
		{
			return sendConnection;
		}
		return sendConnectionAlt;
	}

	private void updateBaseUrls()
	{
		if (httpBaseUrl != null && httpsBaseUrl != null)
		{
			pollConnection.setBaseUrl(httpBaseUrl);
			pollConnectionAlt.setBaseUrl(httpBaseUrl);
			sendConnection.setBaseUrl(httpsBaseUrl);
			sendConnectionAlt.setBaseUrl(httpsBaseUrl);
		}
		else if (server != null)
		{
			pollConnection.setBaseUrl("http://" + server + "/trillian");
			pollConnectionAlt.setBaseUrl("http://" + server + "/trillian");
			sendConnection.setBaseUrl("https://" + server + "/trillian");
			sendConnectionAlt.setBaseUrl("https://" + server + "/trillian");
		}
		else
		{
			pollConnection.setBaseUrl("http://octopus.service.example/trillian");
			pollConnectionAlt.setBaseUrl("http://octopus.service.example/trillian");
			sendConnection.setBaseUrl("https://octopus.service.example/trillian");
			sendConnectionAlt.setBaseUrl("https://octopus.service.example/trillian");
		}
	}

	private final int priorityFor(String s, int i)
	{
		if (s == null)
			return i;

		if (i == 500)
			return 500;

		if (i == 1)
			return 1;

		int j = 200;
		if (TrillianAPI.GetInstance().IsMessageHistoryRequest(s))
			j--;

		if (s.startsWith("c=avatarGet&"))
			j = 198;

		return j;
	}

	public final Utils.DNSSRVRecord getServer()
	{
		return server;
	}

	public final void setTransportHost(String host)
	{
		if (session != null)
		{
			this.transportHost = host;
			if (host != null)
			{
				hasPendingHost = true;
			}
		}
	}

	public final int getProtocolVersion()
	{
		try
		{
			if (this.lastResponse != null)
			{
				String protoStr = this.lastResponse.getParam("protocol0");
				return protoStr != null ? Integer.parseInt(protoStr) : 2;
			}

			if (this.serverProtocolVersion > 0)
			{
				return this.serverProtocolVersion;
			}
		}
		catch (Throwable throwable)
		{
		}

		return 2;
	}

	public final void setConnectionsPaused(boolean paused)
	{
		if (paused)
		{
			sendConnection.pause();
			sendConnectionAlt.pause();
			pollConnectionAlt.pause();
			pollConnection.pause();
			return;
		}
		sendConnection.wakeUp();
		sendConnectionAlt.wakeUp();
		pollConnectionAlt.wakeUp();
		pollConnection.wakeUp();
	}

	public final ConnectionInfo getServerInfo()
	{
		return serverInfo;
	}

	public final void setRetryAllowed(boolean allowed)
	{
		retryAllowed = allowed;
	}

	public final String getResponseParam(String param)
	{
		if (param == null)
			return null;
		try
		{
			return lastResponse.getParam(param + "0");
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	public final void updateToken(String newToken, long expiry, String domain, String scope)
	{
		if ((StringUtils.isNullOrEmpty(domain) || StringUtils.safeEqualsIgnoreCase(domain, TrillianAPI.GetInstance().GetDomainOfAccount()))
				&& (StringUtils.isNullOrEmpty(scope) || StringUtils.safeEqualsIgnoreCase(scope, "* trillian:///*")))
		{
			token = newToken;
			tokenSecret = scope;
			loginTime = expiry;
			loginTimeExtra = 0L;
			AstraAccountsStorage.getInstance().getCurrentAccount().setToken(newToken);
			AstraAccountsStorage.getInstance().getCurrentAccount().setTokenSecret(scope);
		}
		if (!StringUtils.isNullOrEmpty(domain))
		{
			for (Utils.DNSSRVRecord mediaServer : TrillianAPI.GetInstance().GetMediaServerList())
			{
				if (!StringUtils.safeEqualsIgnoreCase(mediaServer.host, domain) && !StringUtils.safeEqualsIgnoreCase(mediaServer.domain, domain)
						&& (!StringUtils.safeEqualsIgnoreCase(domain, "service.example") || !StringUtils.safeEqualsIgnoreCase(mediaServer.host, "media.example"))
						|| !StringUtils.isNullOrEmpty(scope) && !StringUtils.safeEqualsIgnoreCase(scope, "* media:///*"))
				{
					continue;
				}
				mediaServer.authToken = newToken;
				mediaServer.authTokenTimestampValidTill = expiry > 0L ? expiry : Long.MAX_VALUE;
				mediaServer.failed = false;
				TrillianAPI.GetInstance().GetMediaServerDownloader().FlushAllPendingPendingMediaObjectRequestsForMediaServer(mediaServer);
			}
		}
		AstraAccountsStorage.getInstance().save();
	}

	public final String getTransportHost()
	{
		return transportHost;
	}

	public final void stopConnections()
	{
		sendConnection.terminate();
		sendConnectionAlt.terminate();
		pollConnectionAlt.terminate();
		pollConnection.terminate();
	}

	public boolean initializeWithData(String data, String identities, String contactList, PresenceState presenceState, boolean validateOnly)
	{
		synchronized (requestQueue)
		{
			boolean needsLogin;
			parse:
			{
				try
				{
					resetSessionState();
					if (data == null || data.length() <= 2 || data.charAt(0) != '\u0005')
					{
						break parse;
					}
					char version = data.charAt(1);
					int[] position = {2};
					boolean hasSession = StringUtils.readBoolean(data, position);
					boolean upToDate = StringUtils.readBoolean(data, position);
					needsLogin = !upToDate;
					if (hasSession)
					{
						username = StringUtils.readString(data, position);
						password = StringUtils.readString(data, position);
						String name = username;
						if (name != null)
						{
							username = name.toLowerCase(Locale.ENGLISH);
						}
						(presence = TrillianApplication.getInstance().getPresence()).invisible = StringUtils.readBoolean(data, position);
						presence.expireMinutes = StringUtils.readInt(data, position);
						presence.away = StringUtils.readBoolean(data, position);
						presence.awayMessage = StringUtils.readString(data, position);
						presence.mobileIndicator = StringUtils.readBoolean(data, position);
						identitiesHash = StringUtils.readString(data, position);
						contactListHash = StringUtils.readString(data, position);
						lastServerTime = StringUtils.readLong(data, position);
						serverTimeSync = StringUtils.readInt(data, position);
						serverTimeSyncMillis = StringUtils.readLong(data, position);
						session = StringUtils.readString(data, position);
						nonce = StringUtils.readString(data, position);
						notificationToken = StringUtils.readString(data, position);
						sequence = StringUtils.readInt(data, position);
						tlsEnabled = StringUtils.readBoolean(data, position);
						if (session != null && sequence > 0)
						{
							TrillianAPI.GetInstance().isSessionReady_ = true;
						}
						loggedIn = StringUtils.readBoolean(data, position);
						sessionEndSent = StringUtils.readBoolean(data, position);
						logoutSent = StringUtils.readBoolean(data, position);
						reconnecting = StringUtils.readBoolean(data, position);
						cancelled = StringUtils.readBoolean(data, position);
						if (StringUtils.readBoolean(data, position))
						{
							String value = StringUtils.readString(data, position);
							(server = new Utils.DNSSRVRecord()).deserialize(value);
							if (server.domain == null)
							{
								needsLogin = true;
							}
						}
						int count = StringUtils.readInt(data, position);
						for (int i = 0; i < count; i++)
						{
							String value = StringUtils.readString(data, position);
							Utils.DNSSRVRecord mediaServer = new Utils.DNSSRVRecord();
							mediaServer.deserialize(value);
							mediaServers.add(mediaServer);
							if (mediaServer.domain == null)
							{
								needsLogin = true;
							}
						}
						if (version >= '\b')
						{
							turnConfig.turnTimestamp = StringUtils.readLong(data, position);
							turnConfig.turnLastUpdate = StringUtils.readLong(data, position);
							turnConfig.turnValid = StringUtils.readBoolean(data, position);
							turnConfig.turnKey = StringUtils.readString(data, position);
							turnConfig.turnSecret = StringUtils.readString(data, position);
							turnConfig.turn = StringUtils.readString(data, position);
							turnConfig.turnHostname = StringUtils.readString(data, position);
							turnConfig.turnAuthToken = StringUtils.readString(data, position);
							turnConfig.turnAuthHostname = StringUtils.readString(data, position);
						}
						if (version >= '\t')
						{
							token = StringUtils.readString(data, position);
							loginTime = StringUtils.readLong(data, position);
							loginTimeExtra = StringUtils.readLong(data, position);
							serverProtocolVersion = StringUtils.readInt(data, position);
							hasPendingHost = StringUtils.readBoolean(data, position);
						}
						if (version >= '\f')
						{
							tokenSecret = StringUtils.readString(data, position);
						}
						httpBaseUrl = StringUtils.readString(data, position);
						httpsBaseUrl = StringUtils.readString(data, position);
						ipAddress = StringUtils.readString(data, position);
						batterySaving = StringUtils.readBoolean(data, position);
						pollInterval = StringUtils.readInt(data, position);
						pollIntervalCount = StringUtils.readInt(data, position);
						lastPollTime = StringUtils.readLong(data, position);
						retryAllowed = StringUtils.readBoolean(data, position);
						String response = StringUtils.readString(data, position);
						lastResponse = new ResponseCommands(response);
						if (StringUtils.readBoolean(data, position))
						{
							(serverInfo = new ConnectionInfo(0, null, null)).sequenceId = StringUtils.readInt(data, position);
							serverInfo.host = StringUtils.readString(data, position);
							serverInfo.path = StringUtils.readString(data, position);
							serverInfo.resumed = StringUtils.readBoolean(data, position);
						}
						position[0] = requestQueue.deserialize(data, position[0], version);
						int recentCount = StringUtils.readInt(data, position);
						for (int i = 0; i < recentCount; i++)
						{
							SendRequest sendrequest = new SendRequest(null, false, 0, 0);
							position[0] = sendrequest.deserialize(data, position[0], version);
							recentRequests.add(sendrequest);
						}
					}
					if (username == null || session == null || nonce == null || sequence <= 0)
					{
						break parse;
					}
					requestQueue.rebuildRequestUrls();
					try
					{
						// The saved queue must match the last sequence parsed from the server
						SharedPreferences preferences = GlobalPersistentStorage.getInstance().getSharedPreferences();
						int lastSequence = TrillianAPI.GetInstance().GetNextInOrderXSequence() - 1;
						requestQueue.updateSequenceBounds();
						if (requestQueue.leftPendingSequence > 0)
						{
							lastSequence = requestQueue.leftPendingSequence;
						}
						long parsedSequence = preferences.getLong("lastParsedOctopusXsequence", -1L);
						long expected = lastSequence;
						if (1L + parsedSequence != expected && parsedSequence != expected)
						{
							needsLogin = true;
						}
					}
					catch (Throwable throwable)
					{
					}
					if (version < '\u000e')
					{
						needsLogin = true;
					}
					if (!validateOnly)
					{
						if (needsLogin)
						{
							TrillianAPI.GetInstance().isSessionReady_ = false;
						}
						if (needsLogin)
						{
							sendLoginRequest(username, password, token, tokenSecret, false, identities, contactList, presenceState, true);
						}
						else
						{
							initSession(true);
						}
						scheduleStateUpdate(false);
						if (!upToDate && !needsLogin)
						{
							BackgroundExecutor.post(() -> TrillianAPI.GetInstance().onSessionRestored(true));
						}
						return true;
					}
					resetSessionState();
				}
				catch (Throwable throwable)
				{
					try
					{
						LogFile.GetInstance()
								.Write("NetworkCommunicator.InitializeWithDataXML Exception: during parsing.  What(): "
										+ throwable.toString());
					}
					finally
					{
						resetSessionState();
					}
					return false;
				}
				resetSessionState();
				return needsLogin;
			}
			resetSessionState();
			return false;
		}
	}

	public final boolean isReconnecting()
	{
		return reconnecting;
	}

	public final boolean isLoginPending()
	{
		return this.pendingLogin != null && (this.isSessionActive() || !this.isSessionLimited()) || this.hasPollRequest();
	}

	public final boolean isLoggedIn()
	{
		return this.loggedIn;
	}

	public final boolean isDirectSession()
	{
		return serverProtocolVersion < 0;
	}

	public final boolean isSessionActive()
	{
		return this.sessionActive;
	}

	public final boolean isSessionLimited()
	{
		if (getProtocolVersion() < 12 && serverProtocolVersion > 0)
		{
			return true;
		}
		return passwordInvalid;
	}

	public final boolean hasTransportHost()
	{
		return this.transportHost != null;
	}

	public final boolean isSessionEndSent()
	{
		return sessionEndSent;
	}

	public final boolean hasPollRequest()
	{
		try
		{
			// A login request counts while it is queued or awaits its answer, not while a cancelled one (its queue
			// cleared) stays on the connection for its retry wait, nor while an answered one's answer is handled
			if (this.sendConnection.getPendingCount() > 0 && this.sendConnection.getBody() instanceof LoginRequest)
			{
				return true;
			}
		}
		catch (Throwable throwable)
		{
		}

		return false;
	}

	public final void cancel()
	{
		BackgroundExecutor.post(new Runnable()
		{
			@Override
			public void run()
			{
				cancelled = true;
				sendConnection.clearQueues();
				String s = username;
				onLogout();
				resetSessionState();
				onSessionCleared(s);
			}
		});
	}

	public final void cancelAndStopReconnecting()
	{
		cancel();
		reconnecting = false;
	}

	public final void resumePendingLogin()
	{
		if (this.pendingLogin != null)
		{
			if (!isSessionLimited() || this.pendingLogin.password != null && this.pendingLogin.password.length() > 0)
			{
				LoginRequest pending = this.pendingLogin;
				sendLoginRequest(pending.username, pending.password, pending.loginToken, pending.loginTokenSecret, pending.hasCredentials, pending.identitiesHash, pending.contactListHash, pending.presence, pending.retry);
			}
			this.pendingLogin = null;
			ShortLoginScreen.refreshLoginScreen();
		}
	}

	public final void cancelRequest(ResponseFilter filter, int windowId)
	{
		SendRequest sendrequest = (SendRequest) pollConnection.getBody();
		if (sendrequest != null && (filter == null || filter.accepts(sendrequest.requestUrl)) && sendrequest.windowId == windowId)
		{
			pollConnection.cancelRequest(sendrequest);
			return;
		}
		SendRequest sendrequest1 = (SendRequest) pollConnectionAlt.getBody();
		if (sendrequest1 != null && (filter == null || filter.accepts(sendrequest1.requestUrl)) && sendrequest1.windowId == windowId)
		{
			pollConnectionAlt.cancelRequest(sendrequest1);
			return;
		}
		SendRequest sendrequest2 = (SendRequest) sendConnection.getBody();
		if (sendrequest2 != null && (filter == null || filter.accepts(sendrequest2.requestUrl)) && sendrequest2.windowId == windowId)
		{
			sendConnection.cancelRequest(sendrequest2);
			return;
		}
		SendRequest sendrequest3 = (SendRequest) sendConnectionAlt.getBody();
		if (sendrequest3 != null && (filter == null || filter.accepts(sendrequest3.requestUrl)) && sendrequest3.windowId == windowId)
		{
			sendConnectionAlt.cancelRequest(sendrequest3);
		}
	}

	public final String getSessionData()
	{
		StringBuilder builder = new StringBuilder();
		synchronized (requestQueue)
		{
			builder.append('\u0005');
			builder.append('\u000e');
			boolean hasSession = isLoggedIn() && TrillianAPI.GetInstance().IsSessionReady();
			boolean hasServerInfo = false;
			if (AstraAccountsStorage.getInstance().getCurrentAccount() != null && AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.history.local"))
			{
				AstraAccountsStorage.getInstance().getCurrentAccount().removeSetting("trillian.history.local");
			}
			StringUtils.writeBoolean(builder, hasSession);
			StringUtils.writeBoolean(builder, true);
			if (hasSession)
			{
				StringUtils.writeString(builder, username);
				StringUtils.writeString(builder, password);
				StringUtils.writeBoolean(builder, presence.invisible);
				StringUtils.writeInt(builder, presence.expireMinutes);
				StringUtils.writeBoolean(builder, presence.away);
				StringUtils.writeString(builder, presence.awayMessage);
				StringUtils.writeBoolean(builder, presence.mobileIndicator);
				StringUtils.writeString(builder, identitiesHash);
				StringUtils.writeString(builder, contactListHash);
				StringUtils.writeLong(builder, lastServerTime);
				StringUtils.writeInt(builder, serverTimeSync);
				StringUtils.writeLong(builder, serverTimeSyncMillis);
				StringUtils.writeString(builder, session);
				StringUtils.writeString(builder, nonce);
				StringUtils.writeString(builder, notificationToken);
				StringUtils.writeInt(builder, sequence);
				StringUtils.writeBoolean(builder, tlsEnabled);
				StringUtils.writeBoolean(builder, loggedIn);
				StringUtils.writeBoolean(builder, sessionEndSent);
				StringUtils.writeBoolean(builder, logoutSent);
				StringUtils.writeBoolean(builder, reconnecting);
				StringUtils.writeBoolean(builder, cancelled);
				StringUtils.writeBoolean(builder, server != null);
				Utils.DNSSRVRecord currentServer = server;
				if (currentServer != null)
				{
					StringUtils.writeString(builder, currentServer.serialize());
				}
				StringUtils.writeInt(builder, mediaServers.size());
				for (Utils.DNSSRVRecord mediaServer : (Vector<Utils.DNSSRVRecord>) mediaServers)
				{
					StringUtils.writeString(builder, mediaServer.serialize());
				}
				StringUtils.writeLong(builder, turnConfig.turnTimestamp);
				StringUtils.writeLong(builder, turnConfig.turnLastUpdate);
				StringUtils.writeBoolean(builder, turnConfig.turnValid);
				StringUtils.writeString(builder, turnConfig.turnKey);
				StringUtils.writeString(builder, turnConfig.turnSecret);
				StringUtils.writeString(builder, turnConfig.turn);
				StringUtils.writeString(builder, turnConfig.turnHostname);
				StringUtils.writeString(builder, turnConfig.turnAuthToken);
				StringUtils.writeString(builder, turnConfig.turnAuthHostname);
				StringUtils.writeString(builder, token);
				StringUtils.writeLong(builder, loginTime);
				StringUtils.writeLong(builder, loginTimeExtra);
				StringUtils.writeInt(builder, serverProtocolVersion);
				StringUtils.writeBoolean(builder, hasPendingHost);
				StringUtils.writeString(builder, tokenSecret);
				StringUtils.writeString(builder, httpBaseUrl);
				StringUtils.writeString(builder, httpsBaseUrl);
				StringUtils.writeString(builder, ipAddress);
				StringUtils.writeBoolean(builder, batterySaving);
				StringUtils.writeInt(builder, pollInterval);
				StringUtils.writeInt(builder, pollIntervalCount);
				StringUtils.writeLong(builder, lastPollTime);
				StringUtils.writeBoolean(builder, retryAllowed);
				StringUtils.writeString(builder, lastResponse.toString());
				if (serverInfo != null)
				{
					hasServerInfo = true;
				}
				StringUtils.writeBoolean(builder, hasServerInfo);
				if (hasServerInfo)
				{
					StringUtils.writeInt(builder, serverInfo.sequenceId);
					StringUtils.writeString(builder, serverInfo.host);
					StringUtils.writeString(builder, serverInfo.path);
					StringUtils.writeBoolean(builder, serverInfo.resumed);
				}
				requestQueue.serialize(builder, true);
				StringUtils.writeInt(builder, recentRequests.size());
				for (SendRequest sendrequest : (Vector<SendRequest>) recentRequests)
				{
					sendrequest.serialize(builder, true);
				}
			}
		}
		return builder.toString();
	}

	public final void processCryptoPbkdf2Request(String salt, int iterations, byte[] saltBytes)
	{
		if (session != null)
		{
			passwordInvalid = true;
			hasPendingHost = false;
			if (password == null)
			{
				pendingPbkdfSalt = salt;
				pendingPbkdfIterations = iterations;
				pendingPbkdfBytes = saltBytes;
				return;
			}
			sessionActive = true;
			try
			{
				if (StringUtils.safeEquals(salt, cryptoSalt) && iterations == cryptoIterations && Arrays.equals(saltBytes, cryptoSaltBytes))
				{
					TrillianAPI.GetInstance().SendCryptoPbkdf2Response(cryptoHash, iterations, saltBytes);
					return;
				}
				LogFile.GetInstance().Write("GeneratePBKDF2WithHmacSHA256 Start");
				byte[] hash = StringUtils.pbkdf2HmacSha256(TrillianAPI.GetInstance().GetAstraAccountPassword(), iterations, saltBytes);
				LogFile.GetInstance().Write("GeneratePBKDF2WithHmacSHA256 End");
				if (hash != null)
				{
					TrillianAPI.GetInstance().SendCryptoPbkdf2Response(hash, iterations, saltBytes);
					cryptoHash = hash;
					cryptoSalt = salt;
					cryptoIterations = iterations;
					cryptoSaltBytes = saltBytes;
					return;
				}
				LogFile.GetInstance().Write("NetworkCommunicator.ProcessCryptoPbkdf2Request Exception: hash == null");
				cryptoHash = null;
				cryptoSalt = null;
				cryptoIterations = 0;
				cryptoSaltBytes = null;
				return;
			}
			catch (Throwable throwable)
			{
				LogFile.GetInstance()
						.Write("NetworkCommunicator.ProcessCryptoPbkdf2Request Exception: " + throwable.toString());
				cryptoHash = null;
				cryptoSalt = null;
				cryptoIterations = 0;
				cryptoSaltBytes = null;
				return;
			}
		}
	}

	public final String getUsername()
	{
		return username;
	}

	public final void processSessionPasswordRequest()
	{
		if (session == null)
		{
			return;
		}
		passwordInvalid = true;
		hasPendingHost = false;
		if (password == null)
		{
			pendingWakeup = true;
			return;
		}
		sessionActive = true;
		String accountPassword = TrillianAPI.GetInstance().GetAstraAccountPassword();
		TrillianAPI.GetInstance().SendSessionPasswordResponse(accountPassword);
	}

	public final String getPassword()
	{
		return password;
	}

	public final void removeHistoryRequests(int windowId)
	{
		synchronized (requestQueue)
		{
			for (int i = requestQueue.size() - 1; i >= 0; i--)
			{
				SendRequest sendrequest = (SendRequest) requestQueue.get(i);
				if (sendrequest.sequence < 0 && TrillianAPI.GetInstance().IsMessageHistoryRequestForWindowID(sendrequest.request, windowId))
				{
					requestQueue.remove(i);
				}
			}
		}
	}

	public final String getToken()
	{
		return token;
	}

	public final void clearPendingAuthRequests()
	{
		serverInfo = null;
		transportHost = null;
		pendingPbkdfSalt = null;
		pendingPbkdfIterations = 0;
		pendingPbkdfBytes = null;
		pendingWakeup = false;
	}

	public final long getLoginTime()
	{
		return loginTime;
	}

	public final void resetProtocolVersion()
	{
		if (serverProtocolVersion > 0)
		{
			serverProtocolVersion = -1;
			passwordInvalid = false;
			sessionActive = false;
			String s = username;
			onLogout();
			resetSessionState();
			onSessionCleared(s);
		}
	}

	public final String getTokenSecret()
	{
		return tokenSecret;
	}

	public final void login(String user, String pass, String loginToken, String loginTokenSecret, boolean flag, String identities, String contactList, PresenceState presenceState)
	{
		sendLoginRequest(user, pass, loginToken, loginTokenSecret, flag, identities, contactList, presenceState, false);
	}

	public TurnConfig getTurnConfig()
	{
		return turnConfig;
	}

	public String getTurnHostname()
	{
		if (TrillianAPI.GetInstance().IsBusinessAccount())
		{
			String hostname = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.hostname");
			if (hostname != null)
			{
				return hostname;
			}
		}
		return "turn.service.example";
	}

	public final CompositeBody sendRequest(String request, boolean secure)
	{
		return sendRequest(request, secure, -1);
	}

	public final boolean isBatterySavingMode()
	{
		return this.batterySaving;
	}

	public final CompositeBody sendRequest(String request, boolean secure, int windowId)
	{
		return sendRequest(request, secure, windowId, 200);
	}

	public final long getServerTime()
	{
		long time;
		synchronized (requestQueue)
		{
			long serverTime = lastServerTime;
			if (serverTime > 0L)
			{
				return serverTime + System.currentTimeMillis() - serverTimeSyncMillis;
			}
			time = System.currentTimeMillis();
		}
		return time;
	}

	public final CompositeBody sendRequest(String request, boolean secure, int windowId, int priority)
	{
		if (!loggedIn)
		{
			return null;
		}
		final SendRequest queued = new SendRequest(request, secure, windowId, priority);
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (!loggedIn)
				{
					return;
				}
				requestQueue.insertRequest(queued);
				handleLogoutSuspend(queued);
				requestQueue.processQueue();
			}
		};
		if (BackgroundExecutor.isCurrentThread())
		{
			runnable.run();
		}
		else
		{
			BackgroundExecutor.post(runnable);
		}
		return queued.body;
	}

	public final String getIpAddress()
	{
		return ipAddress;
	}

	public final void invalidateMediaToken(String domain, String scope)
	{
		if (!StringUtils.isNullOrEmpty(domain))
		{
			for (Utils.DNSSRVRecord mediaServer : TrillianAPI.GetInstance().GetMediaServerList())
			{
				if (!StringUtils.safeEqualsIgnoreCase(mediaServer.host, domain)
						&& (!StringUtils.safeEqualsIgnoreCase(domain, "service.example") || !StringUtils.safeEqualsIgnoreCase(mediaServer.host, "media.example"))
						|| !StringUtils.isNullOrEmpty(scope) && !StringUtils.safeEqualsIgnoreCase(scope, "* media:///*"))
				{
					continue;
				}
				mediaServer.failed = false;
				mediaServer.tokenInvalid = true;
				TrillianAPI.GetInstance().GetMediaServerDownloader().SetErrorState_AndShowAsTextUrl_ForAllPendingPendingMediaObjectRequestsForMediaServer(mediaServer);
			}
		}
	}

	public final Vector getMediaServers()
	{
		return mediaServers;
	}

	public final void scheduleStateUpdate(final boolean batterySaving)
	{
		BackgroundExecutor.post(() -> setBatterySavingMode(batterySaving));
	}

	public final void setBatterySavingMode(boolean on)
	{
		if (batterySaving != on && loggedIn)
		{
			batterySaving = on;
			LogFile.GetInstance().Write("NetworkCommunicator.SetBatterySavingMode new value, on: " + on);
			if (on)
			{
				if (FcmStuff.hasToken())
				{
					LogFile.GetInstance()
							.Write("NetworkCommunicator.SetBatterySavingMode after C2DM session suspend request sent");
					return;
				}
				pollInterval = 60000;
				pollIntervalCount = 0;
				lastPollTime = SystemClock.elapsedRealtime() - 5000L;
				LogFile.GetInstance().Write("NetworkCommunicator.SetBatterySavingMode before TimerTask scedule");
				TrillianService.scheduleAlarm(new BatterySavingTask(), pollInterval);
				LogFile.GetInstance().Write("NetworkCommunicator.SetBatterySavingMode after TimerTask scedule");
				return;
			}
			requestQueue.processQueue();
		}
	}

	public final int getNextSequence()
	{
		synchronized (requestQueue)
		{
			requestQueue.updateSequenceBounds();
			return sequence + 1;
		}
	}

	public final void setProtocolVersion(int version)
	{
		this.serverProtocolVersion = version;
	}

	public final RequestSnapshot findRecentRequest(int sequenceNumber)
	{
		synchronized (requestQueue)
		{
			int size = recentRequests.size();
			for (int i = 0; i < size; i++)
			{
				SendRequest sendrequest = (SendRequest) recentRequests.elementAt(i);
				if (sendrequest.sequence == sequenceNumber)
				{
					return new RequestSnapshot(sendrequest.request, sendrequest.windowId);
				}
			}
			return null;
		}
	}

	public final void setServerInfo(ConnectionInfo info)
	{
		this.serverInfo = info;
	}

	public abstract boolean onCertificate(X509Certificate x509certificate, ConnectionThread.CertificateInfo certificateinfo);

	public abstract boolean onSslSession(SSLSession sslsession, ConnectionThread.CertificateInfo certificateinfo);

	public abstract void onLogout();

	public abstract void onLoginFailed();

	public abstract void updateTurnConfig();

	public abstract void onSessionCleared(String s);

	public abstract void onRequestProgress(String s, int i, long l, long l1);

	public abstract void onRequestRetry(String s, int i, int j);

	public abstract void onRequestComplete(String s, int i, ResponseCommands responsecommands, int j);

	public abstract void onReconnect();

	public abstract void onReconnecting();

	public abstract void onSessionError(String s, boolean flag, ResponseCommands responsecommands, String s1, String s2);

	public abstract void onSessionRetry();

	public abstract void onSessionSuspend();

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	final class SendConnectionHandler implements ConnectionThread.ConnectionListener
	{
		private Vector crossdomainHeaders = new Vector<>();

		@Override
		public boolean acceptSession(ConnectionThread connection, SSLSession session, ConnectionThread.CertificateInfo info)
		{
			return onSslSession(session, info);
		}

		@Override
		public boolean onError(ConnectionThread connection, Object request, Object exception)
		{
			SendRequest sendrequest = (SendRequest) request;
			LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.OnResponseException Exception: " + ((Throwable) exception).toString());
			boolean startPolling;
			synchronized (requestQueue)
			{
				startPolling = requestQueue.canSendRequest(sendrequest);
				if (startPolling)
					sendrequest.setState(3);
			}

			if (!startPolling)
			{
				int retryCount = sendrequest.retryCount;
				if (retryCount < 15)
				{
					int count = sendrequest.retryCount = retryCount + 1;
					onRequestRetry(sendrequest.requestUrl, sendrequest.windowId, count);
					StringUtils.sleep(5000L);
					return false;
				}
				int count = sendrequest.retryCount = retryCount + 1;
				onRequestRetry(sendrequest.requestUrl, sendrequest.windowId, count);
				if (!reconnecting)
				{
					reconnecting = true;
					onReconnecting();
				}
				StringUtils.sleep(5000L);
				// Every 15 retries check whether the server is reachable again and log in anew
				if ((sendrequest.retryCount % 15 == 1 ? ConnectionThread.checkUrlReachable("http://octopus.service.example/crossdomain.xml", crossdomainHeaders) : false)
						&& TrillianAPI.GetInstance().ContainsOctopusHeader(crossdomainHeaders))
				{
					requestQueue.setStateForType(2, 3);
					presence = TrillianApplication.getInstance().getPresence();
					setRetryAllowed(true);
					if (TrillianAPI.GetInstance().IsAstraLoggedIn())
					{
						BackgroundExecutor.post(() -> {
							if (TrillianAPI.GetInstance().IsAstraLoggedIn())
							{
								sendLoginRequest(username, password, token, tokenSecret, true, identitiesHash, contactListHash, presence, true);
							}
						});
					}
				}
				return false;
			}
			requestQueue.processQueue();
			return true;
		}

		@Override
		public boolean acceptCertificate(ConnectionThread connection, X509Certificate cert, ConnectionThread.CertificateInfo info)
		{
			return onCertificate(cert, info);
		}

		@Override
		public boolean onStart(ConnectionThread connection, Object request)
		{
			SendRequest sendrequest = (SendRequest) request;
			resetForPoll(sendrequest);
			boolean isStateSending;
			synchronized (requestQueue)
			{
				isStateSending = requestQueue.canSendRequest(sendrequest);
				if (isStateSending)
				{
					sendrequest.setState(3);
				}
			}

			if (sendrequest.session != null && !StringUtils.safeEqualsIgnoreCase(sendrequest.session, session))
				return true;

			if (isStateSending)
				return true;

			pickConnection(sendrequest).sendPlainRequest(sendrequest, this);
			return true;
		}

		@Override
		public void onReadProgress(ConnectionThread connection, Object request, long pos, long len)
		{
		}

		@Override
		public Object getRequestBody(ConnectionThread connection, Object request)
		{
			SendRequest sendrequest = (SendRequest) request;
			synchronized (requestQueue)
			{
				if (sendrequest.sequence < sequence || reconnecting)
				{
					sendrequest.markReceipt();
					LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.BeforeRequest Add xreceipt=1 to prevent old poll holding");
				}
			}
			if (LogFile.GetInstance().IsInLoggedMode())
			{
				String s = sendrequest.requestUrl;
				LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.BeforeRequestSend xsequence = ", String.valueOf(sendrequest.sequence), " requestSnippet = ", s);
			}

			return sendrequest;
		}

		@Override
		public boolean onResponse(ConnectionThread connection, int status, Object request, String response, Vector headers, InputStream is) throws StrongSessionErrorException
		{
			if (session == null)
				return true;
			SendRequest sendrequest = (SendRequest) request;

			if (sendrequest.session != null && !StringUtils.safeEqualsIgnoreCase(sendrequest.session, session))
			{
				requestQueue.processQueue();
				return true;
			}
			if (Log.isLoggable("55555", Log.DEBUG))
				android.util.Log.d("55555", "onRequest = " + sendrequest.requestUrl + " onResponse = " + response + " responseCode = " + status);
			ResponseCommands responsecommands;
			try
			{
				if (LogFile.GetInstance().IsInLoggedMode())
				{
					String s4 = sendrequest.requestUrl;
					LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.OnResponseData xsequence = ", String.valueOf(sendrequest.sequence), " requestSnippet = ", s4, " responseSnippet = ", response);
				}
				responsecommands = new ResponseCommands(response);
				sendrequest.setResponse(responsecommands);
				checkSessionError(status, responsecommands, response, request, headers);
				Hashtable hashtable = new Hashtable<>();
				connection.copyLowerCaseHeaders(hashtable);
				ipAddress = StringUtils.urlDecode((String) hashtable.get("trillian-ip-address"));
			}
			catch (StrongSessionErrorException strongsessionerror)
			{
				LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.OnResponseData StrongSessionErrorException: during parsing of response.  What(): " + strongsessionerror.toString());
				sendrequest.setState(2);
				throw strongsessionerror;
			}
			catch (Throwable throwable)
			{
				LogFile.GetInstance().Write("NetworkCommunicator.SendConnectionThreadHandler.OnResponseData Exception: during parsing of response.  What(): " + throwable.toString());
				requestQueue.processQueue();
				return true;
			}

			try
			{
				for (int j = responsecommands.getCommandCount() - 1; j >= 0; --j)
				{
					ResponseParams responseparams = responsecommands.getCommand(j);
					String s5 = String.valueOf(j);
					String s6 = StringUtils.urlDecode(responseparams.get2("e" + s5));
					if (sessionEndSent)
					{
						if (s6.equals("session_logout"))
						{
							String s = username;
							onLogout();
							resetSessionState();
							onSessionCleared(s);
						}
						else if (s6.equals("session_suspend"))
						{
							onSessionSuspend();
							resetSessionState();
						}
					}
					if (s6.equals("membership_passwordUpdateResponse"))
					{
						String newPassword = TrillianAPI.GetInstance().GetLastMembershipPasswordUpdatePasswordValue();
						if (StringUtils.safeEqualsIgnoreCase(responseparams.get2("success" + s5), "1"))
						{
							ConnectionState.this.password = newPassword;
							requestQueue.rebuildRequestUrls();
							AstraAccountsStorage.getInstance().save();
						}
					}
				}
			}
			catch (Throwable throwable)
			{
			}
			requestQueue.processQueue();
			return true;
		}

		@Override
		public void onWriteProgress(ConnectionThread connection, Object request, long pos, long len)
		{
			SendRequest sendrequest = (SendRequest) request;
			onRequestProgress(sendrequest.requestUrl, sendrequest.windowId, pos, len);
		}
	}

	public static class PresenceState
	{
		String awayMessage;
		boolean invisible = false;
		int expireMinutes = 4320;
		boolean away = false;
		boolean mobileIndicator = true;
	}

	class SendRequest implements ConnectionThread.StreamBody
	{
		String session;
		ResponseCommands response;                // Url-decoded response if available
		byte[] requestBytes;
		int sequence = -1;                    // Octopus sequence number
		// 1 queued, 2 sending, 3 sent, 4 response received, 5 processed
		int state = 1;
		int windowId = -1;                    // UI window ID if applicable
		int priority = 200;
		int retryCount = 0;                    // Number of retries so far
		CompositeBody body = new CompositeBody();                    // Full write body content
		long bytesWritten = 0L;
		String request;                    // Request portion beginning with c=
		String requestUrl;                // Request URL including xsequence and hmac
		boolean secure;            // Always sent over the secure connection
		SendRequest linkedRequest;

		SendRequest(String request, boolean secure, int windowId, int priority)
		{
			this(request, request, -1, secure, windowId, priority);
		}

		void serialize(StringBuilder builder, boolean full)
		{
			String savedRequest = request;
			String savedUrl = requestUrl;
			// Message sends and history requests are stored as plain polls
			if (!full && (TrillianAPI.GetInstance().IsMessageSendTypeRequest(savedRequest)
					|| TrillianAPI.GetInstance().IsMessageHistoryRequest(savedRequest)))
			{
				body.clear();
				savedRequest = "c=sessionPoll&xreceipt=1";
				if (savedUrl != null)
				{
					savedUrl = buildRequestString("c=sessionPoll&xreceipt=1", null, sequence, secure);
				}
			}
			StringUtils.writeString(builder, savedRequest);
			StringUtils.writeString(builder, savedUrl);
			StringUtils.writeBoolean(builder, response != null);
			ResponseCommands savedResponse = response;
			if (savedResponse != null)
			{
				StringUtils.writeString(builder, savedResponse.toString());
			}
			StringUtils.writeInt(builder, sequence);
			int savedState = state;
			StringUtils.writeInt(builder, savedState == 2 ? 3 : savedState);
			StringUtils.writeBoolean(builder, secure);
			StringUtils.writeInt(builder, windowId);
			StringUtils.writeInt(builder, priority);
			linkedRequest = null;
			StringUtils.writeInt(builder, retryCount);
			StringUtils.writeString(builder, session);
			body.serialize(builder, full);
		}

		public final void markReceipt()
		{
			synchronized (requestQueue)
			{
				if (request.indexOf("&xreceipt=1") < 0)
				{
					request = request + "&xreceipt=1";
				}
				String url = requestUrl;
				if (url == null || url.indexOf("&xreceipt=1") < 0)
				{
					requestUrl = buildRequestString(request, null, sequence, secure);
				}
			}
		}

		int deserialize(String s, int i, int version)
		{
			int[] next = {i};
			request = StringUtils.readString(s, next);
			requestUrl = StringUtils.readString(s, next);
			if (StringUtils.readBoolean(s, next))
			{
				String savedResponse = StringUtils.readString(s, next);
				response = new ResponseCommands(savedResponse);
			}
			sequence = StringUtils.readInt(s, next);
			state = StringUtils.readInt(s, next);
			secure = StringUtils.readBoolean(s, next);
			windowId = StringUtils.readInt(s, next);
			priority = StringUtils.readInt(s, next);
			retryCount = StringUtils.readInt(s, next);
			session = StringUtils.readString(s, next);
			return next[0] = body.deserialize(s, next[0], version);
		}

		public void setResponse(ResponseCommands responsecommands)
		{
			synchronized (requestQueue)
			{
				SendRequest linked = linkedRequest;
				if (linked != null && linked != this)
				{
					linked.setResponse(responsecommands);
				}
				response = responsecommands;
				state = 4;
			}
		}

		@Override
		public long writeChunk(OutputStream os, long maxOutput, byte[] buffer) throws IOException
		{
			if (requestBytes == null)
			{
				requestBytes = requestUrl.getBytes("UTF-8");
			}
			long length = requestBytes.length;
			if (maxOutput <= 0L || maxOutput >= buffer.length)
			{
				maxOutput = buffer.length;
			}
			long written = bytesWritten;
			if (written < length)
			{
				long writeLen = Math.min(length - written, maxOutput);
				os.write(requestBytes, (int) bytesWritten, (int) writeLen);
				bytesWritten += writeLen;
				return writeLen;
			}
			requestBytes = null;
			return body.writeChunk(os, maxOutput, buffer);
		}

		public void setState(int i)
		{
			synchronized (requestQueue)
			{
				SendRequest linked = linkedRequest;
				if (linked != null && linked != this)
				{
					linked.setState(i);
				}
				state = i;
			}
		}

		@Override
		public void reset()
		{
			requestBytes = null;
			bytesWritten = 0L;
			body.reset();
		}

		@Override
		public long getLength() throws IOException
		{
			String url = requestUrl;
			return (url != null ? url.getBytes("UTF-8").length : 0) + body.getLength();
		}

		@Override
		public String toString()
		{
			return requestUrl;
		}

		SendRequest(String requestUrl, String request, int sequence, boolean secure, int windowId, int priority)
		{
			this.request = request;
			this.requestUrl = requestUrl;
			this.sequence = sequence;
			this.secure = secure;
			this.windowId = windowId;
			this.priority = priority;
			this.priority = priorityFor(request, priority);
		}

		SendRequest(String requestUrl, String request, SendRequest linked, int sequence, boolean secure)
		{
			this.request = request;
			this.requestUrl = requestUrl;
			this.sequence = sequence;
			this.linkedRequest = linked;
			this.secure = secure;
			if (linked != null)
			{
				windowId = linked.windowId;
			}
		}
	}

	public static class ResponseCommands
	{
		private Vector commands = new Vector<>();

		public ResponseCommands(String s)
		{
			parse(s);
		}

		public void parse(String s)
		{
			commands.removeAllElements();
			if (s != null)
			{
				if (s.length() > 5000)
				{
					LogFile.GetInstance()
							.Write("NetworkCommunicator.ResponseCommands.Parse start, str.length = " + s.length());
				}
				int length = s.length();
				ResponseParams current = null;
				int lastIndex = -1;
				int end;
				for (int start = 0; start < length; start = end)
				{
					for (end = start; end < length && s.charAt(end) != '='; end++)
					{
					}
					String key = s.substring(start, end);
					if (end < length)
					{
						start = end + 1;
						end = start;
					}
					for (; end < length && s.charAt(end) != '&'; end++)
					{
					}
					String value = s.substring(start, end);
					end++;
					if (!key.equals("n"))
					{
						int next = lastIndex + 1;
						// A key with the next event index starts a new command
						if (key.startsWith("e" + String.valueOf(next)))
						{
							if (current != null)
							{
								commands.add(current);
							}
							current = new ResponseParams();
							current.put(key, value);
							lastIndex = next;
						}
						else if (current != null)
						{
							current.put(key, value);
						}
					}
				}
				if (current != null)
				{
					commands.add(current);
				}
				if (s.length() > 5000)
				{
					LogFile.GetInstance().Write("NetworkCommunicator.ResponseCommands end, str.length = " + s.length());
				}
			}
		}

		public String getParam(String s)
		{
			if (s == null)
			{
				return null;
			}
			if (s.equals("n"))
			{
				return String.valueOf(commands.size());
			}
			if (commands.isEmpty())
			{
				return null;
			}
			int size = commands.size();
			int i;
			for (i = s.length() - 1; i >= 0 && Character.isDigit(s.charAt(i)); i--)
			{
			}
			i++;
			if (i < s.length())
			{
				int index = Integer.parseInt(s.substring(i));
				if (index >= 0 && index < size)
				{
					return ((ResponseParams) commands.elementAt(index)).get2(s);
				}
				return ((ResponseParams) commands.lastElement()).get2(s);
			}
			return ((ResponseParams) commands.lastElement()).get2(s);
		}

		public ResponseParams getCommand(int i)
		{
			return (ResponseParams) commands.elementAt(i);
		}

		public void setParam(String s, String s1)
		{
			if (commands.isEmpty())
			{
				commands.add(new ResponseParams());
			}
			int size = commands.size();
			int i;
			for (i = s.length() - 1; i >= 0 && Character.isDigit(s.charAt(i)); i--)
			{
			}
			i++;
			if (i < s.length())
			{
				int index = Integer.parseInt(s.substring(i));
				if (index >= 0 && index < size)
				{
					((ResponseParams) commands.elementAt(index)).put(s, s1);
					return;
				}
				((ResponseParams) commands.lastElement()).put(s, s1);
				return;
			}
			((ResponseParams) commands.lastElement()).put(s, s1);
		}

		public int getCommandCount()
		{
			return commands.size();
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("n=");
			buffer.append(commands.size());
			int size = commands.size();
			for (int i = 0; i < size; i++)
			{
				ResponseParams params = (ResponseParams) commands.elementAt(i);
				String key = "e" + String.valueOf(i);
				String value = params.get2(key);
				if (value != null)
				{
					buffer.append("&" + key + "=");
					buffer.append(value);
					for (Map.Entry entry : (Set<Map.Entry>) params.values.entrySet())
					{
						String entryKey = (String) entry.getKey();
						if (!entryKey.equals(key))
						{
							buffer.append('&');
							buffer.append(entryKey);
							buffer.append('=');
							buffer.append((String) entry.getValue());
						}
					}
				}
				else
				{
					buffer.append("&");
					buffer.append(StringUtils.joinParams(params.values));
				}
			}
			return buffer.toString();
		}
	}

	class RequestQueue extends Vector
	{
		private int processingDepth = 0;
		private int leftSentSequence = -1;
		private int leftSendingSequence = -1;
		private int leftPendingSequence = -1;

		private void updateSequenceBounds()
		{
			leftSentSequence = -1;
			leftSendingSequence = -1;
			leftPendingSequence = -1;
			if (isEmpty())
			{
				return;
			}
			int lastPriority = ((SendRequest) lastElement()).priority;
			int size = size();
			for (int i = 0; i < size; i++)
			{
				SendRequest sendrequest = (SendRequest) elementAt(i);
				int state = sendrequest.state;
				if (state == 2 && (leftSendingSequence < 0 || sendrequest.sequence < leftSendingSequence))
				{
					leftSendingSequence = sendrequest.sequence;
				}
				if (state == 3 && (leftSentSequence < 0 || sendrequest.sequence < leftSentSequence))
				{
					leftSentSequence = sendrequest.sequence;
				}
				if (sendrequest.sequence < 0 && sendrequest.priority == lastPriority)
				{
					break;
				}
			}
			int pending = leftSendingSequence < 0 ? leftSentSequence : leftSendingSequence;
			leftPendingSequence = leftSentSequence >= 0 ? Math.min(leftSentSequence, pending) : leftSendingSequence;
		}

		private boolean canSendSequence(int next)
		{
			if (leftSentSequence >= 0 && leftSentSequence + 3 <= next)
			{
				return false;
			}
			if (leftSendingSequence >= 0 && leftSendingSequence + 2 <= next)
			{
				return false;
			}
			return true;
		}

		private boolean canSendRequest(SendRequest sendrequest)
		{
			synchronized (this)
			{
				if (leftPendingSequence >= 0 && leftPendingSequence + 2 <= sendrequest.sequence)
				{
					return false;
				}
				return sendrequest.linkedRequest == null && !sendrequest.requestUrl.startsWith("c=sessionLogout")
						&& !sendrequest.requestUrl.startsWith("c=sessionSuspend");
			}
		}

		private boolean isSessionControlRequest(String s)
		{
			return s.startsWith("c=sessionSuspend") || s.startsWith("c=sessionLogout")
					|| s.startsWith("c=versionRequest");
		}

		private void processQueue()
		{
			processQueue(false);
		}

		private void processQueue(final boolean force)
		{
			BackgroundExecutor.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (processingDepth != 0)
						{
							return;
						}
						++processingDepth;
						LogFile.GetInstance().Write("NetworkCommunicator.ProcessRequestQueue() before sync");
						synchronized (RequestQueue.this)
						{
							LogFile.GetInstance()
									.Write("NetworkCommunicator.ProcessRequestQueue() before if: isSessionEndRequestSent_ = "
											+ sessionEndSent + " xsession_ = " + session + " isLoggedIn_ = " + loggedIn);
							if (!sessionEndSent && session != null && loggedIn)
							{
								if (reconnecting)
								{
									return;
								}
								if (sendConnection.anyRequestMatches((Function<ConnectionThread.Request, Boolean>) item -> item.payload instanceof LoginRequest) && !force)
								{
									return;
								}
								updateSequenceBounds();
								canSendSequence(sequence + 1);
								int lastPriority = !isEmpty() ? ((SendRequest) lastElement()).priority : -1;

								// Hand over answered requests in sequence order
								int size = size();
								for (int i = 0; i < size; i++)
								{
									SendRequest sendrequest = (SendRequest) elementAt(i);
									if (sendrequest.state == 4 && (leftPendingSequence < 0 || leftPendingSequence > sendrequest.sequence))
									{
										ResponseCommands response = sendrequest.response;
										if (response != null)
										{
											onRequestComplete(sendrequest.requestUrl, sendrequest.windowId, response, sendrequest.sequence);
											checkSequenceState(sendrequest.response);
										}
										sendrequest.setState(5);
										remove(sendrequest);
										size = size();
										i = -1;
									}
								}

								updateSequenceBounds();
								boolean canSend = canSendSequence(sequence + 1);
								int count = size();
								boolean sentRequest = false;
								for (int i = 0; i < count; i++)
								{
									SendRequest sendrequest = (SendRequest) elementAt(i);
									if (sendrequest.state == 1 && (isSessionControlRequest(sendrequest.requestUrl) || canSend))
									{
										if (size() >= 2)
										{
											sendrequest.markReceipt();
										}
										sendRequest(sendrequest);
										sentRequest = true;
										canSend = false;
									}
									if (sendrequest.sequence < 0 && sendrequest.priority == lastPriority)
									{
										break;
									}
								}
								LogFile.GetInstance()
										.Write("NetworkCommunicator.ProcessRequestQueue() after for: sentRequest = "
												+ sentRequest + " canSend = " + canSend + " leftSendingXsequence_ = " + leftSendingSequence
												+ " batterySavingMode_ = " + batterySaving + " isReconnecting_ = " + reconnecting
												+ " leftSentXsequence_ = " + leftSentSequence);
								boolean hasPushToken = FcmStuff.hasToken();
								if (!sentRequest && canSend && leftSendingSequence < 0)
								{
									// Nothing to send: poll the server
									long elapsedRealtime;
									if (batterySaving)
									{
										if (hasPushToken)
										{
											return;
										}
										elapsedRealtime = SystemClock.elapsedRealtime();
										if (elapsedRealtime - lastPollTime <= pollInterval)
										{
											return;
										}
									}
									else
									{
										elapsedRealtime = 0L;
									}
									lastPollTime = elapsedRealtime - 5000L;
									backoffPollInterval();
									SendRequest poll = new SendRequest("c=sessionPoll", false, -1, 1);
									insertRequest(poll);
									sendRequest(poll);
								}
								else if (!sentRequest && !canSend && leftSendingSequence < 0)
								{
									// Blocked by an unacknowledged request: resend it
									boolean resent = false;
									if (leftSentSequence >= 0)
									{
										SendRequest sendrequest = findBySequence(leftSentSequence);
										if (sendrequest != null && sendrequest.state == 3)
										{
											if (size() >= 2)
											{
												sendrequest.markReceipt();
											}
											ConnectionThread connection = pickConnection(sendrequest);
											sendrequest.setState(2);
											sendrequest.linkedRequest = sendrequest;
											connection.sendBackgroundRequest(sendrequest, sendConnectionHandler);
											resent = true;
										}
									}
									if (!resent)
									{
										try
										{
											Vector headers = new Vector<>();
											headers.add("Octopus");
											headers.add("TrillianServer");
											checkSessionError(0,
													new ResponseCommands("e0=session_error&reason0=user_error_unsync_with_server"),
													"e0=session_error&reason0=user_error_unsync_with_server", null,
													headers);
										}
										catch (Throwable throwable)
										{
										}
									}
								}
								return;
							}
							return;
						}
					}
					finally
					{
						--processingDepth;
					}
				}
			});
		}

		private void sendRequest(SendRequest sendrequest)
		{
			++sequence;
			sendrequest.sequence = sequence;
			String rack = leftSentSequence >= 0 ? "&xrack=" + String.valueOf(leftSentSequence - 1) : "";
			sendrequest.requestUrl = buildRequestString(sendrequest.request, rack, sendrequest.sequence, sendrequest.secure);
			sendrequest.setState(2);
			if (sendrequest.requestUrl.startsWith("c=sessionLogout") || sendrequest.requestUrl.startsWith("c=sessionSuspend"))
			{
				sessionEndSent = true;
			}
			if (TrillianAPI.GetInstance().IsMessageSendTypeRequest(sendrequest.request))
			{
				SendRequest copy = new SendRequest(sendrequest.requestUrl, sendrequest.request, sendrequest.sequence, sendrequest.secure, sendrequest.windowId, sendrequest.priority);
				String request = copy.request;
				copy.request = request.substring(0, Math.min(100, request.length()));
				String url = copy.requestUrl;
				copy.requestUrl = url.substring(0, Math.min(100, url.length()));
				recentRequests.add(copy);
				if (recentRequests.size() > 10)
				{
					recentRequests.removeElementAt(0);
				}
			}
			pickConnection(sendrequest).sendPlainRequest(sendrequest, sendConnectionHandler);
		}

		private void rebuildRequestUrls()
		{
			synchronized (this)
			{
				int size = size();
				for (int i = 0; i < size; i++)
				{
					SendRequest sendrequest = (SendRequest) elementAt(i);
					sendrequest.requestUrl = buildRequestString(sendrequest.request, null, sendrequest.sequence, sendrequest.secure);
				}
			}
		}

		public void insertRequest(SendRequest sendrequest)
		{
			synchronized (this)
			{
				// Insert after the last request of higher or equal priority or already sequenced
				int i;
				for (i = size() - 1; i >= 0; i--)
				{
					SendRequest existing = (SendRequest) elementAt(i);
					if (existing.priority >= sendrequest.priority || existing.sequence > 0)
					{
						break;
					}
				}
				i++;
				insertElementAt(sendrequest, i);
			}
		}

		@Override
		public void addElement(Object obj)
		{
			insertRequest((SendRequest) obj);
		}

		void serialize(StringBuilder builder, boolean full)
		{
			StringUtils.writeInt(builder, leftSentSequence);
			StringUtils.writeInt(builder, leftSendingSequence);
			StringUtils.writeInt(builder, leftPendingSequence);
			StringUtils.writeInt(builder, size());
			Iterator iterator = iterator();
			while (iterator.hasNext())
			{
				((SendRequest) iterator.next()).serialize(builder, full);
			}
		}

		public SendRequest findBySequence(int seq)
		{
			synchronized (this)
			{
				int size = size();
				for (int i = 0; i < size; i++)
				{
					if (((SendRequest) elementAt(i)).sequence == seq)
					{
						return (SendRequest) elementAt(i);
					}
				}
				return null;
			}
		}

		int deserialize(String s, int i, int version)
		{
			int[] position = {i};
			leftSentSequence = StringUtils.readInt(s, position);
			leftSendingSequence = StringUtils.readInt(s, position);
			leftPendingSequence = StringUtils.readInt(s, position);
			int count = StringUtils.readInt(s, position);
			for (int j = 0; j < count; j++)
			{
				SendRequest sendrequest = new SendRequest(null, false, 0, 0);
				position[0] = sendrequest.deserialize(s, position[0], version);
				String request = sendrequest.request;
				// Unsequenced polls are not restored
				if (request != null && request.length() > 0 && (!sendrequest.request.startsWith("c=sessionPoll") || sendrequest.sequence > 0))
				{
					add(sendrequest);
				}
			}
			return position[0];
		}

		public final void setStateForType(int fromState, int toState)
		{
			synchronized (this)
			{
				int size = size();
				for (int i = 0; i < size; i++)
				{
					SendRequest sendrequest = (SendRequest) elementAt(i);
					if (sendrequest.state == fromState)
					{
						sendrequest.setState(toState);
					}
				}
			}
		}
	}

	final class LoginConnectionHandler implements ConnectionThread.ConnectionListener
	{
		@Override
		public boolean acceptSession(ConnectionThread connection, SSLSession session, ConnectionThread.CertificateInfo info)
		{
			return onSslSession(session, info);
		}

		@Override
		public boolean onError(ConnectionThread connection, Object request, Object exception)
		{
			final SendRequest loginRequest = (SendRequest) request;

			final boolean authFailed = exception instanceof SessionErrorException;

			if (!authFailed || exception == null)
			{
				StringUtils.sleep(5000L);
			}

			if (++loginRequest.retryCount > 15 && !ConnectionState.this.reconnecting && !ConnectionState.this.retryAllowed || authFailed)
			{
				BackgroundExecutor.post(new Runnable()
				{
					@Override
					public void run()
					{
						onLoginFailed();
					}
				});

				return true;
			}

			return false;
		}

		@Override
		public boolean acceptCertificate(ConnectionThread connection, X509Certificate cert, ConnectionThread.CertificateInfo info)
		{
			return onCertificate(cert, info);
		}

		@Override
		public boolean onStart(ConnectionThread connection, Object e)
		{
			return true;
		}

		@Override
		public void onReadProgress(ConnectionThread connection, Object request, long pos, long len)
		{
		}

		@Override
		public Object getRequestBody(ConnectionThread connection, Object e)
		{
			return e;
		}

		@Override
		public boolean onResponse(ConnectionThread connection, int responseCode, final Object request, final String responseBody, Vector serverHeader, InputStream inputStream) throws StrongSessionErrorException
		{
			if (cancelled)
			{
				return true;
			}

			if (Log.isLoggable("55555777", Log.DEBUG))
				Log.d("55555777", "LoginConnectionThreadHandler.onRequest = " + request + " onResponse = " + responseBody + " responseCode = " + responseCode);

			if (LogFile.GetInstance().IsInLoggedMode())
			{
				LogFile.GetInstance().Write("NetworkCommunicator.LoginConnectionThreadHandler.OnResponseData(): " + responseBody);
			}

			final ResponseCommands responseCommands = new ResponseCommands(responseBody);
			checkSessionError(responseCode, responseCommands, responseBody, request, serverHeader);

			if (responseCode == 503)
			{
				return true;
			}

			BackgroundExecutor.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (!StringUtils.isNullOrEmpty(responseBody) && !cancelled)
						{
							if (StringUtils.urlDecode(responseCommands.getParam("e0")).equals("version_response"))
							{
								if (responseCommands.getParam("version0") != null)
								{
									int i;
									try
									{
										i = Integer.parseInt(StringUtils.urlDecode(responseCommands.getParam("version0")));
									}
									catch (Throwable throwable)
									{
										i = 2;
									}

									ConnectionState.this.setProtocolVersion(i);
									TrillianApplication.getInstance().onProtocolVersion(i);
								}
							}
							else if (StringUtils.urlDecode(responseCommands.getParam("e0")).equals("session_info"))
							{
								username = ((LoginRequest) request).username;
								password = ((LoginRequest) request).password;
								if (sequence > 0)
								{
									++sequence;
								}

								if (responseCommands.getParam("protocol0") != null)
								{
									try
									{
										setProtocolVersion(Integer.parseInt(responseCommands.getParam("protocol0")));
									}
									catch (Throwable throwable)
									{
									}
								}

								if (responseCommands.getParam("session0") != null)
								{
									session = StringUtils.urlDecode(responseCommands.getParam("session0"));
								}

								if (responseCommands.getParam("nonce0") != null)
								{
									nonce = StringUtils.urlDecode(responseCommands.getParam("nonce0"));
								}

								if (responseCommands.getParam("tls0") != null)
								{
									tlsEnabled = StringUtils.safeEqualsIgnoreCase(responseCommands.getParam("tls0"), "on");
								}

								if (responseCommands.getParam("sequence0") != null)
								{
									sequence = Integer.parseInt(responseCommands.getParam("sequence0"));
									synchronized (requestQueue)
									{
										requestQueue.removeAllElements();
										recentRequests.removeAllElements();
									}

									pollConnection.clearQueues();
									pollConnectionAlt.clearQueues();
									sendConnection.clearQueues();
									sendConnectionAlt.clearQueues();
									ConnectionState.this.onSessionRetry();
								}

								if (responseCommands.getParam("pro0") != null)
								{
									boolean isPro = StringUtils.safeEquals(responseCommands.getParam("pro0"), "1");

									try
									{
										AstraAccountsStorage.getInstance().getAccount(username).setPro(isPro);
									}
									catch (Throwable throwable)
									{
									}
								}

								if (responseCommands.getParam("ads0") != null)
								{
									boolean adsAvailabe = StringUtils.safeEquals(responseCommands.getParam("ads0"), "1");

									try
									{
										AstraAccountsStorage.getInstance().getAccount(username).setAdsEnabled(adsAvailabe);
									}
									catch (Throwable throwable)
									{
									}
								}

								if (GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE") != null && GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE").length() > 0)
								{
									responseCommands.setParam("ip0", GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));
								}

								String ip = StringUtils.urlDecode(responseCommands.getParam("ip0"));
								if (ip != null)
								{
									httpBaseUrl = "http://" + ip + "/trillian";
									httpsBaseUrl = "https://" + ip + "/trillian";
								}
								else
								{
									httpBaseUrl = null;
									httpsBaseUrl = null;
								}

								reconnecting = false;
								onReconnect();
								initSession(false);
								lastResponse = responseCommands;
								ConnectionState.this.checkSequenceState(responseCommands);
								LogFile.GetInstance().Write("NetworkProcessor:OnLoginResponse End xsession = " + session);
							}
						}
					}
					catch (Throwable throwable)
					{
						sendConnection.clearQueues();
						sendConnectionAlt.clearQueues();
						LogFile.GetInstance().Write("NetworkCommunicator.LoginConnectionThreadHandler.OnResponseData Exception: during parsing of response.  What(): " + throwable.toString());
					}
				}
			});
			return true;
		}

		@Override
		public void onWriteProgress(ConnectionThread connection, Object request, long pos, long len)
		{
		}
	}

	private final class XmlSessionHandler extends XmlParser.Handler2
	{
		public boolean fastSessionLogin;

		public XmlSessionHandler()
		{
		}

		@Override
		public void onText(String text, int beginIndex, int endIndex)
		{
		}

		@Override
		public void onEndTag(String tag)
		{
		}

		@Override
		public void onStartTag(String tag, Hashtable hashtable)
		{
			if (tag.compareTo("nc") == 0)
			{
				username = StringUtils.urlDecode((String) hashtable.get("u"));
				if (username != null)
				{
					username = username.toLowerCase(Locale.ENGLISH);
				}

				password = StringUtils.urlDecode((String) hashtable.get("p"));
				session = (String) hashtable.get("xs");
				nonce = (String) hashtable.get("xn");
				sequence = Integer.parseInt((String) hashtable.get("xsq"));
				tlsEnabled = Integer.parseInt((String) hashtable.get("tls")) != 0;
				fastSessionLogin = !StringUtils.safeEquals((String) hashtable.get("fsl"), "0");
				server = null;
				httpsBaseUrl = httpBaseUrl = null;
				ipAddress = null;
				mediaServers.clear();
				lastResponse = new ResponseCommands(StringUtils.unescape((String) hashtable.get("siResp")));
				return;
			}
			if (tag.compareTo("r") == 0)
			{
				SendRequest requestObj = new SendRequest(StringUtils.unescape((String) hashtable.get("rq")), StringUtils.unescape((String) hashtable.get("rqo")),
						Integer.parseInt((String) hashtable.get("xs")), StringUtils.safeEqualsIgnoreCase((String) hashtable.get("ct"), "1"),
						Integer.parseInt((String) hashtable.get("urid")),
						Integer.parseInt((String) hashtable.get("sp")));
				if (hashtable.get("rs") != null)
				{
					requestObj.setResponse(new ResponseCommands(StringUtils.unescape((String) hashtable.get("rs"))));
				}

				requestObj.setState(Integer.parseInt((String) hashtable.get("s")));
				if (requestObj.state == 2)
				{
					requestObj.setState(1);
				}

				requestQueue.insertRequest(requestObj);
			}
		}
	}

	public class TurnConfig
	{
		boolean turnValid;
		String turnKey;
		String turnSecret;
		String turn;
		String turnHostname;
		String turnAuthToken;
		String turnAuthHostname;
		long turnTimestamp = 0L;
		long turnLastUpdate = 0L;

		public void clear()
		{
			turnTimestamp = 0L;
			turnLastUpdate = 0L;
			turnKey = null;
			turnSecret = null;
			turn = null;
			turnHostname = null;
			turnAuthToken = null;
			turnAuthHostname = null;
		}

		public void load(String token, String tokenSecret)
		{
			clear();
			this.turnKey = token;
			this.turnSecret = tokenSecret;
			if (token != null)
			{
				turnTimestamp = System.currentTimeMillis();
			}
			try
			{
				turn = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn");
				turnHostname = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.hostname");
				turnAuthToken = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.token");
				turnAuthHostname = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.hostname");
			}
			catch (Throwable throwable)
			{
			}
		}
	}

	public static class ConnectionInfo
	{
		boolean resumed = false;
		int sequenceId;
		String host;
		String path;

		public ConnectionInfo(int sequenceId, String host, String path)
		{
			this.sequenceId = sequenceId;
			this.host = host;
			this.path = path;
		}
	}

	class LoginRequest extends SendRequest
	{
		PresenceState presence;
		boolean retry;
		private String loginToken;
		private String loginTokenSecret;
		boolean hasCredentials;
		String identitiesHash;
		String contactListHash;
		private String username;
		private String password;

		LoginRequest(String s, String s1, String s2, int i)
		{
			super(s2, s2, i, true, -1, 500);
			username = s;
			password = s1;
		}
	}

	public final class RequestSnapshot
	{
		String requestText;
		int windowId;

		RequestSnapshot(String requestText, int windowId)
		{
			this.requestText = requestText;
			this.windowId = windowId;
		}
	}

	public static class CompositeBody extends Vector implements ConnectionThread.StreamBody
	{
		int index = 0;

		@Override
		public long writeChunk(OutputStream os, long maxOutput, byte[] buffer) throws IOException
		{
			if (index < size())
			{
				long written = ((ConnectionThread.StreamBody) get(index)).writeChunk(os, maxOutput, buffer);
				if (written >= 0L)
					return written;
				index++;
				return writeChunk(os, maxOutput, buffer);
			}
			return -1L;
		}

		@Override
		public void reset()
		{
			index = 0;
			for (int i = 0; i < size(); i++)
				((ConnectionThread.StreamBody) get(i)).reset();
		}

		@Override
		public long getLength() throws IOException
		{
			long totalLength = 0L;
			for (int i = 0; i < size(); i++)
				totalLength += ((ConnectionThread.StreamBody) get(i)).getLength();
			return totalLength;
		}

		void serialize(StringBuilder stringbuilder, boolean flag)
		{
			StringUtils.writeInt(stringbuilder, size());
			for (Object obj : this)
			{
				if (obj instanceof StringBody)
				{
					StringBody stringbody = (StringBody) obj;
					stringbuilder.append('s');
					StringUtils.writeString(stringbuilder, stringbody.text);
					continue;
				}
				if (obj instanceof HashedBase64Body)
				{
					HashedBase64Body hashedbase64body = (HashedBase64Body) obj;
					stringbuilder.append('f');
					StringUtils.writeString(stringbuilder, hashedbase64body.fileName);
					StringUtils.writeString(stringbuilder, hashedbase64body.footer);
					StringUtils.writeString(stringbuilder, hashedbase64body.hashSuffix);
					continue;
				}
				// objects that can't be serialized
				stringbuilder.append('_');
			}
		}

		int deserialize(String s, int i, int j)
		{
			int[] ai = {i};
			int k = StringUtils.readInt(s, ai);
			for (int l = 0; l < k; l++)
			{
				char c = s.charAt(ai[0]);
				ai[0]++;
				if (c == 's')
				{
					String s3 = StringUtils.readString(s, ai);
					add(new StringBody(s3));
				}
				else if (c == 'f')
				{
					String s1 = StringUtils.readString(s, ai);
					String s2 = StringUtils.readString(s, ai);
					String s4 = StringUtils.readString(s, ai);
					add(new HashedBase64Body(s1, s2, s4));
				}
			}
			return ai[0];
		}
	}

	interface ResponseFilter
	{
		boolean accepts(String request);
	}

	private class SessionErrorException extends Exception
	{
	}

	public class StrongSessionErrorException extends Exception
	{
		StrongSessionErrorException(String message)
		{
			super(message);
		}
	}

	private class BatterySavingTask implements Runnable
	{
		public final void run()
		{
			BackgroundExecutor.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run 1");
						if (batterySaving)
						{
							LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run 2");
							requestQueue.processQueue();
							LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run 3");
							if (batterySaving)
							{
								LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run 4");
								TrillianService.scheduleAlarm(new BatterySavingTask(), ConnectionState.this.pollInterval);
								LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run 5");
								return;
							}
						}
					}
					catch (Throwable ex)
					{
						LogFile.GetInstance().Write("NetworkCommunicator.BatterySavingMode_TimerTask.run Exception ex: " + ex.toString());
					}
				}
			});
		}
	}

	public static class ResponseParams
	{
		private HashMap values = new HashMap<>();

		public String get2(String s)
		{
			if (s == null)
				return null;
			return (String) values.get(s);
		}

		public void put(String s, String s1)
		{
			if (s != null && s1 != null)
			{
				values.put(s, s1);
			}
		}
	}

	public static class HashedBase64Body implements ConnectionThread.StreamBody
	{
		InputStream source;
		int readCount;
		byte[] readBuffer;
		private final byte[] base64Alphabet = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
				86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
				114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
		int pendingBytes = 0;
		String fileName;
		String footer;
		String hashSuffix;
		MessageDigest digest;

		public HashedBase64Body(String filename, String s1, String s2)
		{
			this.fileName = filename;
			this.footer = s1;
			this.hashSuffix = s2;

			try
			{
				this.digest = MessageDigest.getInstance("SHA-1");
			}
			catch (Throwable throwable)
			{
			}
		}

		// Base64-encodes the buffered bytes with '+', '/' and '=' URL-escaped
		private int encodeBlock(OutputStream os, byte[] output, boolean flag) throws IOException
		{
			int i = this.pendingBytes;
			this.pendingBytes = 0;
			int j = 0;
			int l = 0;
			int k = 0;
			while (j < i)
			{
				if (flag || j + 2 < i)
				{
					byte[] data = this.readBuffer;
					int bits = (data[j] & 0xff) << 16;
					if (j + 1 < i)
					{
						bits |= (data[j + 1] & 0xff) << 8;
					}
					else
					{
						++l;
					}

					if (j + 2 < i)
					{
						bits |= data[j + 2] & 0xff;
					}
					else
					{
						++l;
					}

					for (int m = 0; m < 4 - l; ++m)
					{
						byte c = this.base64Alphabet[(0xfc0000 & bits) >> 18];
						if (c == 43)
						{
							output[k++] = '%';
							output[k++] = '2';
							output[k++] = 'B';
						}
						else if (c == 47)
						{
							output[k++] = '%';
							output[k++] = '2';
							output[k++] = 'F';
						}
						else
						{
							output[k++] = c;
						}

						bits <<= 6;
					}
					j += 3;
					continue;
				}
				// keep the incomplete group for the next call
				byte[] data = this.readBuffer;
				int pos = this.pendingBytes;
				this.pendingBytes = pos + 1;
				data[pos] = data[j];
				if (++j < i)
				{
					this.pendingBytes = pos + 2;
					data[pos + 1] = data[j];
				}
				break;
			}

			if (flag)
			{
				for (int m = 0; m < l; ++m)
				{
					output[k++] = '%';
					output[k++] = '3';
					output[k++] = 'D';
				}
			}

			if (k > 0 && os != null)
			{
				os.write(output, 0, k);
			}

			return k;
		}

		@Override
		public long writeChunk(OutputStream os, long maxOutput, byte[] buffer) throws IOException
		{
			if (this.readCount < 0)
			{
				return -1L;
			}
			long limit = (maxOutput <= 0L || maxOutput >= buffer.length ? buffer.length : maxOutput) - 10L;
			int encoded = 0;
			if (this.source == null)
			{
				this.source = new BufferedInputStream(StringUtils.openFileStream(this.fileName), buffer.length);
				this.readBuffer = new byte[(int) limit + 10];
				this.pendingBytes = 0;
			}

			int read = this.source.read(this.readBuffer, this.pendingBytes, (int) (limit * 3L / 4L / 3L) - this.pendingBytes);
			this.readCount = read;
			if (read >= 0)
			{
				if (read > 0)
				{
					if (this.footer != null)
					{
						this.digest.update(this.readBuffer, this.pendingBytes, read);
					}

					this.pendingBytes += this.readCount;
					encoded = this.encodeBlock(os, buffer, false);
				}
				return encoded;
			}

			int encodeLen;
			if (this.pendingBytes > 0)
			{
				encodeLen = this.encodeBlock(os, buffer, true);
			}
			else
			{
				encodeLen = 0;
			}

			if (this.footer != null)
			{
				byte[] footerBytes = this.footer.getBytes("UTF-8");
				int total = encodeLen + footerBytes.length;
				if (os != null)
				{
					os.write(footerBytes);
				}

				byte[] hash = this.digest.digest();
				byte[] hashBytes = StringUtils.urlEncode(StringUtils.encodeBytes(hash, hash.length) + "." + this.hashSuffix).getBytes("UTF-8");
				encodeLen = total + hashBytes.length;
				if (os != null)
				{
					os.write(hashBytes);
				}
			}

			try
			{
				if (this.source != null)
				{
					this.source.close();
				}

				this.source = null;
			}
			catch (Throwable throwable)
			{
			}

			this.readBuffer = null;
			this.pendingBytes = 0;
			return encodeLen;
		}

		@Override
		public void reset()
		{
			this.readCount = 0;
			this.pendingBytes = 0;
			this.readBuffer = null;

			try
			{
				if (this.source != null)
				{
					this.source.close();
				}

				this.source = null;
			}
			catch (Throwable throwable)
			{
			}

			this.digest.reset();
		}

		@Override
		public long getLength() throws IOException
		{
			this.reset();
			byte[] buffer = new byte[204800];
			long len = 0L;
			long length = 0L;
			while (len >= 0L)
			{
				len = this.writeChunk(null, 204800L, buffer);
				if (len > 0L)
				{
					length += len;
				}
			}

			this.reset();
			return length;
		}
	}

	public static class StringBody implements ConnectionThread.StreamBody
	{
		byte[] bytes;
		long offset = 0L;
		String text;

		public StringBody(String t)
		{
			text = t;
		}

		@Override
		public long writeChunk(OutputStream os, long maxOutput, byte[] buffer) throws IOException
		{
			if (bytes == null)
			{
				bytes = text.getBytes("UTF-8");
			}

			long length = (long) bytes.length;
			if (maxOutput <= 0L || maxOutput >= (long) buffer.length)
			{
				maxOutput = (long) buffer.length;
			}

			if (offset < length)
			{
				long writeLen = Math.min(length - offset, maxOutput);
				os.write(bytes, (int) (offset), (int) writeLen);
				offset += writeLen;
				return writeLen;
			}
			else
			{
				bytes = null;
				return -1L;
			}
		}

		@Override
		public void reset()
		{
			bytes = null;
			offset = 0L;
		}

		@Override
		public long getLength() throws UnsupportedEncodingException
		{
			return this.text != null ? (long) this.text.getBytes("UTF-8").length : 0L;
		}
	}
}
