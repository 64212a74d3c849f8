/*
 * Screen where a user enters the confirmation code for a new account and sends it to the signup
 * server. launch must run first: it stores the username and password in static fields, then shows
 * the screen. onCreate takes a ConnectionThread from the pool, and submitCode posts the
 * URL-encoded credentials and code through it while a progress dialog is shown. SignupCallback
 * handles the reply; on success it creates or updates the stored account, schedules a save, shows
 * the loading screen and starts the login on a background thread.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

//=========================================================================================================
public final class ConfirmationCodeScreen
//=========================================================================================================
	extends BaseActivity
{
	// ====
	// STATICS:
	// ====
	private static String username;
	private static String password;
	/**
	 * Owner code for the progress dialog request, drawn from ActivityQueue once when the class is
	 * initialized.
	 */
	private static final int progressDialogOwnerId = ActivityQueue.nextRequestCode();
	// ====
	// CLASS MEMBERS:
	// ====
    private EditText codeField;

	private ConnectionThread connection;

	/**
	 * Set by the dialog factory when ActivityQueue builds the dialog; used later to remove it.
	 */
	private int progressDialogId;

	private final String signupUrl = "https://www.app.example/client/signup/";

	// Parsers:
	private RegisterNewUserServerResponseParser responseParser = new RegisterNewUserServerResponseParser();

	//----------------------------------------------------------------------------------------------------
	public ConfirmationCodeScreen()
	//----------------------------------------------------------------------------------------------------
	{
	}

	private final void dismissProgressDialog()
	{
		// Any failure during removal is ignored, so dismissing when no dialog exists is harmless
		// to the caller.
		try{ActivityQueue.getInstance().removeDialog2(this.progressDialogId);} catch(Throwable e) {}
	}

	//----------------------------------------------------------------------------------------------------
	public static final void launch(String sername, String password)
	//----------------------------------------------------------------------------------------------------
	{
		username = sername;
		ConfirmationCodeScreen.password = password;
		ActivityQueue.showActivity(ConfirmationCodeScreen.class);
	}

	private final void showProgressDialog()
	{
		// The factory runs when ActivityQueue builds the dialog, so the ProgressDialog is attached
		// to the ownerActivity it receives.
		ActivityQueue.getInstance().requestDialog(progressDialogOwnerId, new ActivityQueue.DialogFactory() {
			public Dialog createDialog(final int dialogId, final Activity ownerActivity, ActivityQueue.DismissListenerHolder holder)
			{
				ConfirmationCodeScreen.this.progressDialogId = dialogId;

				ProgressDialog progressDialog = new ProgressDialog(ownerActivity);
				progressDialog.setIndeterminate(true);
				// Back and outside touches cannot close it; the Cancel button closes it and also
				// cancels the pending request.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getResources().getText(Strings.signupProgress));
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(Strings.cancel), new DialogInterface.OnClickListener()
		                {
							public void onClick(DialogInterface p1, int p2)
							{
								p1.cancel();
								try
				                {
				                    connection.cancelRequest(connection.getBody());
				                }
								catch(Throwable t) {}
							}
		                });

				return progressDialog;
			}
		}, null);
	}

	public void submitCode()
	{
	    // Each value is URL-encoded because all of them are joined into one form-encoded body.
	    String authname = StringUtils.urlEncode(username);
        String password = StringUtils.urlEncode(this.password);
	    String confirmationCode = StringUtils.urlEncode(this.codeField.getText().toString());
	    String v = "4%2E0%2E0%2E98&p=Blackberry&c=Trillian";

	    String authparams = "au=" + authname + "&ap=" + password + "&cc=" + confirmationCode + "&v=" + v;
		connection.setBaseUrl(signupUrl);
		// The request is queued before the progress dialog is requested; the callback later
		// dismisses it by the id the factory recorded.
		connection.sendPlainRequest(authparams, new SignupCallback());

		//--Show a progress dialog
		showProgressDialog();
	}

	//----------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	//----------------------------------------------------------------------------------------------------
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.confirmationCodeScreen);

		ActivityBaseStuff.setupToolbar(this);

		this.codeField = (EditText) findViewById(ViewIds.confirmationCode);

		View submitCode = findViewById(ViewIds.submitConfirmationCode);
		submitCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				submitCode();
			}
		});

	    // The pooled connection is resumed here and paused, with its queues cleared, in onDestroy,
	    // so queued requests do not outlive the screen.
	    connection = ConnectionPool.getInstance().acquire();
		connection.resume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		connection.pause();
		connection.clearQueues();
	}

    //=========================================================================================================
	private class SignupCallback
		extends SslCertificateHandler
	//=========================================================================================================
	{
		/**
		 * Counts onError calls; the first four return false, and only the fifth dismisses the
		 * dialog and reports failure.
		 */
		private int errorCount = 0;
		//----------------------------------------------------------------------------------------------------
		@Override
		public boolean onError(ConnectionThread thread, Object reason, Object exception)
		//----------------------------------------------------------------------------------------------------
		{
			LogFile.GetInstance().Write("ConfirmationCodeScreen.OnResponseException(): exception = " + exception.toString());

			if (++this.errorCount < 5)
				return false;

			dismissProgressDialog();
			ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(Strings.signupFailed));
			return true;
		}

		//----------------------------------------------------------------------------------------------------
		@Override
		public boolean onResponse(ConnectionThread thread, int responseCode, Object reasonData, String headers, Vector responseHeaders, InputStream stream)
		//----------------------------------------------------------------------------------------------------
		{
			try
			{
				dismissProgressDialog();

				// Any status other than 200 is reported as a failed signup, and the body is not
				// read.
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(Strings.signupFailed));
					return true;
				}

				// The gatekeeper result and failure message are parsed from the header text, not
				// from the stream.
				responseParser.Parse(headers);
				if (responseParser.GetGateKeeperResult())
				{
					final AstraAccount account = AstraAccountsStorage.getInstance().findAccount(ConfirmationCodeScreen.username);
					// A new account is added with the username used for both of the first two
					// fields; an existing account is updated in place.
					if(account == null)
					{
						AstraAccountsStorage.getInstance().addAccount(
							ConfirmationCodeScreen.username, ConfirmationCodeScreen.username, ConfirmationCodeScreen.password, null, false, true, false);
					}
					else
					{
						account.setServerName(ConfirmationCodeScreen.password);
					}
					// After an add, the account is looked up again so the login below uses the
					// stored object.
					final AstraAccount loginAccount = account != null ? account : AstraAccountsStorage.getInstance().findAccount(ConfirmationCodeScreen.username);

                    // Inline storage saves through scheduleSave; otherwise a delayed save is
                    // scheduled with zero delay.
                    if(AstraAccountsStorage.isInlineStorage())
                    {
                        AstraAccountsStorage.getInstance().scheduleSave();
                    }
                    else
                    {
                        AstraAccountsStorage.getInstance().scheduleSaveDelayed(0);
                    }

					// The loading screen is posted first, then the login runs on
					// BackgroundExecutor with fields read from the stored account.
					ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);

                    //Connect the account
                    BackgroundExecutor.execute(() -> TrillianApplication.getInstance().startAccountLogin(loginAccount.getAccountId(), loginAccount.getServerName(), loginAccount.getNickname(), loginAccount.getFullName(), loginAccount.isConnected(), false, ShortLoginScreen.class));
				}
				else
				{
					// A null or empty failure message shows nothing beyond the already dismissed
					// dialog.
					String failure = responseParser.GetGateKeeperFailureMessage();
					if (failure != null && failure.length() > 0)
						ActivityQueue.showMessage(failure);
				}
			}
			catch(Throwable e)
			{
				// Any exception while handling the reply becomes a generic error message plus a
				// log entry.
				ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(Strings.signupResponseError));
				LogFile.GetInstance().Write("ConfirmationCodeScreen.OnResponseData Exception: Error while processing response. What(): " + e.toString());
			}

			// Returns true on every path of onResponse, including the caught exception.
			return true;
		}
	}
}
