/*
 * Keeps the TURN credentials used by the native RTC library fresh for audio/video calls. The
 * public UpdateTokenIfNeeded hops to a job thread, queues the caller's callback, and uses the
 * shared TurnConfig timestamps (plus domain policy for business accounts) to decide whether to
 * POST a token request. DownloadTokenHandler receives the response, error or cancellation, stamps
 * TurnConfig and posts OnTokenRequestCompleted. That method pushes the credentials into RtcLib,
 * schedules the next refresh alarm and runs the queued callbacks on the UI thread. isRequesting_
 * stops a second request from starting while one is pending.
 */
package com.belravo.trillian.android;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AVCallTURNToken
	{
	/**
	 * Normal token lifetime: 23 hours, or 82,800,000 ms. This is shorter than the 86400-second
	 * expiry requested in the payload, so the refresh happens before the server-side expiry.
	 */
	private final long TURN_TOKEN_REFRESH = 23 * 3600 * 1000;
	/**
	 * Retry delay after a failed request, used while turnValid is true: 15 minutes, or 900,000 ms.
	 */
	private final long TURN_TOKEN_NETWORK_ERROR_REFRESH = 15 * 60 * 1000;
	/**
	 * Retry delay after a failed request, used while turnValid is false: 30 minutes, or 1,800,000
	 * ms.
	 */
	private final long TURN_TOKEN_SERVER_ERROR_REFRESH = 30 * 60 * 1000;
	/**
	 * Set once by the first UpdateTokenInRTC. It selects RtcLib.initialize on the first call and
	 * updateTurnToken on later calls.
	 */
	private boolean isRTCInitialized_ = false;
	
	/**
	 * True from the moment a request is sent until one of the handler callbacks clears it. While
	 * it is set, further update calls only queue their callbacks.
	 */
	private boolean isRequesting_ = false;
	private long timestampLastError_ = 0; 
	
	/**
	 * Callbacks waiting for the next completion. OnTokenRequestCompleted drains all of them,
	 * whether the outcome was success, error or no request at all.
	 */
	private Vector<Runnable> actionsOnTokenRequestCompleted_ = new Vector<Runnable>();
	
	
	
	//singleton stuff
	private static AVCallTURNToken singelton_ = null;
	public static final AVCallTURNToken GetInstance() 
		{
		if (singelton_ == null)
			{
			singelton_ = new AVCallTURNToken();
			}
		return singelton_;
		}
	
	
	
	
	
	public boolean IsRTCInitialized()
		{
		return isRTCInitialized_;
		}
	
	/**
	 * Runs the check on a job thread, so the caller never blocks on policy lookups or network
	 * setup. action may be null when no callback is wanted.
	 */
	public void UpdateTokenIfNeeded(final boolean updateAnyway, final Runnable action)
		{
		JobThreads.Run
			(new Runnable()
				{
				@Override
				public void run()
					{
					UpdateTokenIfNeeded(updateAnyway, action, false);
					}
				});
		}
	
	/**
	 * Returns true when a request was sent or is already pending. Returns false when none was
	 * needed or TURN is disabled. Returns early without queuing action when not logged in or AV
	 * calls are unsupported, so that callback never runs. With justCheck it returns the decision
	 * with no side effects.
	 */
	private boolean UpdateTokenIfNeeded(boolean updateAnyway, Runnable action, boolean justCheck)
		{
		LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenIfNeeded Start updateAnyway = " + updateAnyway + " justCheck = " + justCheck);
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return false;
		if (!AVCallStuff.GetInstance().IsAVCallSupported())
			return false;
		//register callback if required
		if (action != null && !justCheck)
			actionsOnTokenRequestCompleted_.add(action);
		//check if need sending token request 
		NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
		// For business accounts, any difference between the four TURN policy values and the cached
		// TurnConfig fields counts as a state change. A change forces a request and an RTC update.
		boolean tokenStateChanged = false;
		if (TrillianAPI.GetInstance().IsBusinessAccount() &&
			(!Utils.strEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn"), token.turn)
		 ||  !Utils.strEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.hostname"), token.turnHostname)
		 ||	 !Utils.strEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.token"), token.turnAuthToken)
		 ||  !Utils.strEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.hostname"), token.turnAuthHostname)))
			{
			tokenStateChanged = true;
			}
		
		
		
		
		
		//check turn server feature
		if (TrillianAPI.GetInstance().IsBusinessAccount() &&
			Utils.strEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn"), "0"))
			{
			// Policy value "0" turns TURN off. The cached token is wiped and completion runs at
			// once, so RTC and waiting callbacks see the empty config.
			if (!justCheck)
				{
				token.clear();
				token.load(null, null);
				OnTokenRequestCompleted(tokenStateChanged);
				}
			return false;
			}
		
		
		
		
		
		boolean needUpdate = tokenStateChanged;
		// A non-zero turnLastUpdate marks the time of the last failed attempt. Example: with
		// turnValid false, a failure 29 min 56 s ago meets 1,800,000 − 5000 ms and triggers a
		// retry.
		if (token.turnLastUpdate > 0)
			{
			if (updateAnyway || tokenStateChanged)
				needUpdate = true;
			
			final long refreshTime = token.turnValid ? TURN_TOKEN_NETWORK_ERROR_REFRESH : TURN_TOKEN_SERVER_ERROR_REFRESH;
			if (System.currentTimeMillis() - token.turnLastUpdate >= refreshTime - 5000) //give a 5 sec margin
				{
				needUpdate = true;
				}
			}
		else
			{
			// With no recorded failure, only the token's age counts here, and updateAnyway is not
			// consulted. For example, a token issued 22 h 59 m 56 s ago is due.
			if (System.currentTimeMillis() - token.turnTimestamp >= TURN_TOKEN_REFRESH - (5000))
				needUpdate = true;
			}
		if (justCheck)
			return needUpdate; 
		
		
		
		
		
		if (needUpdate)
			{
			LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenIfNeeded Need Update Token, isRequesting = " + isRequesting_);
			if (!isRequesting_)
				{
				String payload = null;
				String url = null;
				if (TrillianAPI.GetInstance().IsBusinessInHouseAccount() || (TrillianAPI.GetInstance().IsBusinessAccount() &&
					TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.token") != null &&
					TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.hostname") != null))
					{
					String _hostname = TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.hostname");
					String _tokenAuth = TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDomainPolicyItemString("trillian.turn.auth.token");
					if (Utils.IsNullOrEmpty(_hostname) || Utils.IsNullOrEmpty(_tokenAuth))
						{
						// Returns true without sending and without calling completion, so any
						// queued callbacks stay pending until a later completion.
						return true; //we should not send token request
						}
					payload = "token=" + Utils.ConvertToURLEncoding(_tokenAuth);
					url = "https://" + _hostname + "/v2/" + TrillianAPI.GetInstance().GetDomainOfAccount() + "/tokens/";
					}
				else
					{
					String astraAccountName = TrillianAPI.GetInstance().GetAstraAccountName();
					String domainName = TrillianAPI.GetInstance().GetDomainOfAccount();
					// Account names without a domain are treated as trillian.im users for both the
					// im field and the URL path.
					if (astraAccountName.indexOf('@') < 0)
						{
						astraAccountName += "@trillian.im"; //in case of no domain we use trillian.im by default
						domainName = "trillian.im";
						}
					payload = "im=" + Utils.ConvertToURLEncoding(astraAccountName);
					if (!Utils.IsNullOrEmpty(TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountXToken()))
						payload += "&token=" + Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountXToken());
					else
						if (!Utils.IsNullOrEmpty(TrillianAPI.GetInstance().GetAstraAccountPassword()))
							payload += "&password=" + Utils.ConvertToURLEncoding(TrillianAPI.GetInstance().GetNetworkCommunicator().GetAstraAccountPassword());
					
					url = "https://api.trillian.im/v2/" + domainName + "/users/" + TrillianAPI.GetInstance().GetUsernamePartWithoutDomainOfAccount() + "/tokens/";
					}
				// The flag and the error-state reset happen before sending, so a check during the
				// request does not start another one.
				isRequesting_ = true;
				
				token.turnLastUpdate = 0;
				token.turnValid = false; 
				
				// The scope and expiry are prepended, giving a body such as
				// scope=…&expiresin=86400&im=…&token=….
				payload = "scope=" + Utils.ConvertToURLEncoding("* turn:///*") + "&expiresin=86400&"+payload; //we use max 24 hours expire
				LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenIfNeeded Need Update Token, Sending request to server");
				ConnectionThread downloadThread = new ConnectionThread(null);
				// The connection thread is resumed before SendRequest is called.
				downloadThread.Resume();
				downloadThread.SendRequest(payload, new DownloadTokenHandler(), url, "POST");
				}
			// If a request was already in flight, the action queued above runs when that request
			// completes.
			return true;
			}
		else
			{
			LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenIfNeeded Token is fine or no need update yet, token.timestamp = " + token.turnTimestamp + " token.error_timestamp = " + token.turnLastUpdate +
				" token.hadNetworkError = " + token.turnValid);
			OnTokenRequestCompleted(tokenStateChanged);
			return false;
			}
		}
	

	
	/**
	 * tokenStateChanged is true after every server response, failure or cancellation, and after a
	 * policy change. RTC is also updated when it has never been initialized.
	 */
	private void OnTokenRequestCompleted(boolean tokenStateChanged)
		{
		LogAvCallFile.GetInstance().Write("AVCallTURNToken.OnTokenRequestCompleted Start");
		if (tokenStateChanged || !isRTCInitialized_)
			UpdateTokenInRTC();

		//schedule automatic update when the token or the error period expires
		if (tokenStateChanged)
			{
			NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
			LogAvCallFile.GetInstance().Write("AVCallTURNToken.OnTokenRequestCompleted Token State Was Changed, token.timestamp = " + token.turnTimestamp + " token.error_timestamp = " + token.turnLastUpdate +
				" token.hadNetworkError = " + token.turnValid);
			
			long ts = 0;
			// The delay is taken from the token's age, but the error timestamp overrides it when
			// set. Example: if a failure was 5 min ago with turnValid true, ts = 15 − 5 = 10 min.
			if (token.turnTimestamp > 0)
				{
				ts = token.turnTimestamp + TURN_TOKEN_REFRESH - System.currentTimeMillis(); 
				}
			
			if (token.turnLastUpdate > 0)
				{
				ts = token.turnLastUpdate + (token.turnValid ? TURN_TOKEN_NETWORK_ERROR_REFRESH : TURN_TOKEN_SERVER_ERROR_REFRESH) - System.currentTimeMillis();
				}
			
			// The alarm fires 5 s before the deadline, but never sooner than 100 ms. For example,
			// ts = 600,000 gives 595,000 ms, and ts = 3000 gives max(3000, 5100) − 5000 = 100 ms.
			if (ts > 0)
				TrillianService.scheduleAlarm
					(new Runnable()
						{
						@Override
						public void run()
							{
							UpdateTokenIfNeeded(true, null);
							}
						}, Math.max(ts, 5100) -5000); //we try again with gap 5 sec before, this keeps from zero time schedulation
			}
		
		// The list is snapshotted and cleared here, so callbacks queued after this point wait for
		// the next completion instead of running now.
		final Vector<Runnable> actionsOnTokenRequestCompletedCopy = (Vector<Runnable>) actionsOnTokenRequestCompleted_.clone();
		actionsOnTokenRequestCompleted_.clear();
		
		ActivityQueue.GetInstance().PostToUIThread
			(new Runnable()
				{
				@Override
				public void run()
					{
					// A throwing callback is ignored so the remaining callbacks and the
					// notification update still run.
					for (int i=0; i<actionsOnTokenRequestCompletedCopy.size(); ++i)
						try
							{
							actionsOnTokenRequestCompletedCopy.elementAt(i).run();
							}
						catch (Throwable e)
							{
							}
					actionsOnTokenRequestCompletedCopy.clear();
					
					//just update notification state
					AVCallStuff.GetInstance().OnTurnTokenUpdate();
					}
				});
		LogAvCallFile.GetInstance().Write("AVCallTURNToken.OnTokenRequestCompleted End");
		}
	
	
	
	
	/**
	 * Stores the owner and name returned by the server into the shared TurnConfig. RTC reads its
	 * hostname, key and secret from there.
	 */
	private void SetToken(String tokenOwner, String tokenName)
		{
		TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().load(tokenOwner, tokenName); 
		}
	
	private void UpdateTokenInRTC()
		{
		LogAvCallFile.GetInstance().Write("AVCallTURNToken.UpdateTokenInRTC");
		// The native library is loaded on demand before the first initialize or update call.
		if (!RtcLib.isLoaded())
			RtcLib.loadLibrary();

		if (isRTCInitialized_)
			{
			RtcLib.updateTurnToken(TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnHostname(),
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnKey,
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnSecret);
			}
		else
			{
			isRTCInitialized_ = true;
			String tempDir = AstraAccountProfile.GetTempDir();
			try
				{
				// A failure to create the directory is ignored; initialization proceeds with the
				// path anyway.
				Utils.MakeDir(tempDir);
				}
			catch (Throwable e)
				{
				}
	        RtcLib.initialize(tempDir,
	        		TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnHostname(),
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnKey,
					TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig().turnSecret);
			}
		}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Each request gets a new handler. Every exit path clears isRequesting_ and posts
	 * OnTokenRequestCompleted(true) to a job thread.
	 */
	private class DownloadTokenHandler extends ConnectionThreadDefaultHandler
		{
		int triesCount_ = 0;
		@Override
		public boolean OnResponseData(ConnectionThread connection_thread, int http_code, Object request_data_object, String response_string,
				Vector<String> cookies, InputStream response_stream)
			{
			try
				{
				LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseData");
				
				//check http_code
				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
				// A status other than 200 or 201 is recorded with turnValid false, which selects
				// the 30-minute retry interval.
				if (http_code != 200 && http_code != 201)
					{
					LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseData Error http_code = " + http_code);
					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
					
					isRequesting_ = false;
					JobThreads.Run
						(new Runnable()
							{
							@Override
							public void run()
								{
								OnTokenRequestCompleted(true);
								}
							});									
					return true;
					}
				}
			catch (Throwable t)
				{
				}
			
			
			try
				{
				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
				
				//we expect a response with a token element carrying the token name attribute
				//and an owner element carrying the token owner
				class Result {String tokenOwner; String tokenName;};
				final Result result = new Result();
				// StartElement remembers the current element name. The "name" attribute of <token>
				// becomes the token name, and text seen while the current element is <owner>
				// becomes the owner after XML unescaping.
				new XMLSAXParser().Parse(response_string,
					new XMLSAXParser.Handler()
					{
					String attr = null;
					public void StartElement(String name, Hashtable<String, String> attrs)
						{
						attr = name;
						if (Utils.strEqualIgnoreCase(name, "token"))
							{
							result.tokenName = attrs.get("name");
							}
						}
   					public void Characters(String str, int start, int end)
						{
						if (Utils.strEqualIgnoreCase(attr, "owner"))
							{
							result.tokenOwner = Utils.ConvertFromXML(str.substring(start, end));
							}
						}
				 	});
				// Both values must be present. Otherwise the response counts as a failure and is
				// stamped for a 30-minute retry.
				if (result.tokenName != null && result.tokenOwner != null)
					{
					token.turnLastUpdate = 0; 
					token.turnValid = false;
					SetToken(result.tokenOwner, result.tokenName);
					}
				else
					{
					//error, lets count error timestamp
					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
					}
				}
			catch (Throwable t)
				{
				try
					{
					NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
					//error, lets count error timestamp
					token.turnLastUpdate = System.currentTimeMillis();
					token.turnValid = false;
					}
				catch (Throwable e)
					{
					}
				}
			isRequesting_ = false;
			JobThreads.Run
				(new Runnable()
					{
					@Override
					public void run()
						{
						OnTokenRequestCompleted(true);
						}
					});									
			return true;
			}



		/**
		 * A transport failure is stamped with turnValid true, which selects the shorter 15-minute
		 * retry interval.
		 */
		@Override
		public boolean OnResponseException(ConnectionThread connection_thread, Object request_data_object, Object exception_object)
			{
			try
				{
				triesCount_ += 1;
				if (triesCount_ < 1)
					{
					Thread.sleep(1000);
					return false;
					}
				LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnResponseException");
				
				NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
				//error lets count timestamp
				token.turnLastUpdate = System.currentTimeMillis();
				token.turnValid = true;
				
				isRequesting_ = false;
				JobThreads.Run
					(new Runnable()
						{
						@Override
						public void run()
							{
							OnTokenRequestCompleted(true);
							}
						});									
				return true;
				}
			catch (Throwable e)
				{
				// Even if stamping fails, the pending flag is cleared and completion still runs,
				// so queued callbacks are not stranded.
				isRequesting_ = false;
				JobThreads.Run
				(new Runnable()
					{
					@Override
					public void run()
						{
						OnTokenRequestCompleted(true);
						}
					});									
				return true;
				}
			}

		
		
		/**
		 * Cancellation is not treated as a failure. With turnLastUpdate at 0, the next check and
		 * the scheduled alarm fall back to the token's 23-hour age.
		 */
		@Override
		public boolean OnCancelledRequest(ConnectionThread connection_thread, Object request_data_object)
			{
			LogAvCallFile.GetInstance().Write("AVCallTURNToken.DownloadTokenHandler.OnCancelledRequest");

			NetworkCommunicator.TurnConfig token = TrillianAPI.GetInstance().GetNetworkCommunicator().getTurnConfig();
			//reset timestamp
			token.turnLastUpdate = 0; 
			token.turnValid = true;
			
			isRequesting_ = false;
			JobThreads.Run
				(new Runnable()
					{
					@Override
					public void run()
						{
						OnTokenRequestCompleted(true);
						}
					});									
			return true;
			}
		}
	
	
	}
