/*
 * Keeps a TURN token current and feeds it to the native RtcLib. requestTokenUpdate hands work to
 * BackgroundExecutor, where updateTokenIfNeeded uses the account settings and the TurnConfig
 * timestamps to decide whether to POST for a new token. The TokenDownloadHandler callbacks record
 * the outcome in TurnConfig, clear the requesting flag and call notifyTokenRequestCompleted. That
 * method pushes the token into RtcLib, schedules the next refresh alarm and runs the callbacks
 * queued in pendingCallbacks on ActivityQueue. The requesting, rtc_initialized and
 * pendingCallbacks fields of the singleton, plus the TurnConfig held by NetworkCommunicator, are
 * the state shared across these steps.
 */
package com.belravo.trillian.android;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class FadeAnimation {

	/**
	 * Lazily created by getInstance.
	 */
	private static FadeAnimation instance;

	/**
	 * Age after which a fetched token is refreshed: 23 h = 82,800,000 ms; checks and alarms act 5
	 * s earlier.
	 */
	private final long tokenMaxAge = 23*60*60*1000L;
	/**
	 * Retry wait after a failure recorded with turnValid true, which is the onError path: 15 min =
	 * 900,000 ms.
	 */
	private final long shortRetryDelay = 15*60*1000L;
	/**
	 * Retry wait after a failure recorded with turnValid false, from a bad HTTP status or an
	 * unusable response: 30 min = 1,800,000 ms.
	 */
	private final long longRetryDelay = 30*60*1000L;

	/**
	 * Set once updateTokenInRtc has called RtcLib.initialize; later calls use updateTurnToken
	 * instead. Nothing here resets it.
	 */
	private boolean rtc_initialized = false;
	/**
	 * True while a POST is in flight; set just before sending and cleared by each handler path, so
	 * overlapping refresh requests share the one request.
	 */
	private boolean requesting = false;
	private long lastErrorTimestamp = 0;

	/**
	 * Runnables waiting for the next completion; filled by updateTokenIfNeeded and drained by
	 * notifyTokenRequestCompleted.
	 */
	private Vector pendingCallbacks = new Vector();

	public static final FadeAnimation getInstance() {
		if (instance == null) instance = new FadeAnimation();
		return instance;
	}

	public FadeAnimation() {
	}


	/**
	 * Called after every decision or request outcome. state_changed true means TurnConfig was
	 * altered, so RtcLib gets the new values and the next alarm is rescheduled; RtcLib is also set
	 * up on the very first call even when nothing changed.
	 */
	private void notifyTokenRequestCompleted(boolean state_changed) {
		final String tag = "AVCallTURNToken.OnTokenRequestCompleted";

		LogAvCallFile.GetInstance().Write(tag + " Start");

		if (state_changed || !rtc_initialized) {
			updateTokenInRtc();
		}

		if (state_changed) {
			NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
			LogAvCallFile.GetInstance().Write(tag + " Token State Was Changed, token.timestamp = "+token.turnTimestamp+" token.error_timestamp = "+token.turnLastUpdate+" token.hadNetworkError = "+token.turnValid);
			// Stays 0 when neither timestamp is set, so no alarm is scheduled.
			long alarm_time = 0;
			if (token.turnTimestamp > 0) {
				long normal_alarm_time = token.turnTimestamp + tokenMaxAge;
				alarm_time = normal_alarm_time - System.currentTimeMillis();
			}
			// A pending retry overrides the token-age deadline computed above. Example:
			// turnLastUpdate one minute ago with turnValid true gives 900,000 - 60,000 = 840,000
			// ms.
			if (token.turnLastUpdate > 0) {
				long error_alarm_time = token.turnLastUpdate + (token.turnValid ? shortRetryDelay : longRetryDelay);
				alarm_time = error_alarm_time - System.currentTimeMillis();
			}
			if (alarm_time > 0) {
				// Fires 5 s before the deadline but at least 100 ms out: 840,000 becomes 835,000,
				// and 3,000 becomes 100. The alarm forces an update and passes no callback.
				TrillianService.scheduleAlarm(new Runnable() { public void run() {
					requestTokenUpdate(true, null);
				}}, Math.max(alarm_time, 5100) - 5000); // set to 5 sec before expiration

			}
		}

		// Snapshot, then clear, so callbacks queued while these run wait for the next completion
		// instead of being run or lost during the iteration.
		final Vector callbacks = (Vector)pendingCallbacks.clone();
		pendingCallbacks.clear();

		ActivityQueue.getInstance().post(new Runnable() { public void run() {
			for (int ix=0; ix<callbacks.size(); ix++) {
				// Each callback's exception is swallowed so the rest still run and
				// OnTurnTokenUpdate is still reached.
				try {
					((Runnable)callbacks.elementAt(ix)).run();
				} catch(Throwable e){}
			}
			callbacks.clear();
			AVCallStuff.GetInstance().OnTurnTokenUpdate();
		}});

		LogAvCallFile.GetInstance().Write(tag + " End");
	}

	/**
	 * Passes the owner and token name from the server reply to TurnConfig.load.
	 */
	private void storeToken(String owner, String name) {
		TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().load(owner, name);
	}

	/**
	 * Decides whether the token needs a refresh and, unless justCheck is set, starts one. Returns
	 * true when a request was sent, is already in flight, or could not be built for a business
	 * account; returns false when no update is needed or a precondition fails. With justCheck it
	 * only reports need_update, and neither queues the callback nor notifies.
	 */
	private boolean updateTokenIfNeeded(boolean updateAnyway, Runnable runOnTokenReady, boolean justCheck){
		final String tag = "AVCallTURNToken.UpdateTokenIfNeeded";

		LogAvCallFile.GetInstance().Write(tag + " Start updateAnyway = "+updateAnyway+" justCheck = "+justCheck);

		// Now manage TURN tokens
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) return false;

		// On this return and the login-check return before it, runOnTokenReady is not queued and
		// so never runs.
		if(!AVCallStuff.GetInstance().IsAVCallSupported()) return false;

		// Queued before deciding, so the callback runs on whichever completion comes next,
		// including one from a request already in flight.
		if (runOnTokenReady != null && !justCheck){
				pendingCallbacks.add(runOnTokenReady);
		}

		NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();

		boolean need_update = false;

		// For a business account, any difference between the four account settings and the cached
		// TurnConfig fields forces a refresh.
		if (TrillianAPI.GetInstance().IsBusinessAccount() &&
				(!StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn"), token.turn) ||
						!StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.hostname"), token.turnHostname) ||
				!StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.token"), token.turnAuthToken) ||
				!StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.hostname"), token.turnAuthHostname))) {
			need_update = true;
		}

		// A business setting of "0" clears the token, loads empty values and reports completion.
		// It passes need_update as state_changed, so RtcLib and the alarm follow the cleared
		// values when the settings differed.
		if (TrillianAPI.GetInstance().IsBusinessAccount() &&
				StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn"), "0")) {
			if (justCheck){
				return false;
			}
			token.clear();
			token.load(null, null);
			notifyTokenRequestCompleted(need_update);
			return false;
		}

		// turnLastUpdate > 0 marks a failed attempt waiting to retry: updateAnyway or a settings
		// change forces the update, and otherwise it waits the retry delay minus 5 s. Outside that
		// state only token age counts and updateAnyway has no effect; with turnTimestamp 0 the age
		// equals the current time, so an update is needed.
		if (token.turnLastUpdate > 0) {
			if (updateAnyway || need_update) need_update = true;
			if (System.currentTimeMillis() - token.turnLastUpdate >= (token.turnValid ? shortRetryDelay : longRetryDelay) - 5000) need_update = true;
		} else {
			if (System.currentTimeMillis() - token.turnTimestamp >= tokenMaxAge - 5000) need_update = true;
		}

		if (justCheck){
			return need_update;
		}

		if (need_update) {
			LogAvCallFile.GetInstance().Write(tag + " Need Update Token, isRequesting = " + requesting);

			// A request is already out; the callback queued above will run when it completes.
			if (requesting) {
				return true;
			}

			String max_validity = "scope=" + StringUtils.urlEncode("* turn:///*") + "&expiresin=86400&";
			String params = max_validity;
			String url = null;

			// In-house business accounts, and business accounts with both auth settings present,
			// request from the configured auth host using the configured token; all other accounts
			// use their own login.
			if(TrillianAPI.GetInstance().IsBusinessInHouseAccount() || (TrillianAPI.GetInstance().IsBusinessAccount() && TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.token") != null && TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.hostname") != null)){
				String hostname = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.hostname");
				String token_secret = TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.turn.auth.token");
				// Without a hostname or token no request is sent, but the queued callbacks are
				// still released.
				if (StringUtils.isNullOrEmpty(hostname) || StringUtils.isNullOrEmpty(token_secret)) {
					notifyTokenRequestCompleted(false);
					return true;
				}
				params += "token=" + StringUtils.urlEncode(token_secret);
				url = "https://" + hostname + "/v2/" + TrillianAPI.GetInstance().GetDomainOfAccount() + "/tokens/";
			} else { // request token with the account's own credentials
				String jid = TrillianAPI.GetInstance().GetAstraAccountName();
				String domain = TrillianAPI.GetInstance().GetDomainOfAccount();
				// A name without '@' gets the default service domain appended, and that domain
				// also replaces the one used in the URL.
				if (jid.indexOf('@') < 0) {
					domain = "chat-service.example";
					jid += "@" + domain;
				}

				params += "im=" + StringUtils.urlEncode(jid);
				// A session token is preferred over the password; with neither, only the scope,
				// expiry and im parameters go out.
				if (!StringUtils.isNullOrEmpty(TrillianAPI.GetInstance().GetNetworkCommunicator().getToken())) {
					params += "&token=" + StringUtils.urlEncode(TrillianAPI.GetInstance().GetNetworkCommunicator().getToken());
				} else if (!StringUtils.isNullOrEmpty(TrillianAPI.GetInstance().GetAstraAccountPassword())) {
					params += "&password=" + StringUtils.urlEncode(TrillianAPI.GetInstance().GetNetworkCommunicator().getPassword());
				}
				url = "https://api.chat-service.example/v2/" + domain + "/users/" + TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount() + "/tokens/";
			}

			// Clearing the retry state means checks made while the request is in flight use the
			// token-age branch.
			requesting = true;
			token.turnLastUpdate = 0;
			token.turnValid = false;

			LogAvCallFile.GetInstance().Write(tag + " Need Update Token, Sending request to server");

			ConnectionThread conn = new ConnectionThread(null);
			conn.resume();
			conn.sendRequestWithType(params, new TokenDownloadHandler(), url, "POST");
			return true;
		}

		LogAvCallFile.GetInstance().Write(tag + " Token is fine or no need update yet, token.timestamp = "+token.turnTimestamp+" token.error_timestamp = "+token.turnLastUpdate+" token.hadNetworkError = "+token.turnValid);
		notifyTokenRequestCompleted(false);
		return false;
	}

	/**
	 * Receives the POST outcome through the connection callbacks. Each path records the result in
	 * TurnConfig, clears requesting and runs notifyTokenRequestCompleted(true) on
	 * BackgroundExecutor rather than on the connection thread.
	 */
	private class TokenDownloadHandler extends SslCertificateHandler {

		int retryCount = 0;

		/**
		 * On a network failure, sets turnLastUpdate to now and turnValid to true, so the next
		 * attempt comes after the 15-minute delay. It returns true in every case, even when
		 * recording fails.
		 */
		@Override
		public boolean onError(ConnectionThread thread, Object request, Object what) {
			try {
				retryCount++;
				if (retryCount < 1) {
					Thread.sleep(1000);
					return false;
				}

				LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseException");

				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
				token.turnLastUpdate = System.currentTimeMillis();
				token.turnValid = true;
				requesting = false;
				BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));
			} catch (Throwable e) {
				requesting = false;
				BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));
			}

			return true;
		}

		/**
		 * Resets the retry state and releases waiters as a finished request would, so requesting
		 * is cleared as soon as this fires.
		 */
		@Override
		public boolean onStart(ConnectionThread thread, Object request) {
			LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnCancelledRequest");

			NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
			token.turnLastUpdate = 0;
			token.turnValid = true;
			requesting = false;
			BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));

			return true;
		}

		/**
		 * A status other than 200 or 201 records a failure with turnValid false, giving the
		 * 30-minute retry; otherwise the reply is parsed for a token name and owner.
		 */
		@Override
		public boolean onResponse(ConnectionThread thread, int http_code, Object request, String responseHeader, Vector responseHeaders, InputStream responseBodyInputStream) {

			try {
				LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseData");

				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();

				if (http_code != 200 && http_code != 201) {
					LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseData Error http_code = "+http_code);

					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
					requesting = false;
					BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));
					return true;
				}
			} catch (Throwable e) {}

			// Errors thrown by the status check above are swallowed, and execution continues into
			// parsing.
			try {
				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
				class tokenOwnerInfo { String tokenName; String ownerName; };
				final tokenOwnerInfo info = new tokenOwnerInfo();
				// Response: <token name="..."><owner>...</owner></token>
				XmlParser xml = new XmlParser();
				// The string parsed is responseHeader. The handler remembers the last opened tag,
				// keeps text only while that tag is owner, and reads the name attribute from the
				// token tag.
				xml.parse(responseHeader, new XmlParser.Handler2() {
					String currentTag = null;

					@Override
					public void onText(String propertyName, int begin, int end) {
						if (StringUtils.isEqual(currentTag, "owner")) info.ownerName = StringUtils.unescape(propertyName.substring(begin, end));
					}
					@Override
					public void onStartTag(String propertyName, Hashtable structureProperties) {
						currentTag = propertyName;
						if(StringUtils.isEqual(propertyName, "token")) {
							info.tokenName = (String)structureProperties.get("name");
						}
					}
				});

				// With both parts present, the retry state is cleared and the token stored. If
				// either is missing it counts as a failure with turnValid false, so the retry
				// waits 30 minutes.
				if (info.tokenName != null && info.ownerName != null) {
					token.turnLastUpdate = 0;
					token.turnValid = false;
					storeToken(info.ownerName, info.tokenName);
				} else {
					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
				}

				requesting = false;
				BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));
				return true;
			} catch (Throwable e) {
				// Any parse or storage failure is recorded the same way, and requesting is still
				// cleared so later refreshes are not blocked.
				try {
					NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
				} catch (Throwable e2) {}
				requesting = false;
				BackgroundExecutor.execute(() -> notifyTokenRequestCompleted(true));
			}
			return true;
		}
	}

	/**
	 * Loads the native library if needed, then initializes RtcLib on the first call, passing a
	 * temp directory, or updates its token on later calls. Either way it passes the hostname, key
	 * and secret from the current NetworkCommunicator state.
	 */
	private void updateTokenInRtc() {

		LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenInRTC");
		if (!RtcLib.isLoaded()) {
			RtcLib.loadLibrary();
		}
		if(rtc_initialized) {
			RtcLib.updateTurnToken(TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnHostname(),
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnKey,
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnSecret
			);
		}
		else {
			rtc_initialized = true;

			String apiURL = MediaFileCache.getTmpPath();
			try {
				// A failure to create the directory is ignored, and initialization still goes
				// ahead.
				StringUtils.createDirectory(apiURL);
			} catch (Throwable e) {
			}
			RtcLib.initialize(apiURL,
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnHostname(),
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnKey,
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnSecret);
		}
	}

	public boolean isRtcInitialized()
	{
		return rtc_initialized;
	}

	/**
	 * Public entry point, also used by the refresh alarm. It runs the check on BackgroundExecutor
	 * and returns before any decision is made; token_ready, once queued, runs later on
	 * ActivityQueue.
	 */
	public void requestTokenUpdate(final boolean updateAnyway, final Runnable token_ready) {
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				updateTokenIfNeeded(updateAnyway, token_ready, false);
			}
		});
	}

}
