/*
 * Runs a sign-up form that checks the user's entries, gets a verification step from the server and
 * posts a new-account request. On creation it asks the server which check to use. CaptchaHandler
 * parses that reply and, for image checks, chains further requests on the same pooled connection,
 * telling steps apart by the connection's current URL. The Done button validates the form, builds
 * a URL-encoded body and sends it with CreateAccountHandler. That handler either stores the
 * account and starts a login, or turns the server's failure code into an alert, a focus change or
 * a confirmation screen. captchaType_, currentCaptcha_ and challenge_ are shared by the handlers,
 * validation and the request builder.
 */
package com.belravo.trillian.android;

import java.io.InputStream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

public class RegisterScreen extends ActivityBase
{
	/**
	 * Both dialog IDs come from ActivityQueue once per class load and key the dialogs shown
	 * through ActivityQueue.GetInstance().ShowDialog.
	 */
	private static final int DIALOG_SENDING_ID = ActivityQueue.BuildUniqueDialogID();
	private static final int DIALOG_ALERT_ID = ActivityQueue.BuildUniqueDialogID();

	/**
	 * Arguments for SetFocusToField; FS_SET_FOCUS_NO_CHANGES matches neither branch there, so
	 * passing it does nothing.
	 */
	public static final int FS_SET_FOCUS_NO_CHANGES = 0;
	public static final int FS_SET_FOCUS_USERNAME_FIELD = 1;
	public static final int FS_SET_FOCUS_CAPTCHA_FIELD = 2;

	/**
	 * The captcha-type and challenge URLs also serve as step markers: CaptchaHandler checks
	 * whether the connection's current URL starts with them to decide which reply it is handling.
	 */
	private final String REQUEST_CAPTCHA_TYPE_URL = "https://www.vendor.example/client/captcha/";
	private final String REQUEST_RECAPTCHA_CHALLENGE_URL = "http://api.recaptcha.net/challenge?k=RECAPTCHA_PUBLIC_KEY";
	private final String REQUEST_RECAPTCHA_IMAGE_URL = "https://api-secure.recaptcha.net/image?c=";
	private final String SERVER_SIGNUP_URL = "https://www.vendor.example/client/signup/";
	
	private EditText usernameEdit_;
	private EditText passwordEdit_;
	private EditText passwordConfirmEdit_;
	private Spinner questionSpinner_;
	private EditText answerEdit_;
	private EditText emailEdit_;
	private CheckBox agreeCheckbox_;
	
	/**
	 * currentCaptcha_ refers to whichever of the three layouts SetCurrentCaptchaUI last made
	 * visible, or null when it hid all three; GetCaptchaEditField and the options menu compare
	 * against it by reference.
	 */
	private RelativeLayout recaptcha_;
	private RelativeLayout cscaptcha_;
	private RelativeLayout token_;
	private RelativeLayout currentCaptcha_;
	private EditText recaptchaEdit_;
	private EditText cscaptchaEdit_;
	private EditText tokenEdit_;
	private ImageView recaptchaImage_;
	private ImageView cscaptchaImage_;
	private TextView recaptchaLabelLoading_;
	private TextView cscaptchaLabelLoading_;
	
	/**
	 * Set by the progress dialog's builder to the ID ActivityQueue passed to Create, and read by
	 * CloseSendingRegistrationDataDialog.
	 */
	private int dialogSendingRegistrationDataID_; 
	
	/**
	 * challenge_ is the server-issued challenge sent back as ch with the user's answer.
	 * captchaType_ is the type string from the server ("cs", "recaptcha", "token" or another
	 * value); it is null until the first reply arrives and again after destruction.
	 */
	private String challenge_;
	private String captchaType_;
	
	/**
	 * One pooled connection carries every request from this screen, captcha steps and sign-up
	 * alike, and responseParser_ is reused for both kinds of reply.
	 */
	private ConnectionThread sendConn_;
	private RegisterNewUserServerResponseParser responseParser_ = new RegisterNewUserServerResponseParser();
	
	/**
	 * Pending-focus flag: set when the captcha field should get focus, and cleared by
	 * SetCurrentCaptchaUI once a captcha layout with an edit field is current and focused.
	 */
	private boolean setFocusOnRecaptchaEditFieldOnNewCaptchaLoaded_ = false;
	
	/**
	 * True only for the image types "cs" and "recaptcha"; token entry is checked separately by
	 * IsTokenVerification.
	 */
	public boolean IsChallengeVerification()
	{
		return (captchaType_ != null && 
				(captchaType_.compareTo("cs") == 0 ||
				captchaType_.compareTo("recaptcha") == 0));
	}
	
	/**
	 * Returns the typed answer from the edit field of the current image captcha type, or null for
	 * token, unknown or missing types. SendRequestToCreateAccount adds ch and re only when this is
	 * non-null.
	 */
	public String GetChallengeResponse()
	{
		String ret = null;
		
		if (captchaType_ != null)
		{
			if (captchaType_.compareTo("cs") == 0)
			{
				ret = cscaptchaEdit_.getText().toString();
			}
			else if (captchaType_.compareTo("recaptcha") == 0)
			{
				ret = recaptchaEdit_.getText().toString();
			}
		}
		
		return ret;
	}
	
	public boolean IsTokenVerification()
	{
		if (captchaType_ != null &&
				captchaType_.compareTo("token") == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Null unless the type is "token"; a non-null result, even an empty one, adds the t parameter
	 * to the sign-up body.
	 */
	public String GetTokenResponse()
	{
		String ret = null;		
		
		if (captchaType_ != null &&
				captchaType_.compareTo("token") == 0)
		{
			ret = tokenEdit_.getText().toString();
		}
		
		return ret;
	}
	
	/**
	 * The work is posted to the UI thread so callers on any thread can use it, and focus errors
	 * are swallowed. In the captcha case the pending-focus flag is also set, so the field gets
	 * focus again when SetCurrentCaptchaUI next lays out a captcha.
	 */
	public final void SetFocusToField(final int fieldToFocus)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				if (fieldToFocus == FS_SET_FOCUS_USERNAME_FIELD)
				{
					try
					{
						usernameEdit_.requestFocus();
					}
					catch (Throwable t)
					{
					}				
				}
				else if (fieldToFocus == FS_SET_FOCUS_CAPTCHA_FIELD)
				{			
					try
					{
						EditText ef = GetCaptchaEditField();
						
						if (ef != null)
						{
							ef.requestFocus();
						}
					}
					catch (Throwable t)
					{
					}

					setFocusOnRecaptchaEditFieldOnNewCaptchaLoaded_ = true;
				}
			}
		});
	}
	
	/**
	 * Maps the visible captcha layout to its answer field by identity; returns null when no layout
	 * is current.
	 */
	private EditText GetCaptchaEditField()
	{
		if (currentCaptcha_ == cscaptcha_)
			return cscaptchaEdit_;
		if (currentCaptcha_ == recaptcha_)
			return recaptchaEdit_;
		if (currentCaptcha_ == token_)
			return tokenEdit_;
		
		return null;
	}
	
	void ShowAlertDialog(final String text)
	{
		ShowAlertDialog(text, null);
	}

	/**
	 * All alerts share DIALOG_ALERT_ID and cannot be dismissed with back. The OK button cancels
	 * the dialog first and then runs runOnDialogClose, swallowing its exceptions. The confirmation
	 * flow relies on this so the next screen opens only after the user acknowledges the alert.
	 */
	void ShowAlertDialog(final String text, final Runnable runOnDialogClose)
	{						
		ActivityQueue.GetInstance().ShowDialog(DIALOG_ALERT_ID, new ActivityQueue.DialogBuilder(){

			public Dialog Create(int dialogID, Activity activity, ActivityQueue.ExtendedDialogBuilderData extendedDialogData)
			{
				AlertDialog alert;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(text)
						.setCancelable(false)
						.setPositiveButton(activity.getResources().getText(R.string.TEXT__Button__Ok), 
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										dialog.cancel();
										
										if (runOnDialogClose != null)
										{
											try
											{																				
												runOnDialogClose.run();
											}
											catch (Throwable t)
											{
											}
										}
									}
								});
				alert = builder.create();
				
				return alert;
			}
			
		}, null);				
	}

	/**
	 * Switches the visible layout to match captchaType_ on the UI thread. For image types it
	 * clears the old answer and image and shows the loading label until CaptchaHandler posts the
	 * bitmap. "token" only clears its field, and any other non-null type hides all three layouts.
	 * Afterwards it honours a pending focus request.
	 */
	void SetCurrentCaptchaUI()
	{
		runOnUiThread(new Runnable(){
			public void run()
			{				
				try{					
					if (captchaType_.compareTo("cs") == 0)
					{
						recaptcha_.setVisibility(View.GONE);
						cscaptcha_.setVisibility(View.VISIBLE);
						token_.setVisibility(View.GONE);
						currentCaptcha_ = cscaptcha_;
						
						cscaptchaEdit_.setText(null);
						cscaptchaImage_.setImageBitmap(null);
						cscaptchaLabelLoading_.setVisibility(View.VISIBLE);
						cscaptchaImage_.setVisibility(View.GONE);						
					}
					else if (captchaType_.compareTo("recaptcha") == 0)
					{
						recaptcha_.setVisibility(View.VISIBLE);
						cscaptcha_.setVisibility(View.GONE);
						token_.setVisibility(View.GONE);
						currentCaptcha_ = recaptcha_;

						recaptchaEdit_.setText(null);
						recaptchaImage_.setImageBitmap(null);
						recaptchaLabelLoading_.setVisibility(View.VISIBLE);
						recaptchaImage_.setVisibility(View.GONE);
					}
					else if (captchaType_.compareTo("token") == 0)
					{
						recaptcha_.setVisibility(View.GONE);
						cscaptcha_.setVisibility(View.GONE);
						token_.setVisibility(View.VISIBLE);
						currentCaptcha_ = token_;

						tokenEdit_.setText(null);
					}
					else
					{
						recaptcha_.setVisibility(View.GONE);
						cscaptcha_.setVisibility(View.GONE);
						token_.setVisibility(View.GONE);
						currentCaptcha_ = null;						
					}
	
					// The flag is cleared only when a field was found, so a focus request survives
					// an update that leaves no captcha shown.
					if (setFocusOnRecaptchaEditFieldOnNewCaptchaLoaded_)
					{
						EditText ef = GetCaptchaEditField();						
						
						if (ef != null)
						{
							setFocusOnRecaptchaEditFieldOnNewCaptchaLoaded_ = false;
							ef.requestFocus();
						}
					}
				}
				catch (Throwable t)
				{
				}
			}
		});
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows one alert and returns
	 * false. A null captchaType_ blocks submission until the type reply arrives. The agreement box
	 * is checked next, then the username, the email and the verification answer.
	 */
	boolean ValidateData()
	{
		if (captchaType_ == null)
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Captcha_loading));
		}
		else if (!agreeCheckbox_.isChecked())
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Agree_with_terms));
		}
		else
		{
			String username = usernameEdit_.getText().toString();

			// The username must be 6 to 64 characters and start with a letter: "ab12" fails on
			// length, and "9alpha" fails on its first character.
			if (username.length() < 6 || username.length() > 64)
			{
				ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_username_length));
			}
			else
			{
				if (Character.isLetter(username.charAt(0)) == false)
				{     
					ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_username_must_begin_with_letter));
				}
				else if (username.charAt(0) == '.' || username.charAt(username.length() - 1) == '.')
				{
					ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_username_periods));
				} 
				else 
				{
					// Each character must be a letter, digit, '.', '-' or '_', and no two periods
					// may be adjacent. "john..doe" fails at the first period because the next
					// character is also '.'. The i+1 bound keeps the look-ahead inside the string.
					for (int i=0; i < username.length(); ++i)
					{
						if (Character.isLetter(username.charAt(i)) == false && 
							Character.isDigit(username.charAt(i)) == false &&
							username.charAt(i) != '.' &&
							username.charAt(i) != '-' &&
							username.charAt(i) != '_')
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_username_wrong_character));							
							return false;
						}

						if ((i+1 < username.length()) && username.charAt(i) == '.' && username.charAt(i+1) == '.')
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_username_periods));							
							return false;
						}
					}

					String email = emailEdit_.getText().toString();
					
					// Only checks that an '@' and a '.' appear somewhere, in any order: "a.b@c"
					// passes and "user@host" fails.
					if (email.indexOf('@') < 0 || email.indexOf('.') < 0) 
					{
						ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_email));
					}
					else 
					{										
						String answer = GetChallengeResponse();
						
						// An empty answer is rejected only for the matching verification kind.
						// When the type is unknown, both getters return null and both flags are
						// false, so validation passes.
						if (IsChallengeVerification() && 
								(answer == null || answer.length() <= 0))
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_captcha_answer_empty));							
						}
						else
						{
							answer = GetTokenResponse();
							
							if (IsTokenVerification() && 
									(answer == null || answer.length() <= 0))
							{
								ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Validate_token_empty));									
							}
							else
							{							
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Requires a password of 6 to 32 characters that exactly matches the confirmation, non-empty
	 * question text and a non-empty answer. The question text comes through the adapter's getItem,
	 * so for the custom entry it is whatever the user typed.
	 */
	boolean ValidateSecurityData()
	{
		if (passwordEdit_.getText().length() < 6 || passwordEdit_.getText().length() > 32)
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__password_wrong_length));
			
			return false;
		}
		else if (!passwordEdit_.getText().toString().equals(passwordConfirmEdit_.getText().toString()))
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__password_mismatch));
			
			return false;
		}
		else if (((String)questionSpinner_.getSelectedItem()).length() <= 0)
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__question_empty));
			
			return false;
		}
		else if (answerEdit_.getText().length() <= 0)
		{
			ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__answer_empty));
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Handles the reply to the sign-up request posted by SendRequestToCreateAccount.
	 */
	private class CreateAccountHandler implements ConnectionThread.IConnectionHandler
	{
		public Object BeforeRequestSend(ConnectionThread con, Object requestData)
		{
			return requestData;
		}

		/**
		 * Closes the progress dialog before anything else, so every outcome, including an
		 * exception, leaves the screen usable. Any throwable during handling becomes an
		 * internal-error alert and a log line, and the method returns true in every case.
		 */
		public boolean OnResponseData(ConnectionThread con, int responseCode, Object requestDataObj, String data, Vector<String> httpServerHeader, InputStream in)
		{				
			try
			{				
				// Close the dialog
				CloseSendingRegistrationDataDialog();

				if (responseCode != 200)
				{					
					ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Server_error));
				}
				else
				{
					if (LogFile.GetInstance().IsInLoggedMode())
					{
						// Logged mode only. The pattern masks the values of the ap and sa
						// parameters, so "au=bob&ap=secret&sa=dog" becomes "au=bob&ap=***&sa=***".
						// Requiring the start of the text or '&' before the name leaves a
						// parameter such as "map=" untouched. Both snippets are then cut to 1000
						// characters.
						String requestSnippet = (String)requestDataObj; 
						// Keep the password and the security answer out of the log
						requestSnippet = requestSnippet.replaceAll("(^|&)(ap|sa)=[^&]*", "$1$2=***");
						if (requestSnippet.length() > 1000)
						{
							requestSnippet = requestSnippet.substring(0, Math.min(1000, requestSnippet.length()));
						}
						
						String responseSnippet = data;
						if (responseSnippet.length() > 1000)
						{
							responseSnippet = responseSnippet.substring(0, Math.min(1000, responseSnippet.length()));
						}
						
						LogFile.GetInstance().Write("RegisterScreen.CreateAccountHandler.OnResponseData requestSnippet = " + requestSnippet + " responseSnippet = " + responseSnippet);
					}
					
					responseParser_.Parse(data);
					
					// On success the account is looked up by username and either created with the
					// entered password or updated. The accounts are then saved, the login screen
					// is shown and a login is started with the stored account's values.
					if (responseParser_.GetGateKeeperResult()) 
					{							
						// After the account has been successfully created, show the login
						// screen and put it's credentials there

						String username = usernameEdit_.getText().toString();
						
						AstraAccountsStorage.AstraAccount aa = AstraAccountsStorage.getInstance().findAccount(username);
						
						if (aa == null)
						{
							aa = AstraAccountsStorage.getInstance().addAccount(username, username, passwordEdit_.getText().toString(), null, false, true, false);
						}
						else
						{
							aa.setServerName(passwordEdit_.getText().toString());
						}

						AstraAccountsStorage.getInstance().scheduleSave();
						
						// Take the user to login screen and Sign In
						
						ActivityQueue.ShowActivity(LoginScreen.class, true, null);
						
						TrillianApplication.GetTrillianAppInstance().AstraLogin(
							aa.getAccountId(), aa.getServerName(), aa.isConnected(), false, LoginScreen.class);
					}
					else 
					{
						// With no failure code, a non-empty server message is shown, otherwise a
						// generic error. "confirmation" opens the confirmation-code screen only
						// after the alert's OK. "astra" and "captcha" move focus to the username
						// or captcha field. Any other code falls back to the message or the
						// generic error.
						String ask = responseParser_.GetGateKeeperFailureCode();
						String msg = responseParser_.GetGateKeeperFailureMessage();
						
						if (ask == null)
						{
							if (msg != null && msg.length() > 0)
							{
								ShowAlertDialog(msg);
							}
							else
							{
								ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Internal_error));
							}
						}
						else if (ask.compareTo("confirmation") == 0)
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__CONFIRMATION), new Runnable(){public final void run() 
							{							
								ConfirmationCodeScreen.launch(usernameEdit_.getText().toString(), passwordEdit_.getText().toString());								
							}});						
						}
						else if (ask.compareTo("astra") == 0)
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__ERROR_ACCOUNT));						
							SetFocusToField(FS_SET_FOCUS_USERNAME_FIELD);
						}
						else if (ask.compareTo("captcha") == 0)
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__ERROR_CAPTCHA));						
							SetFocusToField(FS_SET_FOCUS_CAPTCHA_FIELD);
						}
						else if (msg != null && msg.length() > 0)
						{
							ShowAlertDialog(msg);
						}
						else
						{
							ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Internal_error));
						}
					}
				}
			}
			catch (Throwable t)
			{				
				ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Alert__Internal_error));

				LogFile.GetInstance().Write("CreatePasswordScreen.OnResponseData Exception: Error during processing of response. What(): " + t.toString());
			}
			
			return true;
		}		
		
		/**
		 * Waits five seconds on the calling thread before returning false to the connection;
		 * CaptchaHandler does the same.
		 */
		public boolean OnResponseException(ConnectionThread con, Object requestDataObj, Object exceptionObj)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (Throwable t)
			{
			}
		
			return false;
		}

		public void OnRequestProgress(ConnectionThread con, Object requestData, long sentBytes, long totalBytes)
		{
		}

		public boolean OnCancelledRequest(ConnectionThread con, Object requestDataObj)
		{
			return true;
		}
	}
	
	/**
	 * Drives the verification chain: every step's reply arrives here. The order is the
	 * captcha-type request, then for "recaptcha" the challenge request and finally the image, or
	 * for "cs" the image URL the server supplied.
	 */
	private class CaptchaHandler implements ConnectionThread.IConnectionHandler
	{
		public Object BeforeRequestSend(ConnectionThread con, Object requestData)
		{
			return requestData;
		}

		public boolean OnResponseData(ConnectionThread con, int responseCode, Object requestDataObj, final String data, Vector<String> httpServerHeader, InputStream in)
		{				
			if (responseCode != 200)
			{
				ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Server_error));
			}
			else
			{
				try
				{
					// Request and response snippets, each capped at 1000 characters, are written
					// to the log for every 200 reply.
					String requestSnippet = (String)requestDataObj; 
					if (requestSnippet.length() > 1000)
					{
						requestSnippet = requestSnippet.substring(0, Math.min(1000, requestSnippet.length()));
					}
					
					String responseSnippet = data;
					if (responseSnippet.length() > 1000)
					{
						responseSnippet = responseSnippet.substring(0, Math.min(1000, responseSnippet.length()));
					}					
					
					LogFile.GetInstance().Write("RegisterScreen.CaptchaHandler.OnResponseData requestSnippet = " + requestSnippet + " responseSnippet = " + responseSnippet);
					
					// First step: parse the type, update the layout and, for image types, send the
					// next request on the same connection with this handler. SetServerURL must
					// come before SendRequest, because the next reply is routed by that URL.
					if (sendConn_.GetServerURL().indexOf(REQUEST_CAPTCHA_TYPE_URL) == 0)
					{
						responseParser_.Parse(data);					
						captchaType_ = responseParser_.GetCaptchaType();

						if (captchaType_.compareTo("recaptcha") == 0)
						{
							SetCurrentCaptchaUI();
	
							sendConn_.SetServerURL(REQUEST_RECAPTCHA_CHALLENGE_URL);
							sendConn_.Resume();
							sendConn_.SendRequest("", this);							
						}
						else if (captchaType_.compareTo("cs") == 0)
						{
							SetCurrentCaptchaUI();
							
							challenge_ = responseParser_.GetCSCaptchaChallenge();
							sendConn_.SetServerURL(responseParser_.GetCSCaptchaImageURL());
							sendConn_.Resume();
							sendConn_.SendRequest("", this);							
						}
						else
						{
							SetCurrentCaptchaUI();
						}
					}
					else if (captchaType_.compareTo("recaptcha") == 0) 
					{
						if (sendConn_.GetServerURL().indexOf(REQUEST_RECAPTCHA_CHALLENGE_URL) == 0)
						{
							// The challenge is the text between "challenge : '" (13 characters,
							// hence pos + 13) and the next single quote, so "challenge : 'xyz'"
							// yields "xyz". It is URL-encoded onto the image URL and kept in
							// challenge_ for the ch parameter.
							int pos = data.indexOf("challenge : '");
							challenge_ = data.substring(pos + 13, data.indexOf('\'', pos + 13));

							sendConn_.SetServerURL(REQUEST_RECAPTCHA_IMAGE_URL + Utils.ConvertToURLEncoding(challenge_));
							sendConn_.Resume();
							sendConn_.SendRequest("", this);
						}
						else 
						{
							runOnUiThread(new Runnable(){
								public void run()
								{
									try
									{
										// The image body arrives as a String, and encoding it with
										// ISO-8859-1 maps each char back to a single byte for
										// decoding. The bitmap is sized to the view width minus 2,
										// and the loading label is swapped for the image.
										recaptchaImage_.setImageBitmap(Utils.CreateResizedBitmap(data.getBytes("ISO-8859-1"), recaptchaImage_.getWidth() - 2, -1));
										recaptchaImage_.setVisibility(View.VISIBLE);
										recaptchaLabelLoading_.setVisibility(View.GONE);
									}
									catch (Throwable t)
									{
									}
								}
							});																		
						}
					}	
					else if (captchaType_.compareTo("cs") == 0) 
					{
						// For "cs", any reply other than the type step is treated as the image,
						// since that step already pointed the connection at the image URL.
						runOnUiThread(new Runnable(){
							public void run()
							{
								try
								{
									cscaptchaImage_.setImageBitmap(Utils.CreateResizedBitmap(data.getBytes("ISO-8859-1"), cscaptchaImage_.getWidth() - 2, -1));
									cscaptchaImage_.setVisibility(View.VISIBLE);
									cscaptchaLabelLoading_.setVisibility(View.GONE);
								}
								catch (Throwable t)
								{
								}
							}
						});																		
					}
				}
				catch (Throwable t)
				{				
					ShowAlertDialog(ResourcesStuff.GetInstance().GetString(R.string.TEXT__RegisterScreen__Alert__Server_error));

					LogFile.GetInstance().Write("RegisterScreen.OnResponseData Exception: during parsing of response.  What(): " + t.toString());
				}
			}
		
			return true;
		}

		public boolean OnResponseException(ConnectionThread con, Object requestDataObj, Object exceptionObj)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (Throwable t)
			{
			}
		
			return false;
		}

		public void OnRequestProgress(ConnectionThread con, Object requestData, long sentBytes, long totalBytes)
		{
		}

		public boolean OnCancelledRequest(ConnectionThread con, Object requestDataObj)
		{
			return true;
		}
	}
	
	/**
	 * Runs only when both validators pass; ValidateSecurityData is skipped if ValidateData fails,
	 * so at most one alert appears. The body is URL-encoded form data such as
	 * au=...&ae=...&ap=...&v=... followed by fixed p, c and cm values.
	 */
	public void SendRequestToCreateAccount()
	{		
		if (ValidateData() && ValidateSecurityData())
		{
			StringBuilder gkRequest = new StringBuilder();
			
			gkRequest.append("au="); gkRequest.append(Utils.ConvertToURLEncoding(usernameEdit_.getText().toString()));
			gkRequest.append("&ae="); gkRequest.append(Utils.ConvertToURLEncoding(emailEdit_.getText().toString()));
			gkRequest.append("&ap="); gkRequest.append(Utils.ConvertToURLEncoding(passwordEdit_.getText().toString()));
			gkRequest.append("&v="+Utils.ConvertToURLEncoding(ResourcesStuff.GetInstance().GetApplicationVersionName()));
			
			gkRequest.append("&p="); gkRequest.append("Android");
			gkRequest.append("&c="); gkRequest.append("Trillian");
			
			gkRequest.append("&cm="); gkRequest.append("1");
			
			// Position 0 is the custom-question entry, so a standard choice is sent by its index
			// as sqe and a custom one as its typed text in sqc.
			int standardQuestionIndex = questionSpinner_.getSelectedItemPosition();
			if (standardQuestionIndex > 0)
			{
				gkRequest.append("&sqe="); gkRequest.append(standardQuestionIndex);
			}
			else 
			{
				gkRequest.append("&sqc="); gkRequest.append(Utils.ConvertToURLEncoding((String)questionSpinner_.getSelectedItem()));
			}
			
			gkRequest.append("&sa="); gkRequest.append(Utils.ConvertToURLEncoding(answerEdit_.getText().toString()));
			
			String tokenResponse = GetTokenResponse();
			String challengeResponse = GetChallengeResponse();
			
			// Token and challenge answers are added only for the active kind reported by the
			// getters; ch carries the challenge_ obtained during the captcha chain.
			if (tokenResponse != null)
			{
				gkRequest.append("&t="); gkRequest.append(Utils.ConvertToURLEncoding(tokenResponse));
			}
			
			if (challengeResponse != null)
			{
				gkRequest.append("&ch="); gkRequest.append(Utils.ConvertToURLEncoding(challenge_));
				gkRequest.append("&re="); gkRequest.append(Utils.ConvertToURLEncoding(challengeResponse));
			}
			
			// The progress dialog opens after the request is queued, and CreateAccountHandler
			// closes it when the reply arrives.
			sendConn_.SetServerURL(SERVER_SIGNUP_URL);							
			sendConn_.Resume();
			sendConn_.SendRequest(gkRequest.toString(), createAccountHandler_);
			
			ShowSendingRegistrationDataDialog();
		}
	}

	/**
	 * Image captchas only: resets the layout to the loading state and restarts the chain from the
	 * captcha-type request, whose reply may name a different type.
	 */
	private void ReloadCaptcha()
	{
		if (IsChallengeVerification())
		{
			SetCurrentCaptchaUI();

			sendConn_.SetServerURL(REQUEST_CAPTCHA_TYPE_URL);
			sendConn_.Resume();
			sendConn_.SendRequest("", captchaHandler_);
		}
	}
	
	/**
	 * The builder records the ID ActivityQueue passes in so the dialog can be closed later. The
	 * dialog cannot be dismissed with back; its Cancel button cancels the request currently being
	 * sent on sendConn_ and swallows any error.
	 */
	private final void ShowSendingRegistrationDataDialog()
	{
		ActivityQueue.GetInstance().ShowDialog(DIALOG_SENDING_ID, new ActivityQueue.DialogBuilder(){
			public Dialog Create(int dialogID, Activity activity, ActivityQueue.ExtendedDialogBuilderData extendedDialogData)
			{
				dialogSendingRegistrationDataID_ = dialogID;
				
				ProgressDialog dialogLogging = new ProgressDialog(activity);						
				dialogLogging.setIndeterminate(true);
				dialogLogging.setCancelable(false);
				dialogLogging.setMessage(getResources().getText(R.string.TEXT__CreatePasswordScreen__Dialog__Sending));
				dialogLogging.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.TEXT__Button__Cancel), 
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									dialog.cancel();
									
									try
									{										
										sendConn_.CancelCurrentSendingRequest(sendConn_.GetSendingRequestData());
									}
									catch (Throwable t)
									{
									}
								}
							}); 

				return dialogLogging;				
			}			
		}, null);
	}
	
	/**
	 * Any error from ActivityQueue while closing is swallowed.
	 */
	private final void CloseSendingRegistrationDataDialog()
	{
		try
		{
			ActivityQueue.GetInstance().CloseDialog(dialogSendingRegistrationDataID_);		
		}
		catch (Throwable t)
		{			
		}
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Binds the views, sets up the question spinner, wires the buttons and starts the chain by
		// asking for the captcha type. Until that reply arrives captchaType_ stays null, and
		// ValidateData refuses to submit.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_user_screen);		
		
		usernameEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Edit_Username);
		passwordEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Edit_Password);
		passwordConfirmEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Edit_ConfirmPassword);
		answerEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Edit_Answer);
		emailEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Edit_Email);
		agreeCheckbox_ = (CheckBox)findViewById(R.id.RegisterUserScreen_Check_Agree);
		questionSpinner_ = (Spinner)findViewById(R.id.RegisterUserScreen_Spinner_Question);
		recaptcha_ = (RelativeLayout)findViewById(R.id.RegisterUserScreen_Recaptcha);
		cscaptcha_ = (RelativeLayout)findViewById(R.id.RegisterUserScreen_Cscaptcha);
		token_ = (RelativeLayout)findViewById(R.id.RegisterUserScreen_Token);
		recaptchaEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Recaptcha_EditLine_Edit);
		cscaptchaEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Cscaptcha_EditLine_Edit);
		tokenEdit_ = (EditText)findViewById(R.id.RegisterUserScreen_Token_EditLine_Edit);
		recaptchaImage_ = (ImageView)findViewById(R.id.RegisterUserScreen_Recaptcha_Image);
		cscaptchaImage_ = (ImageView)findViewById(R.id.RegisterUserScreen_Cscaptcha_Image);
		recaptchaLabelLoading_ = (TextView)findViewById(R.id.RegisterUserScreen_Recaptcha_Label_Loading);
		cscaptchaLabelLoading_ = (TextView)findViewById(R.id.RegisterUserScreen_Cscaptcha_Label_Loading);
		
		// Index 0 is the custom-question slot; indices 1 to 4 are the values later sent as sqe.
		standardQuestions_ = new String[] { ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Question_Custom),
										  ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Question1), 
										  ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Question2), 
										  ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Question3), 
										  ResourcesStuff.GetInstance().GetString(R.string.TEXT__CreatePasswordScreen__Question4)};
		
		// The first item is shown as an editable field for a custom question
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, standardQuestions_)
		{
			// Holds the latest EditText created for position 0; getItem(0) reads the user's custom
			// question from it.
			private EditText customQuestion_;
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (position > 0)
				{
					return super.getView(position, convertView, parent);
				}
				else
				{
					// A recycled view is reused only if it is already an EditText. Otherwise a new
					// one is created with the placeholder text fully selected, so typing replaces
					// it.
					if (convertView == null || convertView instanceof EditText == false)
					{
						customQuestion_ = new EditText(getContext());
						customQuestion_.setText(standardQuestions_[0]);
						customQuestion_.setSelection(0, customQuestion_.getText().length());

						convertView = customQuestion_;
					}

					return convertView;
				}
			}
			
			@Override
			public String getItem(int position)
			{
				// If no custom field exists yet, the resulting exception is caught and the
				// placeholder string from the array is returned instead.
				if (position == 0)
				{
					try
					{
						return customQuestion_.getText().toString();
					}
					catch (Throwable t)
					{						
					}
				}
				
				return super.getItem(position);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		questionSpinner_.setAdapter(adapter);		
		// Starts on the first standard question rather than the custom entry.
		questionSpinner_.setSelection(1);
		
		findViewById(R.id.RegisterUserScreen_Recaptcha_Logo).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{					
				Utils.BrowserOpen("http://recaptcha.com");									
			}});

		findViewById(R.id.RegisterUserScreen_Button_Done).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view)
			{					
				SendRequestToCreateAccount();									
			}});

		// The connection comes from a shared pool; onDestroy pauses it and clears its requests
		// rather than closing it.
		sendConn_ = ConnectionThreadPool.GetInstance().GetConnection();
		
		captchaType_ = null;
		
		SetCurrentCaptchaUI();
		
		sendConn_.SetServerURL(REQUEST_CAPTCHA_TYPE_URL);
		sendConn_.Resume();
		sendConn_.SendRequest("", captchaHandler_);
	}
		
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Clears the pending focus, pauses the connection and drops its pending requests, then
		// resets the captcha type.
		setFocusOnRecaptchaEditFieldOnNewCaptchaLoaded_ = false;
		
		sendConn_.Pause(); 
		sendConn_.ClearAllPendingRequests();
		
		captchaType_ = null;
		
		SetCurrentCaptchaUI();	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu)
	{	
		super.onPrepareOptionsMenu(pMenu);
		
		pMenu.add(0, MENU_READ_TERMS_OF_SERVICE, 0, getResources().getText(R.string.TEXT__RegisterScreen__MENU__View_Terms_of_Service));
		
		// The reload item appears only while an image captcha layout is current, matching the
		// check inside ReloadCaptcha.
		if (currentCaptcha_ == recaptcha_ || currentCaptcha_ == cscaptcha_)
		{
			pMenu.add(0, MENU_RELOAD_CAPTCHA, 0, getResources().getText(R.string.TEXT__RegisterScreen__MENU__Reload_Captcha));
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{			
		switch (item.getItemId()) 
		{
			case MENU_READ_TERMS_OF_SERVICE:
				
				Utils.BrowserOpen("http://www.product.example/eula");
				
				return true;
				
			case MENU_RELOAD_CAPTCHA:
				
				ReloadCaptcha();
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Menu item IDs shared by onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	private final int MENU_READ_TERMS_OF_SERVICE = 0;
	private final int MENU_RELOAD_CAPTCHA = 1;

	/**
	 * One handler instance of each kind serves all requests; the captcha chain passes this, which
	 * is the same captchaHandler_ instance.
	 */
	private CreateAccountHandler createAccountHandler_ = new CreateAccountHandler();
	
	private CaptchaHandler captchaHandler_ = new CaptchaHandler();
	
	String[] standardQuestions_;
}
